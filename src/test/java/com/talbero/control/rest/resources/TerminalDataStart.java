/*
 * Shared by the terminal-data tests. start writes a temporary Groovy file holding the example data
 * followed by a test's extra lines, points the module at it through system properties, starts it
 * on a free port and keeps that port. call and post then send form requests to that port. The port
 * lives in one static field, so start must run before any call, and the requests always go to the
 * module started last.
 */
package com.talbero.control.rest.resources;

import com.talbero.host.ModuleStart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the module as the program does, on the example terminal data (src/test/resources/terminal-data.groovy) and
 * the data a test adds to it, and calls the REST resource over HTTP.
 */
final class TerminalDataStart {

    /** The form and query fields naming the example data's yard. */
    static final String YARD = "operatorId=OPR1&complexId=CPX1&facilityId=FCY1&yardId=YRD1";

    /**
     * Set by start and read by call. It stays 0 until start runs and is overwritten by each later
     * start.
     */
    private static int _port;

    private TerminalDataStart() {
    }

    /** @return the started module, its store holding the example data and then the given Groovy data lines */
    static ModuleStart start(final String inMoreData) throws Exception {
        // Each start writes a new file, and the JVM deletes it on exit.
        final File data = File.createTempFile("terminal-data", ".groovy");
        data.deleteOnExit();
        // The extra lines follow a newline after the whole example data, so they run last and can
        // use names the data sets up, such as yard and wq. The data file's path is relative, so it
        // resolves against the working directory.
        Files.write(data.toPath(), (new String(Files.readAllBytes(Paths.get("src/test/resources/terminal-data.groovy")),
                StandardCharsets.UTF_8) + "\n" + inMoreData).getBytes(StandardCharsets.UTF_8));
        // Both properties are set before ModuleStart.start so that the start sees them. They stay
        // set for the rest of the JVM.
        System.setProperty(ModuleStart.DATA_PROPERTY, data.getPath());
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        final ModuleStart start = ModuleStart.start();
        _port = start.getHttpServer().getAddress().getPort();
        return start;
    }

    /** @return the status and text of the answer to a request of the method with the form (or none) */
    static String call(final String inMethod, final String inPath, final String inForm) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + _port + "/"
                + ControlRestServices.CONTROL_REST_SERVICES + "/" + inPath).openConnection();
        try {
            connection.setRequestMethod(inMethod);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // A null form sends no body at all, while an empty string still opens the output
            // stream and sends zero bytes.
            if (inForm != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(inForm.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int status = connection.getResponseCode();
            // Error statuses make getInputStream throw, so their bodies are read from the error
            // stream, which may be null.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /** @return the status and text of the answer to a form post */
    static String post(final String inPath, final String inForm) throws IOException {
        // The yard fields are appended after the test's fields, so every post names the example
        // data's yard.
        return call("POST", inPath, inForm + "&" + YARD);
    }
}
