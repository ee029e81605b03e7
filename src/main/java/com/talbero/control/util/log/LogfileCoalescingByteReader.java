package com.talbero.control.util.log;

import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.io.ICoalescingByteReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A byte-reader over a single logfile taking part in coalescing.
 * <p/>
 * For each line, {@link #getCoalescingKey()} parses the leading timestamp
 * into a <em>coalescing key</em>; {@link #read()} then returns the bytes of
 * that line up to and including the terminating {@literal \n}, after which
 * a new key has to be obtained.
 * <p/>
 * When a stream name is given, it is appended to each parsed timestamp.
 * Lines without a parseable timestamp are prefixed with the last known
 * timestamp and take over its key; those ahead of the first parseable
 * timestamp, such as a header, are passed on as they are in front of the
 * first record and take over its key.
 */
public class LogfileCoalescingByteReader implements ICoalescingByteReader<Date> {

    /**
     * Creates a reader over one logfile.
     *
     * @param inInInputStream input to read the logfile from
     * @param inTimestampFormatString {@link SimpleDateFormat} pattern of the
     *                                timestamp at the start of each line
     * @param inStreamName name of the stream, appended to each timestamp,
     *                     or <code>null</code> for none
     * @see ILogfileCoalescerParameters#getLogfileTimestampFormatstring()
     */
    public LogfileCoalescingByteReader(@NotNull
                                       final InputStream inInInputStream,
                                       @NotNull
                                       final String inTimestampFormatString,
                                       @Nullable
                                       final String inStreamName)
    {
        // The pattern's length is taken as the length of every timestamp; for example, "HH:mm:ss"
        // and "12:34:56" are both 8. Patterns whose output differs in length, such as those with
        // quoted literals or month names, make every line unparseable. The length is counted in
        // chars while reading counts bytes, so single-byte text is assumed.
        _inputStream = inInInputStream;
        // Each reader has its own SimpleDateFormat, which is not thread-safe and is lenient by
        // default.
        _timestampFormat = new SimpleDateFormat(inTimestampFormatString);
        _timestampFormatLength = inTimestampFormatString.length();
        _streamName = inStreamName;
    }

    /**
     * Returns the <em>coalescing key</em> of the current line. If none is
     * pending, reads as many bytes as the timestamp format is long (or up to
     * the end of line) and parses them. The bytes read are kept in
     * {@link #_prefetchBuffer} so that {@link #read()} returns them first.
     * <p/>
     * If the timestamp cannot be parsed but an earlier one was, the earlier
     * timestamp string and key are reused and the timestamp string is put in
     * front of the bytes read. Lines before the first parseable timestamp are
     * kept in {@link #_prefetchBuffer} as they are, ahead of the first record.
     *
     * @return the <em>coalescing key</em>, or <code>null</code> if none
     *         could be derived
     *
     * @throws IOException if reading the input fails
     *
     * @see #read()
     */
    @Override
    @Nullable
    public Date getCoalescingKey() throws IOException {
        // The key stays pending until read() passes the end of the line, so repeated calls consume
        // no input.
        if (_coalesceKey != null) {
            return _coalesceKey;
        }
        String candidateLogTimestampString;
        boolean isUnparseable;
        // Lines ahead of the first parseable timestamp, such as a header, are collected here as
        // they are; they go out in front of the first record and take its key.
        ByteArrayOutputStream leadingLines = null;
        while (true) {
            candidateLogTimestampString = readLogTimestampString(_timestampFormatLength);

            isUnparseable = false;
            try {
                // A short candidate, from a line shorter than the timestamp or from the end of
                // input, is never handed to the parser.
                if (_timestampFormatLength != candidateLogTimestampString.length()) {
                    isUnparseable = true;
                } else {
                    _coalesceKey = _timestampFormat.parse(candidateLogTimestampString);
                }
            } catch (ParseException e) {
                ExceptionUtils.traceIgnoredException(LOGGER, e);
                isUnparseable = true;
            }
            if (!isUnparseable || _lastLogTimestampString != null || candidateLogTimestampString.isEmpty()) {
                break;
            }
            if (leadingLines == null) {
                leadingLines = new ByteArrayOutputStream();
            }
            leadingLines.write(candidateLogTimestampString.getBytes());
            // the rest of the line, up to and including its '\n'
            int c = candidateLogTimestampString.endsWith("\n") ? -1 : _inputStream.read();
            while (c != -1) {
                leadingLines.write(c);
                c = (c == '\n') ? -1 : _inputStream.read();
            }
        }
        if (leadingLines != null) {
            _prefetchBuffer = ByteBuffer.wrap(leadingLines.toByteArray());
        }
        final String timestampString;
        if (isUnparseable) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format(
                        "could not parse coalescing key from line(%s)", candidateLogTimestampString));
            }
            // at end of input there is no key (lines before the first timestamp are collected above)
            if (_lastLogTimestampString == null || candidateLogTimestampString.isEmpty()) {
                return null;
            }
            timestampString = _lastLogTimestampString;
            // the line takes over the last successfully derived key
            _coalesceKey = _lastCoalesceKey;
        } else {
            timestampString = candidateLogTimestampString;
        }

        /*
         * If a stream name is known, append it to a freshly parsed timestamp
         * using LOGFILE_REFERENCE_FORMAT.
         */
        final String namedTimestampString;
        // Only a freshly parsed timestamp gets the name appended; a reused timestamp string
        // already carries it.
        if (_streamName != null && timestampString.equals(candidateLogTimestampString)) {
            namedTimestampString = candidateLogTimestampString + String.format(LOGFILE_REFERENCE_FORMAT, _streamName);
        } else {
            namedTimestampString = timestampString;
        }

        // With pattern "HH:mm:ss" and stream name "a.log", the line "12:34:56 x" comes out as
        // "12:34:56 (a.log) x". A following line "  at foo" comes out as "12:34:56 (a.log)  at
        // foo" with the same key.
        final String prefetchBufferString;
        if (candidateLogTimestampString.equals(timestampString)) {
            prefetchBufferString = namedTimestampString;
        } else {
            prefetchBufferString = namedTimestampString + candidateLogTimestampString;
        }
        final byte[] newPrefetchBufferBytes = prefetchBufferString.getBytes();

        // Leftover prefetched bytes stay in front, so the input's byte order is kept.
        if (_prefetchBuffer == null || !_prefetchBuffer.hasRemaining()) {
            _prefetchBuffer = ByteBuffer.wrap(newPrefetchBufferBytes);
        } else {
            /*
             * Unread prefetched bytes remain; append the new bytes after them
             * in a new buffer.
             */
            final ByteBuffer extendedPrefetchBuffer = ByteBuffer.allocate(_prefetchBuffer.remaining() + newPrefetchBufferBytes.length);
            extendedPrefetchBuffer.put(_prefetchBuffer);
            extendedPrefetchBuffer.put(newPrefetchBufferBytes);
            extendedPrefetchBuffer.flip();
            _prefetchBuffer = extendedPrefetchBuffer;
        }
        // remember the key and timestamp string for following unparseable lines
        _lastCoalesceKey = _coalesceKey;
        // For an unparseable line this stores the same string again, so the last parsed timestamp
        // stays in effect.
        _lastLogTimestampString = namedTimestampString;
        return _coalesceKey;
    }

    /**
     * Requires a {@link #_coalesceKey non-null coalesce key}. Returns the
     * next byte of the current line, draining {@link #_prefetchBuffer}
     * first. When the end of line is reached, the coalesce key is reset.
     *
     * @return the next byte, -1 at end of input, or -2 if there is no
     *         {@link #_coalesceKey}
     * @throws IOException if reading the input fails
     *
     * @see #getCoalescingKey()
     */
    @Override
    public int read() throws IOException {
        // -2 is distinct from end of input (-1); the caller must first obtain a key through
        // getCoalescingKey().
        if (_coalesceKey == null) {
            return -2;
        }

        final int nextByte;
        if (_prefetchBuffer != null && _prefetchBuffer.hasRemaining()) {
            // & 0xFF turns the signed byte into 0..255. Without it, bytes from 0x80 up would come
            // back negative and be taken for -1 or -2.
            nextByte = _prefetchBuffer.get() & 0xFF;
        } else {
            nextByte = _inputStream.read();
            if (nextByte < 0) {
                return -1;
            }
        }
        // Only '\n' ends a line; a preceding '\r' is returned as ordinary data. A '\n' with
        // prefetched bytes after it ends a leading line, which goes out with the record that follows.
        if (nextByte == '\n' && (_prefetchBuffer == null || !_prefetchBuffer.hasRemaining())) {
            _coalesceKey = null;
        }
        return nextByte;
    }

    /**
     * Reads up to <tt>inTimestampStringLength</tt> bytes from
     * {@link #_inputStream}, stopping early at end of input or after a
     * {@literal \n}.
     *
     * @param inTimestampStringLength maximum number of bytes to read
     * @return the bytes read as a string; empty at end of input
     * @throws IOException if reading the input fails
     */
    @NotNull
    private String readLogTimestampString(int inTimestampStringLength) throws IOException {
        final byte[] logTimestampBytes = new byte[inTimestampStringLength];
        int i = 0;
        while (i < logTimestampBytes.length) {
            final int c = _inputStream.read();
            if (c == -1) {
                break;
            }
            logTimestampBytes[i++] = (byte) c;
            // The '\n' is kept in the result so that a short line still ends in read(). After a
            // parsed line, an empty line becomes the last timestamp string followed by '\n'.
            if (c == '\n') {
                break;
            }
        }

        // This decodes with the platform default charset, as getBytes() encodes when the prefetch
        // buffer is built.
        return new String(Arrays.copyOf(logTimestampBytes, i));
    }

    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(LogfileCoalescingByteReader.class);
    private static final String LOGFILE_REFERENCE_FORMAT = " (%s)";


    /**
     * Key of the line currently being read; reset to <code>null</code>
     * by {@link #read()} at the end of the line.
     */
    @Nullable
    private Date _coalesceKey;
    /**
     * Key of the last line with a parseable timestamp, reused for lines without one.
     */
    @Nullable
    private Date _lastCoalesceKey;
    /**
     * Timestamp string, with stream name if any, put in front of lines without a parseable
     * timestamp; it is null until the first successful parse.
     */
    @Nullable
    private String _lastLogTimestampString;
    /**
     * Bytes already taken from the input (plus any timestamp prefix),
     * returned by {@link #read()} before further input.
     */
    @Nullable
    private ByteBuffer _prefetchBuffer;

    /**
     * The logfile being read.
     */
    @NotNull
    private final InputStream _inputStream;
    /**
     * This is appended to each parsed timestamp as " (name)"; null means no name is added.
     */
    @Nullable
    private final String _streamName;

    private final int _timestampFormatLength;
    /**
     * Parser for the timestamp at the start of each line.
     *
     * @see ILogfileCoalescerParameters#getLogfileTimestampFormatstring()
     */
    @NotNull
    private final DateFormat _timestampFormat;
}
