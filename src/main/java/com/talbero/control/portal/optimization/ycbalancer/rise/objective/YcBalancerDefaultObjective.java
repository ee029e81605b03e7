package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.framework.util.Suppliers;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.app.BasicComponentSupplier;
import com.talbero.optimization.rise.objective.BasicObjectiveBuilder;
import com.talbero.optimization.rise.objective.ObjectiveBuilder;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.measure.AtMostConstraint;
import com.talbero.optimization.rise.objective.measure.MaximizeLinearScaling;
import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.objective.measure.MinimizeLinearScaling;
import com.talbero.optimization.rise.objective.measure.MinimizeLinearScalingUnbounded;
import com.talbero.optimization.rise.objective.measure.Scaling;
import com.talbero.optimization.rise.objective.multi.ConstraintAndScoreComparator;
import com.talbero.optimization.rise.objective.multi.MultiValueObjectiveFields;
import com.talbero.optimization.rise.objective.multi.MultiValueObjectiveParts;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.objective.multi.ScaledSumEvaluator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The default objective model for the yard crane balancer. This is used as a starting objective, and developers may sub-class it to test alternate objectives.
 */
public class YcBalancerDefaultObjective implements Serializable {

	/**
	 * Name of the objective model.
	 */
	public static final String NAME = "ycBalancerDefaultObjective";

	/**
	 * Score node: keep crane movement down
	 */
	public static final String NODE_CRANE_MOVEMENT = "crane movement";

	/**
	 * Score node: maximize demand coverage
	 */
	public static final String NODE_DEMAND_COVERAGE = "demand coverage";

	/**
	 * Score node: distribute cranes across the yard
	 */
	public static final String NODE_CRANE_DISTRIBUTION = "crane distribution";


	/**
	 * Score node: allow work to be done predominantly by allocated cranes
	 */
	public static final String NODE_DISTRIBUTE_TO_WORK = "distribute cranes to existing work";


	/**
	 * Score node: allow unallocated cranes to be distributed in the yard
	 */
	public static final String NODE_DISTRIBUTE_TO_YARD = "distribute cranes evenly in yard";


	protected final YcBalancerProblemData _problemData;

	/**
	 * The hierarchy, evaluator, fields and comparator all share _parts. Constraints and score
	 * nodes added in one place are seen by all of them.
	 */
	protected final ObjectiveHierarchy _hierarchy;
	protected final MultiValueObjectiveParts _parts;

	/**
	 * Nothing is built here. The hierarchy is built lazily on the first getNode or
	 * createObjectiveBuilder call.
	 */
	public YcBalancerDefaultObjective(YcBalancerProblemData inProblemData) {
		_problemData = inProblemData;
		_parts = new MultiValueObjectiveParts();
		_hierarchy = new ObjectiveHierarchy(_parts);
	}

	/**
	 * Builds the hierarchy, if not yet built, and returns the node with the given name.
	 */
	public ObjectiveHierarchy.Node getNode(String inName) {
		buildHierarchy();
		return _hierarchy.getNode(inName);
	}

	/**
	 * Create the top-level constraints and children, which are typically score nodes.
	 */
	protected void buildHierarchy() {
		// An empty hierarchy marks it as not yet built. Without this guard, each call would add
		// the constraint and the child nodes again.
		if (_hierarchy.getNodeCount() == 0) {
			// AtMostConstraint with 0.0 means any illegal transition violates the constraint. The
			// comparator weighs this separately from the scaled score.
			minimizeIllegalTransitions();
			ObjectiveHierarchy.Node root = _hierarchy.getRootNode();
			// Weights are relative among siblings: demand coverage gets 80, against 20 each for
			// movement and distribution.
			root.addChild(createDemandCoverageNode().withRelativeWeight(80));
			root.addChild(createCraneMovementNode().withRelativeWeight(20));
			root.addChild(createCraneDistributionNode().withRelativeWeight(20));
		}
	}

	protected void minimizeIllegalTransitions() {
		Measure measure = new IllegalTransitionsMeasure();
		_parts.addConstraint(new AtMostConstraint(measure, 0.0d));
	}

	/**
	 * Create the objective that will be used for experiments.
	 */
	public ObjectiveBuilder createObjectiveBuilder() {
		buildHierarchy();
		// Weights are calculated only while the hierarchy still accepts modification.
		if (_hierarchy.isModificationAllowed()) {
			_hierarchy.calculateWeights();
		}
		// Solutions are ranked by constraints and score, both taken from the same parts as the
		// evaluator.
		Comparator<ObjectiveScore> comparator = new ConstraintAndScoreComparator<>(_parts);

		BasicObjectiveBuilder builder = new BasicObjectiveBuilder();
		builder.setObjectiveName(NAME);
		builder.setObjectiveEvaluator(new ScaledSumEvaluator(_parts));
		builder.setObjectiveFields(new MultiValueObjectiveFields(_parts));
		builder.setOutcomePreference(comparator);
		// The same hierarchy instance is supplied under its class key, so components see the nodes
		// built here.
		builder.addComponent(new BasicComponentSupplier(TypedKey.forClass(ObjectiveHierarchy.class), Suppliers.ofInstance(_hierarchy)));
		return builder;
	}

