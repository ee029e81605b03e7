package com.talbero.control.portal.optimization.agv.calculators;

/**
 * IAhtSimpleInputCalculator.
 */
public interface IAhtSimpleInputCalculator {
}
