package com.talbero.control.portal.optimization.agv.calculators;

/**
 * IAhtSolutionCalculator.
 */
public interface IAhtSolutionCalculator {
}
