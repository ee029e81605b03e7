/*
 * Builds a weighted, multi-level objective for scheduling yard cranes and packages it as an
 * ObjectiveBuilder for the optimizer. The tree is built lazily and only once: two hard constraints
 * go into a shared parts container, then three weighted branches hang under the root. Those
 * branches cover move-kind and urgent-move priorities with preferred sequences, crane movement and
 * workload, and truck service. Leaf nodes wrap a Measure in a Scaling, while priority-set nodes
 * record their PrioritySet in one of two maps. Once weights are calculated,
 * postWeightingProcessing uses those maps to assign the jobs each priority set contains.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.PrioritySet;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.Suppliers;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.app.BasicComponentSupplier;
import com.talbero.optimization.rise.objective.BasicObjectiveBuilder;
import com.talbero.optimization.rise.objective.ObjectiveBuilder;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.measure.AtLeastConstraint;
import com.talbero.optimization.rise.objective.measure.BooleanConstraint;
import com.talbero.optimization.rise.objective.measure.MaximizeLinearScaling;
import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.objective.measure.MinimizeLinearScaling;
import com.talbero.optimization.rise.objective.measure.MinimizeLinearScalingUnbounded;
import com.talbero.optimization.rise.objective.measure.NoScaling;
import com.talbero.optimization.rise.objective.measure.Scaling;
import com.talbero.optimization.rise.objective.multi.ConstraintAndScoreComparator;
import com.talbero.optimization.rise.objective.multi.MultiValueObjectiveFields;
import com.talbero.optimization.rise.objective.multi.MultiValueObjectiveParts;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.objective.multi.ScaledSumEvaluator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * An objective that prioritizes operational goals while balancing yard crane efficiency.
 */
public class YardCraneBalancedObjective implements Serializable {

	/**
	 * Node names are the keys that getNode resolves, so changing one of these strings changes
	 * which node a caller receives; NAME is set as the objective name on every builder produced.
	 */
	public static final String NAME = "yardCraneBalancedObjective";
	public static final String NODE_TERMINAL_OPERATIONS = "terminal operations";
	public static final String NODE_YARD_CRANE_EFFICIENCY = "yard crane efficiency";
	public static final String NODE_SPECIAL_CASES = "urgent moves";
	public static final String NODE_TRANSPORT_EFFICIENCY = "horizontal transport efficiency";

	/**
	 * Supplies jobs, job count and preferred sequences to every measure and priority set built
	 * here.
	 */
	protected final YardCraneProblemData _problemData;
	/**
	 * Starts empty, and its node count doubles as the "already built" flag checked in
	 * buildHierarchy.
	 */
	protected final ObjectiveHierarchy _hierarchy;
	/**
	 * Holds the constraints and the scaled leaf nodes; the hierarchy, evaluator, fields and
	 * comparator are all created from this one instance.
	 */
	protected final MultiValueObjectiveParts _parts;
	/**
	 * Priority-set nodes whose moves are split exclusively among them; they are filled while the
	 * terminal operations branch is built.
	 */
	protected final Map<ObjectiveHierarchy.Node, PrioritySet> _exclusiveMoveKindPrioritySets = new HashMap<>();
	/**
	 * Priority-set nodes that may share moves; they are filled by the truck-dispatch and
	 * urgent-move branches.
	 */
	protected final Map<ObjectiveHierarchy.Node, PrioritySet> _nonexclusivePrioritySets = new HashMap<>();


	/**
	 * Nothing is built here; the tree is created on first use by getNode or
	 * createObjectiveBuilder.
	 */
	public YardCraneBalancedObjective(YardCraneProblemData inProblemData) {
		_problemData = inProblemData;
		_parts = new MultiValueObjectiveParts();
		_hierarchy = new ObjectiveHierarchy(_parts);
	}

	/**
	 * Builds the tree first if needed, so a caller can look nodes up by name before asking for a
	 * builder.
	 */
	public ObjectiveHierarchy.Node getNode(String inName) {
		buildHierarchy();
		return _hierarchy.getNode(inName);
	}

