package com.talbero.framework.util;

/** Stand-in for the host platform's runnable that may throw. */
@FunctionalInterface
public interface CheckedRunnable {
    /** Runs the task. */
    void run() throws Exception;
}
