package com.talbero.control.portal.optimization.agv.advanced;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.MockDriveTimeManager;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.reassign.AgvAdvancedSchedulerTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.DateUtil;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.map.MultiKeyMap;

public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

	/**
	 * This is set inside a transaction and read afterwards to choose the pool the scheduler runs
	 * for.
	 */
	private Serializable _agvPoolGkey;

	private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
	private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
	private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();

	/**
	 * Sets both carry WIs of a twin load to an EMT of now plus inEmtStart seconds and gives the
	 * last inNumberInitiatedTwins of them an initiated ASC work assignment. With 0 none get one;
	 * with 2 or more both do. Example: inEmtStart 60, inPutCraneInterval 40, one twin, so only the
	 * second move gets one, with a job step from now+100s to now+130s.
	 */
	private void setupAscInitiatedMoveWas(final int inEmtStart, final int inPutCraneInterval,
										  final int inNumberInitiatedTwins, final BaseTwinCntrMoveTestData inLoadData) {

		final Date now = ArgoUtils.timeNow();

		sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				Date emt = new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(inEmtStart, TimeUnit.SECONDS));
				
				// Index 0 pairs fetch CHE 1 with carry WI 1, and index 1 pairs fetch CHE 2 with
				// carry WI 2.
				for (int i = 0; i < 2; i++) {
					Che asc = (i == 0) ? inLoadData.getFetchChe1() : inLoadData.getFetchChe2();
					WorkInstruction ascDispWi = (i == 0) ? inLoadData.getCarryWi1() : inLoadData.getCarryWi2();
					
					ascDispWi.setEstimatedMoveTime(emt);
					
					// Only the last inNumberInitiatedTwins moves get an initiated ASC work assignment
					if (2 - i <= inNumberInitiatedTwins) {
						// The second put starts inPutCraneInterval seconds after the first, and
						// each job step lasts a fixed 30 seconds.
						Date dispJspStartTime = new Date(emt.getTime() + TimeUnit.MILLISECONDS.convert(i *
								inPutCraneInterval, TimeUnit.SECONDS));
						Date dispJspEndTime = new Date(dispJspStartTime.getTime() + TimeUnit.MILLISECONDS.convert(30,
								TimeUnit.SECONDS));
						AgvAdvancedSchedulerTestUtils.createAsynchLoadAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime,
								asc, ascDispWi);
					}
				}
			}
		});
	}
	
	public void testAgvDelayDispatchForDischargeMoves() {
		ControlTestUtils.setAhtPoolName("AGV");
		ContainerMoveTestDataProvider testdataProvider =
				new ContainerMoveTestDataProvider(null,
						"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneDschMove.xml", null,
						null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();

		_allMoveList = testdataProvider.getAllMoveList();

		final long driveTimeInSecs = 20L;
		// will be ADDED to now.
		final long pushrateOffset = 200;

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction dischargeWi = _dschList.get(0).getCarryWi();
			_dschList.get(0).getCarryChe();
			dischargeWi.getWiWorkQueue();
			dischargeWi.getWiUyv();

			dischargeWi.updateWiPushrateTimeOffset(pushrateOffset);
			PointOfWork pow = dischargeWi.getWiWorkQueue().getWqPowViaWorkShift();
			assertNotNull(pow);
			// A zero base offset leaves the WI offset as the only push rate offset, so the push
			// rate is now+200s.
			pow.setPointofworkBasePushrateOffset(0L);

			MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

			}).throwIfError();

		MultiKeyMap driveTimes = new MultiKeyMap();

		// With an empty map every lookup falls back to the 20 second default, which must equal
		// driveTimeInSecs for the expected start time to hold.
		IDriveTimeManager driveTimeManager = new MockDriveTimeManager(20.0, driveTimes);
		Collection<IAhtControlAction> controlActions = runAdvancedAgvSchedulerWithCustomizedDriveTimeManager(
                driveTimeManager, true, true);
		assertEquals(1, controlActions.size());

		// This is the current time (now) + the pushrateOffset
		Date pushrate = new Date(ArgoUtils.timeNow().getTime() + TimeUnit.SECONDS.toMillis(pushrateOffset));
		IAhtMove move = null;
		// Only one action was asserted, so this keeps its move.
		for (IAhtControlAction controlAction : controlActions) {
			move = controlAction.getMove();
		}

		assertNotNull(move);

		sessionForYard1111().invokeRunnable(() -> {
			List<WorkAssignment> waList = getControlFinder().findWorkAssignmentForChe(_dschList.get(0).getCarryChe(),
					new WaStatusEnum[]{WaStatusEnum.PENDING_DISPATCH});
			assertEquals(1, waList.size());

			List<JobStepProjection> jobStepProjectionList =
					JobStepProjection.findJobStepProjection(waList.get(0).getWorkassignmentGkey(),
							CheJobStepStateEnum.IDLE);
			assertEquals(jobStepProjectionList.size(), 1);

			// Expect that the startTime == pushrate - drivetime.
			// implicitly we already know: pushrate =  pushrateOffset +  now
			Date expectedResult = new Date(pushrate.getTime() - TimeUnit.SECONDS.toMillis(driveTimeInSecs));

			long diffInMillies = Math.abs(jobStepProjectionList.get(0).getStartTime().getTime() - expectedResult.getTime());

			// accept a start time within 30 seconds of the expected one
			assertTrue(TimeUnit.MILLISECONDS.toSeconds(diffInMillies) <= 30);
		}).throwIfError();
	}

	public void testAgvDelayDispatchForLoadMoves() throws Exception{
		ControlTestUtils.setAhtPoolName("AGV");

		ContainerMoveTestDataProvider testdataProvider =
				new ContainerMoveTestDataProvider("testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneLoadMove.xml",
						null, null, null, null, null, null, null);

		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		final long driveTimeInSecs = 25L;
		final long ascSetTime = 20L;
		final long ascTravelTimeInSecs = 35L;
		// will be ADDED to now.
		final long pushrateOffset = 250;
		String cheLastKnownPos = (String) sessionForYard1111().invokeCallable(() -> {
			WorkInstruction loadWi = _loadList.get(0).getCarryWi();
			WorkInstruction splitLoadWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(
                    loadWi, QueueServerClass.getSynchronousTransferType(), null);
			assertNotNull(splitLoadWi);
			Date ascStartTime = ArgoUtils.timeNow();
			Date ascEndTime = DateUtil.getDateSecondsFromNow(ascTravelTimeInSecs);

			// Gives the ASC an accepted transfer-out assignment whose laden step ends
			// ascTravelTimeInSecs from now. The scheduler must add this to the AGV lead time.
			WorkAssignment ascWa = WorkAssignment.create(
                    _loadList.get(0).getFetchChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.TRANSFER_OUT);
			JobStepProjection.createOrUpdateJobStepProjection(ascWa, CheJobStepStateEnum.EMPTYTOROW,
                    JobExecutionOrderEnum.SINGLE, ascStartTime, new Date());
			JobStepProjection.createOrUpdateJobStepProjection(
                    ascWa, CheJobStepStateEnum.LADENTOROW, JobExecutionOrderEnum.SINGLE, new Date(), ascEndTime);

			// Links the transfer-zone WI to the ASC assignment and marks it ITV-dispatched, so the
			// load move waits on the ASC.
			splitLoadWi.updateWiCheWorkAssignment(ascWa);
			splitLoadWi.updateWiEcStateItvDispatch(true);

			Che loadChe = _loadList.get(0).getCarryChe();
			loadWi.getWiWorkQueue();
			loadWi.getWiUyv();
			loadWi.updateWiPushrateTimeOffset(pushrateOffset);
			PointOfWork pow = loadWi.getWiWorkQueue().getWqPowViaWorkShift();
			assertNotNull(pow);
			// A zero base offset leaves the WI offset as the only push rate offset, so the push
			// rate is now+250s.
			pow.setPointofworkBasePushrateOffset(0L);

			MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

			return loadChe.getCheLastKnownLocPos().getPosName();
		}).getResult();

		MultiKeyMap driveTimes = new MultiKeyMap();

		// The 25 second default must match driveTimeInSecs.
		Collection<IAhtControlAction> controlActions =
				runAdvancedAgvSchedulerWithCustomizedDriveTimeManager(new MockDriveTimeManager(25.0, driveTimes),
						true, true);

		assertEquals(1, controlActions.size());

		// This is the current time (now) + the pushrateOffset
		Date pushrate = new Date(ArgoUtils.timeNow().getTime() + TimeUnit.SECONDS.toMillis(pushrateOffset));
		IAhtMove move = null;
		for (IAhtControlAction controlAction : controlActions) {
			move = controlAction.getMove();
		}

		assertNotNull(move);

		sessionForYard1111().invokeRunnable(() -> {
			List<WorkAssignment> waList = getControlFinder().findWorkAssignmentForChe(_loadList.get(0).getCarryChe(),
                    new WaStatusEnum[]{WaStatusEnum.PENDING_DISPATCH});
			assertEquals(waList.size(), 1);

			List<JobStepProjection> jobStepProjectionList =
                    JobStepProjection.findJobStepProjection(waList.get(0).getWorkassignmentGkey(),
                            CheJobStepStateEnum.IDLE);
			assertEquals(1, jobStepProjectionList.size());

			// Expect that the startTime == pushrate - (drivetime  + asc movetime)
			Date expectedResult = new Date(pushrate.getTime() -
                    TimeUnit.SECONDS.toMillis(driveTimeInSecs + ascSetTime + ascTravelTimeInSecs));

			long diffInMillies = Math.abs(jobStepProjectionList.get(0).getStartTime().getTime() - expectedResult.getTime());

			// accept a start time within 30 seconds of the expected one
			assertTrue(TimeUnit.MILLISECONDS.toSeconds(diffInMillies) <= 30);
		}).throwIfError();
	}

	public void testNoCancelActionForItvReceiveFromShipIfAhtAlreadyinPB() {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		ContainerMoveTestDataProvider testdataProvider =
				new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml",
						"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml",
						null, null, null, null, null, null);

		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();

		_allMoveList = testdataProvider.getAllMoveList();

		final long pushRate = 60;

		sessionForYard1111().invokeRunnable(() -> {

            ControlTestUtils.layoutYardWithParallelBuffers();

            MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

            // The load AGV is broken down, so the load move has no available carrier of its own.
            _loadList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);

            WorkInstruction dischWi = _dschList.get(0).getCarryWi();
            WorkInstruction loadWi = _loadList.get(0).getCarryWi();

            WorkQueue dischWq = dischWi.getWiWorkQueue();
            // The discharge queue is ordered before the load queue. Combined with completing the
            // current WQ first, the discharge must finish before the load starts.
            dischWq.updateWqOrder(1.0);
            WorkQueue loadWq = loadWi.getWiWorkQueue();
            loadWq.updateWqOrder(2.0);

            ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
            assertNotNull(pool);
            _agvPoolGkey = pool.getPoolGkey();
            assignAgvPoolToPow(pool);

            setPushRateForAllTesting(dischWq.getWqPowViaWorkShift(), pushRate, 1L);
            setPushRateForAllTesting(loadWq.getWqPowViaWorkShift(), pushRate, 0L);

            // Pushes the discharge push rate 901 seconds out while its AGV is already committed.
            dischWi.updateWiPushrateTimeOffset(901L);
        }).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			// Puts the discharge AGV at the ship side with its WI suspended, the case in which a
			// cancel must not be produced.
			_dschList.get(0).dispatchCarryWi();
            _dschList.get(0).processAgvTravelToQcLoad();
			_dschList.get(0).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.SUSPEND);

            DriveTimeTestUtils.placeAgvInPosition(_dschList.get(0).getCarryChe(),
                    DriveTimeTestUtils.getFirstParallelBufferBin().getAbnName());
            assertEquals("Wrong AGV JSS ", CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR,
                    _dschList.get(0).getCarryChe().getCheJobStepStateEnum());
		}).throwIfError();

		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		configProvider.setUsePushRate(true);
		configProvider.setCompleteCurrentWqBeforeStartingNext(true);
		MultiKeyMap driveTimes = new MultiKeyMap();
		// Drive times are keyed by an origin and destination pair. These two pairs take 10 seconds
		// and any other pair falls back to 15.
		driveTimes.put("000QC01ITVV-load-01A", _loadList.get(0).getOriginTzName(), 10.0);
		driveTimes.put("000QC02ITVV-dsch-31A", _dschList.get(0).getDestinationTzName(), 10.0);

		IDriveTimeManager driveTimeManager = new MockDriveTimeManager(15.0, driveTimes);

		configProvider.setDriveTimeManager(driveTimeManager);

		Collection<IAhtControlAction> controlActions = runAdvancedAgvScheduler(driveTimeManager, configProvider);

		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add("Cancel");

		boolean foundCancelControlAction = false;

		// The flag stays set once a cancel is seen, so the assert inside the loop fails on the
		// first cancel action.
		for (IAhtControlAction controlAction : controlActions) {
			if (controlAction.getControlActionType().isMatchingAll(relatedControlActionTypeFilter)) {
				foundCancelControlAction = true;
			}
			assertFalse("There should not be a cancel control action generated", foundCancelControlAction);
			// Any deferral must belong to the load unit, whose carrier is offline.
			if (controlAction.getControlActionType().isMatchingAll(Arrays.asList("Defer"))) {
				assertTrue("Expecting " + _loadList.get(0).getUnitId() + " to be deferred", controlAction
						.getMove().getNameKey().contains(_loadList.get(0).getUnitId()));
			}
		}

		sessionForYard1111().invokeRunnable(() -> {
			// The load move must not have been given an ITV work assignment.
			WorkAssignment loaditvWa = _loadList.get(0).getCarryWaFromWi();
			assertNull(loaditvWa);
		}).throwIfError();
	}

	/**
	 * Test that an inter-yard move without a push rate strategy gets scheduled
	 */
	public void testInterYardMoveUsesDeadline() throws Exception {
		ControlTestUtils.setAhtPoolName("AGVYARDPUSHRATE");

		// Setting the EMT source before the data loads means scheduling follows the estimated move
		// time rather than the push rate.
		MoveTimeTestUtils.setMoveTimeSourceToEmt(getAdminUserContextAtYrd1111());

		ContainerMoveTestDataProvider testDataProvider =
				ContainerMoveTestDataProvider.getInterBlockDataProvider(
						"testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml");
		BasicInterBlockJobTestData data = (BasicInterBlockJobTestData) testDataProvider.getInterBlockMoveList().get(0);
		assertNotNull(data);

		sessionForYard1111().invokeRunnable(() -> {
			ChePool pool = data.getCarryChe().getChePool();

			assertNotNull(pool);
			assignAgvPoolToPow(pool);
			_agvPoolGkey = pool.getPoolGkey();

			WorkInstruction wi = data.getCarryWi();
			// Clearing the EMT and the push rate strategy leaves only the creation time plus the
			// 120 minute horizon as a deadline the scheduler can use.
			wi.setFieldValue(MovesField.WI_TIME_CREATED, ArgoUtils.timeNow());
			wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 120);
			wi.setEstimatedMoveTime(null);

			PointOfWork pow = wi.getWiWqShiftPow();
			assertNotNull(pow);
			pow.setPointofworkPushRateStrategyTypeEnum(null);

		}).throwIfError();

		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = data.getCarryWi();
			// An ITV work assignment on the WI shows that the scheduler placed the move.
			assertNotNull("Work instruction should be scheduled", wi.getWiItvWorkAssignment());
		}).throwIfError();
	}

	/**
	 * Test that both the vessel load move and the inter-yard move get scheduled when push rate offsets are set
	 */
	public void testLoadInterYardMoveUsesPushRateOffset() throws Exception {
		ControlTestUtils.setAhtPoolName("AGVYARDPUSHRATE");

		MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(getAdminUserContextAtYrd1111());

		ContainerMoveTestDataProvider testDataProvider =
				new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml",
						null,
						"testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml",
						null, null, null, null, null);

		BasicInterBlockJobTestData interTestData = (BasicInterBlockJobTestData) testDataProvider.getInterBlockMoveList().get(0);
		BasicVesselLoadJobTestData vesselLoadTestData = (BasicVesselLoadJobTestData) testDataProvider.getVesselLoadMoveList().get(0);
		assertNotNull(vesselLoadTestData);
		assertNotNull(interTestData);

		sessionForYard1111().invokeRunnable(() -> {
			Che interAgv = interTestData.getCarryChe();
			ChePool pool = interAgv.getChePool();

			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();

			WorkInstruction wi = interTestData.getCarryWi();
			wi.setFieldValue(MovesField.WI_TIME_CREATED, ArgoUtils.timeNow());
			wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 120);
			wi.setEstimatedMoveTime(null);

			// The WI offset and the POW base offset are both 120 on each move, so the two moves
			// share the same push rate basis.
			wi.updateWiPushrateTimeOffset(120L);

			PointOfWork pow = wi.getWiWqShiftPow();
			assertNotNull(pow);
			pow.setPointofworkBasePushrateOffset(120L);
			pow.setPointofworkOwnerPool(pool);
			// The inter-block POW gets the INTERBLOCK strategy so that its push rate offset is
			// used, unlike the deadline test.
			pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);

			Che loadAgv = vesselLoadTestData.getCarryChe();
			// Moving the load AGV into the inter-block AGV's pool and making that pool own both
			// POWs lets one scheduler run for _agvPoolGkey cover both moves.
			loadAgv.setChePool(pool);
			WorkInstruction loadWi = vesselLoadTestData.getCarryWi();
			loadWi.updateWiPushrateTimeOffset(120L);

			PointOfWork qcPow = loadWi.getWiWqShiftPow();
			assertNotNull(qcPow);
			qcPow.setPointofworkBasePushrateOffset(120L);
			qcPow.setPointofworkOwnerPool(pool);
		}).throwIfError().getResult();

		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = vesselLoadTestData.getCarryWi();
			assertNotNull("Work instruction is NOT scheduled", wi.getWiItvWorkAssignment());
			WorkInstruction interWi = interTestData.getCarryWi();
			assertNotNull("Work instruction is NOT scheduled", interWi.getWiItvWorkAssignment());
		}).throwIfError();
	}
}
