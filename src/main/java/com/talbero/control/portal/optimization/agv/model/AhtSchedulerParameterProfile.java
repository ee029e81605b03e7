/*
 * Accepts a profile name only if it equals one of the values held in fields declared on
 * IAhtSchedulerParameterProfile, then uses that name as gkey and name key.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

public class AhtSchedulerParameterProfile extends AbstractIndexableObject implements IAhtSchedulerParameterProfile {

    protected static void checkNameAndThrow(@NotNull final String inName) {
        // Interface fields are implicitly static, so each is read with a null receiver.
        for (Field f :
        IAhtSchedulerParameterProfile.class.getDeclaredFields()) {
            try {
                // The cast assumes every declared field holds a String; a null inName throws
                // NullPointerException at the equals call.
                final String value = (String) f.get(null);
                if (inName.equals(value)) {
                    return; // matched nameKey
                }
            } catch (IllegalAccessException e) {
                // An unreadable field stops the scan, so the name is rejected by the throw below.
                break;
            }
        }
        throw new IllegalArgumentException("invalid name for Agv Profile Name: " + inName);
    }

    public AhtSchedulerParameterProfile(String inName) {
        checkNameAndThrow(inName);
        _name = inName;
    }

    @NotNull
    @Override
    public Serializable getGkey() {
        return _name;
    }

    @NotNull
    @Override
    public String getNameKey() {
        return _name;
    }

    @Override
    public String toString() {
        return "AhtSchedulerParameterProfile{" +
                "_index=" + this.getIndex() +
                ", _name='" + _name + '\'' +
                '}';
    }

    private final String _name;
}
