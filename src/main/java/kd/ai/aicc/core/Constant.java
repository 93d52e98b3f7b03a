/*
 * Holds the string keys, cache and lock prefixes, result field names and error codes shared by the
 * AI service proxy. Plain string and number constants are fixed at compile time, but SERVICE_NAME
 * and the static ErrorCode fields load their text through ResManager once, when the class
 * initializes. The factory methods instead build a new ErrorCode on each call, inserting their
 * arguments into the loaded template with String.format.
 */
package kd.ai.aicc.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * AI 能力中心后端代理服务相关常量
 */
public class Constant {

    /**
     * Private so the class only holds static members.
     */
    private Constant() {

    }

    /**
     * 应用唯一标识，对应元数据平台中的唯一ID
     */
    public static final String APP_ID = "aicc";

    /**
     * 平台上的「应用id」，不是二开项目id
     */
    public static final String PROJECT_NAME = "ai-aicc-core";

    public static final String UTF8 = "UTF-8";

    /**
     * Loaded once at class initialization through ResManager with resource key aicc.900001 and
     * PROJECT_NAME.
     */
    public static final String SERVICE_NAME = ResManager.loadKDString("AI能力中心服务", "aicc.900001", PROJECT_NAME);

    /**
     * AI代理在集群内实例级缓存主键
     */
    public static final String APPCACHE_KEY = "ai-aicc-proxy";

    /**
     * 集群并行任务锁定标识
     */
    public static final String TASK_LOCK_FLAG = "T_L_F_";

    /**
     * 苍穹服务，产品实例码
     */
    public static final String SASS_SERVICE_PRODINSTCODE = "1672999015cbac8f7ca9e8bceaed755e";

    /**
     * 某一个服务实例当前正在运行的任务数量
     */
    public static final String INSTANCE_RUNNING_TASKCOUNT = "I_R_TC_";

    /**
     * 某一个服务实例最后一秒执行的时间
     */
    public static final String INSTANCE_RUNNING_LASTSEC = "I_R_LS_";

    /**
     * 接口返回标准字段常量
     */
    public static final String RESULT_ERROR_CODE = "errorCode";

    public static final String RESULT_MESSAGE = "message";

    public static final String RESULT_ERROR_MSG = "errorMsg";

    public static final String RESULT_DATA = "data";

    public static final String RESULT_ID = "id";

    public static final String RESULT_STATUS = "status";

    public static final String RESULT_RESULT = "result";

    public static final String RESULT_STREAM = "stream";

    public static final String RESULT_STREAM_SEQNO = "streamSeqNo";

    /**
     * 各类结果校验标识
     */
    public static final String HTML_TAG = "<!doctype html>";

    /**
     * 任务ID请求头标识，注意需要小写字母，不能有大小写
     */
    public static final String HEADER_TASK_ID = "aicc-task-id";

    /**
     * 通道业务成功返回标识
     */
    public static final String OK = "0";

    /**
     * 任务完成标识
     */
    public static final String DONE = "data: [DONE]";

    /**
     * 私有云租户ID
     */
    public static final long PRIVATE_TENANT_ID = 900000001L;

    /**
     * 任务优先级标识
     */
    public static final String CONTEXT_KEY_PRIORITY = "priority";

    /**
     * 页数标识
     */
    public static final String CONTEXT_KEY_PAGECOUNT = "pagecount";

    /**
     * 流式应答处理，true：流式应答，false：非流式应答
     */
    public static final String CONTEXT_KEY_STREAM = "stream";

    /**
     * 加密请求标识，true: 加密报文，false: 不加密报文
     */
    public static final String CONTEXT_KEY_IS_ENCRYPT = "isEncrypt";

    /**
     * 苍穹通知地址去中心化相关属性
     */
    public static final String CONTEX_KEY_NOTIFY_MS_CLOUDID = "notify_ms_cloudid";

    public static final String CONTEX_KEY_NOTIFY_MS_APPID = "notify_ms_appid";

    public static final String CONTEX_KEY_NOTIFY_MS_SERVICE_NAME = "notify_ms_service_name";

