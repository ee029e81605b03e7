package com.talbero.inventory.business.api;

/** Stand-in for the host platform's unit control manager: only what this module calls. */
public interface UnitControlManager {
}
