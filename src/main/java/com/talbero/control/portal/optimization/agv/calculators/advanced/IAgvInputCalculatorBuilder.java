package com.talbero.control.portal.optimization.agv.calculators.advanced;

/**
 * IAgvInputCalculatorBuilder.
 */
public interface IAgvInputCalculatorBuilder {
}
