/*
 * Field names of the entity records, shared by the data access classes so that field lists,
 * filters and reads use the same keys.
 */
package kd.ai.aicc.core.dao;

public class Property {

    public static final String ID = "id";
    public static final String LASTUPDATETIME = "lastupdatetime";
    public static final String STATUS = "status";

    /**
     * Compared with the text 1 in the InstanceDao and ServiceDao filters to select enabled rows.
     */
    public static final String ENABLE = "enable";
    public static final String TASK = "task";
    public static final String RESULT = "result_tag";
    public static final String ERRCODE = "errcode";
    public static final String ERRMSG = "errmsg";
    public static final String REQUESTSAMPLE = "requestsample_tag";
    public static final String RESPONSESAMPLE = "responsesample_tag";
    public static final String REQUESTBODY = "requestbody_tag";
    public static final String REQUESTHEADERS = "requestheaders";
    public static final String PRIORITY = "priority";
    public static final String AUTHTYPE = "authtype";
    public static final String CLIENTID = "clientid";
    public static final String SECRETKEY = "secretkey";
    public static final String PROXYUSERSECRETKEY = "usersecretkey";
    /**
     * A reference field; InstanceDao reads it with an .id suffix to get the referenced service id.
     */
    public static final String SERVICE = "service";
    public static final String INSTANCE = "instance";
    public static final String TENANT = "tenant";


    public static final String NAME = "name";
    public static final String MAXPARALLEL = "maxparallel";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String CONTEXTURL = "contexturl";
    public static final String PROTOCOL = "protocol";
    public static final String ISASYNC = "isasync";
    public static final String CREATETIME = "createtime";
    public static final String SUPPORTSTREAM = "supportstream";
    public static final String ISSTREAM = "isstream";

    public static final String CQTENANTID = "cqtenantid";
    public static final String PRODINSTID = "prodinstid";
    public static final String BUYQPS = "buyqps";
    public static final String PUBLICCLOUDSERVERURL = "publiccloudserverurl";
    public static final String NUMBER = "number";

    /**
     * Same text as the modelType constant in ServiceDao.
     */
    public static final String MODEL_TYPE = "modeltype";
    /**
     * ServiceDao reads this as a referenced object and takes its NUMBER value as the service's LLM
     * type.
     */
    public static final String LLM_TYPE = "llmtype";


    /**
     * Private, so the class serves only as a holder of constants.
     */
    private Property() {
    }


}
