/*
 * Turns a dump configuration into SQL and streams the results as XML. getTableNames chooses the
 * tables, and getQueryDescriptors builds a header and a body query for each one.
 * executeBatchQueries runs these over a single connection and feeds each table to an
 * IMapBatchProcessor: startBatch with the header row, processMap once per body row, then endBatch
 * with any truncation entry. renderTableContentsToXmlDocument wraps this in a results root element
 * using BatchQueryResultsXmlRenderer, and getTableNamesFromSqlQuery reuses the same machinery with
 * a collecting processor. All database access goes through the configuration's data source, which
 * must be set.
 */
package com.talbero.control.database;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.talbero.control.eci.api.IMapBatchProcessor;
import com.talbero.control.util.IRenderableArrayTemplate;
import com.talbero.control.util.ImmutableRenderableArrayTemplate;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.portal.DataSourceDatabaseType;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.sql.DataSource;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A helper class which streams an XML document representing schema metadata and data contained in a database to an
 * output stream.  The source database from which this data will be retrieved is given by the
 * IDatabaseDumperConfiguration component instance passed in the constructor.
 */

public class DatabaseDumperHelper {

    /**
     * Only the configuration is kept, and every method reads from it again when called.
     */
    public DatabaseDumperHelper(@NotNull IDatabaseDumperConfiguration inDatabaseDumperConfiguration) {
        _databaseDumperConfiguration = inDatabaseDumperConfiguration;
    }

    /**
     * Retrieves the table names defined for the source data source.
     * @return an array of table names; if an error occurs or no table names are found, an empty array (length == 0).
     * @throws SQLException thrown if an error occurs during table name retrieval, and table names are not defined
     * in the configuration instance
     */
    @NotNull
    public String[] getTableNames() throws SQLException {
        // Sources are tried in order: the preferred query, then the configured name list, then a
        // catalog query for the detected database type; the first one that applies wins.
        final IRenderableArrayTemplate preferredGetTableNamesQuery
                = _databaseDumperConfiguration.getPreferredGetTableNamesQuery();
        if (preferredGetTableNamesQuery != null) {
            SQLException caughtException = null;
            // A failure or an empty result from the preferred query is only logged, and control
            // falls through to the next source instead of throwing.
            try {
                final String[] namesFromRegistry = getTableNamesFromSqlQuery(preferredGetTableNamesQuery);
                if (namesFromRegistry.length > 0) {
                    return namesFromRegistry;
                }
            }
            catch (SQLException sqlException) {
                caughtException = sqlException;
            }
            LOGGER.warn(String.format("execution of preferred query(%s) produced %s; falling back to default query",
                    preferredGetTableNamesQuery,
                    caughtException == null ? "no results"
                            : String.format("exception(%s(%s))",
                            caughtException.getClass().getSimpleName(), caughtException.getMessage())));
        }

        // use list provided by dumper configuration of tables names, if possible
        final Iterable<String> tableNames = _databaseDumperConfiguration.getTableNames();
        // A configured list, even an empty one, is returned as is and ends the search, so an empty
        // list yields no tables rather than a catalog lookup.
        if (tableNames != null) {
            final Collection<String> tableNamesCollection = new LinkedList<>();
            for (String tableName : tableNames) {
                tableNamesCollection.add(tableName);
            }
            return tableNamesCollection.toArray(new String[tableNamesCollection.size()]);
        }

        // use table names derived from the tables defined in the database identified by the datasource
        final DataSource dataSource = getDataSource();
        // A catalog lookup is only attempted for a Tomcat JDBC pool data source; any other kind
        // yields an empty array.
        if (!(dataSource instanceof org.apache.tomcat.jdbc.pool.DataSource)) {
            LOGGER.warn(String.format("not able to retrieve table names for unsupported DataSource class(%s)",
                    dataSource.getClass()));
            return new String[0];
        }
        // The database type comes from the dataSourceDatabaseType bean; only oracle and sqlserver
        // map to catalog queries, and any other type yields an empty array.
        final DataSourceDatabaseType databaseTypeBean = (DataSourceDatabaseType)
                PortalApplicationContext.getBean("dataSourceDatabaseType");
        final String sqlListTables;
        final String databaseType = databaseTypeBean.getDatabaseType();
        if ("oracle".equals(databaseType)) {
            sqlListTables = SQL_LIST_TABLES_ORACLE;
        }
        else if ("sqlserver".equals(databaseType)) {
            sqlListTables = SQL_LIST_TABLES_SQLSERVER;
        }
        else {
            LOGGER.warn(String.format("not able to retrieve table names for unsupported database (%s)", databaseType));
            return new String[0];
        }
        // The catalog query takes no parameters; its name column is read by the gatherer in
        // getTableNamesFromSqlQuery.
        return getTableNamesFromSqlQuery(new ImmutableRenderableArrayTemplate(sqlListTables));
    }

