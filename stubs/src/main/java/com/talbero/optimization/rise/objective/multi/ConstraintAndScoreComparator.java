package com.talbero.optimization.rise.objective.multi;

import com.talbero.optimization.rise.objective.ObjectiveScore;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Stand-in for the optimisation library's comparator of scores by constraints, then score: the score that breaks
 * fewer constraints comes first, and of two that break as many, the lower (better) score. Only what this module calls.
 *
 * @param <S> the kind of score
 */
public class ConstraintAndScoreComparator<S extends ObjectiveScore> implements Comparator<S>, Serializable {

    private static final long serialVersionUID = 1L;

    private final MultiValueObjectiveParts _parts;

    /** A comparator of scores of the parts. */
    public ConstraintAndScoreComparator(final MultiValueObjectiveParts inParts) {
        _parts = inParts;
    }

    @Override
    public int compare(final S inFirst, final S inSecond) {
        final int violations = Integer.compare(violations(inFirst), violations(inSecond));
        if (violations != 0) {
            return violations;
        }
        return Double.compare(inFirst.getScore(), inSecond.getScore());
    }

    private static int violations(final ObjectiveScore inScore) {
        if (inScore instanceof MultiValueObjectiveScore) {
            return ((MultiValueObjectiveScore) inScore).getViolationCount();
        }
        return inScore.isFeasible() ? 0 : 1;
    }
}
