/*
 * Scores a solution against the parts in slot order: each distinct measure (by identity) is
 * evaluated once per call, failed constraints are counted, and each scaling of nonzero weight adds
 * weight times scaled value to the sum stored in a MultiValueObjectiveScore.
 */
package com.talbero.optimization.rise.objective.multi;

import com.talbero.optimization.rise.objective.ObjectiveEvaluator;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.measure.Constraint;
import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.objective.measure.Scaling;
import com.talbero.optimization.rise.soln.Solution;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the optimisation library's scaled-sum evaluator: evaluates the measure of every slot of the parts
 * (each measure once), counts the constraints broken and sums weight times scaled value over the scalings. Only what
 * this module calls.
 */
public class ScaledSumEvaluator implements ObjectiveEvaluator<ObjectiveScore>, Serializable {

    private static final long serialVersionUID = 1L;

    private final MultiValueObjectiveParts _parts;

    /** An evaluator of the parts. */
    public ScaledSumEvaluator(final MultiValueObjectiveParts inParts) {
        _parts = inParts;
    }

    @Override
    public MultiValueObjectiveScore createScore() {
        return new MultiValueObjectiveScore(_parts.size());
    }

    @Override
    public MultiValueObjectiveScore evaluate(final Solution inSolution) {
        final MultiValueObjectiveScore score = createScore();
        evaluate(inSolution, score);
        return score;
    }

    @Override
    public void evaluate(final Solution inSolution, final ObjectiveScore inOutScore) {
        final int size = _parts.size();
        final double[] values = new double[size];
        final Map<Measure, Double> evaluated = new IdentityHashMap<>();
        int violations = 0;
        double sum = 0.0;
        for (int i = 0; i < size; i++) {
            final Measure measure = _parts.getMeasure(i);
            Double value = evaluated.get(measure);
            if (value == null) {
                value = measure.evaluate(inSolution);
                evaluated.put(measure, value);
            }
            values[i] = value;
            final Constraint constraint = _parts.getConstraint(i);
            if (constraint != null) {
                if (!constraint.isSatisfied(value)) {
                    violations++;
                }
            } else {
                final Scaling scaling = _parts.getScaling(i);
                final double weight = _parts.getWeight(i);
                if (weight != 0.0) {
                    sum += weight * scaling.applyAsDouble(value);
                }
            }
        }
        ((MultiValueObjectiveScore) inOutScore).set(values, violations, sum, inSolution.getHashCode());
    }
}
