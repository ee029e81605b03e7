/*
 * Stand-in for the two outside servers that the test issue report generator
 * (com.talbero.control.util.JiraTestIssueReportGenerator) reads: the issue tracker's REST search and the build
 * server's REST list of currently failing tests. The program names both by fixed host names; the JDK's proxy
 * setting (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>) sends those requests here, and the request path
 * tells which server is asked. It serves what is put into it: issues and failing tests.
 */
package com.talbero.host.reportpeers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Answers <code>GET /rest/api/2/search</code> (issue tracker, basic authentication; JSON
 * <code>{"total":n,"issues":[{"key":..,"fields":{"summary":..,"status":{"name":..}}}]}</code>),
 * <code>GET /guestAuth/app/rest/testOccurrences?locator=...affectedProject:&lt;id&gt;,count:&lt;n&gt;</code> (build server; XML
 * <code>&lt;testOccurrences count&gt;&lt;testOccurrence id name status href/&gt;..</code>) and
 * <code>GET /guestAuth/app/rest/testOccurrences/id:&lt;n&gt;,build:(id:&lt;n&gt;)</code> (one occurrence with its
 * <code>&lt;build id buildTypeId/&gt;</code>).
 */
public class ReportPeersStandIn {

    /**
     * Starts the stand-in on localhost.
     *
     * @param inArgs port (0 = any free one), issue tracker user, password, issues file (lines
     *               <code>KEY|status|summary</code>), failing tests file (lines <code>project|buildType|test name</code>)
     */
    public static void main(@NotNull final String[] inArgs) throws IOException {
        if (inArgs.length != 5) {
            throw new IllegalArgumentException("syntax: <port> <user> <password> <issues file> <failing tests file>");
        }
        final ReportPeersStandIn standIn = new ReportPeersStandIn(Integer.parseInt(inArgs[0]), inArgs[1], inArgs[2]);
        for (String line : Files.readAllLines(Paths.get(inArgs[3]), StandardCharsets.UTF_8)) {
            final String[] parts = line.split("\\|", 3);
            if (parts.length == 3) {
                standIn.addIssue(parts[0], parts[1], parts[2]);
            }
        }
        for (String line : Files.readAllLines(Paths.get(inArgs[4]), StandardCharsets.UTF_8)) {
            final String[] parts = line.split("\\|", 3);
            if (parts.length == 3) {
                standIn.addFailingTest(parts[0], parts[1], parts[2]);
            }
        }
        System.out.println("report peers stand-in on port " + standIn.getPort());
    }

