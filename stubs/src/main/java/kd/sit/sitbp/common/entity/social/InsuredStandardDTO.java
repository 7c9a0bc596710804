// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

/** An insurance standard chosen for a calculation: its business id and the version used. */
public class InsuredStandardDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long vid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The id of the standard's version. */
    public Long getVid() {
        return vid;
    }

    public void setVid(Long vid) {
        this.vid = vid;
    }
}
