/*
 * Keeps a crane's average gantry, trolley, lift and set velocities and its maximum spreader height
 * as entries in one BasicOptionalProperties store under fixed string keys, so the named getters
 * and the generic optional-property methods read and write the same data. The constructor loads
 * any supplied optional properties first and writes the seven constants afterwards, so for those
 * keys the explicit arguments are the last values set. The velocity getters cast the stored Object
 * to Double and unbox it: a missing entry unboxes null and throws NullPointerException, and a
 * non-Double value stored under one of those keys through setOptionalProperty throws
 * ClassCastException.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.worker;

import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RgcKinematicConstants implements IRgcKinematicConstants, IOptionalProperties, Serializable {

    @Override
    public double getAverageUnladenGantryVelocity() {
        return (Double) _properties.getOptionalProperty("X_AVG_UNLADEN_GANTRY_VELOCITY");    }

    @Override
    public double getAverageLadenGantryVelocity() {
        return (Double) _properties.getOptionalProperty("X_AVG_LADEN_GANTRY_VELOCITY");    }

    @Override
    public double getAverageLadenLiftVelocity() {
        return (Double) _properties.getOptionalProperty("Z_AVG_LADEN_LIFT_VELOCITY");    }

    @Override
    public double getAverageLadenSetVelocity() {
        return (Double) _properties.getOptionalProperty("Z_AVG_LADEN_SET_VELOCITY");    }

    @Override
    public double getAverageLadenTrolleyVelocity() {
        return (Double) _properties.getOptionalProperty("Y_AVG_LADEN_TROLLEY_VELOCITY");    }

    @Override
    public double getAverageUnladenTrolleyVelocity() {
        return (Double) _properties.getOptionalProperty("Y_AVG_UNLADEN_TROLLEY_VELOCITY");    }

    @Override
    public double getMaximumGantrySpreaderHeight() {
        // Unlike the velocity getters, this one checks that a Double is present before casting.
        // When it is absent or of another type, it returns 0.0 instead of throwing.
        if(_properties.containsOptionalProperty("Z_MAXIMUM_SPREADER_HEIGHT", Double.class)){
            return  (Double) _properties.getOptionalProperty("Z_MAXIMUM_SPREADER_HEIGHT");
        }
        return 0.0;
    }

    public RgcKinematicConstants (final double inAverageUnladenGantryVelocity, final double inAverageLadenGantryVelocity,
                                  final double inAverageLadenLiftVelocity, final double inAverageLadenSetVelocity,
                                  final double inAverageLadenTrolleyVelocity, final double inAverageUnladenTrolleyVelocity,
                                  final double inMaximumGantrySpreaderHeight, @Nullable BasicOptionalProperties inOptionalProperties){

        // A null argument skips the import, leaving only the seven constants in the store.
        if (inOptionalProperties != null) {
            _properties.setAllOptionalProperties(inOptionalProperties);
        }

        _properties.setOptionalProperty("X_AVG_UNLADEN_GANTRY_VELOCITY", inAverageUnladenGantryVelocity);
        _properties.setOptionalProperty("X_AVG_LADEN_GANTRY_VELOCITY", inAverageLadenGantryVelocity);
        _properties.setOptionalProperty("Z_AVG_LADEN_LIFT_VELOCITY", inAverageLadenLiftVelocity);
        _properties.setOptionalProperty("Z_AVG_LADEN_SET_VELOCITY", inAverageLadenSetVelocity);
        _properties.setOptionalProperty("Y_AVG_LADEN_TROLLEY_VELOCITY", inAverageLadenTrolleyVelocity);
        _properties.setOptionalProperty("Y_AVG_UNLADEN_TROLLEY_VELOCITY", inAverageUnladenTrolleyVelocity);
        _properties.setOptionalProperty("Z_MAXIMUM_SPREADER_HEIGHT", inMaximumGantrySpreaderHeight);

    }

    @Override
    public boolean containsOptionalProperty(@NotNull String inKey, @NotNull Class<?> inExpectedType) {
        return _properties.containsOptionalProperty(inKey, inExpectedType);
    }

    @Nullable
    @Override
    public <T> T getOptionalProperty(@NotNull String inKey) {
        return _properties.getOptionalProperty(inKey);
    }

    @Override
    public void setOptionalProperty(@NotNull String inKey, @NotNull Object inValue) {
        _properties.setOptionalProperty(inKey, inValue);
    }

    @Override
    public boolean containsMaximumGantrySpreaderHeight() {
        // Callers can use this to tell a real height of 0.0 from the 0.0 fallback that
        // getMaximumGantrySpreaderHeight returns when no Double is stored.
        return _properties.containsOptionalProperty("Z_MAXIMUM_SPREADER_HEIGHT", Double.class);
    }

    @Override
    public void setKinematicProperty (@NotNull String inPropertyName, double inKinematicValue) {
        // The double is boxed to Double, so a later typed getter on the same key passes its cast;
        // any key name is accepted, including ones no getter reads.
        _properties.setOptionalProperty(inPropertyName,inKinematicValue);
    }

    /**
     * The field initializer runs before the constructor body, so the store already exists when the
     * constructor writes into it.
     */
    private final BasicOptionalProperties _properties = new BasicOptionalProperties();
}
