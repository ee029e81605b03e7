/*
 * Turns a SQL statement strategy into a retrying one when a retry handler is available, and
 * otherwise returns the strategy unchanged. apply reads the handler through the public getter on
 * every call, so a subclass that overrides the getter decides which handler each new wrapper gets.
 * With the no-argument constructor the handler is null, and every apply logs an error and returns
 * its input as it is.
 */
package com.talbero.control.database.esb.mule;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.talbero.control.util.ITypedHandler;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

/**
 * Wraps strategies in RetryingSqlStatementStrategyWrapper only when
 * getSqlStatementExceptionRetryHandler returns a handler: the one given to the constructor, if any.
 */
public class RetryingSqlStatementStrategyWrapperFactoryFn implements Function<SqlStatementStrategy, SqlStatementStrategy> {
    /**
     * Same as passing null, so apply will not wrap unless a subclass getter supplies a handler.
     */
    public RetryingSqlStatementStrategyWrapperFactoryFn() {
        this(null);
    }

    /**
     * @param inSqlStatementExceptionRetryHandler the handler that decides whether a failed statement is retried
     */
    public RetryingSqlStatementStrategyWrapperFactoryFn(@Nullable ITypedHandler<Boolean, SQLException> inSqlStatementExceptionRetryHandler) {
        _sqlStatementExceptionRetryHandler = inSqlStatementExceptionRetryHandler;
    }

    @Override
    public SqlStatementStrategy apply(@Nullable SqlStatementStrategy inSqlStatementStrategy) {
        // A null strategy fails with IllegalArgumentException before the handler is looked up.
        Preconditions.checkArgument(inSqlStatementStrategy != null, "null argument");
        assert inSqlStatementStrategy != null;

        final ITypedHandler<Boolean, SQLException> sqlExecutionExceptionHandler = getSqlStatementExceptionRetryHandler();
        // The logged hash belongs to this factory, not to any wrapper, and the line is logged
        // whether or not a wrapper is then created.
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(String.format("%x: created(%s)", hashCode(), sqlExecutionExceptionHandler));

        // Without a handler the input comes back as it is, and the error is logged again on every
        // call.
        if (sqlExecutionExceptionHandler == null) {
            LOGGER.error("sqlExecutionExceptionHandler is null, will not retry on SqlExceptions");
            return inSqlStatementStrategy;
        }

        // Each call creates a new wrapper, but all wrappers from one factory share the same
        // handler instance.
        return new RetryingSqlStatementStrategyWrapper(inSqlStatementStrategy, sqlExecutionExceptionHandler);
    }

    @SuppressWarnings("WeakerAccess")
    public ITypedHandler<Boolean, SQLException> getSqlStatementExceptionRetryHandler() {
        return _sqlStatementExceptionRetryHandler;
    }

    private static final Logger LOGGER = Logger.getLogger(RetryingSqlStatementStrategyWrapperFactoryFn.class);

    @Nullable
    private final ITypedHandler<Boolean, SQLException> _sqlStatementExceptionRetryHandler;

}
