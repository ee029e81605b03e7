package com.talbero.inventory.business.monitor;

import com.talbero.argo.business.atoms.EventEnum;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the host platform's plain collection of monitoring events: events are kept once recording is asked for. */
public class BasicMonitoringEventCollection implements IMonitoringEventCollection {

    private final List<IMonitoringEvent> _events = new ArrayList<>();
    private boolean _eventsRecorded;

    @Override
    public void addEvent(@NotNull final String inEntityName, @NotNull final Long inEntityGkey, @NotNull final String inReason,
                         @NotNull final Long inCheGkey, @NotNull final EventEnum inEventEnum) {
        if (_eventsRecorded) {
            _events.add(new IMonitoringEvent() {
                @Override
                public String getReason() {
                    return inReason;
                }

                @Override
                public java.io.Serializable getEntityGkey() {
                    return inEntityGkey;
                }
            });
        }
    }

    @NotNull
    @Override
    public Collection<IMonitoringEvent> getEvents() {
        return Collections.unmodifiableList(_events);
    }

    @Override
    public boolean eventsRecorded() {
        return _eventsRecorded;
    }

    @Override
    public void recordAllEvents() {
        _eventsRecorded = true;
    }

    @Override
    public void clearAllEvents() {
        _events.clear();
    }

    @Override
    public Iterator<IMonitoringEvent> iterator() {
        return getEvents().iterator();
    }
}
