package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Holds simulated control actions in the model data map and keeps two indexes beside it: one
 * action per move gkey, and a list of actions per worker gkey.
 */
public class SimAGVControlActionModelAgent
    extends AbstractSimulationAgent
    implements IModelHolder {



    /**
     * Constructor for Model Agent
     *
     * @param inId           agent ID
     * @param inModelId      model ID
     * @param inModelData    model data
     *
     */
    public SimAGVControlActionModelAgent(final String inId, final String inModelId,
                           Map<Serializable, Object> inModelData) {
        super(inId);
        _modelId = inModelId;
        _modelData = inModelData;
    }

    public String getModelId() {
        return _modelId;
    }

    public Map<Serializable, Object> getModelData() {
        // Read-only view; changes made through setModelObject and deleteModelObject still show
        // through it.
        return Collections.unmodifiableMap(_modelData);
    }

    public Collection<Object> getData() {
        // Live values view of the model data, not a copy.
        return _modelData.values();
    }

    public Object getModelObject(Serializable inKey) {
        return _modelData.get(inKey);
    }

    /**
     * The value must be a SimAGVControlAction; the cast runs after the model data put. A second
     * action for the same move replaces the move index entry, while the worker list only appends,
     * so repeated actions stay in it.
     */
    public void setModelObject(Serializable inKey, Object inValue) {
        _modelData.put(inKey, inValue);
        _moveActions.put(((SimAGVControlAction) inValue).getAgvControlAction().getMove().getGkey(), inValue);
        List<Object> sublist = _workerActions.get(((SimAGVControlAction) inValue).getAgvControlAction().getWorker().getGkey());
        if (sublist == null) {
            sublist = new ArrayList<>();
            _workerActions.put(((SimAGVControlAction) inValue).getAgvControlAction().getWorker().getGkey(), sublist);
            sublist.add(inValue);
        } else {
            sublist.add(inValue);
        }
    }

    /**
     * Other value types are ignored. Model data is removed by the action's own gkey, not by
     * whatever key was given to setModelObject. An emptied worker list stays in the map.
     */
    public void deleteModelObject(Object inValue) {
        if (inValue instanceof SimAGVControlAction) {
            IAhtControlAction action = ((SimAGVControlAction) inValue).getAgvControlAction();
            _modelData.remove(action.getGkey());
            _moveActions.remove(action.getMove().getGkey());
            List<Object> data = _workerActions.get(action.getWorker().getGkey());
            if (data != null && data.contains(inValue)) {
                data.remove(inValue);
            }
        }
    }

    /**
     * This function updates an AGV Control Action in local world model.
     * It creates a new AGV control action if one does not exist for a move
     * or else update an existing action.
     *
     * @param inKey key of potential AGV Control Action in Scheduler Model
     * @param inWorldModel Simulation World Model
     * @param inSchedulerModelAgent  SimAGVSchedulerModelAgent instance
     */
    public void mutateActionInSolverCompletion(Serializable inKey,
                                               ISimulationWorldModel inWorldModel,
                                               SimAGVSchedulerModelAgent inSchedulerModelAgent) {

        // Nothing changes unless the scheduler holds an assigned action under this key. Worker and
        // move are looked up in the world model by gkey, so the stored action points at the
        // simulation's objects; both must be present there.
        IAhtControlAction potentialAction = (IAhtControlAction)inSchedulerModelAgent.getModelObject(inKey);
        Map<Serializable, Object> simMoves = (Map) inWorldModel.get("AGVMovesModelAgent");
        Map<Serializable, Object> simWorkers = (Map) inWorldModel.get("AGVsModelAgent");

        if (potentialAction != null && potentialAction.isAssigned()) {
            SimAGVControlAction action = findAction(potentialAction.getMove().getGkey());
            if (action == null) {
                // potential dispatch which is assigned to AGV.
                // look up the move object and AGV worker object
                IAhtControlAction newAction = new AhtControlAction(
                    ((SimAGVWorker) simWorkers.get(potentialAction.getWorker().getGkey())).getAgvWorker(),
                    ((SimAGVMove) simMoves.get(potentialAction.getMove().getGkey())).getAgvMove(),
                    potentialAction.getControlActionType(),
                    potentialAction.getJobStepModelContext()
                );
                newAction.markAssigned();
                // update with the estimate time properties
                for (IAhtJobStepType type : potentialAction.getJobStepModelContext().getJobStepSequence()) {
                    // A step whose estimate cannot be read or set is skipped so the remaining
                    // steps still get theirs.
                    try {
                        newAction.setJobStepEstimate(potentialAction.getJobStepEstimate(type));
                    } catch (Exception e) {
                        // skip.
                    }
                }
                LOGGER.debug("Move " + newAction.getMove().getGkey() +
                    " is assigned to Worker " + newAction.getWorker().getGkey() +
                    " start time "+ newAction.getEstimatedStartTime() + " end time "+
                    newAction.getEstimatedCompletionTime());

                // create/store an AGVControl Action
                setModelObject(newAction.getGkey(),new SimAGVControlAction(newAction));
                LOGGER.debug("Created newly dispatched control action [" + inKey + "]");

            } else {
                // existing control action exists, replace it with one carrying the updated job step estimates
                IAhtControlAction existingAction = action.getAgvControlAction();
                IAhtControlAction newAction = new AhtControlAction(
                    ((SimAGVWorker) simWorkers.get(existingAction.getWorker().getGkey())).getAgvWorker(),
                    ((SimAGVMove) simMoves.get(existingAction.getMove().getGkey())).getAgvMove(),
                    potentialAction.getControlActionType(),
                    potentialAction.getJobStepModelContext()
                );
                newAction.markAssigned();
                for (IAhtJobStepType type : potentialAction.getJobStepModelContext().getJobStepSequence()) {
                    try {
                        // Null estimates are not copied in this branch.
                        if (potentialAction.getJobStepEstimate(type) != null) {
                            newAction.setJobStepEstimate(potentialAction.getJobStepEstimate(type));
                        }
                    } catch (Exception e) {
                        // skip
                    }
                }
                // Delete first: setModelObject would overwrite the move index but append to the
                // worker list, leaving the old action listed next to the new one.
                deleteModelObject(action);
                setModelObject(newAction.getGkey(), new SimAGVControlAction(newAction));
                LOGGER.debug("Job estimates for the move "
                    + newAction.getMove().getGkey() + " have been updated to: start time = "
                    + newAction.getEstimatedStartTime() + ", end time = " + newAction.getEstimatedCompletionTime());
            }
        }
        
    }

    @Nullable
    public SimAGVControlAction findAction(Serializable inMoveKey) {
        return (SimAGVControlAction) _moveActions.get(inMoveKey);
    }

    @Nullable
    public SimAGVControlAction findAction(Serializable inWorkerKey, Serializable inMoveKey) {
        // A move's action counts only if it belongs to the given worker; otherwise null.
        SimAGVControlAction action = findAction(inMoveKey);
        if (action != null && action.getAgvControlAction().getWorker().getGkey().equals(inWorkerKey)) {
            return action;
        }
        // else not found
        return null;
    }

    @Nullable
    public Collection<Object> findActions(Serializable inWorkerKey) {
        // Returns the internal list itself, or null for an unknown worker; the list can be empty
        // after deletes.
        return _workerActions.get(inWorkerKey);
    }
    /**
     * This returns the Collection/List of Ordered AGV Control Actions in Sim format
     * for an AGV. Create and return a new list of ordered actions.
     *
     * @param inWorkerKey   AGV Key for which we want to find actions
     * @return Collection of ordered AGV Control Actions for the Worker
     */
    public Collection<SimAGVControlAction> findActionSequence(Serializable inWorkerKey) {
        // Order follows the worker's assigned moves, not the order actions were stored. The worker
        // is read from the first stored action. Moves without an action, or whose action is not in
        // this worker's list, are skipped.
        Collection<SimAGVControlAction> result = new ArrayList<>();

        Collection<Object> actions = _workerActions.get(inWorkerKey);
        if (actions != null && !actions.isEmpty()) {
            // get the worker so we have the assignments.
            IAhtWorker worker = ((SimAGVControlAction) actions.iterator().next()).getAgvControlAction().getWorker();
            Collection<IAhtMove> moves = worker.getAssignedMoves();

            // iterate through the moves and find the respective actions for the worker.
            for (IAhtMove move : moves) {
                SimAGVControlAction action = findAction(move.getGkey());
                if (action != null && actions.contains(action)) {
                    result.add(action);
                }
            }

        }
        // ordered actions, empty if there are none
        return result;
    }

    private String _modelId;
    private Map<Serializable, Object> _modelData;
    private Map<Serializable, Object> _moveActions = new HashMap<>();
    private Map<Serializable, List<Object>> _workerActions = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(SimAGVControlActionModelAgent.class);


}