	/**
	 * Runs at most once, guarded by an empty hierarchy; a second call finds nodes already present
	 * and does nothing, so constraints are never added twice.
	 */
	protected void buildHierarchy() {
		if (_hierarchy.getNodeCount() == 0) {
			requireNoConflicts();
			preferToAssignAllJobs();

			// The root children get relative weights in the ratio 50:30:20, so terminal operations
			// weighs more than crane efficiency, which weighs more than transport.
			ObjectiveHierarchy.Node root = _hierarchy.getRootNode();
			root.addChild(createTerminalOperationsNode()
			              .withRelativeWeight(50.0));
			root.addChild(createYardCraneEfficiencyNode()
			              .withRelativeWeight(30.0));
			root.addChild(createTransportEfficiencyNode()
			              .withRelativeWeight(20.0));
		}
	}

	/**
	 * Order matters: the tree must exist before weights are calculated, and priority sets can only
	 * collect their moves after calculateWeights, because postWeightingProcessing sorts exclusive
	 * sets by node weight.
	 */
	public ObjectiveBuilder createObjectiveBuilder() {
		buildHierarchy();
		if (_hierarchy.isModificationAllowed()) {
			_hierarchy.calculateWeights();
			postWeightingProcessing();
		}
		// The comparator, evaluator and fields all read the same parts, so constraints and
		// weighted nodes added during the build reach each of them.
		Comparator<ObjectiveScore> comparator = new ConstraintAndScoreComparator(_parts);
		BasicObjectiveBuilder builder = new BasicObjectiveBuilder();
		builder.setObjectiveName(NAME);
		builder.setObjectiveEvaluator(new ScaledSumEvaluator(_parts));
		builder.setObjectiveFields(new MultiValueObjectiveFields(_parts));
		builder.setOutcomePreference(comparator);
		// Exposes the built hierarchy as a component keyed by its class, so other components can
		// reach the same tree instance.
		builder.addComponent(new BasicComponentSupplier(TypedKey.forClass(ObjectiveHierarchy.class), Suppliers.ofInstance(_hierarchy)));
		return builder;
	}

