package com.talbero.inventory.business.moves.movetime;

import com.talbero.argo.ContextHelper;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;

/** Stand-in for the host platform's provider of work-instruction move times: only what this module calls. */
public interface IWiMoveTimeProvider {

    /** @return the push-rate offset of the instruction relative to its queue's start */
    long getPushrateTimeRelativeOffset(WorkInstruction inWi);

    /** @return the move time of the instruction, checked against the reference time */
    Date getValidatedWiMoveTime(WorkInstruction inWi, Date inReferenceTime);

    /** @return the move time of the instruction */
    Date getWiMoveTime(WorkInstruction inWi);

    /** @return the move time of the instruction, offsets added to the given time */
    Date getWiMoveTime(WorkInstruction inWi, Date inTimeToAddOffsetTo);

    /** @return whether the move-time source setting is the global push-rate time */
    default boolean isMoveTimeSourceSetToGlobalPushrateTime() {
        return InventoryConfig.MOVE_TIME_SOURCE.isSetTo("GLOBAL_PUSH_RATE_TIME", ContextHelper.getThreadUserContext());
    }

    /** @return whether the instruction has a valid move time */
    boolean hasValidMoveTime(WorkInstruction inWi);
}
