package com.talbero.control.portal.optimization.objective;

/**
 * Maps the value of a measure onto a common scale, so that measures of different kinds can be weighed
 * against each other.
 */
public interface Scaling {

	/**
	 * Returns the name shown for this scaling, such as "maximize".
	 */
	String getDisplayName();

	/**
	 * Returns the scaled value of the given measure value.
	 */
	double scale(double inOriginalValue);

	/**
	 * Returns the lower bound of the scaling.
	 */
	double getLowerBound();

	/**
	 * Returns the upper bound of the scaling.
	 */
	double getUpperBound();
}
