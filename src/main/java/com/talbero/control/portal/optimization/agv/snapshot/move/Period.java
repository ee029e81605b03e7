/*
 * Wraps a period name that must equal one of the String constants declared on IPeriod; the name is
 * both the key and the name key.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

public class Period extends AbstractIndexableObject implements IPeriod {

    /**
     * Compares the name against each static field of the interface in turn; an access error stops
     * the scan, and the name is rejected with IllegalArgumentException.
     */
    protected static void checkNameAndThrow(@NotNull String inName) {
        for (Field f: IPeriod.class.getDeclaredFields()) {
            try {
                String value = (String) f.get(null);
                if (inName.equals(value)) {
                    return;
                }
            } catch (IllegalAccessException exception) {
                break;
            }
        }

        throw new IllegalArgumentException("invalid name for Periods: " + inName);
    }

    private final String _name;

    /**
     * An unlisted name throws here, so every instance holds a listed name.
     */
    public Period(String inName) {
        checkNameAndThrow(inName);
        _name = inName;
    }

    @Override
    @NotNull
    public Serializable getGkey() {
        return _name;
    }

    @Override
    @NotNull
    public String getNameKey() {
        return _name;
    }

    @Override
    public String toString() {
        return "Period{" +
                "_index=" + this.getIndex() +
                ", _name='" + _name + '\'' +
                '}';
    }
}
