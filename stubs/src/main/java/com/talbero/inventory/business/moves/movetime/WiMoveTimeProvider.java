package com.talbero.inventory.business.moves.movetime;

import com.talbero.inventory.business.moves.WorkInstruction;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

/** Stand-in for the host platform's provider of work-instruction move times: the estimated move time of each instruction; the push-rate source is only reported. */
public class WiMoveTimeProvider implements IWiMoveTimeProvider {

    @Override
    public long getPushrateTimeRelativeOffset(final WorkInstruction inWi) {
        return inWi.getWiPushrateTimeOffsetNotNull();
    }

    @Override
    public Date getValidatedWiMoveTime(final WorkInstruction inWi, @Nullable final Date inReferenceTime) {
        return inWi.getValidatedEstimatedMoveTime();
    }

    @Override
    public Date getWiMoveTime(final WorkInstruction inWi) {
        return inWi.getWiEstimatedMoveTime();
    }

    @Override
    public Date getWiMoveTime(final WorkInstruction inWi, @Nullable final Date inTimeToAddOffsetTo) {
        return inWi.getWiEstimatedMoveTime();
    }

    @Override
    public boolean hasValidMoveTime(final WorkInstruction inWi) {
        return inWi.getWiEstimatedMoveTime() != null;
    }
}
