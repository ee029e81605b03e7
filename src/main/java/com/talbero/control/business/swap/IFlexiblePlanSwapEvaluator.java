package com.talbero.control.business.swap;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Defines methods that a plan-swap evaluator must have.
 */
public interface IFlexiblePlanSwapEvaluator {

    /**
     * Returns the collection of swap attributes and their fitness-grades for a given swap sequence.
     *
     * @param inSwaps for which the evaluation is sought
     * @return fitness grade per swap attribute
     */
    @NotNull
    Map<FlexiblePlanSwapAttribute, FitnessGrade> evaluateSwap(@NotNull List<FlexiblePlanSwap> inSwaps);


    /**
     * Different fitness grades to be used for attributes in the evaluation process.
     */
    public enum FitnessGrade {
        /**
         * Every evaluated attribute gets exactly one of these two grades.
         */
        GOOD,
        BAD,
    }
}
