// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

/** Designed metadata of an entry grid: its key and grid options; builds the grid's control metadata and runtime control. */
public class EntryAp {

    private String key;
    private boolean showSelChexkbox;
    private boolean multi;
    private boolean showSeq;
    private boolean showGridConfig;
    private boolean splitPage;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isShowSelChexkbox() {
        return showSelChexkbox;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public boolean isShowGridConfig() {
        return showGridConfig;
    }

    public void setShowGridConfig(boolean showGridConfig) {
        this.showGridConfig = showGridConfig;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** The grid's control metadata sent to the view (with its "columns"). */
    public Map<String, Object> createControl() {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }

    /** The runtime grid control (a container whose items are the column controls). */
    public Control buildRuntimeControl() {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }
}
