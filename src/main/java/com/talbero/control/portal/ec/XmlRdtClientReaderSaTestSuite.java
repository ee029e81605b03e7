/*
 * Tests that a reader keeps retrying while its socket source returns null and is connected once a
 * socket arrives, with every network object mocked. A partial mock replaces the reader's socket
 * connector and socket source. The connector captures the IoHandler the reader installs, and its
 * connect futures and dispose write one shared volatile flag that the test asserts on. Stubbing
 * and replay must finish before connect; the test then waits, raises an exception through the
 * captured handler, and destroys the reader.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.xmlrdt.XmlRdtClientReader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import junit.framework.TestCase;

import org.apache.commons.collections.map.SingletonMap;
import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.junit.Assert;
import org.powermock.api.easymock.PowerMock;

public class XmlRdtClientReaderSaTestSuite extends TestCase {
    //~ Static fields/initializers ===================================================================

    private static final Logger LOGGER = Logger.getLogger(XmlRdtClientReaderSaTestSuite.class);

    //~ Instance fields ==============================================================================

    private volatile boolean _isConnected = false;
    /**
     * Records each handler the reader passes to setHandler, so the test can later drive the
     * reader's error path directly.
     */
    private Capture<IoHandler> _ioHandlerCapture = new Capture<>();

    /**
     * The client reader keeps trying to connect while the ECN4 side is down and connects once it comes up.
     * After an exception is caught on the handler the connection no longer persists, and destroying the
     * reader shuts it down.
     */
    public void testXmlRdtMsgReader() throws Exception {
        // Only the two named methods are mocked; the real constructor receives "YARD" and a
        // consumer that drops every message.
        XmlRdtClientReader clientReader = PowerMock.createPartialMock(
                XmlRdtClientReader.class,
                new String[]{"getSocketConnector", "createSocketReadNetworkManager"},
                new Object[]{"YARD", (Consumer<String>) inXmlRdtMsg -> {}});


        PowerMock.expectPrivate(clientReader, "getSocketConnector").andReturn(getSocketConnector()).anyTimes();

        // With a start of 3, calls one to three return null and count 3→2→1→0; the fourth call
        // sees 0 and returns a mock socket.
        final AtomicInteger socketNullCounter = new AtomicInteger(3);
        PowerMock.expectPrivate(clientReader, "createSocketReadNetworkManager").andAnswer(new IAnswer<Socket>() {
            //Returning NULL, means ECN4 is gone, after a few tries it comes alive
            @Override
            public Socket answer() throws Throwable {
                Socket socket = null;
                if (socketNullCounter.get() <= 0) {
                    LOGGER.info("Making here the ECN4 process is up");
                    socket = getSocketMock();
                } else {
                    LOGGER.info("Not yet. ECN4 is down");
                    socketNullCounter.getAndDecrement();
                }
                return socket;
            }
        }).anyTimes();

        // Until replay the partial mock is still recording, so calling connect earlier would
        // register expectations instead of running the reader.
        PowerMock.replayAll(clientReader);

        //1st run, connect is established
        clientReader.connect();
        // The sleep has to outlast three null results and one successful attempt; a shorter wait
        // can make the connected assertion fail.
        Thread.sleep(TimeUnit.SECONDS.toMillis(18));
        Assert.assertTrue(_isConnected);
        Assert.assertNotNull(_ioHandlerCapture.getValue());

        // Restarts the countdown so any reconnect after the failure again meets three null sockets
        // first.
        socketNullCounter.set(3); //reset it
        //NOW Let's throw exception from the captured handler to re-connect
        IoHandler ioHandler = _ioHandlerCapture.getValue();
        // A nice mock session answers every call with defaults, so the handler's error path runs
        // without real I/O.
        ioHandler.exceptionCaught(
                EasyMock.createNiceMock(IoSession.class),
                new IOException("Connection Lost")
        );
        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
        // The flag is false here only if the mocked dispose ran after the exception.
        Assert.assertFalse(_isConnected);
        clientReader.destroy();
        // Destroy must leave the reader shut down and the flag still false.
        Assert.assertTrue(clientReader.isShutdown());
        Assert.assertFalse(_isConnected);
    }

    private SocketConnector getSocketConnector() {
        SocketConnector socketConnector = EasyMock.createNiceMock(SocketConnector.class);
        EasyMock.expect(socketConnector.getFilterChain()).andReturn(EasyMock.createNiceMock(
                DefaultIoFilterChainBuilder.class)).anyTimes();
        // The matcher replaces the previous captured handler each time the reader calls setHandler
        // again.
        socketConnector.setHandler(EasyMock.capture(_ioHandlerCapture));
        EasyMock.expectLastCall().anyTimes();
        socketConnector.dispose();
        // Besides the first isConnected answer, this is the only place the flag is set back to
        // false.
        EasyMock.expectLastCall().andAnswer(new IAnswer<Object>() {
            @Override
            public Object answer() throws Throwable {
                _isConnected = false;
                LOGGER.info("Disposing the socket connector, connection is down");
                return null;
            }
        }).anyTimes();
        // A fresh nice config per call means settings the reader applies are accepted and ignored.
        EasyMock.expect(socketConnector.getSessionConfig()).andAnswer(new IAnswer<SocketSessionConfig>() {
            @Override
            public SocketSessionConfig answer() throws Throwable {
                return EasyMock.createNiceMock(SocketSessionConfig.class);
            }
        }).anyTimes();
        IoSession ioSession = EasyMock.createNiceMock(IoSession.class);
        CloseFuture closeFuture = EasyMock.createNiceMock(CloseFuture.class);
        EasyMock.expect(closeFuture.awaitUninterruptibly()).andReturn(closeFuture).anyTimes();
        EasyMock.expect(ioSession.close(true)).andReturn(closeFuture).anyTimes();

        // One managed session whose close(true) hands back a future that completes at once, so the
        // reader never blocks closing it.
        EasyMock.expect(socketConnector.getManagedSessionCount()).andReturn(1).anyTimes();
        EasyMock.expect(socketConnector.getManagedSessions()).andReturn(new SingletonMap(1, ioSession)).anyTimes();

        // The connector is replayed later, only after its connect expectation is recorded.
        EasyMock.replay(ioSession, closeFuture);
        /*
         * The very first isConnected check reports false, every later one reports true
         */
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        EasyMock.expect(socketConnector.connect((SocketAddress) EasyMock.anyObject(InetSocketAddress.class))).andAnswer(new IAnswer<ConnectFuture>() {
            @Override
            public ConnectFuture answer() throws Throwable {
                // Each connect gets a new future, but every future shares atomicBoolean, so the
                // one-time false applies across all connects.
                ConnectFuture connectFuture = EasyMock.createNiceMock(ConnectFuture.class);
                EasyMock.expect(connectFuture.isConnected()).andAnswer(new IAnswer<Boolean>() {
                    @Override
                    public Boolean answer() throws Throwable {
                        LOGGER.info("Resetting isConnected");
                        // The argument runs first and sets the flag to true; getAndSet then
                        // returns the old value. First call: returns false, flag ends false,
                        // atomic becomes true. Every later call returns true and leaves the flag
                        // true.
                        return _isConnected = atomicBoolean.getAndSet(_isConnected = true);
                    }
                }).anyTimes();
                // Returns the same future immediately, so the reader's wait for the connection
                // never blocks.
                EasyMock.expect(connectFuture.awaitUninterruptibly()).andReturn(connectFuture).anyTimes();
                EasyMock.replay(connectFuture);
                return connectFuture;
            }
        }).anyTimes();
        EasyMock.replay(socketConnector);
        return socketConnector;
    }

    private Socket getSocketMock() throws Exception {

        // Strict mocks: any call not stubbed here fails instead of returning a default.
        InetAddress inetAddress = EasyMock.createMock(InetAddress.class);
        EasyMock.expect(inetAddress.getHostName()).andReturn("localhost").anyTimes();
        EasyMock.replay(inetAddress);
        Socket socket = EasyMock.createMock(Socket.class);
        EasyMock.expect(socket.getInetAddress()).andReturn(inetAddress).anyTimes();
        EasyMock.expect(socket.getPort()).andReturn(13110).anyTimes();
        // Closing is allowed any number of times, so repeated shutdowns don't break the mock.
        socket.close();
        EasyMock.expectLastCall().anyTimes();
        EasyMock.replay(socket);
        return socket;
    }
}
