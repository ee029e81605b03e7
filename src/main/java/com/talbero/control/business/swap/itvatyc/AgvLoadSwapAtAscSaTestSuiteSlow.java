/*
 * Exercises the swap of AGVs that load at an ASC transfer zone through test* methods that share
 * one fixture. setUp builds the yard, the vessel visit, the QC, the ASCs and the AGVs once,
 * guarded by a static flag. Each test then calls setupTestPlans to re-plan the load WIs held in
 * static fields. The candidate tests move AGVs through AgvTasks events and call
 * CheSwap.findBestCandidateAhtForSwapAtAsc directly. The flow tests chain an initiate* helper,
 * requestSwapFromEcs, the ecsAcceptsCancel* helpers and the runCheDispatcher* helpers, which call
 * into the Groovy dispatch strategy, in that order. Most steps run between
 * startHibernateAtYard1111 and endHibernate, and objects carried across those brackets are
 * refreshed or hydrated before use.
 */
package com.talbero.control.business.swap.itvatyc;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.CheSwapWiTzPosUpdateHandler;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.dispatch.AbstractCheDispatchSolveStrategy;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.eci.EciServiceInvoker;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;

import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks through the swap candidate and active swap finder scenarios
 * for AGVs loading at an ASC transfer zone.
 * <p>
 * Tests how CheSwap picks which AGV to swap with when a load AGV heads to an ASC transfer zone,
 * ranking by EMT, by push-rate offset, or by twin weight limits.
 * <p>
 * Test some complex scenarios of initiating swaps at ASC.
 * The scenarios we handle here are:
 * <p/>
 * 1. Single to single
 * 2. Single to twin
 * 3. Single to parked AGV
 *
 * <p>
 * Slow tests of an AGV swap at an ASC, driven through its states REQUESTED, ACCEPTED and COMPLETE.
 * The protected helpers check each state change, and the test method chains them in the order the
 * swap needs.
 * <p>
 * Slow tests for swapping AGV load moves at an ASC. Each test drives one swap through ECS cancel
 * replies and dispatcher runs, checking the CheSwap status and the yard slots the ASC work
 * instructions end up with.
 * <p>
 * Test class for AGV load swaps at an ASC.
 */
@SuppressWarnings({"ContinueOrBreakFromFinallyBlock", "SameParameterValue"})
public class AgvLoadSwapAtAscSaTestSuiteSlow extends BaseControlTestCase {

	// berthVesselStarboard passes these offsets to berthVessel together with the fore and aft
	// bollard names: the fore one is positive (53) and the aft one negative (-25).
	protected static final Long FORE_BOLLARD_OFFSET_STARBOARD = 53L;
	protected static final Long AFT_BOLLARD_OFFSET_STARBOARD = -25L;

	// Filled by performOneTimeSetup from getCheDispatcherGroovyInstance, and a null result stops
	// that setup with an assertion failure. The dispatcher runs further down build their own
	// Groovy helpers through getCheDispatcherGroovyHelper instead of reading this field.
	private static Object CHE_DISPATCHER_CLASS_INSTANCE;
	private static final Logger LOGGER = Logger.getLogger(AgvLoadSwapAtAscSaTestSuiteSlow.class);

	// WIs planned by setupTestPlans. _wi1 to _wi3 are single loads, _wi4/_wi5, _wi6/_wi7 and
	// _wi8/_wi9 are twinned load pairs, and _wi10/_wi11 are yard moves. Being static, they hold
	// whatever the last call to setupTestPlans produced, so every test that uses them re-plans
	// first.
	protected static WorkInstruction _wi1;
	protected static WorkInstruction _wi2;
	protected static WorkInstruction _wi3;
	protected static WorkInstruction _wi4; // twins for _aht03
	protected static WorkInstruction _wi5;
	protected static WorkInstruction _wi6;
	protected static WorkInstruction _wi7;
	protected static WorkInstruction _wi8;
	protected static WorkInstruction _wi9;
	protected static WorkInstruction _wi10;
	protected static WorkInstruction _wi11;
	// Work queue read from _wi1 right after it is planned. It is handed to generateEmtsForWq at
	// the end of setupTestPlans.
	protected static WorkQueue _wq;

	// ASC CHEs, assigned only in performOneTimeSetup. Later setUp calls run initAscChe again but
	// drop its result, so these fields keep the objects from the first test and are refreshed
	// before use.
	protected static Che _asc01;
	protected static Che _asc02;
	// AGV CHEs, re-assigned in every setUp from initAgvChe so that each test works with the
	// objects from its own initialisation. The tests put these six AGVs in the trigger, victim and
	// parked roles.
	protected static Che _aht01;
	protected static Che _aht02;
	protected static Che _aht03;
	protected static Che _aht04;
	protected static Che _aht05;
	protected static Che _aht06;
	// QC CHE created once. setupTestPlans looks up its point of work by CHE id and plans every
	// load WI against it.
	protected static Che _qc;

	/**
	 * Static so it survives the new instance made for each test method: the one-time setup runs
	 * only for the first test of this class, and later tests only re-initialise the CHEs.
	 * Static, like the WIs and CHEs above, so it survives across test instances in the same JVM,
	 * unlike the instance fields.
	 */
	protected static boolean _testEnvInitialized = false;

	// Passes the test method name to the base test case.
	public AgvLoadSwapAtAscSaTestSuiteSlow(@NotNull String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		// The model is switched first, then the base setup runs, and then the yard 1111 bracket
		// opens that the one-time setup or the CHE re-initialisation writes into.
		changeModelForYard1111("SWAPATASC");
		super.setUp();
		startHibernateAtYard1111();
		// The first test run builds the whole fixture. Later tests only re-initialise the two ASCs
		// and the six AGVs and keep the berths, the vessel visit, the QC and the ASC blocks from
		// the first run.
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

		// Turns the AGV swap at the yard crane on in CANCEL_CURRENT_AHT_WA mode for each test.
		// tearDown sets it back to DO_NOT_ALLOW, so the setting holds only between the two.
		setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "CANCEL_CURRENT_AHT_WA");

		// Closes the bracket opened above, so each test starts without an open session and opens
		// its own brackets.
		endHibernate();
		// Raises the log levels for this class, CheSwap, the dispatcher, finder, manager,
		// transfer-zone and decking classes. This affects what is logged during the run.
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


