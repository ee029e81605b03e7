package com.talbero.inventory.business.api;

/** Stand-in for the host platform's basic inventory service event recorder: only what this module calls. */
public class BasicInventoryServiceEventRecorder {
}
