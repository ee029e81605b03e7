package com.talbero.optimization.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/** Stand-in for the optimisation library's memory-aware input stream: a plain wrapper of the given stream, only what this module calls. */
public class MemoryAwareInputStream extends FilterInputStream {

    /** Wraps the stream. */
    public MemoryAwareInputStream(final InputStream inStream) {
        super(inStream);
    }
}
