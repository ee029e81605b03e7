package com.talbero.framework.portal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/** Stand-in for the host platform's pair of values: only what this module calls. */
public class Tuple<A, B> {

    private final A _first;
    private final B _second;

    /** Creates a pair. */
    protected Tuple(@Nullable final A inFirst, @Nullable final B inSecond) {
        _first = inFirst;
        _second = inSecond;
    }

    /** @return a pair of the two values */
    @NotNull
    public static <A, B> Tuple<A, B> create(@Nullable final A inFirst, @Nullable final B inSecond) {
        return new Tuple<>(inFirst, inSecond);
    }

    /** @return the first value */
    @Nullable
    public A getFirst() {
        return _first;
    }

    /** @return the second value */
    @Nullable
    public B getSecond() {
        return _second;
    }

    @Override
    public boolean equals(final Object inOther) {
        if (!(inOther instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) inOther;
        return Objects.equals(_first, other._first) && Objects.equals(_second, other._second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_first, _second);
    }

    @Override
    public String toString() {
        return "(" + _first + ", " + _second + ")";
    }
}
