/*
 * Drives the QC task handlers through single-container vessel load moves that do not go straight
 * from the AGV to the vessel. After each handler runs, the tests assert the work assignment
 * status, the work instruction move stage, the unit position, the crane events and the CAS unit
 * reference. Every test starts from createTestEntities, which stages a laden AGV at the crane and
 * returns the QC work assignment gkey. Each handler is then fed an input map built from that gkey,
 * the put CHE gkey, a crane reference and a from/to ECI position pair. The detours covered are
 * putting the lifted box back onto the AGV and redispatching it, parking it on the crane platform,
 * and setting it on the ground stack before a second lift to the vessel. Test data is shared
 * through the inherited _data field, and each database access is bracketed by
 * startHibernateAtYard1111 and endHibernate.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOnQc;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeTest;

/**
 * Most tests follow the same order: OnQc accepts the assignment, Handled moves the box between two
 * ECI positions, Identified allows the transfer, and OffQc completes the assignment. The WI move
 * stage asserted after each Handled call is what tells the detours apart.
 */
public class QcLoadReturnedToQuayTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

	private static final Logger LOGGER = Logger.getLogger(QcLoadReturnedToQuayTaskHandlerSaTestSuite.class);
	/**
	 * Position expected as the unit's last known slot after the spreader sets the box back down
	 * onto the AGV.
	 */
	private static final String LOC_SLOT_QC_TZ_SECTION = "QC1011";
	/**
	 * Position expected as the unit's last known slot once agvUnloadedAtQc has run, following the
	 * lift off the AGV.
	 */
	private static final String LIFTED_OFF_QC_TZ = "QC101T";
	/**
	 * Crane reference for the second lift cycle after a redispatch. It differs from the first
	 * cycle's reference, so the events asserted for that cycle carry their own reference.
	 */
	private static final String QC_REF_ID_2 = "QC101_TEST0000001_REF_2";

	public QcLoadReturnedToQuayTaskHandlerSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Runs under TestNG's BeforeTest after the base setup, then raises this suite's logger and the
	 * UnitFacilityVisit logger to DEBUG so their debug output appears while the handlers run.
	 */
	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		LOGGER.setLevel(Level.DEBUG);
		Logger.getLogger(UnitFacilityVisit.class).setLevel(Level.DEBUG);
	}

	/**
	 * Supplies the vessel load job data to the base class. Yard and CHEs are initialized here,
	 * while units are reinitialized for each test in createTestEntities.
	 */
	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
		final BaseSingleCntrMoveTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		data.initYardAndChes();
		return data;
	}

	/**
	 * Stages a container on a laden AGV bound for the crane and returns the gkey of the QC work
	 * assignment that each test then drives. The first session resets moves, history and units and
	 * is ended before the second session starts, so the dispatch works on the freshly initialized
	 * units. The -1 default is returned only if a BizViolation is caught and failOnException
	 * returns without throwing.
	 */
	Long createTestEntities() {
		Long qcWaGkey = -1L;
		try {
			startHibernateAtYard1111();
			activateInitializedGlobalData();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			endHibernate();

			startHibernateAtYard1111();
			// Dispatch the carry WI and load it onto the AGV from the ASC, then require that the
			// AGV is dispatched because it is laden; only after that is the QC move initiated.
			_data.dispatchCarryWi();
			_data.completeAscLoadContainerOnAgv(_data.getCarryWaFromWi());
			assertNotNull(getControlDispatcher().dispatchItvIfLaden(_data.getCarryWaFromWi(), true));
			qcWaGkey = _data.initiateQcMove().getWorkassignmentGkey();

		} catch (BizViolation bv) {
			failOnException("createTestEntities", bv);
		} finally {
			// Ends the second session even when a step throws.
			endHibernate();
		}
		return qcWaGkey;
	}

	/*
	 * 1. AGV unloads from Yard
	 * 2. AGV delivered to QC ( QC event: TASK_AGV_AT_QC )
	 * 3. AGV Offloads to QC ( QC event: TASK_UNLOAD_AGV )
	 * 4. Crane lifts off AGV   ( QC event: TASK_RETURN, ECI field COE == CQ or CQR)
	 * 5. AGV returns to SA
	 * 6. AGV Loads container at SA
	 * 7. AGV returns to SA - equals step 5
	 */

	public void testLoadFromAgvReturnedViaAgvForDoorTurn() throws BizViolation {
		Long qcWaGkey = createTestEntities();

		// A freshly initiated QC move: the assignment is not yet accepted and the carry is still
		// in progress.
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);

		assertUfvLastKnownEciPos("QCTP.QC101");
		// OnQc only accepts the assignment; the stage stays CARRY_UNDERWAY until the spreader
		// takes the box.
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// The lift from the AGV onto the spreader moves the WI to PUT_UNDERWAY and records a QCFL
		// event under the crane reference.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");

		agvUnloadedAtQc();
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);

		// The CAS reference is set before identification so the check after it can see the
		// reference kept. The later drop onto the AGV is expected to clear it to null.
		setCasUnitRef("QC101_TEST0000001_REF");
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertServiceEventExists(EventEnum.UNIT_TRANSFER_ALLOWED, qcWaGkey, "QC101_TEST0000001_REF");
		assertCasUnitRef("QC101_TEST0000001_REF");

		//This happens when the container is dropped upon the agv
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"QCSPREADER.QC101.M.C.C", "AGV.AGV01.C.F", EciCraneLiftMode.SINGLE));
		// Setting the box back on the AGV rolls the stage back to CARRY_UNDERWAY instead of
		// completing it. The QCPL event expects an empty last argument, where the QCFL event
		// expected the crane name.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001","QC101_TEST0000001_REF", "");
		assertUfvLastKnownPos(LOC_SLOT_QC_TZ_SECTION);

		assertCasUnitRef(null);
		// The carry CHE must still hold the carry WI, which the redispatch below depends on.
		startHibernateAtYard1111();
		assertCheIsCarryingWis(_data.getCarryChe(), _data.getCarryWi());
		endHibernate();

		// OffQc completes this assignment but leaves the WI carrying, so the second cycle needs a
		// new assignment.
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY);

		startHibernateAtYard1111();
		// Redispatch the carry WI to the put CHE in its own session and switch to the new
		// assignment's gkey; the old gkey is not used again.
		qcWaGkey = _data.dispatchCarryWiTo(_data.getPutChe()).getWorkassignmentGkey();
		endHibernate();
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// The second cycle repeats the plain load path under QC_REF_ID_2.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), QC_REF_ID_2,
						"AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", QC_REF_ID_2, "QC101");


		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), QC_REF_ID_2, "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertServiceEventExists(EventEnum.UNIT_TRANSFER_ALLOWED, qcWaGkey, QC_REF_ID_2);

		// Setting the box into the vessel slot moves the stage to COMPLETE and the unit's ECI
		// position to that slot.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), QC_REF_ID_2,
						"QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", QC_REF_ID_2, "");

		// OffQc now closes the assignment with the whole move complete.
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/*
	 * 1. AGV unloads from Yard
	 * 2. AGV delivered to QC ( QC event: TASK_AGV_AT_QC )
	 * 3. AGV Offloads to QC ( QC event: TASK_UNLOAD_AGV )
	 * 4. Crane lifts off AGV   ( QC event: TASK_RETURN, ECI field COE == CQ or CQR)
	 * 5. AGV returns to SA
	 * 6. AGV Loads container at SA
	 * 7. AGV returns to SA - equals step 5
	 * Test unidentified container
	 */
	public void testLoadFromAgvReturnedUnidentifiedViaAgvForDoorTurn() throws BizViolation {
		// Same path as testLoadFromAgvReturnedViaAgvForDoorTurn, except the first cycle skips
		// setCasUnitRef and HandleQcKnownCntrIdentified, so the box goes back onto the AGV without
		// being identified.
		Long qcWaGkey = createTestEntities();

		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);

		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");

		agvUnloadedAtQc();
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);


		// Without identification, the drop back onto the AGV still returns the stage to
		// CARRY_UNDERWAY and records QCPL.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"QCSPREADER.QC101.M.C.C", "AGV.AGV01.C.F", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001","QC101_TEST0000001_REF", "");
		assertUfvLastKnownPos(LOC_SLOT_QC_TZ_SECTION);

		// The CAS reference is expected to be null here as well, though this test never set it.
		assertCasUnitRef(null);
		startHibernateAtYard1111();
		assertCheIsCarryingWis(_data.getCarryChe(), _data.getCarryWi());
		endHibernate();

		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY);

		startHibernateAtYard1111();
		qcWaGkey = _data.dispatchCarryWiTo(_data.getPutChe()).getWorkassignmentGkey();
		endHibernate();

		// The redispatched assignment is accepted like the first one, still in CARRY_UNDERWAY.
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), QC_REF_ID_2,
						"AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", QC_REF_ID_2, "QC101");

		// The second cycle identifies the box normally before it goes to the vessel.
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), QC_REF_ID_2, "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertServiceEventExists(EventEnum.UNIT_TRANSFER_ALLOWED, qcWaGkey, QC_REF_ID_2);

		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), QC_REF_ID_2,
						"QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", QC_REF_ID_2, "");

		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/*
	 * 1. AGV unloads from Yard
	 * 2. AGV delivered to QC ( QC event: TASK_AGV_AT_QC )
	 * 3. AGV Offloads to QC ( QC event: TASK_UNLOAD_AGV )
	 * 4. Crane lifts off AGV   ( QC event: TASK_RETURN, ECI field COE == CQ or CQR)
	 * 5. AGV returns to SA
	 * 6. AGV Loads container at SA
	 * 7. AGV returns to SA - equals step 5
	 */
	public void testLoadFromAgvReturnedFromQcPlatformViaAgvForDoorTurn() throws BizViolation {
		// Like the first test, but the first lift uses the P spreader position and parks the box
		// on the crane platform before bringing it back to the AGV.
		Long qcWaGkey = createTestEntities();

		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);

		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"AGV.AGV01.C.F", "QCSPREADER.QC101.P.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");

		agvUnloadedAtQc();
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);

		// Placing the box on the platform keeps PUT_UNDERWAY because the put has not finished. The
		// QCPL event expects null as the container argument and QC101WC.1 as the last argument.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"QCSPREADER.QC101.P.C.C", "QCPLATFORM.QC101.WS.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownEciPos("QCPLATFORM.QC101.WS.C");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, null, "QC101_TEST0000001_REF", "QC101WC.1");

		// Identification happens while the box sits on the platform, between the platform drop and
		// the pickup.
		setCasUnitRef("QC101_TEST0000001_REF");
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertServiceEventExists(EventEnum.UNIT_TRANSFER_ALLOWED, qcWaGkey, "QC101_TEST0000001_REF");
		assertCasUnitRef("QC101_TEST0000001_REF");

		// Lifting from the platform back onto the spreader raises another QCFL event with the same
		// reference, and the stage stays PUT_UNDERWAY.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(
						qcWaGkey,
						_data.getPutCheGkey(),
						"QC101_TEST0000001_REF",
						"QCPLATFORM.QC101.WS.C",
						"QCSPREADER.QC101.P.C.C",
						EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownEciPos("QCSPREADER.QC101.P.C.C");
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");

		//This happens when the container is dropped upon the agv
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"QCSPREADER.QC101.P.C.C", "AGV.AGV01.C.F", EciCraneLiftMode.SINGLE));
		// The drop onto the AGV from the P position gives the same result as from the M position
		// in the first test.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001","QC101_TEST0000001_REF", "");
		assertUfvLastKnownPos(LOC_SLOT_QC_TZ_SECTION);

		assertCasUnitRef(null);
		startHibernateAtYard1111();
		assertCheIsCarryingWis(_data.getCarryChe(), _data.getCarryWi());
		endHibernate();

		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY);

		startHibernateAtYard1111();
		qcWaGkey = _data.dispatchCarryWiTo(_data.getPutChe()).getWorkassignmentGkey();
		endHibernate();

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// The second cycle uses the M spreader position and goes straight from the AGV to the
		// vessel.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), QC_REF_ID_2,
						"AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", QC_REF_ID_2, "QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), QC_REF_ID_2, "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertServiceEventExists(EventEnum.UNIT_TRANSFER_ALLOWED, qcWaGkey, QC_REF_ID_2);

		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), QC_REF_ID_2,
						"QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", QC_REF_ID_2, "");

		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/*
	 * 1. Vessel loaded on CHE
	 * 2. AGV delivered to QC ( QC event: TASK_AGV_AT_QC )
	 * 3. AGV Offloads to QC ( QC event: TASK_UNLOAD_AGV )
	 * 4. Crane lifts off AGV   ( QC event: TASK_RETURN, ECI field COE == H1 or H1R)
	 */
	public void testLoadFromAgvToGround() {
		// Here the box is set down on the ground stack instead of the vessel, which ends the carry
		// part rather than the whole move.
		Long qcWaGkey = createTestEntities();

		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");

		setCasUnitRef("QC101_TEST0000001_REF");
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertServiceEventExists(EventEnum.UNIT_TRANSFER_ALLOWED, qcWaGkey, "QC101_TEST0000001_REF");
		assertCasUnitRef("QC101_TEST0000001_REF");

		// Spreader to QCSTACK gives CARRY_COMPLETE rather than COMPLETE, and clears the CAS
		// reference.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"QCSPREADER.QC101.M.C.C", "QCSTACK.QC101.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE);
		assertUfvLastKnownEciPos("QCSTACK.QC101.C");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");
		assertCasUnitRef(null);
		// OffQc completes the assignment while the stage stays CARRY_COMPLETE.
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE);
	}

	/*
	 * 1. Vessel loaded on CHE
	 * 2. AGV delivered to QC ( QC event: TASK_AGV_AT_QC )
	 * 3. AGV Offloads to QC ( QC event: TASK_UNLOAD_AGV )
	 * 4. Crane lifts off AGV   ( QC event: TASK_RETURN, ECI field COE == H1 or H1R)
	 * Test unidentified container
	 */
	public void testLoadFromAgvUnidentifiedToGround() {
		// Same as testLoadFromAgvToGround but without setCasUnitRef or identification; the ground
		// drop still reaches CARRY_COMPLETE.
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"QCSPREADER.QC101.M.C.C", "QCSTACK.QC101.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE);
		assertUfvLastKnownEciPos("QCSTACK.QC101.C");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE);
	}

	/*
	 * 1. AGV unloads from Yard
	 * 2. AGV delivered to QC ( QC event: TASK_AGV_AT_QC )
	 * 3. AGV Offloads to QC ( QC event: TASK_UNLOAD_AGV )
	 * 4. Crane lifts off AGV   ( QC event: TASK_RETURN, ECI field COE == Platform ID, insert to platform  )
	 * 5. ECI: Place to Ground ( QC event: TASK_PLACE, ECI field COE == H1 or H1R  )
	 */
	public void testLoadFromAgvToGroundViaPlatform() throws BizViolation {
		// Combines the platform detour with the ground drop, then runs a second assignment that
		// lifts the box from the ground stack onto the vessel.
		Long qcWaGkey = createTestEntities();

		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);

		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"AGV.AGV01.C.F", "QCSPREADER.QC101.P.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");

		// Parking on the platform keeps PUT_UNDERWAY and records QCPL with QC101WC.1 as the last
		// argument.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"QCSPREADER.QC101.P.C.C", "QCPLATFORM.QC101.WS.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101WC.1");

		setCasUnitRef("QC101_TEST0000001_REF");
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertServiceEventExists(EventEnum.UNIT_TRANSFER_ALLOWED, qcWaGkey, "QC101_TEST0000001_REF");
		assertCasUnitRef("QC101_TEST0000001_REF");

		// The pickup from the platform goes to the M spreader position, which the later ground
		// drop and vessel put also use.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(
						qcWaGkey,
						_data.getPutCheGkey(),
						"QC101_TEST0000001_REF",
						"QCPLATFORM.QC101.WS.C",
						"QCSPREADER.QC101.M.C.C",
						EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"QCSPREADER.QC101.M.C.C", "QCSTACK.QC101.C", EciCraneLiftMode.SINGLE));
		// The ground drop ends the carry, so this assignment finishes in CARRY_COMPLETE with the
		// box at QCSTACK.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE);
		assertUfvLastKnownEciPos("QCSTACK.QC101.C");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");
		assertCasUnitRef(null);

		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE);

		// The redispatched assignment starts UNKNOWN with the stage already CARRY_COMPLETE,
		// because the box is waiting on the ground.
		startHibernateAtYard1111();
		qcWaGkey = _data.dispatchCarryWiTo(_data.getPutChe()).getWorkassignmentGkey();
		endHibernate();

		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_COMPLETE);

		// A separate crane reference for the lift from the ground, so the second assignment's
		// events carry a reference different from the first assignment's.
		String qcRefIdForLoad = "QC101_TEST0000001_REF_load";

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE);

		// Lifting from QCSTACK moves the stage from CARRY_COMPLETE straight to PUT_UNDERWAY.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), qcRefIdForLoad,
						"QCSTACK.QC101.C", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", qcRefIdForLoad, "QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), qcRefIdForLoad, "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertServiceEventExists(EventEnum.UNIT_TRANSFER_ALLOWED, qcWaGkey, qcRefIdForLoad);

		// The put into the vessel slot completes the move, and OffQc then closes the second
		// assignment.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), qcRefIdForLoad,
						"QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", qcRefIdForLoad, "");

		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}
}
