package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform's thread pool: a task handed a RequestContext runs with it set on
 * the worker thread.
 */
public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void execute(Runnable task, RequestContext context) {
        executor.execute(() -> {
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
