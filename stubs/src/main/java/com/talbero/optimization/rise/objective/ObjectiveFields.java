package com.talbero.optimization.rise.objective;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.Measure;

import java.util.List;

/**
 * Stand-in for the optimisation library's objective fields: the named values a score holds. Only what this module calls.
 *
 * @param <S> the kind of score
 */
public interface ObjectiveFields<S extends ObjectiveScore> {

    /** @return the keys of the fields, in order */
    List<TypedKey> getKeys();

    /** @return the value of the field in the score, as the field's type, or null when there is no such field */
    Object getFieldValue(TypedKey inKey, S inScore);

    /** @return the measures the fields come from, in order */
    List<Measure> getMeasures();
}
