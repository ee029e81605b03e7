/*
 * Connects on one background thread and retries every RETRY_SECONDS (3 seconds) until destroy is
 * called; in this stub, createSocketReadNetworkManager always throws, so every attempt is caught
 * at the address lookup, logged as an error and rescheduled, no connection is ever made, and the
 * consumer never receives a message.
 */
package com.talbero.argo.xmlrdt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's XML-RDT client reader: keeps a connection to the equipment-control side,
 * retrying while that side is down, and hands each message received to a consumer.
 */
public class XmlRdtClientReader {
    private static final long RETRY_SECONDS = 3L;
    private static final Logger LOGGER = Logger.getLogger(XmlRdtClientReader.class);

    private final String _yardId;
    private final Consumer<String> _messageConsumer;
    private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();
    private volatile SocketConnector _connector;
    private volatile boolean _shutdown;

    /** A reader for the yard that hands messages to the consumer. */
    public XmlRdtClientReader(@NotNull final String inYardId, @NotNull final Consumer<String> inMessageConsumer) {
        _yardId = inYardId;
        _messageConsumer = inMessageConsumer;
    }

    /** Starts connecting in the background; retries until connected or destroyed. */
    public void connect() {
        _executor.execute(this::tryConnect);
    }

    /** Closes the connection and stops the reader. */
    public void destroy() {
        _shutdown = true;
        disposeConnector();
        _executor.shutdownNow();
    }

    /** Whether the reader was destroyed. */
    public boolean isShutdown() {
        return _shutdown;
    }

    private void tryConnect() {
        if (_shutdown) {
            return;
        }
        final Socket socket;
        try {
            socket = createSocketReadNetworkManager();
        } catch (RuntimeException e) {
            LOGGER.error("Yard " + _yardId + ": no XML-RDT address", e);
            scheduleRetry();
            return;
        }
        if (socket == null) {
            LOGGER.info("Yard " + _yardId + ": XML-RDT side not reachable, retrying");
            scheduleRetry();
            return;
        }
        final InetSocketAddress address = new InetSocketAddress(socket.getInetAddress().getHostName(), socket.getPort());
        try {
            socket.close();
        } catch (IOException e) {
            LOGGER.warn("Yard " + _yardId + ": could not close the probe socket", e);
        }
        final SocketConnector connector = getSocketConnector();
        connector.setHandler(new ReaderHandler());
        final ConnectFuture future = connector.connect(address);
        future.awaitUninterruptibly();
        if (!future.isConnected()) {
            connector.dispose();
            scheduleRetry();
            return;
        }
        _connector = connector;
        LOGGER.info("Yard " + _yardId + ": connected to " + address);
    }

    private void scheduleRetry() {
        if (!_shutdown) {
            _executor.schedule(this::tryConnect, RETRY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private void disposeConnector() {
        final SocketConnector connector = _connector;
        _connector = null;
        if (connector != null) {
            for (final IoSession session : connector.getManagedSessions().values()) {
                session.close(true).awaitUninterruptibly();
            }
            connector.dispose();
        }
    }

    @NotNull
    private SocketConnector getSocketConnector() {
        return new NioSocketConnector();
    }

    /** The socket of the equipment-control side; its address lives in the host's settings, which this stand-in does not have. */
    @Nullable
    private Socket createSocketReadNetworkManager() {
        throw new UnsupportedOperationException("the host's equipment-control address settings are not available in this stand-in");
    }

    private final class ReaderHandler extends IoHandlerAdapter {
        @Override
        public void messageReceived(final IoSession inSession, final Object inMessage) throws CharacterCodingException {
            final String text = inMessage instanceof IoBuffer
                    ? ((IoBuffer) inMessage).getString(StandardCharsets.UTF_8.newDecoder())
                    : String.valueOf(inMessage);
            _messageConsumer.accept(text);
        }

        @Override
        public void exceptionCaught(final IoSession inSession, final Throwable inCause) {
            LOGGER.warn("Yard " + _yardId + ": XML-RDT connection lost, reconnecting", inCause);
            disposeConnector();
            scheduleRetry();
        }
    }
}
