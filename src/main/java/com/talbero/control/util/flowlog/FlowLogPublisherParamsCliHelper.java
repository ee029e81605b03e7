/*
 * Turns command-line arguments into flowlog publisher parameters, using Apache Commons CLI's
 * GnuParser. initializeFromCliArgs resets the caller's bean, declares the options, parses them,
 * then gathers input paths from -url entries and from a -files glob resolved against -base. Values
 * from -include and -exclude are compiled into regex Patterns keyed by field name. Only settings
 * that were actually supplied are written to the bean. The -option properties go into this
 * helper's own _options field, so getOptions reflects the most recent call or setOptions.
 */
package com.talbero.control.util.flowlog;

import com.talbero.control.util.io.FileGlobResolver;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Defines a helper class that parses command line arguments into a FlowLogPublisherParams instance.</p>
 *
 */
public class FlowLogPublisherParamsCliHelper {

    /**
     * Only this class's logger; -loglevel changes its level, not the root logger's.
     */
    private static final Logger LOGGER = Logger.getLogger(FlowLogPublisherParamsCliHelper.class);

    /**
     * These names both declare each option and read its value back from the parsed CommandLine, so
     * they must stay in step.
     */
    public static final String OPTION_HELP = "help";
    public static final String OPTION_OPTION = "option";
    public static final String OPTION_BASE = "base";
    public static final String OPTION_PROPERTY = "property";
    public static final String OPTION_OUTPUT = "output";
    public static final String OPTION_FILES = "files";
    public static final String OPTION_URL = "url";
    public static final String OPTION_LOGLEVEL = "loglevel";
    public static final String OPTION_INCLUSION_FILTER = "include";
    public static final String OPTION_EXCLUSION_FILTER = "exclude";

    /**
     * Argument labels that appear only in the printed help text.
     */
    public static final String TYPE_REGEXP = "regexp";
    public static final String TYPE_LOCATION = "location";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_GLOB = "glob";
    public static final String TYPE_URL = "URL";
    public static final String TYPE_LOGLEVEL = "loglevel";
    public static final String TYPE_PROPVAL = "name=value";


