/*
 * A test suite for the RGC scheduler on rail load and rail discharge moves, with and without a
 * hold placed on a unit. Each test first loads layout data and then move data from XML into
 * `_data`, and may put a ramp or deramp hold on one unit. It then runs the scheduler one or more
 * times. Between runs it changes yard state: it moves the unit to a yard slot, assigns a chassis,
 * adds a follow-on work instruction, completes other moves or enables manual rebalance. After each
 * run it checks both the returned model and the persisted work instructions through the two shared
 * assertion helpers. `setUp` purges the track plan and raises the rgc logger to DEBUG, and
 * `tearDown` restores the saved level.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.util.RgcRebalanceStatusCache;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test cases for RGC with holds that can be solved in SA runs.
 */
public class RgcHoldsSaTestSuite extends BaseRgcSchedulerTestCase {

	/**
	 * Name of the track plan purged inside a yard session before every test.
	 */
	private static final String TRACK_PLAN_NAME = "TRPL1";
	/**
	 * Default fixture built on the basic layout. The discharge tests that use chassis call
	 * `initLayoutData` on it as it stands, while `layoutData()` and the multiple-move tests
	 * replace it with a new instance.
	 */
	private RgcSchedulerTestData _data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML, null);
	/**
	 * Level saved in `setUp` so `tearDown` can restore it. In log4j it is null when the logger had
	 * no level of its own, and setting null back makes the logger inherit again.
	 */
	private Level _originalLevel;

	public RgcHoldsSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		// The parent setup runs first. The purge then happens in its own session, which is closed
		// before any test opens one.
		super.setUp();
		startHibernateAtYard1111();
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
		// The level must be captured before it is raised to DEBUG; otherwise `tearDown` would
		// restore DEBUG instead of the prior value.
		_originalLevel = Logger.getLogger("com.talbero.control.business.rgc").getLevel();
		Logger.getLogger("com.talbero.control.business.rgc").setLevel(Level.DEBUG);
	}

	@Override
	protected void tearDown() throws Exception {
		// Only the logger level is restored here; tests do their own session cleanup.
		Logger.getLogger("com.talbero.control.business.rgc").setLevel(_originalLevel);
	}

	/**
	 * This method runs the RGC scheduler with the test track plan gkey and returns the results.
	 *
	 * @param inTrackPlanGkey track plan gkey of session
	 * @param inConfigProvider configuration provider to override config values
	 * @return IRgcModel results of scheduler
	 * @throws Exception
	 */
	protected IRgcModel runSchedulerAndReturnResults(Long inTrackPlanGkey, @Nullable final RgcTestConfigurationProvider inConfigProvider) throws Exception {
		// A null provider runs the scheduler with its default configuration, which the no-sequence
		// tests use. A non-null provider carries the overrides built by
		// `getRgcTestConfigurationProvider`.
		ISolveStatusEvent solveStatusEvent;
		if (inConfigProvider != null) {
			solveStatusEvent = runRgcScheduler(inTrackPlanGkey, inConfigProvider);
		} else {
			solveStatusEvent = runRgcScheduler(inTrackPlanGkey);
		}

		// When
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
		// The cast expects an `RgcSchedulerSolveCompletionEvent`; any other completion event type
		// fails with `ClassCastException` before a model is returned.
		return completionEvent.getResultsModel();
	}

	/**
	 * Rail discharge with a deramp hold, run with the default configuration. The held unit's
	 * included move must come back without an estimated move time.
	 */
	public void testSingleRailDischargeWithHold() throws Exception {
		layoutData();
		_data.setMoveDataDocument(RAIL_DISC_WITH_HOLD_XML);
		startHibernateAtYard1111();
		_data.initMoveData();
		endHibernate();
		String heldMove = "HOLDD00001";

		startHibernateAtYard1111();
		try {
			// The hold is created in its own session, closed in `finally`, so a failure here still
			// ends the session before the test fails.
			ControlTestUtils.createHoldForUnit(EventEnum.UNIT_DERAMP.getKey(), heldMove);
		} finally {
			endHibernate();
		}
		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), null);

		// With (false, false) the check expects a null move time and skips the transfer-zone
		// check. It also passes without asserting when the unit is not among the included moves.
		assertMoveIsScheduled(heldMove, resultsModel, false, false);
	}

	/**
	 * Rail discharge without a hold. The planned move must point to a work instruction that was
	 * persisted with both an EMT and a nominated CHE.
	 */
	public void testSingleRailDischargeWithNoHold() throws Exception {
		layoutData();
		_data.setMoveDataDocument(RAIL_DISC_WITH_NO_HOLD_XML);
		startHibernateAtYard1111();
		_data.initMoveData();
		endHibernate();

		// When
		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), null);

		// Then
		assertNotNull("Result Model should not be null.", resultsModel);
		// Emptiness is tested on all moves, but the search below uses only the included moves, so
		// the unit must be included to be found.
		boolean hasMoves = !resultsModel.getRgcMoves().isEmpty();
		assertTrue("Result model should have move planned.", hasMoves);
		IRgcMove unitMove = null;
		for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
			String unitId = move.getUnit().getUnitId();
			if (("HOLDD00002").equals(unitId)) {
				unitMove = move;
				break;
			}
		}

		// Null here means `HOLDD00002` was not among the included moves.
		assertNotNull("Scheduler should have one move planned", unitMove);
		Long wiGkey = unitMove.getWiGkey();
		assertNotNull("move should have WI reference", wiGkey);

		startHibernateAtYard1111();
		// The work instruction is reloaded by gkey in a fresh session so the checks see what the
		// scheduler saved, not the in-memory model.
		WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
		assertNotNull("Work instruction does not exist", wi);
		assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());
		assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());
		endHibernate();
	}

	/**
	 * Load counterpart of the discharge hold test: a ramp hold instead of a deramp hold, with the
	 * same expectation of no move time.
	 */
	public void testSingleRailLoadWithHold() throws Exception {
		layoutData();
		_data.setMoveDataDocument(RAIL_LOAD_WITH_HOLD_XML);
		startHibernateAtYard1111();
		_data.initMoveData();
		endHibernate();
		String heldMove = "HOLDL00001";

		startHibernateAtYard1111();
		try {
			ControlTestUtils.createHoldForUnit(EventEnum.UNIT_RAMP.getKey(), heldMove);
		} finally {
			endHibernate();
		}

		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), null);

		// Then
		assertMoveIsScheduled(heldMove, resultsModel, false, false);
	}

	/**
	 * Test to ensure that WIs after knowledge moves are not modified by RgcScheduler if a hold exists on a unit/move.
	 *
	 */
	public void testSingleRailLoadWithHoldWiSequenceFollowing() throws Exception {
		// given
		layoutData();
		// This test makes three runs with the sequence-following configuration. Between the first
		// and second run, the held unit is relocated.
		_data.setMoveDataDocument(RAIL_LOAD_WITH_HOLD_XML);
		startHibernateAtYard1111();
		_data.initMoveData();
		endHibernate();
		final String heldMove = "HOLDL00001";

		startHibernateAtYard1111();
		// The hold is created through the yard-session runnable rather than a try/finally block.
		sessionForYard1111().invokeRunnable(() -> ControlTestUtils.createHoldForUnit(EventEnum.UNIT_RAMP.getKey(), heldMove)).throwIfError();

		RgcTestConfigurationProvider configurationProvider = getRgcTestConfigurationProvider();

		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);

		// First run: the unit has not been relocated yet. The move carries an EMT, and the
		// persisted work instruction is nominated to RGC1 with an EMT.
		assertMoveIsScheduled(heldMove, resultsModel, true, false);

		assertOnWorkInstructions(heldMove, "RGC1", true);

		// Now MOVE TO A Lift off position
		sessionForYard1111().invokeRunnable(() -> {
					// Puts the cargo at yard slot T003001 with a 20-foot basic length. The
					// second-run assertions expect this position to count as the rail transfer
					// zone.
					LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "T003001", null, EquipBasicLengthEnum.BASIC20, false);
					_data.getWorkInstruction(heldMove).getWiUfv().updateLastKnownPositionForCargo(pos);
				}
		).throwIfError();

		// Another run, hold exists and the unit is now in the rail TZ, so no move time should be set.
		// 2.
		resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		// (false, true) expects a null move time. It also checks the transfer zone: the chassis
		// for an outbound move, the unit otherwise.
		assertMoveIsScheduled(heldMove, resultsModel, false, true);
		assertOnWorkInstructions(heldMove, "RGC1", false);

		//  Re-run RgcScheduler with the WIs assigned from last iteration to see that the ASC moves get treated in WIAC logic
		// 3.
		runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		// The third run's model is discarded; only the persisted nomination and the absent EMT are
		// checked.
		assertOnWorkInstructions(heldMove, "RGC1", false);
	}

	/**
	 * Multiple rail loads on one track with a single held unit, nominated to RGC2 rather than
	 * RGC1.
	 */
	public void testMultipleRailLoadsWithSingleHoldWiSequenceFollowing() throws Exception {
		// This test uses the locked-RGC layout file instead of `layoutData()`, so layout loading
		// is done by hand in its own session.
		_data = new RgcSchedulerTestData(LAYOUT_DATA, null);
		startHibernateAtYard1111();
		_data.initLayoutData();
		endHibernate();
		final String heldMove = "TESTHOLD5";
		_data.setMoveDataDocument(MULTIPLE_RAIL_LOAD_WITH_HOLD_XML);
		startHibernateAtYard1111();
		_data.initMoveData();
		endHibernate();

		// Create a hold on the held move
		sessionForYard1111().invokeRunnable(() -> ControlTestUtils.createHoldForUnit(EventEnum.UNIT_RAMP.getKey(), heldMove)).throwIfError();

		RgcTestConfigurationProvider configurationProvider = getRgcTestConfigurationProvider();

		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);

		//1. Expect the move on RGC2 to be in RGC2's list
		assertMoveIsScheduled(heldMove, resultsModel, true, false);
		assertOnWorkInstructions(heldMove, "RGC2", true);

		sessionForYard1111().invokeRunnable(() -> {
					// Slot T017001 is the relocation target in this layout, as T003001 is in the
					// basic one.
					LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "T017001", null, EquipBasicLengthEnum.BASIC20, false);
					_data.getWorkInstruction(heldMove).getWiUfv().updateLastKnownPositionForCargo(pos);
				}
		).throwIfError();

		// Another run, hold exists and the unit is now in the rail TZ, so no move time should be set.
		resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		assertMoveIsScheduled(heldMove, resultsModel, false, true);
		assertOnWorkInstructions(heldMove, "RGC2", false);

		// complete the two moves and try a run
		sessionForYard1111().invokeRunnable(() -> {
					// Two other loads are marked complete by unit id before the final run.
					_data.getWorkInstruction("TEST010401").updateWiMoveStage(WiMoveStageEnum.COMPLETE);
					_data.getWorkInstruction("TEST010601").updateWiMoveStage(WiMoveStageEnum.COMPLETE);
				}
		).throwIfError();
		// The scheduler is called directly because only the persisted work instruction is checked
		// afterwards.
		runRgcScheduler(_data.getTrackPlanGkey(), configurationProvider);
		assertOnWorkInstructions(heldMove, "RGC2", false);

	}

	/**
	 * Rebalance variant: the hold and the manual rebalance flag are set in one session, and the
	 * unit is relocated before the only run.
	 */
	public void testMultipleRailLoadsWithSingleHoldWiSequenceFollowingRebalance() throws Exception {
		_data = new RgcSchedulerTestData(LAYOUT_DATA, null);
		startHibernateAtYard1111();
		_data.initLayoutData();
		endHibernate();
		final String heldMove = "TESTHOLD5";
		_data.setMoveDataDocument(MULTIPLE_RAIL_LOAD_WITH_HOLD_XML);
		startHibernateAtYard1111();
		_data.initMoveData();
		endHibernate();

		// Create a hold on the held move and enable manual rebalance
		sessionForYard1111().invokeRunnable(() -> {
					ControlTestUtils.createHoldForUnit(EventEnum.UNIT_RAMP.getKey(), heldMove);
					RgcRebalanceStatusCache.enableRgcManualRebalance(_data.getTrackPlanGkey(), "USER1");
				}
		).throwIfError();

		RgcTestConfigurationProvider configurationProvider = getRgcTestConfigurationProvider(); // sequence config provider for this run no rebalance

		sessionForYard1111().invokeRunnable(() -> {
					LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "T017001", null, EquipBasicLengthEnum.BASIC20, false);
					_data.getWorkInstruction(heldMove).getWiUfv().updateLastKnownPositionForCargo(pos);
				}
		).throwIfError();

		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);

		//1. Expect the move on RGC2 to be in RGC2's list
		assertMoveIsScheduled(heldMove, resultsModel, true, true);
		// The manual rebalance flag set before the run must have been cleared by a successful run.
		assertFalse("Expect rebalance status to be false after successful run", RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(_data.getTrackPlanGkey()));
		// The model move carries an EMT while the persisted work instruction is expected to have
		// none.
		assertOnWorkInstructions(heldMove, "RGC2", false);
	}

	/**
	 * Single discharge with a hold, first with a chassis assigned and then with a follow-on work
	 * instruction added. Only the second change stops the move being scheduled.
	 */
	public void testSingleRailDschWithHoldWiSequenceFollowing() throws Exception {
		//given
		startHibernateAtYard1111();
		_data.initLayoutData();
		endHibernate();

		_data.setMoveDataDocument(RAIL_DISC_WITH_HOLD_XML);
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllWorkInstructions();
		_data.initMoveData();
		endHibernate();
		final String heldMove = "HOLDD00001";

		sessionForYard1111().invokeRunnable(() -> ControlTestUtils.createHoldForUnit(EventEnum.UNIT_DERAMP.getKey(), heldMove)).throwIfError();

		RgcTestConfigurationProvider configurationProvider = getRgcTestConfigurationProvider();

		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		assertMoveIsScheduled(heldMove, resultsModel, true, false);

		sessionForYard1111().invokeRunnable(() -> {
					// This fails with `NullPointerException`, not an assertion message, if no CHE
					// is nominated.
					assertTrue("Expect nominated che to be RGC1", _data.getWorkInstruction(heldMove).getWiNominatedChe().getCheShortName().equals("RGC1"));
					assertNotNull("Expect emt to be not be null", _data.getWorkInstruction(heldMove).getWiEstimatedMoveTime());
				}
		).throwIfError();

		// Assign a chassis to the WI that does not have a TP or on a Truck
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction dischargeWi = _data.getWorkInstruction(heldMove);
			// A chassis id alone, with no next work instruction (asserted just below), must leave
			// the move scheduled on the next run.
			dischargeWi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "ChassisInTp");

			assertTrue(dischargeWi.getNextWorkInstruction() == null);
		}).throwIfError();

		resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		assertMoveIsScheduled(heldMove, resultsModel, true, false);
		assertOnWorkInstructions(heldMove, "RGC1", true);

		// Assign a WI sequence with a fake chassis to the WI that has a TP
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction dischargeWi = _data.getWorkInstruction(heldMove);
			// Creates a second work instruction for the same unit and work queue and saves it.
			// Afterwards the discharge instruction reports a next work instruction, which the
			// assertion confirms.
			WorkInstruction nextWi = WorkInstruction.createWorkInstruction(dischargeWi.getWiUyv(), 1.5, dischargeWi.getWiWorkQueue(),1);
			_hibernateApi.save(nextWi);

			assertTrue(dischargeWi.getNextWorkInstruction() != null);
		}).throwIfError();


		// Now planning WIs should be removed from liftoff move(first)
		resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		// Once a follow-on instruction exists, the held move loses its move time and is expected
		// to be in the transfer zone.
		assertMoveIsScheduled(heldMove, resultsModel, false, true);
		assertOnWorkInstructions(heldMove, "RGC1", false);
	}

	/**
	 * Like the previous test, but the chassis is assigned before the first run.
	 */
	public void testSingleRailDschWithHoldWiSequenceFollowingChassisInMotion() throws Exception {
		startHibernateAtYard1111();
		_data.initLayoutData();
		endHibernate();

		_data.setMoveDataDocument(RAIL_DISC_WITH_HOLD_XML);
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllWorkInstructions();
		_data.initMoveData();
		endHibernate();
		final String heldMove = "HOLDD00001";

		sessionForYard1111().invokeRunnable(() -> ControlTestUtils.createHoldForUnit(EventEnum.UNIT_DERAMP.getKey(), heldMove)).throwIfError();

		RgcTestConfigurationProvider configurationProvider = getRgcTestConfigurationProvider();

		Long chsWiGkey = null;
		// Assign a fake chassis to the WI that is being moved away from to the chassis position
		final String chassisName = "ChassisInMotion";
		// The chassis is set in a try/finally session so the session ends even if the lookup
		// fails.
		startHibernateAtYard1111();
		try {
			WorkInstruction dischargeWi = _data.getWorkInstruction(heldMove);
			dischargeWi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, chassisName);
		} finally {
			endHibernate();
		}

		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		// This is an inline form of `assertMoveIsScheduled` that also requires the chassis not to
		// be in the rail transfer zone. Like the helper, it asserts nothing when no moves come
		// back.
		if (resultsModel != null && resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty()) {
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				if (heldMove.equals(unitId)) {
					// Held move with WIAC.
					assertNotNull("Move time should have been set for held move with WIAC", move.getEstimatedMoveTime());
					assertFalse("Move should not have chassis in rail TZ since the move is not split", move.isChassisInRailTz());
					break;
				}
			}
		}
		assertOnWorkInstructions(heldMove, "RGC1", true);

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction dischargeWi = _data.getWorkInstruction(heldMove);
			// The chassis id is set again in the same session that creates the follow-on
			// instruction.
			dischargeWi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, chassisName);
			WorkInstruction nextWi = WorkInstruction.createWorkInstruction(dischargeWi.getWiUyv(), 1.5, dischargeWi.getWiWorkQueue(),1);
			_hibernateApi.save(nextWi);

			assertTrue(dischargeWi.getNextWorkInstruction() != null);
		}).throwIfError();

		// Now planning WIs should be removed from liftoff move(first)
		resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		assertMoveIsScheduled(heldMove, resultsModel, false, true);
		assertOnWorkInstructions(heldMove, "RGC1", false);
	}

	/**
	 * Checks, in a yard session, that the held unit's persisted work instruction is nominated to
	 * the CHE with the given short name. It then checks that its EMT is present or absent as
	 * `isExpectEmt` says.
	 */
	public void assertOnWorkInstructions(String inHeldMove, String inRgcName, boolean isExpectEmt) {
		sessionForYard1111().invokeRunnable(() -> {
					// A work instruction without a nominated CHE fails here with
					// `NullPointerException` rather than an assertion message.
					assertTrue("Expect nominated che to be " + inRgcName, _data.getWorkInstruction(inHeldMove).getWiNominatedChe().getCheShortName().equals(inRgcName));
					if (isExpectEmt) {
						assertNotNull("Expect emt to not be null", _data.getWorkInstruction(inHeldMove).getWiEstimatedMoveTime());
					} else {
						assertNull("Expect emt to be null", _data.getWorkInstruction(inHeldMove).getWiEstimatedMoveTime());
					}
				}
		).throwIfError();
	}

	/**
	 * Checks the first included move whose unit id matches. `shouldMoveOrChassisBeInRailTz` is
	 * consulted only when `shouldBeScheduled` is false.
	 */
	public void assertMoveIsScheduled(String inHeldMove, IRgcModel inResultsModel, boolean shouldBeScheduled, boolean shouldMoveOrChassisBeInRailTz) {
		// A null model, a null or empty move list, or a unit absent from the included moves all
		// leave this method without any assertion.
		if (inResultsModel != null && inResultsModel.getRgcMoves() != null && !inResultsModel.getRgcMoves().isEmpty()) {
			for (IRgcMove move : inResultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				if (inHeldMove.equals(unitId)){
					if (shouldBeScheduled) {
						assertNotNull("Move time should have been modified for held move with WIAC", move.getEstimatedMoveTime());
					} else {
						assertNull("Move time should not have been modified either due to WIAC in rail TZ or chassis has an active plan", move.getEstimatedMoveTime());
						if (shouldMoveOrChassisBeInRailTz) {
							// An outbound move is judged by whether its chassis is in the transfer
							// zone; any other move by whether its unit is.
							if (move.isOutboundMove()) {
								assertTrue("Chassis should be in the rail TZ", move.isChassisInRailTz());
							} else {
								assertTrue("Move should be in the rail TZ", move.getUnit().isUnitInTransferZone());
							}
						}
					}
					// Only the first matching move is checked, even if more include the same unit.
					break;
				}
			}
		}
	}

	/**
	 * Multiple discharges on one track with `TESTHOLD4` held on RGC2. The sequence is: a run with
	 * no chassis, a run with a chassis, then a run with a follow-on instruction, which drops the
	 * move time.
	 */
	public void testMultipleRailDschWithHoldWiSequenceFollowing() throws Exception {
		// given
		_data = new RgcSchedulerTestData(LAYOUT_DATA, null);
		startHibernateAtYard1111();
		_data.initLayoutData();
		endHibernate();
		_data.setMoveDataDocument(MULTIPLE_RAIL_DSCH_WITH_HOLD_XML);

		startHibernateAtYard1111();
		_data.initMoveData();
		endHibernate();

		final String heldMove = "TESTHOLD4"; // deramp on rgc2, no assigned chassis yet.

		sessionForYard1111().invokeRunnable(() -> ControlTestUtils.createHoldForUnit(EventEnum.UNIT_DERAMP.getKey(), heldMove)).throwIfError();

		RgcTestConfigurationProvider configurationProvider = getRgcTestConfigurationProvider();

		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		assertMoveIsScheduled(heldMove, resultsModel, true, false);

		// Assign a chass but no Tp yet, the move still mirror the initial expectations. deramp on rgc2
		sessionForYard1111().invokeRunnable(() ->
					_data.getWorkInstruction(heldMove).setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "ChassisInTp")
		).throwIfError();

		// The chassis alone does not change the outcome: the move is still scheduled, and the
		// instruction stays nominated to RGC2 with an EMT.
		resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		assertMoveIsScheduled(heldMove, resultsModel, true, false);
		assertOnWorkInstructions(heldMove, "RGC2", true);

		// The follow-on instruction is created in a try/finally session rather than through the
		// runnable helper used elsewhere.
		startHibernateAtYard1111();
		try {
			WorkInstruction dischargeWi = _data.getWorkInstruction(heldMove);
			WorkInstruction nextWi = WorkInstruction.createWorkInstruction(dischargeWi.getWiUyv(), 1.5, dischargeWi.getWiWorkQueue(), 1);
			_hibernateApi.save(nextWi);

			assertTrue(dischargeWi.getNextWorkInstruction() != null);
		} finally {
			endHibernate();
		}

		// Now planning WIs should be removed from liftoff move(first)
		resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		assertMoveIsScheduled(heldMove, resultsModel, false, true);
		assertOnWorkInstructions(heldMove, "RGC2", false);

		sessionForYard1111().invokeRunnable(() -> {
					_data.getWorkInstruction("TEST020502").updateWiMoveStage(WiMoveStageEnum.COMPLETE);
					_data.getWorkInstruction("TEST020602").updateWiMoveStage(WiMoveStageEnum.COMPLETE);
				}
		).throwIfError();
		// Manual rebalance is enabled outside any session, after the other two discharges are
		// completed and just before the final run.
		RgcRebalanceStatusCache.enableRgcManualRebalance(_data.getTrackPlanGkey(), "USER1");
		runRgcScheduler(_data.getTrackPlanGkey(), configurationProvider);
		assertMoveIsScheduled(heldMove, resultsModel, false, true);
		assertOnWorkInstructions(heldMove, "RGC2", false);
	}

	/**
	 * Rebalance variant of the multiple-discharge test. The hold, rebalance flag and chassis are
	 * set before the first run, so that run already sees the chassis.
	 */
	public void testMultipleRailDschWithHoldWiSequenceFollowingRebalance() throws Exception {
		// given
		_data = new RgcSchedulerTestData(LAYOUT_DATA, null);
		startHibernateAtYard1111();
		_data.initLayoutData();
		endHibernate();
		_data.setMoveDataDocument(MULTIPLE_RAIL_DSCH_WITH_HOLD_XML);

		startHibernateAtYard1111();
		_data.initMoveData();
		endHibernate();

		final String heldMove = "TESTHOLD4"; // deramp on rgc2, no assigned chassis yet.

		sessionForYard1111().invokeRunnable(() -> {
					ControlTestUtils.createHoldForUnit(EventEnum.UNIT_DERAMP.getKey(), heldMove);
					RgcRebalanceStatusCache.enableRgcManualRebalance(_data.getTrackPlanGkey(), "USER1");
				}
		).throwIfError();

		RgcTestConfigurationProvider configurationProvider = getRgcTestConfigurationProvider();

		sessionForYard1111().invokeRunnable(() ->
				_data.getWorkInstruction(heldMove).setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "ChassisInTp")
		).throwIfError();

		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		assertMoveIsScheduled(heldMove, resultsModel, true, false);
		assertOnWorkInstructions(heldMove, "RGC2", true);
		// The first successful run must clear the manual rebalance flag.
		assertFalse("Expect rebalance status to be false after successful run", RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(_data.getTrackPlanGkey()));

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction dischargeWi = _data.getWorkInstruction(heldMove);
			WorkInstruction nextWi = WorkInstruction.createWorkInstruction(dischargeWi.getWiUyv(), 1.5, dischargeWi.getWiWorkQueue(), 1);
			_hibernateApi.save(nextWi);

			assertTrue(dischargeWi.getNextWorkInstruction() != null);
		}).throwIfError();


		// Now planning WIs should be removed from liftoff move(first)
		resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), configurationProvider);
		// After the follow-on instruction is added, the move loses its time while the nomination
		// to RGC2 is kept.
		assertMoveIsScheduled(heldMove, resultsModel, false, true);
		assertOnWorkInstructions(heldMove, "RGC2", false);
	}

	@NotNull
	public RgcTestConfigurationProvider getRgcTestConfigurationProvider() {
		// Wraps the scheduler configuration loaded from the groovy sequence script. It enables
		// work instruction sequence following, turns off threshold rebalancing with a zero
		// rebalance percentage, and sets the number of existing moves to lock to 100000.
		RgcTestConfigurationProvider configurationProvider = new RgcTestConfigurationProvider(RgcTestUtils.getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
		configurationProvider.setWiSequenceEnabled(true);
		configurationProvider.setThresholdRebalancingEnabled(false);
		configurationProvider.setRebalancePercentage(0.0);
		configurationProvider.setNumberofExistingMovesToLock(100000L);
		return configurationProvider;
	}

	/**
	 * Expected Result: a Rail Load move without a hold is linked to a WI that has an EMT and a nominated CHE.
	 */
	public void testSingleRailLoadWithNoHold() throws Exception {
		// given
		layoutData();
		// Load counterpart of the no-hold discharge test, checking the move for `HOLDL00002`.
		_data.setMoveDataDocument(RAIL_LOAD_WITH_NO_HOLD_XML);
		startHibernateAtYard1111();
		_data.initMoveData();
		endHibernate();

		//when
		IRgcModel resultsModel = runSchedulerAndReturnResults(_data.getTrackPlanGkey(), null);

		// Then
		assertNotNull("Result Model should not be null.", resultsModel);
		// Unlike the discharge counterpart, this also guards against a null move list before
		// testing for emptiness.
		boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
		assertTrue("Result model should have move planned.", hasMoves);
		IRgcMove unitMove = null;
		for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
			String unitId = move.getUnit().getUnitId();
			if (("HOLDL00002").equals(unitId)) {
				unitMove = move;
				break;
			}
		}

		assertNotNull("Scheduler should have move planned", unitMove);
		Long wiGkey = unitMove.getWiGkey();
		assertNotNull("move should have WI reference", wiGkey);

		startHibernateAtYard1111();
		WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
		assertNotNull("Work instruction does not exist", wi);
		assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());
		assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());
		endHibernate();
	}

	/**
	 * This method initializes the layout test data from the basic RGC layout xml
	 *
	 */
	public void layoutData() throws BizViolation {
		// Replaces `_data` with a new basic-layout fixture. Call this before
		// `setMoveDataDocument`, because a move document set on the old instance is lost.
		_data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML, null);
		sessionForYard1111().invokeRunnable(() ->_data.initLayoutData()).throwIfError();
	}

	/**
	 * Classpath locations of the XML fixtures. The layout files feed `RgcSchedulerTestData`, and
	 * the move files are passed to `setMoveDataDocument`.
	 */
	private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcLayoutData.xml";
	private static final String RAIL_DISC_WITH_HOLD_XML = "testdata/rgcdata/RailDischargeWithHold.xml";
	private static final String RAIL_DISC_WITH_NO_HOLD_XML = "testdata/rgcdata/RailDischargeWithNoHold.xml";
	private static final String RAIL_LOAD_WITH_HOLD_XML = "testdata/rgcdata/RailLoadWithHold.xml";
	private static final String MULTIPLE_RAIL_LOAD_WITH_HOLD_XML = "testdata/rgcdata/MultipleLoadsSingleTrack.xml";
	private static final String MULTIPLE_RAIL_DSCH_WITH_HOLD_XML = "testdata/rgcdata/MultipleDischargesSingleTrack.xml";
	private static final String RAIL_LOAD_WITH_NO_HOLD_XML = "testdata/rgcdata/RailLoadWithNoHold.xml";
	/**
	 * Groovy script path passed to `RgcTestUtils.getRgcSchedulerConfigProvider` when building the
	 * sequence-following configuration.
	 */
	private static final String RGC_SCHEDULER_SEQ_CONFIG_PROVIDER = "test/extension/groovy/RgcSchedulerWiSequenceConfigProvider.groovy";
	private static final String LAYOUT_DATA = "testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";
	private static final String RGC_CONTROL_BUSINESS_PACKAGE = "com.talbero.control.business.rgc";
	private static final Logger LOGGER = Logger.getLogger(RgcHoldsSaTestSuite.class);
}
