/*
 * Stand-in for the platform's task pools: runs a task in the background with the caller's request context.
 */
package kd.bos.svc.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

public class SvcThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "svc-task");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task, SvcTaskType type, RequestContext ctx) {
        POOL.execute(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
