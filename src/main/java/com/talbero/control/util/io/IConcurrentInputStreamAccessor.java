package com.talbero.control.util.io;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Gives several named input streams that are open at the same time and may be read side by side.
 */
public interface IConcurrentInputStreamAccessor {

    /**
     * Opens the streams. The caller closes each of them.
     *
     * @return the open streams
     * @throws IOException if a source cannot be opened
     */
    @NotNull
    NamedInputStream[] getConcurrentInputStreams() throws IOException;
}
