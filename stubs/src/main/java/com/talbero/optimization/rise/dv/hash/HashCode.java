package com.talbero.optimization.rise.dv.hash;

/** Stand-in for the optimisation library's hash code of a decision state (a 64-bit value): only what this module calls. */
public final class HashCode {

    private final long _value;

    /** A hash code of the given value. */
    public HashCode(final long inValue) {
        _value = inValue;
    }

    @Override
    public boolean equals(final Object inOther) {
        return inOther instanceof HashCode && ((HashCode) inOther)._value == _value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(_value);
    }

    @Override
    public String toString() {
        return Long.toHexString(_value);
    }
}
