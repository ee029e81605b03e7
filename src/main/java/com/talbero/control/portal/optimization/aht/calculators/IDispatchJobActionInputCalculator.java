package com.talbero.control.portal.optimization.aht.calculators;

/**
 * IDispatchJobActionInputCalculator.
 */
public interface IDispatchJobActionInputCalculator {
}
