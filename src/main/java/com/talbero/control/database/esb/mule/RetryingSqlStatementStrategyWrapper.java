/*
 * Wraps a SQL statement strategy so that a statement failing with SQLException runs again for as
 * long as the given handler answers true. Each try passes the same connector, endpoint, event and
 * unchanged timeout to the wrapped strategy. Each failure is chained onto the next, so the
 * exception finally thrown carries every earlier SQLException from that call.
 */
package com.talbero.control.database.esb.mule;

import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.ITypedHandler;
import com.talbero.framework.util.LogUtils;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class RetryingSqlStatementStrategyWrapper implements SqlStatementStrategy {
    @SuppressWarnings("WeakerAccess")
    public RetryingSqlStatementStrategyWrapper(@NotNull SqlStatementStrategy inSqlStatementStrategy,
                                               @NotNull ITypedHandler<Boolean, SQLException> inExceptionHandler) {
        _sqlStatementStrategy = inSqlStatementStrategy;
        _exceptionHandler = inExceptionHandler;
        if (LOGGER.isTraceEnabled())
            LOGGER.trace(String.format("%x: created(%s, %s)",
                    hashCode(), _sqlStatementStrategy, _exceptionHandler));
    }

    @Override
    public MuleMessage executeStatement(
            @NotNull final JdbcConnector inConnector,
            @NotNull final ImmutableEndpoint inEndpoint,
            @NotNull final MuleEvent inEvent,
            final long inTimeout) throws Exception {
        SQLException caughtSQLExceptions = null;
        Boolean shouldRetry;

        // The loop has no upper bound. It ends only on success, on a false or null answer from the
        // handler, or when a non-SQLException escapes the wrapped strategy without the handler
        // being asked.
        for (int tryNumber = 1; ; tryNumber++) {
            try {
                final MuleMessage resultMessage = _sqlStatementStrategy.executeStatement(
                        inConnector, inEndpoint, inEvent, inTimeout);
                // The logged retry number is one less than the try number, so success on try 3 is
                // reported as retry #2.
                if (tryNumber > 1)
                    LogUtils.forceLogAtInfo(LOGGER, String.format("completed endpoint(%s) execution on retry(#%s)",
                            inEndpoint.getAddress(), tryNumber - 1));

                return resultMessage;
            } catch (final SQLException sqlException) {
                // The handler sees the new exception before the earlier failures are chained to
                // it.
                shouldRetry = _exceptionHandler.handle(sqlException);

                // chain earlier failures onto the latest exception
                if (caughtSQLExceptions != null)
                    sqlException.setNextException(caughtSQLExceptions);

                // The latest exception becomes the head of the chain. After failures e1, e2 and e3
                // the chain reads e3, e2, e1, because setNextException appends to the end of any
                // chain e3 already carried.
                caughtSQLExceptions = sqlException;

                // A null answer counts as false, so the failure is rethrown.
                if (shouldRetry != null && shouldRetry) {
                    LogUtils.forceLogAtInfo(LOGGER,
                            String.format("retry(#%s) endpoint(%s) due to(%s(%s))",
                                    tryNumber, inEndpoint.getAddress(),
                                    sqlException.getClass(), sqlException.getMessage()));
                } else {
                    LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(caughtSQLExceptions,
                            String.format("re-throwing after try(#%s)", tryNumber)), caughtSQLExceptions);
                    // The thrown exception is the latest failure, with all earlier ones reachable
                    // through getNextException.
                    throw caughtSQLExceptions;
                }
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RetryingSqlStatementStrategyWrapper.class);

    @NotNull
    private final SqlStatementStrategy _sqlStatementStrategy;
    @NotNull
    private final ITypedHandler<Boolean, SQLException> _exceptionHandler;
}
