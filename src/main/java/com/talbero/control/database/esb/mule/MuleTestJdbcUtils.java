/*
 * Creates a JDBC connector on the given Mule context, sets its data source, name and named
 * queries, switches off dispatcher threading, and optionally installs a statement strategy
 * factory. It then registers the connector in the context's registry. The test suite calls this
 * after loading the context and before starting it.
 */
package com.talbero.control.database.esb.mule;

import java.util.Map;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategyFactory;

public final class MuleTestJdbcUtils {
    public static void addJdbcConnector(@NotNull final MuleContext inOutMuleContext,
                                        @NotNull final String inConnectorName,
                                        @NotNull final DataSource inDataSource,
                                        @NotNull final Map<String, String> inQueryMap,
                                        @Nullable final SqlStatementStrategyFactory inSqlStatementStrategyFactory)
            throws MuleException {
        final JdbcConnector jdbcConnector = new JdbcConnector(inOutMuleContext);

        jdbcConnector.setDataSource(inDataSource);
        jdbcConnector.setName(inConnectorName);
        jdbcConnector.getDispatcherThreadingProfile().setDoThreading(false);
        jdbcConnector.setQueries(inQueryMap);

        // With a null factory the connector keeps whatever strategy factory it already has.
        if (inSqlStatementStrategyFactory != null)
            jdbcConnector.setSqlStatementStrategyFactory(inSqlStatementStrategyFactory);

        inOutMuleContext.getRegistry().registerConnector(jdbcConnector);
    }

    /**
     * The private constructor prevents instances; the class only offers its static helper.
     */
    private MuleTestJdbcUtils() {}
}
