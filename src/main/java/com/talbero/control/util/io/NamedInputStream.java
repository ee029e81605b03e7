/*
 * Reading is delegated to the wrapped stream through FilterInputStream. The stream carries a fixed
 * name, and toString returns that name, so logging the stream shows its source, such as the
 * path!entry names built for zip entries.
 */
package com.talbero.control.util.io;

import java.io.FilterInputStream;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * An input stream that carries the name of its source, such as a file path.
 */
public class NamedInputStream extends FilterInputStream {

    /**
     * @param inInputStream the stream read
     * @param inName the name of the stream's source
     */
    public NamedInputStream(@NotNull final InputStream inInputStream, @NotNull final String inName) {
        super(inInputStream);
        _name = inName;
    }

    /**
     * @return the name of the stream's source
     */
    @NotNull
    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }

    private final String _name;
}
