package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;

/**
 * An input calculator of a horizontal transport scheduling problem, simple or composite.
 */
public interface IAhtInputCalculator extends IIlogInputCalculator {
}
