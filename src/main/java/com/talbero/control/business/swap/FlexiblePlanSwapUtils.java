package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.model.QcMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class for external utilities
 *
 */
public class FlexiblePlanSwapUtils {

    private FlexiblePlanSwapUtils() {}

    public static boolean isHandledByQc(@NotNull final WorkInstruction inWi) {
        // A move with no che work assignment counts as not handled by the QC.
        return inWi.getWiCheWorkAssignment() != null &&
                WaMovePurposeEnum.QC_MOVE.equals(inWi.getWiCheWorkAssignment().getWorkassignmentMovePurposeEnum());
    }

    /**
     * Is the WI's move stage one of the stages beyond the swappable stages (PUT_COMPLETE, COMPLETE)?
     */
    public static boolean isBeyondSwappableStage(@NotNull final WorkInstruction inWi) {
        return BaseFlexibleLoadSwapValidator.isBeyondSwappableStage(inWi);
    }

    /**
     * Do the two WIs pass the core swap rules of {@link BaseFlexibleLoadSwapValidator} under the default swap
     * configuration? The move-stage limit is not one of them here: load swaps check it before (see
     * {@link #isBeyondSwappableStage}) and correction swaps skip it. A rule that fails is logged and gives false.
     */
    public static boolean coreSwapCheck(@NotNull final WorkInstruction inWi, @NotNull final WorkInstruction inSwapWi) {
        try {
            new BaseFlexibleLoadSwapValidator() {
                @Override
                void validateMoveStage(@NotNull final WorkInstruction inWi1, @NotNull final WorkInstruction inSwapWi1) {
                    // left to the caller
                }
            }.validateCoreSwapRules(new BaseLoadSwapConfiguration(), inWi, inSwapWi);
            return true;
        } catch (BizViolation inViolation) {
            LOGGER.debug("Core swap rules not met: " + inViolation.getLocalizedMessage());
            return false;
        }
    }

    @Nullable
    public static QcMove findQcMoveByWi(WorkInstruction inWi) {
        final QcMove result = getQcMoveManager().findRelatedQcMove(inWi);
        // Stale moves and moves without a scheduled sequence count as not found.
        if (result == null || result.isStale() || result.getQcmoveScheduledSequence() == null) {
            return null;
        }

        return result;
    }

    @Nullable
    public static QcMove findQcMoveByScheduledSequence(final Long inWqGkey, int inScheduledSeq) {
        // The int sequence is widened to long for the lookup.
        final QcMove result = getQcMoveManager().findQcMoveByWqAndScheduledSeq(inWqGkey, (long)inScheduledSeq);
        // This lookup requires a planned sequence, not a scheduled one.
        if (result == null || result.isStale() || result.getQcmovePlannedSequence() == null) {
            return null;
        }

        return result;
    }

    @Nullable
    static WorkInstruction getTandemWi(@NotNull final WorkInstruction inWorkInstruction) {
        final Set<WorkInstruction> otherWis = inWorkInstruction.getOtherWorkInstructionsInTandemSet();
        // A single partner is returned without the twin check; an empty set returns null.
        if (otherWis.size() == 1) {
            return otherWis.iterator().next();
        }

        for (final WorkInstruction wi : otherWis) {
            // With several partners the one with the same twin-with value wins, so the given
            // move's twin-with must be non-null.
            if (inWorkInstruction.getWiTwinWith().equals(wi.getWiTwinWith())) {
                return wi;
            }
        }

        return null;
    }

    private static IQcMoveManager getQcMoveManager() {
        return (IQcMoveManager)Roastery.getBean("qcMoveManager");
    }

    private static final Logger LOGGER = Logger.getLogger(FlexiblePlanSwapUtils.class);
}
