package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.RailField;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.RailTrack;
import org.apache.log4j.Logger;

/**
 * Tests which rail load work instructions may be split at a rail transfer zone (TZ), and how many
 * per work queue are offered for that split at once.
 */
public class RailMovePredispatcherSaTestSuite extends BaseControlTestCase {


	private RgcSchedulerTestData _data;
    private static final Logger LOGGER = Logger.getLogger(RailMovePredispatcherSaTestSuite.class);

	public void testRlodWiEligibilityForRailTzDecking() throws Exception {

		// Initialize data
		startHibernateAtYard1111();

		// Given a rail load plan
		WorkInstruction rlodWi11 = _data.getWorkInstruction("TEST040404");
		assertNotNull(rlodWi11);
		assertWiFromAndToPos(rlodWi11, "Y-YRD1111-RT0011.1", "R-RCRA1-1B1");

		// ========================================================================
		LOGGER.info("");
		LOGGER.info("1. Test various move kind/move stage/suspend states of the rail load plan");
		// ========================================================================

		LOGGER.info("");
		LOGGER.info("Rail load plan from a yard stack to a rail car IS eligible for splitting");
		assertWiIsEligibleForRailTzDecking(rlodWi11);

		LocPosition originalToPos = rlodWi11.getWiToPosition();

		LOGGER.info("");
		LOGGER.info("Rail load plan is NOT eligible for splitting if move stage is past PLANNED");
		getControlManager().advanceWiMoveStage(rlodWi11, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan is NOT eligible for splitting if BYPASSED");
		// Each case first undoes the previous case's change, so only one condition differs from
		// the eligible baseline at a time.
		rlodWi11.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		rlodWi11.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan is NOT eligible for splitting unless its POW dispatch mode is RAILPREDECK");
		rlodWi11.updateWiSuspendState(WiSuspendStateEnum.NONE);
		PointOfWork pow = rlodWi11.getWiWorkQueue().getWqPowViaWorkShift();
		assertNotNull(pow);
		assertEquals(PowDispatchModeEnum.RAILPREDECK, pow.getPointofworkDispatchModeEnum());
		pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.MANUAL);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan is NOT eligible for splitting unless it's tied to a POW");
		pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.RAILPREDECK);
		WorkQueue wq = rlodWi11.getWiWorkQueue();
		WorkShift ws = wq.getWqFirstRelatedShift();
		assertNotNull(ws);
		// Both the shift reference and its key are cleared; they are restored together below so
		// the queue is tied to the point of work again.
		wq.updateWqFirstRelatedShift(null);
		wq.updateWqFirstRelatedShiftPkey(null);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("(Unrealistic) plan from a yard stack to a rail car with a move kind different from RailLoad is NOT eligible for splitting");
		wq.updateWqFirstRelatedShift(ws);
		wq.updateWqFirstRelatedShiftPkey(ws.getWorkshiftPkey());
		rlodWi11.updateWiMoveKind(WiMoveKindEnum.Other);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan preceded by a yard shift is NOT eligible for splitting");
		// Re-reads the instruction by primary key, then restores the RailLoad move kind changed in
		// the previous case, so the yard shift is the only reason for rejection.
		rlodWi11 = WorkInstruction.hydrate(rlodWi11.getPrimaryKey());
		rlodWi11.updateWiMoveKind(WiMoveKindEnum.RailLoad);
		// Keeps the yard shift so that section 2 can delete it; while it exists the rail load is
		// preceded by another move and must be rejected.
		WorkInstruction yardShiftWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(
				rlodWi11, rlodWi11.getWiWorkQueue(), rlodWi11.getWiFromPosition(), true);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		endHibernate();
		startHibernateAtYard1111();

		// ========================================================================
		LOGGER.info("");
		LOGGER.info("2. Test various destinations of the rail load plan");
		// ========================================================================

