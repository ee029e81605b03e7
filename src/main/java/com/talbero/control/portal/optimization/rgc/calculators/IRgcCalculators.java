package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.ICalculators;

/**
 * The calculators of an RGC problem, by name.
 */
public interface IRgcCalculators extends ICalculators<IRgcCalculator> {
}