	/**
	 * Groups three subtrees under terminal operations: move-kind priorities, preferred sequences,
	 * and urgent moves, weighted 40, 40 and 80, so urgent moves carry twice the weight of either
	 * other group.
	 */
	protected ObjectiveHierarchy.Node createTerminalOperationsNode() {
		String moveKindPriorityNodeKey = "prioritize by move kind";
		ObjectiveHierarchy.Node parentPriorityNode = _hierarchy.createNode(moveKindPriorityNodeKey);


		// Each of the first six predicates matches a single exact WiMoveKindEnum value; vessel
		// loads get weight 100 and every other move-kind set gets 50.
		Predicate<IRtgMove> loadMoves = m -> m.getWiMoveKind() == WiMoveKindEnum.VeslLoad;
		PrioritySet loadPrioritySet = new PrioritySet("vessel loads", loadMoves, _problemData);
		ObjectiveHierarchy.Node loadPriorityNode = createPriorityNode(loadPrioritySet, _exclusiveMoveKindPrioritySets).withRelativeWeight(100.0);
		parentPriorityNode.addChild(loadPriorityNode);

		Predicate<IRtgMove> dischargeMoves = m -> m.getWiMoveKind() == WiMoveKindEnum.VeslDisch;
		PrioritySet dischargePrioritySet = new PrioritySet("vessel discharges", dischargeMoves, _problemData);
		ObjectiveHierarchy.Node dischargePriorityNode = createPriorityNode(dischargePrioritySet, _exclusiveMoveKindPrioritySets).withRelativeWeight(50.0);
		parentPriorityNode.addChild(dischargePriorityNode);

		Predicate<IRtgMove> receivals = m -> m.getWiMoveKind() == WiMoveKindEnum.Receival;
		PrioritySet receivalPrioritySet = new PrioritySet("gate receivals", receivals, _problemData);
		ObjectiveHierarchy.Node receivalPriorityNode = createPriorityNode(receivalPrioritySet, _exclusiveMoveKindPrioritySets).withRelativeWeight(50.0);
		parentPriorityNode.addChild(receivalPriorityNode);

		Predicate<IRtgMove> deliveries = m -> m.getWiMoveKind() == WiMoveKindEnum.Delivery;
		PrioritySet deliveryPrioritySet = new PrioritySet("gate deliveries", deliveries, _problemData);
		ObjectiveHierarchy.Node deliveryPriorityNode = createPriorityNode(deliveryPrioritySet, _exclusiveMoveKindPrioritySets).withRelativeWeight(50.0);
		parentPriorityNode.addChild(deliveryPriorityNode);

		Predicate<IRtgMove> railLoads = m -> m.getWiMoveKind() == WiMoveKindEnum.RailLoad;
		PrioritySet railLoadPrioritySet = new PrioritySet("rail loads", railLoads, _problemData);
		ObjectiveHierarchy.Node railLoadPriorityNode = createPriorityNode(railLoadPrioritySet, _exclusiveMoveKindPrioritySets).withRelativeWeight(50.0);
		parentPriorityNode.addChild(railLoadPriorityNode);

		Predicate<IRtgMove> railDischarge = m -> m.getWiMoveKind() == WiMoveKindEnum.RailDisch;
		PrioritySet railDischargePrioritySet = new PrioritySet("rail discharges", railDischarge, _problemData);
		ObjectiveHierarchy.Node railDischargePriorityNode = createPriorityNode(railDischargePrioritySet, _exclusiveMoveKindPrioritySets).withRelativeWeight(50.0);
		parentPriorityNode.addChild(railDischargePriorityNode);

		// Guava's and evaluates in order, so the IRtgMoveCommon cast runs before the yard-move
		// check; every move tested must therefore implement IRtgMoveCommon.
		Predicate<IRtgMove> intrastackMoves = Predicates.and(m -> ((IRtgMoveCommon) m).isIntrastack(),
		                                                     this::isYardMove);
		PrioritySet intrastackPrioritySet = new PrioritySet("yard moves (intrastack)", intrastackMoves, _problemData);
		ObjectiveHierarchy.Node intrastackPriorityNode = createPriorityNode(intrastackPrioritySet, _exclusiveMoveKindPrioritySets).withRelativeWeight(50.0);
		parentPriorityNode.addChild(intrastackPriorityNode);

		// Inbound, outbound and intrastack sets all require a yard move; a move matching more than
		// one of these predicates is claimed by only one set in postWeightingProcessing.
		Predicate<IRtgMove> inboundYardMoves = Predicates.and(m -> ((IRtgMoveCommon) m).isInbound(),
		                                                      this::isYardMove);
		PrioritySet inboundPrioritySet = new PrioritySet("yard moves (inbound)", inboundYardMoves, _problemData);
		ObjectiveHierarchy.Node inboundPriorityNode = createPriorityNode(inboundPrioritySet, _exclusiveMoveKindPrioritySets).withRelativeWeight(50.0);
		parentPriorityNode.addChild(inboundPriorityNode);

		Predicate<IRtgMove> outboundYardMoves = Predicates.and(m -> ((IRtgMoveCommon) m).isOutbound(),
		                                                       this::isYardMove);
		PrioritySet outboundPrioritySet = new PrioritySet("yard moves (outbound)", outboundYardMoves, _problemData);
		ObjectiveHierarchy.Node outboundPriorityNode = createPriorityNode(outboundPrioritySet, _exclusiveMoveKindPrioritySets).withRelativeWeight(50.0);
		parentPriorityNode.addChild(outboundPriorityNode);



		// The child names double as keys into the problem data's preferred sequences, so they must
		// match those keys exactly or the nodes stay empty.
		ObjectiveHierarchy.Node parentSequenceNode = _hierarchy.createNode("follow preferred sequences");

		// Load ordering is weighted 80 against 20 for discharge ordering, a four-to-one ratio
		// inside this group.
		ObjectiveHierarchy.Node loadSequenceNode = createSequenceNode("order vessel loads by emt").withRelativeWeight(80.0);
		parentSequenceNode.addChild(loadSequenceNode);

		ObjectiveHierarchy.Node dischargeSequenceNode = createSequenceNode("order vessel discharges by emt").withRelativeWeight(20.0);
		parentSequenceNode.addChild(dischargeSequenceNode);



		ObjectiveHierarchy.Node terminalOpsNode = _hierarchy.createNode(NODE_TERMINAL_OPERATIONS);
		terminalOpsNode.addChild(parentPriorityNode
		                         .withRelativeWeight(40.0));
		terminalOpsNode.addChild(parentSequenceNode
		                         .withRelativeWeight(40.0));
		terminalOpsNode.addChild(createMovePriorityNode()
		                         .withRelativeWeight(80.0));
		return terminalOpsNode;
	}

