/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.schedule.executor;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled task; the schedule sets taskId before execute. */
public abstract class AbstractTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
