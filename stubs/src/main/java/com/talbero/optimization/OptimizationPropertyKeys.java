package com.talbero.optimization;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

/** Stand-in for the optimisation library's message keys: the ones this module uses. */
public final class OptimizationPropertyKeys {

    /** Message key ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT. */
    public static final PropertyKey ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT = PropertyKeyFactory.valueOf("ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT");

    /** Message key ERROR_SOLVE_FAILURE_WITH_MESSAGE. */
    public static final PropertyKey ERROR_SOLVE_FAILURE_WITH_MESSAGE = PropertyKeyFactory.valueOf("ERROR_SOLVE_FAILURE_WITH_MESSAGE");

    private OptimizationPropertyKeys() {
    }
}
