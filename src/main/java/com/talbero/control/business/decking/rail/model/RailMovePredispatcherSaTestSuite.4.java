package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.api.BasicInventoryServiceEventRecorder;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.util.Arrays;
import java.util.List;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Tests for the rail move predispatcher solve strategy: transfer queue naming and activation,
 * splitting at rail TZs, representative TZs, eligibility for rail TZ decking and Fail to Deck
 * service events.
 */
public class RailMovePredispatcherSaTestSuite extends BaseControlTestCase {

	private static final Logger LOGGER = Logger.getLogger(RailMovePredispatcherSaTestSuite.class);
	private RgcSchedulerTestData _data;

	// Tier of the rail TZ slot E011001.1 used for cross-track WI 11
	private static final Long CRTR_11_TZ_TIER_1 = 1L;

	// Tier of the rail TZ slot R006023.1 used for cross-track WI 11
	private static final Long CRTR_11_TZ_TIER_2 = 1L;

	public void testAdvancedNamingSideDependent() throws Exception {
		// Only side splitting is on, so loads and discharges from the same side share a queue.
		setTransferQueueSplitSideDependent(true);
		setTransferQueueSplitMoveKindDependent(false);
		setTransferQueueSplitTrainVisitDependent(false);

		String loadStraddleWqName = "RAIL_TRANSFER_STRADDLE";
		String loadEmptyWqName = "RAIL_TRANSFER_EMPTY";
		// The TBDU load lands in the same queue as the straddle load in every naming mode these
		// tests cover.
		String loadTbduWqName = "RAIL_TRANSFER_STRADDLE";
		String dschStraddleWqName = "RAIL_TRANSFER_STRADDLE";
		String dschEmptyWqName = "RAIL_TRANSFER_EMPTY";

		runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(
				"TEST040404", "R001001.1", loadStraddleWqName,
				"TEST040405", "E011001.1", loadEmptyWqName,
				"TEST_TBD1", "R001002.1", loadTbduWqName,
				"TEST050505", "R001005.1", dschStraddleWqName,
				"TEST050509", "E011001.1", dschEmptyWqName);
	}

	public void testAdvancedNamingMoveKindDependent() throws Exception {
		setTransferQueueSplitSideDependent(false);
		setTransferQueueSplitMoveKindDependent(true);
		setTransferQueueSplitTrainVisitDependent(false);

		String loadStraddleWqName = "RAIL_TRANSFER_LOAD";
		String loadEmptyWqName = "RAIL_TRANSFER_LOAD";
		String loadTbduWqName = "RAIL_TRANSFER_LOAD";
		String dschStraddleWqName = "RAIL_TRANSFER_DSCH";
		String dschEmptyWqName = "RAIL_TRANSFER_DSCH";

		runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(
				"TEST040404", "R001001.1", loadStraddleWqName,
				"TEST040405", "E011001.1", loadEmptyWqName,
				"TEST_TBD1", "R001002.1", loadTbduWqName,
				"TEST050505", "R001005.1", dschStraddleWqName,
				"TEST050509", "E011001.1", dschEmptyWqName);
	}

	public void testAdvancedNamingTrainVisitDependent() throws Exception {
		setTransferQueueSplitSideDependent(false);
		setTransferQueueSplitMoveKindDependent(false);
		setTransferQueueSplitTrainVisitDependent(true);

		// Only with train-visit splitting does the prefix shorten to "RAIL_TRANS", and loads and
		// discharges split by visit, TVA or TVB.
		String loadStraddleWqName = "RAIL_TRANS_TVA";
		String loadEmptyWqName = "RAIL_TRANS_TVA";
		String loadTbduWqName = "RAIL_TRANS_TVA";
		String dschStraddleWqName = "RAIL_TRANS_TVB";
		String dschEmptyWqName = "RAIL_TRANS_TVB";

		runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(
				"TEST040404", "R001001.1", loadStraddleWqName,
				"TEST040405", "E011001.1", loadEmptyWqName,
				"TEST_TBD1", "R001002.1", loadTbduWqName,
				"TEST050505", "R001005.1", dschStraddleWqName,
				"TEST050509", "E011001.1", dschEmptyWqName);
	}

