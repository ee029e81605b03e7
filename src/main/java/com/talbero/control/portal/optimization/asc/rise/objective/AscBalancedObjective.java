/*
 * Builds the weighted objective for automated stacking crane scheduling as a tree of measures. The
 * tree holds two requisite measures, then three weighted branches: terminal operations, yard crane
 * efficiency and transport efficiency. Each branch is either a priority set of moves, a named
 * sequence, or a Measure wrapped in a Scaling. createObjectiveBuilder fills the shared _hierarchy
 * once, calculates its weights and then hands the builder an evaluator, fields and comparator, all
 * made from _parts. Nodes must be added before calculateWeights runs, because the weights are
 * computed over whatever tree exists at that point.
 */
package com.talbero.control.portal.optimization.asc.rise.objective;

import com.google.common.base.Predicates;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.control.portal.optimization.rtg.rise.objective.MaxTimeSlotMeasure;
import com.talbero.control.portal.optimization.rtg.rise.objective.RepositionCountMeasure;
import com.talbero.control.portal.optimization.rtg.rise.objective.RepositionDistanceMeasure;
import com.talbero.control.portal.optimization.rtg.rise.objective.TargetTimeMeasure;
import com.talbero.control.portal.optimization.rtg.rise.objective.UnladenTravelWithinBlocksMeasure;
import com.talbero.control.portal.optimization.rtg.rise.objective.WorkloadRatioMeasure;
import com.talbero.control.portal.optimization.rtg.rise.objective.YardCraneBalancedObjective;
import com.talbero.control.portal.optimization.rtg.rise.problem.PrioritySet;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.Suppliers;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.app.BasicComponentSupplier;
import com.talbero.optimization.rise.objective.BasicObjectiveBuilder;
import com.talbero.optimization.rise.objective.ObjectiveBuilder;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.measure.MaximizeLinearScaling;
import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.objective.measure.MinimizeLinearScaling;
import com.talbero.optimization.rise.objective.measure.NoScaling;
import com.talbero.optimization.rise.objective.measure.Scaling;
import com.talbero.optimization.rise.objective.multi.ConstraintAndScoreComparator;
import com.talbero.optimization.rise.objective.multi.MultiValueObjectiveFields;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.objective.multi.ScaledSumEvaluator;

import java.util.Comparator;
import java.util.function.Predicate;

public class AscBalancedObjective extends YardCraneBalancedObjective {

  /**
   * Used as the objective name that createObjectiveBuilder sets on the builder.
   */
  public static final String NAME = "ascBalancedObjective";

  public AscBalancedObjective(YardCraneProblemData inProblemData) {

    super(inProblemData);

  }

  @Override
  protected void buildHierarchy() {

    // Checking for an empty hierarchy makes this call idempotent, so calling
    // createObjectiveBuilder again does not add the nodes a second time.
    if (_hierarchy.getNodeCount() == 0) {

      // Define the hierarchy of measures and their weights
      // Requisite measures first
      requireNoConflicts();
      // Both requisite measures are registered before the weighted children are attached to the
      // root.
      preferToAssignAllJobs();

      ObjectiveHierarchy.Node root = _hierarchy.getRootNode();

      // Sibling weights are relative to each other. At 60:20:10, terminal operations counts six
      // times as much as transport efficiency.
      root.addChild(createTerminalOperationsNode().withRelativeWeight(60));
      root.addChild(createYardCraneEfficiencyNode().withRelativeWeight(20));
      root.addChild(createTransportEfficiencyNode().withRelativeWeight(10));
    }
  }

