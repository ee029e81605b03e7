/*
 * Holds the settings of a database dump as optional Guava functions and evaluates them on demand:
 * each getter applies the stored function, or returns null when none has been set. Functions
 * taking Void are applied with null; those taking a String receive the table name, so limits and
 * queries can differ per table. Each fixed-value setter wraps its argument in a function that
 * always returns it, replacing any earlier function for that setting. loadConfigurationUsingScript
 * runs an external script that is given this instance, letting the script fill the settings
 * through the same setters.
 */
package com.talbero.control.database;

import com.google.common.base.Function;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.util.IRenderableArrayTemplate;
import com.talbero.control.util.LongDateRange;
import com.talbero.control.util.MapBuilder;
import com.talbero.control.util.ScriptInvoker;

import javax.script.ScriptException;
import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings are independent of one another; nothing here checks that they are consistent or all
 * present, so callers must handle null from every getter.
 */
public class StandardDatabaseDumperConfiguration implements IDatabaseDumperConfiguration {
    public StandardDatabaseDumperConfiguration() {
    }

    public void setPreferredGetTableNamesQueryFn(@Nullable Function<Void, IRenderableArrayTemplate> inPreferredGetTableNamesQueryFn) {
        _preferredGetTableNamesQueryFn = inPreferredGetTableNamesQueryFn;
    }

    public void setPreferredGetTableNamesQuery(@Nullable final IRenderableArrayTemplate inPreferredGetTableNamesQuery) {
        // Passing null still installs a function, one that returns null, so
        // getPreferredGetTableNamesQuery yields null just as if nothing had been set.
        setPreferredGetTableNamesQueryFn(new Function<Void, IRenderableArrayTemplate>() {
            @Nullable
            @Override
            public IRenderableArrayTemplate apply(@Nullable Void inVoid) {
                return inPreferredGetTableNamesQuery;
            }
        });
    }

    public void setQueryForTableFn(@Nullable Function<String, IRenderableArrayTemplate> inQueryForTableFn) {
        _queryForTableFn = inQueryForTableFn;
    }

    public void setDataSourceFn(@Nullable Function<Void, DataSource> inDataSourceFn) {
        _dataSourceFn = inDataSourceFn;
    }

    public void setDataSource(@Nullable final DataSource inDataSource) {
        setDataSourceFn(new Function<Void, DataSource>() {
            @Nullable
            @Override
            public DataSource apply(@Nullable Void inVoid) {
                return inDataSource;
            }
        });
    }

    public void setMaxRecordsForTableFn(@Nullable Function<String, Long> inMaxRecordsForTableFn) {
        _maxRecordsForTableFn = inMaxRecordsForTableFn;
    }

    /**
     * Null clears the function instead of wrapping null; the getter returns null in either case.
     * Example: setMaxRecordsForAllTables(1000L) makes getMaxRecordsForTable return 1000 for every
     * table name.
     */
    public void setMaxRecordsForAllTables(@Nullable final Long inMaxRecordsForTable) {
        Function<String, Long> maxRecordsForTableFn;
        if (inMaxRecordsForTable == null) {
            maxRecordsForTableFn = null;
        } else {
            maxRecordsForTableFn = new Function<String, Long>() {
                @Nullable
                @Override
                public Long apply(@Nullable String inIgnored) {
                    return inMaxRecordsForTable;
                }
            };
        }
        setMaxRecordsForTableFn(maxRecordsForTableFn);
    }

    public void setTableNamesFn(@Nullable Function<Void, Iterable<String>> inTableNamesFn) {
        _tableNamesFn = inTableNamesFn;
    }

    public void setTableNames(@Nullable final Iterable<String> inTableNamesIterable) {
        setTableNamesFn(new Function<Void, Iterable<String>>() {
            @Nullable
            @Override
            public Iterable<String> apply(@Nullable Void inVoid) {
                return inTableNamesIterable;
            }
        });
    }

    /* 
    * @param inScriptLanguage must be non-null, language of the script
    * @param inEciAdapterId must be non-null, passed to the script as "eciAdapterId"
    * @param inScriptPath must be non-null, path of the script file
    * @param inDateRange must be non-null, passed to the script as "dateRange"
    * @throws ScriptException if running the script fails
    */
    @SuppressWarnings({"ConstantConditions"})
    public void loadConfigurationUsingScript(@NotNull String inScriptLanguage,
                                             @NotNull String inEciAdapterId,
                                             @NotNull String inScriptPath,
                                             @NotNull LongDateRange inDateRange
    ) throws ScriptException {
        // The whole script file is read into a string and run with three bindings; an error while
        // running it surfaces as ScriptException, and this method does not undo any settings made
        // before the failure.
        ScriptInvoker.invokeScript(inScriptLanguage, ArgoUtils.loadFileAsString(inScriptPath),
                MapBuilder.of(
                        "eciAdapterId", inEciAdapterId,
                        "databaseDumperConfiguration", this,
                        "dateRange", inDateRange
                ));
    }

    @NotNull
    @Override
    public String toString() {
        return String.format("preferredGetTableNameQueryFn(%s), queryForTableFn(%s), dataSourceFn(%s), maxRecordsForTableFn(%s)",
                _preferredGetTableNamesQueryFn, _queryForTableFn, _dataSourceFn, _maxRecordsForTableFn);
    }

    @Nullable
    @Override
    public Iterable<String> getTableNames() {
        if (_tableNamesFn != null) {
            // The function runs on every call, so a function-based setting can return a fresh list
            // each time.
            return _tableNamesFn.apply(null);
        }
        return null;
    }

    @Nullable
    @Override
    public IRenderableArrayTemplate getPreferredGetTableNamesQuery() {
        if (_preferredGetTableNamesQueryFn != null) {
            return _preferredGetTableNamesQueryFn.apply(null);
        }
        return null;
    }

    @Nullable
    @Override
    public IRenderableArrayTemplate getQueryForTable(@NotNull String inTableName) {
        if (_queryForTableFn != null) {
            // The table name is handed unchanged to the stored function.
            return _queryForTableFn.apply(inTableName);
        }
        return null;
    }

    @Nullable
    @Override
    public DataSource getDataSource() {
        if (_dataSourceFn != null) {
            // Applied on each call, so a function set through setDataSourceFn can supply a
            // different data source per call.
            return _dataSourceFn.apply(null);
        }
        return null;
    }

    @Nullable
    @Override
    public Long getMaxRecordsForTable(@NotNull String inTableName) {
        if (_maxRecordsForTableFn != null) {
            return _maxRecordsForTableFn.apply(inTableName);
        }
        return null;
    }

    @Nullable
    private Function<Void, IRenderableArrayTemplate> _preferredGetTableNamesQueryFn;
    @Nullable
    private Function<String, IRenderableArrayTemplate> _queryForTableFn;
    @Nullable
    private Function<Void, DataSource> _dataSourceFn;
    @Nullable
    private Function<String, Long> _maxRecordsForTableFn;
    @Nullable
    private Function<Void, Iterable<String>> _tableNamesFn;
}
