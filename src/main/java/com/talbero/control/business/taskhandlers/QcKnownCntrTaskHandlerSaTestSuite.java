/*
 * Drives the QC task handlers for a single-container vessel load against the test yard and checks
 * the work assignment (WA) status, the work instruction (WI) move stage, the unit's last known
 * position and the recorded EC and service events after each handler call. Every test gets its QC
 * WA gkey from createTestEntities, which builds units, dispatches the carry WI, loads the
 * container onto an AGV and starts a QC move. Tests then feed handlers event-field maps in crane
 * order (on QC, lift-off, identification, touchdown, off QC), or vary that order, skip steps, or
 * send wrong ids or crane names. Setting _presumedCntrIdIsAbsent routes a test through the
 * unknown-container handlers.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.cargo.business.model.BlGoodsBl;
import com.talbero.cargo.business.model.GoodsBl;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOnQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrUpdated;
import com.talbero.control.business.taskhandlers.qc.HandleQcOrderProgressUpdated;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrOnQc;
import com.talbero.control.business.taskhandlers.qc.IQcTaskDelegate;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.EquipmentState;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitEquipment;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.event.Event;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * The superclass chain supplies _data, the session helpers, handler runners such as
 * assertHandlerRunsOk, and the event-map builders used in every test.
 */
