/*
 * Runs one test container through sequences of QC task handlers and checks, after each step, the
 * work assignment status, the work instruction move stage and the events that step must have
 * emitted. Each test first calls createTestEntities to purge old moves, set up units and initiate
 * a QC move. It then builds every handler input from the returned work assignment gkey, the fetch
 * CHE gkey, a QC reference id and from/to position strings. The tests differ in where the
 * container is identified and where it is set down: straight on the vessel, via the platform, or
 * onto an AGV followed by a dispatched second move back to the vessel.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOnQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrOnQc;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicShobJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeTest;

/**
 * _data, the Hibernate session helpers and all assert and input-map helpers used below are
 * inherited, not declared here.
 */
public class QcShobTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

	private static final Logger LOGGER = Logger.getLogger(QcShobTaskHandlerSaTestSuite.class);


    public QcShobTaskHandlerSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		// Raising the level touches only this class's logger, and it happens after the base setup
		// has run.
		LOGGER.setLevel(Level.DEBUG);
	}

	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
		// Starts from the default job data and sets up yard and CHEs on it before returning it.
		BaseSingleCntrMoveTestData data = BasicShobJobTestData.getDefaultData();
		data.initYardAndChes();
		return data;
	}

	/**
	 * Returns -1 only if failOnException returns instead of throwing. Units are set up in one
	 * Hibernate session and the QC move is initiated in a second one, so the move starts only
	 * after the unit setup session has ended.
	 */
	Long createTestEntities() {
		Long qcWaGkey = -1L;
		try {
			startHibernateAtYard1111();

			activateInitializedGlobalData();
			// Purging first keeps moves and history from an earlier test from affecting the states
			// asserted here.
			_data.purgeMovesAndHistory();

			_data.initUnits();

			endHibernate();

			startHibernateAtYard1111();
			qcWaGkey = _data.initiateQcMove().getWorkassignmentGkey();

		} catch (BizViolation bv ) {
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
		// Every handler input and assertion in a test is keyed on this gkey.
		return qcWaGkey;
	}

	// Lift landside after the OCR ID event (simulate IXE)
	public void testShobLoadedAfterIdInMainTrolley() {

		// Path: identify the container while it is on the main spreader, then set it straight down
		// in the vessel slot.
		Long qcWaGkey = createTestEntities();

		// pick, onspreader: needs to be on mainspreader
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, null);
		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// ocr transfer: to mainspreader
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"VESSEL.CLAD01",
								"QCSPREADER.QC102.M.C.C",
								EciCraneLiftMode.SINGLE));
		// The move stage stays null while the container is unknown; only the identification step
		// assigns one.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// identified: ibid        
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(), qcEventFieldMapForCntrIdentified(
								qcWaGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"TEST0000002"));
		// Identifying the reference as TEST0000002 is what moves the stage to PUT_UNDERWAY, and it
		// must also emit transfer-allowed events for that container and reference.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertTransferAllowedEventsExists("QC102", 
										  qcWaGkey, 
										  "TEST0000002", 
										  "QC102_TEST0000002_REF");

		// lift, offslanspreader: put to vessel
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"QCSPREADER.QC102.M.C.C",
								AUTODB_POS_BACK_ON_VESSEL,
								EciCraneLiftMode.SINGLE));
		// Setting down in the vessel slot completes the stage, but the assignment stays ACCEPTED
		// until the OffQC handler runs.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		// The expected QCPL event carries null where the QCFL checks carry the container id, and
		// its position is POS_BACK_ON_VESSEL rather than the slot string passed to the handler.
		assertEcEventExists("QC102", 
							"QCPL",
							qcWaGkey, 
							null, 
							"QC102_TEST0000002_REF", 
							POS_BACK_ON_VESSEL);

		// OffQC
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		// Only this step moves the assignment to COMPLETED.
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	// Lift platform after the landside ID event (simulate ILE)
	public void testShobLoadedAfterIdOnPlatform() {
		// Same start as the test above, but the unknown container is put on the platform before it
		// is identified.
		Long qcWaGkey = createTestEntities();

		// pick, onspreader: needs to be on mainspreader
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, null);
		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// ocr transfer: to mainspreader
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"VESSEL.CLAD01",
								"QCSPREADER.QC102.M.C.C",
								EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// transfer: to platform
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"QCSPREADER.QC102.M.C.C",
								"QCPLATFORM.QC102.WS.C",
								EciCraneLiftMode.SINGLE));
		// Still no move stage: a platform transfer alone does not change the stage.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// identified: ibid        
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(), qcEventFieldMapForCntrIdentified(
								qcWaGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"TEST0000002"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertTransferAllowedEventsExists("QC102", 
										  qcWaGkey, 
										  "TEST0000002", 
										  "QC102_TEST0000002_REF");

		// lift: from platform onto mainspreader
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"QCPLATFORM.QC102.WS.C",
								"QCSPREADER.QC102.M.C.C",
								EciCraneLiftMode.SINGLE));
		// Lifting from the platform back onto the main spreader keeps PUT_UNDERWAY and must emit a
		// QCFL event with the container id and position "QC102".
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC102", 
							"QCFL",
							qcWaGkey,
							"TEST0000002",
							"QC102_TEST0000002_REF",
							"QC102");

		// lift, offslanspreader: put to vessel
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"QCSPREADER.QC102.M.C.C",
								AUTODB_POS_BACK_ON_VESSEL,
								EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertEcEventExists("QC102", 
							"QCPL",
							qcWaGkey, 
							null, 
							"QC102_TEST0000002_REF", 
							POS_BACK_ON_VESSEL);

		// OffQC
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		// Ends in the same state as the test above even though the container went through the
		// platform.
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	// Load with Carry Move before Identification  finishing with Load move.
	public void testShobLoadedAfterLandingOnAgv() throws BizViolation {
		
		// Same setup as the other tests; this first assignment ends on an AGV, and a second
		// assignment then takes the container to the vessel.
		Long qcWaDschGkey = createTestEntities();

		// pick, onspreader: needs to be on mainspreader
		assertWaWiStates(qcWaDschGkey, WaStatusEnum.UNKNOWN, null);
		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaDschGkey));
		assertWaWiStates(qcWaDschGkey, WaStatusEnum.ACCEPTED, null);

		// ocr transfer: to mainspreader
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaDschGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"VESSEL.CLAD01",
								"QCSPREADER.QC102.M.C.C",
								EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaDschGkey, WaStatusEnum.ACCEPTED, null);

		// transfer: to platform
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaDschGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"QCSPREADER.QC102.M.C.C",
								"QCPLATFORM.QC102.WS.C",
								EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaDschGkey, WaStatusEnum.ACCEPTED, null);
		
		// identified: ibid        
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(), qcEventFieldMapForCntrIdentified(
								qcWaDschGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"TEST0000002"));
		assertWaWiStates(qcWaDschGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertTransferAllowedEventsExists("QC102", 
										  qcWaDschGkey, 
										  "TEST0000002", 
										  "QC102_TEST0000002_REF");

		// lift: from platform onto portal spreader
		// why do we have a platform to spreader with a put underway?
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaDschGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"QCPLATFORM.QC102.WS.C",
								"QCSPREADER.QC102.P.C.C",
								EciCraneLiftMode.SINGLE));
		// The target here is the portal spreader, the P variant, rather than the main spreader
		// used in the other tests.
		assertWaWiStates(qcWaDschGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC102", 
						    "QCFL",
						    qcWaDschGkey,
						    "TEST0000002",
						    "QC102_TEST0000002_REF",
						    "QC102");
		
		// lift, offslanspreader: put to agv
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaDschGkey, 
								_data.getFetchCheGkey(), 
								"QC102_TEST0000002_REF", 
								"QCSPREADER.QC102.P.C.C",
								"AGV.AGV01.C.F",
								EciCraneLiftMode.SINGLE));
		// Setting down on an AGV gives CARRY_UNDERWAY instead of COMPLETE, and the expected event
		// position "AGV01.C.F" drops the "AGV." prefix of the handler input.
		assertWaWiStates(qcWaDschGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertEcEventExists("QC102", 
						   "QCPL",
						   qcWaDschGkey, 
						   null, 
						   "QC102_TEST0000002_REF", 
						   "AGV01.C.F");

		// OffQC
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaDschGkey));
		// The assignment completes while the stage stays CARRY_UNDERWAY, which is what lets the
		// carry move below be dispatched.
		assertWaWiStates(qcWaDschGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY);

		// dispatch agv load move
		startHibernateAtYard1111();
		// Dispatches the carry instruction to the fetch CHE in its own session; the gkey of the
		// new assignment drives every remaining step.
		Long qcWaLoadGkey = _data.dispatchCarryWiTo(_data.getFetchChe()).getWorkassignmentGkey();
		endHibernate();

		// assert start at ILE
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaLoadGkey));
		// Unlike the first assignment, this one is handled by the known-container handler and is
		// already ACCEPTED with CARRY_UNDERWAY after the first step.
		assertWaWiStates(qcWaLoadGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// assert RE2 occurs
		String qcRefIdForLoad = "QC102_TEST0000002_REF_load";
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaLoadGkey, 
								_data.getFetchCheGkey(), 
								qcRefIdForLoad, 
								"AGV.AGV01.C.F", 
								"QCSPREADER.QC102.P.C.C",
								EciCraneLiftMode.SINGLE));
		// Lifting from the AGV onto the portal spreader moves the stage to PUT_UNDERWAY and must
		// emit QCFL with the container id.
		assertWaWiStates(qcWaLoadGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC102", 
							"QCFL",
							qcWaLoadGkey, 
							"TEST0000002", 
							qcRefIdForLoad, 
							"QC102");

		// assert RE3 occurs
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaLoadGkey, 
								_data.getFetchCheGkey(), 
								qcRefIdForLoad, 
								"QCSPREADER.QC102.P.C.C",
								"QCPLATFORM.QC102.WS.C",
								EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaLoadGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		// Putting it on the platform must emit QCPL with position "QC102WC.1", not the
		// "QCPLATFORM.QC102.WS.C" string given as input.
		assertEcEventExists("QC102", 
							"QCPL",
							qcWaLoadGkey, 
							null, 
							qcRefIdForLoad, 
							"QC102WC.1");

		// assert IDE
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(), qcEventFieldMapForCntrIdentified(
								qcWaLoadGkey, 
								_data.getFetchCheGkey(), 
								qcRefIdForLoad, 
								"TEST0000002"));
		assertWaWiStates(qcWaLoadGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		// A known container's identification is checked by service event type and the load
		// reference, not with assertTransferAllowedEventsExists as in the unknown path.
		assertServiceEventExists(EventEnum.UNIT_TRANSFER_ALLOWED, qcWaLoadGkey, qcRefIdForLoad);

		// assert RE4
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
								qcWaLoadGkey, 
								_data.getFetchCheGkey(), 
								qcRefIdForLoad, 
								"QCPLATFORM.QC102.WS.C",
								"QCSPREADER.QC102.M.C.C",
								EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaLoadGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		// Moving from the platform to the main spreader must emit QCPL with position "QC102",
		// while the platform-to-spreader lift in the earlier tests is checked as QCFL.
		assertEcEventExists("QC102", 
							"QCPL",
							qcWaLoadGkey,
							null, 
							qcRefIdForLoad, 
							"QC102");

		// POSBC
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
									qcWaLoadGkey, 
									_data.getFetchCheGkey(), 
									qcRefIdForLoad, 
									"QCSPREADER.QC102.M.C.C",
									AUTODB_POS_BACK_ON_VESSEL,
									EciCraneLiftMode.SINGLE));
		// As in the single-assignment tests, landing in the vessel slot completes the stage before
		// OffQC completes the assignment.
		assertWaWiStates(qcWaLoadGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertEcEventExists("QC102", 
							"QCPL",
							qcWaLoadGkey, 
							null,
							qcRefIdForLoad, 
							POS_BACK_ON_VESSEL);

		// OffQC
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaLoadGkey));
		assertWaWiStates(qcWaLoadGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	
	/**
	 * Expected position in the final QCPL event; it must stay in step with
	 * AUTODB_POS_BACK_ON_VESSEL, which names the same slot as handler input.
	 */
	private static final String POS_BACK_ON_VESSEL = "030282";

	/**
	 * Target position passed to the handlers for the final set-down on the vessel in every test.
	 */
	private static final String AUTODB_POS_BACK_ON_VESSEL = "VESSEL.CLAD01.03.02.82";

}
