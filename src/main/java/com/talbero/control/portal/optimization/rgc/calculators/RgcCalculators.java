package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.BasicCalculators;

import java.io.Serializable;

/**
 * The RgcCalculators class implements the IRgcCalculators interface as a collection of RGC calculators.
 */
public class RgcCalculators extends BasicCalculators<IRgcCalculator> implements IRgcCalculators, Serializable {

    public RgcCalculators() {
        super();
    }

    /**
     * Builds this collection from the calculators in inCalculators, through the BasicCalculators
     * constructor.
     */
    public RgcCalculators(IRgcCalculators inCalculators) {
        super(inCalculators);
    }

}
