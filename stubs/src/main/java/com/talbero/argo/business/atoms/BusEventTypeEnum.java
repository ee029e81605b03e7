/*
 * Declares a fixed set of bus event type atoms and a lookup of one of them by key, which passes
 * the search to the two-argument getEnum inherited from AtomizedEnum with this class as the type;
 * each atom is built from its key, with description and code resource keys of the form
 * atom.BusEventTypeEnum.KEY.description and atom.BusEventTypeEnum.KEY.code and empty strings for
 * its background colour, foreground colour and icon path.
 */
package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's BusEventTypeEnum atoms: only the values and members this module uses. */
public class BusEventTypeEnum extends AtomizedEnum {

    /** The CTL_UPDATE_JOB_STEP_PROJECTION atom. */
    public static final BusEventTypeEnum CTL_UPDATE_JOB_STEP_PROJECTION = new BusEventTypeEnum("CTL_UPDATE_JOB_STEP_PROJECTION", "atom.BusEventTypeEnum.CTL_UPDATE_JOB_STEP_PROJECTION.description", "atom.BusEventTypeEnum.CTL_UPDATE_JOB_STEP_PROJECTION.code", "", "", "");
    /** The DB_ENTITY_CREATED atom. */
    public static final BusEventTypeEnum DB_ENTITY_CREATED = new BusEventTypeEnum("DB_ENTITY_CREATED", "atom.BusEventTypeEnum.DB_ENTITY_CREATED.description", "atom.BusEventTypeEnum.DB_ENTITY_CREATED.code", "", "", "");
    /** The DB_ENTITY_DELETED atom. */
    public static final BusEventTypeEnum DB_ENTITY_DELETED = new BusEventTypeEnum("DB_ENTITY_DELETED", "atom.BusEventTypeEnum.DB_ENTITY_DELETED.description", "atom.BusEventTypeEnum.DB_ENTITY_DELETED.code", "", "", "");
    /** The DB_ENTITY_UPDATED atom. */
    public static final BusEventTypeEnum DB_ENTITY_UPDATED = new BusEventTypeEnum("DB_ENTITY_UPDATED", "atom.BusEventTypeEnum.DB_ENTITY_UPDATED.description", "atom.BusEventTypeEnum.DB_ENTITY_UPDATED.code", "", "", "");
    /** The DB_EVENT_GROUP_CLOSED atom. */
    public static final BusEventTypeEnum DB_EVENT_GROUP_CLOSED = new BusEventTypeEnum("DB_EVENT_GROUP_CLOSED", "atom.BusEventTypeEnum.DB_EVENT_GROUP_CLOSED.description", "atom.BusEventTypeEnum.DB_EVENT_GROUP_CLOSED.code", "", "", "");
    /** The ECI_AGV_AT_DESTINATION atom. */
    public static final BusEventTypeEnum ECI_AGV_AT_DESTINATION = new BusEventTypeEnum("ECI_AGV_AT_DESTINATION", "atom.BusEventTypeEnum.ECI_AGV_AT_DESTINATION.description", "atom.BusEventTypeEnum.ECI_AGV_AT_DESTINATION.code", "", "", "");
    /** The ECI_AGV_BATTERY_STATE_UPDATED atom. */
    public static final BusEventTypeEnum ECI_AGV_BATTERY_STATE_UPDATED = new BusEventTypeEnum("ECI_AGV_BATTERY_STATE_UPDATED", "atom.BusEventTypeEnum.ECI_AGV_BATTERY_STATE_UPDATED.description", "atom.BusEventTypeEnum.ECI_AGV_BATTERY_STATE_UPDATED.code", "", "", "");
    /** The ECI_AGV_EXITED_ORIGIN atom. */
    public static final BusEventTypeEnum ECI_AGV_EXITED_ORIGIN = new BusEventTypeEnum("ECI_AGV_EXITED_ORIGIN", "atom.BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN.description", "atom.BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN.code", "", "", "");
    /** The ECI_AGV_ORDER_ABORTED atom. */
    public static final BusEventTypeEnum ECI_AGV_ORDER_ABORTED = new BusEventTypeEnum("ECI_AGV_ORDER_ABORTED", "atom.BusEventTypeEnum.ECI_AGV_ORDER_ABORTED.description", "atom.BusEventTypeEnum.ECI_AGV_ORDER_ABORTED.code", "", "", "");
    /** The ECI_AGV_ORDER_ACCEPTED atom. */
    public static final BusEventTypeEnum ECI_AGV_ORDER_ACCEPTED = new BusEventTypeEnum("ECI_AGV_ORDER_ACCEPTED", "atom.BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED.description", "atom.BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED.code", "", "", "");
    /** The ECI_AGV_ORDER_CANCEL_ACCEPTED atom. */
    public static final BusEventTypeEnum ECI_AGV_ORDER_CANCEL_ACCEPTED = new BusEventTypeEnum("ECI_AGV_ORDER_CANCEL_ACCEPTED", "atom.BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED.description", "atom.BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED.code", "", "", "");
    /** The ECI_AGV_ORDER_COMPLETED atom. */
    public static final BusEventTypeEnum ECI_AGV_ORDER_COMPLETED = new BusEventTypeEnum("ECI_AGV_ORDER_COMPLETED", "atom.BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.description", "atom.BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.code", "", "", "");
    /** The ECI_AGV_ORDER_COMPLETION_DELAYED atom. */
    public static final BusEventTypeEnum ECI_AGV_ORDER_COMPLETION_DELAYED = new BusEventTypeEnum("ECI_AGV_ORDER_COMPLETION_DELAYED", "atom.BusEventTypeEnum.ECI_AGV_ORDER_COMPLETION_DELAYED.description", "atom.BusEventTypeEnum.ECI_AGV_ORDER_COMPLETION_DELAYED.code", "", "", "");
    /** The ECI_AGV_ORDER_ENTERED atom. */
    public static final BusEventTypeEnum ECI_AGV_ORDER_ENTERED = new BusEventTypeEnum("ECI_AGV_ORDER_ENTERED", "atom.BusEventTypeEnum.ECI_AGV_ORDER_ENTERED.description", "atom.BusEventTypeEnum.ECI_AGV_ORDER_ENTERED.code", "", "", "");
    /** The ECI_AGV_ORDER_PROGRESS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_AGV_ORDER_PROGRESS_UPDATED = new BusEventTypeEnum("ECI_AGV_ORDER_PROGRESS_UPDATED", "atom.BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED.description", "atom.BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED.code", "", "", "");
    /** The ECI_AGV_ORDER_REJECTED atom. */
    public static final BusEventTypeEnum ECI_AGV_ORDER_REJECTED = new BusEventTypeEnum("ECI_AGV_ORDER_REJECTED", "atom.BusEventTypeEnum.ECI_AGV_ORDER_REJECTED.description", "atom.BusEventTypeEnum.ECI_AGV_ORDER_REJECTED.code", "", "", "");
    /** The ECI_AGV_PBUFFER_ENTERED atom. */
    public static final BusEventTypeEnum ECI_AGV_PBUFFER_ENTERED = new BusEventTypeEnum("ECI_AGV_PBUFFER_ENTERED", "atom.BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED.description", "atom.BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED.code", "", "", "");
    /** The ECI_AGV_PBUFFER_EXITED atom. */
    public static final BusEventTypeEnum ECI_AGV_PBUFFER_EXITED = new BusEventTypeEnum("ECI_AGV_PBUFFER_EXITED", "atom.BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED.description", "atom.BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED.code", "", "", "");
    /** The ECI_AGV_STATUS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_AGV_STATUS_UPDATED = new BusEventTypeEnum("ECI_AGV_STATUS_UPDATED", "atom.BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.description", "atom.BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.code", "", "", "");
    /** The ECI_AHT_UNAVAILABLE atom. */
    public static final BusEventTypeEnum ECI_AHT_UNAVAILABLE = new BusEventTypeEnum("ECI_AHT_UNAVAILABLE", "atom.BusEventTypeEnum.ECI_AHT_UNAVAILABLE.description", "atom.BusEventTypeEnum.ECI_AHT_UNAVAILABLE.code", "", "", "");
    /** The ECI_AHT_UNORDERED_ENTERED atom. */
    public static final BusEventTypeEnum ECI_AHT_UNORDERED_ENTERED = new BusEventTypeEnum("ECI_AHT_UNORDERED_ENTERED", "atom.BusEventTypeEnum.ECI_AHT_UNORDERED_ENTERED.description", "atom.BusEventTypeEnum.ECI_AHT_UNORDERED_ENTERED.code", "", "", "");
    /** The ECI_AREA_STATUS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_AREA_STATUS_UPDATED = new BusEventTypeEnum("ECI_AREA_STATUS_UPDATED", "atom.BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.description", "atom.BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.code", "", "", "");
    /** The ECI_ASC_AT_TRANSFER_ZONE atom. */
    public static final BusEventTypeEnum ECI_ASC_AT_TRANSFER_ZONE = new BusEventTypeEnum("ECI_ASC_AT_TRANSFER_ZONE", "atom.BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE.description", "atom.BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE.code", "", "", "");
    /** The ECI_ASC_CONTAINER_LANDED atom. */
    public static final BusEventTypeEnum ECI_ASC_CONTAINER_LANDED = new BusEventTypeEnum("ECI_ASC_CONTAINER_LANDED", "atom.BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED.description", "atom.BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED.code", "", "", "");
    /** The ECI_ASC_CONTAINER_LIFTED atom. */
    public static final BusEventTypeEnum ECI_ASC_CONTAINER_LIFTED = new BusEventTypeEnum("ECI_ASC_CONTAINER_LIFTED", "atom.BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED.description", "atom.BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED.code", "", "", "");
    /** The ECI_ASC_ORDER_ABORTED atom. */
    public static final BusEventTypeEnum ECI_ASC_ORDER_ABORTED = new BusEventTypeEnum("ECI_ASC_ORDER_ABORTED", "atom.BusEventTypeEnum.ECI_ASC_ORDER_ABORTED.description", "atom.BusEventTypeEnum.ECI_ASC_ORDER_ABORTED.code", "", "", "");
    /** The ECI_ASC_ORDER_ACCEPTED atom. */
    public static final BusEventTypeEnum ECI_ASC_ORDER_ACCEPTED = new BusEventTypeEnum("ECI_ASC_ORDER_ACCEPTED", "atom.BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED.description", "atom.BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED.code", "", "", "");
    /** The ECI_ASC_ORDER_CANCEL_ACCEPTED atom. */
    public static final BusEventTypeEnum ECI_ASC_ORDER_CANCEL_ACCEPTED = new BusEventTypeEnum("ECI_ASC_ORDER_CANCEL_ACCEPTED", "atom.BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.description", "atom.BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.code", "", "", "");
    /** The ECI_ASC_ORDER_COMPLETED atom. */
    public static final BusEventTypeEnum ECI_ASC_ORDER_COMPLETED = new BusEventTypeEnum("ECI_ASC_ORDER_COMPLETED", "atom.BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.description", "atom.BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.code", "", "", "");
    /** The ECI_ASC_ORDER_ENTERED atom. */
    public static final BusEventTypeEnum ECI_ASC_ORDER_ENTERED = new BusEventTypeEnum("ECI_ASC_ORDER_ENTERED", "atom.BusEventTypeEnum.ECI_ASC_ORDER_ENTERED.description", "atom.BusEventTypeEnum.ECI_ASC_ORDER_ENTERED.code", "", "", "");
    /** The ECI_ASC_ORDER_MAINTENANCE atom. */
    public static final BusEventTypeEnum ECI_ASC_ORDER_MAINTENANCE = new BusEventTypeEnum("ECI_ASC_ORDER_MAINTENANCE", "atom.BusEventTypeEnum.ECI_ASC_ORDER_MAINTENANCE.description", "atom.BusEventTypeEnum.ECI_ASC_ORDER_MAINTENANCE.code", "", "", "");
    /** The ECI_ASC_ORDER_PROGRESS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_ASC_ORDER_PROGRESS_UPDATED = new BusEventTypeEnum("ECI_ASC_ORDER_PROGRESS_UPDATED", "atom.BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED.description", "atom.BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED.code", "", "", "");
    /** The ECI_ASC_ORDER_REJECTED atom. */
    public static final BusEventTypeEnum ECI_ASC_ORDER_REJECTED = new BusEventTypeEnum("ECI_ASC_ORDER_REJECTED", "atom.BusEventTypeEnum.ECI_ASC_ORDER_REJECTED.description", "atom.BusEventTypeEnum.ECI_ASC_ORDER_REJECTED.code", "", "", "");
    /** The ECI_ASC_STATUS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_ASC_STATUS_UPDATED = new BusEventTypeEnum("ECI_ASC_STATUS_UPDATED", "atom.BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.description", "atom.BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.code", "", "", "");
    /** The ECI_ASC_UNAVAILABLE atom. */
    public static final BusEventTypeEnum ECI_ASC_UNAVAILABLE = new BusEventTypeEnum("ECI_ASC_UNAVAILABLE", "atom.BusEventTypeEnum.ECI_ASC_UNAVAILABLE.description", "atom.BusEventTypeEnum.ECI_ASC_UNAVAILABLE.code", "", "", "");
    /** The ECI_ASC_UNORDERED_ENTERED atom. */
    public static final BusEventTypeEnum ECI_ASC_UNORDERED_ENTERED = new BusEventTypeEnum("ECI_ASC_UNORDERED_ENTERED", "atom.BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED.description", "atom.BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED.code", "", "", "");
    /** The ECI_ASH_CONTAINER_GROUNDED atom. */
    public static final BusEventTypeEnum ECI_ASH_CONTAINER_GROUNDED = new BusEventTypeEnum("ECI_ASH_CONTAINER_GROUNDED", "atom.BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED.description", "atom.BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED.code", "", "", "");
    /** The ECI_ASH_CONTAINER_LIFTED atom. */
    public static final BusEventTypeEnum ECI_ASH_CONTAINER_LIFTED = new BusEventTypeEnum("ECI_ASH_CONTAINER_LIFTED", "atom.BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED.description", "atom.BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED.code", "", "", "");
    /** The ECI_ASH_ENERGY_STATE_UPDATED atom. */
    public static final BusEventTypeEnum ECI_ASH_ENERGY_STATE_UPDATED = new BusEventTypeEnum("ECI_ASH_ENERGY_STATE_UPDATED", "atom.BusEventTypeEnum.ECI_ASH_ENERGY_STATE_UPDATED.description", "atom.BusEventTypeEnum.ECI_ASH_ENERGY_STATE_UPDATED.code", "", "", "");
    /** The ECI_ASH_LIFT_TARGET_LOCKED atom. */
    public static final BusEventTypeEnum ECI_ASH_LIFT_TARGET_LOCKED = new BusEventTypeEnum("ECI_ASH_LIFT_TARGET_LOCKED", "atom.BusEventTypeEnum.ECI_ASH_LIFT_TARGET_LOCKED.description", "atom.BusEventTypeEnum.ECI_ASH_LIFT_TARGET_LOCKED.code", "", "", "");
    /** The ECI_CHE_HARD_RESET atom. */
    public static final BusEventTypeEnum ECI_CHE_HARD_RESET = new BusEventTypeEnum("ECI_CHE_HARD_RESET", "atom.BusEventTypeEnum.ECI_CHE_HARD_RESET.description", "atom.BusEventTypeEnum.ECI_CHE_HARD_RESET.code", "", "", "");
    /** The ECI_CHE_RESET atom. */
    public static final BusEventTypeEnum ECI_CHE_RESET = new BusEventTypeEnum("ECI_CHE_RESET", "atom.BusEventTypeEnum.ECI_CHE_RESET.description", "atom.BusEventTypeEnum.ECI_CHE_RESET.code", "", "", "");
    /** The ECI_CONTAINER_IDENTIFICATION_REQUEST atom. */
    public static final BusEventTypeEnum ECI_CONTAINER_IDENTIFICATION_REQUEST = new BusEventTypeEnum("ECI_CONTAINER_IDENTIFICATION_REQUEST", "atom.BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST.description", "atom.BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST.code", "", "", "");
    /** The ECI_CONTAINER_POSITION_UPDATED atom. */
    public static final BusEventTypeEnum ECI_CONTAINER_POSITION_UPDATED = new BusEventTypeEnum("ECI_CONTAINER_POSITION_UPDATED", "atom.BusEventTypeEnum.ECI_CONTAINER_POSITION_UPDATED.description", "atom.BusEventTypeEnum.ECI_CONTAINER_POSITION_UPDATED.code", "", "", "");
    /** The ECI_DISPATCH_BY_ECS atom. */
    public static final BusEventTypeEnum ECI_DISPATCH_BY_ECS = new BusEventTypeEnum("ECI_DISPATCH_BY_ECS", "atom.BusEventTypeEnum.ECI_DISPATCH_BY_ECS.description", "atom.BusEventTypeEnum.ECI_DISPATCH_BY_ECS.code", "", "", "");
    /** The ECI_DRIVE_TIME_STATUS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_DRIVE_TIME_STATUS_UPDATED = new BusEventTypeEnum("ECI_DRIVE_TIME_STATUS_UPDATED", "atom.BusEventTypeEnum.ECI_DRIVE_TIME_STATUS_UPDATED.description", "atom.BusEventTypeEnum.ECI_DRIVE_TIME_STATUS_UPDATED.code", "", "", "");
    /** The ECI_DRIVE_TIME_UPDATED atom. */
    public static final BusEventTypeEnum ECI_DRIVE_TIME_UPDATED = new BusEventTypeEnum("ECI_DRIVE_TIME_UPDATED", "atom.BusEventTypeEnum.ECI_DRIVE_TIME_UPDATED.description", "atom.BusEventTypeEnum.ECI_DRIVE_TIME_UPDATED.code", "", "", "");
    /** The ECI_DYNAMIC_DRIVE_TIME_UPDATED atom. */
    public static final BusEventTypeEnum ECI_DYNAMIC_DRIVE_TIME_UPDATED = new BusEventTypeEnum("ECI_DYNAMIC_DRIVE_TIME_UPDATED", "atom.BusEventTypeEnum.ECI_DYNAMIC_DRIVE_TIME_UPDATED.description", "atom.BusEventTypeEnum.ECI_DYNAMIC_DRIVE_TIME_UPDATED.code", "", "", "");
    /** The ECI_ECSUPDATE_ACKNOWLEDGED atom. */
    public static final BusEventTypeEnum ECI_ECSUPDATE_ACKNOWLEDGED = new BusEventTypeEnum("ECI_ECSUPDATE_ACKNOWLEDGED", "atom.BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.description", "atom.BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.code", "", "", "");
    /** The ECI_ECS_APPLICATION_STATUS atom. */
    public static final BusEventTypeEnum ECI_ECS_APPLICATION_STATUS = new BusEventTypeEnum("ECI_ECS_APPLICATION_STATUS", "atom.BusEventTypeEnum.ECI_ECS_APPLICATION_STATUS.description", "atom.BusEventTypeEnum.ECI_ECS_APPLICATION_STATUS.code", "", "", "");
    /** The ECI_EXPEDITE_WORKASSIGNMENT atom. */
    public static final BusEventTypeEnum ECI_EXPEDITE_WORKASSIGNMENT = new BusEventTypeEnum("ECI_EXPEDITE_WORKASSIGNMENT", "atom.BusEventTypeEnum.ECI_EXPEDITE_WORKASSIGNMENT.description", "atom.BusEventTypeEnum.ECI_EXPEDITE_WORKASSIGNMENT.code", "", "", "");
    /** The ECI_OTR_STATUS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_OTR_STATUS_UPDATED = new BusEventTypeEnum("ECI_OTR_STATUS_UPDATED", "atom.BusEventTypeEnum.ECI_OTR_STATUS_UPDATED.description", "atom.BusEventTypeEnum.ECI_OTR_STATUS_UPDATED.code", "", "", "");
    /** The ECI_QC_CONTAINER_HANDLED atom. */
    public static final BusEventTypeEnum ECI_QC_CONTAINER_HANDLED = new BusEventTypeEnum("ECI_QC_CONTAINER_HANDLED", "atom.BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.description", "atom.BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.code", "", "", "");
    /** The ECI_QC_CONTAINER_IDENTIFIED atom. */
    public static final BusEventTypeEnum ECI_QC_CONTAINER_IDENTIFIED = new BusEventTypeEnum("ECI_QC_CONTAINER_IDENTIFIED", "atom.BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.description", "atom.BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.code", "", "", "");
    /** The ECI_QC_CONTAINER_IMAGE_CAPTURED atom. */
    public static final BusEventTypeEnum ECI_QC_CONTAINER_IMAGE_CAPTURED = new BusEventTypeEnum("ECI_QC_CONTAINER_IMAGE_CAPTURED", "atom.BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.description", "atom.BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.code", "", "", "");
    /** The ECI_QC_CONTAINER_MISIDENTIFIED atom. */
    public static final BusEventTypeEnum ECI_QC_CONTAINER_MISIDENTIFIED = new BusEventTypeEnum("ECI_QC_CONTAINER_MISIDENTIFIED", "atom.BusEventTypeEnum.ECI_QC_CONTAINER_MISIDENTIFIED.description", "atom.BusEventTypeEnum.ECI_QC_CONTAINER_MISIDENTIFIED.code", "", "", "");
    /** The ECI_QC_CONTAINER_UPDATED atom. */
    public static final BusEventTypeEnum ECI_QC_CONTAINER_UPDATED = new BusEventTypeEnum("ECI_QC_CONTAINER_UPDATED", "atom.BusEventTypeEnum.ECI_QC_CONTAINER_UPDATED.description", "atom.BusEventTypeEnum.ECI_QC_CONTAINER_UPDATED.code", "", "", "");
    /** The ECI_QC_ORDER_ACCEPTED atom. */
    public static final BusEventTypeEnum ECI_QC_ORDER_ACCEPTED = new BusEventTypeEnum("ECI_QC_ORDER_ACCEPTED", "atom.BusEventTypeEnum.ECI_QC_ORDER_ACCEPTED.description", "atom.BusEventTypeEnum.ECI_QC_ORDER_ACCEPTED.code", "", "", "");
    /** The ECI_QC_ORDER_COMPLETED atom. */
    public static final BusEventTypeEnum ECI_QC_ORDER_COMPLETED = new BusEventTypeEnum("ECI_QC_ORDER_COMPLETED", "atom.BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.description", "atom.BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.code", "", "", "");
    /** The ECI_QC_ORDER_ENTERED atom. */
    public static final BusEventTypeEnum ECI_QC_ORDER_ENTERED = new BusEventTypeEnum("ECI_QC_ORDER_ENTERED", "atom.BusEventTypeEnum.ECI_QC_ORDER_ENTERED.description", "atom.BusEventTypeEnum.ECI_QC_ORDER_ENTERED.code", "", "", "");
    /** The ECI_QC_ORDER_PROGRESS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_QC_ORDER_PROGRESS_UPDATED = new BusEventTypeEnum("ECI_QC_ORDER_PROGRESS_UPDATED", "atom.BusEventTypeEnum.ECI_QC_ORDER_PROGRESS_UPDATED.description", "atom.BusEventTypeEnum.ECI_QC_ORDER_PROGRESS_UPDATED.code", "", "", "");
    /** The ECI_QC_STATUS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_QC_STATUS_UPDATED = new BusEventTypeEnum("ECI_QC_STATUS_UPDATED", "atom.BusEventTypeEnum.ECI_QC_STATUS_UPDATED.description", "atom.BusEventTypeEnum.ECI_QC_STATUS_UPDATED.code", "", "", "");
    /** The ECI_QC_UNASSIGNED_IDENTIFIED atom. */
    public static final BusEventTypeEnum ECI_QC_UNASSIGNED_IDENTIFIED = new BusEventTypeEnum("ECI_QC_UNASSIGNED_IDENTIFIED", "atom.BusEventTypeEnum.ECI_QC_UNASSIGNED_IDENTIFIED.description", "atom.BusEventTypeEnum.ECI_QC_UNASSIGNED_IDENTIFIED.code", "", "", "");
    /** The ECI_QC_UNASSIGNED_IMAGE_CAPTURED atom. */
    public static final BusEventTypeEnum ECI_QC_UNASSIGNED_IMAGE_CAPTURED = new BusEventTypeEnum("ECI_QC_UNASSIGNED_IMAGE_CAPTURED", "atom.BusEventTypeEnum.ECI_QC_UNASSIGNED_IMAGE_CAPTURED.description", "atom.BusEventTypeEnum.ECI_QC_UNASSIGNED_IMAGE_CAPTURED.code", "", "", "");
    /** The ECI_QC_UNASSIGNED_MISIDENTIFIED atom. */
    public static final BusEventTypeEnum ECI_QC_UNASSIGNED_MISIDENTIFIED = new BusEventTypeEnum("ECI_QC_UNASSIGNED_MISIDENTIFIED", "atom.BusEventTypeEnum.ECI_QC_UNASSIGNED_MISIDENTIFIED.description", "atom.BusEventTypeEnum.ECI_QC_UNASSIGNED_MISIDENTIFIED.code", "", "", "");
    /** The ECI_QC_UNASSIGNED_UPDATED atom. */
    public static final BusEventTypeEnum ECI_QC_UNASSIGNED_UPDATED = new BusEventTypeEnum("ECI_QC_UNASSIGNED_UPDATED", "atom.BusEventTypeEnum.ECI_QC_UNASSIGNED_UPDATED.description", "atom.BusEventTypeEnum.ECI_QC_UNASSIGNED_UPDATED.code", "", "", "");
    /** The ECI_QC_UNIDENTIFIED_HANDLED atom. */
    public static final BusEventTypeEnum ECI_QC_UNIDENTIFIED_HANDLED = new BusEventTypeEnum("ECI_QC_UNIDENTIFIED_HANDLED", "atom.BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.description", "atom.BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.code", "", "", "");
    /** The ECI_REFINEMENT_REQUEST atom. */
    public static final BusEventTypeEnum ECI_REFINEMENT_REQUEST = new BusEventTypeEnum("ECI_REFINEMENT_REQUEST", "atom.BusEventTypeEnum.ECI_REFINEMENT_REQUEST.description", "atom.BusEventTypeEnum.ECI_REFINEMENT_REQUEST.code", "", "", "");
    /** The ECI_REFINEMENT_REQUEST_RESPONSE atom. */
    public static final BusEventTypeEnum ECI_REFINEMENT_REQUEST_RESPONSE = new BusEventTypeEnum("ECI_REFINEMENT_REQUEST_RESPONSE", "atom.BusEventTypeEnum.ECI_REFINEMENT_REQUEST_RESPONSE.description", "atom.BusEventTypeEnum.ECI_REFINEMENT_REQUEST_RESPONSE.code", "", "", "");
    /** The ECI_REHANDLE_REQUEST atom. */
    public static final BusEventTypeEnum ECI_REHANDLE_REQUEST = new BusEventTypeEnum("ECI_REHANDLE_REQUEST", "atom.BusEventTypeEnum.ECI_REHANDLE_REQUEST.description", "atom.BusEventTypeEnum.ECI_REHANDLE_REQUEST.code", "", "", "");
    /** The ECI_TRANSFER_POINT_STATUS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_TRANSFER_POINT_STATUS_UPDATED = new BusEventTypeEnum("ECI_TRANSFER_POINT_STATUS_UPDATED", "atom.BusEventTypeEnum.ECI_TRANSFER_POINT_STATUS_UPDATED.description", "atom.BusEventTypeEnum.ECI_TRANSFER_POINT_STATUS_UPDATED.code", "", "", "");
    /** The ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE atom. */
    public static final BusEventTypeEnum ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE = new BusEventTypeEnum("ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE", "atom.BusEventTypeEnum.ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE.description", "atom.BusEventTypeEnum.ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE.code", "", "", "");
    /** The ECI_UTR_STATUS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_UTR_STATUS_UPDATED = new BusEventTypeEnum("ECI_UTR_STATUS_UPDATED", "atom.BusEventTypeEnum.ECI_UTR_STATUS_UPDATED.description", "atom.BusEventTypeEnum.ECI_UTR_STATUS_UPDATED.code", "", "", "");
    /** The ECI_WQ_BUFFER_STATUS_UPDATED atom. */
    public static final BusEventTypeEnum ECI_WQ_BUFFER_STATUS_UPDATED = new BusEventTypeEnum("ECI_WQ_BUFFER_STATUS_UPDATED", "atom.BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED.description", "atom.BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED.code", "", "", "");
    /** The EMT_BATCH_UPDATED atom. */
    public static final BusEventTypeEnum EMT_BATCH_UPDATED = new BusEventTypeEnum("EMT_BATCH_UPDATED", "atom.BusEventTypeEnum.EMT_BATCH_UPDATED.description", "atom.BusEventTypeEnum.EMT_BATCH_UPDATED.code", "", "", "");
    /** The YC_BALANCER_UPDATE atom. */
    public static final BusEventTypeEnum YC_BALANCER_UPDATE = new BusEventTypeEnum("YC_BALANCER_UPDATE", "atom.BusEventTypeEnum.YC_BALANCER_UPDATE.description", "atom.BusEventTypeEnum.YC_BALANCER_UPDATE.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static BusEventTypeEnum getEnum(final String inName) {
        return (BusEventTypeEnum) getEnum(BusEventTypeEnum.class, inName);
    }

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     * @param inDescriptionResKey the resource key of its description
     * @param inCodeResKey the resource key of its code
     * @param inBackgroundColor its background colour
     * @param inForegroundColor its foreground colour
     * @param inIconIdPath the path of its icon
     */
    protected BusEventTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
