package com.talbero.control.portal.optimization.aht.calculators;

/**
 * IMaxPmLimitInputCalculator.
 */
public interface IMaxPmLimitInputCalculator {
}
