/*
 * Supplies an IJmsBrokerAdapter for in-process use. Each call on its connection factory creates a
 * new MockJmsConnection carrying the queue-lookup function and session callback held here. The
 * message-inspection methods return a null group ID, an empty property map and a null payload
 * whatever the message. _sessionCallback is read when createConnection runs, so setSessionCallback
 * must come before that call for the connection to receive the callback.
 */
package com.talbero.control.esb.jms;

import com.google.common.base.Function;
import com.talbero.control.esb.api.IJmsBrokerAdapter;
import com.talbero.framework.esb.listeners.callback.EventCallback;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MockJmsBrokerAdapter implements IJmsBrokerAdapter{

    public MockJmsBrokerAdapter(@NotNull Function<String, MockJmsBlockingQueue> inMockJmsBlockingQueueFunction) {
        _mockJmsBlockingQueueFunction = inMockJmsBlockingQueueFunction;
        LogUtils.forceLogAtDebug(LOGGER, String.format("%s created(mockJmsBlockingQueueFunction(%s))",
            this, _mockJmsBlockingQueueFunction));
    }

    @Override
    @NotNull
    public ConnectionFactory getConnectionFactory() {
        return new ConnectionFactory() {
            @Override
            public Connection createConnection() {
                // The no-argument form delegates with fixed credentials, which the two-argument
                // form ignores.
                return createConnection("user","password");
            }

            public Connection createConnection(String inUserName, String inPassword) {
                return new MockJmsConnection(
                    _mockJmsBlockingQueueFunction,
                    _sessionCallback);
            }
        };
    }

    @Override
    @Nullable
    public String getGroupId(@NotNull Message inMessage) {
        return null;
    }

    @Override
    @NotNull
    public Map<String,Object> getEsbPropertiesFromMessage(@NotNull Message inMessage) {
        // A fresh empty map is returned on each call, so callers may add to it without affecting
        // other messages.
        return new HashMap<>(0);
    }

    @Override
    @Nullable
    public Object getMessagePayload(@NotNull Message inMessage) throws JMSException, IOException {
        return null;
    }

    public void setSessionCallback(@NotNull EventCallback inCallback) {
        _sessionCallback = inCallback;
    }

    private static final Logger LOGGER = Logger.getLogger(MockJmsBrokerAdapter.class);
    private final Function<String, MockJmsBlockingQueue> _mockJmsBlockingQueueFunction;
    /**
     * This field stays null until setSessionCallback is called, and connections created before
     * then keep that null.
     */
    private EventCallback _sessionCallback;
}
