/*
 * Wraps each SQL statement strategy it is applied to in a MuleIoTapSqlStatementStrategy, and every
 * wrapper gets the same two subscriber lists given at construction. The lists are held by
 * reference and passed on unchanged, null included.
 */
package com.talbero.control.database.esb.mule;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import org.jetbrains.annotations.Nullable;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class MuleIoTapSqlStatementStrategyWrapperFactoryFn implements Function<SqlStatementStrategy,SqlStatementStrategy> {
    @SuppressWarnings("WeakerAccess")
    public MuleIoTapSqlStatementStrategyWrapperFactoryFn(@Nullable Iterable<Function<Object[],Void>> inQuerySubscribers,
                                                         @Nullable Iterable<Function<Object[],Void>> inResultSubscribers) {
        _querySubscribers = inQuerySubscribers;
        _resultSubscribers = inResultSubscribers;
    }

    @Override
    public SqlStatementStrategy apply(@Nullable SqlStatementStrategy inSqlStatementStrategy) {
        // A null strategy fails here with IllegalArgumentException, so the assert below can never
        // trip.
        Preconditions.checkArgument(inSqlStatementStrategy != null, "null argument");
        assert inSqlStatementStrategy != null;

        return new MuleIoTapSqlStatementStrategy(inSqlStatementStrategy, _querySubscribers, _resultSubscribers);
    }

    @Nullable
    private final Iterable<Function<Object[],Void>> _querySubscribers, _resultSubscribers;
}
