/*
 * Collects log files from one or more nodes over REST for a time window and delivers them as one
 * stream, written to a file or to standard output. Each node URL is handled in order. First a GET
 * on the loglist endpoint returns XML naming the files for the window. Then a POST on the
 * logbundle endpoint sends those names back and returns the bundle, which is wrapped and appended
 * to a single concatenated stream. main derives the window from a number of seconds back from now
 * and copies the result out.
 */
package com.talbero.control.util;

import com.talbero.control.util.io.ConcatenatedEntryZipInputStream;
import com.talbero.control.util.io.ConcatenatedInputStream;
import com.talbero.framework.rest.beans.FileType;
import com.talbero.framework.rest.beans.NodeFiles;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ClusterNodeUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.rest.RESTUtils;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple static public API for a standalone retrieval of log file bundle
 * from Navis N4 domain online nodes.
 *
 */
@SuppressWarnings("UseOfSystemOutOrSystemErr")
public final class StandaloneN4LogFileRetriever {

    /**
     * Expects at least three arguments: seconds to look back, an output path or '-' for standard
     * output, then one or more node URLs; every argument after the second is treated as a node
     * URL.
     */
    public static void main(@NotNull String[] inArgs) throws BizFailure {

        if (inArgs.length < 3)
            throw new IllegalArgumentException("syntax: nSeconds {outputFilename|-} n4NodeUrl [n4NodeUrl [...]]");

        // Long.valueOf throws NumberFormatException when the first argument is not numeric.
        final Long nSeconds = Long.valueOf(inArgs[0]);
        final String outputPathString = inArgs[1];
        final String[] nodeUrls = Arrays.copyOfRange(inArgs, 2, inArgs.length);

        // The window ends now and starts nSeconds earlier, e.g. 3600 gives a from-date 3,600,000
        // ms before the to-date.
        final Date toDate = new Date();
        final Date fromDate = new Date(toDate.getTime() - nSeconds * 1000L);

        LogUtils.forceLogAtInfo(LOGGER, String.format("retrieving logs from nodes(%s) for period(%s - %s) to(%s)",
                Arrays.asList(nodeUrls), fromDate, toDate, outputPathString));

        // Try-with-resources closes the concatenated stream once the copy ends; an IOException
        // from reading or writing is rethrown wrapped as BizFailure.
        try (
            InputStream inputStream = getLogsFromNodes(fromDate, toDate, nodeUrls)
        ) {
            // '-' sends the bytes to System.out through the local copy loop; any other value is a
            // path, and an existing file there is overwritten.
            if ("-".equals(outputPathString))
                copy(inputStream, System.out);
            else
                Files.copy(inputStream, Paths.get(outputPathString), StandardCopyOption.REPLACE_EXISTING);

        } catch (IOException e) {
            throw BizFailure.wrap(e);
        }
   }

    /**
     * Every node is queried eagerly, in argument order, before any byte is read, so an exception
     * from one node ends the whole call; the returned stream yields node bundles in that same
     * order. With no URLs, nothing is added to the concatenation.
     */
    @SuppressWarnings("WeakerAccess")
    public static InputStream getLogsFromNodes(@NotNull Date inFromDate, @Nullable Date inToDate, @NotNull String ... inNodeUrls) {
        ConcatenatedInputStream concatenatedInputStream = new ConcatenatedInputStream();
        for (String nodeUrl : inNodeUrls) {
            LOGGER.info(String.format("retrieving log(s) from(%s)", nodeUrl));
            concatenatedInputStream.concatenate(getLogsFromSingleNode(inFromDate, inToDate ,nodeUrl));
        }
        return concatenatedInputStream;
    }

    /**
     * Makes two requests per node, strictly in this order: the file-name list must be loaded first
     * because the bundle request posts exactly those names back with the same window.
     */
    public static InputStream getLogsFromSingleNode(@NotNull Date inFromDate, @Nullable Date inToDate, @NotNull String inNodeUrl) {
        List<String> nodeFiles = new ArrayList<>();
        LOGGER.info(String.format("retrieving log name(s) from node(%s)", inNodeUrl));
        loadNodeLogFileNameList(inFromDate, inToDate, nodeFiles, inNodeUrl);
        LOGGER.info(String.format("retrieving logs(%s) from node(%s)", nodeFiles, inNodeUrl));
        final InputStream logFileZipInputStream = retrieveNodeLogFileBundle(inFromDate, inToDate, nodeFiles, inNodeUrl);
        return new ConcatenatedEntryZipInputStream(logFileZipInputStream);
    }

