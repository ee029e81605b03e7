package com.talbero.control.util.io;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

/**
 * <code>CommentSkippingReader</code> wraps supplied reader and transparently
 * skips comments (for example, within Java source files).
 * <p/>
 */
public class CommentSkippingReader extends PushbackReader {
    /**
     * Creates a <code>CommentSkippingReader</code> that reads from the
     * specified reader.
     *
     * @param inReader supplied reader to be wrapped
     */
    public CommentSkippingReader(@NotNull Reader inReader) {
        // The default pushback capacity is one character, and internalRead never has more than one
        // character pushed back.
        super(inReader);
    }

    @Override
    public int read() throws IOException {
        int nextChar;

        while (true) {
            nextChar = internalRead();
            if (!_inSlashSlash && !_inSlashStar) {
                return nextChar;
            }

            // A comment has just opened, so reading goes on until it closes; end of input inside a
            // comment returns -1, so an unterminated comment is dropped.
            do {
                nextChar = internalRead();
                if (nextChar < 0) {
                    return nextChar;
                }
            } while (_inSlashSlash || _inSlashStar);

            for (int i = 0; i < _ignoreNext; ++i) {
                super.read();
            }
            _ignoreNext = 0;
        }
    }

    @Override
    public int read(char[] inOutBuffer, int inOffset, int inMaxReadLength) throws IOException {
        int bufferPosition = inOffset;
        int bufferFence = inOffset + inMaxReadLength;

        while (bufferPosition < bufferFence) {
            int nextChar = read();
            if (nextChar < 0) {
                break;
            }
            inOutBuffer[bufferPosition++] = (char)nextChar;
        }

        return bufferPosition == inOffset ? -1 : (bufferPosition - inOffset);
    }

    private int internalRead() throws IOException {
        int nextChar = super.read();
        if (nextChar < 0) {
            return nextChar;
        }
        
        if (_inSlashSlash) {
            if (nextChar == '\n') {
                _inSlashSlash = false;
                _ignoreNext = 0;
            }
            return nextChar;
        }
        
        if (_inSlashStar) {
            if (nextChar == '*') {
                int followingChar = super.read();
                // A trailing star at end of input is returned while the comment stays open, and
                // read then gets -1 and stops.
                if (followingChar == -1) {
                    return '*';
                }

                if (followingChar == '/') {
                    _inSlashStar = false;
                    _ignoreNext = 1;
                }
                unread(followingChar);
            }
            return nextChar;
        }

        if (nextChar != '/') {
            return nextChar;
        }

        nextChar = super.read();
        if (nextChar == -1) {
            return '/';
        }

        _inSlashStar = (nextChar == '*');
        _inSlashSlash = (nextChar == '/');
        unread(nextChar);
        return '/';
    }

    private boolean _inSlashSlash;
    private boolean _inSlashStar;
    private int _ignoreNext;
}
