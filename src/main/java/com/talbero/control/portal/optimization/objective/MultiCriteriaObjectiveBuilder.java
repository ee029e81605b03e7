package com.talbero.control.portal.optimization.objective;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link MultiCriteriaObjectiveBuilder} is used to construct {@link MultiCriteriaObjective}s (a.k.a., objectives)
 * composed of {@link Criterion}.
 */
public class MultiCriteriaObjectiveBuilder {
	private final String _objectiveName;
	private final GroupNode _rootNode;

	/**
	 * Construct a builder for an objective with the given name.
	 */
	public MultiCriteriaObjectiveBuilder(String inObjectiveName) {
		_objectiveName = inObjectiveName;
		// The root has weight 1.0 and an empty name, so top-level weights are used as given and no
		// prefix appears in names.
		_rootNode = new GroupNode("", 1.0);
	}

	public ObjectiveNode getRootNode() {
		return _rootNode;
	}

	public MultiCriteriaObjective createObjective() {
		// Weights are checked before collecting, so an invalid weight tree never produces an
		// objective.
		checkWeightsRecursive(_rootNode);
		List<Criterion> criteria = collectCriterion();
		if (criteria.isEmpty()) {
			throw new IllegalArgumentException("at least one criterion is required to create objective");
		}
		return new BasicMultiCriteriaObjective(_objectiveName, criteria);
	}

// --------------------------------------------------------------------------
	/**
	 * collect all of the criterion and return them in a list
	 * @return the collected criterion
	 */
// --------------------------------------------------------------------------

	private List<Criterion> collectCriterion() {
		List<Criterion> myList = new ArrayList<Criterion>();
		gatherCriteriaRecursive(_rootNode._children, "", 1.0, myList);
		return myList;
	}

// --------------------------------------------------------------------------
	/**
	 * validate that the weights add up to 1.0
	 * @param inNode the node to check
	 */
// --------------------------------------------------------------------------
	private void checkWeightsRecursive(GroupNode inNode) {
		// Leaves and empty groups have no children and pass this check. An empty group contributes
		// no criteria.
		if (!inNode._children.isEmpty()) {
			double sum = 0.0;
			for (GroupNode n : inNode._children) {
				sum += n._weight;
				checkWeightsRecursive(n);
			}
			// The weights of each group's children must sum to 1 within 0.001. For a leaf, the
			// weight is that of the criterion passed to addCriterion.
			if (Math.abs(1.0 - sum) > 0.001) {
				throw new IllegalArgumentException("sum of weights for each objective group should be 1");
			}
		}
	}

// --------------------------------------------------------------------------
	/**
	 * Build a collection of all of the criterion
	 * @param inNodes the nodes to gather
	 * @param inName the dotted name prefix of the enclosing groups
	 * @param inWeight the current weight
	 * @param inList the list in which to collect the criterion
	 */
// --------------------------------------------------------------------------

	private void gatherCriteriaRecursive(List<GroupNode> inNodes, String inName, double inWeight, List<Criterion> inList) {
		// Traversal is depth-first in insertion order, and this order fixes each criterion's index
		// in the score arrays.
		for (GroupNode n : inNodes) {
			// The effective weight is the product of the weights along the path. A group of 0.4
			// holding a leaf of 0.5 gives 0.2.
			double weight = inWeight * n._weight;
			StringBuilder name = new StringBuilder(inName + n._name);
			if (n instanceof LeafNode) {
				Criterion c = ((LeafNode) n)._criterion;
				// A new criterion carries the effective weight and the path name. The supplied
				// criterion's own weight only counts relative to its siblings.
				Criterion c2 = new BasicCriterion(c.getMeasure(), c.getScaling(), weight, name.toString());
				inList.add(c2);
			} else {
				// Group names are joined with dots, as in "a.b". A leaf's part of the name is its
				// measure's name.
				name.append('.');
				gatherCriteriaRecursive(n._children, name.toString(), weight, inList);
			}
		}
	}

	static class GroupNode implements ObjectiveNode {
		private String _name;
		private List<GroupNode> _children;
		private double _weight;

		protected GroupNode(String inName, double inWeight) {
			_name = inName;
			_weight = inWeight;
			_children = new LinkedList<GroupNode>();
		}

		@Override
		public GroupNode createChild(String inName, double inWeight) {
			MultiCriteriaObjectiveBuilder.GroupNode myNode = new GroupNode(inName, inWeight);
			addNode(myNode);
			return myNode;
		}

		@Override
		public void addCriterion(Criterion inCriterion) {
			addNode(new LeafNode(inCriterion));
		}

		protected void addNode(GroupNode inNode) {
			_children.add(inNode);
		}
	}

	/**
	 * Name and weight come from the criterion. Adding children to a leaf throws.
	 */
	static class LeafNode extends GroupNode {
		private final Criterion _criterion;

		LeafNode(Criterion inCriterion) {
			super(inCriterion.getMeasure().getName(), inCriterion.getWeight());
			_criterion = inCriterion;
		}

		@Override
		protected void addNode(GroupNode inNode) {
			throw new UnsupportedOperationException("can't add children to leaf node");
		}
	}
}
