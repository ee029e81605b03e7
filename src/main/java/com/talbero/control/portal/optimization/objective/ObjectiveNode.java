package com.talbero.control.portal.optimization.objective;

/**
 * A group of an objective under construction. Groups hold criteria and further groups, each with a weight.
 */
public interface ObjectiveNode {

	/**
	 * Adds a group under this one and returns it.
	 */
	ObjectiveNode createChild(String inName, double inWeight);

	/**
	 * Adds a criterion to this group.
	 */
	void addCriterion(Criterion inCriterion);
}