    public ReportPeersStandIn(final int inPort, @NotNull final String inUser, @NotNull final String inPassword)
            throws IOException {
        _authorization = "Basic " + Base64.getEncoder().encodeToString(
                (inUser + ':' + inPassword).getBytes(StandardCharsets.UTF_8));
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), inPort), 0);
        _server.createContext("/rest/api/2/search", this::serveIssues);
        _server.createContext("/guestAuth/app/rest/testOccurrences", this::serveTestOccurrences);
        _server.start();
    }

    /** Puts an issue into the issue tracker. */
    public synchronized void addIssue(@NotNull final String inKey, @NotNull final String inStatus,
                                      @NotNull final String inSummary) {
        _issues.add(new String[]{inKey, inStatus, inSummary});
    }

    /** Puts a currently failing test of a build configuration of a project into the build server. */
    public synchronized void addFailingTest(@NotNull final String inProjectId, @NotNull final String inBuildTypeId,
                                            @NotNull final String inTestName) {
        _failingTests.add(new String[]{inProjectId, inBuildTypeId, inTestName});
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * The request's query is never read: every stored issue comes back on one page with startAt 0
     * and total equal to the number stored, unlike the issue tracker's search, which filters by
     * the query's jql and pages by startAt and maxResults.
     */
    private synchronized void serveIssues(@NotNull final HttpExchange inExchange) throws IOException {
        if (!_authorization.equals(inExchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(inExchange, 401, "application/json", "{\"errorMessages\":[\"not authenticated\"]}");
            return;
        }
        final JsonArray issues = new JsonArray();
        for (String[] issue : _issues) {
            final JsonObject status = new JsonObject();
            status.addProperty("name", issue[1]);
            final JsonObject fields = new JsonObject();
            fields.addProperty("summary", issue[2]);
            fields.add("status", status);
            final JsonObject json = new JsonObject();
            json.addProperty("key", issue[0]);
            json.add("fields", fields);
            issues.add(json);
        }
        final JsonObject result = new JsonObject();
        result.addProperty("startAt", 0);
        result.addProperty("total", issues.size());
        result.add("issues", issues);
        respond(inExchange, 200, "application/json", result.toString());
    }

    private synchronized void serveTestOccurrences(@NotNull final HttpExchange inExchange) throws IOException {
        final Matcher one = OCCURRENCE_PATTERN.matcher(inExchange.getRequestURI().getPath());
        if (one.find()) {
            final int index = Integer.parseInt(one.group(1));
            if (index >= _failingTests.size()) {
                respond(inExchange, 404, "text/plain", "no test occurrence " + index);
                return;
            }
            final String[] test = _failingTests.get(index);
            respond(inExchange, 200, "application/xml", "<testOccurrence" + occurrenceAttributes(index)
                    + "><build id=\"" + index + "\" buildTypeId=\"" + xml(test[1]) + "\"/></testOccurrence>");
            return;
        }
        final String query = inExchange.getRequestURI().getQuery();
        final Matcher project = PROJECT_PATTERN.matcher(query == null ? "" : query);
        final Matcher count = COUNT_PATTERN.matcher(query == null ? "" : query);
        final String projectId = project.find() ? project.group(1) : null;
        final int limit = count.find() ? Integer.parseInt(count.group(1)) : Integer.MAX_VALUE;
        final StringBuilder occurrences = new StringBuilder();
        int found = 0;
        // Only the locator's affectedProject and count dimensions are read; any other dimension is
        // ignored, and every stored test is reported with status FAILURE, unlike the build server,
        // which applies the whole locator.
        for (int index = 0; index < _failingTests.size() && found < limit; index++) {
            if (_failingTests.get(index)[0].equals(projectId)) {
                occurrences.append("<testOccurrence").append(occurrenceAttributes(index)).append("/>");
                found++;
            }
        }
        respond(inExchange, 200, "application/xml",
                "<testOccurrences count=\"" + found + "\">" + occurrences + "</testOccurrences>");
    }

    @NotNull
    private String occurrenceAttributes(final int inIndex) {
        final String id = "id:" + inIndex + ",build:(id:" + inIndex + ")";
        return " id=\"" + id + "\" name=\"" + xml(_failingTests.get(inIndex)[2])
                + "\" status=\"FAILURE\" href=\"/guestAuth/app/rest/testOccurrences/" + id + "\"";
    }

    @NotNull
    private static String xml(@NotNull final String inText) {
        return inText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void respond(@NotNull final HttpExchange inExchange, final int inStatus,
                                @NotNull final String inContentType, @NotNull final String inBody) throws IOException {
        final byte[] body = inBody.getBytes(StandardCharsets.UTF_8);
        inExchange.getResponseHeaders().set("Content-Type", inContentType + ";charset=UTF-8");
        inExchange.sendResponseHeaders(inStatus, body.length);
        try (OutputStream out = inExchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final Pattern OCCURRENCE_PATTERN = Pattern.compile("/testOccurrences/id:(\\d+),");
    private static final Pattern PROJECT_PATTERN = Pattern.compile("affectedProject:([^,&]+)");
    private static final Pattern COUNT_PATTERN = Pattern.compile("count:(\\d+)");

    private final HttpServer _server;
    private final String _authorization;
    private final List<String[]> _issues = new ArrayList<>();
    private final List<String[]> _failingTests = new ArrayList<>();
}
