package com.talbero.control.portal.optimization.rgc.snapshot;

import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculators;

import org.jetbrains.annotations.NotNull;

/**
 * An RGC model together with the calculators that go with it.
 */
public interface IRgcProblemSnapshot {

    /**
     * Returns the calculators.
     */
    @NotNull
    IRgcCalculators getCalculators();

    /**
     * Returns the model.
     */
    @NotNull
    IRgcModel getModel();

}
