package com.talbero.framework.events.cluster;

/** Stand-in for the host platform's kinds of cluster-wide component events: the constants this module uses. */
public enum ClusterableEvents {
    /** An update of an ECI SQL query. */
    CLUSTERABLE_ECI_SQL_QUERY_UPDATE_HANDLER
}
