/*
 * Loads server instance records from the instance entity and turns each into an Instance object.
 * Only enabled rows are read, optionally narrowed to a list of service ids, and the stored client
 * id and keys are decoded before they are set.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.domain.Instance;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class InstanceDao {

    public static final String INSTANCE_ENTITY_NAME = "aicc_instance";

    private InstanceDao() {
    }

    private static final Log log = LogFactory.getLog(InstanceDao.class);

    /**
     * @return 返回所有服务器实例列表
     */
    public static List<Instance> queryAllInstance() {
        // Passing null skips the service filter, giving every enabled instance whatever service it
        // belongs to.
        return queryInstanceByServiceIdList(null);
    }

    /**
     * An empty list is treated like null, so it returns all enabled instances rather than none.
     */
    public static List<Instance> queryInstanceByServiceIdList(List<Long> idList) {
        // Eleven placeholders for eleven fields; the service field is read as its referenced id
        // through the .id suffix, the same key used when the service id is set below.
        String properties = String.format("%s,%s,%s,%s,%s,%s,%s.id,%s,%s,%s,%s",
                Property.NAME,//实例名称。
                Property.MAXPARALLEL,//最大并行数
                Property.HOST,
                Property.PORT,
                Property.CONTEXTURL,
                Property.PROTOCOL,
                Property.SERVICE,
                Property.AUTHTYPE,
                Property.CLIENTID,
                Property.SECRETKEY,
                Property.PROXYUSERSECRETKEY);

        List<QFilter> filters = new ArrayList<>();
        QFilter filterStatus = new QFilter(Property.ENABLE, "=", "1");
        filters.add(filterStatus);

        if (idList != null && !idList.isEmpty()) {
            QFilter filterService = new QFilter(Property.SERVICE, "in", idList);
            filters.add(filterService);
        }

        DynamicObject[] instanceObjs = BusinessDataServiceHelper.load(INSTANCE_ENTITY_NAME, properties, filters.toArray(new QFilter[0]));
        List<Instance> instanceList = new ArrayList<>(instanceObjs.length);
        for (DynamicObject obj : instanceObjs) {
            Instance instance = new Instance();
            instance.setId(obj.getLong("id"));
            instance.setName(obj.getString(Property.NAME));
            instance.setProtocol(obj.getString(Property.PROTOCOL));
            instance.setHost(obj.getString(Property.HOST));
            instance.setPort(obj.getInt(Property.PORT));
            instance.setMaxParallel(obj.getInt(Property.MAXPARALLEL));
            instance.setContextUrl(obj.getString(Property.CONTEXTURL));

            instance.setAuthType(AuthorizationType.parse(obj.getString(Property.AUTHTYPE)));

            String clientId = obj.getString(Property.CLIENTID);
            // Empty values are skipped rather than decoded, so the client id and both keys stay
            // unset on the Instance when the record has none.
            if (StringUtils.isNotEmpty(clientId)) {
                instance.setClientId(Encrypters.decode(clientId));
            }

            String secretKey = obj.getString(Property.SECRETKEY);
            if (StringUtils.isNotEmpty(secretKey)) {
                instance.setSecretKey(Encrypters.decode(secretKey));
            }

            String proxyUserSecretKey = obj.getString(Property.PROXYUSERSECRETKEY);
            if (StringUtils.isNotEmpty(proxyUserSecretKey)) {
                instance.setProxyUserSecretKey(Encrypters.decode(proxyUserSecretKey));
            }
            instance.setServiceId(obj.getLong(String.format("%s.id", Property.SERVICE)));
            instanceList.add(instance);
        }
        return instanceList;
    }

}
