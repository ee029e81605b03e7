/*
 * Builds EciMessageMutator instances filled in with a standard yard crane transport order message
 * and a standard command queue message for tests. getStandardAscTransportOrderResponseMutator
 * starts a fresh mutator and writes YCTRO_ fields. getStandardAscCommandsResponseMutator first
 * builds that order mutator, copies an order key field, and then adds YCCOQ_ fields through the
 * public setters. Tests can call the same setters afterwards to replace one group of fields. Every
 * setter changes the mutator it is given in place and returns nothing.
 */
package com.talbero.control.eci.yardcrane.util;

import com.talbero.control.eci.util.EciMessageMutator;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple utility class providing for testing yard crane integration.
 *
 */
public class YcTestUtils {

    /**
     * Both standard messages use this crane id, so an assertion that checks che_id against ASC01
     * matches them.
     */
    public static final String YC_TESTCHE_ASC01 = "ASC01";

    /**
     * Prevent class from being externally instantiated.
     */
    private YcTestUtils() {

    }

    /**
     * Returns the standard transport order mutator with the standard command queue fields added to it.
     */
    @NotNull
    public static EciMessageMutator getStandardAscCommandsResponseMutator(@NotNull String inEciAdapterId) {
        // The order fields are written first, so the command fields set below are added to the
        // same mutator on top of them.
        EciMessageMutator eciMessageMutator = getStandardAscTransportOrderResponseMutator(inEciAdapterId);
        eciMessageMutator.copyEciMessageField("YCCOQ_TO_GKEY", "YCTRO_TO_GKEY");

        // The order key is passed as 1L, the same value as the YCTRO_TO_GKEY written by the order
        // mutator, so the command refers to the standard order; the command key and version are
        // also 1.
        setCommandQueueAttributes(eciMessageMutator, YC_TESTCHE_ASC01, "ENTERED", 1L, 1L, 1L);
        // Only the created and updated times are set to now; the five other times are null, so the
        // date setter leaves them unwritten.
        setCQDateTimeAttributes(eciMessageMutator, new Date(), new Date(), null, null, null, null, null);
        // Origin and destination share block M27 and differ only in bay, 35 and then 33, which
        // matches the order's origin and planned destination.
        setCQOriginLocationAttributes(eciMessageMutator, "RMG", "M27", "35", "F", "A");
        setCQActualDestinationLocationAttributes(eciMessageMutator, "RMG", "M27", "33", "F", "A");
        // The measured weight is null, and unlike the date setter the container setter writes it
        // as a null value instead of skipping it.
        setCQContainerAttributes(eciMessageMutator, "TEST0000001", "1219", "244", "40G1", "HIGH_ROW", null);

        return eciMessageMutator;
    }

    @NotNull
    public static EciMessageMutator getStandardAscTransportOrderResponseMutator(@NotNull String inEciAdapterId) {
        // The mutator is created with the name yc_command_queue, and the adapter id is set by
        // chaining on the constructor; the chained call's return value is what gets kept as the
        // mutator.
        EciMessageMutator eciMessageMutator = new EciMessageMutator("yc_command_queue").setEciMessageField("eciAdapterId", inEciAdapterId);
        // Set up the fields in the message that you are interested in
        eciMessageMutator.setEciMessageField("YCTRO_TO_GKEY", 1L);
        // The command queue key is set explicitly to null rather than being left out of the
        // message.
        eciMessageMutator.setEciMessageField("YCTRO_CQ_GKEY", null);
        eciMessageMutator.setEciMessageField("YCTRO_CHE_ID", YC_TESTCHE_ASC01);
        // ENTERED is the same initial status that the standard command message gives the command
        // queue.
        eciMessageMutator.setEciMessageField("YCTRO_TO_STATUS", "ENTERED");
        // These container values are the same ones the command message writes to its YCCOQ_
        // container fields, so both messages name the same container.
        setTOContainerAttributes(eciMessageMutator, "TEST0000001", "1219", "244", "40G1", "HIGH_ROW");
        setTOOriginLocationAttributes(eciMessageMutator, "RMG", "M27", "35", "F", "A");
        setTOPlannedDestinationLocationAttributes(eciMessageMutator, "RMG", "M27", "33", "F", "A");
        // Created and updated each take their own new Date(), so the two values can differ
        // slightly.
        eciMessageMutator.setEciMessageField("YCTRO_CREATED", new Date());
        eciMessageMutator.setEciMessageField("YCTRO_UPDATED", new Date());
        return eciMessageMutator;
    }

