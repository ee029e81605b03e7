package com.talbero.framework.esb.server;

/** Stand-in for the host platform's kinds of JMS broadcast: the constants this module uses. */
public enum BroadcastTypeEnum {
    /** Updates of the yard crane balancer. */
    YARD_CRANE_BALANCER_UPDATE
}
