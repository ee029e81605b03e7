package com.talbero.control.portal.ec;

/**
 * Kind of update an equipment control message carries, taken from the form id of its payload
 * (see {@link EcUpdateTypeConverter}).
 */
public enum EcUpdateType {
    /** The CHE is logged out. */
    LOGGED_OUT,
    /** The CHE is unavailable. */
    UNAVAILABLE,
    /** The CHE's job list. */
    JOB_LIST,
    /** A job was dispatched to the CHE. */
    DISPATCHED,
    /** A rehandle job for the CHE. */
    REHANDLE,
    /** The CHE is to select an empty delivery. */
    SELECT_EMPTY_DELIVERY,
    /** The CHE is to confirm a container. */
    CONFIRM_CONTAINER,
    /** The truck is unavailable. */
    UNAVAILABLE_TRUCK,
    /** The truck is to select a trailer. */
    TRAILER_SELECTION_TRUCK,
    /** The truck is idle. */
    TRUCK_IDLE,
    /** The truck drives empty to the job's origin. */
    TRUCK_EMPTY_TO_ORIGIN,
    /** The truck is empty at the job's origin. */
    TRUCK_EMPTY_AT_ORIGIN,
    /** The truck drives laden to the job's destination. */
    TRUCK_LADEN_TO_DEST,
    /** The truck is laden at the job's destination. */
    TRUCK_LADEN_AT_DEST
}
