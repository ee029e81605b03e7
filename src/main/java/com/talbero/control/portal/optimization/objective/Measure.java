package com.talbero.control.portal.optimization.objective;

/**
 * A figure taken from a solution, such as a count or a total time, with the bounds it is expected to lie in.
 */
public interface Measure {

	/**
	 * Returns the name of the measure.
	 */
	String getName();

	/**
	 * Returns the value of the measure for the given solution.
	 */
	double evaluate(Object inSolution);

	/**
	 * Returns the least value the measure is expected to take.
	 */
	double getDefaultLowerBound();

	/**
	 * Returns the greatest value the measure is expected to take.
	 */
	double getDefaultUpperBound();
}
