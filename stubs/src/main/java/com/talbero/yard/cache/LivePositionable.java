package com.talbero.yard.cache;

import com.talbero.framework.util.ValueObject;

/** Stand-in for the host platform's cached position of a unit visit or work instruction: only what this module calls. */
public class LivePositionable {

    private final ValueObject _valueObject;
    private final boolean _ufv;

    /**
     * @param inValueObject the values of the unit visit or work instruction
     * @param inUfv true for a unit visit, false for a work instruction
     */
    public LivePositionable(final ValueObject inValueObject, final boolean inUfv) {
        _valueObject = inValueObject;
        _ufv = inUfv;
    }

    /** @return the values of the unit visit or work instruction */
    public ValueObject getValueObject() {
        return _valueObject;
    }

    /** @return true for a unit visit, false for a work instruction */
    public boolean isUfv() {
        return _ufv;
    }
}
