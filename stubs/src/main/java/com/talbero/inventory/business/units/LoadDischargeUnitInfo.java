package com.talbero.inventory.business.units;

/** Stand-in for the host platform's load discharge unit info: only what this module calls. */
public class LoadDischargeUnitInfo {
}
