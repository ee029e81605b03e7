package com.talbero.inventory.business.monitor;

/** Stand-in for the host platform's monitoring event: only what this module calls. */
public interface IMonitoringEvent {

    /** @return why the event was raised */
    String getReason();

    /** @return the gkey of the entity the event is about */
    java.io.Serializable getEntityGkey();
}
