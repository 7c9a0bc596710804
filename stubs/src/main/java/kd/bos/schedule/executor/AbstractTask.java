// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled job's code: the scheduler sets the id of the current task run and calls {@link #execute}. */
public abstract class AbstractTask {

    /** Id of the task run being executed. */
    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Runs the job in the given request context with the job's parameters. */
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
