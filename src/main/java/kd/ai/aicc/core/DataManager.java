/*
 * Keeps, for each account id, an in-memory list of services and a list of tenants, along with the
 * RequestContext captured for each queued task keyed by task id. Any caller can mark an account's
 * data as changed by storing the current millisecond time through CacheHelper under an
 * account-specific key. A reader then compares that cached time with the time of its own last
 * reload, and reloads through ServiceDao or TenantDao when the cached time is newer or the account
 * was never loaded. The number and tenant lookups run this check before searching, while
 * findService searches whatever is already loaded.
 */
package kd.ai.aicc.core;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.dao.TenantDao;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.domain.Tenant;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class DataManager {

    private DataManager() {

    }
    /**
     * One shared instance, created lazily by getInstance while holding the class lock.
     */
    private static DataManager dataManager = null;

    /**
     * Lists keyed by account id; a reload replaces an account's whole list rather than merging
     * into it.
     */
    private final  ConcurrentMap<String, List<Service>> allServicesMap = new ConcurrentHashMap<>();
    /**
     * Millisecond time at which the last reload for each account started, used as the baseline in
     * isServiceInstanceChanged.
     */
    private final  ConcurrentMap<String, Long> serviceInstanceLastUpdateTimeMap = new ConcurrentHashMap<>();
    private final  ConcurrentMap<String, Long> tenantLastUpdateTimeMap = new ConcurrentHashMap<>();

    private final  ConcurrentMap<String, List<Tenant>> allTenantsMap = new ConcurrentHashMap<>();
    /**
     * RequestContext of the thread that queued each task, keyed by task id, so the task can run
     * under it on a pool thread.
     */
    private final  ConcurrentMap<Long, RequestContext> taskRequestContextMap = new ConcurrentHashMap<>();

    public synchronized static DataManager getInstance() {
        if (dataManager == null) {
            dataManager = new DataManager();
        }

        return dataManager;
    }

    /**
     * Captures the calling thread's RequestContext; Executor.executeTask reads it back, and
     * TaskRunner.releaseTask removes it.
     */
    public void setTaskRequestContext(Task task) {
        taskRequestContextMap.put(task.getId(), RequestContext.get());
    }

    public void removeTaskRequestContext(Task task) {
        taskRequestContextMap.remove(task.getId());
    }

    public RequestContext getTaskRequestContext(Task task) {
        return taskRequestContextMap.get(task.getId());
    }

    private String getServiceInstanceDataChangedKey(String accountId) {
        return String.format("%s_%s", accountId, "SVR_INST_CGD");
    }

    private String getTenantDataChangedKey(String accountId) {
        return String.format("%s_%s", accountId, "TENANT_CGD");
    }

    /**
     * Writes the current millisecond time under "<accountId>_SVR_INST_CGD"; the no-argument form
     * takes the account id from the current request.
     */
    public void serviceInstanceDataChanged(String accountId) {
        CacheHelper.putString(getServiceInstanceDataChangedKey(accountId), String.valueOf(System.currentTimeMillis()));
    }

    public void serviceInstanceDataChanged() {
        CacheHelper.putString(getServiceInstanceDataChangedKey(RequestContext.get().getAccountId()), String.valueOf(System.currentTimeMillis()));
    }

    public void tenantDataChanged(String accountId) {
        CacheHelper.putString(getTenantDataChangedKey(accountId), String.valueOf(System.currentTimeMillis()));
    }

    public void tenantDataChanged() {
        CacheHelper.putString(getTenantDataChangedKey(RequestContext.get().getAccountId()), String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Returns true for an account that has never been loaded and false when no change time is
     * cached. Otherwise it returns whether the change time is later than the last reload, e.g. a
     * reload at 1000 and a change marked at 1500 give true.
     */
    public synchronized boolean isServiceInstanceChanged(String accountId) {
        if (!allServicesMap.containsKey(accountId)) {
            return true;
        }
        String changeTimeStr = CacheHelper.getString(getServiceInstanceDataChangedKey(accountId));
        if (StringUtils.isNotEmpty(changeTimeStr)) {
            long changeTime = Long.parseLong(changeTimeStr);
            return changeTime > serviceInstanceLastUpdateTimeMap.getOrDefault(accountId, 0L);
        }
        return false;
    }

    public synchronized boolean isTenantChanged(String accountId) {
        if (!allTenantsMap.containsKey(accountId)) {
            return true;
        }
        String changeTimeStr = CacheHelper.getString(getTenantDataChangedKey(accountId));
        if (StringUtils.isNotEmpty(changeTimeStr)) {
            long changeTime = Long.parseLong(changeTimeStr);
            return changeTime > tenantLastUpdateTimeMap.getOrDefault(accountId, 0L);
        }
        return false;
    }

    /**
     * Loads both services and tenants for the account of the current request.
     */
    public void init() {
        String accountId = RequestContext.get().getAccountId();
        reloadServiceAndInstanceData(accountId);
        reloadTenantData(accountId);
    }

    /**
     * The time is stamped before the query runs, so a change marked while the query is in progress
     * is later than the stamp and causes one more reload instead of being missed.
     */
    public synchronized void reloadServiceAndInstanceData(String accountId) {
        serviceInstanceLastUpdateTimeMap.put(accountId, System.currentTimeMillis());
        allServicesMap.put(accountId, ServiceDao.queryAllServiceAndInstances());
    }

    /**
     * Runs no staleness check; returns null when the id is absent or the account has not been
     * loaded.
     */
    public Service findService(String accountId, long serviceId) {
        List<Service> services = allServicesMap.getOrDefault(accountId, Collections.emptyList());
        for (Service service : services) {
            if (service.getId() == serviceId) {
                return service;
            }
        }

        return null;
    }

    /**
     * Refreshes first, then rejects a null number, matches numbers ignoring case and returns the
     * first match. A number that is not found throws KDBizException instead of returning null.
     */
    public Service findServiceByNumber(String accountId, String serviceNumber) {
        if (isServiceInstanceChanged(accountId)) {
            reloadServiceAndInstanceData(accountId);
        }

        if (serviceNumber == null) {
            throw new KDBizException(Constant.nullError("serviceNumber"));
        }

        List<Service> services = allServicesMap.getOrDefault(accountId, Collections.emptyList());
        for (Service service : services) {
            if (serviceNumber.equalsIgnoreCase(service.getNumber())) {
                return service;
            }
        }

        throw new KDBizException(Constant.serviceDataError(serviceNumber));
    }


    public synchronized void reloadTenantData(String accountId) {
        tenantLastUpdateTimeMap.put(accountId, System.currentTimeMillis());
        allTenantsMap.put(accountId, TenantDao.queryAllTenant());
    }

    /**
     * Refreshes if needed, then returns the first tenant whose two ids both match ignoring case,
     * or null if none matches.
     */
    public Tenant findTenantByCqTenantIdAndProdInstId(String accountId, String cqTenantId, String prodInstId) {
        if (isTenantChanged(accountId)) {
            reloadTenantData(accountId);
        }

        List<Tenant> tenants = allTenantsMap.getOrDefault(accountId, Collections.emptyList());
        for (Tenant tenant : tenants) {
            if (cqTenantId.equalsIgnoreCase(tenant.getCqTenantId()) && prodInstId.equalsIgnoreCase(tenant.getProdInstId())) {
                return tenant;
            }
        }

        return null;
    }

    /**
     * Refreshes if needed and returns the tenant with this exact id, or null.
     */
    public Tenant findTenantById(String accountId, long id) {
        if (isTenantChanged(accountId)) {
            reloadTenantData(accountId);
        }

        List<Tenant> tenants = allTenantsMap.getOrDefault(accountId, Collections.emptyList());
        for (Tenant tenant : tenants) {
            if (id == tenant.getId()) {
                return tenant;
            }
        }

        return null;
    }

}
