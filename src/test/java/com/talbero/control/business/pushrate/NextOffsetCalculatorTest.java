/*
 * The test fixes every input of NextOffsetCalculator through overrides: a cycle of 120, a start
 * offset of 40, 2 equivalent AHT moves, a pre-queue offset of 0, and the same blocked window for
 * both dispatch adjustments. It then asks one calculator for three offsets in a row. Each call
 * builds on the base left by the previous one, so the expected 40, 160 and 340 hold only in this
 * order.
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;

import org.easymock.EasyMock;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The push-rate offsets of a pow's work instructions, in dispatch order.
 */
public class NextOffsetCalculatorTest {

    /**
     * Start offset 40, cycle 120, two moves of the base (to 160); a crane activity holds dispatch from 280 to 460.
     * The third offset, 460 on the moved base, is 460 - 160 + 40 = 340 from the effective base.
     */
    @Test
    public void offsetPastMovedBaseIsTakenBackToEffectiveBase() {
        IPushRateTimeGeneratorModel model = EasyMock.createNiceMock(IPushRateTimeGeneratorModel.class);
        // Nothing is stubbed, so every model call returns a default value.
        EasyMock.replay(model);
        NextOffsetCalculator calculator = new NextOffsetCalculator(new PointOfWork(), new TwinTandemCompanionProvider(new ArrayList<>(), false), model) {
            @Override
            protected int getEquivalentAhtMovesToAdjust() {
                return 2;
            }

            @Override
            protected long calculateCycleTime() {
                return 120;
            }

            @Override
            protected long getStartOffsetForPow() {
                return 40;
            }

            @Override
            protected long getPreWqOffset(WorkQueue inWq) {
                return 0;
            }

            @Override
            protected long adjustForUnavailableTimeForDispatch(WorkInstruction inWi, long inOffset) {
                // Unavailable time and crane activity both apply the same window, so it does not
                // matter which adjustment moves the offset.
                return blocked(inOffset);
            }

            @Override
            protected long adjustForShiftCraneActivityBlockedForDispatch(WorkInstruction inWi, long inOffset) {
                return blocked(inOffset);
            }
        };

        assertEquals(40L, calculator.getNextOffset(activeWi()));
        // 40 plus one cycle of 120.
        assertEquals(160L, calculator.getNextOffset(activeWi()));
        // The next raw offset, 160 + 120 = 280, falls in the window and is pushed to 460. It is
        // reported as 340, measured from the effective base.
        assertEquals(340L, calculator.getNextOffset(activeWi()));
    }

    /**
     * The window is half-open: 280 itself is held to 460, while 460 is left as it is.
     */
    private static long blocked(long inOffset) {
        return inOffset >= 280 && inOffset < 460 ? 460 : inOffset;
    }

    private static WorkInstruction activeWi() {
        // An active queue and no suspension, so each WI counts as a dispatchable move.
        WorkQueue wq = new WorkQueue();
        wq.setActive(true);
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiWorkQueue(wq);
        wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
        return wi;
    }
}