	/**
	 * Used by the three yard-move predicates to restrict them to WiMoveKindEnum.YardMove.
	 */
	protected boolean isYardMove(IRtgMove inMove) {
		return inMove.getWiMoveKind() == WiMoveKindEnum.YardMove;
	}

	/**
	 * Combines serving dispatched trucks (weight 60) with three preferred sequences weighted 30,
	 * 30 and 0.
	 */
	protected ObjectiveHierarchy.Node createTransportEfficiencyNode() {
		ObjectiveHierarchy.Node transportNode = _hierarchy.createNode(NODE_TRANSPORT_EFFICIENCY);

		// A non-exclusive set, so dispatched-truck moves stay searchable by the move-kind sets as
		// well.
		Predicate<IRtgMove> predicate = ITruckProperties::isTruckDispatched;
		PrioritySet prioritySet = new PrioritySet("service moves with a dispatched truck", predicate, _problemData);
		transportNode.addChild(createPriorityNode(prioritySet, _nonexclusivePrioritySets)
		                       .withRelativeWeight(60.0));

		// These names are looked up in the preferred-sequence map; a name with no entry yields a
		// node without child measures.
		ObjectiveHierarchy.Node sequenceNode = createSequenceNode("order internal moves by truck arrival");
		transportNode.addChild(sequenceNode.withRelativeWeight(30.0));

		ObjectiveHierarchy.Node sequenceNode2 = createSequenceNode("order road moves by truck arrival");
		transportNode.addChild(sequenceNode2.withRelativeWeight(30.0));

		ObjectiveHierarchy.Node sequenceNode3 = createSequenceNode("order road moves by yard entry time");
		transportNode.addChild(sequenceNode3.withRelativeWeight(0.0));
		return transportNode;
	}

	/**
	 * Looks the sequence up by the same name used for the node; when found, it adds two equally
	 * weighted leaves, the largest violation with bounded scaling and the violation count with
	 * unbounded scaling. When absent, the node is returned with no children.
	 */
	protected ObjectiveHierarchy.Node createSequenceNode(String inSequenceName) {
		String display = inSequenceName + " <i>(preferred sequence)</i>";
		ObjectiveHierarchy.Node seqNode = _hierarchy.createNode(inSequenceName).withDisplayString(display);
		PreferredSequence ps = _problemData.getPreferredSequences().get(inSequenceName);
		if (ps != null) {
			Measure maxViolationMeasure = new PreferredSequenceMaxViolationMeasure(_problemData, ps);
			Scaling maxViolationScaling = new MinimizeLinearScaling(maxViolationMeasure);
			seqNode.addChild(_hierarchy.createNode(maxViolationScaling).withRelativeWeight(50.0));

			Measure violationCountMeasure = new PreferredSequenceViolationCountMeasure(_problemData, ps);
			Scaling violationCountScaling = new MinimizeLinearScalingUnbounded(violationCountMeasure);
			seqNode.addChild(_hierarchy.createNode(violationCountScaling).withRelativeWeight(50.0));
		}
		return seqNode;
	}

	/**
	 * Adds two leaves: the time-slot sum is minimized with weight 20, and the assigned count is
	 * maximized with weight 100, so assigning the set's moves outweighs finishing them early by
	 * five to one. The node is then registered in the given map, which decides whether its moves
	 * are shared or claimed exclusively later.
	 */
	protected ObjectiveHierarchy.Node createPriorityNode(PrioritySet inPrioritySet, Map<ObjectiveHierarchy.Node, PrioritySet> inNodePrioritySetMap) {
		String name = inPrioritySet.getName();
		String display = name + " <i>(priority set)</i>";
		ObjectiveHierarchy.Node node = _hierarchy.createNode(inPrioritySet.getName()).withDisplayString(display);

		Measure timeSlotSumMeasure = new PrioritySetTimeSlotSumMeasure(inPrioritySet, _problemData);
		Scaling timeSlotSumScaling = new MinimizeLinearScalingUnbounded(timeSlotSumMeasure);
		node.addChild(_hierarchy.createNode(timeSlotSumScaling).withRelativeWeight(20.0));

		Measure assignedCountMeasure = new PrioritySetAssignedCountMeasure(inPrioritySet, _problemData);
		Scaling assignedCountScaling = new MaximizeLinearScaling(assignedCountMeasure);
		node.addChild(_hierarchy.createNode(assignedCountScaling).withRelativeWeight(100.0));

		inNodePrioritySetMap.put(node, inPrioritySet);
		return node;
	}

