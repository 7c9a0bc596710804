// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util.async.model.assign;

import kd.sit.sitbp.common.api.DataBatch;

/** A batch of an {@link AssignMultiThreadTask}: its data key, its number within the key, and its first row's index. */
public class AssignDataBatch<T> extends DataBatch<T> {

    private final int batchNo;

    /**
     * @param dataKey    the data key the rows belong to
     * @param batchNo    the batch's number (0-based) among the batches of its key
     * @param startIndex the index (0-based) of its first row among the rows of its key
     */
    public AssignDataBatch(String dataKey, int batchNo, int startIndex) {
        super(dataKey, startIndex);
        this.batchNo = batchNo;
    }

    public int getBatchNo() {
        return batchNo;
    }
}
