package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.argo.business.atoms.EventEnum;

import java.io.Serializable;

/**
 * An event noted while an ASC model is read, such as a move or crane left out and why.
 */
public interface IAscMonitoringEvent {

    /**
     * Returns the entity name.
     */
    String getEntityName();

    /**
     * Returns the entity gkey.
     */
    Long getEntityGkey();

    /**
     * Returns the reason.
     */
    String getReason();

    /**
     * Returns the che gkey.
     */
    Serializable getCheGkey();

    /**
     * Returns the event enum.
     */
    EventEnum getEventEnum();

}