public class QcKnownCntrTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

	public QcKnownCntrTaskHandlerSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();

		// The first session removes service events and alarms left by earlier runs and clears
		// CONTROL_QC_IDENTIFICATION_TIMEOUT. With no timeout in force,
		// identificationCannotTimeOutWhileWiActive starts from a known state, and only its own
		// setSetting call introduces the five-second timeout.
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		clearSetting(ControlConfig.CONTROL_QC_IDENTIFICATION_TIMEOUT);

		// The session is closed before the log levels change and a new one is opened for the rest
		// of setUp, so the purge and cleared setting are ended in their own session.
		endHibernate();

		// DEBUG on this suite's logger and on UnitFacilityVisit gives detailed output from the
		// unit visit code while handlers move the container.
		LOGGER.setLevel(Level.DEBUG);
		Logger.getLogger(UnitFacilityVisit.class).setLevel(Level.DEBUG);

		startHibernateAtYard1111();

		// The current AUTOSTOW_ALLOW_REROUTING_EMPTIES value is saved here because
		// testFlexLoadEmptyUnit sets it to TRUE, and tearDown writes this saved value back so
		// later suites see the setting unchanged.
		_allowFlexLoadMTsSetting = (Boolean) getSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES);

		// register the unit domain entities with the xps db session used in testing
		final int ECSTEST18C24TCTF_DB_SESSION = 34;

		// Each unit-related entity class the tests reach is registered against the same session id
		// held in ECSTEST18C24TCTF_DB_SESSION. The list covers the unit, its equipment and
		// equipment state, container, chassis, facility visit and goods classes, so all of them
		// resolve through that one session.
		XpsDbManagerId.registerEntity(Unit.class, ECSTEST18C24TCTF_DB_SESSION );
		XpsDbManagerId.registerEntity(UnitEquipment.class ,ECSTEST18C24TCTF_DB_SESSION );
		XpsDbManagerId.registerEntity(EquipmentState.class , ECSTEST18C24TCTF_DB_SESSION );
		XpsDbManagerId.registerEntity(Container.class , ECSTEST18C24TCTF_DB_SESSION );
		XpsDbManagerId.registerEntity(Chassis.class , ECSTEST18C24TCTF_DB_SESSION );
		XpsDbManagerId.registerEntity(UnitFacilityVisit.class , ECSTEST18C24TCTF_DB_SESSION );
		XpsDbManagerId.registerEntity(GoodsBase.class , ECSTEST18C24TCTF_DB_SESSION );
		XpsDbManagerId.registerEntity(GoodsBl.class , ECSTEST18C24TCTF_DB_SESSION );
		XpsDbManagerId.registerEntity(BlGoodsBl.class , ECSTEST18C24TCTF_DB_SESSION );


		endHibernate();
	}

	@Override
	@AfterTest
	protected void tearDown() throws Exception {
		// The base teardown runs first, then a fresh session restores the saved rerouting-empties
		// setting.
		super.tearDown();

		startHibernateAtYard1111();
		setSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES, _allowFlexLoadMTsSetting);
		endHibernate();
	}

	//------------------------------------------------------------
	// Test Entity initialization
	//------------------------------------------------------------

	/**
	 * initializes data for testing single cntr load jobs
	 */
	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
		// The global data is a vessel load job. initYardAndChes sets up the yard and the fetch,
		// carry and put machines once here; createTestEntities repeats it only when
		// needsInitYardAndChes has been raised.
		BaseSingleCntrMoveTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		data.initYardAndChes();
		return data;
	}

	/**
	 * creates units, work assignments, and work instructions needed for I&U load single cntr job up to the initiation of a qc
	 * move
	 * @return the gkey of the qc work assignment
	 */
	Long createTestEntities() {
		// Stays -1 only when a BizViolation is raised before initiateQcMove returns;
		// failOnException is then called with the exception, and the finally block still closes
		// the session.
		Long qcWaGkey = -1L;
		try {
			startHibernateAtYard1111();
			activateInitializedGlobalData();

			// testLoadFromAprnByQcWithNoPlatform purges the put machine's platform and raises this
			// static flag. The next call clears the flag first so the rebuild happens once, nulls
			// the three machine gkeys, and reruns initYardAndChes.
			if(needsInitYardAndChes){
				needsInitYardAndChes=false;
				_data.setFetchCheGkey(null);
				_data.setCarryCheGkey(null);
				_data.setPutCheGkey(null);
				_data.initYardAndChes();

			}

			// Moves and history from the previous test are purged before units are rebuilt, so
			// each test starts with the carry WI and QC WA it creates here and no leftover events.
			_data.purgeMovesAndHistory();
			_data.initUnits();
			((BasicVesselLoadJobTestData)_data).setPresumedCntrIdIsAbsent(_presumedCntrIdIsAbsent);
			endHibernate();


			// A second session runs the dispatch chain after the units above are committed. The
			// carry WI is dispatched, the ASC completes loading the container onto the AGV, the
			// AGV is dispatched laden (asserted non-null), and the QC move is initiated. The gkey
			// of the WA that initiateQcMove returns becomes the handle for every later handler
			// call.
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
			_data.completeAscLoadContainerOnAgv(_data.getCarryWaFromWi());
			assertNotNull(getControlDispatcher().dispatchItvIfLaden(_data.getCarryWaFromWi(), true));
			qcWaGkey = _data.initiateQcMove().getWorkassignmentGkey();

		} catch (BizViolation bv) {
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
		return qcWaGkey;
	}

	//------------------------------------------------------------
	// Tests
	//------------------------------------------------------------

	/**
	 * Exercises qc known cntr task handlers in expected manner
	 */
	public void testAllTasksInOrder() {
		// Happy path: on QC, lift-off from the AGV, identification, a repeated identification
		// update, touchdown on vessel, off QC.
		Long qcWaGkey = createTestEntities();

		// Before any handler runs, the WA is UNKNOWN, the WI is CARRY_UNDERWAY, and the unit shows
		// at the QC transfer point QCTP.QC101.
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		// On QC only accepts the WA. The WI stays CARRY_UNDERWAY and the unit's position stays at
		// QCTP.QC101.
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C",
								EciCraneLiftMode.SINGLE));
		// The lift-off from AGV.AGV01.C.F to the QC101 main spreader moves the WI to PUT_UNDERWAY
		// and the unit to LIFTED_OFF_QC_TZ. A QCFL event carrying LIFTED_OFF_QC_PLATFORM as its
		// position is recorded.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);

		// on qc
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		// Identification with the planned id TEST0000001 leaves the stages unchanged but records a
		// UCID event with no position and the transfer-allowed events for the WA.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");

		// test 'on qc' again
		assertHandlerRunsOk(new HandleQcKnownCntrUpdated(),
					qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		// HandleQcKnownCntrUpdated is fed the same map as the identification. The expected states
		// match the line above, so a repeated identification must not move the WI.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY); // no change expected

		// touchdown (on vessel)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
								"QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		// Off QC is the only step in this sequence that moves the WA to COMPLETED.
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Verifies that telegram updatedAtEpochMillis time used as wi fetch time when creating QcLift event
	 */
	public void testQcFetchTimeStampWithUpdatedTime() {
		Long qcWaGkey = createTestEntities();
		// The timestamp is taken before the handler runs and passed as the last argument of the
		// lift-off map. The QCFL assertion below expects this same Date, so the event's fetch time
		// must come from the map rather than from the time the handler ran.
		Date updatedTime = ArgoUtils.timeNow();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
					qcEventFieldMapWithTranIdAndWeightForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
								"AGV.AGV01.C.F", "AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", null, EciCraneLiftMode.SINGLE, null, updatedTime));

		// The assertion runs inside a yard session. throwIfError rethrows any failure raised
		// inside the lambda so it reaches the test runner.
		sessionForYard1111().invokeRunnable(() -> {
			assertEcEvent("QC101", "QCFL", qcWaGkey,
					"TEST0000001", "QC101_TEST0000001_REF", "QC101", null, null, null, true, updatedTime);
		}).throwIfError();
	}

	/**
	 * Verifies that pickup time equals move process time if telegram has no updatedAtEpochMillis (i.e. retrieve time is null)
	 */
	public void testQcFetchTimeStampWithNullUpdatedTime() {
		// Same flow as the test above, but the lift-off map's timestamp argument is null. The QCFL
		// assertion then passes null for the expected time as well.
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
					qcEventFieldMapWithTranIdAndWeightForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
								"AGV.AGV01.C.F", "AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", null, EciCraneLiftMode.SINGLE, null, null));

		sessionForYard1111().invokeRunnable(() -> {
			assertEcEvent("QC101", "QCFL", qcWaGkey,
					"TEST0000001", "QC101_TEST0000001_REF", "QC101", null, null, null, true, null);
		}).throwIfError();
	}

	/**
	 * Exercises qc known cntr task handlers via platform workflow
	 * @throws BizViolation
	 */
	public void testAllTasksInOrderViaPlatform() throws BizViolation {
		// Platform route: the lift-off goes to the P spreader, the container is set down on the
		// platform, identified there, lifted again by the M spreader, and then set down on the
		// vessel.
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F", "QCSPREADER.QC101.P.C.C",
								EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);

		// trigger fetch of wi in asc
		agvUnloadedAtQc();
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);
		startHibernateAtYard1111();
		assertEquals("Work instruction's move history put time field should be Null ", true,
					 _data.getCarryWi().getMvhsTimePut() == null);
		endHibernate();

		// touchdown on platform
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
								"QCSPREADER.QC101.P.C.C", "QCPLATFORM.QC101.WS.C", EciCraneLiftMode.SINGLE));
		// Touchdown on QCPLATFORM.QC101.WS.C keeps the WI at PUT_UNDERWAY, since the platform is
		// only an intermediate stop. The QCPL event records QC101WC.1 rather than the platform
		// string.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownEciPos("QCPLATFORM.QC101.WS.C");
		assertEcEventExists("QC101", "QCPL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101WC.1");

		// on qc
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");

		// lift off from platform
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
								"QCPLATFORM.QC101.WS.C", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		// Lifting off the platform puts the unit at LIFTED_OFF_QC_PLATFORM, which differs from the
		// LIFTED_OFF_QC_TZ position used after lifting from the AGV.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_PLATFORM);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);

		// touchdown (on vessel)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
								"QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);

		// After completion, the carry WI's put time field is checked against the put machine's
		// name, the CMPL value and the QC WA gkey.
		startHibernateAtYard1111();
		assertWiMvhsTimeField(_data.getCarryWi() , MovesField.MVHS_TIME_PUT, _data.getPutCheName(), "CMPL", qcWaGkey);
		endHibernate();
	}

	/**
	 * Dispatches a load move but delays its identification after it was loaded on vessel.
	 * @throws BizViolation
	 *
	 */
	public void testIdentificationAfterLoadOnVessel() throws BizViolation {
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");
		// The gkey of the latest UNIT_POSITION_CORRECTION event is captured before any handler
		// runs. The check after lift-off compares against it to prove that lift-off produced a new
		// correction event.
		Long earlierUnitPosCorrectionEventGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			Event event = getServiceFinder()
					.findLatestEventAppliedToEntity(_data.getUfv().getUfvUnit(), EventEnum.UNIT_POSITION_CORRECTION);
			assertNotNull(event);
			return event.getEventGKey();
		}).throwIfError().getResult();

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C",
								EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);

		// The almost-current flag is still false after lift-off, which gives a baseline for the
		// true value expected after the unidentified touchdown.
		assertWiMarkedAlmostCurrent(false);

		Long latestUnitPosCorrectionEventGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			Event event = getServiceFinder()
					.findLatestEventAppliedToEntity(_data.getUfv().getUfvUnit(), EventEnum.UNIT_POSITION_CORRECTION);
			assertNotNull(event);
			return event.getEventGKey();
		}).throwIfError().getResult();
		assertFalse("new UNIT_POSITION_CORRECTION event expected", earlierUnitPosCorrectionEventGkey.equals(latestUnitPosCorrectionEventGkey));

		// touchdown (on vessel, before identification)
		String diffVesselPos = "VESSEL.C11.03.01.82";
		// Touchdown is sent for a vessel slot (03 instead of 01) that differs from the plan,
		// before the container is identified. The WI stays PUT_UNDERWAY, the unit keeps
		// LIFTED_OFF_QC_TZ, a WI_POSITION_UPDATED event is raised, and the WI is marked almost
		// current.
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
								"QCSPREADER.QC101.M.C.C", diffVesselPos, EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");
		assertServiceEventExists(EventEnum.WI_POSITION_UPDATED, "TEST0000001");
		assertWiMarkedAlmostCurrent(true);

		// off qc expected NOT to complete
		assertHandlerThrowsWorkflowException(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY); // put is underway but stays on QC
		assertWaErrorDetails(qcWaGkey, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);

		// identification with unknown container does not complete wa either
		startHibernateAtYard1111();
		InventoryTestUtils.purgeUnitsByEqId(CNTR_NO_PLAN);
		// create random ufv that is not connected to any wi
		assertNotNull(InventoryTestUtils.makeUfv(CNTR_NO_PLAN, UfvTransitStateEnum.S40_YARD));
		endHibernate();
		// Identifying the wrong container runs without error but leaves both stages unchanged,
		// raises CHE_ERROR_ID_DIFF_FROM_KNOWN against QC101, and produces no transfer-allowed
		// events for that id.
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", CNTR_NO_PLAN));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertServiceEventExists(EventEnum.CHE_ERROR_ID_DIFF_FROM_KNOWN, "QC101");
		assertTransferAllowedEvents("QC101", qcWaGkey, CNTR_NO_PLAN, "QC101_TEST0000001_REF", false);

		// touchdown again to verify idempotence
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSPREADER.QC101.M.C.C", diffVesselPos, EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		// second touchdown generates another service event
		assertServiceEventExists(EventEnum.WI_POSITION_UPDATED, "TEST0000001", 1);
		assertWiMarkedAlmostCurrent(true);
		assertHandlerThrowsWorkflowException(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));

		// after having identified the container we should reach COMPLETE wa
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		// Only after the correct id arrives does a third touchdown complete the WI. The unit then
		// lands at diffVesselPos, off QC completes the WA, and the error details are cleared to
		// null.
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSPREADER.QC101.M.C.C", diffVesselPos, EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos(diffVesselPos);
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
		assertWaErrorDetails(qcWaGkey, (String) null);
	}

	/**
	 * Dispatches a load move but delays its identification after it was loaded on vessel. Container identification will
	 * go through unknown container flows
	 */
	public void testIdentificationAfterLoadOnVesselViaUnknownFlow() throws BizViolation {
		// Set before createTestEntities so the WA is built without a WI stage. The early handlers
		// are the unknown-container variants, and identification then has to bind the WI.
		_presumedCntrIdIsAbsent = true;
		Long qcWaGkey = createTestEntities();

		// The expected WI stage is null at each step of the unknown flow until identification
		// binds the work instruction.
		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		Long earlierUnitPosCorrectionEventGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			Event event = getServiceFinder()
					.findLatestEventAppliedToEntity(_data.getUfv().getUfvUnit(), EventEnum.UNIT_POSITION_CORRECTION);
			assertNotNull(event);
			return event.getEventGKey();
		}).throwIfError().getResult();

		// lift off from fetch (e.g. apron)
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "QCSTACK.QC101.C", "QCSPREADER.QC101.M.C.C",
								EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, null, "QC101_TEST0000001_REF", "QC101");

		// touchdown (on vessel, before identification)
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
								"QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
		assertEcEventExists("QC101", "QCPL", qcWaGkey, null, "QC101_TEST0000001_REF", "");

		// off qc expected NOT to complete
		assertHandlerThrowsWorkflowException(new HandleQcUnknownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaErrorDetails(qcWaGkey, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);

		// Identification in the unknown flow finishes the load at once: the WI goes to COMPLETE.
		// The earlier QCFL and QCPL events are expected again with the container id TEST0000001,
		// alongside the new UCID event. The WA error from the refused off QC is still present at
		// this point.
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");
		assertWaErrorDetails(qcWaGkey, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);

		Long latestUnitPosCorrectionEventGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			Event event = getServiceFinder()
					.findLatestEventAppliedToEntity(_data.getUfv().getUfvUnit(), EventEnum.UNIT_POSITION_CORRECTION);
			assertNotNull(event);
			return event.getEventGKey();
		}).throwIfError().getResult();
		// Unlike the known flow, where lift-off produced a new UNIT_POSITION_CORRECTION event, the
		// whole unknown flow must leave the latest such event unchanged.
		assertEquals("no new UNIT_POSITION_CORRECTION event expected", earlierUnitPosCorrectionEventGkey, latestUnitPosCorrectionEventGkey);

		// The known off-QC handler completes the WA and clears the error details the unknown
		// off-QC handler left.
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
		assertWaErrorDetails(qcWaGkey, (String) null);
	}

	/**
	 * Verify progress on the wa
	 */
	public void testOrderProgress() {
		// Progress text on the WA follows each update: Progress1, then Progress2, then a null
		// update that leaves the progress null.
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertHandlerRunsOk(new HandleQcOrderProgressUpdated(), eventFieldMapForOrderProgress(qcWaGkey, PROGRESS1));
		assertWaProgress(qcWaGkey, PROGRESS1);

		assertHandlerRunsOk(new HandleQcOrderProgressUpdated(), eventFieldMapForOrderProgress(qcWaGkey, PROGRESS2));
		assertWaProgress(qcWaGkey, PROGRESS2);

		assertHandlerRunsOk(new HandleQcOrderProgressUpdated(), eventFieldMapForOrderProgress(qcWaGkey, null));
		assertWaProgress(qcWaGkey, null);
	}

	/**
	 * Identification can never time out while unit on QC
	 * @param inQcWaGkey
	 * @param inMapForCntrOffQc
	 * @throws BizViolation
	 */
	private void identificationCannotTimeOutWhileWiActive(Long inQcWaGkey, Map<String, Object> inMapForCntrOffQc)
			throws BizViolation {
		// Shared body of the two timeout tests. The caller's map serves as both the touchdown
		// event and the off-QC input. The helper leaves the WA ACCEPTED, the WI PUT_UNDERWAY and a
		// timed-out identification error in place, so the caller only has to change the WI stage
		// and rerun off QC.
		assertWaWiStates(inQcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(inQcWaGkey));
		assertWaWiStates(inQcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(inQcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C",
								EciCraneLiftMode.SINGLE));
		assertWaWiStates(inQcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", inQcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");
		assertWiMarkedAlmostCurrent(false);

		// touchdown (on vessel, before identification)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), inMapForCntrOffQc);
		assertWaWiStates(inQcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCPL", inQcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");
		assertWiMarkedAlmostCurrent(true);

		// off qc thows workflow exception, but it WILL NOT complete the wa
		assertHandlerThrowsWorkflowException(new HandleQcKnownCntrOffQc(), inMapForCntrOffQc);
		assertWaWiStates(inQcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertWaErrorDetails(inQcWaGkey, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);

		// update facility to contain new identification timeout setting
		startHibernateAtFcy111();
		setSetting(ControlConfig.CONTROL_QC_IDENTIFICATION_TIMEOUT, QC_WA_IDENTIFICATION_TIMEOUT_SECS);
		endHibernate();

		// move is stuck in the same way ... no way to timeout. need wi completed or rejected
		assertHandlerThrowsWorkflowException(new HandleQcKnownCntrOffQc(), inMapForCntrOffQc);
		assertWaWiStates(inQcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

		//---------------------------------------
		// the WI is still not closed so wa can never time out
		//---------------------------------------

		// timeout identification
		sleep(QC_WA_IDENTIFICATION_TIMEOUT_SECS + 1);

		// tries to timeout the identification and the wa.  Still stuck waiting for identification!
		assertHandlerThrowsWorkflowException(new HandleQcKnownCntrOffQc(), inMapForCntrOffQc);
		assertWaWiStates(inQcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

		assertWaErrorDetails(inQcWaGkey,
				ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAIT_FOR_CONTAINER_IDENTIFICATION_TIMED_OUT);
	}

	/**
	 * If active Wi has been reverted, the wa is rejected with an identification timeout error
	 *
	 * @throws BizViolation
	 */
	public void testTimedOutIdentificationAfterWiReverted() throws BizViolation {
		Long qcWaGkey = createTestEntities();
		Map<String, Object> mapForCntrOffQc = qcEventFieldMapWithTranIdAndWeightForCntrHandled(qcWaGkey,
																							   _data.getPutCheGkey(),
																							   "QC101_TEST0000001_REF", "QCSPREADER.QC101.M.C.C",
																							   "QCSPREADER.QC101.M.C.C",
																							   "VESSEL.C11.01.01.82", null,
																							   EciCraneLiftMode.SINGLE, null,
																							   ArgoUtils.timeNow());
		identificationCannotTimeOutWhileWiActive(qcWaGkey, mapForCntrOffQc);
		startHibernateAtFcy111();
		// Moving the carry WI back to PLANNED ends its active state. The next off QC then rejects
		// the WA, leaves the WI at PLANNED, and records the identification-timeout error key.
		_data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.PLANNED);
		endHibernate();
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), mapForCntrOffQc);
		assertWaWiStates(qcWaGkey, WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED);
		assertWaErrorDetails(qcWaGkey, ControlPropertyKeys.QC_WA_IDENTIFICATION_TIMEOUT);
	}

	/**
	 * If active Wi has been manually completed, the wa is rejected once off qc is handled
	 *
	 * @throws BizViolation
	 */
	public void testTimedOutIdentificationAfterWiCompleted() throws BizViolation {
		Long qcWaGkey = createTestEntities();
		Map<String, Object> mapForCntrOffQc = qcEventFieldMapWithTranIdAndWeightForCntrHandled(qcWaGkey,
																							   _data.getPutCheGkey(),
																							   "QC101_TEST0000001_REF", "QCSPREADER.QC101.M.C.C",
																							   "QCSPREADER.QC101.M.C.C",
																							   "VESSEL.C11.01.01.82", null,
																							   EciCraneLiftMode.SINGLE, null,
																							   ArgoUtils.timeNow());
		identificationCannotTimeOutWhileWiActive(qcWaGkey, mapForCntrOffQc);
		startHibernateAtFcy111();
		// Completing the WI directly, rather than reverting it, ends the active state as well. The
		// next off QC rejects the WA while the WI stays COMPLETE.
		_data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		endHibernate();
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), mapForCntrOffQc);
		assertWaWiStates(qcWaGkey, WaStatusEnum.REJECTED, WiMoveStageEnum.COMPLETE);
	}

	/**
	 * verify that a manually completed load is not allowed to get completed again on vessel by miv that will generate an ecs
	 * @throws BizViolation
	 */
	public void testManualCompletionTakesPrecedenceOverEcs() throws BizViolation {
		// An operator completes the load by hand. A later ECS touchdown naming a QC stack position
		// must then leave the unit on the vessel and still allow the WA to complete.
		Long qcWaGkey = createTestEntities();

		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F",
														  "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);

		// trigger fetch of wi in asc
		agvUnloadedAtQc();
		// Fetching the ASC's next WI must not move the unit away from LIFTED_OFF_QC_TZ.
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ); // confirming no change when asc wi is fetched


		// on qc
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");

		// simulate an operator completing the stuck miv
		startHibernateAtYard1111();
		WorkInstruction wi = _data.getCarryWi();

		_data.getUfv().correctPosition(wi.getWiPosition(), false);
		wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		endHibernate();

		// refresh state asserting expected pos
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");

		// ecs arrives and should be ignored; it contains a location-position on the qc stack
		Map<String, Object> mapForCntrOffQc = qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "QCSPREADER.QC101.M.C.C",
				"QCSTACK.QC101.C", EciCraneLiftMode.SINGLE);
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(), mapForCntrOffQc);
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		// location pos is ignored and the unit remains on vessel
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		startHibernateAtYard1111();
		// QCPL is checked with the stack position and false as the final argument.
		assertEcEvent("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QCSTACK.QC101.C", false); // wrong position ignored
		endHibernate();

		// should be able to complete the wa as is
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), mapForCntrOffQc);
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82"); // position still on vessel!
	}

	/**
	 * Exercises qc known cntr task handlers via platform workflow where trolley COOS events are missing
	 */
	public void testLoadViaPlatformMissedTrolleyEvents() {
		// Platform route where one handled event covers both the lift-off and the platform
		// landing, and the later event goes straight from the AGV to the vessel, skipping the
		// lift-off from the platform.
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// touchdown on platform
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F",
														  "QCSPREADER.QC101.P.C.C",
														  "QCPLATFORM.QC101.WS.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCPL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101WC.1");

		// on qc
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");

		// touchdown (on vessel, skipping lift off platform!)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "AGV.AGV01.C.F",
														  "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Exercises qc known cntr task handlers via landside workflow where trolley COOS events are missing
	 */
	public void testLoadToVesselMissedTrolleyEvents() {
		// Landside variant: a vessel touchdown is reported before identification and before any
		// lift-off.
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// touchdown on vessel
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F",
														  "QCSPREADER.QC101.M.C.C",
														  "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// on qc
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));

		// lift off (while still showing on vessel!)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSTACK.QC101.C", "QCSPREADER.QC101.M.C.C",
														  "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/**
	 * A second, identical touchdown on the vessel after the WI is complete keeps it COMPLETE and
	 * expects the QCPL event again. Off QC then completes the WA as usual.
	 */
	public void testMultLoadsToVessel() {
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F",
														  "QCSPREADER.QC101.M.C.C",
														  EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
	       assertEcEventExists("QC101", "QCFL",
			       qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");
		// on qc
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");

		// touchdown (on vessel)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}
	
	/**
	 * QC Spreader rebooted while moving container. WA progressed to completing status but last EC event never came
	 * and hence WA will not be completed. Test to ensure that WA eventually gets completed
	 */
	public void testDelayMoveCompletionByXPS() {
		// Touchdown is acknowledged but its move is dropped, as when the spreader restarts
		// mid-move. Off QC must still complete the WA.
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		
		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F",
												"QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL",
				qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);
		
		// on Pos
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");
		
		// MockEcHandler is told to ignore the next container move, so the touchdown below leaves
		// the WI at PUT_UNDERWAY and the unit at LIFTED_OFF_QC_TZ even though a QCPL event is
		// recorded.
		MockEcHandler.setIgnoreNextCntrMove(true);
		
		// touchdown (on vessel)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");
		
		// Off QC completes the WA even though the WI never reached COMPLETE. The final check
		// expects COMPLETED together with PUT_UNDERWAY.
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY);	
	}

	/**
	 * Dispatches a move for a known cntr that it arrives on QC with a wrong cntr id. This must be escalated as problem.
	 * @throws Exception
	 */
	public void testWrongCntrIdentified() throws Exception {
		// Wrong container ids on a known WA. An id with no unit raises a BizViolation. A real but
		// unplanned unit runs without error and raises a problem event. The correct id then
		// restores normal identification.
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");
		// CNTR_NO_PLAN is purged and recreated as a yard unit with no WI, giving an id that
		// resolves to a unit but is not planned for this WA.
		startHibernateAtYard1111();
		InventoryTestUtils.purgeUnitsByEqId(CNTR_NO_PLAN);
		// create random ufv that is not connected to any wi
		assertNotNull(InventoryTestUtils.makeUfv(CNTR_NO_PLAN, UfvTransitStateEnum.S40_YARD));
		endHibernate();
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F",
														  "QCSPREADER.QC101.P.C.C", EciCraneLiftMode.SINGLE));

		// on qc ... non-existent cntr id throws
		assertHandlerThrowsBizViolation(new HandleQcKnownCntrIdentified(),
										qcEventFieldMapForCntrIdentified(qcWaGkey,
																		 _data.getPutCheGkey(), "QC101_TEST0000001_REF",
																		 NON_EXISTENT_CNTR));
		assertTransferAllowedEvents("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", false);

		// on qc ... unplanned cntr id will not throw
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
															 CNTR_NO_PLAN));

		// this should generate a problem
		assertServiceEventExists(EventEnum.CHE_ERROR_ID_DIFF_FROM_KNOWN, "QC101");
		assertTransferAllowedEvents("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", false);
		// Once TEST0000001 is identified, the UCID and transfer-allowed events appear even after
		// the earlier wrong identification.
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");

		// u-ucid event with wrong container throws
		assertHandlerThrowsBizViolation(new HandleQcKnownCntrUpdated(),
										qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
																		 NON_EXISTENT_CNTR));

		// u-ucid event with wrong container logs problem just as with ucid event
		assertHandlerRunsOk(new HandleQcKnownCntrUpdated(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", CNTR_NO_PLAN));
		assertServiceEventExists(EventEnum.CHE_ERROR_ID_DIFF_FROM_KNOWN, "QC101", 2);
	}

	/**
	 * The carry WI is detached from the QC WA after lift-off. The WA must go into error on the
	 * next event and be rejected at off QC.
	 */
	public void testWiGoneFromWaWithKnownCntr() {
		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");

		// cancel wi without cancelling wa
		startHibernateAtYard1111();
		// Clearing the WI's machine work assignment removes it from the WA without cancelling the
		// WA. The error message is resolved in the same session so it can be compared later
		// outside one.
		_data.getCarryWi().updateWiCheWorkAssignment(null);

		String qcWaErrorNoWisOnKnownWa = ControlUtils.getMessage(ControlPropertyKeys.QC_WA_HAS_NO_WIS, null);

		endHibernate();

		// refresh state
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
		assertWaErrorDetails(qcWaGkey, (String)null);

		// touchdown at platform
		assertHandlerRunsOk(	new HandleQcKnownCntrHandled(),
						qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(),
				"QC101_TEST0000001_REF", "QCSPREADER.QC101.P.C.C",
				"QCPLATFORM.QC101.WS.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// this should move wa to error status if known wa has no wi, even if namesake wi is still pointing it
		assertWaErrorDetails(qcWaGkey, qcWaErrorNoWisOnKnownWa);

		// off qc -- it will fail to find an active work instruction so it will rejects the work assignment
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.REJECTED, null);
		assertWaErrorDetails(qcWaGkey, qcWaErrorNoWisOnKnownWa);
	}

	/**
	 * The unit is moved to the apron block and the put machine's platform is removed, so the QC
	 * target becomes its stack. The unknown-container handlers then carry the load to the vessel.
	 */
	public void testLoadFromAprnByQcWithNoPlatform() throws BizViolation {
		_presumedCntrIdIsAbsent = true;
		Long qcWaGkey = createTestEntities();

		startHibernateAtYard1111();
		// elaborate way to set qc target without disturbing wi
		getControlManager().recordUfvYardMove(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN),
											  _data.getUfv());
		// end simulation by killing platform
		ControlTestUtils.purgeIfPlatformExists(_data.getPutChe()); // forgives if not exists
		needsInitYardAndChes = true;
		endHibernate();

		// expected qc target is stack
		assertUfvLastKnownEciPos("QCSTACK.QC101.C");

		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// lift off from fetch (qc stack) ... consumes wi
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "QCSTACK.QC101.C", "QCSPREADER.QC101.M.C.C",
								EciCraneLiftMode.SINGLE));
		// In the unknown flow the lift-off keeps the WI stage null. The QCFL event is expected
		// with no container id and with LIFTED_OFF_QC_PLATFORM.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, null, "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);

		// on qc
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		// Identification binds the WI and moves it to PUT_UNDERWAY while the unit still shows at
		// QCSTACK.QC101.C. The vessel touchdown afterwards runs through the known-container
		// handler.
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertUfvLastKnownEciPos("QCSTACK.QC101.C");
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");

		// touchdown (on vessel)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/**
	 * reproduces the case where there was no prior conveyance to fetch
	 * such that chassis might not have been anchored by the carry wi.
	 *
	 * @throws BizViolation
	 */
	public void testLoadFromChassis() throws BizViolation {
		// The unit sits on a chassis on the apron with no earlier conveyance. The checks show the
		// unit married to the chassis after lift-off and divorced from it once identified.
		_presumedCntrIdIsAbsent = true;
		Long qcWaGkey = createTestEntities();

		// moveUnitToChassisOnApron is called after createTestEntities, so the WI and WA already
		// exist when the unit is placed on the chassis.
		moveUnitToChassisOnApron();

		// expected qc target is stack
		assertUfvLastKnownEciPos("QCSTACK.QC101.C");

		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// lift off from apron
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "QCSTACK.QC101.C",
								"QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, null, "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);
		// After lift-off the unit is still expected to be married to the chassis, because lift-off
		// alone does not bind the WI in the unknown flow.
		assertUnitMarriedToChassis();

		// on qc
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		// Identification moves the WI to PUT_UNDERWAY, puts the unit at LIFTED_OFF_QC_PLATFORM and
		// divorces the chassis.
		assertUfvLastKnownPos(LIFTED_OFF_QC_PLATFORM);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");
		assertChassisDivorced();

		// touchdown (on vessel)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Load from chassis on apron where the container goes to platform and trolley events are missing.
	 */
	public void testLoadFromChassisViaPlatformMissedTrolleyEvents() throws BizViolation {
		// Chassis on apron as above, with the unit then moved to the EQPC logical block. The
		// lift-off event lands directly on the platform.
		_presumedCntrIdIsAbsent = true;

		Long qcWaGkey = createTestEntities();
		moveUnitToChassisOnApron();
		assertUfvLastKnownEciPos("QCSTACK.QC101.C");

		startHibernateAtYard1111();
		// recordUfvYardMove places the unit in the EQPC block after the chassis move and before
		// the first handler.
		getControlManager().recordUfvYardMove(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC),
											  _data.getUfv());
		endHibernate();

		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// lift off from apron with arrival on platform
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "QCSTACK.QC101.C",
								"QCSPREADER.QC101.P.C.C", "QCPLATFORM.QC101.WS.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
		assertUnitMarriedToChassis();
		// on qc
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");

		assertChassisDivorced();

		// touchdown (on vessel)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSTACK.QC101.C", "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Load from chassis on apron with missed trolley events
	 * @throws BizViolation
	 */

	public void testLoadFromChassisMissedTrolleyEvents() throws BizViolation {
		// Chassis on apron where one unknown-flow event carries the container from the stack to
		// the vessel before identification.
		_presumedCntrIdIsAbsent = true;

		Long qcWaGkey = createTestEntities();
		moveUnitToChassisOnApron();
		assertUfvLastKnownEciPos("QCSTACK.QC101.C");

		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// The vessel touchdown arrives before identification. The unit stays at QCSTACK.QC101.C,
		// and QCPL is recorded with no container id.
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSTACK.QC101.C", "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
		assertUfvLastKnownEciPos("QCSTACK.QC101.C");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, null, "QC101_TEST0000001_REF", "");
		assertUnitMarriedToChassis();

		// on qc
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);

		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertChassisDivorced();

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}


	/**
	 * Exercises qc known cntr task handlers in expected manner but with initial wi for the cntr unknown
	 */
	public void testLoadFromUnknownAgv() throws BizViolation {
		// The unknown flow with the lift-off from AGV.UNKNOWN. The WA starts with no WI stage, and
		// the unit is at QCTP.QC101.
		_presumedCntrIdIsAbsent = true;

		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, null);
		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// lift off from fetch (unknown agv)
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.UNKNOWN",
														  "QCSPREADER.QC101.M.C.C",
														  EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, null, "QC101_TEST0000001_REF", "QC101");

		// on qc
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_TZ);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");

		// touchdown (on vessel)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Exercises qc unknown cntr task handlers in expected manner but with initial wi for cntr on king's road transferring
	 * to platform.
	 */
	public void testLoadFromUnknownAgvViaPlatform() throws BizViolation {
		// Unknown AGV with a landing on the platform before identification. Both the QCFL and QCPL
		// events are expected again with the container id once identified.
		_presumedCntrIdIsAbsent = true;

		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, null);
		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

		// lift off from fetch (unknown agv)
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.UNKNOWN",
														  "QCSPREADER.QC101.P.C.C",
														  EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, null, "QC101_TEST0000001_REF", "QC101");

		// on platform
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSPREADER.QC101.P.C.C", "QCPLATFORM.QC101.WS.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
		assertEcEventExists("QC101", "QCPL",
							qcWaGkey, null, "QC101_TEST0000001_REF", "QC101WC.1");

		// on qc
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
							qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownEciPos("QCPLATFORM.QC101.WS.C");
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertEcEventExists("QC101", "QCFL",
				qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101");
		assertEcEventExists("QC101", "QCPL",
				qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "QC101WC.1");
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");
		assertUfvLastKnownEciPos("QCPLATFORM.QC101.WS.C");

		// lift off from platform
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
													   "QCPLATFORM.QC101.WS.C", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertUfvLastKnownPos(LIFTED_OFF_QC_PLATFORM);
		assertEcEventExists("QC101", "QCFL",
				qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);

		// touchdown (on vessel)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
						"QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/**
	 * If we got QCs mixed up, the E.C. gets an appicational error and so should we
	 */
	public void testLocsOfWrongQc() throws Exception {
		// A second QC named QC102 (QC102T) is created before the test data. Events naming QC102
		// locations can then be checked against a WA that belongs to QC101.
		startHibernateAtYard1111();
		//---------------------------------
		// Use elaborate create() to get everything primed, then override our QC's name.
		// Use new names since lower levels of ECCC stack are simulating qc named qc101, and
		// it will be used when it wants to simulate qc101
		//---------------------------------
		assertNotNull(ControlTestUtils.initQcChe("QC102", "QC102T"));
		endHibernate();

		// createTestEntities still initiates the move on QC101.
		Long qcWaGkey = createTestEntities(); // on 101
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));

		// throws !!
		assertHandlerThrowsBizViolation(new HandleQcKnownCntrHandled(),
										qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
																	  "AGV.AGV01.C.F", "QCSPREADER.QC102.M.C.C",
											EciCraneLiftMode.SINGLE));
		// throws !!
		assertHandlerThrowsBizViolation(new HandleQcKnownCntrHandled(),
										qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
																	  "AGV.AGV01.C.F", "QCPLATFORM.QC102.WS.C",
											EciCraneLiftMode.SINGLE));
		// ok
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "AGV.AGV01.C.F",
														  "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		// throws !! on touchdown ... otherwise system could get clogged on error event pumped up from the stack
		assertHandlerThrowsBizViolation(new HandleQcKnownCntrHandled(),
										qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
																	  "QCSPREADER.QC102.M.C.C", "QCSPREADER.QC101.P.C.C",
											EciCraneLiftMode.SINGLE));
		// throws !! on touchdown ... otherwise system could get clogged on error event pumped up from the stack
		assertHandlerThrowsBizViolation(new HandleQcKnownCntrHandled(),
										qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
																	  "QCPLATFORM.QC102.WS.C", "QCSPREADER.QC101.P.C.C",
											EciCraneLiftMode.SINGLE));
	}

	/**
	 * Dispatches a move over qc, verifies measured weight is received and updated to UFV
	 */
	public void testCntrHandledTaskHandlerUpdatesQcMeasuredWeight() {
		// The lift-off map carries UNIT_MEASURED_WEIGHT (20304.0). checkUfvWeight then reads the
		// unit's QC-measured weight back and expects that exact value.
		Long qcWaGkey = createTestEntities();

		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// lift off from fetch with known weight (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapWithWeightForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
																	"AGV.AGV01.C.F",
																	"QCSPREADER.QC101.M.C.C",
																	EciCraneLiftMode.SINGLE,
																	UNIT_MEASURED_WEIGHT));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);

		checkUfvWeight();
	}

	public void testFlexLoadEmptyUnit() {
		// Rerouting of empties is switched on before the test data is built and again in the
		// session that creates the routing points. tearDown restores the value saved in setUp.
		startHibernateAtYard1111();
		setSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES, Boolean.TRUE);
		endHibernate();

		Long qcWaGkey = createTestEntities();
		assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
		assertUfvLastKnownEciPos("QCTP.QC101");

		// Make sure the test empty unit is setup as a flex load empty unit.
		startHibernateAtYard1111();
		setSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES, Boolean.TRUE);
		// LAX/USLAX and OAK/USOAK give two different routing points, so POD1 and the projected POD
		// can be set apart and later seen to converge.
		RoutingPoint rp1 = RoutingPoint.findOrCreateRoutingPoint("LAX", "USLAX");
		RoutingPoint rp2 = RoutingPoint.findOrCreateRoutingPoint("OAK", "USOAK");
		endHibernate();

		startHibernateAtYard1111();
		// The unit is turned into a flex-load empty. Its inbound carrier is a generic truck visit,
		// its freight kind is MTY, POD1 differs from the projected POD, and it has no outbound
		// carrier visit.
		UnitFacilityVisit ufv = (UnitFacilityVisit)_hibernateApi.get(UnitFacilityVisit.class, _data.getUfvGkey());
		CarrierVisit genTruckVisit = CarrierVisit.findOrCreateGenericCv(ContextHelper.getThreadComplex(), LocTypeEnum.TRUCK);
		ufv.setFieldValue(InventoryField.UFV_ACTUAL_IB_CV, genTruckVisit);
		ufv.getUfvUnit().setFieldValue(InventoryField.UNIT_FREIGHT_KIND, FreightKindEnum.MTY);
		ufv.getUfvUnit().getUnitRouting().setRtgPOD1(rp1);
		ufv.getUfvUnit().getUnitRouting().setRtgProjectedPOD(rp2);
		ufv.setFieldValue(UnitField.UFV_ACTUAL_OB_CV, null);
		endHibernate();

		// Verify the unit is as expected before loading the unit.
		startHibernateAtYard1111();
		Long ufvGkey = (Long)_data.getUfvGkey();
		ufv = (UnitFacilityVisit)_hibernateApi.get(UnitFacilityVisit.class, ufvGkey);
		assertNull("UnitFacilityVisit's outbound carrier visit should be null", ufv.getUfvActualObCv());
		assertTrue("Test unit is not setup as a flex load empty.", ufv.treatAsFlexLoadEmpty());
		RoutingPoint pod = ufv.getUfvUnit().getUnitRouting().getRtgPOD1();
		RoutingPoint projectedPod = ufv.getUfvUnit().getUnitRouting().getRtgProjectedPOD();
		assertFalse("PoD " + pod + " is the same as projected PoD " + projectedPod + ".", pod.equals(projectedPod));
		endHibernate();

		// Load the empty unit to the vessel.
		assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// lift off from fetch (e.g. agv)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
																	"AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "QCFL",
							qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);

		// on qc
		assertHandlerRunsOk(new HandleQcKnownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");

		// test 'on qc' again
		assertHandlerRunsOk(new HandleQcKnownCntrUpdated(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY); // no change expected

		// touchdown (on vessel)
		assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
							qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
														  "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownEciPos("VESSEL.C11.01.01.82");
		assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", "");

		// Verify that the empty unit had flex assignment to a ves visit.
		startHibernateAtYard1111();
		ufvGkey = (Long)_data.getUfvGkey();
		ufv = (UnitFacilityVisit)_hibernateApi.get(UnitFacilityVisit.class, ufvGkey);
		pod = ufv.getUfvUnit().getUnitRouting().getRtgPOD1();
		projectedPod = ufv.getUfvUnit().getUnitRouting().getRtgProjectedPOD();
		assertNotNull("Expecting the actual outbound carrier visit to be set", ufv.getUfvActualObCv());
		assertEquals("Expecting the actual outbound carrier visit to be ", "C11", ufv.getUfvActualObCv().getCvId());
		assertEquals("PoD " + pod + " is not the same as projected PoD " + projectedPod + ".", pod, projectedPod);
		endHibernate();

		// off qc
		assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Tests the target locked task handler for an Asc based QC work assignment whose carry
	 * work instruction has a valid preceding work instruction.
	 */
	public void testProcessQcTargetLockedTaskHandlerWithAscWa() {
		// Checks that processQcTargetLockedByAht, called with the WA of the ASC WI that precedes
		// the carry WI, leaves the ASC at the waterside transfer point.
		Long qcWaGkey = createTestEntities();
		sessionForYard1111().invokeRunnable(() -> {
			// The fetch machine is placed at the origin transfer zone in its own session before
			// the handler runs.
			Che asc = _data.getFetchChe();
			AgvTestUtils.positionAhtAtTz(asc, _data.getOriginTzName());
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			IQcTaskDelegate qcTasks = (IQcTaskDelegate)Roastery.getBean("qcTasks");
			WorkAssignment qcWa = WorkAssignment.hydrate(qcWaGkey);
			// The ASC WI is the carry WI's previous WI. Its WA gkey is passed as the third
			// argument, with null as the second argument and the current time as the last.
			WorkInstruction ascWi = _data.getCarryWi().getPreviousWorkInstruction();
			assertNotNull(ascWi);
			qcTasks.processQcTargetLockedByAht(qcWa, null, ascWi.getWiCheWorkAssignment().getWorkassignmentGkey(), new Date());
		}).throwIfError();
		// The ASC must still report a waterside transfer point as its last known position after
		// the call.
		sessionForYard1111().invokeRunnable(() -> {
			assertTrue("Target locked task handler should not process Asc work assignment",
					   _data.getFetchChe().getCheLastKnownLocPos().isWatersideTransferPoint());
		}).throwIfError();
	}

	/**
	 * Check service event when the QCL event comes back for a load (BWS)
	 * and ship bin model is not set up for the ship.
	 * @throws BizViolation
	 */
	public void testServiceEventForLoadMovesWithoutShipBinModel() throws BizViolation {
		Long qcWaGkey = createTestEntities();

		// The unit is moved to the apron block in a session lambda, so the QC target becomes the
		// stack.
		sessionForYard1111().invokeRunnable(() -> getControlManager()
				.recordUfvYardMove(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN), _data.getUfv()))
				.throwIfError();

		// expected qc target is stack
		assertUfvLastKnownEciPos("QCSTACK.QC101.C");

		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// lift off from fetch (qc stack)
		assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
				qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "QCSTACK.QC101.C", "QCSPREADER.QC101.M.C.C",
						EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertEcEventExists("QC101", "QCFL",
				qcWaGkey, null, "QC101_TEST0000001_REF", LIFTED_OFF_QC_PLATFORM);

		// on qc
		assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
				qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF", null);
		assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000001", "QC101_TEST0000001_REF");
		
		// The carry WI's position is replaced with a vessel position built for a freshly created
		// test visit C11 with slot 370382.
		sessionForYard1111().invokeRunnable(() -> {
			// touchdown (on vessel - bogus position)
			CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit("C11", "POPEYE", ContextHelper.getThreadFacility());
			LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, "370382", DoorDirectionEnum.AFT.getKey(),	true);
			_data.getCarryWi().updateWiPosition(vesselPosition);
		}).throwIfError();	
		
		// The touchdown names VESSEL.C11.99.03.82. The handler raises a BizViolation, the WI stays
		// PUT_UNDERWAY, and an ERROR_RESOLVING_UNIT_STOW_POSITION service event is raised for
		// TEST0000001.
		String newDesination = "VESSEL.C11.99.03.82";
		// Generate Error since position cannot be resolved
		assertHandlerThrowsBizViolation(
				new HandleQcKnownCntrHandled(),
				qcEventFieldMapForCntrHandled(
						qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "QCSPREADER.QC101.M.C.C", newDesination, EciCraneLiftMode.SINGLE));
		assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
		// Error in service events
		assertServiceEventExists(EventEnum.ERROR_RESOLVING_UNIT_STOW_POSITION, "TEST0000001");
	}

	/**
	 * Looks the unit up by the exact digits of TEST0000001 through the unitFinder bean and loads
	 * its facility visit by the found primary key. It then compares the QC-measured weight with
	 * UNIT_MEASURED_WEIGHT. A BizViolation from the lookup fails the test with its message, and
	 * the finally block closes the session.
	 */
	private void checkUfvWeight() {
		startHibernateAtYard1111();
		UnitFinder unitFinder = (UnitFinder)Roastery.getBean("unitFinder");
		try {
			SearchResults results = unitFinder.findUfvByExactDigits("TEST0000001", true, true);
			assertNotNull("Could not find test Unit TEST0000001", results);
			UnitFacilityVisit ufv = (UnitFacilityVisit)HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
			// Guards against a missing visit or unit so the weight comparison below is reached
			// only when both exist.
			if (ufv == null || ufv.getUfvUnit() == null) {
				fail("Could not find test Unit.");
			}
			assertEquals(UNIT_MEASURED_WEIGHT, ufv.getUfvUnit().getUnitGoodsAndCtrWtKgQcMeasured());
			LOGGER.info("Verified that Unit QcMeasured weight has been updated to " +
						ufv.getUfvUnit().getUnitGoodsAndCtrWtKgQcMeasured());
		}
		catch (BizViolation inBizViolation) {
			fail(inBizViolation.getMessage());
		}
		finally {
			endHibernate();
		}
	}

	/**
	 * Reads the carry WI in a fresh session and compares its almost-current flag with the expected
	 * Boolean.
	 */
	private void assertWiMarkedAlmostCurrent(Boolean inExpectAlmostCurrent) {
		startHibernateAtYard1111();
		WorkInstruction wi = _data.getCarryWi();
		assertEquals("WI's almost complete field should be ",
					 inExpectAlmostCurrent, wi.getWiIsAlmostCurrent());
		endHibernate();
	}

	//------------------------------------------------------------
	// Test Resources
	//------------------------------------------------------------
	private		boolean								_allowFlexLoadMTsSetting;
	private static final Logger						LOGGER					 = Logger.getLogger(QcKnownCntrTaskHandlerSaTestSuite.class);
	private static final String						NON_EXISTENT_CNTR		 = "BOGUS_CNTR";
	private static final String						CNTR_NO_PLAN			 = "EQ_NO_WI";
	/**
	 * Expected last-known position after lifting off from the AGV transfer zone.
	 */
	private static final String						LIFTED_OFF_QC_TZ		 = "QC101T";
	/**
	 * Expected position after lifting off from the platform. Several tests also pass it as the
	 * QCFL event's position.
	 */
	private static final String						LIFTED_OFF_QC_PLATFORM	 = "QC101";
	private static final Double						UNIT_MEASURED_WEIGHT	 = 20304.0d;
	/**
	 * Seconds used both for the facility identification timeout and for the sleep, which is one
	 * longer.
	 */
	private static final int						QC_WA_IDENTIFICATION_TIMEOUT_SECS	 = 5;
	private static final String						PROGRESS1 = "Progress1";
	private static final String						PROGRESS2 = "Progress2";
	/**
	 * Static, so the flag raised by testLoadFromAprnByQcWithNoPlatform is still set when the next
	 * test instance runs createTestEntities, which then rebuilds yard and machines and clears it.
	 */
	private static boolean needsInitYardAndChes = false;

	// used to modulate settings
	private  boolean _presumedCntrIdIsAbsent;
}
