/*
 * Starts the peer HTTP server on a free port and routes the JDK's plain-HTTP traffic to it through
 * the proxy settings. The results folder is pointed at a temporary folder. The test loads issues
 * and failing tests into the server, runs the generator's main, and reads every HTML report from
 * the single zip it writes. The After method stops the server and puts the three system properties
 * back as they were, so other tests see the JVM unchanged.
 */
package com.talbero.control.util;

import com.talbero.host.reportpeers.ReportPeersStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the report generator's main against the issue tracker and build server stand-in on localhost (reached
 * through the JDK's http proxy setting) and checks the zipped per-project reports it writes into the results folder.
 */
public class JiraTestIssueReportGeneratorTest {

    /**
     * These are the system properties the test overwrites and the After method restores.
     */
    private static final String[] SETTINGS = {"http.proxyHost", "http.proxyPort", "test-results.dir"};

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    private ReportPeersStandIn _peers;
    /**
     * This holds the earlier values; a null value means the property was unset.
     */
    private final Map<String, String> _savedSettings = new TreeMap<>();

    @Before
    public void startPeers() throws Exception {
        // Port 0 is passed here; the port actually used is read back with getPort when the proxy
        // is set.
        _peers = new ReportPeersStandIn(0, "jdoe", "secret");
        for (String setting : SETTINGS) {
            _savedSettings.put(setting, System.getProperty(setting));
        }
        // With this proxy, every plain-HTTP URL the generator opens goes to the local server,
        // whatever its host name.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(_peers.getPort()));
        System.setProperty("test-results.dir", _tmp.getRoot().getPath());
    }

    @After
    public void stopPeers() {
        _peers.stop();
        for (Map.Entry<String, String> setting : _savedSettings.entrySet()) {
            // System.setProperty rejects a null value, so a property that was unset before is
            // cleared instead.
            if (setting.getValue() == null) {
                System.clearProperty(setting.getKey());
            } else {
                System.setProperty(setting.getKey(), setting.getValue());
            }
        }
    }

    @Test
    public void writesFailingTestsOfEachProjectWithTheirIssues() throws Exception {
        _peers.addIssue("CTL-101", "Open", "com.talbero.x.FooTest.testBar fails on the nightly build");
        _peers.addIssue("CTL-102", "Resolved", "crane import is slow");
        _peers.addFailingTest("A4", "A4_IntegrationTests", "com.talbero.x.FooTest.testBar");
        // This test sits under a second build type of A4 and must not show up in A4's report.
        _peers.addFailingTest("A4", "bt1785", "com.talbero.x.ExcludedTest.testOld");
        _peers.addFailingTest("N431", "N431_Unit", "com.talbero.y.BazTest.testQux");

        // The two arguments are the user and password that the server was created with.
        JiraTestIssueReportGenerator.main(new String[]{"jdoe", "secret"});

        // The zip lands in a folder below the results dir that follows the generator's package and
        // class name, and there must be exactly one.
        final File[] zips = new File(_tmp.getRoot(), "com/talbero/control/util/JiraTestIssueReportGenerator").listFiles();
        assertEquals(1, zips.length);
        final Map<String, String> reports = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                final ByteArrayOutputStream html = new ByteArrayOutputStream();
                // ZipInputStream reports end of stream at the end of each entry, so the copy reads
                // only the current entry.
                IOUtils.copy(zip, html);
                reports.put(entry.getName(), new String(html.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        // Four reports are expected, including two for projects that get no failing test here.
        assertEquals("[A4.html, Apex302rel.html, ApexTrunk_1.html, N431.html]", reports.keySet().toString());
        final String a4 = reports.get("A4.html");
        // The row for the A4 failure names its build type and the open issue whose text mentions
        // the test.
        assertTrue(a4, a4.matches("(?s).*<td>com.talbero.x.FooTest.testBar</td><td>A4_IntegrationTests</td><td>CTL-101 \\(Open\\).*"));
        assertFalse(a4, a4.contains("ExcludedTest"));
        // The resolved issue does not mention any failing test, so it is left out.
        assertFalse(a4, a4.contains("CTL-102"));
        // The report names the user that read the issues.
        assertTrue(a4, a4.contains("Issues as read by jdoe"));
        final String n431 = reports.get("N431.html");
        // A failing test that no issue mentions gets "no issue".
        assertTrue(n431, n431.matches("(?s).*<td>com.talbero.y.BazTest.testQux</td><td>N431_Unit</td><td>no issue</td>.*"));
        // A project with no failing tests has no table cells.
        assertFalse(reports.get("ApexTrunk_1.html"), reports.get("ApexTrunk_1.html").contains("<td>"));
    }
}
