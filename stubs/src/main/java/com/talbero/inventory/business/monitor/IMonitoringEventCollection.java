package com.talbero.inventory.business.monitor;

/** Stand-in for the host platform's imonitoring event collection: only what this module calls. */
public interface IMonitoringEventCollection {
}
