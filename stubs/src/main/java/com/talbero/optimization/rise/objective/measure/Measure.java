package com.talbero.optimization.rise.objective.measure;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

/** Stand-in for the optimisation library's measure: a figure taken from a solution. Only what this module calls. */
public interface Measure {

    /** @return the key the measure's value is reported under */
    TypedKey<?> getKey();

    /** @return the kind of value the measure gives */
    MeasureType<?> getMeasureType();

    /** @return the name shown for the measure */
    String getDisplayName();

    /** @return the value of the measure for the solution */
    double evaluate(Solution inSolution);

    /** Tells the consumer how the value for the solution comes about. */
    void getExplanation(Solution inSolution, Consumer<String> inOutMessages);

    /** @return the least value expected (negative infinity when unknown) */
    double getSuggestedLowerBound();

    /** @return the greatest value expected (positive infinity when unknown) */
    double getSuggestedUpperBound();
}
