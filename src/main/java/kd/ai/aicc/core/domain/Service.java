/*
 * Models a service and its deployed instances, and hands out one instance with spare capacity.
 * findIdleInstance asks loadBalance for the instances ordered most idle first and skips any that
 * report no idle slot. On the rest it requests a slot and keeps it only if the returned task count
 * stays within getMaxParallel. The first instance that passes is returned with its slot still
 * reserved.
 */
package kd.ai.aicc.core.domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Service {

	private static final Log log = LogFactory.getLog(Service.class);

	private long id;
	private String number;
	private String name;
	private boolean supportStream;
	private String requestSample;

	private String responseSample;
	private List<Instance> instances;

	private String modelType;

	private String llmType;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
    

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
    
	public boolean isSupportStream() {
		return supportStream;
	}
	public void setSupportStream(boolean supportStream) {
		this.supportStream = supportStream;
	}
	public String getRequestSample() {
		return requestSample;
	}
	public void setRequestSample(String requestSample) {
		this.requestSample = requestSample;
	}
	public String getResponseSample() {
		return responseSample;
	}
	public void setResponseSample(String responseSample) {
		this.responseSample = responseSample;
	}

	public List<Instance> getInstances() {
		return instances;
	}

	public void setInstances(List<Instance> instances) {
		this.instances = instances;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public String getLlmType() {
		return llmType;
	}

	public void setLlmType(String llmType) {
		this.llmType = llmType;
	}

	/**
	 * Returns null for a null or empty instance list and also when every instance is busy. A
	 * KDBizException from one instance is logged and the next instance is tried.
	 */
	public Instance findIdleInstance(){
		if (instances == null || instances.isEmpty() ) {
			log.warn("service " + this.name + " 没有部署实例");
			return null;
		}
		List<Instance> balancedInstanceList = this.loadBalance(instances);
		for (Instance instance : balancedInstanceList) {
			try {
				if (instance.idleCount() <= 0) {
					log.info("实例{}繁忙2，当前运行任务数{}", instance.getName(),
							instance.taskCount());
				} else {
					int taskCount = instance.requestResource();
					// release again if the acquired slot exceeds the parallel limit
					if (taskCount > instance.getMaxParallel()) {
						instance.releaseResource();
						log.info("实例{}繁忙1，当前运行任务数{}", instance.getName(),
								instance.taskCount());
					} else {
						log.info("实例{}可用，当前运行任务数{}", instance.getName(), taskCount);
						return instance;
					}
				}

			} catch (KDBizException e) {
				log.error(e);
			}
		}
		log.warn("服务{}所有实例繁忙", this.getName());
		return null;
	}

	/**
	 * Example: idle counts 1, 3, 0 sort ascending to 0, 1, 3 and reverse to 3, 1, 0. The result is
	 * a fixed-size list, and with zero or one element the input list itself is returned.
	 */
	public List<Instance> loadBalance(List<Instance> instanceList){
		if(instanceList.isEmpty() || instanceList.size() == 1){
			return instanceList;
		}

		// prefer instances with the highest idle count
		Instance[] instances = instanceList.toArray(new Instance[0]);
		Arrays.sort(instances,
				Comparator.comparingInt(Instance::idleCount));
		List<Instance> orderList = Arrays.asList(instances);
		Collections.reverse(orderList);
		return orderList;
	}
}