	/**
	 * Adds a hard constraint requiring the crane-conflict measure to evaluate false.
	 */
	protected void requireNoConflicts() {
		Measure measure = new CraneConflictMeasure();
		_parts.addConstraint(BooleanConstraint.mustBeFalse(measure));
	}

	/**
	 * Requires the assigned-job measure to reach at least the total job count taken from the
	 * problem data.
	 */
	protected void preferToAssignAllJobs() {
		Measure measure = new AssignedJobMeasure(_problemData);
		_parts.addConstraint(new AtLeastConstraint(measure, _problemData.getJobCount()));
	}

	/**
	 * Children weighted 80, 40, 40, 10 and 0 put crane movement first, with work distribution and
	 * first-move readiness sharing the next rank.
	 */
	protected ObjectiveHierarchy.Node createYardCraneEfficiencyNode() {
		ObjectiveHierarchy.Node node = _hierarchy.createNode(NODE_YARD_CRANE_EFFICIENCY);
		node.addChild(createCraneMovementNode()
					  .withRelativeWeight(80.0));
		node.addChild(createWorkDistributionNode()
					  .withRelativeWeight(40.0));
		node.addChild(createFirstMoveReadyNode()
					  .withRelativeWeight(40.0));
		node.addChild(createSpreaderChangeNode()
					  .withRelativeWeight(10.0));
		node.addChild(createScheduleStabilityNode()
					  .withRelativeWeight(0.0));
		return node;
	}

	/**
	 * Weights the bounded maximum time-slot measure 60 against the unscaled workload ratio at 40.
	 */
	protected ObjectiveHierarchy.Node createWorkDistributionNode() {
		ObjectiveHierarchy.Node workDistributionNode = _hierarchy.createNode("even work distribution");

		Measure maxTimeSlotMeasure = new MaxTimeSlotMeasure(_problemData);
		Scaling maxTimeSlotScaling = new MinimizeLinearScaling(maxTimeSlotMeasure);

		ObjectiveHierarchy.Node timeSlotNode = _hierarchy.createNode(maxTimeSlotScaling)
		                                                 .withRelativeWeight(60.0);
		workDistributionNode.addChild(timeSlotNode);

		Measure workloadRatioMeasure = new WorkloadRatioMeasure(_problemData);
		// NoScaling passes the workload ratio through without linear scaling, unlike the other
		// leaves here.
		Scaling workloadRatioScaling = new NoScaling(workloadRatioMeasure);

		ObjectiveHierarchy.Node workloadRatioNode = _hierarchy.createNode(workloadRatioScaling)
		                                                      .withRelativeWeight(40.0);
		workDistributionNode.addChild(workloadRatioNode);

		return workDistributionNode;
	}

