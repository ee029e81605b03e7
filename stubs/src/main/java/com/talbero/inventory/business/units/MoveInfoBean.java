package com.talbero.inventory.business.units;

/** Stand-in for the host platform's move info bean: only what this module calls. */
public class MoveInfoBean {
}