    public static final String CONTEX_KEY_NOTIFY_MS_METHOD_NAME = "notify_ms_method_name";

    public static final String CONTEX_KEY_NOTIFY_MS_TRACE_ID = "notify_ms_trace_id";

    public static final String TASK_MS_PREFIX = "task_ms_notify_";

    /**
     * 任务取消逻辑处理常量
     */
    public static final String TASK_NOT_EXISTS = "task-not-exists";

    public static final String STOP_TASK_PREFIX = "ST_ST_";

    public static final String STOP_TASK_FLAG = "[STOP]";

    /***
     * 百度token缓存key
     */
    public static final String BAIDU_ACCESS_TOKEN = "BAIDU_ACCESS_TOKEN";

    /***
     * 百度token过期时间缓存key
     */
    public static final String BAIDU_ACCESS_TOKEN_EXPIRE_TIME = "BAIDU_ACCESS_TOKEN_EXPIRE_TIME";

    /***
     * 百度获取token时的锁key
     */
    public static final String BAIDU_ACCESS_TOKEN_LOCK = "BAIDU_ACCESS_TOKEN_LOCK";

    /***
     * xmindai token缓存key
     */
    public static final String XMINDAI_ACCESS_TOKEN = "XMINDAI_ACCESS_TOKEN";

    /***
     * xmindai token过期时间缓存key
     */
    public static final String XMINDAI_ACCESS_TOKEN_EXPIRE_TIME = "XMINDAI_ACCESS_TOKEN_EXPIRE_TIME";

    /***
     * xmindai获取token时的锁key
     */
    public static final String XMINDAI_ACCESS_TOKEN_LOCK = "XMINDAI_ACCESS_TOKEN_LOCK";

    /**
     * A static ErrorCode with no placeholder; its code and message are fixed when the class
     * initializes.
     */
    public static final ErrorCode DISTRIBUTECOUNT_ERROR = new ErrorCode("aicc.100001", ResManager.loadKDString("系统内部错误，计数器发生错误", "aicc.000001", PROJECT_NAME));

    /**
     * The loaded template is filled with %s, so the long id prints in decimal, e.g. 42 appears as
     * 42 in the message.
     */
    public static ErrorCode taskDataError(long id) {
        return new ErrorCode("aicc.100002", String.format(ResManager.loadKDString("没有查询到指定任务%s数据", "aicc.100002", PROJECT_NAME), id));
    }

    public static ErrorCode serviceDataError(String value) {
        return new ErrorCode("aicc.100003", String.format(ResManager.loadKDString("没有查询到指定服务%s数据", "aicc.100003", PROJECT_NAME), value));
    }

    /**
     * Uses code aicc.110003, which is separate from serviceDataError's aicc.100003 even though
     * both take a service value.
     */
    public static ErrorCode serviceNoInstanceDataError(String value) {
        return new ErrorCode("aicc.110003", String.format(ResManager.loadKDString("服务%s没有部署实例数据", "aicc.110003", PROJECT_NAME), value));
    }

    public static ErrorCode instanceDataError(long id) {
        return new ErrorCode("aicc.100004", String.format(ResManager.loadKDString("没有查询到指定服务实例%s数据", "aicc.100004", PROJECT_NAME), id));
    }

    public static ErrorCode nullError(String paramName) {
        return new ErrorCode("aicc.100005", String.format(ResManager.loadKDString("参数%s不能为空", "aicc.100005", PROJECT_NAME), paramName));
    }

    public static final ErrorCode HMACSHA256_ERROR = new ErrorCode("aicc.100006", ResManager.loadKDString("HMAC SHA-256签名失败", "aicc.100006", PROJECT_NAME));

    /**
     * Two placeholders are filled in order: the url first, then errMsg.
     */
    public static ErrorCode httpError(String url, String errMsg) {
        return new ErrorCode("aicc.100007", String.format(ResManager.loadKDString("http请求%s发生错误,%s", "aicc.100007", PROJECT_NAME), url, errMsg));
    }

    /**
     * Authorization uses this when a token wait is interrupted, passing the exception's message;
     * String.format prints a null message as "null".
     */
    public static ErrorCode internalError(String errmsg) {
        return new ErrorCode("aicc.100008", String.format(ResManager.loadKDString("系统发生错误,%s", "aicc.100008", PROJECT_NAME), errmsg));
    }

