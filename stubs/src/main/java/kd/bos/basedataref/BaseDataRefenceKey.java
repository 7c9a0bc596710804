// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.basedataref;

import java.io.Serializable;

/** One place where a basedata record is referenced: the referencing entity and its field. */
public class BaseDataRefenceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String refEntityKey;
    private String refPropKey;

    public BaseDataRefenceKey() {
    }

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public void setRefEntityKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefPropKey() {
        return refPropKey;
    }

    public void setRefPropKey(String refPropKey) {
        this.refPropKey = refPropKey;
    }

    @Override
    public String toString() {
        return refEntityKey + "." + refPropKey;
    }
}
