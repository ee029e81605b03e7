/*
 * Validates a scheduler profile name against the String constants declared on
 * IAgvSchedulerParameterProfile, found by reflection. An accepted name serves as gkey and name
 * key. A name equal to the value of one of those constants is accepted. Any other name fails
 * construction with IllegalArgumentException.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

public class AgvSchedulerParameterProfile
        extends AbstractIndexableObject
        implements IAgvSchedulerParameterProfile {

    /**
     * Checks the name against the constants declared on IAgvSchedulerParameterProfile.
     */
    protected static void checkNameAndThrow(@NotNull final String inName) {

        // scan through and find the literals defined
        for (Field f : IAgvSchedulerParameterProfile.class.getDeclaredFields()) {
            try {
                // Interface fields are static, so get(null) reads each constant's value without an
                // instance.
                final String value = (String) f.get(null);
                // Compares values, not field names, so the constant's String value is what callers
                // must pass.
                if (inName.equals(value)) {
                    return;
                }
            } catch (IllegalAccessException e) {
                // shouldn't occur but if we quit/return, we should not rethrow.
                break;
            }
        }

        // Reached when no constant matches or the scan stopped on an access failure.
        throw new IllegalArgumentException("invalid name for Agv Profile Name: " + inName);
    }


    public AgvSchedulerParameterProfile(final String inName) {
        // Validation runs before the name is stored, so an invalid profile is never built.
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
        return "AgvSchedulerParameterProfile{" +
                "_index=" + getIndex() +
                ", _name='" + _name + '\'' +
                '}';
    }


    private final String _name;
}
