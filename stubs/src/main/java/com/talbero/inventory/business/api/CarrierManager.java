package com.talbero.inventory.business.api;

/** Stand-in for the host platform's carrier manager: only what this module calls. */
public interface CarrierManager {
}
