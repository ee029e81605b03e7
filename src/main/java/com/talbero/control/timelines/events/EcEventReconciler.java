/*
 * Repairs missing or inconsistent unit ids, work queues and move kinds by first learning values
 * from a whole list of events and then patching single events. scanAllEvents fills three maps:
 * unit reference to unit id, CHE plus work assignment gkey to move kind, and gkey to work queue.
 * It then infers DSCH for some portal work assignments. reconcile fills gaps in one event from
 * those maps, so it must run after scanAllEvents on the same instance; before that every lookup
 * misses and events stay unchanged.
 */
package com.talbero.control.timelines.events;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class reconciles mismatched data between events that refer to the same thing.
 */
public class EcEventReconciler {

    private final Map<String, String> _refToUnitMap;
    private final Map<String, String> _moveKindMap;
    private final Map<Long, String> _waToWorkQueueMap;

    public EcEventReconciler(){
        _refToUnitMap = new HashMap<>();
        _moveKindMap = new HashMap<>();
        _waToWorkQueueMap = new HashMap<>();
    }

    /**
     * Scans all events to collect the unit ids, move kinds and work queues that {@link #reconcile(IEvent)} uses
     * to fill in missing or mismatched values.
     */
    public void scanAllEvents(List<IEvent> inEvents) {
        populateRefToUnitMap(inEvents);
        populateWaToMoveKindMap(inEvents);
        populateWaToWorkQueueMap(inEvents);
        // Runs after the move kind map is populated, so an inferred DSCH never overrides a move
        // kind actually seen on an event.
        inferMoveKindForUnknownPortalWas(inEvents);
    }

    public void reconcile(IEvent inEvent) {
        updateUnitId(inEvent);
        updateWorkQueue(inEvent);
        updateMoveKind(inEvent);
    }

    /**
     * For QCPL events of sub type 2 at an AGV position whose move kind is unknown, infer move kind=DSCH.
     */
    protected void inferMoveKindForUnknownPortalWas(List<IEvent> inEvents) {
        final Long qcpl = 2L;
        for (IEvent event : inEvents) {
            // Example: an event with code QCPL, sub type 2, CHE QC01, waGkey 42 and position AGV07
            // adds QC01-42 -> DSCH when no event for that key carried a move kind.
            if ("QCPL".equals(event.getEventCode()) && qcpl.equals(event.getEceventSubType()) && isValidWaGkey(event.getEventWaGkey())) {
                String waKey = compoundKeyCheNameWaGkey(event);
                if (!_moveKindMap.containsKey(waKey)) {
                    String opPosId = event.getEventOperationalPosId();
                    if (opPosId != null && opPosId.startsWith("AGV")) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("inferred moveKind=DSCH for waGkey=" + waKey);
                        }
                        _moveKindMap.put(waKey, "DSCH");
                    }
                }
            }
        }
    }

    protected String compoundKeyCheNameWaGkey(IEvent inEvent) {
        // CHE QC01 and waGkey 42 give QC01-42, so the same work assignment on different CHEs gets
        // separate move kind entries.
        return inEvent.getEventChe() + "-" + inEvent.getEventWaGkey();
    }

    protected void populateRefToUnitMap(List<IEvent> inEvents) {
        for (IEvent event : inEvents) {
            String unitId = event.getEventUnitId();
            String unitRef = event.getEventUnitReference();
            if (!Strings.isNullOrEmpty(unitId) && !Strings.isNullOrEmpty(unitRef)) {
                // put keeps the latest id for a reference; an earlier, different id is only logged
                // as a warning.
                String old = _refToUnitMap.put(unitRef, unitId);
                if (old != null && !old.equals(unitId)) {
                    LOGGER.warn(String.format("unit reference %s changed from %s to %s on event %s", unitRef, old, unitId, event));
                }
            }
        }
    }

    protected void populateWaToMoveKindMap(List<IEvent> inEvents) {
        for (IEvent event : inEvents) {
            String moveKind = event.getEventMoveKind();
            Long waGkey = event.getEventWaGkey();
            if (!Strings.isNullOrEmpty(moveKind) && isValidWaGkey(waGkey)) {
                String waKey = compoundKeyCheNameWaGkey(event);
                // Unlike the other two maps, putIfAbsent keeps the first move kind seen for a key,
                // so later conflicting values are logged but discarded.
                String old = _moveKindMap.putIfAbsent(waKey, moveKind);
                if (old != null && !old.equals(moveKind)) {
                    LOGGER.warn(String.format("work assignment %s changed move kind from %s to %s on event %s", waGkey, old, moveKind, event));
                }
            }
        }
    }

    protected void populateWaToWorkQueueMap(List<IEvent> inEvents) {
        for (IEvent event : inEvents) {
            String workQueue = event.getEventWorkQueue();
            Long waGkey = event.getEventWaGkey();
            if (!Strings.isNullOrEmpty(workQueue) && isValidWaGkey(waGkey)) {
               // Keyed by gkey alone, without the CHE; the last work queue seen wins, and a change
               // is logged as an error.
               String old = _waToWorkQueueMap.put(waGkey, workQueue);
                if (old != null && !old.equals(workQueue)) {
                   LOGGER.error(String.format("work assignment %s changed work queue from %s to %s on event %s", waGkey, old, workQueue, event));
                }
            }
        }
    }

    protected static boolean isValidWaGkey(Long inWaGkey) {
        // Zero is treated like null, so events with gkey 0 never feed the maps.
        return inWaGkey != null && inWaGkey != 0L;
    }

    protected void updateWorkQueue(IEvent inEvent) {
        if (!inEvent.hasWorkQueue()) {
            // Looks up by gkey only; a null or zero gkey finds nothing because neither is ever
            // stored.
            String workQueue = _waToWorkQueueMap.get(inEvent.getEventWaGkey());
            if (workQueue != null) {
                inEvent.setWorkQueue(workQueue);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("fill in missing workQueue on " + inEvent + ", " + workQueue);
                }
            }
        }
    }

    protected void updateMoveKind(IEvent inEvent) {
        String current = inEvent.getEventMoveKind();
        String expected = _moveKindMap.get(compoundKeyCheNameWaGkey(inEvent));
        // Nothing to do when no move kind was learned for this CHE and work assignment, or when
        // the event already matches.
        if (expected == null || expected.equals(current)) {
            return;
        }
        // Only null counts as missing; an empty or other non-YARD value that differs is left as
        // is.
        if (current == null) {
            inEvent.setMoveKind(expected);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("fill in missing moveKind on " + inEvent + ", " + expected);
            }
        } else if ("YARD".equals(current) && isQcEvent(inEvent)) {
            // correct a YARD move kind on QC events
            inEvent.setMoveKind(expected);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("changing %s from moveKind %s to %s", inEvent, current, expected));
            }
        }
    }

    protected void updateUnitId(IEvent inEvent) {
        if (!inEvent.hasUnitId()) {
            String unitId = _refToUnitMap.get(inEvent.getEventUnitReference());
            if (unitId != null) {
                inEvent.setUnitId(unitId);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("fill in missing unitId on " + inEvent + ", " + unitId);
                }
            }
        }
    }

    /**
     * Case-sensitive match on the two codes; a null event code yields false.
     */
    protected static boolean isQcEvent(IEvent inEvent) {
        return "QCFL".equals(inEvent.getEventCode()) || "QCPL".equals(inEvent.getEventCode());
    }

    private static final Logger LOGGER = Logger.getLogger(EcEventReconciler.class);
}
