package com.talbero.control.portal.optimization.objective;

import java.util.List;

/**
 * The score of a solution under a multi-criteria objective. Slot i of each array belongs to criterion i.
 */
public interface MultiCriteriaObjectiveScore {

	/**
	 * Returns the criteria the score was taken with.
	 */
	List<Criterion> getCriterion();

	/**
	 * Returns the name of the objective.
	 */
	String getObjectiveName();

	/**
	 * Returns the values of the measures.
	 */
	double[] getMeasureValues();

	/**
	 * Returns the scaled values of the measures.
	 */
	double[] getScaledValues();

	/**
	 * Returns the scaled values times their weights.
	 */
	double[] getWeightedValues();

	/**
	 * Returns the total of the weighted values.
	 */
	double getScore();
}
