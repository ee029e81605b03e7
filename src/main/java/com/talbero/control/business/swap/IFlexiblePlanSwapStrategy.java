package com.talbero.control.business.swap;

import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines the methods that must be implemented by any bean that implements a plan swap logic / strategy.
 */
public interface IFlexiblePlanSwapStrategy {

    /**
     * Calculates the swap sequence for a given planned move.
     *
     * @param inPlannedMove       WI for which a swap is sought
     * @param inTandemLiftStatus  spreader orientation to consider, may be null
     * @return list of swaps in the sequence
     * @throws BizViolation       If the swap information cannot be prepared for any reason
     */
    List<FlexiblePlanSwap> calculatePlanSwapSequence(@NotNull WorkInstruction inPlannedMove, @Nullable SpreaderOrientation inTandemLiftStatus) throws BizViolation;

    /**
     * Calculates the correction swap sequence for the given WI.
     * @param inWi WI where the correction swap is exercised.
     * @return list of swaps in the sequence
     * @throws BizViolation If the correction swap sequence cannot be prepared
     */
    List<FlexiblePlanSwap> calculateCorrectionSwapSequence(@NotNull WorkInstruction inWi) throws BizViolation;


}
