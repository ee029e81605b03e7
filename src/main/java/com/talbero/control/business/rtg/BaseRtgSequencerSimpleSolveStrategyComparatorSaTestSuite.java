/*
 * Verifies the sort strategies that order RTG crane moves and the RtgMoveSorter comparators they
 * build on, for SA cases. Most tests call createTestMoves to build four outbound yard moves, A to
 * D, on one lane with one crane. They then change one sort key, shuffle the builder's move list,
 * and run a mocked simple solve strategy through executeStrategy. Each test finally reads every
 * move's assignment sequence, where 1 is the first move handled. The comparator tests instead sort
 * a shuffled list directly with one RtgMoveSorter constant and check list positions.
 * createTestMoves must run first in each test, because every later step reads the fields it sets.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Base test suite for the sort strategies of the simple solve strategy and the {@link RtgMoveSorter} comparators,
 * SA specific test cases.
 */
public class BaseRtgSequencerSimpleSolveStrategyComparatorSaTestSuite extends BaseN4Test implements RtgSequencerSimpleSolveStrategyMixin {
	/**
	 * Model for the current test, assigned only at the end of createTestMoves; shuffleMovesList
	 * and executeStrategy both read it, so it is null until that helper has run.
	 */
	private RtgModelBuilder _builder;
	/**
	 * The four moves from createTestMoves, created in natural key order A, B, C, D; tests change
	 * their sort keys in place and afterwards read the assignments the strategy wrote onto them.
	 */
	private IRtgMove _moveA;
	private IRtgMove _moveB;
	private IRtgMove _moveC;
	private IRtgMove _moveD;

