/*
 * Tests of the AGV scheduler when a max PM limit is set on points of work. Each test loads moves
 * from XML test data through a data provider. It changes the scenario inside Hibernate sessions
 * opened with startHibernateAtYard1111 and closed with endHibernate in a finally block. Then it
 * calls runScheduler and counts or filters the returned control actions. Fields inherited from the
 * base case (_dschList, _allMoveList, _twinLoadList, _agvPoolGkey) carry the loaded moves and pool
 * key from setup to assertions. Every setup session is closed before the scheduler runs.
 */
package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BasicLoadTestDataProvider;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.dispatch.DefaultCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvHardMaxPmSaTestSuite extends BaseHardMaxPmTestCase {

	public AgvHardMaxPmSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}


	/**
	 * Looks up the bean registered as "controlFinder" and casts it, so a bean of another type
	 * fails with ClassCastException.
	 */
	@NotNull
	public static IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	/**
	 * Twin load whose two containers come from different blocks, under a limit of 1 on every point
	 * of work; AGV02 is parked at the QC transfer point of the first twin move beforehand.
	 */
	public void testTwinLoadFromDifferentBlock() {
		ControlTestUtils.setAhtPoolName("AGVVESSEL");
		BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselTwinLoadDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMovesFromDifferentBlocks.xml");
		startHibernateAtYard1111();
		try {
			ChePool pool = testDataProvider.getAllTwinMoveList().get(0).getCarryChe().getChePool();
			// Kept in the shared field so later steps can refer to the same pool.
			_agvPoolGkey = pool.getPoolGkey();
			assertNotNull(pool);
			testDataProvider.assignAgvPoolToPow(pool);
		} finally {
			endHibernate();
		}
		String qcLocation1 = testDataProvider.getVesselLoadTwinMoveList().get(0).getDest1QcTp();
		testDataProvider.moveAgvTo("AGV02", qcLocation1);
		int limit = 1;
		// Applies the limit to all points of work, not only the one owning the twin.
		testDataProvider.setMaxPmForAllPows(Long.valueOf(limit));

		Collection<IAhtControlAction> controlActions = runScheduler();
		// Two dispatches are expected, but only one of them may be a dispatch-and-keep, which is
		// how the limit of 1 shows up.
		assertDispatchCount(2, controlActions);
		assertAgvDispatchAndKeepCount(1, controlActions);
	}

	/*
	 * Two Synchronous Deliveries in MaxPM for AGV dispatch
	 */
	public void testAgvDualCycleMovesD2BTwoDischSynchDeliveryMaxPm() throws Exception {
		ControlTestUtils.setAhtPoolName("AGVD2B");

		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null,
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoMoves.xml", null, null, null, null, null, null);


		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// Reset PM limit
		try {
			startHibernateAtYard1111();
			setMaxPmForAllTesting(0L);

			// The first discharge is the one the AGV is already carrying.
			WorkInstruction dischargeWi = _dschList.get(0).getCarryWi();
			Che dischargeChe = _dschList.get(0).getCarryChe();

			// put in in transfer zone
			WorkInstruction splitDschWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(dischargeWi, QueueServerClass.getSynchronousTransferType(), null);
			// Places the unit on the apron, removes the rack for its destination bin and records
			// the WI on the ITV at CENTER facing EAST, so the first AGV holds the container.
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);

			dischargeWi.getWiUfv().correctPosition(apron, false);
			ControlTestUtils.removeRackForBin(dischargeWi.getWiToPosition().getPosBin());
			getControlDispatcher().correctWiOnItv(dischargeChe, dischargeWi, CarryPositionEnum.CENTER, DoorDirectionEnum.EAST);

			// Persists the transfer-zone WI created for the synchronous transfer type.
			HibernateApi.getInstance().update(splitDschWi);

		} finally {
			endHibernate();
		}

		// put in D2B status
		try {
			startHibernateAtYard1111();
			// The second discharge is the candidate the test watches for a D2B dispatch.
			WorkInstruction d2BWi = _dschList.get(1).getCarryWi();
			Che dischargeChe;
			dischargeChe = _dschList.get(0).getCarryChe();

			// Only logs; the test carries on even when the AGV cannot lift.
			if (!dischargeChe.isCheLiftCapable()) {
				LOGGER.error("Needs to be lift agv");
			}

			WorkInstruction dischargeWi = _dschList.get(0).getCarryWi();

			// The first AGV is placed at the row ready to drop, with an accepted ITV_DELIVER
			// assignment linked to its WI.
			dischargeChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTODROPCNTR);
			WorkAssignment itvWa = WorkAssignment.create(dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER);
			dischargeWi.updateWiItvWorkAssignment(itvWa);

			// The second move's own AGV is taken out of service, so no other carrier is free for
			// it.
			_dschList.get(1).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);

			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());

			Calendar calendar = Calendar.getInstance();

			// Calendar adds are cumulative, so the first discharge gets now+15 s and the second
			// gets now+25 s.
			calendar.add(Calendar.SECOND, 15);
			dischargeWi.setEstimatedMoveTime(calendar.getTime());

			calendar.add(Calendar.SECOND, 10);
			d2BWi.setEstimatedMoveTime(calendar.getTime());

			// The follow-on yard WI gets an accepted TRANSFER_IN assignment for the put machine
			// and is flagged for EC dispatch before the "LARW" event is recorded against the ITV
			// assignment.
			WorkInstruction ascWi = dischargeWi.getNextWorkInstruction();
			WorkAssignment ascWa = WorkAssignment.create(_dschList.get(0).getPutChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.TRANSFER_IN);
			ascWi.updateWiCheWorkAssignment(ascWa);
			ascWi.updateWiEcStateDispatch(true);
			getControlManager().registerEcEvent("LARW", ArgoUtils.timeNow(), itvWa);

			// The new follow-on WI is saved, while the two existing discharge WIs are only
			// updated.
			HibernateApi.getInstance().save(ascWi);
			HibernateApi.getInstance().update(dischargeWi);
			HibernateApi.getInstance().update(d2BWi);
		} finally {
			endHibernate();
		}

		//Fire up AGV Scheduler.
		Collection<IAhtControlAction> controlActions = runScheduler();
		assertNotNull(controlActions);
		boolean foundD2BControlAction = false;
		// An action counts as D2B only when its type matches every one of Dispatch, Busy and
		// Single.
		Collection<String> relatedControlActionTypeFilter = new ArrayList<>();
		relatedControlActionTypeFilter.add("Dispatch");
		relatedControlActionTypeFilter.add("Busy");
		relatedControlActionTypeFilter.add("Single");

		for (IAhtControlAction controlAction : controlActions) {
			LOGGER.debug("Control Action: " + controlAction);
			if (controlAction.getControlActionType().isMatchingAll(relatedControlActionTypeFilter)) {
				foundD2BControlAction = true;
			}
		}

		//Assertion for # of control actions
		assertFalse("There should not be a D2B control action generated", foundD2BControlAction);
	}

	/**
	 * Test rule for D2B for twins. Carrying twin is not D2B. Carrying straight for a different twin is not D2B
	 *
	 * @throws Exception - exception
	 */
	public void testAgvTwinParkingD2BMaxPm() throws Exception {
		// Checks that neither a twin carry nor a straight carry for another twin yields a D2B
		// dispatch under max PM.
		ControlTestUtils.setAhtPoolName("AGVD2B");

		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null,
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneDschMove.xml", null, null, null,
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_twinLoadMoves.xml", null, null);


		_dschList = testdataProvider.getVesselDischargeMoveList();
		_twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// Reset PM limit and set scenario
		try {
			startHibernateAtYard1111();
			setMaxPmForAllTesting(0L);
			// The discharge and both twin-load WIs start as BYPASS, so the first scheduler run
			// sees them suspended.
			WorkInstruction dischargeWi = _dschList.get(0).getCarryWi();
			dischargeWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

			WorkInstruction loadWi1 = _twinLoadList.get(0).getCarryWi1();
			WorkInstruction loadWi2 = _twinLoadList.get(0).getCarryWi2();

			loadWi1.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
			loadWi2.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

			// Carrying twin not d2b, carrying straight for a different twin not d2b.
			_dschList.get(0).getCarryChe().setCheLastKnownLocPos(LocPosition.getUnknownPosition());
			// Breaks down the twin's carrying AGV; the discharge AGV's position is set to unknown
			// just above.
			_twinLoadList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
		} finally {
			endHibernate();
		}

		// First run with the moves bypassed; its actions are not checked.
		runScheduler();

		try {
			startHibernateAtYard1111();

			WorkInstruction loadWi1 = _twinLoadList.get(0).getCarryWi1();
			WorkInstruction loadWi2 = _twinLoadList.get(0).getCarryWi2();

			// Removes the bypass from both twin WIs and gives them the same estimated move time,
			// 15 s from now.
			loadWi1.updateWiSuspendState(WiSuspendStateEnum.NONE);
			loadWi2.updateWiSuspendState(WiSuspendStateEnum.NONE);

			Calendar calendar = Calendar.getInstance();

			calendar.add(Calendar.SECOND, 15);
			loadWi1.setEstimatedMoveTime(calendar.getTime());
			loadWi2.setEstimatedMoveTime(calendar.getTime());

			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());

			HibernateApi.getInstance().update(loadWi1);
			HibernateApi.getInstance().update(loadWi2);

		} finally {
			endHibernate();
		}

		//Fire up AGV Scheduler.
		Collection<IAhtControlAction> controlActions = runScheduler();
		assertNotNull(controlActions);
		// Counts actions matching Dispatch and Busy together with either FirstTwin or SecondTwin.
		int d2BCounter = 0;

		Collection<String> relatedControlActionTypeFilterFirstTwin = new ArrayList<>();
		relatedControlActionTypeFilterFirstTwin.add("Dispatch");
		relatedControlActionTypeFilterFirstTwin.add("Busy");
		relatedControlActionTypeFilterFirstTwin.add("FirstTwin");

		Collection<String> relatedControlActionTypeFilterSecondTwin = new ArrayList<>();
		relatedControlActionTypeFilterSecondTwin.add("Dispatch");
		relatedControlActionTypeFilterSecondTwin.add("Busy");
		relatedControlActionTypeFilterSecondTwin.add("SecondTwin");

		for (IAhtControlAction controlAction : controlActions) {
			LOGGER.debug("Control Action: " + controlAction);
			if (controlAction.getControlActionType().isMatchingAll(relatedControlActionTypeFilterFirstTwin)
					|| controlAction.getControlActionType().isMatchingAll(relatedControlActionTypeFilterSecondTwin)) {
				d2BCounter++;
			}
		}

		//Assertion for # of control actions
		assertEquals("There should be 2 D2B control actions generated", 0, d2BCounter);
	}

	/*
	 * Test/Demo MAX PM limit with Vessel Discharge
	 */
	public void testMaxPmLimitWithAgvDispatchForItvReceiveDi() throws Exception {
		// A single vessel discharge with a limit of 1 on its point of work, followed through
		// scheduler, dispatcher and scheduler again.
		ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();

		startHibernateAtYard1111();
		try {
			// AGV02 is created or reset in the AGVDSCHVESSEL pool before the pool is assigned.
			ControlTestUtils.initAgvChe("AGV02", "AGVDSCHVESSEL");

			WorkInstruction dischargeWi = _allMoveList.get(0).getCarryWi();

			ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();

			_agvPoolGkey = pool.getPoolGkey();

			// assign agv pool
			assignAgvPoolToPow(pool);
			// The limit is set only on the point of work of this discharge, then one more AHT is
			// requested for its work queue.
			setMaxPmForPowTesting(dischargeWi, 1L);
			getControlManager().requestAdditionalAhtForWorkQueue(dischargeWi.getWiWorkQueue());

		} finally {
			endHibernate();
		}

		//Fire up AGV Scheduler.
		Collection<IAhtControlAction> controlActions = runScheduler();

		assertNotNull(controlActions);
		assertDispatchCount(1, controlActions);
		assertAgvDispatchAndKeepCount(1, controlActions);

		//Check that pending move banked by che
		startHibernateAtYard1111();
		try {
			Che agv = _allMoveList.get(0).getCarryChe();
			// The scheduled move must be held as exactly one pending assignment on the carrying
			// AGV.
			List<WorkAssignment> pendingWas = getControlFinder().findPendingWAsForChe(agv);
			assertEquals("The number of expected pending WAs for " + agv + " is not ", 1, pendingWas.size());
		} finally {
			endHibernate();
		}

		// run the dispatcher
		DefaultCheDispatchSolveContext solveContext =
				new DefaultCheDispatchSolveContext(new DefaultCheDispatchConfigurationProvider());
		// Scopes the dispatcher run to the AGV pool by entity name and key; the timeout is 120 *
		// 1000 = 120000 ms.
		solveContext.setProperty("EntityName", ChePool.class.getSimpleName());
		solveContext.setProperty("EntityGkey", _agvPoolGkey);
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111(), 120 * 1000L, solveContext);

		//Now update AGV to moving
		startHibernateAtYard1111();
		try {
			Che agv = _allMoveList.get(0).getCarryChe();

			// Marks the ITV_RECEIVE assignment accepted and its drive instruction underway, as if
			// the AGV had started moving.
			WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(agv, WaMovePurposeEnum.ITV_RECEIVE);
			DriveInstruction di = DriveInstruction.findBy(wa);
			wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
			di.setDiStatus(DriveInstructionStatusEnum.UNDERWAY);

		} finally {
			endHibernate();
		}

		// run the AGV sa, it should not have any dispatch
		controlActions = runScheduler();
		assertNotNull(controlActions);
		// With the AGV already underway, the scheduler must produce no further dispatch.
		assertDispatchCount(0, controlActions);
	}

	private static final Logger LOGGER = Logger.getLogger(AgvHardMaxPmSaTestSuite.class);
}
