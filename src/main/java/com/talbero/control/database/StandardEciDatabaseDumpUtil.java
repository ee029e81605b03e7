package com.talbero.control.database;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.LongDateRange;
import com.talbero.control.util.PropertyGettable;
import com.talbero.control.util.XsltTransformerUtil;
import com.talbero.framework.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptException;
import javax.sql.DataSource;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dumps extracted database content to an HTML database report for a
 * database-backed ECI instance.
 * <p>
 * The <code>main()</code> method accepts these options:
 * <pre><code>
 *  -adapterId &lt;adapterId &gt;        sets the instance identifier of the database-backed ECI adapter
 *  -dateFormat &lt;dateTimeFormat &gt;  sets the format used to construct and parse date/time representations
 *  -endDate &lt;dateTime &gt;           sets the date/time of the youngest record to consider
 *  -help                          prints a syntax diagram
 *  -logLevel &lt;logLevel &gt;          sets the logging level: ALL, DEBUG, INFO, WARN, ERROR, FATAL, OFF, TRACE
 *  -maxRecs &lt;decimalInteger &gt;     sets the maximum number of records to dump per table (or database object)
 *  -preserveXml &lt;filePath &gt;       preserves the (intermediate) XML report document at the specified file path
 *  -reportTitle &lt;string &gt;         sets the report title
 *  -startDate &lt;dateTime &gt;         sets the date/time of the oldest record to consider
 * </code></pre>
 * The adapter identifier, output path and report title may also be given as
 * plain arguments, in that order.
 */
public final class StandardEciDatabaseDumpUtil {
    /** Reference to logger. */
    private static final Logger LOGGER = Logger.getLogger(StandardEciDatabaseDumpUtil.class);

    /** The ECI database report XML-to-HTML XSL file path. */
    public static final String TESTDATA_ECI_JDBC_DATABASE_REPORT_HTML_XSL = "/eci/db/reports/DatabaseReportHtml.xsl";

    /** The {@code "maxRecs"} default. */
    private static final Long DATABASEREPORT_MAXRECORDS_PERTABLE_DEFAULT = 200L;

    /** The parameter to the XSL stylesheet to express the report title. */
    private static final String DATABASEREPORT_PARAMETER_TITLE = "report-title";

    /** The parameter to the XSL stylesheet to express the report subtitle. */
    private static final String DATABASEREPORT_PARAMETER_SUBTITLE = "report-subtitle";

    /** <p>Format a title we will use in the report generation. This is a format string with a single <code>%s</code> substitution point for the ECI adapter identifier.</p>. */
    private static final String DEFAULT_TITLE_S_ADAPTERID = "%s Database Report";

    /** The ECI adapter ID. */
    private final String _eciAdapterId;

    /** The output path name. */
    private final String _outputPath;

    /** The report title. */
    private final String _title;

    /** The date range (possibly all dates) for selecting records to extract for each table. */
    private final LongDateRange _dateRangeFromParams;

    /** The maximum number of records extracted per table. */
    private final Long _maxRecs;

    /** The path name to save the XML (possibly <code>null</code>). */
    private final String _preserveXmlPath;

    /** The log level. */
    private final Level _logLevel;

    // -------------------------------------------------------------------------
    // We use these method-call options as keys when calling
    // from database dumping code.
    // -------------------------------------------------------------------------
    public static final String APIOPTION_ECI_ADAPTER_ID = "APIOPTION_ECI_ADAPTER_ID";
    public static final String APIOPTION_CUSTOM_REPORT_TITLE = "APIOPTION_CUSTOM_REPORT_TITLE";
    public static final String APIOPTION_MAX_RECS_PER_TABLE = "APIOPTION_MAX_RECS_PER_TABLE";
    public static final String APIOPTION_DATE_RANGE = "APIOPTION_DATE_RANGE";
    public static final String APIOPTION_PRESERVE_XML_PATH = "APIOPTION_PRESERVE_XML_PATH";

    /** Option identifier. @see org.apache.commons.cli.CommandLine#hasOption(String) @see org.apache.commons.cli.CommandLine#getOptionValue(String) */
    public static final String OPTION_HELP = "help";

    /** Option identifier. @see org.apache.commons.cli.CommandLine#hasOption(String) @see org.apache.commons.cli.CommandLine#getOptionValue(String) */
    public static final String OPTION_ADAPTERID = "adapterId";

    /** Option identifier. @see org.apache.commons.cli.CommandLine#hasOption(String) @see org.apache.commons.cli.CommandLine#getOptionValue(String) */
    public static final String OPTION_OUTPUT = "output";

    /** Option identifier. @see org.apache.commons.cli.CommandLine#hasOption(String) @see org.apache.commons.cli.CommandLine#getOptionValue(String) */
    public static final String OPTION_PRESERVE_XML = "preserveXml";

    /** Option identifier. @see org.apache.commons.cli.CommandLine#hasOption(String) @see org.apache.commons.cli.CommandLine#getOptionValue(String) */
    public static final String OPTION_REPORT_TITLE = "reportTitle";

    /** Option identifier. @see org.apache.commons.cli.CommandLine#hasOption(String) @see org.apache.commons.cli.CommandLine#getOptionValue(String) */
    public static final String OPTION_LOGLEVEL = "logLevel";

