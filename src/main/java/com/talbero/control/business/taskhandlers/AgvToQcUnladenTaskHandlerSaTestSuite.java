/*
 * Tests the task handlers that take an automated vehicle's carry work assignment through a vessel
 * discharge. The vehicle travels unladen to the quay crane, is loaded there, and then carries the
 * box to a yard stack for unloading. createTestEntities builds the yard, equipment and units, and
 * can dispatch the carry work instruction. Each test then runs handlers one at a time, using a map
 * built from the carry work assignment gkey, and checks three states after each step: the
 * assignment status, the instruction move stage and the carry che job step. It also checks which
 * ECI events and transfer time history rows exist. The crane side of the move is simulated in
 * between. Other tests cover disallowed backward steps, skipped steps, aborts, rejection, and
 * whether the discharge bento is processed inline or left to a background job.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtQc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderRejected;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtAsc;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoJobTester;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Uses the inherited _data, which initializeGlobalData fills with discharge-on-AGV data. Several
 * helpers cast it to BasicVesselDschOnAgvJobTestData and depend on that.
 */
public class AgvToQcUnladenTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

	/**
	 * Passes the test name straight to the base test case.
	 */
	public AgvToQcUnladenTaskHandlerSaTestSuite(final String inS) {
		super(inS);
	}

	/**
	 * Runs the base setup first, then turns this class's logger up to DEBUG. Only this logger and
	 * its children are affected.
	 */
	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * Switches bento sending back off from the background job before the base teardown. Two tests
	 * turn it on, and without this reset the setting would carry into later tests.
	 */
	@Override
	@AfterTest
	protected void tearDown() throws Exception {
		setBackgroundJobSendsDschBento(false);
		super.tearDown();
	}

	/**
	 * Supplies the default vessel-discharge-on-AGV data set with its yard and equipment already
	 * initialized. Helpers below cast _data back to BasicVesselDschOnAgvJobTestData, so the
	 * returned object must keep that runtime type.
	 */
	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
		BaseSingleCntrMoveTestData data = BasicVesselDschOnAgvJobTestData.getDefaultData();
		data.initYardAndChes();
		return data;
	}

	/**
	 * Default entity setup, in which the carry work instruction is dispatched before the test
	 * starts.
	 */
	void createTestEntities() {
		createTestEntities(true);
	}

	/**
	 * Purging moves and history first stops work instructions, events and transfer rows from
	 * earlier tests from satisfying this test's event assertions. With inDispatchCarryWi false,
	 * the carry instruction stays undispatched so a test can run the crane discharge before
	 * dispatching the vehicle. A BizViolation fails the test. The finally block closes whichever
	 * session is open at that moment: the first one, or the second one when the dispatch branch
	 * ran.
	 */
	void createTestEntities(boolean inDispatchCarryWi) {
		try {
			startHibernateAtYard1111();
			activateInitializedGlobalData();
			purgeMovesAndHistory();
			_data.initUnits();
			//Explicitly dispatch agv carry and commit in a separate session
			if (inDispatchCarryWi) {
				endHibernate();
				startHibernateAtYard1111();
				_data.dispatchCarryWi();
			}
		} catch (BizViolation bv) {
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Runs the crane side up to an identified container on the crane platform, in this order:
	 * dispatch the crane move, lift from the vessel to the main trolley, set down on the platform,
	 * identify. The session is closed by the finally block after the value is returned, so callers
	 * only read the gkey from the result. The trailing null is reached only if failOnException
	 * returns instead of throwing.
	 */
	protected WorkAssignment qcDischAndIdentifyOnPlatform() {
		BasicVesselDschOnAgvJobTestData dschData = (BasicVesselDschOnAgvJobTestData)_data;
		try {
			startHibernateAtYard1111();
			WorkAssignment fetchWa = dschData.dispatchQcMove();
			dschData.moveFromVesselToMainTrolley(fetchWa);
			dschData.moveFromMainTrolleyToQcPlatform(fetchWa);
			dschData.identifyContainer(fetchWa);
			return fetchWa;
		} catch (BizViolation bv) {
			failOnException("qcDischAndIdentifyOnPlatform", bv);
		} finally {
			endHibernate();
		}
		return null;
	}

	/**
	 * The session from qcDischAndIdentifyOnPlatform is already closed, so the fetch work
	 * assignment is rehydrated by gkey in a new one. The portal trolley then places the box on the
	 * vehicle and the crane move is completed. Callers expect the carry instruction to be
	 * CARRY_UNDERWAY afterwards.
	 */
	protected void qcMoveDischFromPlatformToAgv(Long inFetchWaGkey) {
		BasicVesselDschOnAgvJobTestData dschData = (BasicVesselDschOnAgvJobTestData)_data;
		try {
			startHibernateAtYard1111();
			WorkAssignment fetchWa = WorkAssignment.hydrate(inFetchWaGkey);
			dschData.moveFromQcPortalTrolleyToAgv(fetchWa);
			dschData.completeQcMove(fetchWa);
		} catch (BizViolation bv) {
			failOnException("qcMoveDischFromPlatformToAgv", bv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * A gkey of -1 matches no work assignment. Every handler must still run without throwing. Each
	 * call passes the false flag, which this file also uses elsewhere for runs that must leave all
	 * states unchanged.
	 */
	public void testNonExistentWorkAssignment() {
		Map<String, Object> inMap = handlerInputMap(-1L);
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);
		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap, false);
		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), inMap, false);
		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap, false);
	}

	/**
	 * Full happy path over both legs: unladen travel to crane QC102, loading, automatic dispatch
	 * of the laden leg, travel to yard stack 02WS, and unloading there.
	 */
	public void testAllTasksInOrder() {
		createTestEntities();
		
		// Starting point after dispatch: the work assignment has no status yet, the instruction is
		// planned and the vehicle is idle.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		// Initializing the order only moves the assignment to SENDING. No travel order event
		// exists yet; TVCO appears only once the travel step is accepted.
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false); 
		assertEcEvent("TVCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TVCO", false);

		// Accepting the travel moves the assignment to ACCEPTED and the che step to
		// TOSHIPTOCOLLECTCNTR. The AVCO event is only expected after arrival.
		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("TVCO", true); // Container Move travel Order
		assertEcEvent("AVCO", false); // AGV Move travel order
		
		//The HandleAgvExitedOrigin should not do anything
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

		// Arrival needs an event field map naming the destination transfer point QCTP.QC102,
		// instead of the plain input map. The che step becomes ATSHIPTOCOLLECTCNTR, and transfer
		// history rows for that point are checked.
		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC102"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("AVCO", true);
		assertEcEvent("TYDR", false);
		assertTransferTimeHistoryEvent("QCTP.QC102", TransferTimeHistoryTypeEnum.OCCUPANCY, false);
		assertTransferTimeHistoryEvent("QCTP.QC102", TransferTimeHistoryTypeEnum.ARRIVAL, false);
		
		// Simulates the crane putting the box on the vehicle. This is the only step here that
		// moves the instruction to CARRY_UNDERWAY; the assignment stays ACCEPTED.
		handleQcUnloadedToAgv();
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		
		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true); // Confirm That The Carry Confirm Move was sent
		assertEcEvent("IDLE", false); 
		assertEcEvent("TYDR", false);
		assertPowLastQuayOrRailAccessTime();
		// The carry-itv has been autodispatched, so we are now CARRY_UNDERWAY instead of PLANNED.
		assertLadenItvDispatched(); // Actually does assertions
		// Status is back to UNKNOWN because the states now describe the freshly dispatched laden
		// work assignment, while the instruction stays CARRY_UNDERWAY.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertVesselDischargeBentoProcessed();
		
		// Rebuilt from _data.getCarryWaGkey() after the laden dispatch, so the second leg's
		// handlers get the gkey current at this point and not the one captured at the start.
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		// The laden leg mirrors the unladen one with yard events: TYDR appears on acceptance, AYDR
		// only on arrival. The crane transfer point history is checked again now that the vehicle
		// is leaving.
		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertEcEvent("TYDR", true); // Container Move travel Order
		assertEcEvent("AYDR", false); // AGV Move travel order
		assertTransferTimeHistoryEvent("QCTP.QC102", TransferTimeHistoryTypeEnum.OCCUPANCY, true);
		assertTransferTimeHistoryEvent("QCTP.QC102", TransferTimeHistoryTypeEnum.DEPARTURE, false);
		
		// After exiting the origin, the carry che's last known position is the origin transfer zone.
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTz(_data.getOriginTzName());

		// Arrival at yard transfer point WSTP.02WS.1 sends CMPL as well as AYDR. No IDLE event
		// exists until the unload completes.
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "WSTP.02WS.1"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertEcEvent("AYDR", true);
		assertEcEvent("CMPL", true); //Confirm that yard discharge sent
		assertEcEvent("IDLE", false);
		assertTransferTimeHistoryEvent("WSTP.02WS.1", TransferTimeHistoryTypeEnum.OCCUPANCY, false);
		assertTransferTimeHistoryEvent("WSTP.02WS.1", TransferTimeHistoryTypeEnum.ARRIVAL, false);

		// Unloading finishes everything: the assignment is COMPLETED, the instruction COMPLETE,
		// the che back to IDLE, and an IDLE event is recorded.
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true); //Confirm that yard discharge confirm sent
		assertEcEvent("IDLE", true);

	}

	/**
	 * Same path as the happy test up to the crane unload. The handler must still complete the
	 * assignment even when the vessel visit has nothing for the discharge job.
	 */
	public void testBentoProcessingWithNoWisToDsch() throws BizViolation {
		createTestEntities();

		// Initialize tests and bring to QcToAgv Complete
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		implDischargeOnAgv(inMap);

		// Reset Ufv status so that Vessel Discharge job has no dischTos to process.
		setUfvCvCvd(null);

		// Completion, CMPL and the access time are unaffected by the missing vessel state; only
		// the bento processing is skipped.
		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true); // Confirm That The Carry Confirm Move was sent
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertPowLastQuayOrRailAccessTime();
		assertVesselDischargeBentoNotProcessed();
	}

	public void testDischBentoProcessingIfFetchCheNotSet() throws BizViolation {
		createTestEntities();

		// Initialize tests and bring to QcToAgv Complete
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		implDischargeOnAgv(inMap);

		// Set Fetch Che to null, So Bento will not be sent on LoadedAtQc
		sessionForYard1111().invokeRunnable(() -> _data.getCarryWi().updateMvhsFetchCheId(null)).throwIfError();

		// The fetch che was cleared through a yard session just above, and throwIfError turns any
		// failure there into a test error. Completion must still happen, only without bento
		// processing.
		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true); // Confirm That The Carry Confirm Move was sent
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertPowLastQuayOrRailAccessTime();
		assertVesselDischargeBentoNotProcessed();
	}

	/**
	 * The background job is configured to send the bento and reports itself scheduled. Processing
	 * at load therefore leaves the bento alone, and the sender job later handles it without
	 * leaving error details on the work assignment.
	 */
	public void testDischBentoSentByBackgroundJob() throws BizViolation {
		createTestEntities();

		// Configure Sending Bento to background job
		setBackgroundJobSendsDschBento(true);

		// Initialize tests and bring to QcToAgv Complete
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		implDischargeOnAgv(inMap);

		// EasyMock partial mock: only isVesselDischBentoJobScheduled is replaced, while
		// processAhtLoadedAtQc and everything else run the real AgvTasks code.
		AgvTasks agvMockTask = (AgvTasks)EasyMock.createMockBuilder(AgvTasks.class).addMockedMethod("isVesselDischBentoJobScheduled").createMock();
		setVesselDischargeBentoJobToSchedule(agvMockTask, true);

		// Calls the task directly instead of through the HandleAgvLoadedAtQc handler, so the
		// mocked schedule check is the one consulted.
		handleAgvLoadedAtQc(inMap, agvMockTask);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true); // Confirm That The Carry Confirm Move was sent
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertPowLastQuayOrRailAccessTime();
		assertVesselDischargeBentoNotProcessed();

		// Launch Vessel Sender job
		runAndAssertVslDschBentoSenderJobAtYrd1111(_vesselDischargeBentoJobTester, 1, 1);
		// The sender job run just above, with the test's bento tester, is what processes the
		// bento. The null error details confirm that no not-launched message was recorded while
		// the job counted as scheduled.
		assertVesselDischargeBentoProcessed();
		assertWaErrorDetails((Long) _data.getCarryWaGkey(), (String) null);
	}

	/**
	 * The flag is set before the entities are created here, and the mocked check reports the job
	 * as not scheduled. Loading still completes normally, but the work assignment records the
	 * not-launched message in its error details.
	 */
	public void testVslDschBackgroundJobConfiguredNotLaunched() throws BizViolation {
		// Configure Sending Bento to background job
		setBackgroundJobSendsDschBento(true);

		createTestEntities();

		// Initialize tests and bring to QcToAgv Complete
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		implDischargeOnAgv(inMap);

		AgvTasks agvTaskMock = (AgvTasks)EasyMock.createMockBuilder(AgvTasks.class).addMockedMethod("isVesselDischBentoJobScheduled").createMock();
		setVesselDischargeBentoJobToSchedule(agvTaskMock, false);

		handleAgvLoadedAtQc(inMap, agvTaskMock);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true); // Confirm That The Carry Confirm Move was sent
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertPowLastQuayOrRailAccessTime();
		assertVesselDischargeBentoNotProcessed();

		// Resolves the expected message text inside a yard session with no arguments, so the
		// comparison uses the same text the code under test produces.
		String vslDschBentoJobNotLaunched = (String) sessionForYard1111().invokeCallable(() -> ControlUtils.getMessage(ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED, null)).throwIfError().getResult();
		assertWaErrorDetails((Long) _data.getCarryWaGkey(), vslDschBentoJobNotLaunched);

		// Launch Vessel Sender job
		runAndAssertVslDschBentoSenderJobAtYrd1111(_vesselDischargeBentoJobTester, 1, 1);
		assertVesselDischargeBentoProcessed();
		// Running the sender job afterwards still processes the bento, but the earlier error
		// details are left in place instead of being cleared.
		assertWaErrorDetails((Long) _data.getCarryWaGkey(), vslDschBentoJobNotLaunched);
	}

	/**
	 * Shared prefix of the happy path. It requires createTestEntities() with the carry instruction
	 * dispatched, and inMap built from the carry work assignment gkey. It ends with the assignment
	 * ACCEPTED, the instruction CARRY_UNDERWAY and the che at ATSHIPTOCOLLECTCNTR, ready for a
	 * LoadedAtQc step.
	 */
	private void implDischargeOnAgv(@NotNull Map<String, Object> inMap) {
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TVCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TVCO", false);

		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("TVCO", true); // Container Move travel Order
		assertEcEvent("AVCO", false); // AGV Move travel order

		//The HandleAgvExitedOrigin should not do anything
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC102"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("AVCO", true);
		assertEcEvent("TYDR", false);
		assertTransferTimeHistoryEvent("QCTP.QC102", TransferTimeHistoryTypeEnum.OCCUPANCY, false);
		assertTransferTimeHistoryEvent("QCTP.QC102", TransferTimeHistoryTypeEnum.ARRIVAL, false);

		handleQcUnloadedToAgv();
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
	}

	/**
	 * Same as the first leg of the happy path, but arrival is reported without a location input,
	 * and HandleAgvExitedOrigin is not run.
	 */
	public void testAllTasksInOrderWithNullLocationInput() {
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TVCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TVCO", false);

		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("TVCO", true); // Container Move travel Order
		assertEcEvent("AVCO", false); // AGV Move travel order

		//Arrival at the QC with a null AitLocationInput
		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "UNKNOWN", null, "QCTP.QC102"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("AVCO", true);
		assertEcEvent("TYDR", false);
		assertTransferTimeHistoryEvent("QCTP.QC102", TransferTimeHistoryTypeEnum.OCCUPANCY, false);
		assertTransferTimeHistoryEvent("QCTP.QC102", TransferTimeHistoryTypeEnum.ARRIVAL, false);

		// Even though we got a null "AitLocationInput", the previous position should have been used to update
		// the carry crane position.
		assertCarryCheLastKnownPosIs("QC1021");
	}

	/**
	 * Skips OrderSent, ExitedOrigin and the at-crane arrival on the first leg, and OrderSent,
	 * ExitedOrigin and the yard arrival on the second. Travel is accepted straight from SENDING,
	 * and the final unload still completes both assignment and instruction.
	 */
	public void testSkipOrderSentAndArrived() {
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false); 
		assertEcEvent("TVCO", false);

		// With no OrderSent step, travel is still accepted directly from SENDING.
		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("TVCO", true);
		assertEcEvent("AVCO", false);
		
		// No arrival event was handled, so the che step stays TOSHIPTOCOLLECTCNTR through loading
		// and into the laden leg.
		handleQcUnloadedToAgv();
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false); 
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("TYDR", false); 

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertEcEvent("TYDR", true); // Container Move travel Order
		assertEcEvent("AYDR", false); // AGV Move travel order
		
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true); //Confirm that yard discharge confirm sent
		assertEcEvent("IDLE", true);
	}

	/**
	 * Only initialize, crane unload, load and final unload are run. The assignment goes from
	 * SENDING straight to COMPLETED, and the che step never leaves IDLE.
	 */
	public void testSkipAllButInitAndComplete() {
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false); 
		assertEcEvent("TVCO", false);

		// The crane unload advances the instruction even though the work assignment is still only
		// SENDING.
		handleQcUnloadedToAgv();
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYDR", false); 

		// The unload completes everything. Unlike the full sequence, no IDLE event is found
		// afterwards.
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
	}

	/**
	 * Checks that going back to an earlier step throws a BizViolation and changes nothing. It also
	 * checks that, once the work assignment is completed, earlier handlers run quietly without
	 * changes, and that travel-to-crane and exited-origin steps are tolerated out of order.
	 */
	public void testBackwardsTransitionsDisallowed() {
		createTestEntities();
		
		//Do the normal transitions to move to a new state
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false); 
		assertEcEvent("TVCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TVCO", false);
		
		//Go back to AgvSent, should get biz violation
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("TVCO", true); // Container Move travel Order
		assertEcEvent("AVCO", false); // AGV Move travel order

		//Go back to AgvSent, should get biz violation
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

		//Then a second order sent, should get biz violation
		assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

		//Then an ATQC, move to ATQC state
		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("AVCO", true);
		assertEcEvent("TYDR", false);
		
		//Then a AgvInitializeOrder  should get biz violation
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		//Then a AgvOrderSent should get biz violation
		assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		//Then a new AgvTravelToQcToLoad is accepted
		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		handleQcUnloadedToAgv();
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);

		//Now see if calling back a previous state is allowed
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false); 
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		
		// The carry-itv has been autodispatched, so we are now CARRY_UNDERWAY instead of PLANNED.
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		//Move to CompleteFetchWi state
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("TYDR", false); 

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("TYDR", false); 

		//Go back to AgvSent, should get biz violation
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		//Then To Ydr , move to tytd
		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertEcEvent("TYDR", true); // Container Move travel Order
		assertEcEvent("AYDR", false); // AGV Move travel order

		//Go back to initialize or order sent, should get biz violation
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		
		//Then HandleAgvAtAscToUnload moves the che to ATROWTODROPCNTR
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertEcEvent("AYDR", true);
		assertEcEvent("CMPL", true); //Confirm that yard discharge sent
		assertEcEvent("IDLE", false);

		//Go back to dispatched, should get biz violation
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

		//Then a new AgvTravelToQcToLoad is accepted
		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

		//And some random complete event should finish the CarryWi
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);

		// Now, see if callback to any previous state is allowed
		// Updates should be blocked since the wi is complete
		
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false); 
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
	}

	/**
	 * The crane discharges and identifies the box before any vehicle is dispatched. Dispatching
	 * then yields an ITV_RECEIVE work assignment, with the instruction already FETCH_UNDERWAY
	 * instead of PLANNED. The unladen leg then runs as usual, and the last known position of the
	 * unit's facility visit is checked as QC102WC.1.
	 */
	public void testAgvDispatchedToWiAlreadyOnQc() throws BizViolation {
		createTestEntities(false);

		//Qc discharge and identify
		Long fetcWaGkey = qcDischAndIdentifyOnPlatform().getWorkassignmentGkey();
		// Dispatch must run in its own session after the crane session from
		// qcDischAndIdentifyOnPlatform has been closed.
		startHibernateAtYard1111();
		WorkAssignment itvReceiveWa = _data.dispatchCarryWi();
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());
		// Right after dispatch the carry wi is not moving toward the transfer zone.
		assertFalse(_data.getCarryWi().isMovingToTransferZone());
		endHibernate();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.IDLE);

		//AgvInitializeOrder
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TVCO", false); 
		
		//AgvOrderSent
		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("TVCO", false);

		//To TOSHIPTOCOLLECTCNTR
		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertEcEvent("TVCO", true);
		assertEcEvent("AVCO", false);
		assertUfvLastKnownPos("QC102WC.1");
		
		//The HandleAgvExitedOrigin should not do anything
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertUfvLastKnownPos("QC102WC.1");
		
		//AtQcToLoad
		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC102"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("AVCO", true);
		assertEcEvent("TYDR", false);
		assertTransferTimeHistoryEvent("QCTP.QC102", TransferTimeHistoryTypeEnum.OCCUPANCY, false);
		assertTransferTimeHistoryEvent("QCTP.QC102", TransferTimeHistoryTypeEnum.ARRIVAL, false);
		
		//Qc move discharge to agv
		qcMoveDischFromPlatformToAgv(fetcWaGkey);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		// The carry-itv has been autodispatched, so we are now CARRY_UNDERWAY instead of PLANNED.
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		inMap = handlerInputMap(_data.getCarryWaGkey());
	}

	/**
	 * After the crane discharge and identification, checks the order of the carry instruction's
	 * in-vessel and discharge service events for the fetch role. The returned work assignment is
	 * not used.
	 */
	public void testInVesselAndDischEventOrderOnDischargeToPlatformAndIdentify() throws BizViolation {
		createTestEntities(false);

		//Qc discharge and identify
		qcDischAndIdentifyOnPlatform().getWorkassignmentGkey();
		
		// The carry instruction and its events are read inside a session, which is closed once the
		// check is done.
		startHibernateAtYard1111();
		WorkInstruction carryWi = _data.getCarryWi();
		assertServiceEventsInVesselBeforeDisch(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH);
		endHibernate();
		
	}

	/**
	 * An unladen abort with this code returns the instruction to PLANNED, undispatched and not
	 * suspended. The che is IDLE and an ABUL event is recorded.
	 */
	public void testAbortUnladenAgvWithDestinationUnreachable() {
		runTestForAbortUnladenAgv("DESTINATION_UNREACHABLE");
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
		assertWiItvUndispatched();
		assertEcEvent(_data.getCarryCheName(), "ABUL", true);

	}

	/**
	 * The same outcome is expected for an execution failure as for an unreachable destination.
	 */
	public void testAbortUnladenAgvWithExecutionFailed() {
		runTestForAbortUnladenAgv("EXECUTION_FAILED");
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
		assertWiItvUndispatched();
		assertEcEvent(_data.getCarryCheName(), "ABUL", true);
	}

	/**
	 * Runs the unladen leg only as far as accepted travel to the crane, then runs the abort
	 * extension with the given code against the carry work assignment.
	 */
	private void runTestForAbortUnladenAgv(@NotNull String inAbortCode) {
		createTestEntities();

		//Do the normal transitions to move to first state
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

		assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), inAbortCode);
	}

	/**
	 * Aborting while laden keeps the instruction CARRY_UNDERWAY, puts it in SYSTEM_BYPASS
	 * suspension and records ABLA instead of ABUL.
	 */
	public void testAbortLadenAgvWithExecutionFailed() {
		runTestForAbortLadenAgv("EXECUTION_FAILED");
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS,
				CheJobStepStateEnum.IDLE);
		assertEcEvent(_data.getCarryCheName(), "ABLA", true);
	}

	/**
	 * Runs the whole unladen leg, then the laden leg up to leaving the crane, and aborts with the
	 * given code.
	 */
	private void runTestForAbortLadenAgv(@NotNull String inAbortCode) {
		createTestEntities();

		//Do the normal transitions to move to a new state
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

		//Then go forward to laden
		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC102"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		handleQcUnloadedToAgv();
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		// The carry-itv has been autodispatched, so we are now CARRY_UNDERWAY instead of PLANNED.
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		// Rebuilt from the current carry work assignment gkey after the laden dispatch, as in the
		// happy path.
		inMap = handlerInputMap(_data.getCarryWaGkey());

		startHibernateAtYard1111();
		_data.getCarryWi().getWiToPosition().getPosBin().getAbnGkey();
		endHibernate();

		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

		assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), inAbortCode);
	}

	/**
	 * The vehicle is aborted while the crane still holds the box, before travel is accepted. The
	 * instruction therefore stays FETCH_UNDERWAY, not suspended, while the assignment becomes
	 * ABORTED and ABUL is recorded.
	 */
	public void testAbortAgvWaWiBeingProcessedByQc() throws BizViolation {
		createTestEntities(false);

		//Qc discharge and identify
		qcDischAndIdentifyOnPlatform().getWorkassignmentGkey();
		startHibernateAtYard1111();

		WorkAssignment itvReceiveWa = _data.dispatchCarryWi();
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());
		endHibernate();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.IDLE);

		//AgvInitializeOrder
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);

		//AgvOrderSent
		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		
		//Then handle AgvAbort
		assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), "DESTINATION_UNREACHABLE");
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.FETCH_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
		assertEcEvent(_data.getCarryCheName(), "ABUL", true);
	}

	/**
	 * Same setup as the abort case, but the vehicle rejects the order after it is sent. The
	 * assignment becomes REJECTED and the instruction stays FETCH_UNDERWAY.
	 */
	public void testRejectAgvWaWiBeingProcessedByQc() throws BizViolation {
		createTestEntities(false);

		//Qc discharge and identify
		qcDischAndIdentifyOnPlatform().getWorkassignmentGkey();
		startHibernateAtYard1111();

		WorkAssignment itvReceiveWa = _data.dispatchCarryWi();
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());
		endHibernate();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.IDLE);

		//AgvInitializeOrder
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);

		//AgvOrderSent
		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);

		//Then handle AgvOrderRejected
		assertHandlerRunsOk(new HandleAgvOrderRejected(), inMap);
		assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.FETCH_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
	}


	/**
	 * Wraps the base event check in its own yard session and passes null for the remaining
	 * filters. Only the che name, event type and expected existence are checked.
	 */
	@Override
	protected void assertEcEvent(String inCheName, String inEcEventType, boolean inExists) {
		startHibernateAtYard1111();
		assertEcEvent(inCheName, inEcEventType, null, null, null, null, inExists);
		endHibernate();
	}


	/**
	 * Reads the source time and lift mode from the WORKFLOW_EVENT bus event in the handler input
	 * map. It then rehydrates the carry work assignment in a yard session and calls
	 * processAhtLoadedAtQc on the partial mock, so the real load processing runs with the stubbed
	 * schedule check. throwIfError turns any failure inside the session into a test error.
	 */
	private void handleAgvLoadedAtQc(@NotNull Map<String, Object> inInMap, @NotNull AgvTasks inMockAgvTasks) {
		IBusEvent baseBusEvent = (IBusEvent) inInMap.get("WORKFLOW_EVENT");
		Date sourceTime = (Date) baseBusEvent.getFieldValue(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
		EciCraneLiftMode eciLiftMode = (EciCraneLiftMode) baseBusEvent.getFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = WorkAssignment.hydrate(_data.getCarryWaGkey());
			inMockAgvTasks.processAhtLoadedAtQc(wa, sourceTime, eciLiftMode);
		}).throwIfError();
	}

	/**
	 * expect without an explicit count allows one call that returns inScheduleJob. replay switches
	 * the mock from recording to use, and must happen before handleAgvLoadedAtQc calls it.
	 */
	private void setVesselDischargeBentoJobToSchedule(@NotNull AgvTasks inMockAgvTask, @NotNull Boolean inScheduleJob) throws BizViolation {
		EasyMock.expect(inMockAgvTask.isVesselDischBentoJobScheduled()).andReturn(inScheduleJob);
		EasyMock.replay(inMockAgvTask);
	}

	/**
	 * One bento job tester per test instance, handed to runAndAssertVslDschBentoSenderJobAtYrd1111
	 * by the background job tests.
	 */
	private VesselDischargeBentoJobTester _vesselDischargeBentoJobTester = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
	/**
	 * Shared logger whose level setUp raises to DEBUG.
	 */
	private static final Logger LOGGER = Logger.getLogger(AgvToQcUnladenTaskHandlerSaTestSuite.class);

}
