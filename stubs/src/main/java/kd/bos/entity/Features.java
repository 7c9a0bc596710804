// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity;

/** Features switched on for a grid or field control (copy and export of its contents). */
public class Features {

    private boolean copyable;
    private boolean exportable;

    public boolean isCopyable() {
        return copyable;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }
}