    /**
     * Writes the five YCTRO_CONTAINER_ fields, and the length and height go in as strings rather
     * than numbers.
     */
    public static void setTOContainerAttributes(@NotNull EciMessageMutator inEciMessageMutator,
                                                @NotNull String inContainerId,
                                                @NotNull String inContainerLength,
                                                @NotNull String inContainerHeight,
                                                @NotNull String inContainerISO,
                                                @NotNull String inDoorDirection) {
        inEciMessageMutator.setEciMessageField("YCTRO_CONTAINER_ID", inContainerId);
        inEciMessageMutator.setEciMessageField("YCTRO_CONTAINER_LENGTH_CM", inContainerLength);
        inEciMessageMutator.setEciMessageField("YCTRO_CONTAINER_HEIGHT_CM", inContainerHeight);
        inEciMessageMutator.setEciMessageField("YCTRO_CONTAINER_ISO", inContainerISO);
        inEciMessageMutator.setEciMessageField("YCTRO_CONTAINER_DOOR_DIRECTION", inDoorDirection);
    }

    /**
     * The bay type comes first among the parameters but is not the first field written; for
     * example, ("RMG", "M27", "35", "F", "A") sets the block to M27, the bay type to RMG, the bay
     * to 35, the cell to F and the tier to A.
     */
    public static void setTOOriginLocationAttributes(@NotNull EciMessageMutator inEciMessageMutator,
                                                     @NotNull String inBayType,
                                                     @NotNull String inBlock,
                                                     @NotNull String inBay,
                                                     @NotNull String inCell,
                                                     @NotNull String inTier) {
        inEciMessageMutator.setEciMessageField("YCTRO_ORIG_BLOCK", inBlock);
        inEciMessageMutator.setEciMessageField("YCTRO_ORIG_BAY_TYPE", inBayType);
        inEciMessageMutator.setEciMessageField("YCTRO_ORIG_BAY", inBay);
        inEciMessageMutator.setEciMessageField("YCTRO_ORIG_CELL", inCell);
        inEciMessageMutator.setEciMessageField("YCTRO_ORIG_TIER", inTier);
    }

    /**
     * Takes the same parameters in the same order as the origin setter, but writes the
     * YCTRO_PLANNED_DEST_ fields instead.
     */
    public static void setTOPlannedDestinationLocationAttributes(@NotNull EciMessageMutator inEciMessageMutator,
                                                                 @NotNull String inBayType,
                                                                 @NotNull String inBlock,
                                                                 @NotNull String inBay,
                                                                 @NotNull String inCell,
                                                                 @NotNull String inTier) {
        inEciMessageMutator.setEciMessageField("YCTRO_PLANNED_DEST_BLOCK", inBlock);
        inEciMessageMutator.setEciMessageField("YCTRO_PLANNED_DEST_BAY_TYPE", inBayType);
        inEciMessageMutator.setEciMessageField("YCTRO_PLANNED_DEST_BAY", inBay);
        inEciMessageMutator.setEciMessageField("YCTRO_PLANNED_DEST_CELL", inCell);
        inEciMessageMutator.setEciMessageField("YCTRO_PLANNED_DEST_TIER", inTier);
    }

    /**
     * Writes five YCCOQ_ fields; a null inToGkey is written as a null value rather than skipped.
     */
    public static void setCommandQueueAttributes(@NotNull EciMessageMutator inEciMessageMutator,
                                                 @NotNull String inCheId,
                                                 @NotNull String inCqStatus,
                                                 @NotNull Long inCqGkey,
                                                 @NotNull Long inCqVersion,
                                                 @Nullable Long inToGkey) {
        inEciMessageMutator.setEciMessageField("YCCOQ_CHE_ID", inCheId);
        inEciMessageMutator.setEciMessageField("YCCOQ_CQ_GKEY", inCqGkey);
        inEciMessageMutator.setEciMessageField("YCCOQ_CQ_VERSION", inCqVersion);
        inEciMessageMutator.setEciMessageField("YCCOQ_CQ_STATUS", inCqStatus);
        inEciMessageMutator.setEciMessageField("YCCOQ_TO_GKEY", inToGkey);
    }

    /**
     * Each time is written only when it is non-null, so a null argument keeps any value the
     * mutator already holds instead of clearing it. The lift time goes to PICKUP_TIME, the
     * completion time to SETDOWN_TIME and the arrival time to ATA.
     */
    public static void setCQDateTimeAttributes(@NotNull EciMessageMutator inEciMessageMutator,
                                               @Nullable Date inCreated,
                                               @Nullable Date inUpdated,
                                               @Nullable Date inLiftTime,
                                               @Nullable Date inCompletionTime,
                                               @Nullable Date inTPEntryTime,
                                               @Nullable Date inTPExitTime,
                                               @Nullable Date inAtDest) {
        if (inCreated != null) {
            inEciMessageMutator.setEciMessageField("YCCOQ_CREATED", inCreated);
        }
        if (inUpdated != null) {
            inEciMessageMutator.setEciMessageField("YCCOQ_UPDATED", inUpdated);
        }
        if (inLiftTime != null) {
            inEciMessageMutator.setEciMessageField("YCCOQ_PICKUP_TIME", inLiftTime);
        }
        if (inCompletionTime != null) {
            inEciMessageMutator.setEciMessageField("YCCOQ_SETDOWN_TIME", inCompletionTime);
        }
        if (inTPEntryTime != null) {
            inEciMessageMutator.setEciMessageField("YCCOQ_TRANSFER_POINT_ENTRY_TIME", inTPEntryTime);
        }
        if (inTPExitTime != null) {
            inEciMessageMutator.setEciMessageField("YCCOQ_TRANSFER_POINT_EXIT_TIME", inTPExitTime);
        }
        if (inAtDest != null) {
            inEciMessageMutator.setEciMessageField("YCCOQ_ATA", inAtDest);
        }
    }