	/**
	 * Builds three subgroups: unladen drives within a block, block changes and repositioning of
	 * idle cranes. They are combined at 20, 50 and 30, so avoiding block changes weighs most.
	 */
	protected ObjectiveHierarchy.Node createCraneMovementNode() {
		ObjectiveHierarchy.Node unladenDriveNode = _hierarchy.createNode("reduce unladen drives within the block");
		Measure unladenWithinMeasure = new UnladenTravelWithinBlocksMeasure(_problemData);
		Scaling unladenWithinScaling = new MinimizeLinearScalingUnbounded(unladenWithinMeasure);
		ObjectiveHierarchy.Node unladenWithinNode = _hierarchy.createNode(unladenWithinScaling)
		                                                      .withRelativeWeight(40.0);
		unladenDriveNode.addChild(unladenWithinNode);

		Measure rowTransitionsMeasure = new RowTransitionsMeasure(_problemData);
		Scaling rowTransitionsScaling = new MinimizeLinearScaling(rowTransitionsMeasure);
		ObjectiveHierarchy.Node rowTransitionsNode = _hierarchy.createNode(rowTransitionsScaling)
		                                                       .withRelativeWeight(40.0);
		unladenDriveNode.addChild(rowTransitionsNode);

		// Inside this group the block-transition count (100) weighs twice the reassignment count
		// and the unladen travel between blocks (50 each).
		ObjectiveHierarchy.Node avoidBlockTransitions = _hierarchy.createNode("avoid changing blocks");
		Measure blockReassignmentMeasure = new BlockReassignmentCountMeasure(_problemData);
		Scaling blockReassignmentScaling = new MinimizeLinearScaling(blockReassignmentMeasure);
		ObjectiveHierarchy.Node blockReassignmentNode = _hierarchy.createNode(blockReassignmentScaling)
		                                                          .withRelativeWeight(50.0);
		avoidBlockTransitions.addChild(blockReassignmentNode);

		Measure blockTransitionMeasure = new BlockTransitionCountMeasure(_problemData);
		Scaling blockTransitionScaling = new MinimizeLinearScalingUnbounded(blockTransitionMeasure);
		ObjectiveHierarchy.Node blockTransitionNode = _hierarchy.createNode(blockTransitionScaling)
		                                                        .withRelativeWeight(100.0);
		avoidBlockTransitions.addChild(blockTransitionNode);

		Measure unladenBetweenMeasure = new UnladenTravelBetweenBlocksMeasure(_problemData);
		Scaling unladenBetweenScaling = new MinimizeLinearScalingUnbounded(unladenBetweenMeasure);
		ObjectiveHierarchy.Node unladenBetweenNode = _hierarchy.createNode(unladenBetweenScaling)
		                                                       .withRelativeWeight(50.0);
		avoidBlockTransitions.addChild(unladenBetweenNode);

		// Reposition count at 60 is weighted twice the reposition distance at 30.
		ObjectiveHierarchy.Node repositionNode = _hierarchy.createNode("avoid repositioning idle cranes");

		Measure repositionCountMeasure = new RepositionCountMeasure(_problemData);
		Scaling repositionCountScaling = new MinimizeLinearScaling(repositionCountMeasure);
		ObjectiveHierarchy.Node repositionCountNode = _hierarchy.createNode(repositionCountScaling)
		                                                        .withRelativeWeight(60.0);
		repositionNode.addChild(repositionCountNode);

		Measure repositionDistanceMeasure = new RepositionDistanceMeasure(_problemData);
		Scaling repositionDistanceScaling = new MinimizeLinearScaling(repositionDistanceMeasure);
		ObjectiveHierarchy.Node repositionDistanceNode = _hierarchy.createNode(repositionDistanceScaling)
		                                                           .withRelativeWeight(30.0);
		repositionNode.addChild(repositionDistanceNode);

		ObjectiveHierarchy.Node efficientCraneMovement = _hierarchy.createNode("efficient crane movement");
		efficientCraneMovement.addChild(unladenDriveNode.withRelativeWeight(20.0));
		efficientCraneMovement.addChild(avoidBlockTransitions.withRelativeWeight(50.0));
		efficientCraneMovement.addChild(repositionNode.withRelativeWeight(30.0));

		return efficientCraneMovement;
	}

	/**
	 * One leaf that maximizes the ready-move measure; its weight of 100 is relative only to the
	 * node's own children.
	 */
	protected ObjectiveHierarchy.Node createFirstMoveReadyNode() {
		ObjectiveHierarchy.Node firstMoveReadyNode = _hierarchy.createNode("first move ready");
		Measure readyMoveMeasure = new ReadyMoveMeasure(_problemData);
		Scaling readyMoveScaling = new MaximizeLinearScaling(readyMoveMeasure);
		ObjectiveHierarchy.Node readyMoveNode = _hierarchy.createNode(readyMoveScaling)
		                                                  .withRelativeWeight(100.0);
		firstMoveReadyNode.addChild(readyMoveNode);

		return firstMoveReadyNode;
	}

	/**
	 * Single minimized spreader-change leaf under its own named node.
	 */
	protected ObjectiveHierarchy.Node createSpreaderChangeNode() {
		ObjectiveHierarchy.Node spreaderChangeNode = _hierarchy.createNode("spreader change");
		Measure spreaderChangeMeasure = new SpreaderChangeMeasure(_problemData);
		Scaling spreaderChangeScaling = new MinimizeLinearScaling(spreaderChangeMeasure);
		ObjectiveHierarchy.Node spreaderChangeChildNode = _hierarchy.createNode(spreaderChangeScaling)
		                                                            .withRelativeWeight(50.0);
		spreaderChangeNode.addChild(spreaderChangeChildNode);

		return spreaderChangeNode;
	}

