package com.talbero.argo.business.api;

/**
 * Stand-in for the host platform's equipment-control event type codes: only the codes this module uses.
 * The host's own numbers are not known here; these are distinct stand-in codes.
 */
public class EcEventTypeConsts {
    /** An event of unknown type. */
    public static final long ECEVENT_TYPE_UNKNOWN = 0L;
    /** A dispatch. */
    public static final long ECEVENT_TYPE_DISPATCH = 1L;
    /** A CHE job completed. */
    public static final long ECEVENT_TYPE_CHE_JOB_COMPLETE = 2L;
    /** A CHE job step went idle. */
    public static final long ECEVENT_TYPE_CHE_JOBSTEP_IDLE = 3L;

    private EcEventTypeConsts() {
    }
}
