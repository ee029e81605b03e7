package com.talbero.inventory.business.units.handler;

/** Stand-in for the host platform's hatch clerk data: only what this module calls. */
public class HatchClerkData {
}
