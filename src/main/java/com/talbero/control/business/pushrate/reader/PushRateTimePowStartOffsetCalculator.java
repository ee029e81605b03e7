package com.talbero.control.business.pushrate.reader;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.control.business.pushrate.PushrateOffsetUtils;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Calculates the start offset for a POW - for inter-block, it is the first plannable/dispatchable WI in the POW queue
 *
 */
public class PushRateTimePowStartOffsetCalculator extends AbstractPushRateTimeGeneratorDataProviderComponent {
    /**
     * Every POW from the model gets an entry, so later readers of POW_START_OFFSET never find a
     * POW missing.
     */
    @Override
    protected void doRun() {
        List<PointOfWork> pows = getPushRateModel().getPows();
        Map<PointOfWork, Long> powStartOffset = new HashMap<>();
        for (PointOfWork pow : pows) {
            List<WorkInstruction> wis = getPushRateModel().getWisInPowForPushRateOffsetCalculation(pow);
            Long startOffset = calculateStartOffset(pow, wis);
            powStartOffset.put(pow, startOffset);
        }

        getPushRateModel().putValue(IPushRateTimeGeneratorModel.POW_START_OFFSET, powStartOffset);
    }

    /**
     * Returns the smallest non-negative PRO among the active WIs of the POW, moved earlier by one
     * cycle time for each PRO-less WI counted before the first PRO-ed one, and never below 0. With
     * no PRO-ed WI the result is 0.
     */
    protected Long calculateStartOffset(PointOfWork inPow, List<WorkInstruction> inWis) {
        if (getPushRateModel().shouldUseInterleavingStrategy() || inPow.isIntraBlockPushRateStrategyType()) {
            // with the interleaving strategy or an intra-block POW, the start offset is always 0
            return 0l;
        }

        long powPushrate = PushrateOffsetUtils.getPowPushrate(inPow);

        // -1 means no PRO-ed WI has been seen yet; the clamp after the loop turns it into 0.
        long startOffset = -1l;
        int wiNum = 0, anchorWiNum = 0;
        WorkInstruction anchorWi = null;
        int countOfProLessWisAtTheTop = 0;
        long priorOffset = -1L;
        boolean expectingTwinCompanion = false;
        for (WorkInstruction wi : inWis) {
            // Skipped WIs do not advance wiNum, so they never count as PRO-less WIs at the top.
            if (!PushrateOffsetUtils.wiBelongsToPow(inPow, wi) || !PushrateOffsetUtils.isWiWqActive(wi)) {
                continue;
            }

            // Increment wiNum unless we are sure this is a pair of twins, which will happen as follows:
            // twin with # = NEXT means we're going to see the PREV "twinbuddy" immediately after it
            // twin with # = PREV means that we know we already saw the NEXT "twinbuddy" immediately prior to it
            if (TwinWithEnum.PREV != wi.getWiTwinWith()) {
                ++wiNum;
                if (TwinWithEnum.NEXT == wi.getWiTwinWith()) {
                    expectingTwinCompanion = true;
                }
            } else {
                // got an "orphan" twin here - we didn't see the NEXT (who'd come just prior to it) get here
                if (TwinWithEnum.PREV == wi.getWiTwinWith() && !expectingTwinCompanion) {
                    ++wiNum;
                } else {
                    // Here, we saw NEXT, twin from above has come again, we don't want to count it
                    expectingTwinCompanion = false;
                }
            }

            Long wiPro = wi.getWiPushrateTimeOffset();

            // A PRO-less WI has already been counted in wiNum, so it adds to the top count when it
            // comes before the first PRO-ed WI.
            if (wiPro < 0L) {
                // It's a PRO-less WI; keep going
                priorOffset = wiPro;
                continue;
            }

            if (TwinWithEnum.PREV == wi.getWiTwinWith() && expectingTwinCompanion) {
                // this is the twin PREV, expected as companion to a NEXT
                // we don't want to count it as start offset - it belongs to the (already pro-ed, bypassed?) NEXT peer
                continue;
            }

            if (startOffset == -1L || wiPro < startOffset) {
                // The top count is fixed by the first PRO-ed WI only. A later WI with a smaller
                // PRO moves the anchor but leaves the count unchanged. For example, WI #3 with PRO
                // 500 and then WI #5 with PRO 200 give a count of 2 and a start of 200.
                if (startOffset == -1L) {
                    countOfProLessWisAtTheTop = wiNum - 1;
                }
                startOffset = wiPro;
                anchorWi = wi;
                anchorWiNum = wiNum;
            }
            priorOffset = wiPro;

        }

        startOffset = Long.max(startOffset, 0L);
        if (anchorWi != null) {
            if (countOfProLessWisAtTheTop > 0) {
                // Example: first PRO-ed WI is #3 with PRO 300 and a cycle time of 60, so 300 - 2 *
                // 60 = 180. A twin pair counts as one WI here.
                startOffset -= countOfProLessWisAtTheTop * PushrateOffsetUtils.getCycleTimeInSeconds(powPushrate);
                // Pulling the offset earlier can go below 0, so it is floored again.
                startOffset = Long.max(startOffset, 0L);
                LOGGER.debug("Start offset = " + startOffset + " for " + inPow + ", based on that of " + anchorWi +
                        " -- incomplete WI #" + anchorWiNum + " of " + wiNum + ", accounting for " +
                        countOfProLessWisAtTheTop + " PRO-less (bypassed?) WIs at the top");
            } else {
                LOGGER.debug("Start offset = " + startOffset + " for " + inPow + ", based on that of " + anchorWi +
                        " -- incomplete WI #" + anchorWiNum + " of " + wiNum);
            }
        } else if (wiNum > 0) {
            LOGGER.debug("Start offset = " + startOffset + " for " + inPow + ", with " + wiNum + " incomplete WIs");
        } else {
            LOGGER.debug("Start offset = " + startOffset + " for " + inPow + ", no incomplete WIs");
        }
        return startOffset;
    }

    private static final Logger LOGGER = Logger.getLogger(PushRateTimePowStartOffsetCalculator.class);

}
