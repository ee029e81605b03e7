/*
 * Starts a JDK HttpServer on the loopback address that plays a node with two logs. One context
 * answers the log list as XML, the other answers a form-posted file list with a zip of the
 * requested logs. The test runs the retriever's main against it and checks the written file is the
 * logs joined in list order. It also checks that exactly one list query, with both time bounds,
 * and one bundle request naming both files arrived. The server runs from Before to After so each
 * test gets a fresh port.
 */
package com.talbero.control.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the log retriever's main against a node stand-in on localhost (a JDK HTTP server serving the log list and
 * the zipped log bundle) and checks the file it writes.
 */
public class StandaloneN4LogFileRetrieverTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    private HttpServer _server;
    /**
     * Handlers run on the server's threads, so the recorded requests go into synchronized lists.
     */
    private final List<String> _listQueries = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> _bundleForms = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Insertion order sets the order of the XML list and of the zip entries, which the expected
     * output a then b depends on.
     */
    private final Map<String, String> _nodeLogs = new LinkedHashMap<>();

    @Before
    public void startNode() throws IOException {
        _nodeLogs.put("logs/a.log", "line a1\nline a2\n");
        _nodeLogs.put("logs/b.log", "line b1\n");
        // Port 0 takes any free port; a backlog of 0 leaves the queue length to the system.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/rest/diagnostics/loglist", this::serveLogList);
        _server.createContext("/rest/diagnostics/logbundle", this::serveLogBundle);
        _server.start();
    }

    @After
    public void stopNode() {
        _server.stop(0);
    }

    @Test
    public void writesTheLogsOfTheNode() throws Exception {
        final File output = new File(_tmp.getRoot(), "logs.txt");
        final String nodeUrl = "http://localhost:" + _server.getAddress().getPort() + "/";

        // The arguments are passed in this order: a number, the output file path, and the node's
        // base URL.
        StandaloneN4LogFileRetriever.main(new String[]{"600", output.getPath(), nodeUrl});

        // The output is a.log then b.log with no separator, exactly as each file's text ends.
        assertEquals("line a1\nline a2\nline b1\n", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, _listQueries.size());
        // Both bounds must be numbers, in either order, with no other parameters.
        assertTrue(_listQueries.get(0), _listQueries.get(0).matches("fromMillis=\\d+&toMillis=\\d+|toMillis=\\d+&fromMillis=\\d+"));
        assertEquals(1, _bundleForms.size());
        assertTrue(_bundleForms.get(0), _bundleForms.get(0).contains("fileList=logs/a.log"));
        assertTrue(_bundleForms.get(0), _bundleForms.get(0).contains("fileList=logs/b.log"));
    }

    private void serveLogList(final HttpExchange inExchange) throws IOException {
        // The raw query is stored undecoded, as the client sent it.
        _listQueries.add(inExchange.getRequestURI().getRawQuery());
        final StringBuilder xml = new StringBuilder("<nodeFiles>");
        for (String path : _nodeLogs.keySet()) {
            xml.append("<file><filePath>").append(path).append("</filePath></file>");
        }
        xml.append("</nodeFiles>");
        inExchange.getResponseHeaders().add("Content-Type", "application/xml");
        reply(inExchange, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveLogBundle(final HttpExchange inExchange) throws IOException {
        // The whole form is URL-decoded first, so an encoded slash in a path still matches the
        // plain fileList=path text below.
        final String form = URLDecoder.decode(new String(inExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                StandardCharsets.UTF_8.name());
        _bundleForms.add(form);
        final ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (Map.Entry<String, String> log : _nodeLogs.entrySet()) {
                // Only the logs named in the form go into the zip, so a missing name shows up as
                // missing output.
                if (form.contains("fileList=" + log.getKey())) {
                    zip.putNextEntry(new ZipEntry(log.getKey()));
                    zip.write(log.getValue().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
        }
        inExchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        reply(inExchange, zipBytes.toByteArray());
    }

    private static void reply(final HttpExchange inExchange, final byte[] inBody) throws IOException {
        // Passing the exact length sends a fixed-length body.
        inExchange.sendResponseHeaders(200, inBody.length);
        // Closing the body stream completes the exchange.
        try (OutputStream body = inExchange.getResponseBody()) {
            body.write(inBody);
        }
    }
}
