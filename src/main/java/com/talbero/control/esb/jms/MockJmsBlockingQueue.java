/*
 * Acts as an in-memory JMS Queue whose messages sit in one LinkedBlockingQueue, with take, poll
 * and offer passing straight through to it. Producers and consumers in the same JVM that share an
 * instance exchange messages through it.
 */
package com.talbero.control.esb.jms;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MockJmsBlockingQueue implements Queue {

    public MockJmsBlockingQueue(@NotNull String inQueueName) {
        _queueName = inQueueName;
    }

    public String getQueueName() throws JMSException {
        return _queueName;
    }

    @NotNull
    public Message take() throws InterruptedException {
        return _blockingQueue.take();
    }

    @Nullable
    public Message poll() {
        return _blockingQueue.poll();
    }

    public boolean offer(@NotNull Message inMessage) {
        return _blockingQueue.offer(inMessage);
    }

    @Nullable
    public Message poll(long inTimeout, @NotNull TimeUnit inTimeUnit) throws InterruptedException {
        return _blockingQueue.poll(inTimeout, inTimeUnit);
    }

    /**
     * The queue has no capacity bound, so offer only returns false once Integer.MAX_VALUE messages
     * are waiting, and take blocks until one arrives.
     */
    private final BlockingQueue<Message> _blockingQueue = new LinkedBlockingQueue<>();
    private final String _queueName;
}
