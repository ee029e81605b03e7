/*
 * Wraps the given stream in a ZipInputStream and presents every entry's bytes as one continuous
 * stream. read drains the current entry, then moves to the next entry, and reports end of stream
 * only when getNextEntry finds no more entries. Two flags record whether an entry is open and
 * whether the zip is finished.
 */
package com.talbero.control.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the contents of all entries of a zip stream one after the other as one stream.
 */
public class ConcatenatedEntryZipInputStream extends InputStream {

    /**
     * @param inZipInputStream the stream of zip data
     */
    public ConcatenatedEntryZipInputStream(@NotNull final InputStream inZipInputStream) {
        _zipInputStream = new ZipInputStream(inZipInputStream);
    }

    @Override
    public int read() throws IOException {
        final byte[] oneByte = new byte[1];
        final int count = read(oneByte, 0, 1);
        // Masking with 0xFF keeps a data byte of 0xFF as 255, so it is not mistaken for the -1
        // that marks the end.
        return count < 0 ? -1 : oneByte[0] & 0xFF;
    }

    @Override
    public int read(@NotNull final byte[] inOutBuffer, final int inOffset, final int inLength) throws IOException {
        if (inLength == 0) {
            return 0;
        }
        // When an entry returns -1, _isInEntry is cleared and the next entry is fetched. A
        // zero-length entry therefore just loops on and never ends the stream early. Once
        // exhausted, later reads return -1 without touching the zip.
        while (!_isExhausted) {
            if (_isInEntry) {
                final int count = _zipInputStream.read(inOutBuffer, inOffset, inLength);
                if (count >= 0) {
                    return count;
                }
                _isInEntry = false;
            }
            if (_zipInputStream.getNextEntry() == null) {
                _isExhausted = true;
            } else {
                _isInEntry = true;
            }
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        _zipInputStream.close();
    }

    private final ZipInputStream _zipInputStream;
    private boolean _isInEntry;
    private boolean _isExhausted;
}
