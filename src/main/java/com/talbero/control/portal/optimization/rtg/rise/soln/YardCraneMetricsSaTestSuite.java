package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.google.common.collect.Iterables;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.rise.visualization2.YardCraneHtmlBuilder2;
import com.talbero.framework.util.SerializableUtils;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for YardCraneMetrics. The first four tests cover the object's own bookkeeping (reset,
 * copy, clone, deepEquals). The rest build small lane A models, assign moves to cranes by hand or
 * by search, and check the metrics the solution reports per crane.
 */
public class YardCraneMetricsSaTestSuite extends BaseN4Test
		implements YardCraneOptimizationMixin, RtgMixin {
	/**
	 * Every field gets a value that differs from its reset value, so a field missed by reset,
	 * copyValueOf or safeClone shows up. The values are also distinct from one another, so a copy
	 * that swaps two fields does not match. If a field is added to YardCraneMetrics, set it here
	 * and in the reset and deepEquals tests.
	 */
	YardCraneMetrics getTestValues() {
		YardCraneMetrics ym = new YardCraneMetrics();
		ym._assignedJobCount = 2;
		// Reset puts this field at -1 rather than 0, so any non-negative value here proves that
		// reset changed it.
		ym._maxAssignedTimeSlot = 9;
		ym._blockReassignments = 10;
		ym._rowTransitions = 11;
		ym._unladenDistanceWithinBlocks = 12;
		ym._unladenDistanceBetweenBlocks = 13;
		ym._repositionDistance = 14;
		ym._repositionCount = 15;
		ym._firstMoveReady = true;
		ym._spreaderChangeCount = 16;
		ym._blockTransitions = 18;
		ym._stabilityCount = 19;

		return ym;
	}

	@Test
	public void testReset() {
		YardCraneMetrics ym = getTestValues();

		// Reset
		ym.reset();

		// Testing the values
		Assert.assertEquals(0L, ym._assignedJobCount);
		// This is the only field whose reset value is neither zero nor false.
		Assert.assertEquals(-1L, ym._maxAssignedTimeSlot);
		Assert.assertEquals(0L, ym._blockReassignments);
		Assert.assertEquals(0L, ym._rowTransitions);
		Assert.assertEquals(0L, ym._unladenDistanceWithinBlocks);
		Assert.assertEquals(0L, ym._unladenDistanceBetweenBlocks);
		Assert.assertEquals(0L, ym._repositionDistance);
		Assert.assertEquals(0L, ym._repositionCount);
		Assert.assertFalse(ym._firstMoveReady);
		Assert.assertEquals(0L, ym._spreaderChangeCount);
		Assert.assertEquals(0L, ym._blockTransitions);
		Assert.assertEquals(0L, ym._stabilityCount);
	}

	/**
	 * The serialized byte arrays are compared, so a field copyValueOf skips is caught even if
	 * deepEquals does not check that field. deepEquals is then checked on its own.
	 */
	@Test
	public void testCopyValueOf() {
		YardCraneMetrics ym = getTestValues();
		YardCraneMetrics ymCopy = new YardCraneMetrics();

		// copy
		ymCopy.copyValueOf(ym);
		// bit representation check.
		Assert.assertArrayEquals(SerializableUtils.toByteArray(ym), SerializableUtils.toByteArray(ymCopy));
		// deep equals check.
		Assert.assertTrue(ymCopy.deepEquals(ym));
	}

	/**
	 * Same byte-level check as the copy test. It only shows that the clone holds equal state, not
	 * that it is a separate instance.
	 */
	@Test
	public void testSafeClone() {
		YardCraneMetrics ym = getTestValues();

		// clone
		YardCraneMetrics ymClone = ym.safeClone();

		// bit representation check.
		Assert.assertArrayEquals(SerializableUtils.toByteArray(ym), SerializableUtils.toByteArray(ymClone));
	}

	/**
	 * Each block sets exactly one field on a reset object, expects inequality, and then resets
	 * again. The reset between blocks keeps an earlier field from making a later assertFalse pass
	 * by itself.
	 */
	@Test
	public void testDeepEquals() {
		YardCraneMetrics defaultVal = new YardCraneMetrics();
		// The baseline is the reset state, because that is what other returns to after each
		// reset() call below.
		defaultVal.reset();

		// compare other with different fields.
		YardCraneMetrics other = new YardCraneMetrics();
		other._assignedJobCount = 2;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals with _maxAssignedTimeSlot field.
		Assert.assertTrue(defaultVal.deepEquals(other));
		other._maxAssignedTimeSlot = 9;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals with _blockReassignments field.
		other._blockReassignments = 10;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals with _rowTransitions field.
		other._rowTransitions = 11;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals with _unladenDistanceWithinBlocks field.
		other._unladenDistanceWithinBlocks = 12;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals with _unladenDistanceBetweenBlocks field.
		other._unladenDistanceBetweenBlocks = 13;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals with _repositionDistance field.
		other._repositionDistance = 14;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals with _repositionCount field.
		other._repositionCount = 15;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals using _firstMoveReady field.
		other._firstMoveReady = true;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals with _spreaderChangeCount field.
		other._spreaderChangeCount = 16;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals with _blockTransitions field.
		other._blockTransitions = 18;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();

		// Testing deepEquals with _stabilityCount field.
		other._stabilityCount = 19;
		Assert.assertFalse(defaultVal.deepEquals(other));
		other.reset();
	}

	@Test
	public void testIdleCraneBlockTransitionForMoveStartingInDiffBlock() {
		// Crane idles at A1 and its only move starts in A2, so moving to the job is one block
		// reassignment.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
		// This move starts in A2, so crane queue for JobX = [A1, JobX]
		builder.createIntrastackMove().from(builder.coordinate("A2", 1, 1, 1)).to(builder.coordinate("A2", 2, 1, 1));

		// The shell is built straight from the in-memory builder; no model is written or reloaded.
		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 0.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// dv.assign takes (move index, crane index, timeslot), as the comments beside each call
		// show.
		dv.assign(0, 0, 0);
		// The empty array means the solution is built from this single decision variable.
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of block transitions", 1L, r.getCraneMetrics(0).getBlockReassignments());
	}

	@Test
	public void testIdleCraneBlockTransitionForMoveStartingInSameBlock() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Crane and move start share block A2 and row 2, so no block reassignment is expected.
		builder.createCrane().withLastKnownPosition(builder.stack("A2", 2, 1)).coveringEntireLane();
		builder.createIntrastackMove().from(builder.coordinate("A2", 2, 2, 1)).to(builder.coordinate("A2", 1, 2, 2));

		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 0.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		dv.assign(0, 0, 0);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Found a block reassignment where none was expected", 0L,
						r.getCraneMetrics(0).getBlockReassignments());
	}

	@Test
	public void testIdleCraneBlockTransitionForOutboundMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Crane last seen at a T1 stack picks up from A1. The expected count is 0, so starting at
		// a T1 stack does not count as a reassignment into A1.
		builder.createCrane().withLastKnownPosition(builder.stack("T1", 6, 1)).coveringEntireLane();
		builder.createOutboundMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("T1", 1, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 0.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		dv.assign(0, 0, 0);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of block reassignments", 0L, r.getCraneMetrics(0).getBlockReassignments());
	}

	@Test
	public void testIdleCraneBlockTransitionForInboundMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();
		// Inbound move from T1 into A1, with the crane already at A1: 0 reassignments.
		builder.createInboundMove().from(builder.coordinate("T1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 0.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		dv.assign(0, 0, 0);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Found a block reassignments where none was expected", 0L,
						r.getCraneMetrics(0).getBlockReassignments());
	}

	@Test
	public void testIdleCraneBlockTransitionForInboundMoveInDiffBlock() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();
		// Same inbound shape, but the yard end is A2 while the crane sits in A1. One reassignment
		// is expected, so the block of the yard end is what counts.
		builder.createInboundMove().from(builder.coordinate("T2", 1, 1, 1)).to(builder.coordinate("A2", 2, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 0.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		dv.assign(0, 0, 0);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of block reassignments", 1L, r.getCraneMetrics(0).getBlockReassignments());
	}

	@Test
	public void testIdleCraneRowTransitionForMoveStartingInDiffBlockSameRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Different block, same row: 0 row transitions. Compared with the next test, this shows
		// that a block change is not also counted as a row change.
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
		// This move starts in A2, so crane queue for JobX = [A1, JobX]
		builder.createIntrastackMove().from(builder.coordinate("A2", 1, 1, 1)).to(builder.coordinate("A2", 2, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 0.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		dv.assign(0, 0, 0);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of row transitions", 0L, r.getCraneMetrics(0).getRowTransitions());
	}

	@Test
	public void testIdleCraneRowTransitionForMoveStartingInDiffBlockDiffRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Different block and different row still give 0 row transitions.
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
		// This move starts in A2, so crane queue for JobX = [A1, JobX]
		builder.createIntrastackMove().from(builder.coordinate("A2", 2, 1, 1)).to(builder.coordinate("A2", 1, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 0.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		dv.assign(0, 0, 0);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of row transitions", 0L, r.getCraneMetrics(0).getRowTransitions());
	}

	@Test
	public void testIdleCraneRowTransitionForMoveStartingInSameBlockDiffRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Same block A2; the crane is at row 2 and the move starts at row 1, so one row
		// transition.
		builder.createCrane().withLastKnownPosition(builder.stack("A2", 2, 1)).coveringEntireLane();
		builder.createIntrastackMove().from(builder.coordinate("A2", 1, 2, 1)).to(builder.coordinate("A2", 1, 2, 2));

		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 0.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		dv.assign(0, 0, 0);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of row transitions", 1L, r.getCraneMetrics(0).getRowTransitions());
	}

	@Test
	public void testIdleCraneRowTransitionForMoveStartingInSameBlockSameRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Same block and same row (row 2), so no row transition.
		builder.createCrane().withLastKnownPosition(builder.stack("A2", 2, 1)).coveringEntireLane();
		builder.createIntrastackMove().from(builder.coordinate("A2", 2, 2, 1)).to(builder.coordinate("A2", 1, 2, 2));

		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 0.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		dv.assign(0, 0, 0);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of row transitions", 0L, r.getCraneMetrics(0).getRowTransitions());
	}

	@Test
	public void testWorkingCraneBlockTransitionForMoveStartingInDiffBlock() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Working crane: the current move takes the first queue slot, which is why JobX is
		// assigned at timeslot 1 below. Going from the current move in A1 to JobX in A2 is one
		// block reassignment.
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
		// Current move for crane0
		builder.createIntrastackMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("A1", 1, 1, 1))
						.asCurrentMoveForCrane(builder.getCranes().get(0));

		// This move starts in A2, so crane queue for JobX = [CurrentMove, JobX]
		builder.createIntrastackMove().from(builder.coordinate("A2", 1, 1, 1)).to(builder.coordinate("A2", 2, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 1.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		dv.assign(0, 0, 1);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of block reassignments", 1L, r.getCraneMetrics(0).getBlockReassignments());
	}

	/**
	 * This is for testing the case in which an idle crane block transition is computed
	 * where the two moves in block "A" at different queue index and are adjacent to the crane
	 * and they can be performed in any order in the same block.
	 */
	@Test
	public void testIdleCraneBlockTransitionsForInboundFollowedByOutboundMoveInSameBlock() {
		// Both moves touch only A1 on the yard side, with T1 at the other end. Either order gives
		// 0 block reassignments.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Crane0 in block A1 due to last knownPosition, allowed to work over Lane A
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();

		// an REXPO move in block A (Example: Dwell)
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1));

		// an RIMPO move in same block A as the previous move (Example: Host)
		builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign Host to crane0 at timeslot 1
		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// Outbound first, then inbound.
		dv.assign(0, 0, 0);
		dv.assign(1, 0, 1);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of block reassignments", 0L, r.getCraneMetrics(0).getBlockReassignments());

		dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// Reversed order, checked against a fresh decision variable.
		dv.assign(1, 0, 0);
		dv.assign(0, 0, 1);
		single = shell.buildSolution(dv, new DecisionVariable[] {});
		r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of block reassignments", 0L, r.getCraneMetrics(0).getBlockReassignments());
	}

	/**
	 * This is for testing the case in which an idle crane block transition is computed
	 * where the two moves are in two diff blocks at different queue index and are adjacent
	 * to the crane and they can be performed in any order.
	 */
	@Test
	public void testIdleCraneBlockTransitionsForInboundFollowedByOutboundMoveInDiffBlocks() {
		// Worked numbers: crane in A1. Order outbound (A1) then inbound (A2): A1→A1→A2 = 1. Order
		// inbound then outbound: A1→A2→A1 = 2.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Crane0 in block A1 due to last knownPosition, allowed to work over Lane A
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();

		// an REXPO move in block A (Example: Dwell)
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1));

		// an RIMPO move in block A2, a different block than the previous move (Example: Host)
		builder.createInboundMove().from(builder.coordinate("T2", 2, 1, 1)).to(builder.coordinate("A2", 2, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign Dwell to crane0 at timeslot 0 and Host at timeslot 1
		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// Dwell at timeslot 0, Host at timeslot 1; expected 1.
		dv.assign(0, 0, 0);
		dv.assign(1, 0, 1);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of block reassignments", 1L, r.getCraneMetrics(0).getBlockReassignments());

		dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// Host at timeslot 0, Dwell at timeslot 1; expected 2 because the crane leaves A1 and then
		// comes back.
		dv.assign(1, 0, 0);
		dv.assign(0, 0, 1);
		single = shell.buildSolution(dv, new DecisionVariable[] {});
		r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of block reassignments", 2L, r.getCraneMetrics(0).getBlockReassignments());
	}

	@Test
	public void testWorkingCraneRowTransitionForMoveStartingInSameBlockDiffRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Current move ends at A1 row 1 and JobX starts at A1 row 3. That is the same block, so 0
		// reassignments, but a different row, so 1 row transition.
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
		// Current move for crane0
		builder.createIntrastackMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("A1", 1, 1, 1))
						.asCurrentMoveForCrane(builder.crane(0));

		// This move starts in A1, so crane queue for JobX = [CurrentMove, JobX]
		builder.createIntrastackMove().from(builder.coordinate("A1", 3, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign JobX to crane0 at timeslot 1.

		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		dv.assign(0, 0, 1);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();
		Assert.assertEquals("Unexpected number of block reassignments", 0L, r.getCraneMetrics(0).getBlockReassignments());
		Assert.assertEquals("Unexpected number of row transitions", 1L, r.getCraneMetrics(0).getRowTransitions());
	}

	/**
	 * This is for testing the case in which an idle crane row transition is computed
	 * where the two moves in block "A" at different queue index and are adjacent to the crane
	 * and they can be performed in any order in the same block. The start of the first move is
	 * nudged along the x axis before the row transitions are computed.
	 */
	@Test
	public void testIdleCraneRowTransitionsWithinMarginForInboundFollowedByOutboundMoveInSameBlock() {
		// Crane at T1 row 1; move0 runs T1 row 1 → A1 row 1, and the outbound move starts at A1
		// row 2.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Crane0 starts at T1
		builder.createCrane().withLastKnownPosition(builder.stack("T1", 1, 1)).coveringEntireLane();

		// an RIMPO move in block A
		IRtgMove move0 = builder.createInboundMove().from(builder.coordinate("T1", 1, 1, 1))
						.to(builder.coordinate("A1", 1, 1, 1));

		// an REXPO move in same block A as the previous move
		builder.createOutboundMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("T1", 2, 1, 1));

		// update coordinates of block A
		builder.updateWithFakeXYCoordinates();

		// Applied after updateWithFakeXYCoordinates so that it offsets the generated position of
		// move0's start.
		AffineTransformation nudge = AffineTransformation.translationInstance(+9.0, 0.0);
		move0.setStartCoordinate(move0.getStartCoordinate().transform(nudge));

		RiseTestShell shell = createTestShell(builder);
		// Assign move0 to crane0 at timeslot 0 and move1 at timeslot 1
		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// move0 first: crane row 1 → move0 (row 1, shifted +9.0) → outbound at row 2. The expected
		// count is 1, so the shift adds no row transition of its own.
		dv.assign(0, 0, 0);
		dv.assign(1, 0, 1);

		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();
		Assert.assertEquals("Unexpected number of block reassignments", 0L, r.getCraneMetrics(0).getBlockReassignments());
		Assert.assertEquals("Unexpected number of row transitions", 1L, r.getCraneMetrics(0).getRowTransitions());
	}

	/**
	 * This is for testing the case in which an idle crane row transition is computed
	 * where the two moves in block "A" at different queue index and are adjacent to the crane
	 * and they can be performed in any order in the same block. The start of the first move is
	 * nudged along the x axis in the opposite direction and the moves are assigned in reverse order.
	 */
	@Test
	public void testIdleCraneRowTransitionsWithinMarginForInboundFollowedByOutboundMoveInSameBlockReversed() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Crane0 starts at T1
		builder.createCrane().withLastKnownPosition(builder.stack("T1", 1, 1)).coveringEntireLane();

		// an RIMPO move in block A
		IRtgMove move0 = builder.createInboundMove().from(builder.coordinate("T1", 1, 1, 1))
						.to(builder.coordinate("A1", 1, 1, 1));

		//an REXPO move in same block A as the previous move
		builder.createOutboundMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("T1", 2, 1, 1));

		// update coordinates of block A
		builder.updateWithFakeXYCoordinates();

		// Shift in the opposite direction; the moves are also run in reverse order below.
		AffineTransformation nudge = AffineTransformation.translationInstance(-9.0, 0.0);
		move0.setStartCoordinate(move0.getStartCoordinate().transform(nudge));

		RiseTestShell shell = createTestShell(builder);
		// Assign move1 to crane0 at timeslot 0 and move0 at timeslot 1
		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// Outbound first: crane row 1 → row 2 (1), then back to move0's row 1 start shifted -9.0
		// (1), giving the expected 2.
		dv.assign(1, 0, 0);
		dv.assign(0, 0, 1);

		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();
		Assert.assertEquals("Unexpected number of block reassignments", 0L, r.getCraneMetrics(0).getBlockReassignments());
		Assert.assertEquals("Unexpected number of row transitions", 2L, r.getCraneMetrics(0).getRowTransitions());
	}

	/**
	 * This is for testing the row transitions computed for a single idle crane
	 * when it is performing more than one move.
	 */
	@Test
	public void testIdleCraneRowTransitionsAcrossMultipleMoves() {
		// Worked numbers: crane at A1 row 2. Dwell moves start at row 1 and Host moves end at row
		// 2.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Crane0 in block A1 due to last knownPosition, allowed to work over Lane A
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();

		// an REXPO move in block A (Example: Dwell)
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1));

		// an RIMPO move in same block A as the previous move (Example: Host)
		builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));

		// an REXPO move in block A (Example: Dwell)
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1));

		// an RIMPO move in same block A as the previous move (Example: Host)
		builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign Dwell-Host-Dwell-Host to crane0 at timeslot 0,1,2,3
		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// Row sequence 2→1→2→1→2 has four changes, giving the expected 4.
		dv.assign(0, 0, 0);
		dv.assign(1, 0, 1);
		dv.assign(2, 0, 2);
		dv.assign(3, 0, 3);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of cranes with row transitions", 4L, r.getCraneMetrics(0).getRowTransitions());

		// Assign the moves in reverse order: Host-Dwell-Host-Dwell to crane0 at timeslot 0,1,2,3
		dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// Move 3 (Host, row 2) goes first. Sequence 2→2→1→2→1 has three changes, giving the
		// expected 3.
		dv.assign(3, 0, 0);
		dv.assign(2, 0, 1);
		dv.assign(1, 0, 2);
		dv.assign(0, 0, 3);

		single = shell.buildSolution(dv, new DecisionVariable[] {});
		r = (YardCraneResults)single.getResults();

		Assert.assertEquals("Unexpected number of row transitions", 3L, r.getCraneMetrics(0).getRowTransitions());
	}

	@Test
	public void testFirstMoveReadyCount() {
		// Three cranes, each with a one-move queue. The truck states in the builder differ, but
		// readiness is overwritten at random below.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 5, 1)).coveringEntireLane();
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 9, 1)).coveringEntireLane();

		// crane0 queue: move0
		IRtgMove move0 = builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1))
						.to(builder.coordinate("A1", 2, 1, 1))
						.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1))
						.withTruckReadyForTransfer();
		// crane1 queue: move1
		IRtgMove move1 = builder.createInboundMove().from(builder.coordinate("T1", 5, 1, 1))
						.to(builder.coordinate("A1", 5, 1, 1))
						.withTruckInTransit();

		// crane2 queue: move2
		IRtgMove move2 = builder.createIntrastackMove().from(builder.coordinate("A1", 9, 1, 1))
						.to(builder.coordinate("A1", 9, 2, 1));

		RiseTestShell shell = createTestShell(builder);
		// readiness is set at random, the metric must follow each crane's first move
		Random r = new Random();
		for (IRtgMove move : builder.getMoves()) {
			// Set after createTestShell and before buildSolution.
			move.setReadyToExecute(r.nextBoolean());
		}
		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// Each move goes to its own crane at timeslot 0, so that move is the crane's first move
		// and its readiness must match the metric.
		dv.assign(0, 0, 0);
		dv.assign(1, 1, 0);
		dv.assign(2, 2, 0);
		Solution single = shell.buildSolution(dv, new DecisionVariable[] {});
		YardCraneResults r1 = (YardCraneResults)single.getResults();

		Assert.assertEquals("unexpected value for firstMoveReady", move0.isReadyToExecute(), r1.getCraneMetrics(0).getFirstMoveReady());
		Assert.assertEquals("unexpected value for firstMoveReady", move1.isReadyToExecute(), r1.getCraneMetrics(1).getFirstMoveReady());
		Assert.assertEquals("unexpected value for firstMoveReady", move2.isReadyToExecute(), r1.getCraneMetrics(2).getFirstMoveReady());
	}

	/**
	 * This test computes the block transition for two moves on stack A1 and A2 respectively for crane0,
	 * both of them can be performed by crane0 in any order.
	 */
	@Test
	public void testMultipleMovesBlockTransitionWithSearch() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// Crane at A1 row 1. One move is in A1 and one in A2, and the search picks the order.
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();

		// RM0_JobX Move1
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));

		// RM0_JobY Move2
		builder.createIntrastackMove().from(builder.coordinate("A2", 1, 1, 1)).to(builder.coordinate("A2", 2, 1, 1));

		RiseTestShell shell = createTestShell(builder);

		// Whichever order the search picks as best, the expected result is one block reassignment
		// and one block transition.
		SearchResult searchResult = runSearch(shell);
		YardCraneResults r = (YardCraneResults)searchResult.getBestSolution().getResults();

		Assert.assertEquals("Unexpected number of block reassignments", 1L, r.getCraneMetrics(0).getBlockReassignments());
		Assert.assertEquals("Unexpected number of block transitions", 1L, r.getCraneMetrics(0).getBlockTransitions());
	}

	/**
	 * This test computes the row transition for an inbound and an outbound move in block A1 for crane0,
	 * both the moves can be performed by crane0 in any order.
	 * The expected row transitions for Crane0: 1
	 */
	@Test
	public void testMultipleMovesRowTransitionWithSearch() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// Crane at A1 row 1. The inbound move ends at row 2 and the outbound move starts at row 1.
		// The best solution found is expected to have one row transition.
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();

		// RM0_JobX Move1
		builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));

		// RM0_JobY Move2
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1));

		RiseTestShell shell = createTestShell(builder);

		SearchResult searchResult = runSearch(shell);
		YardCraneResults r = (YardCraneResults)searchResult.getBestSolution().getResults();

		Assert.assertEquals("Unexpected number of row transitions", 1L, r.getCraneMetrics(0).getRowTransitions());

		String objName = (String)Iterables.getOnlyElement(shell.getObjectiveService().getObjectives());
		// Builds the HTML visualization from the search result; the check only requires non-empty
		// output.
		YardCraneHtmlBuilder2 yardCraneHtmlBuilder2 = new YardCraneHtmlBuilder2(shell, searchResult);
		String processedContents = yardCraneHtmlBuilder2.getProcessedContents();
		Assert.assertTrue("processedContents must return non empty string", processedContents != null && !processedContents.isEmpty());
	}

	/**
	 * This is for testing the case in which a crane has to reposition itself after performing one
	 * move to perform a successive move at a distant location.
	 * Stacks: A1
	 * Cranes: Crane0 at row 4, Crane1 at row 7, Crane2 at row 10
	 * <p/>
	 */
	@Test
	public void testMultipleMovesCraneRepositionsInOneDirectionWithSearch() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Cranes sit at rows 4, 7 and 10 of A1. The moves use rows 6 and 8.
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 4, 1)).coveringEntireLane();

		builder.createCrane().withLastKnownPosition(builder.stack("A1", 7, 1)).coveringEntireLane();

		builder.createCrane().withLastKnownPosition(builder.stack("A1", 10, 1)).coveringEntireLane();

		builder.createInboundMove().from(builder.coordinate("T1", 6, 1, 1))
						.to(builder.coordinate("A1", 6, 1, 1));
		builder.createOutboundMove().from(builder.coordinate("A1", 8, 1, 1))
						.to(builder.coordinate("T1", 8, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign move1 and move0 to crane2 in timeslot 0 and 1 respectively
		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// Both moves go to crane2 (row 10): row 8 at timeslot 0, then row 6 at timeslot 1. Crane1
		// at row 7 lies between crane2 and row 6.
		dv.assign(1, 2, 0);
		dv.assign(0, 2, 1);
		// The solution is wrapped in a SearchResult without running a search, so the hand-made
		// assignment is what gets measured.
		Solution solution1 = shell.buildSolution(dv, new DecisionVariable[] {});
		SearchResult result1 = shell.createSearchResult(solution1);

		YardCraneResults r1 = (YardCraneResults)result1.getBestSolution().getResults();

		// Crane0 at row 4 never repositions, while crane1 repositions once.
		Assert.assertEquals("Unexpected number of crane repositions", 0L, r1.getCraneMetrics(0).getRepositionCount());
		Assert.assertEquals("Unexpected number of crane repositions", 1L, r1.getCraneMetrics(1).getRepositionCount());

		// Crane0 stays IDLE at the same intermediate position (2438) in both timeslots.
		Assert.assertTrue("Unexpected CraneMotion for crane 0 at timeslot 0", MotionType.IDLE.equals(r1.getCraneMotion(0, 0).getMotionType())
									&& r1.getCraneMotion(0,0).getIntermediatePosition() == 2438);

		Assert.assertTrue("Unexpected CraneMotion for crane 0 at timeslot 1", MotionType.IDLE.equals(r1.getCraneMotion(0, 1).getMotionType())
									&& r1.getCraneMotion(0,1).getIntermediatePosition() == 2438);

		// Crane1 is IDLE at 4267 in timeslot 0, when crane2 works row 8, and repositions to 3657
		// in timeslot 1, when crane2 works row 6.
		Assert.assertTrue("Unexpected CraneMotion for crane 1 at timeslot 0", MotionType.IDLE.equals(r1.getCraneMotion(1, 0).getMotionType())
									&& r1.getCraneMotion(1,0).getIntermediatePosition() == 4267);

		Assert.assertTrue("Unexpected CraneMotion for crane 1 at timeslot 1", MotionType.REPOSITION.equals(r1.getCraneMotion(1, 1).getMotionType())
									&& r1.getCraneMotion(1,1).getIntermediatePosition() == 3657);
	}

	/**
	 * This is for testing the case in which the crane between two other cranes performs two moves
	 * on either side of its position, while the outer cranes stay idle.
	 * Stacks: A1
	 * Cranes: Crane0 at row 4, Crane1 at row 7, Crane2 at row 10
	 * <p/>
	 */
	@Test
	public void testMultipleMovesCraneRepositionsInBothDirectionsWithSearch() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Same cranes and moves as the previous test. Here the middle crane does both jobs.
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 4, 1)).coveringEntireLane();

		builder.createCrane().withLastKnownPosition(builder.stack("A1", 7, 1)).coveringEntireLane();

		builder.createCrane().withLastKnownPosition(builder.stack("A1", 10, 1)).coveringEntireLane();

		builder.createInboundMove().from(builder.coordinate("T1", 6, 1, 1))
						.to(builder.coordinate("A1", 6, 1, 1));
		builder.createOutboundMove().from(builder.coordinate("A1", 8, 1, 1))
						.to(builder.coordinate("T1", 8, 1, 1));

		RiseTestShell shell = createTestShell(builder);
		// Assign move1 and move0 to crane1 in timeslot 0 and 1 respectively
		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();
		// Crane1 (row 7) does row 8, then row 6, one on each side of itself. Neither outer crane
		// needs to move, so both expect 0 repositions.
		dv.assign(1, 1, 0);
		dv.assign(0, 1, 1);
		Solution solution1 = shell.buildSolution(dv, new DecisionVariable[] {});
		SearchResult result1 = shell.createSearchResult(solution1);

		YardCraneResults r1 = (YardCraneResults)result1.getBestSolution().getResults();

		Assert.assertEquals("Unexpected number of crane repositions", 0L, r1.getCraneMetrics(0).getRepositionCount());
		Assert.assertEquals("Unexpected number of crane repositions", 0L, r1.getCraneMetrics(2).getRepositionCount());

		// Crane0 stays IDLE at 2438 in both timeslots.
		Assert.assertTrue("Unexpected CraneMotion for crane 0 at timeslot 0", MotionType.IDLE.equals(r1.getCraneMotion(0, 0).getMotionType())
									&& r1.getCraneMotion(0,0).getIntermediatePosition() == 2438);

		Assert.assertTrue("Unexpected CraneMotion for crane 0 at timeslot 1", MotionType.IDLE.equals(r1.getCraneMotion(0, 1).getMotionType())
									&& r1.getCraneMotion(0,1).getIntermediatePosition() == 2438);

		// Crane2 stays IDLE at 6096 in both timeslots.
		Assert.assertTrue("Unexpected CraneMotion for crane 1 at timeslot 0", MotionType.IDLE.equals(r1.getCraneMotion(2, 0).getMotionType())
									&& r1.getCraneMotion(2,0).getIntermediatePosition() == 6096);

		Assert.assertTrue("Unexpected CraneMotion for crane 1 at timeslot 1", MotionType.IDLE.equals(r1.getCraneMotion(2, 1).getMotionType())
									&& r1.getCraneMotion(2,1).getIntermediatePosition() == 6096);
	}

	/**
	 * Test that verifies that both the metrics block reassignments and row transitions are computed
	 * for two moves in blocks A1 and A2 respectively, with one crane in each block.
	 */
	@Test
	public void testMultipleMovesBlackAndRowTransitionWithSearch() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// One crane per block: crane0 at A1 row 1, crane1 at A2 row 2.
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
		builder.createCrane().withLastKnownPosition(builder.stack("A2", 2, 1)).coveringEntireLane();

		// RM0_JobX Move1
		builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1)).withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1));

		// RM0_JobY Move2
		builder.createOutboundMove().from(builder.coordinate("A2", 1, 1, 1)).to(builder.coordinate("T2", 1, 1, 1)).withTruckArrivedAt(builder.coordinate("T2", 1, 1, 1));

		// The model is written through the harness and loaded again by the sequencer data
		// provider. The shell therefore runs on the loaded model, not on the builder's objects.
		harness().writeModel(builder);
		IRtgModel rtgModel = runRtgSequencerDataProvider(builder.getLaneName());
		RiseTestShell shell = createTestShell(rtgModel);

		// Expected per crane: crane0 goes from row 1 to the inbound end at A1 row 2, and crane1
		// goes from row 2 to the outbound start at A2 row 1. Each is one row transition and no
		// block change.
		SearchResult searchResult = runSearch(shell);
		YardCraneResults r = (YardCraneResults)searchResult.getBestSolution().getResults();

		Assert.assertEquals("Unexpected number of block reassignments", 0L,
						r.getCraneMetrics(0).getBlockReassignments());
		Assert.assertEquals("Unexpected number of block reassignments", 0L,
						r.getCraneMetrics(1).getBlockReassignments());
		Assert.assertEquals("Unexpected number of row transitions", 1L,
						r.getCraneMetrics(0).getRowTransitions());
		Assert.assertEquals("Unexpected number of row transitions", 1L,
						r.getCraneMetrics(1).getRowTransitions());
	}

	public void testScheduleStabilityWithSearch() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		IRtgCrane crane1 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
		IRtgCrane crane2 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();
		IRtgCrane crane3 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 3, 1)).coveringEntireLane();
		IRtgCrane crane4 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 4, 1)).coveringEntireLane();


		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1)).withTruckInTransit().assignTo(crane1).writeRtgMoveEntity();
		builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1)).withTruckInTransit().assignTo(crane2).writeRtgMoveEntity();
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1)).withTruckInTransit().assignTo(crane3).writeRtgMoveEntity();
		builder.createIntrastackMove().from(builder.coordinate("A1", 2, 2, 1)).to(builder.coordinate("A1", 3, 2, 1)).assignTo(crane4).writeRtgMoveEntity();

		harness().writeModel(builder);
		IRtgModel rtgModel = runRtgSequencerDataProvider(builder.getLaneName());
		RiseTestShell shell = createTestShell(rtgModel);
		CraneAssignmentDv dv = (CraneAssignmentDv)shell.getDecisionVariableFactory(0).createDv();

		// Set TimeSlot
		dv.assign(0, 3, 0);
		dv.assign(1, 1, 0);
		dv.assign(2, 2, 0);
		dv.assign(3, 0, 0);

		shell.buildSolution(dv, new DecisionVariable[] {});

		SearchResult searchResult = runSearch(shell);
		YardCraneResults r = (YardCraneResults)searchResult.getBestSolution().getResults();

		Assert.assertEquals("Unexpected number of stability count", 0L, r.getCraneMetrics(0).getStabilityCount());
		Assert.assertEquals("Unexpected number of stability count", 1L, r.getCraneMetrics(1).getStabilityCount());
		Assert.assertEquals("Unexpected number of stability count", 1L, r.getCraneMetrics(1).getStabilityCount());
		Assert.assertEquals("Unexpected number of stability count", 0L, r.getCraneMetrics(0).getStabilityCount());
	}
}
