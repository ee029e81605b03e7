package com.talbero.argo;

import com.talbero.framework.configuration.BooleanConfig;
import com.talbero.framework.configuration.CodedConfig;
import com.talbero.framework.configuration.LongConfig;

/**
 * Stand-in for the host platform's settings: only the settings this module uses. The defaults and ranges are the
 * stand-in's own; coded settings list no codes.
 */
public final class ArgoConfig {

    /** Which server processes bento messages. */
    public static final CodedConfig BENTO_PROCESSING_MECHANISM = new CodedConfig("ARGO", "ARGO", "BENTO_PROCESSING_MECHANISM", "001", true, null, null, 4, 1, null, null, null, null, null);

    /** The energy state thresholds of the CHEs, as XML. */
    public static final CodedConfig CHE_ENERGY_STATE = new CodedConfig("ARGO", "ARGO", "CHE_ENERGY_STATE", "002", false, null, null, 4, 1, null, null, null, null, null);

    /** The weight limits of the CHE kinds, as XML. */
    public static final CodedConfig CHE_WEIGHT_LIMITS = new CodedConfig("ARGO", "ARGO", "CHE_WEIGHT_LIMITS", "003", false, null, null, 4, 1, null, null, null, null, null);

    /** Seconds between refreshes of the cluster service. */
    public static final LongConfig CLUSTER_SERVICE_REFRESH_FREQUENCY_IN_SECONDS = new LongConfig("ARGO", "ARGO", "CLUSTER_SERVICE_REFRESH_FREQUENCY_IN_SECONDS", "004", 60L, 1L, 86400L, 4, 1, null, null, null, null, null);

    /** Which equipment control system the terminal uses. */
    public static final CodedConfig EC_FLAVOR = new CodedConfig("ARGO", "ARGO", "EC_FLAVOR", "005", true, null, null, 4, 1, null, null, null, null, null);

    /** Whether requests go through the load balancer. */
    public static final BooleanConfig LOAD_BALANCER_ENABLED = new BooleanConfig("ARGO", "ARGO", "LOAD_BALANCER_ENABLED", "006", false, 4, 1, null, null, null, null, null);

    /** The address of the load balancer. */
    public static final CodedConfig LOAD_BALANCER_IP = new CodedConfig("ARGO", "ARGO", "LOAD_BALANCER_IP", "007", false, null, null, 4, 1, null, null, null, null, null);

    /** The port of the load balancer. */
    public static final LongConfig LOAD_BALANCER_PORT = new LongConfig("ARGO", "ARGO", "LOAD_BALANCER_PORT", "008", 0L, 0L, 65535L, 4, 1, null, null, null, null, null);

    /** Days that decking history is kept before it is purged. */
    public static final LongConfig PURGE_DECKING_HISTORY = new LongConfig("ARGO", "ARGO", "PURGE_DECKING_HISTORY", "009", 30L, 1L, 3650L, 4, 1, null, null, null, null, null);

    /** Hours that work assignments pending dispatch are kept before they are purged. */
    public static final LongConfig PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS = new LongConfig("ARGO", "ARGO", "PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS", "010", 24L, 1L, 8760L, 4, 1, null, null, null, null, null);

    /** Days that completed work assignments are kept before they are purged. */
    public static final LongConfig PURGE_WORK_ASSIGNMENTS = new LongConfig("ARGO", "ARGO", "PURGE_WORK_ASSIGNMENTS", "011", 30L, 1L, 3650L, 4, 1, null, null, null, null, null);

    /** How units with planned load or discharge work instructions are checked against the vessel visit. */
    public static final CodedConfig VALIDATE_UNITS_WITH_PLANNED_WI_LOAD_DISCH_VESSEL_VISIT = new CodedConfig("ARGO", "ARGO", "VALIDATE_UNITS_WITH_PLANNED_WI_LOAD_DISCH_VESSEL_VISIT", "012", false, null, null, 4, 1, null, null, null, null, null);

    private ArgoConfig() {
    }
}
