// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.list.column;

/** Describes a column of a list as it is packaged for display: its key (the column key). */
public abstract class AbstractColumnDesc {

    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
