/*
 * Immutable holder for one dumped table, pairing an optional header query, a required body query
 * and an optional row limit. DatabaseDumperHelper builds these and reads them back through the
 * getters when it executes each table: the header row feeds startBatch, the body rows feed
 * processMap, and the limit caps how many body rows are read.
 */
package com.talbero.control.database;

import com.talbero.control.util.IRenderableArrayTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A descriptor which informs the DatabaseDumperHelper class helper class how to retrieve a "table" of data in a
 * human-friendly manner.  Most often, creation of DatabaseDumperQueryDescriptor occurs indirectly through
 * methods in the DatabaseDumperHelper class.  In general, whenever data is defined to be extracted from a data
 * source/database, a header query should be defined; the header query is responsible for retrieving a single row from
 * the data source/database during the header query phase.  The resulting header information can then be used as part
 * of renderer to extract the main query results.  Often the header portion of the query will have a count(*) clause
 * which may inform the renderer process how large the result set defined by the "body" query is likely to be.
 * @see DatabaseDumperHelper
 */

public class DatabaseDumperQueryDescriptor {

    /**
     * A null header means startBatch receives an empty map; a null limit means every body row is
     * processed.
     */
    public DatabaseDumperQueryDescriptor(@Nullable IRenderableArrayTemplate inHeaderQuery,
                                         @NotNull IRenderableArrayTemplate inBodyQuery,
                                         @Nullable Long inBodyMaxRecords) {
        _headerQuery = inHeaderQuery;
        _bodyQuery = inBodyQuery;
        _bodyMaxRecords = inBodyMaxRecords;
    }

    @Nullable
    public IRenderableArrayTemplate getHeaderQuery() {
        return _headerQuery;
    }

    @NotNull
    public IRenderableArrayTemplate getBodyQuery() {
        return _bodyQuery;
    }

    @Nullable
    public Long getBodyMaxRecords() {
        return _bodyMaxRecords;
    }

    // data members

    @Nullable private final IRenderableArrayTemplate _headerQuery;
    @NotNull private final IRenderableArrayTemplate _bodyQuery;
    /**
     * Compared against a running count of body rows; once the count exceeds it, reading stops and
     * truncated-at is reported to endBatch.
     */
    @Nullable private final Long _bodyMaxRecords;
}
