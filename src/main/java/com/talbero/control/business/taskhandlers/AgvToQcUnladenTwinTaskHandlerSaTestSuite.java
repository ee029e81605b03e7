/*
 * Drives AGV task handlers for a twinned vessel-discharge carry, one handler at a time, and checks
 * the expected WA status, WI move stage, CHE job step state and EC events after each step. Each
 * test first calls createTestEntities, which purges moves and dispatches a fresh twinned carry WI
 * built from the data that initializeGlobalData returns. From there, helpers run the collect leg
 * to the QC, and the tests then continue to the ASC, abort midway, or run the discharge bento
 * sender job. The shared _data and the bento job tester field carry state between the helpers
 * within one test.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtQc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtAsc;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoJobTester;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Inherits _data, the session helpers and the assert helpers from the base class, so every test
 * here depends on createTestEntities having run first.
 */
public class AgvToQcUnladenTwinTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {

	public AgvToQcUnladenTwinTaskHandlerSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		// Only this suite's static class logger is raised to DEBUG, after the base setup has run.
		LOGGER.setLevel(Level.DEBUG);
	}

	@Override
	@AfterTest
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Returns the twin discharge data with yard and CHEs already set up; createTestEntities later
	 * activates it with activateInitializedGlobalData.
	 */
	@Override
	protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
		BaseTwinCntrMoveTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		data.initYardAndChes();
		return data;
	}

	/**
	 * Builds the entities in two yard sessions: the first purges and creates units and is ended so
	 * those changes are committed, and the second dispatches the twinned carry WI on top of them.
	 */
	void createTestEntities() {
		try {
			startHibernateAtYard1111();
			activateInitializedGlobalData();
			// Moves and history are purged before units are created, so each test can expect the
			// UNKNOWN/PLANNED/IDLE starting states.
			_data.purgeMovesAndHistory();
			_data.initUnits();
			// Commit the setup before dispatching the twinned carry work instruction.
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchTwinnedCarryWi();

		} catch (BizViolation bv) {
			// Only BizViolation is turned into a test failure; any other exception propagates, but
			// the finally block still ends the open session.
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Runs the whole twin discharge: the collect leg through the shared helper, then the carry leg
	 * to the ASC, down to the final unload.
	 */
	public void testAllTasksInOrder() {
		createTestEntities();

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		// The two false flags skip the bento sender job and leave live data caching off.
		implTwinDischargeOnAgv(inMap, false, false);

		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);							// WAVE complete events.
		assertEcEvent("IDLE", false);							// No Idle
		assertEcEvent("TYDR", false);							// No To Yard Drop events
		assertPowLastQuayOrRailAccessTime();
		assertLadenItvDispatched();

		// Once the laden dispatch has run, the WA read through the carry WA gkey is expected back
		// at UNKNOWN while both WIs stay CARRY_UNDERWAY.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		// The input map is rebuilt from a fresh read of the carry WA gkey so the carry-leg
		// handlers act on the WA as it stands after the laden dispatch.
		inMap = handlerInputMap(_data.getCarryWaGkey());
		// Checks the twin WIs' actual sequence against 2 and 1 before the carry leg starts.
		assertWiActualSequence(2L, 1L);

		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("TYDR", false); 							// No To Yard Drop events

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("TYDR", false); 							// No To Yard Drop events

		// Travel to the ASC is the first step of this leg that moves the CHE step, to
		// TOROWTODROPCNTR, and the first to raise TYDR.
		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.TOROWTODROPCNTR);
		assertEcEvent("TYDR", true); 							// Show To Yard Drop events as FYI
		assertEcEvent("AYDR", false);

		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTODROPCNTR);
		assertEcEvent("AYDR", true); 							// At Yard Drop events as FYI
		assertEcEvent("CMPL", true); 							// WAVE complete events.
		assertEcEvent("IDLE", false);

		// Unloading at the ASC is the only step that moves the WIs to COMPLETE and the CHE back to
		// IDLE.
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertEcEvent("CMPL", true); 							// WAVE complete events.
		assertEcEvent("IDLE", true);
	}

	/**
	 * In this test case, background job runs at YRD1111 only.
	 */
	public void testTwinDschBentoSentByBackgroundJob() {
		runAndAssertTwinAgvOrderExecutionWithVslDschBentoJob(false);
	}


	public void testTwinDschBentoSentByBackgroundJobUsingLdc() {
		// Same flow as the background-job test, but with both live data caching settings switched
		// on and the cache rebuilt before each job run.
		runAndAssertTwinAgvOrderExecutionWithVslDschBentoJob(true);
	}

	private static final Logger LOGGER = Logger.getLogger(AgvToQcUnladenTwinTaskHandlerSaTestSuite.class);

	/**
	 * One tester instance serves every bento job run made by a test in this suite.
	 */
	private VesselDischargeBentoJobTester _vesselDischargeBentoJobTester
			= VesselDischargeBentoJobTester.createVesselDischargeBentoTester();


	/**
	 * The carry work assignment should get completed but the discharge bento will not be sent and remain pending
	 * when the carry che gkey is removed from the pending carry work instructions of the carry work assignment.
	 */
	public void testBentoNotSentByBackgroundJobWhenCarryCheNull() {
		// Here the bento job is enabled, so the collect helper also runs it once before the QC
		// unload and expects nothing processed.
		createTestEntities();
		setBackgroundJobSendsDschBento(true);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		implTwinDischargeOnAgv(inMap, true, false);

		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true); 							// WAVE complete events.
		assertEcEvent("IDLE", false);							// No Idle
		assertEcEvent("TYDR", false); 							// No To Yard Drop events
		assertPowLastQuayOrRailAccessTime();
		assertLadenItvDispatched();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		// After the WA completes, the bento is still expected to be unprocessed until the sender
		// job runs.
		assertVesselDischargeBentoNotProcessed();

		// The carry CHE index is cleared on both twin WIs inside a yard session, and throwIfError
		// turns any failure in the runnable into a test error.
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi1 = _data.getCarryWi1();
			WorkInstruction wi2 = _data.getCarryWi2();
			assertNotNull(wi1);
			assertNotNull(wi2);
			// Clear the carry che on both twin wis of the carry wa.
			wi1.setFieldValue(MovesField.MVHS_CARRY_CHE_INDEX, null);
			wi2.setFieldValue(MovesField.MVHS_CARRY_CHE_INDEX, null);
		}).throwIfError();

		// With no carry CHE on either WI, the sender job is expected to report 0 and 0 and leave
		// the bento pending.
		runAndAssertVslDschBentoSenderJobAtYrd1111(_vesselDischargeBentoJobTester, 0, 0);
		assertVesselDischargeBentoNotProcessed();
	}

	/**
	 * Unladen AGV, Abort with EXECUTION_FAILED
	 */
	public void testUnladenAgvAbortWithExecutionFailed() {
		runTestForUnladenAgvAbort("EXECUTION_FAILED");
		// The abort comes before any container is loaded, so the WIs stay PLANNED with no suspend
		// state and the CHE returns to IDLE.
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
		assertEcEvent("ABUL", true);
	}

	/**
	 * Takes the AGV only as far as travelling to the QC (TOSHIPTOCOLLECTCNTR) and then runs the
	 * abort extension with the given code; the caller checks the resulting states.
	 */
	private void runTestForUnladenAgvAbort(@NotNull final String inAbortCode) {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false); // No Idle
		assertEcEvent("TVCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TVCO", false);

		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
				CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("TVCO", true);
		assertEcEvent("AVCO", false);

		assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), inAbortCode);
	}

	/**
	 * Two containers are on the AGV at the drop to ASC phase.
	 * Hence, the wa should be completed and ITV should be dispatched before the abort.
	 */
	public void testLadenAgvAbortWithTwoCntrsOnAgvWithExecutionFailed() {
		runTestForLadenAgvAbortWithTwoCntrsOnAgv("EXECUTION_FAILED");
		// Unlike the unladen abort, the WIs stay CARRY_UNDERWAY and are suspended with
		// SYSTEM_BYPASS.
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY,
				WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
		assertEcEvent("ABLA", true);
	}

	/**
	 * Repeats the collect leg inline, without the bento job, then starts the carry leg and aborts
	 * while the AGV is travelling to the ASC.
	 */
	private void runTestForLadenAgvAbortWithTwoCntrsOnAgv(@NotNull final String inAbortCode) {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false); // No Idle
		assertEcEvent("TVCO", false); // No To Vessel Collect events

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TVCO", false); // No To Vessel Collect events

		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
				CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("TVCO", true); // Show To Vessel Collect events as FYI
		assertEcEvent("AVCO", false);

		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("AVCO", true); // Show At Vessel events as FYI
		assertEcEvent("TYDR", false); // No To Yard Drop events

		// The QC unload onto the AGV is the step that moves both WIs from PLANNED to
		// CARRY_UNDERWAY.
		handleQcUnloadedToAgv();
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true); // WAVE complete events.
		assertEcEvent("IDLE", false); // No Idle
		assertEcEvent("TYDR", false); // No To Yard Drop events
		assertPowLastQuayOrRailAccessTime();
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		// Re-read for the same reason as in testAllTasksInOrder: later handlers must receive the
		// WA that is current after the laden dispatch.
		inMap = handlerInputMap(_data.getCarryWaGkey());

		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("TYDR", false); // No To Yard Drop events

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("TYDR", false); // No To Yard Drop events

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.TOROWTODROPCNTR);
		assertEcEvent("TYDR", true); // Show To Yard Drop events as FYI
		assertEcEvent("AYDR", false);

		// The abort runs after TYDR has been raised but before AYDR, with both containers still on
		// the AGV.
		assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), inAbortCode);
		assertEcEvent("ABLA", true);
	}

	/**
	 * Switches the bento job and the live data caching settings on or off together, runs the
	 * collect leg with the job enabled, and then expects the job to send the bento once the WA has
	 * completed.
	 */
	private void runAndAssertTwinAgvOrderExecutionWithVslDschBentoJob(boolean inUsingLdc) {
		createTestEntities();
		setBackgroundJobSendsDschBento(true);
		sessionForYard1111().invokeRunnable(() -> {
			// Both settings are written inside a yard session, before any handler runs, so every
			// handler and job in this test sees the same caching mode.
			setSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, inUsingLdc);
			setSetting(FrameworkConfig.USE_LDC_FOR_BUSINESS_COMPONENTS, inUsingLdc);
		}).throwIfError();

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		implTwinDischargeOnAgv(inMap, true, inUsingLdc);

		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true); 							// WAVE complete events.
		assertEcEvent("IDLE", false);							// No Idle
		assertEcEvent("TYDR", false); 							// No To Yard Drop events
		assertPowLastQuayOrRailAccessTime();
		assertLadenItvDispatched();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertVesselDischargeBentoNotProcessed();

		if (inUsingLdc) {
			// With caching on, the yard cache is rebuilt before the job runs so that it reads the
			// state the handlers just committed.
			ControlTestUtils.rebuildLiveDataCacheForYard(getYrd1111Gkey());
		}
		// After the QC unload the job is expected to report 1 and 2, against the 0 and 0 of the
		// earlier run in the collect helper.
		runAndAssertVslDschBentoSenderJobAtYrd1111(_vesselDischargeBentoJobTester, 1, 2);
		assertVesselDischargeBentoProcessed();

		// The twin WIs keep their actual sequence of 2 and 1 after the bento is processed.
		assertWiActualSequence(2L, 1L);
	}


	/**
	 * Precondition: the entities are fresh, with the WA UNKNOWN, the WIs PLANNED and the CHE IDLE.
	 * Postcondition: the WA is ACCEPTED, the WIs are CARRY_UNDERWAY and the CHE is at
	 * ATSHIPTOCOLLECTCNTR, ready for HandleAgvLoadedAtQc.
	 */
	private void implTwinDischargeOnAgv(@NotNull Map<String, Object> inMap
			, boolean inIsVslDschBentoJobEnabled, boolean inUsingLiveDataCache) {
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false); // No Idle
		assertEcEvent("TVCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TVCO", false);

		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
				CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("TVCO", true);
		assertEcEvent("AVCO", false);

		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("AVCO", true); 							// Show At Vessel events as FYI
		assertEcEvent("TYDR", false); 							// No To Yard Drop events

		// When the job is enabled it runs while the AGV is at the QC but before the unload, and
		// must process nothing at that point.
		if (inIsVslDschBentoJobEnabled) {
			if (inUsingLiveDataCache) {
				ControlTestUtils.rebuildLiveDataCacheForYard(getYrd1111Gkey());
			}
			runAndAssertVslDschBentoSenderJobAtYrd1111(_vesselDischargeBentoJobTester, 0, 0);
			assertVesselDischargeBentoNotProcessed();
		}
		// The QC unload is simulated only after the optional job run, so that run sees the WIs
		// still PLANNED.
		handleQcUnloadedToAgv();
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
	}
}
