/*
 * Each subscriber is a Guava function over an Object array, and its return value is ignored. Query
 * subscribers receive the connector name and the MuleSqlExecutionInstance built from the
 * connector, endpoint and event. Result subscribers receive those two plus the payload of the
 * message the wrapped strategy returned. When neither list has an element, no execution instance
 * is built and the call goes straight to the wrapped strategy.
 */
package com.talbero.control.database.esb.mule;

import com.google.common.base.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

/**
 * <p>wraps a strategy and notifies query subscribers before
 * and result subscribers after each executed statement</p>
 */
public class MuleIoTapSqlStatementStrategy implements SqlStatementStrategy
{
    /**
     * Either list may be null, meaning no subscribers of that kind. Both lists are stored as
     * given.
     */
    public MuleIoTapSqlStatementStrategy(@NotNull SqlStatementStrategy inSqlStatementStrategy, @Nullable Iterable<Function<Object[], Void>> inQuerySubscribers, @Nullable Iterable<Function<Object[], Void>> inResultSubscribers)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("created(%s) with strategy(%s) querySubscribers(%s) resultSubscribers(%s)", toString(), inSqlStatementStrategy, inQuerySubscribers, inResultSubscribers));
        }

        _sqlStatementStrategy = inSqlStatementStrategy;
        _querySubscribers = inQuerySubscribers;
        _resultSubscribers = inResultSubscribers;
    }

    @Override
    public MuleMessage executeStatement(@NotNull JdbcConnector inMuleJdbcConnector,
            @NotNull ImmutableEndpoint inMuleJdbcEndpoint,
            @NotNull MuleEvent inMuleEvent, long inTimeout) throws Exception
    {
        // Emptiness is checked on each call with a fresh iterator, so an Iterable filled after
        // construction takes effect on the next statement.
        final boolean hasQuerySubscribers = _querySubscribers != null && _querySubscribers.iterator().hasNext();
        final boolean hasResultSubscribers = _resultSubscribers != null && _resultSubscribers.iterator().hasNext();
        final String connectorName;
        final MuleSqlExecutionInstance muleSqlExecutionInstance;

        if (hasQuerySubscribers || hasResultSubscribers)
        {
            connectorName = inMuleJdbcConnector.getName();
            muleSqlExecutionInstance = new MuleSqlExecutionInstance(inMuleJdbcConnector, inMuleJdbcEndpoint, inMuleEvent).init();
        }
        else
        {
            connectorName = null;
            muleSqlExecutionInstance = null;
        }

        if (hasQuerySubscribers)
        {
            for (Function<Object[], Void> subscriber : _querySubscribers)
            {
                // An exception from a query subscriber propagates and stops the statement from
                // running.
                subscriber.apply(new Object[] { connectorName, muleSqlExecutionInstance });
            }
        }

        // If the wrapped strategy throws, result subscribers are not notified and the exception
        // propagates.
        final MuleMessage muleMessage = _sqlStatementStrategy.executeStatement(inMuleJdbcConnector, inMuleJdbcEndpoint, inMuleEvent, inTimeout);

        if (hasResultSubscribers)
        {
            final Object payload = muleMessage.getPayload();

            for (Function<Object[], Void> subscriber : _resultSubscribers)
            {
                // Each result subscriber gets its own array, but all of them share the same
                // execution instance and payload objects.
                subscriber.apply(new Object[] { connectorName, muleSqlExecutionInstance, payload });
            }
        }

        return muleMessage;
    }

    private static final Logger LOGGER = Logger.getLogger(MuleIoTapSqlStatementStrategy.class);

    private final SqlStatementStrategy _sqlStatementStrategy;

    private final Iterable<Function<Object[], Void>> _querySubscribers;

    private final Iterable<Function<Object[], Void>> _resultSubscribers;
}
