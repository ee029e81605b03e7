/*
 * Captures one execution of a JDBC endpoint: the Mule statement the connector holds for that
 * endpoint, the SQL parsed from it, and the parameter values drawn from the event's message. The
 * constructor only stores its inputs, and init performs the lookup once. The three getters throw
 * IllegalStateException until init has set their field.
 */
package com.talbero.control.database.esb.mule;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;

public class MuleSqlExecutionInstance {
    public MuleSqlExecutionInstance(@NotNull JdbcConnector inConnector,
                                    @NotNull ImmutableEndpoint inEndpoint,
                                    @NotNull MuleEvent inEvent) {
        _connector = inConnector;
        _endpoint = inEndpoint;
        _event = inEvent;
    }

    @NotNull
    public String getMuleStatement() {
        Preconditions.checkState(_muleStatement != null, INSTANCE_NOT_INITIALIZED);
        return _muleStatement;
    }

    @NotNull
    public String getSqlStatement() {
        Preconditions.checkState(_sqlStatement != null, INSTANCE_NOT_INITIALIZED);
        return _sqlStatement;
    }

    @NotNull
    @SuppressWarnings("WeakerAccess")
    public Object[] getParamValues() {
        Preconditions.checkState(_paramValues != null, INSTANCE_NOT_INITIALIZED);
        // Each call returns a new array, so callers cannot replace the stored values. The element
        // objects themselves are shared.
        return _paramValues.clone(); // defensive copy
    }

    @SuppressWarnings("UnusedReturnValue")
    @NotNull
    public MuleSqlExecutionInstance init() throws Exception {
        // A non-null _muleStatement serves as the initialized flag, so a repeat call returns at
        // once without asking the connector again.
        if (_muleStatement != null)
            return this;

        _muleStatement = _connector.getStatement(_endpoint);

        // 16 is only the starting capacity, and the list grows for statements with more
        // parameters.
        final List<String> paramNames = new ArrayList<>(16);

        // this method returns the param-name elements by writing them to the given list
        _sqlStatement = _connector.parseStatement(_muleStatement, paramNames);

        final MuleMessage message = _event.getMessage();
        // parameter values are taken from a copy of the event's message
        final MuleMessage messageCopy = new DefaultMuleMessage(message.getPayload(), message, _event.getMuleContext());
        final String endpointAddress = _endpoint.getEndpointURI().getAddress();

        // paramNames is read here after parseStatement has filled it, so the two calls cannot swap
        // order.
        _paramValues = _connector.getParams(_endpoint, paramNames, messageCopy, endpointAddress);

        return this;
    }

    @Override
    public String toString() {
        // hashCode is not overridden in this class, and %x prints it in hexadecimal, giving for
        // example MuleSqlExecutionInstance@1b6d3586.
        final String instanceIdentifier = String.format("%s@%x", getClass().getSimpleName(), hashCode());
        if (_muleStatement == null)
            return String.format("%s(uninitialized)", instanceIdentifier);

        // Only the Mule statement and the parameter values are shown. The parsed SQL is left out.
        return String.format("%s(%s,%s)", instanceIdentifier, _muleStatement, Arrays.asList(_paramValues));
    }

    @NotNull
    private final JdbcConnector _connector;
    @NotNull
    private final ImmutableEndpoint _endpoint;
    @NotNull
    private final MuleEvent _event;
    @Nullable
    private String _muleStatement, _sqlStatement;
    @Nullable
    private Object[] _paramValues;
    private static final String INSTANCE_NOT_INITIALIZED = "instance not initialized";
}
