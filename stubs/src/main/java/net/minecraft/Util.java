// Stand-in for Minecraft's Util: the background executor for off-thread chunk work.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public final class Util {
    private Util() {
    }

    public static ExecutorService backgroundExecutor() {
        // The common pool here, unlike Minecraft's own worker pool.
        return ForkJoinPool.commonPool();
    }
}
