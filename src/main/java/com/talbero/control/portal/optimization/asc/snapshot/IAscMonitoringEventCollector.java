package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.argo.business.atoms.EventEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the monitoring events of a model read.
 */
public interface IAscMonitoringEventCollector extends Iterable<IAscMonitoringEvent> {

    /**
     * Records an event.
     */
    void recordEvent(@NotNull String inEntityName, @NotNull Long inEntityGkey, @NotNull String inReason, @NotNull Serializable inCheGkey, @NotNull EventEnum inEventEnum);

}
