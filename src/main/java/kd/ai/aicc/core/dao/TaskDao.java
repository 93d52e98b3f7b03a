/*
 * Maps Task objects to aicc_task records and back through the platform's ORM helpers.
 * saveRequestAsTask creates the record once, in WAITING state. updateStatus and updateStreamFlag
 * reload it by id and write it again. All three go through save, so every write also refreshes the
 * status, result, error and last update time from the Task. Reads come back either as a request
 * body put on a Task or as TaskResult objects looked up by id.
 */
package kd.ai.aicc.core.dao;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.ai.aicc.core.CacheHelper;
import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DataManager;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskContext;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Stores tasks as aicc_task records.
 */
public class TaskDao {

    /**
     * Entity name used for every load, query and new record in this class.
     */
    public static final String TASK_ENTITY_NAME = "aicc_task";

    /**
     * Context keys naming the microservice that receives the task's results.
     */
    private static final String[] NOTIFY_KEYS = {Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID, Constant.CONTEX_KEY_NOTIFY_MS_APPID,
            Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME, Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME};

    private TaskDao() {
    }

    public static long genTaskID() {
        return ID.genLongId();
    }

    /**
     * Saves the request as a WAITING task of the current account's service. Throws when the
     * service number is unknown or the service has no instance. The context's notify target is
     * kept in the cache for AsyncTaskNotifier.
     */
    public static Task saveRequestAsTask(long taskId, RequestParameter requestParameter, boolean isAsync) {
        // The account comes from the current request context, not from requestParameter.
        String accountId = RequestContext.get().getAccountId();
        String serviceNumber = requestParameter.getServiceNumber();
        Service service = DataManager.getInstance().findServiceByNumber(accountId, serviceNumber);
        // Checked before anything is saved, so a service with no instance leaves no record behind.
        if (CollectionUtils.isEmpty(service.getInstances())) {
            throw new KDBizException(Constant.serviceNoInstanceDataError(serviceNumber));
        }

        TaskContext context = requestParameter.getContext();
        Task task = new Task();
        task.setId(taskId);
        task.setServiceId(service.getId());
        task.setAccountId(accountId);
        task.setStatusEnum(TaskStatusEnum.WAITING);
        task.setAsyncTask(isAsync);
        // fastjson's getIntValue and getBooleanValue give 0 and false for an absent key. A plain
        // request therefore has priority 0 and is not streamed.
        task.setPriority(context.getIntValue(Constant.CONTEXT_KEY_PRIORITY));
        task.setStream(context.getBooleanValue(Constant.CONTEXT_KEY_STREAM));
        task.setRequestBody(requestParameter.getRequestBody());

        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY_NAME);
        taskObj.set(Property.ID, taskId);
        // The service field takes the loaded service record, not just its id.
        taskObj.set(Property.SERVICE, BusinessDataServiceHelper.loadSingle(service.getId(), ServiceDao.SERVICE_ENTITY_NAME));
        taskObj.set(Property.PRIORITY, task.getPriority());
        taskObj.set(Property.ISASYNC, isAsync);
        taskObj.set(Property.ISSTREAM, task.isStream());
        taskObj.set(Property.REQUESTBODY, task.getRequestBody());
        taskObj.set(Property.CREATETIME, new Date());
        // save adds status WAITING, the still unset result and error fields, and the update time,
        // then writes the record.
        save(taskObj, task);

        // The target is kept only when a notify service name is given. The other three keys are
        // copied as they are, even when absent.
        if (StringUtils.isNotEmpty(context.getString(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME))) {
            JSONObject target = new JSONObject();
            for (String key : NOTIFY_KEYS) {
                target.put(key, context.getString(key));
            }
            // Stored as JSON text under TASK_MS_PREFIX plus the id. AsyncTaskNotifier parses it
            // back using the same keys.
            CacheHelper.putString(Constant.TASK_MS_PREFIX + taskId, target.toJSONString());
        }
        return task;
    }

    /**
     * Stores the task's status, result, error and instance.
     */
    public static void updateStatus(Task task) {
        DynamicObject taskObj = loadTask(task.getId());
        // Without an instance, the stored instance reference is left as it was.
        if (task.getInstance() != null) {
            taskObj.set(Property.INSTANCE, BusinessDataServiceHelper.loadSingle(task.getInstance().getId(), InstanceDao.INSTANCE_ENTITY_NAME));
        }
        save(taskObj, task);
    }

    public static void updateStreamFlag(Task task) {
        DynamicObject taskObj = loadTask(task.getId());
        // save also rewrites status, result and error from the task, so the task must carry its
        // current state.
        taskObj.set(Property.ISSTREAM, task.isStream());
        save(taskObj, task);
    }

    /**
     * Puts the saved request body on the task.
     */
    public static void queryRequestParameters(Task task) {
        task.setRequestBody(loadTask(task.getId()).getString(Property.REQUESTBODY));
    }

    /**
     * Results of the saved tasks among the ids; unknown ids are left out.
     */
    public static List<TaskResult> queryTaskResult(long[] taskIds) {
        // Boxed into a list for the in filter. An id listed twice still matches its record once.
        List<Long> idList = new ArrayList<>(taskIds.length);
        for (long taskId : taskIds) {
            idList.add(taskId);
        }
        // Only these six fields are read. streamSeqNO is not among them, so it stays 0 in every
        // returned result.
        String properties = String.join(",", Property.ID, Property.STATUS, Property.ERRCODE, Property.ERRMSG, Property.RESULT, Property.ISSTREAM);
        DynamicObjectCollection taskObjs = QueryServiceHelper.query(TASK_ENTITY_NAME, properties,
                new QFilter[]{new QFilter(Property.ID, "in", idList)}, null);
        List<TaskResult> results = new ArrayList<>(taskObjs.size());
        for (DynamicObject obj : taskObjs) {
            TaskResult result = new TaskResult();
            result.setId(obj.getLong(Property.ID));
            result.setStatus(obj.getString(Property.STATUS));
            result.setErrCode(obj.getString(Property.ERRCODE));
            result.setErrMsg(obj.getString(Property.ERRMSG));
            result.setResult(obj.getString(Property.RESULT));
            result.setStream(obj.getBoolean(Property.ISSTREAM));
            results.add(result);
        }
        return results;
    }

    private static DynamicObject loadTask(long taskId) {
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY_NAME);
        // Any id with no record becomes a KDBizException naming the id, for each caller of
        // loadTask.
        if (taskObj == null) {
            throw new KDBizException(Constant.taskDataError(taskId));
        }
        return taskObj;
    }

    private static void save(DynamicObject taskObj, Task task) {
        // Status is stored as the enum constant's name, for example RUNNING.
        taskObj.set(Property.STATUS, task.getStatusEnum().getValue());
        taskObj.set(Property.RESULT, task.getResult());
        taskObj.set(Property.ERRCODE, task.getErrCode());
        taskObj.set(Property.ERRMSG, task.getErrMsg());
        taskObj.set(Property.LASTUPDATETIME, new Date());
        SaveServiceHelper.save(new DynamicObject[]{taskObj});
    }
}
