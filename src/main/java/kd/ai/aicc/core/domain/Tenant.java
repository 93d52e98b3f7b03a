/*
 * A plain holder for one tenant row: a numeric id plus two string keys, and DataManager finds a
 * tenant by those keys ignoring case. None of its members check or convert values.
 */
package kd.ai.aicc.core.domain;

/**
 * A registered tenant: its platform tenant id and product instance code.
 */
public class Tenant {

    private long id;

    private String cqTenantId;

    private String prodInstId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCqTenantId() {
        return cqTenantId;
    }

    public void setCqTenantId(String cqTenantId) {
        this.cqTenantId = cqTenantId;
    }

    public String getProdInstId() {
        return prodInstId;
    }

    public void setProdInstId(String prodInstId) {
        this.prodInstId = prodInstId;
    }
}
