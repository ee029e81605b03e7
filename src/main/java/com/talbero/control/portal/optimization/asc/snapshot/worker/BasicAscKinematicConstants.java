/*
 * Stores an ASC worker's gantry, trolley and lift speeds and its spreader height as Double entries
 * in one key-value property store, and reads them back through typed getters. Each constructor
 * first copies in any supplied optional properties, then writes its own arguments under fixed
 * keys, so the getters for those keys have values right after construction. The generic property
 * methods and setKinematicProperty write into the same store, so they can replace a value that a
 * getter later reads. Only the spreader height may be missing, and its getter then falls back to
 * 0.
 */
package com.talbero.control.portal.optimization.asc.snapshot.worker;

import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"ClassWithoutLogger", "ReturnOfCollectionOrArrayField"})
public class BasicAscKinematicConstants implements IAscKinematicConstants, IOptionalProperties, Serializable {

    // Loads inOptionalProperties first and the nine arguments second, so each argument is written
    // after any entry copied in under the same key. Each double is boxed to Double when passed as
    // the Object value, which the getters rely on when they cast it back.
    public BasicAscKinematicConstants(double inAverageLadenGantryVelocity,
                                      double inMaximumLadenGantryVelocity,
                                      double inAverageUnladenGantryVelocity,
                                      double inMaximumUnladenGantryVelocity,
                                      double inAverageTrolleyVelocity,
                                      double inMaximumTrolleyVelocity,
                                      double inAverageLadenLiftVelocity,
                                      double inAverageLadenSetVelocity,
                                      double inMaximumGantrySpreaderHeight,
                                      @Nullable BasicOptionalProperties inOptionalProperties) {
        if (inOptionalProperties != null) {
            _properties.setAllOptionalProperties(inOptionalProperties);
        }

        _properties.setOptionalProperty("X_AVG_LADEN_GANTRY_VELOCITY", inAverageLadenGantryVelocity);
        _properties.setOptionalProperty("X_MAX_LADEN_GANTRY_VELOCITY", inMaximumLadenGantryVelocity);
        _properties.setOptionalProperty("X_AVG_UNLADEN_GANTRY_VELOCITY", inAverageUnladenGantryVelocity);
        _properties.setOptionalProperty("X_MAX_UNLADEN_GANTRY_VELOCITY", inMaximumUnladenGantryVelocity);
        _properties.setOptionalProperty("Y_AVG_TROLLEY_VELOCITY", inAverageTrolleyVelocity);
        _properties.setOptionalProperty("Y_MAX_TROLLEY_VELOCITY", inMaximumTrolleyVelocity);
        _properties.setOptionalProperty("Z_AVG_LIFT_VELOCITY", inAverageLadenLiftVelocity);
        _properties.setOptionalProperty("Z_AVG_SET_VELOCITY", inAverageLadenSetVelocity);
        _properties.setOptionalProperty("Z_MAXIMUM_SPREADER_HEIGHT", inMaximumGantrySpreaderHeight);
    }

    // Works like the nine-value constructor but never writes Z_MAXIMUM_SPREADER_HEIGHT. The height
    // therefore exists only if inOptionalProperties carried it; otherwise
    // containsMaximumGantrySpreaderHeight is false and getMaximumGantrySpreaderHeight returns 0.
    public BasicAscKinematicConstants(double inAverageLadenGantryVelocity,
                                      double inMaximumLadenGantryVelocity,
                                      double inAverageUnladenGantryVelocity,
                                      double inMaximumUnladenGantryVelocity,
                                      double inAverageTrolleyVelocity,
                                      double inMaximumTrolleyVelocity,
                                      double inAverageLadenLiftVelocity,
                                      double inAverageLadenSetVelocity,
                                      @Nullable BasicOptionalProperties inOptionalProperties) {
        if (inOptionalProperties != null) {
            _properties.setAllOptionalProperties(inOptionalProperties);
        }
        _properties.setOptionalProperty("X_AVG_LADEN_GANTRY_VELOCITY", inAverageLadenGantryVelocity);
        _properties.setOptionalProperty("X_MAX_LADEN_GANTRY_VELOCITY", inMaximumLadenGantryVelocity);
        _properties.setOptionalProperty("X_AVG_UNLADEN_GANTRY_VELOCITY", inAverageUnladenGantryVelocity);
        _properties.setOptionalProperty("X_MAX_UNLADEN_GANTRY_VELOCITY", inMaximumUnladenGantryVelocity);
        _properties.setOptionalProperty("Y_AVG_TROLLEY_VELOCITY", inAverageTrolleyVelocity);
        _properties.setOptionalProperty("Y_MAX_TROLLEY_VELOCITY", inMaximumTrolleyVelocity);
        _properties.setOptionalProperty("Z_AVG_LIFT_VELOCITY", inAverageLadenLiftVelocity);
        _properties.setOptionalProperty("Z_AVG_SET_VELOCITY", inAverageLadenSetVelocity);
    }

