package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;

import org.jetbrains.annotations.NotNull;

/**
 * A model together with the calculators that go with it.
 */
public interface IAscProblemSnapshot {

    /**
     * Returns the calculators.
     */
    @NotNull
    IAscCalculators getCalculators();

    /**
     * Returns the model.
     */
    @NotNull
    IAscModel getModel();

}
