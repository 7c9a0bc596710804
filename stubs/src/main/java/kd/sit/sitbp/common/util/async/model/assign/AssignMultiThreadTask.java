// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;

/**
 * A task run by {@link kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor}: ids are added per
 * data key ({@link #addData}); the executor opens the progress display, calls
 * {@link #beforePrepareDataBatch()}, queries each batch of ids ({@link #queryData}) on the
 * prepare pool, hands the rows to {@link #handleData} on the handle pool (in order, one batch at a
 * time) and ends with {@link #afterHandleDataBatch(int)}.
 *
 * @param <T> a row
 */
public abstract class AssignMultiThreadTask<T> {

    /** The progress display, set by {@link #openProcessHandler()}. */
    protected ProcessHandler processHandler;

    /** The merged result of all batches (rows handled, rows failed), filled by the executor. */
    protected BatchResult<T> finalResult = new BatchResult<>(true, null);

    /** The work per data key, in the order added. */
    protected final Map<String, DataItem<T>> dataItemMap = new LinkedHashMap<>();

    private MultiThreadCase handleCase = MultiThreadCase.BY_ACTION;

    /**
     * Adds ids to process under a data key.
     *
     * @param key       the data key (rows and batches of these ids carry it)
     * @param batchSize how many ids go into one query
     * @param ids       the ids
     * @param weight    the key's weight in the progress
     */
    public void addData(String key, int batchSize, List<?> ids, int weight) {
        dataItemMap.put(key, new DataItem<T>(key, batchSize, ids, weight));
    }

    public Map<String, DataItem<T>> getDataItemMap() {
        return dataItemMap;
    }

    /** The number of ids added over all keys. */
    public int getTotalSize() {
        int total = 0;
        for (DataItem<T> item : dataItemMap.values()) {
            total += item.getIds().size();
        }
        return total;
    }

    public MultiThreadCase getHandleCase() {
        return handleCase;
    }

    public void setHandleCase(MultiThreadCase handleCase) {
        this.handleCase = handleCase;
    }

    public BatchResult<T> getFinalResult() {
        return finalResult;
    }

    public void setFinalResult(BatchResult<T> finalResult) {
        this.finalResult = finalResult;
    }

    public ProcessHandler getProcessHandler() {
        return processHandler;
    }

    /** Opens (and gives) the progress display. */
    protected abstract ProcessHandler openProcessHandler();

    /** Prepares the work before any batch is queried; a failed result stops the task. */
    protected abstract BaseResult<?> beforePrepareDataBatch();

    /** The rows of one batch of ids of a key. */
    protected abstract List<T> queryData(String key, List<?> ids);

    /** Handles the rows of one batch. */
    protected abstract BatchResult<T> handleData(DataBatch<T> dataBatch);

    /**
     * Ends the task.
     *
     * @param status 0 when every batch was handled, 1 otherwise
     */
    protected abstract BaseResult<T> afterHandleDataBatch(int status);

    // ---- entry points for the executor (same package family, public for the executor) ----

    public ProcessHandler callOpenProcessHandler() {
        this.processHandler = openProcessHandler();
        return this.processHandler;
    }

    public BaseResult<?> callBeforePrepareDataBatch() {
        return beforePrepareDataBatch();
    }

    public List<T> callQueryData(String key, List<?> ids) {
        return queryData(key, ids);
    }

    public BatchResult<T> callHandleData(DataBatch<T> dataBatch) {
        return handleData(dataBatch);
    }

    public BaseResult<T> callAfterHandleDataBatch(int status) {
        return afterHandleDataBatch(status);
    }
}
