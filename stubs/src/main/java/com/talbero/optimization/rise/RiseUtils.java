package com.talbero.optimization.rise;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/** Stand-in for the optimisation library's helpers: only what this module calls. */
public final class RiseUtils {

    private RiseUtils() {
    }

    /**
     * Shuts the executor down: waits up to the first time for its tasks to end, then interrupts them and waits up to
     * the second time; logs a warning when they still run.
     */
    public static void gracefulShutdown(final ExecutorService inExecutor, final int inShutdownWait, final int inShutdownNowWait,
                                        final TimeUnit inUnit, final Logger inLogger) throws InterruptedException {
        inExecutor.shutdown();
        if (inExecutor.awaitTermination(inShutdownWait, inUnit)) {
            return;
        }
        inLogger.warn("executor tasks still running after " + inShutdownWait + ' ' + inUnit + "; interrupting them");
        inExecutor.shutdownNow();
        if (!inExecutor.awaitTermination(inShutdownNowWait, inUnit)) {
            inLogger.warn("executor tasks still running after interrupt and " + inShutdownNowWait + ' ' + inUnit);
        }
    }
}
