// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

/** An insurance parameter configuration chosen for a calculation (its version id). */
public class InsuredParamConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
