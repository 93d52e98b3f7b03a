/*
 * Holds one instance's connection settings and credentials. It counts the instance's running tasks
 * with CacheHelper.increment under INSTANCE_RUNNING_TASKCOUNT plus the id. Each slot taken with
 * requestResource has to be given back with releaseResource, as Queue.next does for a task it
 * drops. taskCount and idleCount only read the counter.
 */
package kd.ai.aicc.core.domain;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.CacheHelper;
import kd.ai.aicc.core.Constant;
import kd.bos.exception.KDBizException;

/**
 * A deployed instance of a service. Its running task count is a cluster counter, so every node
 * sees the same slots.
 */
public class Instance {

    private long id;

    private String name;

    private String protocol;

    private String host;

    private int port;

    private String contextUrl;

    private int maxParallel;

    private AuthorizationType authType;

    private String clientId;

    /**
     * Signing secret. awsSignV4 pairs it with clientId, which it sends as the access key.
     */
    private String secretKey;

    private String proxyUserSecretKey;

    private long serviceId;

    private Service service;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getContextUrl() {
        return contextUrl;
    }

    public void setContextUrl(String contextUrl) {
        this.contextUrl = contextUrl;
    }

    public int getMaxParallel() {
        return maxParallel;
    }

    public void setMaxParallel(int maxParallel) {
        this.maxParallel = maxParallel;
    }

    public AuthorizationType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthorizationType authType) {
        this.authType = authType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getProxyUserSecretKey() {
        return proxyUserSecretKey;
    }

    public void setProxyUserSecretKey(String proxyUserSecretKey) {
        this.proxyUserSecretKey = proxyUserSecretKey;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    /**
     * protocol://host[:port]contexturl; a port of 0 is left out.
     */
    public String getUrl() {
        return protocol + "://" + host + (port > 0 ? ":" + port : "") + (contextUrl == null ? "" : contextUrl);
    }

    /**
     * Takes a slot and returns the running count including it, which may exceed maxParallel
     * when another node took the last slot first.
     */
    public int requestResource() {
        return count(1);
    }

    public void releaseResource() {
        count(-1);
    }

    public int taskCount() {
        return count(0);
    }

    /**
     * Reads the cluster count on each call. When nodes overshoot the limit the result is negative:
     * maxParallel 2 with count 3 gives -1.
     */
    public int idleCount() {
        return maxParallel - taskCount();
    }

    /**
     * A delta of 0 reads the counter without changing it. Any runtime failure of the cache becomes
     * DISTRIBUTECOUNT_ERROR.
     */
    private int count(long delta) {
        try {
            return (int) CacheHelper.increment(Constant.INSTANCE_RUNNING_TASKCOUNT + id, delta);
        } catch (RuntimeException e) {
            throw new KDBizException(Constant.DISTRIBUTECOUNT_ERROR);
        }
    }
}
