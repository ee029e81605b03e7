package com.talbero.inventory.business.api;

/** Stand-in for the host platform's unit field: only what this module calls. */
public class UnitField {
}
