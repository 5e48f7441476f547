/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.servicehelper.schedule;

import com.alibaba.fastjson.JSON;
import java.lang.reflect.Field;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Runs a job's task at once (in this thread): a new instance of the task class, its taskId set, execute with the
 * current context and the params as they come back from JSON (arrays become JSONArrays). A failing task is logged.
 */
public class ScheduleServiceHelper {

    private static final Log logger = LogFactory.getLog(ScheduleServiceHelper.class);
    private static long nextTaskId = 1;

    public static String dispatch(JobInfo jobInfo) {
        String taskId = String.format("task%06d", nextTaskId++);
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).newInstance();
            Field field = AbstractTask.class.getDeclaredField("taskId");
            field.setAccessible(true);
            field.set(task, taskId);
            task.execute(RequestContext.get(), JSON.parseObject(JSON.toJSONString(jobInfo.getParams())));
        } catch (Exception e) {
            logger.error("task " + taskId + " failed", e);
        }
        return taskId;
    }
}
