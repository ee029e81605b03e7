package com.talbero.control.portal.optimization.objective;

import java.util.List;

/**
 * An objective made of weighted criteria.
 *
 * @see MultiCriteriaObjectiveBuilder
 */
public interface MultiCriteriaObjective {

	/**
	 * Returns the score of the given solution.
	 */
	MultiCriteriaObjectiveScore evaluate(Object inSolution);

	/**
	 * Returns the name of the objective.
	 */
	String getName();

	/**
	 * Returns the criteria of the objective.
	 */
	List<Criterion> getCriteria();
}