    @Override
    public double getAverageLadenGantryVelocity() {
        // Like every getter here except the spreader height, this casts the stored value to Double
        // and unboxes it. A value stored as another type, for example through setOptionalProperty,
        // throws ClassCastException, and a null value throws NullPointerException.
        return ((Double) _properties.getOptionalProperty("X_AVG_LADEN_GANTRY_VELOCITY")).doubleValue();
    }

    @Override
    public double getMaximumLadenGantryVelocity() {
        return ((Double) _properties.getOptionalProperty("X_MAX_LADEN_GANTRY_VELOCITY")).doubleValue();
    }

    @Override
    public double getAverageUnladenGantryVelocity() {
        return ((Double) _properties.getOptionalProperty("X_AVG_UNLADEN_GANTRY_VELOCITY")).doubleValue();
    }

    @Override
    public double getMaximumUnladenGantryVelocity() {
        return ((Double) _properties.getOptionalProperty("X_MAX_UNLADEN_GANTRY_VELOCITY")).doubleValue();
    }

    @Override
    public double getAverageTrolleyVelocity() {
        return ((Double) _properties.getOptionalProperty("Y_AVG_TROLLEY_VELOCITY")).doubleValue();
    }

    @Override
    public double getMaximumTrolleyVelocity() {
        return ((Double) _properties.getOptionalProperty("Y_MAX_TROLLEY_VELOCITY")).doubleValue();
    }

    @Override
    public double getAverageLadenLiftVelocity() {
        return ((Double) _properties.getOptionalProperty("Z_AVG_LIFT_VELOCITY")).doubleValue();
    }

    @Override
    public double getAverageLadenSetVelocity() {
        return ((Double) _properties.getOptionalProperty("Z_AVG_SET_VELOCITY")).doubleValue();
    }

    @Override
    public double getMaximumGantrySpreaderHeight() {
        // The type check guards the cast, so an absent or non-Double height yields 0 instead of an
        // exception. For example, a worker built with the eight-velocity constructor and no height
        // among its optional properties returns 0 here.
        if (_properties.containsOptionalProperty("Z_MAXIMUM_SPREADER_HEIGHT", Double.class)) {
            return ((Double) _properties.getOptionalProperty("Z_MAXIMUM_SPREADER_HEIGHT")).doubleValue();
        } else {
            return 0;
        }
    }

    @Override
    public boolean containsOptionalProperty(@NotNull String inKey, @NotNull Class<?> inExpectedType) {
        return _properties.containsOptionalProperty(inKey, inExpectedType);
    }

    @Override
    @Nullable
    public <T> T getOptionalProperty(@NotNull String inKey) {
        // The cast to T is unchecked, so a wrong type only surfaces as ClassCastException where
        // the caller uses the result.
        return (T) _properties.getOptionalProperty(inKey);
    }

    @Override
    public void setOptionalProperty(@NotNull String inKey, @NotNull Object inValue) {
        // Accepts any type, including under the kinematic keys; a non-Double stored under such a
        // key makes its getter throw.
        _properties.setOptionalProperty(inKey, inValue);
    }

    @Override
    public boolean containsMaximumGantrySpreaderHeight() {
        // Uses the same Double-typed check as getMaximumGantrySpreaderHeight, so true here means
        // that getter returns the stored value rather than 0.
        return _properties.containsOptionalProperty("Z_MAXIMUM_SPREADER_HEIGHT", Double.class);
    }

    @Override
    public void setKinematicProperty(@NotNull String inPropertyName, double inKinematicValue) {
        // Boxes the value to Double under any key, so it can overwrite a constructor value. For
        // example, setKinematicProperty("Y_MAX_TROLLEY_VELOCITY", 2.5) makes
        // getMaximumTrolleyVelocity return 2.5.
        _properties.setOptionalProperty(inPropertyName, inKinematicValue);
    }


    //~ Instance fields ----------------------------------------------------------------------------

    private final BasicOptionalProperties _properties = new BasicOptionalProperties();
}
