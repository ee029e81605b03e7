/*
 * Picks the work instruction to swap with a lifted one in tandem lifts. It starts from the base
 * strategy's candidate and then returns that candidate, its tandem partner or null, by comparing
 * the planned and actual hoist orientations.
 */
package com.talbero.control.business.swap;

import com.talbero.control.business.ControlUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TandemSwapByHoistOrientationStrategy extends BaseLoadSwapStrategy {

    @Override
    @Nullable
    protected WorkInstruction getSwapCandidate(@NotNull LoadSwapRequestByN4 inSwapRequest, @NotNull IFlexibleLoadSwapConfiguration inSwapConfig) {

        WorkInstruction swapWi = super.getSwapCandidate(inSwapRequest, inSwapConfig);
        if (swapWi == null) {
            return null;
        }
        // Refreshes the candidate through HibernateApi before its tandem partner and planned hoist
        // position are read below.
        HibernateApi.getInstance().refresh(swapWi);

        WorkInstruction tandemToSwapWi = getTandemWi(swapWi);
        WorkInstruction wi = inSwapRequest.getWorkInstruction();
        boolean isSwapWiPartOfTandemSet = doBothWisBelongToSameTandemSet(wi, swapWi);
        boolean actualHoistOrientationMatchesPlanned = inSwapRequest.doesActualHoistPosMatchPlanned();

        // When the lift matches its plan and the candidate already shares a tandem set with the
        // lifted WI, no swap is made.
        if (actualHoistOrientationMatchesPlanned && isSwapWiPartOfTandemSet) {
            LOGGER.debug(String.format("Lifted orientation matches planned orientation and swap candidate %s is a part of next tandem set", ControlUtils.describeWi(swapWi)));
            return null;
        }

        // Otherwise the candidate is kept only if its own planned hoist position equals the
        // position the spreader actually lifted at.
        boolean plannedHoistPosMatchesActual = doesWiPlannedHoistPosMatchActual(swapWi, inSwapRequest.getActualSpreaderOrientation().getHoistPosition());
        if (plannedHoistPosMatchesActual) {
            LOGGER.debug(String.format("Swap candidate's planned orientation matches the lifted orientation, using the swap candidate %s", ControlUtils.describeWi(swapWi)));
            return swapWi;
        }

        LOGGER.debug(String.format("Swap candidate's planned orientation does not match the lifted orientation, using the swap candidate's tandem pair %s",
                tandemToSwapWi != null ? ControlUtils.describeWi(tandemToSwapWi) : " null"));
        // A null tandem partner also reaches the return below, so the result is null in that case
        // too.
        if (wi.equals(tandemToSwapWi)){
            // the tandem pair is the lifted work instruction itself, so there is nothing to swap with
            return null;
        }
        return tandemToSwapWi;

    }


    private static final Logger LOGGER = Logger.getLogger(TandemSwapByHoistOrientationStrategy.class);
}