  @Override
  public ObjectiveBuilder createObjectiveBuilder() {
    // Build the hierarchy if it has not been built yet
    buildHierarchy();

    // Calculate the weights and process the hierarchy
    if (_hierarchy.isModificationAllowed()) {
      // This runs only after buildHierarchy, so every node already exists. Once modification is no
      // longer allowed, the earlier weights are kept and not recomputed.
      _hierarchy.calculateWeights();
      postWeightingProcessing();
    }

    // Sort candidates according to a scaled sum of their measure values.
    Comparator<ObjectiveScore> comparator = new ConstraintAndScoreComparator(_parts);

    // The evaluator, the fields and the comparator are all built from the same _parts, so scoring
    // and ordering use the same components.
    BasicObjectiveBuilder builder = new BasicObjectiveBuilder();
    builder.setObjectiveName(NAME);
    builder.setObjectiveEvaluator(new ScaledSumEvaluator(_parts));
    builder.setObjectiveFields(new MultiValueObjectiveFields(_parts));
    builder.setOutcomePreference(comparator);

    // Exposes this exact hierarchy instance through a supplier keyed by its class, so other
    // components can look it up by that key.
    builder.addComponent(new BasicComponentSupplier(TypedKey.forClass(ObjectiveHierarchy.class), Suppliers.ofInstance(_hierarchy)));

    return builder;
  }
  
  @Override
  protected ObjectiveHierarchy.Node createTerminalOperationsNode() {
    // Move priority gets the largest share here: 100 out of a total of 240, compared with 60 for
    // target time and 40 each for the other two.
    ObjectiveHierarchy.Node terminalOpsNode = _hierarchy.createNode("terminal operations");

    terminalOpsNode.addChild(createMoveKindPrioritySetNode().withRelativeWeight(40));
    terminalOpsNode.addChild(createPreferredSequencesNode().withRelativeWeight(40));
    terminalOpsNode.addChild(createTargetTimeRangeNode().withRelativeWeight(60));
    terminalOpsNode.addChild(createMovePriorityNode().withRelativeWeight(100));

    return terminalOpsNode;
  }

