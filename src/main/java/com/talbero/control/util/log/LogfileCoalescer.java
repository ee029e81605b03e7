/*
 * Turns command-line options into settings, gathers input log paths through a PathCollector,
 * removes known non-input files from them, and hands everything to
 * LogfileCoalescerCommandProcessor to do the merge. main calls initializeFromCliArgs, which parses
 * twice: first for help only, then strictly for all options. The parsed values go through the
 * setters into the instance fields. coalesce then reads those fields to pick the output path and
 * build the parameter object. The timestamp format and the path collector must be set before
 * coalesce, and the format must be set before any date string is parsed.
 */
package com.talbero.control.util.log;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.io.FileGlobResolver;
import com.talbero.control.util.io.PathCollector;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Coalesces time-based entry content from multiple input logfiles (which may not individually be properly time sorted ...
 * e.g. logging files from a multi-threaded process) into a (single) time coherent output file.
 */
public class LogfileCoalescer {
    /**
     * Option names for commons-cli; the TYPE_ constants below serve only as argument display names
     * in the generated help text.
     */
    public static final String OPTION_HELP = "help";
    public static final String OPTION_BASE = "base";
    public static final String OPTION_OUTPUT = "output";
    public static final String OPTION_FILES = "files";
    public static final String OPTION_FILEMANIFEST = "filemanifest";
    public static final String OPTION_LOGLEVEL = "loglevel";
    public static final String OPTION_MAXOUTPUTSIZE = "maxoutputsize";
    public static final String OPTION_DATEFORMAT = "dateformat";
    public static final String OPTION_STARTDATE = "startdate";
    public static final String OPTION_ENDDATE = "enddate";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_FILEPATH = "filepath";
    public static final String TYPE_GLOB = "glob";
    public static final String TYPE_TIMESTAMP = "timestamp";
    public static final String TYPE_LOGLEVEL = "loglevel";
    public static final String TYPE_MEGABYTES = "megabytes";

    /**
     * Returns quietly when initialization reports a help request; an IllegalArgumentException from
     * bad arguments propagates out of main uncaught.
     */
    public static void main(@NotNull String[] inArgs) throws IOException {
        // Falls back to log4j's basic console setup only when the root logger has no appenders, so
        // an external log4j configuration is left alone.
        if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            LogUtils.forceLogAtInfo(LOGGER, "using default log4j configuration");
        }
        // Forces TRACE for the glob resolver's logger no matter what -loglevel says, since
        // setLogLevel changes only this class's LOGGER.
        Logger.getLogger(FileGlobResolver.class).setLevel(Level.TRACE);

        final LogfileCoalescer logFileCoalescer = new LogfileCoalescer();
        if (!logFileCoalescer.initializeFromCliArgs(inArgs)) {
            return;
        }

