package com.talbero.optimization.portal.solver.ilog;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** Stand-in for the optimisation library's stream that writes each line it is given to a logger, at debug level. */
public class LoggerOutputStream extends OutputStream {

    /**
     * @param inLogger the logger the lines go to
     */
    public LoggerOutputStream(@NotNull final Logger inLogger) {
        _logger = inLogger;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void write(final int inByte) {
        if (inByte == '\n') {
            flushLine();
        } else if (inByte != '\r') {
            _line.write(inByte);
        }
    }

    /** Logs what is left of the last line. */
    @Override
    public synchronized void flush() {
        if (_line.size() > 0) {
            flushLine();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        flush();
    }

    private void flushLine() {
        _logger.debug(_line.toString(Charset.defaultCharset()));
        _line.reset();
    }

    private final Logger _logger;
    private final ByteArrayOutputStream _line = new ByteArrayOutputStream();
}