    /**
     * Streams an XML representation of the data for the tables given to the output stream given.
     * @param inApiOptions (optional) options to be rendered as part of the XML document; if null, no API options will
     * be rendered as part of the XML document.
     * @param inOutXmlStream required output stream to which the XML document will be rendered.
     * @param inTableNames required list of table names which will be rendered as part of the XML document.
     * @throws XMLStreamException thrown if an internal error occurs
     * @throws SQLException thrown is a JDBC error occurs during retrieval of data
     */

    public void renderTableContentsToXmlDocument(@Nullable Map<String, Object> inApiOptions,
                                                 @NotNull OutputStream inOutXmlStream,
                                                 @NotNull String... inTableNames) throws XMLStreamException,
            SQLException {
        // Output is pretty-printed by the indenting wrapper around a default StAX writer.
        final XMLStreamWriter xmlStreamWriter = new IndentingXMLStreamWriter(
                XMLOutputFactory.newInstance().createXMLStreamWriter(inOutXmlStream));
        xmlStreamWriter.writeStartDocument();
        xmlStreamWriter.writeStartElement(XML_RESULTS_DOCUMENT_ROOT_ELEMENT);
        final IMapBatchProcessor<Void, String, Object> batchQueryResultsRenderer
                = new BatchQueryResultsXmlRenderer(xmlStreamWriter);
        // Options become a leading query element of type api-options, with one row per option
        // holding name and value columns. Null-valued options are skipped, and a null map omits
        // the element entirely.
        if (inApiOptions != null) {
            batchQueryResultsRenderer.startBatch(Collections.<String, Object>singletonMap("type", "api-options"));
            for (Map.Entry<String, Object> apiOption : inApiOptions.entrySet()) {
                final Object value = apiOption.getValue();
                if (value == null) {
                    continue;
                }
                batchQueryResultsRenderer.processMap(MapBuilder.<String, Object>of("name", apiOption.getKey(),
                        "value", value));
            }
            // An empty end map means no note element, so this only closes the options query
            // element.
            batchQueryResultsRenderer.endBatch(Collections.<String, Object>emptyMap());
        }
        // Each table then becomes its own query element under the results root.
        executeBatchQueries(batchQueryResultsRenderer, getQueryDescriptors(inTableNames));
        xmlStreamWriter.writeEndElement();
        xmlStreamWriter.writeEndDocument();
        // Flushes but closes neither the writer nor the stream; both stay with the caller.
        xmlStreamWriter.flush();
    }