    /** Option identifier. @see org.apache.commons.cli.CommandLine#hasOption(String) @see org.apache.commons.cli.CommandLine#getOptionValue(String) */
    public static final String OPTION_MAXRECS = "maxRecs";

    /** Option identifier. @see org.apache.commons.cli.CommandLine#hasOption(String) @see org.apache.commons.cli.CommandLine#getOptionValue(String) */
    public static final String OPTION_DATEFORMAT = "dateFormat";

    /** Option identifier. @see org.apache.commons.cli.CommandLine#hasOption(String) @see org.apache.commons.cli.CommandLine#getOptionValue(String) */
    public static final String OPTION_STARTDATE = "startDate";

    /** Option identifier. @see org.apache.commons.cli.CommandLine#hasOption(String) @see org.apache.commons.cli.CommandLine#getOptionValue(String) */
    public static final String OPTION_ENDDATE = "endDate";

    /**
     * These type strings are used to construct readable option descriptions
     * appropriate for the value types. @see org.apache.commons.cli.OptionBuilder#create(String)
     */
    public static final String TYPE_STRING = "string";

    /** Option descriptions. @see org.apache.commons.cli.OptionBuilder#create(String) */
    public static final String TYPE_ADAPTERID = "adapterId";

    /** Option descriptions. @see org.apache.commons.cli.OptionBuilder#create(String) */
    public static final String TYPE_FILEPATH = "filePath";

    /** Option descriptions. @see org.apache.commons.cli.OptionBuilder#create(String) */
    public static final String TYPE_LOGLEVEL = "logLevel";

    /** Option descriptions. @see org.apache.commons.cli.OptionBuilder#create(String) */
    public static final String TYPE_DECIMAL_INTEGER = "decimalInteger";

    /** Option descriptions. @see org.apache.commons.cli.OptionBuilder#create(String) */
    public static final String TYPE_DATETIME = "dateTime";

    /** Option descriptions. @see org.apache.commons.cli.OptionBuilder#create(String) */
    public static final String TYPE_DATETIMEFORMAT = "dateTimeFormat";

    /** Message formats for argument errors. */
    private static final String SYNTAX_ERROR_S = "syntax error: %s (use 'help' option for help)";
    private static final String MISSING_ARGUMENT_S = "missing argument(%s)";

    /**
     * Constructs a new instance from its configuration values.
     *
     * @param inEciAdapterId The identifier of the ECI adapter being dumped to
     *                       a database report.
     * @param inOutputPath The path used to output the HTML report.
     * @param inTitle The report title.
     * @param inDateRangeFromParams The time range of records to extract.
     * @param inMaxRecs The non-negative maximum number of records to select
     *                  per table in the ECI-configured database.
     * @param inPreserveXmlPath The XML preservation path.
     * @param inLogLevel The output log level.
     */
    public StandardEciDatabaseDumpUtil(@NotNull final String inEciAdapterId
                                     , @NotNull final String inOutputPath
                                     , @NotNull final String inTitle
                                     , @NotNull final LongDateRange inDateRangeFromParams
                                     , @NotNull final Long inMaxRecs
                                     , @NotNull final String inPreserveXmlPath
                                     , @NotNull final Level inLogLevel) {
        this._eciAdapterId        = inEciAdapterId;
        this._outputPath          = inOutputPath;
        this._title               = inTitle;
        this._dateRangeFromParams = inDateRangeFromParams;
        // Zero is accepted here and only negative limits are rejected. Unboxing a null inMaxRecs
        // would throw a NullPointerException at this comparison.
        if (inMaxRecs < 0) {
            throw new IllegalArgumentException(String.format(
                                        "Max records cannot be negative: %d", inMaxRecs));
        }
        this._maxRecs             = inMaxRecs;
        this._preserveXmlPath     = inPreserveXmlPath;
        this._logLevel            = inLogLevel;
    }

