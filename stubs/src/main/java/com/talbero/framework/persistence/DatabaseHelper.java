package com.talbero.framework.persistence;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the host platform's database helper: runs SQL on its data source through Spring's JdbcTemplate.
 * The schema changes take table and column names that must be plain identifiers; values go in as parameters.
 */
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

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*");

    /** Runs the given update statement. @return the number of rows it changed */
    public int jtUpdate(@NotNull final String inSql) {
        return _jdbcTemplate.update(inSql);
    }

    /** @return whether the table has the column (names compared without regard to case) */
    public boolean columnExists(@NotNull final String inTableName, @NotNull final String inColumnName) {
        return findColumn(inTableName, inColumnName) != null;
    }

    /** Lets the column hold nulls. */
    public void makeColumnNullable(@NotNull final String inTableName, @NotNull final String inColumnName) {
        String table = identifier(inTableName);
        String column = identifier(inColumnName);
        if (isDatabaseType(DatabaseType.ORACLE)) {
            execute("ALTER TABLE " + table + " MODIFY (" + column + " NULL)");
        } else if (isDatabaseType(DatabaseType.POSTGRES)) {
            execute("ALTER TABLE " + table + " ALTER COLUMN " + column + " DROP NOT NULL");
        } else {
            execute(alterColumnStatement(table, column, columnType(table, column), true));
        }
    }

    /**
     * Sets the column's nulls to the default (an SQL literal: a number or a quoted string), then makes the column
     * refuse nulls.
     */
    public void makeColumnNotNullable(@NotNull final String inTableName, @NotNull final String inColumnName,
                                      @NotNull final String inDefaultValue) {
        String table = identifier(inTableName);
        String column = identifier(inColumnName);
        _jdbcTemplate.update("UPDATE " + table + " SET " + column + " = ? WHERE " + column + " IS NULL", literalValue(inDefaultValue));
        if (isDatabaseType(DatabaseType.ORACLE)) {
            execute("ALTER TABLE " + table + " MODIFY (" + column + " NOT NULL)");
        } else if (isDatabaseType(DatabaseType.POSTGRES)) {
            execute("ALTER TABLE " + table + " ALTER COLUMN " + column + " SET NOT NULL");
        } else {
            execute(alterColumnStatement(table, column, columnType(table, column), false));
        }
    }

    /** Changes the length of the character column, keeping whether it takes nulls. */
    public void alterVarcharColumnLength(@NotNull final String inTableName, @NotNull final String inColumnName, final int inLength) {
        String table = identifier(inTableName);
        String column = identifier(inColumnName);
        if (isDatabaseType(DatabaseType.ORACLE)) {
            execute("ALTER TABLE " + table + " MODIFY (" + column + " VARCHAR2(" + inLength + "))");
        } else if (isDatabaseType(DatabaseType.POSTGRES)) {
            execute("ALTER TABLE " + table + " ALTER COLUMN " + column + " TYPE VARCHAR(" + inLength + ")");
        } else {
            Map<String, Object> found = findColumn(table, column);
            if (found == null) {
                throw new IllegalArgumentException("no column " + table + "." + column);
            }
            String typeName = identifier(String.valueOf(found.get("TYPE_NAME")));
            boolean nullable = ((Number) found.get("NULLABLE")).intValue() != DatabaseMetaData.columnNoNulls;
            execute(alterColumnStatement(table, column, typeName + "(" + inLength + ")", nullable));
        }
    }

    /** Drops the indexes of the table whose columns are exactly the given ones (names compared without regard to case). */
    public void dropIndexIfExists(@NotNull final String inTableName, @NotNull final String[] inColumnNames) {
        String table = identifier(inTableName);
        List<String> wanted = new ArrayList<>();
        for (String column : inColumnNames) {
            wanted.add(identifier(column).toUpperCase(Locale.ROOT));
        }
        Map<String, List<String>> indexes = new LinkedHashMap<>();
        try (Connection connection = _dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            for (String name : Arrays.asList(table, table.toUpperCase(Locale.ROOT), table.toLowerCase(Locale.ROOT))) {
                try (ResultSet rs = metaData.getIndexInfo(null, null, name, false, false)) {
                    while (rs.next()) {
                        String index = rs.getString("INDEX_NAME");
                        String column = rs.getString("COLUMN_NAME");
                        if (index != null && column != null) {
                            indexes.computeIfAbsent(index, k -> new ArrayList<>()).add(column.toUpperCase(Locale.ROOT));
                        }
                    }
                }
                if (!indexes.isEmpty()) {
                    break;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the indexes of " + table, e);
        }
        for (Map.Entry<String, List<String>> index : indexes.entrySet()) {
            if (index.getValue().equals(wanted)) {
                String indexName = identifier(index.getKey());
                execute(isDatabaseType(DatabaseType.SQLSERVER) || isDatabaseType(DatabaseType.MYSQL)
                        ? "DROP INDEX " + indexName + " ON " + table : "DROP INDEX " + indexName);
            }
        }
    }

    private String alterColumnStatement(final String inTable, final String inColumn, final String inType, final boolean inNullable) {
        String keyword = isDatabaseType(DatabaseType.MYSQL) ? " MODIFY " : " ALTER COLUMN ";
        return "ALTER TABLE " + inTable + keyword + inColumn + " " + inType + (inNullable ? " NULL" : " NOT NULL");
    }

    /** @return the column's type as written in a column definition (with its length for a character type) */
    private String columnType(final String inTable, final String inColumn) {
        Map<String, Object> found = findColumn(inTable, inColumn);
        if (found == null) {
            throw new IllegalArgumentException("no column " + inTable + "." + inColumn);
        }
        String typeName = identifier(String.valueOf(found.get("TYPE_NAME")));
        if (typeName.toLowerCase(Locale.ROOT).contains("char")) {
            return typeName + "(" + ((Number) found.get("COLUMN_SIZE")).intValue() + ")";
        }
        return typeName;
    }

    /** @return the column's description from the database's metadata, or null */
    private Map<String, Object> findColumn(final String inTable, final String inColumn) {
        try (Connection connection = _dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            for (String table : Arrays.asList(inTable, inTable.toUpperCase(Locale.ROOT), inTable.toLowerCase(Locale.ROOT))) {
                try (ResultSet rs = metaData.getColumns(null, null, table, null)) {
                    while (rs.next()) {
                        if (inColumn.equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
                            Map<String, Object> column = new LinkedHashMap<>();
                            column.put("TYPE_NAME", rs.getString("TYPE_NAME"));
                            column.put("COLUMN_SIZE", rs.getInt("COLUMN_SIZE"));
                            column.put("NULLABLE", rs.getInt("NULLABLE"));
                            return column;
                        }
                    }
                }
            }
            return null;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the columns of " + inTable, e);
        }
    }

    private static String identifier(final String inName) {
        if (!IDENTIFIER.matcher(inName).matches()) {
            throw new IllegalArgumentException("not a plain identifier: " + inName);
        }
        return inName;
    }

    /** @return the value of an SQL literal: a quoted string or a number */
    private static Object literalValue(final String inLiteral) {
        String literal = inLiteral.trim();
        if (literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")) {
            return literal.substring(1, literal.length() - 1).replace("''", "'");
        }
        try {
            return Long.valueOf(literal);
        } catch (NumberFormatException e) {
            return new BigDecimal(literal);
        }
    }
}
