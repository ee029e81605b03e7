package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * System tests for the advanced AGV scheduler. Each test loads move data from XML files, assigns
 * the AGV pool of the first move to the point of work, runs the scheduler and checks the returned
 * control actions or the work assignments stored for the yard.
 */
public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

	private Long _yardKey;
	private Serializable _agvPoolGkey;
	private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
	private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();
	private List<? extends BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<BaseTwinCntrMoveTestData>();
	private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerSaTestSuite.class);

	/**
	 * testAgvSchedulerForQueryPerformanceTestingForLDC: test to make sure that the agv scheduler run with LDC is faster than without.
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvSchedulerForQueryPerformanceTestingForLDC() throws InterruptedException, ExecutionException,
			TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName("AGVLOADVESSEL");
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// The yard key is read inside the transaction because it comes from the thread
				// user context that PersistenceTemplate sets up.
				_yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
			}

		});
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffBlk.xml",
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml", null, null, null, null,
				null, null);
		_allMoveList = testdataProvider.getAllMoveList();
		// Run a dry run for getting cache loaded first
		CodeTimer ct1 = new CodeTimer(LOGGER);
		runAgvSchedulerWithXmlData();
		ct1.report(Level.INFO, " Test AgvSchedulerWithXmlData Dry Run ");
		// Clearing the cache here makes the next timed run the one without LDC.
		YardTestUtils.clearLivePositionableCacheForYard(_yardKey);
		// Each timed run reads the same two files into a new provider and replaces _allMoveList,
		// so all three runs schedule the same set of moves.
		ContainerMoveTestDataProvider testdataProvider2 = new ContainerMoveTestDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffBlk.xml",
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml", null, null, null, null,
				null, null);
		_allMoveList = testdataProvider2.getAllMoveList();
		CodeTimer ct3 = new CodeTimer(LOGGER);
		runAgvSchedulerWithXmlData();
		ct3.report(Level.INFO, " Test AgvSchedulerWithXmlData without LDC ");
		ContainerMoveTestDataProvider testdataProvider3 = new ContainerMoveTestDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffBlk.xml",
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml", null, null, null, null,
				null, null);
		_allMoveList = testdataProvider3.getAllMoveList();
		// The cache is rebuilt before the timer starts, so the rebuild cost is left out of the
		// "with LDC" timing.
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
		CodeTimer ct2 = new CodeTimer(LOGGER);
		runAgvSchedulerWithXmlData();
		ct2.report(Level.INFO, " Test AgvSchedulerWithXmlData with LDC");
		// The cache is cleared again so that later tests do not run with it.
		YardTestUtils.clearLivePositionableCacheForYard(_yardKey);
		// The comparison is strict, so equal timings also fail the test. Both timings include the
		// data loading done inside runAgvSchedulerWithXmlData, not only the solve.
		assertTrue("Running with LDC should be faster", ct2.getTotalMillis() < ct3.getTotalMillis());

	}

	/**
	 * testAgvSchedulerForVesselLoad: This test intended to test the functionality of agv scheduler with one load move.
	 * Expected result: One load move will be returned.
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvSchedulerForVesselLoad() throws InterruptedException, ExecutionException, TimeoutException,
			BizViolation {
		ControlTestUtils.setAhtPoolName("AGVLOADVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselLoadDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();
		Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();
		// we expect to get only one load move from this test
		assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);
		assertTrue("Ths control action move has a move kind which is not a Load move. The move type is ["
				+ controlActions.iterator().next().getMove().getMoveKind() + "]", controlActions.iterator().next().getMove()
				.getMoveKind().equals(new MoveKind("LOAD")));
	}

	/**
	 * testAgvSchedulerForPluggedInReeferVesselLoad: This test intended to verify that we will skip stacking job that has a reefer container with power on
	 *
	 */
	public void testAgvSchedulerForPluggedInReeferVesselLoad() throws InterruptedException, ExecutionException,
			TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName("AGVLOADVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselLoadDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		// The unit id is kept outside the session so that the second session can look up the work
		// assignment by id.
		String unitId = null;
		// Update the load container to require power and plug it in
		startHibernateAtYard1111();
		try {
			UnitFacilityVisit ufv = _loadList.get(0).getUfv();
			ufv.getUfvUnit().updateRequiresPower(Boolean.TRUE);
			ControlTestUtils.powerOnReefer(ufv);
			unitId = ufv.getUfvUnit().getUnitId();
		} finally {
			endHibernate();
		}

		runAgvSchedulerWithXmlData();
		// Load move for reefer with power plugged on should not be created
		startHibernateAtYard1111();
		try {
			// A null result means the scheduler created no work assignment for the plugged-in
			// reefer.
			WorkAssignment workAssignment = getControlFinder().findWorkAssignment(unitId);
			assertNull("WorkAssignment should not be created for unit [" + unitId + "]", workAssignment);
		} finally {
			endHibernate();
		}

	}

	/**
	 * testAgvSchedulerForVesselLoadWithParkingMove: This test intended to test the parking functionality.
	 * One stacking move and one parking move should be created.
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvSchedulerForVesselLoadWithParkingMove() throws InterruptedException, ExecutionException,
			TimeoutException, BizViolation {
		// Offsets are in seconds. TEST0000001 is due in 10 s and TEST0000002 in 15*60 = 900 s, and
		// the later move is expected to produce the parking (ITV_REPOSITION) assignment.
		setUpDataForTwoLoadMoves("AGVVESSEL", 10, 15*60);
		ISolveStatusEvent solveStatusEvent = null;
		// A scheduler exception is only logged here, but the assertNotNull below still fails when
		// no event came back.
		try {
			solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		} catch (Exception e) {
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
		}
		assertNotNull(solveStatusEvent);
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent())
				.getControlActions();
		// we expect to get two control actions from pre-dispatch
		assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);

		startHibernateAtYard1111();
		try {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment").addDqPredicate(
					PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));

			List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			assertTrue("The size of work assignemnts returned from pre-dispatch is not 2", workAssignments.size() == 2);
			// Together with the size check of 2 above, both counts being 1 means exactly one
			// assignment of each purpose.
			int repositionStatusCount = 0;
			int receiveStatusCount = 0;
			for (WorkAssignment workAssignment : workAssignments) {
				assertTrue(
						"The move purpose is not 'ITV_REPOSITION' or 'ITV_RECEIVE' for WA[gkey=" + workAssignment.getWorkassignmentGkey()
								+ "]", WaMovePurposeEnum.ITV_REPOSITION == workAssignment.getWorkassignmentMovePurposeEnum()
								|| WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum());
				assertTrue("The status is not 'PENDING_DISPATCH' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]",
						WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
				if (WaMovePurposeEnum.ITV_REPOSITION == workAssignment.getWorkassignmentMovePurposeEnum()) {
					repositionStatusCount++;
				} else if (WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum()) {
					receiveStatusCount++;
				}
			}
			// we expect to get one repositioning move because of parking
			assertTrue("The size of 'ITV_REPOSITION' work assignemnts returned from pre-dispatch is not 1",
					repositionStatusCount == 1);
			// we expect to get the stacking move
			assertTrue("The size of 'ITV_RECEIVE' work assignemnts returned from pre-dispatch is not 1", receiveStatusCount == 1);
		} finally {
			endHibernate();
		}
    }

	/**
	 * testAgvSchedulerForArgo53411: two load moves with the same estimated move time are scheduled and their
	 * work assignments are marked as sending; then the estimated move times are moved 30s later and the
	 * scheduler is run twice more.
	 */
	public void testAgvSchedulerForArgo53411() throws InterruptedException, ExecutionException, TimeoutException,
			BizViolation {
		// Both moves get an estimated move time 15*60 = 900 s ahead, so neither is earlier than
		// the other.
		setUpDataForTwoLoadMoves("AGVVESSEL", 15*60, 15*60);
		ISolveStatusEvent solveStatusEvent = null;
		solveStatusEvent =
						ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent())
				.getControlActions();
		// we expect to get two control actions from pre-dispatch
		assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);

		startHibernateAtYard1111();
		try {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment").addDqPredicate(
					PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));

			List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			assertTrue("The size of work assignemnts returned from pre-dispatch is not 2", workAssignments.size() == 2);
			for (WorkAssignment workAssignment : workAssignments) {
				assertTrue(
						"The move purpose is not 'ITV_REPOSITION' or 'ITV_RECEIVE'for WA[gkey=" + workAssignment.getWorkassignmentGkey()
								+ "]", WaMovePurposeEnum.ITV_REPOSITION == workAssignment.getWorkassignmentMovePurposeEnum()
								|| WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum());
				assertTrue("The status is not 'PENDING_DISPATCH' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]",
						WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
				// Marking both assignments SENDING inside the session makes the following
				// scheduler runs see the moves as already dispatched.
				workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
			}
		} finally {
			endHibernate();
		}
        // update data
		startHibernateAtYard1111();
        try {
            for (BasicVesselLoadJobTestData moveTestData : _loadList) {
                String unitId = moveTestData.getUnitId();
                WorkInstruction carryWi = moveTestData.getCarryWi();
                // The calendar starts from the current time, not from the earlier estimate. Both
                // test units therefore get now + 30 s rather than 900 s + 30 s, and any other unit
                // gets now.
                Calendar calendar = Calendar.getInstance(); // creates calendar

                // Since the move gets dispatched, so the ETA get increased by 30s
                if ("TEST0000001".equals(unitId) || "TEST0000002".equals(unitId)) {
                    calendar.add(Calendar.SECOND, 30); // adds 30s
				}

                carryWi.setEstimatedMoveTime(calendar.getTime());

            }
		} finally {
			endHibernate();
		}

		solveStatusEvent =
				ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);

		// we run it again
		solveStatusEvent =
						ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);
	}

	/**
	 * Prepares two vessel-load moves. The offsets are seconds added to the current time for
	 * TEST0000001 and TEST0000002, and any other unit gets the current time. It also stores
	 * _loadList and _agvPoolGkey and places AGV01 and AGV02 at the QC transfer zone.
	 */
	private void setUpDataForTwoLoadMoves(String inPoolName, int inMoveTimeOffsetForMove1, int inMoveTimeOffsetForMove2){
		ControlTestUtils.setAhtPoolName(inPoolName);
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselLoadDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml");
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		startHibernateAtYard1111();
		// The pool comes from the carry CHE of the first move, so an empty load list fails here
		// with an index error.
		ChePool pool = _loadList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		assignAgvPoolToPow(_loadList.get(0).getCarryChe().getChePool());
		endHibernate();

		startHibernateAtYard1111();
		String qcTzName = null;
		String ascTzName = null;
		for (BasicVesselLoadJobTestData moveTestData : _loadList) {
			// The transfer zone names are taken from the first move that yields both names. After
			// that, later moves do not change them.
			if (qcTzName == null || ascTzName == null) {
				qcTzName = moveTestData.getLocSlotQcTz();
				ascTzName = moveTestData.getOriginTzPosition();
			}
			String unitId = moveTestData.getUnitId();
			WorkInstruction carryWi = moveTestData.getCarryWi();
			Calendar calendar = Calendar.getInstance(); // creates calendar

			if ("TEST0000001".equals(unitId)) {
				calendar.add(Calendar.SECOND, inMoveTimeOffsetForMove1); // adds the offset in seconds
			} else if ("TEST0000002".equals(unitId)) {
				calendar.add(Calendar.SECOND, inMoveTimeOffsetForMove2); // adds the offset in seconds
			}
			carryWi.setEstimatedMoveTime(calendar.getTime());

		}
		Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
		Che agv02 = Che.findCheByShortName("AGV02", ContextHelper.getThreadYard());
		LocPosition qcTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper
				.getThreadYard().getYrdId(), qcTzName, null, EquipBasicLengthEnum.BASIC20);
		LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper
				.getThreadYard().getYrdId(), ascTzName, null, EquipBasicLengthEnum.BASIC20);
		// Both AGVs start at the same QC transfer zone position, so neither has a head start
		// toward the load moves.
		agv01.setCheLastKnownLocPos(qcTzPosiion);
		agv02.setCheLastKnownLocPos(qcTzPosiion);

		endHibernate();

	}


	/**
	 * testAgvSchedulerForParkingMove: This test tests a parking case for one load move whose estimated move time
	 * is 15 minutes later; a repositioning work assignment is expected for AGV01, then the scheduler is run again.
	 */
	public void testAgvSchedulerForParkingMove() throws InterruptedException, ExecutionException,
			TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName("AGVVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselLoadDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml");
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		startHibernateAtYard1111();
		ChePool pool = _loadList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		assignAgvPoolToPow(_loadList.get(0).getCarryChe().getChePool());
		endHibernate();
		// update data
		startHibernateAtYard1111();
		String qcTzName = null;
		String ascTzName = null;
		for (BasicVesselLoadJobTestData moveTestData : _loadList) {
			if (qcTzName == null || ascTzName == null) {
				qcTzName = moveTestData.getLocSlotQcTz();
				ascTzName = moveTestData.getOriginTzPosition();
			}
			String unitId = moveTestData.getUnitId();
			WorkInstruction carryWi = moveTestData.getCarryWi();
			Calendar calendar = Calendar.getInstance(); // creates calendar

			if ("TEST0000001".equals(unitId)) {
				// Only TEST0000001 is pushed 15 minutes ahead. Any other unit in the file gets the
				// current time.
				calendar.add(Calendar.MINUTE, 15); // adds 15 minutes
			}
			carryWi.setEstimatedMoveTime(calendar.getTime());

		}
		Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
		LocPosition qcTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper
				.getThreadYard().getYrdId(), qcTzName, null, EquipBasicLengthEnum.BASIC20);
		LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper
				.getThreadYard().getYrdId(), ascTzName, null, EquipBasicLengthEnum.BASIC20);
		agv01.setCheLastKnownLocPos(qcTzPosiion);
		
		endHibernate();

		ISolveStatusEvent solveStatusEvent = null;
		try {
			solveStatusEvent =
					ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		} catch (Exception e) {
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
		}
		assertNotNull(solveStatusEvent);
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent())
				.getControlActions();
		// we expect to get one control action from pre dispatch
		assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);

		startHibernateAtYard1111();
		try {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment").addDqPredicate(
					PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));

			List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			assertTrue("The size of work assignemnts returned from pre-dispatch is not 1", workAssignments.size() == 1);
			for (WorkAssignment workAssignment : workAssignments) {
				// Only assignments for AGV01 are checked for purpose and status. An assignment for
				// another AGV would pass these checks.
				if("AGV01".equals(workAssignment.getWorkassignmentChe().getCheShortName())){
					assertTrue(
							"The move purpose is not 'ITV_REPOSITION' for WA[gkey=" + workAssignment.getWorkassignmentGkey()
									+ "]", WaMovePurposeEnum.ITV_REPOSITION == workAssignment.getWorkassignmentMovePurposeEnum());
					assertTrue("The status is not 'PENDING_DISPATCH' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]",
							WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
				}
			}
		} finally {
			endHibernate();
		}

		// Run the pre dispatch again
		startHibernateAtYard1111();
		// The pool is looked up again by name and created if absent, instead of reusing the gkey
		// taken from the move data.
		_agvPoolGkey = ControlTestUtils.findOrCreateChePool("AGVVESSEL").getPoolGkey();
		endHibernate();

		solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);
	}


	/**
	 * Picks the pool from the first single move, or else from the first twin move. When both lists
	 * are empty, _agvPoolGkey keeps its value from the earlier run (null if none). The listener
	 * list may be null.
	 */
	private Collection<IAhtControlAction> runAgvSchedulerWithXmlData(@Nullable List<ProblemSolverEventListener> inProblemSolverEventListeners) {

    	// find agv pool from move data and assign it to the point of work
		startHibernateAtYard1111();
		if (!_allMoveList.isEmpty()) {
			ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
		} else if (!_allTwinMoveList.isEmpty()) {
			ChePool pool = _allTwinMoveList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
		}
		endHibernate();

		ISolveStatusEvent solveStatusEvent =
				ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, inProblemSolverEventListeners);
		assertNotNull(solveStatusEvent);
		return ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
	}

	private Collection<IAhtControlAction> runAgvSchedulerWithXmlData() {
		// Runs without extra solver event listeners.
		return runAgvSchedulerWithXmlData(null);
	}
}
