/*
 * Holds the simulation's AGV moves as SimAGVMove values in a caller-supplied map, keyed by move
 * gkey. Other agents use it to ask whether any unfinished move still lacks a control action, to
 * mark a move complete, and to apply solver results. Marking a move complete also removes it from
 * its unit in the combined ASC world model when ASC is present. Applying a solver result either
 * sets the worker's gkey as the job gkey on a known move, or builds a new move from the solver's
 * action and adds it to the shared problem snapshot.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.simulation.combined.SimAscAgvCombinedUtility;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Simulation Model agent for AGV Moves
 */
public class SimAGVMoveModelAgent extends AbstractSimulationAgent implements IModelHolder {

    /**
     * The map is stored by reference, not copied, so whoever built it sees every later
     * setModelObject put, and its own changes show up here too.
     */
    public SimAGVMoveModelAgent(String inId, String inModelId, Map<Serializable, Object> inModelData) {
        super(inId);
        _modelId = inModelId;
        _modelData = inModelData;
    }

    public String getModelId() {
        return _modelId;
    }

    /**
     * The read-only view still tracks the live map, so later puts through setModelObject appear in
     * it; writes must go through setModelObject.
     */
    public Map<Serializable, Object> getModelData() {
        return Collections.unmodifiableMap(_modelData);
    }

    /**
     * Unlike getModelData, this values view is not wrapped, so removals through it change the
     * stored moves.
     */
    public Collection<Object> getData() {
        return _modelData.values();
    }

    public Object getModelObject(Serializable inKey) {
        return _modelData.get(inKey);
    }

    public void setModelObject(Serializable inKey, Object inValue) {
        _modelData.put(inKey, inValue);
    }

    /**
     * Returns true at the first stored move that has no action under its gkey in inAgent and is
     * not complete; an empty map gives false. Every stored value is cast to SimAGVMove.
     */
    public boolean hasUndispatchedMoves(SimAGVControlActionModelAgent inAgent) {
        boolean result = false;

        for (Object object : _modelData.values()) {
            IAhtMove move = ((SimAGVMove) object).getAgvMove();
            if (inAgent.findAction(move.getGkey()) == null && !move.isComplete()) {
                return true;
            }
        }
        return result;
    }

    /**
     * Sets the move's status to "Complete" in place, so hasUndispatchedMoves no longer counts it.
     */
    public void mutateMoveInJobCompletion(Serializable inKey, ISimulationWorldModel inWorldModel) {
        SimAGVMove move = (SimAGVMove) getModelObject(inKey);
        move.getAgvMove().setStatus(new AhtMoveStatus("Complete"));
        LOGGER.debug("Marked the AGV completed job [" + move.getNameKey() + "]");

        // Only in combined ASC/AGV runs is the move also deleted from its unit, found by its name
        // key with the IAhtMove class name as the type.
        if (SimAscAgvCombinedUtility.getInstance().isASCinWorldModel(inWorldModel)) {
            SimAscAgvCombinedUtility.getInstance().deleteMoveFromUnit
                    (inWorldModel, move.getNameKey(), IAhtMove.class.getName());
        }
    }

    /**
     * Takes one of two paths depending on whether a move is already stored under inKey: update the
     * job gkey of the known move, or create and store a new move from the solver's action.
     */
    public void mutateMoveInSolverCompletion(Serializable inKey, ISimulationWorldModel inWorldModel,
            SimAGVControlActionModelAgent inActionModelAgent) {

        // The snapshot is looked up before the key check, so the world model must hold an
        // "AGVSnapshotModelAgent" map with the snapshot under AGV_SNAPSHOT_GKEY even when only the
        // update path runs.
        SimAGVSchedulerSnapshot simSnapshot = (SimAGVSchedulerSnapshot) ((Map) inWorldModel.get
                ("AGVSnapshotModelAgent")).get(SimAGVParams.AGV_SNAPSHOT_GKEY);
        AhtProblemSnapshot snapshot = (AhtProblemSnapshot) simSnapshot.getAgvSnapshot();

        SimAGVMove move = (SimAGVMove) getModelObject(inKey);

        //Update Move
        if (move != null) {
            // A known move is matched to its action by the move's own gkey; with no action the
            // move is left unchanged.
            SimAGVControlAction action = inActionModelAgent.findAction(move.getGkey());
            if (action != null) {
                LOGGER.debug("Updated the move [" + move.getNameKey() + "]");
                move.getAgvMove().setJobGKey(action.getAgvControlAction().getWorker().getGkey());
            }
        } else {

            // With no stored move, inKey itself is used as the action lookup key, so it must be
            // the gkey the action is stored under.
            SimAGVControlAction action = inActionModelAgent.findAction(inKey);

            if (action != null) {
                SimAGVMove simAGVMove = new SimAGVMove((AhtMove) action.getAgvControlAction().getMove());
                simAGVMove.getAgvMove().setJobGKey(action.getAgvControlAction().getWorker().getGkey());
                // Storing under inKey means a later call with the same key takes the update path
                // instead of creating a second move.
                this.setModelObject(inKey, simAGVMove);
                LOGGER.debug("Created new move [" + simAGVMove.getNameKey() + "]");

                IndexSet<IAhtMove> agvMoves = snapshot.getMoves();
                // The containsKey check keeps the snapshot's move set from getting the same gkey
                // twice when the snapshot already knew the move.
                if (!agvMoves.containsKey(simAGVMove.getGkey())) {
                    agvMoves.add(simAGVMove.getAgvMove());
                }
            }
        }
    }

    //  Fields
    private String _modelId;
    /**
     * Shared with the creator of the map; see the constructor.
     */
    private Map<Serializable, Object> _modelData;

    private static final Logger LOGGER = Logger.getLogger(SimAGVMoveModelAgent.class);

}
