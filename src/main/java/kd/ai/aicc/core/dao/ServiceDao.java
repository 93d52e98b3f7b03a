/*
 * Reads enabled service records and attaches to each the enabled instances that point to it. Each
 * query loads services, loads instances through InstanceDao, then matches them by comparing each
 * service id with each instance's service id and sets the link both ways.
 * queryAllServiceAndInstances reads every enabled instance, while the model-type queries read only
 * the instances of the services they found.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ServiceDao {

    public static final String SERVICE_ENTITY_NAME = "aicc_service";
    /**
     * Holds the same field name as Property.MODEL_TYPE.
     */
    public static final String modelType = "modeltype";

    private ServiceDao() {
    }

    /**
     * 返回所有AI能力服务列表，以及每个服务包含的服务器实例列表；
     *
     * @return 服务列表。
     */
    public static List<Service> queryAllServiceAndInstances() {
        String properties = String.format("%s,%s,%s,%s,%s,%s", Property.ID
                , Property.NUMBER, Property.NAME, Property.REQUESTSAMPLE, Property.RESPONSESAMPLE, Property.SUPPORTSTREAM);
        List<QFilter> filters = new ArrayList<>();
        QFilter filterEnable = new QFilter(Property.ENABLE, "in", "1");
        filters.add(filterEnable);

        // Loaded without a service filter, so instances of disabled services are read too but
        // match no service below.
        List<Instance> instances = InstanceDao.queryAllInstance();
        DynamicObject[] serviceObjs = BusinessDataServiceHelper.load(SERVICE_ENTITY_NAME, properties, filters.toArray(new QFilter[0]));
        List<Service> services = new ArrayList<>(serviceObjs.length);
        for (DynamicObject obj : serviceObjs) {
            Service service = new Service();
            service.setId(obj.getLong(Property.ID));
            service.setNumber(obj.getString(Property.NUMBER));
            service.setName(obj.getString(Property.NAME));
            service.setSupportStream(obj.getBoolean(Property.SUPPORTSTREAM));
            service.setRequestSample(obj.getString(Property.REQUESTSAMPLE));
            service.setResponseSample(obj.getString(Property.RESPONSESAMPLE));
            services.add(service);
            //匹配服务与服务器实例
            List<Instance> serviceInstances = new ArrayList<>();
            for (Instance instance : instances) {
                // Each matched instance gets a back link to this service; the scan costs services
                // times instances comparisons.
                if (service.getId() == instance.getServiceId()) {
                    instance.setService(service);
                    serviceInstances.add(instance);
                }
            }
            service.setInstances(serviceInstances);
        }
        return services;

    }
    /**
     * @description: 获取llm
     * @return: List<Service>
     */
    public static List<Service> getLlmList() {
        return getListByModelType(ModelType.LLM);
    }

    /**
     * Enabled services of the given model type, each with its enabled instances.
     */
    private static List<Service> getListByModelType(ModelType type) {
        // Only enabled services whose model type is the given one.
        QFilter[] filters = new QFilter[]{
                new QFilter(Property.ENABLE, "in", "1"),
                new QFilter(modelType, "=", type),
        };
        // Besides the fields of the full listing, this also reads the model type and the LLM type
        // reference.
        String properties = String.format("%s,%s,%s,%s,%s,%s,%s,%s", Property.ID
                , Property.NUMBER, Property.NAME, modelType, Property.LLM_TYPE, Property.REQUESTSAMPLE, Property.RESPONSESAMPLE, Property.SUPPORTSTREAM);
        DynamicObject[] serviceObjs = BusinessDataServiceHelper.load(SERVICE_ENTITY_NAME, properties, filters);
        List<Service> services = new ArrayList<>(serviceObjs.length);
        // Service ids are gathered first so the instance query can be narrowed to them.
        ArrayList<Long> serviceIdList = new ArrayList<>();
        for (DynamicObject obj : serviceObjs) {
            serviceIdList.add(obj.getLong(Property.ID));
        }
        // When no service matched, the list is empty and InstanceDao then returns every enabled
        // instance; none can match a service, so the result is still an empty list.
        List<Instance> instances = InstanceDao.queryInstanceByServiceIdList(serviceIdList);
        for (DynamicObject obj : serviceObjs) {
            Service service = new Service();
            service.setId(obj.getLong(Property.ID));
            service.setNumber(obj.getString(Property.NUMBER));
            service.setName(obj.getString(Property.NAME));
            service.setModelType(obj.getString(modelType));
            // The LLM type is a reference; when it is empty the service's LLM type stays unset,
            // otherwise its NUMBER field is used.
            DynamicObject dynamicObject = (DynamicObject) obj.get(Property.LLM_TYPE);
            if (dynamicObject != null) {
                service.setLlmType(dynamicObject.getString(Property.NUMBER));
            }
            service.setSupportStream(obj.getBoolean(Property.SUPPORTSTREAM));
            service.setRequestSample(obj.getString(Property.REQUESTSAMPLE));
            service.setResponseSample(obj.getString(Property.RESPONSESAMPLE));
            services.add(service);
            //匹配服务与服务器实例
            List<Instance> serviceInstances = new ArrayList<>();
            for (Instance instance : instances) {
                if (service.getId() == instance.getServiceId()) {
                    instance.setService(service);
                    serviceInstances.add(instance);
                }
            }
            service.setInstances(serviceInstances);
        }
        return services;
    }
    /**
     * @description: 获取向量列表
     * @return: java.util.List<kd.ai.aicc.core.domain.Service>
     */
    public static List<Service> getEmbeddingList() {
        // Same query as getLlmList, with the embedding model type.
        return getListByModelType(ModelType.EMBEDDING);
    }
}