  /**
   * Makes one priority set per move kind and registers each one in _exclusiveMoveKindPrioritySets.
   * Vessel loads get weight 100, vessel discharges 40, and every other kind 30.
   */
  protected ObjectiveHierarchy.Node createMoveKindPrioritySetNode() {
    String moveKindPriorityNodeKey = "prioritize by move kind";
    ObjectiveHierarchy.Node moveKindPrioritySetNode = _hierarchy.createNode(moveKindPriorityNodeKey);

    Predicate<IRtgMove> loadMoves = m -> m.getWiMoveKind() == WiMoveKindEnum.VeslLoad;
    PrioritySet prioritySet = new PrioritySet("vessel loads", loadMoves, _problemData);
    ObjectiveHierarchy.Node priorityNode = createPriorityNode(prioritySet, _exclusiveMoveKindPrioritySets).withRelativeWeight(100);
    moveKindPrioritySetNode.addChild(priorityNode);

    Predicate<IRtgMove> dischargeMoves = m -> m.getWiMoveKind() == WiMoveKindEnum.VeslDisch;
    PrioritySet prioritySet1 = new PrioritySet("vessel discharges", dischargeMoves, _problemData);
    ObjectiveHierarchy.Node priorityNode1 = createPriorityNode(prioritySet1, _exclusiveMoveKindPrioritySets).withRelativeWeight(40);
    moveKindPrioritySetNode.addChild(priorityNode1);

    Predicate<IRtgMove> receivals = m -> m.getWiMoveKind() == WiMoveKindEnum.Receival;
    PrioritySet prioritySet2 = new PrioritySet("gate receivals", receivals, _problemData);
    ObjectiveHierarchy.Node priorityNode2 = createPriorityNode(prioritySet2, _exclusiveMoveKindPrioritySets).withRelativeWeight(30);
    moveKindPrioritySetNode.addChild(priorityNode2);

    Predicate<IRtgMove> deliveries = m -> m.getWiMoveKind() == WiMoveKindEnum.Delivery;
    PrioritySet prioritySet3 = new PrioritySet("gate deliveries", deliveries, _problemData);
    ObjectiveHierarchy.Node priorityNode3 = createPriorityNode(prioritySet3, _exclusiveMoveKindPrioritySets).withRelativeWeight(30);
    moveKindPrioritySetNode.addChild(priorityNode3);

    Predicate<IRtgMove> railLoads = m -> m.getWiMoveKind() == WiMoveKindEnum.RailLoad;
    PrioritySet prioritySet4 = new PrioritySet("rail loads", railLoads, _problemData);
    ObjectiveHierarchy.Node priorityNode4 = createPriorityNode(prioritySet4, _exclusiveMoveKindPrioritySets).withRelativeWeight(30);
    moveKindPrioritySetNode.addChild(priorityNode4);

    Predicate<IRtgMove> railDischarge = m -> m.getWiMoveKind() == WiMoveKindEnum.RailDisch;
    PrioritySet prioritySet5 = new PrioritySet("rail discharges", railDischarge, _problemData);
    ObjectiveHierarchy.Node priorityNode5 = createPriorityNode(prioritySet5, _exclusiveMoveKindPrioritySets).withRelativeWeight(30);
    moveKindPrioritySetNode.addChild(priorityNode5);

    // Predicates.and matches a move only when both tests pass. Here that means the intrastack flag
    // must be set and isYardMove must also accept the move.
    Predicate<IRtgMove> yardMoves = Predicates.and(move -> move.isIntrastack(), this::isYardMove);
    PrioritySet prioritySet6 = new PrioritySet("yard moves (intrastack)", yardMoves, _problemData);
    ObjectiveHierarchy.Node priorityNode6 = createPriorityNode(prioritySet6, _exclusiveMoveKindPrioritySets).withRelativeWeight(30);
    moveKindPrioritySetNode.addChild(priorityNode6);

    // Same as the line above, but it selects inbound yard moves.
    Predicate<IRtgMove> yardMoves1 = Predicates.and(move -> move.isInbound(), this::isYardMove);
    PrioritySet prioritySet7 = new PrioritySet("yard moves (inbound)", yardMoves1, _problemData);
    ObjectiveHierarchy.Node priorityNode7 = createPriorityNode(prioritySet7, _exclusiveMoveKindPrioritySets).withRelativeWeight(30);
    moveKindPrioritySetNode.addChild(priorityNode7);

    // Same pattern again, for outbound yard moves.
    Predicate<IRtgMove> yardMoves2 = Predicates.and(move -> move.isOutbound(), this::isYardMove);
    PrioritySet prioritySet8 = new PrioritySet("yard moves (outbound)", yardMoves2, _problemData);
    ObjectiveHierarchy.Node priorityNode8 = createPriorityNode(prioritySet8, _exclusiveMoveKindPrioritySets).withRelativeWeight(30);
    moveKindPrioritySetNode.addChild(priorityNode8);

    return moveKindPrioritySetNode;
  }

  /**
   * Sequences are referred to only by name. Vessel load ordering weighs 80, while discharge and
   * yard ordering weigh 20 each.
   */
  protected ObjectiveHierarchy.Node createPreferredSequencesNode() {
    ObjectiveHierarchy.Node preferredSequencesNode = _hierarchy.createNode("follow preferred sequences");

    ObjectiveHierarchy.Node sequenceNode = createSequenceNode("order vessel loads by emt")
            .withRelativeWeight(80);
    preferredSequencesNode.addChild(sequenceNode);

    ObjectiveHierarchy.Node sequenceNode1 = createSequenceNode("order vessel discharges by emt")
            .withRelativeWeight(20);
    preferredSequencesNode.addChild(sequenceNode1);

    ObjectiveHierarchy.Node sequenceNode2 = createSequenceNode("order yard moves by emt")
            .withRelativeWeight(20);
    preferredSequencesNode.addChild(sequenceNode2);

    return preferredSequencesNode;
  }

