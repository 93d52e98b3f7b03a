/*
 * Reads every enabled tenant in one load and copies only id, cqTenantId and prodInstId into Tenant
 * objects.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.domain.Tenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads enabled aicc_tenant records.
 */
public class TenantDao {

    public static final String TENANT_ENTITY_NAME = "aicc_tenant";

    private TenantDao() {
    }

    public static List<Tenant> queryAllTenant() {
        String properties = String.format("%s,%s,%s", Property.ID, Property.CQTENANTID, Property.PRODINSTID);
        // Enable is matched as the text "1", so tenants with any other value are skipped.
        QFilter[] filters = new QFilter[]{new QFilter(Property.ENABLE, "=", "1")};
        DynamicObject[] tenantObjs = BusinessDataServiceHelper.load(TENANT_ENTITY_NAME, properties, filters);
        List<Tenant> tenants = new ArrayList<>(tenantObjs.length);
        for (DynamicObject obj : tenantObjs) {
            Tenant tenant = new Tenant();
            tenant.setId(obj.getLong(Property.ID));
            tenant.setCqTenantId(obj.getString(Property.CQTENANTID));
            tenant.setProdInstId(obj.getString(Property.PRODINSTID));
            tenants.add(tenant);
        }
        return tenants;
    }
}