	public void testAdvancedNamingAllDependent() throws Exception {
		setTransferQueueSplitSideDependent(true);
		setTransferQueueSplitMoveKindDependent(true);
		setTransferQueueSplitTrainVisitDependent(true);

		// With all three flags on, the name joins train visit, move kind and side in that order,
		// e.g. TVA + LOAD + STRADDLE gives "RAIL_TRANS_TVA_LOAD_STRADDLE".
		String loadStraddleWqName = "RAIL_TRANS_TVA_LOAD_STRADDLE";
		String loadEmptyWqName = "RAIL_TRANS_TVA_LOAD_EMPTY";
		String loadTbduWqName = "RAIL_TRANS_TVA_LOAD_STRADDLE";
		String dschStraddleWqName = "RAIL_TRANS_TVB_DSCH_STRADDLE";
		String dschEmptyWqName = "RAIL_TRANS_TVB_DSCH_EMPTY";

		runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(
				"TEST040404", "R001001.1", loadStraddleWqName,
				"TEST040405", "E011001.1", loadEmptyWqName,
				"TEST_TBD1", "R001002.1", loadTbduWqName,
				"TEST050505", "R001005.1", dschStraddleWqName,
				"TEST050509", "E011001.1", dschEmptyWqName);
	}

	/**
	 * A cross-track yard move is split into two legs through a rail TZ on each side, and each leg
	 * is checked to land in its expected transfer queue.
	 */
	public void testPickRailTransferQueueNameForCrossTrack() throws Exception {
		startHibernateAtYard1111();

		// Enable all yard work queues
		setWqActivationForAllWqs(true, WqTypeEnum.YARD);

		// Individual YardMove WIs to cross the tracks from opposite sides
		WorkInstruction heapToStraddleBlockWi = _data.getWorkInstruction("TEST060101");
		assertNotNull(heapToStraddleBlockWi);
		logWiWithWqName("* * * * * Heap to straddle block WI - ", heapToStraddleBlockWi);

		WorkInstruction straddleBlockToHeapWi = _data.getWorkInstruction("TEST060201");
		HibernateApi.getInstance().flush();
		assertNotNull(straddleBlockToHeapWi);
		logWiWithWqName("* * * * * Straddle block to heap WI - ", straddleBlockToHeapWi);
		endHibernate();

		// Split the yard move WI at rail TZ-E011001.1
		WorkInstruction transferWi1 = createRailTransferWiAndAssertItsWqName(heapToStraddleBlockWi, true, "E011001.1",
																			 CRTR_11_TZ_TIER_1, "RAIL_TRANSFER_EMPTY", "* * * * * Heap to rail TZ WI - ");

		// Move yard move WI to rail TZ-E011001.1
		startHibernateAtYard1111();
		// The WI was returned from an earlier session, so it is refreshed to reload its state in
		// this one.
		HibernateApi.getInstance().refresh(transferWi1);
		// The WI is put into CARRY_UNDERWAY and flushed before PUT_COMPLETE is recorded, so the
		// put follows a carry that is already written.
		transferWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		HibernateApi.getInstance().flush();
		getControlManager().recordWiYardMove(transferWi1, WiMoveStageEnum.PUT_COMPLETE, null);
		endHibernate();

		// Split the yard move WI from rail TZ-R006023.1
		createRailTransferWiAndAssertItsWqName(heapToStraddleBlockWi, false, "R006023.1",
											   CRTR_11_TZ_TIER_2, "RAIL_TRANSFER_STRADDLE", "* * * * * Rail TZ to straddle block WI - ");

		// Split the yard move WI at rail TZ-R006023.1
		WorkInstruction transferWi3 = createRailTransferWiAndAssertItsWqName(straddleBlockToHeapWi, true, "R006023.1",
																			 CRTR_11_TZ_TIER_2, "RAIL_TRANSFER_STRADDLE", "* * * * * Straddle block to rail TZ WI - ");

		// Move yard move WI to rail TZ-R006023.1
		startHibernateAtYard1111();
		HibernateApi.getInstance().refresh(transferWi3);
		transferWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		HibernateApi.getInstance().flush();
		getControlManager().recordWiYardMove(transferWi3, WiMoveStageEnum.PUT_COMPLETE, null);
		endHibernate();

		// Split the yard move WI from rail TZ-E011001.1
		createRailTransferWiAndAssertItsWqName(straddleBlockToHeapWi, false, "E011001.1",
											   CRTR_11_TZ_TIER_1, "RAIL_TRANSFER_EMPTY", "* * * * * Rail TZ to heap WI - ");
	}

