package com.talbero.argo.business.bento;

import com.talbero.community.message.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Stand-in for the host platform's bento test server: only what this module calls. */
public class TestBentoServer implements AutoCloseable {

    private final int _portNumber;
    private final List<Message> _receivedMessages = new ArrayList<>();

    /**
     * @param inPortNumber the port to listen on
     */
    public TestBentoServer(final int inPortNumber) {
        _portNumber = inPortNumber;
    }

    /** Starts listening; not available outside the host platform. */
    public TestBentoServer start() {
        throw new UnsupportedOperationException("start needs the host platform");
    }

    /** Stops listening; not available outside the host platform. */
    public void shutdown() {
        throw new UnsupportedOperationException("shutdown needs the host platform");
    }

    /** Stops listening, as {@link #shutdown()} does. */
    @Override
    public void close() {
        shutdown();
    }

    /** Waits for messages; not available outside the host platform. */
    public List<Message> awaitMessages(final int inCount, final long inTimeout, final TimeUnit inUnit) throws TimeoutException {
        throw new UnsupportedOperationException("awaitMessages needs the host platform");
    }

    /** @return the messages received so far */
    public List<Message> getReceivedMessages() {
        return new ArrayList<>(_receivedMessages);
    }

    /**
     * @param inServerSocket the socket the server accepts on
     * @return the task that accepts connections
     */
    protected ServerSocketCallable getServerSocketCallable(final ServerSocket inServerSocket) {
        return new ServerSocketCallable(inServerSocket);
    }

    /** Accepts connections on the server socket. */
    protected class ServerSocketCallable implements Callable<Void> {

        private final ServerSocket _serverSocket;

        /**
         * @param inServerSocket the socket to accept on
         */
        protected ServerSocketCallable(final ServerSocket inServerSocket) {
            _serverSocket = inServerSocket;
        }

        /**
         * @param inSocket an accepted connection
         * @return the task that serves it
         */
        protected SocketTask getSocketTask(final Socket inSocket) {
            return new SocketTask(inSocket);
        }

        /** Not available outside the host platform. */
        @Override
        public Void call() throws Exception {
            throw new UnsupportedOperationException("call needs the host platform");
        }
    }

    /** Serves one connection. */
    protected class SocketTask {

        private final Socket _socket;

        /**
         * @param inSocket the connection served
         */
        protected SocketTask(final Socket inSocket) {
            _socket = inSocket;
        }

        /**
         * Writes the reply to a message; not available outside the host platform.
         *
         * @param inMessage the message received
         * @param inStream where the reply goes
         * @throws IOException when writing fails
         */
        protected void writeResponse(final Message inMessage, final DataOutputStream inStream) throws IOException {
            throw new UnsupportedOperationException("writeResponse needs the host platform");
        }
    }
}
