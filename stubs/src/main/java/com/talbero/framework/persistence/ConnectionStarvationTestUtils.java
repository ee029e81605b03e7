package com.talbero.framework.persistence;

import com.talbero.framework.health.monitoring.IConnectionPoolStats;
import org.jetbrains.annotations.NotNull;

import javax.sql.DataSource;

/** Stand-in for the host platform's connection-starvation test helper: only what this module calls. */
public class ConnectionStarvationTestUtils {

    private ConnectionStarvationTestUtils() {
    }

    /** Not available: the host's starvation test cases are not here. */
    public static long runTestCasesForRawDataSource(@NotNull final DataSource inDataSource, @NotNull final IConnectionPoolStats inPoolStats,
                                                    final boolean inFirstFlag, final boolean inSecondFlag) {
        throw new UnsupportedOperationException("the host's connection-starvation test cases are not available");
    }
}
