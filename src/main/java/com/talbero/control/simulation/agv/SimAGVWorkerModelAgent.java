/*
 * Keeps simulated AGV workers as SimAGVWorker values in the model data map and changes them as
 * simulation events arrive. Job-step events advance a worker along the steps of the control action
 * for its first assigned move. Job-completion events drop that first move and leave the worker
 * idle at the move's end waypoint. Solver-completion events drop moves whose action is gone and
 * add newly dispatched ones. Event times are seconds after the snapshot time, read from the
 * AGVSnapshotModelAgent entry of the world model, which must hold a SimAGVSchedulerSnapshot under
 * AGV_SNAPSHOT_GKEY.
 */
package com.talbero.control.simulation.agv;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class SimAGVWorkerModelAgent extends AbstractSimulationAgent
        implements IModelHolder {

    public SimAGVWorkerModelAgent(
            String inId,
            String inModelId,
            Map<Serializable, Object> inModelData) {
        super(inId);
        _modelId = inModelId;
        _modelData = inModelData;
    }

    @Override
    public String getModelId() {
        return _modelId;
    }

    @Override
    public Map<Serializable, Object> getModelData() {
        // Callers get a read-only view; changes go through setModelObject, which writes to the map
        // passed to the constructor.
        return Collections.unmodifiableMap(_modelData);
    }

    @Override
    public Collection<Object> getData() {
        return _modelData.values();
    }

    @Override
    public Object getModelObject(Serializable inKey) {
        return _modelData.get(inKey);
    }

    @Override
    public void setModelObject(Serializable inKey, Object inValue) {
        _modelData.put(inKey, inValue);
    }

    /**
     * Moves the worker to its next job step when the event matches its current one; inKey must map
     * to a SimAGVWorker.
     */
    public void mutateWorkerInJobStepProgression(long inEventTime, String inEventType, Serializable inKey,
                                                 ISimulationWorldModel inWorldModel,
                                                 SimAGVControlActionModelAgent inActionModelAgent) {
        SimAGVWorker worker = (SimAGVWorker) getModelObject(inKey);

        SimAGVSchedulerSnapshot simSnapshot =
                (SimAGVSchedulerSnapshot) ((Map) inWorldModel.get("AGVSnapshotModelAgent")).get(SimAGVParams.AGV_SNAPSHOT_GKEY);

        // Turns the event time into a date: the snapshot time plus inEventTime seconds, so 3600
        // after 08:00:00 gives 09:00:00.
        Calendar finishCalendar = Calendar.getInstance();
        finishCalendar.setTime(((AhtProblemSnapshot) simSnapshot.getAgvSnapshot()).getSnapshotTime());
        finishCalendar.add(Calendar.SECOND, (int)inEventTime);

        // The last known time is updated for every event, even when the job step stays unchanged.
        worker.getAgvWorker().setLastKnownTime(finishCalendar.getTime());
        SimAGVControlAction action = null;

        // Only the first assigned move in iteration order is used to look up this worker's control
        // action.
        if (!worker.getAgvWorker().getAssignedMoves().isEmpty()) {
            action = inActionModelAgent.findAction(worker.getGkey(),
                    worker.getAgvWorker().getAssignedMoves().iterator().next().getGkey());
            if (action != null) {
                LOGGER.debug("Located the control action[" + action.getNameKey() + "]");
            }
        }

        if (action != null) {
            // The current step is read from the worker held by the action, not from the stored
            // worker. An IDLE step, or an event named after that step, lets the worker advance;
            // any other event leaves the step and waypoint as they were.
            IAhtJobStepType currentStepType = action.getAgvControlAction().getWorker().getJobStepType();
            if (currentStepType.getEnum().equals(CheJobStepStateEnum.IDLE) ||
                    AhtJobStepTypeAdapter.getAdapter(currentStepType).
                            getJobStepEventName().equals(inEventType)) {
                AhtJobStepType nextStepType = (AhtJobStepType) action.getAgvControlAction().getNextJobStepType();
                if (nextStepType != null) {
                    LOGGER.debug("Updated the job step state of the AGV[" + worker.getNameKey() + "] to be [" +
                            AhtJobStepTypeAdapter.getAdapter(nextStepType).
                            getJobStepEventName() + "]");
                    // The waypoint becomes the start position of the next step, computed from the
                    // same control action.
                    worker.getAgvWorker().
                            setLastKnownWaypoint((AhtWaypoint) AhtJobStepTypeAdapter.getAdapter(nextStepType).
                            getJobStepStartPosition(action.getAgvControlAction()));
                    worker.getAgvWorker().setJobStepType(nextStepType);
                } else {
                    LOGGER.debug("Updated the job step state of the AGV[" + worker.getNameKey() + "] to be [" +
                            AhtJobStepTypeAdapter.Idle.
                            getJobStepEventName() + "]");
                    // A null next step ends the action. The end position is taken from the adapter
                    // of the current step before that step is replaced by IDLE, since afterwards
                    // the stored step is IDLE.
                    worker.getAgvWorker().
                            setLastKnownWaypoint((AhtWaypoint) AhtJobStepTypeAdapter.getAdapter
                            (worker.getAgvWorker().getJobStepType()).getJobStepEndPosition(action.getAgvControlAction()));
                    worker.getAgvWorker().
                            setJobStepType(new AhtJobStepType("IDLE"));
                }
            }
        } else {
            LOGGER.debug("Updated the job step state of the AGV[" + worker.getNameKey() + "] to be [" +
                    AhtJobStepTypeAdapter.Idle.
                    getJobStepEventName() + "]");
            // With no assigned move or no matching action, the worker becomes IDLE and keeps its
            // last known waypoint.
            worker.getAgvWorker().
                    setJobStepType(new AhtJobStepType("IDLE"));

        }

    }


    /**
     * Removes the worker's first assigned move when inUnitId is null or equals that move's name
     * key; any other unit id leaves the worker unchanged, including its finished move gkey.
     */
    public void mutateWorkerInJobCompletion(long inEventTime, Serializable inUnitId, Serializable inKey,
                                            ISimulationWorldModel inWorldModel) {

        SimAGVWorker worker = (SimAGVWorker) getModelObject(inKey);
        if (!worker.getAgvWorker().getAssignedMoves().isEmpty()) {
            IAhtMove move = worker.getAgvWorker().getAssignedMoves().iterator().next();

            if (inUnitId == null || move.getNameKey().equals(inUnitId)) {
                worker.getAgvWorker().removeAssignedMove(move);
                LOGGER.debug(
                        "Removed the completed job ["
                                + move.getNameKey() + "] for the AGV ["
                                + worker.getNameKey());
                // Recording the gkey lets getFinishedMoveGkey report which move just ended.
                worker.setFinishedMoveGkey(move.getGkey());
                worker.getAgvWorker().setJobStepType(new AhtJobStepType("IDLE"));
                // The worker's next work starts where the finished move ended: both the last known
                // waypoint and the start waypoint become the move's end waypoint.
                worker.getAgvWorker().setLastKnownWaypoint(move.getEndWaypoint());
                worker.getAgvWorker().setStartWaypoint(worker.getAgvWorker().getLastKnownWaypoint());

                SimAGVSchedulerSnapshot simSnapshot =
                        (SimAGVSchedulerSnapshot) ((Map) inWorldModel.get("AGVSnapshotModelAgent")).get(SimAGVParams.AGV_SNAPSHOT_GKEY);

                Calendar finishCalendar = Calendar.getInstance();
                finishCalendar.setTime(((AhtProblemSnapshot) simSnapshot.getAgvSnapshot()).getSnapshotTime());
                finishCalendar.add(Calendar.SECOND, (int) inEventTime);

                worker.getAgvWorker().setLastKnownTime(finishCalendar.getTime());
                // The start time equals the completion time, for example 120 seconds after the
                // snapshot time.
                worker.getAgvWorker().setStartTime(worker.getAgvWorker().getLastKnownTime());
            }
        } else {
            // With no assigned move, -1 records that this event finished nothing.
            worker.setFinishedMoveGkey((long)-1);
        }
    }

    /**
     * Reconciles the worker's assigned moves with the solver's actions: first it removes moves
     * without an action, then it appends dispatched ones.
     */
    public void mutateWorkerInSolverCompletion(Serializable inKey,
                       ISimulationWorldModel inWorldModel,
                       SimAGVControlActionModelAgent inActionModelAgent,
                       SimAGVMoveModelAgent inMoveModelAgent,
                       long inEventTime) {
        SimAGVWorker worker = (SimAGVWorker) getModelObject(inKey);


        // First check whether there are any canceled actions
        for (IAhtMove move : worker.getAgvWorker().getAssignedMoves()) {
            SimAGVControlAction action = inActionModelAgent.findAction(
                    worker.getGkey(), move.getGkey());

            // A move with no action for this worker counts as canceled and is removed from its
            // assignment.
            if (action == null) {
                LOGGER.debug(
                        "Removed the canceled job ["
                                + move.getNameKey() + "] for the AGV ["
                                + worker.getNameKey());
                worker.getAgvWorker().removeAssignedMove(move);
            }
        }

        // Add any newly computed move
        Collection<Object> actions = inActionModelAgent.findActions(worker.getGkey());
        if (actions != null) {
            for (Object action : actions) {
                IAhtMove potentialMove = ((SimAGVControlAction) action).
                        getAgvControlAction().getMove();
                // A move is added only for DISPATCH actions, only when it is not already assigned,
                // is known to the move model agent and its SimAGVMove is not complete. So handling
                // the same solver result twice adds no move twice.
                if (action instanceof SimAGVControlAction &&
                        ((SimAGVControlAction) action).getAgvControlAction().
                                getControlCommandType().equals(ControlCommandType.DISPATCH) &&
                        !worker.getAgvWorker().getAssignedMoves().contains(potentialMove) &&
                        inMoveModelAgent.getModelObject(potentialMove.getGkey()) != null &&
                        !((SimAGVMove) inMoveModelAgent.getModelObject(
                                potentialMove.getGkey())).getAgvMove().
                                isComplete()) {
                    worker.getAgvWorker().addNextAssignedMove(potentialMove);

                    LOGGER.debug(
                            "Added the newly dispatched job ["
                                    + potentialMove.getNameKey() + "] for the AGV ["
                                    + worker.getNameKey());
                    // The dispatch event time is stored on the move as a boxed long under
                    // AGVDispatchTime.
                    potentialMove.setOptionalProperty("AGVDispatchTime", inEventTime);
                    // Logs the full assignment after each addition, as the key followed by every
                    // assigned move gkey.
                    StringBuilder assignedMoves =
                            new StringBuilder("Assigned moves for ");
                    assignedMoves.append(inKey);
                    for (IAhtMove move : worker.getAgvWorker().getAssignedMoves()) {
                        assignedMoves.append(" ").append(move.getGkey());
                    }
                    LOGGER.debug(assignedMoves.toString());
                }
            }
        }
    }


    /**
     * The map is the one passed to the constructor and is never copied, so the caller shares it.
     */
    private String _modelId;
    private Map<Serializable, Object> _modelData;
    private static final Logger LOGGER = Logger.getLogger(SimAGVWorkerModelAgent.class);

}