  @Override
  protected ObjectiveHierarchy.Node createMovePriorityNode() {
    // These sets go into _nonexclusivePrioritySets, not the move-kind collection. Inbound reefers
    // get weight 50, and each of the other three gets 25.
    ObjectiveHierarchy.Node parentNode = _hierarchy.createNode("urgent moves");
    PrioritySet priorityMoves = new PrioritySet("move marked for priority fetch",
            IRtgMove::isMarkedForPriority, _problemData);
    ObjectiveHierarchy.Node node = createPriorityNode(priorityMoves, _nonexclusivePrioritySets)
            .withRelativeWeight(25);
    parentNode.addChild(node);

    PrioritySet inboundReeferMoves = new PrioritySet("inbound reefer moves",
            IRtgMove::isInboundReefer, _problemData);
    ObjectiveHierarchy.Node inboundReefersNode = createPriorityNode(inboundReeferMoves, _nonexclusivePrioritySets)
            .withRelativeWeight(50);
    parentNode.addChild(inboundReefersNode);

    PrioritySet urgentRoadMoves = new PrioritySet("urgent road moves",
            IRtgMove.URGENT_ROAD_MOVE.matchingValue(true), _problemData);
    ObjectiveHierarchy.Node urgentRoadMovesNode = createPriorityNode(urgentRoadMoves, _nonexclusivePrioritySets)
            .withRelativeWeight(25);
    parentNode.addChild(urgentRoadMovesNode);

    PrioritySet secondTwinMoves = new PrioritySet("second twin moves",
            IRtgMove.IS_SECOND_TWIN.matchingValue(true), _problemData);
    ObjectiveHierarchy.Node secondTwinMovesNode = createPriorityNode(secondTwinMoves, _nonexclusivePrioritySets)
            .withRelativeWeight(25);
    parentNode.addChild(secondTwinMovesNode);

    return parentNode;
  }

  @Override
  protected ObjectiveHierarchy.Node createYardCraneEfficiencyNode() {
    // Crane movement dominates this branch at 50, against 20 for work distribution and 10 for the
    // first-move-ready node.
    ObjectiveHierarchy.Node node = _hierarchy.createNode("yard crane efficiency");

    node.addChild(createCraneMovementNode().withRelativeWeight(50));
    node.addChild(createWorkDistributionNode().withRelativeWeight(20));
    node.addChild(createFirstMoveReadyNode().withRelativeWeight(10));

    return node;
  }

  @Override
  protected ObjectiveHierarchy.Node createWorkDistributionNode() {
    ObjectiveHierarchy.Node workDistributionNode = _hierarchy.createNode("even work distribution");

    // Minimizes the largest time slot value, which pushes solutions toward a lower peak.
    Measure measure = new MaxTimeSlotMeasure(_problemData);
    Scaling scaling = new MinimizeLinearScaling(measure);
    ObjectiveHierarchy.Node node = _hierarchy.createNode(scaling).withRelativeWeight(60);
    workDistributionNode.addChild(node);

    Measure measure1 = new WorkloadRatioMeasure(_problemData);
    // The workload ratio goes into the sum as a raw value, unlike its minimized sibling at weight
    // 60.
    Scaling scaling1 = new NoScaling(measure1);
    ObjectiveHierarchy.Node node1 = _hierarchy.createNode(scaling1).withRelativeWeight(40);
    workDistributionNode.addChild(node1);

    return workDistributionNode;
  }

  protected ObjectiveHierarchy.Node createTargetTimeRangeNode() {
    ObjectiveHierarchy.Node targetTimeRangeNode = _hierarchy.createNode("assign moves based on target time range");

    // Each TargetTimeMeasure gets its own double key, so the three values for loads, discharges
    // and yard moves are stored separately.
    TypedKey<Double> key = TypedKey.doubleKey("load moves assigned within target time range");
    // Calling equals on the enum constant returns false for a null move kind instead of throwing.
    Predicate<IRtgMove> loadMoves = move -> WiMoveKindEnum.VeslLoad.equals(move.getWiMoveKind());
    Measure measure = new TargetTimeMeasure(key, loadMoves, _problemData);
    // Maximized, because a higher count of moves inside their target time range is better.
    Scaling scaling = new MaximizeLinearScaling(measure);
    ObjectiveHierarchy.Node node = _hierarchy.createNode(scaling).withRelativeWeight(100);
    targetTimeRangeNode.addChild(node);

    TypedKey<Double> key1 = TypedKey.doubleKey("discharge moves assigned within target time range");
    Predicate<IRtgMove> dischargeMoves = move -> WiMoveKindEnum.VeslDisch.equals(move.getWiMoveKind());
    Measure measure1 = new TargetTimeMeasure(key1, dischargeMoves, _problemData);
    Scaling scaling1 = new MaximizeLinearScaling(measure1);
    ObjectiveHierarchy.Node node1 = _hierarchy.createNode(scaling1).withRelativeWeight(50);
    targetTimeRangeNode.addChild(node1);

    TypedKey<Double> key2 = TypedKey.doubleKey("yard moves assigned within target time range");
    // This matches only the YardMove kind. That is narrower than the isYardMove test used for the
    // move-kind priority sets.
    Predicate<IRtgMove> yardMoves = move -> WiMoveKindEnum.YardMove.equals(move.getWiMoveKind());
    Measure measure2 = new TargetTimeMeasure(key2, yardMoves, _problemData);
    Scaling scaling2 = new MaximizeLinearScaling(measure2);
    ObjectiveHierarchy.Node node2 = _hierarchy.createNode(scaling2).withRelativeWeight(50);
    targetTimeRangeNode.addChild(node2);

    return targetTimeRangeNode;
  }

