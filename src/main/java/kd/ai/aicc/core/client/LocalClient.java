/*
 * Runs tasks inside this process through the dispatcher, in a blocking and a non-blocking form.
 * Both persist the request as a task through TaskDao before dispatching it. syncService then parks
 * the caller on a countdown latch keyed by task id and reads the stored result once it opens,
 * while asyncService returns the task id at once.
 */
package kd.ai.aicc.core.client;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.Dispatcher;
import kd.ai.aicc.core.IClient;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Task;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LocalClient implements IClient {
    private static final Log log = LogFactory.getLog(LocalClient.class);
    /**
     * 600 seconds, twice the five-minute frame wait in XfWebSocketRunner.
     */
    public static final int SYNC_TASK_WAIT_TIMEOUT = 10 * 60;

    public LocalClient() {
    }

    /**
     * 多任务同步调用服务，返回任务结果
     * 处理逻辑：
     * 1、该接口总是运行在用户线程（非AICC的线程池中），线程阻塞进行等待，在达到最大超时时间之前，结束等待并返回
     * 2、线程结束等待可能由任务成功、失败或超时三种时机引起，根据不同时机设置响应给用户
     */
    @Override
    public TaskResult syncService(RequestParameter requestParameter) {
        Dispatcher dispatcher = Dispatcher.getInstance();
        long taskId = getTaskId(requestParameter);
        Task task = TaskDao.saveRequestAsTask(taskId, requestParameter, false);//保存任务
        // Created before the task is dispatched, so the latch already exists by the time the task
        // can start running.
        CountDownLatch latch = SyncTaskLockManager.genTaskLatch(task.getId());
        dispatcher.newSyncTask(task);//将任务加入调度

        //堵塞等待用户请求的任务execTaskSuccess
        TaskResult taskResult = new TaskResult();
        taskResult.setId(taskId);

        try {
            //用户线程堵塞
            boolean success = latch.await(SYNC_TASK_WAIT_TIMEOUT, TimeUnit.SECONDS);
            if (success) {
                List<TaskResult> resultList = TaskDao.queryTaskResult(new long[]{task.getId()});
                if (!resultList.isEmpty()) {
                    taskResult = resultList.get(0);
                } else {
                    ErrorCode errorCode = Constant.taskDataError(task.getId());
                    taskResult.setErrCode(errorCode.getCode());
                    taskResult.setErrMsg(errorCode.getMessage());
                }
            } else {
                //当任务等待超时时，返回相应信息
                task.setStatusEnum(TaskStatusEnum.TIMEOUT);
                TaskDao.updateStatus(task);
                taskResult.setStatus(TaskStatusEnum.TIMEOUT.getValue());
                ErrorCode errorCode = Constant.taskTimeOutError(String.valueOf(task.getId()));
                taskResult.setErrCode(errorCode.getCode());
                taskResult.setErrMsg(errorCode.getMessage());
            }
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
            // Restores the interrupt flag that await cleared, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            ErrorCode errorCode = Constant.internalError(e.getMessage());
            taskResult.setErrCode(errorCode.getCode());
            taskResult.setErrMsg(errorCode.getMessage());
        }
        return taskResult;
    }

    /**
     * A context task id of 0 means none was supplied, so a new one is generated; any other value
     * is reused as the task id.
     */
    private long getTaskId(RequestParameter requestParameter) {
        if (requestParameter.getContext().getTaskId() == 0) {
            return TaskDao.genTaskID();
        } else {
            return requestParameter.getContext().getTaskId();
        }
    }


    @Override
    public TaskResult asyncService(RequestParameter requestParameter) {
        Dispatcher dispatcher = Dispatcher.getInstance();
        long taskId = getTaskId(requestParameter);
        // The true flag marks the task as asynchronous; the caller only gets the id and OK and
        // must look up the outcome later by that id.
        Task task = TaskDao.saveRequestAsTask(taskId, requestParameter, true);
        dispatcher.newASyncTask(task);
        TaskResult taskResult = new TaskResult();
        taskResult.setId(task.getId());
        taskResult.setErrCode(Constant.OK);
        return taskResult;
    }
}
