/*
 * Turns the results of an ASC solve into simulator assignments, and clears cranes' pending
 * assignments before a new run. createAssignmentsFromEvent walks each worker's assigned moves and
 * matches each move to the unit's planned SimWork, or creates yard-shift housekeeping work for
 * imminent housekeeping moves. It then marks imminence and horizon and converts the move's
 * wall-clock start into simulation seconds. Finally it asks AscJobStepServiceAgent for the
 * projected steps. The assignments come back sorted by start time. The remaining overrides supply
 * a model reader per block and fixed problem type and script names.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.control.simulation.automation.model.reader.AscLTSchedulerSimModelReader;
import com.talbero.control.simulation.automation.model.reader.IAscSchedulerSimModelReader;
import com.talbero.inventory.InventoryField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;

public class AscLTSchedulerServiceAgent extends AscSchedulerServiceAgent implements IAscLTSchedulerServiceAgent
{
    public AscLTSchedulerServiceAgent()
    {
        super("ASC_LT_SCHEDULER_SERVICE");
    }

    /**
     * Returns an empty list when the event reports that no scheduling was needed.
     */
    protected Collection<SimAssignment> createAssignmentsFromEvent(final AscSolveCompletionEvent inEvent)
    {
        if (!inEvent.isSchedulingRequired())
        {
            LOGGER.debug("Asc Scheduler did not run for block " + inEvent.getOriginalModel().getBlockName());
            return Collections.emptyList();
        }

        AutomationWorldModel worldModel = getWorldModel();

        Date currentTime = getController().getSimulationRelativeTime();
        long simTime = getController().getSimulationTime();

        // The cast requires the agent registered under AscJobStepServiceAgent.SERVICE_NAME to be
        // of that class.
        AscJobStepServiceAgent jobStepAgent = (AscJobStepServiceAgent)getController().getAgent(AscJobStepServiceAgent.SERVICE_NAME);

        List<SimAssignment> assignments = new ArrayList<SimAssignment>();
        IAscModel resultsModel = inEvent.getResultsModel();

        for (IAscWorker ascWorker : resultsModel.getWorkers())
        {
            List<IAscMove> moves = ascWorker.getAssignedMoves();

            for (IAscMove ascMove : moves)
            {
                // Moves already under way are skipped, so only moves that have not started get new
                // assignments.
                if (ascMove.isMoveInProgress())
                {
                    LOGGER.debug("Ignoring ASC Move in progress:" + ascMove.getNameKey());
                    continue;
                }

                IAscUnit ascUnit = ascMove.getUnit();
                SimUnit unit = worldModel.getUnit(ascUnit.getNameKey());
                SimWork work = unit.getPlan(ascMove.getNameKey());

                // A move is imminent if its existing work already has an IMMINENT workHorizon;
                // otherwise the move's new bucket horizon decides.
                boolean imminent = (work != null && ControlAscTimeHorizonEnum.IMMINENT.equals(work.getAttribute("workHorizon")))
                        ? true
                        : ControlAscTimeHorizonEnum.IMMINENT.equals(ascMove.getBucketAssignment().getNewBucket().getHorizonEnum());

                if (work == null)
                {
                    if (imminent && WaMovePurposeEnum.HOUSEKEEPING.equals(ascMove.getMovePurpose()))
                    {
                        // Housekeeping work targets the unit's current block, which makes it a
                        // yard shift inside that block. The unit's three housekeeping score and
                        // slot fields are then cleared.
                        SimBin dest = unit.getLocation().getBlock();
                        work = getHousekeepingWork(dest,unit, WiMoveKindEnum.YardShift, WaMovePurposeEnum.HOUSEKEEPING, ascMove.getStartTime());
                        //Clean up UFV attributes, as the unit has been included in Housekeeping
                        unit.getValueObject().setFieldValue(InventoryField.UFV_HOUSEKEEPING_FUTURE_SCORE, null);
                        unit.getValueObject().setFieldValue(InventoryField.UFV_HOUSEKEEPING_FUTURE_SLOT, null);
                        unit.getValueObject().setFieldValue(InventoryField.UFV_HOUSEKEEPING_CURRENT_SCORE, null);
                    }
                    else
                    {
                        // A move with no planned work that is not an imminent housekeeping move is
                        // logged and dropped.
                        LOGGER.error("Could not find corresponding SimWork for ASC Move:" + ascMove.getNameKey());
                        continue;
                    }
                }

                // Written for every matched move, so work flagged earlier can drop back to false
                // when neither source says IMMINENT.
                work.setAttribute("workIsImminent", imminent);
                if (imminent)
                {
                    LOGGER.debug("Work " + work.getId() + " has been promoted to imminent");
                }
                SimChe che = worldModel.getChe(ascWorker.getNameKey());
                if (che != null)
                {
                    SimAssignment assignment = new SimAssignment(che, Arrays.asList((SimInstruction) work));
                    assignments.add(assignment);
                    Date moveStart = ascMove.getStartTime();
                    // The move start is wall-clock time. Its offset from the relative now, in
                    // whole seconds (integer division truncates), is added to the simulation
                    // clock. Example: a start 90,500 ms ahead with simTime 500 gives 590.
                    long startTime = (moveStart.getTime() - currentTime.getTime()) / 1000 ;
                    assignment.setStartTime(startTime + simTime);
                    work.setAttribute("unitEstimatedMoveTime", moveStart);
                    work.setAttribute("unitAssignedCrane", ascWorker.getGkey());
                    //Set work horizon as well based on the outcome of the optimization.
                    if (!ControlAscTimeHorizonEnum.IMMINENT.equals(work.getAttribute("workHorizon")))
                    {
                        work.setAttribute("workHorizon", ascMove.getTimeHorizon());
                    }
                    //Copy the work horizon onto the assignment
                    assignment.setAttribute("workHorizon", work.getAttribute("workHorizon"));
                    // Steps are built after setStartTime, so the first step starts no earlier than
                    // this assignment.
                    assignment.getProjectedSteps().addAll(jobStepAgent.getJobSteps(assignment, assignment.getStartTime()));

                }
                else
                {
                    // The work keeps the imminence attribute it was given but gets no assignment.
                    LOGGER.error("Could not create assignment for worker and move: worker=" +
                            ascWorker.getNameKey() + " moves=" + moves.size());
                }
                LOGGER.debug("Move " + ascMove.getGkey() + " [" + ascMove.getIndex() + "] assigned to che " +
                        ascWorker.getGkey() + " start time " +
                        secondsBetween(ascMove.getStartTime(), getController().getSimulationStartTime()) +
                        " - " +
                        secondsBetween(ascMove.getEndTime(), getController().getSimulationStartTime()));
            }
        }
        //Sort assignments by startTime
        Collections.sort(assignments, new Comparator<SimAssignment>()
        {
            public int compare(SimAssignment inMove1, SimAssignment inMove2)
            {
                return Long.compare(inMove1.getStartTime(), inMove2.getStartTime());
            }
        });
        return assignments;
    }

    /**
     * Builds a planned housekeeping SimWork that moves the unit to inLocation, with the solver's
     * start time as its estimated move time and no preferred transfer location.
     */
    private SimWork getHousekeepingWork(SimBin inLocation,SimUnit inUnit, WiMoveKindEnum inMoveKind,
                                         WaMovePurposeEnum inMovePurpose, Date inEMT) {
        SimWork transferWi = null;
        transferWi = new SimWork(inUnit);
        transferWi.setLocation(inLocation);
        transferWi.setQueue(_workQueue);
        transferWi.setMoveKind(inMoveKind);
        transferWi.setAttribute("workMovePurpose", inMovePurpose);
        transferWi.setMoveStage(WiMoveStageEnum.PLANNED);
        transferWi.setAttribute("workEstimatedMoveTime", inEMT);
        transferWi.setAttribute("workPreferredXferLocation", TransferLocationEnum.NONE);
        transferWi.setValueObject(inUnit.getValueObject());

        LOGGER.debug("Create housekeeping work: [" + transferWi.getId() + ", MoveKind = " + inMoveKind.getName() + ", from " + transferWi.getFromLocation() + ", to " + inLocation + "]");

        return transferWi;
    }

    /**
     * Drains every known crane's pending queue, clearing each assignment's projected steps and
     * instructions. Workers with no CHE in the world model are skipped, and the result is always
     * an empty list.
     */
    @Override
    protected List<SimAssignment> resetPendingAssignment(IndexSet<IAscWorker> inWorkers)
    {
        AutomationWorldModel worldModel = getWorldModel();
        List<String> blocksToTriggerACSScheduler = new ArrayList<String>();
        for (IAscWorker worker : inWorkers)
        {
            SimChe asc = worldModel.getChe(worker.getNameKey());
            if (asc == null)
            {
                continue;
            }
            Queue<SimAssignment> oldAssignments = asc.getPendingAssignments();
            while (!oldAssignments.isEmpty())
            {
                SimAssignment assignment =  oldAssignments.poll();
                SimWork simWork = assignment.getAssignedWork().get(0);
                assignment.getProjectedSteps().clear();
                assignment.getAssignedInstructions().clear();
            }
        }
        return new ArrayList<SimAssignment>();
    }

    @Override
    public IAscSchedulerSimModelReader getModelReader(final SimBin inAscBlock)
    {
        // A new reader is created on each call for the given ASC block.
        return new AscLTSchedulerSimModelReader(getController(), inAscBlock);
    }

    /**
     * Fixed problem type name; the data, strategy and config getters below likewise return fixed
     * script paths.
     */
    @Override
    protected String getProblemType()
    {
        return "ASC_GM_SCHEDULER";
    }

    @Override
    protected String getDataProvider()
    {
        return "testdata/groovy/asc/lt/AscltSimulationDataProvider.groovy";
    }

    @Override
    protected String getStrategy()
    {
        return "extension/system/asc/gm/AscgmSchedulerIlogSolveStrategy.groovy";
    }

    @Override
    protected String getConfigProvider()
    {
        return "testdata/groovy/asc/lt/AscltSimulationConfigProvider.groovy";
    }
    /**
     * One queue per agent instance, shared by all housekeeping work this agent creates.
     */
    private SimWorkQueue _workQueue = new SimWorkQueue("HouseKeeping");
    private final static Logger LOGGER = Logger.getLogger(AscLTSchedulerServiceAgent.class);
}