	public void testRecordServiceEventForFailToDeck() throws Exception {
		startHibernateAtYard1111();

		// Fetch an RDSC WI and create a TBDU rail load WI
		WorkInstruction rdscWi1 = _data.getWorkInstruction("TEST050505");
		// A TBDU rail load WI is created so both an RDSC and a TBDU WI are covered.
		WorkInstruction tbdWi1 = createTbduRlodWi("2200", "RCRA1", "1B1", null);

		listRailTzDeckingCandidateWis();

		// No Fail to Deck service events exist for these WIs yet; record them with the basic service event recorder.
		LOGGER.info("1. Proving recordServiceEventForFailToDeck() sets Fail to Deck for " + rdscWi1.describeWi());
		// Each WI is checked to have no Fail to Deck event before the call, so the event found
		// afterwards must come from the call.
		assertFtdServiceEventDoesNotExistForWi(rdscWi1);
		// The strategy method is called by name through Groovy's InvokerHelper, so renaming or
		// changing its parameters breaks this test only at run time, not at compile time.
		InvokerHelper.invokeMethod(getDefaultRailMovePredispatcherSolveStrategy(),
					 "recordServiceEventForFailToDeck", new Object[] {rdscWi1, new BasicInventoryServiceEventRecorder()});
		assertFtdServiceEventExistsForWi(rdscWi1);

		LOGGER.info("2. Proving recordServiceEventForFailToDeck() sets Fail to Deck for " + tbdWi1.describeWi());
		assertFtdServiceEventDoesNotExistForWi(tbdWi1);
		InvokerHelper.invokeMethod(getDefaultRailMovePredispatcherSolveStrategy(),
					 "recordServiceEventForFailToDeck", new Object[] {tbdWi1, new BasicInventoryServiceEventRecorder()});
		assertFtdServiceEventExistsForWi(tbdWi1);

		endHibernate();
	}

	/**
	 * Ensure transfer queue is inactive when solver first creates it
	 *
	 * @throws Exception
	 */
	public void testRailTransferQueueInactiveUponCreation() throws Exception {
		startHibernateAtYard1111();

		activateWq("LQ1");

		// delete the rail transfer queue if it already exists
		WorkQueue railTransferWq = WorkQueue.findWorkQueue(WorkQueue.getRailTransferWqName());
		if (railTransferWq != null) {
			// The permanent flag is cleared and saved before the delete.
			railTransferWq.setPermanent(Boolean.FALSE);
			HibernateApi.getInstance().save(railTransferWq);
			LOGGER.info("Deleting " + (railTransferWq.getActive() ? "active " : "inactive ") + railTransferWq);
			HibernateApi.getInstance().delete(railTransferWq);
		}
		// The session is ended and restarted so the solver runs without the deleted queue and has
		// to create it itself.
		endHibernate();
		startHibernateAtYard1111();

		// run solver to split the rlod work instruction
		runSolver();

		// assert that rlod move split
		WorkInstruction rlodWi11 = _data.getWorkInstruction("TEST040404");
		HibernateApi.getInstance().refresh(rlodWi11);
		assertWiIsSplitAtRailTz(rlodWi11);

		// make sure the queue was created and is inactive
		endHibernate();
		startHibernateAtYard1111();
		railTransferWq = WorkQueue.findWorkQueue(WorkQueue.getRailTransferWqName());
		assertNotNull("rail transfer queue " + WorkQueue.getRailTransferWqName(), railTransferWq);
		// Boolean.TRUE.equals counts a null active flag as inactive.
		assertEquals("rail transfer queue is active", false, Boolean.TRUE.equals(railTransferWq.getActive()));
		LOGGER.info(railTransferWq + " is inactive, as expected");
		endHibernate();
	}

	public void testRepresentativeTzsOnSeparateTrackSides() throws Exception {
		startHibernateAtYard1111();
		List<AbstractBin> repTzs = getDefaultRailMovePredispatcherSolveStrategy()
				.getRepresentativeTzsOnSeparateTrackSides(_data.getTrackPlanGkey());
		// Exactly one representative TZ is expected for each track side, RDKTZ1 and ETZ1.
		assertEquals("size of returned representative rail TZ list", 2, repTzs.size());
		LOGGER.info("list of representative TZs: " + Arrays.toString(repTzs.toArray()));
		assertTrue("list of representative TZs contains RDKTZ1", repTzs.contains(_data.getTransferZone("RDKTZ1")));
		assertTrue("list of representative TZs contains ETZ1", repTzs.contains(_data.getTransferZone("ETZ1")));
		endHibernate();
	}