    /**
     * Takes the same argument order as the order's origin setter, but writes the YCCOQ_ORIG_
     * fields.
     */
    public static void setCQOriginLocationAttributes(@NotNull EciMessageMutator inEciMessageMutator,
                                                     @NotNull String inBayType,
                                                     @NotNull String inBlock,
                                                     @NotNull String inBay,
                                                     @NotNull String inCell,
                                                     @NotNull String inTier) {
        inEciMessageMutator.setEciMessageField("YCCOQ_ORIG_BLOCK", inBlock);
        inEciMessageMutator.setEciMessageField("YCCOQ_ORIG_BAY_TYPE", inBayType);
        inEciMessageMutator.setEciMessageField("YCCOQ_ORIG_BAY", inBay);
        inEciMessageMutator.setEciMessageField("YCCOQ_ORIG_CELL", inCell);
        inEciMessageMutator.setEciMessageField("YCCOQ_ORIG_TIER", inTier);
    }

    /**
     * The command carries an actual destination, while the order message carries a planned
     * destination; parameters come in the same order as in the other location setters.
     */
    public static void setCQActualDestinationLocationAttributes(@NotNull EciMessageMutator inEciMessageMutator,
                                                                @NotNull String inBayType,
                                                                @NotNull String inBlock,
                                                                @NotNull String inBay,
                                                                @NotNull String inCell,
                                                                @NotNull String inTier) {
        inEciMessageMutator.setEciMessageField("YCCOQ_ACTUAL_DEST_BLOCK", inBlock);
        inEciMessageMutator.setEciMessageField("YCCOQ_ACTUAL_DEST_BAY_TYPE", inBayType);
        inEciMessageMutator.setEciMessageField("YCCOQ_ACTUAL_DEST_BAY", inBay);
        inEciMessageMutator.setEciMessageField("YCCOQ_ACTUAL_DEST_CELL", inCell);
        inEciMessageMutator.setEciMessageField("YCCOQ_ACTUAL_DEST_TIER", inTier);
    }

    /**
     * Matches the order's container setter but also writes the measured weight, which is set even
     * when it is null.
     */
    public static void setCQContainerAttributes(@NotNull EciMessageMutator inEciMessageMutator,
                                                @NotNull String inContainerId,
                                                @NotNull String inContainerLength,
                                                @NotNull String inContainerHeight,
                                                @NotNull String inContainerISO,
                                                @NotNull String inDoorDirection,
                                                @Nullable String inMeasuredWeightKG) {
        inEciMessageMutator.setEciMessageField("YCCOQ_CONTAINER_ID", inContainerId);
        inEciMessageMutator.setEciMessageField("YCCOQ_CONTAINER_LENGTH_CM", inContainerLength);
        inEciMessageMutator.setEciMessageField("YCCOQ_CONTAINER_HEIGHT_CM", inContainerHeight);
        inEciMessageMutator.setEciMessageField("YCCOQ_CONTAINER_ISO", inContainerISO);
        inEciMessageMutator.setEciMessageField("YCCOQ_CONTAINER_DOOR_DIRECTION", inDoorDirection);
        inEciMessageMutator.setEciMessageField("YCCOQ_MEASURED_WEIGHT_KG", inMeasuredWeightKG);
    }

    /**
     * Neither standard builder calls this setter; tests call it themselves to add a maintenance
     * code and description to a command message.
     */
    public static void setCQMaintenanceAttributes(@NotNull EciMessageMutator inEciMessageMutator,
                                                  @NotNull String inMaintenanceCode,
                                                  @NotNull String inMaintenanceDesp) {
        inEciMessageMutator.setEciMessageField("YCCOQ_MAINTENANCE_CODE", inMaintenanceCode);
        inEciMessageMutator.setEciMessageField("YCCOQ_MAINTENANCE_CODE_DESCRIPTION", inMaintenanceDesp);
    }

    /**
     * Like the maintenance setter, this is called only by tests and writes a problem code with its
     * description.
     */
    public static void setCQProblemAttributes(@NotNull EciMessageMutator inEciMessageMutator,
                                              @NotNull String inProblemCode,
                                              @NotNull String inProblemDesp) {
        inEciMessageMutator.setEciMessageField("YCCOQ_PROBLEM_CODE", inProblemCode);
        inEciMessageMutator.setEciMessageField("YCCOQ_PROBLEM_DESCRIPTION", inProblemDesp);
    }
}
