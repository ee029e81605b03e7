/*
 * Advances simulated ASC cranes from one job step to the next by turning the assigned worker's job
 * step state into the next simulation event. getNextEvent finds the dispatched work instruction
 * through the event's "DispatchWI" attribute in the "WIsModelAgent" map. It maps the state through
 * resolveEvent and schedules that event after the matching move step's duration, unless an AGV
 * handles the transition. pushNextEvent makes the same mapping for AGV events, and fires only when
 * the event derived from the AGV matches the one the ASC's state expects. setOldAttributes and
 * cancelNextEvent read the same world model maps, keyed by gkey, to describe or cancel an ASC's
 * current dispatch.
 */
package com.talbero.control.simulation.asc;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.simulation.combined.SimAscAgvCombinedUtility;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.control.simulation.combined.SimUnit;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimAscProcessAgent extends AbstractSimulationAgent {
    public SimAscProcessAgent(String inId) {
        super(inId);
    }

    /**
     * Uses the event's "DispatchWI" value as the key into the work instruction map. The world
     * model entry is cast straight to a Map, and null comes back when the key is absent or maps to
     * something other than a SimWorkInstruction.
     */
    private SimWorkInstruction getWi(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {

        Object wiModelRaw = inWorldModel.get("WIsModelAgent");
  
        Serializable moveGkey = (Serializable) inEvent.getAttribute("DispatchWI");
        Object objWI = ((Map) wiModelRaw).get(moveGkey);
        if (objWI == null || !(objWI instanceof SimWorkInstruction)) {  
            return null;
        }
        return (SimWorkInstruction) objWI;
    }

    /**
     * Always returns all three keys. DispatchWI and DispatchUnitId stay null unless the whole
     * chain resolves: ASC, then its dispatched work instruction, then its unit. Both are set
     * together at the end, so a chain that breaks partway leaves both null.
     */
    public Map<String, Object> setOldAttributes(@NotNull Serializable inAscGkey, @NotNull ISimulationWorldModel inWorldModel) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("ASCGkey", inAscGkey);
        attributes.put("DispatchWI", null);
        attributes.put("DispatchUnitId", null);

        Object wiModelRaw = inWorldModel.get("WIsModelAgent");
        Object ascsModelRaw = inWorldModel.get("ASCsModelAgent");
        Object unitsModelRaw = inWorldModel.get("InventoryModelAgent");

        // If any of the three model entries is missing or not a Map, only ASCGkey carries a value.
        if (!((wiModelRaw instanceof Map) && (ascsModelRaw instanceof Map) && (unitsModelRaw instanceof Map))) {
            return attributes;
        }

        Object objASC = ((Map) ascsModelRaw).get(inAscGkey);
        if (!(objASC instanceof SimAsc)) {
            return attributes;
        }

        SimAsc simAsc = (SimAsc) objASC;
        Serializable dispatchWiId = simAsc.getDispatchWorkInstruction();
        Object objWI = ((Map) wiModelRaw).get(dispatchWiId);
        if (!(objWI instanceof SimWorkInstruction)) {
            return attributes;
        }

        SimWorkInstruction simWI = (SimWorkInstruction) objWI;
        Serializable unitId = simWI.getUnitId();
        Object objContainer = ((Map) unitsModelRaw).get(unitId);
        if (!(objContainer instanceof SimUnit)) {
            return attributes;
        }

        SimUnit simUnit = (SimUnit) objContainer;
        // The stored DispatchUnitId is the SimUnit's own unit id string, not the key used to look
        // the unit up.
        String containerId = simUnit.getUnitId();
        attributes.put("DispatchWI", dispatchWiId);
        attributes.put("DispatchUnitId", containerId);
        return attributes;
    }

    /**
     * Returns null, so nothing is scheduled, when the work instruction or assigned worker is
     * missing, when the job step state has no mapping, or when an AGV manages the transition.
     * Otherwise it returns one event for the same ASC.
     */
    public SimulationEvent getNextEvent(@NotNull Serializable inAscGkey, @NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {
        SimWorkInstruction simWI = getWi(inWorldModel, inEvent);
        if (simWI == null) {
            LOGGER.error("Could not find the ASC work instruction for the event: " + inEvent);
            return null;
        }

        IAscMove ascMove = simWI.getAscMove();
        if (ascMove.getAssignedWorker() == null) {
            LOGGER.error("Could not find assigned worker fpr the ASC move " + ascMove);
            return null;
        }

        IAscMoveStep currentAscMoveStep = null;
        CheJobStepStateEnum currentJobStepState = ascMove.getAssignedWorker().getJobStepState();
        // resolveEvent returns null for any state outside its five handled states, which ends
        // processing below.
        String nextEvent = resolveEvent(ascMove.
                getAssignedWorker().getJobStepState());
        if (nextEvent == null) {  // no next event found 
            LOGGER.error("Could not handle the last know job step state [" + currentJobStepState + "] for ASC[" + ascMove.getAssignedWorker().getGkey() + "]");
            return null;
        }

        if ((ascMove != null) && (ascMove.getAssignedWorker() != null)) {
            // The move step is chosen by the worker's current job step state, so its duration is
            // the time that step takes.
            currentAscMoveStep = ascMove.getMoveStep(ascMove.getAssignedWorker().getJobStepState());
        }

        // Stays at 1 if no move step matches the state.
        long duration = 1;  // a stub; check move step events
        if (currentAscMoveStep == null) {
            LOGGER.warn("Could not find estimate for the last known job step for ASC event: " + inEvent);
        } else {
            duration = currentAscMoveStep.getDuration();
        }

        // When AGVs are modelled, isAGVManagedEvent can claim this transition. The ASC then waits
        // at the transfer zone and no ASC event is produced here.
        if (SimAscAgvCombinedUtility.getInstance().isAGVinWorldModel(inWorldModel)) { // AGVs have waypoints for TZs and need a 'depart' event 
            if (SimAscAgvCombinedUtility.getInstance().isAGVManagedEvent(inWorldModel, nextEvent, simWI, inEvent.getAttributes())) {
                LOGGER.info("ASC has arrived to TZ at time "+ inEvent.getEventTime() + " and is awaiting to reach state: " + nextEvent);
                return null; // AGV is transporting the container now  
            }
        }

        // If there is next move defined - schedule a process end event
        Map<String, Object> nextDispatch = new HashMap<String, Object>();
        // Carries the dispatch identifiers over from the incoming event so the next event resolves
        // the same work instruction.
        nextDispatch.put("ASCGkey", inAscGkey);
        nextDispatch.put("DispatchWI", inEvent.getAttribute("DispatchWI"));
        nextDispatch.put("DispatchUnitId", inEvent.getAttribute("DispatchUnitId"));

        // a zero duration would lead to events rescheduled in the past
        if (duration == 0) {
            // Example: an event at time 500 with a step duration of 0 is rescheduled at 501
            // instead of 500.
            duration = 1;
        }
        // also, a non-zero fake event duration for fetch/put ...
        if (SimEventType.ASC_FETCH_COMPLETE.name().equals(nextEvent) || SimEventType.ASC_PUT_COMPLETE.name().equals(nextEvent)) {
            // Fetch and put always take 10 and replace any step duration. For example, an event at
            // 500 leads to a put-complete event at 510.
            duration = 10;
        } else if (SimEventType.ASC_FIND_NEXT_DISPATCH.name().equals(nextEvent)) {
            // only the ASC gkey is kept for the next dispatch search
            nextDispatch.clear();
            // Without DispatchWI the next event is no longer tied to the finished work
            // instruction.
            nextDispatch.put("ASCGkey", inAscGkey);
        }

        // The next event time is the incoming event time plus the duration, in the same units as
        // the event time.
        SimulationEvent event = new SimulationEvent(inEvent.getEventTime() + duration, nextEvent, nextDispatch);
        LOGGER.debug("Proceeding to the next event[" + nextEvent + "] for ASC[" + inAscGkey + "] doing the move [" + simWI.getAscMove().getNameKey() + "] at time: " + inEvent.getEventTime() + " with duration: " + duration);
        return event;

    }

    /**
     * Matches on the state name, not the enum constant. An ASC's job step cycle runs from
     * travelling empty, to fetching, to travelling laden, to putting, and then to IDLE, which asks
     * for a new dispatch. Any other state name yields null.
     */
    private String resolveEvent(CheJobStepStateEnum inCurrentJobStep) {
        String nextEvent = null;
        switch (inCurrentJobStep.getName()) {
            case "EMPTYTOROW":
                nextEvent = SimEventType.ASC_UNLADEN_TRAVEL_COMPLETE.name();
                break;
            case "EMPTYATROW":
                nextEvent = SimEventType.ASC_FETCH_COMPLETE.name(); //attach 
                break;
            case "LADENTOROW":
                nextEvent = SimEventType.ASC_LADEN_TRAVEL_COMPLETE.name(); //travel finish
                break;
            case "LADENATROW":
                nextEvent = SimEventType.ASC_PUT_COMPLETE.name(); //put
                break;
            case "IDLE":
                nextEvent = SimEventType.ASC_FIND_NEXT_DISPATCH.name();
                break;
            default:
        }
        return nextEvent;
    }

    /**
     * Handles an event raised by an AGV, whose attributes carry "AgvGkey" and "AgvUnit". The ASC
     * move is looked up by unit first and then by AGV. The method returns an ASC event one time
     * unit later only when that event matches the ASC's current job step.
     */
    @Nullable
    public SimulationEvent pushNextEvent(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {
        // ask asc to produce the next event
        Serializable agvGkey = (Serializable) inEvent.getAttribute("AgvGkey");
        Serializable unitId = (Serializable) inEvent.getAttribute("AgvUnit");

        IAscMove ascMove = null;

        if (unitId != null) {
            // The class name restricts the unit lookup to ASC moves.
            ascMove = (IAscMove) SimAscAgvCombinedUtility.getInstance().findMoveFromUnit(inWorldModel, unitId, IAscMove.class.getName());
        }

        // find ascMove for agv
        if (ascMove == null) {
            ascMove = SimAscAgvCombinedUtility.getInstance().findAscMoveFromAGV(inWorldModel, agvGkey);
        }

        // With no ASC move, a yard move still gets a scheduler run one time unit later, flagged
        // with NEXT_SCHEDULER_RUN_TIME false. Any other case produces nothing.
        if (ascMove == null) {
            LOGGER.debug("getNextAGVRelatedEvent: could not find ascMove for unitId:" + unitId);

            if (SimAscAgvCombinedUtility.getInstance().isYardMove(inWorldModel, agvGkey)) {
                LOGGER.debug("Yard move found");
                Map<String, Object> attribute = new HashMap<String, Object>();
                attribute.put("NEXT_SCHEDULER_RUN_TIME", Boolean.FALSE);

                return new SimulationEvent(inEvent.getEventTime() + 1, SimEventType.ASC_RUN_SCHEDULER.name(), attribute);
            }

            return null;
        }

        // The AGV event type and the move purpose give the ASC event this AGV arrival would
        // trigger. It is compared with the event the worker's state expects, so an AGV event that
        // arrives while the ASC is in another state is ignored.
        String nextEvent = SimAscAgvCombinedUtility.getInstance().getNextAscEvent(inEvent.getEventType(), ascMove.getMovePurpose());
        String expectedEvent = ascMove.getAssignedWorker() != null ? resolveEvent(ascMove.getAssignedWorker().getJobStepState()) : null;

        if (nextEvent != null && nextEvent.equals(expectedEvent)) {
            if (ascMove.getAssignedWorker() == null) {
                LOGGER.debug("getNextAGVRelatedEvent: No ASC assigned worker for " + ascMove.getGkey());
                return null;
            }

            Serializable ascGkey = ascMove.getAssignedWorker().getGkey();
            Map<String, Object> nextDispatch = new HashMap<String, Object>();
            // The move gkey serves as DispatchWI, the key getWi later uses to find the work
            // instruction in the WIsModelAgent map.
            nextDispatch.put("DispatchWI", ascMove.getGkey());
            nextDispatch.put("DispatchUnitId", ascMove.getUnit().getUnitId());
            nextDispatch.put("ASCGkey", ascGkey);

            LOGGER.debug("AGV arrival is triggering transition["+ nextEvent + "] for ASC[" + ascGkey + "] and move[" + unitId + "]");
            // AGV-triggered transitions always take a fixed delay of 1.
            SimulationEvent event = new SimulationEvent(inEvent.getEventTime() + 1, nextEvent, nextDispatch);
            LOGGER.debug("Proceeding to the next event["+ nextEvent + "] for ASC[" + ascGkey + "] doing the move [" + ascMove.getNameKey() + "] at time: " + inEvent.getEventTime() + " with duration: " + 1);
            return event;
        } else {
            LOGGER.debug("getNextAGVRelatedEvent: found ascMove for unitId:" + unitId + " no next event");
        }

        return null;
    }

    //return true if cancel was success
    public boolean cancelNextEvent(@NotNull Serializable inAscGkey, @NotNull ISimulationController inController, @NotNull ISimulationWorldModel inWorldModel) {
        Object wiModelRaw = inWorldModel.get("WIsModelAgent");
        Object ascsModelRaw = inWorldModel.get("ASCsModelAgent");
        String nextStep = "";

        if (!((wiModelRaw instanceof Map) && (ascsModelRaw instanceof Map))) {
            return false;
        }

        Object objASC = ((Map) ascsModelRaw).get(inAscGkey);
        if (!(objASC instanceof SimAsc)) {
            return false;
        }
        SimAsc simAsc = (SimAsc) objASC;
        // The controller cancels the events the filter matches, and the filter is built from this
        // ASC gkey alone.
        SimASCIdEventFilter simASCFilter = new SimASCIdEventFilter(inAscGkey);
        inController.cancelEvent(simASCFilter);
        return true;
    }

    /**
     * Takes the end time of the first move step whose operation type name key equals
     * inOperationType, or the current time if none does. It returns the seconds from the ASC's
     * snapshot time to that end time.
     */
    private long getMoveEndTimeInSeconds(IAscMove inAscMove, String inOperationType, Serializable inAscGkey, @NotNull ISimulationWorldModel inWorldModel) {

        Date endTime = new Date();
        for (IAscMoveStep moveStep : inAscMove.getMoveSteps()) {
            if (moveStep.getOperationType().getNameKey().equals(inOperationType)) {
                endTime = moveStep.getEndTime();
                break;
            }
        }
        Date snapshotTime = getSnapshotTime(inAscGkey, inWorldModel);

        return dayDifference(endTime, snapshotTime);

    }

    /**
     * Searches every snapshot model under the "snapshotMap" entry of the MoveListModelAgent map.
     * It returns the snapshot time of the first model that has a worker with this gkey, or null if
     * none has one.
     */
    private Date getSnapshotTime(Serializable inGkey, ISimulationWorldModel inWorldModel) {
        Map<Serializable, Object> agentMap =
                (Map<Serializable, Object>) inWorldModel.get("MoveListModelAgent");

        Map<Serializable, IAscModel> modelMap =
                (Map<Serializable, IAscModel>) agentMap.get("snapshotMap");

        for (IAscModel model : modelMap.values()) {
            for (IAscWorker ascWorker : model.getWorkers()) {
                if (ascWorker.getGkey().equals(inGkey)) {
                    return model.getSnapshotTime();
                }
            }
        }

        return null;
    }

    /**
     * Returns inDate1 minus inDate2 in whole seconds, truncated toward zero. For example, 2,500 ms
     * gives 2 and -1,500 ms gives -1.
     */
    private long dayDifference(Date inDate1, Date inDate2) {

        long diff = inDate1.getTime() - inDate2.getTime();
        diff = diff / 1000;
        return diff;
    }

    private static final Logger LOGGER = Logger.getLogger(SimAscProcessAgent.class);
}