    /**
     * Retrieves a list of query information from the configuration based on the table name(s) given.
     * @param inTableNames a required list of table names.
     * @return an array of DatabaseDumperQueryDescriptor instances; by construction, the returned array contains a
     * DatabaseDumperQueryDescriptor instance for each non-null, non-empty table name given.  If all table names are
     * null or empty, the returned array will be empty (length == 0).
     * @throws SQLException thrown is an error occurs
     */
    @NotNull
    public DatabaseDumperQueryDescriptor[] getQueryDescriptors(@NotNull String... inTableNames) throws SQLException {
        // Null and blank names are skipped and the rest are trimmed, so the result may be shorter
        // than the input but keeps its order.
        final Collection<DatabaseDumperQueryDescriptor> renderableTemplates = new ArrayList<>(inTableNames.length);
        for (String rawTableName : inTableNames) {
            final String trimmedTableName;
            if (rawTableName == null || (trimmedTableName = rawTableName.trim()).isEmpty()) {
                continue;
            }
            final IRenderableArrayTemplate headerQuery;
            final IRenderableArrayTemplate bodyQuery;
            // For table ORDERS with no filter, the header becomes select 'ORDERS' as name,
            // count(*) as count, ' ' as filter from ORDERS and the body becomes select * from
            // ORDERS.
            final String baseBodyTemplate = String.format(SELECT_FROM_S, trimmedTableName);
            final IRenderableArrayTemplate queryFilter = _databaseDumperConfiguration.getQueryForTable(trimmedTableName);
            // For a filter whose template is where status = ?, that template and its arguments are
            // appended to both queries, so the header counts exactly the rows the body returns;
            // the filter column shows the filter's string form.
            if (queryFilter != null) {
                final Object[] queryFilterArguments = queryFilter.getValues();
                final String queryFilterTemplate = queryFilter.getTemplate();
                final String preFilterHeaderQueryTemplate =
                        String.format(SQL_SELECT_S1_NAME_COUNT_S2_FILTER_FROM_S1, trimmedTableName, queryFilter);
                headerQuery = new ImmutableRenderableArrayTemplate(
                        preFilterHeaderQueryTemplate + SQL_CONNECTOR + queryFilterTemplate, queryFilterArguments);
                bodyQuery = new ImmutableRenderableArrayTemplate(
                        baseBodyTemplate + SQL_CONNECTOR + queryFilterTemplate, queryFilterArguments);
            }
            else {
                final String preFilterHeaderQueryTemplate =
                        String.format(SQL_SELECT_S1_NAME_COUNT_S2_FILTER_FROM_S1, trimmedTableName, SQL_CONNECTOR);
                headerQuery
                        = new ImmutableRenderableArrayTemplate(preFilterHeaderQueryTemplate);
                bodyQuery
                        = new ImmutableRenderableArrayTemplate(baseBodyTemplate);
            }
            // The row limit may be null, meaning no limit; it is looked up with the name as given,
            // before trimming.
            renderableTemplates.add(new DatabaseDumperQueryDescriptor(headerQuery, bodyQuery,
                    _databaseDumperConfiguration.getMaxRecordsForTable(rawTableName)));
        }
        return renderableTemplates.toArray(new DatabaseDumperQueryDescriptor[renderableTemplates.size()]);
    }

    /**
     * Executes the list of query templates given and renders the each result set to the given batch query results
     * renderer.  Certain conventions are expected by the batch query result renderer:
     * <ul>
     *     <li>the header (meta) query is executed for each table (body) query descriptor - if defined; the general
     *     expectation would be that the results for the header query would generally include table name, row count
     *     and any filtering criteria used in the execution of body portion of the query.</li>
     *     <li>the batch query result renderer instance's startBatch method is called following the header query;
     *     tables named provide to the startBatch method will include those columns returned by the header query</li>
     *     <li>the body (data) query for the table is executed, and its contents are written to the batch query result
     *     renderer instance as a series of independent row (or map) objects</li>
     *     <li>the batch query result renderer instance's endBatch method is called following the body query and
     *     rendering of all of the row (or map) objects</li>
     * </ul>
     * @param inBatchQueryResultsRenderer required batch query results renderer instance
     * @param inDatabaseDumperQueryDescriptors a required list of DatabaseDumperQueryDescriptors
     * @throws SQLException thrown if a JDBC error occurs during the execution or rendering of any of the body queries.
     * @see IMapBatchProcessor
     */

