package kd.ai.aicc.core.client;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

/**
 * One-count latches that sync callers wait on until their task ends.
 */
public class SyncTaskLockManager {

    private static final ConcurrentMap<Long, CountDownLatch> taskLatchMap = new ConcurrentHashMap<>();

    private SyncTaskLockManager() {
    }

    /**
     * The task's latch, created when absent.
     */
    public static CountDownLatch genTaskLatch(long taskId) {
        return taskLatchMap.computeIfAbsent(taskId, id -> new CountDownLatch(1));
    }

    /**
     * Wakes the task's waiter and drops the latch. A task nobody waits on has none.
     */
    public static void release(long taskId) {
        CountDownLatch latch = taskLatchMap.remove(taskId);
        if (latch != null) {
            latch.countDown();
        }
    }
}
