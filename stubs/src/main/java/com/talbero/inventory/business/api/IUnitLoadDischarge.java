package com.talbero.inventory.business.api;

/** Stand-in for the host platform's iunit load discharge: only what this module calls. */
public interface IUnitLoadDischarge {
}