		// Turns event-bus distribution off for the test. tearDown turns it back on before the base
		// teardown runs.
		EventBusTestUtils.setEventDistribution(false);

	}

	@Override
	protected void tearDown() throws Exception {
		// Restores the swap setting in its own session. throwIfError rethrows anything raised
		// inside the lambda, so a failed reset is reported instead of lost.
		sessionForYard1111()
				.throwIfError()
				.invokeRunnable(() -> setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "DO_NOT_ALLOW"));
		EventBusTestUtils.setEventDistribution(true);
		// The base teardown runs last, after the setting and the event distribution have been
		// restored.
		super.tearDown();
	}


	// Builds the data every test shares. It purges moves and history, then creates the berths with
	// bollards, the QC, six AGVs, two ASC blocks with their CHEs and vessel visit C11. C11 is
	// created, berthed starboard and advanced to working in that order, and every later load plan
	// is made against it.
	protected void performOneTimeSetup() throws BizViolation {
		ControlTestUtils.purgeMovesAndHistory();
		// A null dispatcher instance stops the one-time setup here, before any berth or CHE is
		// created.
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
		// Each call creates an ASC block with its waterside and landside transfer zones and its
		// ASC CHE. The tests build their ASC moves on _asc01.
		_asc01 = ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "AS01W");
		_asc02 = ControlTestUtils.initAscBlockAndChe("02ASC", "02WS", "02LS", "AS02W");

		// The default vessel class supplies the class id for visit C11.
		VesselClass vesselClass = ControlTestUtils.setupDefaultVesselClass();
		ControlLoadDischargeTestUtils.createTestVesselVisit("C11", vesselClass.getVesclassId(), "HANJIN");
		berthVesselStarboard("C11");
		ControlLoadDischargeTestUtils.advanceCarrierVisitToWorking("C11");
	}

	// Berths the visit on the starboard side, using the two bollard names and the offsets declared
	// at the top of the class.
	private static void berthVesselStarboard(@NotNull String inCvId) {
		ControlLoadDischargeTestUtils.berthVessel(inCvId, "DS1", "BM017", FORE_BOLLARD_OFFSET_STARBOARD, "BM002", AFT_BOLLARD_OFFSET_STARBOARD, BerthSideTypeEnum.STARBOARD);
	}

	// Re-plans the shared WIs for a test. The purge, the point-of-work lookup, each of the first
	// three plans, the twinned and yard-move plans, and the EMT generation each run in their own
	// bracket. As a result the fields hold objects from closed brackets, which callers refresh or
	// hydrate before use.
	protected void setupTestPlans() throws BizViolation {
		startHibernateAtYard1111();
		// Clears moves, history and stack status records left by an earlier test before any new
		// plan is made.
		purgeMovesAndHistory();
		ControlTestUtils.purgeAllStackStatusRecords();
		endHibernate();

		startHibernateAtYard1111();

		// The point of work of the QC is what every planUnitLoad call below plans against. A
		// missing point of work fails the setup here, before any plan is made.
		PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(_qc.getCheId(), ContextHelper.getThreadYard());
		assertNotNull(qcPow);

		endHibernate();

		startHibernateAtYard1111();

		// UnitPlanDetails takes the unit id, equipment type, origin slot, destination, door
		// direction and a flag. The flag is true for these load plans and false for the yard moves
		// further down.
		_wi1 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000010", "2200", "010131.1", "110382", DoorDirectionEnum.FWD, true));
		// The work queue is read from _wi1 only. generateEmtsForWq later fills the EMTs for that
		// queue.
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

		// _wi4 and _wi5 are planned in the same bracket as the call that twins them, and so are
		// the other two pairs.
		_wi4 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000040", "2200", "010134.1", "111282", DoorDirectionEnum.FWD, true));

		_wi5 = ControlLoadDischargeTestUtils.planUnitLoad(
				"C11",
				qcPow,
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000050", "2200", "010135.1", "131282", DoorDirectionEnum.FWD, true));

		// Both WIs are marked for a twin put before twinUpPlans pairs them. The same three steps
		// repeat for _wi6/_wi7 and _wi8/_wi9.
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
		// _wi10 is suspended as BYPASS. The INTRASTACK ASC move the initiate helpers build on it
		// at sequence 1 is therefore expected to be skipped, and
		// testSwappedAscMoveAscDispatchedToEarlierMove sets it back to NONE to make that earlier
		// move the one dispatched.
		_wi10.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

		// _wi11 uses equipment type 4200 and is the victim in testSingleToSingle40WiPosition and
		// testSingle40ToSingleOn20OnlySlot.
		_wi11 = planYardMove(
				"C11",
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST4000140", "4200", "010151.1", "010153.1", DoorDirectionEnum.FWD, false));

		endHibernate();


		startHibernateAtYard1111();
		// Generates estimated move times for the queue of _wi1. testBestCheSwapCandidateByWiEmt
		// asserts that the resulting order is WI1 before WI2 before WI4, with WI4 and WI5 equal.
		ControlLoadDischargeTestUtils.generateEmtsForWq(_wq, 2);


		endHibernate();
	}

    // The swap roles are instance fields, so they start null for each test instance.
    // requestSwapFromEcs and its checks skip any role a test did not assign.
    protected WorkInstruction _swapTriggerSingleWi;

    protected WorkInstruction _swapVictimSingleWi;

    protected WorkInstruction _swapVictimTwinWi1;

    protected WorkInstruction _swapVictimTwinWi2;

    // Runs 31 numbered checks on one set of WIs inside a single bracket. Each check changes one
    // attribute of an AGV, WA, WI or swap and then asserts the best candidate or the finder
    // results. Later checks depend on the state that earlier ones leave behind.
    public void testCheSwapFinders() throws BizViolation{
        setupTestPlans();

        _swapTriggerSingleWi = _wi1;
        _swapVictimSingleWi = _wi3;
        _swapVictimTwinWi1 = _wi6;
        _swapVictimTwinWi2 = _wi7;

        // Splits the trigger and the single victim at transfer points of the 01 block, giving ASC
        // WIs to 010411.1 and 010413.1. The twin victims are split to 010415.1 and 010435.1, but
        // their ASC WIs are not kept.
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
        WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010413.1");

        splitAtTzOutboundWi(_swapVictimTwinWi1, "010415.1");
        splitAtTzOutboundWi(_swapVictimTwinWi2, "010435.1");

        // AGV1 carries the trigger, AGV2 the single victim, and AGV3 both twins in one WA.
        WorkAssignment ahtWa1 = dispatchAht(_aht01, _swapTriggerSingleWi);
        WorkAssignment ahtWa2 = dispatchAht(_aht02, _swapVictimSingleWi);
        WorkAssignment ahtWa3 = dispatchAhtToTwins(_aht03, _swapVictimTwinWi1);

        // All three leave for the ASC but none has arrived yet, which is why check 1 expects no
        // candidate.
        departAhtToAscToLoad(ahtWa1);
        departAhtToAscToLoad(ahtWa2);
        departAhtToAscToLoad(ahtWa3);

        // One bracket spans the rest of the test. Objects made in earlier brackets are refreshed
        // here so the setters below change attached entities.
        startHibernateAtYard1111();
        _hibernateApi.refresh(ahtWa1);
        _hibernateApi.refresh(ahtWa2);
        _hibernateApi.refresh(ahtWa3);
        _hibernateApi.refresh(_aht01);
        _hibernateApi.refresh(_aht02);
        _hibernateApi.refresh(_aht03);
        _hibernateApi.refresh(_aht04);
        _hibernateApi.refresh(_aht05);
        _hibernateApi.refresh(_swapTriggerSingleWi);
        _hibernateApi.refresh(_swapVictimSingleWi);
        _hibernateApi.refresh(ascWi1);
        _hibernateApi.refresh(ascWi2);

        LOGGER.info("");
        LOGGER.info("1. 0 candidate AGVs for swap at ASC TZ -- none present at the TZ yet");
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("2. If the AGV1 dispatched to the WI is already at TP, it is not a candidate for a swap");

        // Placing AGV1, the current AHT, on the trigger's from position checks that the current
        // AHT is not offered as its own candidate. Its position is reset to unknown right after.
        _aht01.setCheLastKnownLocPos(_swapTriggerSingleWi.getWiFromPosition());
        LOGGER.info("-- last known pos of " + _aht01 + " = " + _aht01.getCheLastKnownLocPos());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        _aht01.setCheLastKnownLocPos(LocPosition.getUnknownPosition());

        LOGGER.info("");
        LOGGER.info("3. When unladen AGV2 with WA to receive arrives at the ASC TZ along with an IDLE AGV, IDLE AGV is preferred for swap");

        // AGV2 arrives at the victim's from position while AGV5, which has no WA, is parked at
        // 010415.1. With both present the idle AGV5 is expected, and once AGV5 is moved to an
        // unknown position AGV2 is expected.
        arriveAhtAtAscToLoad(ahtWa2, new EciPosition(getTestUserContextAtYrd1111(), _swapVictimSingleWi.getWiFromPosition()));
        parkAhtAtAsc(_aht05, "010415.1");
        LOGGER.info("-- last known pos of " + _aht01 + " = " + _aht01.getCheLastKnownLocPos());
        LOGGER.info("-- last known pos of " + _aht02 + " = " + _aht02.getCheLastKnownLocPos());
        LOGGER.info("-- last known pos of " + _aht05 + " = " + _aht05.getCheLastKnownLocPos());

        assertBestCandidateAhtForSwapAtAsc(_aht05, _swapTriggerSingleWi, _aht01);
        _aht05.setCheLastKnownLocPos(LocPosition.getUnknownPosition());

        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("4. AGV2's auto-dispatch gets suspended, it no longer is a candidate for a swap");

        // Suspending auto-dispatch takes AGV2 out. It stays suspended through check 6 and is
        // released again for the move-kind checks.
        _aht02.setCheSuspendAutoDispatch(Boolean.TRUE);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("5. One more idle AGV4 parks at ASC TZ (with no active WA), becomes another candidate for a swap");

        // AGV4 has no WA and is parked at 010411.1. With AGV2 suspended it is the only expected
        // candidate.
        parkAhtAtAsc(_aht04, "010411.1");
        LOGGER.info("-- last known pos of " + _aht04 + " = " + _aht04.getCheLastKnownLocPos());
        assertBestCandidateAhtForSwapAtAsc(_aht04, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("6. The TP where AGV4 parked gets temp-blocked, AGV4 no longer qualifies for a swap");

        // Temp-blocks the stack of the trigger's from position, and check 6 expects AGV4 to drop
        // out. The block is not lifted again in this test.
        StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(),
                _swapTriggerSingleWi.getWiFromPosition().getPosBin(), "Temp-blocked by test");
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("The TP should have a move kind, if the move kind is not available or if the move kind is not allowed, it shouldn't qualify");
        // Move-kind checks on AGV2's bin. Deleting its MoveKindAllowed row takes AGV2 out, and
        // recreating the row with VeslLoad and VeslDisch brings it back. Allowing only Delivery
        // takes it out again, and then VeslLoad and VeslDisch are restored.
        _aht02.setCheSuspendAutoDispatch(Boolean.FALSE);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
        deleteMoveKindAllowedForBin(getCheLastKnownPosBin(_aht02));
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        updateOrCreateMoveKindsAllowedForChePosition(getCheLastKnownPosBin(_aht02),
                WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch);
        LOGGER.info("");
        LOGGER.info("TP where AGV02 is does not allow vessel load and discharge");
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
        updateOrCreateMoveKindsAllowedForChePosition(getCheLastKnownPosBin(_aht02), WiMoveKindEnum.Delivery);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        updateOrCreateMoveKindsAllowedForChePosition(getCheLastKnownPosBin(_aht02), WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch);

        LOGGER.info("");
        LOGGER.info("AGV last known position should be a valid TP position and should not be null");
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
        // The position is saved so it can be put back after the null check. AGV2 is then suspended
        // again, so check 7 concerns AGV4 alone.
        LocPosition locPosition = _aht02.getCheLastKnownLocPos();
        _aht02.setCheLastKnownLocPos(null);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        _aht02.setCheLastKnownLocPos(locPosition);
        _aht02.setCheSuspendAutoDispatch(Boolean.TRUE);

        LOGGER.info("");
        LOGGER.info("7. The idle AGV4 parks at a different ASC TZ of the same block, does not qualify for the swap at the original TZ");

        // 010015.1 serves here as a TP of another transfer zone of the same block. With AGV2 still
        // suspended, no candidate is expected.
        parkAhtAtAsc(_aht04, "010015.1");
        LOGGER.info("-- last known pos of " + _aht04 + " = " + _aht04.getCheLastKnownLocPos());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("8. Out-of-service AGV2 does not qualify for swap");

        // OUTOFSERVICE takes AGV2 out and ONLINEREPAIR in check 9 brings it back. Each status
        // change is stamped with the current time.
        _aht02.setCheSuspendAutoDispatch(Boolean.FALSE);
        _aht02.updateCheStatusEnum(CheStatusEnum.OUTOFSERVICE, new Date());
        LOGGER.info("-- status of " + _aht02 + " = " + _aht02.getCheStatusEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("9. The out-of-service AGV2 changes to online-repair, becomes candidate for swap");

        _aht02.updateCheStatusEnum(CheStatusEnum.ONLINEREPAIR, new Date());
        LOGGER.info("-- status of " + _aht02 + " = " + _aht02.getCheStatusEnum());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("10. Only AGV's with job step state IDLE and ATROWTOCOLLECTCNTR qualify for a swap");
        // AGV2 reached ATROWTOCOLLECTCNTR through its arrival event. ATPARALLELBUFFER then takes
        // it out and IDLE brings it back.
        assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, _aht02.getCheJobStepStateEnum());
        LOGGER.info("-- job step state of " + _aht02 + " = " + _aht02.getCheJobStepStateEnum());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("11. ...JSS = ATPARALLELBUFFER of AGV2 makes it invalid for a swap");
        _aht02.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
        LOGGER.info("-- job step state of " + _aht02 + " = " + _aht02.getCheJobStepStateEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("12. ...JSS = IDLE makes AGV2 qualify for a swap");
        _aht02.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        LOGGER.info("-- job step state of " + _aht02 + " = " + _aht02.getCheJobStepStateEnum());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        // Tie-break between two IDLE AGVs. AGV2's last job-step transition is 5 s ago and AGV5's
        // is 10 s ago, so AGV5, the earlier one, is expected.
        LOGGER.info("12.a ...another AGV with JSS = IDLE; the AGV that arrived earlier will be chosen");
        _aht02.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        _aht02.setCheLastJobstepTransition(DateUtil.getDateSecondsFromNow(-5L));

        parkAhtAtAsc(_aht05, "010415.1");
        _aht05.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        _aht05.setCheLastJobstepTransition(DateUtil.getDateSecondsFromNow(-10L));
        LOGGER.info("-- job step state of " + _aht02 + " = " + _aht02.getCheJobStepStateEnum() + "; last job step transition time : " + _aht02.getCheLastJobstepTransition());
        LOGGER.info("-- job step state of " + _aht05 + " = " + _aht05.getCheJobStepStateEnum() + "; last job step transition time : " + _aht05.getCheLastJobstepTransition());

        assertBestCandidateAhtForSwapAtAsc(_aht05, _swapTriggerSingleWi, _aht01);

        LOGGER.info("12.b ...the AGV which was parked earlier won't be chosen if it has an active WA with move purpose different from ITV_RECEIVE");
        // A new ACCEPTED WA on AGV5, whose purpose is not set to ITV_RECEIVE here, takes AGV5 out
        // and leaves AGV2. Switching that WA to REJECTED makes AGV5 the choice again.
        WorkAssignment aht5Wa = WorkAssignment.create(_aht05);
        aht5Wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("12.c ...while a completed / aborted WA will not affect the parked AGV");
        aht5Wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
        assertBestCandidateAhtForSwapAtAsc(_aht05, _swapTriggerSingleWi, _aht01);
        // AGV5 is moved off the TZ, so the remaining checks concern AGV2, AGV3 and AGV4 only.
        _aht05.setCheLastKnownLocPos(LocPosition.getUnknownPosition());

        LOGGER.info("");
        LOGGER.info("13. Only AGV's with non-RED battery status qualify for a swap");
        // A RED battery takes AGV2 out; YELLOW in check 14 does not.
        _aht02.setCheEnergyStateEnum(BatteryStateEnum.RED);
        LOGGER.info("-- battery state of " + _aht02 + " = " + _aht02.getCheEnergyStateEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("14. ...AGV's with yellow battery do not prevent the swap");
        _aht02.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
        LOGGER.info("-- battery state of " + _aht02 + " = " + _aht02.getCheEnergyStateEnum());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("15. AGV2 does not qualify for a swap if the purpose of its active WA is not of type ITV_RECEIVE");

        _aht02.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
        // The ITV_RECEIVE purpose asserted here is changed to ITV_REPOSITION to take AGV2 out.
        // Check 16 sets it back.
        assertEquals(WaMovePurposeEnum.ITV_RECEIVE, ahtWa2.getWorkassignmentMovePurposeEnum());
        ahtWa2.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_REPOSITION);
        _hibernateApi.flush();
        LOGGER.info("-- purpose of " + ahtWa2.describeWa() + " = " + ahtWa2.getWorkassignmentMovePurposeEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("16. AGV2 does not qualify for a swap if the status of the active WA is not ACCEPTED");
        ahtWa2.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
        // PENDING_REJECTION takes AGV2 out and stays on ahtWa2 through check 18. Check 19 sets it
        // back to ACCEPTED.
        ahtWa2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
        _hibernateApi.flush();
        LOGGER.info("-- purpose of " + ahtWa2.describeWa() + " = " + ahtWa2.getWorkassignmentMovePurposeEnum());
        LOGGER.info("-- status of " + ahtWa2.describeWa() + " = " + ahtWa2.getWorkassignmentStatusEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);


        LOGGER.info("");
        LOGGER.info("17.1. When unladen AGV3 with WA to receive twins arrives at the ASC TZ, it becomes candidate for a swap if twin swapping is enabled");

        // AGV3 arrives with its twin WA. It is expected only when the allow-twins argument is
        // true, since AGV2 is still out with PENDING_REJECTION.
        arriveAhtAtAscToLoad(ahtWa3, new EciPosition(getTestUserContextAtYrd1111(), _swapVictimTwinWi1.getWiFromPosition()));
        assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);

        LOGGER.info("");
        LOGGER.info("17.2. AGV3 with WA to receive twins isn't a candidate for swapping of ASC-initiated move, even if twin swapping is enabled");

        // A second arrival event is sent for AGV3 and the current AHT is null. Even with twins
        // allowed, no candidate is expected.
        arriveAhtAtAscToLoad(ahtWa3, new EciPosition(getTestUserContextAtYrd1111(), _swapVictimTwinWi1.getWiFromPosition()));
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, null, true);

        LOGGER.info("");
        LOGGER.info("18. Disabling twin swapping disqualifies AGV3 as a candidate for a swap");
        // The three-argument helper passes false for allow-twins, so AGV3 is not considered.
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("19. If WI dispatched to AGV2 is a twin dispatched as a single (e.g. load from diff. blocks).  " +
                "AGV2 does not qualify for a swap while twin swapping is disabled by configuration");
        // Marking the victim WI as twinned with PREV keeps AGV2 out while twins are disallowed,
        // even though ahtWa2 is ACCEPTED again. With twins allowed, AGV3 is still the expected
        // choice.
        _swapVictimSingleWi.updateWiTwinWith(TwinWithEnum.PREV);
        ahtWa2.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        _hibernateApi.flush();
        LOGGER.info("-- status of " + ahtWa2.describeWa() + " = " + ahtWa2.getWorkassignmentStatusEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);


        LOGGER.info("");
        LOGGER.info("20. AGV2 qualifies for a swap when the WI dispatched to it is not twinned");
        // The victim WI is untwinned and AGV3 gets a RED battery, which leaves AGV2 as the only
        // candidate.
        _swapVictimSingleWi.updateWiTwinWith(TwinWithEnum.NONE);
        _aht03.setCheEnergyStateEnum(BatteryStateEnum.RED);
        LOGGER.info("-- battery state of " + _aht03 + " = " + _aht03.getCheEnergyStateEnum());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        // Baseline before any CheSwap exists: every finder is expected to return null.
        _hibernateApi.refresh(_asc01);
        assertActiveSwapForRelatedChe(null, _asc01);
        assertActiveSwapForFromOrToAht(null, _aht01);
        assertActiveSwapForFromOrToAht(null, _aht02);
        assertActiveSwapForFromOrToAht(null, _aht03);
        assertActiveSwapForFromOrToAht(null, _aht04);
        assertActiveSwapFromOrToNewWa(null, ahtWa1);
        assertActiveSwapFromOrToNewWa(null, ahtWa2);
        assertActiveSwapForItvWi(null, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(null, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(null, _swapTriggerSingleWi);
        assertLastSwapForRelatedWi(null, _swapVictimSingleWi);

        LOGGER.info("");
        LOGGER.info("21. When the CHE Swap gets initiated for the candidate AGV2, it no longer qualifies for another swap");

        // Creates a swap from AGV1 with ahtWa1 to AGV2 with ahtWa2, at ASC1, for the trigger WI.
        // The active finders then return it for the ASC, both AGVs and both ITV WIs, while the
        // last-swap finder returns it for the trigger WI only.
        CheSwap swap = CheSwap.create(_aht01, ahtWa1, _aht02, ahtWa2, _asc01, _swapTriggerSingleWi);

        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        assertActiveSwapForRelatedChe(swap, _asc01);
        assertActiveSwapForFromOrToAht(swap, _aht01);
        assertActiveSwapForFromOrToAht(swap, _aht02);
        assertActiveSwapForFromOrToAht(null, _aht03);
        assertActiveSwapForFromOrToAht(null, _aht04);
        // The old WAs passed to create are not returned by the new-WA finder.
        assertActiveSwapFromOrToNewWa(null, ahtWa1);
        assertActiveSwapFromOrToNewWa(null, ahtWa2);
        assertActiveSwapForItvWi(swap, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(swap, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap, _swapTriggerSingleWi);
        assertLastSwapForRelatedWi(null, _swapVictimSingleWi);

        // Fresh WAs set as the swap's new WAs are found by the new-WA finder while the swap is
        // active.
        WorkAssignment ahtWa1New = WorkAssignment.create(_aht01);
        WorkAssignment ahtWa2New = WorkAssignment.create(_aht02);

        swap.setCswFromCheNewWa(ahtWa1New);
        swap.setCswToCheNewWa(ahtWa2New);

        assertActiveSwapFromOrToNewWa(swap, ahtWa1New);
        assertActiveSwapFromOrToNewWa(swap, ahtWa2New);

        LOGGER.info("");
        LOGGER.info("22. AGV with an aborted CHE Swap is a candidate for another swap");

        // ABORTED makes every active-swap finder return null, while the last-swap finder still
        // returns the swap for the trigger WI.
        swap.updateStatus(CheSwapStatusEnum.ABORTED);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
        assertActiveSwapForRelatedChe(null, _asc01);
        assertActiveSwapForFromOrToAht(null, _aht01);
        assertActiveSwapForFromOrToAht(null, _aht02);
        assertActiveSwapFromOrToNewWa(null, ahtWa1New);
        assertActiveSwapFromOrToNewWa(null, ahtWa2New);
        assertActiveSwapForItvWi(null, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(null, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap, _swapTriggerSingleWi);

        LOGGER.info("");
        LOGGER.info("23. AGV with accepted CHE Swap is not a candidate for swap");

        // ACCEPTED counts as active again; COMPLETE in check 24 does not.
        swap.updateStatus(CheSwapStatusEnum.ACCEPTED);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        assertActiveSwapForRelatedChe(swap, _asc01);
        assertActiveSwapForFromOrToAht(swap, _aht01);
        assertActiveSwapForFromOrToAht(swap, _aht02);
        assertActiveSwapFromOrToNewWa(swap, ahtWa1New);
        assertActiveSwapFromOrToNewWa(swap, ahtWa2New);
        assertActiveSwapForItvWi(swap, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(swap, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap, _swapTriggerSingleWi);

        LOGGER.info("");
        LOGGER.info("24. AGV with a complete CHE Swap is a candidate for another swap");

        swap.updateStatus(CheSwapStatusEnum.COMPLETE);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
        assertActiveSwapForRelatedChe(null, _asc01);
        assertActiveSwapForFromOrToAht(null, _aht01);
        assertActiveSwapForFromOrToAht(null, _aht02);
        assertActiveSwapFromOrToNewWa(null, ahtWa1New);
        assertActiveSwapFromOrToNewWa(null, ahtWa2New);
        assertActiveSwapForItvWi(null, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(null, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap, _swapTriggerSingleWi);

        LOGGER.info("");
        LOGGER.info("25. A laden AGV is not a candidate for swap");
        // The victim WI is reloaded and recorded as carried by AGV2, which makes AGV2 laden.
        // CARRY_UNDERWAY and CARRY_COMPLETE take AGV2 out, and COMPLETE brings it back.
        _swapVictimSingleWi = WorkInstruction.hydrate(_swapVictimSingleWi.getPrimaryKey());
        _swapVictimSingleWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        getControlManager().updateHistoryChesForCarryOnly(_swapVictimSingleWi, _aht02);
        _hibernateApi.flush();
        LOGGER.info("-- move stage of " + _swapVictimSingleWi.describeWi() + " = " + _swapVictimSingleWi.getWiMoveStage());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("26. ...same while the laden WI is CarryComplete");
        _swapVictimSingleWi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
        _hibernateApi.flush();
        LOGGER.info("-- move stage of " + _swapVictimSingleWi.describeWi() + " = " + _swapVictimSingleWi.getWiMoveStage());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("27. ...the AGV qualifies for a swap after the WI it's been carrying completes");
        _swapVictimSingleWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        _hibernateApi.flush();
        LOGGER.info("-- move stage of " + _swapVictimSingleWi.describeWi() + " = " + _swapVictimSingleWi.getWiMoveStage());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("28. AGV in a different pool is not a candidate for swap");
        // The RAIL_AGV pool is found or created and AGV2 is moved into it. Moving it back to
        // AGV1's pool in check 29 brings it back.
        ChePool railPool = ControlTestUtils.findOrCreateChePool("RAIL_AGV");
        _aht02.setChePool(railPool);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("29. ...moving the AGV into the same pool makes it qualify for a swap");
        _aht02.setChePool(_aht01.getChePool());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("30. Another CHE Swap initiated for the same parameters is correctly picked up by the swap finders");
        // A second swap with the same CHEs, WAs and trigger is created while the first is
        // COMPLETE, so every finder returns the second one.
        CheSwap swap2 = CheSwap.create(_aht01, ahtWa1, _aht02, ahtWa2, _asc01, _swapTriggerSingleWi);

        assertActiveSwapForRelatedChe(swap2, _asc01);
        assertActiveSwapForFromOrToAht(swap2, _aht01);
        assertActiveSwapForFromOrToAht(swap2, _aht02);
        assertActiveSwapForItvWi(swap2, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(swap2, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap2, _swapTriggerSingleWi);

        LOGGER.info("");
        LOGGER.info("31. Different swap finder queries return different swaps when more than one swap is active for the same parameters");

        // With both swaps active again the finders differ: the active-swap finders return the
        // first swap and the last-swap finder returns swap2.
        swap.updateStatus(CheSwapStatusEnum.ACCEPTED);
        assertActiveSwapForRelatedChe(swap, _asc01);
        assertActiveSwapForFromOrToAht(swap, _aht01);
        assertActiveSwapForFromOrToAht(swap, _aht02);
        assertActiveSwapForItvWi(swap, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(swap, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap2, _swapTriggerSingleWi);

        // Closes the bracket opened before check 1.
        endHibernate();
    }
	
	/**
	 * Swap candidate selection logic uses WI.EMT
	 *  
	 * @throws BizViolation
	 */
	public void testBestCheSwapCandidateByWiEmt() throws BizViolation {
		// Only AGV2 arrives, while AGV1 and AGV3 are still travelling. The checks then move the
		// EMTs of WI1, WI2 and the twins WI4/WI5 and expect the candidate the EMT rule leads to.
		setupTestPlans();

		_swapTriggerSingleWi = _wi1;

		// dispatch _aht01 to _wi1, _aht02 to _wi2 and _aht03 to the twins of _wi4
		WorkAssignment ahtWa1 = dispatchAht(_aht01, _wi1);
		WorkAssignment ahtWa2 = dispatchAht(_aht02, _wi2);
		WorkAssignment ahtWa3 = dispatchAhtToTwins(_aht03, _wi4);

		departAhtToAscToLoad(ahtWa1);
		departAhtToAscToLoad(ahtWa2);
		arriveAhtAtAscToLoad(ahtWa2, _wi2); // _aht02 is at TZ
		departAhtToAscToLoad(ahtWa3);

		startHibernateAtYard1111();

		// check that swap trigger WI is on a different TZ slot than _wi2
		_hibernateApi.refresh(_swapTriggerSingleWi);
		// The trigger's ASC WI is reached through getPreviousWorkInstruction, and its to-position
		// must be a waterside transfer point.
		WorkInstruction ascWi1 = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertNotNull(ascWi1);
		LocPosition tp1 = ascWi1.getWiToPosition();
		assertTrue(tp1.isWatersideTransferPoint());

		WorkInstruction ascWi2 = _wi2.getPreviousWorkInstruction();
		assertNotNull(ascWi2);
		LocPosition tp2 = ascWi2.getWiToPosition();
		assertTrue(tp2.isWatersideTransferPoint());

		// assertNotSame compares the two LocPosition objects by reference.
		assertNotSame(tp1, tp2);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("1. EMT of WI1 (dispatched to AGV1) is before EMT of WI2 (dispatched to AGV2, which is at TZ) -- expecting swap to AGV2");
		
		// The WIs are re-hydrated inside this bracket and their original EMTs are saved, so later
		// checks can change them and put them back.
		_wi1 = WorkInstruction.hydrate(_wi1.getPrimaryKey());
		_wi2 = WorkInstruction.hydrate(_wi2.getPrimaryKey());
		_wi4 = WorkInstruction.hydrate(_wi4.getPrimaryKey());
		_wi5 = WorkInstruction.hydrate(_wi5.getPrimaryKey());
		Date originalWi1Emt = _wi1.getWiEstimatedMoveTime();
		Date originalWi2Emt = _wi2.getWiEstimatedMoveTime();
		Date originalWi4Emt = _wi4.getWiEstimatedMoveTime();
		Date originalWi5Emt = _wi5.getWiEstimatedMoveTime();
		// Check 1's expectation relies on the generated order WI1 < WI2 < WI4 = WI5.
		assertTrue(originalWi1Emt.before(originalWi2Emt));
		assertTrue(originalWi2Emt.before(originalWi4Emt));
		assertTrue(originalWi4Emt.equals(originalWi5Emt));
		
		_aht01 = Che.hydrate(_aht01.getPrimaryKey());
		_aht02 = Che.hydrate(_aht02.getPrimaryKey());
		_aht03 = Che.hydrate(_aht03.getPrimaryKey());
		// AGV2's last known position is set to the TP of its ASC WI.
		_aht02.setCheLastKnownLocPos(tp2);

		assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("2. EMT of WI1 (dispatched to AGV1) is _after_ EMT of WI2 (dispatched to AGV2, which is at TZ) -- expecting NO swap to AGV2");
		// WI2 is moved 1000 ms before WI1. With WI1 at time T, WI2 gets T - 1000 ms, so the
		// victim's move comes first and no swap is expected.
		_wi2.setEstimatedMoveTime(new Date(originalWi1Emt.getTime() - TimeUnit.SECONDS.toMillis(1)));
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("3. EMT of WI1 (dispatched to AGV1) is null -- expecting NO swap");
		// A null trigger EMT yields no swap. WI2 is restored at the same time, so only one EMT is
		// missing.
		_wi1.setEstimatedMoveTime(null);
		_wi2.setEstimatedMoveTime(originalWi2Emt);
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("4. EMT of WI1 (dispatched to AGV1) is valid, null of WI2 (dispatched to AGV2, which is at TZ) -- expecting NO swap to AGV2");
		// Mirrors check 3 with only the victim's EMT missing.
		_wi1.setEstimatedMoveTime(originalWi1Emt);
		_wi2.setEstimatedMoveTime(null);
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("5. Expecting swap to AGV3 (only if twins are allowed) -- now arrived at the TZ, skipping AGV2 due to invalid EMT");	
		// ahtWa3 is refreshed before AGV3 arrives at WI4's from position, which puts AGV3 at the
		// TZ for the first time in this test.
		_hibernateApi.refresh(ahtWa3);
		arriveAhtAtAscToLoad(ahtWa3, new EciPosition(getTestUserContextAtYrd1111(), _wi4.getWiFromPosition()));
		
		// AGV2 is still out with a null EMT, so AGV3 is expected only when twins are allowed.
		assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01); //disallow twins
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("6. EMT of WI4 (first twin dispatched to AGV3) is _before_ EMT of WI1 (dispatched to AGV1) -- expecting NO swap to AGV3");
		// A twin EMT 1000 ms before WI1's rules out AGV3. Check 7 does the same to the second twin
		// after restoring the first.
		_wi4.setEstimatedMoveTime(new Date(originalWi1Emt.getTime() - TimeUnit.SECONDS.toMillis(1)));
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");			
		LOGGER.info("7. EMT of WI5 (second twin dispatched to AGV3) is _before_ EMT of WI1 (dispatched to AGV1) -- expecting NO swap to AGV3");
		_wi4.setEstimatedMoveTime(originalWi4Emt);
		_wi5.setEstimatedMoveTime(new Date(originalWi1Emt.getTime() - TimeUnit.SECONDS.toMillis(1)));
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("8. Expecting swap to AGV3 once EMTs of its both twin WIs go after the EMT of WI1 (dispatched to AGV1)");
		// With both twins back at their original EMT, AGV3 is expected only when twins are
		// allowed.
		_wi5.setEstimatedMoveTime(originalWi5Emt);
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");		
		LOGGER.info("9. Expecting swap to AGV2 also at the TZ, because it has lower gkey than AGV3, albeit EMT of AGV3's WI is lower");

		// Restoring WI2's EMT with twins disallowed leaves AGV2 as the expected candidate.
		_wi2.setEstimatedMoveTime(originalWi2Emt);
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");		
		LOGGER.info("10. AHT02 and AHT03 suitable for swap, but will choose the AGV with later EMT");
		assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, _aht02.getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, _aht03.getCheJobStepStateEnum());
		
		// WI2 is set to now + 3 s and both twins to now + 5 s, so the AGV whose WI moves later,
		// AGV3, is expected. Check 11 swaps the offsets (WI2 at +5 s, twins at +3 s) and expects
		// AGV2.
		_wi2.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));
		_wi4.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(5L));
		_wi5.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(5L));

		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);

		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");		
		LOGGER.info("11. AHT02 and AHT03 suitable for swap, but will choose the AGV with later EMT");
		
		_wi2.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(5L));
		_wi4.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));
		_wi5.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));

		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01, true);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");		
		LOGGER.info("12. AHT02 and AHT03 suitable for swap with same EMT, chooses AHT02");
		
		// With all three at now + 3 s either AGV is accepted, so the result is only checked to be
		// AGV2 or AGV3.
		_wi2.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));
		_wi4.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));
		_wi5.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));

		_hibernateApi.flush();
		Che candidateChe = CheSwap.findBestCandidateAhtForSwapAtAsc(_swapTriggerSingleWi, _aht01, true);
		assertNotNull("Expecting the candidate CHE to be not null", candidateChe);
		assertTrue("Best candidate should be either _aht02 or _aht03", _aht02.equals(candidateChe) || _aht03.equals(candidateChe));
		
		endHibernate();
		
	}

	// Repeats the EMT checks with push-rate time offsets (PRO). The WI EMTs are nulled and the POW
	// base offset is set to 0, so the per-WI offsets decide. The scenario runs in one session
	// lambda, which may reassign the static WI and CHE fields where it could not reassign locals.
	public void testBestCheSwapCandidateByWiPushrateMoveTime() throws BizViolation {
		setupTestPlans();

		_swapTriggerSingleWi = _wi1;

		// dispatch _aht01 to _wi1, _aht02 to _wi2 and _aht03 to the twins of _wi4
		WorkAssignment ahtWa1 = dispatchAht(_aht01, _wi1);
		WorkAssignment ahtWa2 = dispatchAht(_aht02, _wi2);
		WorkAssignment ahtWa3 = dispatchAhtToTwins(_aht03, _wi4);

		departAhtToAscToLoad(ahtWa1);
		departAhtToAscToLoad(ahtWa2);
		arriveAhtAtAscToLoad(ahtWa2, _wi2); // _aht02 is at TZ
		departAhtToAscToLoad(ahtWa3);

		// Turns on push-rate time for yard 1111 before the session below opens.
		ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), true);

		// ---------------------------------------------------------------------------------------------------------
		sessionForYard1111().invokeRunnable(() -> {
			_hibernateApi.refresh(_swapTriggerSingleWi);
			WorkInstruction ascWi1 = _swapTriggerSingleWi.getPreviousWorkInstruction();
			assertNotNull(ascWi1);
			LocPosition tp1 = ascWi1.getWiToPosition();
			assertTrue(tp1.isWatersideTransferPoint());

			WorkInstruction ascWi2 = _wi2.getPreviousWorkInstruction();
			assertNotNull(ascWi2);
			LocPosition tp2 = ascWi2.getWiToPosition();
			assertTrue(tp2.isWatersideTransferPoint());

			assertNotSame(tp1, tp2);

			_wi1 = WorkInstruction.hydrate(_wi1.getPrimaryKey());
			_wi1 = WorkInstruction.hydrate(_wi1.getPrimaryKey());
			_wi2 = WorkInstruction.hydrate(_wi2.getPrimaryKey());
			_wi4 = WorkInstruction.hydrate(_wi4.getPrimaryKey());
			_wi5 = WorkInstruction.hydrate(_wi5.getPrimaryKey());
			// Trace of the lines below: WI1 gets 30 and WI4 = WI5 = 180. WI2 is set twice, so
			// after them it holds 120. invalidPRO is -1.
			Long originalWi1PRO = 30L;
			Long originalWi2PRO = 60L;
			Long originalWi3PRO = 120L;
			Long originalWi4PRO = 180L;
			Long originalWi5PRO = originalWi4PRO;
			Long invalidPRO = -1L;
			_wi1.updateWiPushrateTimeOffset(originalWi1PRO);
			_wi2.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi2.updateWiPushrateTimeOffset(originalWi3PRO);
			_wi4.updateWiPushrateTimeOffset(originalWi4PRO);
			_wi5.updateWiPushrateTimeOffset(originalWi5PRO);

			// PRO defined from POW, not from EMT
			_wi1.setEstimatedMoveTime(null);
			_wi2.setEstimatedMoveTime(null);
			_wi3.setEstimatedMoveTime(null);
			_wi4.setEstimatedMoveTime(null);
			_wi5.setEstimatedMoveTime(null);

			_hibernateApi.flush();

			// The POW is reached through the work queue's work shift. Its base push-rate offset is
			// set to 0, so only the per-WI offsets differ between the WIs.
			PointOfWork pow = _wi1.getWiWorkQueue().getWqPowViaWorkShift();
			assertNotNull(pow);
			pow.setPointofworkBasePushrateOffset(0L);
			assertNotNull(pow.getPointofworkBasePushrateOffset());
			_hibernateApi.flush();

			_aht01 = Che.hydrate(_aht01.getPrimaryKey());
			_aht02 = Che.hydrate(_aht02.getPrimaryKey());
			_aht03 = Che.hydrate(_aht03.getPrimaryKey());

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("1. wi1PRO is before wi2PRO -- expecting swap to AGV2");
			// With WI1 at 30 and WI2 holding 120, the victim's offset is later and AGV2 is
			// expected.
			_aht02.setCheLastKnownLocPos(tp2);

			assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("2. wi1PRO is after wi2PRO -- expecting NO swap to AGV2");
			// WI1 and WI2 become 60 and 30, which puts the victim first, so no swap is expected.
			_wi1.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi2.updateWiPushrateTimeOffset(originalWi1PRO);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("3. wi1PRO is invalid -- expecting NO swap");
			// -1 on the trigger yields no swap. Check 4 then puts -1 on the victim only.
			_wi1.updateWiPushrateTimeOffset(invalidPRO);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("4. wi1PRO is valid, wi2PRO is invalid -- expecting NO swap to AGV2");
			_wi1.updateWiPushrateTimeOffset(originalWi1PRO);
			_wi2.updateWiPushrateTimeOffset(invalidPRO);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("5. Expecting swap to AGV3 (only if twins are allowed) -- now arrived at the TZ, skipping AGV2 due to invalid PRO");
			_hibernateApi.refresh(ahtWa3);
			arriveAhtAtAscToLoad(ahtWa3, new EciPosition(getTestUserContextAtYrd1111(), _wi4.getWiFromPosition()));

			assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01); //disallow twins

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("6. PRO of WI4 (first twin dispatched to AGV3) is _before_ PRO of WI1 (dispatched to AGV1) -- expecting NO swap to AGV3");
			// originalWi1PRO - 15 = 15 puts the first twin before WI1's 30. Check 7 does the same
			// to the second twin after restoring the first to 180.
			_wi4.updateWiPushrateTimeOffset(originalWi1PRO - 15);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("7. PRO of WI5 (second twin dispatched to AGV3) is _before_ PRO of WI1 (dispatched to AGV1) -- expecting NO swap to AGV3");
			_wi4.updateWiPushrateTimeOffset(originalWi4PRO);
			_wi5.updateWiPushrateTimeOffset(originalWi1PRO - 15);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("8. Expecting swap to AGV3 once PROs of its both twin WIs go after the PRO of WI1 (dispatched to AGV1)");
			_wi5.updateWiPushrateTimeOffset(originalWi5PRO);
			assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("9. Expecting swap to AGV2 also at the TZ, because it has lower gkey than AGV3, albeit PRO of AGV3's WI is lower");

			// WI2 goes back to 60, and with twins disallowed AGV2 is expected.
			_wi2.updateWiPushrateTimeOffset(originalWi2PRO);
			assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("10. AHT02 and AHT03 suitable for swap, but will choose the AGV with later PRO");
			assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, _aht02.getCheJobStepStateEnum());
			assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, _aht03.getCheJobStepStateEnum());

			// With WI2 at 60 and the twins at 180, AGV3 has the later offset and is expected.
			// Check 11 reverses them (WI2 at 180, twins at 60) and expects AGV2.
			_wi2.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi4.updateWiPushrateTimeOffset(originalWi4PRO);
			_wi5.updateWiPushrateTimeOffset(originalWi5PRO);

			assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("11. AHT02 and AHT03 suitable for swap, but will choose the AGV with later PRO");

			_wi2.updateWiPushrateTimeOffset(originalWi4PRO);
			_wi4.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi5.updateWiPushrateTimeOffset(originalWi2PRO);

			assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01, true);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("12. AHT02 and AHT03 suitable for swap with same PRO, chooses AHT02");

			_wi2.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi4.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi5.updateWiPushrateTimeOffset(originalWi2PRO);

			// All three are at 60, so the expected CHE is whichever AGV has the lower gkey,
			// computed here rather than assumed.
			Long aht02GKey = _aht02.getCheGkey();
			Long aht03GKey = _aht03.getCheGkey();
			assertNotNull(aht02GKey);
			assertNotNull(aht03GKey);
			Che expectedChe = _aht02.getCheGkey() < _aht03.getCheGkey() ? _aht02 : _aht03; // on equal PRO the CHE with the lower gkey is expected
			assertBestCandidateAhtForSwapAtAsc(expectedChe, _swapTriggerSingleWi, _aht01, true);
		}).throwIfError();
	}
	
	// The twins' units weigh 3000 kg and 5000 kg, a difference of 2000 kg. AGV1, the current AHT
	// with the trigger, allows 500 kg. The arrived AGV3 carrying these twins is therefore expected
	// not to be a candidate.
	public void testSwapVictimWeightDiffExceedsCurrentAhtLimit() throws BizViolation{
		setupTestPlans();

		startHibernateAtYard1111();
		_hibernateApi.refresh(_wi4);
		_hibernateApi.refresh(_wi5);
		Unit unit1 = _wi4.getWiUfv().getUfvUnit();
		Unit unit2 = _wi5.getWiUfv().getUfvUnit();
		// Weights and the allowance are set in their own bracket before any dispatch.
		unit1.updateGoodsAndCtrWtKg(3000d);
		unit2.updateGoodsAndCtrWtKg(5000d);
		_hibernateApi.refresh(_aht01);
		_aht01.setCheTwinDiffWgtAllowanceInKg(500d);
		endHibernate();

		_swapTriggerSingleWi = _wi1;

		// dispatch _aht01 to _wi1, _aht02 to _wi2 and _aht03 to the twins of _wi4
		WorkAssignment ahtWa1 = dispatchAht(_aht01, _wi1);
		// AGV2 is dispatched to WI2 but never departs in this test, so AGV3 is the only AGV at the
		// TZ.
		dispatchAht(_aht02, _wi2);
		WorkAssignment ahtWa3 = dispatchAhtToTwins(_aht03, _wi4);

		departAhtToAscToLoad(ahtWa1);
		departAhtToAscToLoad(ahtWa3);
		arriveAhtAtAscToLoad(ahtWa3, _wi4); // _aht03 is at TZ

		// ---------------------------------------------------------------------------------------------------------
		startHibernateAtYard1111();
		LOGGER.info("");
		LOGGER.info("1. Swap victim (twin) WIs weight diff beyond current AHT's allowable limit ");
		_hibernateApi.refresh(_aht01);
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);
		endHibernate();
	}

    // Same weights with the roles reversed: the twins are the trigger, AGV2 carries them as the
    // current AHT, and AGV1 with a 500 kg allowance is the arrived AGV. The 2000 kg difference is
    // expected to rule AGV1 out for either twin WI.
    public void testTwinWeightDiffExceedsLimit() throws BizViolation {
        setupTestPlans();
        // Lower the twin weight diff, and update weights of units
        startHibernateAtYard1111();
        _hibernateApi.refresh(_wi4);
        _hibernateApi.refresh(_wi5);
        Unit unit1 = _wi4.getWiUfv().getUfvUnit();
        Unit unit2 = _wi5.getWiUfv().getUfvUnit();
        unit1.updateGoodsAndCtrWtKg(3000.0);
        unit2.updateGoodsAndCtrWtKg(5000.0);
        _hibernateApi.refresh(_aht01);
        _aht01.setCheTwinDiffWgtAllowanceInKg(500d);
        endHibernate();
        // Make the twin the first for dispatch by setting its EMT to now
        updateEmt(_wi4.getWiGkey(), DateUtil.getDateSecondsFromNow(0L));
        // WI1 is set 60 s after the twin's EMT of now, so the arrived AGV's move comes later, as
        // the EMT rule asks.
        updateEmt(_wi1.getWiGkey(), DateUtil.getDateSecondsFromNow(60L));
        // The _swapTriggerTwinWi1/2 role fields are declared further down with the other instance
        // fields.
        _swapTriggerTwinWi1 = _wi4;
        _swapTriggerTwinWi2 = _wi5;

        WorkAssignment wa0 = dispatchAht(_aht01, _wi1);
        WorkAssignment wa2 = dispatchAhtToTwins(_aht02, _wi4);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa0, _wi1);
        startHibernateAtYard1111();
        LOGGER.info("");
        LOGGER.info("1. Swap trigger (twin) WIs weight diff beyond candidate AHT's allowable limit ");
        _hibernateApi.refresh(_swapTriggerTwinWi1);
        _hibernateApi.refresh(_swapTriggerTwinWi2);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerTwinWi1, _aht02, true);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerTwinWi2, _aht02, true);

        endHibernate();
    }

    // Single trigger WI; the candidate AHT carries twins in one WA and has arrived at the ASC.
    public void testSwapSingleWithTwinInSameWa() throws BizViolation {
        // AGV2 carries the twins WI4/WI5 in one WA and arrives. With twins allowed, it is expected
        // as the candidate for AGV1's single trigger.
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        WorkAssignment wa0 = dispatchAht(_aht01, _wi1);
        WorkAssignment wa2 = dispatchAhtToTwins(_aht02, _wi4);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa2, _wi4);
        startHibernateAtYard1111();
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01, true);
        endHibernate();
    }

    // Single trigger WI; the arrived AHT carries a twin WI in a single WA.
    public void testSwapSingleWithTwinInDiffWa() throws BizViolation {
        // WI4 goes to AGV2 through dispatchAht rather than dispatchAhtToTwins. With twins allowed,
        // AGV2 is still expected not to qualify.
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        WorkAssignment wa0 = dispatchAht(_aht01, _wi1);
        WorkAssignment wa2 = dispatchAht(_aht02, _wi4);// rather than dispatchAhtToTwins(_aht02, _wi4)
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa2, _wi4);
        startHibernateAtYard1111();
        _hibernateApi.refresh(_swapTriggerSingleWi);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);
        endHibernate();
    }


    // Twin trigger WI in a twin WA; the candidate AHT carries a single WI.
    public void testSwapTwinInSameWaWithSingle() throws BizViolation {
        // The twin trigger WI4 (EMT now) is on AGV2's twin WA and the single WI1 (EMT now + 60 s)
        // is on AGV1. AGV1 arrives at WI4's from position and is expected as the candidate.
        setupTestPlans();
        // Make the twin in wa2 the first for dispatch by setting its EMT to 0 (i.e. now)
        updateEmt(_wi4.getWiGkey(), DateUtil.getDateSecondsFromNow(0L));
        updateEmt(_wi1.getWiGkey(), DateUtil.getDateSecondsFromNow(60L));
        _swapTriggerTwinWi1 = _wi4;

        WorkAssignment wa0 = dispatchAht(_aht01, _wi1);
        WorkAssignment wa2 = dispatchAhtToTwins(_aht02, _wi4);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa0, _wi4);
        startHibernateAtYard1111();
        _hibernateApi.refresh(_swapTriggerTwinWi1);
        assertBestCandidateAhtForSwapAtAsc(_aht01, _swapTriggerTwinWi1, _aht02, true);
        endHibernate();
    }


    // Both twin trigger WIs are in a single WA. Then a victim twin WA arrives.
    public void testTwinSwapWithAgvForTwinFromSameWa() throws BizViolation {
        // Both twin WIs of AGV1's WA are checked as triggers, and AGV2 with its WI6/WI7 twin WA is
        // expected for each.
        setupTestPlans();
        _swapTriggerTwinWi1 = _wi4;
        _swapTriggerTwinWi2 = _wi5;
        WorkAssignment wa0 = dispatchAhtToTwins(_aht01, _wi4);
        WorkAssignment wa2 = dispatchAhtToTwins(_aht02, _wi6);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa2, _wi6);
        startHibernateAtYard1111();
        _hibernateApi.refresh(_swapTriggerTwinWi1);
        _hibernateApi.refresh(_swapTriggerTwinWi2);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerTwinWi1, _aht01, true);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerTwinWi2, _aht01, true);
        endHibernate();
    }


    // Twin trigger WI in a twin WA; the arrived victim AHT carries a single WA.
    public void testTwinSwapWithAgvForTwinOnDiffWa() throws BizViolation {
        // WI6 goes to AGV2 through dispatchAht rather than the twin helper, and no candidate is
        // expected for the twin trigger.
        setupTestPlans();
        _swapTriggerTwinWi1 = _wi4;
        WorkAssignment wa0 = dispatchAhtToTwins(_aht01, _wi4);
        WorkAssignment wa2 = dispatchAht(_aht02, _wi6);// rather than dispatchAhtToTwins(_aht02, _wi6)
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa2, _wi6);
        startHibernateAtYard1111();
        _hibernateApi.refresh(_swapTriggerTwinWi1);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerTwinWi1, _aht01, true);
        endHibernate();
    }


    // Sets an EMT in its own bracket, so the change is closed off before the dispatch helpers
    // reload the WI.
    protected void updateEmt(@NotNull Long inWiGkey, Date inEmt) {
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        wi.setEstimatedMoveTime(inEmt);
        endHibernate();
    }


    // Each finder assert below refreshes its input, looks up the swap by gkey through the control
    // finder and compares it with the expected swap, where null means none is expected. Callers
    // must have a bracket open.
    protected void assertActiveSwapForFromOrToAht(@Nullable CheSwap inExpectedSwap, @NotNull Che inAht) {
        _hibernateApi.refresh(inAht);
        CheSwap swap = getControlFinder().findActiveSwapForFromOrToChe(inAht.getCheGkey());
        assertEquals("ActiveSwapForFromOrToChe", inExpectedSwap, swap);
    }


    // Looks up the swap by its related CHE, which is the ASC in these tests.
    protected void assertActiveSwapForRelatedChe(@Nullable CheSwap inExpectedSwap, @NotNull Che inRelChe) {
        _hibernateApi.refresh(inRelChe);
        CheSwap swap = getControlFinder().findActiveSwapForRelatedChe(inRelChe.getCheGkey());
        assertEquals("ActiveSwapForRelatedChe", inExpectedSwap, swap);
    }


    // Looks up the active swap for an ITV WI. testCheSwapFinders expects both the trigger and the
    // victim WI to return it.
    protected void assertActiveSwapForItvWi(@Nullable CheSwap inExpectedSwap, @NotNull WorkInstruction inWi) {
        _hibernateApi.refresh(inWi);
        CheSwap swap = getControlFinder().findActiveSwapForItvWi(inWi.getWiGkey());
        assertEquals("ActiveSwapForItvWi", inExpectedSwap, swap);
    }


    // Looks up the swap by new-WA gkey. The old WAs of a swap are expected not to match.
    protected void assertActiveSwapFromOrToNewWa(@Nullable CheSwap inExpectedSwap, @NotNull WorkAssignment inWa) {
        _hibernateApi.refresh(inWa);
        CheSwap swap = getControlFinder().findActiveSwapForFromOrToNewWa(inWa.getWorkassignmentGkey());
        assertEquals("ActiveSwapFromOrToNewWa", inExpectedSwap, swap);
    }


    // testCheSwapFinders expects this finder to keep returning an ABORTED or COMPLETE swap for its
    // trigger WI.
    protected void assertLastSwapForRelatedWi(@Nullable CheSwap inExpectedSwap, @NotNull WorkInstruction inWi) {
        _hibernateApi.refresh(inWi);
        CheSwap swap = getControlFinder().findLastCheSwapForRelatedWi(inWi.getWiGkey());
        assertEquals("LastCheSwapForRelatedWi", inExpectedSwap, swap);
    }


    // Allow-twins defaults to false here, as most of the candidate checks need.
    protected void assertBestCandidateAhtForSwapAtAsc(@Nullable Che inExpectedChe, @NotNull WorkInstruction inItvWi, @NotNull Che inCurrentAht) {
        assertBestCandidateAhtForSwapAtAsc(inExpectedChe, inItvWi, inCurrentAht, false);
    }


    protected void assertBestCandidateAhtForSwapAtAsc(@Nullable Che inExpectedChe, @NotNull WorkInstruction inItvWi, @NotNull Che inCurrentAht, boolean inAllowTwins) {
        // Flushes first, so changes made through setters in the open session reach the database
        // before the finder queries it. Then the WI is re-read.
        _hibernateApi.flush();
        _hibernateApi.refresh(inItvWi);
        Che swapCandidate = CheSwap.findBestCandidateAhtForSwapAtAsc(inItvWi, inCurrentAht, inAllowTwins);
        LOGGER.info("CheSwap.findBestCandidateAhtForSwapAtAsc chose " + swapCandidate + " as a candidate for CheSwap");
        assertEquals("BestCandidateAhtForSwapAtAsc", inExpectedChe, swapCandidate);
    }


    // Single trigger WI1 on AGV1 and single victim WI3 on AGV2, with ASC WIs at 010411.1 and
    // 010413.1. WI1's EMT is set to now and WI3's to 300 s (300000 ms) later.
    protected CheSwap initiateSingleToSingleSwap() throws BizViolation {
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        _swapVictimSingleWi = _wi3;
        _wi1.setEstimatedMoveTime(TimeUtils.getCurrentTime());
        _wi3.setEstimatedMoveTime(new Date(TimeUtils.getCurrentTime().getTime() + TimeUnit.SECONDS.toMillis(300L)));
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
        WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010413.1");

        WorkAssignment wa0 = dispatchAht(_aht01, _swapTriggerSingleWi);
        WorkAssignment wa2 = dispatchAht(_aht02, _swapVictimSingleWi);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        // ASC moves on _asc01 in sequence: the bypassed _wi10 INTRASTACK move at 1, the trigger's
        // transfer-out at 2 and the victim's at 3. The trigger's move is the one handed to the
        // dispatcher check.
        AscMove ascMove1 = createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi1, 2L);
        createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi2, 3L);

        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        // Arrive the victim ahtt first
        arriveAhtAtAscToLoad(wa2, _swapVictimSingleWi);
        // The victim arrives first, so AGV2 is at the TZ when the dispatcher looks for a candidate
        // for AGV1's trigger move.
        return runCheDispatcherInitiateSwap(_aht01, wa0, _aht02, wa2, ascMove1, _swapTriggerSingleWi);
    }


    // Uses victim twins _wi6 and _wi7. Is not an ASC init swap.
    protected CheSwap initiateSingleToTwinSwap() throws BizViolation {
        // The victim twins WI6/WI7 are split to 010415.1 and 010435.1 and carried by AGV2 in one
        // WA. Their transfer-out moves follow the trigger's at sequences 3 and 4.
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        _swapVictimTwinWi1 = _wi6;
        _swapVictimTwinWi2 = _wi7;
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
        WorkInstruction ascWi21 = splitAtTzOutboundWi(_swapVictimTwinWi1, "010415.1");
        WorkInstruction ascWi22 = splitAtTzOutboundWi(_swapVictimTwinWi2, "010435.1");

        WorkAssignment wa0 = dispatchAht(_aht01, _swapTriggerSingleWi);
        WorkAssignment wa2 = dispatchAhtToTwins(_aht02, _swapVictimTwinWi1);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        AscMove ascMove1 = createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi1, 2L);
        createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi21, 3L);
        createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi22, 4L);

        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        // Arrive the victim ahtt with twins, before the trigger ahtt arrives
        arriveAhtAtAscToLoad(wa2, _swapVictimTwinWi1);
        return runCheDispatcherInitiateSwap(_aht01, wa0, _aht02, wa2, ascMove1, _swapTriggerSingleWi);
    }


    // Single trigger WI; the victim AHT is parked at the ASC without a WA.
    protected CheSwap initiateSingleToParkedAgvSwap() throws BizViolation {
        // AGV2 has no WA and is parked at 010413.1, so the swap is expected with a null to-CHE old
        // WA.
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");

        WorkAssignment wa0 = dispatchAht(_aht01, _swapTriggerSingleWi);
        departAhtToAscToLoad(wa0);

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        AscMove ascMove1 = createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi1, 2L);

        // Park the victim ahtt at the ASC

        startHibernateAtYard1111();
        parkAhtAtAsc(_aht02, "010413.1");
        endHibernate();

        return runCheDispatcherInitiateSwap(_aht01, wa0, _aht02, null, ascMove1, _swapTriggerSingleWi);
    }


    // Twin trigger WIs; the victim AHT is parked at the ASC without a WA.
    protected CheSwap initiateTwinToParkedAgvSwap() throws BizViolation {
        // The twin triggers WI4/WI5 are split to 010431.1 and 010411.1 and carried by AGV1. The
        // move handed on is WI4's at sequence 2, and AGV2 is parked without a WA.
        setupTestPlans();
        _swapTriggerTwinWi1 = _wi4;
        _swapTriggerTwinWi2 = _wi5;
        WorkInstruction ascWi11 = splitAtTzOutboundWi(_swapTriggerTwinWi1, "010431.1");
        WorkInstruction ascWi12 = splitAtTzOutboundWi(_swapTriggerTwinWi2, "010411.1");

        WorkAssignment wa0 = dispatchAhtToTwins(_aht01, _swapTriggerTwinWi1);
        departAhtToAscToLoad(wa0);

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        AscMove ascMove1 = createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi11, 2L);
        createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi12, 3L);

        // Park the victim ahtt at the ASC
        startHibernateAtYard1111();
        parkAhtAtAsc(_aht02, "010413.1");
        endHibernate();

        return runCheDispatcherInitiateSwap(_aht01, wa0, _aht02, null, ascMove1, _swapTriggerTwinWi1);
    }

    // ASC initiated swap for a single trigger WI; the trigger's previous ITV WA, if any, is aborted or rejected.
    protected CheSwap initiateAscInitTzDeckedSingleToSingleSwap(WaStatusEnum inPrevItvWaStatus) throws BizViolation {
        // Builds an ASC-initiated trigger move with no from AGV. A non-null status first
        // dispatches AGV1 to the trigger and cancels that WA, and only ABORTED or REJECTED are
        // accepted as that status.
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        _swapVictimSingleWi = _wi3;
        _wi1.setEstimatedMoveTime(TimeUtils.getCurrentTime());
        _wi3.setEstimatedMoveTime(new Date(TimeUtils.getCurrentTime().getTime() + TimeUnit.SECONDS.toMillis(300L)));
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
        WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010413.1");
        if (inPrevItvWaStatus != null) {
            assertTrue(inPrevItvWaStatus == WaStatusEnum.ABORTED || inPrevItvWaStatus == WaStatusEnum.REJECTED);
            WorkAssignment wa0 = dispatchAht(_aht01, _swapTriggerSingleWi);
            cancelWa(wa0, inPrevItvWaStatus);
        }
        // AGV2 with the victim WI3 becomes the to-CHE. It arrives only after the ASC moves exist.
        WorkAssignment wa2 = dispatchAht(_aht02, _swapVictimSingleWi);
        departAhtToAscToLoad(wa2);

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        // The trigger's transfer-out is created as an ASC-initiated move; the victim's stays a
        // normal one.
        AscMove ascMove1 = createWaAndAscInitiatedMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi1, 2L);
        createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi2, 3L);

        arriveAhtAtAscToLoad(wa2, _swapVictimSingleWi);
        // The from AGV and the from WA are null, so the dispatcher is expected to record a swap
        // with no from side.
        return runCheDispatcherInitiateSwap(null, null, _aht02, wa2, ascMove1, _swapTriggerSingleWi);
    }

    // ASC initiated swap for a single trigger WI; the victim AHT is parked at the ASC without a WA.
    protected CheSwap initiateAscInitTzDeckedSingleToParkedAgvSwap() throws BizViolation {
        // ASC-initiated trigger move with AGV2 parked and no WA at all, so both from arguments and
        // the to WA are null.
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        AscMove ascMove1 = createWaAndAscInitiatedMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi1, 2L);

        // Park the victim ahtt at the ASC
        startHibernateAtYard1111();
        parkAhtAtAsc(_aht02, "010413.1");
        endHibernate();

        return runCheDispatcherInitiateSwap(null, null, _aht02, null, ascMove1, _swapTriggerSingleWi);
    }

    // Pre-dispatches the AHTs by default, so the obsoleting of scheduled WAs is checked as well.
    protected void requestSwapFromEcs(CheSwap inActiveSwap) throws BizViolation {
        requestSwapFromEcs(inActiveSwap, true);
    }

    // ECI invoker used by runCheDispatcherRequestAgvCancel. Instead of sending a cancel, it marks
    // the WA PENDING_REJECTION with the given reason inside its own callback, which is the state
    // the ecsAcceptsCancel helpers then require.
    protected class TestEciServiceInvoker extends EciServiceInvoker {

        @Override
        public void enqueueWaCancelRequest(@NotNull UserContext inUserContext, @NotNull final Long inWaGkey, @NotNull CheKindEnum inCheKindEnum, @NotNull final String inReason, boolean inHardReset) {
            sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
                    LOGGER.info("Mock enqueueWaCancelRequest() changing status of " + wa.describeWa() + " to " + WaStatusEnum.PENDING_REJECTION.getName() + ", error details = " + inReason);
                    // The reason is stored as error details, which requestSwapFromEcs expects to
                    // read AGV swap at ASC.
                    wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
                    wa.setWorkassignmentErrorDetails(inReason);
                }
            });
        }
    }

	// Feeds AGV events into the control model: travel, exit, arrival, cancel accepted and loaded.
	protected final AgvTasks _agvTasks = new AgvTasks();

	/**
	 * Request the swap from ECS and check the resulting swap, work assignment and WI states.
	 * Optionally pre-dispatches AHT WAs first, which are expected to be obsoleted by the swap.
	 *
	 * @param inActiveSwap the swap to request
	 * @param inPredispatchToAhts whether to pre-dispatch AHTs before requesting the swap
	 * @throws BizViolation
	 */
	protected void requestSwapFromEcs(CheSwap inActiveSwap, boolean inPredispatchToAhts) throws BizViolation {
		// First bracket: reload the swap, its old WAs and the role WIs, and optionally
		// pre-dispatch extra WAs that the swap request is expected to obsolete.
		startHibernateAtYard1111();

		_hibernateApi.refresh(inActiveSwap);
		WorkAssignment fromCheOldWa = inActiveSwap.getCswFromCheOldWa();
		if (fromCheOldWa != null) {
			_hibernateApi.refresh(fromCheOldWa);
		}
		WorkAssignment toCheOldWa = inActiveSwap.getCswToCheOldWa();
		if (toCheOldWa != null) {
			_hibernateApi.refresh(toCheOldWa);
		}
		if (_swapTriggerSingleWi != null) {
			_hibernateApi.refresh(_swapTriggerSingleWi);
		}
		if (_swapVictimSingleWi != null) {
			_hibernateApi.refresh(_swapVictimSingleWi);
		}
		WorkAssignment scheduledAhtWa1 = null;
		WorkAssignment scheduledAhtWa2 = null;
		if (inPredispatchToAhts) {
			// With no from-CHE, AGV1 is pre-dispatched to the related WI only when the trigger has
			// no ITV WA or an incomplete one. With a from-CHE, that CHE is pre-dispatched to _wi2.
			// In both cases the to-CHE is pre-dispatched to _wi9.
			if (inActiveSwap.getCswFromChe() == null) {
				if(_swapTriggerSingleWi.getWiItvWorkAssignment() == null ||
						_swapTriggerSingleWi.getWiItvWorkAssignment().isWorkAssignmentIncomplete()) {
					scheduledAhtWa1 = predispatchAht(_aht01, inActiveSwap.getRelatedWi());
					assertEquals(WaStatusEnum.PENDING_DISPATCH, scheduledAhtWa1.getWorkassignmentStatusEnum());
				}
			} else {
				scheduledAhtWa1 = predispatchAht(inActiveSwap.getCswFromChe(), _wi2);
				assertEquals(WaStatusEnum.PENDING_DISPATCH, scheduledAhtWa1.getWorkassignmentStatusEnum());
			}
			scheduledAhtWa2 = predispatchAht(inActiveSwap.getCswToChe(), _wi9);
			assertEquals(WaStatusEnum.PENDING_DISPATCH, scheduledAhtWa2.getWorkassignmentStatusEnum());
		}
		// The bracket closes before the dispatcher run, which opens its own.
		endHibernate();

		// do swap handoff create to ECS
		runCheDispatcherRequestAgvCancel(inActiveSwap, true);

		startHibernateAtYard1111();
		// After the request the swap is REQUESTED and each old WA is PENDING_REJECTION with the
		// reason set by TestEciServiceInvoker. The new WAs wait in PENDING_DISPATCH.
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.REQUESTED);

		// check outgoing work assignments
		if (fromCheOldWa != null) {
			_hibernateApi.refresh(fromCheOldWa);
			assertEquals("status of " + fromCheOldWa.describeWa(), WaStatusEnum.PENDING_REJECTION,
					fromCheOldWa.getWorkassignmentStatusEnum());
			assertEquals("error details of " + fromCheOldWa.describeWa(), "AGV swap at ASC",
					fromCheOldWa.getWorkassignmentErrorDetails());
		}
		if (toCheOldWa != null) {
			_hibernateApi.refresh(toCheOldWa);
			assertEquals("status of " + toCheOldWa.describeWa(), WaStatusEnum.PENDING_REJECTION,
					toCheOldWa.getWorkassignmentStatusEnum());
			assertEquals("error details of " + toCheOldWa.describeWa(), "AGV swap at ASC",
					toCheOldWa.getWorkassignmentErrorDetails());
		}

		// check incoming work assignments
		WorkAssignment fromCheNewWa = inActiveSwap.getCswFromCheNewWa();
		WorkAssignment toCheNewWa = inActiveSwap.getCswToCheNewWa();
		// A from-CHE new WA is expected only when both old WAs exist; parked and ASC-initiated
		// swaps lack one and expect null. A to-CHE new WA is expected in every case.
		if (fromCheOldWa != null && toCheOldWa != null) {
			assertNotNull("not null FromCheNewWa of the swap " + inActiveSwap, fromCheNewWa);
			assertEquals("status of " + fromCheNewWa, WaStatusEnum.PENDING_DISPATCH,
					fromCheNewWa.getWorkassignmentStatusEnum());
		} else {
			assertNull("null FromCheNewWa of the swap " + inActiveSwap, fromCheNewWa);
		}
		assertNotNull("not null ToCheNewWa of the swap " + inActiveSwap, toCheNewWa);
		assertEquals("status of " + toCheNewWa, WaStatusEnum.PENDING_DISPATCH,
				toCheNewWa.getWorkassignmentStatusEnum());

		// check swap trigger single
		if (_swapTriggerSingleWi != null) {
			// The trigger keeps the from-CHE's old WA, when there is one, but is now intended for
			// the to-CHE. The victim WIs below are intended for the from-CHE, so the two AGVs are
			// crossed.
			_hibernateApi.refresh(_swapTriggerSingleWi);
			if (fromCheOldWa != null) {
				assertEquals("WiItvWorkAssignment unchanged", fromCheOldWa,
						_swapTriggerSingleWi.getWiItvWorkAssignment());
			}
			assertEquals("pre-dispatched to a different ITV", inActiveSwap.getCswToChe(),
					_swapTriggerSingleWi.getWiIntendedChe());
		}

		// check swap victim single
		if (_swapVictimSingleWi != null) {
			_hibernateApi.refresh(_swapVictimSingleWi);
			assertEquals("WiItvWorkAssignment unchanged", toCheOldWa,
					_swapVictimSingleWi.getWiItvWorkAssignment());
			assertEquals("pre-dispatched to a different ITV", inActiveSwap.getCswFromChe(),
					_swapVictimSingleWi.getWiIntendedChe());
		}

		// check swap victim twins
		if (_swapVictimTwinWi1 != null) {
			_hibernateApi.refresh(_swapVictimTwinWi1);
			assertEquals("WiItvWorkAssignment unchanged", toCheOldWa,
					_swapVictimTwinWi1.getWiItvWorkAssignment());
			assertEquals("pre-dispatched to a different ITV", inActiveSwap.getCswFromChe(),
					_swapVictimTwinWi1.getWiIntendedChe());
		}
		if (_swapVictimTwinWi2 != null) {
			_hibernateApi.refresh(_swapVictimTwinWi2);
			assertEquals("WiItvWorkAssignment unchanged", toCheOldWa,
					_swapVictimTwinWi2.getWiItvWorkAssignment());
			assertEquals("pre-dispatched to a different ITV", inActiveSwap.getCswFromChe(),
					_swapVictimTwinWi2.getWiIntendedChe());
		}

		// check scheduled AHT work assignments
		if (scheduledAhtWa1 != null) {
			// Pre-dispatched WAs are expected REJECTED with the obsolete note. scheduledAhtWa2 is
			// checked whenever pre-dispatch ran, because that branch sets it in every case.
			_hibernateApi.refresh(scheduledAhtWa1);
			assertEquals("status of " + scheduledAhtWa1.describeWa(), WaStatusEnum.REJECTED,
					scheduledAhtWa1.getWorkassignmentStatusEnum());
			assertEquals("error details of " + scheduledAhtWa1.describeWa(), "Obsoleted by AGV swap at ASC",
					scheduledAhtWa1.getWorkassignmentErrorDetails());
		}
		if (inPredispatchToAhts) {
			_hibernateApi.refresh(scheduledAhtWa2);
			assertEquals("status of " + scheduledAhtWa2.describeWa(), WaStatusEnum.REJECTED,
					scheduledAhtWa2.getWorkassignmentStatusEnum());
			assertEquals("error details of " + scheduledAhtWa2.describeWa(), "Obsoleted by AGV swap at ASC",
					scheduledAhtWa2.getWorkassignmentErrorDetails());
		}

		endHibernate();
	}

	// Simulates ECS accepting the cancel of the from-CHE's old WA, which must already be
	// PENDING_REJECTION. The WA turns REJECTED, and each of its WIs stays unbypassed and intended
	// for the to-CHE.
	protected void ecsAcceptsCancelOfFromCheOldWa(CheSwap inActiveSwap) throws BizViolation {
		startHibernateAtYard1111();

		_hibernateApi.refresh(inActiveSwap);
		WorkAssignment oldWa = inActiveSwap.getCswFromCheOldWa();
		_hibernateApi.refresh(oldWa);
		assertEquals("cancel requested for " + oldWa.describeWa(), WaStatusEnum.PENDING_REJECTION,
				oldWa.getWorkassignmentStatusEnum());

		// do swap handoff cancel from ECS
		_agvTasks.processAhtCancelAccepted(oldWa, oldWa.getWorkassignmentErrorDetails(), new Date());

		assertEquals("cancel accepted for " + oldWa.describeWa(), WaStatusEnum.REJECTED,
				oldWa.getWorkassignmentStatusEnum());
		// The flag makes an empty WI list fail the test instead of passing without any check.
		boolean atLeastOneWiFound = false;
		for (WorkInstruction wi : ControlUtils.listWisForWa(oldWa)) {
			atLeastOneWiFound = true;
			assertFalse(wi.describeWi() + " is bypassed", wi.isBypassed());
			assertEquals("still pre-dispatched to the \"to AGV\"", inActiveSwap.getCswToChe(),
					wi.getWiIntendedChe());
		}
		assertTrue("at least one WI found on " + oldWa.describeWa(), atLeastOneWiFound);

		endHibernate();
	}

	// Mirror of the from-CHE helper for the to-CHE's old WA; here the WIs stay intended for the
	// from-CHE.
	protected void ecsAcceptsCancelOfToCheOldWa(CheSwap inActiveSwap) throws BizViolation {
		startHibernateAtYard1111();

		_hibernateApi.refresh(inActiveSwap);
		WorkAssignment oldWa = inActiveSwap.getCswToCheOldWa();
		_hibernateApi.refresh(oldWa);
		assertEquals("cancel requested for " + oldWa.describeWa(), WaStatusEnum.PENDING_REJECTION,
				oldWa.getWorkassignmentStatusEnum());

		// do swap handoff cancel from ECS
		_agvTasks.processAhtCancelAccepted(oldWa, oldWa.getWorkassignmentErrorDetails(), new Date());

		assertEquals("cancel accepted for " + oldWa.describeWa(), WaStatusEnum.REJECTED,
				oldWa.getWorkassignmentStatusEnum());
		boolean atLeastOneWiFound = false;
		for (WorkInstruction wi : ControlUtils.listWisForWa(oldWa)) {
			atLeastOneWiFound = true;
			assertFalse(wi.describeWi() + " is bypassed", wi.isBypassed());
			assertEquals("still pre-dispatched to the \"from AGV\"", inActiveSwap.getCswFromChe(),
					wi.getWiIntendedChe());
		}
		assertTrue("at least one WI found on " + oldWa.describeWa(), atLeastOneWiFound);

		endHibernate();
	}

	/**
	 * Run CheDispatcher on the ASC after the swap is ACCEPTED and expect it to complete
	 * with the ASC dispatched on the swap trigger's ASC move.
	 */
	protected void dispatchAscAfterAcceptedSwapSucceeds(CheSwap inActiveSwap) throws BizViolation {
		// The swap must be ACCEPTED before the ASC dispatch run, and afterwards COMPLETE with no
		// note.
		startHibernateAtYard1111();
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.ACCEPTED);
		endHibernate();

		runCheDispatcherAscDispatch(inActiveSwap);

		startHibernateAtYard1111();
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.COMPLETE);
		assertNull(inActiveSwap.getCswNote());

		// check dispatched WA is same as the WA on the related WI, which is on the actual ASC WA
		WorkAssignment relatedCheWa = inActiveSwap.getCswRelatedCheNewWa();
		// The related CHE's new WA must be the WA on the trigger's ASC WI, in UNKNOWN status and
		// with the swap's ASC as its CHE.
		assertNotNull("RelatedCheNewWa of " + inActiveSwap, relatedCheWa);
		WorkInstruction swapTriggerWi = inActiveSwap.getRelatedWi();
		WorkInstruction swapTriggerAscWi = swapTriggerWi.getPreviousWorkInstruction();
		assertNotNull(swapTriggerAscWi);
		WorkAssignment ascWa = swapTriggerAscWi.getWiCheWorkAssignment();
		assertEquals("ASC WA on ASC WI matches the related CHE WA of " + inActiveSwap, relatedCheWa, ascWa);
		assertEquals("ASC WA status", WaStatusEnum.UNKNOWN, ascWa.getWorkassignmentStatusEnum());
		assertEquals("the right ASC got dispatched", inActiveSwap.getCswRelatedChe(), ascWa.getWorkassignmentChe());
		endHibernate();

	}

	/**
	 * Cases where ASC is run after the swap lands at ACCEPTED status and the swap completes
	 * with a note, dispatching a different ASC move than the swap trigger's, if any.
	 *
	 * @param inActiveSwap
	 * @param inNoteFragment the expected start of the CswNote of the completed swap.
	 *                       With "Swap completed with ASC dispatch failure", no ASC dispatch is allowed.
	 *
	 * @throws BizViolation
	 */
	protected void dispatchAscAfterAcceptedSwapPicksDiffAscMove(CheSwap inActiveSwap,
																String inNoteFragment) throws BizViolation {

		// Checks the step from ACCEPTED to COMPLETE when the dispatch does not use the trigger's
		// ASC move. The note must start with the given fragment.
		startHibernateAtYard1111();
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.ACCEPTED);
		endHibernate();

		runCheDispatcherAscDispatch(inActiveSwap);

		startHibernateAtYard1111();
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.COMPLETE);
		assertTrue("note on " + inActiveSwap + " (\"" + inActiveSwap.getCswNote() + "\") expected to start with \"" + inNoteFragment + "\"",
				inActiveSwap.getCswNote().startsWith(inNoteFragment));

		// check dispatched WA differs from the swap trigger WI
		WorkInstruction swapTriggerWi = inActiveSwap.getRelatedWi();
		WorkInstruction swapTriggerAscWi = swapTriggerWi.getPreviousWorkInstruction();
		assertNotNull(swapTriggerAscWi);
		boolean atLeastOneWiFound = false;
		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(
				inActiveSwap.getCswRelatedChe());
		// Only the exact fragment Swap completed with ASC dispatch failure allows the ASC to end
		// with no WA. A longer fragment, as in the reefer test, still requires a dispatched WA.
		if (dispatchedWa == null && "Swap completed with ASC dispatch failure".equals(inNoteFragment)) {
			LOGGER.info("no WA dispatched to inActiveSwap.getCswRelatedChe(), which is allowed" +
					" when swap completed with \"Swap completed with ASC dispatch failure\"");
			// pass
		} else {
			assertNotNull("ASC dispatched", dispatchedWa);
			// Each WI on the dispatched WA is compared by reference with the trigger's ASC WI and
			// must differ from it.
			for (WorkInstruction dispatchedWi : ControlUtils.listWisForWa(dispatchedWa)) {
				atLeastOneWiFound = true;
				assertNotSame("dispatched " + dispatchedWi.describeWi() + " differs from the swap trigger " +
						swapTriggerAscWi.describeWi(), swapTriggerAscWi, dispatchedWi);
			}
			assertTrue("at least one WI found on " + dispatchedWa.describeWa(), atLeastOneWiFound);
		}

		endHibernate();
	}

	// Full single-to-single swap: initiate, request, accept the two cancels one at a time,
	// pre-dispatch, dispatch the AGVs, check the swapped TPs, then dispatch the ASC.
	public void testSuccessfulSingleToSingleSwap() throws BizViolation {
		// topside swap request received, put in DB
		CheSwap activeSwap = initiateSingleToSingleSwap();

		// handoff single to single swap request to LHM (ECS)
		requestSwapFromEcs(activeSwap);

		// ECS accepts cancel from CHE
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);

		// CHE dispatch ideally should pick up swap handoff cancel from the ITV after ECS accepted the cancel request
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		// verify status while waiting for ECS to accept cancel on the "to" ITV
		startHibernateAtYard1111();
		// Only the from-CHE's cancel has been accepted at this point, so the swap stays REQUESTED.
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.REQUESTED);
		endHibernate();

		// ECS accepts cancel from CHE
		ecsAcceptsCancelOfToCheOldWa(activeSwap);

		// CHE dispatch ideally should pick up swap handoff cancel from the ITV after ECS accepted the cancel request
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswFromChe());
		// Both CHEs are pre-dispatched after the second acceptance. The swap then turns ACCEPTED
		// with both new WAs in PENDING_DISPATCH.
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswToChe());

		// swap is ACCEPTED, expecting both swap CHE new WAs in pending dispatch
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswFromCheNewWa().getWorkassignmentStatusEnum());
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());

		// swap is on old WAs or new WAs
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswFromCheOldWa());
		// Only the new WAs are tied to the active swap; the old ones are not.
		assertActiveSwapFromOrToNewWa(activeSwap, activeSwap.getCswFromCheNewWa());
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheOldWa());
		assertActiveSwapFromOrToNewWa(activeSwap, activeSwap.getCswToCheNewWa());
		endHibernate();

		// run ASC dispatch before the swap AGVs are dispatched
		runCheDispatcherAscDispatch(activeSwap);

		// ASC should not be dispatched at this point
		startHibernateAtYard1111();
		// The ASC dispatch run before the AGVs are dispatched is expected to leave the swap
		// ACCEPTED and the ASC without a WA.
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		// check actual dispatch of ASC.
		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(
				activeSwap.getCswRelatedChe());
		assertNull("ASC expected to not be dispatched", dispatchedWa);
		endHibernate();

		// before a successful AGV swap dispatch, expect both swap ITVs get new WAs
		runCheDispatcherAgvDispatch(activeSwap);

		// the swap AGVs should be dispatched at this point
		startHibernateAtYard1111();
		// After the AGV dispatch both new WAs are UNKNOWN, and each role WI sits on the other
		// AGV's new WA.
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswFromCheNewWa().getWorkassignmentStatusEnum());
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());

		// verify that swap ITVs are dispatched and ready to go over to ASC run
		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheNewWa(),
				_swapTriggerSingleWi.getWiItvWorkAssignment());
		_hibernateApi.refresh(_swapVictimSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswFromCheNewWa(),
				_swapVictimSingleWi.getWiItvWorkAssignment());

		// Check that CHE1 got the swap.
		LocPosition tp1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010411.1", null,
				EquipBasicLengthEnum.BASIC20, true);
		// tp1 and tp2 are the original TPs of the trigger and the victim. After the swap the
		// trigger's ASC WI goes to 010413.1 and the victim's to 010411.1.
		LocPosition tp2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010413.1", null,
				EquipBasicLengthEnum.BASIC20, true);

		WorkInstruction triggerSinglePrevWi = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapTriggerSingleWi.describeWi(),
				triggerSinglePrevWi);
		assertTrue("The wi position was not swapped for " + triggerSinglePrevWi.describeWi() + " to " + tp2,
				triggerSinglePrevWi.getWiToPosition().isSamePosition(tp2));

		// Check that CHE2 got the swap.
		WorkInstruction victimSinglePrevWi = _swapVictimSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapVictimSingleWi.describeWi(),
				victimSinglePrevWi);
		assertTrue("The wi position was not swapped for " + victimSinglePrevWi.describeWi() + " to " + tp1,
				victimSinglePrevWi.getWiToPosition().isSamePosition(tp1));
		endHibernate();

		// successfully dispatch ASC after swap handoff is identified and dispatchable.
		// status changed to COMPLETE.
		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);

		// After completion none of the four WAs is tied to an active swap.
		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswFromCheOldWa());
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswFromCheNewWa());
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheOldWa());
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheNewWa());
		endHibernate();

	}

	/**
	 * Inner class so it can read the enclosing test's timeout field; a new instance is passed to
	 * each dispatcher run.
	 * Dispatch config used by the strategy below. It takes the swap timeout from
	 * _swapTimeoutSeconds and returns true for swaps on ASC-initiated moves and on twin moves, so
	 * those paths are allowed.
	 * This is an inner class, not a static one, so each call reads the test's current
	 * _swapTimeoutSeconds. A value set through setSwapTimeoutSeconds before the dispatcher runs
	 * takes effect.
	 */
	protected class CheDispatchConfigProviderOverride extends TestCheDispatchConfigurationProvider {

		// Provide a configurable timeout, so we can test forced timeouts of swaps.
		@Override
		public int getAgvLoadSwapAtAscTimeoutSeconds(){
			return _swapTimeoutSeconds;
		}

		@Override
		public boolean isAgvLoadSwapForAscInitiatedMoveAllowed() { return true; }

		@Override
		public boolean isAgvLoadSwapAtAscWithTwinAllowed() { return true; }
	}
	// Twin trigger roles. Like the other role fields they are instance fields, and only the
	// twin-trigger setups and tests set them.
	protected WorkInstruction _swapTriggerTwinWi1;
	protected WorkInstruction _swapTriggerTwinWi2;

	// Initiate a successful swap, cancel both old AGV moves, and then ensure that the ASC scheduler keeps the
	// trigger move ahead of the victim's move in the move sequence.
	public void testAscMoveAfterOldAgvMovesAreCanceled() throws Exception {
		// Accepts both cancels before any pre-dispatch run, then pre-dispatches once for both
		// CHEs.
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		//The swap is accepted and both new AGV work assignments are pending dispatch
		sessionForYard1111().invokeRunnable(() -> {
			assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
			assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswFromCheNewWa().getWorkassignmentStatusEnum());
			assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		}).throwIfError();

		long blockGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			//Find the ASC move that was added for our WA
			//Set one of the ASC jobsteps to have an earlier start time than the other, find our move and verify it is still not initiated [PROVES SETUP]
			AscMove moveBefore = AscTestUtils.getAscMoveManager().findMoveByWorkAssignment(activeSwap.getCswRelatedCheNewWa().getWorkassignmentGkey());
			assertFalse("expecting ASC move to be non-initiated", moveBefore.isInitiated());

			// The to-CHE's ATROWTOCOLLECTCNTR job step gets a start time of now and the from-CHE's
			// one now + 300000 ms (5 minutes). Since the to-CHE carries the trigger after the
			// swap, the trigger side gets the earlier start.
			List<JobStepProjection> jspsForToWa = JobStepProjection.findJobStepProjection(activeSwap.getCswToCheNewWa().getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
			jspsForToWa.get(0).updateStartTime(new Date());
			List<JobStepProjection> jspsForFromWa = JobStepProjection.findJobStepProjection(activeSwap.getCswFromCheNewWa().getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
			jspsForFromWa.get(0).updateStartTime(new Date(new Date().getTime() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES)));
			// Returns the gkey of block 01ASC out of the session. The cast above unboxes it for
			// the scheduler call.
			return StackBlock.findStackBlock("01ASC").getPrimaryKey();
		}).getResult();

		//Run the ASC scheduler on the block
		AscSchedulerTestResults results = ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), blockGkey);

		//Compare the sequence of the trigger and victim moves to verify the trigger move is still first
		sessionForYard1111().invokeRunnable(() -> {
			_hibernateApi.refresh(_swapTriggerSingleWi);
			_hibernateApi.refresh(_swapVictimSingleWi);
			// Moves are matched to WIs by unit id, and findFirst().get() throws if no move carries
			// that unit. The trigger's move must have the lower assigned sequence.
			Collection<IAscMove> moves =  results.getResultsModel().getMoves().getCollection();
			WorkInstruction.hydrate(_swapTriggerSingleWi.getWiGkey());
			IAscMove move1 = moves.stream().filter(m -> m.getUnit().getUnitId().equals(_swapTriggerSingleWi.getWiUfv().getUfvUnit().getUnitId())).findFirst().get();
			WorkInstruction.hydrate(_swapVictimSingleWi.getWiGkey());
			IAscMove move2 = moves.stream().filter(m -> m.getUnit().getUnitId().equals(_swapVictimSingleWi.getWiUfv().getUfvUnit().getUnitId())).findFirst().get();
			assertFalse("expecting ASC move to still be non-initiated", move1.isAscInitiatedMove());
			assertFalse("expecting ASC move to still be non-initiated", move2.isAscInitiatedMove());
			assertTrue("incorrect move sequence", move1.getAssignedSequence() < move2.getAssignedSequence());
		}).throwIfError();

	}

	// Verify that if a successful swap is accepted by the ECS, the AGVs can be dispatched before the ASC,
	// and that a further dispatcher run does not change the swapped ASC positions
	public void testSuccessfulSingleToTwinSwap() throws BizViolation {
		// Send out the request and auto-respond with "success" cancels for the ITVs
		CheSwap activeSwap = initiateSingleToTwinSwap();
		// Single trigger against victim twins. After the swap the trigger's ASC WI goes from
		// 010411.1 to 010415.1, and the twins' go from 010415.1 and 010435.1 to 010411.1 and
		// 010431.1.
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		//Initiated Swap should wait for an additional cancel on the TO AGV
		startHibernateAtYard1111();
		// Only the from-CHE's cancel has been accepted so far, so the swap stays REQUESTED.
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.REQUESTED);
		endHibernate();

		//Respond ok on the TO cancel
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswFromCheNewWa().getWorkassignmentStatusEnum());
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		endHibernate();

		//Dispatch an ITV and Rerun the Dispatcher.  The ASC should be waiting
		runCheDispatcherAgvDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswFromCheNewWa().getWorkassignmentStatusEnum());
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheNewWa(), _swapTriggerSingleWi.getWiItvWorkAssignment());
		_hibernateApi.refresh(_swapVictimTwinWi1);
		assertEquals("dispatched to a different ITV", activeSwap.getCswFromCheNewWa(), _swapVictimTwinWi1.getWiItvWorkAssignment());
		_hibernateApi.refresh(_swapVictimTwinWi2);
		assertEquals("dispatched to a different ITV", activeSwap.getCswFromCheNewWa(), _swapVictimTwinWi2.getWiItvWorkAssignment());

		//Get the ASC moves and verify the position that each ASC move took.  This should match the ITV's WI positions
		WorkInstruction ascWi1 = _swapTriggerSingleWi.getPreviousWorkInstruction();
		WorkInstruction ascWi21 = _swapVictimTwinWi1.getPreviousWorkInstruction();
		WorkInstruction ascWi22 = _swapVictimTwinWi2.getPreviousWorkInstruction();
		endHibernate();
		assertWiPositionSlot(ascWi1, "010415.1");
		assertWiPositionSlot(ascWi21, "010411.1");
		assertWiPositionSlot(ascWi22, "010431.1");

		//Now try to run the dispatcher with the opportunity to dispatch the AGVs.  They are already dispatched so this call should do nothing
		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		// The ASC is put in BADJOBSTEP while the whole strategy runs and set back to IDLE
		// afterwards. The positions are checked again to show that the extra run changed none of
		// them.
		assertEquals(CheJobStepStateEnum.IDLE, activeSwap.getCswRelatedChe().getCheJobStepStateEnum());
		//Run the dispatcher while the related CHE is in a bad job step, then restore it
		activeSwap.getCswRelatedChe().setCheJobStepStateEnum(CheJobStepStateEnum.BADJOBSTEP);
		getCheDispatchSolveStrategy(new CheDispatchConfigProviderOverride()).executeStrategy();
		activeSwap.getCswRelatedChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

		endHibernate();
		assertWiPositionSlot(ascWi1, "010415.1");
		assertWiPositionSlot(ascWi21, "010411.1");
		assertWiPositionSlot(ascWi22, "010431.1");
		//Dispatch the ASC now that the AGVs are dispatched
		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);
	}

	// Parked victim, so the from-CHE's cancel is the only one needed. A pre-dispatch run before it
	// leaves the swap REQUESTED. After it the swap is ACCEPTED with only a to-CHE new WA, and the
	// trigger's ASC WI ends at the parked slot 010413.1.
	public void testSuccessfulSingleToParkedAgvSwap() throws BizViolation {
		// Send out the request and auto-respond with "success" cancels for the ITVs
		CheSwap activeSwap = initiateSingleToParkedAgvSwap();
		requestSwapFromEcs(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		//No Active TO CHE so swap is waiting on FROM CHE
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.REQUESTED);
		endHibernate();

		//Respond ok on the FROM cancel
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertNull(activeSwap.getCswFromCheNewWa()); // not required when no active from AGV
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		endHibernate();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);

		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNull("ASC expected to not be dispatched", dispatchedWa);
		endHibernate();

		//Dispatch an ITV and Rerun the Dispatcher.  The ASC should dispatch
		runCheDispatcherAgvDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheNewWa(), _swapTriggerSingleWi.getWiItvWorkAssignment());
		LocPosition tp2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010413.1",null, EquipBasicLengthEnum.BASIC20, true);

		//Get the ASC moves and verify the position that each ASC move took.
		WorkInstruction triggerSinglePrevWi = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapTriggerSingleWi.describeWi(), triggerSinglePrevWi);
		assertTrue("The wi position was not swapped for " + _swapTriggerSingleWi.describeWi() + " + " + triggerSinglePrevWi.describeWi(),
			triggerSinglePrevWi.getWiToPosition()
				.isSamePosition(tp2));
		endHibernate();
		//Dispatch the ASC now that the AGV is dispatched
		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);
	}

	// Twin trigger with a parked victim. The order is the same as in the single case, and both
	// twin ASC WIs end at the parked slot 010413.1.
	public void testSuccessfulTwinToParkedAgvSwap() throws BizViolation {
		// Send out the request and auto-respond with "success" cancels for the ITVs
		CheSwap activeSwap = initiateTwinToParkedAgvSwap();
		requestSwapFromEcs(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		//No Active TO CHE so swap is waiting on FROM CHE
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.REQUESTED);
		endHibernate();

		//Respond ok on the FROM cancel
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		startHibernateAtYard1111();
		// try/finally ends the bracket even when an assertion fails, so the next bracket can still
		// open.
		try {
			assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
			assertNull(activeSwap.getCswFromCheNewWa()); // not required when no active from AGV
			assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);

		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNull("ASC expected to not be dispatched", dispatchedWa);
		endHibernate();

		//Dispatch the ITV and Rerun the Dispatcher.  The ASC should dispatch
		runCheDispatcherAgvDispatch(activeSwap);

		WorkInstruction ascWi1;
		WorkInstruction ascWi2;
		startHibernateAtYard1111();
		try {
			// Must reread CSW, since old tx may not have known about new status.
			CheSwap swap = CheSwap.hydrate(activeSwap.getPrimaryKey());

			assertCheSwapStatus(swap, CheSwapStatusEnum.ACCEPTED);
			assertEquals(WaStatusEnum.UNKNOWN, swap.getCswToCheNewWa().getWorkassignmentStatusEnum());
			WorkInstruction twinWi1 = WorkInstruction.hydrate(_swapTriggerTwinWi1.getWiGkey());
			WorkInstruction twinWi2 = WorkInstruction.hydrate(_swapTriggerTwinWi2.getWiGkey());
			assertEquals("dispatched to a different ITV", swap.getCswToCheNewWa(), twinWi1.getWiItvWorkAssignment());

			//Get the ASC moves and verify the position that each ASC move took.  This should match the ITV's WI positions
			ascWi1 = twinWi1.getPreviousWorkInstruction();
			ascWi2 = twinWi2.getPreviousWorkInstruction();
		} finally {
			endHibernate();
		}
		assertWiPositionSlot(ascWi1, "010413.1");
		assertWiPositionSlot(ascWi2, "010413.1");
		//Dispatch the ASC now that the AGV is dispatched
		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);

	}

	// ASC-initiated trigger that had no earlier ITV WA.
	public void testSuccessfulAscInitTzDeckedSwapToSingleNoPrevItvWa() throws BizViolation {
		// Without a previous ITV work assignment
		implSuccessfulAscInitTzDeckedSwapToSingleWithPrevItvWa(null);
	}

	// Same flow after a REJECTED earlier ITV WA on the trigger.
	public void testSuccessfulAscInitTzDeckedSwapToSingleWithPrevItvWa() throws BizViolation {
		// With a rejected previous ITV work assignment
		implSuccessfulAscInitTzDeckedSwapToSingleWithPrevItvWa(WaStatusEnum.REJECTED);
	}

	// Only the to-CHE has an old WA, so only its cancel is accepted. The swap is REQUESTED after
	// the first pre-dispatch run and ACCEPTED after the second, with no from-CHE new WA.
	private void implSuccessfulAscInitTzDeckedSwapToSingleWithPrevItvWa(WaStatusEnum inPrevItvWaStatus)
		throws BizViolation  {

		// set up a successful swap for an ASC initiated, TZ decked move
		CheSwap activeSwap = initiateAscInitTzDeckedSingleToSingleSwap(inPrevItvWaStatus);
		requestSwapFromEcs(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		//Swap is waiting on the TO CHE cancel
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.REQUESTED);
		endHibernate();

		//Respond ok on the TO cancel
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswToChe());

		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertNull(activeSwap.getCswFromCheNewWa()); // not set when from DN ASC

		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());

		//Only the TO CHE's new work assignment belongs to the active swap
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheOldWa());
		assertActiveSwapFromOrToNewWa(activeSwap, activeSwap.getCswToCheNewWa());

		endHibernate();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);

		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNull("ASC expected to not be dispatched", dispatchedWa);
		endHibernate();

		//Dispatch an ITV and Rerun the Dispatcher.  The ASC should dispatch
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);

		// Still no FROM new work assignment, however the TO AGV is dispatched
		assertNull(activeSwap.getCswFromCheNewWa());
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheNewWa(), _swapTriggerSingleWi.getWiItvWorkAssignment());
		// The victim WI stays on the to-CHE's old WA while the trigger moves to the to-CHE's new
		// WA. The two ASC WIs still trade TPs 010411.1 and 010413.1.
		_hibernateApi.refresh(_swapVictimSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheOldWa(), _swapVictimSingleWi.getWiItvWorkAssignment());

		LocPosition tp1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010411.1", null, EquipBasicLengthEnum.BASIC20, true);
		LocPosition tp2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010413.1", null, EquipBasicLengthEnum.BASIC20, true);

		WorkInstruction triggerSinglePrevWi = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapTriggerSingleWi.describeWi(), triggerSinglePrevWi);
		assertTrue("The wi position was not swapped for " + triggerSinglePrevWi.describeWi() + " to " + tp2,
			triggerSinglePrevWi.getWiToPosition().isSamePosition(tp2));

		WorkInstruction victimSinglePrevWi = _swapVictimSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapVictimSingleWi.describeWi(), victimSinglePrevWi);
		assertTrue("The wi position was not swapped for " + victimSinglePrevWi.describeWi() + " to " + tp1,
			victimSinglePrevWi.getWiToPosition().isSamePosition(tp1));
		endHibernate();

		//Dispatch the ASC now that the AGV is dispatched
		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);

		startHibernateAtYard1111();
		// After the ASC dispatch neither TO CHE work assignment belongs to an active swap
		_hibernateApi.refresh(activeSwap);
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheOldWa());
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheNewWa());

		endHibernate();
	}

	// Deleting the trigger WI before the request is expected to abort the swap with no new WAs.
	public void testAscInitSwapAbortAtRequestDueToRemovedRelatedWi() throws BizViolation  {

		CheSwap activeSwap = initiateAscInitTzDeckedSingleToSingleSwap(WaStatusEnum.REJECTED);

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapTriggerSingleWi);
		_hibernateApi.delete(_swapTriggerSingleWi);
		endHibernate();

		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

	// Dispatching AGV1 to the trigger WI of an ASC-initiated swap before the request is expected
	// to abort the swap.
	public void testAscInitSwapAbortAtRequestDueToAgvDispatch() throws BizViolation  {
		CheSwap activeSwap = initiateAscInitTzDeckedSingleToSingleSwap(WaStatusEnum.REJECTED);

		// Dispatch the existing AHT to the trigger WI
		dispatchAht(_aht01, _swapTriggerSingleWi);

		// With the trigger WI already dispatched, the AGV cancel request is expected to fail
		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}
	// Feeds ASC events for a WA: lifted, at TZ laden, landed and order completed.
	protected final AscTasks _ascTasks = new AscTasks();

	/**
	 * Swap setup: ASC-initiated TZ-decked single => parked AGV swap.
	 * Expecting the AGV to be dispatched with the trigger wi before the ASC is dispatched.
	 */
	public void testSuccessfulAscInitTzDeckedToParkedAgvSwap() throws BizViolation { 
		// No old WAs exist, so the request runs without pre-dispatch, and one accepted-cancel run
		// on the to-CHE turns the swap ACCEPTED.
		CheSwap activeSwap = initiateAscInitTzDeckedSingleToParkedAgvSwap();
	    requestSwapFromEcs(activeSwap, false);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswToChe());

		// after the accepted cancel the to-che has a new wa pending dispatch, the from-che has none
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertNull(activeSwap.getCswFromCheNewWa());
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		endHibernate();

		runCheDispatcherAscDispatch(activeSwap);

		// ASC is not dispatched while the AGV is not yet dispatched
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNull("ASC expected to not be dispatched", dispatchedWa);
		endHibernate();

		runCheDispatcherAgvDispatch(activeSwap);

		// the to-che's new wa is dispatched
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertNull(activeSwap.getCswFromCheNewWa());
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());

		// the trigger wi now belongs to the to-che's new wa
		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheNewWa(), _swapTriggerSingleWi.getWiItvWorkAssignment());

		// the ASC wi before the trigger wi now goes to the swapped TP
		LocPosition tp2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010413.1", null, EquipBasicLengthEnum.BASIC20, true);

		WorkInstruction triggerSinglePrevWi = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapTriggerSingleWi.describeWi(), triggerSinglePrevWi);
		assertTrue("The wi position was not swapped for " + triggerSinglePrevWi.describeWi() + " to " + tp2, triggerSinglePrevWi.getWiToPosition().isSamePosition(tp2));
		endHibernate();

		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);
	}

	/**
	 * Swap setup: TP ITV Single => TP ITV Single swap request is ignored by the ECS;
	 * Expecting the swap to be aborted on timeout, the ASC to be dispatched and the container to be loaded onto the from-che.
	 */
	public void testSingleToSingleSwapRequestIgnoredByEcs() throws BizViolation {
		// The request goes out but no cancel is accepted. AGV1 arrives with its old WA, and a
		// timeout of -1 s makes the swap count as timed out.
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);

		// 1. dispatch asc even though swap request was not accepted
		WorkAssignment ahtWa1 = activeSwap.getCswFromCheOldWa();
		arriveAhtAtAscToLoad(ahtWa1, _swapTriggerSingleWi);
		setSwapTimeoutSeconds(-1);

		// The expected abort note is built before the dispatch run and compared exactly.
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();
		runCheDispatcherAscDispatch(activeSwap);

		startHibernateAtYard1111();

		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);

		// After the abort the ASC is dispatched on the trigger's own ASC WI, which is then driven
		// through lift, laden at TZ, landing and order completion.
		WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(_asc01);
		assertNotNull("ASC dispatched", ascWa);

		_hibernateApi.refresh(_swapTriggerSingleWi);
		// Ensure the unit picked up is the one the test scenario expected 
		WorkInstruction ascWi = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertEquals(ascWa, ascWi.getWiCheWorkAssignment());

		// Drive wi to completion
		_ascTasks.processAscContainerLifted(ascWa, null, null, new Date());
		assertTrue(ascWi.isBeingCarried());

		_ascTasks.processAscAtTzLaden(ascWa, new Date());
		_ascTasks.processAscContainerLanded(ascWa, null, new Date());
		_ascTasks.processAscOrderCompleted(ascWa, new Date());

		assertTrue(ascWi.isCarryOrPutComplete());

		endHibernate();

		startHibernateAtYard1111();

		// 2. from-che unit is loaded
		_hibernateApi.refresh(ahtWa1)	;
		_agvTasks.processAhtLoadedAtAsc(ahtWa1, new Date());

		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertTrue(_swapTriggerSingleWi.isBeingCarried()); 
		
		endHibernate();
	}

	/**
	 * If the from-che's wa was marked pending-rejection, the swap should be aborted
	 */
	public void testSwapAbortAtRequestDueToFromCheOldWaStatus() throws BizViolation {
		// An old WA that is already PENDING_REJECTION before the request is expected to abort the
		// swap. The next test does the same on the to-CHE's side.
		CheSwap activeSwap = initiateSingleToSingleSwap();

		startHibernateAtYard1111();
		WorkAssignment ahtWa1 = activeSwap.getCswFromCheOldWa();
		_hibernateApi.refresh(ahtWa1);
		ahtWa1.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
		endHibernate();

		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

	/**
	 * If the to-che's wa was marked pending-rejection, the swap should be aborted
	 */
	public void testSwapAbortAtRequestDueToToCheOldWaStatus() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();

		startHibernateAtYard1111();
		WorkAssignment ahtWa2 = activeSwap.getCswToCheOldWa();
		_hibernateApi.refresh(ahtWa2);
		ahtWa2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
		endHibernate();

		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

	/**
	 * If the from-che's old wa has no WIs assigned, the swap should be aborted.
	 */
	public void testSwapAbortAtRequestDueToNoWisOnFromCheOldWa() throws BizViolation {
		// Taking the trigger off its ITV WA leaves the from-CHE's old WA with no WIs, which is
		// expected to abort the swap at request time. The next test does the same with the victim.
		CheSwap activeSwap = initiateSingleToSingleSwap();

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapTriggerSingleWi);
		_swapTriggerSingleWi.updateWiItvWorkAssignment(null);
		endHibernate();

		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

	public void testSwapAbortAtRequestDueToNoWisOnToCheOldWa() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapVictimSingleWi);
		_swapVictimSingleWi.updateWiItvWorkAssignment(null);
		endHibernate();

		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

	/**
	 * Test that the swap is aborted when the From TP of the dispatched WI is now blocked. 
	 */
	public void testSwapAbortedOnAgvDispatchIfTpTempBlocked() throws BizViolation {
		// After both cancels and the pre-dispatch, the trigger's from TP is temp-blocked. The AGV
		// dispatch is expected to fail with a DVFAIL note ending in is blocked., to leave the
		// to-CHE's new WA in PENDING_DISPATCH and to abort the swap.
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);

		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		startHibernateAtYard1111();
		LocPosition blockedTp = _swapTriggerSingleWi.getWiFromPosition();
		StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), blockedTp.getPosBin(), "Temp-blocked by test");
		endHibernate();

		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();

		_hibernateApi.refresh(activeSwap);
		WorkAssignment toCheNewWa = activeSwap.getCswToCheNewWa();
		assertEquals(WaStatusEnum.PENDING_DISPATCH, toCheNewWa.getWorkassignmentStatusEnum());

		assertTrue("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails().startsWith("DVFAIL"));
		assertTrue("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails().endsWith("is blocked."));

		// the trigger wi still picks from the blocked TP
		assertTrue(blockedTp.isSamePosition(WorkInstruction.hydrate(_swapTriggerSingleWi.getPrimaryKey()).getWiFromPosition()));

		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED);
		endHibernate();

		// A plain dispatcher run afterwards dispatches that WA (UNKNOWN) and moves the trigger's
		// from position off the blocked TP.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111(), new CheDispatchConfigProviderOverride());
		// a plain dispatch then dispatches the to-che's new wa away from the blocked TP
		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		toCheNewWa = activeSwap.getCswToCheNewWa();
		assertEquals(WaStatusEnum.UNKNOWN, toCheNewWa.getWorkassignmentStatusEnum());
		assertFalse(blockedTp.isSamePosition(WorkInstruction.hydrate(_swapTriggerSingleWi.getPrimaryKey()).getWiFromPosition()));
		endHibernate();
	}

	/**
	 * Test that the swap is aborted when the To CHE of the dispatched WI has a low battery state
	 */
	public void testSwapAbortedOnAgvDispatchIfBatteryStateRed() throws BizViolation {
		// A RED battery on the to-CHE is expected to fail the AGV dispatch with a DVFAIL:Battery
		// Level Critical note and to abort the swap.
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);

		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		activeSwap.getCswToChe().setCheEnergyStateEnum(BatteryStateEnum.RED);
		endHibernate();

		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		WorkAssignment toCheNewWa = activeSwap.getCswToCheNewWa();
		assertTrue("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails().startsWith("DVFAIL:Battery Level Critical"));

		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED);
		endHibernate();
	}

	/**
	 * Test that the swap is aborted when the To CHE of the dispatched WI is holding a load
	 */
	public void testSwapAbortedOnAgvDispatchIfLaden() throws BizViolation {
		// Recording _wi8 as carried by the to-CHE makes it laden. The dispatch is expected to
		// abort the swap without setting any error details on the new WA.
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);

		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		_wi8 = WorkInstruction.hydrate(_wi8.getPrimaryKey());
		_wi8.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		getControlManager().updateHistoryChesForCarryOnly(_wi8, activeSwap.getCswToChe());
		_hibernateApi.flush();
		endHibernate();

		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();

		_hibernateApi.refresh(activeSwap);
		WorkAssignment toCheNewWa = activeSwap.getCswToCheNewWa();
		assertEquals(WaStatusEnum.PENDING_DISPATCH, toCheNewWa.getWorkassignmentStatusEnum());
		assertNull("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails());
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED);

		endHibernate();
	}

	/**
	 * If the trigger single wi is deleted before the accepted cancel is processed, the swap should be aborted
	 */
	public void testAscInitSwapAbortedOnCancelAcceptanceIfRelatedWiRemoved() throws BizViolation {
		// The trigger WI is deleted after the to-CHE's cancel is accepted but before the
		// pre-dispatch run that would accept the swap.
		CheSwap activeSwap = initiateAscInitTzDeckedSingleToSingleSwap(WaStatusEnum.REJECTED);
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapTriggerSingleWi);
		_hibernateApi.delete(_swapTriggerSingleWi);
		endHibernate();

		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswToChe());

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		WorkAssignment toCheNewWa = activeSwap.getCswToCheNewWa();
		assertEquals(WaStatusEnum.PENDING_DISPATCH, toCheNewWa.getWorkassignmentStatusEnum());

		// not supposed to be any error details, only that the swap got aborted 
		assertNull("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails());

		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED);
		endHibernate();
	}

	/**
	 * If the trigger single wi is deleted after the accepted cancel is processed, the swap should be aborted
	 * when the ASC and AGV are dispatched.
	 */
	public void testAscInitSwapAbortedOnAgvDispatchIfRelatedWiRemoved() throws BizViolation {
		// Here the deletion comes after the pre-dispatch run. Both the ASC and the AGV dispatch
		// runs are expected to cope and to abort the swap.
		CheSwap activeSwap = initiateAscInitTzDeckedSingleToSingleSwap(WaStatusEnum.REJECTED);
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswToChe());

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapTriggerSingleWi);
		_hibernateApi.delete(_swapTriggerSingleWi);
		endHibernate();

		// test that the handler can handle the lack of wi upon ASC dispatch correctly
		runCheDispatcherAscDispatch(activeSwap);
		// test that the handler can handle the lack of wi upon AGV dispatch correctly
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		WorkAssignment toCheNewWa = activeSwap.getCswToCheNewWa();
		assertEquals(WaStatusEnum.PENDING_DISPATCH, toCheNewWa.getWorkassignmentStatusEnum());

		// not supposed to be any error details, only that the swap got aborted 
		assertNull("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails());

		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED);

		endHibernate();
	}

	/**
	 * If the Asc wi of the swap is bypassed between swap acceptance and Asc dispatch, 
	 * swap will be completed and Asc will be dispatched to a different Asc move.
	 */
	public void testSwappedAscMoveBypassedBeforeAscDispatch() throws BizViolation {
		// The trigger's ASC WI is bypassed after the AGVs are dispatched. AGV1's new WA departs,
		// and the ASC run is expected to complete the swap with the dispatch-failure note.
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		
		WorkInstruction relatedWi = activeSwap.getRelatedWi();
		WorkInstruction ascWi = relatedWi.getPreviousWorkInstruction();
		assertFalse(ascWi.describeWi() + " is bypassed", ascWi.isBypassed());
		ascWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		endHibernate();

		departAhtToAscToLoad(activeSwap.getCswFromCheNewWa());
		dispatchAscAfterAcceptedSwapPicksDiffAscMove(activeSwap, "Swap completed with ASC dispatch failure");
	}

	/**
	 * If the unit of the swap's wi becomes a plugged-in reefer between swap acceptance and Asc dispatch, 
	 * swap will be completed and Asc will be dispatched to a different Asc move.
	 */
	public void testSwappedAscMovePluggedInReeferBeforeAscDispatch() throws BizViolation {
		// The trigger's unit is made to require power and to be plugged in, so the expected note
		// carries the reefer validation code.
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		
		Unit unit = activeSwap.getRelatedWi().getWiUfv().getUfvUnit();
		unit.updateRequiresPower(true);
		unit.updateOnPowerStatus(true, false, false);
		
		endHibernate();

		departAhtToAscToLoad(activeSwap.getCswFromCheNewWa());
		dispatchAscAfterAcceptedSwapPicksDiffAscMove(activeSwap, "Swap completed with ASC dispatch failure: DISPATCH_VALIDATE_REEFER_STILL_PLUGGED");
	}

	/**
	 * If Asc dispatch selects a different, earlier Asc move, the swap is still completed.
	 */
	public void testSwappedAscMoveAscDispatchedToEarlierMove() throws BizViolation {
		// _wi10 is un-bypassed, so its INTRASTACK move at sequence 1 is ahead of the trigger's at
		// 2, and the swap is expected to complete with a different move dispatched.
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(_wi10);
		_wi10.updateWiSuspendState(WiSuspendStateEnum.NONE);
		endHibernate();

		// All assertions in here.
		dispatchAscAfterAcceptedSwapPicksDiffAscMove(activeSwap, "Swap completed with a different ASC move dispatched");
	}

	/**
	 * Swapped no Asc moves found to dispatch
	 */
	public void testSwappedNoAscMovesFoundToDispatch() throws BizViolation {
		// The trigger's and the victim's ASC WIs are bypassed while _wi10 stays bypassed, and the
		// dispatch-failure note is expected.
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapTriggerSingleWi);
		_swapTriggerSingleWi.getPreviousWorkInstruction().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		_hibernateApi.refresh(_swapVictimSingleWi);
		_swapVictimSingleWi.getPreviousWorkInstruction().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		endHibernate();

		dispatchAscAfterAcceptedSwapPicksDiffAscMove(activeSwap, "Swap completed with ASC dispatch failure");
	}

	/**
	 * A swap that times out before it is requested is aborted by the AGV che dispatcher.
	 */
	public void testSwapTimeoutByAgvCheDispBeforeSwapRequested() throws BizViolation {
		// Timeout tests: each one sets a -1 s timeout at a different stage and runs one
		// dispatcher. Here the AGV cancel request aborts the NEW swap with the timeout note.
		CheSwap activeSwap = initiateSingleToSingleSwap();
		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();
		runCheDispatcherRequestAgvCancel(activeSwap, false, expectedAbortMsg);

		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		endHibernate();
	}

	// The ASC run aborts the NEW swap and still dispatches the ASC.
	public void testSwapTimeoutByAscCheDispBeforeSwapRequested() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);

		WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNotNull("ASC dispatched", ascWa);
		endHibernate();
	}

	// Timeout after the request: the AGV pre-dispatch run aborts the REQUESTED swap.
	public void testSwapTimeoutByAgvCheDispBeforeSwapAccepted() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		endHibernate();
	}

	// Same stage as the test above, but the ASC run aborts the swap and dispatches the ASC.
	public void testSwapTimeoutByAscCheDispBeforeSwapAccepted() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNotNull("ASC dispatched", ascWa);
		endHibernate();
	}

	// Timeout after both cancels are accepted: the AGV dispatch run aborts the swap.
	public void testSwapTimeoutByAgvCheDispBeforeAgvRedispatch() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAgvDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		endHibernate();
	}

	// Same stage as the test above, but the ASC run aborts the swap and dispatches the ASC.
	public void testSwapTimeoutByAscCheDispBeforeAgvRedispatch() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNotNull("ASC dispatched", ascWa);
		endHibernate();
	}

	// Timeout after the AGVs have been redispatched: the ASC run aborts the swap and dispatches
	// the ASC.
	public void testSwapTimeoutByAscCheDispAfterAgvRedispatch() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		runCheDispatcherAgvDispatch(activeSwap);

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNotNull("ASC dispatched", ascWa);
		endHibernate();
	}


	// The position tests call CheSwapWiTzPosUpdateHandler directly on a swap that has no WAs and
	// no ASC. Here 010411.1 and 010413.1 trade places.
	public void testSingleToSingleWiPosition() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerSingleWi = _wi1;
		_swapVictimSingleWi = _wi2;
		WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
		WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010413.1");
		startHibernateAtYard1111();
		CheSwap swap = createCheSwap(_aht01, _aht02);
		swapPosition(swap, Collections.singletonList(_swapTriggerSingleWi), Collections.singletonList(_swapVictimSingleWi));
		endHibernate();
		assertWiPositionSlot(ascWi1, "010413.1");
		assertWiPositionSlot(ascWi2, "010411.1");
	}

	// The trigger at 010411.1 and the _wi11 victim at 010425.1 end at 010415.1 and 010421.1 rather
	// than exchanging slots.
	public void testSingleToSingle40WiPosition() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerSingleWi = _wi1;
		_swapVictimSingleWi = _wi11;
		WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
		WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010425.1");
		startHibernateAtYard1111();
		CheSwap swap = createCheSwap(_aht01, _aht02);
		swapPosition(swap, Collections.singletonList(_swapTriggerSingleWi), Collections.singletonList(_swapVictimSingleWi));
		endHibernate();
		assertWiPositionSlot(ascWi1, "010415.1");
		assertWiPositionSlot(ascWi2, "010421.1");
	}

	// The trigger at 010411.1 becomes 010415.1, and the twins at 010415.1 and 010435.1 become
	// 010411.1 and 010431.1.
	public void testSingleToTwinWiPosition() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerSingleWi = _wi1;
		_swapVictimTwinWi1 = _wi6;
		_swapVictimTwinWi2 = _wi7;
		WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
		WorkInstruction ascWi21 = splitAtTzOutboundWi(_swapVictimTwinWi1, "010415.1");
		WorkInstruction ascWi22 = splitAtTzOutboundWi(_swapVictimTwinWi2, "010435.1");
		startHibernateAtYard1111();
		CheSwap swap = createCheSwap(_aht01, _aht02);
		swapPosition(swap, Collections.singletonList(_swapTriggerSingleWi), Lists.newArrayList(_swapVictimTwinWi1, _swapVictimTwinWi2));
		endHibernate();
		assertWiPositionSlot(ascWi1, "010415.1");
		assertWiPositionSlot(ascWi21, "010411.1");
		assertWiPositionSlot(ascWi22, "010431.1");
	}

	// The twins at 010431.1 and 010411.1 become 010435.1 and 010415.1, and the single at 010415.1
	// becomes 010431.1.
	public void testTwinToSingleWiPosition() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerTwinWi1 = _wi4;
		_swapTriggerTwinWi2 = _wi5;
		_swapVictimSingleWi = _wi1;
		WorkInstruction ascWi11 = splitAtTzOutboundWi(_swapTriggerTwinWi1, "010431.1");
		WorkInstruction ascWi12 = splitAtTzOutboundWi(_swapTriggerTwinWi2, "010411.1");
		WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010415.1");
		startHibernateAtYard1111();
		CheSwap swap = createCheSwap(_aht01, _aht02);
		swapPosition(swap, Lists.newArrayList(_swapTriggerTwinWi1, _swapTriggerTwinWi2), Collections.singletonList(_swapVictimSingleWi));
		endHibernate();
		assertWiPositionSlot(ascWi11, "010435.1");
		assertWiPositionSlot(ascWi12, "010415.1");
		assertWiPositionSlot(ascWi2, "010431.1");
	}

	// All four move: 010431.1 to 010435.1, 010411.1 to 010415.1, 010415.1 to 010411.1 and 010435.1
	// to 010431.1.
	public void testTwinToTwinWiPosition() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerTwinWi1 = _wi4;
		_swapTriggerTwinWi2 = _wi5;
		_swapVictimTwinWi1 = _wi6;
		_swapVictimTwinWi2 = _wi7;
		WorkInstruction ascWi11 = splitAtTzOutboundWi(_swapTriggerTwinWi1, "010431.1");
		WorkInstruction ascWi12 = splitAtTzOutboundWi(_swapTriggerTwinWi2, "010411.1");
		WorkInstruction ascWi21 = splitAtTzOutboundWi(_swapVictimTwinWi1, "010415.1");
		WorkInstruction ascWi22 = splitAtTzOutboundWi(_swapVictimTwinWi2, "010435.1");
		startHibernateAtYard1111();
		CheSwap swap = createCheSwap(_aht01, _aht02);
		swapPosition(swap, Lists.newArrayList(_swapTriggerTwinWi1, _swapTriggerTwinWi2), Lists.newArrayList(_swapVictimTwinWi1, _swapVictimTwinWi2));
		endHibernate();
		assertWiPositionSlot(ascWi11, "010435.1");
		assertWiPositionSlot(ascWi12, "010415.1");
		assertWiPositionSlot(ascWi21, "010411.1");
		assertWiPositionSlot(ascWi22, "010431.1");
	}

	// The stack of 010431.1 is limited to 20s, and its paired stack is expected to be 010411.1 and
	// allows both lengths. Three rounds re-split both WIs and swap them with a new AGV pair. The
	// first round passes the victim as the from side, and every round expects 010415.1 and
	// 010421.1.
	public void testSingle40ToSingleOn20OnlySlot() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerSingleWi = _wi1;
		_swapVictimSingleWi = _wi11;

		sessionForYard1111().invokeRunnable(() -> {
			LocPosition tpPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010431.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			YardStack yst = YardStack.downcast(tpPos1.getPosBin());
			yst.setFieldValue(OverridesField.ACNSK_ALLOWS20S, Boolean.TRUE);
			yst.setFieldValue(OverridesField.ACNSK_ALLOWS40S, Boolean.FALSE);
			YardStack pairedStack = TransferZoneDeckerUtils.getTwinPairedStack(yst);
			assertNotNull("No paired stack found ", pairedStack);
			// The paired stack's name plus .1 is compared with the slot string.
			assertEquals("Expected the right paired stack", "010411.1", pairedStack.getAbnName() +".1");
			pairedStack.setFieldValue(OverridesField.ACNSK_ALLOWS20S, Boolean.TRUE);
			pairedStack.setFieldValue(OverridesField.ACNSK_ALLOWS40S, Boolean.TRUE);
		}).throwIfError();

		WorkInstruction ascWi20 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010431.1");
		WorkInstruction ascWi40 = splitAtTzOutboundWi(_swapVictimSingleWi, "010425.1");
		sessionForYard1111().invokeRunnable(() -> {
			CheSwap swap = createCheSwap(_aht01, _aht02);
			swapPosition(swap, Collections.singletonList(_swapVictimSingleWi), Collections.singletonList(_swapTriggerSingleWi));
		}).throwIfError();
		assertWiPositionSlot(ascWi20, "010415.1");
		assertWiPositionSlot(ascWi40, "010421.1");

		ascWi20 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010431.1");
		ascWi40 = splitAtTzOutboundWi(_swapVictimSingleWi, "010425.1");
		sessionForYard1111().invokeRunnable(() -> {
			CheSwap swap = createCheSwap(_aht03, _aht04);
			swapPosition(swap, Collections.singletonList(_swapTriggerSingleWi), Collections.singletonList(_swapVictimSingleWi));
		}).throwIfError();
		assertWiPositionSlot(ascWi20, "010415.1");
		assertWiPositionSlot(ascWi40, "010421.1");

		ascWi20 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
		ascWi40 = splitAtTzOutboundWi(_swapVictimSingleWi, "010425.1");
		sessionForYard1111().invokeRunnable(() -> {
			CheSwap swap = createCheSwap(_aht05, _aht06);
			swapPosition(swap, Collections.singletonList(_swapTriggerSingleWi), Collections.singletonList(_swapVictimSingleWi));
		}).throwIfError();
		assertWiPositionSlot(ascWi20, "010415.1");
		assertWiPositionSlot(ascWi40, "010421.1");
	}

	// Reads the WI by key in its own bracket and compares the slot string of its to-position.
	private void assertWiPositionSlot(@NotNull WorkInstruction inWi, @NotNull String inPosSlot)
	{
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(inWi.getPrimaryKey());
		assertNotNull(wi);
		LocPosition pos = wi.getWiToPosition();
		assertNotNull(pos);
		assertEquals("Expecting the position to be ", inPosSlot, pos.getPosSlot());
		endHibernate();
	}

	// Refreshes the WIs into the caller's open bracket before the handler swaps their TZ
	// positions, so callers must have a bracket open.
	private void swapPosition(@NotNull CheSwap inCheSwap, @NotNull List<WorkInstruction> inWisFromChe, @NotNull List<WorkInstruction> inWisToChe) throws BizViolation
	{

		for (WorkInstruction wi : inWisFromChe)
		{
			_hibernateApi.refresh(wi);
		}
		for (WorkInstruction wi : inWisToChe)
		{
			_hibernateApi.refresh(wi);
		}
		CheSwapWiTzPosUpdateHandler swapComp = new CheSwapWiTzPosUpdateHandler(
				inCheSwap, inWisFromChe, inWisToChe);
		swapComp.swapWiPositions();
	}

	// Swap holding only the two AGVs, hydrated in the current bracket. The WAs, the ASC and the
	// trigger are null because the position tests need none of them.
	private CheSwap createCheSwap(@NotNull Che inAht01, @NotNull Che inAht02)
	{
		return CheSwap.create(Che.hydrate(inAht01.getPrimaryKey()), null, Che.hydrate(inAht02.getPrimaryKey()),null, null, null);
	}

	// Purges any unit with the same id first, so a test can plan again after an earlier one. It
	// then creates the unit in the yard at the origin, with the generic truck visit and the named
	// vessel visit, and plans a yard move to the destination.
	@NotNull
	protected static WorkInstruction planYardMove(
			@NotNull String inCvId,
			@NotNull ControlLoadDischargeTestUtils.UnitPlanDetails inPlanDetails
	) throws BizViolation
	{
		ControlTestUtils.purgeUnit(inPlanDetails.getUnitId());
		CarrierVisit vesselVisit = CarrierVisit.findVesselVisit(Preconditions.checkNotNull(ContextHelper.getThreadFacility()), inCvId);
		CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

		// Create the unit in YARD and then plan a move to the specified position.
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(
				inPlanDetails.getUnitId(),
				inPlanDetails.getEqTypeId(),
				inPlanDetails.getOrigin(),
				UfvTransitStateEnum.S40_YARD,
				truckVisit,
				vesselVisit);

		return ControlTestUtils.planUnitYardMove(uyv, inPlanDetails.getDestination());
	}

	// Creates the ASC WI that brings the unit to the TP, sized by the unit's basic length, and
	// marks it as a definite move. createWaAndAscMove clears that flag again.
	@NotNull
	WorkInstruction splitAtTzOutboundWi(@NotNull WorkInstruction inWi, @NotNull String inTp) throws BizViolation
	{
		startHibernateAtYard1111();
		_hibernateApi.refresh(inWi);
		UnitFacilityVisit ufv = inWi.getWiUfv();
		LocPosition tpPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inTp, null, ufv.getBasicLength(), true);
		WorkInstruction ascWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(inWi, ControlTestUtils.findOrCreateTransferQueue(), tpPos, true);
		ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		endHibernate();
		return ascWi;
	}

	// Normal ASC move, not initiated.
	@NotNull
	AscMove createWaAndAscMove(@NotNull Che inAscChe, @NotNull WaMovePurposeEnum inMovePurpose, @NotNull WorkInstruction inAscWi, long inMoveSequence)
	{
		return createWaAndAscMove(inAscChe,inMovePurpose,inAscWi,inMoveSequence,false);
	}

	// ASC move flagged as initiated, used for the ASC-initiated swap setups.
	@NotNull
	AscMove createWaAndAscInitiatedMove(@NotNull Che inAscChe, @NotNull WaMovePurposeEnum inMovePurpose, @NotNull WorkInstruction inAscWi, long inMoveSequence)
	{
		return createWaAndAscMove(inAscChe,inMovePurpose,inAscWi,inMoveSequence,true);
	}

	// Creates the ASC WA and move at the given sequence, sets the initiated flag and clears the
	// WI's definite-move flag, all in one bracket.
	@NotNull
	AscMove createWaAndAscMove(@NotNull Che inAscChe, @NotNull WaMovePurposeEnum inMovePurpose, @NotNull WorkInstruction inAscWi, long inMoveSequence, boolean inAscInitiated)
	{
		startHibernateAtYard1111();
		_hibernateApi.refresh(inAscWi);
		AscMove ascMove = AscTestUtils.createWaAndAscMove(inAscChe, inMovePurpose, inAscWi, inMoveSequence);
		ascMove.setAscmoveIsInitiated(inAscInitiated);
		inAscWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, false);
		endHibernate();
		return ascMove;
	}

	// Pre-dispatches with the ITV_RECEIVE purpose and synchronous transfer requests. No bracket is
	// opened here, so callers supply one.
	@NotNull
	protected WorkAssignment predispatchAht(Che inAht, WorkInstruction inWi)
	{
		return ControlTestUtils.getControlDispatcher().preDispatchUnitMove(inWi,
				inAht.getCheGkey(),
				WaMovePurposeEnum.ITV_RECEIVE,
				null,
				QueueServerClass.getSynchronousTransferTypeRequest(false),
				null,
				QueueServerClass.getSynchronousTransferTypeRequest(false),
				new Date());
	}

	/**
	 * Sets the intended CHE on the WI and finds or creates its work assignment, then reloads it in a new session.
	 */
	@NotNull
	protected WorkAssignment dispatchAht(Che inAht, WorkInstruction inWi) throws BizViolation
	{
		// The second bracket reloads the WA by key after the first has ended.
		startHibernateAtYard1111();
		_hibernateApi.refresh(inWi);
		inWi.updateIntendedChe(inAht);

		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(Che.hydrate(inAht.getPrimaryKey()), inWi);
		endHibernate();

		startHibernateAtYard1111();
		_hibernateApi.refresh(inWi);
		wa = WorkAssignment.hydrate(wa.getPrimaryKey());
		endHibernate();
		return wa;
	}


	// Same two-bracket pattern as dispatchAht, but the WA is built for the twinned WI and no
	// intended CHE is set here.
	@NotNull
	protected WorkAssignment dispatchAhtToTwins(Che inAht, WorkInstruction inItvWi) throws BizViolation {
		startHibernateAtYard1111();
		_hibernateApi.refresh(inItvWi);
		// twins should be a-ok to dispatch to Aht
		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(Che.hydrate(inAht.getPrimaryKey()), inItvWi);
		endHibernate();

		startHibernateAtYard1111();
		_hibernateApi.refresh(inItvWi);
		wa = WorkAssignment.hydrate(wa.getPrimaryKey());
		endHibernate();
		return wa;
	}

	// Cancels through the control dispatcher with a fixed reason in its own session. throwIfError
	// rethrows failures raised in the lambda.
	protected void cancelWa(WorkAssignment inWa, WaStatusEnum inStatus) {
		sessionForYard1111().invokeRunnable(() -> {
			_hibernateApi.refresh(inWa);
			getControlDispatcher().cancelDispatch(inWa, "Rejected by test", new Date());
		}).throwIfError();
	}

	// Sends travel-to-ASC and then exited-origin for the WA, in that order, inside its own
	// bracket.
	protected void departAhtToAscToLoad(WorkAssignment inAhtWa) throws BizViolation {
		startHibernateAtYard1111();
		assertNotNull(inAhtWa);
		_hibernateApi.refresh(inAhtWa);

		_agvTasks.processAhtTravelToAscToLoad(inAhtWa, new Date());
		_agvTasks.processAhtExitedOrigin(inAhtWa, new Date());
		endHibernate();
	}

	// Sends the at-ASC event without opening a bracket, so callers must have one open. The
	// position may be null.
	protected void arriveAhtAtAscToLoad(WorkAssignment inAhtWa, @Nullable EciPosition inEciPosition) throws BizViolation {
		assertNotNull(inAhtWa);
		_hibernateApi.refresh(inAhtWa);

		_agvTasks.processAhtAtAscToLoad(inAhtWa, inEciPosition, new Date());
	}


	// Only sets the last known position to a BASIC20 yard position at the TP. No WA or job step is
	// changed, and callers must have a bracket open.
	protected void parkAhtAtAsc(Che inAht, String inAscTp) throws BizViolation {
		_hibernateApi.refresh(inAht);
		inAht.setCheLastKnownLocPos(LocPosition.createYardPosition(
				ContextHelper.getThreadYard(),
				inAscTp,
				null,
				EquipBasicLengthEnum.BASIC20,
				true));
	}

	// Deletes the MoveKindAllowed row of the bin in the thread yard.
	protected void deleteMoveKindAllowedForBin(AbstractBin inBin) {
		MoveKindAllowed moveKindAllowedForBin = MoveKindAllowed.findMoveKindAllowed(inBin, ContextHelper.getThreadYard());
		HibernateApi.getInstance().delete(moveKindAllowedForBin);
	}

	// Throws when the CHE has no last known position.
	protected AbstractBin getCheLastKnownPosBin(Che inChe) {
		return inChe.getCheLastKnownLocPos().getPosBin();
	}

	// Creates or updates the bin's allowed move kinds to the given list.
	protected void updateOrCreateMoveKindsAllowedForChePosition(AbstractBin inCheBin, WiMoveKindEnum... inMoveKindAllowed) {
		MoveKindAllowed.createOrUpdateMoveKindsAllowed(inCheBin, Arrays.asList(inMoveKindAllowed), ContextHelper.getThreadYard());
	}


	// Opens a bracket and has the AGV arrive at the WI's from position.
	protected void arriveAhtAtAscToLoad(WorkAssignment inAhtWa, WorkInstruction inItvWiForArrivalDest) throws BizViolation {
		startHibernateAtYard1111();

		_hibernateApi.refresh(inItvWiForArrivalDest);
		_hibernateApi.refresh(inAhtWa);

		arriveAhtAtAscToLoad(inAhtWa, new EciPosition(getTestUserContextAtYrd1111(), inItvWiForArrivalDest.getWiFromPosition()));
		endHibernate();
	}

	// Checks eligibility with the test config provider, which allows both twin and ASC-initiated
	// swaps.
	private boolean moveQualifiesForAgvSwapAtAsc(@NotNull AscMove inAscMove, @Nullable WorkInstruction inItvWi) {
		return moveQualifiesForAgvSwapAtAsc(new CheDispatchConfigProviderOverride(), inAscMove, inItvWi);
	}

	private boolean moveQualifiesForAgvSwapAtAsc(
			@NotNull ICheDispatchConfigurationProvider inConfigProvider,
			@NotNull AscMove inAscMove,
			@Nullable WorkInstruction inItvWi) {
		// Builds the params from the ASC move's initiated flag, WA and WI plus the ITV WI, and the
		// config from the provider. AhtOutboundMoveSwapStrategy then decides whether the move is
		// eligible.
		WorkAssignment ascWa = WorkAssignment.hydrate(inAscMove.getAscmoveWorkAssignmentGkey());

		ItvSwapAtYcParams itvSwapAtYcParams = new ItvSwapAtYcParams(
				inAscMove.isInitiated(),
				ascWa,
				inAscMove.getAscmoveWorkInstruction(),
				inItvWi);

		ItvSwapAtYcConfig itvSwapAtYcConfig = new ItvSwapAtYcConfig()
				.setAhtTwinSwapAtYcEnabled(inConfigProvider.isAgvLoadSwapAtAscWithTwinAllowed())
				.setAscInitiatedAhtSwapEnabled(inConfigProvider.isAgvLoadSwapForAscInitiatedMoveAllowed())
				.setAhtSwapAtYcMoveTimeThresholdSecs(inConfigProvider.getAgvLoadSwapAtAscEmtThresholdSeconds());

		AhtOutboundMoveSwapStrategy itvSwapHandler = new AhtOutboundMoveSwapStrategy(itvSwapAtYcParams, itvSwapAtYcConfig);

		return itvSwapHandler.isMoveEligibleForSwap();
	}

	// Checks the preconditions, runs the whole dispatcher once and expects it to create a NEW swap
	// that matches the arguments.
	protected CheSwap runCheDispatcherInitiateSwap(
			@Nullable Che inFromAgv,
			@Nullable WorkAssignment inFromAgvWa,
			@NotNull Che inToAgv,
			@Nullable WorkAssignment inToAgvWa,
			@NotNull AscMove inAscMove,
			@NotNull WorkInstruction inSwapTriggerWi) {

		startHibernateAtYard1111();
		_hibernateApi.refresh(inAscMove);
		Che asc = Che.hydrate(inAscMove.getAscmoveCraneGkey());

		CheSwap activeSwap = getControlFinder().findActiveSwapForRelatedChe(asc.getCheGkey());
		assertNull("no active swap yet: " + activeSwap, activeSwap);

		_hibernateApi.refresh(inSwapTriggerWi);
		// Before the run the move must qualify and the best candidate must already be the expected
		// to-AGV, with twins allowed.
		assertTrue(moveQualifiesForAgvSwapAtAsc(inAscMove, inSwapTriggerWi));
		assertBestCandidateAhtForSwapAtAsc(inToAgv, inSwapTriggerWi, inFromAgv, true);

		assertActiveSwapForRelatedChe(null, asc);

		// The yard key is read inside the bracket. The live positionable cache is rebuilt after
		// the bracket ends, just before the dispatcher run.
		Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
		endHibernate();
		YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);

		// Let CheDispatcher do its thing
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111(), new CheDispatchConfigProviderOverride());

		startHibernateAtYard1111();
		_hibernateApi.refresh(asc);

		activeSwap = getControlFinder().findActiveSwapForRelatedChe(asc.getCheGkey());
		assertNotNull(activeSwap);
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.NEW);

		assertEquals(inFromAgv, activeSwap.getCswFromChe());
		assertEquals(inFromAgvWa, activeSwap.getCswFromCheOldWa());
		assertEquals(inToAgv, activeSwap.getCswToChe());
		assertEquals(inToAgvWa, activeSwap.getCswToCheOldWa());
		assertEquals(asc, activeSwap.getCswRelatedChe());
		assertEquals(inSwapTriggerWi.getWiGkey(), activeSwap.getCswRelatedWiGkey());

		assertNotNull(activeSwap.getCswRelatedCheNewWa());

		// Once the swap exists, the to-AGV is no longer expected as a candidate.
		assertBestCandidateAhtForSwapAtAsc(null, inSwapTriggerWi, inFromAgv);

		endHibernate();
		return activeSwap;
	}

	protected void runCheDispatcherRequestAgvCancel(CheSwap inActiveSwap, boolean inExpectedSuccess) {
		runCheDispatcherRequestAgvCancel(inActiveSwap, inExpectedSuccess, null);
	}

	protected void runCheDispatcherRequestAgvCancel(
			CheSwap inActiveSwap,
			boolean inExpectedSuccess,
			@Nullable String inExpectedNote) {

		// A fresh dispatcher with TestEciServiceInvoker makes the cancel requests mark the WAs
		// locally instead of sending them.
		ControlDispatcherPea testControlDispatcher = new ControlDispatcherPea();
		testControlDispatcher.setEciServiceInvoker(new TestEciServiceInvoker());

		startHibernateAtYard1111();
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.NEW);

		GroovyHelper groovyHelper = getCheDispatcherGroovyHelper(testControlDispatcher);

		// requestCancelIfNeeded runs for the from-CHE when there is one and then for the to-CHE.
		// The outcome is checked in a new bracket.
		if (inActiveSwap.getCswFromChe() != null) {
			groovyHelper.invokeMethod("requestCancelIfNeeded", new Object[]{inActiveSwap.getCswFromChe()});
		}
		groovyHelper.invokeMethod("requestCancelIfNeeded", new Object[]{inActiveSwap.getCswToChe()});

		endHibernate();

		startHibernateAtYard1111();
		if (inExpectedSuccess) {
			assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.REQUESTED, inExpectedNote);
		} else {
			assertCheSwapAbortedBeforeRequest(inActiveSwap, inExpectedNote);
		}
		endHibernate();
	}

	// To-CHE first, then the from-CHE only when there is one. The last bracket refreshes the swap.
	protected void runCheDispatcherAgvAcceptedCancelPreDispatch(CheSwap inActiveSwap) throws BizViolation {
		runCheDispatcherAgvAcceptedCancelPreDispatch(inActiveSwap.getCswToChe());

		if (inActiveSwap.getCswFromChe() != null) {
			runCheDispatcherAgvAcceptedCancelPreDispatch(inActiveSwap.getCswFromChe());
		}

		startHibernateAtYard1111();
		_hibernateApi.refresh(inActiveSwap);
		endHibernate();
	}

	// Invokes predispatchAcceptedOpportunisticCancels for one CHE in its own bracket.
	protected void runCheDispatcherAgvAcceptedCancelPreDispatch(@NotNull Che inChe) throws BizViolation {
		startHibernateAtYard1111();
		_hibernateApi.refresh(inChe);

		GroovyHelper groovyHelper = getCheDispatcherGroovyHelper();
		groovyHelper.invokeMethod("predispatchAcceptedOpportunisticCancels", new Object[]{inChe});

		endHibernate();
	}

	// The from-CHE's dispatch runs in its own bracket before the to-CHE's, so the to-CHE's run
	// starts from the from-CHE's result.
	protected void runCheDispatcherAgvDispatch(CheSwap inActiveSwap) throws BizViolation {
		startHibernateAtYard1111();
		_hibernateApi.refresh(inActiveSwap);
		GroovyHelper groovyHelper = getCheDispatcherGroovyHelper();
		if (inActiveSwap.getCswFromChe() != null) {
			groovyHelper.invokeMethod("dispatchToIdleAgvTask",
					new Object[]{inActiveSwap.getCswFromChe().getCheGkey(), ContextHelper.getThreadUserContext()});
		}

		endHibernate();

		startHibernateAtYard1111();
		_hibernateApi.refresh(inActiveSwap);

		groovyHelper.invokeMethod("dispatchToIdleAgvTask",
				new Object[]{inActiveSwap.getCswToChe().getCheGkey(), ContextHelper.getThreadUserContext()});

		endHibernate();
	}

	// Invokes dispatchToIdleAsc on the strategy with the ASC's gkey, short name, id and kind.
	protected void runCheDispatcherAscDispatch(CheSwap inActiveSwap) throws BizViolation {
		startHibernateAtYard1111();
		_hibernateApi.refresh(inActiveSwap);

		Che asc = inActiveSwap.getCswRelatedChe();
		AbstractCheDispatchSolveStrategy strategy = getCheDispatchSolveStrategy(new CheDispatchConfigProviderOverride());
		assertNotNull(strategy);

		Object[] args = {asc.getCheGkey(), asc.getCheShortName(), asc.getCheId(), asc.getCheKindEnum()};
		InvokerHelper.invokeMethod(strategy, "dispatchToIdleAsc", args);

		endHibernate();
	}

	@NotNull
	private GroovyHelper getCheDispatcherGroovyHelper() {
		return getCheDispatcherGroovyHelper(null);
	}

	@NotNull
	private GroovyHelper getCheDispatcherGroovyHelper(@Nullable IControlDispatcher inCustomControlDispatcher) {
		// Loads the dispatch strategy script, optionally overrides the control dispatcher bean,
		// and sets the test config provider on the strategy.
		GroovyHelper groovyHelper = GroovyHelper.create("extension/system/dispatch/CheDispatchSolveStrategy.groovy");
		if (inCustomControlDispatcher != null) {
			groovyHelper.overrideBean(BeanFactoryKeyEnum.ROASTERY, "autoControlDispatcher", inCustomControlDispatcher);
		}

		//noinspection UnnecessaryLocalVariable
		AbstractCheDispatchSolveStrategy cheDispatcher = groovyHelper.as(AbstractCheDispatchSolveStrategy.class);

		// replace the config provider with a test one
		InvokerHelper.setAttribute(cheDispatcher, "_configProvider", new CheDispatchConfigProviderOverride());
		return groovyHelper;
	}

	protected void assertCheSwapStatus(@NotNull CheSwap inSwap, @NotNull CheSwapStatusEnum inExpectedStatus) {
		assertCheSwapStatus(inSwap, inExpectedStatus, null);
	}

	// Refreshes the swap and compares its status, and its note only when one is given.
	protected void assertCheSwapStatus(
			@NotNull CheSwap inSwap,
			@NotNull CheSwapStatusEnum inExpectedStatus,
			@Nullable String inExpectedNote) {
		// Refresh to get the latest status
		_hibernateApi.refresh(inSwap);

		assertEquals("status of the swap " + inSwap, inExpectedStatus, inSwap.getCswStatus());
		if (inExpectedNote != null) {
			assertEquals("note of the swap " + inSwap, inExpectedNote, inSwap.getCswNote());
		}

		LOGGER.info("Status of " + inSwap.describeCheSwap() + " is as-expected; CheSwap note = \"" + inSwap.getCswNote() + "\"");
	}

	protected void assertCheSwapAbortedBeforeRequest(@NotNull CheSwap inSwap) {
		assertCheSwapAbortedBeforeRequest(inSwap, null);
	}

	// Aborted before the request means ABORTED with no new WA on either side.
	protected void assertCheSwapAbortedBeforeRequest(@NotNull CheSwap inSwap, @Nullable String inExpectedNote) {
		assertCheSwapStatus(inSwap, CheSwapStatusEnum.ABORTED, inExpectedNote);
		assertNull(inSwap.getCswFromCheNewWa());
		assertNull(inSwap.getCswToCheNewWa());
	}

	// Read through CheDispatchConfigProviderOverride. The timeout tests pass -1 to make a swap
	// count as timed out.
	protected void setSwapTimeoutSeconds(int inSwapTimeoutSeconds) {
		LOGGER.info("overriding swapTimeoutSeconds for this test to " + inSwapTimeoutSeconds);
		_swapTimeoutSeconds = inSwapTimeoutSeconds;
	}

	// Defaults to 10 * 60 = 600 s and starts again from that value for each test instance.
	protected int _swapTimeoutSeconds = 10 * 60;

	// -1, the value the timeout tests pass to setSwapTimeoutSeconds.
	protected static final int TIMEOUT_IN_THE_PAST = -1;
	protected static final String FORE_BOLLARD_NAME_STARBOARD = "BM017";
	protected static final String AFT_BOLLARD_NAME_STARBOARD = "BM002";

	// UNIT_n, ORIGIN_n and DEST_n match the values planned for _wiN in setupTestPlans; UNIT_11 is
	// the unit of _wi11.
	protected static final String UNIT_1 = "TEST0000010";
	protected static final String UNIT_2 = "TEST0000020";
	protected static final String UNIT_3 = "TEST0000030";
	protected static final String UNIT_4 = "TEST0000040";
	protected static final String UNIT_5 = "TEST0000050";
	protected static final String UNIT_6 = "TEST0000060";
	protected static final String UNIT_7 = "TEST0000070";
	protected static final String UNIT_8 = "TEST0000080";
	protected static final String UNIT_9 = "TEST0000090";
	protected static final String UNIT_10 = "TEST0000100";
	protected static final String UNIT_11 = "TEST4000140";

	protected static final String ORIGIN_1 = "010131.1";
	protected static final String ORIGIN_2 = "010132.1";
	protected static final String ORIGIN_3 = "010133.1";
	protected static final String ORIGIN_4 = "010134.1";
	protected static final String ORIGIN_5 = "010135.1";
	protected static final String ORIGIN_6 = "010136.1";
	protected static final String ORIGIN_7 = "010137.1";
	protected static final String ORIGIN_8 = "010138.1";
	protected static final String ORIGIN_9 = "010151.1";
	protected static final String ORIGIN_10 = "010151.1";

	protected static final String DEST_1 = "110382";
	protected static final String DEST_2 = "110182";
	protected static final String DEST_3 = "110082";
	protected static final String DEST_4 = "111282";
	protected static final String DEST_5 = "131282";
	protected static final String DEST_6 = "111082";
	protected static final String DEST_7 = "131082";
	protected static final String DEST_8 = "110882";
	protected static final String DEST_9 = "130882";
	protected static final String DEST_10 = "010153.1";


	protected static final String ASC01 = "AS01W";
	protected static final String ASC_BLOCK01 = "01ASC";
	protected static final String ASC_WSTZ01 = "01WS";
	protected static final String ASC_LSTZ01 = "01LS";

	// Waterside TZ slots that the split calls and the position checks use as literals.
	protected static final String ASC_WSTZ01TP1_1 = "010411.1";
	protected static final String ASC_WSTZ01TP1_3 = "010431.1";
	protected static final String ASC_WSTZ01TP1_2 = "010421.1";

	protected static final String ASC_WSTZ01TP2 = "010413.1";
	protected static final String ASC_WSTZ01TP5_1 = "010415.1";
	protected static final String ASC_WSTZ01TP5_3 = "010435.1";
	protected static final String ASC_WSTZ01TP5_2 = "010425.1";

	// The TP where check 7 of testCheSwapFinders parks AGV4.
	protected static final String ASC_LSTZ01TP1 = "010015.1";

	// Second ASC with its block and zones, as created in performOneTimeSetup.
	protected static final String ASC02 = "AS02W";
	protected static final String ASC_BLOCK02 = "02ASC";
	protected static final String ASC_WSTZ02 = "02WS";
	protected static final String ASC_LSTZ02 = "02LS";
	protected static final String ASC_WSTZ02TP1 = "020411.1";

	// AGV ids passed to initAgvChe.
	protected static final String AGV01 = "AGV01";
	protected static final String AGV02 = "AGV02";
	protected static final String AGV03 = "AGV03";
	protected static final String AGV04 = "AGV04";
	protected static final String AGV05 = "AGV05";
	protected static final String AGV06 = "AGV06";

	// QC and vessel visit ids used in the setup.
	protected static final String QC_NAME = "QC64";
	protected static final String CVID = "C11";
}
