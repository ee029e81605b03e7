/*
 * A worker type identified only by a name, which is accepted only when it equals one of the String
 * constants declared on IAhtWorkerType; the name serves as both gkey and name key, and the default
 * performance rate is a fixed 30.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

public class AhtDeferralType extends AbstractIndexableObject implements IAhtWorkerType {
    public AhtDeferralType(String inName) {
        checkNameAndThrow(inName);
        _name = inName;
    }

    protected static void checkNameAndThrow(@NotNull String inName) {
        // Reads each field declared on IAhtWorkerType as a static String and returns on the first
        // equal value; an IllegalAccessException stops the scan, so the name is then rejected too.
        for (Field f : IAhtWorkerType.class.getDeclaredFields())
            try {
                String value = (String) f.get(null);
                if (inName.equals(value)) {
                    return;
                }
            } catch (IllegalAccessException e) {
                break;
            }
        throw new IllegalArgumentException("invalid name for Agv Deferral Type: " + inName);
    }

    @Override
    public @NotNull Serializable getGkey() {
        return _name;
    }

    @Override
    public @NotNull String getNameKey() {
        return _name;
    }

    /**
     * @return the defaultPerformanceRate
     */
    @Override
    public long getDefaultPerformanceRate() {
        return DEFAULT_DEFERRAL_POOL_PERFORMANCE_RATE_MPH;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AhtDeferralType{");
        sb.append("_index=").append(getIndex());
        sb.append(", _name='").append(_name).append('\'');
        sb.append('}');
        return sb.toString();
    }

    private final String _name;
    /**
     * When an AhtDeferralWorker has this type and no zone, its estimate divides 3600 seconds by
     * this rate: 3600 / 30 = 120 seconds.
     */
    private final static long DEFAULT_DEFERRAL_POOL_PERFORMANCE_RATE_MPH = 30;
}
