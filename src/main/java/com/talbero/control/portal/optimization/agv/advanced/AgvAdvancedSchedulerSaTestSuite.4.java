package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import org.apache.log4j.Logger;

/**
 * Tests for the advanced AGV scheduler. Each test sets up data in one session and ends it. It then
 * runs the scheduler or dispatcher between sessions and reads the results back in a new session.
 */
public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {
	private Serializable _agvPoolGkey;
	private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
	private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();

	private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerSaTestSuite.class);

	/**
	 * Two discharge moves are linked as a tandem pair, and exactly two control actions and two
	 * work assignments are expected for them.
	 */
	public void testAgvSchedulerForTandemDschWithXmlData() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName("AGVTANDEMVESSEL");

		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoTandems.xml");
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		startHibernateAtYard1111();

		ChePool pool = _dschList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();

		// The pool is tied to the point of work in the first session, before the tandem setup is
		// done in the second.
		assignAgvPoolToPow(_dschList.get(0).getCarryChe().getChePool());

		endHibernate();

		startHibernateAtYard1111();

		WorkInstruction wi1 = null;
		WorkInstruction wi2 = null;
		// The data file must contain both unit ids; otherwise wi1 or wi2 stays null and the calls
		// below fail.
		for (BasicVesselDschOnAgvJobTestData moveTestData : _dschList) {
			String unitId = moveTestData.getUnitId();
			if ("TEST0000005".equals(unitId)) {
				wi1 = moveTestData.getCarryWi();
			} else if ("TEST0000006".equals(unitId)) {
				wi2 = moveTestData.getCarryWi();
			}
		}
		// Both moves get the same estimated time, 15 seconds after now.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, 15);
		wi1.setEstimatedMoveTime(calendar.getTime());
		wi2.setEstimatedMoveTime(calendar.getTime());

		// The flags pair up in order: wi1 is tandem with the next move and wi2 with the previous
		// one.
		wi1.updateWiIsTandemWithNext(true);
		wi2.updateWiIsTandemWithPrevious(true);
		HibernateApi.getInstance().update(wi1);
		HibernateApi.getInstance().update(wi2);
		endHibernate();

		ISolveStatusEvent solveStatusEvent = null;
		// A scheduler exception is only logged here. The test then fails at the null check below,
		// because no event was returned.
		try {
			solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		} catch (Exception e) {
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
		}
		assertNotNull(solveStatusEvent);
		// This cast assumes the completion event carries AGV control actions.
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
		assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);

		startHibernateAtYard1111();
		try {
			// Only assignments in the thread's yard are counted, so the size check of 2 covers
			// this yard alone.
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
					.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));
			List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			assertTrue("The size of work assignemnts returned from pre-dispatch is not 2", workAssignments.size() == 2);

			// Only AGV03 and AGV04 are checked for purpose and status; any other che is skipped.
			for (WorkAssignment workAssignment : workAssignments) {
				if (!"AGV03".equals(workAssignment.getWorkassignmentChe().getCheShortName())
						&& !"AGV04".equals(workAssignment.getWorkassignmentChe().getCheShortName())) {
					continue;
				}
				assertTrue("The move purpose is not 'ITV_RECEIVE' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]", WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum());
				assertTrue("The status is not 'PENDING_DISPATCH' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]", WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Verifies that an AGV which has left a parallel buffer on its way to the QC is too late
	 * for an opportunistic itv-cancel.
	 */
	public void testTooLateToCancelAgvOriginatingFromPbToQc() throws BizViolation {
		changeModelForYard1111("650821");

		startHibernateAtYard1111();

		ControlTestUtils.purgeMovesAndHistory();
		// create a discharge job
		BasicVesselDschOnAgvJobTestData dischargeData = initializeDschTestData();

		dischargeData.reset();
		ControlTestUtils.layoutYardWithParallelBuffers();

		positionAgvAtPb(dischargeData.getCarryChe());

		endHibernate();

		startHibernateAtYard1111();
		dischargeData.dispatchQcMove();

		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(dischargeData.getCarryChe(), dischargeData.getCarryWi());
		IAgvTaskDelegate agvTaskDelegate = (IAgvTaskDelegate) Roastery.getBean("agvTasks");
		// Travel to the QC is recorded first and leaving the origin second. After the exit, the
		// opportunistic cancel check must report too late.
		agvTaskDelegate.processAhtTravelToQcToLoad(wa, new Date());
		agvTaskDelegate.processAhtExitedOrigin(wa, new Date());

		assertTrue("Should NOT cancel an agv originating from PB to QC to fetch a discharge move; its too late.", ControlUtils.isTooLateForOpportunisticItvCancel(dischargeData.getCarryWi()));
		endHibernate();

		// The last position is read in a fresh session and must now be a yard section rather than
		// the buffer slot.
		startHibernateAtYard1111();
		LocPosition agvLastPos = dischargeData.getCarryChe().getCheLastKnownLocPos();
		assertTrue("Agv last position is NOT bumped to PB section.", AbstractBin.isBinInstanceOf(agvLastPos.getPosBin(), YardSection.class));
		endHibernate();

	}

	/**
	 * Every load work queue is given the same name, so the scheduler sees queues whose names are
	 * not unique. The data file must hold at least two moves, because the first two are checked.
	 */
	public void testRunSchedulerWithNonUniqueWorkqueues() throws BizViolation {
		changeModelForYard1111("650721");
		String workQueueName = "KRK_LOAD_Q";
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		endHibernate();
		startHibernateAtYard1111();

		List<BasicVesselLoadJobTestData> loadJobTestDataList = VesselLoadTestDataProvider.getTestData("testdata/steadystate/LoadToDifferentQc.xml");

		for (BasicVesselLoadJobTestData data : loadJobTestDataList) {
			data.reset(false);
		}

		ControlTestUtils.layoutYardWithParallelBuffers();
		endHibernate();
		startHibernateAtYard1111();
		// All moves are scheduled in the pool of the first move's carry che.
		Serializable agvPoolGKey = loadJobTestDataList.get(0).getCarryChe().getChePool().getPrimaryKey();
		for (BasicVesselLoadJobTestData data : loadJobTestDataList) {
			WorkInstruction carryWi = data.getCarryWi();
			WorkQueue wq = carryWi.getWiWorkQueue();
			wq.setFieldValue(MovesField.WQ_NAME, workQueueName);
			// An estimated time of now puts each move up for scheduling in the run below.
			carryWi.setEstimatedMoveTime(new Date());
			AgvTestUtils.assignItvPoolForPow(data);
		}
		endHibernate();
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);
		assertTrue("Agv scheduler execution failed.", solveStatusEvent.isSuccess());

		startHibernateAtYard1111();
		assertNotNull("Work instruction is NOT scheduled", loadJobTestDataList.get(0).getCarryWi().getWiItvWorkAssignment());
		assertNotNull("Work instruction is NOT scheduled", loadJobTestDataList.get(1).getCarryWi().getWiItvWorkAssignment());
		endHibernate();
	}

	// An AGV occupies the only free TP rack while the other TPs are temp-blocked,
	// so the scheduled AGV must stay pending dispatch.
	public void testChePrecendenceForAnOccupiedTp() throws BizViolation {

		// Che 101 is scheduled first while 102 is unavailable. Then 102 is parked on the only rack
		// left open, and the dispatcher alone is run.
		changeModelForYard1111("665941");
		startHibernateAtYard1111();

		ControlTestUtils.purgeAllAhts();
		purgeMovesAndHistory();

		BasicVesselLoadJobTestData data101 = VesselLoadTestDataProvider.getTestData("testdata/steadystate/VesselLoadTestDataForSmartParking.xml", "101");
		BasicVesselLoadJobTestData data102 = VesselLoadTestDataProvider.getTestData("testdata/steadystate/VesselLoadTestDataForSmartParking.xml", "102");

		data101.reset(false);
		data102.reset(false);

		ControlTestUtils.setupRacks(data101.getOriginAscBlockTzName());

		ControlTestUtils.layoutYardWithParallelBuffers();
		positionAgvAtPb(data101.getCarryChe());

		Serializable agvPoolGKey = AgvTestUtils.assignItvPoolForPow(data101);
		data101.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

		// keep 102 out of the first scheduler run
		data102.getCarryChe().setCheStatusEnum(CheStatusEnum.UNAVAIL);

		endHibernate();
		ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);
		startHibernateAtYard1111();

		WorkAssignment wa = getControlFinder().findFirstPendingWorkAssignmentForChe(data101.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		assertNotNull(wa);

		// 102 becomes available again before it is placed on the rack.
		data102.getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
		StackBlock tzBlock = StackBlock.findStackBlock(data101.getOriginAscBlockTzName());
		assertNotNull(tzBlock);
		Serializable laneGKey = null;
		List<AbstractBin> tpSlots = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		// The rack in column 1 gets AGV 102 and every stack in a higher column is temp-blocked.
		// That leaves no free transfer point for 101; column-1 non-rack stacks are left as they
		// are.
		for (AbstractBin tp : tpSlots) {
			YardStack stack = YardStack.downcast(tp);
			if (stack.isRack() && stack.getAstColIndex() == 1l) {
				DriveTimeTestUtils.placeAgvInPosition(data102.getCarryChe(), tp.getAbnName());
			} else if (stack.getAstColIndex() > 1) {
				StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), tp, "testChePrecendenceForAnOccupiedTp");
			}
		}

		endHibernate();
		// Only the dispatcher runs here, so it acts on the assignment made by the first scheduler
		// run.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		startHibernateAtYard1111();

		WorkAssignment agvWa = data101.getCarryWaFromWi();

		// No error details are expected, so staying pending must come from precedence and not from
		// a failure.
		assertNull(agvWa.getWorkassignmentErrorDetails());
		assertEquals("Agv should NOT be dispatched as the only availavle TP is occupied by an another Agv",
				WaStatusEnum.PENDING_DISPATCH, agvWa.getWorkassignmentStatusEnum());
		endHibernate();

	}


	/**
	 * Verifies that an idle Agv parked at a TP rack gets a reposition job into the parallel buffer range.
	 *
	 * @throws BizViolation
	 */
	public void testRepositionAgvToPB() throws BizViolation {
		changeModelForYard1111("665941");
		// One-element arrays let the lambdas below hand values to later sessions, since a lambda
		// can capture only effectively final locals.
		BasicVesselDschOnAgvJobTestData[] data101 = new BasicVesselDschOnAgvJobTestData[1];
		Che[] idleAgv = new Che[1];
		Serializable[] agvPoolGKey = new Serializable[1];

		sessionForYard1111()
				.invokeRunnable(() -> {
					purgeMovesAndHistory();
					ControlTestUtils.purgeAllAhts();
				}).throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					data101[0] = BasicVesselDschOnAgvJobTestData.getDefaultData();
					data101[0].reset(false);

					idleAgv[0] = ControlTestUtils.initAgvChe("AGV03");

					ControlTestUtils.setupRacks(data101[0].getDestinationAscBlockTzName());
					ControlTestUtils.layoutYardWithParallelBuffers();
					positionAgvAtPb(data101[0].getCarryChe());
					agvPoolGKey[0] = AgvTestUtils.assignItvPoolForPow(data101[0]);

					data101[0].getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

					// AGV03 is working but idle, which is the state the reposition run looks for.
					idleAgv[0].setCheStatusEnum(CheStatusEnum.WORKING);
					idleAgv[0].setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
				}).throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					// The carry che must still be idle before its discharge move is driven through
					// the QC steps.
					assertEquals(CheJobStepStateEnum.IDLE, data101[0].getCarryChe().getCheJobStepStateEnum());

					// dispatch the initial carry wi
					data101[0].dispatchCarryWi();
					// The steps run in this order: travel to the QC, fetch, hand over via the
					// platform, loaded at the QC. After them the carry move must be underway.
					data101[0].processAgvTravelToQcToLoad();
					WorkAssignment fetchWa = data101[0].initiateQcMove();
					data101[0].completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
					data101[0].completeAgvLoadedAtQc();
					assertEquals("Move should be carry underway", WiMoveStageEnum.CARRY_UNDERWAY, data101[0].getCarryWi().getWiMoveStage());

					// After the laden dispatch, auto dispatch is suspended for this che.
					getControlDispatcher().attemptLadenItvDispatch(data101[0].getCarryChe());
					data101[0].getCarryChe().setCheSuspendAutoDispatch(true);

				}).throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					StackBlock tzBlock = StackBlock.findStackBlock(data101[0].getDestinationAscBlockTzName());
					assertNotNull(tzBlock);
					Serializable laneGKey = null;
					List<AbstractBin> tpSlots = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
					LOGGER.info("Found " + tpSlots.size() + " TP slots for TZ " + tzBlock);
					WorkInstruction agvWi = null;
					for (AbstractBin tp : tpSlots) {
						YardStack stack = YardStack.downcast(tp);
						// The idle AGV is put in the column-1 rack, and the laden move's position
						// is set to that same rack. The idle AGV therefore stands where the laden
						// AGV is heading.
						if (stack.isRack() && stack.getAstColIndex() == 1l) {
							DriveTimeTestUtils.placeAgvInPosition(idleAgv[0], tp.getAbnName());
							HibernateApi.getInstance().update(idleAgv[0]);
							WorkInstruction wi1 = WorkInstruction.hydrate(data101[0].getCarryWi().getPrimaryKey());
							ControlTestUtils.findOrCreateTransferQueue();
							LocPosition tpPos = LocPosition.createYardPosition(getYrd1111(), tp.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);
							wi1.updateWiPosition(tpPos);
							HibernateApi.getInstance().update(wi1);
							LOGGER.info("Placed " + idleAgv[0] + " in rack " + stack + ", updated " + wi1.describeWi() + " to the same");
						} else if (stack.getAstColIndex() > 1) {
							StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), tp, "testChePrecendenceForAnOccupiedTp");
							LOGGER.info("Marked temp-blocked " + (stack.isRack() ? "rack " : "non-rack ") + stack);
						} else {
							LOGGER.info("Skipped over " + (stack.isRack() ? "rack " : "non-rack ") + stack);
						}
					}
				}).throwIfError();

		// The scheduler runs between sessions, and the helper checks its output in a new session.
		ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey[0]);
		assertParkingJobInParallelBufferRange(idleAgv[0]);
	}

	/**
	 * Requires at least one pending reposition assignment for the che. Only the first one's drive
	 * instruction is checked, and it must target a parallel buffer.
	 */
	private void assertParkingJobInParallelBufferRange(Che inAgv) throws BizViolation {
		sessionForYard1111()
				.invokeRunnable(() -> {
					List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(inAgv, WaMovePurposeEnum.ITV_REPOSITION);
					assertTrue(!waList.isEmpty());

					DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(waList.get(0));
					assertNotNull(di);
					assertTrue(di.getDiPosition().isParallelBuffer());
				}).throwIfError();
	}


	// Test verifies that an idle Agv parked at a TP with a pending claim is evicted by a parking action.
	public void testChePrecendenceIdleAgvOccupyingTpWithPendingClaim() throws BizViolation {

		// Che 101 is scheduled and dispatched first. Che 102 then idles on the column-1 rack,
		// which 101's move has claimed, and a second scheduler run must issue a parking action for
		// 102.
		changeModelForYard1111("665942");
		startHibernateAtYard1111();

		purgeMovesAndHistory();

		ControlTestUtils.purgeAllAhts();

		BasicVesselLoadJobTestData data101 = VesselLoadTestDataProvider.getTestData("testdata/steadystate/VesselLoadTestDataForSmartParking.xml", "101");
		BasicVesselLoadJobTestData data102 = VesselLoadTestDataProvider.getTestData("testdata/steadystate/VesselLoadTestDataForSmartParking.xml", "102");

		data101.reset(false);
		data102.reset(false);

		ControlTestUtils.setupRacks(data101.getOriginAscBlockTzName());

		ControlTestUtils.layoutYardWithParallelBuffers();
		positionAgvAtPb(data101.getCarryChe());

		Serializable agvPoolGKey = AgvTestUtils.assignItvPoolForPow(data101);
		data101.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

		// keep 102 out of the first scheduler run
		data102.getCarryChe().setCheStatusEnum(CheStatusEnum.UNAVAIL);

		endHibernate();
		ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);
		startHibernateAtYard1111();
		// This assignment comes from the first scheduler run, made while 102 was unavailable.
		WorkAssignment wa = getControlFinder().findFirstPendingWorkAssignmentForChe(data101.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		assertNotNull(wa);

		endHibernate();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		startHibernateAtYard1111();
		// The dispatcher must have moved 101's assignment out of pending dispatch before 102 is
		// placed.
		assertNotSame("Agv is NOT dispatched", WaStatusEnum.PENDING_DISPATCH, data101.getCarryWaFromWi().getWorkassignmentStatusEnum());
		endHibernate();

		// Now place idle agv 102 on a TP slot

		startHibernateAtYard1111();
		data102.getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
		StackBlock tzBlock = StackBlock.findStackBlock(data101.getOriginAscBlockTzName());
		assertNotNull(tzBlock);
		List<AbstractBin> tpSlots = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin tp : tpSlots) {
			YardStack stack = YardStack.downcast(tp);
			if (stack.isRack() && stack.getAstColIndex() == 1l) {
				DriveTimeTestUtils.placeAgvInPosition(data102.getCarryChe(), tp.getAbnName());
			} else if (stack.getAstColIndex() > 1) {
				StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), tp, "testChePrecendenceForAnOccupiedTp");
			}
		}

		endHibernate();
		// The second run uses the same pool key, so it sees both 101's claim and the idle 102.
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

		assertTrue("Aht scheduler execution failed", solveStatusEvent.isSuccess());

		assertTrue("Idle Agv parked at the TP which has a pending claim for an incoming production move is NOT evicted", AgvTestUtils.assertParkingControlAction(solveStatusEvent, data102.getCarryCheName()));
	}

}
