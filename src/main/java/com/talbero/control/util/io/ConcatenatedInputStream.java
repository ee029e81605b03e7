/*
 * Keeps the streams in a deque and always reads from its head. When the head reports its end, it
 * is removed, closed, and reading continues with the next stream. concatenate may be called
 * between reads, because appended streams go to the tail. Closing this stream closes whatever is
 * left in the deque.
 */
package com.talbero.control.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;

/**
 * Reads several input streams one after the other as one stream. A stream is closed as soon as it
 * has been read to its end; closing this stream closes the ones not yet read.
 */
public class ConcatenatedInputStream extends InputStream {

    /**
     * Appends streams to be read after those already added.
     *
     * @param inInputStreams the streams to append
     */
    public final void concatenate(@NotNull final InputStream... inInputStreams) {
        Collections.addAll(_inputStreams, inInputStreams);
    }

    @Override
    public int read() throws IOException {
        while (!_inputStreams.isEmpty()) {
            final int nextByte = _inputStreams.peekFirst().read();
            if (nextByte >= 0) {
                return nextByte;
            }
            // The stream is removed from the deque before it is closed, so a failing close still
            // moves reading on to the next stream.
            _inputStreams.removeFirst().close();
        }
        return -1;
    }

    @Override
    public int read(@NotNull final byte[] inOutBuffer, final int inOffset, final int inLength) throws IOException {
        if (inLength == 0) {
            return 0;
        }
        while (!_inputStreams.isEmpty()) {
            final int count = _inputStreams.peekFirst().read(inOutBuffer, inOffset, inLength);
            // A count of zero is not taken as the end: the same stream is asked again. Only a
            // negative count removes it, so this method returns 0 only for a zero-length request.
            if (count > 0) {
                return count;
            }
            if (count < 0) {
                _inputStreams.removeFirst().close();
            }
        }
        return -1;
    }

    @Override
    public int available() throws IOException {
        // Counts only the head stream's bytes, so it can answer 0 while later streams still hold
        // data.
        return _inputStreams.isEmpty() ? 0 : _inputStreams.peekFirst().available();
    }

    @Override
    public void close() throws IOException {
        // Keeps closing the remaining streams even after one close fails. The first failure is
        // rethrown once all have been tried, and later failures are dropped.
        IOException firstException = null;
        while (!_inputStreams.isEmpty()) {
            try {
                _inputStreams.removeFirst().close();
            } catch (IOException ioException) {
                if (firstException == null) {
                    firstException = ioException;
                }
            }
        }
        if (firstException != null) {
            throw firstException;
        }
    }

    private final Deque<InputStream> _inputStreams = new ArrayDeque<>();
}
