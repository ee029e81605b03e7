package com.talbero.control.portal.optimization.agv.model;

/**
 * The kind of scheduler a horizontal transport problem is solved for.
 */
public enum AhtSchedulerTypeEnum {
    /** The basic horizontal transport scheduler. */
    AHT_BASIC,
    /** The advanced AGV scheduler. */
    AGV_ADVANCED,
    /** The advanced automated shuttle scheduler. */
    ASH_ADVANCED
}
