package com.talbero.optimization.rise.objective.multi;

import com.talbero.optimization.rise.objective.measure.Constraint;
import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.objective.measure.Scaling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the optimisation library's parts of a multi-value objective: constraints and weighted scalings, each
 * holding one value slot of a score, in the order added. Only what this module calls.
 */
public class MultiValueObjectiveParts implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> _parts = new ArrayList<>();
    private final List<Double> _weights = new ArrayList<>();

    /** Adds a constraint; @return its slot */
    public synchronized int addConstraint(final Constraint inConstraint) {
        return add(inConstraint, 0.0);
    }

    /** Adds a scaling of weight 1; @return its slot */
    public synchronized int addScaling(final Scaling inScaling) {
        return add(inScaling, 1.0);
    }

    private int add(final Object inPart, final double inWeight) {
        _parts.add(inPart);
        _weights.add(inWeight);
        return _parts.size() - 1;
    }

    /** @return the number of slots */
    public synchronized int size() {
        return _parts.size();
    }

    /** @return the measure of the slot */
    public synchronized Measure getMeasure(final int inIndex) {
        final Object part = _parts.get(inIndex);
        return part instanceof Scaling ? ((Scaling) part).getMeasure() : ((Constraint) part).getMeasure();
    }

    /** @return the constraint of the slot, or null when the slot is a scaling */
    public synchronized Constraint getConstraint(final int inIndex) {
        final Object part = _parts.get(inIndex);
        return part instanceof Constraint ? (Constraint) part : null;
    }

    /** @return the scaling of the slot, or null when the slot is a constraint */
    public synchronized Scaling getScaling(final int inIndex) {
        final Object part = _parts.get(inIndex);
        return part instanceof Scaling ? (Scaling) part : null;
    }

    /** @return the weight of the slot's scaling in the summed score */
    public synchronized double getWeight(final int inIndex) {
        return _weights.get(inIndex);
    }

    /** Sets the weight of the slot's scaling in the summed score. */
    public synchronized void setWeight(final int inIndex, final double inWeight) {
        _weights.set(inIndex, inWeight);
    }

    /** @return the distinct measures of the slots, in slot order */
    public synchronized List<Measure> getMeasures() {
        final List<Measure> measures = new ArrayList<>();
        for (int i = 0; i < _parts.size(); i++) {
            final Measure measure = getMeasure(i);
            if (measures.stream().noneMatch(m -> m == measure)) {
                measures.add(measure);
            }
        }
        return Collections.unmodifiableList(measures);
    }
}
