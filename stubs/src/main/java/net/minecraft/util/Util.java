// Stand-in for the game (Minecraft 26.3 client): the background worker pool, daemon threads that
// count their unfinished tasks so a host can wait for them.
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });
    private static final Executor BACKGROUND = task -> {
        PENDING.incrementAndGet();
        POOL.execute(() -> {
            try {
                task.run();
            } finally {
                PENDING.decrementAndGet();
            }
        });
    };

    private Util() {
    }

    public static Executor backgroundExecutor() {
        return BACKGROUND;
    }

    /** For the host: tasks handed to the background executor that have not finished. */
    public static int pendingBackgroundTasks() {
        return PENDING.get();
    }
}