    /**
     * Sends fromMillis, and toMillis only when a to-date is given, as query parameters with a
     * fixed x-user-id header. Each returned file path is appended to the caller's collection,
     * which is not cleared first.
     */
    public static void loadNodeLogFileNameList(@NotNull Date inFromDate, @Nullable Date inToDate, @NotNull Collection<String> inOutFileCollection, @NotNull String inNodeUrl) throws BizFailure {

        final Map<String, String> queryParams = new HashMap<>();
        queryParams.put(RWS_PARAM_FROM_MILLIS, Long.valueOf(inFromDate.getTime()).toString());
        if (inToDate != null)
            queryParams.put(RWS_PARAM_TO_MILLIS, Long.valueOf(inToDate.getTime()).toString());

        WebResource webResource = RESTUtils.prepareWebResource(inNodeUrl, "rest/diagnostics/loglist");
        webResource = RESTUtils.prepareGetData(webResource, queryParams);
        final String xmlResponse = webResource
            .accept(MediaType.APPLICATION_XML_TYPE)
            .header("x-user-id", RWS_HEADER_USERNAME)
            .get(String.class);

        LOGGER.debug(String.format("xmlResponse(%s)", xmlResponse));

        final NodeFiles nodeFiles;
        try {
            // The JAXB context is built from the beans package on every call; unmarshalling goes
            // through a StAX reader so the factory settings below apply to the response.
            final JAXBContext jaxbContext = JAXBContext.newInstance("com.talbero.framework.rest.beans");
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // parse without DTDs or external entities
            final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            nodeFiles = (NodeFiles)unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(new StringReader(xmlResponse)));
        } catch (JAXBException jaxbException) {
            // Both kinds of parse failure surface as BizFailure, matching the declared throws.
            throw BizFailure.wrap(jaxbException);
        } catch (XMLStreamException xmlStreamException) {
            throw BizFailure.wrap(xmlStreamException);
        }

        LOGGER.debug(String.format("files: %s", nodeFiles.getFile()));

        // Paths are added in the order the XML lists them.
        for (final FileType fileType : nodeFiles.getFile()) {
            inOutFileCollection.add(fileType.getFilePath());
        }
    }

    /**
     * Builds a form body rather than query parameters: callerNode only when this process has a
     * defined execution node, the window in epoch milliseconds, and fileList with every name as a
     * repeated value. The octet-stream response is returned unread, so the caller owns closing it.
     */
    @NotNull
    public static InputStream retrieveNodeLogFileBundle(@NotNull Date inFromDate, @Nullable Date inToDate, @NotNull List<String> inFileList, @NotNull String inNodeUrl) throws BizFailure {

        MultivaluedMap<String, String> queryForm = new Form();
        final String currentNode = ClusterNodeUtils.getDefinedExecutionNode();
        if (currentNode != null)
            queryForm.add(RWS_PARAM_CALLER_NODE, currentNode);
        queryForm.add(RWS_PARAM_FROM_MILLIS, Long.valueOf(inFromDate.getTime()).toString());
        if (inToDate != null)
            queryForm.add(RWS_PARAM_TO_MILLIS, Long.valueOf(inToDate.getTime()).toString());
        // put replaces any existing fileList values with the whole list, giving one form value per
        // file name.
        queryForm.put(RWS_PARAM_FILE_LIST, inFileList);

        final WebResource webResource = RESTUtils.prepareWebResource(inNodeUrl, "rest/diagnostics/logbundle");
        return webResource
                .accept(MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("x-user-id", RWS_HEADER_USERNAME)
                .post(InputStream.class, queryForm);
    }

    /**
     * Copies in COPY_BUFFER_SIZE chunks until read returns -1 at end of stream and returns the
     * byte count; the output stream is neither flushed nor closed here.
     */
    private static long copy(@NotNull InputStream inInputStream, @NotNull OutputStream inOutputStream) throws IOException {
        long nread = 0L;
        byte[] buf = new byte[COPY_BUFFER_SIZE];
        int n;
        while ((n = inInputStream.read(buf)) > 0) {
            inOutputStream.write(buf, 0, n);
            nread += n;
        }
        return nread;
    }

    // not instantiable
    private StandaloneN4LogFileRetriever() {}

    private static final Logger LOGGER = Logger.getLogger(StandaloneN4LogFileRetriever.class);

    /**
     * Fixed value sent as the x-user-id header on both the list and the bundle requests.
     */
    private static final String RWS_HEADER_USERNAME = "admin";
    private static final String RWS_PARAM_CALLER_NODE = "callerNode";
    private static final String RWS_PARAM_FILE_LIST = "fileList";
    /**
     * Parameter names shared by the list and bundle requests, so both endpoints receive the same
     * window.
     */
    private static final String RWS_PARAM_FROM_MILLIS = "fromMillis";
    private static final String RWS_PARAM_TO_MILLIS = "toMillis";

    private static final int COPY_BUFFER_SIZE = 4096;
}
