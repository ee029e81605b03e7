/*
 * Tests for YardCraneBalancedObjective that build small RTG models with RtgModelBuilder and then
 * either wrap them in YardCraneProblemData or in a full RiseTestShell. They check three things:
 * the shape of the objective hierarchy, the scaling attached to chosen measures, and how moves are
 * split between priority sets. Tests that build the objective themselves call buildHierarchy and
 * then postWeightingProcessing before they read the priority-set maps. Shell-based tests instead
 * read the objective from the problem setup. Nodes are found by name strings, so renaming a node
 * in the objective breaks these lookups.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.problem.PrioritySet;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemSetup;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.measure.MinimizeLinearScalingUnbounded;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Assert;
import org.junit.Test;

/**
 * The unqualified helpers used below (createProblemData, createTestShell, runSearch,
 * writeHtmlFile) come from the base test class or the yard crane mixin; each test builds its own
 * model, so no state is shared between tests.
 */
public class YardCraneBalancedObjectiveSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

	@Test
	public void testGetNodeByName() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
		YardCraneProblemData problemData = createProblemData(builder);

		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(problemData);
		// No buildHierarchy call comes before this lookup, so the test only requires that the
		// named node can be found on a freshly constructed objective.
		Assert.assertNotNull(objective.getNode("terminal operations"));
	}

	/**
	 * Checks the number of top level nodes in the built hierarchy.
	 */
	@Test
	public void testTopLevelObjectives() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
		YardCraneProblemData problemData = createProblemData(builder);
		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(problemData);
		objective.buildHierarchy();
		// The root of the built hierarchy must have exactly three direct children; adding or
		// removing a top-level group changes this count.
		Assert.assertEquals("unexpected number of top level nodes", 3,
				objective._hierarchy.getRootNode().getChildren().size());
	}

	@Test
	public void testBuildHierarchyTwice() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
		YardCraneProblemData problemData = createProblemData(builder);
		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(problemData);
		// Construction alone leaves the hierarchy with zero nodes, so the nodes counted later come
		// from buildHierarchy.
		Assert.assertEquals(0, objective._hierarchy.getNodeCount());
		objective.buildHierarchy();
		int nodeCount = objective._hierarchy.getNodeCount();
		Assert.assertTrue(nodeCount > 0);
		// A second build must leave the node count unchanged rather than appending a duplicate set
		// of nodes.
		objective.buildHierarchy();
		Assert.assertEquals(nodeCount, objective._hierarchy.getNodeCount());
	}

	/**
	 * A gate delivery and a vessel load are linked by precedence. Both moves end up in the vessel load priority set
	 * and the gate delivery priority set stays empty.
	 */
	@Test
	public void testPrioritySetExclusiveInheritance() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));
		IRtgMove move_1 = builder.createOutboundMove()
								 .from(builder.coordinate("A1", 1, 1, 2))
								 .to(builder.coordinate("T1", 1, 1, 1))
								 .withMoveKind(WiMoveKindEnum.Delivery);
		IRtgMove move_2 = builder.createOutboundMove()
								 .from(builder.coordinate("A1", 1, 1, 1))
								 .to(builder.coordinate("T1", 1, 1, 1))
								 .withMoveKind(WiMoveKindEnum.VeslLoad);
		// The precedence links the delivery (first argument) with the vessel load (second
		// argument).
		builder.addPrecedence(move_1, move_2);
		YardCraneProblemData problemData = createProblemData(builder);
		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(problemData);
		objective.buildHierarchy();
		// postWeightingProcessing runs after buildHierarchy; the priority-set maps are read only
		// after both steps, and these tests always keep that order.
		objective.postWeightingProcessing();
		// Worked case: the delivery is pulled into the vessel-load set through the precedence,
		// giving a count of 2 here and 0 in the gate-delivery set. The exclusive map therefore
		// places each move in at most one move-kind set.
		PrioritySet vessel = objective._exclusiveMoveKindPrioritySets.get(objective.getNode("vessel loads"));
		Assert.assertEquals(2, vessel.getIncludedJobCount());
		PrioritySet gate = objective._exclusiveMoveKindPrioritySets.get(objective.getNode("gate deliveries"));
		Assert.assertEquals(0, gate.getIncludedJobCount());
	}

	/**
	 * A vessel load and a yard move are linked by precedence. Each move stays in its own priority set.
	 */
	@Test
	public void testPrioritySetLessImportantPrecedence() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));
		IRtgMove move_1 = builder.createOutboundMove()
								 .from(builder.coordinate("A1", 1, 1, 1))
								 .to(builder.coordinate("T1", 1, 1, 1))
								 .withMoveKind(WiMoveKindEnum.VeslLoad);
		IRtgMove move_2 = builder.createOutboundMove()
								 .from(builder.coordinate("A1", 1, 1, 2))
								 .to(builder.coordinate("T1", 1, 1, 1))
								 .withMoveKind(WiMoveKindEnum.YardMove);
		// Here the more important vessel load is the first argument and the yard move the second,
		// which is the reverse of the delivery case above.
		builder.addPrecedence(move_1, move_2);
		YardCraneProblemData problemData = createProblemData(builder);
		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(problemData);
		objective.buildHierarchy();
		objective.postWeightingProcessing();
		PrioritySet vessel = objective._exclusiveMoveKindPrioritySets.get(objective.getNode("vessel loads"));
		// Each set keeps exactly its own move, 1 and 1, so the precedence does not lift the yard
		// move into the vessel-load set.
		Assert.assertEquals(1, vessel.getIncludedJobCount());
		PrioritySet yard = objective._exclusiveMoveKindPrioritySets.get(objective.getNode("yard moves (outbound)"));
		Assert.assertEquals(1, yard.getIncludedJobCount());
	}

	@Test
	public void testPrioritySetInclusiveInheritance() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));
		IRtgMove move_1 = builder.createOutboundMove()
								 .from(builder.coordinate("A1", 1, 1, 2))
								 .to(builder.coordinate("T1", 1, 1, 1))
								 .withMoveKind(WiMoveKindEnum.VeslLoad);
		IRtgMove move_2 = builder.createOutboundMove()
								 .from(builder.coordinate("A1", 1, 1, 1))
								 .to(builder.coordinate("T1", 1, 1, 1))
								 .withMoveKind(WiMoveKindEnum.VeslLoad)
								 .withMarkedForPriority();
		// Both moves are vessel loads, and only move_2 carries the priority-fetch mark.
		builder.addPrecedence(move_1, move_2);
		YardCraneProblemData problemData = createProblemData(builder);
		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(problemData);
		objective.buildHierarchy();
		objective.postWeightingProcessing();
		PrioritySet vesselLoads = objective._exclusiveMoveKindPrioritySets.get(objective.getNode("vessel loads"));
		// The exclusive vessel-load set holds both moves, as in the earlier cases.
		Assert.assertEquals(2, vesselLoads.getIncludedJobCount());
		// The nonexclusive marked-for-priority set also holds 2 moves, so move_1 gains the mark
		// through the precedence. A move can sit in a nonexclusive set and an exclusive set at the
		// same time.
		PrioritySet markedForPriority = objective._nonexclusivePrioritySets.get(objective.getNode("move marked for priority fetch"));
		Assert.assertEquals(2, markedForPriority.getIncludedJobCount());
	}

	@Test
	public void testHorizontalTransportNode() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));
		ICoordinate tp = builder.coordinate("T1", 1, 1, 1);
		ICoordinate stowage = builder.coordinate("A1", 1, 1, 1);
		// One vessel load from block A1 to the transfer point T1 is enough for the horizontal
		// transport node to exist.
		builder.createOutboundMove().from(stowage).to(tp).withMoveKind(WiMoveKindEnum.VeslLoad);
		YardCraneProblemData problemData = createProblemData(builder);
		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(problemData);

		ObjectiveHierarchy.Node node = objective.getNode("horizontal transport efficiency");

		// The node must have exactly four child measures, and the tree is again queried without an
		// explicit buildHierarchy call.
		Assert.assertEquals("unexpected number of children", 4, node.getChildren().size());
	}

	@Test
	public void testMoveKindPriorityNode() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
		RiseTestShell shell = createTestShell(builder);
		// The cast relies on the shell's problem setup being a YardCraneProblemSetup for a yard
		// crane model.
		YardCraneProblemSetup setup = (YardCraneProblemSetup) shell.getProblemSetup();

		ObjectiveHierarchy.Node node = setup.getYardCraneObjective().getNode("prioritize by move kind");
		// The move-kind priority group must have nine children.
		Assert.assertEquals("unexpected number of children on 'prioritize move kind'", 9, node.getChildren().size());
	}

	@Test
	public void testPrioritySetScaling() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
		RiseTestShell shell = createTestShell(builder);
		YardCraneProblemSetup setup = (YardCraneProblemSetup) shell.getProblemSetup();
		ObjectiveHierarchy.Node node = setup.getYardCraneObjective().getNode("sum of time slots - vessel loads");
		// The time-slot sum for the vessel-load priority set must use unbounded linear
		// minimisation scaling.
		Assert.assertTrue(node.getNormalizedScaling() instanceof MinimizeLinearScalingUnbounded);
	}

	@Test
	public void testPreferredSequenceScaling() {
		RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(1);
		// The single move is turned into a vessel load with an EMT one minute after the builder's
		// current time before the shell is built, so the vessel-loads-by-EMT sequence node can be
		// looked up.
		builder.move(0).withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(1L, TimeUnit.MINUTES));
		RiseTestShell shell = createTestShell(builder);
		YardCraneProblemSetup setup = (YardCraneProblemSetup) shell.getProblemSetup();
		ObjectiveHierarchy.Node node = setup.getYardCraneObjective().getNode("sequence violation count - order vessel loads by emt");
		// The sequence violation count must use the same unbounded scaling as the priority-set
		// sums.
		Assert.assertTrue(node.getNormalizedScaling() instanceof MinimizeLinearScalingUnbounded);
	}

	/**
	 * With intrastack moves, the "avoid changing blocks" node has its child measures and the block transition count
	 * uses unbounded scaling.
	 */
	@Test
	public void testAvoidChangingBlocksNode() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
		RiseTestShell shell = createTestShell(builder);
		YardCraneProblemSetup setup = (YardCraneProblemSetup) shell.getProblemSetup();

		ObjectiveHierarchy.Node node = setup.getYardCraneObjective().getNode("avoid changing blocks");
		Assert.assertEquals("unexpected number of children on 'avoid block changes'", 3, node.getChildren().size());

		// This node is found through the measure's KEY name rather than a literal string, so it
		// follows any rename of that key.
		node = setup.getYardCraneObjective().getNode(BlockTransitionCountMeasure.KEY.getName());
		// The block transition count must use unbounded linear minimisation scaling.
		Assert.assertTrue("unexpected scaling on BlockTransitionCountMeasure",
				node.getNormalizedScaling() instanceof MinimizeLinearScalingUnbounded);
	}

	@Test
	public void testYardMoveKindPriority() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));

		// Moves come in pairs per direction (intrastack, outbound, inbound): the first of each
		// pair keeps the builder's default kind and the second is marked YardShift.
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 2, 1));
		builder.createIntrastackMove().withMoveKind(WiMoveKindEnum.YardShift)
			   .from(builder.coordinate("A1", 1, 1, 1))
			   .to(builder.coordinate("A1", 1, 2, 1));

		builder.createOutboundMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("T1", 2, 1, 1));
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardShift)
			   .from(builder.coordinate("A1", 2, 2, 1))
			   .to(builder.coordinate("T1", 2, 1, 1));

		builder.createInboundMove().from(builder.coordinate("T1", 3, 1, 1)).to(builder.coordinate("A1", 3, 1, 1));
		builder.createInboundMove().withMoveKind(WiMoveKindEnum.YardShift)
			   .from(builder.coordinate("T1", 3, 1, 1))
			   .to(builder.coordinate("A1", 3, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		Objective objective = shell.getOnlyObjective();

		PrioritySet intrastackSet = getPrioritySetFromObjective(objective, "yard moves (intrastack)");
		// The expected indices 0, 2 and 4 match the creation positions of the moves built without
		// an explicit kind. The YardShift moves at positions 1, 3 and 5 appear in none of these
		// three yard-move sets.
		Assert.assertArrayEquals(new int[]{0}, intrastackSet.getIncludedJobs());
		PrioritySet outboundSet = getPrioritySetFromObjective(objective, "yard moves (outbound)");
		Assert.assertArrayEquals(new int[]{2}, outboundSet.getIncludedJobs());
		PrioritySet inboundSet = getPrioritySetFromObjective(objective, "yard moves (inbound)");
		Assert.assertArrayEquals(new int[]{4}, inboundSet.getIncludedJobs());
	}

	@Test
	public void testObjectiveWithNoPreferredSequences() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 2, 1));
		// A consumer that does nothing replaces the preferred sequence provider, so building the
		// shell produces no preferred sequences.
		builder.putValue(IRtgModel.PREFERRED_SEQUENCE_PROVIDER, (Consumer<IRtgModel>) model -> {});
		RiseTestShell shell = createTestShell(builder);
		// The empty list is checked after the shell is created, because the provider is only
		// invoked during that setup.
		Assert.assertTrue("model should not have preferred sequences", builder.getPreferredSequences().isEmpty());
		// The search and the HTML report must complete without throwing when the objective has no
		// preferred-sequence measures; nothing else is asserted.
		SearchResult r = runSearch(shell);
		writeHtmlFile(shell, r);
	}

	/**
	 * Finds the priority set of the first PrioritySetTimeSlotSumMeasure whose display name contains the given name.
	 */
	static PrioritySet getPrioritySetFromObjective(Objective inObjective, String inName) {
		// Measures are scanned in the order getMeasures returns them. Names are matched by
		// substring, so a name that is part of a longer one returns the first measure found. If
		// nothing matches, an AssertionError fails the calling test.
		return inObjective.getMeasures().stream()
						  .filter(PrioritySetTimeSlotSumMeasure.class::isInstance)
						  .map(PrioritySetTimeSlotSumMeasure.class::cast)
						  .filter(m -> m.getDisplayName().contains(inName))
						  .map(PrioritySetTimeSlotSumMeasure::getPrioritySet)
						  .findFirst()
						  .orElseThrow(() -> new AssertionError("cannot find priority set with name" + inName));
	}

}
