package com.talbero.util.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for the host platform's thread factory that names its threads "name-1", "name-2", and so on. */
public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory _delegate;
    private final String _name;
    private final AtomicInteger _count = new AtomicInteger();

    /** Creates a factory that makes threads with the default factory. */
    public NamedThreadFactory(final String inName) {
        this(Executors.defaultThreadFactory(), inName);
    }

    /** Creates a factory that makes threads with the given factory and renames them. */
    public NamedThreadFactory(final ThreadFactory inDelegate, final String inName) {
        _delegate = inDelegate;
        _name = inName;
    }

    @Override
    public Thread newThread(final Runnable inRunnable) {
        Thread thread = _delegate.newThread(inRunnable);
        thread.setName(_name + '-' + _count.incrementAndGet());
        return thread;
    }

    @Override
    public String toString() {
        return "NamedThreadFactory[" + _name + ']';
    }
}
