/*
 * Runs integration tests of the AGV job step planner against a problem snapshot read from a
 * spreadsheet. setUp builds that snapshot and loads solutions, workflow rules and job step
 * configurations. Each test then gets the "agvJobStepPlanner" bean and initialises it with the
 * spreadsheet-backed projections provider and the snapshot. It creates or finds control actions
 * with getTestAssignment, requests estimates (full, up to a step, backward chain or forward chain)
 * and asserts that the resulting times or durations were filled in. Tests change the snapshot's
 * workers, moves and control actions in place, so they depend on setUp building it from the
 * spreadsheet.
 */
package com.talbero.control.portal.optimization.agv;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.ExcelBackedAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.AhtControlCommandTypeControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.util.AbstractAgvExcelReader;
import com.talbero.control.portal.optimization.agv.util.AgvExcelFileReader;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is the base class for AGV Job Step Model API test suite.
 */
public class BaseAgvJsmAPISaTestSuite extends BaseControlTestCase {

	/**
	 * Takes the test name and passes it to the base case. Raises AgendaKnowledgeHelper logging to
	 * DEBUG so rule agenda activity shows in the test output.
	 */
	public BaseAgvJsmAPISaTestSuite(String inS) {
		super(inS);
		Logger.getLogger(AgendaKnowledgeHelper.class).setLevel(Level.DEBUG);
	}

	protected void setUp() throws Exception {
		super.setUp();

		// The snapshot read here is the only problem data the tests use; every planner init below
		// receives this instance.
		_reader = new AgvExcelFileReader(AGV_MODEL_SPREADSHEET);
		_snapshot = _reader.readAgvModel();

		// Solutions, workflow rules and job step configurations must be loaded before any planner
		// init, because the planner resolves job step models through them.
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		resetWorkflowRulesArtifacts(); // reload the workflow rules
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Verify the basic functionality of JobStepEstimator execution.
	 */
	public void testJobStepEstimatorExecution() {

		try {
			// The planner is looked up by bean name and must be initialised before any estimate
			// call.
			IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner)PortalApplicationContext.getBean(
				"agvJobStepPlanner");
			jobStepPlanner.init(ExcelBackedAhtJobStepProjectionsProvider.getInstance(),_snapshot);

			// Create an assignment
			IAhtControlAction assignment = getTestAssignment(jobStepPlanner, 1, 1);

			List<IAhtControlAction> assignments = new ArrayList<IAhtControlAction>(1);
			assignments.add(assignment);
			jobStepPlanner.updateAllEstimates(assignments);

			assertNotNull("Null completion time returned for assignment: " + assignment.getWorker() + "-" + assignment.getMove(), assignment.getEstimatedCompletionTime());

		} catch (BizViolation bv) {
			fail(bv.getMessage());
		}
	}

