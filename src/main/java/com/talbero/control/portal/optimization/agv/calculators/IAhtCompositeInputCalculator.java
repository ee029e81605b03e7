package com.talbero.control.portal.optimization.agv.calculators;

/**
 * IAhtCompositeInputCalculator.
 */
public interface IAhtCompositeInputCalculator {
}
