package com.talbero.framework.util;

import java.io.Serializable;

/** Stand-in for the host platform's pair of values: only what this module calls. */
public class DoubleValue<A, B> implements Serializable {
    private final A _first;
    private final B _second;

    /** Creates a pair. */
    public DoubleValue(final A inFirst, final B inSecond) {
        _first = inFirst;
        _second = inSecond;
    }

    /** @return the first value */
    public A getFirst() {
        return _first;
    }

    /** @return the second value */
    public B getSecond() {
        return _second;
    }
}
