package kd.ai.aicc.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;

/**
 * Waiting tasks of this node, kept in run order: higher priority first, then arrival.
 */
public class Queue {

    private List<Task> tasks;

    public synchronized void init() {
        tasks = new ArrayList<>();
    }

    public synchronized void enqueue(Task task) {
        int index = 0;
        while (index < tasks.size() && tasks.get(index).getPriority() >= task.getPriority()) {
            index++;
        }
        tasks.add(index, task);
    }

    /**
     * The first waiting task whose service has an idle instance. The task leaves the queue with
     * its lock (Constant.TASK_LOCK_FLAG + id) taken and the instance slot held; a task another
     * node already locked is dropped and its slot given back. Null when no task can run now.
     */
    public synchronized Task next() {
        Iterator<Task> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            Task task = iterator.next();
            Service service = DataManager.getInstance().findService(task.getAccountId(), task.getServiceId());
            Instance instance = service == null ? null : service.findIdleInstance();
            if (instance != null) {
                iterator.remove();
                if (DistributeLocker.lock(Constant.TASK_LOCK_FLAG + task.getId())) {
                    task.setInstance(instance);
                    return task;
                }
                instance.releaseResource();
            }
        }
        return null;
    }
}
