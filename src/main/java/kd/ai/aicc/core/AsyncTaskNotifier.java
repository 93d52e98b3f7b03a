package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Pushes task results to the microservice the caller named in the task's context. TaskDao keeps
 * that target under Constant.TASK_MS_PREFIX + id when it saves the task.
 */
public class AsyncTaskNotifier {

    private static final Log log = LogFactory.getLog(AsyncTaskNotifier.class);

    private AsyncTaskNotifier() {
    }

    /**
     * A task without a target is only logged. A failing push is logged and does not change the
     * task.
     */
    public static void notifyTaskResult(TaskResult taskResult) {
        String target = CacheHelper.getString(Constant.TASK_MS_PREFIX + taskResult.getId());
        if (target == null) {
            log.info("task {} has no notify target", taskResult.getId());
            return;
        }
        Map<String, Object> result = new HashMap<>();
        result.put(Constant.RESULT_ID, taskResult.getId());
        result.put(Constant.RESULT_ERROR_CODE, taskResult.getErrCode());
        result.put(Constant.RESULT_ERROR_MSG, taskResult.getErrMsg());
        result.put(Constant.RESULT_STATUS, taskResult.getStatus());
        result.put(Constant.RESULT_RESULT, taskResult.getResult());
        result.put(Constant.RESULT_STREAM, taskResult.isStream());
        result.put(Constant.RESULT_STREAM_SEQNO, taskResult.getStreamSeqNO());

        JSONObject ms = JSON.parseObject(target);
        try {
            DispatchServiceHelper.invokeBizService(ms.getString(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID),
                    ms.getString(Constant.CONTEX_KEY_NOTIFY_MS_APPID), ms.getString(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME),
                    ms.getString(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME), result);
        } catch (Exception e) {
            log.error(String.format("notify task %s error : %s", taskResult.getId(), e.getMessage()), e);
        }
    }
}