    /**
     * Returns false, with the bean already reset, on a syntax error or when -help is given;
     * otherwise returns true. Throws BizViolation for an unknown log level, an unparsable URL, or
     * an IOException while resolving the glob.
     */
    public final boolean initializeFromCliArgs(
            @NotNull FlowLogPublisherParamsBean inOutFlowLogPublisherParamsBean,
            @NotNull String... inArgs)
            throws BizViolation {

        // start with a clean scoreboard
        inOutFlowLogPublisherParamsBean.reset();

        // configure options
        Options commandOptions = new Options();

        commandOptions.addOption(new Option(OPTION_HELP, "print this message"));

        // OptionBuilder keeps static state, and each create call consumes and clears it. Every
        // group of with/has calls must therefore end in create before the next group starts.
        OptionBuilder.withArgName(TYPE_LOCATION);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the location of the output file");
        commandOptions.addOption(OptionBuilder.create(OPTION_OUTPUT));

        OptionBuilder.withArgName(TYPE_URL);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("URL(s) of file(s) on which to report");
        commandOptions.addOption(OptionBuilder.create(OPTION_URL));

        OptionBuilder.withArgName(TYPE_GLOB);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("identifies (existing) file(s) on which to report (may contain 'glob' wildcards)");
        commandOptions.addOption(OptionBuilder.create(OPTION_FILES));

        OptionBuilder.withArgName(TYPE_LOCATION);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the base location used to resolve relative paths");
        commandOptions.addOption(OptionBuilder.create(OPTION_BASE));

        // hasArgs(2) with the default '=' separator splits "name=value" into a pair, which
        // getOptionProperties later returns as a property. For example, -include src=abc yields
        // src -> abc.
        OptionBuilder.withArgName(TYPE_PROPVAL);
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("sets the specified inclusion filter(s)");
        commandOptions.addOption(OptionBuilder.create(OPTION_INCLUSION_FILTER));

        OptionBuilder.withArgName(TYPE_PROPVAL);
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("sets the specified exclusion filter(s)");
        commandOptions.addOption(OptionBuilder.create(OPTION_EXCLUSION_FILTER));

        OptionBuilder.withArgName(TYPE_PROPVAL);
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("sets the value of the named property passed to the publisher");
        commandOptions.addOption(OptionBuilder.create(OPTION_PROPERTY));

        // Unlimited arguments with a separator, so one -option can carry several name=value pairs,
        // and a bare name is kept too.
        OptionBuilder.withArgName(TYPE_PROPVAL);
        OptionBuilder.hasArgs();
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("sets publisher harness option(s)");
        commandOptions.addOption(OptionBuilder.create(OPTION_OPTION));

        OptionBuilder.withArgName(TYPE_LOGLEVEL);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the logging level: ALL, DEBUG, INFO, WARN, ERROR, FATAL, OFF, TRACE");
        commandOptions.addOption(OptionBuilder.create(OPTION_LOGLEVEL));

        // parse command options
        CommandLineParser commandLineParser = new GnuParser();
        // Assigned only inside the try; the catch returns, so it is always set after this block.
        CommandLine commandLine;
        try {
            commandLine = commandLineParser.parse(commandOptions, inArgs);
        } catch (ParseException parseException) {
            // A parse error prints usage and returns false instead of throwing, so the caller can
            // tell it apart from the BizViolation cases.
            LOGGER.error(String.format("syntax error: %s", parseException.getMessage()));
            new HelpFormatter().printHelp(this.getClass().getSimpleName(), commandOptions);
            return false;
        }

        // honor the help option
        if (commandLine.hasOption(OPTION_HELP)) {
            // -help wins over every other option, and nothing is copied into the bean.
            new HelpFormatter().printHelp(this.getClass().getSimpleName(), commandOptions);
            return false;
        }

        // process the command options
        final String defaultOutputPathString = null;
        // With null defaults, a missing -output or -files leaves that setting unset in the bean.
        final String defaultFilesGlobString = null;

        Properties options = null;
        if (commandLine.hasOption(OPTION_OPTION)) {
            options = commandLine.getOptionProperties(OPTION_OPTION);
        }

        String outputPathString = defaultOutputPathString;
        if (commandLine.hasOption(OPTION_OUTPUT)) {
            outputPathString = commandLine.getOptionValue(OPTION_OUTPUT);
        }

        String filesGlob = defaultFilesGlobString;
        if (commandLine.hasOption(OPTION_FILES)) {
            filesGlob = commandLine.getOptionValue(OPTION_FILES);
        }

        String[] urlStrings = null;
        if (commandLine.hasOption(OPTION_URL)) {
            urlStrings = commandLine.getOptionValues(OPTION_URL);
        }

        // "." makes the -files glob resolve against the working directory. The base is not applied
        // to -output or to -url.
        String basePathString = ".";
        if (commandLine.hasOption(OPTION_BASE)) {
            basePathString = commandLine.getOptionValue(OPTION_BASE);
        }

        String logLevel = null;
        if (commandLine.hasOption(OPTION_LOGLEVEL)) {
            logLevel = commandLine.getOptionValue(OPTION_LOGLEVEL);
        }

        Properties properties = null;
        if (commandLine.hasOption(OPTION_PROPERTY)) {
            properties = commandLine.getOptionProperties(OPTION_PROPERTY);
        }

        Properties inclusionFilterProperties = null;
        if (commandLine.hasOption(OPTION_INCLUSION_FILTER)) {
            inclusionFilterProperties = commandLine.getOptionProperties(OPTION_INCLUSION_FILTER);
        }

        Properties exclusionFilterProperties = null;
        if (commandLine.hasOption(OPTION_EXCLUSION_FILTER)) {
            exclusionFilterProperties = commandLine.getOptionProperties(OPTION_EXCLUSION_FILTER);
        }


        // initialize input, basePath, and output and check logLevel

        final Path basePath = Paths.get(basePathString);
        // A relative output path stays relative and is not resolved against basePath.
        final Path outputPath = outputPathString == null ? null : Paths.get(outputPathString);

        if (logLevel != null) {
            // Passing null as log4j's default turns an unrecognised name into null, so a typo is
            // reported instead of silently falling back to DEBUG.
            Level newLevel = Level.toLevel(logLevel, null);
            if (newLevel == null) {
                throw BizViolation.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE, null,
                        String.format("unrecognized loglevel(%s)", logLevel));
            }
            LOGGER.setLevel(newLevel);
            LogUtils.forceLogAtInfo(LOGGER, String.format("log level set to: %s", LOGGER.getLevel()));
        }
        LOGGER.debug(String.format("options(%s)", options));
        LOGGER.debug(String.format("logLevel(%s)", logLevel));
        LOGGER.debug(String.format("filesGlob(%s)", filesGlob == null ? null : Collections.singletonList(filesGlob)));
        LOGGER.debug(String.format("basePath(%s)", basePath));
        LOGGER.debug(String.format("properties(%s)", properties));
        LOGGER.debug(String.format("inclusionFilter(%s)", inclusionFilterProperties));
        LOGGER.debug(String.format("exclusionFilter(%s)", exclusionFilterProperties));
        LOGGER.debug(String.format("basePath(%s)", basePath.toString()));
        LOGGER.debug(String.format("outputPath(%s)", outputPath));

