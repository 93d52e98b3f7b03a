/*
 * Reads service-instance and service records from the aicc_instance and aicc_service entities,
 * newest createtime first. It returns them as maps serialized against each entity's metadata.
 * queryInstance is the shared building block: the two service queries call it once per service
 * number to set a hasInstance flag, which is true only when at least one instance with enable 1
 * and status C exists. queryLlmAiccService also turns the service's llmtype id into the number of
 * the linked aicc_llm record.
 */
package kd.ai.aicc.core.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class AiccService {

    private static Log logger = LogFactory.getLog(AiccService.class);

    /**
     * 按分组、服务、实例编码查询已启用且已审核的服务实例列表
     * @param groupNumber
     * @param serviceNumber
     * @param instanceNumber
     * @return
     */
    public static List<Map<String, Object>> queryInstance(String groupNumber, String serviceNumber, String instanceNumber) {
        // Enable = 1 and status = C are always applied, and each non-empty code below adds one
        // more equality filter. Passing all three codes as null returns every instance that meets
        // just these two conditions.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=" ,"1"));

        filters.add(new QFilter("status", "=" ,"C"));
        if (StringUtils.isNotEmpty(groupNumber)) {
            logger.info("groupNumber" + groupNumber);
            filters.add(new QFilter("service.group.number", "=", groupNumber));
        }
        if (StringUtils.isNotEmpty(serviceNumber)) {
            logger.info("serviceNumber" + serviceNumber);
            filters.add(new QFilter("service.number", "=", serviceNumber));
        }

        if (StringUtils.isNotEmpty(instanceNumber)) {
            logger.info("instanceNumber" + instanceNumber);
            filters.add(new QFilter("number", "=", instanceNumber));
        }

        // The select list reaches the referenced service's name and number through the service.
        // prefix.
        DynamicObjectCollection objs = QueryServiceHelper.query("aicc_instance", "id,number,name,service.name,service.number,status,enable,maxparallel,authtype," +
                        "usersecretkey,clientid,secretkey,protocol,contexturl,host,port", filters.toArray(new QFilter[filters.size()]),
                "createtime desc");
        List<Map<String, Object>> instances = DynamicObjectUtil.serializeToMap(
                objs.toArray(new DynamicObject[objs.size()]),
                EntityMetadataCache.getDataEntityType("aicc_instance"));
        return instances;
    }

    /**
     * 查询大模型服务列表，并标记各服务是否有可用实例
     * @return
     */
    public static List<Map<String, Object>> queryLlmAiccServiceList() {

        // The filter list stays empty, so every service is returned whatever its enable or status
        // values.
        List<QFilter> filters = new ArrayList<>();
        DynamicObjectCollection objs = QueryServiceHelper.query("aicc_service", "id,number,name,createtime,supportstream,enable,group,requestsample," +
                "requestsample_tag,llmtype,responsesample,responsesample_tag,version,desc,status", filters.toArray(new QFilter[filters.size()]),
                "createtime desc");
        List<Map<String, Object>> services = DynamicObjectUtil.serializeToMap(
                objs.toArray(new DynamicObject[objs.size()]),
                EntityMetadataCache.getDataEntityType("aicc_service"));
        // Each service triggers one extra queryInstance call, and services with an empty number
        // keep hasInstance false.
        for (Map<String, Object> service : services) {
            service.put("hasInstance", false);
            String serviceNumber = service.getOrDefault("number","").toString();
            if (StringUtils.isNotEmpty(serviceNumber)) {
                List<Map<String, Object>> instances = queryInstance(null,serviceNumber, null);
                if (CollectionUtils.isNotEmpty(instances)) {
                    service.put("hasInstance", true);
                }
            }
        }

        return services;
    }

    /**
     * 根据大模型服务编码查询大模型服务详情
     * @param serviceNumber
     * @return
     */
    public static Map<String, Object> queryLlmAiccService(String serviceNumber) {
        // An empty code yields an empty mutable map rather than null, the same result as when no
        // service matches.
        if (StringUtils.isEmpty(serviceNumber)) {
            logger.warn("queryLlmAiccService without serviceNumber");
            return Maps.newHashMap();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "=", serviceNumber));
        DynamicObjectCollection objs = QueryServiceHelper.query("aicc_service", "id,number,name,createtime,supportstream,enable,group,requestsample," +
                "requestsample_tag,responsesample,responsesample_tag,version,llmtype,desc,status", filters.toArray(new QFilter[filters.size()]),
                "createtime desc");
        List<Map<String, Object>> services = DynamicObjectUtil.serializeToMap(
                objs.toArray(new DynamicObject[objs.size()]),
                EntityMetadataCache.getDataEntityType("aicc_service"));
        if (CollectionUtils.isEmpty(services)) {
            return Maps.newHashMap();
        }
        if (services.size() > 1) {
            logger.warn("queryLlmAiccService with serviceNumber：{},has more than one result", serviceNumber);
        }
        // Because of the createtime desc order, duplicate numbers resolve to the most recently
        // created service.
        Map<String, Object> service = services.get(0);
        service.put("hasInstance", false);
        if (StringUtils.isNotEmpty(serviceNumber)) {
            List<Map<String, Object>> instances = queryInstance(null,serviceNumber, null);
            if (CollectionUtils.isNotEmpty(instances)) {
                service.put("hasInstance", true);
            }
        }

        // A null or 0 llmtype means no model is linked, so no llm key is added. Otherwise the
        // aicc_llm record is loaded by that id and its number is stored under llm. That key is
        // also left absent if the load returns null.
        Long llmtype = (Long) service.get("llmtype");
        if (llmtype != null && !llmtype.equals(0L)) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(llmtype, "aicc_llm");
            if (obj != null) {
                String llmNumber = (String) obj.get("number");
                service.put("llm", llmNumber);
            }
        }
        return service;
    }

}