	/**
	 * Maximizes the schedule-stability measure; the node is attached with weight 0 in
	 * createYardCraneEfficiencyNode.
	 */
	protected ObjectiveHierarchy.Node createScheduleStabilityNode() {
		ObjectiveHierarchy.Node scheduleStabilityChangeNode = _hierarchy.createNode("schedule stability");
		Measure scheduleStabilityMeasure = new ScheduleStabilityMeasure(_problemData);
		Scaling scheduleStabilityScaling = new MaximizeLinearScaling(scheduleStabilityMeasure);
		ObjectiveHierarchy.Node scheduleStabilityNode = _hierarchy.createNode(scheduleStabilityScaling)
		                                                          .withRelativeWeight(50.0);
		scheduleStabilityChangeNode.addChild(scheduleStabilityNode);

		return scheduleStabilityChangeNode;
	}

	/**
	 * Three equally weighted non-exclusive sets, so a move that is both marked for priority and an
	 * inbound reefer counts toward both.
	 */
	protected ObjectiveHierarchy.Node createMovePriorityNode() {
		ObjectiveHierarchy.Node parentNode = _hierarchy.createNode(NODE_SPECIAL_CASES);

		PrioritySet priorityMoves = new PrioritySet("move marked for priority fetch", IRtgMove::isMarkedForPriority, _problemData);
		ObjectiveHierarchy.Node priorityMovesNode = createPriorityNode(priorityMoves, _nonexclusivePrioritySets).withRelativeWeight(50.0);
		parentNode.addChild(priorityMovesNode);

		PrioritySet inboundReeferMoves = new PrioritySet("inbound reefer moves", IRtgMove::isInboundReefer, _problemData);
		ObjectiveHierarchy.Node inboundReefersNode = createPriorityNode(inboundReeferMoves, _nonexclusivePrioritySets).withRelativeWeight(50.0);
		parentNode.addChild(inboundReefersNode);

		// Uses the predicate constant defined on IRtgMove rather than a method reference like the
		// two sets above.
		PrioritySet urgentRoadMoves = new PrioritySet("urgent road moves", IRtgMove.URGENT_ROAD_MOVE, _problemData);
		ObjectiveHierarchy.Node urgentRoadMovesNode = createPriorityNode(urgentRoadMoves, _nonexclusivePrioritySets).withRelativeWeight(50.0);
		parentNode.addChild(urgentRoadMovesNode);

		return parentNode;
	}

	/**
	 * Non-exclusive sets must run before the exclusive loop, because that loop shrinks moveList;
	 * run later, they would miss moves already claimed by move-kind sets.
	 */
	public void postWeightingProcessing() {
		// A fresh list copied from the jobs, so the removals below leave the problem data's job
		// collection untouched.
		List<IRtgMove> moveList = Lists.newArrayList(_problemData.getJobs());

		// Non-exclusive priority sets may share moves, so each one searches the full move list
		_nonexclusivePrioritySets.values().forEach((prioritySet) -> prioritySet.findAndSetIncludedMoves(moveList, _problemData));

		// For all move kind priority sets we do want to enforce that a particular move cannot be included
		// in more than one priority set. Here we sort them by order of weight (e.g., vessel loads vs. vessel
		// discharges) so the more "important" sets get the chance at the moves first.
		List<ObjectiveHierarchy.Node> moveKindPriorities = new ArrayList<>(_exclusiveMoveKindPrioritySets.keySet());
		// Weights come from withRelativeWeight, so vessel loads (100) choose first; the sets tied
		// at 50 keep the HashMap key-set order because List.sort is stable, and that order is not
		// fixed.
		moveKindPriorities.sort(Comparator.comparingDouble(ObjectiveHierarchy.Node::getRelativeWeight).reversed());
		moveKindPriorities.forEach(node -> {

			//Grab the prioritySet for this node and let it find its moves among those not yet claimed
			PrioritySet moveKindPrioritySet = _exclusiveMoveKindPrioritySets.get(node);
			// The returned set is the moves this priority set claimed from the moves still
			// unclaimed; for example, a vessel load taken here is no longer offered to any later
			// set.
			Set<IRtgMove> includedJobs = moveKindPrioritySet.findAndSetIncludedMoves(moveList, _problemData);

			// Now remove all those matches from the list so a move can only ever be included in one move kind priority set
			moveList.removeAll(includedJobs);
		});
	}
}
