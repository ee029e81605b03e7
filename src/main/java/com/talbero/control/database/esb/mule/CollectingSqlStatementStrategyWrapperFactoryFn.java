/*
 * A Guava function that wraps any strategy in a CollectingSqlStatementStrategyWrapper, with every
 * wrapper it makes sharing this instance's one collection. Placed in a factory's wrapper list, it
 * gathers info from every statement built through that factory. getUserInfoCollection exposes the
 * live collection for reading.
 */
package com.talbero.control.database.esb.mule;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.talbero.control.database.SqlInfoParser;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class CollectingSqlStatementStrategyWrapperFactoryFn implements Function<SqlStatementStrategy, SqlStatementStrategy>
{
    /**
     * The default is a set backed by ConcurrentHashMap, so wrappers on different threads can add
     * at once and equal Info values are kept once. 16 is only the map's initial capacity.
     */
    public CollectingSqlStatementStrategyWrapperFactoryFn()
    {
        this(Collections.newSetFromMap(new ConcurrentHashMap<SqlInfoParser.Info, Boolean>(16)));
    }

    public CollectingSqlStatementStrategyWrapperFactoryFn(@NotNull Collection<SqlInfoParser.Info> inOutUserInfoCollection)
    {
        _userInfoCollection = inOutUserInfoCollection;

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("%x: created(%x)", hashCode(), System.identityHashCode(_userInfoCollection)));
        }
    }

    @NotNull
    public Collection<SqlInfoParser.Info> getUserInfoCollection()
    {
        return _userInfoCollection;
    }

    @Override
    public SqlStatementStrategy apply(@Nullable SqlStatementStrategy inSqlStatementStrategy)
    {
        // A null strategy is rejected with IllegalArgumentException. The assert only restates this
        // for static null analysis.
        Preconditions.checkArgument(inSqlStatementStrategy != null, "null argument");
        assert inSqlStatementStrategy != null;

        return new CollectingSqlStatementStrategyWrapper(inSqlStatementStrategy, _userInfoCollection);
    }

    private static final Logger LOGGER = Logger.getLogger(CollectingSqlStatementStrategyWrapperFactoryFn.class);

    private final Collection<SqlInfoParser.Info> _userInfoCollection;
}
