package com.talbero.inventory.business.monitor;

import com.talbero.argo.business.atoms.EventEnum;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Iterator;

/** Stand-in for the host platform's collection of monitoring events: what this module calls and implements. */
public interface IMonitoringEventCollection extends Iterable<IMonitoringEvent> {

    /** Adds an event about the entity, for the CHE, of the kind, with the reason. */
    void addEvent(@NotNull String inEntityName, @NotNull Long inEntityGkey, @NotNull String inReason, @NotNull Long inCheGkey,
                  @NotNull EventEnum inEventEnum);

    /** @return the events */
    @NotNull
    Collection<IMonitoringEvent> getEvents();

    /** @return whether events are recorded */
    boolean eventsRecorded();

    /** Makes the collection record all events. */
    void recordAllEvents();

    /** Removes all events. */
    void clearAllEvents();

    @Override
    Iterator<IMonitoringEvent> iterator();
}