	protected ObjectiveHierarchy.Node createCraneMovementNode() {
		ObjectiveHierarchy.Node efficientCraneMovement = _hierarchy.createNode(NODE_CRANE_MOVEMENT);

		// Lane changes weigh 80, twice each of the other three movement measures.
		Measure measure = new LaneChangeCountMeasure(_problemData);
		Scaling scaling = new MinimizeLinearScaling(measure);
		ObjectiveHierarchy.Node node = _hierarchy.createNode(scaling);
		efficientCraneMovement.addChild(node.withRelativeWeight(80));

		measure = new BlockChangeCountMeasure(_problemData);
		scaling = new MinimizeLinearScaling(measure);
		node = _hierarchy.createNode(scaling);
		efficientCraneMovement.addChild(node.withRelativeWeight(40));

		measure = new TravelCostMeasure(_problemData);
		// Travel and configuration costs use unbounded scaling. The travel cost bound comes from
		// an expected transition count, not a hard limit.
		scaling = new MinimizeLinearScalingUnbounded(measure);
		node = _hierarchy.createNode(scaling);
		efficientCraneMovement.addChild(node.withRelativeWeight(40));

		measure = new ConfigurationCostMeasure(_problemData);
		scaling = new MinimizeLinearScalingUnbounded(measure);
		node = _hierarchy.createNode(scaling);
		efficientCraneMovement.addChild(node.withRelativeWeight(40));

		return efficientCraneMovement;
	}

	protected ObjectiveHierarchy.Node createDemandCoverageNode() {
		ObjectiveHierarchy.Node coverage = _hierarchy.createNode(NODE_DEMAND_COVERAGE);

		Measure measure = new TotalCoverageMeasure(_problemData);
		Scaling scaling = new MaximizeLinearScaling(measure);
		// Coverage split: total 20, on-time 20, lateness-weighted 60.
		ObjectiveHierarchy.Node node = _hierarchy.createNode(scaling).withRelativeWeight(20);
		coverage.addChild(node);

		measure = new OnTimeCoverageMeasure(_problemData);
		scaling = new MaximizeLinearScaling(measure);
		node = _hierarchy.createNode(scaling).withRelativeWeight(20);
		coverage.addChild(node);

		measure = new LatenessWeightedCoverageMeasure(_problemData);
		scaling = new MaximizeLinearScaling(measure);
		node = _hierarchy.createNode(scaling).withRelativeWeight(60);
		coverage.addChild(node);

		return coverage;
	}

	protected ObjectiveHierarchy.Node createCraneDistributionNode() {
		ObjectiveHierarchy.Node craneDistribution = _hierarchy.createNode(NODE_CRANE_DISTRIBUTION);

		/* The point of this node is to allow cranes the option of going to "idle" empty zones for repositioning, in order to help block balancing
		 * that seems less useful once there already is outstanding work to be done, because some of the cranes should then be allocated.
		 *
		 * The weights for observing outstanding work is stronger than the desire for cranes to be spread evenly around the yard.
		 */
		ObjectiveHierarchy.Node distributeToYard = _hierarchy.createNode(NODE_DISTRIBUTE_TO_YARD).withRelativeWeight(0);
		// While distributeToYard has weight 0, the block and lane spreading measures under it are
		// built but add nothing to the score.
		ObjectiveHierarchy.Node distributeToWork = _hierarchy.createNode(NODE_DISTRIBUTE_TO_WORK).withRelativeWeight(50);
		craneDistribution.addChild(distributeToWork);
		craneDistribution.addChild(distributeToYard);

		Measure measure = new BlocksWithAtLeastOneCraneMeasure(_problemData);
		Scaling scaling = new MaximizeLinearScaling(measure);
		ObjectiveHierarchy.Node node = _hierarchy.createNode(scaling).withRelativeWeight(40);
		distributeToYard.addChild(node);

		measure = new LanesWithAtLeastOneCraneMeasure(_problemData);
		scaling = new MaximizeLinearScaling(measure);
		node = _hierarchy.createNode(scaling).withRelativeWeight(80);
		distributeToYard.addChild(node);

		// Blocks with coverage and lane abandonment weigh 50 each; avoiding an idle block weighs
		// 100.
		measure = new BlocksWithCoverageMeasure(_problemData);
		scaling = new MaximizeLinearScaling(measure);
		node = _hierarchy.createNode(scaling).withRelativeWeight(50);
		distributeToWork.addChild(node);

		measure = new LaneAbandonmentMeasure(_problemData);
		scaling = new MinimizeLinearScaling(measure);
		node = _hierarchy.createNode(scaling).withRelativeWeight(50);
		distributeToWork.addChild(node);

		measure = new ChangeToIdleBlockMeasure(_problemData);
		scaling = new MinimizeLinearScaling(measure);
		node = _hierarchy.createNode(scaling).withRelativeWeight(100); // avoid changing a block to idle
		distributeToWork.addChild(node);

		return craneDistribution;
	}

}
