/*
 * Lists the work-instruction attributes that FlexiblePlanSwap can exchange, and each constant
 * carries its own validator for a value read from a move. Every validator starts with an
 * instanceof check, so a null value always fails with IllegalArgumentException.
 */
package com.talbero.control.business.swap;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.inventory.business.atoms.TwinWithEnum;

import org.jetbrains.annotations.Nullable;

/**
 * An attribute values swap for flexible moves.
 */
public enum  FlexiblePlanSwapAttribute {
    SEQUENCE {
        @Override
        protected void checkArgument(@Nullable Object inValue) {
            Preconditions.checkArgument(inValue instanceof Long, "Move sequence %s is invalid", inValue);
            // The cast is safe only because the line above has already thrown for anything that is
            // not a Long; 0 passes and -1 is rejected.
            Preconditions.checkArgument(((Long)inValue) >= 0, "Move sequence %s is negative", inValue);
        }
    },
    POSITION {
        @Override
        protected void checkArgument(@Nullable Object inValue) {
            Preconditions.checkArgument(inValue instanceof LocPosition, "Move position %s is invalid", inValue);
            // A LocPosition that is not a vessel position fails here even though it passed the
            // type check.
            Preconditions.checkArgument(((LocPosition)inValue).isVesselPosition(),
                    "Move position %s is not a vessel position", inValue);
        }
    },
    TWIN_REF {
        @Override
        protected void checkArgument(@Nullable Object inValue) {
            Preconditions.checkArgument(inValue instanceof TwinWithEnum, "Move twin reference %s is invalid", inValue);
        }
    },
    TANDEM_NEXT {
        @Override
        protected void checkArgument(@Nullable Object inValue) {
            // Tandem flags only need to be Booleans here; FlexiblePlanSwap decides whether equal
            // values on both moves are allowed.
            Preconditions.checkArgument(inValue instanceof Boolean, "Tandem next %s is invalid", inValue);
        }
    },
    TANDEM_PREV {
        @Override
        protected void checkArgument(@Nullable Object inValue) {
            Preconditions.checkArgument(inValue instanceof Boolean, "Tandem previous %s is invalid", inValue);
        }
    },
    PROJECTED_POD {
        @Override
        protected void checkArgument(@Nullable Object inValue) {
            Preconditions.checkArgument(inValue instanceof Long, "Projected POD %s is invalid", inValue);
        }
    },
    TRANSPORT {
        @Override
        protected void checkArgument(@Nullable Object inValue) {
            Preconditions.checkArgument(inValue instanceof WorkAssignment, "Move transport assignment %s is invalid", inValue);
            final WorkAssignment wa = (WorkAssignment)inValue;
            // An assignment passes only if its job type is AGV_VSL_RECEIVE, it is incomplete, and
            // its status is not PENDING_DISPATCH, so an incomplete receive that is still pending
            // dispatch is rejected.
            Preconditions.checkArgument(CheInstructionTypeEnum.AGV_VSL_RECEIVE.equals(wa.getWorkassignmentJobType()),
                    "Assignment %s is not a vessel receive", inValue);
            Preconditions.checkArgument(wa.isWorkAssignmentIncomplete() &&
                    !WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum()),
                    "Assignment %s is not an active assignment", inValue);
        }
    };

    /**
     * Throws IllegalArgumentException when the value does not fit the attribute and returns
     * normally otherwise.
     */
    protected abstract void checkArgument(@Nullable final Object inValue);
}
