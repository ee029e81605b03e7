/*
 * Holds the navigation identifiers of the control application's nodes as constants, each made by
 * NavigationId.getInstance from a key string equal to the field's own name. The class carries no
 * state or behaviour of its own and serves only as a namespace for these ids.
 */
package com.talbero.control.ulc.server.application.navigation;

import com.talbero.framework.ulc.server.application.navigation.NavigationId;

public abstract class ControlNavigationNodes {

    /**
     * Being private, this constructor stops callers outside the class from making an instance, and
     * together with abstract it stops other classes from extending it.
     */
    private ControlNavigationNodes() {
    }

    public static final NavigationId NODE_CONTROL_APP = NavigationId.getInstance("NODE_CONTROL_APP");
    public static final NavigationId NODE_CONTROL = NavigationId.getInstance("NODE_CONTROL");
    public static final NavigationId NODE_REFERENCE_DATA_CONTROL = NavigationId.getInstance("NODE_REFERENCE_DATA_CONTROL");
    public static final NavigationId NODE_REFERENCE_LOCATIONS = NavigationId.getInstance("NODE_REFERENCE_LOCATIONS");
    public static final NavigationId NODE_DATABASE = NavigationId.getInstance("NODE_DATABASE");
    public static final NavigationId NODE_CONTROL_FORMS = NavigationId.getInstance("NODE_CONTROL_FORMS");
    public static final NavigationId NODE_ULC_FOOS = NavigationId.getInstance("NODE_ULC_FOOS");
    /**
     * From here the field names drop the NODE_ prefix and use camel case, yet each key string
     * still matches its field name exactly. Renaming a field without also changing its string
     * would let the two drift apart.
     */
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
    public static final NavigationId ItvMoves   = NavigationId.getInstance("ItvMoves");
    public static final NavigationId LaneChangePlans  = NavigationId.getInstance("LaneChangePlans");
    public static final NavigationId CheSwaps = NavigationId.getInstance("CheSwaps");
    public static final NavigationId BinClaims = NavigationId.getInstance("BinClaims");

    /**
     * Alarm nodes: one for alarms still active and one listing all alarms.
     */
    public static final NavigationId NODE_ACTIVE_ALARMS = NavigationId.getInstance("NODE_ACTIVE_ALARMS");
    public static final NavigationId NODE_ALL_ALARMS = NavigationId.getInstance("NODE_ALL_ALARMS");

    /**
     * ECI adapter nodes, including the node for overriding their SQL queries.
     */
    public static final NavigationId NODE_ECI_ADAPTERS = NavigationId.getInstance("NODE_ECI_ADAPTERS");
    public static final NavigationId NODE_ECI_SQL_QUERY_OVERRIDE = NavigationId.getInstance("NODE_ECI_SQL_QUERY_OVERRIDE");
}