	//** ARRIVAL_TIME Tests */
	@Test
	public void testSortStrategyArrivalTimeMarkedForPriorityLift() {
		// D arrived most recently (1 s before now), so by arrival time alone it would be sequenced
		// last; expecting sequence 1 shows that the priority mark outranks arrival time.
		createTestMoves();
		_moveD.setMarkedForPriority();
		_builder.shuffleMovesList();

		executeStrategy(_builder, "ARRIVAL_TIME");

		Assert.assertEquals("testSortStrategyArrivalTime", 1l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyArrivalTimeArrivalTime() {
		// No key is changed, so truck arrival decides: B arrived 7 s ago, C 5 s, A 3 s and D 1 s,
		// and earliest first gives B=1, C=2, A=3, D=4.
		createTestMoves();
		_builder.shuffleMovesList();

		executeStrategy(_builder, "ARRIVAL_TIME");

		Assert.assertEquals("testSortStrategyArrivalTime", 3l, _moveA.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyArrivalTime", 1l, _moveB.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyArrivalTime", 2l, _moveC.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyArrivalTime", 4l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyArrivalTimeNaturalKey() {
		createTestMoves();
		// One shared Date makes all four arrivals equal, leaving the natural key as the only
		// tiebreak, hence A to D in creation order.
		Date arrivalTime = new Date();
		_moveA.setTruckTpArrivalTime(arrivalTime);
		_moveB.setTruckTpArrivalTime(arrivalTime);
		_moveC.setTruckTpArrivalTime(arrivalTime);
		_moveD.setTruckTpArrivalTime(arrivalTime);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "ARRIVAL_TIME");

		Assert.assertEquals("testSortStrategyArrivalTime", 1l, _moveA.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyArrivalTime", 2l, _moveB.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyArrivalTime", 3l, _moveC.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyArrivalTime", 4l, _moveD.getAssignment().getSequence());
	}

	//** PRIORITY Tests */
	@Test
	public void testSortStrategyPriorityMarkedPriorityLift() {
		createTestMoves();
		// Same setup as the ARRIVAL_TIME priority lift test; under PRIORITY the mark still moves
		// the latest-arrived move to the front.
		_moveD.setMarkedForPriority();
		_builder.shuffleMovesList();

		executeStrategy(_builder, "PRIORITY");

		Assert.assertEquals("testSortStrategyArrivalTime", 1l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyPriorityPowJobListPriority() {
		createTestMoves();
		// Higher pow job list priority is handled first: A with 4 gets sequence 1, down to D with
		// 1, which gets sequence 4.
		_moveA.setPowJobListPriority(4l);
		_moveB.setPowJobListPriority(3l);
		_moveC.setPowJobListPriority(2l);
		_moveD.setPowJobListPriority(1l);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "PRIORITY");

		Assert.assertEquals("testSortStrategyPriority_PowJobListPriority", 1l, _moveA.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_PowJobListPriority", 2l, _moveB.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_PowJobListPriority", 3l, _moveC.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_PowJobListPriority", 4l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyPriorityPowJobListPriority2() {
		createTestMoves();
		// A has the lowest priority, 0, and goes last; B, C and D tie at 1 and fall back to
		// natural key order for sequences 1 to 3.
		_moveA.setPowJobListPriority(0l);
		_moveB.setPowJobListPriority(1l);
		_moveC.setPowJobListPriority(1l);
		_moveD.setPowJobListPriority(1l);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "PRIORITY");

		Assert.assertEquals("testSortStrategyPriority_PowJobListPriority2", 4l, _moveA.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_PowJobListPriority2", 1l, _moveB.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_PowJobListPriority2", 2l, _moveC.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_PowJobListPriority2", 3l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyPriorityWiWqOrder() {
		createTestMoves();
		// Work queue order sorts ascending, the opposite direction to pow job list priority: D
		// 0.3, B 0.4, C 0.6 and A 0.8 give sequences 1, 2, 3, 4.
		_moveA.setWiWqOrder(0.8);
		_moveB.setWiWqOrder(0.4);
		_moveC.setWiWqOrder(0.6);
		_moveD.setWiWqOrder(0.3);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "PRIORITY");

		Assert.assertEquals("testSortStrategyPriority_WiWqOrder", 4l, _moveA.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_WiWqOrder", 2l, _moveB.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_WiWqOrder", 3l, _moveC.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_WiWqOrder", 1l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyPriorityActualSequence() {
		createTestMoves();
		// Actual sequence sorts ascending, so each move's expected assignment equals the value set
		// here (A 1, C 2, D 3, B 4).
		_moveA.setWiActualSequence(1l);
		_moveB.setWiActualSequence(4l);
		_moveC.setWiActualSequence(2l);
		_moveD.setWiActualSequence(3l);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "PRIORITY");

		Assert.assertEquals("testSortStrategyPriority_ActualSequence", 1l, _moveA.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_ActualSequence", 4l, _moveB.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_ActualSequence", 2l, _moveC.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_ActualSequence", 3l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyPrioritySequence() {
		createTestMoves();
		// Ascending work instruction sequence: C 1, B 2, A 3 and D 4 become the assignment
		// sequences unchanged.
		_moveA.setWiSequence(3l);
		_moveB.setWiSequence(2l);
		_moveC.setWiSequence(1l);
		_moveD.setWiSequence(4l);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "PRIORITY");

		Assert.assertEquals("testSortStrategyPriority_Sequence", 3l, _moveA.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_Sequence", 2l, _moveB.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_Sequence", 1l, _moveC.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_Sequence", 4l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyPriorityNaturalKey() {
		createTestMoves(); // moves are created in natural key order
		_builder.shuffleMovesList(); // moveList order random

		executeStrategy(_builder, "PRIORITY");

		// Arrival times still differ here, with B earliest, yet A to D come out in natural key
		// order, so PRIORITY does not order by arrival time ahead of the natural key.
		Assert.assertEquals("testSortStrategyPriority_NaturalKey", 1l, _moveA.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_NaturalKey", 2l, _moveB.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_NaturalKey", 3l, _moveC.getAssignment().getSequence());
		Assert.assertEquals("testSortStrategyPriority_NaturalKey", 4l, _moveD.getAssignment().getSequence());
	}

	//** MOVEKIND_SEQ Tests */
	@Test
	public void testSortStrategyMovekindSeqMarkedForPriorityLift() {
		// Every move from createTestMoves is a YardMove, so move kind never separates them in
		// MOVEKIND_SEQ tests; the later keys decide, and each expectation matches the
		// corresponding PRIORITY test.
		createTestMoves();
		_moveD.setMarkedForPriority();
		_builder.shuffleMovesList();

		executeStrategy(_builder, "MOVEKIND_SEQ");

		Assert.assertEquals(1l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyMovekindSeqPowJobListPriority() {
		createTestMoves();
		// Highest pow job list priority first, as under PRIORITY: A (4), B (3), C (2), D (1) get
		// sequences 1 to 4.
		_moveA.setPowJobListPriority(4l);
		_moveB.setPowJobListPriority(3l);
		_moveC.setPowJobListPriority(2l);
		_moveD.setPowJobListPriority(1l);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "MOVEKIND_SEQ");

		Assert.assertEquals(1l, _moveA.getAssignment().getSequence());
		Assert.assertEquals(2l, _moveB.getAssignment().getSequence());
		Assert.assertEquals(3l, _moveC.getAssignment().getSequence());
		Assert.assertEquals(4l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyMovekindSeqPowJobListPriority2() {
		createTestMoves();
		// The one move with priority 0 is last, and the three tied at 1 keep natural key order.
		_moveA.setPowJobListPriority(0l);
		_moveB.setPowJobListPriority(1l);
		_moveC.setPowJobListPriority(1l);
		_moveD.setPowJobListPriority(1l);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "MOVEKIND_SEQ");

		Assert.assertEquals(4l, _moveA.getAssignment().getSequence());
		Assert.assertEquals(1l, _moveB.getAssignment().getSequence());
		Assert.assertEquals(2l, _moveC.getAssignment().getSequence());
		Assert.assertEquals(3l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testMovekindComparator() {
		// Prepare the mock IRtgMoves
		List<IRtgMove> moveList = new ArrayList<IRtgMove>();
		// Six nice mocks, one per move kind; a nice mock answers calls without an expectation with
		// default values instead of failing, so the comparator may call other getters safely
		// within the test.
		for (int i = 0; i < 6; i++) {
			IRtgMove rtgMove = EasyMock.createNiceMock(IRtgMove.class);
			moveList.add(rtgMove);

		}
		// anyTimes lets both the comparator and the asserts read the kind as often as they need.
		EasyMock.expect(moveList.get(0).getWiMoveKind()).
				andReturn(WiMoveKindEnum.YardShift).anyTimes();
		EasyMock.expect(moveList.get(1).getWiMoveKind()).
				andReturn(WiMoveKindEnum.YardMove).anyTimes();
		EasyMock.expect(moveList.get(2).getWiMoveKind()).
				andReturn(WiMoveKindEnum.Delivery).anyTimes();
		EasyMock.expect(moveList.get(3).getWiMoveKind()).
				andReturn(WiMoveKindEnum.Receival).anyTimes();
		EasyMock.expect(moveList.get(4).getWiMoveKind()).
				andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
		EasyMock.expect(moveList.get(5).getWiMoveKind()).
				andReturn(WiMoveKindEnum.VeslLoad).anyTimes();

		// Replay the mocks
		EasyMock.replay(moveList.get(0), moveList.get(1), moveList.get(2),
				moveList.get(3), moveList.get(4), moveList.get(5));

		// Shuffle Rtg moves
		Collections.shuffle(moveList);

		// Sort the moves by movekind
		moveList.sort(RtgMoveSorter.WI_MOVEKIND);

		// Assert the result
		Assert.assertEquals(WiMoveKindEnum.VeslLoad, moveList.get(0).getWiMoveKind());
		// Expected ranking is VeslLoad, VeslDisch, Receival, Delivery, YardMove, YardShift; the
		// mocks were set up in the reverse order and shuffled, so only the comparator can produce
		// it.
		Assert.assertEquals(WiMoveKindEnum.VeslDisch, moveList.get(1).getWiMoveKind());
		Assert.assertEquals(WiMoveKindEnum.Receival, moveList.get(2).getWiMoveKind());
		Assert.assertEquals(WiMoveKindEnum.Delivery, moveList.get(3).getWiMoveKind());
		Assert.assertEquals(WiMoveKindEnum.YardMove, moveList.get(4).getWiMoveKind());
		Assert.assertEquals(WiMoveKindEnum.YardShift, moveList.get(5).getWiMoveKind());
	}

	@Test
	public void testSortStrategyMovekindSeqWiWqOrder() {
		createTestMoves();
		// Ascending work queue order, as in the PRIORITY test: D 0.3, B 0.4, C 0.6, A 0.8.
		_moveA.setWiWqOrder(0.8);
		_moveB.setWiWqOrder(0.4);
		_moveC.setWiWqOrder(0.6);
		_moveD.setWiWqOrder(0.3);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "MOVEKIND_SEQ");

		Assert.assertEquals(4l, _moveA.getAssignment().getSequence());
		Assert.assertEquals(2l, _moveB.getAssignment().getSequence());
		Assert.assertEquals(3l, _moveC.getAssignment().getSequence());
		Assert.assertEquals(1l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyMovekindSeqActualSequence() {
		createTestMoves();
		// Expected assignments equal the actual sequence values set here, since that key sorts
		// ascending.
		_moveA.setWiActualSequence(1l);
		_moveB.setWiActualSequence(4l);
		_moveC.setWiActualSequence(2l);
		_moveD.setWiActualSequence(3l);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "MOVEKIND_SEQ");

		Assert.assertEquals(1l, _moveA.getAssignment().getSequence());
		Assert.assertEquals(4l, _moveB.getAssignment().getSequence());
		Assert.assertEquals(2l, _moveC.getAssignment().getSequence());
		Assert.assertEquals(3l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyMovekindSeqSequence() {
		createTestMoves();
		// Ascending work instruction sequence again: C, B, A, D, matching the values set.
		_moveA.setWiSequence(3l);
		_moveB.setWiSequence(2l);
		_moveC.setWiSequence(1l);
		_moveD.setWiSequence(4l);
		_builder.shuffleMovesList();

		executeStrategy(_builder, "MOVEKIND_SEQ");

		Assert.assertEquals(3l, _moveA.getAssignment().getSequence());
		Assert.assertEquals(2l, _moveB.getAssignment().getSequence());
		Assert.assertEquals(1l, _moveC.getAssignment().getSequence());
		Assert.assertEquals(4l, _moveD.getAssignment().getSequence());
	}

	@Test
	public void testSortStrategyMovekindSeqNaturalKey() {
		createTestMoves(); // moves are created in natural key order
		_builder.shuffleMovesList(); // moveList order random

		executeStrategy(_builder, "MOVEKIND_SEQ");

		// As with PRIORITY, the differing arrival times are not used before the natural key.
		Assert.assertEquals(1l, _moveA.getAssignment().getSequence());
		Assert.assertEquals(2l, _moveB.getAssignment().getSequence());
		Assert.assertEquals(3l, _moveC.getAssignment().getSequence());
		Assert.assertEquals(4l, _moveD.getAssignment().getSequence());
	}

	//** ESTIMATED_MOVE_TIME Tests */
	@Test
	public void testEstimatedMoveTimeComparator() {
		createTestMoves();

		// Rtg moves has the following attributes
		_moveA.setEstimatedMoveTime(new Long(100));
		// B has no estimated move time; the comparator places it after every move that has one.
		_moveB.setEstimatedMoveTime(null);
		_moveC.setEstimatedMoveTime(new Long(60));
		_moveD.setEstimatedMoveTime(new Long(80));
		// Arrays.asList gives a fixed-size list backed by an array; shuffle and sort only replace
		// elements, so both work on it.
		List<IRtgMove> moveList = Arrays.asList(_moveA, _moveB, _moveC, _moveD);

		// Shuffle Rtg moves
		Collections.shuffle(moveList);

		// Sort the moves by estimated move time
		moveList.sort(RtgMoveSorter.ESTIMATED_MOVE_TIME);

		// Assert the result
		// 3rd Rtg move left is the minimum estimatedMoveTime,
		// followed by the 4th Rtg move, followed by the 1st Rtg move
		Assert.assertEquals(_moveA, moveList.get(2));
		// Ascending time with null last: C 60 at index 0, D 80 at 1, A 100 at 2 and B null at 3.
		Assert.assertEquals(_moveB, moveList.get(3));
		Assert.assertEquals(_moveC, moveList.get(0));
		Assert.assertEquals(_moveD, moveList.get(1));
	}

	//** POW_JOB_LIST_PRIORITY_IF_ESTIMATED_MOVE_TIME_SET Tests */
	@Test
	public void testPowJobListPriorityIfEstimatedMoveTimeSetComparator() {
		createTestMoves();

		// Rtg moves has the following attributes: estimated move time, and pow job list priority
		_moveA.setEstimatedMoveTime(new Long(100));
		// B again has no time, so its priority 2 plays no part: it is still placed last.
		_moveB.setEstimatedMoveTime(null);
		_moveC.setEstimatedMoveTime(new Long(60));
		_moveD.setEstimatedMoveTime(new Long(80));
		_moveA.setPowJobListPriority(new Long(1));
		_moveB.setPowJobListPriority(new Long(2));
		_moveC.setPowJobListPriority(new Long(3));
		_moveD.setPowJobListPriority(new Long(4));
		List<IRtgMove> moveList = Arrays.asList(_moveA, _moveB, _moveC, _moveD);

		// Shuffle Rtg moves
		Collections.shuffle(moveList);

		// Sort the moves by pow job list priority if estimated move time is set
		moveList.sort(RtgMoveSorter.POW_JOB_LIST_PRIORITY_IF_ESTIMATED_MOVE_TIME_SET);

		// Assert the result
		// Rtg moves with estimated move time set come first, ordered by descending pow job list priority;
		// the Rtg move without estimated move time comes last
		Assert.assertEquals(_moveA, moveList.get(2));
		// Among A, C and D the priorities 1, 3 and 4 sort descending, giving D at 0, C at 1 and A
		// at 2; their times 60, 80 and 100 would have given C, D, A, so priority and not time
		// orders the moves that have a time.
		Assert.assertEquals(_moveB, moveList.get(3));
		Assert.assertEquals(_moveC, moveList.get(1));
		Assert.assertEquals(_moveD, moveList.get(0));
	}

	//** CARRY_CHE_DISPATCH_TIME Tests */
	@Test
	public void testCarryCheDispatchTimeComparator() {
		createTestMoves();

		// Rtg moves has the following attributes
		_moveA.setCarryCheDispatchTime(new Long(100));
		// B has no dispatch time and must sort after every move that has one.
		_moveB.setCarryCheDispatchTime(null);
		_moveC.setCarryCheDispatchTime(new Long(60));
		_moveD.setCarryCheDispatchTime(new Long(80));
		List<IRtgMove> moveList = Arrays.asList(_moveA, _moveB, _moveC, _moveD);

		// Shuffle Rtg moves
		Collections.shuffle(moveList);

		// Sort the moves by carry che dispatch time
		moveList.sort(RtgMoveSorter.CARRY_CHE_DISPATCH_TIME);

		// Assert the result
		// 3rd Rtg move left is the minimum carryCheDispatchTime,
		// followed by the 4th Rtg move, followed by the 1st Rtg move
		Assert.assertEquals(_moveA, moveList.get(2));
		// Ascending dispatch time with null last: C 60 at 0, D 80 at 1, A 100 at 2 and B at 3.
		Assert.assertEquals(_moveB, moveList.get(3));
		Assert.assertEquals(_moveC, moveList.get(0));
		Assert.assertEquals(_moveD, moveList.get(1));
	}

	//** POW_JOB_LIST_PRIORITY_IF_CARRY_DISPATCH_TIME_SET Tests */
	@Test
	public void testPowJobListPriorityIfCarryCheDispatchTimeSetComparator() {
		createTestMoves();

		// Rtg moves has the following attributes: carry che dispatch time, and pow job list priority
		_moveA.setCarryCheDispatchTime(new Long(100));
		// B lacks the dispatch time, so its priority of 2 is ignored and it stays last.
		_moveB.setCarryCheDispatchTime(null);
		_moveC.setCarryCheDispatchTime(new Long(60));
		_moveD.setCarryCheDispatchTime(new Long(80));
		_moveA.setPowJobListPriority(new Long(1));
		_moveB.setPowJobListPriority(new Long(2));
		_moveC.setPowJobListPriority(new Long(3));
		_moveD.setPowJobListPriority(new Long(4));
		List<IRtgMove> moveList = Arrays.asList(_moveA, _moveB, _moveC, _moveD);

		// Shuffle Rtg moves
		Collections.shuffle(moveList);

		// Sort the moves by pow job list priority if carry che dispatch time is set
		moveList.sort(RtgMoveSorter.POW_JOB_LIST_PRIORITY_IF_CARRY_DISPATCH_TIME_SET);

		// Assert the result
		// Rtg moves with carry che dispatch time set come first, ordered by descending pow job list priority;
		// the Rtg move without carry che dispatch time comes last
		Assert.assertEquals(_moveA, moveList.get(2));
		// Moves with a dispatch time are ordered by descending priority: D (4) at 0, C (3) at 1
		// and A (1) at 2; ascending dispatch time would have put C first instead.
		Assert.assertEquals(_moveB, moveList.get(3));
		Assert.assertEquals(_moveC, moveList.get(1));
		Assert.assertEquals(_moveD, moveList.get(0));
	}

	//** Test helper methods */
	private void createTestMoves() {
		// A new builder on every call, so each test starts from a fresh lane model with no moves
		// or assignments left from another test.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		//crane
		builder.createCrane().coveringEntireLane();

		// moves: A, B, C, D;
		_moveA = builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("T1", 1, 1, 1))
				.withMoveKind(WiMoveKindEnum.YardMove)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1), builder.nowMinus(3, TimeUnit.SECONDS));

		// All four moves are outbound YardMoves from distinct A1 slots; A goes to truck slot T1 1,
		// while B, C and D share T1 2. Truck arrival offsets of 3, 7, 5 and 1 s before now give
		// the arrival order B, C, A, D.
		_moveB = builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.to(builder.coordinate("T1", 2, 1, 1))
				.withMoveKind(WiMoveKindEnum.YardMove)
				.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1), builder.nowMinus(7, TimeUnit.SECONDS));

		_moveC = builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 2, 1))
				.to(builder.coordinate("T1", 2, 1, 1))
				.withMoveKind(WiMoveKindEnum.YardMove)
				.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1), builder.nowMinus(5, TimeUnit.SECONDS));

		_moveD = builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 2, 2))
				.to(builder.coordinate("T1", 2, 1, 1))
				.withMoveKind(WiMoveKindEnum.YardMove)
				.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1), builder.nowMinus(1, TimeUnit.SECONDS));

		// Stored only after all four moves exist, so a later shuffleMovesList on this builder
		// covers the complete move list.
		_builder = builder;
	}

	private void executeStrategy(IRtgModel inBuilder, String inSortStrategy) {
		// The builder is passed as the model, together with the sort strategy name that selects
		// the ordering being tested.
		BaseRtgSequencerSimpleSolveStrategy strategy = createMockedSimpleSolveStrategy(inBuilder, inSortStrategy);
		// Assigning moves to all cranes writes each move's assignment, whose sequence the tests
		// read afterwards; with the single crane created, the four moves receive sequences 1 to 4.
		strategy.assignMovesToAllCranes();
	}
}