	/**
	 * testCheDurationAPI
	 * Verify the basic functionality of JobStepModelContext execution.
	 */
	public void testCheDurationAPI() {

		// Builds every action for every move and worker pair with a null filter and registers them
		// before init, so the planner sees the full action set.
		try {
			Map<IAhtControlActionType, Collection<IAhtControlAction>> map =
				_snapshot.createActionsWithInclusiveFilter(_snapshot.getMoves().getCollection(), _snapshot.getWorkers().getCollection(), null);

			for (Collection<IAhtControlAction> item : map.values()) {
				_snapshot.getControlActions().addAll(item);
			}

			IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner)PortalApplicationContext.getBean(
				"agvJobStepPlanner");
			jobStepPlanner.init(ExcelBackedAhtJobStepProjectionsProvider.getInstance(), _snapshot);

			// The potential jobs are the snapshot's registered actions, including those just
			// added.
			Collection<IAhtControlAction> potentialJobs = getPotentialJobsList();

			// Estimates are made up to each of the three travel-to-collect step types in turn;
			// verifyJobEstimates then checks only the steps present in each action's sequence.
			jobStepPlanner.createEstimatesUpTo(potentialJobs, new AhtJobStepType(CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getName()));
			jobStepPlanner.createEstimatesUpTo(potentialJobs, new AhtJobStepType(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getName()));
			jobStepPlanner.createEstimatesUpTo(potentialJobs, new AhtJobStepType(CheJobStepStateEnum.TORAILTOCOLLECTCNTR.getName()));

			verifyJobEstimates(potentialJobs);

		} catch (BizViolation bv) {
			fail(bv.getMessage());
		}
	}

	/**
	 * testBackwardChainingAPI
	 * Test Backward chaining estimation
	 */
	public void testBackwardChainingAPI() {
		try {
			IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
			jobStepPlanner.init(ExcelBackedAhtJobStepProjectionsProvider.getInstance(),_snapshot);

			IAhtMove move = _snapshot.getMoves().getByIndex(2);
			// The target step is arriving at the row to collect a container, for the move at index
			// 2.
			IAhtJobStepType jobStepType = new AhtJobStepType(CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getName());

		    // Planned time is snapshot time plus 2 minutes 10 seconds; for example, a snapshot at
		    // 10:00:00 gives 10:02:10 as the time the chain works back from.
		    Calendar estimationCalendar = Calendar.getInstance();            
            estimationCalendar.setTime(_snapshot.getSnapshotTime());           
		    estimationCalendar.add(Calendar.MINUTE, 2);                     
		    estimationCalendar.add(Calendar.SECOND, 10);
		    Date plannedTime = estimationCalendar.getTime();    
		    
			AhtJsmBackwardChainRequest request = 
				new AhtJsmBackwardChainRequest(move, plannedTime, AhtJobStepTypeAdapter.getAdapter(jobStepType), 
						null, null);
			List<AhtJsmBackwardChainRequest> requests = new ArrayList<AhtJsmBackwardChainRequest>(1);
			requests.add(request);
			
			// The result is written onto the move, so the assertion reads the planned arrival at
			// the drive stage of the requested step.
			jobStepPlanner.getBackwardChainReadyTimeEstimateForJob(requests);

			assertNotNull(requests.get(0).getAgvMove().getPlannedArrivalTime(request.getProjectedJobStepTypeAdapter().getDriveStage()));

		} catch (BizViolation bv) {
			fail(bv.getMessage());
		}
	}

	/**
	 * testForwardChainingAPI
	 * Test Forward chaining estimation
	 */
	public void testForwardChainingAPI() {
		try {
			IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");

			jobStepPlanner.init(ExcelBackedAhtJobStepProjectionsProvider.getInstance(),_snapshot);

			// Move 1 is handled first so that, when worker 1 does not hold it yet, it is queued
			// ahead of move 2. The action checked afterwards is the one for move 2.
			IAhtControlAction controlAction = getTestAssignment(jobStepPlanner, 1, 1);
			controlAction = getTestAssignment(jobStepPlanner, 1, 2);
			
			IAhtWorker testWorker = controlAction.getWorker();

			List<IAhtWorker> testWorkers = new ArrayList<IAhtWorker>(1);
			testWorkers.add(testWorker);
			// Forward chaining runs per worker with the KEEP command, filling the completion time
			// on the worker's queued actions.
			jobStepPlanner.getForwardChainCompletionTimeEstimateForChe(testWorkers, ControlCommandType.KEEP);

			assertNotNull(controlAction.getEstimatedCompletionTime());

		} catch (BizViolation bv) {
			fail(bv.getMessage());
		}
	}    

	/**
	 * testCancelChainingAPI
	 * Test Cancel Move action
	 */
	public void testCancelChainingAPI() {
		try {
			// Both action types must be in the snapshot before createActionsWithInclusiveFilter,
			// so that cancel and second-cycle dispatch actions are generated.
			_snapshot.getAgvControlActionTypes().add(new AhtControlActionType("CancelFirstCycle"));
			_snapshot.getAgvControlActionTypes().add(new AhtControlActionType("DispatchBusySecondCycle"));
			
			// A job step model matching only CANCEL command actions, whose sequence is the single
			// IDLE step.
			IAhtJobStepModelContext cancelJSM = new AhtJobStepModelContext("AGV_CANCEL", "AGV_CANCEL",
				new AhtControlCommandTypeControlActionPredicate(Arrays.asList(ControlCommandType.CANCEL)),
				Arrays.asList(new IAhtJobStepType[]{new AhtJobStepType("IDLE")}));
			_snapshot.getJobStepModels().add(cancelJSM);			
						
			Map<IAhtControlActionType, Collection<IAhtControlAction>> map =
					_snapshot.createActionsWithInclusiveFilter(_snapshot.getMoves().getCollection(), _snapshot.getWorkers().getCollection(), null);

				for (Collection<IAhtControlAction> item : map.values()) {
					_snapshot.getControlActions().addAll(item);
				}
			
			IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");

			jobStepPlanner.init(ExcelBackedAhtJobStepProjectionsProvider.getInstance(), _snapshot);
						
			// The defaults 1 and 1 stay when no worker matches. Without a break, the last busy
			// worker in the receive drive stage wins, together with its first assigned move.
			int workerIndex = 1;
			int moveIndex = 1;
			for (IAhtWorker worker : _snapshot.getWorkers()) {
				if (worker.isBusy() 
						&& AhtJobStepTypeAdapter.getAdapter(worker.getJobStepType()).getDriveStage().equals(AhtDriveStage.RECEIVE_STAGE)){
					workerIndex = worker.getIndex();
					moveIndex = worker.getAssignedMoves().get(0).getIndex();
				}
			}
					
			// With keep mode off, an assigned move yields its Cancel action. Move 2, if not
			// assigned to this worker, yields a Dispatch/Busy/SecondCycle action.
			IAhtControlAction cancelAction = getTestAssignment(jobStepPlanner, workerIndex, moveIndex, false);

			IAhtControlAction dispatchAction = getTestAssignment(jobStepPlanner, workerIndex, 2, false);
			
			// The cancel and dispatch actions are linked both ways so the planner estimates them
			// as one pair.
			dispatchAction.setRelatedAction(cancelAction);
			cancelAction.setRelatedAction(dispatchAction);
			
			// The dispatch action is estimated only up to its empty-to-origin step, resolved
			// within its own job step model, before the full update of both actions.
			jobStepPlanner.createEstimatesUpTo(Arrays.asList(dispatchAction), 
					dispatchAction.getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig));
			
			assertNotNull(dispatchAction.getJobStepEstimate(dispatchAction.getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig)).getEstimatedJobStepEnd());
			
			jobStepPlanner.updateAllEstimates(Arrays.asList(cancelAction, dispatchAction));
			
			assertNotNull(cancelAction.getEstimatedCompletionTime());
			assertNotNull(dispatchAction.getEstimatedCompletionTime());
			
			// The estimated crane time at the laden-at-destination stage becomes the planned time
			// for a backward chain back to the empty-at-origin stage.
			Date putCraneEmt = dispatchAction.getMove().getEstimatedCraneMoveTime(AhtJobStepTypeAdapter.LadenAtDest.getDriveStage());
			AhtJsmBackwardChainRequest request = new AhtJsmBackwardChainRequest(dispatchAction.getMove(), putCraneEmt, AhtJobStepTypeAdapter.EmptyAtOrig, dispatchAction.getControlActionType(), null);
			jobStepPlanner.getBackwardChainReadyTimeEstimateForJob(Arrays.asList(request));
			
			assertNotNull(dispatchAction.getMove().getPlannedArrivalTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage()));
		} catch (BizViolation bv) {
			fail(bv.getMessage());
		}
	}
	
	/**
	 * Keep mode is the default: an unassigned move is attached to the worker rather than
	 * dispatched.
	 */
	private IAhtControlAction getTestAssignment(IAhtJobStepPlanner inAgvJobStepPlanner,int inTestWorkerIndex, int inTestMoveIndex) throws BizViolation {
		return getTestAssignment(inAgvJobStepPlanner, inTestWorkerIndex, inTestMoveIndex, true);	
	}

	/**
	 * Picks one of four paths. Assigned with keep: find the Keep action. Assigned without keep:
	 * find the Cancel action. Unassigned with keep: queue the move, bind it and create a Keep
	 * action. Unassigned without keep: unbind and find the Dispatch/Busy/SecondCycle action.
	 */
	private IAhtControlAction getTestAssignment(IAhtJobStepPlanner inAgvJobStepPlanner,int inTestWorkerIndex, int inTestMoveIndex, boolean isKeepingByDefault) throws BizViolation {

		IndexSet<IAhtWorker> agvWorkers = _snapshot.getWorkers();
		IndexSet<IAhtMove> agvMoves = _snapshot.getMoves();

		IAhtControlAction agvControlAction = null;
		Collection<String> dispatchFilter = new ArrayList<>();
		
		if (agvWorkers.getByIndex(inTestWorkerIndex).getAssignedMoves().contains(agvMoves.getByIndex(inTestMoveIndex))) {			
			if(isKeepingByDefault) {
				dispatchFilter.add("Keep");				
			} else {				
				dispatchFilter.add("Cancel");
			}	
			agvControlAction = _snapshot.findActionWithInclusiveFilter(agvWorkers.getByIndex(inTestWorkerIndex), agvMoves.getByIndex(inTestMoveIndex), dispatchFilter);
		} else {
			if(isKeepingByDefault) {
				dispatchFilter.add("Keep");
				// Queues the move on the worker and sets the move's job key to the worker's gkey,
				// so that the created Keep action matches an assigned job.
				agvWorkers.getByIndex(inTestWorkerIndex).addNextAssignedMove(agvMoves.getByIndex(inTestMoveIndex));
				agvMoves.getByIndex(inTestMoveIndex).setJobGKey(agvWorkers.getByIndex(inTestWorkerIndex).getGkey());
				agvControlAction = _snapshot.createActionWithInclusiveFilter(agvWorkers.getByIndex(inTestWorkerIndex), agvMoves.getByIndex(inTestMoveIndex), dispatchFilter);
				// The created action is registered so that later lookups and getPotentialJobsList
				// include it.
				_snapshot.getControlActions().add(agvControlAction);
			} else {
				dispatchFilter.add("Dispatch");
				dispatchFilter.add("Busy");
				dispatchFilter.add("SecondCycle");
				
				// The job key is cleared so the move reads as unassigned when the dispatch action
				// is searched for.
				agvMoves.getByIndex(inTestMoveIndex).setJobGKey(null);
				agvControlAction = _snapshot.findActionWithInclusiveFilter(agvWorkers.getByIndex(inTestWorkerIndex), agvMoves.getByIndex(inTestMoveIndex), dispatchFilter);
			}			
		}

		return agvControlAction;
	}

	private Collection<IAhtControlAction> getPotentialJobsList() {
		return _snapshot.getControlActions().getCollection();
	}

	/**
	 * For each action, checks each of the three collect step types only when that type is in the
	 * action's job step sequence.
	 */
	private void verifyJobEstimates(Collection<IAhtControlAction> inPotentialAssignments) {
		for (IAhtControlAction potentialAssignment : inPotentialAssignments) {

			IAhtJobStepType unladen = _snapshot.getJobStepTypes().getByKey("TOROWTOCOLLECTCNTR");

			if (potentialAssignment.getJobStepModelContext().getJobStepSequence().contains(unladen))
				assertTrue(-0.1 < potentialAssignment.getJobStepDurationEstimate(unladen).doubleValue());

			unladen = _snapshot.getJobStepTypes().getByKey("TOSHIPTOCOLLECTCNTR");

			if (potentialAssignment.getJobStepModelContext().getJobStepSequence().contains(unladen))
				assertTrue(-0.1 < potentialAssignment.getJobStepDurationEstimate(unladen).doubleValue());

			unladen = _snapshot.getJobStepTypes().getByKey("TORAILTOCOLLECTCNTR");

			if (potentialAssignment.getJobStepModelContext().getJobStepSequence().contains(unladen))
				assertTrue(-0.1 < potentialAssignment.getJobStepDurationEstimate(unladen).doubleValue());

		}
	}

	private AbstractAgvExcelReader _reader = null;
	private AhtProblemSnapshot _snapshot = null;

	private static final Logger LOGGER = Logger.getLogger(BaseAgvJsmAPISaTestSuite.class);

	// Spreadsheet holding the AGV model used by the tests
	public static final File AGV_MODEL_SPREADSHEET = new File(AgvTestUtils.getAgvModelSpreadsheetName());

}
