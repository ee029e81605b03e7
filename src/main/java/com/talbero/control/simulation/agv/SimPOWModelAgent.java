/*
 * Holds the simulation's POW objects in a keyed model map and moves them through job steps and
 * move completions in response to simulation events. Each mutator first resolves the POW from the
 * event's POWGkey attribute through getPowForQcEvent, then checks the POW's state before changing
 * it. When the POW or its expected state is missing, it logs an error and changes nothing. Job
 * completion also reads the AGV snapshot and AGV move agents from the world model, so those must
 * be registered under AGVSnapshotModelAgent and AGVMovesModelAgent before completion events are
 * processed.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Simulation agent which determines the progression of POW jobs.
 */
public class SimPOWModelAgent extends AbstractSimulationAgent implements IModelHolder {
    /**
     * Keeps the caller's map itself rather than a copy, so later changes made by either side are
     * seen by both.
     */
    public SimPOWModelAgent(String inId, String inModelId, Map<Serializable, Object> inModelData) {
        super(inId);
        _modelId = inModelId;
        _modelData = inModelData;
    }

    @Override
    public String getModelId() {
        return _modelId;
    }

    /**
     * Returns an unmodifiable map of model data for the agent.
     */
    public Map<Serializable, Object> getModelData() {
        return Collections.unmodifiableMap(_modelData);
    }

    /**
     * Returns a collection of all the data objects associated with the agent.
     */
    public Collection<Object> getData() {
        // Unlike getModelData, returns the map's own values view, which reflects later changes to
        // the model.
        return _modelData.values();
    }

    public Object getModelObject(final Serializable inKey) {
        return _modelData.get(inKey);
    }


    public void setModelObject(final Serializable inKey, final Object inValue) {
        _modelData.put(inKey, inValue);
    }


    /**
     * If the job step state of the POW matches the incoming event type, this
     * method updates the job step state of the POW to the state represented by the next event type.
     *
     * @param inEvent       - the current event
     * @param nextEventType - the event type representing the next job step which needs to be updated
     */
    public void mutatePowInJobStepProgression(SimulationEvent inEvent, String nextEventType,
                                              ISimulationWorldModel inWorldModel) {
        final SimPOW pow = getPowForQcEvent(inWorldModel, inEvent);
        if (pow != null) {
            // The POW advances only when its current job step state equals the incoming event's
            // type; for example, a POW in state A receiving event A moves to nextEventType, while
            // event B leaves it unchanged.
            if (pow.getJobStepState().equals(inEvent.getEventType())) {
                LOGGER.debug("Updating the next state of the POW" + pow.getNameKey() + " to be " + nextEventType);
                pow.setJobStepState(nextEventType);
            } else {
                LOGGER.error("Current state [" + pow.getJobStepState() + "] of the POW[" + pow.getNameKey()
                             + " does not match the event [" + inEvent.getEventType());
            }
        } else {
            LOGGER.error("Couldn't find POW for job progression event: " + inEvent);
        }
    }

