package com.talbero.inventory.business.monitor;

/** Stand-in for the host platform's basic monitoring event collection: only what this module calls. */
public class BasicMonitoringEventCollection {
}
