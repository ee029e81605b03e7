/*
 * Tests the basic load plan swap validator on its own and through a flexible plan swap handler
 * whose strategy stub returns a fixed swap list. Every work instruction starts as a planned,
 * unsuspended, untwinned vessel load on one shared work queue, and each test changes one property:
 * the queue, strict load or twin role. Pairs of these become swaps, with the planned move first
 * and the candidate second. The handler test checks that a rejected sequence leaves the sequence
 * numbers unchanged. The validator tests check which lists pass: empty lists and plain pairs do,
 * while unlinked, strict-load and broken-twin swaps do not.
 */
package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plan swap sequence validator as the flexible plan swap handler runs it on the strategy's swaps.
 */
public class BasicLoadPlanSwapValidatorTest {

    private final BasicLoadPlanSwapValidator _validator = new BasicLoadPlanSwapValidator();
    /**
     * Every loadWi result is put on this one queue, so by default all moves share a queue.
     */
    private final WorkQueue _wq = new WorkQueue();

    /**
     * The handler refuses a sequence its validator rejects and writes nothing.
     */
    @Test
    public void handlerRefusesInvalidSequence() {
        // Moving the candidate to a fresh work queue is the only thing that sets this pair apart
        // from the valid plain pair in the next test.
        WorkInstruction a = loadWi(1);
        WorkInstruction otherWq = loadWi(5);
        otherWq.updateWiWorkQueue(new WorkQueue());
        // Only the sequence value is enabled on the swap, so a handler that accepted it would
        // exchange the two sequence numbers; the null tandem lift status is ignored by the
        // strategy stub.
        assertFalse(handler(sequenceSwap(a, otherWq)).computeAndHandlePlanSwaps(a, null));
        // Sequences still at 1 and 5 show that nothing was written once the handler refused.
        assertEquals(Long.valueOf(1), a.getWiSequence());
        assertEquals(Long.valueOf(5), otherWq.getWiSequence());
    }

    /** A swap without a linked candidate, or one that fails the core swap check, makes the sequence invalid. */
    @Test
    public void unlinkedOrIneligibleSwapIsInvalid() {
        // A swap built from a planned move alone never gets setSwapCandidate, so it has no
        // candidate.
        List<FlexiblePlanSwap> unlinked = new ArrayList<FlexiblePlanSwap>();
        unlinked.add(new FlexiblePlanSwap(loadWi(1)));
        assertFalse(_validator.validatePlanSwapSequence(unlinked));

        // Strict load is the only difference from the valid pair checked at the end of this test.
        WorkInstruction strict = loadWi(2);
        strict.updateWiIsStrictLoad(Boolean.TRUE);
        assertFalse(_validator.validatePlanSwapSequence(swaps(loadWi(3), strict)));

        // An empty list has no swap that could fail, so it is valid.
        assertTrue(_validator.validatePlanSwapSequence(new ArrayList<FlexiblePlanSwap>()));
        assertTrue(_validator.validatePlanSwapSequence(swaps(loadWi(4), loadWi(5))));
    }

    /** A twinned planned move must be swapped as a whole twin with the candidate's twin. */
    @Test
    public void twinnedMoveSwapsAsWholeTwin() {
        // In the passing case a is swapped with c and their trailing twins b with d, pair for
        // pair. Swapping b with f instead, leaving out b's swap, or giving a candidate that has no
        // companion must all fail.
        WorkInstruction a = twinWi(1, TwinWithEnum.NEXT);
        WorkInstruction b = twinWi(2, TwinWithEnum.PREV);
        WorkInstruction c = twinWi(3, TwinWithEnum.NEXT);
        WorkInstruction d = twinWi(4, TwinWithEnum.PREV);
        WorkInstruction f = twinWi(6, TwinWithEnum.PREV);
        WorkInstruction lone = twinWi(9, TwinWithEnum.NEXT); // last in queue: no twin companion

        assertTrue(_validator.validatePlanSwapSequence(swaps(a, c, b, d)));
        assertFalse("twin swapped with another pair's twin", _validator.validatePlanSwapSequence(swaps(a, c, b, f)));
        assertFalse("twin's swap missing", _validator.validatePlanSwapSequence(swaps(a, c)));
        assertFalse("candidate without twin", _validator.validatePlanSwapSequence(swaps(a, lone)));
    }

    /**
     * The stub returns inSwaps for both plan and correction requests, so the test fixes exactly
     * which swaps the handler sees and validates.
     */
    private BasicFlexiblePlanSwapHandler handler(final List<FlexiblePlanSwap> inSwaps) {
        BasicFlexiblePlanSwapHandler handler = new BasicFlexiblePlanSwapHandler();
        handler.setValidator(_validator);
        handler.setStrategy(new IFlexiblePlanSwapStrategy() {
            @Override
            public List<FlexiblePlanSwap> calculatePlanSwapSequence(@NotNull final WorkInstruction inPlannedMove,
                                                                    @Nullable final SpreaderOrientation inTandemLiftStatus) {
                return inSwaps;
            }

            @Override
            public List<FlexiblePlanSwap> calculateCorrectionSwapSequence(@NotNull final WorkInstruction inWi) {
                return inSwaps;
            }
        });
        return handler;
    }

    /**
     * Enables only the SEQUENCE attribute on the single swap, which gives the handler one value to
     * exchange.
     */
    private static List<FlexiblePlanSwap> sequenceSwap(final WorkInstruction inWi, final WorkInstruction inSwapWi) {
        List<FlexiblePlanSwap> swaps = swaps(inWi, inSwapWi);
        swaps.get(0).enableSwapValue(FlexiblePlanSwapAttribute.SEQUENCE);
        return swaps;
    }

    /**
     * Tests that need another kind of move change one property of this default afterwards.
     */
    private WorkInstruction loadWi(final long inSequence) {
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
        wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
        wi.updateWiTwinWith(TwinWithEnum.NONE);
        wi.updateWiSequence(inSequence);
        wi.updateWiWorkQueue(_wq);
        return wi;
    }

    /**
     * Only the twin role differs from loadWi.
     */
    private WorkInstruction twinWi(final long inSequence, final TwinWithEnum inTwinWith) {
        WorkInstruction wi = loadWi(inSequence);
        wi.updateWiTwinWith(inTwinWith);
        return wi;
    }

    /** @return swaps of the planned moves (even places) with their candidates (odd places) */
    private static List<FlexiblePlanSwap> swaps(final WorkInstruction... inPairs) {
        // Pairs arguments by place, so swaps(a, c, b, d) gives two swaps: a with c, then b with d.
        // An odd argument count makes inPairs[i + 1] throw ArrayIndexOutOfBoundsException.
        List<FlexiblePlanSwap> swaps = new ArrayList<FlexiblePlanSwap>();
        for (int i = 0; i < inPairs.length; i += 2) {
            FlexiblePlanSwap swap = new FlexiblePlanSwap(inPairs[i]);
            swap.setSwapCandidate(inPairs[i + 1]);
            swaps.add(swap);
        }
        return swaps;
    }
}
