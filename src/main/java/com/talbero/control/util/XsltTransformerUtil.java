/*
 * Runs XSLT transformations through the standard JAXP TransformerFactory, using a chain of
 * generateReport overloads. These turn location strings into streams, streams into Source and
 * Result objects, and finally configure and run a Transformer. Each string-based overload opens
 * its stream in try-with-resources and passes it one level down, so the stream is closed when the
 * transformation returns. A null stylesheet at the lower levels selects the identity transformer,
 * which copies the input unchanged. getBytes serializes a DOM node the same way, and main is a
 * command-line entry point that gathers parameters from the environment.
 */
package com.talbero.control.util;

import com.talbero.argo.business.api.ArgoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.output.WriterOutputStream;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Node;

@SuppressWarnings("UnusedDeclaration")
public final class XsltTransformerUtil {

    private XsltTransformerUtil() {
    }

    /**
     * Lets callers such as the glob runner align this class's logger level with their own.
     */
    public static void setLogLevel(
            @NotNull Level inLogLevel) {

        LOGGER.setLevel(inLogLevel);
    }

    @NotNull
    public static byte[] getBytes(@NotNull Node inNode)
            throws IOException {

        try (
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ) {
                    // newTransformer without a stylesheet is the identity transform, so this just
                    // serializes the node as XML into the buffer.
                    final Transformer transformer = TransformerFactory.newInstance().newTransformer();

                    transformer.transform(new DOMSource(inNode), new StreamResult(byteArrayOutputStream));

                    // The bytes are decoded with the platform charset only for this trace message;
                    // the returned bytes are untouched.
                    LOGGER.trace("input document: " + new String(byteArrayOutputStream.toByteArray()));

                    return byteArrayOutputStream.toByteArray();
                } catch (TransformerException transformerException) {
                    // Wrapped so that callers only handle IOException.
                    throw new IOException(transformerException);
                }
    }

    /**
     * Takes a stylesheet, an input source, an optional output file and an optional properties
     * file, all as location strings.
     */
    public static void main(@NotNull String[] inArguments)
            throws IOException, URISyntaxException {
        if (inArguments.length < 2) {
            throw new IllegalArgumentException(
                    "syntax: <stylesheetSource> <inputSource> [<outputDestination> [<propertySource>]]");
        }

        final String stylesheetSource = inArguments[0];
        final String inputSource = inArguments[1];
        // With exactly two arguments the output is null and the result goes to the log.
        final String outputDestination = inArguments.length <= 2 ? null : inArguments[2];
        final String propertySource = inArguments.length <= 3 ? null : inArguments[3];

        final Properties reportParameters = new Properties();

        // System properties go in first and environment variables second, so an environment
        // variable replaces a system property of the same name, and entries loaded from the
        // property file replace both.
        reportParameters.putAll(System.getProperties());
        reportParameters.putAll(System.getenv());

        if (propertySource != null) {
            try (final InputStream propertyInputStream = newInputStream(propertySource)) {

                reportParameters.load(propertyInputStream);
            }
        }

        generateReport(stylesheetSource, inputSource, outputDestination, reportParameters);
    }

    public static void generateReport(
            @NotNull String inStylesheetSource,
            @NotNull String inInputSource,
            @Nullable String inOutputDestination,
            @Nullable Properties inReportParameters)
            throws IOException, URISyntaxException {

        LOGGER.info(String.format("inOutputDestination(%s)", inOutputDestination));

        // A null destination writes the result to this class's logger at INFO; otherwise it goes
        // to a filesystem path.
        try (final OutputStream outputStream = newOutputStream(inOutputDestination)) {

            generateReport(inStylesheetSource, inInputSource, outputStream, inReportParameters);
        }
    }

    public static void generateReport(
            @NotNull String inStylesheetSource,
            @NotNull String inInputSource,
            @NotNull OutputStream inOutOutputStream,
            @Nullable Properties inReportParameters)
            throws IOException, URISyntaxException {

        LOGGER.info(String.format("transforming(%s)", inInputSource));

        // Parameters are copied so that the caller's Properties object is never modified.
        final Properties parameters = new Properties();

        if (inReportParameters != null) {
            parameters.putAll(inReportParameters);
        }

        // Set after the copy, so stylesheets can always read the input location as the
        // _inputSource parameter, even when the caller supplied another value under that name.
        parameters.setProperty(PROPERTY_INPUTSOURCE, inInputSource);

        try (final InputStream inputStream = newInputStream(inInputSource)) {

            generateReport(inStylesheetSource, inputStream, inOutOutputStream, parameters);
        }
    }

