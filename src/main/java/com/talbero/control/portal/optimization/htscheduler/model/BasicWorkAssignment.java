/*
 * Holds a work-assignment gkey together with an optional status and move purpose, none of which
 * can change after construction. create rejects a null gkey by logging a warning and returning
 * null instead of throwing, while the private constructor checks the gkey a second time.
 */
package com.talbero.control.portal.optimization.htscheduler.model;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicWorkAssignment implements IWorkAssignment {

    public static BasicWorkAssignment create(@NotNull Long inWorkAssignmentGkey,
                                             @Nullable WaStatusEnum inWorkAssignmentStatus,
                                             @Nullable WaMovePurposeEnum inWorkAssignmentMovePurpose) {
        // A null gkey makes checkArgument throw IllegalArgumentException, which is caught below so
        // the caller gets null and a warning instead of an exception. Status and purpose are not
        // checked and may be null.
        try {
            Preconditions.checkArgument(inWorkAssignmentGkey != null, "Cannot create BasicWorkAssignment; null wa gkey");
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Failed to create BasicWorkAssignment: ", e);
            return null;
        }
        return new BasicWorkAssignment(inWorkAssignmentGkey, inWorkAssignmentStatus, inWorkAssignmentMovePurpose);
    }

    private BasicWorkAssignment(@NotNull Long inWorkAssignmentGkey,
                                @Nullable WaStatusEnum inWorkAssignmentStatus,
                                @Nullable WaMovePurposeEnum inWorkAssignmentMovePurpose) {
        // checkNotNull would throw NullPointerException on a null gkey, but create is the only
        // caller and has already filtered that case, so through create it never fires.
        _workAssignmentGkey = Preconditions.checkNotNull(inWorkAssignmentGkey, "Cannot create BasicWorkAssignment; null wa gkey");
        _workAssignmentStatus = inWorkAssignmentStatus;
        _workAssignmentMovePurpose = inWorkAssignmentMovePurpose;
    }

    @Override
    public Long getWorkAssignmentGkey() {
        return _workAssignmentGkey;
    }


    @Override
    public WaStatusEnum getWorkAssignmentStatusEnum() {
        return _workAssignmentStatus;
    }

    @Override
    public WaMovePurposeEnum getWorkAssignmentMovePurposeEnum() {
        return _workAssignmentMovePurpose;
    }


    private final Long _workAssignmentGkey;
    private final WaStatusEnum _workAssignmentStatus;
    private final WaMovePurposeEnum _workAssignmentMovePurpose;
    private static final Logger LOGGER = Logger.getLogger(BasicWorkAssignment.class);

}
