package com.talbero.inventory.business.units;

/** Stand-in for the host platform's tbd unit: only what this module calls. */
public class TbdUnit {
}