	/**
	 * Tests whether the given move is eligible for breaking down at rail TZ to support rail TZ decking.
	 *
	 * @throws Exception
	 */
	public void testCrossTrackWiEligibilityForRailTzDecking() throws Exception {
		startHibernateAtYard1111();
		WorkInstruction crtrWi11 = _data.getWorkInstruction("TEST060101");
		assertNotNull(crtrWi11);
		// The WI starts as heap EH1 to rail transfer slot RT0093.1, which the eligible cases below
		// rely on.
		assertWiFromAndToPos(crtrWi11, "Y-YRD1111-EH1", "Y-YRD1111-RT0093.1");

		LOGGER.info("");
		LOGGER.info("1. Test various move kind/move stage/suspend states of the yard move");
		LOGGER.info("");

		LOGGER.info("Cross-track yard move IS eligible for splitting");
		assertWiIsEligibleForRailTzDecking(crtrWi11);

		// The original destination is kept so later cases can restore it (the origin cases).
		LocPosition originalToPos = crtrWi11.getWiToPosition();

		LOGGER.info("");
		LOGGER.info("Cross-track yard move is NOT eligible for splitting if move stage is past PLANNED");
		getControlManager().advanceWiMoveStage(crtrWi11, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Cross-track yard move is NOT eligible for splitting if BYPASSED");
		// Each case undoes the previous change, here the move stage, so only one condition at a
		// time makes the WI ineligible.
		crtrWi11.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		crtrWi11.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		// (also tests move kind)
		LOGGER.info("");
		LOGGER.info("(Unrealistic) cross-track yard move with a move kind different from YardMove is NOT eligible for splitting");
		// The bypass from the previous case is cleared so only the move kind differs.
		crtrWi11.updateWiSuspendState(WiSuspendStateEnum.NONE);
		crtrWi11.updateWiMoveKind(WiMoveKindEnum.Other);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Yard move from a block not connected to any others via YPM is NOT eligible for splitting");
		assertWiIsNotEligibleForRailTzDecking(_data.getWorkInstruction("TEST060301"));

		LOGGER.info("");
		LOGGER.info("2. Test various destinations of the yard move");
		LOGGER.info("");

		LOGGER.info("Cross-track yard move IS eligible for splitting");
		// The move kind is restored so the destination cases start from an eligible WI.
		crtrWi11.updateWiMoveKind(WiMoveKindEnum.YardMove);
		assertWiIsEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Yard move on same side of the track is NOT eligible for splitting");
		// EH2 is on the same track side as the origin EH1, so the move needs no crossing.
		LocPosition heapPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "EH2", null,
															 crtrWi11.getWiUfv().getBasicLength(), true);
		crtrWi11.updateWiPosition(heapPos);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Cross-track yard move to a rail TZ on opposite side IS eligible for splitting");
		LocPosition tzSlot2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardStackBin("R006023.1"),
															 null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_2);
		crtrWi11.updateWiPosition(tzSlot2);
		assertWiIsEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Cross-track yard move to a rail TZ on same side (result of the rail TZ splitter) is NOT eligible for splitting");
		// E011001.1 is the TZ slot on the origin side, where the splitter puts the first leg.
		LocPosition tzSlot1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardStackBin("E011001.1"), null,
															 crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_1);
		crtrWi11.updateWiPosition(tzSlot1);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Yard move to a logical block is NOT eligible for splitting");
		crtrWi11.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("3. Test various origins of the yard move");
		LOGGER.info("");

		LOGGER.info("Cross-track yard move IS eligible for splitting");
		// The destination is restored before the origin is changed, so each origin case starts
		// from an eligible WI.
		crtrWi11.updateWiPosition(originalToPos);
		assertWiIsEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Cross-track yard move from a rail TZ on origin side (result of the rail TZ splitter) IS eligible for splitting");
		UnitFacilityVisit ufv = crtrWi11.getWiUfv();
		tzSlot1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardStackBin("E011001.1"), null,
														 crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_1);
		// correctPosition moves the unit itself, so this changes the origin of the move;
		// updateWiPosition changes only the destination.
		ufv.correctPosition(tzSlot1, true);
		assertWiIsEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Cross-track yard move from a rail TZ on origin side to rail TZ on destination side is NOT eligible for splitting");
		tzSlot2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardStackBin("R006023.1"),
												 null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_2);
		crtrWi11.updateWiPosition(tzSlot2);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Yard move from a rail TZ on destination side (result of the rail TZ splitter) is NOT eligible for splitting");
		// The destination is restored to RT0093.1 so that only the origin at R006023.1 differs.
		crtrWi11.updateWiPosition(originalToPos);
		tzSlot2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardStackBin("R006023.1"),
												 null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_2);
		ufv.correctPosition(tzSlot2, true);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Yard move from a logical block is NOT eligible for splitting");
		// After this point the unit is left in a logical block; later tests must not expect its
		// original position.
		ufv.correctPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.COMM), true);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		endHibernate();
	}

}
