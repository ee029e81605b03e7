package com.talbero.control.portal.optimization.agv.calculators.advanced;

/**
 * IAgvSolutionCalculatorBuilder.
 */
public interface IAgvSolutionCalculatorBuilder {
}
