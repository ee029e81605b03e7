package com.talbero.framework.esb.eventbus;

import java.util.concurrent.LinkedBlockingQueue;

/** Stand-in for the host platform's queue of the event bus: an in-memory bounded queue. */
public class EventBusQueueManagerImpl {

    private static final int CAPACITY = 10000;
    private final LinkedBlockingQueue<Object> _queue = new LinkedBlockingQueue<>(CAPACITY);

    /** Empties the queue. */
    public void clearQueue() {
        _queue.clear();
    }

    /** @return the queue's capacity */
    public int getQueueSize() {
        return CAPACITY;
    }

    /** @return the room left in the queue */
    public int getQueueRemainingCapacity() {
        return _queue.remainingCapacity();
    }
}