        // initialize inputPaths
        List<Path> inputPathsList = new ArrayList<>(64);

        // process --url option

        if (urlStrings != null) {
            for (String urlString : urlStrings) {
                try {
                    inputPathsList.add(Paths.get(new URI(urlString)));
                } catch (URISyntaxException uriSyntaxException) {
                    throw BizViolation.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE, uriSyntaxException, null, null,
                            new Object[]{String.format("unable to parse URL(%s)", urlString)});
                }
            }
        }

        // process --files option

        if (filesGlob != null) {
            try {
                // The resolver returns paths relative to basePath, and each is resolved back
                // against it. URL inputs come first, then glob matches, and duplicates are kept.
                for (Path path : FileGlobResolver.resolveRelativeFilesystemGlobPaths(basePath, filesGlob)) {
                    inputPathsList.add(basePath.resolve(path));
                }
            } catch (IOException ioException) {
                throw BizViolation.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE, ioException, null, null,
                        new Object[]{"IOException encountered while gathering list of log file(s)"});
            }
        }

        // An empty list becomes null, so the bean's log file paths stay unset and isComplete
        // reports false.
        final Path[] inputPaths = inputPathsList.isEmpty() ? null : inputPathsList.toArray(new Path[inputPathsList.size()]);
        LOGGER.info(String.format("inputPaths(%s)", inputPaths == null ? null : Arrays.asList(inputPaths)));

        // Runs on every successful parse, so a run without -option clears the options left by an
        // earlier call.
        setOptions(options);

        // modify caller's inOutFlowLogPublisherParamsBean with data produced by command option processing
        if (inputPaths != null) {
            // The bean was reset at the start, so each setting skipped here stays null.
            inOutFlowLogPublisherParamsBean.setLogFilePaths(inputPaths);
        }
        if (outputPath != null) {
            inOutFlowLogPublisherParamsBean.setOutputFilePath(outputPath);
        }
        if (properties != null) {
            inOutFlowLogPublisherParamsBean.setPublisherProperties(properties);
        }
        if (inclusionFilterProperties != null) {
            // Pattern.compile may throw an unchecked PatternSyntaxException out of this method if
            // a filter value is not a valid regex.
            inOutFlowLogPublisherParamsBean.setInclusionFilterPatterns(getFilterPatterns(inclusionFilterProperties));
        }
        if (exclusionFilterProperties != null) {
            inOutFlowLogPublisherParamsBean.setExclusionFilterPatterns(getFilterPatterns(exclusionFilterProperties));
        }
        return true;
    }


    /**
     * <p>Gets the options collected by the most recent {@link #initializeFromCliArgs}.</p>
     *
     * @return a nullable copy of the options collected
     */
    @Nullable
    public final Properties getOptions() {
        // Returns a copy, so callers cannot change the stored options; null stays null.
        return shallowCopy(_options);
    }


    /**
     * Stores a copy of the argument, so later changes to it do not reach this helper.
     */
    public final void setOptions(@Nullable Properties inOptions) {
        _options = shallowCopy(inOptions);
    }

    @Nullable
    private static Properties shallowCopy(@Nullable Properties inProperties) {
        // Null passes through unchanged, which keeps "no -option given" different from an empty
        // set of options.
        if (inProperties == null) {
            return null;
        }
        Properties propertiesCopy = new Properties();
        propertiesCopy.putAll(inProperties);
        return propertiesCopy;
    }

    @NotNull
    private static Map<String, Pattern> getFilterPatterns(@NotNull Properties inFilterPatternProperties) {
        // stringPropertyNames skips any non-String key or value. With the '=' separator every
        // entry parsed from the command line is a String.
        Set<String> filterFieldNames = inFilterPatternProperties.stringPropertyNames();
        Map<String, Pattern> filterPatterns = new HashMap<>(filterFieldNames.size());
        for (String filterFieldName : filterFieldNames) {
            String filterFieldRegexp = inFilterPatternProperties.getProperty(filterFieldName);
            // The whole value is used as the regex. For "host=a=b" the separator splits only at
            // the first '=', giving host -> a=b.
            Pattern filterFieldPattern = Pattern.compile(filterFieldRegexp);
            filterPatterns.put(filterFieldName, filterFieldPattern);
        }
        return filterPatterns;
    }

    /**
     * Written by setOptions and read by getOptions; null until a parse succeeds, and null after a
     * parse with no -option.
     */
    @Nullable
    private Properties _options;
}
