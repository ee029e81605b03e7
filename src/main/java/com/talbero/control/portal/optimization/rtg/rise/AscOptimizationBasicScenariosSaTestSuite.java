/*
 * Runs the ASC yard-crane optimizer on small hand-built block models and asserts which crane and
 * time slot the best solution gives each move. Every test arranges cranes and moves through an
 * RtgModelBuilder from RtgModelFactory.newAscBlock. It then either hands the builder to
 * createAscTestShell, or builds YardCraneProblemData itself, wraps it in a YardCraneProblemSetup
 * with an AscBalancedObjective, changes named objective node weights and constructs the
 * RiseTestShell from that setup. Every test searches through runAscSearch and reads the
 * CraneAssignmentDv at index 0 of the best solution's decision state.
 */
package com.talbero.control.portal.optimization.rtg.rise;

import com.google.common.collect.Range;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.asc.rise.objective.AscBalancedObjective;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.objective.YardCraneBalancedObjective;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemSetup;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.junit.Before;
import org.junit.Test;

import static com.talbero.argo.business.atoms.WiMoveKindEnum.Delivery;
import static com.talbero.argo.business.atoms.WiMoveKindEnum.Receival;
import static com.talbero.argo.business.atoms.WiMoveKindEnum.VeslDisch;
import static com.talbero.argo.business.atoms.WiMoveKindEnum.VeslLoad;
import static com.talbero.argo.business.atoms.WiMoveKindEnum.YardMove;
import static org.apache.commons.lang.time.DateUtils.addSeconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Implementation test cases for basic ASC scenarios
 */
public class AscOptimizationBasicScenariosSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

	/**
	 * JUnit runs this before every test in the class, so each search runs with the optimizer
	 * loggers at DEBUG.
	 */
	@Before
	public void configureLogs() {
		// The level is set on the whole com.talbero.optimization.rise package, which is where
		// RiseTestShell, SearchResult and Solution live.
		_loggers.setLevel("com.talbero.optimization.rise", Level.DEBUG);
	}

	/**
	 * Two cranes parked at rows 1 and 5 of block B, each with one intrastack move in its own row;
	 * move 0 must go to crane 0 and move 1 to crane 1, both in slot 0.
	 */
	@Test
	public void testTwoCranesTakeClosestMove() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		// Both cranes get the full lane, so their last known positions, row 1 versus row 5, are
		// the only thing separating them.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 1, 1));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 5, 1));
		// Move 0 stays in row 1, going from column 1 to column 2, and move 1 does the same in row
		// 5. The assertions refer to these moves by their creation positions 0 and 1.
		builder.createIntrastackMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("B", 1, 2, 1));
		builder.createIntrastackMove().from(builder.coordinate("B", 5, 1, 1)).to(builder.coordinate("B", 5, 2, 1));

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// isAssigned checks a move, crane and slot triple at once; here both moves sit in slot 0
		// but on different cranes.
		assertTrue(solutionState.isAssigned(0 /*moveIndex*/, 0 /*craneIndex*/, 0 /*timeSlot*/));
		assertTrue(solutionState.isAssigned(1 /*moveIndex*/, 1 /*craneIndex*/, 0 /*timeSlot*/));
	}

	/**
	 * One crane and four inbound moves, with move 1 declared to precede move 0; the best solution
	 * must give move 1 an earlier slot.
	 */
	@Test
	public void testPrecedence() {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 1, 1));
		// All four inbound moves are passed to assignTo with builder.lastCrane(), and only one
		// crane exists in this model.
		builder.createInboundMove().to(builder.coordinate("B", 1, 1, 1)).from(builder.coordinate("L", 1, 1, 1)).withTruckArrivedAt(builder.coordinate("L", 1, 1, 1)).assignTo(builder.lastCrane());
		builder.createInboundMove().to(builder.coordinate("B", 2, 1, 1)).from(builder.coordinate("L", 2, 1, 1)).withTruckArrivedAt(builder.coordinate("L", 2, 1, 1)).assignTo(builder.lastCrane());
		// Moves 1 to 3 share the same source, destination and truck position, so move 1 differs
		// from its twins only through the precedence added below.
		builder.createInboundMove().to(builder.coordinate("B", 2, 1, 1)).from(builder.coordinate("L", 2, 1, 1)).withTruckArrivedAt(builder.coordinate("L", 2, 1, 1)).assignTo(builder.lastCrane());
		builder.createInboundMove().to(builder.coordinate("B", 2, 1, 1)).from(builder.coordinate("L", 2, 1, 1)).withTruckArrivedAt(builder.coordinate("L", 2, 1, 1)).assignTo(builder.lastCrane());
		// The first argument is the move that must come earlier: the assertion requires move 1's
		// slot to be strictly below move 0's, and testPrecedingMovesInPrioritySet relies on the
		// same argument order.
		builder.addPrecedence(builder.move(1), builder.move(0));

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// Only the relative order is checked. Slots 0 and 3, or 2 and 3, both pass; equal slots
		// fail.
		assertTrue("precedence was not preserved", solutionState.getAssignment(1).getAssignedTimeSlot() < solutionState.getAssignment(0).getAssignedTimeSlot());
	}

	/**
	 * Five vessel loads leave block B with estimated move times of 1 to 5 minutes in index order.
	 * The best solution must give all five to crane 0 in slots 0 to 4 and report no violation of
	 * the vessel-load EMT sequence.
	 */
	@Test
	public void testEmtSort() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();

		// crane covering blocks B and H
		builder.createCrane().withCheRange(builder.block("B")).withCheRange(builder.block("H"))
		       .withLastKnownPosition(builder.stack("B", 5, 1));

		// crane covering blocks B and L
		builder.createCrane().withCheRange(builder.block("B")).withCheRange(builder.block("L"))
		       .withLastKnownPosition(builder.stack("B", 1, 1));

		// 5 vessel load moves
		builder.createOutboundMove().from(builder.coordinate("B", 2, 1, 1)).to(builder.coordinate("L", 2, 1, 1));
		builder.createOutboundMove().from(builder.coordinate("B", 3, 1, 1)).to(builder.coordinate("L", 3, 1, 1));
		builder.createOutboundMove().from(builder.coordinate("B", 4, 1, 1)).to(builder.coordinate("L", 4, 1, 1));
		builder.createOutboundMove().from(builder.coordinate("B", 5, 1, 1)).to(builder.coordinate("L", 5, 1, 1));
		// Move 4 uses stack rather than coordinate endpoints and starts at row 1 of B, where the
		// second crane sits.
		builder.createOutboundMove().from(builder.stack("B", 1, 1)).to(builder.stack("L", 1, 1));
		// The estimated times rise by one minute per index, from 60,000 ms for move 0 up to
		// 300,000 ms for move 4, and the expected slots follow the same order.
		builder.move(0).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(1));
		builder.move(1).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(2));
		builder.move(2).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(3));
		builder.move(3).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(4));
		builder.move(4).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(5));
		// Every move's kind is overwritten to VeslLoad after creation, so all five share one move
		// kind.
		builder.moveStream().forEach( move -> move.setWiMoveKind(WiMoveKindEnum.VeslLoad));

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// Crane 0 is expected to take move i in slot i for i = 0 to 4, so the slot order matches
		// the rising estimated move times.
		assertTrue(solutionState.isAssigned(0 /*moveIndex*/, 0 /*craneIndex*/, 0 /*timeSlot*/));
		assertTrue(solutionState.isAssigned(1 /*moveIndex*/, 0 /*craneIndex*/, 1 /*timeSlot*/));
		assertTrue(solutionState.isAssigned(2 /*moveIndex*/, 0 /*craneIndex*/, 2 /*timeSlot*/));
		assertTrue(solutionState.isAssigned(3 /*moveIndex*/, 0 /*craneIndex*/, 3 /*timeSlot*/));
		assertTrue(solutionState.isAssigned(4 /*moveIndex*/, 0 /*craneIndex*/, 4 /*timeSlot*/));

		// Assert Sequence Metrics
		YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
		// The sequence is looked up by its name, and its index selects the matching entry in the
		// results' sequence metrics.
		PreferredSequence preferredSequence = problemData.getPreferredSequences().get("order vessel loads by emt");
		int seqMetricsIndex = preferredSequence.getIndex();
		final YardCraneResults results = (YardCraneResults) searchResult.getBestSolution().getResults();
		// 0 is the only accepted value for the largest sequence violation that this best solution
		// reports.
		assertEquals(0 /*expectedValue*/, results.getSequenceMetrics(seqMetricsIndex).getMaxSequenceViolation());
	}

	/**
	 * Uses the same five loads as testEmtSort, with three changes: the cranes' starting rows are
	 * swapped, moves 1 to 4 have trucks already arrived, and the horizontal transport efficiency
	 * node is weighted 0. Under these conditions all five moves must go to crane 1 in slots 0 to
	 * 4.
	 */
	@Test
	public void testLoadEmtStrictSequence() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();

		// crane covering blocks B and H
		builder.createCrane().withCheRange(builder.block("B")).withCheRange(builder.block("H"))
		       .withLastKnownPosition(builder.stack("B", 1, 1));

		// crane covering blocks B and L
		builder.createCrane().withCheRange(builder.block("B")).withCheRange(builder.block("L"))
		       .withLastKnownPosition(builder.stack("B", 5, 1));

		// 5 vessel load moves
		builder.createOutboundMove().from(builder.coordinate("B", 2, 1, 1)).to(builder.coordinate("L", 2, 1, 1));
		// Each truck is placed at the destination stack of its move in block L; move 0 is the only
		// one without an arrived truck.
		builder.createOutboundMove().from(builder.coordinate("B", 3, 1, 1)).to(builder.coordinate("L", 3, 1, 1)).withTruckArrivedAt(builder.stack("L", 3, 1));
		builder.createOutboundMove().from(builder.coordinate("B", 4, 1, 1)).to(builder.coordinate("L", 4, 1, 1)).withTruckArrivedAt(builder.stack("L", 4, 1));
		builder.createOutboundMove().from(builder.coordinate("B", 5, 1, 1)).to(builder.coordinate("L", 5, 1, 1)).withTruckArrivedAt(builder.stack("L", 5, 1));
		builder.createOutboundMove().from(builder.stack("B", 1, 1)).to(builder.stack("L", 1, 1)).withTruckArrivedAt(builder.stack("L", 1, 1));
		builder.move(0).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(1));
		builder.move(1).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(2));
		builder.move(2).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(3));
		builder.move(3).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(4));
		builder.move(4).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(5));
		builder.moveStream().forEach( move -> move.setWiMoveKind(WiMoveKindEnum.VeslLoad));

		// Act
		final YardCraneProblemData problemData = createProblemData(builder);
		// Building the setup directly, instead of through createAscTestShell, exposes its
		// YardCraneBalancedObjective, whose nodes are reweighted before the shell is created from
		// this setup.
		YardCraneProblemSetup setup = new YardCraneProblemSetup(problemData, new AscBalancedObjective(problemData));
		YardCraneBalancedObjective objective = setup.getYardCraneObjective();
		// Only this node's weight is changed; every other node keeps the weight the objective was
		// built with.
		objective.getNode("horizontal transport efficiency").setRelativeWeight(0 /*value*/);
		RiseTestShell shell = new RiseTestShell(setup);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// Crane 1 now starts at row 5 and is still expected to take every move, in slots 0 to 4.
		assertTrue(solutionState.isAssigned(0 /*moveIndex*/, 1 /*craneIndex*/, 0 /*timeSlot*/));
		assertTrue(solutionState.isAssigned(1 /*moveIndex*/, 1 /*craneIndex*/, 1 /*timeSlot*/));
		assertTrue(solutionState.isAssigned(2 /*moveIndex*/, 1 /*craneIndex*/, 2 /*timeSlot*/));
		assertTrue(solutionState.isAssigned(3 /*moveIndex*/, 1 /*craneIndex*/, 3 /*timeSlot*/));
		assertTrue(solutionState.isAssigned(4 /*moveIndex*/, 1 /*craneIndex*/, 4 /*timeSlot*/));

		// Assert Sequence Metrics
		PreferredSequence preferredSequence = ((YardCraneProblemData) shell.getProblemData()).getPreferredSequences().get("order vessel loads by emt");
		int seqMetricsIndex = preferredSequence.getIndex();
		final YardCraneResults results = (YardCraneResults) searchResult.getBestSolution().getResults();
		// This uses the same zero-violation check as testEmtSort, read through the shell's problem
		// data.
		assertEquals(0 /*expectedValue*/, results.getSequenceMetrics(seqMetricsIndex).getMaxSequenceViolation());
	}

	/**
	 * Two cranes with overlapping row ranges in block B, where each move fits only one crane's
	 * range. Each move must go to that crane, and the two moves must also take different slots.
	 */
	@Test
	public void testCheRangeIsObserved() {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		// Row ranges are added straight to the crane's CHE range list instead of through
		// withCheRange. Crane 0 gets builder.rows bounds 1 and 4, and crane 1 gets bounds 2 and 5.
		IRtgCrane crane0 = builder.createCrane().withLastKnownPosition(builder.stack("B", 1, 1));
		crane0.getCheRanges().add(builder.rows("B", 1, 4));
		IRtgCrane crane1 = builder.createCrane().withLastKnownPosition(builder.stack("B", 4, 1));
		crane1.getCheRanges().add(builder.rows("B", 2, 5));
		// Move 0 runs from row 4 to row 1, and row 1 lies only within crane 0's bounds 1..4. Move
		// 1 runs from row 2 to row 5, and row 5 lies only within crane 1's bounds 2..5. So each
		// move has exactly one crane whose bounds hold both of its ends.
		builder.createIntrastackMove().from(builder.coordinate("B", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1));
		builder.createIntrastackMove().from(builder.coordinate("B", 2, 2, 1)).to(builder.coordinate("B", 5, 1, 1));

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		assertEquals("unexpected crane for move0", 0L /*expectedValue*/, solutionState.getAssignment(0).getAssignedCrane());
		assertEquals("unexpected crane for move1", 1L /*expectedValue*/, solutionState.getAssignment(1).getAssignedCrane());
		// The two moves must take different slots even though they go to different cranes.
		assertNotEquals("cannot do jobs in the same timeslot", solutionState.getAssignment(0).getAssignedTimeSlot(), solutionState.getAssignment(1).getAssignedTimeSlot());
	}

	/**
	 * Each crane already has a current move: crane 0 from row 1 to row 3, and crane 1 from row 5
	 * to row 2, so their paths overlap across rows 2 and 3. The one open move, from row 2 to row
	 * 4, must go to crane 1 in slot 1. Crane 0 must be reported as repositioning once and crane 1
	 * not at all.
	 */
	@Test
	public void testCurrentMovesWithPhysicalInterference() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 1, 1));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 5, 1));
		// This open move is created first, and the assertion below reads it as move 0.
		builder.createIntrastackMove().from(builder.coordinate("B", 2, 2, 1)).to(builder.coordinate("B", 4, 2, 1));
		// asCurrentMoveForCrane receives a crane from builder.crane by position; 0 and 1 are the
		// cranes created above at rows 1 and 5.
		builder.createIntrastackMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("B", 3, 1, 1)).asCurrentMoveForCrane(builder.crane(0));
		builder.createIntrastackMove().from(builder.coordinate("B", 5, 1, 1)).to(builder.coordinate("B", 2, 1, 1)).asCurrentMoveForCrane(builder.crane(1));

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final Solution bestSolution = searchResult.getBestSolution();
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) bestSolution.getDecisionState().get(0);
		// The open move is expected in slot 1, not slot 0, on crane 1, whose current move ends at
		// row 2, where the open move starts.
		assertTrue(solutionState.isAssigned(0 /*moveIndex*/, 1 /*craneIndex*/, 1 /*timeSlot*/));

		final YardCraneResults results = (YardCraneResults) bestSolution.getResults();
		// Reposition counts are read from per-crane metrics using the same crane indices that
		// isAssigned uses.
		assertEquals("unexpected reposition count for crane[0]", 1, results.getCraneMetrics(0).getRepositionCount());
		assertEquals("unexpected reposition count for crane[1]", 0, results.getCraneMetrics(1).getRepositionCount());
	}

	/**
	 * Two loads from row 1 of block B for one crane. Only the first has its truck flagged ready
	 * for transfer, and it must be scheduled in slot 0.
	 */
	@Test
	public void testTruckReadyForTransfer() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireBlock("B").withLastKnownPosition(builder.stack("B", 1, 1));
		final IRtgMove firstMove = builder.createOutboundMove()
		                                  .from(builder.coordinate("B", 1, 1, 1))
		                                  .to(builder.coordinate("L", 1, 1, 1))
		                                  .withTruckArrivedAt(builder.stack("L", 1, 1));
		firstMove.setTruckReadyForTransfer(true);
		final IRtgMove secondMove = builder.createOutboundMove()
		                                   .from(builder.coordinate("B", 1, 2, 1))
		                                   .to(builder.coordinate("L", 1, 1, 1))
		                                   .withTruckArrivedAt(builder.stack("L", 5, 1));
		// The second move is set to false explicitly, so the two moves differ in this flag
		// whatever the builder's default is.
		secondMove.setTruckReadyForTransfer(false);
		builder.shuffleMovesList(); // the first move must be looked up by its index

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		int timeslot = solutionState.getAssignment(firstMove.getIndex()).getAssignedTimeSlot();
		// The int slot widens to long, so assertEquals(long, long) compares it with 0L.
		assertEquals("unexpected assignment", 0L, timeslot);
	}

	/**
	 * Two identical loads from the same coordinate, with trucks at the same stack.
	 * withMarkedForPriority on the first is the only difference, and that move must run in slot 0.
	 */
	@Test
	public void testPriorityFetch() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireBlock("B").withLastKnownPosition(builder.stack("B", 1, 1));
		final IRtgMove firstMove = builder.createOutboundMove()
		                                  .from(builder.coordinate("B", 1, 1, 1))
		                                  .to(builder.coordinate("L", 1, 1, 1))
		                                  .withTruckArrivedAt(builder.stack("L", 1, 1))
		                                  .withMarkedForPriority();
		builder.createOutboundMove()
		       .from(builder.coordinate("B", 1, 1, 1))
		       .to(builder.coordinate("L", 1, 1, 1))
		       .withTruckArrivedAt(builder.stack("L", 1, 1));
		builder.shuffleMovesList(); // the first move must be looked up by its index

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		int timeslot = solutionState.getAssignment(firstMove.getIndex()).getAssignedTimeSlot();
		assertEquals("unexpected assignment", 0L, timeslot);
	}

	/**
	 * Six vessel loads and one delivery for a single crane; the delivery must not be placed first.
	 */
	@Test
	public void testUnbalancedMoveTypes() {
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 1, 1));
		// Rows 1 to 3 times columns 1 to 2 gives 3 × 2 = 6 VeslLoad moves, each sent to the L
		// coordinate with the same row and column 1.
		for (int row = 1; row <= 3; row++) {
			for (int col = 1; col <= 2; col++) {
				builder.createOutboundMove().from(builder.coordinate("B", row, col, 1)).to(builder.coordinate("L", row, 1, 1)).withMoveKind(VeslLoad);
			}
		}
		// The delivery starts at row 2, column 2 of B, the same coordinate as the load created
		// when row = 2 and col = 2, so its location does not set it apart from the loads.
		final IRtgMove rareMove = builder.createOutboundMove().from(builder.coordinate("B", 2, 2, 1)).to(builder.coordinate("L", 2, 1, 1)).withMoveKind(Delivery);
		final RiseTestShell shell = createAscTestShell(builder);
		final SearchResult searchResult = runAscSearch(shell);
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		int timeslot = solutionState.getAssignment(rareMove.getIndex()).getAssignedTimeSlot();
		// Any slot other than 0 passes; the test does not fix where the delivery lands among the
		// later slots.
		assertNotEquals("Delivery move should be after vessel loads", 0L, timeslot);
	}

	/**
	 * Three deliveries for a crane parked at row 5. One starts at row 5, and a pair at row 1
	 * differ only in the last coordinate value, 1 and 2. The expected order is the close move,
	 * then farTop, then farBottom.
	 */
	@Test
	public void testPrecedingMovesInPrioritySet() {
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 5, 1));
		final IRtgMove closeMove = builder.createOutboundMove().from(builder.coordinate("B", 5, 1, 1)).to(builder.coordinate("L", 5, 1, 1)).withMoveKind(Delivery);
		final IRtgMove farBottom = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("L", 1, 1, 1)).withMoveKind(Delivery);
		final IRtgMove farTop = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 2)).to(builder.coordinate("L", 1, 1, 1)).withMoveKind(Delivery);
		// farTop is declared to precede farBottom, which fixes the pair's internal order. The
		// assertions then check that the close move still goes ahead of both.
		builder.addPrecedence(farTop, farBottom);
		final RiseTestShell shell = createAscTestShell(builder);
		final SearchResult searchResult = runAscSearch(shell);
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		int closeTime = solutionState.getAssignment(closeMove.getIndex()).getAssignedTimeSlot();
		assertEquals("Closer move of identical set should be done first", 0L, closeTime);
		int farTopTime = solutionState.getAssignment(farTop.getIndex()).getAssignedTimeSlot();
		assertEquals("Top move of far pair should be done second", 1L, farTopTime);
		int farBottomTime = solutionState.getAssignment(farBottom.getIndex()).getAssignedTimeSlot();
		assertEquals("Bottom move of far pair should be done last", 2L, farBottomTime);
	}

	/**
	 * Three identical yard moves that differ only in truck state: no truck, a truck in transit,
	 * and a truck that has arrived and is ready. Their expected slots are 2, 1 and 0 in that
	 * order.
	 */
	@Test
	public void testArrivedTrucksFavoredOverDispatchedTrucks() throws Exception {
		//Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 1, 1));
		final IRtgMove move0 = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("L", 1, 1, 1)).withMoveKind(YardMove);
		final IRtgMove move1 = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("L", 1, 1, 1)).withMoveKind(YardMove).withTruckInTransit();
		final IRtgMove move2 = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("L", 1, 1, 1)).withMoveKind(YardMove).withTruckArrivedAt(builder.coordinate("L", 1, 1, 1));
		move2.setTruckReadyForTransfer(true);
		// After the shuffle, every assertion finds a move through its getIndex() rather than its
		// creation position.
		builder.shuffleMovesList();

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		SearchResult result = runAscSearch(shell);

		// Assert
		CraneAssignmentDv solutionState = (CraneAssignmentDv) result.getBestSolution().getDecisionState().get(0);
		assertEquals(2L, solutionState.getAssignment(move0.getIndex()).getAssignedTimeSlot());
		assertEquals(1L, solutionState.getAssignment(move1.getIndex()).getAssignedTimeSlot());
		assertEquals(0L, solutionState.getAssignment(move2.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * A crane at row 5 with a current yard move, one more yard move, and a vessel discharge with a
	 * target time range of 2 to 4. The expected slots are 0 for the current move, 1 for the yard
	 * move and 2 for the discharge.
	 */
	@Test
	public void testInsertHousekeepingIntoIdleGap() throws Exception {
		//Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 5, 1));
		final IRtgMove move0 = builder.createIntrastackMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("B", 1, 2, 1)).withMoveKind(YardMove).asCurrentMoveForCrane(builder.lastCrane());
		final IRtgMove move1 = builder.createIntrastackMove().from(builder.coordinate("B", 3, 1, 1)).to(builder.coordinate("B", 2, 1, 1)).withMoveKind(YardMove);
		// Guava's Range.closed includes both ends, so the range holds 2 through 4, and the value 2
		// asserted for move2 equals its lower end. This chain is kept as an RtgMoveBuilder, which
		// also supplies the getIndex the assertion reads.
		final RtgModelBuilder.RtgMoveBuilder move2 = builder.createInboundMove().from(builder.coordinate("H", 1, 1, 1)).to(builder.coordinate("B", 4, 1, 1)).withMoveKind(VeslDisch).withTargetTimeRange(Range.closed(2, 4));
		builder.shuffleMovesList();

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		final SearchResult result = runAscSearch(shell);

		// Assert
		CraneAssignmentDv solutionState = (CraneAssignmentDv) result.getBestSolution().getDecisionState().get(0);
		assertEquals(0L, solutionState.getAssignment(move0.getIndex()).getAssignedTimeSlot());
		assertEquals(1L, solutionState.getAssignment(move1.getIndex()).getAssignedTimeSlot());
		assertEquals(2L, solutionState.getAssignment(move2.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * Two cranes, two vessel discharges into row 1 with target range 0 to 1, and one yard move.
	 * Only the yard move's slot is asserted, and it must be 2.
	 */
	@Test
	public void testAsyncTransferInPreferredOverHousekeeping() throws Exception {
		//Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 5, 1));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 1, 1));
		// The discharges are not kept in variables, since only move2's slot is checked.
		builder.createInboundMove().from(builder.coordinate("H", 1, 1, 1)).to(builder.coordinate("B", 1, 1, 1)).withMoveKind(VeslDisch).withTargetTimeRange(Range.closed(0, 1));
		builder.createInboundMove().from(builder.coordinate("H", 1, 1, 1)).to(builder.coordinate("B", 1, 2, 1)).withMoveKind(VeslDisch).withTargetTimeRange(Range.closed(0, 1));
		final IRtgMove move2 = builder.createIntrastackMove().from(builder.coordinate("B", 2, 1, 1)).to(builder.coordinate("B", 3, 2, 1)).withMoveKind(YardMove);
		builder.shuffleMovesList();

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		final SearchResult result = runAscSearch(shell);

		// Assert
		CraneAssignmentDv solutionState = (CraneAssignmentDv) result.getBestSolution().getDecisionState().get(0);
		assertEquals(2L, solutionState.getAssignment(move2.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * One crane at row 5, two ready vessel loads with target ranges 0 to 1 and 1 to 3, and one
	 * yard move. With the objective as createAscTestShell builds it, the yard move must land in
	 * slot 1.
	 */
	@Test
	public void testHousekeepingPreferredToVesselMove() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 5, 1));
		// Both loads start at the same B coordinate and are marked ready to execute with trucks
		// ready for transfer. They differ only in destination column and target range.
		builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("H", 1, 1, 1))
		       .withMoveKind(VeslLoad).withTargetTimeRange(Range.closed(0, 1)).withReadyToExecute(true).withTruckReadyForTransfer();
		builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("H", 1, 2, 1))
		       .withMoveKind(VeslLoad).withTargetTimeRange(Range.closed(1, 3)).withReadyToExecute(true).withTruckReadyForTransfer();
		final IRtgMove move2 = builder.createIntrastackMove().from(builder.coordinate("B", 4, 1, 1)).to(builder.coordinate("B", 3, 2, 1)).withMoveKind(YardMove);
		builder.shuffleMovesList();

		// Act
		RiseTestShell shell = createAscTestShell(builder);
		final SearchResult result = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) result.getBestSolution().getDecisionState().get(0);
		assertEquals(1L, solutionState.getAssignment(move2.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * Uses the same arrangement as testHousekeepingPreferredToVesselMove, with only the objective
	 * weights changed. With the new weights the yard move is expected in slot 2 instead of slot 1.
	 */
	@Test
	public void testVesselLoadPreferredToHousekeeping() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 5, 1));
		builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("H", 1, 1, 1))
		       .withMoveKind(VeslLoad).withTargetTimeRange(Range.closed(0, 1)).withReadyToExecute(true).withTruckReadyForTransfer();
		builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("H", 1, 2, 1))
		       .withMoveKind(VeslLoad).withTargetTimeRange(Range.closed(1, 3)).withReadyToExecute(true).withTruckReadyForTransfer();
		final IRtgMove move2 = builder.createIntrastackMove().from(builder.coordinate("B", 4, 1, 1)).to(builder.coordinate("B", 3, 2, 1)).withMoveKind(YardMove);
		builder.shuffleMovesList();

		// Act
		final YardCraneProblemData problemData = createProblemData(builder);
		YardCraneProblemSetup setup = new YardCraneProblemSetup(problemData, new AscBalancedObjective(problemData));
		YardCraneBalancedObjective objective = setup.getYardCraneObjective();
		// The five weights set here, 0, 10, 20, 10 and 60, add up to 100, with the largest share
		// on move-kind priority and none on intrastack yard moves. Nodes not named here keep their
		// built weights.
		objective.getNode("yard moves (intrastack)").setRelativeWeight(0);
		objective.getNode("yard crane efficiency").setRelativeWeight(10);
		objective.getNode("efficient crane movement").setRelativeWeight(20);
		objective.getNode("reduce unladen drives within the block").setRelativeWeight(10);
		objective.getNode("prioritize by move kind").setRelativeWeight(60);
		RiseTestShell shell = new RiseTestShell(setup);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// Slot 2 here, against slot 1 in testHousekeepingPreferredToVesselMove, is the contrast
		// the reweighting is checked against.
		assertEquals(2L, solutionState.getAssignment(move2.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * Three vessel loads with EMTs at now, now + 20 s and now + 40 s. Move 1's truck has arrived;
	 * the other two are in transit with projected arrivals at + 20 s and + 40 s. With default
	 * weights the slots follow EMT order 0, 1, 2.
	 */
	@Test
	public void testLoadsFollowEmtOrder() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 5, 1));
		// timeNow is read once, so every EMT and projected arrival is an offset from the same
		// instant.
		Date timeNow = ArgoUtils.timeNow();
		IRtgMove move0 = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("H", 1, 1, 1)).withMoveKind(VeslLoad).withEmt(timeNow).withTruckInTransit();
		move0.setReadyToExecute(true);
		// The projected arrival is stored as epoch milliseconds from Date.getTime(). For move 0 it
		// is 20,000 ms after timeNow, the same instant as move 1's EMT.
		move0.getTruck().putValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME, addSeconds(timeNow, 20).getTime());
		IRtgMove move1 = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("H", 1, 2, 1)).withMoveKind(VeslLoad).withEmt(addSeconds(timeNow, 20)).withTruckReadyForTransfer().withTruckArrivedAt(builder.coordinate("H", 1, 2, 1));
		IRtgMove move2 = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("H", 1, 2, 1)).withMoveKind(VeslLoad).withEmt(addSeconds(timeNow, 40)).withTruckInTransit();
		move2.setReadyToExecute(true);
		move2.getTruck().putValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME, addSeconds(timeNow, 40).getTime());
		builder.shuffleMovesList();

		// Act
		final YardCraneProblemData problemData = createProblemData(builder);
		YardCraneProblemSetup setup = new YardCraneProblemSetup(problemData, new AscBalancedObjective(problemData));
		setup.getYardCraneObjective();
		RiseTestShell shell = new RiseTestShell(setup);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		assertEquals(0L, solutionState.getAssignment(move0.getIndex()).getAssignedTimeSlot());
		assertEquals(1L, solutionState.getAssignment(move1.getIndex()).getAssignedTimeSlot());
		assertEquals(2L, solutionState.getAssignment(move2.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * Uses the same three moves as testLoadsFollowEmtOrder; only two objective weights are raised.
	 * With those weights, move 1, whose truck has already arrived, goes first, followed by move 0
	 * and then move 2.
	 */
	@Test
	public void testLoadsFollowItvOrder() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 5, 1));
		Date timeNow = ArgoUtils.timeNow();
		IRtgMove move0 = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("H", 1, 1, 1)).withMoveKind(VeslLoad).withEmt(timeNow).withTruckInTransit();
		move0.setReadyToExecute(true);
		move0.getTruck().putValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME, addSeconds(timeNow, 20).getTime());
		IRtgMove move1 = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("H", 1, 2, 1)).withMoveKind(VeslLoad).withEmt(addSeconds(timeNow, 20)).withTruckReadyForTransfer().withTruckArrivedAt(builder.coordinate("H", 1, 2, 1));
		IRtgMove move2 = builder.createOutboundMove().from(builder.coordinate("B", 1, 1, 1)).to(builder.coordinate("H", 1, 2, 1)).withMoveKind(VeslLoad).withEmt(addSeconds(timeNow, 40)).withTruckInTransit();
		move2.setReadyToExecute(true);
		move2.getTruck().putValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME, addSeconds(timeNow, 40).getTime());
		builder.shuffleMovesList();

		// Act
		final YardCraneProblemData problemData = createProblemData(builder);
		YardCraneProblemSetup setup = new YardCraneProblemSetup(problemData, new AscBalancedObjective(problemData));
		YardCraneBalancedObjective objective = setup.getYardCraneObjective();
		// Only these two nodes are set, both to 30; the rest of AscBalancedObjective is left as
		// built.
		objective.getNode("horizontal transport efficiency").setRelativeWeight(30);
		objective.getNode("order internal moves by truck arrival").setRelativeWeight(30);
		RiseTestShell shell = new RiseTestShell(setup);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// Move 1, whose truck has arrived at its destination coordinate and is ready, is expected
		// ahead of move 0 even though move 0 has the earlier EMT.
		assertEquals(1L, solutionState.getAssignment(move0.getIndex()).getAssignedTimeSlot());
		assertEquals(0L, solutionState.getAssignment(move1.getIndex()).getAssignedTimeSlot());
		assertEquals(2L, solutionState.getAssignment(move2.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * Crane 0 covers blocks B and H and sits in H; crane 1 covers B and L and sits in L. The
	 * vessel load heads to L and the delivery to H. The load must take slot 0 and the delivery
	 * slot 1; which crane does each is not asserted.
	 */
	@Test
	public void testVesselLoadPreferredOverDelivery() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().withCheRange(builder.block("B")).withCheRange(builder.block("H")).withLastKnownPosition(builder.stack("H", 1, 1));
		builder.createCrane().withCheRange(builder.block("B")).withCheRange(builder.block("L")).withLastKnownPosition(builder.stack("L", 1, 1));
		IRtgMove move0 = builder.createOutboundMove().from(builder.coordinate("B", 4, 1, 1)).to(builder.coordinate("L", 1, 1, 1)).withMoveKind(VeslLoad);
		IRtgMove move1 = builder.createOutboundMove().from(builder.coordinate("B", 2, 1, 1)).to(builder.coordinate("H", 1, 1, 1)).withMoveKind(Delivery);
		builder.shuffleMovesList();

		// Act
		YardCraneProblemData problemData = createProblemData(builder);
		YardCraneProblemSetup setup = new YardCraneProblemSetup(problemData, new AscBalancedObjective(problemData));
		setup.getYardCraneObjective();
		RiseTestShell shell = new RiseTestShell(setup);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		assertEquals(0L, solutionState.getAssignment(move0.getIndex()).getAssignedTimeSlot());
		assertEquals(1L, solutionState.getAssignment(move1.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * The same layout as the previous test, with inbound moves: a discharge from L and a receival
	 * from H, expected in slots 0 and 1.
	 */
	@Test
	public void testVesselDischargePreferredOverReceival() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().withCheRange(builder.block("B")).withCheRange(builder.block("H")).withLastKnownPosition(builder.stack("H", 1, 1));
		builder.createCrane().withCheRange(builder.block("B")).withCheRange(builder.block("L")).withLastKnownPosition(builder.stack("L", 1, 1));
		IRtgMove move0 = builder.createInboundMove().from(builder.coordinate("L", 1, 1, 1)).to(builder.coordinate("B", 4, 1, 1)).withMoveKind(VeslDisch);
		IRtgMove move1 = builder.createInboundMove().from(builder.coordinate("H", 1, 1, 1)).to(builder.coordinate("B", 2, 1, 1)).withMoveKind(Receival);
		builder.shuffleMovesList();

		// Act
		YardCraneProblemData problemData = createProblemData(builder);
		YardCraneProblemSetup setup = new YardCraneProblemSetup(problemData, new AscBalancedObjective(problemData));
		setup.getYardCraneObjective();
		RiseTestShell shell = new RiseTestShell(setup);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		assertEquals(0L, solutionState.getAssignment(move0.getIndex()).getAssignedTimeSlot());
		assertEquals(1L, solutionState.getAssignment(move1.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * Two loads and a delivery across two cranes. The three moves must take three different slots:
	 * 0 for move 0, 1 for move 2 and 2 for the delivery.
	 */
	@Test
	public void testDispatchableMovesCannotOccupySameTimeslot() throws Exception {
		// Arrange
		final RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.createCrane().withCheRange(builder.block("B")).withCheRange(builder.block("H")).withLastKnownPosition(builder.stack("H", 1, 1));
		builder.createCrane().withCheRange(builder.block("B")).withCheRange(builder.block("L")).withLastKnownPosition(builder.stack("L", 1, 1));
		IRtgMove move0 = builder.createOutboundMove().from(builder.coordinate("B", 4, 1, 1)).to(builder.coordinate("L", 1, 1, 1)).withMoveKind(VeslLoad);
		IRtgMove move1 = builder.createOutboundMove().from(builder.coordinate("B", 2, 1, 1)).to(builder.coordinate("H", 1, 1, 1)).withMoveKind(Delivery);
		IRtgMove move2 = builder.createOutboundMove().from(builder.coordinate("B", 4, 2, 1)).to(builder.coordinate("H", 1, 1, 1)).withMoveKind(VeslLoad);
		builder.shuffleMovesList();

		// Act
		YardCraneProblemData problemData = createProblemData(builder);
		YardCraneProblemSetup setup = new YardCraneProblemSetup(problemData, new AscBalancedObjective(problemData));
		setup.getYardCraneObjective();
		RiseTestShell shell = new RiseTestShell(setup);
		SearchResult searchResult = runAscSearch(shell);

		// Assert
		final CraneAssignmentDv solutionState = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		assertEquals(0L, solutionState.getAssignment(move0.getIndex()).getAssignedTimeSlot());
		assertEquals(2L, solutionState.getAssignment(move1.getIndex()).getAssignedTimeSlot());
		assertEquals(1L, solutionState.getAssignment(move2.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * Delegates to createTestShell without changes, giving the ASC tests one named entry point.
	 */
	private RiseTestShell createAscTestShell(RtgModelBuilder inBuilder) {
		return createTestShell(inBuilder);
	}

	/**
	 * Every search in this class runs against the objective named "ascBalancedObjective",
	 * including shells built by hand from a YardCraneProblemSetup with AscBalancedObjective.
	 */
	private SearchResult runAscSearch(RiseTestShell inShell) {
		return runSearch(inShell, "ascBalancedObjective");
	}
}
