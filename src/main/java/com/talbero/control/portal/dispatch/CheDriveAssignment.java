package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class to bundle together data associated with a drive assignment - a place, where the CHE is supposed to move to - to be used by the
 * dispatch algorithm.
 */
public class CheDriveAssignment {

    /**
     * Point to drive to.
     */
    private final LocPosition _destination;

    private final DriveInstructionTypeEnum _driveInstructionTypeEnum;

    /**
     * Gkey of the WI related to this drive assignment.
     */
    private final Long _relatedWiGkey;

    /**
     * This attribute represents the associated work queue gkey to identify the assignment.
     */
    private final Long _wqGkey;

    /**
     * All public constructors route here. None supplies both a work queue and a related WI gkey,
     * so at most one of them is set.
     */
    private CheDriveAssignment(@NotNull final LocPosition inDestination, @NotNull final DriveInstructionTypeEnum inTypeEnum,
                               @Nullable final WorkQueue inWq, @Nullable final Long inRelatedWiGkey) {
        this._destination = inDestination;
        this._driveInstructionTypeEnum = inTypeEnum;
        // Only the work queue's gkey is kept. It is null when no queue is given.
        this._wqGkey = inWq != null ? inWq.getWqGkey() : null;
        this._relatedWiGkey = inRelatedWiGkey;
    }

    public CheDriveAssignment(@NotNull final LocPosition inDestination,
                              @NotNull final DriveInstructionTypeEnum inTypeEnum) {
        this(inDestination, inTypeEnum, null, null);
    }

    public CheDriveAssignment(@NotNull final LocPosition inDestination,
                              @NotNull final DriveInstructionTypeEnum inTypeEnum,
                              @NotNull final WorkQueue inWorkQueue) {
        this(inDestination, inTypeEnum, inWorkQueue, null);
    }

    /**
     * A null WI gkey gives the same result as the two-argument constructor.
     */
    public CheDriveAssignment(@NotNull final LocPosition inDestination,
                              @NotNull final DriveInstructionTypeEnum inTypeEnum,
                              @Nullable final Long inRelatedWiGkey) {
        this(inDestination, inTypeEnum, null, inRelatedWiGkey);
    }

    /**
     * Gets the point where the CHE should drive to.
     *
     * @return target position
     */
    @NotNull
    public LocPosition getDestination() {
        return this._destination;
    }

    @NotNull
    public DriveInstructionTypeEnum getDriveInstructionTypeEnum() {
        return this._driveInstructionTypeEnum;
    }

    @Nullable
    public Long getRelatedWiGkey() {
        return this._relatedWiGkey;
    }

    @Nullable
    public Long getWqGkey() {
        return this._wqGkey;
    }

    /**
     * The WQ and WI gkeys are not part of this description.
     */
    public String describeDriveAssignment() {
        return String.format("to position = %s; type = %s", this._destination, this._driveInstructionTypeEnum);
    }
}
