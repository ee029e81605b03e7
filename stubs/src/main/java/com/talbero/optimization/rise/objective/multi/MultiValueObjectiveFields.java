package com.talbero.optimization.rise.objective.multi;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.ObjectiveFields;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.measure.Measure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the optimisation library's fields of a multi-value objective: one field per measure key of the parts,
 * holding the measure's raw value as its measure type. Only what this module calls.
 */
public class MultiValueObjectiveFields implements ObjectiveFields<ObjectiveScore>, Serializable {

    private static final long serialVersionUID = 1L;

    private final MultiValueObjectiveParts _parts;

    /** The fields of the parts. */
    public MultiValueObjectiveFields(final MultiValueObjectiveParts inParts) {
        _parts = inParts;
    }

    @Override
    public List<TypedKey> getKeys() {
        final List<TypedKey> keys = new ArrayList<>();
        for (Measure measure : _parts.getMeasures()) {
            if (!keys.contains(measure.getKey())) {
                keys.add(measure.getKey());
            }
        }
        return keys;
    }

    @Override
    public Object getFieldValue(final TypedKey inKey, final ObjectiveScore inScore) {
        for (int i = 0; i < _parts.size(); i++) {
            final Measure measure = _parts.getMeasure(i);
            if (measure.getKey().equals(inKey)) {
                return measure.getMeasureType().fromDouble(inScore.getScore(i));
            }
        }
        return null;
    }

    @Override
    public List<Measure> getMeasures() {
        return _parts.getMeasures();
    }
}
