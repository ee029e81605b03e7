/*
 * Reads an ASC model from an Excel block file and runs the scheduler on it for up to three rounds,
 * passing the next imminent jobs in through the solve context each time. After each round, the
 * assigned moves are removed from the model and each assigned worker's moves are unassigned from
 * the end time of its last assigned move. Up to seven remaining moves are then made imminent for
 * the next round. The model and the solve context live across rounds, so each round sees the
 * changes made by the one before.
 */
package com.talbero.control.simulation.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.AscSchedulerBaseTestCase;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscExcelBlockFileReader;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.combined.ISchedulerSolver;
import com.talbero.control.simulation.combined.SchedulerSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  Calculates the schedule solution from the model file and asserts we get some assignments
 */
public class AscSchedulerIdSnapshotSolverSaTestSuite extends AscSchedulerBaseTestCase {

    public AscSchedulerIdSnapshotSolverSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
	public void setUp() throws Exception {
        super.setUp();
    }



    /**
     * Test that the scheduler runs on the model read from the file.
     */
    public void testImminentDispatchSolver() throws Exception {
        // The model is read once and then changed in place by every round.
        IAscModel grandModel = getModel();

        final int iterationCount = 3;


        // At most three rounds run; the loop ends sooner when a round leaves no moves.
        for (int i = 0; i < iterationCount; i++) {
            // The list is cleared so each round handles only its own assignments; without this,
            // moves already removed would be handled again, and the non-empty check would pass on
            // old results.
            _cheAssignments.clear();


            // The snapshot the solver sees is whatever SimulationTestUtils.nextImminentJobs
            // returns for the model as it stands now.
            _solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", processModel(grandModel));

            /* Run solve test here */
            _solveContext.setProperty("USER_CONTEXT", getUserContext());
            // These are set again each round on the same reused context; the solver is named by
            // class through the SOLVER property for SimulationTestUtils.runScheduler.
            _solveContext.setProperty("PROBLEM_TO_SOLVE", getProblemTypeString());
            _solveContext.setProperty("SOLVER", SchedulerSolver.class.getName());
            ISolveStatusEvent solveStatusEvent = SimulationTestUtils.runScheduler(_solveContext);
            AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) solveStatusEvent.getCompletionEvent();



            // The CHE gkey of each assignment is then used as the worker key when looking up
            // workers in the model.
            _cheAssignments.addAll(SimulationTestUtils.getCheAssignment(grandModel, solutionEvent));
            LOGGER.debug("Size of che assignment = " + _cheAssignments.size());


            for (CheAssignment cheAssignment : _cheAssignments) {

                /* Set work nextStartTime */

                IAscWorker ascWorker = grandModel.getWorkers().getByKey(cheAssignment.getCheGKey());

                /* Complete any in-progress work */
                final Date nextStartTime = getStartTimeFromWorker(ascWorker);

                // The start time was read from the worker's assigned moves before this call, so it
                // reflects the work the worker held going into the unassignment.
                ascWorker.getMutator().unassignAllMoves(nextStartTime);


                /* Remove moves assigned by the solution. */

                for (CheUnitAssignment cheUnitAssignment : cheAssignment.getCheUnitAssignmentList()) {
                    LOGGER.debug("che " + cheAssignment.getCheGKey() + " assigned move gkey = " + cheUnitAssignment.getUyvGkey());
                    // Removing by gkey keeps a move assigned in this round out of later rounds.
                    grandModel.getMoves().removeByGkey(cheUnitAssignment.getUyvGkey());


                }
            }

            // This is checked every round, so any round that assigns nothing fails the test.
            assertTrue("Size of che assignment should be > 0", !(_cheAssignments.isEmpty()));

            // When every move has been assigned there is nothing left to make imminent, so the
            // remaining rounds are skipped.
            if(grandModel.getMoves().isEmpty()){
                break;
            }

            int count = 0;

            // make the next few remaining moves imminent
            for(IAscMove ascMove: grandModel.getMoves()){
                // count is raised before the check, so moves one to seven are changed and the
                // eighth ends the loop; with five moves left, all five are changed.
                count++;
                if(count > 7){
                    break;
                }
                // The cast requires each remaining move to be a BasicAscMove; any other IAscMove
                // throws ClassCastException.
                BasicAscMove basicAscMove = (BasicAscMove)ascMove;
                basicAscMove.setTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
                //TODO why do we have two time fields for this?
                basicAscMove.setTransportInterchangeTime(grandModel.getSnapshotTime());

            }
        }
    }


    /**
     * Add jobs to the simulation if needed.
     * @param inModel to process
     */
    private static IAscModel processModel(IAscModel inModel) {
        //Have the test specific add jobs code here
        //Need something here to set the workers to the completed time of last solution.

        return SimulationTestUtils.nextImminentJobs(inModel);
    }

    private IAscModel getModel() throws Exception {
        // The snapshot time is the moment the model is read, so each run uses a different clock
        // time.
        final Date snapshotTime = new Date();
        final IAscModelConfiguration modelConfiguration = AscTestUtils.getDefaultAscModelConfiguration();
        AscExcelBlockFileReader reader = new AscExcelBlockFileReader(getFileName(), snapshotTime, modelConfiguration);
        return reader.readModel();
    }




    /**
     * Returns the end time of the last move in the worker's iteration order, not the latest end
     * time. A worker with no assigned moves gives the current time.
     */
    private static Date getStartTimeFromWorker(IAscWorker inAscWorker) {
        //Search current tasks for completion time of last one assigned
        Date outDate = new Date();
        for (IAscMove ascMove : inAscWorker.getAssignedMoves()) {
            outDate = ascMove.getEndTime();
        }
        return outDate;
    }




	/**
	 * These are the same strategy, data provider and config paths as in
	 * AscSchedulerIdLightSolverBaseTestCase, which this class does not extend.
	 */
	@Override
	protected String getSolveStrategyExtPath() {
        return "extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy";
    }

	@Override
    protected String getDataProviderExtPath() {
        return "testdata/groovy/asc/id/AscidSnapshotDataProvider.groovy";
    }

	@Override
    protected String getProblemConfigExtPath() {
        return "testdata/groovy/asc/id/AscidSimulationConfigProvider.groovy";
    }


	/**
	 * Nothing needs handling here, because the model is read from the Excel file rather than from
	 * a snapshot event.
	 */
	@Override
    protected void handleSnapshotEvent() {
// not used. directly read from EXCEL File 
	}
	@Override
    protected void handleSolveStatusEvent(ISolveStatusEvent inStatusEvent) {
// not applicable
	}  

	@Override
    protected String getSolveCompletionClassPath() {
        return AscSnapshotTestUtils.ASC_ID_PROBLEM_SOLUTION;
    }

	@Override
	protected String getSolveContextClassPath() {
        return AscSchedulerSolveContext.class.getName();
	}

	@NotNull
	@Override
	protected String getProblemTypeString() {
		return "ASC_ID_PROBLEM";
	}

    /**
     * Unlike the static method in the light-solver base, this is an instance method, so a subclass
     * override takes effect.
     */
    protected String getDataFileName() {
        return "testdata/ilog/ASC_Scheduler/ASC_Data_Input.xlsm";
    }



    protected ISchedulerSolver getSolver() {
        return new SchedulerSolver(getUserContext(), getProblemTypeString());
    }


    protected String getFileName() {
        return "testdata/ascdata/id/simulation/02XY simulation model.xlsx";
    }

    protected List<CheAssignment> _cheAssignments = new ArrayList<CheAssignment>();
    /**
     * One context per test instance, reused across all rounds. A subclass can put extra properties
     * on it, such as EXCEL_FILE, before it calls testImminentDispatchSolver.
     */
    protected AscSchedulerSolveContext _solveContext = new AscSchedulerSolveContext();

    private static final Logger LOGGER = Logger.getLogger(AscSchedulerIdSnapshotSolverSaTestSuite.class);

}
