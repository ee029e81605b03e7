/*
 * Tests the recorder's send and receive steps against an in-memory ActiveMQ broker started fresh
 * for each test. The setup starts a non-persistent broker on a free port and opens one started
 * connection, which the test shares with the recorder; the teardown closes that connection before
 * stopping the broker. The test sends a request, runs the receive loop on its own thread, acts as
 * the peer on both queues, and checks what was printed.
 */
package com.talbero.control.eci.tls.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The recorder's main connects to a fixed broker address (tcp://localhost:61616) that no setting covers, so this
 * drives what main does - send to TOS.IN, then print what comes back on TOS.OUT - against an embedded broker on a
 * free localhost port.
 */
public class TlsRecorderAppTest {

    private BrokerService _broker;
    private Connection _connection;

    @Before
    public void startBroker() throws Exception {
        _broker = new BrokerService();
        _broker.setPersistent(false);
        _broker.setUseJmx(false);
        // Port 0 lets the operating system pick a free port, so the real address has to be read
        // back from the connector afterwards.
        _broker.addConnector("tcp://localhost:0");
        _broker.start();
        _broker.waitUntilStarted();
        final String url = _broker.getTransportConnectors().get(0).getPublishableConnectString();
        _connection = new ActiveMQConnectionFactory(url).createConnection();
        // Consumers on a JMS connection get no messages until it is started, so the receive calls
        // depend on this.
        _connection.start();
    }

    @After
    public void stopBroker() throws Exception {
        _connection.close();
        _broker.stop();
        _broker.waitUntilStopped();
    }

    @Test
    public void sendsToTosInAndPrintsWhatComesBackOnTosOut() throws Exception {
        final String request = "<TelemetryDataEvent><Value>67</Value></TelemetryDataEvent>";
        final String reply = "<TelemetryDataResponse><Result>OK</Result></TelemetryDataResponse>";
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream standardOut = System.out;
        final AtomicReference<Throwable> receiveEnd = new AtomicReference<>();
        // Autoflush pushes each print into the buffer at once, which the polling loop below relies
        // on.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8.name()));
        try {
            final TlsRecorderApp recorder = new TlsRecorderApp();
            final long start = System.currentTimeMillis();
            // Sending before the receiver starts is what makes the send sequence 1 and the reply
            // sequence 2.
            recorder.send(_connection, request, start);
            final Thread receiver = new Thread(() -> {
                try {
                    recorder.receive(_connection, start);
                } catch (JMSException e) {
                    receiveEnd.set(e);
                }
            });
            // As a daemon, a receive loop that never ends cannot keep the JVM alive.
            receiver.setDaemon(true);
            receiver.start();

            final Session peer = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            final MessageConsumer tosIn = peer.createConsumer(peer.createQueue("TOS.IN"));
            final TextMessage sent = (TextMessage) tosIn.receive(5000L);
            assertNotNull("nothing on TOS.IN", sent);
            assertEquals(request, sent.getText());
            // The final match expects the reply printed without this XML declaration.
            peer.createProducer(peer.createQueue("TOS.OUT")).send(peer.createTextMessage(
                    "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" + reply));

            final long deadline = System.currentTimeMillis() + 5000L;
            // Polls every 20 ms until the closing recv tag appears or 5 seconds pass.
            while (!printed.toString(StandardCharsets.UTF_8.name()).contains("</recv>") && System.currentTimeMillis() < deadline) {
                Thread.sleep(20L);
            }
            // Closing the shared connection is what ends the receive loop; the thread must then
            // finish within 5 seconds.
            _connection.close();
            receiver.join(5000L);
            assertFalse("receive loop still running", receiver.isAlive());
        } finally {
            System.setOut(standardOut);
        }

        final String text = printed.toString(StandardCharsets.UTF_8.name());
        // With (?s), the trailing .* also matches across line breaks, and each elapsed value may
        // be any number of digits.
        assertTrue(text, text.matches("(?s)\\s*<send sequence='1' elapsed='\\d+'>\n" + java.util.regex.Pattern.quote(request)
                + "\n</send>\\s*<recv sequence='2' elapsed='\\d+'>\n" + java.util.regex.Pattern.quote(reply) + "\n</recv>.*"));
    }
}
