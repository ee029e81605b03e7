package com.talbero.control.database;

import com.talbero.control.util.IRenderableArrayTemplate;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a database dump covers: the data source, the tables, the queries and the record limits.
 */
public interface IDatabaseDumperConfiguration {

    /**
     * @return the names of the tables to dump; or null to ask the database for them
     */
    @Nullable
    Iterable<String> getTableNames();

    /**
     * @return the query that lists the table names; or null to use the JDBC metadata
     */
    @Nullable
    IRenderableArrayTemplate getPreferredGetTableNamesQuery();

    /**
     * @return the query that selects the records of the given table; or null for all of them
     */
    @Nullable
    IRenderableArrayTemplate getQueryForTable(@NotNull String inTableName);

    /**
     * @return the data source of the database; or null if none is configured
     */
    @Nullable
    DataSource getDataSource();

    /**
     * @return the most records to dump of the given table; or null for no limit
     */
    @Nullable
    Long getMaxRecordsForTable(@NotNull String inTableName);
}
