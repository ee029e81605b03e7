package com.talbero.control.business.decking.rail.model;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.ArgoBizFacade;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerCompletionEvent;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerInvoker;
import com.talbero.control.business.rail.DefaultRailMovePredispatcherSolveContext;
import com.talbero.control.business.rail.IRailMovePredispatcherConfigurationProvider;
import com.talbero.control.business.rail.IRailMovePredispatcherSolveContext;
import com.talbero.control.business.rail.IRailMovePredispatcherSolveStrategy;
import com.talbero.control.business.rail.RailMovePredispatcherCompletionEvent;
import com.talbero.control.business.rail.RailMovePredispatcherTestInvoker;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.external.optimization.AbstractConfigurationProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.BasicInventoryServiceEventRecorder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.TbdUnit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.RailField;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.external.rail.BaseWorkInstructionApi;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests which rail load work instructions may be split at a rail transfer zone (TZ), and how many
 * per work queue are offered for that split at once.
 *
 * Drives the rail predispatcher against mocked transfer zone deckers, so the split outcome is
 * decided only by what each mock reports. Every step runs in its own Hibernate session, so the
 * solver's changes are committed before the next session reads them back.
 *
 * Tests for the rail move predispatcher.
 *
 * Tests for the rail move predispatcher solve strategy: transfer queue naming and activation,
 * splitting at rail TZs, representative TZs, eligibility for rail TZ decking and Fail to Deck
 * service events.
 *
 * Tests the rail move predispatcher for moves that were requested as cross-track moves but then split at a rail TZ.
 *
 * Test suite for rail move predispatcher SA runs.
 *
 * Test suite for the rail move predispatcher: assertions and helpers that check rail transfer-zone decking
 * eligibility, candidate lists and fail-to-deck service events.
 */
public class RailMovePredispatcherSaTestSuite extends BaseControlTestCase {


	/**
	 * Fixture data; work instructions are looked up from it by key, and its full map drives the
	 * per-run check loops.
	 * Variables for each test
	 */
	private RgcSchedulerTestData _data;
    /**
     * Set to DEBUG in the static initializer, so the debug confirmations written by the assertion
     * helpers reach the log along with the info step markers.
     */
    private static final Logger LOGGER = Logger.getLogger(RailMovePredispatcherSaTestSuite.class);

	/**
	 * The layout is loaded once into the static data; the moves are purged and loaded again for
	 * each test, with all TZs allowing rail and yard moves and all work queues inactive.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// _testEnvInitialized and _initializedGlobalData are static, so this branch, which imports
		// the layout, runs only for the first test that reaches setUp; every later test takes the
		// else branch and only makes the imported bin model active again.
		if (!_testEnvInitialized) {
			_testEnvInitialized = true;

			// The fixture is built from the two XML resources named by RGC_LAYOUT_DATA_XML and
			// RGC_MOVE_DATA_XML; only the layout part is loaded here, the move part is loaded
			// again for each test below.
			_initializedGlobalData = new RgcSchedulerTestData(RGC_LAYOUT_DATA_XML, RGC_MOVE_DATA_XML);
			_initializedGlobalData._avoidRailCarPlatformDuplication = true;

			// The layout load needs an open session; endHibernate right after commits it before
			// the per-test session below starts.
			startHibernateAtYard1111();
			_initializedGlobalData.initLayoutData();

			// Makes sure heap block ZHEAP exists; the origin cases of
			// testRlodWiEligibilityForRailTzDecking resolve ZHEAP as a heap position.
			NonStackBlock heapBlock = YardTestUtils.findOrCreateHeapBlock(HEAP_BLOCK);
			assertNotNull(heapBlock);
			// Stored in a static field during the first setUp only; runSolver and
			// runCustomSolver() pass it to rebuildLivePositionableCacheForYard in every later
			// test.
			_yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
			endHibernate();
		} else {
			startHibernateAtYard1111();
			// Later tests reuse the layout already imported and only reactivate its bin model in a
			// short session of their own.
			_initializedGlobalData.activateBinModelImportedFromSnx();
			endHibernate();
		}

		_data = _initializedGlobalData;
		startHibernateAtYard1111();
		// Runs for every test: purging and reloading the moves gives each test the same WIs,
		// whatever earlier tests split, completed, moved or deleted.
		ControlTestUtils.purgeMovesAndHistory();
		_data.initMoveData();
		// Baseline for every test: each TZ allows rail loads, rail discharges and yard moves;
		// tests that need fewer kinds narrow them with the same helper.
		setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch, WiMoveKindEnum.YardMove);
		// Every discharge, load and yard work queue starts inactive, so without an activated WQ
		// the candidate list is empty, as step 0 of testMaxRlodWisToRailTzDeck checks.
		setWqActivationForAllWqs(false, WqTypeEnum.DISCH, WqTypeEnum.LOAD, WqTypeEnum.YARD);
		endHibernate();
	}

	/**
	 * Walks one rail load, TEST040404, through changes of move stage, suspension, POW, move kind,
	 * destination and origin, asking isWiEligibleForRailTzDecking after each; every change is
	 * undone or overwritten before the next, so most cases differ from the eligible baseline in a
	 * single respect.
	 */
	public void testRlodWiEligibilityForRailTzDecking() throws Exception {

		// Initialize data
		startHibernateAtYard1111();

		// Given a rail load plan
		WorkInstruction rlodWi11 = _data.getWorkInstruction("TEST040404");
		assertNotNull(rlodWi11);
		// Baseline: from yard stack RT0011.1 to slot 1B1 of rail car RCRA1, which the first check
		// shows to be eligible.
		assertWiFromAndToPos(rlodWi11, "Y-YRD1111-RT0011.1", "R-RCRA1-1B1");

		// ========================================================================
		LOGGER.info("");
		LOGGER.info("1. Test various move kind/move stage/suspend states of the rail load plan");
		// ========================================================================

		LOGGER.info("");
		LOGGER.info("Rail load plan from a yard stack to a rail car IS eligible for splitting");
		assertWiIsEligibleForRailTzDecking(rlodWi11);

		// Kept so section 3 can put the WI back on its RCRA1 destination after section 2 has
		// pointed it at trains, TZs and missing cars.
		LocPosition originalToPos = rlodWi11.getWiToPosition();

		LOGGER.info("");
		LOGGER.info("Rail load plan is NOT eligible for splitting if move stage is past PLANNED");
		// The stage goes from PLANNED to CARRY_READY; the next case puts it back to PLANNED before
		// testing the suspend state, so only one condition is off at a time.
		getControlManager().advanceWiMoveStage(rlodWi11, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan is NOT eligible for splitting if BYPASSED");
		rlodWi11.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		// Stage is PLANNED again; only the BYPASS suspend state makes this case ineligible.
		rlodWi11.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan is NOT eligible for splitting unless its POW dispatch mode is RAILPREDECK");
		rlodWi11.updateWiSuspendState(WiSuspendStateEnum.NONE);
		// The POW is reached through the WQ's work shift; the assertion proves the fixture starts
		// in RAILPREDECK, so switching to MANUAL is the only change in this case.
		PointOfWork pow = rlodWi11.getWiWorkQueue().getWqPowViaWorkShift();
		assertNotNull(pow);
		assertEquals(PowDispatchModeEnum.RAILPREDECK, pow.getPointofworkDispatchModeEnum());
		pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.MANUAL);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan is NOT eligible for splitting unless it's tied to a POW");
		pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.RAILPREDECK);
		WorkQueue wq = rlodWi11.getWiWorkQueue();
		// The shift is kept so the next case can reattach it; both the shift reference and its
		// pkey are cleared, which detaches the WQ from its POW.
		WorkShift ws = wq.getWqFirstRelatedShift();
		assertNotNull(ws);
		wq.updateWqFirstRelatedShift(null);
		wq.updateWqFirstRelatedShiftPkey(null);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("(Unrealistic) plan from a yard stack to a rail car with a move kind different from RailLoad is NOT eligible for splitting");
		// Shift link restored and the POW back in RAILPREDECK, so only the move kind Other differs
		// in this case.
		wq.updateWqFirstRelatedShift(ws);
		wq.updateWqFirstRelatedShiftPkey(ws.getWorkshiftPkey());
		rlodWi11.updateWiMoveKind(WiMoveKindEnum.Other);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan preceded by a yard shift is NOT eligible for splitting");
		// Rehydrated by primary key before its move kind is set back to RailLoad, so the yard
		// shift below is built on the current persisted WI.
		rlodWi11 = WorkInstruction.hydrate(rlodWi11.getPrimaryKey());
		rlodWi11.updateWiMoveKind(WiMoveKindEnum.RailLoad);
		// Builds a yard shift WI for the rail load from its current origin in its own WQ; with
		// that plan in front of it the rail load stops being eligible.
		WorkInstruction yardShiftWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(
				rlodWi11, rlodWi11.getWiWorkQueue(), rlodWi11.getWiFromPosition(), true);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		// Ending the session commits the yard shift plan; section 2 deletes it in the new session
		// to get back to the eligible baseline.
		endHibernate();
		startHibernateAtYard1111();

		// ========================================================================
		LOGGER.info("");
		LOGGER.info("2. Test various destinations of the rail load plan");
		// ========================================================================

