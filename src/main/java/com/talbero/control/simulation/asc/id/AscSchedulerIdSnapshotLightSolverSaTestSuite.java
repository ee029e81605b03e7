package com.talbero.control.simulation.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscExcelBlockFileReader;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.combined.ISchedulerSolver;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 *  Calculates the schedule solution from the model file with the light solver and asserts we get some assignments
 */
public class AscSchedulerIdSnapshotLightSolverSaTestSuite extends AscSchedulerIdLightSolverBaseTestCase {

    public AscSchedulerIdSnapshotLightSolverSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
	public void setUp() throws Exception {
        super.setUp();
    }



    /**
     * Test that the scheduler runs on the model read from the file.
     */
    public void testImminentDispatchLightSolver() throws Exception {
        // The model is read once. Each round then changes it: assigned moves are removed and the
        // next moves are made imminent.
        IAscModel grandModel = getModel();

        final int modelSize = grandModel.getMoves().size();
        LOGGER.debug("model has " + modelSize + " moves");
        // At most three solve rounds. The loop stops sooner once every move has been assigned.
        final int iterationCount = 3;


        for (int i = 0; i < iterationCount; i++) {
            // Cleared each round, so the updates below only touch workers and moves from this
            // round's solution.
            _cheAssignments.clear();


            // The snapshot is rebuilt from the current model every round, so the previous round's
            // removals and imminence changes take effect.
            _solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", processModel(grandModel));

            //Run solve test here:

            ISolveStatusEvent solveStatusEvent = getSolver().solve(_solveContext);
            AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

            _cheAssignments.addAll(SimulationTestUtils.getCheAssignment(grandModel, solutionEvent));
            LOGGER.debug("Size of che assignment = " + _cheAssignments.size());


            for (CheAssignment cheAssignment : _cheAssignments) {

                /* Set work nextStartTime */

                IAscWorker ascWorker = grandModel.getWorkers().getByKey(cheAssignment.getCheGKey());

                /* Complete any in-progress work. */
                final Date nextStartTime = getStartTimeFromWorker(ascWorker);
                // Unassigns from the worker's last end time, so the worker's next round starts
                // where its current work finishes.
                ascWorker.getMutator().unassignAllMoves(nextStartTime);


                /* Remove moves assigned by the solution. */

                for (CheUnitAssignment cheUnitAssignment : cheAssignment.getCheUnitAssignmentList()) {
                    LOGGER.debug("che " + cheAssignment.getCheGKey() + " assigned move gkey = " + cheUnitAssignment.getUyvGkey());
                    // Removing assigned moves keeps the next solve from assigning them again.
                    grandModel.getMoves().removeByGkey(cheUnitAssignment.getUyvGkey());


                }
            }

            // Each round must yield at least one assignment. An empty solution fails the test
            // rather than looping on.
            assertTrue("Size of che assignment should be > 0", !(_cheAssignments.isEmpty()));


            if (grandModel.getMoves().size() == 0) {
                break;
            }

            int count = 0;

            // make the next few remaining moves imminent
            for (IAscMove ascMove : grandModel.getMoves()) {
                //TODO Clean this up.
                count++;
                // Only the first seven remaining moves, in the model's iteration order, become
                // imminent each round.
                if (count > 7) {
                    break;
                }
                // The cast assumes BasicAscMove. Any other IAscMove implementation throws
                // ClassCastException.
                BasicAscMove basicAscMove = (BasicAscMove) ascMove;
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
    private IAscModel processModel(IAscModel inModel) {
        //Have the test specific add jobs code here
        //Need something here to set the workers to the completed time of last solution.

        return SimulationTestUtils.nextImminentJobs(inModel);
    }

    private IAscModel getModel() throws Exception {
        final Date snapshotTime = new Date();
        final IAscModelConfiguration modelConfiguration = AscTestUtils.getDefaultAscModelConfiguration();
        AscExcelBlockFileReader reader = new AscExcelBlockFileReader(getFileName(), snapshotTime, modelConfiguration);
        return reader.readModel();
    }




    private Date getStartTimeFromWorker(IAscWorker inAscWorker) {
        //Search current tasks for completion time of last one assigned
        Date outDate = new Date();
        // Returns the end time of the last move in list order, which is not necessarily the
        // latest. With no assigned moves it returns the current time.
        for (IAscMove ascMove : inAscWorker.getAssignedMoves()) {
            outDate = ascMove.getEndTime();
        }
        return outDate;
    }




    /**
     * Subclasses override this and getFileName to run the same loop with another solver or model.
     */
    protected ISchedulerSolver getSolver() {
        return new SchedulerLightSolver();
    }


    protected String getFileName() {
        return "testdata/ascdata/id/simulation/01XY simulation model.xlsx";
    }

    private static final Logger LOGGER = Logger.getLogger(AscSchedulerIdSnapshotLightSolverSaTestSuite.class);

}