    public static void generateReport(
            @NotNull String inStylesheetSource,
            @NotNull InputStream inTransformationInputStream,
            @NotNull OutputStream inOutOutputStream,
            @Nullable Properties inReportParameters)
            throws IOException, URISyntaxException {

        LOGGER.info(String.format("transforming using(%s)", inStylesheetSource));

        final Properties parameters = new Properties();

        if (inReportParameters != null) {
            parameters.putAll(inReportParameters);
        }

        try (
                final InputStream stylesheetStream = newInputStream(inStylesheetSource);
                ) {

            generateReport(stylesheetStream, inOutOutputStream, inTransformationInputStream, parameters);
        }
    }

    public static void generateReport(
            @Nullable InputStream inStylesheetInputStream,
            @NotNull OutputStream inOutTransformationOutputStream,
            @NotNull InputStream inTransformationInputStream,
            @Nullable Properties inReportParameters)
            throws IOException {

        // Only a null stylesheet stream becomes a null Source; the input and output streams are
        // wrapped directly.
        generateReport(inStylesheetInputStream == null ? null : new StreamSource(inStylesheetInputStream),
                new StreamResult(inOutTransformationOutputStream), new StreamSource(inTransformationInputStream),
                inReportParameters);
    }

    public static void generateReport(
            @Nullable Source inStylesheetStreamSource,
            @NotNull Result inOutReportOutputStreamResult,
            @NotNull Source inReportInputStreamSource,
            @Nullable Properties inReportParameters)
            throws IOException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("using report parameters(%s)", inReportParameters));
        }

        final TransformerFactory transformerFactory = TransformerFactory.newInstance();

        final Transformer transformer;

        try {
            // Without a stylesheet the identity transformer copies the input to the output
            // unchanged.
            if (inStylesheetStreamSource == null) {
                transformer = transformerFactory.newTransformer();
            } else {
                transformer = transformerFactory.newTransformer(inStylesheetStreamSource);
            }

            if (inReportParameters != null) {
                for (Map.Entry<?, Object> mapEntry : inReportParameters.entrySet()) {
                    final Object parameterName = mapEntry.getKey();

                    // Properties can hold non-String keys when filled by putAll from an arbitrary
                    // map; such entries are skipped because setParameter needs a String name.
                    // Values are passed as stored, without conversion.
                    if (!(parameterName instanceof String)) {
                        continue;
                    }

                    transformer.setParameter((String) parameterName, mapEntry.getValue());
                }
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("invoking(%s).transform(%s) with(%s)",
                        transformer,
                        inReportInputStreamSource,
                        inReportInputStreamSource));
            }

            // Any TransformerException from stylesheet compilation or transformation is rethrown
            // as IOException below.
            transformer.transform(inReportInputStreamSource, inOutReportOutputStreamResult);
        } catch (TransformerException transformerException) {
            throw new IOException(transformerException);
        }
    }

    /**
     * Only strings whose URI scheme is exactly "http" are opened as URLs; all others, including
     * strings with no scheme, go to ArgoUtils.getFileInputStream. The string must parse as a URI,
     * or URISyntaxException is thrown before either branch.
     */
    @NotNull
    private static InputStream newInputStream(@NotNull String inInputPath)
            throws IOException, URISyntaxException {

        final Collection<String> webSchemas = Collections.singletonList("http");
        final String inputPathScheme = new URI(inInputPath).getScheme();
        final InputStream inputStream;

        if (webSchemas.contains(inputPathScheme)) {
            inputStream = new URL(inInputPath).openStream();
        } else {
            inputStream = ArgoUtils.getFileInputStream(inInputPath);
        }

        return inputStream;
    }

    @NotNull
    private static OutputStream newOutputStream(@Nullable String inOutputPath)
            throws IOException {

        final OutputStream outputStream;

        if (inOutputPath == null) {
            // WriterOutputStream decodes the bytes into characters for the Log4jWriter, so the
            // report appears as INFO log output.
            outputStream = new WriterOutputStream(new Log4jWriter(LOGGER, Level.INFO));
        } else {
            final Path outputPath = Paths.get(inOutputPath);

            // Creates the file or truncates an existing one.
            outputStream = Files.newOutputStream(outputPath);
        }

        return outputStream;
    }

    private static final Logger LOGGER = Logger.getLogger(XsltTransformerUtil.class);
    /**
     * Parameter name under which the input location is passed to stylesheets.
     */
    public static final String PROPERTY_INPUTSOURCE = "_inputSource";
}
