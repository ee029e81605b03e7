package com.talbero.control.portal.optimization.agv.calculators.advanced;

/**
 * IAgvSolutionProcessor.
 */
public interface IAgvSolutionProcessor {
}