		LOGGER.info("");
		LOGGER.info("Rail load plan from a yard stack to a rail car IS eligible for splitting");
		// Removing the yard shift and re-reading the instruction in the new session restores the
		// eligible baseline.
		HibernateApi.getInstance().delete(yardShiftWi);
		rlodWi11 = WorkInstruction.hydrate(rlodWi11.getPrimaryKey());
		assertWiIsEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a rail TZ (result of the rail TZ splitter) is NOT eligible for splitting");
		// Slot R001001.1 serves here as a rail TZ slot, at the unit's own basic length and tier 1.
		LocPosition tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
				getYardStackBin("R001001.1"), null, rlodWi11.getWiUfv().getBasicLength(), Long.valueOf(1));
		rlodWi11.updateWiPosition(tzSlot);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to an unspotted rail car is NOT eligible for splitting");
		RailcarVisit rcvUnspotted = _data.getRailcarVisit("RCRA5");
		LocPosition unspottedPos = LocPosition.createRailcarPosition(rcvUnspotted, "1B1", null);
		rlodWi11.updateWiPosition(unspottedPos);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a rail car unspotted on a different track plan is NOT eligible for splitting");
		RailcarVisit rcvUnspottedOnDiffTrackPlan = _data.getRailcarVisit("RCRF5");
		rcvUnspottedOnDiffTrackPlan.setFieldValue(RailField.RCARV_ID, "RCRF5");
		LocPosition diffTrackPlanUnspottedPos = LocPosition.createRailcarPosition(rcvUnspottedOnDiffTrackPlan, "1B1", null);
		rlodWi11.updateWiPosition(diffTrackPlanUnspottedPos);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a rail car spotted on a different track plan is NOT eligible for splitting");
		RailcarVisit rcvSpottedOnDiffTrackPlan = _data.getRailcarVisit("RCRF1");
		LocPosition diffTrackPlanSpottedPos = LocPosition.createRailcarPosition(rcvSpottedOnDiffTrackPlan, "1B1", null);
		rlodWi11.updateWiPosition(diffTrackPlanSpottedPos);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a rail car on rail track with no track plan is NOT eligible for splitting");
		LocPosition railTrackPos = rcvSpottedOnDiffTrackPlan.getRcarvPosition();
		assertNotNull(railTrackPos);
		AbstractBin railTrackBin = railTrackPos.getPosBin();
		assertNotNull(railTrackBin);
		// Reads the same bin as a RailTrack entity so its parent bin, and with it the track plan,
		// can be removed.
		RailTrack railTrack = (RailTrack)HibernateApi.getInstance().get(RailTrack.class, railTrackBin.getPrimaryKey());
		assertNotNull(railTrack);
		// Saved so the parent can be put back on the track after this case.
		AbstractBin savedRailTrackParent = railTrack.getAbnParentBin();
		assertNotNull(savedRailTrackParent);
		railTrack.setParentBin(null);
		HibernateApi.getInstance().save(railTrack);
		// Flushed so the eligibility check reads the track without its parent.
		HibernateApi.getInstance().flush();
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);
		railTrack.setParentBin(savedRailTrackParent);

		endHibernate();

		LOGGER.info("");
		LOGGER.info("Rail load plan to a rail car with unknown position is NOT eligible for splitting");
		startHibernateAtYard1111();
		// Reloads the railcar visit in the new session before its position bin is cleared.
		HibernateApi.getInstance().refresh(rcvSpottedOnDiffTrackPlan);
		rcvSpottedOnDiffTrackPlan.getRcarvPosition().setPosBin(null);
		HibernateApi.getInstance().save(rcvSpottedOnDiffTrackPlan);
		HibernateApi.getInstance().flush();
		rlodWi11 = WorkInstruction.hydrate(rlodWi11.getPrimaryKey());
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a missing rail car (removed after making the plan) is NOT eligible for splitting");
		// The instruction still points at the deleted railcar visit.
		HibernateApi.getInstance().delete(rcvSpottedOnDiffTrackPlan);
		HibernateApi.getInstance().flush();
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a train is NOT eligible for splitting");
		RailcarVisit rcvSpotted = _data.getRailcarVisit("RCRA1");
		LocPosition trainPos = LocPosition.createTrainPosition(rcvSpotted.getOutboundCv(), null, null, null);
		rlodWi11.updateWiPosition(trainPos);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("(Unrealistic) rail load plan to a logical block is NOT eligible for splitting");
		rlodWi11.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		endHibernate();

		// ========================================================================
		LOGGER.info("");
		LOGGER.info("3. Test various origins of the rail load plan");
		// ========================================================================

		LOGGER.info("");
		LOGGER.info("Rail load plan from a yard stack to a rail car IS eligible for splitting");
		startHibernateAtYard1111();
		rlodWi11 = WorkInstruction.hydrate(rlodWi11.getPrimaryKey());
		// Restores the destination captured at the start, so only the origin varies in section 3.
		rlodWi11.updateWiPosition(originalToPos);
		assertWiIsEligibleForRailTzDecking(rlodWi11);
		UnitFacilityVisit ufv = rlodWi11.getWiUfv();

		LOGGER.info("");
		LOGGER.info("Rail load plan from a rail TZ (result of the rail TZ splitter) is NOT eligible for splitting");
		tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
				getYardStackBin("R001001.1"), null, rlodWi11.getWiUfv().getBasicLength(), Long.valueOf(1));
		// Moves the unit itself; the origin cases below change where the unit is, not the
		// instruction's destination.
		ufv.correctPosition(tzSlot, true);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan from a heap IS eligible for splitting");
		LocPosition heapPos = LocPosition.resolvePosition(
				ContextHelper.getThreadFacility(), LocTypeEnum.YARD,
				ContextHelper.getThreadYard().getYrdId(), "ZHEAP", null, EquipBasicLengthEnum.BASIC20);
		ufv.correctPosition(heapPos, true);
		assertWiIsEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan from a logical block is NOT eligible for splitting");
		ufv.correctPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.COMM), true);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		endHibernate();
	}

	public void testMaxRlodWisToRailTzDeck() throws Exception {

		// ========================================================================
		LOGGER.info("");
		LOGGER.info("0. No moves eligible for TZ-decking with no active WQs");
		// ========================================================================

        LOGGER.info("");
		startHibernateAtYard1111();
		// Nothing is a candidate until a work queue is activated.
		assertCountOfRailTzDeckingCandidateWis(0);

		// ========================================================================
        LOGGER.info("");
        LOGGER.info("1. Vary the value of MaxLoadMovesPerWqToSplitAtRailTz, 1 load WQ active");
        // ========================================================================

        LOGGER.info("");
		activateWq("LQ1");
		overrideMaxLoadMovesPerWqToSplitAtRailTz(3);
		assertCountOfRailTzDeckingCandidateWis(3);

		// WQ has 3 eligible moves, set maxMoves = 2
		LOGGER.info("");
		overrideMaxLoadMovesPerWqToSplitAtRailTz(2);
		// With a cap of 2, the first two loads in LQ1 are chosen and TEST040406 is left out.
		assertCountOfRailTzDeckingCandidateWis(2);
		WorkInstruction rlod11 = _data.getWorkInstruction("TEST040404");
		WorkInstruction rlod12 = _data.getWorkInstruction("TEST040405");
		assertWiIsInRailTzDeckingCandidateList(rlod11);
		assertWiIsInRailTzDeckingCandidateList(rlod12);
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040406");

		// ========================================================================
        LOGGER.info("");
        LOGGER.info("MaxLoadMovesPerWqToSplitAtRailTz set to 2, 2 load WQs active");
        // ========================================================================

		activateWq("LQ2");
		// The cap applies per queue: 2 loads from each of the 2 active queues gives 4.
		assertCountOfRailTzDeckingCandidateWis(4);
		assertWiIsInRailTzDeckingCandidateList(rlod11);
		assertWiIsInRailTzDeckingCandidateList(rlod12);
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040406");

		WorkInstruction rlod21 = _data.getWorkInstruction("TEST040504");
		WorkInstruction rlod22 = _data.getWorkInstruction("TEST040505");
		assertWiIsInRailTzDeckingCandidateList(rlod21);
		assertWiIsInRailTzDeckingCandidateList(rlod22);
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040506");

		// No moves eligible for TZ-decking with MaxLoadMovesPerWqToSplitAtRailTz set to <= 0
		LOGGER.info("");
		overrideMaxLoadMovesPerWqToSplitAtRailTz(0);
		// A cap of zero or less offers no loads at all.
		assertCountOfRailTzDeckingCandidateWis(0);

		LOGGER.info("");
		overrideMaxLoadMovesPerWqToSplitAtRailTz(-1);
		assertCountOfRailTzDeckingCandidateWis(0);
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040404");
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040504");

		// One move eligible for TZ-decking from each WQ
		LOGGER.info("");
		overrideMaxLoadMovesPerWqToSplitAtRailTz(1);
		// A cap of 1 gives the first load from each queue: TEST040404 and TEST040504.
		assertCountOfRailTzDeckingCandidateWis(2);

		assertWiIsInRailTzDeckingCandidateList(rlod11);
		assertWiIsInRailTzDeckingCandidateList(rlod21);

		assertUnitIsNotInRailTzDeckingCandidateList("TEST040405");
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040505");
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040406");
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040506");

		// ========================================================================
		LOGGER.info("");
		LOGGER.info("Ensure rail loads in yard WQs are not double-counted as cross-track moves");
		// ========================================================================

		LOGGER.info("");
		overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(10);
		overrideMaxLoadMovesPerWqToSplitAtRailTz(10);
		activateWq("CTQ1");
		// 13 is the total over LQ1, LQ2 and CTQ1 with both caps at 10.
		assertCountOfRailTzDeckingCandidateWis(13);

		// Moving a rail load into the cross-track WQ must not change the candidate count
		WorkInstruction rlod23 = _data.getWorkInstruction("TEST040506");
		assertWiIsInRailTzDeckingCandidateList(rlod23);
		// Placing a rail load in the cross-track queue leaves the count at 13, so it is counted
		// once, not again as a cross-track move.
		rlod23.updateWiWorkQueue(_data.getWorkQueues().get("CTQ1"));
		assertCountOfRailTzDeckingCandidateWis(13);
		assertWiIsInRailTzDeckingCandidateList(rlod23);

		// Put the rail load back into its original WQ
		rlod23.updateWiWorkQueue(rlod22.getWiWorkQueue());

        // Reset for following group of tests
		overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(0);
        overrideMaxLoadMovesPerWqToSplitAtRailTz(1);

        // ========================================================================
        LOGGER.info("");
        LOGGER.info("2. Show that rail load moves split at rail TZ are taken into account, requiring their completion before new candidates for splitting are considered");
        // ========================================================================

        // Split the first rail load in LQ1
        LOGGER.info("");
        LOGGER.info("TEST040404 gets split at rail TZ");
        // Splits TEST040404 into tier 1 of TZ slot R001001.1.
        splitWiUsingProblemSolver(rlod11, "R001001.1", 1L);

        LOGGER.info("");
		LOGGER.info("Only 1 more split is possible, in WQ LQ2");
        // The split load still counts against LQ1's cap of 1, so only LQ2 can offer a load.
        assertCountOfRailTzDeckingCandidateWis(1);

        // Split the first rail load in LQ2, no new moves before a split move is complete
        LOGGER.info("");
        LOGGER.info("TEST040504 gets split at rail TZ");
        splitWiUsingProblemSolver(rlod21, "R001001.1", 1L);
        LOGGER.info("");
        LOGGER.info("No new TZ-decking required until one currently split rail load completes");
        // Both queues now hold a split load that is not complete, so each is at its cap of 1.
        assertCountOfRailTzDeckingCandidateWis(0);

        // Complete rlod11, expect 1 more from LQ1
        LOGGER.info("");
        LOGGER.info("Completing one TZ-decked move (" + rlod11.describeWi() + ") allows TZ-decking of one more move");
        // A load at PUT_COMPLETE no longer counts against the cap, which frees LQ1 for its next
        // load.
        _data.getWorkInstruction("TEST040404").updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
        assertCountOfRailTzDeckingCandidateWis(1);
        assertUnitIsNotInRailTzDeckingCandidateList("TEST040404");
		HibernateApi.getInstance().refresh(rlod12); // reload state changed by the completion
        assertWiIsInRailTzDeckingCandidateList(rlod12);
        assertUnitIsNotInRailTzDeckingCandidateList("TEST040406");
        assertUnitIsNotInRailTzDeckingCandidateList("TEST040504");

		// Split rlod12, no new moves before it's complete
		LOGGER.info("");
		LOGGER.info("TEST040405 gets split at rail TZ");
		// Uses a slot other than R001001.1, which the TEST040504 split still targets.
		splitWiUsingProblemSolver(rlod12, "R006005.1", 1L);
		LOGGER.info("");
		LOGGER.info("No new TZ-decking required until one currently split rail load completes");
		assertCountOfRailTzDeckingCandidateWis(0);

        // Complete rlod12, expect 1 more from LQ1
        LOGGER.info("");
        LOGGER.info("Completing one TZ-decked move (" + rlod12.describeWi() + ") allows TZ-decking of one more move");
        _data.getWorkInstruction("TEST040405").updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
        // LQ2 stays at its cap because the TEST040504 split is not complete; the one candidate is
        // LQ1's next load, TEST040406.
        assertCountOfRailTzDeckingCandidateWis(1);
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040404");
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040405");
        assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction("TEST040406"));

		endHibernate();

		// Delete rlod21
		startHibernateAtYard1111();
        LOGGER.info("");
        LOGGER.info("Reverting a TZ-decked move (" + rlod21.describeWi() + ") also allows TZ-decking of one more move");
		// Deleting the split instruction for TEST040504 frees LQ2's cap as well, so 2 = TEST040406
		// from LQ1 plus TEST040505 from LQ2.
		HibernateApi.getInstance().delete(_data.getWorkInstruction("TEST040504"));
        assertCountOfRailTzDeckingCandidateWis(2);
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040404");
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040405");
		assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction("TEST040406"));
		assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction("TEST040505"));
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040506");

		endHibernate();
	}

}
