/*
 * Starts the module with an HTTP server on a free port and sends POST and DELETE requests to the
 * AHT request path under a work queue. Each answer's status and body text are compared with the
 * exact argument error the resource gives. The shared call helper opens one connection per request
 * and sends an empty form body for POST. It reads the error stream for statuses of 400 and above,
 * so the error text ends up in the returned string.
 */
package com.talbero.control.rest.resources;

import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the module as the program does and calls the REST resource it serves over HTTP. Only the parameter checks of
 * the AHT request answer without the host: past them every endpoint looks up the yard through the host.
 */
public class ControlRestServicesTest {

    private static ModuleStart _start;
    private static int _port;

    @BeforeClass
    public static void startModule() throws Exception {
        // Port "0" lets the server bind any free port, and the real port is read back from the
        // server's address afterwards, so the test needs no fixed port to be free.
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
        // When the resource is not served, getHttpServer gives null, and this assert fails with a
        // clear message before the next line would throw.
        assertNotNull("the REST resource is not served", _start.getHttpServer());
        _port = _start.getHttpServer().getAddress().getPort();
    }

    @AfterClass
    public static void stopModule() {
        // JUnit 4 runs @AfterClass even when @BeforeClass failed, so _start can still be null
        // here.
        if (_start != null) {
            _start.stop();
        }
    }

    @Test
    public void servesAhtRequestAndCancelUnderTheWorkQueuePath() throws Exception {
        // Without a quantity field, both methods answer with the same quantity error, which shows
        // that one path serves both POST and DELETE.
        assertEquals("400 java.lang.IllegalArgumentException: quantity cannot be empty", call("POST", "queue/7/ahtRequest"));
        assertEquals("400 java.lang.IllegalArgumentException: quantity cannot be empty", call("DELETE", "queue/7/ahtRequest"));
    }

    @Test
    public void ahtRequestAndCancelRejectBadParametersWithBadRequest() throws Exception {
        assertEquals("400 java.lang.IllegalArgumentException: quantity must be a positive integer",
                     call("POST", "queue/7/ahtRequest?quantity=-2"));
        assertEquals("400 java.lang.IllegalArgumentException: WorkQueue identifier must be a numeric value",
                     call("POST", "queue/Q1/ahtRequest?quantity=2"));
        // A fractional identifier such as 1.5 gets past the numeric check that refuses Q1 and
        // fails in a number parse instead. Only the prefix is compared because the exception's own
        // message is not fixed here.
        final String fraction = call("POST", "queue/1.5/ahtRequest?quantity=2");
        assertTrue(fraction, fraction.startsWith("400 java.lang.NumberFormatException"));

        assertEquals("400 java.lang.IllegalArgumentException: quantity must be a positive integer",
                     call("DELETE", "queue/7/ahtRequest?quantity=x&dispatchState=dispatched"));
        assertEquals("400 java.lang.IllegalArgumentException: dispatchState cannot be empty",
                     call("DELETE", "queue/7/ahtRequest?quantity=2"));
        // Only dispatched and undispatched are accepted, and the refused value is named in the
        // message.
        assertEquals("400 java.lang.IllegalArgumentException: all not allowed for dispatchState, allowed values are dispatched and undispatched",
                     call("DELETE", "queue/7/ahtRequest?quantity=2&dispatchState=all"));
        // The mixed-case Undispatched is not refused as a dispatchState here, and the answer that
        // comes back is the queue identifier error.
        assertEquals("400 java.lang.IllegalArgumentException: WorkQueue identifier must be a numeric value",
                     call("DELETE", "queue/Q1/ahtRequest?quantity=2&dispatchState=Undispatched"));
    }

    /** @return the status and the text of the answer of the resource to a form request without fields */
    private static String call(final String inMethod, final String inPath) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + _port + "/"
                + ControlRestServices.CONTROL_REST_SERVICES + "/" + inPath).openConnection();
        try {
            connection.setRequestMethod(inMethod);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Setting doOutput and closing the stream at once sends a zero-length form, so the
            // server sees a POST with no fields at all.
            if ("POST".equals(inMethod)) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            final int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so those bodies come
            // from the error stream. That stream can be null when there is no body, and then only
            // the status is returned.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            // Disconnecting in finally releases the connection even when reading the answer
            // throws.
            connection.disconnect();
        }
    }
}