    /**
     * Generates the database report described by the command-line arguments.
     *
     * @param inArguments Arguments passed by the caller on the command line.
     * @throws IllegalArgumentException Thrown if there is any failure during
     *         configuration processing, which typically involves attempted
     *         parsing. The exception's message is suitable for printing to
     *         standard output.
     */
    @Deprecated
    public static void main(@NotNull final String[] inArguments) throws IllegalArgumentException, IOException {
        // Detached mode is switched on before the arguments are parsed, so every failure raised
        // later in this run is created in that mode.
        EciFailure.setDetachedMode(true);

        final StandardEciDatabaseDumpUtilParameters parameters
                = new StandardEciDatabaseDumpUtilParameters(inArguments);

        final StandardEciDumpBuilder dumperBuilder = new StandardEciDumpBuilder();

        final Long maxRecsFromParams = parameters.getMaxRecs();
        final Long maxRecs;
        if (maxRecsFromParams != null) {
            maxRecs = maxRecsFromParams;
        } else {
            LogUtils.forceLogAtInfo(LOGGER, String.format("defaulting(%s) to(%s)", OPTION_MAXRECS, DATABASEREPORT_MAXRECORDS_PERTABLE_DEFAULT));
            maxRecs = DATABASEREPORT_MAXRECORDS_PERTABLE_DEFAULT;
        }
        dumperBuilder.setMaxRecs(maxRecs);

        final String preserveXmlPath = parameters.getPreserveXmlPath();
        if (preserveXmlPath != null) {
            dumperBuilder.setPreserveXmlPath(preserveXmlPath);
        }

        final String outputPath = parameters.getOutputPath();
        // The check throws IllegalArgumentException with the message "missing argument(output)".
        // The assert that follows only documents non-nullness for static analysis.
        Preconditions.checkArgument(outputPath != null, MISSING_ARGUMENT_S, OPTION_OUTPUT);
        assert outputPath != null;
        dumperBuilder.setOutputPath(outputPath);

        final String eciAdapterId = parameters.getEciAdapterId();
        Preconditions.checkArgument(eciAdapterId != null, MISSING_ARGUMENT_S, OPTION_ADAPTERID);
        assert eciAdapterId != null;
        dumperBuilder.setEciAdapterId(eciAdapterId);

        final String title = parameters.getTitle();
        // Without a title argument the report gets the default title built from the adapter id.
        dumperBuilder.setTitle(title != null ? title : String.format(DEFAULT_TITLE_S_ADAPTERID, eciAdapterId));

        /* Determine if we're changing the logging level. */
        final Level logLevel = parameters.getLogLevel();
        if (logLevel != null) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("setting logLevel(%s)", logLevel));
            // Only this class's logger changes level. The level is also passed to the builder for
            // the report run.
            LOGGER.setLevel(logLevel);
            dumperBuilder.setLogLevel(logLevel);
        }

        LongDateRange dateRangeFromParams = parameters.getDateRange();
        assert dateRangeFromParams != null;
        dumperBuilder.setDateRangeFromParams(dateRangeFromParams);

        final String connectionOverride = parameters.getConnectionOverride();
        if (connectionOverride != null) {
            // This receives the id "override" together with the full six-part string whenever the
            // adapterId argument was recognized as a connection override. It must run before the
            // report is built so that the adapter lookup by that id can find the override.
            EciConfigurationHelper.setUpOverride(eciAdapterId, connectionOverride);
        }

        final String subject = String.format("standard ECI(%s) database report", eciAdapterId);
        LogUtils.forceLogAtInfo(LOGGER, String.format("generating(%s) to(%s)...", subject, outputPath));
        try {
            // The HTML file is created, or truncated, before any database work starts. A failure
            // during generation can therefore leave an empty or partial file at the output path.
            try (final OutputStream htmlOutputStream = new FileOutputStream(outputPath)){
                dumperBuilder.build().generateReport(htmlOutputStream);
            }
        } finally {
            // The teardown runs in finally, so override state is cleared even when report
            // generation throws. It also runs when no override was set up.
            EciConfigurationHelper.tearDownOverride();
        }
        LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s) to(%s)", subject, outputPath));
    }

    /**
     * Gets the database dumper configuration, loading the adapter type's
     * configuration script with the date range.
     *
     * @param inJdbcEciAdapter The non-<code>null</code> JDBC-based ECI adapter.
     * @param inDateRange The non-<code>null</code> date range (possibly
     *                    open-ended) to use to limit the data dumped.
     * @param inMaxRecsPerTable The (possibly <code>null</code>) maximum number of
     *                          records per table to extract.
     *
     * @return A non-<code>null</code> database dumper configuration.
     */
    @NotNull
    public static IDatabaseDumperConfiguration getDatabaseDumperConfiguration(@NotNull final JdbcEciAdapter inJdbcEciAdapter
                                                                            , @NotNull final LongDateRange inDateRange
                                                                            , @Nullable final Long inMaxRecsPerTable) {
        /*
         * Create the configuration and set the data source function.
         */
        final StandardDatabaseDumperConfiguration databaseDumperConfiguration = new StandardDatabaseDumperConfiguration();

        // The data source is looked up from the adapter each time the function is applied, not
        // once when the configuration is built.
        databaseDumperConfiguration.setDataSourceFn(new Function<Void, DataSource>() {
            @Override
            public DataSource apply(@Nullable final Void inVoid) {
                return inJdbcEciAdapter.getJdbcEciDataSourceWrapper().getDataSource();
            }
        });

        /* Set the max records per tables unconditionally. */
        databaseDumperConfiguration.setMaxRecordsForAllTables(inMaxRecsPerTable);

        /*
         * The adapter has a type we can use to invoke the expected
         * configuration script we expect to find. Type "teams" is really
         * "autodb" when it comes to this. Without a type no script is run.
         */
        final String adapterType = inJdbcEciAdapter.getProperty("type");
        // A missing type is only logged. The configuration is still returned with just the data
        // source and the record limit set.
        if (adapterType == null) {
            LOGGER.warn(String.format("no adapter type found for(%s); no database dumper post-configuration will be done", inJdbcEciAdapter));
        } else {
            // Adapters of type "teams" load the "autodb" script. For example, type "teams"
            // resolves to /eci/db/autodb/DatabaseDumperConfigurationLoader.groovy, while any other
            // type T resolves to /eci/db/T/DatabaseDumperConfigurationLoader.groovy.
            final String dumperType = "teams".equals(adapterType)
                                        ? "autodb"
                                        : adapterType;

            final String pathName = String.format("/eci/db/%s/DatabaseDumperConfigurationLoader.groovy", dumperType);

            LogUtils.forceLogAtInfo(LOGGER, String.format("invoking(%s) with dateRange(%s) to load database dumper configuration for(%s)", pathName, inDateRange, inJdbcEciAdapter));

            try {
                databaseDumperConfiguration.loadConfigurationUsingScript("groovy", inJdbcEciAdapter.getAdapterId(), pathName, inDateRange);
            } catch (final ScriptException scriptException) {
                // A script failure is rethrown as an EciFailure with the ScriptException as its
                // cause. The partially loaded configuration is discarded.
                throw EciFailure.createFailure(ExceptionUtils.getCaughtThrowableMessage(scriptException, "re-throwing"), scriptException);
            }

            LogUtils.forceLogAtInfo(LOGGER, String.format("loaded database dumper configuration(%s)", databaseDumperConfiguration));
        }

        return databaseDumperConfiguration;
    }

    /**
     * Does all the work of generating the XML and HTML documents using the
     * captured parameters.
     *
     * @param inHtmlOutputStream Where to direct HTML output.
     * @throws IOException Thrown if there is any failure during execution.
     */
    public void generateReport(@NotNull final OutputStream inHtmlOutputStream) throws IOException {
        // The Guava ImmutableMap builder rejects null values with a NullPointerException. The
        // adapter id, date range, max records and title must all be non-null here, including a
        // title that was never given. The preserve-XML path is not put into these options.
        final Map<String, Object> options
                = new ImmutableMap.Builder<String, Object>()
                        .put(APIOPTION_ECI_ADAPTER_ID           , _eciAdapterId)
                        .put(APIOPTION_DATE_RANGE               , _dateRangeFromParams)
                        .put(APIOPTION_MAX_RECS_PER_TABLE       , _maxRecs)
                        .put(APIOPTION_CUSTOM_REPORT_TITLE      , _title)
                        .build();

        /*
         * XML generation goes to an in-memory array, from which the HTML is
         * generated afterwards.
         */
        final ByteArrayOutputStream xmlByteArrayOutputStream = new ByteArrayOutputStream();
        // The whole XML dump is buffered in memory before any HTML is written. Memory use grows
        // with the number of tables times the per-table record limit.
        generateXmlReport(options, xmlByteArrayOutputStream);
        final byte[] xmlByteArray = xmlByteArrayOutputStream.toByteArray();

        /*
         * If there's an XML preservation path, preserve the XML array
         * to the specified file as a means of helping debugging.
         */
        if (_preserveXmlPath != null) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("preserving XML as(%s)", _preserveXmlPath));
            // The XML is written, overwriting any existing file, before the XSLT step runs. It is
            // therefore kept even when HTML generation fails afterwards.
            try (final FileOutputStream fileOutputStream = new FileOutputStream(Paths.get(_preserveXmlPath).toFile())) {
                fileOutputStream.write(xmlByteArray);
            }
        }

        // This is a fresh stream over the same bytes that were just preserved, so the HTML is
        // generated from exactly the XML that was saved.
        final InputStream xmlByteArrayInputStream = new ByteArrayInputStream(xmlByteArray);
        /* Now we can use the (potentially preserved) XML to generate HTML. */
        generateHtmlReport(options, xmlByteArrayInputStream, inHtmlOutputStream);
    }

    /**
     * Generates the HTML report using the specified (and likely extracted) XML
     * input stream and places the HTML into the specified output stream. This
     * method doesn't close the output stream.
     *
     * @param inApiOptions The (possibly <code>null</code>) method options used to configure HTML report generation.
     * @param inXmlInputStream The non-<code>null</code> XML input stream.
     * @param inOutHtmlOutputStream The non-<code>null</code> HTML output stream, which will have XML XSLT'ed into it.
     * @throws IOException Thrown if there is any failure during XSLT.
     */
    public void generateHtmlReport(@Nullable final Map<String, Object> inApiOptions
                                 , @NotNull final InputStream inXmlInputStream
                                 , @NotNull final OutputStream inOutHtmlOutputStream) throws IOException {
        // Only the stylesheet stream is closed here. The HTML output stream belongs to the caller
        // and stays open.
        try (final InputStream inStylesheetInputStream = ArgoUtils.getFileInputStream(TESTDATA_ECI_JDBC_DATABASE_REPORT_HTML_XSL)) {
            XsltTransformerUtil.generateReport(
                                     inStylesheetInputStream
                                   , inOutHtmlOutputStream
                                   , inXmlInputStream
                                   , getReportProperties(inApiOptions));
        }
    }

    /**
     * Creates an XML document from the database dumper using the specified method options and dumps it into the specified output stream.
     *
     * @param inApiOptions The method options that specify how the dumper should work.
     * @param inXmlOutputStream Where to place the XML document.
     */
    public void generateXmlReport(@NotNull final Map<String, Object> inApiOptions
                                , @NotNull final OutputStream inXmlOutputStream) {
        // The adapter must be a JdbcEciAdapter, because it is fetched by that class under this
        // instance's adapter id.
        final JdbcEciAdapter jdbcEciAdapter
                = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(JdbcEciAdapter.class, _eciAdapterId);

        // The configuration, including its Groovy script, is rebuilt and rerun on every call;
        // nothing is cached between reports.
        final DatabaseDumperHelper databaseDumperHelper
                = new DatabaseDumperHelper(getDatabaseDumperConfiguration(jdbcEciAdapter, _dateRangeFromParams, _maxRecs));

        LogUtils.forceLogAtInfo(LOGGER, String.format("generating XML document using options(%s)...", inApiOptions));
        try {
            /* Dump all tables to the XML document. */
            databaseDumperHelper.renderTableContentsToXmlDocument(inApiOptions
                                                        , inXmlOutputStream
                                                        , databaseDumperHelper.getTableNames());
        } catch (final XMLStreamException | SQLException unhandledException) {
            // Both checked exception types are wrapped into an EciFailure, so callers of this
            // method see no checked exceptions.
            throw EciFailure.wrap(unhandledException);
        }
    }

    /**
     * The command parameters.
     */
    private static final class StandardEciDatabaseDumpUtilParameters {
        /** <p>Format checking failure message prefix the provides a more readable reason for the failure. The string is a format string with a single <code>%s</code> substitution point for the parameter name.</p>. */
        private static final String CAN_T_PARSE_S = "can't parse(%s)";

        /** <p>Format checking failure message prefix the provides a more readable reason for the failure. The string is a format string with a single <code>%s</code> substitution point for the parameter name and another for the parameter value.</p>. */
        private static final String CANT_PARSE_S_VALUE_S = "can't parse(%s) value(%s)";

        /** <p>The default timestamp format, which is YYMMDDHHMMSS.</p> */
        private static final String DEFAULT_TIMESTAMP_FORMAT = "yyMMddHHmmss";

        /**
         * The (possibly <code>null</code>) connection override, which is only
         * used if the ECI identifier is "override".
         */
        private String _connectionOverride;

        /** The date range of the records to extract. */
        private LongDateRange _dateRange;

        /** The ECI adapter ID. */
        private String _eciAdapterId;

        /** The output path name. */
        private String _outputPath;

        /** The path name to save the XML. */
        private String _preserveXmlPath;

        /** The optional report title. */
        private String _title;

        /** The log level, which may be unspecified/<code>null</code>. */
        private Level _logLevel;

        /** The maximum number of records to extract per table. */
        private Long _maxRecs;

        /** <p>When <code>true</code> then all validation passed and the report can be generated using the captured parameter values.</p> */
        private boolean _readyToRun;

        /**
         *
         * @param inArguments The parameters to this specific use case.
         */
        StandardEciDatabaseDumpUtilParameters(@NotNull final String... inArguments) {
            final Options commandOptions = getOptions();

            /*
             * Use a simple parse to grab the option block and populate node
             * fields with the configured values.
             */
            final CommandLine commandLine;
            try {
                // A commons-cli ParseException becomes an IllegalArgumentException whose message
                // ends by pointing the user at the help option, and the original exception is kept
                // as the cause.
                commandLine = new GnuParser().parse(commandOptions, inArguments);
            } catch (final ParseException parseException) {
                throw new IllegalArgumentException(String.format(SYNTAX_ERROR_S, parseException.getMessage()), parseException);
            }

            /* The help option prints the syntax diagram. */
            if (commandLine.hasOption(OPTION_HELP)) {
                // Printing the help does not stop parsing. The required adapter id and output path
                // are still enforced afterwards.
                new HelpFormatter().printHelp(getClass().getSimpleName(), commandOptions);
            }

            /*
             * Capture the values as text: They types can be converted to a
             * more sophisticated type if that's easier to manage overall.
             */
            final String adapterIdFromOption = commandLine.getOptionValue(OPTION_ADAPTERID);
            final String outputPathFromOption = commandLine.getOptionValue(OPTION_OUTPUT);
            final String preserveXmlPath = commandLine.getOptionValue(OPTION_PRESERVE_XML);
            final String reportTitleFromOption = commandLine.getOptionValue(OPTION_REPORT_TITLE);

            /* My default is to never return null on this. */
            final String maxRecsString = commandLine.getOptionValue(OPTION_MAXRECS);
            final Long maxRecs = maxRecsString == null ? 50L : Long.valueOf(maxRecsString);

            /* The log level stays null when unspecified. */
            final Level logLevel;
            final String logLevelString = commandLine.getOptionValue(OPTION_LOGLEVEL);
            if (logLevelString == null) {
                logLevel = null;
            } else {
                // Passing null as the default makes an unrecognized level name come back as null,
                // so a bad name is rejected below instead of silently falling back to a default
                // level.
                final Level level = Level.toLevel(logLevelString, null);
                if (level == null) {
                    throw new IllegalArgumentException(String.format(CANT_PARSE_S_VALUE_S, OPTION_LOGLEVEL, logLevelString));
                }

                logLevel = level;
            }

            final String dateFormatStringFromOption = commandLine.getOptionValue(OPTION_DATEFORMAT);
            final String startDateString = commandLine.getOptionValue(OPTION_STARTDATE);
            final String endDateString = commandLine.getOptionValue(OPTION_ENDDATE);

            final Iterator<String> argIterator = commandLine.getArgList().iterator();
            // The order of these three calls defines the positional argument order: adapter id,
            // then output path, then title. Reordering them changes which bare token lands in
            // which field.
            final String adapterId = getNextToken(adapterIdFromOption, argIterator, OPTION_ADAPTERID, true);
            final String outputPath = getNextToken(outputPathFromOption, argIterator, OPTION_OUTPUT, true);
            final String reportTitle = getNextToken(reportTitleFromOption, argIterator, OPTION_REPORT_TITLE, false);

            // The date format applies to both bounds. Each bound is null when its option is
            // omitted, and the two are parsed independently.
            final Long startDateMillis = getTimestampMillis(dateFormatStringFromOption, startDateString, OPTION_STARTDATE);
            final Long endDateMillis = getTimestampMillis(dateFormatStringFromOption, endDateString, OPTION_ENDDATE);

            /*
             * An adapterId made of six '/'-separated parts is a connection
             * override.
             */
            assert adapterId != null;
            // The override test counts the parts that String.split returns, and split drops
            // trailing empty strings. So "a/b/c/d/e/f" gives 6 parts and counts as an override,
            // but "a/b/c/d/e/" gives only 5 and is used as a plain adapter id. A leading '/' is
            // kept as an empty first part, so "/b/c/d/e/f" still gives 6.
            final String[] overrideParts = adapterId.split("/");
            if (overrideParts.length == 6) {
                /* Yes, this must be a connection override. */
                this._connectionOverride = adapterId;
                // The full six-part string is kept as the connection override and the adapter id
                // becomes the literal "override". Everything downstream, including the adapter
                // lookup and the report title default, therefore sees "override" rather than the
                // text that was typed.
                this._eciAdapterId = "override";
            } else {
                this._connectionOverride = null;
                this._eciAdapterId = adapterId;
            }

            // Either bound may be null here, when the matching date option was absent.
            this._dateRange = new LongDateRange(startDateMillis, endDateMillis);
            this._outputPath = outputPath;
            this._preserveXmlPath = preserveXmlPath;
            this._title = reportTitle;
            this._logLevel = logLevel;
            this._maxRecs = maxRecs;
        }

        /**
         * This utility can be used as a command-line tool.
         *
         * @return The options used to fire the command.
         */
        @NotNull
        public Options getOptions() {
            // OptionBuilder keeps its settings in static state until create() consumes and resets
            // them. Each block of with/has calls must be followed directly by its own create(),
            // and building options from two threads at once can mix up their settings.
            final Options commandOptions = new Options();

            /* -help */
            OptionBuilder.withDescription("prints a syntax diagram");
            commandOptions.addOption(OptionBuilder.create(OPTION_HELP));

            /* -adapterId */
            OptionBuilder.withArgName(TYPE_ADAPTERID);
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("sets the instance identifier of the database-backed ECI adapter");
            commandOptions.addOption(OptionBuilder.create(OPTION_ADAPTERID));

            /* -output */
            OptionBuilder.withArgName(TYPE_FILEPATH);
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("sets the file path for the output");
            commandOptions.addOption(OptionBuilder.create(OPTION_OUTPUT));

            /* -preserveXml */
            OptionBuilder.withArgName(TYPE_FILEPATH);
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("preserves the (intermediate) XML report document at the specified file path");
            commandOptions.addOption(OptionBuilder.create(OPTION_PRESERVE_XML));

            /* -reportTitle */
            OptionBuilder.withArgName(TYPE_STRING);
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("sets the report title");
            commandOptions.addOption(OptionBuilder.create(OPTION_REPORT_TITLE));

            /* -maxRecs */
            OptionBuilder.withArgName(TYPE_DECIMAL_INTEGER);
            OptionBuilder.hasArg();
            OptionBuilder.withType(Number.class);
            OptionBuilder.withDescription("sets the maximum number of records to dump per table (or database object)");
            commandOptions.addOption(OptionBuilder.create(OPTION_MAXRECS));

            /* -logLevel */
            OptionBuilder.withArgName(TYPE_LOGLEVEL);
            OptionBuilder.hasArg();
            OptionBuilder.withType(Level.class);
            OptionBuilder.withDescription("sets the logging level: ALL, DEBUG, INFO, WARN, ERROR, FATAL, OFF, TRACE");
            commandOptions.addOption(OptionBuilder.create(OPTION_LOGLEVEL));

            /* -dateFormat */
            OptionBuilder.withArgName(TYPE_DATETIMEFORMAT);
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("sets the format used to construct and parse date/time representations");
            commandOptions.addOption(OptionBuilder.create(OPTION_DATEFORMAT));

            /* -startDate */
            OptionBuilder.withArgName(TYPE_DATETIME);
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("sets the date/time of the oldest record to consider");
            commandOptions.addOption(OptionBuilder.create(OPTION_STARTDATE));

            /* -endDate */
            OptionBuilder.withArgName(TYPE_DATETIME);
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("sets the date/time of the youngest record to consider");
            commandOptions.addOption(OptionBuilder.create(OPTION_ENDDATE));

            return commandOptions;
        }

        /**
         * Gets the (possibly <code>null</code>) connection override.
         *
         * @return A possibly <code>null</code> value identifying the connection override.
         */
        @Nullable
        public String getConnectionOverride() {
            return _connectionOverride;
        }

        /**
         * Gets the date range of records to extract.
         *
         * @return The date range.
         */
        @Nullable
        public LongDateRange getDateRange() {
            return _dateRange;
        }

        /**
         * Gets the ECI adapter identifier (ID).
         *
         * @return The name of the ECI adapter to extract.
         */
        @Nullable
        public String getEciAdapterId() {
            return _eciAdapterId;
        }

        /**
         * Gets the output path, which is used to populate field <code>_outputPath</code>.
         *
         * @return The text that specifies where to write output.
         */
        @Nullable
        public String getOutputPath() {
            return _outputPath;
        }

        /**
         * Gets the preserve XML path, which specifies a file to use for capturing the XML document in an on-disk file.
         *
         * @return Possibly <code>null</code> text that specifies a file in which to store the XML document.
         */
        @Nullable
        public String getPreserveXmlPath() {
            return _preserveXmlPath;
        }

        /**
         * Gets the optional report title.
         *
         * @return The (possibly <code>null</code>) report title.
         */
        @Nullable
        public String getTitle() {
            return _title;
        }

        /**
         * Gets the (possibly <code>null</code>) log level.
         *
         * @return A possibly <code>null</code> value identifying the log level to use.
         */
        @Nullable
        public Level getLogLevel() {
            return _logLevel;
        }

        /**
         * Gets the (possibly <code>null</code>) maximum records per table to extract.
         *
         * @return A possibly <code>null</code> number of records to extract from each table.
         */
        @Nullable
        public Long getMaxRecs() {
            return _maxRecs;
        }

        /** @return <code>true</code> if all validation passes and it's <code>OK</code> to execute processing logic using the captured parameters. */
        public boolean isReadyToRun() {
            return _readyToRun;
        }

        /**
         * Converts a raw timestamp T to a long value as a convenience considering the context of the exception being thrown, which names the specific parameter being converted.
         *
         *
         * @param inDateFormatStringFromOption The string of the format used to parse dates.
         * @param inTimestampString The (possibly <code>null</code>) string, which presumably holds a serialized form of a timestamp.
         * @param inTimestampName The canonical name of the timestamp, which will appear in error messages.
         * @return The number of milliseconds representing the timestamp, or <code>null</code> when no timestamp string is given.
         * @throws IllegalArgumentException Thrown when there is any exception that occurs and that prevents parsing.
         */
        @Nullable
        private static Long getTimestampMillis(@Nullable final String inDateFormatStringFromOption, @Nullable final String inTimestampString, @NotNull final String inTimestampName) throws IllegalArgumentException {
            if (inTimestampString == null) {
                return null;
            }

            final String timestampFormatString;

            if (inDateFormatStringFromOption != null) {
                timestampFormatString = inDateFormatStringFromOption;
            } else {
                timestampFormatString = StandardEciDatabaseDumpUtilParameters.DEFAULT_TIMESTAMP_FORMAT;
            }

            // SimpleDateFormat is lenient by default and uses the JVM default time zone.
            // Out-of-range fields roll over instead of failing, and the same text can give
            // different millis on hosts in different zones. The default format expects twelve
            // digits: two each for year, month, day, hour, minute and second.
            final DateFormat dateFormat = new SimpleDateFormat(timestampFormatString);

            final long timestampMillis;
            try {
                // parse(String) reads from the start of the text and ignores anything after a
                // successful match, so trailing characters do not cause a failure.
                timestampMillis = dateFormat.parse(inTimestampString).getTime();
            } catch (final java.text.ParseException parseException) {
                ExceptionUtils.traceIgnoredException(LOGGER, parseException);
                // The cause is traced and then still rethrown, so an unparseable date always
                // aborts parameter construction.
                throw new IllegalArgumentException(String.format("unable to parse timestamp(%s) value(%s) with format(%s)", inTimestampName, inTimestampString, timestampFormatString), parseException);
            }

            return timestampMillis;
        }

        /**
         * Gets the next token into <code>inCurrentValue</code>, when possible. Some values can be specified as options or as normal command tokens.This scheme lets users put leading normal command token values as-is or using appropriate option specifications.
         *
         * @param inCurrentValue The (possibly <code>null</code>) current value.
         * @param inStringIterator The iterator used to obtain the next value, which will be returned when <code>inCurrentValue</code> is <code>null</code>.
         * @param inDescription The non-<code>null</code> description, which is used when the same value is set multiple times.
         * @param inIsRequired Whether the result must be non-<code>null</code>, i.e., pass <code>true</code> if and only if the field MUST be populated.
         * @return The <code>inCurrentValue</code> value when it's non-<code>null</code> (because it must have been set); otherwise, the next token from the string iterator or <code>null</code> when all tokens have been consumed.
         * @throws java.lang.IllegalArgumentException Thrown when the same value has been specified twice or when the value is missing and <code>inIsRequired</code> is <code>true</code>.
         */
        @Nullable
        private static String getNextToken(@Nullable final String inCurrentValue, @NotNull final Iterator<String> inStringIterator, @NotNull final String inDescription, final boolean inIsRequired) {
            final boolean iteratorHasValue = inStringIterator.hasNext();
            // Positional tokens fill the adapter id, output and title in that order. When a field
            // already has an option value and any positional token is still unread, the call is
            // rejected as "specified twice", even if that token was meant for a later field.
            if (iteratorHasValue && (inCurrentValue != null)) {
                throw new IllegalArgumentException(String.format("value(%s) was specified twice", inDescription));
            }

            if (inCurrentValue != null) {
                return inCurrentValue;
            }

            /* No option value, so take the value from the next token, if any. */
            final String returnValue;
            if (iteratorHasValue) {
                returnValue = inStringIterator.next();
            } else {
                returnValue = null;
            }

            // This throws IllegalArgumentException only when the field is required and neither an
            // option value nor a positional token supplied it.
            Preconditions.checkArgument(!inIsRequired || returnValue != null, "missing value(%s)", inDescription);

            return returnValue;
        }
    }

    /**
     * Gets the report properties for use as XSL parameters. The <code>DATABASEREPORT_PARAMETER_TITLE</code> property is the custom report title or a title built from the ECI adapter identifier. The <code>DATABASEREPORT_PARAMETER_SUBTITLE</code> property is populated with the adapter's database user and URI.
     *
     * @param inApiOptions the API call options.
     * @return a non-<code>null</code> property object.
     */
    @NotNull
    private static Properties getReportProperties(@Nullable final Map<String, Object> inApiOptions) {
        final Properties properties = new Properties();

        final String eciAdapterId = getOptionValue(String.class, inApiOptions, APIOPTION_ECI_ADAPTER_ID);
        // The adapter id is mandatory in the options. An absent key, or a null or missing map,
        // fails here with IllegalArgumentException.
        Preconditions.checkArgument(eciAdapterId != null, "missing value for(%s)", APIOPTION_ECI_ADAPTER_ID);
        assert eciAdapterId != null; // required above

        final String customReportTitle = getOptionValue(String.class, inApiOptions, APIOPTION_CUSTOM_REPORT_TITLE);
        properties.setProperty(DATABASEREPORT_PARAMETER_TITLE, getReportTitle(customReportTitle, eciAdapterId));

        // Adapter properties are read by the given id. For a connection override that id is
        // "override".
        final PropertyGettable<String> adapterPropertyGetter = EciConfigurationHelper.getEciConfiguration().adapterProperties(eciAdapterId);
        final String dbUser = adapterPropertyGetter.getProperty("DBUSERNAME");
        final String dbUri = adapterPropertyGetter.getProperty("DBURI");
        // The subtitle has the form "user@uri". A missing adapter property is formatted as the
        // text "null" on that side of the '@'.
        properties.setProperty(DATABASEREPORT_PARAMETER_SUBTITLE, String.format("%s@%s", dbUser, dbUri));
        LogUtils.forceLogAtInfo(LOGGER, String.format("generating ECI(%s) HTML database report using(%s)...", eciAdapterId, TESTDATA_ECI_JDBC_DATABASE_REPORT_HTML_XSL));

        return properties;
    }

    /**
     * Gets value of type inApiValueClass and casts via unsafe typecast when valid. It's unsafe because the conversion is a formality.
     *
     * @param <T> The type of value expected and returned converted to this type.
     * @param inApiValueClass The class whose instance is expected and required. The name is long to avoid confusion with <code>Class</code>.
     * @param inApiOptions The options from which the identified option is retrieved. A <code>null</code> value is valid and just returns <code>null</code> too.
     * @param inApiOptionWord The word identifying the option.
     * @return A <code>null</code> value if there's no options, or no value, or a non-<code>null</code> value of the specified type.
     */
    @Nullable
    private static <T> T getOptionValue(@NotNull final Class<T> inApiValueClass, @Nullable final Map<String, Object> inApiOptions, @NotNull final String inApiOptionWord) {
        if (inApiOptions == null) {
            return null;
        }

        final Object apiOptionValueObject = inApiOptions.get(inApiOptionWord);
        if (apiOptionValueObject == null) {
            return null;
        }

        // A value of the wrong type throws instead of being treated as absent. Only a missing map
        // or a missing key yields null.
        if (!inApiValueClass.isInstance(apiOptionValueObject)) {
            throw new IllegalArgumentException(String.format("apiOption(%s) value(%s) can't be converted to(%s)", inApiOptionWord, apiOptionValueObject, inApiValueClass));
        }

        // This cast cannot fail after the isInstance check above.
        @SuppressWarnings("unchecked")
        final T value = (T) apiOptionValueObject;
        return value;
    }

    /**
     * Create a reasonable report title from the the ECI adapter identifier. The result never be <code>null</code>.
     *
     * @param inCustomReportTitle The (possibly <code>null</code>) report title
     *                            supplied via an option parameter.
     * @param inEciAdapterId The non-<code>null</code> ECI adapter identifier.
     *
     * @return A non-<code>null</code> report title suitable for the report.
     */
    @NotNull
    private static String getReportTitle(@Nullable final String inCustomReportTitle, @NotNull final String inEciAdapterId) {
        // Any non-null custom title is used as-is, including an empty string.
        if (inCustomReportTitle != null) {
            return inCustomReportTitle;
        }

        // With no custom title, adapter id "X" gives the title "X Database Report".
        return String.format(DEFAULT_TITLE_S_ADAPTERID, inEciAdapterId);
    }
}
