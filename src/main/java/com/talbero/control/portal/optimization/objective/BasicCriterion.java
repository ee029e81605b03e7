/*
 * Holds one criterion of an objective: the measure that evaluates a solution, the scaling applied
 * to its raw value, a weight, and a name. All four are set once in the constructor and never
 * change.
 */
package com.talbero.control.portal.optimization.objective;

public class BasicCriterion implements Criterion {

	private final Measure _measure;
	private final Scaling _scaling;
	private final String _name;
	private final double _weight;

	public BasicCriterion(Measure inMeasure, Scaling inScaling, double inWeight) {
		// The name defaults to the measure's name, so the measure must not be null here.
		this(inMeasure, inScaling, inWeight, inMeasure.getName());
	}

	public BasicCriterion(Measure inMeasure, Scaling inScaling, double inWeight, String inName) {
		_measure = inMeasure;
		_scaling = inScaling;
		_weight = inWeight;
		_name = inName;
	}

	@Override
	public Measure getMeasure() {
		return _measure;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public double getWeight() {
		return _weight;
	}

	@Override
	public Scaling getScaling() {
		return _scaling;
	}

	@Override
	public String toString() {
		return _scaling.getDisplayName() + " " + _measure.getName() + " [weight=" + _weight + "]";
	}
}
