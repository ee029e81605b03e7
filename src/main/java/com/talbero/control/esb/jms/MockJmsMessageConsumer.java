/*
 * Implements a JMS MessageConsumer that reads from its destination only when that destination is a
 * MockJmsBlockingQueue. For any other destination the receive methods throw
 * UnsupportedOperationException, except that the two blocking receives return null first once the
 * consumer is closed. receive blocks, receive with a timeout waits up to that many milliseconds,
 * and receiveNoWait returns at once. An interrupt while waiting is logged and rethrown as a
 * JMSException.
 */
package com.talbero.control.esb.jms;

import com.talbero.control.util.ExceptionUtils;

import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MockJmsMessageConsumer implements MessageConsumer {

    public MockJmsMessageConsumer(@NotNull Destination inDestination) {
        _destination = inDestination;
    }

    public String getMessageSelector() throws JMSException {
        throw new UnsupportedOperationException();
    }

    public MessageListener getMessageListener() throws JMSException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMessageListener(MessageListener listener) throws JMSException {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public Message receive() throws JMSException {

        // The closed check happens only before waiting; a thread already blocked in take is not
        // released by close.
        if (isNoDataBecauseClosed()) return null;

        try {
            return getMockJmsBlockingQueue().take();

        } catch (InterruptedException e) {

            throw logAndConvertCaughtThrowableToJmsException(e);
        }
    }

    @Override
    @Nullable
    public Message receive(long inTimeout) throws JMSException {

        // A timeout of 0 is handled as an unlimited wait, so receive(0) behaves exactly like
        // receive().
        if (inTimeout == 0) return receive();

        if (isNoDataBecauseClosed()) return null;

        try{
            // poll returns null when the timeout runs out with no message; a negative timeout
            // returns at once, with null if the queue is empty.
            return getMockJmsBlockingQueue().poll(inTimeout, TimeUnit.MILLISECONDS);

        } catch (InterruptedException e) {

            throw logAndConvertCaughtThrowableToJmsException(e);
        }
    }

    @Nullable
    public Message receiveNoWait() throws JMSException {

        // This method skips the closed check, so it still hands out queued messages after close.
        return getMockJmsBlockingQueue().poll();
    }

    @Override
    public void close() throws JMSException {

        if (LOGGER.isTraceEnabled()) {

            LOGGER.trace(String.format("%s closing", this.toString()));
        }

        _isClosed = true;
    }

    @NotNull
    private static JMSException logAndConvertCaughtThrowableToJmsException(@NotNull Throwable inThrowable) {

        String complaint = ExceptionUtils.getCaughtThrowableMessage(inThrowable, "converted to JMSException");
        LOGGER.error(complaint, inThrowable);
        return new JMSException(complaint);
    }

    @NotNull
    private MockJmsBlockingQueue getMockJmsBlockingQueue() {

        // The cast below needs this check; any other Destination type ends every read with
        // UnsupportedOperationException.
        if (!(_destination instanceof MockJmsBlockingQueue)) {

            throw new UnsupportedOperationException();
        }
        return (MockJmsBlockingQueue)_destination;
    }

    private boolean isNoDataBecauseClosed() {

        if (!_isClosed) return false;

        if (LOGGER.isTraceEnabled()) {

            LOGGER.trace(String.format("%s is closed; no data", this.toString()));
        }
        return true;
    }


    private static final Logger LOGGER = Logger.getLogger(MockJmsMessageConsumer.class);
    private final Destination _destination;
    private volatile boolean _isClosed;
}
