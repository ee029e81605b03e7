/*
 * Tests that AGV pre-dispatch turns planner control actions into work assignments, covering a
 * cancel sent for an already pre-dispatched move and a laden AGV whose delivery was
 * hard-cancelled. setUp loads vessel-load test data and hands every point of work in it to the AGV
 * pool in A4 dispatch mode. It then builds a problem snapshot from the basic configuration, merged
 * with the moves, workers and zones read from the database for that pool. Each test builds control
 * actions from that snapshot with getTestControlAction, wraps them in a solve-completion event and
 * passes it to AgvTestUtils.preDispatch. It then checks the returned work assignments, with each
 * phase in its own Hibernate session.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.business.agv.TestAgvSchedulerSolveCompletionEvent;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.data.util.TestDataCreator;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.AhtControlCommandTypeControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ControlDispatcherPeaPreDispatchSaTestSuite extends BaseControlTestCase
{
	/**
	 * Resets workflow rule artifacts and switches the yard 1111 model once per test instance,
	 * before setUp runs for each test.
	 */
	public ControlDispatcherPeaPreDispatchSaTestSuite(String inS)
	{
		super(inS);
		resetWorkflowRulesArtifacts();
		changeModelForYard1111("41007");
		Logger.getLogger(ControlDispatcherPeaPreDispatchSaTestSuite.class).setLevel(Level.INFO);
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		// Clears the live positionable cache for the thread's current yard inside a yard 1111
		// session, and throwIfError is called on the result so setUp does not go on silently if
		// the runnable failed.
		sessionForYard1111()
				.invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey()))
				.throwIfError();
		ControlTestUtils.setAhtPoolName("AGVPD");

		// One XML file feeds both lists: _loadList holds the vessel load moves the tests use, and
		// _allMoveList holds every move whose point of work gets reassigned.
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(
				TEST_LOAD_DATA_XML);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		startHibernateAtYard1111();
		// The pool of the first load move's carrying CHE is taken as the AGV pool, and its gkey is
		// later passed to the snapshot reader.
		ChePool pool = _loadList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		assignAgvPoolToPow();
		endHibernate();

		startHibernateAtYard1111();
		_agvJobStepProjectionsProvider = (IAhtJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");

		// Starts from the basic configuration and appends the two action types the cancel test
		// uses, plus a job step model that matches actions whose command type is CANCEL and
		// consists of a single IDLE step.
		AhtProblemSnapshot snapshot =
				(AhtProblemSnapshot) AgvModelHelper.readAgvModelBasicConfiguration();
		snapshot.getAgvControlActionTypes().add(new AhtControlActionType("CancelFirstCycle"));
		snapshot.getAgvControlActionTypes().add(new AhtControlActionType("DispatchBusySecondCycle"));
		IAhtJobStepModelContext cancelJSM =
				new AhtJobStepModelContext(
						"AGV_CANCEL",
						"AGV_CANCEL",
						new AhtControlCommandTypeControlActionPredicate(Arrays
								.asList(new ControlCommandType[] { ControlCommandType.CANCEL })),
						Arrays.asList(new IAhtJobStepType[] { new AhtJobStepType("IDLE") }));
		snapshot.getJobStepModels().add(cancelJSM);
		_reader = new AhtSnapshotReader(_agvPoolGkey);
		// Reads the model for the AGV pool from the database, and its snapshot time, moves,
		// workers and zones are copied into the configuration snapshot after the session ends.
		IAhtModel modelData = _reader.readModelFromDatabase();

		endHibernate();

		snapshot.setSnapshotTime(modelData.getSnapshotTime());
		snapshot.setMoves(modelData.getMoves());
		//Ensure comparing on instances that belong to this snapshot
		for (IAhtMove move : snapshot.getMoves())
		{
			move.setMoveKind(snapshot.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey()));
		}
		snapshot.setWorkers(modelData.getWorkers());
		snapshot.setZones(modelData.getZones());
		//Ensure comparing on instances that belong to this snapshot
		for (IAhtZone zone : snapshot.getZones())
		{
			((AhtZone)zone).setZoneType((ZoneType) snapshot.getZoneTypes().findByNameKey(zone.getZoneType().getNameKey()));
		}
		// Control actions carried over from the basic configuration are removed so the snapshot
		// holds none until tests build their own, and a null collection is left alone.
		if (snapshot.getControlActions() != null)
		{
			snapshot.getControlActions().clear();
		}
		_snapshot = snapshot;
		// Built after cancelJSM was added, so the AGV_CANCEL model is among those findJobStepModel
		// can match.
		_jobStepConfig = new ControlActionJobStepModelConfigurator(
				_snapshot.getJobStepModels().getCollection());
	}

	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}




	/**
	 * Pre-dispatches a DispatchBusySecondCycle action for worker 1 and move 1, then pre-dispatches
	 * a CancelFirstCycle action for the same worker and move, aimed at the work assignment just
	 * created. It expects the first work instruction of that assignment to pass the
	 * isN4InitiatedItvCancelInProgress check.
	 */
	public void testCancellationOfPreDispatchedMove() {
		try
		{
			TestAgvSchedulerSolveCompletionEvent agvSolveCompletionEvent =
				new TestAgvSchedulerSolveCompletionEvent();

			startHibernateAtYard1111();
			IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner)
				PortalApplicationContext.getBean("agvJobStepPlanner");
			// The planner is initialised with the same snapshot the test control actions are drawn
			// from.
			jobStepPlanner.init(_agvJobStepProjectionsProvider, _snapshot);


			List<IAhtControlAction> controlActionsList = new ArrayList<>();
			IAhtControlAction controlAction1 = getTestControlAction(1, 1, "DispatchBusySecondCycle");
			// The action is marked assigned and its move is queued as the worker's next assigned
			// move before the event is built.
			controlAction1.markAssigned();

			controlActionsList.add(controlAction1);
			controlAction1.getWorker().addNextAssignedMove(controlAction1.getMove());

			agvSolveCompletionEvent.setControlActions(controlActionsList);

			// Asserts a single pending-dispatch assignment on worker 1's CHE and keeps its gkey,
			// which is used to reload the assignment in the next session.
			Serializable wa1Gkey = preDispatchAndVerifyMove(agvSolveCompletionEvent, controlAction1,
				getControlDispatcher());

			endHibernate();

			startHibernateAtYard1111();
			//Now send in a predispatch of a cancel instruction for the move preDispatched above
			IAhtControlAction controlAction2 = getTestControlAction(1, 1, "CancelFirstCycle");
			// getTestControlAction returns the same snapshot move instance for index 1, so setting
			// the job gkey here points the shared move at the assignment pre-dispatched above.
			controlAction2.getMove().setJobGKey(wa1Gkey);
			// Clearing drops the dispatch action, so the event carries only the cancel action.
			controlActionsList.clear();
			controlActionsList.add(controlAction2);
			controlAction2.markAssigned();
			agvSolveCompletionEvent.setControlActions(controlActionsList);

			List<WorkAssignment> workAssignments = AgvTestUtils.preDispatch(agvSolveCompletionEvent);
			// Flushes pending changes before wa1 is reloaded by gkey and its instructions are
			// read.
			_hibernateApi.flush();
			assertNotNull("The null workassignment list returned by predispatch", workAssignments);
			assertTrue("The size of workassignment list returned by predispatch is != 1" +
				" [size=" + workAssignments.size() + "]", workAssignments.size() == 1);
			WorkAssignment wa1 = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class,
				wa1Gkey);
			WorkInstruction wi1 = ControlUtils.listWisForWa(wa1).get(0);
			assertTrue("The work instruction wi1 does not indicate an opportunistic cancel request:" +
				ControlUtils.describeWi(wi1), ControlUtils.isN4InitiatedItvCancelInProgress(wi1));
			endHibernate();
		}
		catch (BizViolation bv)
		{
			// Business violations fail the test with their message, while other exceptions
			// propagate to the test runner.
			fail(bv.getMessage());
		}
	}

	/**
	 * Creates a container in the yard and plans its load. The AGV at worker index 1 picks it up
	 * and gets a laden dispatch, which is then hard-cancelled before auto dispatch is re-enabled.
	 * The test expects pre-dispatch of a DispatchBusySingle action for that AGV to return no work
	 * assignments.
	 */
	public void testLadenAGVNotPreDispatchedToAnotherMoveWhenIdle() {
		try
		{
			startHibernateAtYard1111();

			String ctrID = "PRE12247574";
			// Removes any unit with this id and every work assignment before the unit is created
			// and its load planned.
			ControlTestUtils.purgeUnit(ctrID);
			ControlTestUtils.purgeAllWorkAssignments();
			UnitYardVisit uyv =
					ControlTestUtils.createUnitInYard(ctrID, "4200", "010141.1");
			BasicVesselLoadJobTestData testData =
					_loadList.get(1);
			PointOfWork pow = testData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, testData.getCvId(), "010182",
						pow);
			
			// Worker index 1 in the snapshot supplies the gkey used to load the carrying CHE
			// entity.
			IAhtWorker agv = _snapshot.getWorkers().getByIndex(1);
			Che carryChe = (Che) HibernateApi.getInstance().get(Che.class, agv.getGkey());
			ControlTestUtils.purgeChe("AGV02");
			endHibernate();
			
			startHibernateAtYard1111();
			WorkAssignment carryWa =
					ControlTestUtils.findOrCreateWorkAssignment(carryChe, loadWi);
			assertNotNull(carryWa);
			// Simulates the AGV arriving at the ASC and being loaded at the current time, after
			// which attemptLadenItvDispatch must return a delivery assignment for the laden CHE.
			testData.arriveAgvAtAscToLoad(carryWa);
			Date date = Calendar.getInstance().getTime();
			_agvTasks.processAhtLoadedAtAsc(carryWa, date);
			WorkAssignment deliverWa =
					getControlDispatcher().attemptLadenItvDispatch(carryChe);
			assertNotNull("dispatch by CheDispatcher", deliverWa);
			
			endHibernate();

			TestAgvSchedulerSolveCompletionEvent agvSolveCompletionEvent =
					new TestAgvSchedulerSolveCompletionEvent();

			startHibernateAtYard1111();
			IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner)
					PortalApplicationContext.getBean("agvJobStepPlanner");
			jobStepPlanner.init(_agvJobStepProjectionsProvider, _snapshot);


			List<IAhtControlAction> controlActionsList = new ArrayList<>();
			IAhtControlAction controlAction1 = getTestControlAction(1, 1, "DispatchBusySingle");
			controlAction1.markAssigned();

			controlActionsList.add(controlAction1);
			controlAction1.getWorker().addNextAssignedMove(controlAction1.getMove());

			agvSolveCompletionEvent.setControlActions(controlActionsList);
			endHibernate();
			
			startHibernateAtFcy111();
			// Accepts a hard cancel of the delivery assignment, using the same timestamp as the
			// load.
			_agvTasks.processAhtCancelAccepted(deliverWa, "Hard cancel", date);
			
			endHibernate();

			startHibernateAtFcy111();
			// The CHE is reloaded by gkey in this session before its suspend-auto-dispatch flag is
			// cleared. As a result, that flag is not what keeps the AGV out of the following
			// pre-dispatch.
			carryChe = (Che) HibernateApi.getInstance().get(Che.class, carryChe.getCheGkey());
			carryChe.setCheSuspendAutoDispatch(Boolean.FALSE);
			endHibernate();
			
			startHibernateAtFcy111();
			List<WorkAssignment> workAssignments = AgvTestUtils.preDispatch(agvSolveCompletionEvent);
			_hibernateApi.flush();
			
			// An empty list means the laden AGV was given no new move.
			assertTrue("The workassignment list returned by predispatch...", workAssignments.isEmpty());
			endHibernate();
		}
		catch (BizViolation bv)
		{
			fail(bv.getMessage());
		}finally{
			// Runs on every exit path, including an assertion failing while a session is still
			// open.
			endHibernate();
		}
	}

	/**
	 * Runs pre-dispatch for the event and asserts it returns exactly one assignment. The
	 * assignment must be in PENDING_DISPATCH status, and its CHE gkey must equal that of the
	 * action's worker, loaded by the worker's gkey. It returns that assignment's gkey.
	 */
	private Serializable preDispatchAndVerifyMove(TestAgvSchedulerSolveCompletionEvent inAgvSolveCompletionEvent, IAhtControlAction inControlAction1, IControlDispatcher inControlDispatcher) throws BizViolation {
		List<WorkAssignment> workAssignments =
				AgvTestUtils.preDispatch(inAgvSolveCompletionEvent);
		assertNotNull("The null workassignment list returned by predispatch", workAssignments);
		assertTrue("The size of workassignment list returned by predispatch is != 1", workAssignments.size() == 1);
		WorkAssignment workAssignment = workAssignments.get(0);
		assertTrue("The status of wa1 is not pending dispatch" +
			"[waStatus=" + workAssignment.getWorkassignmentStatusEnum() + "]", workAssignment.getWorkassignmentStatusEnum() == WaStatusEnum.PENDING_DISPATCH);
		Che che1 = (Che) HibernateApi.getInstance().get(Che.class, inControlAction1.getWorker().getGkey());
		assertTrue("The che for WA[cheName=" + workAssignment.getWorkassignmentChe().getCheShortName() +
			"] is different from intended che[name=" + che1.getCheShortName() + "]",
			workAssignment.getWorkassignmentChe().getCheGkey().equals(che1.getCheGkey()));
		return workAssignment.getWorkassignmentGkey();
	}

	/**
	 * Looks up the worker and move by index in the snapshot's index sets, creates a new action
	 * type from the given name, and lets the configurator pick the job step model matching the
	 * built action. The same indices yield the same worker and move instances on every call, so
	 * the (1, 1, "CancelFirstCycle") action shares the move of the earlier (1, 1,
	 * "DispatchBusySecondCycle") action.
	 */
	private IAhtControlAction getTestControlAction(int inTestWorkerIndex, int inTestMoveIndex, String inControlActionType) {
		IndexSet<IAhtWorker> agvWorkers = _snapshot.getWorkers();
		IndexSet<IAhtMove> agvMoves = _snapshot.getMoves();
		AhtControlAction agvControlAction =
			new AhtControlAction(agvWorkers.getByIndex(inTestWorkerIndex), agvMoves.getByIndex(inTestMoveIndex),
				new AhtControlActionType(inControlActionType));
		agvControlAction.setJobStepModelContext(_jobStepConfig.findJobStepModel(agvControlAction));
		return agvControlAction;
	}

	/**
	 * For each move in _allMoveList, makes the point of work reached through its carry work
	 * instruction's work queue owned by the AGV pool, with dispatch mode A4.
	 */
	private void assignAgvPoolToPow() {
		ChePool agvPool = _loadList.get(0).getCarryChe().getChePool();
		for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
			PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool(agvPool);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}
	}

	private AhtSnapshotReader _reader =  null;
	private AhtProblemSnapshot _snapshot = null;
	/**
	 * Built in setUp from the snapshot's job step models and used by getTestControlAction to
	 * attach a model to each action.
	 */
	private ControlActionJobStepModelConfigurator _jobStepConfig;
	private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<>();
	private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<>();
	private Set<String> _cvIds = new HashSet<>();
	private Serializable _agvPoolGkey;
	private TestDataCreator _testDataCreator;
	private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPeaPreDispatchSaTestSuite.class);

	private static final String TEST_LOAD_DATA_XML =
		"testdata/agvdata/ControlDispatcherPeaPreDispatchSaTestSuite_testRedispatchOfPreDispatchedMove.xml";
	/**
	 * Used to simulate AGV load-at-ASC and cancel-accepted events.
	 */
	private final AgvTasks _agvTasks = new AgvTasks();
	private IAhtJobStepProjectionsProvider _agvJobStepProjectionsProvider;
}
