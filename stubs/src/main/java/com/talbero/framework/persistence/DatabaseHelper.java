package com.talbero.framework.persistence;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's database helper: runs SQL on its data source through Spring's JdbcTemplate. */
public class DatabaseHelper {

    private final DataSource _dataSource;
    private final DatabaseType _databaseType;
    private final JdbcTemplate _jdbcTemplate;

    /** Creates a helper over the given data source of the given type. */
    public DatabaseHelper(@NotNull final DataSource inDataSource, @NotNull final DatabaseType inDatabaseType) {
        _dataSource = inDataSource;
        _databaseType = inDatabaseType;
        _jdbcTemplate = new JdbcTemplate(inDataSource);
    }

    /** @return the data source */
    @NotNull
    public DataSource getDataSource() {
        return _dataSource;
    }

    /** @return the type of the database */
    @NotNull
    public DatabaseType databaseType() {
        return _databaseType;
    }

    /** @return whether the database is of the given type */
    public boolean isDatabaseType(@NotNull final DatabaseType inDatabaseType) {
        return _databaseType.equals(inDatabaseType);
    }

    /** Runs the given SQL statement. */
    public void execute(@NotNull final String inSql) {
        _jdbcTemplate.execute(inSql);
    }

    /** @return the rows of the given query, each a map of column name to value */
    @NotNull
    public List<Map<String, Object>> queryForList(@NotNull final String inSql) {
        return _jdbcTemplate.queryForList(inSql);
    }

    /** @return the single value of the given query */
    public <T> T queryForObject(@NotNull final String inSql, @NotNull final Class<T> inRequiredType) {
        return _jdbcTemplate.queryForObject(inSql, inRequiredType);
    }

    /** Removes all rows of the named table. */
    public void truncateTable(@NotNull final String inTableName) {
        _jdbcTemplate.execute("truncate table " + inTableName);
    }
}
