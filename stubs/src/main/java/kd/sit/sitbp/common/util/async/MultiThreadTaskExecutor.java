// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.threads.ThreadPool;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignDataBatch;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * Runs an {@link AssignMultiThreadTask} and waits for it to end. The batches of ids of all keys
 * are queried in parallel on the prepare pool; their rows are then handled on the handle pool
 * in key order and batch order, one batch at a time (so each batch's start index follows the
 * rows handled before it). The task's final result collects the rows of the batches handled and
 * of those that failed; it is unsuccessful, with the failure messages, if any batch failed.
 */
public final class MultiThreadTaskExecutor {

    private MultiThreadTaskExecutor() {
    }

    /**
     * @param showProcess whether to open the task's progress display first
     */
    public static <T> BatchResult<T> execute(AssignMultiThreadTask<T> task, boolean showProcess,
            ThreadPool preparePool, ThreadPool handlePool) {
        BatchResult<T> finalResult = new BatchResult<>(true, null);
        task.setFinalResult(finalResult);
        List<String> messages = new ArrayList<>();
        if (showProcess) {
            task.callOpenProcessHandler();
        }
        try {
            BaseResult<?> before = task.callBeforePrepareDataBatch();
            if (before != null && !before.isSuccess()) {
                messages.add(before.getMessage());
            } else {
                run(task, preparePool, handlePool, finalResult, messages);
            }
        } catch (RuntimeException e) {
            messages.add(String.valueOf(e.getMessage()));
        }
        if (!messages.isEmpty()) {
            finalResult.setSuccess(false);
            finalResult.setMessage(String.join("\n", messages));
        }
        task.callAfterHandleDataBatch(finalResult.isSuccess() ? 0 : 1);
        return finalResult;
    }

    private static <T> void run(final AssignMultiThreadTask<T> task, ThreadPool preparePool, ThreadPool handlePool,
            BatchResult<T> finalResult, List<String> messages) {
        List<DataItem<T>> items = new ArrayList<>(task.getDataItemMap().values());
        List<List<Future<List<T>>>> queried = new ArrayList<>();
        for (final DataItem<T> item : items) {
            List<Future<List<T>>> futures = new ArrayList<>();
            for (final List<Object> ids : item.splitIds()) {
                futures.add(preparePool.submit(() -> task.callQueryData(item.getKey(), ids)));
            }
            queried.add(futures);
        }
        for (int i = 0; i < items.size(); i++) {
            DataItem<T> item = items.get(i);
            int batchNo = 0;
            for (Future<List<T>> future : queried.get(i)) {
                List<T> rows;
                try {
                    rows = future.get();
                } catch (ExecutionException e) {
                    messages.add(String.valueOf(e.getCause() == null ? e : e.getCause().getMessage()));
                    batchNo++;
                    continue;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    messages.add("interrupted");
                    return;
                }
                final AssignDataBatch<T> batch = new AssignDataBatch<>(item.getKey(), batchNo++,
                        (int) item.handleNum());
                batch.setDataList(rows == null ? new ArrayList<T>() : new ArrayList<>(rows));
                BatchResult<T> result;
                try {
                    result = handlePool.submit(() -> task.callHandleData(batch)).get();
                } catch (ExecutionException e) {
                    result = new BatchResult<>(false, batch.getDataList());
                    messages.add(String.valueOf(e.getCause() == null ? e : e.getCause().getMessage()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    messages.add("interrupted");
                    return;
                }
                item.addHandled(batch.getDataList().size());
                if (result != null && result.isSuccess()) {
                    finalResult.getSuccessResult().addAll(batch.getDataList());
                } else {
                    if (result != null) {
                        finalResult.getFailResultOriginal().addAll(result.getFailResultOriginal());
                        if (result.getMessage() != null) {
                            messages.add(result.getMessage());
                        }
                    }
                    finalResult.setSuccess(false);
                }
            }
        }
        if (!finalResult.isSuccess() && messages.isEmpty()) {
            messages.add(finalResult.getFailResultOriginal().size() + " rows were not handled");
        }
    }
}
