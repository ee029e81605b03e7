package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.data.util.TestDataCreator;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralType;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.services.business.event.Event;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import org.apache.commons.lang.time.DateUtils;

/**
 * Test cases for the advanced AGV scheduler. They set up yard data, run the scheduler and check
 * the resulting control actions, plus helpers for building a dummy AGV zone and checking
 * estimated completion times.
 */
public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {
	private Serializable _agvPoolGkey;
	private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<>();
	private List<? extends BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<>();

	private QcMove createQcMoveArtifact(BasicXrayJobTestData inTestData) {
		WorkInstruction wi = inTestData.getCarryWi();
		QcMove result = new QcMove();
		result.setQcmoveYard(ContextHelper.getThreadYard());
		result.setQcmoveQcGkey(inTestData.getCarryChe().getCheGkey());
		result.setQcmoveWorkInstructionGkey(wi.getWiGkey());
		result.setQcmoveWorkQueueGkey(wi.getWiWorkQueue().getWqGkey());
		result.setQcmovePlannedSequence(wi.getWiSequence());
		result.setQcmoveMoveKindEnum(wi.getWiMoveKind());
		result.setQcmoveScheduledSequence(1L);

		WorkAssignment wa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inTestData.getCarryChe(), WaMovePurposeEnum.QC_MOVE);
		wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
		wa.setWorkassignmentLastStatusUpdate(new Date());
		assert(wa != null);
		result.setQcmoveQcWorkAssignmentGkey(wa.getWorkassignmentGkey());
		// The job step projection gets start and end times one day in the past.
		Date stale = DateUtils.addDays(ArgoUtils.timeNow(), -1);
		JobStepProjection.createOrUpdateJobStepProjection(wa, CheJobStepStateEnum.PORTALTROLLEYPUT, JobExecutionOrderEnum.SINGLE, stale, stale);

		_hibernateApi.save(result);
		return result;
	}

    /**
     * Dispatches a reposition drive instruction to one AGV, ends its repositioning step 12 hours
     * in the past and places a second working AGV on the same waterside transfer point. After the
     * scheduler runs, no quarantine events may exist.
     */
    public void testAgvSchedulerForDriveInstructionArtifacts() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		//Create dummy drive instruction so that we are dispatching AGV to somewhere
		ControlTestUtils.setAhtPoolName("AGVQUARANTINE");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();

		startHibernateAtYard1111();
		ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		// Set Agv POW
		assignAgvPoolToPow(pool);
		
		// Create a 2nd AGV
		Che extraAgv = ControlTestUtils.findOrCreateChe("AGV102", CheKindEnum.AGV, pool, null);
		Che agv = _allMoveList.get(0).getCarryChe();
		assert(extraAgv != null);
		assert(agv != null);
		agv.getCheShortName();
		extraAgv.getCheShortName();

		LocPosition originTz = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), _allMoveList.get(0).getOriginTzPosition(), null, EquipBasicLengthEnum.BASIC20);
		assert(originTz != null);
		// The drive instruction and the second AGV both use this position, so it must be a
		// waterside transfer point.
		assertTrue(originTz.getPosName() + "Is not a valid waterside TP", originTz.isWatersideTransferPoint());
		//Set the position to where drive instruction has to be dispatched
		extraAgv.setCheLastKnownLocPos(originTz);
		extraAgv.setCheLastTime(ArgoUtils.timeNow());
		extraAgv.setCheStatusEnum(CheStatusEnum.WORKING);

		WorkAssignment driveWa = ControlTestUtils.dispatchDriveInstruction(agv.getCheShortName(), originTz, DriveInstructionTypeEnum.REPOSITION);
		assert(driveWa != null);
		driveWa.getWorkassignmentGkey();
		DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(driveWa);
		assert(di != null);
		di.getDiGkey();
		IJobStepManager jsm = (IJobStepManager)Roastery.getBean("jobStepManager");
		// The projection has to be created for the dispatched assignment first; otherwise the
		// REPOSITIONING step looked up next would not exist.
		jsm.createOrUpdateJobStepProjection(driveWa, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_DISPATCH);
		JobStepProjection lastStep = JobStepProjection.findJobStepProjection(driveWa.getPrimaryKey(), CheJobStepStateEnum.REPOSITIONING, JobExecutionOrderEnum.SINGLE);
		assert(lastStep != null);
		// An end time 12 hours back means the step should have finished long ago.
		lastStep.updateEndTime(DateUtils.addHours(ArgoUtils.timeNow(), -12));

		// The scheduler runs between sessions, and the assertions open a new session to read the
		// events it produced.
		endHibernate();
    	ISolveStatusEvent solveStatusEvent = null;
    	try {
    	solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
    	}
    	catch(Exception e)
    	{
    		
    	}
    	startHibernateAtYard1111();
    	IAgvSchedulerDbHelper helper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
    	DomainQuery dq = helper.getQuarantineEventsQuery();
		List<Event> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    	// The assertion passes only when the list is empty; the message is the text shown on
    	// failure.
    	assertTrue("List of AGV Scheduler quarantine events is not empty", results.isEmpty());
    	endHibernate();
    }
    
    /**
     * Runs a twin vessel discharge whose waterside transfer zone has a blocked row. Expects two
     * control actions, and the first must be of an asynchronous twin waterside type.
     */
    public void testAgvSchedulerForTwinVesselDischargeToCantilever() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
    	ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeTwinDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_cantilever.xml");
		_allTwinMoveList = testdataProvider.getAllTwinMoveList();
		
		IAhtMove move = null;
		startHibernateAtYard1111();
		move = AgvModelHelper.createAgvMove(_allTwinMoveList.get(0).getCarryWi1());

		IAhtWaypoint wsTZ = (IAhtWaypoint) (move.getEligibleTransferZonesAtDestination().get(ZoneLocationGroupType.WATERSIDE));

		//Create a hole so that it's not a contiguous space
		StackBlock wsTzBin = StackBlock.hydrate(wsTZ.getGkey());
		if (wsTzBin != null)
		{
			// Only one row, the second from the minimum, is marked across the full column range,
			// so free rows remain on both sides of it. Nothing is changed when the zone is not a
			// stack block.
			YardTestUtils.findOrCreateStackStatusForRange(wsTzBin, wsTzBin.getMinRow() + 1L, wsTzBin.getMinRow() + 1L, wsTzBin.getMinColumn(), wsTzBin.getMaxColumn(), StackStatusUtils.getStatusCharsTransferType("", 'R'));
		}

		Date now = ArgoUtils.timeNow();
		// Both containers of the twin get the same estimated move time, three minutes from now.
		_allTwinMoveList.get(0).getCarryWi1().setEstimatedMoveTime(DateUtils.addMinutes(now, 3));
		_allTwinMoveList.get(0).getCarryWi2().setEstimatedMoveTime(DateUtils.addMinutes(now, 3));
		endHibernate();
		Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();
		assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);
		// Only the type of the first action returned by the iterator is checked.
		assertTrue("Ths control action type is not twin waterside rack. The  type is [" + controlActions.iterator().next().getControlActionType() + "]", 
				controlActions.iterator().next().getControlActionType().getNameKey().contains("TwinWATERSIDEAsynchronous"));
	
    }

    /**
     * Places AGV05 at an ASC transfer zone and expects exactly one control action, which must be a
     * cantilever dispatch for the move's unit.
     */
    public void testAgvSchedulerForInterBlockCantileverMove() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		changeModelForYard1111("676861");
		ControlTestUtils.setAhtPoolName("AGVIBMOVECANT");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getInterBlockDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneCantileverMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();
		BaseSingleCntrMoveTestData data = _allMoveList.get(0);
		startHibernateAtYard1111();

		//Update TZ to allow certain move kinds - that's important to determine what "kind" of TZ it is
		WiMoveKindEnum[] wsWiMoveKinds = {WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad};
		WiMoveKindEnum[] lsWiMoveKinds = {WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad};
		WiMoveKindEnum[] clWiMoveKinds = {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad};
		TestDataCreator testDataCreator = testdataProvider.getTestDataCreator();
		Set<AscBlockData> ascBlocks = testDataCreator.getAscBlocks();
		for (AscBlockData ascBlock : ascBlocks) {
			// Only apply for ASCs that have a cantilever TZ
			if (ascBlock.getWsCantileverTzName() != null) {
				Yard thisYard = ContextHelper.getThreadYard();
				assert(thisYard != null);
				YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);
				StackBlock stowageBlock = StackBlock.findStackBlock(yardModel, ascBlock.getAscBlockName());
				List<TransferZoneAssociation> transferZoneAssociations = TransferZoneAssociation.findAllTZAssociationsForStowageBin(stowageBlock.getAbnGkey());
				for (TransferZoneAssociation transferZoneAssociation : transferZoneAssociations) {
					// Every transfer zone association of the stowage block gets the block name as
					// its group name.
					transferZoneAssociation.setFieldValue(YardField.TZA_GROUP_NAME, ascBlock.getAscBlockName());
				}
				String wsTzName = ascBlock.getWsTzName();
				if (wsTzName != null) {
					StackBlock wsTz = StackBlock.findStackBlock(yardModel, wsTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(wsTz, wsWiMoveKinds);
				}
				String lsTzName = ascBlock.getLsTzName();
				if (lsTzName != null) {
					StackBlock lsTz = StackBlock.findStackBlock(yardModel, lsTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(lsTz, lsWiMoveKinds);
				}
				String cantTzName = ascBlock.getWsCantileverTzName();
				if (cantTzName != null) {
					StackBlock clTz = StackBlock.findStackBlock(yardModel, cantTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(clTz, clWiMoveKinds);
				}
				// Pending changes are flushed after each block, so later lookups in the same
				// session see the updated move kinds.
				HibernateApi.getInstance().flush();
			}
		}

		// Place the AGV at the ASC transfer zone
		Che agv05 = Che.findCheByShortName("AGV05", ContextHelper.getThreadYard());
		// The position is resolved for a 20-foot length.
		LocPosition ascTzPosition = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "01WS", null, EquipBasicLengthEnum.BASIC20);
		agv05.setCheLastKnownLocPos(ascTzPosition);
		endHibernate();

		Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();
		assertNotNull("The conrol action collection is null", controlActions);
		assertTrue("The size of control actions returned from solve completion event is not 1 {size =" + controlActions.size() + "]", controlActions.size() == 1);
		IAhtControlAction dispatchAction = AgvTestUtils.findControlActionForMove(controlActions, data.getUnitId());
		// The action type must match both Dispatch and CANTILEVER.
		assertTrue("Inter-block cantilever move is NOT dispatched",
				dispatchAction.getControlActionType().isMatchingAll(Arrays.asList(new String[]{"Dispatch", IAhtControlActionType.CANTILEVER})));
    }

    /**
     * Checks that the eligible transfer zones at origin and destination of an inter-block
     * cantilever move are not landside.
     */
    public void testAgvSchedulerForInterBlockCantileverMoveARGO95655() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
    	ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getInterBlockDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneCantileverMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();
        startHibernateAtYard1111();

        //Update TZ to allow certain move kinds - that's important to determine what "kind" of TZ it is
		WiMoveKindEnum[] wsWiMoveKinds = {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad};
		WiMoveKindEnum[] lsWiMoveKinds = {WiMoveKindEnum.YardMove, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad};
		WiMoveKindEnum[] clWiMoveKinds = {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad};
		TestDataCreator testDataCreator = testdataProvider.getTestDataCreator();
		Set<AscBlockData> ascBlocks = testDataCreator.getAscBlocks();
		for (AscBlockData ascBlock : ascBlocks) {
			// We'll use cantilever specific logic, so only apply for ASCs that have a cantilever TZ
			if (ascBlock.getWsCantileverTzName() != null) {
				Yard thisYard = ContextHelper.getThreadYard();
				assert(thisYard != null);
				YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);
				StackBlock stowageBlock = StackBlock.findStackBlock(yardModel, ascBlock.getAscBlockName());
				List<TransferZoneAssociation> transferZoneAssociations = TransferZoneAssociation.findAllTZAssociationsForStowageBin(stowageBlock.getAbnGkey());
				for (TransferZoneAssociation transferZoneAssociation : transferZoneAssociations) {
					transferZoneAssociation.setFieldValue(YardField.TZA_GROUP_NAME, ascBlock.getAscBlockName());
				}
				String lsTzName = ascBlock.getLsTzName();
				if (lsTzName != null) {
					StackBlock lsTz = StackBlock.findStackBlock(yardModel, lsTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(lsTz, lsWiMoveKinds);
				}
				String wsTzName = ascBlock.getWsTzName();
				if (wsTzName != null) {
					StackBlock wsTz = StackBlock.findStackBlock(yardModel, wsTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(wsTz, wsWiMoveKinds);
				}
				String cantTzName = ascBlock.getWsCantileverTzName();
				if (cantTzName != null) {
					StackBlock clTz = StackBlock.findStackBlock(yardModel, cantTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(clTz, clWiMoveKinds);
				}
				HibernateApi.getInstance().flush();
			}
		}
		
		WorkInstruction wi = _allMoveList.get(0).getCarryWi();
		IAhtMove move = AgvModelHelper.createAgvMove(wi);
		Map<ZoneLocationGroupType, IAhtWaypoint> startWps = move.getEligibleTransferZonesAtOrigin();
		assertNotNull(startWps);
		// Only the first waypoint of each map is checked.
		assertNotSame(ZoneLocationGroupType.LANDSIDE, startWps.values().iterator().next().getTransferPositionType());
		Map<ZoneLocationGroupType, IAhtWaypoint> endWps = move.getEligibleTransferZonesAtDestination();
		assertNotNull(endWps);
		assertNotSame(ZoneLocationGroupType.LANDSIDE, endWps.values().iterator().next().getTransferPositionType());

		endHibernate();
    }
	
	/**
	 * Builds a quay zone with a single queue pushing 20 cycles per hour, so the estimated
	 * completion time depends only on the given factor.
	 */
	private static IAhtZone createDummyAgvZoneWithPushRateFactor(double inFactor) {
		AhtZone agvZone = new AhtZone("pow", "pow") ;
		// Some random queue ID - it's not really used:
		String tempQueueNamePostfix = "XYZ";
		String agvZoneQueuePrimaryKey = agvZone.generateAgvZoneQueueName(tempQueueNamePostfix);
		AhtZoneQueue zoneQueue = new AhtZoneQueue(agvZoneQueuePrimaryKey,agvZoneQueuePrimaryKey, agvZone);
		// This rate is the base for every expected value in testGetEstimatedCompletionTime, so
		// changing it changes all of them.
		zoneQueue.setPushRate(20L);				// cycles/hour
		Map<Serializable, IAhtZoneQueue> defaultQueue = new HashMap<Serializable, IAhtZoneQueue>();
		defaultQueue.put(tempQueueNamePostfix, zoneQueue);
		agvZone.setAgvZoneQueueMap(defaultQueue);
		agvZone.setPushRateFactor(inFactor);
		// The zone type is set to Quay.
		agvZone.setZoneType(new ZoneType("Quay")); // Needed by getEstimatedCompletionTime()
		agvZone.addTransferZoneWaypoint(new QcWorkQueueAhtWaypoint(0L, "wq", 0L, "pow"));
		return agvZone;
	}
	
	/**
	 * This is a unit test to test AhtDeferralWorker.getEstimatedCompletionTime().
	 */
	public void testGetEstimatedCompletionTime() {
		// One cycle takes 3600000 / (20 cycles/hour × push rate factor) milliseconds: factor 1.0
		// gives 180000 (3 minutes), 0.5 gives 360000 (6 minutes) and 1.5 gives 120000 (2 minutes).
		doOneGetEstCompletionTimeTest(1.0, 180000L);
		doOneGetEstCompletionTimeTest(0.5, 360000L);
		doOneGetEstCompletionTimeTest(1.5, 120000L);
		// An expected value of -1 means a BizFailure is expected instead of a date; a factor of
		// zero or below must fail with PUSH_RATE_FACTOR_NEGATIVE.
		doOneGetEstCompletionTimeTest(0.0, -1L); // pushRateFactor too small
		doOneGetEstCompletionTimeTest(-1.0, -1L); // pushRateFactor too small
	}
	
	/**
	 * Builds a zone with the given factor and checks that the deferral worker's estimated
	 * completion lies within 100 ms of the expected offset from now. When the call throws
	 * BizFailure, the expected value must be -1 and the message key must be
	 * PUSH_RATE_FACTOR_NEGATIVE.
	 */
	private static void doOneGetEstCompletionTimeTest(double inPushRateFactor, long inExpectedCompleteTimeMillis) {
		try {
			IAhtZone zone = createDummyAgvZoneWithPushRateFactor(inPushRateFactor);
			IAhtWorker deferralWorker = new AhtDeferralWorker(zone, new AhtDeferralType("LiftAGV"));
			// The current time is taken just before the estimate, so the measured difference
			// includes only the time of that one call; the 100 ms band absorbs it.
			long nowMillis = (new Date()).getTime();
			Date complete = deferralWorker.getEstimatedCompletionTime();
			assertNotNull("testGetEstimatedCompletionTime(): getEstimatedCompletionTime() returned null", complete);
			long completeMillis = complete.getTime();
			long diffMillis = completeMillis - nowMillis;
			long milliPlusOrMinus = 100L;
			assertTrue("testGetEstimatedCompletionTime(): diffMillis not in range"
					, diffMillis > (inExpectedCompleteTimeMillis - milliPlusOrMinus) 
						&& diffMillis < (inExpectedCompleteTimeMillis + milliPlusOrMinus));
		} catch (BizFailure inBizFailure) {
			assertEquals("testGetEstimatedCompletionTime(): expected INVALID_COMPLETION_TIME", -1L, inExpectedCompleteTimeMillis);
			assertEquals("testGetEstimatedCompletionTime(): BizFailure key not PUSH_RATE_FACTOR_NEGATIVE"
					, ControlPropertyKeys.PUSH_RATE_FACTOR_NEGATIVE, inBizFailure.getMessageKey());
		}
	}
	
	
}