		LOGGER.info("");
		LOGGER.info("Rail load plan from a yard stack to a rail car IS eligible for splitting");
		// Deleting the yard shift plan and rehydrating the rail load restores the eligible
		// baseline for the destination cases.
		HibernateApi.getInstance().delete(yardShiftWi);
		rlodWi11 = WorkInstruction.hydrate(rlodWi11.getPrimaryKey());
		assertWiIsEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a rail TZ (result of the rail TZ splitter) is NOT eligible for splitting");
		// Tier 1 of stack R001001.1, sized to the unit's basic length; R001001.1 is also the TZ
		// slot the decker mocks and direct splits use for TEST040404.
		LocPosition tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
				getYardStackBin("R001001.1"), null, rlodWi11.getWiUfv().getBasicLength(), Long.valueOf(1));
		rlodWi11.updateWiPosition(tzSlot);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to an unspotted rail car is NOT eligible for splitting");
		// RCRA5 is the fixture's unspotted rail car for loads (RCAR_UNSPOTTED_RLOD), so a plan to
		// its slot 1B1 has no spotted car behind it.
		RailcarVisit rcvUnspotted = _data.getRailcarVisit("RCRA5");
		LocPosition unspottedPos = LocPosition.createRailcarPosition(rcvUnspotted, "1B1", null);
		rlodWi11.updateWiPosition(unspottedPos);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a rail car unspotted on a different track plan is NOT eligible for splitting");
		// RCRF5 is the rail car unspotted on a different track plan
		// (RCAR_UNSPOTTED_ON_DIFF_TRACK_PLAN); its id is set on the visit before the position is
		// built from it.
		RailcarVisit rcvUnspottedOnDiffTrackPlan = _data.getRailcarVisit("RCRF5");
		rcvUnspottedOnDiffTrackPlan.setFieldValue(RailField.RCARV_ID, "RCRF5");
		LocPosition diffTrackPlanUnspottedPos = LocPosition.createRailcarPosition(rcvUnspottedOnDiffTrackPlan, "1B1", null);
		rlodWi11.updateWiPosition(diffTrackPlanUnspottedPos);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a rail car spotted on a different track plan is NOT eligible for splitting");
		// RCRF1 is spotted, but on a track plan other than _data.getTrackPlanGkey(), the plan
		// every eligibility check in this suite is made against.
		RailcarVisit rcvSpottedOnDiffTrackPlan = _data.getRailcarVisit("RCRF1");
		LocPosition diffTrackPlanSpottedPos = LocPosition.createRailcarPosition(rcvSpottedOnDiffTrackPlan, "1B1", null);
		rlodWi11.updateWiPosition(diffTrackPlanSpottedPos);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a rail car on rail track with no track plan is NOT eligible for splitting");
		// Detaches RCRF1's rail track from its parent bin so the track belongs to no track plan;
		// save and flush make the change visible to the eligibility query in the same session.
		LocPosition railTrackPos = rcvSpottedOnDiffTrackPlan.getRcarvPosition();
		assertNotNull(railTrackPos);
		AbstractBin railTrackBin = railTrackPos.getPosBin();
		assertNotNull(railTrackBin);
		RailTrack railTrack = (RailTrack)HibernateApi.getInstance().get(RailTrack.class, railTrackBin.getPrimaryKey());
		assertNotNull(railTrack);
		AbstractBin savedRailTrackParent = railTrack.getAbnParentBin();
		assertNotNull(savedRailTrackParent);
		railTrack.setParentBin(null);
		HibernateApi.getInstance().save(railTrack);
		HibernateApi.getInstance().flush();
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);
		// The parent bin is put back before the session ends, so the committed state keeps the
		// track under its track plan.
		railTrack.setParentBin(savedRailTrackParent);

		endHibernate();

		LOGGER.info("");
		LOGGER.info("Rail load plan to a rail car with unknown position is NOT eligible for splitting");
		startHibernateAtYard1111();
		// New session: the visit from the ended session is refreshed first, then its position bin
		// is cleared to make the rail car's position unknown.
		HibernateApi.getInstance().refresh(rcvSpottedOnDiffTrackPlan);
		rcvSpottedOnDiffTrackPlan.getRcarvPosition().setPosBin(null);
		HibernateApi.getInstance().save(rcvSpottedOnDiffTrackPlan);
		HibernateApi.getInstance().flush();
		// Rehydrated so the WI is read in this session against the changed rail car visit.
		rlodWi11 = WorkInstruction.hydrate(rlodWi11.getPrimaryKey());
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a missing rail car (removed after making the plan) is NOT eligible for splitting");
		// Deletes the rail car visit the WI still points to; the WI itself is left as it is.
		HibernateApi.getInstance().delete(rcvSpottedOnDiffTrackPlan);
		HibernateApi.getInstance().flush();
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan to a train is NOT eligible for splitting");
		RailcarVisit rcvSpotted = _data.getRailcarVisit("RCRA1");
		// A train position on RCRA1's outbound carrier visit with no further detail, in place of a
		// rail car slot.
		LocPosition trainPos = LocPosition.createTrainPosition(rcvSpotted.getOutboundCv(), null, null, null);
		rlodWi11.updateWiPosition(trainPos);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("(Unrealistic) rail load plan to a logical block is NOT eligible for splitting");
		// ControlUtils supplies the position of the logical block with purpose EQPC as the
		// destination.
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
		// Back to the captured RCRA1 destination, which this test never changed, so the WI is
		// eligible again before the origin cases begin.
		rlodWi11.updateWiPosition(originalToPos);
		assertWiIsEligibleForRailTzDecking(rlodWi11);
		// Origins are changed by moving the unit with correctPosition rather than by editing the
		// WI; the eligibility results below change with the unit's position.
		UnitFacilityVisit ufv = rlodWi11.getWiUfv();

		LOGGER.info("");
		LOGGER.info("Rail load plan from a rail TZ (result of the rail TZ splitter) is NOT eligible for splitting");
		tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
				getYardStackBin("R001001.1"), null, rlodWi11.getWiUfv().getBasicLength(), Long.valueOf(1));
		// Puts the unit in TZ slot R001001.1, the kind of origin a rail TZ split leaves behind for
		// the rail load.
		ufv.correctPosition(tzSlot, true);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan from a heap IS eligible for splitting");
		// Resolves heap ZHEAP, created in setUp, as a 20-foot yard position for the unit.
		LocPosition heapPos = LocPosition.resolvePosition(
				ContextHelper.getThreadFacility(), LocTypeEnum.YARD,
				ContextHelper.getThreadYard().getYrdId(), "ZHEAP", null, EquipBasicLengthEnum.BASIC20);
		ufv.correctPosition(heapPos, true);
		assertWiIsEligibleForRailTzDecking(rlodWi11);

		LOGGER.info("");
		LOGGER.info("Rail load plan from a logical block is NOT eligible for splitting");
		// A logical block with purpose COMM as origin, obtained the same way as the EQPC
		// destination earlier.
		ufv.correctPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.COMM), true);
		assertWiIsNotEligibleForRailTzDecking(rlodWi11);

		endHibernate();
	}

	/**
	 * Checks the per-WQ cap on rail load candidates and how splits already made count against it:
	 * a split WI keeps one place under its WQ's cap until it completes or is deleted.
	 */
	public void testMaxRlodWisToRailTzDeck() throws Exception {

		// ========================================================================
		LOGGER.info("");
		LOGGER.info("0. No moves eligible for TZ-decking with no active WQs");
		// ========================================================================

        LOGGER.info("");
		startHibernateAtYard1111();
		// Every WQ is inactive after setUp, so no WI can be a candidate yet.
		assertCountOfRailTzDeckingCandidateWis(0);

		// ========================================================================
        LOGGER.info("");
        LOGGER.info("1. Vary the value of MaxLoadMovesPerWqToSplitAtRailTz, 1 load WQ active");
        // ========================================================================

        LOGGER.info("");
		activateWq("LQ1");
		// The cap is read by listRailTzDeckingCandidateWis from the suite field, so no solver run
		// is needed to see its effect.
		overrideMaxLoadMovesPerWqToSplitAtRailTz(3);
		// With a cap of 3, all three eligible loads of LQ1 (TEST040404, TEST040405, TEST040406)
		// are listed.
		assertCountOfRailTzDeckingCandidateWis(3);

		// WQ has 3 eligible moves, set maxMoves = 2
		LOGGER.info("");
		overrideMaxLoadMovesPerWqToSplitAtRailTz(2);
		// Cap 2 on LQ1's three loads: TEST040404 and TEST040405 are listed and TEST040406 is left
		// out.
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
		// Cap 2 per WQ over two active WQs: 2 + 2 = 4, with the third load of each, TEST040406 and
		// TEST040506, left out.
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
		// A cap of 0 lists nothing from either WQ.
		overrideMaxLoadMovesPerWqToSplitAtRailTz(0);
		assertCountOfRailTzDeckingCandidateWis(0);

		LOGGER.info("");
		// A negative cap behaves like 0: neither the first load of LQ1 nor that of LQ2 is listed.
		overrideMaxLoadMovesPerWqToSplitAtRailTz(-1);
		assertCountOfRailTzDeckingCandidateWis(0);
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040404");
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040504");

		// One move eligible for TZ-decking from each WQ
		LOGGER.info("");
		overrideMaxLoadMovesPerWqToSplitAtRailTz(1);
		// Cap 1 with LQ1 and LQ2 active: 1 + 1 = 2, the first load of each WQ.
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
		// Both caps raised to 10 and CTQ1 activated; 13 counts the loads of LQ1 and LQ2 together
		// with the cross-track moves of CTQ1.
		overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(MAX_CROSS_TRACK_MOVES_TO_SPLIT_AT_RAIL_TZ);
		overrideMaxLoadMovesPerWqToSplitAtRailTz(10);
		activateWq("CTQ1");
		assertCountOfRailTzDeckingCandidateWis(13);

		// Moving a rail load into the cross-track WQ must not change the candidate count
		WorkInstruction rlod23 = _data.getWorkInstruction("TEST040506");
		assertWiIsInRailTzDeckingCandidateList(rlod23);
		// Moves TEST040506 into cross-track WQ CTQ1; the count stays 13 and the WI stays listed,
		// so a rail load is counted once whichever WQ holds it.
		rlod23.updateWiWorkQueue(_data.getWorkQueues().get("CTQ1"));
		assertCountOfRailTzDeckingCandidateWis(13);
		assertWiIsInRailTzDeckingCandidateList(rlod23);

		// Put the rail load back into its original WQ
		rlod23.updateWiWorkQueue(rlod22.getWiWorkQueue());

        // Reset for following group of tests
		overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(0);
        // Cross-track cap back to 0 and load cap to 1 for section 2, so each load WQ has exactly
        // one place; CTQ1 stays active but contributes nothing.
        overrideMaxLoadMovesPerWqToSplitAtRailTz(1);

        // ========================================================================
        LOGGER.info("");
        LOGGER.info("2. Show that rail load moves split at rail TZ are taken into account, requiring their completion before new candidates for splitting are considered");
        // ========================================================================

        // Split the first rail load in LQ1
        LOGGER.info("");
        LOGGER.info("TEST040404 gets split at rail TZ");
        // Splits TEST040404 at R001001.1 tier 1 through the strategy directly, with no decker
        // involved; the uncompleted split now holds LQ1's single place.
        splitWiUsingProblemSolver(rlod11, "R001001.1", 1L);

        LOGGER.info("");
		LOGGER.info("Only 1 more split is possible, in WQ LQ2");
        // LQ1's place is taken by the uncompleted split, so only LQ2's first load remains: count
        // 1.
        assertCountOfRailTzDeckingCandidateWis(1);

        // Split the first rail load in LQ2, no new moves before a split move is complete
        LOGGER.info("");
        LOGGER.info("TEST040504 gets split at rail TZ");
        splitWiUsingProblemSolver(rlod21, "R001001.1", 1L);
        LOGGER.info("");
        LOGGER.info("No new TZ-decking required until one currently split rail load completes");
        // Both WQs now hold one uncompleted split each, so with cap 1 nothing is listed.
        assertCountOfRailTzDeckingCandidateWis(0);

        // Complete rlod11, expect 1 more from LQ1
        LOGGER.info("");
        LOGGER.info("Completing one TZ-decked move (" + rlod11.describeWi() + ") allows TZ-decking of one more move");
        // Marking TEST040404 PUT_COMPLETE frees LQ1's place: its next load, TEST040405, becomes
        // the single candidate while LQ2 stays blocked by TEST040504.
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
		// Split at R006005.1, the straddle TZ slot kept for this load in RLOD_12_TZ_STRADDLE_SLOT.
		splitWiUsingProblemSolver(rlod12, "R006005.1", 1L);
		LOGGER.info("");
		LOGGER.info("No new TZ-decking required until one currently split rail load completes");
		assertCountOfRailTzDeckingCandidateWis(0);

        // Complete rlod12, expect 1 more from LQ1
        LOGGER.info("");
        LOGGER.info("Completing one TZ-decked move (" + rlod12.describeWi() + ") allows TZ-decking of one more move");
        // Completing TEST040405 frees LQ1 again, so its last load, TEST040406, is the only
        // candidate; LQ2 is still blocked.
        _data.getWorkInstruction("TEST040405").updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
        assertCountOfRailTzDeckingCandidateWis(1);
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040404");
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040405");
        assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction("TEST040406"));

		endHibernate();

		// Delete rlod21
		startHibernateAtYard1111();
        LOGGER.info("");
        LOGGER.info("Reverting a TZ-decked move (" + rlod21.describeWi() + ") also allows TZ-decking of one more move");
		// Deleting TEST040504's WI releases LQ2's place: the count becomes 2, TEST040406 from LQ1
		// and TEST040505 from LQ2, with TEST040506 still over the cap of 1.
		HibernateApi.getInstance().delete(_data.getWorkInstruction("TEST040504"));
        assertCountOfRailTzDeckingCandidateWis(2);
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040404");
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040405");
		assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction("TEST040406"));
		assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction("TEST040505"));
		assertUnitIsNotInRailTzDeckingCandidateList("TEST040506");

		endHibernate();
	}

    /**
     * Tiers the mocked decker reports per WI. The tests assert that the transfer WI's position
     * tier equals the reported value.
     * Tier the mock decker reports as chosen for the one move it decks successfully, rlodWi11.
     */
    private static final Long RLOD_11_TZ_TIER = 2L;
    /**
     * Tier the mock reports for the first TBD rail load in
     * testPredispatchTbduRailLoadWithMockTzDecker; its transfer WI must end up at this tier.
     */
    private static final Long RLOD_TBD1_TZ_TIER = 1L;
    /**
     * Tier the success mock reports for the second TBD rail load, checked against its transfer WI
     * after the last run.
     */
    private static final Long RLOD_TBD2_TZ_TIER = 1L;
    /**
     * Tier reported for discharge TEST050505; the same value is expected on its transfer WI after
     * the first run.
     */
    private static final Long RDSC_1_TZ_TIER = 1L;

    /**
     * Runs the whole predispatcher with a mock decker that decks discharge TEST050505 and load
     * TEST040404, reports TEST040405 with a slot but no stack, and fails every other candidate;
     * later steps check a repeat run and the option to plan discharges to EC.
     */
    public void testPredispatchRailLoadAndDischargeWithMockTzDecker() throws Exception {
        startHibernateAtYard1111();

        LOGGER.info("");
        LOGGER.info("1. Rail discharge and rail load ready to be split at rail TZ");
        LOGGER.info("");

        // Every discharge and load WQ is activated; the load cap keeps its default of 10.
        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD);

        // Rail discharges for WQ RDSC
        WorkInstruction rdscWi1 = _data.getWorkInstruction("TEST050505");
        assertNotNull(rdscWi1);
        // Not split yet: the discharge still runs from rail car slot R-RCRB1-1B1 straight to yard
        // stack RT0011.1.
        assertWiIsNotSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-RT0011.1");
        assertWiIsEligibleForRailTzDecking(rdscWi1);
        assertWiIsInRailTzDeckingCandidateList(rdscWi1);

        // Rail loads for WQ RLOD
        WorkInstruction rlodWi11 = _data.getWorkInstruction("TEST040404");
        assertNotNull(rlodWi11);
        assertWiIsNotSplitAtRailTz(rlodWi11, "Y-YRD1111-RT0011.1", "R-RCRA1-1B1");
        assertWiIsEligibleForRailTzDecking(rlodWi11);
        assertWiIsInRailTzDeckingCandidateList(rlodWi11);


        WorkInstruction rlodWi12 = _data.getWorkInstruction("TEST040405");
        assertNotNull(rlodWi12);
        assertWiIsNotSplitAtRailTz(rlodWi12, "Y-YRD1111-RT0012.1", "R-RCRA2-1B1");
        assertWiIsEligibleForRailTzDecking(rlodWi12);
        assertWiIsInRailTzDeckingCandidateList(rlodWi12);

        endHibernate();

        // add a rail load for a TBD unit
        startHibernateAtYard1111();
        // Adds a TBD-unit rail load to RCRA1 slot 1B1 with no WQ name and commits it, so it is
        // already in the data when the candidate loop below records failures.
        createTbduRlodWi("2200", "RCRA1", "1B1", null);
        endHibernate();

        startHibernateAtYard1111();

        // mock decker output event
        IRailTransferZoneDeckerCompletionEvent mockComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);

        EasyMock.expect(mockComplEvent.isFailToDeck(rdscWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rdscWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        // Success for TEST050505: slot R001005.1, its stack gkey and tier RDSC_1_TZ_TIER.
        EasyMock.expect(mockComplEvent.getChosenSlot(rdscWi1.getWiGkey())).andReturn("R001005.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rdscWi1.getWiGkey())).andReturn(getYardStackGkey("R001005.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rdscWi1.getWiGkey())).andReturn(RDSC_1_TZ_TIER).anyTimes();

        EasyMock.expect(mockComplEvent.isFailToDeck(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(rlodWi11.getWiGkey())).andReturn("R001001.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rlodWi11.getWiGkey())).andReturn(getYardStackGkey("R001001.1")).anyTimes();
        // TEST040404 is decked at R001001.1 with tier 2, so its transfer WI is expected at tier 2
        // after the run.
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rlodWi11.getWiGkey())).andReturn(RLOD_11_TZ_TIER).anyTimes();

        EasyMock.expect(mockComplEvent.isFailToDeck(rlodWi12.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi12.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(rlodWi12.getWiGkey())).andReturn("R001001.1").anyTimes();
        // TEST040405 is reported as decked with a slot and tier but a null stack gkey; after the
        // run it is asserted not split.
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rlodWi12.getWiGkey())).andReturn(null).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rlodWi12.getWiGkey())).andReturn(1L).anyTimes();

        // Every other current candidate is reported as a plain failure, not a timeout; the three
        // WIs with their own expectations are skipped so their answers are not recorded a second
        // time.
        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            if (wi.equals(rdscWi1) || wi.equals(rlodWi11) || wi.equals(rlodWi12)) {
                continue;
            }
            // all the other WIs fail to deck
            EasyMock.expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
            EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        }

        // The invoker returns the same completion event on every invoke, so one mock serves all
        // later runs of this test.
        IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
        EasyMock.expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
        // Switches both mocks from recording to replay; every expectation has to be recorded
        // before this call.
        EasyMock.replay(mockComplEvent, mockInvoker);

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs once, splitting both the rail discharge and the rail load at the rail TZ");
        LOGGER.info("");
        // The invoker reaches the solver through the RAIL_TZ_DECKER_INVOKER context property, and
        // the custom provider supplies the suite's caps and flags.
        runCustomSolver(mockInvoker);
        endHibernate();

        // the moves have been split at the rail TZ
        LOGGER.info("");
        startHibernateAtYard1111();

        // Refreshed in the new session so the assertions see what the solver committed.
        HibernateApi.getInstance().refresh(rdscWi1);
        // Discharge: the RGC now ends in a rail TZ and a following transfer WI carries the unit on
        // to RT0011.1; the transfer is kept so step 4 can delete it.
        WorkInstruction rdscWi1TransferWi = assertWiIsSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-RT0011.1");
        assertEquals("tier", RDSC_1_TZ_TIER, rdscWi1TransferWi.getWiPosition().getPosTier());

        HibernateApi.getInstance().refresh(rlodWi11);
        WorkInstruction transferWi = assertWiIsSplitAtRailTz(rlodWi11, "Y-YRD1111-RT0011.1", "R-RCRA1-1B1");
        assertEquals("tier", RLOD_11_TZ_TIER, transferWi.getWiPosition().getPosTier());

        HibernateApi.getInstance().refresh(rlodWi12);
        // Null stack gkey for this load: no transfer is created and it keeps its original route.
        assertWiIsNotSplitAtRailTz(rlodWi12);

        endHibernate();

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs again, nothing changes about the moves which have been split earlier");
        LOGGER.info("");

        startHibernateAtYard1111();

        // Same mock as before; the split discharge and load must stay exactly as the first run
        // left them.
        runCustomSolver(mockInvoker);
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();

        // still the same like above, no differences
        HibernateApi.getInstance().refresh(rdscWi1);
        assertWiIsSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-RT0011.1");
        // Neither the split discharge nor its transfer WI is eligible any more, which keeps a
        // repeat run from splitting them again.
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1.getNextWorkInstruction());
        assertUnitIsNotInRailTzDeckingCandidateList("TEST050505");

        HibernateApi.getInstance().refresh(rlodWi11);
        assertWiIsSplitAtRailTz(rlodWi11, "Y-YRD1111-RT0011.1", "R-RCRA1-1B1");
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11.getPreviousWorkInstruction());
        assertUnitIsNotInRailTzDeckingCandidateList("TEST040404");

        // Rehydrated rather than refreshed; it stays unsplit, eligible and listed, since the mock
        // keeps answering with a null stack for it.
        rlodWi12 = WorkInstruction.hydrate(rlodWi12.getPrimaryKey());
        assertWiIsNotSplitAtRailTz(rlodWi12);
        assertWiIsEligibleForRailTzDecking(rlodWi12);
        assertWiIsInRailTzDeckingCandidateList(rlodWi12);

        endHibernate();

        LOGGER.info("");
        LOGGER.info("4. Rail predispatcher runs, configured to plan back to EC, splitting the rail discharge again with planning back to EC");
        LOGGER.info("");
        // Set outside any session; the custom provider reads the field at the next solver run.
        setMustPlanDischargesToEcAfterSplit(true);
        startHibernateAtYard1111();

        // delete the already created transfer from first pass
        HibernateApi.getInstance().refresh(rdscWi1TransferWi);
        // Undoes the first split: the transfer WI is deleted and the discharge's position is set
        // back to RT0011.1 below, so it is again a plain rail-to-yard move.
        ArgoUtils.carefulDelete(rdscWi1TransferWi);
        HibernateApi.getInstance().refresh(rdscWi1);

        // RT0011.1 as a 20-foot yard position, the discharge's original destination.
        LocPosition origYardLoc = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
                LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "RT0011.1", null, EquipBasicLengthEnum.BASIC20);
        rdscWi1.updatePosition(origYardLoc);
        endHibernate();

        startHibernateAtYard1111();
        runCustomSolver(mockInvoker);
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();

        HibernateApi.getInstance().refresh(rdscWi1);
        // With planning to EC on, the discharge is split again and its transfer now ends at EQPC
        // instead of RT0011.1.
        rdscWi1TransferWi = assertWiIsSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-EQPC");
        endHibernate();

        LOGGER.info("");
        LOGGER.info("5. Rail predispatcher run, configured to plan back to EC, splitting a rail discharge to EH1 heap without planning back to EC");
        LOGGER.info("");

        startHibernateAtYard1111();
        // delete the already created transfer from previous pass
        HibernateApi.getInstance().refresh(rdscWi1TransferWi);
        // Undoes the second split the same way before trying a heap destination.
        ArgoUtils.carefulDelete(rdscWi1TransferWi);
        HibernateApi.getInstance().refresh(rdscWi1);

        LocPosition heapYardLoc = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
                LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "EH1", null, EquipBasicLengthEnum.BASIC20);
        // Destination heap EH1; after the run the transfer still ends at EH1, so the EC option
        // leaves this heap destination alone.
        rdscWi1.updatePosition(heapYardLoc);
        endHibernate();

        startHibernateAtYard1111();
        runCustomSolver(mockInvoker);
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();

        HibernateApi.getInstance().refresh(rdscWi1);
        rdscWi1TransferWi = assertWiIsSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-EH1");
        endHibernate();

        // Resets the flag field the custom provider reads on every run.
        setMustPlanDischargesToEcAfterSplit(false);
    }

    /**
     * TBD-unit rail loads under a load cap of 1: the first run fails the one candidate and raises
     * a Fail to Deck event, the second splits it and clears the event, and the third splits the
     * second load only after the first has completed.
     */
    public void testPredispatchTbduRailLoadWithMockTzDecker() throws Exception {
        // allow only one load move per WQ to be split at the rail TZ
        overrideMaxLoadMovesPerWqToSplitAtRailTz(1);

        LOGGER.info("");
        LOGGER.info("1. Rail loads for TBD unit ready to be split at rail TZ");
        LOGGER.info("");

        startHibernateAtYard1111();

        // Rail load for a TBD unit in WQ LQ_TBD
        activateWq("LQ_TBD");
        // TBD rail load onto RCRA1 slot 1B1 in WQ LQ_TBD, activated just before.
        WorkInstruction tbdWi1 = createTbduRlodWi("2200", "RCRA1", "1B1", "LQ_TBD");
        assertWiIsNotSplitAtRailTz(tbdWi1);
        assertWiIsEligibleForRailTzDecking(tbdWi1);
        assertWiIsInRailTzDeckingCandidateList(tbdWi1);
        endHibernate();

        // add second TBD unit, it should not be selected for TZ-DECKING
        startHibernateAtYard1111();
        // Second TBD load onto slot 2B1 of the same car and WQ; it is eligible, but tbdWi1 already
        // uses the single place allowed by the cap.
        WorkInstruction tbdWi2 = createTbduRlodWi("2200", "RCRA1", "2B1", "LQ_TBD");
        assertWiIsNotSplitAtRailTz(tbdWi2);
        assertWiIsEligibleForRailTzDecking(tbdWi2);
        assertWiIsNotInRailTzDeckingCandidateList(tbdWi2); // it's not selected because of push-limit (1) by active eligible TBDU: tbdWi1
        endHibernate();

        startHibernateAtYard1111();
        // mock decker output event
        IRailTransferZoneDeckerCompletionEvent mockFdecComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);
        // Both TBD loads are recorded as plain failures, not timeouts.
        EasyMock.expect(mockFdecComplEvent.isFailToDeck(tbdWi1.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(mockFdecComplEvent.isFailedToDeckDueToTimeout(tbdWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();

        EasyMock.expect(mockFdecComplEvent.isFailToDeck(tbdWi2.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(mockFdecComplEvent.isFailedToDeckDueToTimeout(tbdWi2.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();

        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            // all the other WIs also fail to deck
            EasyMock.expect(mockFdecComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
            EasyMock.expect(mockFdecComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        }
        IRailTransferZoneDeckerInvoker fdecMockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
        EasyMock.expect(fdecMockInvoker.invoke()).andReturn(mockFdecComplEvent).anyTimes();
        EasyMock.replay(mockFdecComplEvent, fdecMockInvoker);

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs once, TZ decker fails to deck candidate rail load TBDU, FDEC service events show that");
        LOGGER.info("");

        // Only tbdWi1 is listed under the cap of 1, so only its decking is attempted.
        assertCountOfRailTzDeckingCandidateWis(1);

        runCustomSolver(fdecMockInvoker);
        endHibernate();

        // decking of tbdWi1 was attempted and failed, so there is an FDEC service event for it;
        // tbdWi2 is not a candidate because of the WQ push limit, so decking it is never attempted
        startHibernateAtYard1111();
        assertWiIsNotSplitAtRailTz(tbdWi1);
        // One Fail to Deck event for tbdWi1; assertFtdServiceEventExistenceForWi also fails if
        // more than one exists.
        assertFtdServiceEventExistsForWi(tbdWi1);

        assertWiIsNotSplitAtRailTz(tbdWi2);
        assertFtdServiceEventDoesNotExistForWi(tbdWi2); // didn't try to deck tbdWi2 at all, should not have exceptions for it
        endHibernate();

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs again, splitting one rail load TBDU, the FDEC event is cleared");
        LOGGER.info("");

        startHibernateAtYard1111();
        // A fresh mock replaces the failing one: both TBD loads now succeed, at R001002.1 and
        // R001003.1 with tier 1.
        IRailTransferZoneDeckerCompletionEvent mockComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);
        EasyMock.expect(mockComplEvent.isFailToDeck(tbdWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(tbdWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(tbdWi1.getWiGkey())).andReturn("R001002.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(tbdWi1.getWiGkey())).andReturn(getYardStackGkey("R001002.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(tbdWi1.getWiGkey())).andReturn(RLOD_TBD1_TZ_TIER).anyTimes();

        EasyMock.expect(mockComplEvent.isFailToDeck(tbdWi2.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(tbdWi2.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(tbdWi2.getWiGkey())).andReturn("R001003.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(tbdWi2.getWiGkey())).andReturn(getYardStackGkey("R001003.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(tbdWi2.getWiGkey())).andReturn(RLOD_TBD2_TZ_TIER).anyTimes();

        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            if (wi.equals(tbdWi1) || wi.equals(tbdWi2)) {
                continue;
            }
            // all the other WIs fail to deck
            EasyMock.expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
            EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        }

        IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
        EasyMock.expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
        EasyMock.replay(mockComplEvent, mockInvoker);

        // Still one candidate: tbdWi1 failed but is not split, so it keeps LQ_TBD's place and
        // tbdWi2 stays out.
        assertCountOfRailTzDeckingCandidateWis(1);

        runCustomSolver(mockInvoker);
        endHibernate();

        // the move has been split at the rail TZ
        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(tbdWi1);
        WorkInstruction transferWi = assertWiIsSplitAtRailTz(tbdWi1);
        assertEquals("tier", RLOD_TBD1_TZ_TIER, transferWi.getWiPosition().getPosTier());
        assertFtdServiceEventDoesNotExistForWi(tbdWi1); // removed due to the successful TZ-decking

        assertWiIsNotSplitAtRailTz(tbdWi2); // because WQ push limit
        assertFtdServiceEventDoesNotExistForWi(tbdWi2);

        LOGGER.info("");
        LOGGER.info("4. No new TZ-decking required until one currently split rail load completes");
        assertCountOfRailTzDeckingCandidateWis(0); // because WQ push limit 1

        LOGGER.info("");
        LOGGER.info("Completing one TZ-decked move allows TZ-decking of one more move");
        // Moves tbdWi1 from PLANNED straight to PUT_COMPLETE, which frees LQ_TBD's place once
        // committed.
        getControlManager().advanceWiMoveStage(tbdWi1, WiMoveStageEnum.PLANNED, WiMoveStageEnum.PUT_COMPLETE);
        endHibernate();

        startHibernateAtYard1111();
        // Now tbdWi2 is the candidate; the same success mock decks it at R001003.1 on the next
        // run.
        assertCountOfRailTzDeckingCandidateWis(1);

        LOGGER.info("");
        LOGGER.info("5. Rail predispatcher runs once more, splitting one more rail load for TBD unit at the rail TZ");
        LOGGER.info("");

        runCustomSolver(mockInvoker);
        endHibernate();

        // the move has been split at the rail TZ
        startHibernateAtYard1111();

        HibernateApi.getInstance().refresh(tbdWi2);
        transferWi = assertWiIsSplitAtRailTz(tbdWi2);
        assertEquals("tier", RLOD_TBD2_TZ_TIER, transferWi.getWiPosition().getPosTier());
        assertFtdServiceEventDoesNotExistForWi(tbdWi1);
        assertFtdServiceEventDoesNotExistForWi(tbdWi2);
        endHibernate();
    }

    /**
     * Splits rail loads, rail discharges and cross-track moves with each door direction and checks
     * that every transfer WI keeps the direction planned on the crane WI; all splits share one
     * session.
     */
    public void testSplitDoorDir() throws Exception {
        boolean railCarIsFlipped = true;

        startHibernateAtYard1111();

        // FWD with the rail car flipped and then not flipped both expect FWD on the transfer, so
        // the car's flip does not change the transfer's door direction here.
        splitRailWiAndVerifyDoorDir("TEST040404", DoorDirectionEnum.FWD, true, "R001001.1", DoorDirectionEnum.FWD);
        splitRailWiAndVerifyDoorDir("TEST040404", DoorDirectionEnum.FWD, false, "R001001.1", DoorDirectionEnum.FWD);
        splitRailWiAndVerifyDoorDir("TEST040405", DoorDirectionEnum.AFT, false, "R001001.1", DoorDirectionEnum.AFT);
        splitRailWiAndVerifyDoorDir("TEST040406", DoorDirectionEnum.ANY, false, "R001001.1", DoorDirectionEnum.ANY);

        // The same check for discharge TEST050505, whose rail car end is its origin, decked at
        // R001005.1.
        splitRailWiAndVerifyDoorDir("TEST050505", DoorDirectionEnum.FWD, true, "R001005.1", DoorDirectionEnum.FWD);
        splitRailWiAndVerifyDoorDir("TEST050505", DoorDirectionEnum.FWD, false, "R001005.1", DoorDirectionEnum.FWD);
        splitRailWiAndVerifyDoorDir("TEST050509", DoorDirectionEnum.AFT, false, "R001005.1", DoorDirectionEnum.AFT);
        splitRailWiAndVerifyDoorDir("TEST050507", DoorDirectionEnum.ANY, false, "R001005.1", DoorDirectionEnum.ANY);

        // Cross-track moves are split twice, at origin slot E011001.1 and destination slot
        // R006023.1; both transfers must keep the planned direction.
        splitCrossTrackWiAndVerifyDoorDir("TEST060101", DoorDirectionEnum.FWD, "E011001.1", "R006023.1");
        splitCrossTrackWiAndVerifyDoorDir("TEST060201", DoorDirectionEnum.AFT, "E011001.1", "R006023.1");
        splitCrossTrackWiAndVerifyDoorDir("TEST060301", DoorDirectionEnum.ANY, "E011001.1", "R006023.1");

        endHibernate();
    }

    /**
     * Tests that the TZ decker is not invoked when no moves are eligible for TZ decking or when the predispatcher is misconfigured.
     *
     * @throws Exception
     */
    public void testNoTzDeckerInvokedIfTrackPlanMisconfiguredInPredispSolution() throws Exception {

        LOGGER.info("");
        LOGGER.info("1. TZ decker not invoked for correctly configured predispatcher when no moves are eligible for TZ-decking with no active WQs");
        LOGGER.info("");

        startHibernateAtYard1111();

        //Initially, it is expected that there are no Wis with WqFlagMaxMovesSplitAtRailTz flag, which limits the amount of moves to process at the rail TZ.
        assertCountOfRailTzDeckingCandidateWis(0);

        //create a mock TZ decker invoker, which should not be invoked,...
        IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
        // Any call to invoke throws, so reaching the decker in any run raises this exception
        // inside the solve; the test never calls EasyMock.verify.
        EasyMock.expect(mockInvoker.invoke()).andThrow(new RuntimeException("Unexpected invocation of TZ decker"));
        EasyMock.replay(mockInvoker);

        //run predispatcher when expecting no TZ decking to occur due to no moves eligible for TZ decking
        runCustomSolver(mockInvoker);

        //set all WQs to active state
        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs, rail TZ decker does not get invoked, because predispatcher is misconfigured");
        LOGGER.info("");

        //make sure loads and discharges are also included in the test for a more realistic sitaution
        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD);

        // Proves the later runs do have candidates, so the decker being left alone comes from the
        // track plan gkey, not from an empty list.
        List<WorkInstruction> wisToTzDeck = listRailTzDeckingCandidateWis();
        assertTrue("expecting non-empty list form listRailTzDeckingCandidateWis()", !wisToTzDeck.isEmpty());

        // Track plan gkey -1 here and null in the second context; neither names the fixture's
        // track plan, and both runs must still report success without reaching the decker.
        IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(Long.valueOf(-1));
        ((BaseSolveContext) solveContext).setProperty("RAIL_TZ_DECKER_INVOKER", mockInvoker);
        runCustomSolver(solveContext);

        IRailMovePredispatcherSolveContext solveContext2 = new DefaultRailMovePredispatcherSolveContext(null);
        ((BaseSolveContext) solveContext2).setProperty("RAIL_TZ_DECKER_INVOKER", mockInvoker);
        runCustomSolver(solveContext2);

        endHibernate();
    }

    /**
     * Test that no service events are generated for moves that are not decked due to timeout.
     *
     * @throws Exception
     */
    public void testNoServiceEventsFromTimeOutsWithMockTzDecker() throws Exception {
        startHibernateAtYard1111();

        LOGGER.info("");
        LOGGER.info("Testing that no service events are generated for moves that are not decked due to timeout...");
        LOGGER.info("1. Some rail discharge and rail load moves (for regular and TBD units) ready to be split at rail TZ");
        LOGGER.info("");

        //make sure discharges are included in the list of eligible moves:
        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD);

        WorkInstruction rdscWi1 = _data.getWorkInstruction("TEST050505");
        assertNotNull(rdscWi1);
        assertWiIsNotSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-RT0011.1");
        assertWiIsEligibleForRailTzDecking(rdscWi1);
        assertWiIsInRailTzDeckingCandidateList(rdscWi1);

        WorkInstruction rlodWi11 = _data.getWorkInstruction("TEST040404");
        assertNotNull(rlodWi11);
        assertWiIsNotSplitAtRailTz(rlodWi11, "Y-YRD1111-RT0011.1", "R-RCRA1-1B1");
        assertWiIsEligibleForRailTzDecking(rlodWi11);
        assertWiIsInRailTzDeckingCandidateList(rlodWi11);

        WorkInstruction rlodWi12 = _data.getWorkInstruction("TEST040405");
        assertNotNull(rlodWi12);
        assertWiIsNotSplitAtRailTz(rlodWi12, "Y-YRD1111-RT0012.1", "R-RCRA2-1B1");
        assertWiIsEligibleForRailTzDecking(rlodWi12);
        assertWiIsInRailTzDeckingCandidateList(rlodWi12);

        // TBD rail load in LQ_TBD; it is not stored in _data, so it is checked on its own after
        // the loops below.
        WorkInstruction tbdWi1 = createTbduRlodWi("2200", "RCRA1", "1B1", "LQ_TBD");
        assertWiIsEligibleForRailTzDecking(tbdWi1);
        assertWiIsInRailTzDeckingCandidateList(tbdWi1);

        endHibernate();

        startHibernateAtYard1111();

        IRailTransferZoneDeckerCompletionEvent mockComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);

        // Plain failure for the discharge, which must produce a Fail to Deck event.
        EasyMock.expect(mockComplEvent.isFailToDeck(rdscWi1.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        //Never specify rdscWi1 to have failed due to a timeout
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rdscWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(rdscWi1.getWiGkey())).andReturn("R001005.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rdscWi1.getWiGkey())).andReturn(getYardStackGkey("R001005.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rdscWi1.getWiGkey())).andReturn(RDSC_1_TZ_TIER).anyTimes();
        //all methods called in arbitrary order.

        EasyMock.expect(mockComplEvent.isFailToDeck(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(rlodWi11.getWiGkey())).andReturn("R001001.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rlodWi11.getWiGkey())).andReturn(getYardStackGkey("R001001.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rlodWi11.getWiGkey())).andReturn(RLOD_11_TZ_TIER).anyTimes();
        //all methods called in arbitrary order.

        EasyMock.expect(mockComplEvent.isFailToDeck(rlodWi12.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi12.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        //for fail to deck decisions, do specify a chosen tier/slot, but not the rest of the TZ information
        EasyMock.expect(mockComplEvent.getChosenSlot(rlodWi12.getWiGkey())).andReturn("R001001.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rlodWi12.getWiGkey())).andReturn(null).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rlodWi12.getWiGkey())).andReturn(Long.valueOf(1L)).anyTimes();
        //all methods called in arbitrary order.

        EasyMock.expect(mockComplEvent.isFailToDeck(tbdWi1.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(tbdWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(tbdWi1.getWiGkey())).andReturn("R001001.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(tbdWi1.getWiGkey())).andReturn(null).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(tbdWi1.getWiGkey())).andReturn(Long.valueOf(1L)).anyTimes();
        //all methods called in arbitrary order.

        //all other candidate work instructions fail to deck due to a timeout
        List<WorkInstruction> wisTodeck = listRailTzDeckingCandidateWis();

        // wisTodeck is captured once, before any run, and reused by both rounds of checks; every
        // candidate without its own expectations is reported as failed due to timeout.
        for (WorkInstruction wi : wisTodeck) {

            if (wi.equals(rdscWi1) || wi.equals(rlodWi11) || wi.equals(rlodWi12) || wi.equals(tbdWi1)) {
                // since expectations for these work instructions have already been set before, skip them and set defaults for others:
                continue;
            }

            EasyMock.expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
            EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        }

        IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
        EasyMock.expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();

        //now we can actually replay the mocks
        EasyMock.replay(mockComplEvent, mockInvoker);

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs once, results in only the necessary FTD events");
        LOGGER.info("");

        runCustomSolver(mockInvoker);

        //evict object to ensure recent changes are read (if the changes are rolled back we won't see them!)
        endHibernate();
        LOGGER.info("");
        startHibernateAtYard1111();

        // Each fixture WI is refreshed and sorted into one outcome: failed with an event, decked
        // without one, timed out without one, or not a candidate without one; yard moves outside
        // the list are skipped because assertWiIsNotSplitAtRailTz rejects them.
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            HibernateApi.getInstance().refresh(wi);

            //since they failed to deck we should see an FTD for them
            if (wi.equals(rdscWi1) || wi.equals(rlodWi12)) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was not decked and a service event generated - as expected...");
            } else if (wi.equals(rlodWi11)) {
                assertWiIsSplitAtRailTz(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was decked  - as expected...");
            } else {
                // Timed-out candidates are neither split nor reported with an event.
                if (wisTodeck.contains(wi)) {
                    assertWiIsNotSplitAtRailTz(wi);
                    //no FTD events for mock TZ decks due to a simulated timeout
                    assertFtdServiceEventDoesNotExistForWi(wi);
                    LOGGER.info("wi: " + wi.describeWi() + " was in candiadate list but TZ Decker Timed out and " + "" +
                            "no service event was generated - as expected...");
                } else if (wi.getWiMoveKind() != WiMoveKindEnum.YardMove) {
                    assertWiIsNotSplitAtRailTz(wi);
                    assertFtdServiceEventDoesNotExistForWi(wi);
                    LOGGER.info("wi: " + wi.describeWi() + " was skipped for decking and no service event was generated - as " +
                            "expected...");
                }
            }
        }

        // tbdWi1 is not in _data, so its failure event is checked here.
        assertWiIsNotSplitAtRailTz(tbdWi1);
        assertFtdServiceEventExistsForWi(tbdWi1);
        LOGGER.info("wi: " + tbdWi1.describeWi() + " was not decked and a service event generated - as expected...");
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs once more, does not result in duplicate FTD events");
        LOGGER.info("");

        // Second run with the same mock: assertFtdServiceEventExistsForWi requires exactly one
        // event per failed WI, so a duplicate event would fail the checks below.
        runCustomSolver(mockInvoker);

        //evict object to ensure recent changes are read (if the changes are rolled back we won't see them!)
        endHibernate();
        LOGGER.info("");
        startHibernateAtYard1111();

        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            HibernateApi.getInstance().refresh(wi);

            //since they failed to deck we should see an FTD for them
            if (wi.equals(rdscWi1) || wi.equals(rlodWi12)) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was not decked and a service event generated - as expected...");
            } else if (wi.equals(rlodWi11)) {
                assertWiIsSplitAtRailTz(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was decked  - as expected...");
            } else {
                if (wisTodeck.contains(wi)) {
                    assertWiIsNotSplitAtRailTz(wi);
                    //no FTD events for mock TZ decks due to a simulated timeout
                    assertFtdServiceEventDoesNotExistForWi(wi);
                    LOGGER.info("wi: " + wi.describeWi() + " was in candiadate list but TZ Decker Timed out and " + "" +
                            "no service event was generated - as expected...");
                } else if (wi.getWiMoveKind() != WiMoveKindEnum.YardMove) {
                    assertWiIsNotSplitAtRailTz(wi);
                    assertFtdServiceEventDoesNotExistForWi(wi);
                    LOGGER.info("wi: " + wi.describeWi() + " was skipped for decking and no service event was generated - as " +
                            "expected...");
                }
            }
        }

        assertWiIsNotSplitAtRailTz(tbdWi1);
        assertFtdServiceEventExistsForWi(tbdWi1);
        LOGGER.info("wi: " + tbdWi1.describeWi() + " was not decked and a service event generated - as expected...");
        endHibernate();

        LOGGER.info("");
    }

    /**
     * Tests that only YardMoves(cross-tracks) and rail moves configured for the TZs will be split at rail TZs.
     *
     * @throws Exception
     */
    public void testPredispatchAllMoveKindsWithSystemRailTzDecker() throws Exception {
        startHibernateAtYard1111();

        // Cross-track cap 10 and TBD origin EH1 are set before any WI or candidate list is built.
        overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(MAX_CROSS_TRACK_MOVES_TO_SPLIT_AT_RAIL_TZ);
        overrideDefaultOriginYardPosNameForTbdu("EH1");

        WorkInstruction crtrWi1 = _data.getWorkInstruction("TEST060101");
        // TBD yard move to RT0093.1 in WQ CTQ1, found or created by the helper.
        WorkInstruction tbdYardWi = createTbduYardWi("2200", "RT0093.1", "CTQ1");
        WorkInstruction tbdRlodWi = createTbduRlodWi("2200", "RCRA1", "1B1", "LQ_TBD");

        // Every WQ of the three types is activated.
        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD, WqTypeEnum.YARD);

        LOGGER.info("");
        LOGGER.info("1. Rail moves ready to be split at rail TZ");
        LOGGER.info("");

        // Confirms each rail WI starts unsplit before any run.
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                HibernateApi.getInstance().refresh(wi);
                assertWiIsNotSplitAtRailTz(wi);
            }
        }

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs, no rail moves are split because no TZs have proper move kinds allowed");
        LOGGER.info("");

        // TZs allow only the move kind Other, so no TZ accepts a rail load, a discharge or a yard
        // move.
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.Other);
        LOGGER.info("");

        endHibernate();
        startHibernateAtYard1111();

        // runCustomSolver() sets no RAIL_TZ_DECKER_INVOKER property, so this run uses no mock
        // decker.
        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                HibernateApi.getInstance().refresh(wi);
                assertWiIsNotSplitAtRailTz(wi);
                // Each rail WI left unsplit gets exactly one Fail to Deck event.
                assertFtdServiceEventExistsForWi(wi);
            }
        }
        HibernateApi.getInstance().refresh(crtrWi1);
        assertYardWiIsNotSplitAtRailTz(crtrWi1);
        HibernateApi.getInstance().refresh(tbdYardWi);
        assertYardWiIsNotSplitAtRailTz(tbdYardWi);
        HibernateApi.getInstance().refresh(tbdRlodWi);
        assertWiIsNotSplitAtRailTz(tbdRlodWi);

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs, splitting only the rail discharges because that's the only move kinds allowed on TZs");
        LOGGER.info("");

        // Only RailDisch allowed: discharges split with no event, loads stay unsplit with an
        // event.
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailDisch);
        LOGGER.info("");
        endHibernate();

        startHibernateAtYard1111();

        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            HibernateApi.getInstance().refresh(wi);
            if (wi.getWiMoveKind() == WiMoveKindEnum.RailDisch) {
                assertWiIsSplitAtRailTz(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
            } else if (wi.getWiMoveKind() == WiMoveKindEnum.RailLoad) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
            }
        }
        HibernateApi.getInstance().refresh(crtrWi1);
        assertYardWiIsNotSplitAtRailTz(crtrWi1);
        HibernateApi.getInstance().refresh(tbdYardWi);
        assertYardWiIsNotSplitAtRailTz(tbdYardWi);
        HibernateApi.getInstance().refresh(tbdRlodWi);
        assertWiIsNotSplitAtRailTz(tbdRlodWi);

        LOGGER.info("");
        LOGGER.info("4. All TZs are set to allow both the rail loads and the rail discharges.");
        LOGGER.info("Rail predispatcher runs with MaxLoadMovesPerWqToSplitAtRailTz = 2, splitting 2 rail loads in each WQ.");
        LOGGER.info("");

        // Load cap 2 per WQ, with loads and discharges allowed on every TZ.
        overrideMaxLoadMovesPerWqToSplitAtRailTz(2);
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch);
        LOGGER.info("");
        endHibernate();

        startHibernateAtYard1111();

        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {

            HibernateApi.getInstance().refresh(wi);

            // Loads with a WI sequence above 2 must stay unsplit; every other rail load and
            // discharge must be split; yard moves match neither branch and are not checked.
            if (wi.getWiMoveKind() == WiMoveKindEnum.RailLoad && wi.getWiSequence() > 2) {
                assertWiIsNotSplitAtRailTz(wi);
            } else if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                assertWiIsSplitAtRailTz(wi);
            }
        }
        HibernateApi.getInstance().refresh(crtrWi1);
        assertYardWiIsNotSplitAtRailTz(crtrWi1);
        HibernateApi.getInstance().refresh(tbdYardWi);
        assertYardWiIsNotSplitAtRailTz(tbdYardWi);
        HibernateApi.getInstance().refresh(tbdRlodWi);
        // The TBD rail load in LQ_TBD is split as well under the cap of 2.
        assertWiIsSplitAtRailTz(tbdRlodWi);

        LOGGER.info("");
        LOGGER.info("5. Rail predispatcher runs with MaxLoadMovesPerWqToSplitAtRailTz set to default, splitting the rest of the rail loads.");
        LOGGER.info("");
        // Cap 10 lets the remaining loads through on the next run.
        overrideMaxLoadMovesPerWqToSplitAtRailTz(10);
        endHibernate();

        startHibernateAtYard1111();

        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {

            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                HibernateApi.getInstance().refresh(wi);
                assertWiIsSplitAtRailTz(wi);
            }
        }
        HibernateApi.getInstance().refresh(crtrWi1);
        assertYardWiIsNotSplitAtRailTz(crtrWi1);

        HibernateApi.getInstance().refresh(tbdYardWi);
        assertYardWiIsNotSplitAtRailTz(tbdYardWi);

        HibernateApi.getInstance().refresh(tbdRlodWi);
        assertWiIsSplitAtRailTz(tbdRlodWi);

        LOGGER.info("");
        LOGGER.info("6. TZs are set to allow yard moves too, which enables splitting of cross-track moves.");
        LOGGER.info("");
        // Allowing YardMove as well finally splits the cross-track and TBD yard moves, each with
        // its transfer ahead of the RGC.
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch, WiMoveKindEnum.YardMove);
        endHibernate();

        startHibernateAtYard1111();

        runCustomSolver();
        LOGGER.info("");
        HibernateApi.getInstance().refresh(crtrWi1);
        assertTransferPrecedesRgcWi(crtrWi1);

        HibernateApi.getInstance().refresh(tbdYardWi);
        assertTransferPrecedesRgcWi(tbdYardWi);

        HibernateApi.getInstance().refresh(tbdRlodWi);
        assertWiIsSplitAtRailTz(tbdRlodWi);

        endHibernate();
    }

    /**
     * Tests rail transfer WQ naming when the split is neither side, move kind nor train visit dependent.
     *
     * @throws Exception
     */
    public void testAdvancedNamingDefaultCase() throws Exception {
        // All three naming flags off: every transfer, load or discharge, joins RAIL_TRANSFER.
        setTransferQueueSplitSideDependent(false);
        setTransferQueueSplitMoveKindDependent(false);
        setTransferQueueSplitTrainVisitDependent(false);

        runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks("TEST040404", "R001001.1", "RAIL_TRANSFER",
                "TEST040405", "E011001.1", "RAIL_TRANSFER",
                "TEST_TBD1", "R001002.1", "RAIL_TRANSFER",
                "TEST050505", "R001005.1", "RAIL_TRANSFER",
                "TEST050509", "E011001.1", "RAIL_TRANSFER");
    }

	// Tier of the rail TZ slot E011001.1 used for cross-track WI 11
	private static final Long CRTR_11_TZ_TIER_1 = 1L;

	// Tier of the rail TZ slot R006023.1 used for cross-track WI 11
	private static final Long CRTR_11_TZ_TIER_2 = 1L;

	public void testAdvancedNamingSideDependent() throws Exception {
		setTransferQueueSplitSideDependent(true);
		setTransferQueueSplitMoveKindDependent(false);
		setTransferQueueSplitTrainVisitDependent(false);

		// Side-dependent names: the loads and discharges at R001001.1, R001002.1 and R001005.1
		// expect _STRADDLE and those at E011001.1 expect _EMPTY.
		String loadStraddleWqName = "RAIL_TRANSFER_STRADDLE";
		String loadEmptyWqName = "RAIL_TRANSFER_EMPTY";
		// The TBD load is decked at R001002.1, so it gets the same name as the straddle load.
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

		// Move-kind-dependent names: _LOAD for all three loads and _DSCH for both discharges,
		// whatever the slot.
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

		// Train-visit-dependent names use the prefix RAIL_TRANS with a train visit suffix: TVA for
		// the loads and TVB for the discharges.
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

		// All flags on: RAIL_TRANS, then train visit, then move kind, then side.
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
	 * Cross-track transfer queue names, split one stage at a time through the static solver: the
	 * origin-side transfer is created and completed, then the destination-side transfer follows.
	 */
	public void testPickRailTransferQueueNameForCrossTrack() throws Exception {
		startHibernateAtYard1111();

		// Enable all yard work queues
		setWqActivationForAllWqs(true, WqTypeEnum.YARD);

		// Individual YardMove WIs to cross the tracks from opposite sides
		WorkInstruction heapToStraddleBlockWi = _data.getWorkInstruction("TEST060101");
		// TEST060101 runs from a heap to a straddle block and TEST060201 the other way, so the two
		// use the same TZ slots in opposite order.
		assertNotNull(heapToStraddleBlockWi);
		logWiWithWqName("* * * * * Heap to straddle block WI - ", heapToStraddleBlockWi);

		WorkInstruction straddleBlockToHeapWi = _data.getWorkInstruction("TEST060201");
		HibernateApi.getInstance().flush();
		assertNotNull(straddleBlockToHeapWi);
		logWiWithWqName("* * * * * Straddle block to heap WI - ", straddleBlockToHeapWi);
		// Session ends before the splits, since createRailTransferWiAndAssertItsWqName opens and
		// closes its own.
		endHibernate();

		// Split the yard move WI at rail TZ-E011001.1
		WorkInstruction transferWi1 = createRailTransferWiAndAssertItsWqName(heapToStraddleBlockWi, true, "E011001.1",
																			 CRTR_11_TZ_TIER_1, "RAIL_TRANSFER_EMPTY", "* * * * * Heap to rail TZ WI - ");

		// Move yard move WI to rail TZ-E011001.1
		startHibernateAtYard1111();
		// The helper's transfer comes from an ended session, so it is refreshed before being
		// moved.
		HibernateApi.getInstance().refresh(transferWi1);
		// CARRY_UNDERWAY is set and flushed before recordWiYardMove records PUT_COMPLETE, putting
		// the unit in the first TZ slot so the second split starts from there.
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
		WorkInstruction tbdWi1 = createTbduRlodWi("2200", "RCRA1", "1B1", null);

		listRailTzDeckingCandidateWis();

		// No Fail to Deck service events exist for these WIs yet; record them with the basic service event recorder.
		LOGGER.info("1. Proving recordServiceEventForFailToDeck() sets Fail to Deck for " + rdscWi1.describeWi());
		assertFtdServiceEventDoesNotExistForWi(rdscWi1);
		// InvokerHelper makes a Groovy dynamic call by method name, so no compile-time signature
		// is needed; a new BasicInventoryServiceEventRecorder receives the event.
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

		// Only LQ1 is active, so the solver has rail loads to split and needs a transfer queue.
		activateWq("LQ1");

		// delete the rail transfer queue if it already exists
		WorkQueue railTransferWq = WorkQueue.findWorkQueue(WorkQueue.getRailTransferWqName());
		// A transfer queue left by an earlier test is deleted, after its permanent flag is cleared
		// and saved, so this run has to create the queue itself.
		if (railTransferWq != null) {
			railTransferWq.setPermanent(Boolean.FALSE);
			HibernateApi.getInstance().save(railTransferWq);
			LOGGER.info("Deleting " + (railTransferWq.getActive() ? "active " : "inactive ") + railTransferWq);
			HibernateApi.getInstance().delete(railTransferWq);
		}
		endHibernate();
		// The deletion is committed before the solver runs in a fresh session.
		startHibernateAtYard1111();

		// run solver to split the rlod work instruction
		runSolver();

		// assert that rlod move split
		WorkInstruction rlodWi11 = _data.getWorkInstruction("TEST040404");
		// runSolver passes only the track plan gkey, with no custom provider or mock invoker, and
		// TEST040404 is expected split.
		HibernateApi.getInstance().refresh(rlodWi11);
		assertWiIsSplitAtRailTz(rlodWi11);

		// make sure the queue was created and is inactive
		endHibernate();
		startHibernateAtYard1111();
		railTransferWq = WorkQueue.findWorkQueue(WorkQueue.getRailTransferWqName());
		assertNotNull("rail transfer queue " + WorkQueue.getRailTransferWqName(), railTransferWq);
		// Boolean.TRUE.equals treats a null active flag as inactive.
		assertEquals("rail transfer queue is active", false, Boolean.TRUE.equals(railTransferWq.getActive()));
		LOGGER.info(railTransferWq + " is inactive, as expected");
		endHibernate();
	}

	public void testRepresentativeTzsOnSeparateTrackSides() throws Exception {
		startHibernateAtYard1111();
		// Exactly two representative TZs are expected, RDKTZ1 and ETZ1.
		List<AbstractBin> repTzs = getDefaultRailMovePredispatcherSolveStrategy()
				.getRepresentativeTzsOnSeparateTrackSides(_data.getTrackPlanGkey());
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
		// Baseline: heap EH1 to yard stack RT0093.1, across the tracks.
		assertWiFromAndToPos(crtrWi11, "Y-YRD1111-EH1", "Y-YRD1111-RT0093.1");

		LOGGER.info("");
		LOGGER.info("1. Test various move kind/move stage/suspend states of the yard move");
		LOGGER.info("");

		LOGGER.info("Cross-track yard move IS eligible for splitting");
		assertWiIsEligibleForRailTzDecking(crtrWi11);

		LocPosition originalToPos = crtrWi11.getWiToPosition();

		LOGGER.info("");
		LOGGER.info("Cross-track yard move is NOT eligible for splitting if move stage is past PLANNED");
		getControlManager().advanceWiMoveStage(crtrWi11, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Cross-track yard move is NOT eligible for splitting if BYPASSED");
		crtrWi11.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		crtrWi11.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		// (also tests move kind)
		LOGGER.info("");
		LOGGER.info("(Unrealistic) cross-track yard move with a move kind different from YardMove is NOT eligible for splitting");
		crtrWi11.updateWiSuspendState(WiSuspendStateEnum.NONE);
		crtrWi11.updateWiMoveKind(WiMoveKindEnum.Other);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Yard move from a block not connected to any others via YPM is NOT eligible for splitting");
		// TEST060301 is the move kept out of the cross-track split checks (INVALID_CRTR_MOVE_IDS).
		assertWiIsNotEligibleForRailTzDecking(_data.getWorkInstruction("TEST060301"));

		LOGGER.info("");
		LOGGER.info("2. Test various destinations of the yard move");
		LOGGER.info("");

		LOGGER.info("Cross-track yard move IS eligible for splitting");
		crtrWi11.updateWiMoveKind(WiMoveKindEnum.YardMove);
		assertWiIsEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Yard move on same side of the track is NOT eligible for splitting");
		// Destination heap EH2, on the same side as origin EH1, so no crossing is needed.
		LocPosition heapPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "EH2", null,
															 crtrWi11.getWiUfv().getBasicLength(), true);
		crtrWi11.updateWiPosition(heapPos);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Cross-track yard move to a rail TZ on opposite side IS eligible for splitting");
		// Far-side TZ slot R006023.1 as destination keeps the move eligible.
		LocPosition tzSlot2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardStackBin("R006023.1"),
															 null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_2);
		crtrWi11.updateWiPosition(tzSlot2);
		assertWiIsEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Cross-track yard move to a rail TZ on same side (result of the rail TZ splitter) is NOT eligible for splitting");
		// E011001.1 is the near-side TZ slot; a move ending there is what a first split leaves.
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
		// Destination back to RT0093.1 before the origin cases.
		crtrWi11.updateWiPosition(originalToPos);
		assertWiIsEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Cross-track yard move from a rail TZ on origin side (result of the rail TZ splitter) IS eligible for splitting");
		UnitFacilityVisit ufv = crtrWi11.getWiUfv();
		tzSlot1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardStackBin("E011001.1"), null,
														 crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_1);
		// Unit moved to near-side slot E011001.1, as after the first stage completes; the crossing
		// still ahead keeps the move eligible.
		ufv.correctPosition(tzSlot1, true);
		assertWiIsEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Cross-track yard move from a rail TZ on origin side to rail TZ on destination side is NOT eligible for splitting");
		tzSlot2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardStackBin("R006023.1"),
												 null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_2);
		// With both ends at TZ slots no further split is possible.
		crtrWi11.updateWiPosition(tzSlot2);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Yard move from a rail TZ on destination side (result of the rail TZ splitter) is NOT eligible for splitting");
		crtrWi11.updateWiPosition(originalToPos);
		tzSlot2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardStackBin("R006023.1"),
												 null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_2);
		// Unit at far-side slot R006023.1 while heading to RT0093.1: the crossing is already done.
		ufv.correctPosition(tzSlot2, true);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		LOGGER.info("");
		LOGGER.info("Yard move from a logical block is NOT eligible for splitting");
		ufv.correctPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.COMM), true);
		assertWiIsNotEligibleForRailTzDecking(crtrWi11);

		endHibernate();
	}

	/**
	 * Default per-WQ cap on rail loads; read live by listRailTzDeckingCandidateWis and by the
	 * custom provider, so an override reaches both.
	 */
	private int _maxLoadMovesPerWqToSplitAtRailTz = 10;
	/**
	 * Zero by default; the cross-track tests raise this to 10 before their first solve.
	 * Default cross-track cap. It can be changed per test through
	 * overrideMaxCrossTrackMovesPerWqToSplitAtRailTz.
	 */
	private int _maxCrossTrackMovesPerWqToSplitAtRailTz = 0;
	/**
	 * Passed to the eligibility check, the candidate list and the custom provider; only
	 * testPredispatchAllMoveKindsWithSystemRailTzDecker sets it, to EH1.
	 */
	private String _defaultOriginYardPosNameForTbdu = "";
	/**
	 * The naming and EC flags are read only through the custom provider; they start false and the
	 * public setters change them.
	 */
	private boolean _isTransferQueueSplitSideDependent;
	private boolean _mustPlanDischargesToEcAfterSplit;
	private boolean _isTransferQueueSplitMoveKindDependent;
	private boolean _isTransferQueueSplitTrainVisitDependent;
	/**
	 * Not craneturnable
	 */
	private static final Collection<String> INVALID_CRTR_MOVE_IDS = ImmutableSet.of("TEST060301"); // moves left out of the cross-track split checks
	/**
	 * Set in setUp's first-time branch and used to rebuild the live positionable cache before
	 * solver runs.
	 */
	private static Long _yardKey;

	/**
	 * Splits TEST060101 in two stages with two mocks: the first run decks it at near-side slot
	 * E011001.1 with the transfer before the RGC; after that transfer completes, the second decks
	 * it at far-side slot R006023.1 with the transfer after.
	 */
	public void testPredispatchCrossTrackWiWithMockTzDecker() throws Exception {
		overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(MAX_CROSS_TRACK_MOVES_TO_SPLIT_AT_RAIL_TZ);
		startHibernateAtYard1111();
		LOGGER.info("");
		LOGGER.info("1. Cross-track move ready to be split at rail TZ");
		LOGGER.info("");
		// Only yard WQs active, under the cross-track cap of 10.
		setWqActivationForAllWqs(true, WqTypeEnum.YARD);
		WorkInstruction crtrWi1 = _data.getWorkInstruction("TEST060101");
		assertNotNull(crtrWi1);
		assertYardWiIsNotSplitAtRailTz(crtrWi1, "Y-YRD1111-EH1", "Y-YRD1111-RT0093.1");
		assertWiIsInRailTzDeckingCandidateList(crtrWi1);
		endHibernate();
		startHibernateAtYard1111();
		IRailTransferZoneDeckerCompletionEvent mockComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);
		EasyMock.expect(mockComplEvent.isFailToDeck(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(mockComplEvent.getChosenSlot(crtrWi1.getWiGkey())).andReturn("E011001.1").anyTimes();
		EasyMock.expect(mockComplEvent.getChosenStackGkey(crtrWi1.getWiGkey())).andReturn(getYardStackGkey("E011001.1")).anyTimes();
		EasyMock.expect(mockComplEvent.getChosenTierIndex(crtrWi1.getWiGkey())).andReturn(CRTR_11_TZ_TIER_1).anyTimes();
		// Any other candidate fails, without timeout.
		for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
			if (!wi.equals(crtrWi1)) {
				EasyMock.expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
				EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
			}
		}
		IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
		EasyMock.expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
		EasyMock.replay(mockComplEvent, mockInvoker);
		LOGGER.info("");
		LOGGER.info("2. Rail predispatcher runs once, splitting the cross-track move at the origin-side rail TZ");
		LOGGER.info("");
		runCustomSolver(mockInvoker);
		endHibernate();
		startHibernateAtYard1111();
		// Transfer from EH1 precedes the RGC, which still ends at RT0093.1; its tier must be the
		// one the mock reported.
		WorkInstruction transferWi1 = assertTransferPrecedesRgcWi(_data.getWorkInstruction("TEST060101"), "Y-YRD1111-EH1", "Y-YRD1111-RT0093.1");
		assertEquals("tier", CRTR_11_TZ_TIER_1, transferWi1.getWiPosition().getPosTier());
		endHibernate();
		startHibernateAtYard1111();
		// Second mock for the same WI, now choosing the far-side slot R006023.1.
		IRailTransferZoneDeckerCompletionEvent mockComplEvent2 = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);
		EasyMock.expect(mockComplEvent2.isFailToDeck(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(mockComplEvent2.isFailedToDeckDueToTimeout(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(mockComplEvent2.getChosenSlot(crtrWi1.getWiGkey())).andReturn("R006023.1").anyTimes();
		EasyMock.expect(mockComplEvent2.getChosenStackGkey(crtrWi1.getWiGkey())).andReturn(getYardStackGkey("R006023.1")).anyTimes();
		EasyMock.expect(mockComplEvent2.getChosenTierIndex(crtrWi1.getWiGkey())).andReturn(CRTR_11_TZ_TIER_2).anyTimes();
		for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
			if (!wi.equals(crtrWi1)) {
				EasyMock.expect(mockComplEvent2.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
				EasyMock.expect(mockComplEvent2.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
			}
		}
		IRailTransferZoneDeckerInvoker mockInvoker2 = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
		EasyMock.expect(mockInvoker2.invoke()).andReturn(mockComplEvent2).anyTimes();
		EasyMock.replay(mockComplEvent2, mockInvoker2);
		LOGGER.info("");
		LOGGER.info("3. Rail predispatcher runs again, nothing changes about the moves which have been split earlier");
		LOGGER.info("");
		startHibernateAtYard1111();
		// The move has an uncompleted origin-side transfer, so it is not a candidate and the new
		// slot is not applied.
		runCustomSolver(mockInvoker2);
		endHibernate();
		LOGGER.info("");
		startHibernateAtYard1111();
		assertTransferPrecedesRgcWi(_data.getWorkInstruction("TEST060101"), "Y-YRD1111-EH1", "Y-YRD1111-RT0093.1");
		assertUnitIsNotInRailTzDeckingCandidateList("TEST060101");
		LOGGER.info("");
		LOGGER.info("4. The cross-track move completes at the origin rail TZ");
		LOGGER.info("");
		transferWi1 = WorkInstruction.hydrate(transferWi1.getPrimaryKey());
		// Completing the transfer leaves the unit at E011001.1; the RGC now starts there and
		// becomes a candidate again.
		getControlManager().recordWiYardMove(transferWi1, WiMoveStageEnum.PUT_COMPLETE, null);
		endHibernate();
		LOGGER.info("");
		LOGGER.info("5. Rail predispatcher runs once, splitting the cross-track move at the destination-side rail TZ");
		LOGGER.info("");
		startHibernateAtYard1111();
		crtrWi1 = _data.getWorkInstruction("TEST060101");
		// The completed transfer ahead of the RGC is accepted because the unsplit check only
		// rejects transfers that mayConsiderComplete rejects.
		assertYardWiIsNotSplitAtRailTz(crtrWi1, "Y-YRD1111-E011001.1", "Y-YRD1111-RT0093.1");
		assertWiIsInRailTzDeckingCandidateList(crtrWi1);
		runCustomSolver(mockInvoker2);
		HibernateApi.getInstance().refresh(crtrWi1);
		// The RGC now runs from E011001.1 and a following transfer carries the unit to RT0093.1 at
		// the mock's tier.
		WorkInstruction transferWi2 = assertTransferFollowsRgcWi(crtrWi1, "Y-YRD1111-E011001.1", "Y-YRD1111-RT0093.1");
		assertEquals("tier", CRTR_11_TZ_TIER_2, transferWi2.getWiPosition().getPosTier());
		endHibernate();
		LOGGER.info("");
		LOGGER.info("6. Rail predispatcher runs again, nothing changes about the moves which have been split earlier");
		LOGGER.info("");
		startHibernateAtYard1111();
		runCustomSolver(mockInvoker2);
		endHibernate();
		LOGGER.info("");
		startHibernateAtYard1111();
		{
			assertTransferFollowsRgcWi(_data.getWorkInstruction("TEST060101"), "Y-YRD1111-E011001.1", "Y-YRD1111-RT0093.1");
			assertUnitIsNotInRailTzDeckingCandidateList("TEST060101");
		}
		endHibernate();
	}

	/**
	 * Runs the predispatcher over all cross-track moves: with no TZ allowing YardMove nothing is
	 * split and each move gets a Fail to Deck event; once YardMove is allowed every move is split
	 * with its transfer first and the events are gone.
	 */
	public void testPredispatchCrossTrackWi() throws Exception {
		overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(MAX_CROSS_TRACK_MOVES_TO_SPLIT_AT_RAIL_TZ);
		startHibernateAtYard1111();
		{
			setWqActivationForAllWqs(true, WqTypeEnum.YARD);
			LOGGER.info("");
			LOGGER.info("1. Cross-track moves ready to be split at rail TZ");
			LOGGER.info("");
			for (WorkInstruction wi : _data.getWorkInstructions().values()) {
				// TEST060301 is skipped in all three checks.
				if (WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind()) && !INVALID_CRTR_MOVE_IDS.contains(wi.getPrimaryEqId())) {
					HibernateApi.getInstance().refresh(wi);
					assertYardWiIsNotSplitAtRailTz(wi);
				}
			}
			LOGGER.info("");
			LOGGER.info("2. Rail predispatcher runs, no cross-track moves are split because no TZs have yard move kinds allowed");
			LOGGER.info("");
			setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch);
		}
		LOGGER.info("");
		endHibernate();
		startHibernateAtYard1111();
		{
			runCustomSolver();
			LOGGER.info("");
			for (WorkInstruction wi : _data.getWorkInstructions().values()) {
				if (WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind()) && !INVALID_CRTR_MOVE_IDS.contains(wi.getPrimaryEqId())) {
					HibernateApi.getInstance().refresh(wi);
					assertYardWiIsNotSplitAtRailTz(wi);
					// the FTD service event is still there for the moves that were not split
					assertFtdServiceEventExistsForWi(wi);
				}
			}
			LOGGER.info("");
			LOGGER.info("3. All TZs are set to allow yard moves.");
			LOGGER.info("Rail predispatcher runs, splitting all cross-track moves.");
			LOGGER.info("");
			setMoveKindsAllowedForAllTzs(WiMoveKindEnum.YardMove);
		}
		LOGGER.info("");
		endHibernate();
		startHibernateAtYard1111();
		{
			runCustomSolver();
			LOGGER.info("");
			for (WorkInstruction wi : _data.getWorkInstructions().values()) {
				if (wi.getWiMoveKind() == WiMoveKindEnum.YardMove && !INVALID_CRTR_MOVE_IDS.contains(wi.getPrimaryEqId())) {
					HibernateApi.getInstance().refresh(wi);
					assertTransferPrecedesRgcWi(wi);
					assertFtdServiceEventDoesNotExistForWi(wi);
				}
			}
		}
	}

	/**
	 * Gives every TZ in the fixture the same allowed move kinds; tests narrow them with it, for
	 * example to Other only, and expect the earlier kinds to be gone.
	 */
	protected void setMoveKindsAllowedForAllTzs(WiMoveKindEnum... inMoveKinds) {
		for (StackBlock tz : _data.getTransferZones().values()) {
			MoveKindAllowed.createOrUpdateMoveKindsAllowed(tz, Arrays.asList(inMoveKinds), ContextHelper.getThreadYard());
			LOGGER.info("createOrUpdateMoveKindsAllowed(" + tz.getAbnName() + ", " + Arrays.toString(inMoveKinds) + ")");
		}
	}

	/**
	 * Only WQs whose type is listed are touched; the others keep their state.
	 */
	protected void setWqActivationForAllWqs(boolean inDesiredActiveStatus, WqTypeEnum... inWqTypes) {
		List<WqTypeEnum> wqTypeList = Arrays.asList(inWqTypes);
		for (WorkQueue wq : _data.getWorkQueues().values()) {
			if (wqTypeList.contains(wq.getWqType())) {
				setWqActivation(inDesiredActiveStatus, wq);
			}
		}
	}

	/**
	 * Refreshes first to compare with the committed state; a null active flag counts as inactive,
	 * and a WQ already in the wanted state is left alone and not logged; the change goes through
	 * an instance hydrated by primary key.
	 */
	protected void setWqActivation(boolean inDesiredActiveStatus, WorkQueue inWq) {
		HibernateApi.getInstance().refresh(inWq);
		if (inDesiredActiveStatus != Boolean.TRUE.equals(inWq.getActive())) {
			WorkQueue.hydrate((Long)inWq.getPrimaryKey()).setActive(inDesiredActiveStatus);
			LOGGER.info((inDesiredActiveStatus ? "activated " : "deactivated ") + inWq);
		}
	}

	/**
	 * Activates one fixture WQ, looked up by name.
	 */
	protected void activateWq(String inWqName) {
		setWqActivation(true, _data.getWorkQueues().get(inWqName));
	}

	/**
	 * Refreshes each fixture POW and sets its dispatch mode to RAILPREDECK, the mode the
	 * eligibility test shows a rail load needs.
	 */
	protected void resetDispModeForAllPowsToRailPredeck() {
		for (PointOfWork pow : _data.getPows().values()) {
			HibernateApi.getInstance().refresh(pow);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.RAILPREDECK);
			LOGGER.info("updated " + pow + " dispatch mode to " + pow.getPointofworkDispatchModeEnum());
		}
	}

	/**
	 * Creates an export TBD empty on the outbound carrier visit of the named rail car, then a rail
	 * load plan for it to the given car position; a null WQ name is passed through as is, and the
	 * WI is not added to _data.
	 */
	@NotNull
	protected WorkInstruction createTbduRlodWi(String inEquipTypeId, String inRailCarId, String inPosOnCar, @Nullable String inWqName) {
		TbdUnit tbdu = TbdUnit.createTbdEmpty(ContextHelper.getThreadFacility(),
				_data.getRailcarVisit(inRailCarId).getOutboundCv(), EquipType.findEquipType(inEquipTypeId), getTestLineOp1(), UnitCategoryEnum.EXPORT);
		assertNotNull(tbdu);
		WorkInstruction tbdWi = new BaseWorkInstructionApi().createRailLoadPlanForTbd(inRailCarId, inPosOnCar, null, tbdu.getTbduGkey(), inWqName);
		assertNotNull(tbdWi);
		return tbdWi;
	}

	/**
	 * Creates a TBD empty on the complex's generic rail car visit and a YardMove WI for it to a
	 * 20-foot position in the named stack, in a WQ found or created under yard 1111.
	 */
	@NotNull
	protected WorkInstruction createTbduYardWi(String inEquipTypeId, String inYardPos, @Nullable String inWqName) throws BizViolation {
		CarrierVisit genRailCar = CarrierVisit.getGenericRailcarVisit(ContextHelper.getThreadComplex());
		TbdUnit tbdu = TbdUnit.createTbdEmpty(ContextHelper.getThreadFacility(), genRailCar, EquipType.findEquipType(inEquipTypeId), getTestLineOp1(), UnitCategoryEnum.EXPORT);
		assertNotNull(tbdu);
		WorkQueue wq = WorkQueue.findOrCreateWorkQueue(getYrd1111().getLocGkey(), inWqName);
		assertNotNull(wq);
		LocPosition yardPos = LocPosition.createYardPosition(getYrd1111(), inYardPos, null, EquipBasicLengthEnum.BASIC20, true);
		WorkInstruction tbdWi = WorkInstruction.createWorkInstruction(tbdu, 1d, WiMoveKindEnum.YardMove, wq, yardPos);
		assertNotNull(tbdWi);
		return tbdWi;
	}

	/**
	 * Runs the predispatcher with its default configuration for the fixture's track plan, so the
	 * suite's caps and flags do not apply; fails the test unless the status is SUCCESS and a
	 * completion event comes back.
	 */
	protected RailMovePredispatcherCompletionEvent runSolver() throws Exception {
		// Rebuilt from the yard key stored in setUp before solving.
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
		ISolveStatusEvent statusEvent = RailMovePredispatcherTestInvoker.runRailMovePredispatcher(ContextHelper.getThreadUserContext(), _data.getTrackPlanGkey());
		if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(statusEvent.getSolveStatusCode())) {
			fail("Solve Method failed: " + statusEvent.getMessages());
		}
		RailMovePredispatcherCompletionEvent completionEvent = (RailMovePredispatcherCompletionEvent) statusEvent.getCompletionEvent();
		assertNotNull("Solve Completion Event should not be null", completionEvent);
		return completionEvent;
	}

	/**
	 * Custom provider with no mock invoker; rebuilds the live positionable cache first.
	 */
	protected RailMovePredispatcherCompletionEvent runCustomSolver() throws Exception {
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
		final IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(_data.getTrackPlanGkey());
		return runCustomSolver(solveContext);
	}

	/**
	 * Puts the mock invoker into the context; this overload does not rebuild the positionable
	 * cache.
	 */
	protected RailMovePredispatcherCompletionEvent runCustomSolver(IRailTransferZoneDeckerInvoker inCustomInvoker) throws Exception {
		final IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(_data.getTrackPlanGkey());
		((BaseSolveContext) solveContext).setProperty("RAIL_TZ_DECKER_INVOKER", inCustomInvoker);
		return runCustomSolver(solveContext);
	}

	/**
	 * Attaches a new custom provider to the given context, runs the predispatcher, and fails on
	 * any status other than SUCCESS or on a missing completion event.
	 */
	protected RailMovePredispatcherCompletionEvent runCustomSolver(IRailMovePredispatcherSolveContext inSolveContext) throws Exception {
		((BaseSolveContext) inSolveContext).setProperty("CONFIG_PROVIDER", new CustomRailMovePredispatcherConfigurationProvider());
		ISolveStatusEvent statusEvent = RailMovePredispatcherTestInvoker.runRailMovePredispatcher(ContextHelper.getThreadUserContext(), inSolveContext);
		if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(statusEvent.getSolveStatusCode())) {
			fail("Solve Method failed: " + statusEvent.getMessages());
		}
		RailMovePredispatcherCompletionEvent completionEvent = (RailMovePredispatcherCompletionEvent) statusEvent.getCompletionEvent();
		assertNotNull("Solve Completion Event should not be null", completionEvent);
		return completionEvent;
	}

	/**
	 * Inner class: each getter reads the enclosing suite's field at call time, so overrides made
	 * between runs take effect without a new provider.
	 */
	private class CustomRailMovePredispatcherConfigurationProvider extends AbstractConfigurationProvider implements IRailMovePredispatcherConfigurationProvider {

		@Override
		public int getMaxLoadMovesPerWqToSplitAtRailTz() {
			return _maxLoadMovesPerWqToSplitAtRailTz;
		}

		@Override
		public int getMaxCrossTrackMovesPerWqToSplitAtRailTz() {
			return _maxCrossTrackMovesPerWqToSplitAtRailTz;
		}

		@Override
		@NotNull
		public String getDefaultOriginYardPosNameForTbdu() {
			return _defaultOriginYardPosNameForTbdu;
		}

		@Override
		public boolean mustPlanDischargesToEcAfterSplit() {
			return _mustPlanDischargesToEcAfterSplit;
		}

		@Override
		public boolean isTransferQueueSplitSideDependent() {
			return _isTransferQueueSplitSideDependent;
		}

		@Override
		public boolean isTransferQueueSplitMoveKindDependent() {
			return _isTransferQueueSplitMoveKindDependent;
		}

		@Override
		public boolean isTransferQueueSplitTrainVisitDependent() {
			return _isTransferQueueSplitTrainVisitDependent;
		}
	}
	/**
	 * Built on first use by splitWiUsingProblemSolver and then shared by every test, since the
	 * field is static.
	 */
	private static IProblemSolver _problemSolver;

	/**
	 * @param inRlod1TzSlot (rlod1Id, rlod1TzSlot) and (rlod2Id, rlod2TzSlot) must be on opposite sides of the rail car.
	 *                      "rdsc" is short for "rail discharge"
	 */
	private IRailTransferZoneDeckerInvoker createMockInvokerForRailLoadsAndDischargesFromOppositeSidesOfTracks(@NotNull final String inRlod1Id, @NotNull final String inRlod1TzSlot,
	                                                                                                           @NotNull final String inRlod2Id, @NotNull final String inRlod2TzSlot,
	                                                                                                           @NotNull final String inRlodTbduId, @NotNull final String inRlodTbduTzSlot,
	                                                                                                           @NotNull final String inRdsc1Id, @NotNull final String inRdsc1TzSlot,
	                                                                                                           @NotNull final String inRdsc2Id, @NotNull final String inRdsc2TzSlot) throws Exception {
		// Prepares a mock decker for the naming tests: two loads and a new TBD load in LQ1, two
		// discharges in DQ, each decked at its given slot with tier 1, and every other candidate
		// failing.
		startHibernateAtYard1111();

		// LQ1 is activated before the TBD load is created in it, and DQ before the candidate loop,
		// so the loop sees every WI the solver may ask about.
		activateWq("LQ1");

		// 2 loads, one at each 'side'
		WorkInstruction rlodWi1 = _data.getWorkInstructions().get(inRlod1Id);
		assertNotNull(rlodWi1);

		WorkInstruction rlodWi2 = _data.getWorkInstructions().get(inRlod2Id);
		assertNotNull(rlodWi2);

		// A tbd rail load go to either side of the track
		assertNull(_data.getWorkInstructions().get(inRlodTbduId));
		// Stored in _data under inRlodTbduId, which must not be there yet, so the later assertions
		// can find it by that key.
		WorkInstruction tbdWi = createTbduRlodWi("2200", "RCRA1", "1B1", "LQ1");
		_data.addWorkInstruction(inRlodTbduId, tbdWi);

		WorkInstruction rlodWi3 = _data.getWorkInstructions().get(inRlodTbduId);
		assertNotNull(rlodWi3);

		activateWq("DQ");

		// and 2 discharges
		WorkInstruction rdscWi1 = _data.getWorkInstructions().get(inRdsc1Id);
		assertNotNull(rdscWi1);

		WorkInstruction rdscWi2 = _data.getWorkInstructions().get(inRdsc2Id);
		assertNotNull(rdscWi2);

		// mock success event for our WIs
		IRailTransferZoneDeckerCompletionEvent mockComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);

		prepareMockForWi(mockComplEvent, rlodWi1, inRlod1TzSlot);
		prepareMockForWi(mockComplEvent, rlodWi2, inRlod2TzSlot);
		prepareMockForWi(mockComplEvent, rlodWi3, inRlodTbduTzSlot);
		prepareMockForWi(mockComplEvent, rdscWi1, inRdsc1TzSlot);
		prepareMockForWi(mockComplEvent, rdscWi2, inRdsc2TzSlot);

		// Every other candidate is recorded as a plain failure.
		for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
			if (!wi.equals(rlodWi1) && !wi.equals(rlodWi2) && !wi.equals(rlodWi3) &&
					!wi.equals(rdscWi1) && !wi.equals(rdscWi2)) {
				// fail to deck any other rail WI
				EasyMock.expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
				EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
			}
		}

		IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
		EasyMock.expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
		EasyMock.replay(mockComplEvent, mockInvoker);

		// Session ended before returning, since runCustomSolveStrategy runs in its own persistence
		// scope.
		endHibernate();

		return mockInvoker;
	}

	/**
	 * Runs the strategy once with the prepared mock, then checks in a new session the transfer WQ
	 * name of each of the five WIs.
	 */
	private void runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(@NotNull String inRlod1Id, @NotNull String inRlod1TzSlot, @NotNull String inExpectedRlod1TransferWqName,
	                                                                                                   @NotNull String inRlod2Id, @NotNull String inRlod2TzSlot, @NotNull String inExpectedRlod2TransferWqName,
	                                                                                                   @NotNull String inRlod3Id, @NotNull String inRlod3TzSlot, @NotNull String inExpectedRlod3TransferWqName,
	                                                                                                   @NotNull String inRdsc1Id, @NotNull String inRdsc1TzSlot, @NotNull String inExpectedRdsc1TransferWqName,
	                                                                                                   @NotNull String inRdsc2Id, @NotNull String inRdsc2TzSlot, @NotNull String inExpectedRdsc2TransferWqName
	) throws Exception {
		IRailTransferZoneDeckerInvoker mockInvoker =
				createMockInvokerForRailLoadsAndDischargesFromOppositeSidesOfTracks(inRlod1Id, inRlod1TzSlot,
						inRlod2Id, inRlod2TzSlot,
						inRlod3Id, inRlod3TzSlot,
						inRdsc1Id, inRdsc1TzSlot, inRdsc2Id, inRdsc2TzSlot);

		runCustomSolveStrategy(mockInvoker);
		LOGGER.info("");
		startHibernateAtYard1111();
		assertRailTransferWqForWi(inRlod1Id, inExpectedRlod1TransferWqName);
		assertRailTransferWqForWi(inRlod2Id, inExpectedRlod2TransferWqName);
		assertRailTransferWqForWi(inRlod3Id, inExpectedRlod3TransferWqName);
		assertRailTransferWqForWi(inRdsc1Id, inExpectedRdsc1TransferWqName);
		assertRailTransferWqForWi(inRdsc2Id, inExpectedRdsc2TransferWqName);
		endHibernate();
	}


	// ----------------------------
	// Test utils - custom invoker
	// ----------------------------

	private void assertRailTransferWqForWi(@NotNull String inRold1Id,
	                                       @NotNull String inExpectedRailTransferWqName) {
		// Looked up in _data, which includes the TBD WI stored by the mock preparation.
		WorkInstruction inWi = _data.getWorkInstructions().get(inRold1Id);
		HibernateApi.getInstance().refresh(inWi);

		WorkInstruction transferWi = assertWiIsSplitAtRailTz(inWi);
		String transferWqName = transferWi.getWiWorkQueue().getWqName();
		assertEquals("Rail transfer WQ for " + transferWi.describeWi(), inExpectedRailTransferWqName, transferWqName);
		LOGGER.info("Transfer " + transferWi.describeWi() + " was placed in " + inExpectedRailTransferWqName + " -- as expected");
	}

	/**
	 * Builds a solver from the Groovy strategy, data provider and configuration provider paths,
	 * with both context properties set, and runs it through a PersistenceTemplate for the yard
	 * 1111 test user.
	 */
	private void runCustomSolveStrategy(IRailTransferZoneDeckerInvoker inCustomInvoker) throws Exception {
		// use a custom problem solver.
		IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(_data.getTrackPlanGkey());
		((BaseSolveContext) solveContext).setProperty("RAIL_TZ_DECKER_INVOKER", inCustomInvoker);

		((BaseSolveContext) solveContext).setProperty("CONFIG_PROVIDER", new CustomRailMovePredispatcherConfigurationProvider());

		// use the problem solver
		IProblemSolver solver = getRailMovePredispatcherProblemSolver(solveContext);

		// run predispatcher with our custom Rail TZ decker invoker
		ISolveStatusEvent event = (ISolveStatusEvent) new PersistenceTemplate(getTestUserContextAtYrd1111()).invokeCallable(solver).throwIfError().getResult();
		// throwIfError has already raised any error of the run; success is asserted on the
		// returned status event.
		assertTrue("expecting success", event.isSuccess());
	}

	/**
	 * Assembles a problem solver from the Groovy resources, tagged with this suite's name as
	 * problem type.
	 */
	private static IProblemSolver getRailMovePredispatcherProblemSolver(ISolveContext inSolveContext) {
		return IProblemSolver.newBuilder()
		                                      .setSolveContext(inSolveContext)
		                                      .setSolveStrategyFromPath("/extension/system/rail/RailMovePredispatcherSolveStrategy.groovy")
		                                      .setDataProviderFromPath("/extension/system/rail/RailMovePredispatcherDataProvider.groovy")
		                                      .setConfigProviderFromPath("/extension/system/rail/RailMovePredispatcherConfigurationProvider.groovy")
		                                      .setProblemType("RailMovePredispatcherSaTestSuite")
		                                      .buildProblemSolver();
	}


	// ----------------------------
	// Test utils - split wi
	// ----------------------------

	@NotNull
	private WorkInstruction createRailTransferWiAndAssertItsWqName(@NotNull WorkInstruction inContextWi,
	                                                               boolean inTransferBeforeRgcWi,
	                                                               @NotNull String inTzSlotStr, @NotNull Long inTzTier,
	                                                               @NotNull String inExpectedWqName, @NotNull String inLogPreText) throws Exception {
		// Opens its own session, refreshes the WI, splits it at the given slot and tier, and
		// checks the transfer and its WQ name; the returned transfer belongs to the ended session.
		startHibernateAtYard1111();
		HibernateApi.getInstance().refresh(inContextWi);

		splitWiUsingProblemSolver(inContextWi, inTzSlotStr, inTzTier);

		// inTransferBeforeRgcWi selects which side the transfer must be on; no positions are
		// checked.
		WorkInstruction transferWi = assertWiSplitAtRailTz(inContextWi, inTransferBeforeRgcWi, true, null, null);
		assertNotNull(transferWi);
		String transferWiWqName = transferWi.getWiWorkQueue().getWqName();
		assertEquals(inExpectedWqName, transferWiWqName);
		logWiWithWqName(inLogPreText, transferWi);
		endHibernate();
		return transferWi;
	}

	/**
	 * Splits through the strategy's splitAndMarkWiAtRailTz with the given slot and tier, so no
	 * decker, mock or candidate list is involved.
	 */
	@NotNull
	private static WorkInstruction splitWiUsingProblemSolver(
			@NotNull WorkInstruction inWi, @NotNull String inTzSlotStr, @NotNull Long inTzTier) throws Exception {
		// The lazily built solver's context carries no track plan gkey and no CONFIG_PROVIDER
		// property.
		if (_problemSolver == null) {
			_problemSolver = getRailMovePredispatcherProblemSolver(new DefaultRailMovePredispatcherSolveContext(null));
		}
		IRailMovePredispatcherSolveStrategy ss = (IRailMovePredispatcherSolveStrategy) _problemSolver.getSolveStrategy();
		return ss.splitAndMarkWiAtRailTz(inWi, getYardStackBin(inTzSlotStr), inTzTier);
	}

	/**
	 * Looks the stack up in the active yard model and fails the test on an unknown name, so
	 * callers never get null.
	 */
	private static AbstractBin getYardStackBin(@NotNull String inYardStackName) throws BizViolation {
		AbstractBin bin = getYardUtils().findYardStackFromPositionId(ArgoBizFacade.getActiveYardModel(), inYardStackName);
		assertNotNull("Bin not found for " + inYardStackName, bin);
		return bin;
	}

	private static Long getYardStackGkey(@NotNull String inYardStackName) throws BizViolation {
		return getYardStackBin(inYardStackName).getAbnGkey();
	}

	private static void logWiWithWqName(@NotNull String inPreText, @NotNull WorkInstruction inWi) {
		LOGGER.info(inPreText + inWi.describeWi() + ", in queue " + inWi.getWiWorkQueue().getWqName());
	}


	// ----------------------------
	// Test utils - verify door dir
	// ----------------------------

	private void splitRailWiAndVerifyDoorDir(@NotNull String inUnitToSplit, @NotNull DoorDirectionEnum inDoorDirToSetAndVerify,
	                                         boolean inFlipRailCar, @NotNull String inTzSlotStr,
	                                         @NotNull DoorDirectionEnum inExpectedDoorDirForTransferWi) throws Exception {
		// Sets the crane WI's door direction and the rail car's flip flag, then splits and checks
		// the transfer's door direction.
		WorkInstruction craneWi = _data.getWorkInstruction(inUnitToSplit);
		craneWi.updateWiDoorDirection(inDoorDirToSetAndVerify);

		// The rail car end is the destination for a RailLoad and the origin for any other move
		// kind.
		LocPosition railCarPos = (craneWi.getWiMoveKind() == WiMoveKindEnum.RailLoad) ? craneWi.getWiToPosition() : craneWi.getWiFromPosition();
		assertEquals(LocTypeEnum.RAILCAR, railCarPos.getPosLocType());
		// The visit is loaded by the location gkey of that rail car position.
		RailcarVisit rcv = (RailcarVisit)HibernateApi.getInstance().get(RailcarVisit.class, railCarPos.getPosLocGkey());
		assertNotNull(rcv);
		rcv.updateRcarvIsDirFlipped(inFlipRailCar);

		LOGGER.debug("");
		LOGGER.debug("Verifying splitting of " + craneWi.describeWi() +
				" with planned " + craneWi.getWiDoorDirection() +
				", rail car " + (inFlipRailCar ? "flipped" : "NOT flipped"));
		LOGGER.debug("");
		splitWiAndVerifyDoorDir(craneWi, inTzSlotStr, inExpectedDoorDirForTransferWi);
	}

	/**
	 * Splits at the origin slot, completes that transfer, then splits again at the destination
	 * slot, expecting the planned direction both times.
	 */
	private void splitCrossTrackWiAndVerifyDoorDir(@NotNull String inUnitToSplit, @NotNull DoorDirectionEnum inDoorDirToSetAndVerify,
	                                               @NotNull String inOriginTzSlotStr, @NotNull String inDestTzSlotStr) throws Exception {
		WorkInstruction craneWi = _data.getWorkInstruction(inUnitToSplit);
		craneWi.updateWiDoorDirection(inDoorDirToSetAndVerify);

		LOGGER.debug("");
		LOGGER.debug("Verifying splitting of " + craneWi.describeWi() +
				" with planned " + craneWi.getWiDoorDirection());
		LOGGER.debug("");
		// crt put wi
		WorkInstruction crtr1XferWi1 = splitWiAndVerifyDoorDir(craneWi, inOriginTzSlotStr, inDoorDirToSetAndVerify);
		// CARRY_UNDERWAY then PUT_COMPLETE leaves the unit in the origin TZ slot, the state the
		// second split starts from.
		crtr1XferWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		getControlManager().recordWiYardMove(crtr1XferWi1, WiMoveStageEnum.PUT_COMPLETE, null);

		// then crt get wi
		splitWiAndVerifyDoorDir(craneWi, inDestTzSlotStr, inDoorDirToSetAndVerify);
	}

	@NotNull
	private WorkInstruction splitWiAndVerifyDoorDir(@NotNull WorkInstruction inCraneWi, @NotNull String inTzSlotStr,
	                                                @NotNull DoorDirectionEnum inExpectedDoorDirForTransferWi) throws Exception {
		WorkInstruction transferWi = splitWiUsingProblemSolver(inCraneWi, inTzSlotStr, 1L);
		assertWiDoorDir(transferWi, inExpectedDoorDirForTransferWi);
		return transferWi;
	}

	/**
	 * Records a successful decking of one WI at the given slot with tier 1; the stack gkey is
	 * looked up while recording, so the slot must exist.
	 */
	private static void prepareMockForWi(@NotNull IRailTransferZoneDeckerCompletionEvent inMockComplEvent,
	                                     @NotNull final WorkInstruction inWi,
	                                     @NotNull final String inWiTzSlot) throws Exception {
		EasyMock.expect(inMockComplEvent.isFailToDeck(inWi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(inMockComplEvent.isFailedToDeckDueToTimeout(inWi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(inMockComplEvent.getChosenSlot(inWi.getWiGkey())).andReturn(inWiTzSlot).anyTimes();
		EasyMock.expect(inMockComplEvent.getChosenStackGkey(inWi.getWiGkey())).andReturn(getYardStackGkey(inWiTzSlot)).anyTimes();
		EasyMock.expect(inMockComplEvent.getChosenTierIndex(inWi.getWiGkey())).andReturn(1l).anyTimes();
	}


	// ----------------------------
	// Test utils - assertions
	// ----------------------------

	protected void assertWiFromAndToPos(@NotNull WorkInstruction inWi,
	                                    @NotNull String inFromPosName,
	                                    @NotNull String inToPosName) {
		// Compares full position names such as Y-YRD1111-RT0011.1 or R-RCRA1-1B1.
		assertEquals("Plan " + inWi.describeWi() + " should be from the specified slot ", inFromPosName, inWi.getWiFromPosition().getPosName());
		assertEquals("Plan " + inWi.describeWi() + " should be to the specified slot ", inToPosName, inWi.getWiToPosition().getPosName());
		LOGGER.debug(inWi.describeWi() + " has the origin " + inFromPosName + " and destination " + inToPosName + " -- as expected");
	}

	protected void assertWiDoorDir(@NotNull WorkInstruction inWi, @NotNull DoorDirectionEnum inExpectedDoorDir) {
		assertEquals("door direction of " + inWi.describeWi(), inExpectedDoorDir, inWi.getWiDoorDirection());
		LOGGER.debug(inWi.describeWi() + " has " + inExpectedDoorDir + " -- as expected");
	}

	/**
	 * Rail WIs only: the side of the transfer is derived from the move kind by the four-argument
	 * assertWiSplitAtRailTz.
	 */
	protected WorkInstruction assertWiIsSplitAtRailTz(@NotNull WorkInstruction inWi) {
		return assertWiSplitAtRailTz(inWi, true, null, null);
	}

	protected WorkInstruction assertWiIsSplitAtRailTz(@NotNull WorkInstruction inWi, @NotNull String inFromPosName, @NotNull String inToPosName) {
		return assertWiSplitAtRailTz(inWi, true, inFromPosName, inToPosName);
	}

	/**
	 * Yard moves: the transfer must come before the RGC, as after a first-stage split.
	 */
	protected WorkInstruction assertTransferPrecedesRgcWi(@NotNull WorkInstruction inWi) {
		return assertWiSplitAtRailTz(inWi, true, true, null, null);
	}

	protected WorkInstruction assertTransferPrecedesRgcWi(@NotNull WorkInstruction inWi, @NotNull String inFromPosName, @NotNull String inToPosName) {
		return assertWiSplitAtRailTz(inWi, true, true, inFromPosName, inToPosName);
	}

	/**
	 * Yard moves: the transfer must follow the RGC, as after a second-stage split.
	 */
	protected WorkInstruction assertTransferFollowsRgcWi(@NotNull WorkInstruction inWi) {
		return assertWiSplitAtRailTz(inWi, false, true, null, null);
	}

	protected WorkInstruction assertTransferFollowsRgcWi(@NotNull WorkInstruction inWi, @NotNull String inFromPosName, @NotNull String inToPosName) {
		return assertWiSplitAtRailTz(inWi, false, true, inFromPosName, inToPosName);
	}

	protected void assertYardWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi) {
		assertYardWiIsNotSplitAtRailTz(inWi, null, null);
	}

	/**
	 * A yard move's transfer side cannot be derived from its kind, so both sides are checked:
	 * neither an earlier nor a later uncompleted transfer may be present.
	 */
	protected void assertYardWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi, @Nullable String inFromPosName, @Nullable String inToPosName) {
		assertEquals("please use assertWiIsNotSplitAtRailTz()", WiMoveKindEnum.YardMove, inWi.getWiMoveKind());

		assertWiSplitAtRailTz(inWi, true, false, inFromPosName, inToPosName);
		assertWiSplitAtRailTz(inWi, false, false, inFromPosName, inToPosName);
	}

	protected void assertWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi) {
		assertWiIsNotSplitAtRailTz(inWi, null, null);
	}

	/**
	 * Rejects yard moves, whose transfer side cannot be derived from the move kind.
	 */
	protected void assertWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi, @Nullable String inFromPosName, @Nullable String inToPosName) {
		assertFalse("please use assertYardWiIsNotSplitAtRailTz()", WiMoveKindEnum.YardMove == inWi.getWiMoveKind());

		assertWiSplitAtRailTz(inWi, false, inFromPosName, inToPosName);
	}

	/**
	 * Maps the move kind to the transfer's side: RailLoad requires a LOAD WQ and a transfer before
	 * the RGC, RailDisch a DISCH WQ and one after; YardMove and any other kind fail with a pointer
	 * to the right helper.
	 */
	@Nullable
	protected WorkInstruction assertWiSplitAtRailTz(@NotNull WorkInstruction inWi, boolean inExpectToBeSplit, @Nullable String inFromPosName, @Nullable String inToPosName) {
		boolean transferBeforeRgcWi = false;

		if (inWi.getWiMoveKind() == WiMoveKindEnum.RailLoad) {
			assertEquals(inWi.describeWi() + " " + inWi.getWiWorkQueue() + " type", WqTypeEnum.LOAD, inWi.getWiWorkQueue().getWqType());
			transferBeforeRgcWi = true;

		} else if (inWi.getWiMoveKind() == WiMoveKindEnum.RailDisch) {
			assertEquals(inWi.describeWi() + " " + inWi.getWiWorkQueue() + " type", WqTypeEnum.DISCH, inWi.getWiWorkQueue().getWqType());
			transferBeforeRgcWi = false;

		} else if (inWi.getWiMoveKind() == WiMoveKindEnum.YardMove) {
			if (inExpectToBeSplit) {
				fail("please use assertTransferPrecedesRgcWi() or assertTransferFollowsRgcWi() for verifying " + inWi.describeWi());
			} else {
				fail("please use assertYardWiIsNotSplitAtRailTz() for verifying " + inWi.describeWi());
			}
		} else {
			fail("unexpected move kind " + inWi.describeWi());
			return null;
		}

		return assertWiSplitAtRailTz(inWi, transferBeforeRgcWi, inExpectToBeSplit, inFromPosName, inToPosName);
	}

    /**
     * Check whether the input RGC WI is split at a rail TZ, as expected.
     * @param inInRgcWi The RGC WI.
     * @param inFetchStageMoveAppearsBeforeRgcWi If the transfer WI appears before the RGC.
     *                                           If true, the TP is the origin position of the RGC.
     *                                           If false, the TP is the destination position of the RGC.
     * @param inIsSplitAtRailTzExpected True if the RGC is expected to be split at the rail TZ.
     * @param inExpectedRailTzStagePosName Expected origin position name of the first move of the split.
     *                                     If null, it will not be asserted.
     * @param inExpectedRailTzDecPosName Expected destination position name of the second move of the split.
     *                                   If null, the positions of a split are not asserted.
     * @return The previous (or next) WI of the RGC.
     */
    @Nullable
    protected WorkInstruction assertWiSplitAtRailTz(@NotNull WorkInstruction inInRgcWi,
                                                    boolean inFetchStageMoveAppearsBeforeRgcWi,
                                                    boolean inIsSplitAtRailTzExpected,
                                                    @Nullable String inExpectedRailTzStagePosName,
                                                    @Nullable String inExpectedRailTzDecPosName) {
        // For a transfer before the RGC, the RGC's origin is its TZ end; for one after, its
        // destination.
        LocPosition tpPos = inFetchStageMoveAppearsBeforeRgcWi ?
                inInRgcWi.getWiFromPosition() : inInRgcWi.getWiToPosition();
        String tpPosDesc = inFetchStageMoveAppearsBeforeRgcWi ? " origin " : " destination ";
        WorkInstruction transferWi = inFetchStageMoveAppearsBeforeRgcWi ?
                inInRgcWi.getPreviousWorkInstruction() : inInRgcWi.getNextWorkInstruction();
        String transferBeforeOrAfterRgcWi = inFetchStageMoveAppearsBeforeRgcWi ? "before" : "after";
        if (inIsSplitAtRailTzExpected) {
            assertNotNull("Transfer WI present " + transferBeforeOrAfterRgcWi + " RGC " + inInRgcWi.describeWi(), tpPos);
            // That end must be a rail TP as isRailTp decides.
            assertTrue(inInRgcWi.describeWi() + tpPosDesc + tpPos + " is a rail TP", isRailTp(tpPos.getPosBin()));

            assertNotNull("Transfer WI present " + transferBeforeOrAfterRgcWi +" RGC " + inInRgcWi.describeWi(), transferWi);
            // Transfer WIs must be in a WQ of type YARD, whatever its name.
            assertEquals(transferWi.describeWi() + " should be in the rail transfer WQ, found in " + transferWi.getWiWorkQueue(),
                    WqTypeEnum.YARD, transferWi.getWiWorkQueue().getWqType());

            // A positive sequence number is required on the transfer.
            assertTrue(transferWi.describeWi() + " should have non-0 sequence #", transferWi.getWiSequence().longValue() > 0L);

            // Fetch states mark the split: IMMINENT_MOVE on the RGC, STANDARD_FETCH on its
            // transfer.
            assertEquals(inInRgcWi.describeWi() + " WiEcStateFetch", WiEcStateEnum.IMMINENT_MOVE, inInRgcWi.getWiEcStateFetch());
            assertEquals(transferWi.describeWi() + " WiEcStateFetch", WiEcStateEnum.STANDARD_FETCH, transferWi.getWiEcStateFetch());

            // Positions are checked only when a destination name is given; the stage name may be
            // null on its own.
            if (inExpectedRailTzDecPosName != null) {
                if (inFetchStageMoveAppearsBeforeRgcWi) {
                    if (inExpectedRailTzStagePosName != null) {
                        assertEquals("Transfer " + transferWi.describeWi() + " should be from the specified slot ",
                                inExpectedRailTzStagePosName, transferWi.getWiFromPosition().getPosName());
                    }
                    assertEquals("RGC " + inInRgcWi.describeWi() + " should be to the specified slot ",
                            inExpectedRailTzDecPosName, inInRgcWi.getWiToPosition().getPosName());
                } else {
                    if (inExpectedRailTzStagePosName != null) {
                        assertEquals("RGC " + inInRgcWi.describeWi() + " should be from the specified slot ",
                                inExpectedRailTzStagePosName, inInRgcWi.getWiFromPosition().getPosName());
                    }
                    assertEquals("Transfer " + transferWi.describeWi() + " should be to the specified slot ",
                            inExpectedRailTzDecPosName, transferWi.getWiToPosition().getPosName());
                }

                LOGGER.debug(inInRgcWi.describeWi() + " is split at rail TZ and marked for fetch -- as expected");
            }
        } else {
            // Unsplit allows a neighbouring transfer that may be considered complete, such as the
            // finished origin-side transfer of a cross-track move; an incomplete one fails.
            if (transferWi != null && !transferWi.mayConsiderComplete()) {
                fail("Incomplete transfer " + transferWi.describeWi() + " present for " + inInRgcWi.describeWi());
            }

            LOGGER.debug(inInRgcWi.describeWi() + " is NOT split at rail TZ -- as expected");

            // Positions of an unsplit WI are checked only when both names are given.
            if (inExpectedRailTzStagePosName != null && inExpectedRailTzDecPosName != null) {
                assertWiFromAndToPos(inInRgcWi, inExpectedRailTzStagePosName, inExpectedRailTzDecPosName);
            }
        }

        return transferWi;
    }

    /**
     * Takes the bin's ancestor at level 2 as its TZ and scans that TZ's associations; at the first
     * whose stowage bin is a TrackPlan, the result is whether the bin's transfer location is
     * ROWHIGH or ROWLOW.
     */
    protected boolean isRailTp(@NotNull AbstractBin inBin) {
        AbstractBin tzBin = inBin.findAncestorBinAtLevel(2L);
        // No ancestor at level 2, or no track plan association below, gives false.
        if (tzBin == null) {
            return false;
        }

        List<TransferZoneAssociation> tzAssociations =
                TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(tzBin.getAbnGkey());
        for (TransferZoneAssociation association : tzAssociations) {
            AbstractBin bin = association.getTzaStowageBin();
            if (AbstractBin.isBinInstanceOf(bin, TrackPlan.class)) {
                TransferLocationEnum tzaLocation = getYardUtils().findTransferLocation(inBin);
                return tzaLocation == TransferLocationEnum.ROWHIGH || tzaLocation == TransferLocationEnum.ROWLOW;
            }
        }

        return false;
    }

    protected void assertWiIsEligibleForRailTzDecking(@NotNull WorkInstruction inRgcWi) {
        assertWiEligibilityForRailTzDecking(inRgcWi, true);
    }

    protected void assertWiIsNotEligibleForRailTzDecking(@NotNull WorkInstruction inRgcWi) {
        assertWiEligibilityForRailTzDecking(inRgcWi, false);
    }

    /**
     * Representative TZs are fetched once per test instance and cached in _repCrossTrackTzs; each
     * check asks a new strategy instance with the fixture's track plan and TBD origin setting.
     */
    protected void assertWiEligibilityForRailTzDecking(
            @NotNull WorkInstruction inRgcWi, boolean inExpectedToBeEligible) {
        StringBuilder reasonString = new StringBuilder();
        if (_repCrossTrackTzs == null) {
            _repCrossTrackTzs = getDefaultRailMovePredispatcherSolveStrategy().
                    getRepresentativeTzsOnSeparateTrackSides(_data.getTrackPlanGkey());
        }

        boolean isWiCandidate = getDefaultRailMovePredispatcherSolveStrategy().isWiEligibleForRailTzDecking(
                inRgcWi, _data.getTrackPlanGkey(), _defaultOriginYardPosNameForTbdu, _repCrossTrackTzs, reasonString);
        // The strategy fills reasonString: it goes into the failure message when eligibility was
        // expected and into the log when it was not.
        if (inExpectedToBeEligible) {
            assertEquals("isWiEligibleForRailTzDecking(" + inRgcWi.describeWi() + ") reason: " + reasonString,
                    inExpectedToBeEligible, isWiCandidate);
            LOGGER.debug("isWiEligibleForRailTzDecking(" + inRgcWi.describeWi() + ") returning true -- as expected");
        } else {
            assertEquals("isWiEligibleForRailTzDecking(" + inRgcWi.describeWi() + ")",
                    inExpectedToBeEligible, isWiCandidate);
            LOGGER.debug("isWiEligibleForRailTzDecking(" + inRgcWi.describeWi() +
                    ") returning false -- as expected, reason: " + reasonString);
        }
    }

    protected void assertWiIsInRailTzDeckingCandidateList(@NotNull WorkInstruction inRgcWi) {
        assertWiPresenceInRailTzDeckingCandidateList(inRgcWi, true);
        LOGGER.debug("listRailTzDeckingCandidateWis() includes " + inRgcWi.describeWi() + " -- as expected");
    }

    /**
     * Check that the WI is not in the list of rail TZ decking candidates.
     *
     * @param inRgcWi The RGC to assert.
     */
    protected void assertWiIsNotInRailTzDeckingCandidateList(@NotNull WorkInstruction inRgcWi) {
        assertWiPresenceInRailTzDeckingCandidateList(inRgcWi, false);
        LOGGER.debug("listRailTzDeckingCandidateWis() excludes " + inRgcWi.describeWi() + " -- as expected");
    }

    /**
     * Makes sure no WIs of the given unit are in the list of candidates.
     *
     * @param inCtrId The id of the unit whose WIs must be absent.
     */
    protected void assertUnitIsNotInRailTzDeckingCandidateList(@NotNull String inCtrId) {
        // Matches by primary equipment id, so every WI of the unit, transfers included, must be
        // absent.
        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            assertFalse("listRailTzDeckingCandidateWis() includes " + wi.describeWi(), inCtrId.equals(wi.getPrimaryEqId()));
        }
        LOGGER.debug("listRailTzDeckingCandidateWis() excludes all WIs of " + inCtrId + " -- as expected");
    }

    /**
     * Check that the TZ Decker Fail-to-Deck service event exists for the given WI.
     *
     * @param inWi The WI to check for a service event.
     */
    protected void assertFtdServiceEventExistsForWi(WorkInstruction inWi) {
        assertFtdServiceEventExistenceForWi(inWi, true);
        LOGGER.debug("Rail TZ Decker Fail to Deck Service Event found for " + inWi.describeWi() + " -- as expected");
    }

    /**
     * Asserts TZ Decker Fail-to-Deck service event does not exist for the given WI.
     *
     * @param inWi The WI to check for a service event.
     */
    protected void assertFtdServiceEventDoesNotExistForWi(WorkInstruction inWi) {
        assertFtdServiceEventExistenceForWi(inWi, false);
        LOGGER.debug("Rail TZ Decker Fail to Deck Service Event was not found for " + inWi.describeWi() + " -- as expected");
    }

    /**
     * Asserts TZ Decker Fail-to-Deck service event, for the given WI, either does or does not lie in system, based upon
     * parameter.
     *
     * @param inWi             WI to assert the existence of service event for.
     * @param inExpectedResult If the service event should have been found to lie in system.
     */
    protected void assertFtdServiceEventExistenceForWi(WorkInstruction inWi, boolean inExpectedResult) {
        // The event type comes from the WI, and only unacknowledged events related to the WI's
        // entity and gkey count.
        EventType eventType = TransferZoneDeckerUtils.getEventTypeForTzDeckerFailToDeck(inWi);
        List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(inWi.getEntityName(), inWi.getWiGkey(), eventType);
        assertEquals("TZ Decker Fail to Deck Service Event present for " + inWi.describeWi(), inExpectedResult, !events.isEmpty());

        if (inExpectedResult) {
            // Requiring exactly one event when one is expected is what catches duplicates from
            // repeated runs.
            assertTrue("More than 1 (found " + events.size() + ") TZ Decker Fail to Deck Service Event present for " +
                            inWi.describeWi(), events.size() == 1);
        }
    }

    /**
     * List the WIs to split at a rail TZ, using the default strategy with this suite's current settings.
     *
     * @return the candidate WIs.
     */
    protected final List<WorkInstruction> listRailTzDeckingCandidateWis() {

        // Uses a new default strategy with the suite's current TBD origin and both caps, the same
        // values the custom provider gives solver runs.
        return getDefaultRailMovePredispatcherSolveStrategy().listRailTzDeckingCandidateWis(_data.getTrackPlanGkey(),
                _defaultOriginYardPosNameForTbdu, _maxLoadMovesPerWqToSplitAtRailTz, _maxCrossTrackMovesPerWqToSplitAtRailTz);
    }

    protected void assertWiPresenceInRailTzDeckingCandidateList(
            @NotNull WorkInstruction inWi, boolean inExpectedInTheList) {
        // Builds the candidate list anew on each call, so it reflects every change committed or
        // flushed so far.
        List<WorkInstruction> wisToTzDeck = listRailTzDeckingCandidateWis();
        assertEquals("listRailTzDeckingCandidateWis() includes " + inWi.describeWi(),
                inExpectedInTheList, wisToTzDeck.contains(inWi));
    }

    protected void assertCountOfRailTzDeckingCandidateWis(int inExpectedNumberOfCandidateWis) {

        List<WorkInstruction> wisToTzDeck = listRailTzDeckingCandidateWis();
        // Compares the size of the freshly built list with the expected number.
        assertEquals("length of listRailTzDeckingCandidateWis() list",
                inExpectedNumberOfCandidateWis, wisToTzDeck.size());
        LOGGER.debug("length of listRailTzDeckingCandidateWis() list is " + inExpectedNumberOfCandidateWis + " -- as expected");
    }

    /**
     * Creates the strategy from DEFAULT_RAIL_MOVE_PREDISP_STRATEGY through the in-memory Groovy
     * class cache on every call; any exception fails the test.
     */
    protected IRailMovePredispatcherSolveStrategy getDefaultRailMovePredispatcherSolveStrategy() {
        try {
            return (IRailMovePredispatcherSolveStrategy) ArgoTestUtil
                    .createGroovyClassInstanceInMemClassCache(DEFAULT_RAIL_MOVE_PREDISP_STRATEGY);

        } catch (Exception e) {
            fail(e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Takes effect at once for candidate lists and at the next custom solver run.
     */
    protected void overrideMaxLoadMovesPerWqToSplitAtRailTz(int inMaxLoadMovesPerWqToSplitAtRailTz) {
        _maxLoadMovesPerWqToSplitAtRailTz = inMaxLoadMovesPerWqToSplitAtRailTz;
        LOGGER.info("MaxLoadMovesPerWqToSplitAtRailTz set to " + _maxLoadMovesPerWqToSplitAtRailTz);
    }

    /**
     * Same as the load cap, for cross-track moves; 0 until a test raises it.
     */
    protected void overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(int inMaxCrossTrackMovesPerWqToSplitAtRailTz) {
        _maxCrossTrackMovesPerWqToSplitAtRailTz = inMaxCrossTrackMovesPerWqToSplitAtRailTz;
        LOGGER.info("MaxCrossTrackMovesPerWqToSplitAtRailTz set to " + _maxCrossTrackMovesPerWqToSplitAtRailTz);
    }

    /**
     * Reaches eligibility checks, candidate lists and custom solver runs.
     */
    protected void overrideDefaultOriginYardPosNameForTbdu(String inDefaultOriginYardPosNameForTbdu) {
        _defaultOriginYardPosNameForTbdu = inDefaultOriginYardPosNameForTbdu;
        LOGGER.info("DefaultOriginYardPosNameForTbdu set to " + _defaultOriginYardPosNameForTbdu);
    }

    /**
     * Indicate if the transfer queue split is dependent upon WI side.
     *
     * @param inIsTransferQueueSplitSideDependent True if side dependent, false otherwise.
     */
    public void setTransferQueueSplitSideDependent(boolean inIsTransferQueueSplitSideDependent) {
        _isTransferQueueSplitSideDependent = inIsTransferQueueSplitSideDependent;
    }


    /**
     * Read by the custom provider; when true, a split discharge to a yard stack is planned on to
     * EQPC, as step 4 of the discharge test shows.
     */
    public void setMustPlanDischargesToEcAfterSplit(boolean inMustPlanDischargesToEcAfterSplit) {
        _mustPlanDischargesToEcAfterSplit = inMustPlanDischargesToEcAfterSplit;
    }


    /**
     * Indicate if the transfer queue split is dependent upon WI move kind.
     *
     * @param inIsTransferQueueSplitMoveKindDependent True if move kind dependent, false otherwise.
     */
    public void setTransferQueueSplitMoveKindDependent(boolean inIsTransferQueueSplitMoveKindDependent) {
        _isTransferQueueSplitMoveKindDependent = inIsTransferQueueSplitMoveKindDependent;
    }

    /**
     * Indicate if the transfer queue split is dependent upon the train visit.
     *
     * @param inIsTransferQueueSplitTrainVisitDependent True if train visit dependent, false otherwise.
     */
    public void setTransferQueueSplitTrainVisitDependent(boolean inIsTransferQueueSplitTrainVisitDependent) {
        _isTransferQueueSplitTrainVisitDependent = inIsTransferQueueSplitTrainVisitDependent;
    }

    /**
     * Filled lazily by assertWiEligibilityForRailTzDecking.
     */
    private List<AbstractBin> _repCrossTrackTzs;

    // File names
    private static final String RGC_LAYOUT_DATA_XML = "testdata/rgcdata/RailMovePredispatchLayoutData.xml";
    /**
     * Move part of the fixture, loaded again for every test by initMoveData.
     */
    private static final String RGC_MOVE_DATA_XML = "testdata/rgcdata/RailMovePredispatchMoveData.xml";

    // Transfer WI/RGC split
    private static final String DEFAULT_RAIL_MOVE_PREDISP_STRATEGY =
            "extension/system/rail/RailMovePredispatcherSolveStrategy.groovy";
    /**
     * Cross-track cap the cross-track tests apply before their runs.
     */
    private static final int MAX_CROSS_TRACK_MOVES_TO_SPLIT_AT_RAIL_TZ = 10;

    // Transfer zones
    private static final String TRANSFER_ZONE_NAME_1 = "RDKTZ1";
    private static final String TRANSFER_ZONE_NAME_2 = "RDKTZ2";
    /**
     * RDKTZ1 and ETZ1 are the two representative TZs expected by
     * testRepresentativeTzsOnSeparateTrackSides.
     */
    private static final String TRANSFER_ZONE_NAME_3 = "ETZ1";
    private static final String YARD_STOW_BLOCK_SIDE_1 = "RTZDB1";
    private static final String YARD_STOW_BLOCK_SIDE_2 = "RTZDB2";
    /**
     * Heap block made sure to exist in setUp.
     */
    private static final String HEAP_BLOCK = "ZHEAP";
    /**
     * Transfer WQ name expected with all naming flags off.
     */
    private static final String DEFAULT_TRANSFER_WQ = "RAIL_TRANSFER";
    /**
     * Prefix of the full yard position names asserted throughout.
     */
    private static final String YARD_POS_PREFIX = "Y-YRD1111-";

    // RLOD moves
    private static final String RLOD_11_ID = "TEST040404";
    /**
     * Units of LQ1's three rail loads, in the order the cap tests list them.
     */
    private static final String RLOD_12_ID = "TEST040405";
    private static final String RLOD_13_ID = "TEST040406";
    private static final String RLOD_TBD1_ID = "TEST_TBD1";
    private static final String RLOD_TBD2_ID = "TEST_TBD2";
    /**
     * Origin, destination and TZ slot of TEST040404 as asserted in the eligibility and mock decker
     * tests.
     */
    private static final String RLOD_11_ORIGIN_POS = YARD_POS_PREFIX + "RT0011.1";
    private static final String RLOD_11_DEST_POS = "R-RCRA1-1B1";
    private static final String RLOD_11_TZ_SLOT = "R001001.1";
    private static final String RLOD_11_TZ_POS = YARD_POS_PREFIX + RLOD_11_TZ_SLOT;
    private static final String RLOD_12_ORIGIN_POS = YARD_POS_PREFIX + "RT0012.1";
    private static final String RLOD_12_DEST_POS = "R-RCRA2-1B1";
    /**
     * Two TZ slots used for TEST040405: the straddle slot in testMaxRlodWisToRailTzDeck and the
     * empty slot in the naming tests.
     */
    private static final String RLOD_12_TZ_STRADDLE_SLOT = "R006005.1";
    private static final String RLOD_12_TZ_EMPTY_SLOT = "E011001.1";
    private static final String RLOD_TBD1_SLOT = "1B1";
    /**
     * Rail car positions and TZ slots of the two TBD loads in the TBD mock test.
     */
    private static final String RLOD_TBD1_TZ_SLOT = "R001002.1";
    private static final String RLOD_TBD2_SLOT = "2B1";
    private static final String RLOD_TBD2_TZ_SLOT = "R001003.1";

    // More RLOD moves
    private static final String RLOD_21_ID = "TEST040504";
    /**
     * Units of LQ2's three rail loads.
     */
    private static final String RLOD_22_ID = "TEST040505";
    private static final String RLOD_23_ID = "TEST040506";
    /**
     * Load WQ names activated by the cap and TBD tests.
     */
    private static final String RLOD_WQ1_NAME = "LQ1";
    private static final String RLOD_WQ2_NAME = "LQ2";
    private static final String RLOD_TBD_WQ_NAME = "LQ_TBD";

    // RDSC moves
    private static final String RDSC_1_ID = "TEST050505";
    /**
     * Discharge TEST050505 from rail car slot R-RCRB1-1B1 to RT0011.1, decked at R001005.1.
     */
    private static final String RDSC_1_ORIGIN_POS = "R-RCRB1-1B1";
    private static final String RDSC_1_DEST_POS = "RT0011.1";
    private static final String RDSC_1_DEST_FULL_POS = YARD_POS_PREFIX + RDSC_1_DEST_POS;
    /**
     * Destination asserted for the discharge's transfer once planning to EC is on.
     */
    private static final String RDSC_1_DEST_EC = YARD_POS_PREFIX + "EQPC";
    private static final String RDSC_1_TZ_SLOT = "R001005.1";
    private static final String RDSC_1_TZ_POS = YARD_POS_PREFIX + RDSC_1_TZ_SLOT;
    private static final String RDSC_2_ID = "TEST050509";
    /**
     * The second discharge shares the empty TZ slot with TEST040405.
     */
    private static final String RDSC_2_TZ_SLOT = RLOD_12_TZ_EMPTY_SLOT;
    private static final String RDSC_3_ID = "TEST050507";
    // RDSC WQs
    private static final String RDSC_WQ_NAME = "DQ";

    // Craneturning moves
    private static final String CRTR_11_ID = "TEST060101";
    /**
     * Units of the cross-track moves; TEST060301 is the one excluded from the split checks.
     */
    private static final String CRTR_12_ID = "TEST060102";
    private static final String CRTR_21_ID = "TEST060201";
    private static final String CRTR_31_ID = "TEST060301";

    /**
     * Ends of TEST060101 and its two TZ slots, near side first.
     */
    private static final String CRTR_11_ORIGIN_POS = YARD_POS_PREFIX + "EH1";
    private static final String CRTR_11_DEST_POS = YARD_POS_PREFIX + "RT0093.1";
    private static final String CRTR_11_TZ_SLOT_1 = RLOD_12_TZ_EMPTY_SLOT;
    private static final String CRTR_11_TZ_SLOT_1_LONG = YARD_POS_PREFIX + CRTR_11_TZ_SLOT_1;
    private static final String CRTR_HEAP_DEST_BLOCK = "EH1";
    private static final String CRTR_11_TZ_SLOT_2 = "R006023.1";
    private static final String CRTR_11_TZ_SLOT_2_LONG = YARD_POS_PREFIX   + CRTR_11_TZ_SLOT_2;
	private static final String CRTR_12_TZ_SLOT_1 = "E011002.1";
    private static final String CRTR_12_TZ_SLOT_1_LONG = YARD_POS_PREFIX + CRTR_11_TZ_SLOT_1;
	private static final Long CRTR_12_TZ_TIER_1 = 1L;

    // WQs for craneturning
    private static final String CRTR_WQ1_NAME = "CTQ1";
    /**
     * Yard WQs that hold the cross-track moves.
     */
    private static final String CRTR_WQ2_NAME = "CTQ2";

    // Craneturning of preassigned TBD moves
    private static final String CRTR_TBDU_ORIGIN_BLOCK = "EH1";
    /**
     * Origin block and yard destination of the TBD cross-track move.
     */
    private static final String CRTR_TBDU_YARD_DEST_POS = "RT0093.1";

    // Rail cars used in unit tests
    private static final String RCAR_SPOTTED = "RCRA1";
    /**
     * Rail cars used by the destination cases of the eligibility test.
     */
    private static final String RCAR_UNSPOTTED_RLOD = "RCRA5";
    private static final String RCAR_UNSPOTTED_RDSC = "RCRB5";
    private static final String RCAR_POS = "1B1";
    private static final String RCAR_SPOTTED_ON_DIFF_TRACK_PLAN_RLOD = "RCRF1";
    private static final String RCAR_SPOTTED_ON_DIFF_TRACK_PLAN_RDSC = "RCRF2";
    private static final String RCAR_UNSPOTTED_ON_DIFF_TRACK_PLAN = "RCRF5";

    // Rail WQs
    private static final String RAIL_CROSSTRACK_WQ_EMPTY = "RAIL_TRANSFER_EMPTY";
    /**
     * Side-dependent transfer WQ names expected for cross-track transfers.
     */
    private static final String RAIL_CROSSTRACK_WQ_STRADDLE = "RAIL_TRANSFER_STRADDLE";

    /**
     * Static, so the first-time layout import in setUp runs once for all test instances.
     */
    private static boolean _testEnvInitialized;
    private static RgcSchedulerTestData _initializedGlobalData;

    static {
        // Lets the debug confirmations of the assertion helpers reach the log.
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Strategy name in dotted form; it matches DEFAULT_RAIL_MOVE_PREDISP_STRATEGY without the
     * leading extension folder and the .groovy suffix.
     */
    private static final String SOLVE_STRATEGY = "system.rail.RailMovePredispatcherSolveStrategy";
    private static final String SOLVE_STRATEGY_LOGGER = "com.talbero.extension.dispatch.rail";

}