    /**
     * If the specified POW object had a job requiring an AGV active,
     * then this method removes that job requirement from the POW object.
     * If the POW had no AGV job active, then this method will have
     * no effect.
     *
     * @param inWorldModel Simulation world model.
     * @param inEvent      Event calling the mutator.
     */
    public void mutatePowInJobCompletion(SimulationEvent inEvent, ISimulationWorldModel inWorldModel) {
        final SimPOW pow = getPowForQcEvent(inWorldModel, inEvent);

        if (pow != null) {

            final IAhtMove activeMove = pow.getActiveMove();
            // The optional AgvUnit attribute narrows completion to one move: when it is absent,
            // any active move is completed, and when it is present, it must equal the active
            // move's name key.
            Serializable getMoveId = (Serializable) inEvent.getAttribute("AgvUnit");
            if (activeMove != null && (getMoveId == null || getMoveId.equals(activeMove.getNameKey()))) {
                LOGGER.debug("Dequeuing the move [" + activeMove.getNameKey() + " from active queue of the POW [" +
                             pow.getNameKey() + "] at time: " + inEvent.getEventTime());

                // Removes the finished move, and once the active queue is empty switches the POW
                // to its next queue, so getActiveMove below reads from that queue.
                pow.getActiveQueue().dequeueMove(activeMove);
                final IAhtMove lastMove = activeMove;
                if (pow.getActiveQueue().getMoveQueue().isEmpty()) {
                    LOGGER.debug("Activating next active queue for POW[" + pow.getNameKey() + "]");
                    pow.activateNextQueue();
                }

                final SimAGVSchedulerSnapshot simSnapshot = (SimAGVSchedulerSnapshot) ((Map) inWorldModel.get("AGVSnapshotModelAgent")).get(SimAGVParams.AGV_SNAPSHOT_GKEY);

                final IAhtMove nextActiveMove = pow.getActiveMove();

                if (nextActiveMove != null) {

                    // Flags a transition when the next move's kind differs from the kind of the
                    // move just completed.
                    if (nextActiveMove.getMoveKind().equals(lastMove.getMoveKind())) {
                        pow.setInMoveKindTransition(false);
                    } else {
                        pow.setInMoveKindTransition(true);
                    }

                    // Converts the next move's estimated crane time to whole seconds after the
                    // snapshot time, never below 1; for example, an estimate 90500 ms after the
                    // snapshot gives 90.
                    long nextLFT = Math.max(1, (nextActiveMove.getEstimatedCraneMoveTime().getTime() - ((AhtProblemSnapshot) simSnapshot.getAgvSnapshot())
                            .getSnapshotTime().getTime()) / 1000);  //in seconds

                    // When that value is below the current event time, every incomplete move still
                    // in the active queue is shifted later by the gap; for example, nextLFT 90 at
                    // event time 120 shifts each move by 30 seconds.
                    if (nextLFT < inEvent.getEventTime()) {
                        LOGGER.debug("Updating the crane estimated move times for POW[" + pow.getNameKey() + "] at time: " + inEvent
                                .getEventTime());
                        int timeDiff = (int) (inEvent.getEventTime() - nextLFT);
                        LOGGER.debug("Update LatestFetchTime for POW " + pow.getNameKey() + ", timeDiff = " + timeDiff + "sec.");
                        for (IAhtMove followingMove : pow.getActiveQueue().getMoveQueue()) {
                            // Each queued move is resolved through the AGV moves agent by its
                            // gkey, and the time update applies to the move object held there.
                            SimAGVMove agvMove = (SimAGVMove) ((Map) inWorldModel.get("AGVMovesModelAgent"))
                                    .get(followingMove.getGkey());
                            IAhtMove move = agvMove.getAgvMove();
                            if (!move.isComplete()) {
                                Date newLatestFetchTime = DateUtils.addSeconds(move.getEstimatedCraneMoveTime(), timeDiff);
                                move.setEstimatedCraneMoveTime(newLatestFetchTime);
                            }
                        }
                    }
                }
            } else {
                LOGGER.error("Couldn't find active POW move for job completion event " + inEvent);
            }
        } else {
            LOGGER.error("Couldn't find POW for job completion event: " + inEvent);
        }
    }

    /**
     * Retrieves the POW for the event.
     *
     * @param inWorldModel Simulation world model
     * @param inEvent           Current processed event.
     * @return POW for the specific event.
     */
    public SimPOW getPowForQcEvent(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {
        // Looks only in this agent's own model map, using the event's POWGkey attribute; when no
        // POW is stored under that key, null is returned, and the callers log an error or skip.
        return (SimPOW) getModelObject((Serializable) inEvent.getAttribute("POWGkey"));
    }

    /**
     * Activates the next queue for the POW.
     *
     * @param inWorldModel Simulation world model
     * @param inEvent           Current processed event.
     */
    public void activateNextQueue(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {
        // Does nothing when the event names no known POW.
        SimPOW pow = getPowForQcEvent(inWorldModel, inEvent);
        if (pow != null) {
            pow.activateNextQueue();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(SimPOWModelAgent.class);

    private String _modelId;
    /**
     * POW objects keyed by the value that events carry as POWGkey; the map is shared with whoever
     * passed it to the constructor.
     */
    private Map<Serializable, Object> _modelData;
}
