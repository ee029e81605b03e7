package com.talbero.inventory.business.monitor;

/** Stand-in for the host platform's monitoring event: only what this module calls. */
public interface IMonitoringEvent {

    /** @return why the event was raised */
    String getReason();
}
