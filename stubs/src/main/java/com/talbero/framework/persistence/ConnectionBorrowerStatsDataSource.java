package com.talbero.framework.persistence;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.datasource.DelegatingDataSource;

import javax.sql.DataSource;

/** Stand-in for the host platform's data source that wraps a pool for its statistics: only what this module calls. */
public abstract class ConnectionBorrowerStatsDataSource extends DelegatingDataSource {

    /** Creates a wrapper of the given pool. */
    protected ConnectionBorrowerStatsDataSource(@NotNull final DataSource inTargetDataSource) {
        super(inTargetDataSource);
    }
}
