/*
 * Applies a finished push rate solve to the domain objects. On success it stores the completion
 * event, then writes the new offsets onto the work instructions and after that onto the points of
 * work. On failure it logs the solver messages and throws them as a business failure. A value is
 * written only where it differs from the current one, compared in a null-safe way, so unchanged
 * objects are left untouched.
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BasePushRateTimeGeneratorStatusHandler extends AbstractSolveStatusHandler implements IPushRateTimeGeneratorSolveStatusHandler {


    @Override
    public void handleStatusEvent(@NotNull ISolveStatusEvent inSolveStatusEvent) {
        if (inSolveStatusEvent.isSuccess()) {
            // The cast throws ClassCastException for any other completion event type; the event
            // must be stored before update runs, because update reads it.
            _event = (IPushRateTimeGeneratorSolveCompletionEvent) inSolveStatusEvent.getCompletionEvent();
            update();
        } else {
            LOGGER.error("Push rate time generator reports error" + inSolveStatusEvent.getMessages());
            // The throw passes the failure to the caller, so no offsets are written for a failed
            // solve.
            throw BizFailure.wrap(CarinaUtils.convertToBizViolation(inSolveStatusEvent.getMessages()));
        }
    }

    protected void update() {
        // Work instruction offsets are written before point of work base offsets.
        updateWiPushRateOffset();
        updatePowBasePushRateOffset();
    }

    protected void updateWiPushRateOffset() {
        // Counts only entries whose value changed, for the debug log; e.g. 5 entries with 2
        // differing values log 2.
        int wiUpdatedCount = 0;
        Map<WorkInstruction, Long> wiPushRateOffsetMap = _event.getWiPushRateOffset();

        for (Map.Entry<WorkInstruction, Long> entry : wiPushRateOffsetMap.entrySet()) {
            WorkInstruction wi = entry.getKey();
            Long newOffset = entry.getValue();

            Long currentOffset = wi.getWiPushrateTimeOffset();

            // If current and new value is different, update work instruction
            if (!Objects.equals(currentOffset, newOffset)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Updating push rate offset of %s; from - [%s], to - [%s]", wi, currentOffset, newOffset));
                }
                // Objects.equals treats two nulls as equal, so null to null is skipped, while null
                // to a value or a value to null is written.
                wi.updateWiPushrateTimeOffset(newOffset);
                wiUpdatedCount++;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Number of work instructions updated: " + wiUpdatedCount);
        }
    }

    protected void updatePowBasePushRateOffset() {
        Map<PointOfWork, Long> powBaseOffset = _event.getPowBasePushRateOffset();

        for (Map.Entry<PointOfWork, Long> entry : powBaseOffset.entrySet()) {
            PointOfWork pow = entry.getKey();
            Long newBaseOffset = entry.getValue();

            Long currentValue = pow.getPointofworkBasePushrateOffset();

            // If current and new value is different, update point of work
            if (!Objects.equals(currentValue, newBaseOffset)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Updating base push rate offset for %s, from - [%s], to - [%s]", pow, currentValue, newBaseOffset));
                }
                // Unlike the work instruction pass, this pass keeps no count of updates.
                pow.setPointofworkBasePushrateOffset(newBaseOffset);
            }
        }
    }

    /**
     * Set by handleStatusEvent; update and its two helpers read it and assume it is already set.
     */
    private IPushRateTimeGeneratorSolveCompletionEvent _event;

    private static final Logger LOGGER = Logger.getLogger(BasePushRateTimeGeneratorStatusHandler.class);
}
