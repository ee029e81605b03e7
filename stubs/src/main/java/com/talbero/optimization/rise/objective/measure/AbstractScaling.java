package com.talbero.optimization.rise.objective.measure;

import java.io.Serializable;
import java.util.Objects;

/** Stand-in for the optimisation library's base scaling: the measure scaled. */
public abstract class AbstractScaling implements Scaling, Serializable {

    private static final long serialVersionUID = 1L;

    private final Measure _measure;

    /** A scaling of the measure. */
    protected AbstractScaling(final Measure inMeasure) {
        _measure = Objects.requireNonNull(inMeasure);
    }

    @Override
    public Measure getMeasure() {
        return _measure;
    }
}