    public void executeBatchQueries(@NotNull IMapBatchProcessor<Void, String, Object> inBatchQueryResultsRenderer,
                                    @NotNull DatabaseDumperQueryDescriptor... inDatabaseDumperQueryDescriptors)
            throws SQLException {
        // One map is allocated for all tables and cleared before each use. One connection serves
        // every descriptor and is closed when the loop ends or throws.
        final Map<String, Object> resultsMap = new LinkedHashMap<>(32);
        try (Connection connection = getDataSource().getConnection()) {
            for (DatabaseDumperQueryDescriptor queryDescriptor : inDatabaseDumperQueryDescriptors) {
                executeBatchQueryDescriptor(connection, inBatchQueryResultsRenderer, queryDescriptor, resultsMap);
            }
        }
    }

    /**
     * Binds the template's values in order with setObject, so the number of values must match the
     * placeholders in the template. The cursor is scroll-insensitive because
     * executeBatchQueryDescriptor calls first() on header results, which a forward-only result set
     * would reject.
     */
    @NotNull
    private static PreparedStatement createPreparedStatement(@NotNull Connection inConnection,
                                                             @NotNull IRenderableArrayTemplate inQuery)
            throws SQLException {
        final String template = inQuery.getTemplate();
        final Object[] values = inQuery.getValues();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("creating preparedStatement(%s, %s)", template, Arrays.asList(values)));
        }
        final PreparedStatement preparedStatement = inConnection.prepareStatement(template,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are 1-based
            preparedStatement.setObject(i + 1, values[i]);
        }
        return preparedStatement;
    }

    /**
     * Copies the current row into the map keyed by column name, in column order for a
     * LinkedHashMap; if two columns share a name, the later value replaces the earlier one.
     */
    private static void loadResultSetIntoMap(@NotNull ResultSet inResultSet, @NotNull Map<String, Object> inOutMap)
            throws SQLException {
        final ResultSetMetaData resultSetMetaData = inResultSet.getMetaData();
        final int columnCount = resultSetMetaData.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            // JDBC referents are 1-based
            inOutMap.put(resultSetMetaData.getColumnName(i), inResultSet.getObject(i));
        }
    }

    /**
     * Runs one table. The header row, if there is one, becomes the startBatch map, body rows go
     * one at a time to processMap, and endBatch receives an empty map or a truncated-at entry. The
     * shared map is cleared between phases so header values never leak into rows.
     */
    private static void executeBatchQueryDescriptor(@NotNull Connection inConnection,
                                                    @NotNull
                                                    IMapBatchProcessor<Void, String, Object>
                                                            inBatchQueryResultsRenderer,
                                                    @NotNull DatabaseDumperQueryDescriptor inQueryDescriptor,
                                                    @NotNull Map<String, Object> inOutResultsMap)
            throws SQLException {
        inOutResultsMap.clear();
        final IRenderableArrayTemplate headerQuery = inQueryDescriptor.getHeaderQuery();
        if (headerQuery != null) {
            try (final PreparedStatement preparedStatement = createPreparedStatement(inConnection, headerQuery);
                 final ResultSet resultSet = preparedStatement.executeQuery()) {
                // If the header query returns no rows, startBatch still runs, with an empty map.
                if (!resultSet.first()) {
                    LOGGER.warn(String.format("no row(s) returned by header query(%s)", headerQuery));
                }
                else {
                    loadResultSetIntoMap(resultSet, inOutResultsMap);
                }
                // Only the first header row is used; a second row is logged and ignored.
                if (resultSet.next()) {
                    LOGGER.warn(String.format("ignoring multiple rows returned by header query(%s)", headerQuery));
                }
            }
        }

        // startBatch is always called, even without a header query, so every table yields a query
        // element.
        inBatchQueryResultsRenderer.startBatch(inOutResultsMap);
        inOutResultsMap.clear();
        final IRenderableArrayTemplate bodyQuery = inQueryDescriptor.getBodyQuery();
        try (final PreparedStatement preparedStatement = createPreparedStatement(inConnection, bodyQuery);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            long tableDumpRecordNumber = 0L;
            final Long maxBodyRecords = inQueryDescriptor.getBodyMaxRecords();
            while (resultSet.next()) {
                assert inOutResultsMap.isEmpty();
                // Rows are counted only when a limit exists. With a limit of 3, rows 1 to 3 are
                // processed; reading a fourth row sets truncated-at to 3 and stops. A table of
                // exactly 3 rows ends without the entry, and a limit of 0 truncates on the first
                // row.
                if (maxBodyRecords != null && ++tableDumpRecordNumber > maxBodyRecords) {
                    inOutResultsMap.put(XML_RESULTS_ENDBATCH_TRUNCATEDAT_ATTRIBUTE, maxBodyRecords);
                    break;
                }
                loadResultSetIntoMap(resultSet, inOutResultsMap);
                // The renderer must not hold on to the map, since it is cleared right after this
                // call.
                inBatchQueryResultsRenderer.processMap(inOutResultsMap);
                inOutResultsMap.clear();
            }
            // Runs inside the try so endBatch happens before the result set closes; it is skipped
            // if reading rows throws.
            inBatchQueryResultsRenderer.endBatch(inOutResultsMap);
        }
    }

    @NotNull
    private DataSource getDataSource() {
        // Preconditions.checkState throws IllegalStateException when no data source is configured.
        final DataSource dataSource = _databaseDumperConfiguration.getDataSource();
        Preconditions.checkState(dataSource != null, "no data source defined");
        assert dataSource != null;
        return dataSource;
    }

    @NotNull
    private String[] getTableNamesFromSqlQuery(@NotNull IRenderableArrayTemplate inSqlTableNameQuery)
            throws SQLException {
        final List<String> tableList = new LinkedList<>();
        final IMapBatchProcessor<Void, String, Object> tableNameGatherer
                = new IMapBatchProcessor<Void, String, Object>() {
            @Override
            public void startBatch(@NotNull Map<String, Object> inMap) {
                // no-op
            }

            @Override
            public void endBatch(@NotNull Map<String, Object> inMap) {
                // no-op
            }

            @Override
            public Void processMap(@NotNull Map<String, Object> inMap) {
                // The column is read under name or NAME because the catalog may report the alias
                // in either case. A row with neither key makes firstNonNull throw
                // NullPointerException, and a non-string value fails the cast.
                final String tableName = (String) MoreObjects.firstNonNull(inMap.get("name"), inMap.get("NAME"));
                if (tableName != null) {
                    tableList.add(tableName);
                }
                return null;
            }
        };
        // With no header query and no limit, startBatch receives an empty map and every row is
        // gathered.
        executeBatchQueries(tableNameGatherer, new DatabaseDumperQueryDescriptor(null, inSqlTableNameQuery, null));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("table name(s) returned from SQL query(%s): %s",
                    inSqlTableNameQuery, tableList));
        }
        return tableList.toArray(new String[tableList.size()]);
    }

    private static final Logger LOGGER = Logger.getLogger(DatabaseDumperHelper.class);

    /**
     * Key added to the endBatch map when a body is cut short; the renderer turns it into an
     * attribute of the note element.
     */
    private static final String XML_RESULTS_ENDBATCH_TRUNCATEDAT_ATTRIBUTE = "truncated-at";
    private static final String XML_RESULTS_DOCUMENT_ROOT_ELEMENT = "results";

    private static final String SQL_LIST_TABLES_SQLSERVER = "select name from sys.tables order by name";
    /**
     * Both catalog queries alias the column as name and sort by it, which matches what the
     * gatherer reads.
     */
    private static final String SQL_LIST_TABLES_ORACLE
            = "select table_name as name from user_tables order by name";
    private static final String SQL_CONNECTOR = " ";
    /**
     * Argument 1 is the table name, used both as a quoted literal and as the FROM target; argument
     * 2 fills the quoted filter column.
     */
    private static final String SQL_SELECT_S1_NAME_COUNT_S2_FILTER_FROM_S1
            = "select '%1$s' as name, count(*) as count, '%2$s' as filter from %1$s";
    private static final String SELECT_FROM_S = "select * from %s";

    @NotNull private final IDatabaseDumperConfiguration _databaseDumperConfiguration;
}
