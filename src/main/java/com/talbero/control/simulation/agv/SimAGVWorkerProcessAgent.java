/*
 * Works out which job step event each simulated AGV fires next and when, and turns ASC or QC
 * events into the AGV events they release. Workers are read from the world model map under
 * "AGVsModelAgent" and POWs from the map under "POWsModelAgent", keyed by gkey.
 * getNextEventAndEventTime uses getWorker and isQCPowManagedEventForProcessAgent to schedule the
 * next step at the current time plus an estimated duration. It returns null when an ASC or QC must
 * act first. pushNextEvent later emits that held event one time unit after the matching ASC or QC
 * event, but only if the worker's current job step still expects it.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.simulation.combined.SimAscAgvCombinedUtility;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimAGVWorkerProcessAgent extends AbstractSimulationAgent {

    public SimAGVWorkerProcessAgent(String inId) throws BizViolation {
        super(inId);
    }

    /**
     * Returns the desired worker whose global identifier is specified by <tt>inGkey</tt> in <tt>inWorldModel</tt>
     *
     * @param inGkey       The identifier to get the Worker
     * @param inWorldModel The simulation's world model
     * @return the worker instance, or null if any error
     */
    public SimAGVWorker getWorker(Serializable inGkey, @NotNull ISimulationWorldModel inWorldModel) {
        // A missing gkey gives null from the map lookup. Any exception is also caught and gives
        // null, for example a missing "AGVsModelAgent" entry or an entry that is not a
        // SimAGVWorker.
        SimAGVWorker simAGVWorker = null;
        try {
            Map<Serializable, Object> workerMap = (Map<Serializable, Object>) inWorldModel.get("AGVsModelAgent");
            simAGVWorker = (SimAGVWorker) workerMap.get(inGkey);
            return simAGVWorker;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Return the workers that are in "Idle" job step type
     *
     * @param inWorldModel The simulation's world model
     * @return collection of worker instances
     */
    @Nullable
    public Collection<SimAGVWorker> getWorkersInTheIdleJobStepState(@NotNull ISimulationWorldModel inWorldModel) {
        // Unlike getWorker, this does not catch anything, so a missing worker map or a non-worker
        // value throws. When no worker is idle, the result is an empty list.
        Collection<SimAGVWorker> workerswithIdleState = new ArrayList<SimAGVWorker>();
        Map<Serializable, Object> workerMap = (Map<Serializable, Object>) inWorldModel.get("AGVsModelAgent");
        for (Object worker : workerMap.values()) {
            SimAGVWorker simWorker = (SimAGVWorker) worker;
            // Matches the job step name key exactly and case-sensitively against "IDLE".
            if (simWorker.getAgvWorker().getJobStepType().getNameKey().equals("IDLE")) {
                workerswithIdleState.add(simWorker);
            }
        }
        return workerswithIdleState;
    }

    /**
     * Returns the next job step event name and the associated event time
     *
     * @param inWorldModel            The simulation's world model
     * @param inEvent                 The AGV event in the simulation event queue
     * @param inControlActionAgent    The control action model agent
     * @return the next job step event name and the associated event time in a map
     */
    @Nullable
    public Map<String, Object> getNextEventAndEventTime(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent, SimAGVControlActionModelAgent inControlActionAgent) {
        // Stays null, and so is returned as null, when no control action is found or the event has
        // to wait for an ASC or QC.
        Map<String, Object> attributes = null;

        Serializable agvGkey = (Serializable) inEvent.getAttribute("AgvGkey");
        SimAGVWorker worker = getWorker(agvGkey, inWorldModel);
        // A worker with assigned moves takes its move from that list. A worker without moves falls
        // back to the first action in its action sequence.
        if (!worker.getAgvWorker().getAssignedMoves().isEmpty()) {
            // The first assigned move is treated as the one the AGV is currently working on.
            IAhtMove move = worker.getAgvWorker().getAssignedMoves().iterator().next();
            SimAGVControlAction action = inControlActionAgent.findAction(agvGkey, move.getGkey());
            LOGGER.debug("Located the control action[" + action.getNameKey() + "]");
            try {
                AhtJobStepTypeAdapter adapter = AhtJobStepTypeAdapter.getAdapter(worker.getAgvWorker().getJobStepType());
                // The event name comes from the worker's current job step type, so the event fired
                // is the one that ends the present step.
                String nextEvent = adapter.getJobStepEventName();
                if (SimAscAgvCombinedUtility.getInstance().isASCinWorldModel(inWorldModel)){
                    // An event that has no ASCGkey yet is held back if the ASC manages it. Nothing
                    // is scheduled here; pushNextEvent produces it once the ASC event arrives.
                    if( inEvent.getAttribute("ASCGkey")==null && SimAscAgvCombinedUtility.getInstance().isASCManagedEvent(inWorldModel, nextEvent, inEvent.getAttributes())){
                        LOGGER.info("AGV has arrived to ASC at time "+ inEvent.getEventTime() +" and is awaiting to reach state: "+nextEvent);
                        return null;
                    }
                }
                // Same hold for QC-managed transitions; pushNextEvent releases these from the POW
                // event.
                if(isQCPowManagedEventForProcessAgent(worker, nextEvent,inWorldModel)){
                    LOGGER.info("AGV has arrived to QC at time "+ inEvent.getEventTime() +" and is awaiting to reach state: "+nextEvent);
                    return null;
                }
                //scheduled next event
                double time;
                //Get the estimated time for the job step
                Double duration = action.getAgvControlAction().getJobStepDurationEstimate(worker.getAgvWorker().getJobStepType());
                // Estimates that are null or below 1.1 fall back to 1 time unit. For example, 0.4
                // and 1.05 both become 1, while 1.1 stays 1.1 and 42.7 stays 42.7.
                if(duration != null && !(duration < 1.1)) {
                    time = duration.doubleValue();
                } else {
                    //if default duration not retrieved set minimum duration to 1
                    time = 1;
                }
                double nextEventTime = time;
                attributes = new HashMap<String, Object>();
                attributes.put("NextEvent", nextEvent);
                // Only the duration is cast to long, so it is truncated before the addition. With
                // 42.7 at event time 100, the next event lands at 142.
                attributes.put("NextEventTime", (long) nextEventTime + inEvent.getEventTime());
                LOGGER.debug("Proceeding to the next job step event[" + nextEvent + "] with duration estimate " + (long) time +
                        " of the move [" + move.getNameKey() + "] for AGV[" + worker.getNameKey() +"] -- current job step: "+worker.getAgvWorker().getJobStepType().getNameKey());
                // The gkey, move gkey and unit name are copied so that the scheduled event carries
                // what this method reads back from its "AgvGkey" attribute.
                attributes.put("AgvGkey", worker.getGkey());
                attributes.put("AhtMove",move.getGkey());
                attributes.put("AgvUnit",move.getNameKey());
            } catch (Exception e) {
                // Errors are only logged, and the caller receives whatever attributes holds at
                // that point.
                LOGGER.error("Issue obtaining next job step event for AGV["+worker.getNameKey() +"] :"+e );
            }
        } else {
            // With nothing assigned, the move and its unit name are taken from the control action
            // rather than from the worker.
            Collection<SimAGVControlAction> actions = inControlActionAgent.findActionSequence(agvGkey);
            SimAGVControlAction action=null;
            if(!actions.isEmpty()){
                action = actions.iterator().next();
                LOGGER.debug("Located the control action[" + action.getNameKey() + "]");
            }
            if(action!=null){
                try {
                    AhtJobStepTypeAdapter adapter = AhtJobStepTypeAdapter.getAdapter(worker.getAgvWorker().getJobStepType());
                    String nextEvent = adapter.getJobStepEventName();
                    //scheduled next event
                    double time;
                    //Get the estimated time for the job step
                    Double duration = action.getAgvControlAction().getJobStepDurationEstimate(worker.getAgvWorker().getJobStepType());
                    // Same fallback as the assigned-move branch: null or below 1.1 becomes 1.
                    if(duration != null && !(duration < 1.1)) {
                        time = duration.doubleValue();
                    } else {
                        //if default duration not retrieved set minimum duration to 1
                        time = 1;
                    }
                    double nextEventTime = time;
                    attributes = new HashMap<String, Object>();
                    attributes.put("NextEvent", nextEvent);
                    attributes.put("NextEventTime", (long) nextEventTime + inEvent.getEventTime());
                    LOGGER.debug("Proceeding to the next job step event[" + nextEvent + "] with duration estimate " + (long) time + " of the move [" + action.getAgvControlAction().getMove().getNameKey() + "] for AGV[" + worker.getNameKey() + "]");
                    attributes.put("AgvGkey", worker.getGkey());
                    attributes.put("AhtMove", action.getAgvControlAction().getMove().getGkey());
                    attributes.put("AgvUnit", action.getAgvControlAction().getMove().getNameKey());
                } catch (Exception e) {
                    LOGGER.error("Issue obtaining next job step event for AGV[" + worker.getNameKey() + "] :" + e);
                }
            }
            else {
                // Reached when the AGV has neither assigned moves nor queued actions. The method
                // returns null and the worker stays in its current job step.
                LOGGER.debug("No further job step events found for AGV[" + worker.getNameKey() + "] remaining in the job step state: "+ AhtJobStepTypeAdapter.getAdapter(worker.getAgvWorker().getJobStepType()).getJobStepEventName());
            }
        }
        return attributes;
    }

    /**
     * Returns true when the given AGV event has to wait for the QC serving the POW of the AGV's assigned move.
     */
    public boolean isQCPowManagedEventForProcessAgent(@NotNull SimAGVWorker inAGVWorker, String inEventType, @NotNull ISimulationWorldModel inWorldModel ){
        boolean result = false;
        LOGGER.debug("Checking AGV event "+inEventType+" is managed by QC");
        if(!inAGVWorker.getAgvWorker().isBusy()){
            return false;
        }
        // Safe to index because isBusy was checked above; the first assigned move is the one
        // compared against the POW.
        IAhtMove move = inAGVWorker.getAgvWorker().getAssignedMoves().get(0);
        SimPOW simPow = SimAscAgvCombinedUtility.getPowForAgvMove(inWorldModel, move);
        if(simPow ==null){
            return false;
        }
        if(SimEventType.AGV_FETCH_COMPLETE.name().equals(inEventType) && "DSCH".equals(move.getMoveKind().getNameKey())){
            // De Morgan form: a DSCH fetch completion waits unless all three hold. The move must
            // precede the POW's active move, sit in the active queue, and the POW must be in
            // QC_PUT_COMPLETE.
            if(!(move.isPreceeding(simPow.getActiveMove()) && simPow.getActiveQueue().getMoveQueue().contains(move)) || !SimEventType.QC_PUT_COMPLETE.name().equals(simPow.getJobStepState())){
                LOGGER.debug("VERIFIED: AGV event "+inEventType+" is managed by QC");
                result = true;
            }
        }
        if(SimEventType.AGV_PUT_COMPLETE.name().equals(inEventType) && "LOAD".equals(move.getMoveKind().getNameKey())){
             // A LOAD put completion likewise waits unless the move precedes the active move, is
             // queued, and the POW is in QC_FETCH_COMPLETE.
             if(!(move.isPreceeding(simPow.getActiveMove()) && simPow.getActiveQueue().getMoveQueue().contains(move)) || !SimEventType.QC_FETCH_COMPLETE.name().equals(simPow.getJobStepState())){
                 LOGGER.debug("VERIFIED: AGV event "+inEventType+" is managed by QC");
                 result = true;
             }
        }
        LOGGER.debug("Result of checking "+inEventType+" = "+result);
        return result;
    }

    /**
     * Returns the next job step event to be pushed.
     *
     * @param inWorldModel            The simulation's world model
     * @param inEvent                 The ASC or QC event in the simulation event queue
     * @return the next AGV job step event, or null if none
     */
    @Nullable
    public SimulationEvent pushNextEvent(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {
        // Tries two lookups in turn: first by the event's DispatchUnitId (the ASC side), then by
        // its POWGkey (the QC side). The first lookup that matches returns.
        SimulationEvent newEvent = null;
        Map<String, Object> attributes = null;
        // One map serves both paths; it is filled only just before an event is built.
        attributes = new HashMap<String, Object>();
        Serializable unitId = (Serializable) inEvent.getAttributes().get("DispatchUnitId");
        if(unitId!=null) {
            // The same unit id is resolved once as the AGV move and once as the ASC move. The ASC
            // move supplies the purpose used to derive the next AGV event.
            IAhtMove agvMove = (IAhtMove) SimAscAgvCombinedUtility.getInstance().
                    findMoveFromUnit(inWorldModel, unitId, IAhtMove.class.getName());
            IAscMove ascMove = (IAscMove) SimAscAgvCombinedUtility.getInstance().
                    findMoveFromUnit(inWorldModel, unitId, IAscMove.class.getName());
            // A completed or missing AGV move ends the call with null, without trying the POW
            // path.
            if(agvMove==null || agvMove.isComplete()){
                LOGGER.error("Underway AGV move is not found for unit id"+unitId);
                return null;
            }
            IAhtWorker agvWorker = SimAscAgvCombinedUtility.getInstance().findAgvWorkerForAgvMove(inWorldModel, agvMove);
            if(agvWorker==null){
                LOGGER.error("AGV worker is not found for move "+agvMove);
                return null;
            }

            // The event derived from the incoming event type and ASC purpose must equal what the
            // worker's current job step expects. Otherwise nothing is emitted from this path.
            String nextEvent = SimAscAgvCombinedUtility.getInstance().getNextAgvEvent(inEvent.getEventType(), ascMove.getMovePurpose());
            String expectedEvent = AhtJobStepTypeAdapter.getAdapter(agvWorker.getJobStepType()).getJobStepEventName();

            // The move must also be the worker's first assigned move, so a unit that belongs to a
            // later move does not advance the AGV.
            if(agvWorker.isBusy() && agvWorker.getAssignedMoves().get(0).equals(agvMove) && nextEvent!=null && nextEvent.equals(expectedEvent)) {
                Serializable agvGkey = agvWorker.getGkey();
                attributes.put("AgvGkey", agvGkey);
                LOGGER.debug("AGV "+ agvGkey +"is proceeding to the next job step event[" + nextEvent + "] with event time "+inEvent.getEventTime());
                attributes.put("AhtMove", agvMove.getGkey());
                attributes.put("AgvUnit", agvMove.getNameKey());
                LOGGER.debug("ASC arrival is triggering transition["+nextEvent+"] for AGV["+agvGkey+"] and move["+unitId+"]");
                LOGGER.debug("Proceeding to the next job step event[" + nextEvent + "] with duration estimate " + (long) 1 +
                        " of the move [" + agvMove.getNameKey() + "] for AGV[" + agvWorker.getNameKey() +"] -- current job step: "+agvWorker.getJobStepType().getNameKey());
                // Emitted exactly one time unit after the triggering event; no duration estimate
                // applies here.
                newEvent =  new SimulationEvent(inEvent.getEventTime() + 1, nextEvent, attributes);
                return newEvent;
            }
        }
        // Reached when there is no unit id, or when the unit path found nothing to emit.
        Serializable powGkey = (Serializable) inEvent.getAttributes().get("POWGkey");
        if(powGkey != null){
           SimPOW simPow = ((SimPOW) ((Map<Serializable, Object>) inWorldModel.get("POWsModelAgent")).
                        get((Serializable) inEvent.getAttribute("POWGkey")));
            if(simPow==null){
                LOGGER.error("Couldn't find POW for the event: "+inEvent);
                return null;
            }
            // On this path the AGV move is the POW's active move, not one found by unit.
            IAhtMove agvMove = simPow.getActiveMove();
            if(agvMove==null ){
                LOGGER.error("Active move is not found for POW["+powGkey+"]");
                return null;
            }
            IAhtWorker agvWorker = SimAscAgvCombinedUtility.getInstance().findAgvWorkerForAgvMove(inWorldModel, agvMove);
            if(agvWorker==null){
                LOGGER.error("AGV worker is not found for move "+agvMove);
                return null;
            }

            // Here the next event is derived from the move kind instead of the ASC move purpose.
            String nextEvent = SimAscAgvCombinedUtility.getInstance().getNextAgvEvent(inEvent.getEventType(), agvMove.getMoveKind());
            String expectedEvent = AhtJobStepTypeAdapter.getAdapter(agvWorker.getJobStepType()).getJobStepEventName();

            // Same guard as the unit path: a busy worker, this move first in its list, and an
            // event that matches the expected job step.
            if(agvWorker.isBusy() && agvWorker.getAssignedMoves().get(0).equals(agvMove) && nextEvent!=null && nextEvent.equals(expectedEvent)) {
                Serializable agvGkey = agvWorker.getGkey();
                attributes.put("AgvGkey", agvGkey);
                LOGGER.debug("AGV "+ agvGkey +"is proceeding to the next job step event[" + nextEvent + "] with event time "+inEvent.getEventTime());
                attributes.put("AhtMove", agvMove.getGkey());
                attributes.put("AgvUnit", agvMove.getNameKey());
                LOGGER.debug("ASC arrival is triggering transition["+nextEvent+"] for AGV["+agvGkey+"] and move["+unitId+"]");
                LOGGER.debug("Proceeding to the next job step event[" + nextEvent + "] with duration estimate " + (long) 1 +
                        " of the move [" + agvMove.getNameKey() + "] for AGV[" + agvWorker.getNameKey() +"] -- current job step: "+agvWorker.getJobStepType().getNameKey());
                newEvent =  new SimulationEvent(inEvent.getEventTime() + 1, nextEvent, attributes);
                return newEvent;
            }
        }

        // Null when neither path produced an event.
        return newEvent;
    }

    /**
     * Resolved once when the class is loaded, from the spreadsheet name that AgvTestUtils
     * supplies.
     */
    public static final File AGV_MODEL_SPREADSHEET = new File(AgvTestUtils.getAgvModelSpreadsheetName());

    private static final Logger LOGGER = Logger.getLogger(SimAGVWorkerProcessAgent.class);


}