        logFileCoalescer.coalesce();
    }

    /**
     * A null name leaves the level unchanged; a name log4j cannot map throws
     * IllegalArgumentException instead of silently falling back to a default level.
     */
    public static void setLogLevel(@Nullable final String inLogLevel) {
        LOGGER.debug(String.format("logLevel(%s)", inLogLevel));
        if (inLogLevel != null) {
            // pass null as the default so an unrecognized level name can be detected
            final Level newLevel = Level.toLevel(inLogLevel, null);
            if (newLevel == null) {
                throw new IllegalArgumentException(String.format(UNRECOGNIZED_LOGLEVEL_S, inLogLevel));
            }
            LOGGER.setLevel(newLevel);
            LOGGER.info(String.format("log level set to: %s", LOGGER.getLevel()));
        }
    }

    /**
     * Initialize the instance from cli options.
     *
     * @param inArgs commandline options.
     *
     * @return indication of whether to continue - false may indicate 'help request' or error.
     *
     * @throws IllegalArgumentException if invalid or insufficient commandline arguments are provided.
     */
    @SuppressWarnings( {"AccessStaticViaInstance"})
    public final boolean initializeFromCliArgs(@NotNull String... inArgs) throws IllegalArgumentException {
        // build Options, and parse for (only) the simple 'help' option.  This can be recognized even if remaining
        // arguments are not valid
        final CommandLineParser commandLineParser = new GnuParser();
        // Holds only the help option for the first parse; the other options are added to this same
        // instance later, so the help text and the second parse both see all of them.
        final Options commandOptions = new Options();
        commandOptions.addOption(new Option(OPTION_HELP, "print this message"));
        CommandLine helpCommandLine;

        try {
            // The third argument stops parsing at the first token it does not recognize instead of
            // failing, so -help is honoured even when the other arguments are unknown or
            // malformed.
            helpCommandLine = commandLineParser.parse(commandOptions, inArgs, true);
        } catch (ParseException e) {
            throw new IllegalArgumentException(String.format(SYNTAX_ERROR_S, e.getMessage()), e);
        }

        // build the remainder of the Options and re-parse
        OptionBuilder.withArgName(TYPE_GLOB);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("glob expression describing file(s) to coalesce");
        commandOptions.addOption(OptionBuilder.create(OPTION_FILES));

        OptionBuilder.withArgName(TYPE_FILEPATH);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(
                "path to 'file manifest' - a text file with path(s) of file(s) to coalesce");
        commandOptions.addOption(OptionBuilder.create(OPTION_FILEMANIFEST));

        OptionBuilder.withArgName(TYPE_FILEPATH);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the base location used to resolve relative paths");
        commandOptions.addOption(OptionBuilder.create(OPTION_BASE));

        OptionBuilder.withArgName(TYPE_FILEPATH);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the (initial) file path for the output");
        commandOptions.addOption(OptionBuilder.create(OPTION_OUTPUT));

        OptionBuilder.withArgName(TYPE_MEGABYTES);
        OptionBuilder.hasArg();
        // With Number as its type, getParsedOptionValue below converts the text into a Number; a
        // fractional value is later truncated by intValue, so 1.5 becomes 1 megabyte.
        OptionBuilder.withType(Number.class);
        OptionBuilder.withDescription("sets the maximum size of output file(s)");
        commandOptions.addOption(OptionBuilder.create(OPTION_MAXOUTPUTSIZE));

        OptionBuilder.withArgName(TYPE_LOGLEVEL);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the logging level: ALL, DEBUG, INFO, WARN, ERROR, FATAL, OFF, TRACE");
        commandOptions.addOption(OptionBuilder.create(OPTION_LOGLEVEL));

        OptionBuilder.withArgName(TYPE_STRING);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(
                "sets the format used to construct and parse log entry timestamp date representations");
        commandOptions.addOption(OptionBuilder.create(OPTION_DATEFORMAT));

        OptionBuilder.withArgName(TYPE_TIMESTAMP);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the timestamp of the first log entry to consider");
        commandOptions.addOption(OptionBuilder.create(OPTION_STARTDATE));

        OptionBuilder.withArgName(TYPE_TIMESTAMP);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the timestamp of the last log entry to consider");
        commandOptions.addOption(OptionBuilder.create(OPTION_ENDDATE));

        // Checked only after every option is registered, so the printed usage lists all of them;
        // returning false tells main to stop without coalescing.
        if (helpCommandLine.hasOption(OPTION_HELP)) {
            new HelpFormatter().printHelp(getClass().getSimpleName(), commandOptions);
            return false;
        }

        CommandLine commandLine;

        try {
            // Strict second parse: an unknown option or a missing option argument raises
            // ParseException, which is rethrown as IllegalArgumentException carrying the hint
            // about the help option.
            commandLine = commandLineParser.parse(commandOptions, inArgs);
        } catch (ParseException e) {
            throw new IllegalArgumentException(String.format(SYNTAX_ERROR_S, e.getMessage()), e);
        }


        final String files;
        final String basePathString;
        final String fileManifestPathString;
        final Path fileManifestPath;
        final String inputGlobExpressionToUse;
        final String outputPathString;
        final Path outputPath;
        final String logLevel;
        final Number maxOutputFileMb;
        final String startDateString;
        final String endDateString;
        final String timestampFormatString;

        // at least one of the files or filemanifest parameters is required
        Preconditions.checkArgument(commandLine.hasOption(OPTION_FILES) || commandLine.hasOption(OPTION_FILEMANIFEST),
                "neither(%s) nor(%s) was specified; at least one is required", OPTION_FILES, OPTION_FILEMANIFEST);

        files = commandLine.getOptionValue(OPTION_FILES);

        basePathString = commandLine.getOptionValue(OPTION_BASE);

        fileManifestPathString = commandLine.getOptionValue(OPTION_FILEMANIFEST);
        fileManifestPath = (fileManifestPathString == null) ? null : Paths.get(fileManifestPathString);

        outputPathString = commandLine.getOptionValue(OPTION_OUTPUT);
        outputPath = (outputPathString == null) ? null : Paths.get(outputPathString);

        logLevel = commandLine.hasOption(OPTION_LOGLEVEL) ? commandLine.getOptionValue(OPTION_LOGLEVEL) : null;

        if (commandLine.hasOption(OPTION_MAXOUTPUTSIZE)) {
            try {
                maxOutputFileMb = (Number) commandLine.getParsedOptionValue(OPTION_MAXOUTPUTSIZE);
            } catch (ParseException e) {
                throw new IllegalArgumentException(
                        String.format(ERROR_S_PARSING_S, e, OPTION_MAXOUTPUTSIZE), e);
            }
        } else {
            maxOutputFileMb = null;
        }

        startDateString = commandLine.hasOption(OPTION_STARTDATE) ? commandLine.getOptionValue(OPTION_STARTDATE) : null;
        endDateString = commandLine.hasOption(OPTION_ENDDATE) ? commandLine.getOptionValue(OPTION_ENDDATE) : null;

        // The default format is also what startdate and enddate must follow when no dateformat
        // option is given, since parseDate uses the same string.
        timestampFormatString =
                commandLine.hasOption(OPTION_DATEFORMAT)
                ? commandLine.getOptionValue(OPTION_DATEFORMAT)
                : "yyyy-MM-dd HH:mm:ss,SSS";

        // accept a shell quoted expression as if unquoted
        if (files == null) {
            inputGlobExpressionToUse = null;
        } else {
            final int inputGlobExpressionLength = files.length();
            // Strips one pair of surrounding single quotes, so '*.log' becomes *.log. The length
            // must be above 2, so a bare '' (length 2) or a lone quote is passed through
            // unchanged.
            if ((inputGlobExpressionLength > 2) && (files.charAt(0) == '\'')
                    && (files.charAt(inputGlobExpressionLength - 1) == '\'')) {
                inputGlobExpressionToUse = files.substring(1, inputGlobExpressionLength - 1);
            } else {
                inputGlobExpressionToUse = files;
            }
        }

        // configure the collector of input paths
        final PathCollector pathCollector = new PathCollector();
        pathCollector.setBasePath((basePathString == null) ? null : Paths.get(basePathString));
        pathCollector.setInputFileManifestPath(fileManifestPath);
        pathCollector.setInputGlobExpression(inputGlobExpressionToUse);

        // Order matters: setLogLevel may throw before any field is assigned, and
        // setTimestampFormatString must run before the parseDate calls at 248 and 249, because
        // parseDate builds its SimpleDateFormat from that field.
        setLogLevel(logLevel);
        setTimestampFormatString(timestampFormatString);
        setPathCollector(pathCollector);
        setOutputPath(outputPath);
        // Narrows the parsed Number to an Integer; null means no size limit was given.
        setMaxOutputFileMb((maxOutputFileMb == null) ? null : maxOutputFileMb.intValue());
        setStartDate(parseDate(startDateString));
        setEndDate(parseDate(endDateString));

        return true;
    }

    /**
     * Stores the pattern used by parseDate and, through the parameter object, by the command
     * processor; coalesce rejects a null value.
     */
    public final void setTimestampFormatString(@Nullable final String inTimestampFormatString) {
        LOGGER.debug(String.format("timestampFormatString(%s)", inTimestampFormatString));
        _timestampFormatString = inTimestampFormatString;
    }

    /**
     * The Date is stored by reference; the parameter object hands out copies, not this instance.
     */
    public void setStartDate(@Nullable Date inStartDate) {
        LOGGER.debug(String.format("startDate(%s)", inStartDate));
        _startDate = inStartDate;
    }

    public void setEndDate(@Nullable Date inEndDate) {
        LOGGER.debug(String.format("endDate(%s)", inEndDate));
        _endDate = inEndDate;
    }

    public final void setOutputPath(@Nullable final Path inOutputPath) {
        LOGGER.debug(String.format("outputPath(%s)", inOutputPath));
        _outputPath = inOutputPath;
    }

    public void setPathCollector(@Nullable final PathCollector inPathCollector) {
        _pathCollector = inPathCollector;
    }

    public void setMaxOutputFileMb(@Nullable final Integer inMaxOutputFileMb) {
        LOGGER.debug(String.format("maxOutputFileMb(%s)", inMaxOutputFileMb));
        _maxOutputFileMb = inMaxOutputFileMb;
    }

    /**
     * Requires the timestamp format and path collector to be set, otherwise Preconditions throws
     * NullPointerException. It chooses the output path, collects the inputs, removes excluded
     * ones, and runs the processor synchronously.
     */
    public final void coalesce() throws IOException {
        Preconditions.checkNotNull(_timestampFormatString, "timestamp format string not set");
        Preconditions.checkNotNull(_pathCollector, "path collector not set");
        final Path effectiveBasePath = _pathCollector.getEffectiveBasePath();
        LOGGER.info(String.format("using effective base path(%s)", effectiveBasePath));

        final Path outputPath;
        if (_outputPath != null) {
            outputPath = _outputPath;
        } else {
            // prepare a default output filename based on the current date-time
            final String defaultOutputFilename =
                    String.format(COALESCED_OUTPUTFILENAME_IDENTIFIER_TEMPLATE, new Date());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("using default output filename(%s)", defaultOutputFilename));
            }
            // The default name is resolved against the effective base path, whereas an explicit
            // output path is used exactly as given.
            outputPath = effectiveBasePath.resolve(defaultOutputFilename);
        }

        // LinkedHashSet drops duplicate paths reported by the collector while keeping the order in
        // which they were collected.
        final Collection<Path> inputUniquePathSet = new LinkedHashSet<>(16);
        _pathCollector.collect(inputUniquePathSet);

        // Iterables.filter returns a lazy view, so the exclusion predicate runs each time the
        // processor iterates the input sequence, not once here.
        final ILogfileCoalescerParameters logfileCoalescerParameters =
                getLogfileCoalescerParameters(effectiveBasePath,
                    outputPath,
                    Iterables.filter(inputUniquePathSet, getPredicateToExcludeKnownFiles(outputPath.toString())));

        new LogfileCoalescerCommandProcessor(logfileCoalescerParameters).run();
    }

    /**
     * Prepares and returns a predicate which wil be used to exclude specific files evaluated based on {@code
     * inIgnorePathPrefix}. Note that {@code inIgnorePathPrefix} should usually refer to the pathname for the output
     * file of the coalescence operation and this method checks the name character sequence (see {@link String#startsWith(String)}
     * in order to exclude any file that bears the same root name, as that selected for output. Files matching
     * {@link #COALESCED_OUTPUTFILENAME_IDENTIFIER_PATTERN}, which identifies coalesced output of this class, and the
     * input file manifest itself are excluded as well.
     *
     * @param inIgnorePathPrefix path prefix to use for test.
     *
     * @return predicate to use for test.
     */
    @NotNull
    private Predicate<Path> getPredicateToExcludeKnownFiles(@NotNull final String inIgnorePathPrefix) {
        // Keeps a path only if it passes three tests in order: output-name prefix,
        // coalesced-output pattern, and identity with the manifest file. The first test that
        // rejects a path ends the check.
        return new Predicate<Path>() {
            @Override
            public boolean apply(@Nullable final Path inPath) {
                // Input paths are expected to be non-null; with assertions disabled a null would
                // fail at toString instead.
                assert inPath != null;
                final String pathString = inPath.toString();

                // The comparison is on text alone, so the output path itself and any sibling that
                // extends its name (out.log excludes out.log and out.log.1) are skipped. A
                // relative and an absolute spelling of the same file do not match here.
                if (pathString.startsWith(inIgnorePathPrefix)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format(
                                "ignoring input file(%s) having common prefix as output file("
                                        + "%s)", inPath, inIgnorePathPrefix));
                    }
                    return false;
                }
                // matches() must cover the whole path string, but the leading and trailing
                // wildcards let the words appear anywhere. For example /x/coalesced_1.log.2 and
                // /coalesced/app.log are both excluded.
                if (COALESCED_OUTPUTFILENAME_IDENTIFIER_PATTERN.matcher(pathString).matches()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format(
                                "ignoring input file(%s) matching pattern(%s)",
                                inPath,
                                COALESCED_OUTPUTFILENAME_IDENTIFIER_PATTERN));
                    }
                    return false;
                }

                // Read from the collector on every call, so a manifest set on the collector after
                // the predicate is built is still honoured.
                final Path inputFileManifestPath = _pathCollector.getInputFileManifestPath();
                if (inputFileManifestPath != null) {
                    final Path basePath = _pathCollector.getEffectiveBasePath();

                    try {
                        // Resolving both against the base path compares relative and absolute
                        // forms consistently; resolve returns an absolute argument unchanged.
                        // isSameFile then compares the actual files, not the text.
                        if (Files.isSameFile(basePath.resolve(inputFileManifestPath), basePath.resolve(inPath))) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("ignoring input manifest file(%s)", inPath));
                            }
                            return false;
                        }
                    } catch (IOException ioException) {
                        ExceptionUtils.traceIgnoredException(LOGGER, ioException);
                        return true;
                    }
                }

                return true;
            }
        };
    }

    /**
     * Converts the given parameters to an implementation of the {@link ILogfileCoalescerParameters} interface.
     *
     * @param inBasePath {@link ILogfileCoalescerParameters#getBasePath()}.
     * @param inOutputPath {@link ILogfileCoalescerParameters#getOutputPath()}.
     * @param inInputPathSequence {@link ILogfileCoalescerParameters#getInputPathSequence()}.
     *
     * @return parameters backed by the given values and by the settings of this instance.
     */
    @NotNull
    private ILogfileCoalescerParameters getLogfileCoalescerParameters(@NotNull final Path inBasePath,
                                                                      @NotNull final Path inOutputPath,
                                                                      @NotNull final Iterable<Path> inInputPathSequence) {
        // Base, output and input sequence are fixed when this object is built. Format, size limit
        // and dates are read from the instance fields on each call, so later setter calls are
        // visible to the processor.
        return new ILogfileCoalescerParameters() {
            @Override
            @NotNull
            public String getLogfileTimestampFormatstring() {
                assert _timestampFormatString != null;
                return _timestampFormatString;
            }

            @Override
            @NotNull
            public Path getBasePath() {
                return inBasePath;
            }

            @Override
            @NotNull
            public Iterable<Path> getInputPathSequence() {
                return inInputPathSequence;
            }

            @Override
            @NotNull
            public Path getOutputPath() {
                return inOutputPath;
            }

            @Override
            @Nullable
            public Integer getOutputMaxMbPerFile() {
                return _maxOutputFileMb;
            }

            @Override
            @Nullable
            public Date getStartDate() {
                // Returns a fresh copy each call, so a caller that mutates the returned Date
                // cannot change _startDate.
                return (_startDate == null) ? null : new Date(_startDate.getTime());
            }

            @Override
            @Nullable
            public Date getEndDate() {
                return (_endDate == null) ? null : new Date(_endDate.getTime());
            }

            @Override
            @Nullable
            public Function<String, Void> getMessageLogger() {
                // Always null: no message logger is supplied to the processor.
                return null;
            }
        };
    }


    /**
     * Null input yields null, which means no start or end bound. Otherwise the text is parsed with
     * the current _timestampFormatString, so a null format makes the SimpleDateFormat constructor
     * throw.
     */
    @Nullable
    private Date parseDate(@Nullable final String inDateString) throws IllegalArgumentException {
        if (inDateString == null) {
            return null;
        }
        final DateFormat simpleDateFormat = new SimpleDateFormat(_timestampFormatString);
        try {
            // DateFormat.parse(String) reads from the start of the text and may ignore trailing
            // characters; a java.text.ParseException is rethrown as IllegalArgumentException for
            // the caller of initializeFromCliArgs.
            return new Date(simpleDateFormat.parse(inDateString).getTime());
        } catch (java.text.ParseException parseException) {
            throw new IllegalArgumentException(parseException);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(LogfileCoalescer.class);
    /**
     * %ty gives a two-digit year, and each %< reuses the same Date argument for month, day, hour,
     * minute and second, so one new Date() fills the whole name.
     */
    private static final String COALESCED_OUTPUTFILENAME_IDENTIFIER_TEMPLATE = "coalesced_%ty%<tm%<td%<tH%<tM%<tS.log";
    private static final Pattern COALESCED_OUTPUTFILENAME_IDENTIFIER_PATTERN =
            Pattern.compile(".*coalesced.*\\.log.*");
    /**
     * Template for syntax errors; the %s is filled with the ParseException message.
     */
    private static final String SYNTAX_ERROR_S = "syntax error: %s (use '" + OPTION_HELP + "' option for help)";
    private static final String ERROR_S_PARSING_S = "error(%s) parsing(%s)";
    private static final String UNRECOGNIZED_LOGLEVEL_S = "unrecognized loglevel(%s)";
    /**
     * Mutable settings filled by the setters. Null means unset; only the format and path collector
     * are required by coalesce, while the others are optional limits or defaults.
     */
    private String _timestampFormatString;
    private Date _startDate;
    private Date _endDate;
    private Integer _maxOutputFileMb;
    private Path _outputPath;
    private PathCollector _pathCollector;
}
