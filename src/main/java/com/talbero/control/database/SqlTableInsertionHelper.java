/*
 * Inserts row maps into one database table through Spring's SimpleJdbcInsert, holding them in a
 * buffer until it reaches the configured batch size. insertRecord copies each row into the buffer
 * and calls flush when the buffer is full; flush hands the buffered rows to insertRecordBatch,
 * which runs one batch insert. Whether the database is Oracle is checked once in the constructor,
 * and in that case getJdbcParameterMaps wraps values with explicit SQL types before each batch.
 * The setters return this, so they can be chained after construction.
 */
package com.talbero.control.database;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.util.LogUtils;

import java.io.Flushable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;

/**
 * SqlTableInsertionHelper
 * Provides utility methods for insertion of table row data into a table, optionally buffered into batches.
 */
public class SqlTableInsertionHelper implements Flushable {
    /**
     * Constructor.
     * @param inDataSource must be non-null.  Used to inject into SimpleJdbcInsert.
     * @param inTableName must be non-null.  Table rows will be inserted into.
     * @param inColumnNames if non-empty, then use all given column names for inserts.
     */
    public SqlTableInsertionHelper(@NotNull DataSource inDataSource,
                                   @NotNull String inTableName,
                                   @NotNull String... inColumnNames) {
        // Opens and closes one connection here just to read the product name, so building the
        // helper needs a reachable data source; a SQLException there only leaves the Oracle flag
        // false.
        _needOracleNvarchar2Bugfix = isNeedOracleNvarchar2Bugfix(inDataSource);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("needOracleNvarchar2Bugfix(%s)", _needOracleNvarchar2Bugfix));
        }

        _tableName = inTableName;

        _simpleJdbcInsert = new SimpleJdbcInsert(inDataSource).withTableName(inTableName);
        // With no column names given, the column list is left for SimpleJdbcInsert to decide.
        if (inColumnNames.length > 0) {
            _simpleJdbcInsert.usingColumns(inColumnNames);
        }

        // The default size of 1 makes every insertRecord call run its own insert at once.
        _batchBufferSize = 1;
        _batchBuffer = new ArrayList<Map<String, Object>>(_batchBufferSize);
    }

    @NotNull
    public SqlTableInsertionHelper setQuietOperation(boolean inIsQuiet) {
        _isQuiet = inIsQuiet;
        return this;
    }

    @NotNull
    public SqlTableInsertionHelper setBatchBufferSize(int inBatchBufferSize) {
        Preconditions.checkArgument(inBatchBufferSize > 0, "inBatchSize(%s) should be > 0", inBatchBufferSize);
        _batchBufferSize = inBatchBufferSize;
        // Trims the list's spare capacity and then reserves room for a full batch; records already
        // buffered are kept.
        _batchBuffer.trimToSize();
        _batchBuffer.ensureCapacity(_batchBufferSize);
        return this;
    }

    public void insertRecord(@NotNull Map<String, Object> inTableRecordMap) {    
        if (!_isQuiet) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("insert into(%s) values(%s)", _tableName, inTableRecordMap));
        }

        // The record is copied, so later changes to the caller's map do not alter the buffered
        // row. Example: with a batch size of 3, the third call makes the size equal 3 and triggers
        // flush, which inserts all three rows.
        _batchBuffer.add(new HashMap<String, Object>(inTableRecordMap));
        if (_batchBuffer.size() == _batchBufferSize) {
            flush();
        }
    }

    /**
     * Runs one batch insert directly, bypassing the buffer; records still buffered are not
     * inserted by this call and go out at the next flush.
     */
    public void insertRecordBatch(@NotNull Map<String, Object>[] inTableRecordMaps) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("insert into(%s) batch of(%s) entries", _tableName, inTableRecordMaps.length));
        }

        Map<String, Object>[] jdbcParameterMaps = getJdbcParameterMaps(inTableRecordMaps);
        _simpleJdbcInsert.executeBatch(jdbcParameterMaps);
    }

    @Override
    public void flush() {
        //noinspection unchecked
        Map<String, Object>[] tableRecordMaps = _batchBuffer.toArray(new Map[_batchBuffer.size()]);
        // An empty buffer returns without touching the database, so flush can be called
        // repeatedly.
        if (tableRecordMaps.length == 0) {
            return;
        }

        // the buffer is cleared before the insert, so buffered records are dropped if the insert fails
        _batchBuffer.clear();
        insertRecordBatch(tableRecordMaps);
    }

    private static final Logger LOGGER = Logger.getLogger(SqlTableInsertionHelper.class);

    private static boolean isNeedOracleNvarchar2Bugfix(DataSource inDataSource) {
        try (Connection connection = inDataSource.getConnection()) {
            if (connection != null) {
                DatabaseMetaData databaseMetaData = connection.getMetaData();
                if (databaseMetaData != null) {
                    String driveName = databaseMetaData.getDatabaseProductName();
                    // Only an exact, case-sensitive match on the product name turns the typed
                    // values on.
                    return "Oracle".equals(driveName);
                }
            }
        } catch (SQLException sqlException) {
            // A metadata failure is logged and treated as a non-Oracle database.
            ExceptionUtils.traceIgnoredException(LOGGER, sqlException);
        }

        return false;
    }

    /*
    * When the Oracle workaround is needed, wraps null, String and Number values in SqlParameterValue
    * instances with an explicit SQL type; otherwise returns the given maps unchanged.  */
    @NotNull
    private Map<String, Object>[] getJdbcParameterMaps(Map<String, Object>[] inTableRecordMaps) {
        // Example: for a row {ID=5, NAME="x", CREATED=<date>} on Oracle, ID becomes a NUMERIC
        // value, NAME a VARCHAR value and CREATED is passed as is; on other databases the array
        // passes through unchanged.
        if (!_needOracleNvarchar2Bugfix) {
            return inTableRecordMaps;
        }

        Map<String, Object>[] jdbcParameterMaps =
                //noinspection unchecked
                new Map[inTableRecordMaps.length];

        Function<Object, Object> jdbcParameterValueTransformer = new Function<Object, Object>() {
            @Override
            public Object apply(@Nullable Object inObject) {
                if (inObject == null) {
                    return new SqlParameterValue(Types.NULL, null);
                } else if (inObject instanceof String) {
                    return new SqlParameterValue(Types.VARCHAR, inObject);
                } else if (inObject instanceof Number) {
                    return new SqlParameterValue(Types.NUMERIC, inObject);
                }
                return inObject;
            }
        };
        for (int i = 0; i < inTableRecordMaps.length; i++) {
            // Guava's transformValues gives a view that applies the function on each read rather
            // than copying the map.
            jdbcParameterMaps[i] = Maps.transformValues(inTableRecordMaps[i], jdbcParameterValueTransformer);
        }
        return jdbcParameterMaps;
    }

    private boolean _isQuiet;
    private int _batchBufferSize;
    private final ArrayList<Map<String, Object>> _batchBuffer;
    private final String _tableName;
    private final SimpleJdbcInsertOperations _simpleJdbcInsert;
    // true when the data source is Oracle; inserted values are then passed with explicit SQL types
    private final boolean _needOracleNvarchar2Bugfix;
}
