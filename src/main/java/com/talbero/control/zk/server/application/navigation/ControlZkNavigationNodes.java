/*
 * Declares the navigation identifiers that the explorer menu uses to reference its nodes, screen
 * adapters and links, as shared static constants. Each constant is created once, when the class is
 * first loaded, by passing NavigationId.getInstance a string equal to the field's own name, so a
 * field and its key can be matched by name alone.
 */
package com.talbero.control.zk.server.application.navigation;

import com.talbero.framework.ulc.server.application.navigation.NavigationId;

/**
 * Navigation ids to reference the menu nodes, Screen Adapters and Links if any for the explorer menu.
 */
public abstract class ControlZkNavigationNodes {
    /**
     * Together with the abstract modifier, the private constructor keeps the class from being
     * instantiated or subclassed from outside, so it serves only as a holder of constants.
     */
    private ControlZkNavigationNodes() {
    }

    /**
     * When adding an entry, keep the string passed to getInstance identical to the field name, as
     * every existing entry does; the names follow two styles, NODE_ prefixed upper case and camel
     * case, and are used as written.
     */
    public static final NavigationId NODE_CONTROL = NavigationId.getInstance("NODE_CONTROL");
    public static final NavigationId JobStepConfiguration = NavigationId.getInstance("JobStepConfiguration");
    public static final NavigationId JobStepProjection = NavigationId.getInstance("JobStepProjection");
    public static final NavigationId AscMoves = NavigationId.getInstance("AscMoves");
    public static final NavigationId AscMoveStep = NavigationId.getInstance("AscMoveStep");
    public static final NavigationId BatteryTpStatus = NavigationId.getInstance("BatteryTpStatus");
    public static final NavigationId QcMove = NavigationId.getInstance("QcMove");
    public static final NavigationId DriveInstructions = NavigationId.getInstance("DriveInstructions");
    public static final NavigationId NODE_TRANSFER_ZONE_ASSOCIATION = NavigationId.getInstance("NODE_TRANSFER_ZONE_ASSOCIATION");
    public static final NavigationId CraneInstruction = NavigationId.getInstance("CraneInstruction");
    public static final NavigationId RtgMoves = NavigationId.getInstance("RtgMoves");
    public static final NavigationId ItvMoves = NavigationId.getInstance("ItvMoves");
    public static final NavigationId LaneChangePlans = NavigationId.getInstance("LaneChangePlans");
    public static final NavigationId CheSwaps = NavigationId.getInstance("CheSwaps");
    public static final NavigationId BinClaims = NavigationId.getInstance("BinClaims");
    public static final NavigationId NODE_POW_OVERVIEW = NavigationId.getInstance("NODE_POW_OVERVIEW");
    public static final NavigationId NODE_POW_MONITOR = NavigationId.getInstance("NODE_POW_MONITOR");
    public static final NavigationId NODE_ASC_MOVE_MONITOR = NavigationId.getInstance("NODE_ASC_MOVE_MONITOR");

    public static final NavigationId NODE_ACTIVE_ALARMS = NavigationId.getInstance("NODE_ACTIVE_ALARMS");
    public static final NavigationId NODE_ALL_ALARMS = NavigationId.getInstance("NODE_ALL_ALARMS");
    public static final NavigationId NODE_ECI_ADAPTERS = NavigationId.getInstance("NODE_ECI_ADAPTERS");
    public static final NavigationId NODE_ECI_SQL_QUERY_OVERRIDE = NavigationId.getInstance("NODE_ECI_SQL_QUERY_OVERRIDE");
}
