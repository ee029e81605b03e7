/*
 * Builds an XML description of the files matched by globs under a base folder and runs it through
 * an XSLT stylesheet into a report file or stream. Settings come either from command-line options
 * through initializeFromCliArgs or from the public setters, and are kept in instance fields that
 * the generateReport overloads and getReportInputDocument read. The generateReport overloads
 * narrow step by step from output path to output stream to stylesheet stream. The last one
 * resolves the globs, builds the DOM with getReportInputDocument, serializes it and hands it to
 * XsltTransformerUtil. The base folder and globs must be set before any report is generated.
 */
package com.talbero.control.util;

import com.talbero.control.util.io.FileGlobResolver;
import com.talbero.framework.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XsltGlobRunner {

    /**
     * A report is generated only when option parsing succeeded; on a syntax error or a help
     * request nothing is written.
     */
    public static void main(@NotNull String[] inMainArgs) throws IOException {
        final XsltGlobRunner reportRunner = new XsltGlobRunner();

        if (reportRunner.initializeFromCliArgs(inMainArgs)) {
            reportRunner.generateReport();
        }
    }

    /**
     * Parses the command line, applies any log level and stores the settings through the setters.
     * It returns false, after printing usage, when parsing fails or help is asked for, and true
     * otherwise.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    public final boolean initializeFromCliArgs(@NotNull String... inArgs) {
        final Options commandOptions = new Options();

        commandOptions.addOption(new Option(OPTION_HELP, "print this message"));

        // OptionBuilder keeps its settings in static state until create builds the option, so each
        // option's settings must be given just before its own create call.
        OptionBuilder.withArgName(TYPE_LOCATION);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the location of the stylesheet file to use");
        commandOptions.addOption(OptionBuilder.create(OPTION_STYLESHEET));

        OptionBuilder.withArgName(TYPE_LOCATION);
        OptionBuilder.hasArg();
        // Output and files are required, so leaving out either makes parse throw, which leads to
        // the usage text.
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("sets the location of the output file");
        commandOptions.addOption(OptionBuilder.create(OPTION_OUTPUT));

        OptionBuilder.withArgName(TYPE_GLOB);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("identifies file(s) on which to report");
        commandOptions.addOption(OptionBuilder.create(OPTION_FILES));

        OptionBuilder.withArgName(TYPE_LOCATION);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the base location used to resolve relative paths");
        commandOptions.addOption(OptionBuilder.create(OPTION_BASE));

        OptionBuilder.withArgName(TYPE_PROPVAL);
        // Two values with the default '=' separator let "-property name=value" be read back as a
        // Properties entry by getOptionProperties, and each repeated option adds another entry.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("sets the value of the named property passed to the report");
        commandOptions.addOption(OptionBuilder.create(OPTION_PROPERTY));

        OptionBuilder.withArgName(TYPE_LOGLEVEL);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sets the logging level: ALL, DEBUG, INFO, WARN, ERROR, FATAL, "
                                               + "OFF, TRACE");
        commandOptions.addOption(OptionBuilder.create(OPTION_LOGLEVEL));

        final CommandLineParser commandLineParser = new GnuParser();

        CommandLine commandLine;
        try {
            commandLine = commandLineParser.parse(commandOptions, inArgs);
        } catch (ParseException parseException) {
            LOGGER.error(String.format("syntax error: %s", parseException.getMessage()));

            // Null here sends syntax errors to the same usage output as -help.
            commandLine = null;
        }

        if (commandLine == null || commandLine.hasOption(OPTION_HELP)) {
            final HelpFormatter helpFormatter = new HelpFormatter();
            helpFormatter.printHelp(this.getClass().getSimpleName(), commandOptions);

            return false;
        }

        final String stylesheetLocation = commandLine.hasOption(OPTION_STYLESHEET)
                                                  ? commandLine.getOptionValue(OPTION_STYLESHEET) : null;
        // Only one glob is taken from the command line; it is wrapped in an array because the
        // setter and the glob resolver take several.
        final String[] filesGlob = {commandLine.getOptionValue(OPTION_FILES)};
        // Without -base, relative paths are resolved against the working directory ".".
        final Path basePath = Paths.get(
                commandLine.hasOption(OPTION_BASE) ? commandLine.getOptionValue(OPTION_BASE) : ".");
        final Path reportOutputPath = Paths.get(commandLine.getOptionValue(OPTION_OUTPUT));
        final Properties reportProperties = commandLine.hasOption(OPTION_PROPERTY)
                                                    ? commandLine.getOptionProperties(OPTION_PROPERTY) : null;
        final String logLevel = commandLine.hasOption(OPTION_LOGLEVEL)
                                                ? commandLine.getOptionValue(OPTION_LOGLEVEL) : null;

        if (logLevel != null) {
            // toLevel with a null default returns null for an unknown name instead of falling
            // back, so a misspelled level such as "VERBOSE" raises an exception rather than
            // quietly becoming DEBUG.
            final Level newLevel = Level.toLevel(logLevel, null);

            if (newLevel == null) {
                throw new IllegalArgumentException(String.format("unrecognized loglevel(%s)", logLevel));
            }

            LOGGER.setLevel(newLevel);
            // The same level is pushed to the two helper classes so that their loggers match this
            // one.
            XsltTransformerUtil.setLogLevel(newLevel);
            FileGlobResolver.setLogLevel(newLevel);

            LogUtils.forceLogAtInfo(LOGGER, String.format("log level set to: %s", LOGGER.getLevel()));
        }

        LOGGER.debug(String.format("logLevel(%s)", logLevel));
        LOGGER.debug(String.format("stylesheetLocation(%s)", stylesheetLocation));
        LOGGER.debug(String.format("filesGlob(%s)", Arrays.asList(filesGlob)));
        LOGGER.debug(String.format("basePath(%s)", basePath));
        LOGGER.debug(String.format("reportOutputPath(%s)", reportOutputPath));
        LOGGER.debug(String.format("reportProperties(%s)", reportProperties));

        // The values are stored only after the log level has been checked, so a rejected level
        // leaves the runner's fields unchanged.
        setStylesheetFileLocationString(stylesheetLocation);
        setProjectFolderPath(basePath);
        setSubjectFileGlobs(filesGlob);
        setReportOutputPath(reportOutputPath);
        setReportProperties(reportProperties);

        return true;
    }

    public final void setProjectFolderPath(@Nullable Path inProjectFolderPath) {
        // A null folder falls back to the working directory, so the field is never null after this
        // call.
        _projectFolderPath = inProjectFolderPath != null ? inProjectFolderPath : Paths.get(".");
    }

    public final void setSubjectFileGlobs(@NotNull String... inSubjectFileGlobs) {
        // The array is cloned so that later changes to the caller's array do not change the globs
        // written into the report.
        _subjectFileGlobs = inSubjectFileGlobs.clone();
    }

    public final void setReportProperties(@Nullable Map<?, ?> inReportProperties) {
        // A fresh copy is always stored, empty when the input is null. Entries with non-String
        // keys or values are kept here but later left out by stringPropertyNames.
        final Properties reportProperties = new Properties();

        if (inReportProperties != null) {
            reportProperties.putAll(inReportProperties);
        }

        _reportProperties = reportProperties;
    }

    public final void setReportOutputPath(@Nullable Path inReportOutputPath) {
        // Null is accepted here, but the no-argument generateReport then cannot run.
        _reportOutputPath = inReportOutputPath;
    }

    public final void setStylesheetFileLocationString(@Nullable String inStylesheetFileLocationString) {
        _stylesheetFileLocationString = inStylesheetFileLocationString;
    }

    public final void generateReport() throws IOException {
        // Requires setReportOutputPath or initializeFromCliArgs to have been called first; the
        // assert checks this only when assertions are enabled.
        assert _reportOutputPath != null;

        generateReport(_reportOutputPath);
    }

    /**
     * Files.newOutputStream creates the file or truncates an existing one, and try-with-resources
     * closes it after the report is written, even on failure.
     */
    public final void generateReport(@NotNull Path inReportOutputPath) throws IOException {
        try (
                final OutputStream reportOutputStream = Files.newOutputStream(inReportOutputPath);
                ) {
            generateReport(reportOutputStream);
        }
    }

    public final void generateReport(@NotNull OutputStream inOutReportOutputStream) throws IOException {
        // With no stylesheet set, null is passed down and XsltTransformerUtil uses an identity
        // transformer, so the output is the generated input document serialized as XML.
        if (_stylesheetFileLocationString == null) {

            generateReport(null, inOutReportOutputStream);
        } else {
            // The stylesheet location is read as a filesystem path here, not as a URL.
            final Path stylesheetPath = Paths.get(_stylesheetFileLocationString);

            try (
                    final InputStream stylesheetFileInputStream = Files.newInputStream(stylesheetPath);
                    ) {

                generateReport(stylesheetFileInputStream, inOutReportOutputStream);
            }
        }
    }

    /**
     * Resolves the globs against the base folder, builds the input document, serializes it to
     * bytes and transforms those bytes. Report properties reach the stylesheet only as elements
     * inside the document, because null is passed as the transformation parameters.
     */
    public final void generateReport(
            @Nullable InputStream inStylesheetFileInputStream,
            @NotNull OutputStream inOutReportOutputStream)
            throws IOException {

        final Document reportDocument = getReportInputDocument(
                FileGlobResolver.resolveRelativeFilesystemGlobPaths(_projectFolderPath, _subjectFileGlobs));

        try (
                final InputStream reportInputStream = new ByteArrayInputStream(XsltTransformerUtil.getBytes(reportDocument));
                ) {
            XsltTransformerUtil.generateReport(inStylesheetFileInputStream, inOutReportOutputStream, reportInputStream,
                    null);
        }
    }

    /**
     * Gets the Document on which the report is run.
     *  @param inSubjectFilePathSequence the sequence of file Paths to report upon
     *
     */
    public final Document getReportInputDocument(
            @NotNull Iterable<Path> inSubjectFilePathSequence)
            throws IOException {

        // Produces a file-report-data root holding report-options and report-files. report-options
        // holds a properties element with one property per entry, carrying its name in the name
        // attribute and its value as text. report-files holds base-folder, one glob per pattern,
        // then one file per resolved path with path and uri children.
        final Document document;

        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException parserConfigurationException) {
            // A parser configuration failure is wrapped so that callers only deal with
            // IOException.
            throw new IOException(parserConfigurationException);
        }

        final Element rootElement = document.createElement(NODE_ROOT);
        document.appendChild(rootElement);

        final Element reportOptions = document.createElement(NODE_REPORTOPTIONS);

            // The null check covers a runner whose setReportProperties was never called; an empty
            // Properties still yields an empty properties element.
            if (_reportProperties != null) {
                final Element reportProperties = document.createElement(NODE_PROPERTIES);

                // stringPropertyNames returns only entries whose key and value are both Strings,
                // in no guaranteed order, so the property elements come in no fixed order.
                for (String propertyName : _reportProperties.stringPropertyNames()) {
                    final Element property = newTextElement(document, NODE_PROPERTY,
                            _reportProperties.getProperty(propertyName));

                    reportProperties.appendChild(property);
                    property.setAttribute(NODEATTR_NAME, propertyName);
                }

                reportOptions.appendChild(reportProperties);
            }

        // report-options is appended even when it has no children, so the element is always
        // present for the stylesheet.
        rootElement.appendChild(reportOptions);

        final Element reportFiles = document.createElement(NODE_REPORTFILES);

            reportFiles.appendChild(newTextElement(document, NODE_BASEFOLDER, _projectFolderPath.toString()));

            // Requires the globs to have been set; each pattern is written exactly as given, not
            // as resolved.
            for (String glob : _subjectFileGlobs) {
                reportFiles.appendChild(newTextElement(document, NODE_GLOB, glob));
            }

            for (Path subjectFilePath : inSubjectFilePathSequence) {
                final Element fileElement = document.createElement(NODE_FILE);

                    fileElement.appendChild(newTextElement(document, NODE_PATH, subjectFilePath.toString()));
                    fileElement.appendChild(newTextElement(document, NODE_URI, _projectFolderPath
                                                                                                 .resolve(subjectFilePath)
                                                                                                 .toAbsolutePath()
                                                                                                 .normalize()
                                                                                                 .toUri()
                                                                                                 .toString()));

                reportFiles.appendChild(fileElement);
            }

        rootElement.appendChild(reportFiles);

        return document;
    }

    /**
     * Creates an element with a single text child; the serializer escapes the text, so values
     * containing < or & keep the document well-formed.
     */
    private static Element newTextElement(
            @NotNull Document inDocument,
            @NotNull String inElementName,
            @NotNull String inTextValue) {
        final Element element = inDocument.createElement(inElementName);

            element.appendChild(inDocument.createTextNode(inTextValue));

        return element;
    }

    private static final Logger LOGGER = Logger.getLogger(XsltGlobRunner.class);

    /**
     * Option names as typed after a dash on the command line.
     */
    public static final String OPTION_HELP = "help";

    public static final String OPTION_BASE = "base";

    public static final String OPTION_PROPERTY = "property";

    public static final String OPTION_STYLESHEET = "stylesheet";

    public static final String OPTION_OUTPUT = "output";

    public static final String OPTION_FILES = "files";

    public static final String OPTION_LOGLEVEL = "loglevel";

    /**
     * Argument placeholders shown only in the usage text.
     */
    public static final String TYPE_LOCATION = "location";

    public static final String TYPE_GLOB = "glob";

    public static final String TYPE_LOGLEVEL = "loglevel";

    public static final String TYPE_PROPVAL = "name=value";

    /**
     * Element and attribute names of the generated document, which stylesheets must match.
     */
    public static final String NODE_ROOT = "file-report-data";

    public static final String NODE_REPORTOPTIONS = "report-options";

    public static final String NODE_PROPERTIES = "properties";

    public static final String NODE_REPORTFILES = "report-files";

    public static final String NODE_BASEFOLDER = "base-folder";

    public static final String NODE_PROPERTY = "property";

    public static final String NODE_GLOB = "glob";

    public static final String NODE_FILE = "file";

    public static final String NODE_PATH = "path";

    public static final String NODE_URI = "uri";

    public static final String NODEATTR_NAME = "name";

    /**
     * Base folder for relative globs and subject paths; it is written as base-folder and used to
     * build each uri.
     */
    @NotNull
    private Path _projectFolderPath;

    /**
     * Filesystem path of the stylesheet; null selects the identity transform.
     */
    @Nullable
    private String _stylesheetFileLocationString;

    /**
     * Glob patterns written into the document and passed to the resolver.
     */
    @NotNull
    private String[] _subjectFileGlobs;

    @Nullable
    private Path _reportOutputPath;

    /**
     * Copied into the document's properties element; null only until setReportProperties is
     * called.
     */
    @Nullable
    private Properties _reportProperties;
}
