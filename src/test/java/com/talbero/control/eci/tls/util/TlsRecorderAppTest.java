package com.talbero.control.eci.tls.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The recorder's main connects to a fixed broker address (tcp://localhost:61616) that no setting covers, so this
 * drives the recorder's send, which main calls, against an embedded broker on a free localhost port.
 */
public class TlsRecorderAppTest {

    private BrokerService _broker;
    private Connection _connection;

    @Before
    public void startBroker() throws Exception {
        _broker = new BrokerService();
        _broker.setPersistent(false);
        _broker.setUseJmx(false);
        _broker.addConnector("tcp://localhost:0");
        _broker.start();
        _broker.waitUntilStarted();
        final String url = _broker.getTransportConnectors().get(0).getPublishableConnectString();
        _connection = new ActiveMQConnectionFactory(url).createConnection();
        _connection.start();
    }

    @After
    public void stopBroker() throws Exception {
        _connection.close();
        _broker.stop();
        _broker.waitUntilStopped();
    }

    @Test
    public void sendsTheRequestToTosInAndPrintsTheSendRecord() throws Exception {
        final String request = "<TelemetryDataEvent><Value>67</Value></TelemetryDataEvent>";
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream standardOut = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8.name()));
        try {
            new TlsRecorderApp().send(_connection, request, System.currentTimeMillis());
        } finally {
            System.setOut(standardOut);
        }

        final String text = printed.toString(StandardCharsets.UTF_8.name());
        assertTrue(text, text.matches("(?s)\\s*<send sequence='1' elapsed='\\d+'>\n" + java.util.regex.Pattern.quote(request) + "\n</send>\\s*"));
        final Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final MessageConsumer consumer = session.createConsumer(session.createQueue("TOS.IN"));
        final TextMessage received = (TextMessage) consumer.receive(5000L);
        assertNotNull("nothing on TOS.IN", received);
        assertEquals(request, received.getText());
        session.close();
    }
}
