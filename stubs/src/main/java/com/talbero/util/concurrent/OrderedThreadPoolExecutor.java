package com.talbero.util.concurrent;

import org.apache.log4j.Logger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host platform's thread pool that keeps order per key: tasks that are
 * {@link OrderedRunnable}s with the same key run one at a time, in the order they were given; other tasks run as in a
 * plain pool.
 */
public class OrderedThreadPoolExecutor extends ThreadPoolExecutor {
    private static final Logger LOGGER = Logger.getLogger(OrderedThreadPoolExecutor.class);
    private final String _name;
    private final Map<Object, Queue<Runnable>> _waitingByKey = new HashMap<>();

    /** Creates a pool with the defaults of {@link Builder}. */
    public OrderedThreadPoolExecutor() {
        this("ordered", 1, 1, 60L, TimeUnit.SECONDS);
    }

    /** Creates a pool of the given name, sizes and idle timeout. */
    public OrderedThreadPoolExecutor(final String inName, final int inCoreThreads, final int inMaxThreads, final long inTimeout,
                                     final TimeUnit inUnit) {
        super(inCoreThreads, Math.max(inCoreThreads, inMaxThreads), inTimeout, inUnit, new LinkedBlockingQueue<>(),
                new NamedThreadFactory(Executors.defaultThreadFactory(), inName));
        _name = inName;
    }

    @Override
    public void execute(final Runnable inTask) {
        Object key = inTask instanceof OrderedRunnable ? ((OrderedRunnable) inTask).getKey() : null;
        if (key == null) {
            super.execute(inTask);
            return;
        }
        synchronized (_waitingByKey) {
            Queue<Runnable> waiting = _waitingByKey.get(key);
            if (waiting != null) {
                waiting.add(inTask);
                return;
            }
            _waitingByKey.put(key, new ArrayDeque<>());
        }
        super.execute(new KeyRunner(key, inTask));
    }

    /** @return the number of tasks not yet finished: those running, queued in the pool, and waiting behind their key */
    public long getTotalTaskCount() {
        long waiting = 0L;
        synchronized (_waitingByKey) {
            for (Queue<Runnable> queue : _waitingByKey.values()) {
                waiting += queue.size();
            }
        }
        return getActiveCount() + getQueue().size() + waiting;
    }

    @Override
    public String toString() {
        return _name + super.toString();
    }

    /** Runs the tasks of one key one after another until none is waiting. */
    private final class KeyRunner implements Runnable {
        private final Object _key;
        private final Runnable _first;

        private KeyRunner(final Object inKey, final Runnable inFirst) {
            _key = inKey;
            _first = inFirst;
        }

        @Override
        public void run() {
            Runnable next = _first;
            while (next != null) {
                try {
                    next.run();
                } catch (RuntimeException e) {
                    LOGGER.error("task " + next + " of key " + _key + " failed", e);
                }
                synchronized (_waitingByKey) {
                    Queue<Runnable> waiting = _waitingByKey.get(_key);
                    next = waiting.poll();
                    if (next == null) {
                        _waitingByKey.remove(_key);
                    }
                }
            }
        }
    }

    /** Builds a pool; by default one thread named "ordered" with a 60 second idle timeout. */
    public static class Builder {
        private String _name = "ordered";
        private int _coreThreads = 1;
        private int _maxThreads = 1;
        private long _timeoutSeconds = 60L;

        /** Creates a builder with the defaults. */
        public Builder() {
        }

        /** Sets the name of the pool's threads. @return this builder */
        public Builder setName(final String inName) {
            _name = inName;
            return this;
        }

        /** Sets the number of threads kept. @return this builder */
        public Builder setCoreThreads(final int inCoreThreads) {
            _coreThreads = inCoreThreads;
            return this;
        }

        /** Sets the largest number of threads. @return this builder */
        public Builder setMaxThreads(final int inMaxThreads) {
            _maxThreads = inMaxThreads;
            return this;
        }

        /** Sets the idle timeout in seconds. @return this builder */
        public Builder setTimeout(final long inTimeoutSeconds) {
            _timeoutSeconds = inTimeoutSeconds;
            return this;
        }

        /** @return a new pool */
        public OrderedThreadPoolExecutor build() {
            return new OrderedThreadPoolExecutor(_name, _coreThreads, _maxThreads, _timeoutSeconds, TimeUnit.SECONDS);
        }
    }
}
