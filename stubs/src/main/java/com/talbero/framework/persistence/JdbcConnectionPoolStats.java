package com.talbero.framework.persistence;

import com.talbero.framework.health.monitoring.IConnectionPoolStats;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's named connection-pool statistics (a plain holder): only what this module calls. */
public class JdbcConnectionPoolStats implements IConnectionPoolStats {

    private final IConnectionPoolStats _poolStats;
    private final String _name;

    /** Creates the statistics of the given pool under the given name. */
    public JdbcConnectionPoolStats(@NotNull final IConnectionPoolStats inPoolStats, @NotNull final String inName) {
        _poolStats = inPoolStats;
        _name = inName;
    }

    /** @return the JMX name under which the statistics are registered */
    @NotNull
    public String getMBeanName() {
        return "com.talbero.framework.persistence:type=JdbcConnectionPoolStats,name=" + _name;
    }

    @Override
    public String toString() {
        return "JdbcConnectionPoolStats[" + _name + ", " + _poolStats + "]";
    }
}
