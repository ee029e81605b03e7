/*
 * Starts an Apache XML-RPC WebServer on a free loopback port whose only handler, run_keyword,
 * records the method name and parameters of each call. It then runs PtafXmlRpcCmd.main against
 * that server and checks the single call it makes. The server is started before each test and shut
 * down after it.
 */
package com.talbero.control.eci.tls.util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Runs the XML-RPC command's main against an XML-RPC peer on localhost and checks the call the peer gets.
 */
public class PtafXmlRpcCmdTest {

    private WebServer _webServer;
    /**
     * Synchronized lists, because the web server runs handlers on its own threads while the test
     * thread reads the results.
     */
    private final List<String> _methods = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object[]> _calls = Collections.synchronizedList(new ArrayList<Object[]>());

    @Before
    public void startPeer() throws Exception {
        // Port 0 picks a free port, and the test reads the real one with getPort once the server
        // has started.
        _webServer = new WebServer(0, InetAddress.getLoopbackAddress());
        _webServer.getXmlRpcServer().setHandlerMapping(inHandlerName -> {
            // Any other method name fails with a no-such-handler error, so a call under a wrong
            // name is never recorded and the assertions fail.
            if (!"run_keyword".equals(inHandlerName)) {
                throw new XmlRpcNoSuchHandlerException(inHandlerName);
            }
            return (XmlRpcRequest inRequest) -> {
                _methods.add(inRequest.getMethodName());
                // The parameters are copied into an array so each call can be compared as a whole.
                final Object[] parameters = new Object[inRequest.getParameterCount()];
                for (int i = 0; i < parameters.length; i++) {
                    parameters[i] = inRequest.getParameter(i);
                }
                _calls.add(parameters);
                // Any non-null reply does here; the test checks only what the server received.
                return "ok";
            };
        });
        _webServer.start();
    }

    @After
    public void stopPeer() {
        _webServer.shutdown();
    }

    @Test
    public void callsRunKeywordWithTheKeywordAndParameters() throws Exception {
        final String url = "http://localhost:" + _webServer.getPort() + "/RPC2";

        PtafXmlRpcCmd.main(new String[]{"-url", url, "-keyword", "Move Shuttle", "-parameters", "'SH01', 3"});

        assertEquals(Collections.singletonList("run_keyword"), _methods);
        final Object[] call = _calls.get(0);
        assertEquals(3, call.length);
        // The keyword Move Shuttle arrives lower-cased, with the space turned into an underscore.
        assertEquals("move_shuttle", call[0]);
        // The parameter text 'SH01', 3 is parsed into a String and an Integer, and the two are
        // sent together as one array.
        assertArrayEquals(new Object[]{"SH01", 3}, (Object[]) call[1]);
        // A third argument, an empty string, follows the keyword and its parameters.
        assertEquals("", call[2]);
    }
}
