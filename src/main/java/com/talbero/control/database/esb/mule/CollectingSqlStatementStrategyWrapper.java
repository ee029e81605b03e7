/*
 * Decorates another strategy so that each statement it runs to completion also records
 * SqlInfoParser's info for that statement. The info goes into a collection supplied by the caller.
 * The collection is held by reference, not copied, so several wrappers can feed one collection
 * that their creator reads later.
 */
package com.talbero.control.database.esb.mule;

import com.talbero.control.database.SqlInfoParser;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class CollectingSqlStatementStrategyWrapper implements SqlStatementStrategy
{
    public CollectingSqlStatementStrategyWrapper(@NotNull SqlStatementStrategy inSqlStatementStrategy, @NotNull Collection<SqlInfoParser.Info> inOutUserInfoCollection)
    {
        _sqlStatementStrategy = inSqlStatementStrategy;
        _userInfoCollection = inOutUserInfoCollection;

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace(String.format("%x: created(%s, %x)", hashCode(), _sqlStatementStrategy, System.identityHashCode(_userInfoCollection)));
        }
    }

    /**
     * The statement text is read from the endpoint before delegating but parsed only after the
     * delegate returns. If the delegate throws, nothing is collected and the exception propagates
     * to the caller.
     */
    @Override
    public MuleMessage executeStatement(@NotNull JdbcConnector inConnector, @NotNull ImmutableEndpoint inEndpoint, @NotNull MuleEvent inEvent, long inTimeout) throws Exception
    {
        final String sqlTemplate = inConnector.getStatement(inEndpoint);

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace(String.format("received(%s)", sqlTemplate));
        }

        final MuleMessage resultMessage = _sqlStatementStrategy.executeStatement(inConnector, inEndpoint, inEvent, inTimeout);
        final SqlInfoParser.Info info = SqlInfoParser.getInfo(sqlTemplate);

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace(String.format("collected info(%s)", info));
        }

        // When the parser yields null for a statement, it is skipped, so this wrapper never adds
        // null entries.
        if (info != null)
        {
            _userInfoCollection.add(info);
        }

        return resultMessage;
    }

    private static final Logger LOGGER = Logger.getLogger(CollectingSqlStatementStrategyWrapper.class);

    private final SqlStatementStrategy _sqlStatementStrategy;

    /**
     * The wrapper only adds to this collection, never reads or clears it.
     */
    private final Collection<SqlInfoParser.Info> _userInfoCollection;
}
