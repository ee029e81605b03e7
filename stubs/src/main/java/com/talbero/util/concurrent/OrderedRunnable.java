package com.talbero.util.concurrent;

/** Stand-in for the host platform's task that runs after the earlier tasks of the same key. */
public interface OrderedRunnable extends Runnable {
    /** @return the key; tasks of one key run one at a time, in the order they were given */
    Object getKey();
}
