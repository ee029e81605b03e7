package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

/**
 * Traffic regime whose name must be one of the constants declared on IAgvTrafficRegime.
 */
public class AgvTrafficRegime
        extends AbstractIndexableObject
        implements IAgvTrafficRegime {

    /**
     * Accepts a name only if it equals one of the String constants declared on IAgvTrafficRegime.
     * Otherwise it throws IllegalArgumentException.
     */
    protected static void checkNameAndThrow(@NotNull final String inName) {
        // scan through and find the literals defined
        for (Field f : IAgvTrafficRegime.class.getDeclaredFields()) {
            try {
                // Every declared field must be a String constant, because a ClassCastException
                // here escapes the scan.
                final String value = (String) f.get(null);
                if (inName.equals(value)) {
                    return;
                }
            } catch (IllegalAccessException e) {
                // shouldn't occur but if we quit/return, we should not rethrow.
                break;
            }
        }

        // Reached when nothing matches, or when an access failure has stopped the scan early.
        throw new IllegalArgumentException("invalid name for Agv Traffic Regime Name: " + inName);
    }

    public AgvTrafficRegime(final String inName) {
        // Checked before assignment, so an instance always holds a declared regime name.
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
        return "AgvTrafficRegime{" +
                "_index=" + getIndex() +
                ", _name='" + _name + '\'' +
                '}';
    }


    private final String _name;
}
