/*
 * Extends Mule's default SQL strategy factory with three lookup layers that create tries in order.
 * First come predicate strategies tested against the statement text, then statement-type overrides
 * matched by prefix, then the superclass's default lookup. The chosen strategy is then passed
 * through each wrapper function in turn. The setters are for configuration only: the first create
 * call marks the factory in use, and every setter called after that throws IllegalStateException.
 */
package com.talbero.control.database.esb.mule;

import com.google.common.base.Function;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.transport.jdbc.sqlstrategy.DefaultSqlStatementStrategyFactory;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class EciDbSqlStatementStrategyFactory extends DefaultSqlStatementStrategyFactory
{
    public void setSqlStatementTypeStrategyOverrides(@Nullable Map<String, SqlStatementStrategy> inSqlStatementTypeStrategyOverrides)
    {
        assertNotInUse();

        _sqlStatementTypeStrategyOverrides = inSqlStatementTypeStrategyOverrides;
    }

    /**
     *
     * @param inSqlStatementPredicateStrategyOverrides {@linkplain PredicatedSqlStatementStrategy instances} to use
     */
    public void setSqlStatementPredicateStrategyOverrides(@Nullable Iterable<PredicatedSqlStatementStrategy> inSqlStatementPredicateStrategyOverrides)
    {
        assertNotInUse();

        _sqlStatementPredicateStrategyOverrides = inSqlStatementPredicateStrategyOverrides;
    }

    public final void setStrategyWrapperFactoryFns(@Nullable Iterable<Function<SqlStatementStrategy, SqlStatementStrategy>> inStrategyWrapperFactoryFns)
    {
        assertNotInUse();

        _strategyWrapperFactoryFns = inStrategyWrapperFactoryFns;
    }

    @Override
    public SqlStatementStrategy create(@NotNull String inSql, @NotNull Object inPayload) throws Exception
    {
        // The flag is set before the lookup and never cleared, so even a create call that throws
        // locks the configuration.
        _inUse = true;

        SqlStatementStrategy sqlStatementStrategy = null;

        if (_sqlStatementPredicateStrategyOverrides != null)
        {
            // The first predicate strategy in iteration order that accepts the SQL wins and later
            // ones are not asked, so the order of the configured Iterable is the priority.
            for (final PredicatedSqlStatementStrategy strategy : _sqlStatementPredicateStrategyOverrides)
            {
                if (strategy.apply(inSql))
                {
                    sqlStatementStrategy = strategy;

                    break;
                }
            }
        }

        if (sqlStatementStrategy == null && _sqlStatementTypeStrategyOverrides != null)
        {
            // Prefix matching ignores case on both sides, so key "INSERT" matches "insert into t
            // ...". When keys overlap, such as "ins" and "insert", the map's iteration order
            // decides which entry wins.
            final String lowerSql = inSql.toLowerCase();

            for (Map.Entry<String, SqlStatementStrategy> sqlStatementStrategyEntry : _sqlStatementTypeStrategyOverrides.entrySet())
            {
                if (lowerSql.startsWith(sqlStatementStrategyEntry.getKey().toLowerCase()))
                {
                    sqlStatementStrategy = sqlStatementStrategyEntry.getValue();

                    break;
                }
            }
        }

        if (sqlStatementStrategy == null)
        {
            // Only reached when no predicate and no prefix override matched.
            sqlStatementStrategy = super.create(inSql, inPayload);
        }

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace(String.format(LOGMSGTEMPLATE_STRATEGY_S_FOR_STATEMENT_S, sqlStatementStrategy, inSql));
        }

        SqlStatementStrategy currentSqlStatementStrategy = sqlStatementStrategy;

        if (_strategyWrapperFactoryFns != null)
        {
            // Each function wraps the result of the previous one. With functions [A, B], the
            // returned strategy is B's wrapper around A's wrapper around the base strategy.
            for (Function<SqlStatementStrategy, SqlStatementStrategy> strategyWrapperFactoryFn : _strategyWrapperFactoryFns)
            {
                currentSqlStatementStrategy = strategyWrapperFactoryFn.apply(currentSqlStatementStrategy);
            }
        }

        return currentSqlStatementStrategy;
    }

    /**
     * Guards every setter once create has run.
     */
    private void assertNotInUse()
    {
        if (_inUse)
        {
            throw new IllegalStateException("component is already in use");
        }
    }

    private static final Logger LOGGER = Logger.getLogger(EciDbSqlStatementStrategyFactory.class);

    private static final String LOGMSGTEMPLATE_STRATEGY_S_FOR_STATEMENT_S = "strategy(%s) for statement(%s)";

    private Iterable<Function<SqlStatementStrategy, SqlStatementStrategy>> _strategyWrapperFactoryFns;

    private Map<String, SqlStatementStrategy> _sqlStatementTypeStrategyOverrides;

    private Iterable<PredicatedSqlStatementStrategy> _sqlStatementPredicateStrategyOverrides;

    private boolean _inUse;
}
