package com.talbero.control.portal.optimization.objective;

/**
 * One part of a multi-criteria objective: a measure, how it is scaled and how much it weighs.
 */
public interface Criterion {

	/**
	 * Returns the measure of this criterion.
	 */
	Measure getMeasure();

	/**
	 * Returns the name of this criterion.
	 */
	String getName();

	/**
	 * Returns the weight of this criterion.
	 */
	double getWeight();

	/**
	 * Returns the scaling of this criterion.
	 */
	Scaling getScaling();
}
