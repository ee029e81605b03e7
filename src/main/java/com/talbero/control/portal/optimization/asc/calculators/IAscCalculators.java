package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.ICalculators;

/**
 * The calculators of an ASC snapshot, kept by name.
 *
 * @see BasicAscCalculators
 */
public interface IAscCalculators extends ICalculators<IAscCalculator> {
}
