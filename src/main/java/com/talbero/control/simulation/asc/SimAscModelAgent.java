/*
 * Keeps ASC model objects in a keyed map and applies updates to the SimAsc entries in it. Field
 * updates arrive by name, a last-known position comes from the dispatched work instruction, and
 * dispatch events load that instruction's move into the crane's worker. Work instructions are read
 * from the world model entry "WIsModelAgent", which must be a Map keyed by instruction id;
 * otherwise the lookup methods return with no change. The constructor stores the given map itself,
 * so later puts are visible to its owner.
 */
package com.talbero.control.simulation.asc;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Simulation agent holding the ASC model data
 */
public class SimAscModelAgent extends AbstractSimulationAgent implements IModelHolder {

    private String _modelId; // Map model ID
    private Map<Serializable, Object> _modelData; // model objects by key

    public SimAscModelAgent(String inId, String inModelId, Map<Serializable, Object> inModelData) {
        super(inId);
        _modelId = inModelId;
        _modelData = inModelData;
    }

    public String getModelId() {
        return _modelId;
    }

    public Map<Serializable, Object> getModelData() {
        // Returns a read-only view, while getData exposes the live values collection, so removals
        // through it reach the map.
        return Collections.unmodifiableMap(_modelData);
    }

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
     * The field name is matched case-insensitively. A missing key or an entry that is not a SimAsc
     * is ignored. DISPATCHWI casts the value to Serializable and JOBSTATE casts it to String, so a
     * value of another type throws ClassCastException.
     */
    public void setModelObjectFieldValue(Serializable inKey, @NotNull String inFieldName, @NotNull Object inValue) {
        Object obj = _modelData.get(inKey);

        if (obj instanceof SimAsc) {
            SimAsc simAsc = (SimAsc) obj;
            if ("DISPATCHWI".equals(inFieldName.toUpperCase())) {
                simAsc.setDispatchWorkInstruction((Serializable) inValue);
            }
            if ("JOBSTATE".equals(inFieldName.toUpperCase())) {
                // Translates state labels after upper-casing them; for example "at_pos_to_drop"
                // becomes LADENATROW. An unknown label leaves the state unchanged but is still
                // logged.
                String strValue = (String) inValue;
                if ("IDLE".equals(strValue.toUpperCase())) {
                    simAsc.setJobState(CheJobStepStateEnum.IDLE);
                } else if ("TO_POS_TO_COLLECT".equals(strValue.toUpperCase())) {
                    simAsc.setJobState(CheJobStepStateEnum.EMPTYTOROW);
                } else if ("AT_POS_TO_COLLECT".equals(strValue.toUpperCase())) {
                    simAsc.setJobState(CheJobStepStateEnum.EMPTYATROW);
                } else if ("TO_POS_TO_DROP".equals(strValue.toUpperCase())) {
                    simAsc.setJobState(CheJobStepStateEnum.LADENTOROW);
                } else if ("AT_POS_TO_DROP".equals(strValue.toUpperCase())) {
                    simAsc.setJobState(CheJobStepStateEnum.LADENATROW);
                }
                LOGGER.debug("Updated the job step state of the ASC[" + simAsc.getAscGkey() + "] to be: " + simAsc.getJobState());
            }

            // The position is applied only for an IAscWaypoint value and the name
            // LASTKNWONPOSITION, spelled exactly this way in any case.
            if (inValue instanceof IAscWaypoint) {
                IAscWaypoint posValue = (IAscWaypoint) inValue;
                if ("LASTKNWONPOSITION".equals(inFieldName.toUpperCase())) {
                    simAsc.setLastKnownPosition(posValue);
                }
            }
        }
    }

    /**
     * Takes the position from the ASC's current dispatch work instruction. AT_POS_TO_COLLECT uses
     * its from position, AT_POS_TO_DROP uses its to position, and any other state changes nothing.
     */
    public void setLastKnownPosition(Serializable inKey, @NotNull String inState, @NotNull ISimulationWorldModel inWorldModel) {
        Object obj = getModelData().get(inKey);
        if (!(obj instanceof SimAsc)) {
            return;
        }

        SimAsc simAsc = (SimAsc) obj;
        Serializable wiID = simAsc.getDispatchWorkInstruction();
        Object wiDataRaw = inWorldModel.get("WIsModelAgent");
        if (!(wiDataRaw instanceof Map)) return;
        // Uses a raw Map cast. If there is no dispatch id or no matching SimWorkInstruction, the
        // method returns early.
        Object objWI = ((Map)wiDataRaw).get(wiID);
        if (!(objWI instanceof SimWorkInstruction)) return;

        SimWorkInstruction simWI = (SimWorkInstruction) objWI;

        if ("AT_POS_TO_COLLECT".equals(inState.toUpperCase())) {
            simAsc.setLastKnownPosition(simWI.getFromPosition());
        } else if ("AT_POS_TO_DROP".equals(inState.toUpperCase())) {
            simAsc.setLastKnownPosition(simWI.getToPosition());
        }
    }

    /**
     * Reads the ASC key and the work instruction id from the event's ASCGkey and DispatchWI
     * attributes.
     */
    public void processDispatchEvent(@NotNull SimulationEvent inEvent, @NotNull ISimulationWorldModel inWorldModel) {
        Serializable ascGkey = (Serializable) inEvent.getAttribute("ASCGkey");
        Serializable moveGkey = (Serializable)inEvent.getAttribute("DispatchWI");

        Object wiDataRaw = inWorldModel.get("WIsModelAgent");
        if (!(wiDataRaw instanceof Map)) return;

        Object objWI = ((Map)wiDataRaw).get(moveGkey);
        if (!(objWI instanceof SimWorkInstruction)) return;

        SimWorkInstruction simWI = (SimWorkInstruction) objWI;

        // The cast is unchecked, so a key holding another type throws ClassCastException and a
        // missing key leads to NullPointerException on the next line.
        SimAsc simAsc = (SimAsc)getModelObject(ascGkey);
        // The move and the start time both come from the instruction's ASC move, so the worker's
        // timing follows the simulated move.
        simAsc.getAscWorker().getMutator().setCurrentMove(simWI.getAscMove());
        simAsc.getAscWorker().getMutator().setStartTime(simWI.getAscMove().getStartTime());
        // The move start is copied from the last known position recorded before dispatch, so the
        // position must be set before this call to be used.
        simAsc.setMoveStartPosition(simAsc.getLastKnownPosition());

    }

    private static final Logger LOGGER = Logger.getLogger(SimAscModelAgent.class);

}