  @Override
  protected ObjectiveHierarchy.Node createCraneMovementNode() {
    // First set up the nodes for avoiding unladen travel and avoiding reposition
    ObjectiveHierarchy.Node unladenDriveNode = _hierarchy.createNode("reduce unladen drives within the block");
    // The unladen-travel measure is minimized, and it is the only child of its node.
    Measure measure = new UnladenTravelWithinBlocksMeasure(_problemData);
    Scaling scaling = new MinimizeLinearScaling(measure);
    ObjectiveHierarchy.Node node = _hierarchy.createNode(scaling).withRelativeWeight(100);
    unladenDriveNode.addChild(node);

    ObjectiveHierarchy.Node repositionNode = _hierarchy.createNode("avoid repositioning idle cranes");
    // Repositioning is penalized through both the count (weight 60) and the distance (weight 30),
    // and both are minimized.
    Measure measure1 = new RepositionCountMeasure(_problemData);
    Scaling scaling1 = new MinimizeLinearScaling(measure1);
    ObjectiveHierarchy.Node node1 = _hierarchy.createNode(scaling1).withRelativeWeight(60);
    repositionNode.addChild(node1);

    Measure measure2 = new RepositionDistanceMeasure(_problemData);
    Scaling scaling2 = new MinimizeLinearScaling(measure2);
    ObjectiveHierarchy.Node node2 = _hierarchy.createNode(scaling2).withRelativeWeight(30);
    repositionNode.addChild(node2);

    // Now add them both to the Efficient Crane Movement node, and return
    ObjectiveHierarchy.Node efficientCraneMovement = _hierarchy.createNode("efficient crane movement");
    // The two sub-nodes get their weights only when attached here: 40 for unladen drives and 60
    // for repositioning.
    efficientCraneMovement.addChild(unladenDriveNode.withRelativeWeight(40));
    efficientCraneMovement.addChild(repositionNode.withRelativeWeight(60));
    return efficientCraneMovement;
  }

  @Override
  protected ObjectiveHierarchy.Node createTransportEfficiencyNode() {
    ObjectiveHierarchy.Node transportNode = _hierarchy.createNode("horizontal transport efficiency");

    // The method reference is typed as a predicate over IRtgMove, so it compiles only if IRtgMove
    // is an ITruckProperties.
    Predicate<IRtgMove> predicate = ITruckProperties::isTruckDispatched;
    PrioritySet prioritySet = new PrioritySet("service moves with a dispatched truck",
            predicate, _problemData);
    transportNode.addChild(createPriorityNode(prioritySet, _nonexclusivePrioritySets)
            .withRelativeWeight(60));

    // Moves with a dispatched truck weigh 60, while ordering by truck arrival gets 10 for internal
    // moves and 30 for road moves.
    transportNode.addChild(createSequenceNode("order internal moves by truck arrival")
            .withRelativeWeight(10));
    transportNode.addChild(createSequenceNode("order road moves by truck arrival")
            .withRelativeWeight(30));

    return transportNode;
  }
}
