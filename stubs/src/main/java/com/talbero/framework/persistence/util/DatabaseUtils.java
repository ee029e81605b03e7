package com.talbero.framework.persistence.util;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.datasource.DelegatingDataSource;

import javax.sql.DataSource;

/** Stand-in for the host platform's database helpers: only what this module calls. */
public class DatabaseUtils {

    private DatabaseUtils() {
    }

    /** @return the data source that the given one wraps (through any number of wrappers), or the given one */
    @NotNull
    public static DataSource getDelegatedDataSource(@NotNull final DataSource inDataSource) {
        DataSource dataSource = inDataSource;
        while (dataSource instanceof DelegatingDataSource && ((DelegatingDataSource) dataSource).getTargetDataSource() != null) {
            dataSource = ((DelegatingDataSource) dataSource).getTargetDataSource();
        }
        return dataSource;
    }
}
