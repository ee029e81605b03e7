package com.talbero.argo;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

/** Stand-in for the host platform's message keys: only the keys this module uses. */
public final class ArgoPropertyKeys {

    /** The CHE_AVAILABILITY_CHE_NOT_FOUND message key. */
    public static final PropertyKey CHE_AVAILABILITY_CHE_NOT_FOUND = PropertyKeyFactory.valueOf("CHE_AVAILABILITY_CHE_NOT_FOUND");
    /** The CHE_AVAILABILITY_RESPONSE_FAILED message key. */
    public static final PropertyKey CHE_AVAILABILITY_RESPONSE_FAILED = PropertyKeyFactory.valueOf("CHE_AVAILABILITY_RESPONSE_FAILED");
    /** The CHE_JOBS_LIST_REQUEST_CHE_NOT_FOUND message key. */
    public static final PropertyKey CHE_JOBS_LIST_REQUEST_CHE_NOT_FOUND = PropertyKeyFactory.valueOf("CHE_JOBS_LIST_REQUEST_CHE_NOT_FOUND");
    /** The CHE_ZONE_BLOCK_NOT_FOUND message key. */
    public static final PropertyKey CHE_ZONE_BLOCK_NOT_FOUND = PropertyKeyFactory.valueOf("CHE_ZONE_BLOCK_NOT_FOUND");
    /** The CHE_ZONE_CHE_NOT_FOUND message key. */
    public static final PropertyKey CHE_ZONE_CHE_NOT_FOUND = PropertyKeyFactory.valueOf("CHE_ZONE_CHE_NOT_FOUND");
    /** The CHE_ZONE_GROUNDED_BLOCK_ONLY message key. */
    public static final PropertyKey CHE_ZONE_GROUNDED_BLOCK_ONLY = PropertyKeyFactory.valueOf("CHE_ZONE_GROUNDED_BLOCK_ONLY");
    /** The CHE_ZONE_INVALID_DIMENSIONS message key. */
    public static final PropertyKey CHE_ZONE_INVALID_DIMENSIONS = PropertyKeyFactory.valueOf("CHE_ZONE_INVALID_DIMENSIONS");
    /** The CHE_ZONE_ZONE_NOT_FOUND message key. */
    public static final PropertyKey CHE_ZONE_ZONE_NOT_FOUND = PropertyKeyFactory.valueOf("CHE_ZONE_ZONE_NOT_FOUND");
    /** The DISALLOWED_CHE_TYPE_FOR_CHE_ZONE message key. */
    public static final PropertyKey DISALLOWED_CHE_TYPE_FOR_CHE_ZONE = PropertyKeyFactory.valueOf("DISALLOWED_CHE_TYPE_FOR_CHE_ZONE");
    /** The DUPLICATE_JOB_STEP_PROJECTION message key. */
    public static final PropertyKey DUPLICATE_JOB_STEP_PROJECTION = PropertyKeyFactory.valueOf("DUPLICATE_JOB_STEP_PROJECTION");
    /** The ECN4_TPC_ERROR message key. */
    public static final PropertyKey ECN4_TPC_ERROR = PropertyKeyFactory.valueOf("ECN4_TPC_ERROR");
    /** The INFO message key. */
    public static final PropertyKey INFO = PropertyKeyFactory.valueOf("INFO");
    /** The INVALID_YARD_BIN message key. */
    public static final PropertyKey INVALID_YARD_BIN = PropertyKeyFactory.valueOf("INVALID_YARD_BIN");
    /** The NO_CHE_ZONES_WITH_BLOCK_TYPE message key. */
    public static final PropertyKey NO_CHE_ZONES_WITH_BLOCK_TYPE = PropertyKeyFactory.valueOf("NO_CHE_ZONES_WITH_BLOCK_TYPE");
    /** The NO_YARD_IN_CONTEXT message key. */
    public static final PropertyKey NO_YARD_IN_CONTEXT = PropertyKeyFactory.valueOf("NO_YARD_IN_CONTEXT");
    /** The REFERENCED_ENTITY_NOT_FOUND message key. */
    public static final PropertyKey REFERENCED_ENTITY_NOT_FOUND = PropertyKeyFactory.valueOf("REFERENCED_ENTITY_NOT_FOUND");
    /** The UNABLE_TO_FIND_RDT_SOCKET message key. */
    public static final PropertyKey UNABLE_TO_FIND_RDT_SOCKET = PropertyKeyFactory.valueOf("UNABLE_TO_FIND_RDT_SOCKET");
    /** The UNABLE_TO_SEND_RDT_MSG_INVALID_YARD message key. */
    public static final PropertyKey UNABLE_TO_SEND_RDT_MSG_INVALID_YARD = PropertyKeyFactory.valueOf("UNABLE_TO_SEND_RDT_MSG_INVALID_YARD");
    /** The UNABLE_TO_SEND_RDT_MSG_NULL_YARD message key. */
    public static final PropertyKey UNABLE_TO_SEND_RDT_MSG_NULL_YARD = PropertyKeyFactory.valueOf("UNABLE_TO_SEND_RDT_MSG_NULL_YARD");
    /** The XPE_CHE_NOT_FOUND message key. */
    public static final PropertyKey XPE_CHE_NOT_FOUND = PropertyKeyFactory.valueOf("XPE_CHE_NOT_FOUND");
    /** The YARD_SCOPE_REQUIRED message key. */
    public static final PropertyKey YARD_SCOPE_REQUIRED = PropertyKeyFactory.valueOf("YARD_SCOPE_REQUIRED");

    private ArgoPropertyKeys() {
    }
}
