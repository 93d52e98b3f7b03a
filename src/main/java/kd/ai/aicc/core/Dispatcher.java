package kd.ai.aicc.core;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.aicc.core.client.SyncTaskLockManager;
import kd.ai.aicc.core.domain.Task;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * A single loop on a one-thread pool. It drains the queue into Executor, then sleeps until a task
 * is added or completed, or 5 s pass.
 */
public class Dispatcher implements Runnable {

    private static final Log log = LogFactory.getLog(Dispatcher.class);

    public static final String DISPATCHER_THREAD_POOL_NAME = "ai-aicc-dispatcher-threadpool";
    private static Dispatcher instance = null;

    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(DISPATCHER_THREAD_POOL_NAME, 1, Constant.APP_ID);

    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private Queue queue;

    private Executor executor;

    private final Object notifyObject = new Object();

    public synchronized static Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
            instance.init();
        }

        return instance;
    }

    private Dispatcher() {
    }

    /**
     * DataManager loads with the calling thread's RequestContext. isRunning is set before the loop
     * is submitted so run() does not exit at once.
     */
    private void init() {
        DataManager.getInstance().init();
        this.queue = new Queue();
        this.queue.init();
        this.executor = new Executor();
        this.executor.init();

        isRunning.set(true);
        threadPool.execute(this);
        log.info("初始化完成");
    }

    /**
     * When the dispatcher was stopped, the loop is submitted again. The pool has one thread, so a
     * loop that has not ended yet goes on and the new one runs only after it, seeing the flag.
     */
    public void start() {
        if (!isRunning.getAndSet(true)) {
            threadPool.execute(this);
        }
        log.info("服务启动");
    }

    /**
     * The loop exits after its current pass; start() submits it again.
     */
    public void stop() {
        log.warn("收到服务停止信号");
        isRunning.set(false);
    }

    public boolean isStarted() {
        return isRunning.get();
    }


    public void newSyncTask(Task task) {
        newASyncTask(task);
    }

    public void newASyncTask(Task task) {
        // The context is stored before enqueueing so that Executor finds it when the task is
        // dequeued.
        DataManager.getInstance().setTaskRequestContext(task);
        queue.enqueue(task);
        synchronized(notifyObject) {
            notifyObject.notifyAll();
        }
    }

    public void taskCompleted(Task task) {
        synchronized(notifyObject) {
            notifyObject.notifyAll();
        }

        SyncTaskLockManager.release(task.getId());
    }

    public void run() {
        log.info("任务分发器开始运行");

        while (isRunning.get()) {
            try {
                running();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }


            if (isRunning.get()) {
                synchronized (notifyObject) {
                    try {
                        // The timeout re-polls the queue even if a notify arrived before this wait
                        // began.
                        notifyObject.wait(5000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop, as stop() does; start() submits it again.
                        isRunning.set(false);
                        Thread.currentThread().interrupt();
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }

        log.info("任务分发器结束运行");
    }

    private void running() {
        Task task = queue.next();
        while (isRunning.get() && task != null) {
            try {
                executor.executeTask(task, task.getInstance());
            } catch (Exception e) {
                // The handoff failed, so no TaskRunner runs. The task is failed and released here
                // as a runner would: lock, instance, sync waiter and stored context.
                Executor.TaskRunner taskRunner = new Executor.TaskRunner(task, task.getInstance());
                ErrorCode errorCode = Constant.internalError(e.getMessage());
                taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage());
                taskRunner.releaseTask();
                log.error(e);
            }

            task = queue.next();
        }
    }
}
