/*
 * Appends to an event list a ServiceEvent for every noted event that has a usable resolution time.
 * addResolutions decides per event with isResolutionEventNeeded and builds each new event with
 * createResolutionEvent, whose note comes from createResolvedNote.
 */
package com.talbero.control.timelines.events;

import com.google.common.collect.Lists;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ServiceEventResolutionHandler {
    public static final TypedKey<Boolean> ENABLED = TypedKey.booleanKey(ServiceEventResolutionHandler.class.getSimpleName() + "ENABLED");

    private static final Logger LOGGER = Logger.getLogger(ServiceEventResolutionHandler.class);

    public void addResolutions(List<IEvent> inEvents) {
        // Iterates over a copy so appending to the caller's list, which must be mutable, neither
        // breaks the loop nor revisits the new events; these go to the end, not in timestamp
        // order.
        for (IEvent e : Lists.newArrayList(inEvents)) {
            if (isResolutionEventNeeded(e)) {
                inEvents.add(createResolutionEvent(e));
            }
        }
    }

    protected boolean isResolutionEventNeeded(IEvent inEvent) {
        if (inEvent.getNote() == null) {
            return false;
        }
        Date resolutionTime = inEvent.getResolutionTime();
        if (resolutionTime != null) {
            // before() is strict, so a resolution at the same instant as the event still counts.
            if (resolutionTime.before(inEvent.getEventTimestamp())) {
                LOGGER.warn("resolution time is before event time: " + inEvent);
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    protected IEvent createResolutionEvent(IEvent inEvent) {
        ServiceEvent e = new ServiceEvent();
        e._gkey = inEvent.getEventGkey();
        e._timestamp = inEvent.getResolutionTime();
        e._resolutionTime = inEvent.getResolutionTime();
        e._unitId = inEvent.getEventUnitId();
        e._note = createResolvedNote(inEvent);
        return e;
    }

    protected Note createResolvedNote(IEvent inEvent) {
        Date resolutionTime = inEvent.getResolutionTime();
        Note otherNote = inEvent.getNote();
        // Truncates to whole seconds: 90,500 ms gives 90, and the message reads like
        // "REJECTED_ORDER after 90s (from event gkey=42)".
        long durSeconds = TimeUnit.MILLISECONDS.toSeconds(resolutionTime.getTime() - inEvent.getEventTimestamp().getTime());
        String message = otherNote.getType().name() + " after " + durSeconds + "s" + " (from event gkey=" + inEvent.getEventGkey() + ")";
        return NoteType.RESOLVED.createNote(message, inEvent.getResolutionTime());
    }
}
