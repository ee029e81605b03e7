package com.talbero.inventory.external.inventory;

/** Stand-in for the host platform's abstract update wiestimated move time: only what this module calls. */
public class AbstractUpdateWIEstimatedMoveTime {
}