    /**
     * errCode fills the bracketed placeholder and errMsg the text after the comma.
     */
    public static ErrorCode apiError(String errCode, String errMsg) {
        return new ErrorCode("aicc.100009", String.format(ResManager.loadKDString("调用API V2.0接口发生错误(%s),%s", "aicc.100009", PROJECT_NAME), errCode, errMsg));
    }


    public static final ErrorCode ONLY_SUPPORT_CLOUD_SERVER_ERROR = new ErrorCode("aicc.100010", ResManager.loadKDString("API接口只支持公有云服务模式.", "aicc.100010", PROJECT_NAME));

    /**
     * taskId is a String here, unlike the long id of taskDataError.
     */
    public static ErrorCode taskTimeOutError(String taskId) {
        return new ErrorCode("aicc.100011", String.format(ResManager.loadKDString("同步任务[%s]执行超时", "aicc.100011", PROJECT_NAME), taskId));
    }

    public static ErrorCode syncTaskExecError(String taskId, String errMsg) {
        return new ErrorCode("aicc.100012", String.format(ResManager.loadKDString("同步任务[%s]执行出错,%s", "aicc.100012", PROJECT_NAME), taskId, errMsg));
    }

    /**
     * tenantId fills the first bracket and prodInstId the second.
     */
    public static ErrorCode tenantNotExistError(String tenantId, String prodInstId) {
        return new ErrorCode("aicc.100013", String.format(ResManager.loadKDString("未注册的租户，苍穹租户id[%s]-产品实例码[%s]", "aicc.100013", PROJECT_NAME), tenantId, prodInstId));
    }

    public static final ErrorCode CONFIG_NOT_INIT_ERROR = new ErrorCode("aicc.100014", ResManager.loadKDString("应用配置未初始化", "aicc.100014", PROJECT_NAME));

    public static final ErrorCode SERVICE_NOT_STARTED_ERROR = new ErrorCode("aicc.100015", ResManager.loadKDString("AI能力中心服务未启动", "aicc.100015", PROJECT_NAME));

    /**
     * Both getBaiduAccessToken and getXmindAIToken throw this once tryCount exceeds 3.
     */
    public static final ErrorCode GET_BAIDUTOKEN_ERROR = new ErrorCode("aicc.100016", ResManager.loadKDString("获取百度access token尝试超过3次", "aicc.100016", PROJECT_NAME));

    /**
     * getBaiduAccessToken passes the error_description of a failed token reply; if that field is
     * absent, the message shows "null".
     */
    public static ErrorCode baiduAuthenticationError(String errMsg) {
        return new ErrorCode("aicc.100017", String.format(ResManager.loadKDString("获取百度access token失败,%s", "aicc.100017", PROJECT_NAME), errMsg));
    }

    public static final ErrorCode USER_STOPPED = new ErrorCode("aicc.100018", ResManager.loadKDString("用户终止", "aicc.100018", PROJECT_NAME));

    /**
     * errMsg fills the placeholder that the template text labels as the server address.
     */
    public static ErrorCode connectXfError(String errMsg) {
        return new ErrorCode("aicc.100020", String.format(ResManager.loadKDString("连接讯飞星火大模型失败，服务器地址%s", "aicc.100017", PROJECT_NAME), errMsg));
    }

    /**
     * The protocol string is inserted as given, with no check on its value.
     */
    public static final ErrorCode notSupportProtocol(String protocol) {
        return new ErrorCode("aicc.100020", String.format(ResManager.loadKDString("不支持的协议%s", "aicc.100021", PROJECT_NAME), protocol));
    }

    /**
     * getXmindAIToken passes the reply's error_description, which prints as "null" when the reply
     * has none.
     */
    public static ErrorCode xmindAiAuthenticationError(String errMsg) {
        return new ErrorCode("aicc.100021", String.format(ResManager.loadKDString("获取xmindai access token失败,%s", "aicc.100017", PROJECT_NAME), errMsg));
    }
}
