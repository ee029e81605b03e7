package com.talbero.control.business.swap.itvatyc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.CheSwapWiTzPosUpdateHandler;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvLoadSwapAtAscSaTestSuiteSlow extends BaseControlTestCase {

	/**
	 * Bollard offsets for the starboard berthing of C11: forward of the fore bollard BM017 and aft
	 * of the aft bollard BM002.
	 */
	protected static final Long FORE_BOLLARD_OFFSET_STARBOARD = 53L;
	protected static final Long AFT_BOLLARD_OFFSET_STARBOARD = -25L;

	private static Object CHE_DISPATCHER_CLASS_INSTANCE;
	private static final Logger LOGGER = Logger.getLogger(AgvLoadSwapAtAscSaTestSuiteSlow.class);

	protected static WorkInstruction _wi1;
	protected static WorkInstruction _wi2;
	protected static WorkInstruction _wi3;
	protected static WorkInstruction _wi4;
	protected static WorkInstruction _wi5;
	protected static WorkInstruction _wi6;
	protected static WorkInstruction _wi7;
	protected static WorkInstruction _wi8;
	protected static WorkInstruction _wi9;
	protected static WorkInstruction _wi10;
	protected static WorkInstruction _wi11;
	protected static WorkQueue _wq;

	protected static Che _asc01;
	protected static Che _asc02;
	protected static Che _aht01;
	protected static Che _aht02;
	protected static Che _aht03;
	protected static Che _aht04;
	protected static Che _aht05;
	protected static Che _aht06;
	protected static Che _qc;

	/**
	 * Static so it survives the new instance made for each test method: the one-time setup runs
	 * only for the first test of this class, and later tests only re-initialise the CHEs.
	 */
	protected static boolean _testEnvInitialized = false;

	public AgvLoadSwapAtAscSaTestSuiteSlow(@NotNull String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		// Called before super.setUp, so the order of these two calls is kept as it is.
		changeModelForYard1111("SWAPATASC");
		super.setUp();
		startHibernateAtYard1111();
		if (!_testEnvInitialized) {
			performOneTimeSetup();
			_testEnvInitialized = true;
		} else {
			ControlTestUtils.initAscChe("AS01W");
			ControlTestUtils.initAscChe("AS02W");
			_aht01 = ControlTestUtils.initAgvChe("AGV01");
			_aht02 = ControlTestUtils.initAgvChe("AGV02");
			_aht03 = ControlTestUtils.initAgvChe("AGV03");
			_aht04 = ControlTestUtils.initAgvChe("AGV04");
			_aht05 = ControlTestUtils.initAgvChe("AGV05");
			_aht06 = ControlTestUtils.initAgvChe("AGV06");
		}

		// Set while the Yard1111 session is open; tearDown puts it back to DO_NOT_ALLOW so later
		// suites do not inherit swap-at-YC behaviour.
		setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "CANCEL_CURRENT_AHT_WA");

		endHibernate();
		LOGGER.setLevel(Level.DEBUG);
		org.apache.log4j.Logger.getLogger(CheSwap.class).setLevel(Level.DEBUG);

		LogUtils.setLogLevel("com.talbero.extension.dispatch.auto", Level.TRACE);
		LogUtils.setLogLevel("com.talbero.control.business.swap.itvatyc", Level.TRACE);
		LogUtils.setLogLevel("com.talbero.control.business.taskhandlers", Level.DEBUG);
		org.apache.log4j.Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
		org.apache.log4j.Logger.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
		org.apache.log4j.Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
		org.apache.log4j.Logger.getLogger(ControlFinderPea.class.getName()).setLevel(Level.DEBUG);
		org.apache.log4j.Logger.getLogger(ControlTestUtils.class.getName()).setLevel(Level.DEBUG);
		org.apache.log4j.Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);
		org.apache.log4j.Logger.getLogger(TransferZoneDeckerInvoker.class.getName()).setLevel(Level.DEBUG);
		org.apache.log4j.Logger.getLogger(CheSwapWiTzPosUpdateHandler.class.getName()).setLevel(Level.DEBUG);


		LogUtils.setLogLevel("com.talbero.extension.decking.yard.tz", Level.DEBUG);


		// Stays off until tearDown turns it back on.
		EventBusTestUtils.setEventDistribution(false);

	}

	@Override
	protected void tearDown() throws Exception {
		// setUp has already closed its session, so a fresh one is opened here, and throwIfError
		// makes a failed reset fail the test instead of passing silently.
		sessionForYard1111()
				.throwIfError()
				.invokeRunnable(() -> setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "DO_NOT_ALLOW"));
		// Event distribution is turned off for the whole test in setUp and turned back on before
		// the base tearDown runs.
		EventBusTestUtils.setEventDistribution(true);
		super.tearDown();
	}


	protected void performOneTimeSetup() throws BizViolation {
		ControlTestUtils.purgeMovesAndHistory();
		// Kept in a static field, so it is looked up only once per class; the assert stops the
		// setup early if no dispatcher instance is found.
		CHE_DISPATCHER_CLASS_INSTANCE = getCheDispatcherGroovyInstance();
		assertNotNull(CHE_DISPATCHER_CLASS_INSTANCE);

		VesselDataLayoutFor3C.create3cBerthsWithBollards();
		_qc = ControlTestUtils.initQcChe("QC64", "QC64TP");

		_aht01 = ControlTestUtils.initAgvChe("AGV01");
		_aht02 = ControlTestUtils.initAgvChe("AGV02");
		_aht03 = ControlTestUtils.initAgvChe("AGV03");
		_aht04 = ControlTestUtils.initAgvChe("AGV04");
		_aht05 = ControlTestUtils.initAgvChe("AGV05");
		_aht06 = ControlTestUtils.initAgvChe("AGV06");
		_asc01 = ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "AS01W");
		_asc02 = ControlTestUtils.initAscBlockAndChe("02ASC", "02WS", "02LS", "AS02W");

		VesselClass vesselClass = ControlTestUtils.setupDefaultVesselClass();
		ControlLoadDischargeTestUtils.createTestVesselVisit("C11", vesselClass.getVesclassId(), "HANJIN");
		berthVesselStarboard("C11");
		ControlLoadDischargeTestUtils.advanceCarrierVisitToWorking("C11");
	}

	private static void berthVesselStarboard(@NotNull String inCvId) {
		ControlLoadDischargeTestUtils.berthVessel(inCvId, "DS1", "BM017", FORE_BOLLARD_OFFSET_STARBOARD, "BM002", AFT_BOLLARD_OFFSET_STARBOARD, BerthSideTypeEnum.STARBOARD);
	}

	/**
	 * Each group of plans is created in its own session, so earlier plans are already stored
	 * before later ones refer to them.
	 */
	protected void setupTestPlans() throws BizViolation {
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		ControlTestUtils.purgeAllStackStatusRecords();
		endHibernate();

		startHibernateAtYard1111();

		PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(_qc.getCheId(), ContextHelper.getThreadYard());
		assertNotNull(qcPow);

		endHibernate();

		startHibernateAtYard1111();

		_wi1 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000010", "2200", "010131.1", "110382", DoorDirectionEnum.FWD, true));
		_wq = _wi1.getWiWorkQueue();

		endHibernate();

		startHibernateAtYard1111();

		_wi2 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000020", "2200", "010132.1", "110182", DoorDirectionEnum.FWD, true));

		endHibernate();

		startHibernateAtYard1111();

		_wi3 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11", qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000030", "2200", "010133.1", "110082", DoorDirectionEnum.AFT, true));

		endHibernate();

		startHibernateAtYard1111();

		_wi4 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000040", "2200", "010134.1", "111282", DoorDirectionEnum.FWD, true));

		_wi5 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000050", "2200", "010135.1", "131282", DoorDirectionEnum.FWD, true));

		// Both halves are marked as intended twins before twinUpPlans pairs them, here and for the
		// 6/7 and 8/9 pairs below.
		_wi4.updateWiTwinIntendedPut(true);
		_wi5.updateWiTwinIntendedPut(true);
		ControlTestUtils.twinUpPlans(_wi4, _wi5);

		_wi6 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000060", "2200", "010136.1", "111082", DoorDirectionEnum.FWD, true));

		_wi7 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000070", "2200", "010137.1", "131082", DoorDirectionEnum.FWD, true));

		_wi6.updateWiTwinIntendedPut(true);
		_wi7.updateWiTwinIntendedPut(true);
		ControlTestUtils.twinUpPlans(_wi6, _wi7);

		_wi8 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000080", "2200", "010138.1", "110882", DoorDirectionEnum.FWD, true));

		_wi9 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000090", "2200", "010151.1", "130882", DoorDirectionEnum.FWD, true));

		_wi8.updateWiTwinIntendedPut(true);
		_wi9.updateWiTwinIntendedPut(true);
		ControlTestUtils.twinUpPlans(_wi8, _wi9);

		// Yard moves from 010151.1 to 010153.1
		_wi10 = planYardMove(
				"C11",
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000100", "2200", "010151.1", "010153.1", DoorDirectionEnum.FWD, false));
		// Only this yard move is put into BYPASS; _wi11 starts from the same slot but stays
		// unsuspended.
		_wi10.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

		// A 4200 unit from the same start slot as _wi10 and _wi9, with the same destination as
		// _wi10.
		_wi11 = planYardMove(
				"C11",
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST4000140", "4200", "010151.1", "010153.1", DoorDirectionEnum.FWD, false));

		endHibernate();


		startHibernateAtYard1111();
		// Runs in its own session after all plans are stored, on the queue taken from _wi1.
		ControlLoadDischargeTestUtils.generateEmtsForWq(_wq, 2);


		endHibernate();
	}
}
