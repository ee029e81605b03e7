/*
 * Adapts character output to log4j. Written characters collect in a buffer, and each complete line
 * ended by System.lineSeparator() becomes one log event at the configured level, with the optional
 * prefix in front. With auto-flush on, which is the default, complete lines are emitted on every
 * write and an unterminated tail waits for more input. flush and close also emit that tail, so no
 * text stays buffered.
 */
package com.talbero.control.util;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.lang.String.format;

/**
 * A {@link Writer} that sends lines to a log4j {@link Logger}.
 */
public class Log4jWriter extends Writer {

    @Override
    @NotNull
    public String toString() {
        return format( "%s(%s@%s%s)",
            super.toString(),
            _logger.getName(),
            _level,
            _autoFlush ? ",autoflush" : "" );
    }

    @Override
    public void write( @NotNull final char[] inBuffer, final int inOffset, final int inLength )
        throws IOException {
        // The separator is searched for across the whole buffer, so a separator split over two
        // writes, such as \r then \n, is still found once both parts arrive.
        _stringBuilder.append( inBuffer, inOffset, inLength );
        if ( _autoFlush ) {
            flushLine();
        }
    }

    /**
     * Emits every complete line and keeps the unterminated rest. Example with separator \n: the
     * buffer "a\nb\nc" logs "a", then "b", and leaves "c"; a buffer that ends in the separator is
     * left empty.
     */
    public void flushLine() throws IOException {
        if ( _stringBuilder.length() == 0 ) {
            return;
        }
        final String lineSeparatorString = getLineSeparatorString();
        final int lineSeparatorStringLength = lineSeparatorString.length();
        while ( _stringBuilder.length() > 0 ) {
            final int lineSeparatorPosition = _stringBuilder.indexOf( lineSeparatorString );
            if ( lineSeparatorPosition < 0 ) {
                break;
            }
            writeLogLine( _stringBuilder.substring( 0, lineSeparatorPosition ) );
            // The buffer is rebuilt from the text after the separator, so each pass cuts one line
            // off the front.
            final String continuation = _stringBuilder.substring( lineSeparatorPosition + lineSeparatorStringLength );
            _stringBuilder.setLength( 0 );
            _stringBuilder.append( continuation );
        }
    }

    @Override
    public void flush() throws IOException {
        flushLine();
        // Whatever flushLine left contains no separator; it is logged as a final line so the
        // buffer ends empty.
        if ( _stringBuilder.length() > 0 ) {
            writeLogLine( _stringBuilder.toString() );
            _stringBuilder.setLength( 0 );
        }
    }

    @Override
    public void close() throws IOException {
        flush();
    }

    @NotNull
    private static String getLineSeparatorString() {
        final String lineSeparatorString = System.lineSeparator();
        assert lineSeparatorString != null;
        return lineSeparatorString;
    }

    private void writeLogLine( @NotNull final String inLogLine ) {
        // A null prefix logs the line unchanged.
        _logger.log( _level, ( _linePrefix == null ? "" : _linePrefix ).concat( inLogLine ) );
    }

    private final Logger _logger;
    private final Level _level;
    /**
     * The only mutable setting; when it is false, lines accumulate until flush, flushLine or close
     * is called.
     */
    private boolean _autoFlush;
    private final StringBuilder _stringBuilder;
    private final String _linePrefix;

    /**
     * Initializes {@link Log4jWriter} with the specified {@link Logger} and logging {@link Level}.
     */
    public Log4jWriter( @Nullable final String inLinePrefix, @NotNull final Logger inLogger, @NotNull final Level inLevel ) {
        _linePrefix = inLinePrefix;
        _logger = inLogger;
        _level = inLevel;
        _stringBuilder = new StringBuilder( 1024 );
        _autoFlush = true;
    }

    public Log4jWriter( @NotNull final Logger inLogger, @NotNull final Level inLevel ) {
        this( null, inLogger, inLevel );
    }

    /**
     * Controls auto-flushing functionality.  Flushing is done on end-of-line.
     *
     * @param inAutoFlush If {@code true}, content flushed on end-of-line.
     */
    public void setAutoFlush( final boolean inAutoFlush ) {
        _autoFlush = inAutoFlush;
    }
}
