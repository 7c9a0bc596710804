// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

/** A list column showing numbers: whether zero is shown and the summary type (0 none, 1 sum). */
public class DecimalListColumn extends ListColumn {

    private boolean zeroShow;
    private int summary;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
