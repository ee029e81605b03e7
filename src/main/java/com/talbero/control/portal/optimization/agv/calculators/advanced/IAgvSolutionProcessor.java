package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

/**
 * Turns the solution held by a problem's solution calculators into control actions.
 */
public interface IAgvSolutionProcessor {

    /**
     * Applies the solution held by the problem's solution calculators.
     */
    void processSolution(AhtProblemSnapshot inSnapshot);
}
