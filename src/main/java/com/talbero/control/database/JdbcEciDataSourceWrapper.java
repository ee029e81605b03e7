package com.talbero.control.database;

import com.talbero.framework.persistence.JdbcConnectionPoolStats;
import com.talbero.util.diagnostics.jmx.JMXUtils;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for a JDBC ECI data source that manages a data source and corresponding stats collector/registrar.
 */
public class JdbcEciDataSourceWrapper {
    /**
     * Constructor
     * @param inEciAdapterId    (identifies the stats collector)
     * @param inDataSource       (the raw data source)
     */
    public JdbcEciDataSourceWrapper(@NotNull String inEciAdapterId,
                                    @NotNull DataSource inDataSource){
        // Connections must be taken through getDataSource for the stats collector to count them.
        _tomcatCpStatsDataSource = new TomcatCpStatsDataSource(inDataSource);
        _jdbcConnectionPoolStats = new JdbcConnectionPoolStats(_tomcatCpStatsDataSource, inEciAdapterId);
    }

    /**
     * Return the raw data source as supplied to the wrapper constructor.
     * @return  concrete type not known to caller
     */
    @NotNull
    public DataSource getRawDataSource() {
        // Connections taken from the raw source bypass the stats wrapper.
        return _tomcatCpStatsDataSource.getTargetDataSource();
    }
    /**
     * Return the monitored data source wrapping the raw data source as supplied to the wrapper constructor.
     * @return  see method getRawDataSource
     */
    @NotNull
    public DataSource getDataSource() {
        return _tomcatCpStatsDataSource;
    }

    /**
     * Register collected stats with JMX; undo by calling {@link #unregisterMBeans}.
     */
    public final void registerMBeans() {
        // The MBean name comes from the stats object built with the adapter id, so
        // unregisterMBeans removes the same name.
        JMXUtils.registerMBean(_jdbcConnectionPoolStats.getMBeanName(), _jdbcConnectionPoolStats);
    }

    /**
     * Unregister stats from JMX.
     */
    public final void unregisterMBeans() {
        JMXUtils.unregisterMBean(_jdbcConnectionPoolStats.getMBeanName());
    }

    private final JdbcConnectionPoolStats _jdbcConnectionPoolStats;
    private final TomcatCpStatsDataSource _tomcatCpStatsDataSource;  // pass to callers of getDataSource to wrap getConnection calls
}
