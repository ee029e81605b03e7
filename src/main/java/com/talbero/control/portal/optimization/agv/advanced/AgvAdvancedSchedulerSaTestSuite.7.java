package com.talbero.control.portal.optimization.agv.advanced;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.MockDriveTimeManager;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.reassign.AgvAdvancedSchedulerTestUtils;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.IBeforeSolveEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang.time.DateUtils;

/**
 * Tests for the advanced AGV scheduler. Each test loads its own move data into the shared fields
 * before any scheduler run.
 */
public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

	/**
	 * Set from the pool of the first move's carry CHE, inside a session, before the scheduler
	 * runs.
	 */
	private Serializable _agvPoolGkey;
    private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<>();
	private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<>();
	/**
	 * Wildcard element types let these fields take the lists returned by the data provider; they
	 * are only read from.
	 */
	private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<>();
	private List<? extends BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<>();
	/**
	 * This is to test AGV schedule is zone balance in case of discharge moves
	 */
	public void testAgvSchedulerForVesselDischargeZoneBalance() throws BizViolation {

		ControlTestUtils.setAhtPoolName ("ARGO111614");

		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml");
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // With an empty move list the pool is not assigned and _agvPoolGkey is left
                // unchanged.
                if(!_allMoveList.isEmpty()) {
                    ChePool pool = _allMoveList.get(0).getCarryChe().getChePool(); 
                    assertNotNull(pool);
                    _agvPoolGkey = pool.getPoolGkey();                
                    assignAgvPoolToPow(pool);
                }
            }
        });
		
		sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// AGV03 is taken out of service before the solve, so the scheduler plans with the
				// remaining AGVs only.
				Che agv03 = Che.findCheByShortName("AGV03", ContextHelper.getThreadYard());
				agv03.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
			}
		});

		MultiKeyMap driveTimes = new MultiKeyMap();
		// The map is keyed by ordered pair, so the 40.0 drive time is entered in both directions;
		// a one-way entry would not be found when looking up the reverse pair.
		driveTimes.put("", "000QC02VV02-dsch-33A", 40.0d);
		driveTimes.put("000QC02VV02-dsch-33A", "", 40.0d);
		IDriveTimeManager	driveTimeManager	= new MockDriveTimeManager(20,driveTimes);


		Collection<IAhtControlAction> controlActions = runAdvancedAgvScheduler(driveTimeManager);

		// check for zone balance of AGVs
		boolean foundDispatchForContainer3 = false;
		for(IAhtControlAction action : controlActions) {
			// This needs at least three moves in the data file, or get(2) throws
			// IndexOutOfBoundsException. The loop does not break, so a later match has the same
			// effect as the first.
			if(action.getMove().getNameKey().equals(_allMoveList.get(2).getUnitId())
					&& action.getControlActionType().isMatchingAny(Arrays.asList("Dispatch"))) {
				foundDispatchForContainer3 = true;
			}
		}
		assertTrue("AGV assignment is not balanced", foundDispatchForContainer3);
	}

    public void testIgnoreAscFetchTimeBeforeAgvAssignment(){
        ControlTestUtils.setAhtPoolName ("ARGO128314");
        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml", null, null,null,null,null,null,null);
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
        BasicVesselLoadJobTestData moveData2 = _loadList.get(1);

        sessionForYard1111().invokeRunnable(() -> {
            if (!_allMoveList.isEmpty()) {
                ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
                assertNotNull(pool);
                _agvPoolGkey = pool.getPoolGkey();
                assignAgvPoolToPow(pool);
            }

            Date now = new Date();
            //Make AGV#1 as soonest available AGV
            moveData1.getCarryWi().setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES)));
            moveData2.getCarryWi().setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(4, TimeUnit.MINUTES)));

            //Make the ASC of move 2 available later
            Date dispJspStartTime = new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(150, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(dispJspStartTime.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, moveData2.getFetchChe(), moveData2.getCarryWi());

            //Take the carry AGV of move 2 out of service
            moveData2.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
        });

        // No drive time manager is passed here, unlike the zone balance tests.
        Collection<IAhtControlAction> controlActions = runAdvancedAgvScheduler(null);
        boolean isMove1Assigned = false;
        for(IAhtControlAction action : controlActions) {
            if(action.getMove().getJobId().equals(moveData1.getUnitId())
                    && action.getControlActionType().isMatchingAny(Arrays.asList("Dispatch"))) {
                isMove1Assigned = true;
                break;
            }
        }
        assertTrue("Dispatch out of sequence.", isMove1Assigned);
    }

    public void testAgvSchedulerZoneBalance() throws BizViolation {

        ControlTestUtils.setAhtPoolName("ARGO111614");

        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml",
                "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml", null, null, null, null, null, null);
        _dschList = testdataProvider.getVesselDischargeMoveList();
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {

                WorkInstruction loadWi1 = _loadList.get(0).getCarryWi();
                //make sure AGV1 is in the same zone
                Che loadChe = _loadList.get(0).getCarryChe();
                // AGV1 is idle at load 1's from-position and holds a pending ITV receive
                // assignment for it before the solve.
                loadChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                loadChe.setCheLastKnownLocPos(loadWi1.getWiFromPosition());
                WorkAssignment itvLoadWa = WorkAssignment.create(loadChe, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
                loadWi1.updateWiItvWorkAssignment(itvLoadWa);

                WorkInstruction loadWi2 = _loadList.get(1).getCarryWi();
                WorkInstruction discWi = _dschList.get(0).getCarryWi();

                // The calendar offsets add up: load 1 and the discharge get now + 60 s, and load 2
                // gets now + 120 s.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND, 60);
                loadWi1.setEstimatedMoveTime(calendar.getTime());
                discWi.setEstimatedMoveTime(calendar.getTime());
                calendar.add(Calendar.SECOND, 60);
                loadWi2.setEstimatedMoveTime(calendar.getTime());
            }
        });

        // Pool assignment is done in its own session after the WI and CHE state above has been
        // set.
        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                if (!_allMoveList.isEmpty()) {
                    ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
                    assertNotNull(pool);
                    _agvPoolGkey = pool.getPoolGkey();
                    assignAgvPoolToPow(pool);
                }
            }
        });

        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                Che agv05 = Che.findCheByShortName("AGV05", ContextHelper.getThreadYard());
                agv05.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
            }
        });

        MultiKeyMap driveTimes = new MultiKeyMap();
        IDriveTimeManager driveTimeManager = new MockDriveTimeManager(20, driveTimes);
        Collection<IAhtControlAction> controlActions = runAdvancedAgvScheduler(driveTimeManager);
        // check for zone balance of AGVs
        boolean foundDispatchForContainer3 = false;
        for (IAhtControlAction action : controlActions) {
            // Index 2 is the third entry in the provider's combined list of two loads and one
            // discharge; the list must hold at least three moves.
            if (action.getMove().getNameKey().equals(_allMoveList.get(2).getUnitId())
                    && action.getControlActionType().isMatchingAny(Arrays.asList("Dispatch"))) {
                foundDispatchForContainer3 = true;
            }
        }
        assertTrue("AGV assignment is not balanced", foundDispatchForContainer3);
    }

	/**
	 * ASC initiated moves should be handled same as initiated twins.
	 * Both twin moves should get the same transfer type.
	 */
	public void testSameTransferTypeForTwinMoves() throws BizViolation {

		// EMT offsets are 120 + i * 10, giving 120 and 130 for runs 0 and 1, and 160 and 170 for
		// runs 4 and 5. The ASC put interval stays at 300 throughout.
		int putCraneMoveInterval = 5 * 60;
		int emtStartBase = 2 * 60;

		StringBuilder msg = new StringBuilder();
		// Transfer-type mismatches are collected into msg and asserted once at the end, so every
		// scenario block still runs. Each block stops at its first mismatch. The size checks fail
		// at once.
		boolean failed = false;
		int startRun;
		int endRun;


		// base scenario, control test: make sure twins are assigned on the same transfer type
		startRun = 0;
		endRun = 1;

		for (int i = startRun; i <= endRun; i++) {

			int emtFromNow = emtStartBase + i * 10;

			Collection<IAhtControlAction> controlActions = runAscInitiatedAgvTest(emtFromNow, putCraneMoveInterval, 0, null);

			// Exactly one control action per twin is expected, so the set check compares two
			// transfer types.
			assertTrue(controlActions.size() == 2);

			Set<String> transferTypes = new HashSet<>();

			for (IAhtControlAction controlAction : controlActions) {
				transferTypes.add(controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER));
			}

			if (transferTypes.size() != 1) {
				failed = true;
				msg.append(String.format("Expect same transfer type for twins without ASC initiated moves (run: %d, EMT from now: %s, ASC put interval: %d). ", i, emtFromNow, putCraneMoveInterval));
				break;
			}
		}

		// one ASC initiated twin move
		startRun = 4;
		endRun = 5;

		for (int i = startRun; i <= endRun; i++) {

			int emtFromNow = emtStartBase + i * 10;

			Collection<IAhtControlAction> controlActions = runAscInitiatedAgvTest(emtFromNow, putCraneMoveInterval, 1, null);

			assertTrue(controlActions.size() == 2);

			Set<String> transferTypes = new HashSet<>();

			for (IAhtControlAction controlAction : controlActions) {
				transferTypes.add(controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER));
			}

			if (transferTypes.size() != 1) {
				failed = true;
				msg.append(String.format("Expect same transfer type for twins with one ASC initiated move (run: %d, EMT from now: %s, ASC put interval: %d). ", i, emtFromNow, putCraneMoveInterval));
				break;
			}
		}

		// both twin moves ASC initiated
		startRun = 1;
		endRun = 2;

		for (int i = startRun; i <= endRun; i++) {

			// Offsets here step by 5: 125 and 130 for runs 1 and 2. This block does not check the
			// action count.
			int emtFromNow = emtStartBase + i * 5;

			Collection<IAhtControlAction> controlActions = runAscInitiatedAgvTest(emtFromNow, putCraneMoveInterval, 2, null);

			Set<String> transferTypes = new HashSet<>();

			for (IAhtControlAction controlAction : controlActions) {
				transferTypes.add(controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER));
			}

			if (transferTypes.size() != 1) {
				failed = true;
				msg.append(String.format("Expect same transfer type for ASC initiated twin moves (run: %d, EMT from now: %s, ASC put interval: %d). ", i, emtFromNow, putCraneMoveInterval));
				break;
			}
		}

		// both twins dispatched during the AGV scheduler run
		startRun = 1;
		endRun = 1;

		for (int i = startRun; i <= endRun; i++) {

			int emtFromNow = emtStartBase + i * 5;

			// The listener fires before the solve and creates transfer plans for both twins, so
			// both are dispatched during the scheduler run rather than before it.
			Collection<IAhtControlAction> controlActions = runAscInitiatedAgvTest(emtFromNow, putCraneMoveInterval, 2, Arrays.asList(new ProblemSolverEventListener<IBeforeSolveEvent>(false) {
				@Override
				public void onEvent(IBeforeSolveEvent inEvent) {
					// create transfer plans for both twins
					createTransferPlanForTwinLoad(_allTwinMoveList.get(0), true, true);
				}
			}));

			assertTrue("Need pre-dispatch both twins", controlActions.size() == 2);

			Set<String> transferTypes = new HashSet<>();

			for (IAhtControlAction controlAction : controlActions) {
				transferTypes.add(controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER));
			}

			if (transferTypes.size() != 1) {
				failed = true;
				msg.append(String.format("Expect same transfer type for ASC initiated twin moves dispatched during the AGV scheduler run (run: %d, EMT from now: %s, ASC put interval: %d). ", i, emtFromNow, putCraneMoveInterval));
				break;
			}

			// The session is ended in finally so a failed assertion does not leave it open for the
			// next run.
			startHibernateAtYard1111();
			try {
				BaseTwinCntrMoveTestData loadData = _allTwinMoveList.get(0);
				// Each carry WI must have an ITV work assignment after the run, showing both twins
				// were dispatched.
				assertNotNull("Work Assignment not found for Wi1", loadData.getCarryWi1().getWiItvWorkAssignment());
				assertNotNull("Work Assignment not found for Wi2", loadData.getCarryWi2().getWiItvWorkAssignment());
			} finally {
				endHibernate();
			}
		}


		// update transfer plan before solve
		startRun = 1;
		endRun = 1;

		for (int i = startRun; i <= endRun; i++) {

			int emtFromNow = emtStartBase + i * 5;

			Collection<IAhtControlAction> controlActions = runAscInitiatedAgvTest(emtFromNow, putCraneMoveInterval, 2, Arrays.asList(new ProblemSolverEventListener<IBeforeSolveEvent>(false) {
				@Override
				public void onEvent(IBeforeSolveEvent inEvent) {
					// create transfer plan for the second twin only
					createTransferPlanForTwinLoad(_allTwinMoveList.get(0), false, true);
				}
			}));

			assertTrue("Need pre-dispatch both twins", controlActions.size() == 2);

			Set<String> transferTypes = new HashSet<>();

			for (IAhtControlAction controlAction : controlActions) {
				transferTypes.add(controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER));
			}

			if (transferTypes.size() != 1) {
				failed = true;
				msg.append(String.format("Expect same transfer type for ASC initiated twin moves and second twin dispatched during the AGV scheduler run (run: %d, EMT from now: %s, ASC put interval: %d). ", i, emtFromNow, putCraneMoveInterval));
				break;
			}

			startHibernateAtYard1111();
			try {
				BaseTwinCntrMoveTestData loadData = _allTwinMoveList.get(0);
				assertNotNull("Work Assignment not found for Wi1", loadData.getCarryWi1().getWiItvWorkAssignment());
				assertNotNull("Work Assignment not found for Wi2", loadData.getCarryWi2().getWiItvWorkAssignment());
			} finally {
				endHibernate();
			}
		}

		assertTrue(msg.toString(), !failed);
	}

	/**
	 * empty pre-dispatch before AGV scheduler.
	 * make sure it does not predispatch AGVs with active CheSwap.
	 *
	 */
	public void testSkipPreDispatchAgvWithActiveCheSwap(){
		ControlTestUtils.setAhtPoolName ("123435");
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml", null, null,null,null,null,null,null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
		BasicVesselLoadJobTestData moveData2 = _loadList.get(1);

		//AGV 1 is the pre-dispatch agv,
		sessionForYard1111().invokeCallable(() -> {
				WorkInstruction wi1 = moveData1.getCarryWi();
				// WI 1's EMT is 200 s in the past and WI 2's is now, so move 1 is the earlier one
				// and AGV 1 is the pre-dispatch candidate.
				wi1.setEstimatedMoveTime(DateUtils.addSeconds(ArgoUtils.timeNow(), -200));
				WorkInstruction wi2 = moveData2.getCarryWi();
				wi2.setEstimatedMoveTime(ArgoUtils.timeNow());

				moveData1.dispatchCarryWi();

				WorkAssignment unladenWa2 = moveData2.dispatchCarryWi();
				// Move 2's AGV is dispatched and already at the ASC, so its current assignment is
				// active when the swap is created.
				moveData2.arriveAgvAtAscToLoad(unladenWa2);

			return null;
		});

		sessionForYard1111().invokeCallable(() -> {
			ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
			return null;
		});

		// The pool gkey is passed explicitly. It must be set by the session above before this
		// call.
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, null);
		// The completion event of this solve is reused below, so the solve must succeed before the
		// swap is set up.
		assertTrue(solveStatusEvent.isSuccess());


		//Start a CheSwap between AGV1 and AGV2
		sessionForYard1111().invokeCallable(() -> {
			Che agv1 = moveData1.getCarryChe();
			Che agv2 = moveData2.getCarryChe();
			WorkAssignment agv1OldWa = moveData1.getCarryWaFromWi();
			WorkAssignment agv2OldWa = moveData2.getCarryWaFromWi();
			Che asc1 = moveData1.getFetchChe();
			WorkInstruction wi = moveData1.getCarryWi();
			// The swap is created after the solve, so the solve result does not include it. Only
			// the pre-dispatch step below can skip AGVs because of it.
			CheSwap swap = CheSwap.create(agv1, agv1OldWa, agv2, agv2OldWa, asc1, wi);
			assertNotNull(swap);
			return null;
		});

		int waSize =
				sessionForYard1111().invokeCallable(() -> {
					//pre-dispatch and count the newly created work assignments
					List<WorkAssignment> was = AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent());
					return was.size();
				}).getResult();
		assertEquals("No new pending WA should be created for AGVs involved in CheSwap ", 0, waSize);
	}

}
