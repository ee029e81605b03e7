/*
 * The tests build vessel-load WIs in the test's shared queue, pair them into FlexiblePlanSwaps
 * with swaps(), and pass them to validateSwaps with a base configuration. Each rejection is
 * checked by the message key of the BizViolation thrown. Every case starts from a plain planned,
 * unsuspended, untwinned load and changes one field, so the rule that fires is the one being
 * tested. Valid edges are run directly, so any rejection there fails the test through its declared
 * BizViolation.
 */
package com.talbero.control.business.swap;

import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The flexible load swap validator as the swap handler runs it: {@link BaseFlexibleLoadSwapValidator#validateSwaps}
 * checks each swap against the core rules, then the twin rules.
 */
public class BaseFlexibleLoadSwapValidatorTest {

    private final BaseFlexibleLoadSwapValidator _validator = new BaseFlexibleLoadSwapValidator();
    /**
     * A fresh queue per test; every loadWi joins it, so the queue rule holds unless a test
     * replaces a WI's queue.
     */
    private final WorkQueue _wq = new WorkQueue();

    /** A plain load pair in one queue passes; an empty plan passes too. */
    @Test
    public void validPairPasses() throws BizViolation {
        _validator.validateSwaps(swaps(loadWi(1), loadWi(2)), new BaseLoadSwapConfiguration());
        // An empty list has no swaps to check and passes.
        _validator.validateSwaps(Collections.<FlexiblePlanSwap>emptyList(), new BaseLoadSwapConfiguration());
    }

    /** Each core rule, broken on its own, rejects the swap under its own key; its allowed edge passes. */
    @Test
    public void coreRulesRejectEachBreach() throws BizViolation {
        WorkInstruction wi = loadWi(1);
        // The same WI on both sides of the swap.
        assertRejected(ControlPropertyKeys.LOAD_SWAP_CHOSEN_SWAP_WI_SAME, wi, wi);

        WorkInstruction disch = loadWi(2);
        disch.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
        // A fresh plain load as partner, so only the other side's move kind is wrong.
        assertRejected(ControlPropertyKeys.LOAD_SWAP_INVALID_MOVEKIND, loadWi(3), disch);

        for (WiMoveStageEnum stage : new WiMoveStageEnum[]{WiMoveStageEnum.PUT_COMPLETE, WiMoveStageEnum.COMPLETE}) {
            WorkInstruction done = loadWi(4);
            done.updateWiMoveStage(stage);
            assertRejected(ControlPropertyKeys.LOAD_SWAP_INVALID_MOVE_STAGE, loadWi(5), done);
        }
        WorkInstruction putUnderway = loadWi(6);
        putUnderway.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _validator.validateSwaps(swaps(loadWi(7), putUnderway), new BaseLoadSwapConfiguration());

        WorkInstruction strict = loadWi(8);
        strict.updateWiIsStrictLoad(Boolean.TRUE);
        // Here the strict flag sits on the planned side, the first of the pair.
        assertRejected(ControlPropertyKeys.LOAD_SWAP_WI_STRICT_LOAD, strict, loadWi(9));

        WorkInstruction otherWq = loadWi(10);
        // A separate WorkQueue object, so the two WIs of the pair are in different queues.
        otherWq.updateWiWorkQueue(new WorkQueue());
        assertRejected(ControlPropertyKeys.LOAD_SWAP_WQ_MISMATCH, loadWi(11), otherWq);

        WorkInstruction bypassed = loadWi(12);
        bypassed.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        assertRejected(ControlPropertyKeys.LOAD_SWAP_NOT_ALLOWED_SUSPEND_STATE, loadWi(13), bypassed);
        // The same bypassed WI passes once the configuration allows swapping with bypassed WIs.
        _validator.validateSwaps(swaps(loadWi(14), bypassed), new BaseLoadSwapConfiguration() {
            @Override
            public boolean isSwappingAllowedWithBypassedWi() {
                return true;
            }
        });

        WorkInstruction twin = loadWi(15);
        twin.updateWiTwinWith(TwinWithEnum.NEXT);
        // NEXT against the partner's NONE.
        assertRejected(ControlPropertyKeys.LOAD_SWAP_TWIN_FLAG_MISMATCH, loadWi(16), twin);

        WorkInstruction tandem = loadWi(17);
        tandem.updateWiIsTandemWithNext(Boolean.TRUE);
        WorkInstruction tandemPartner = loadWi(18);
        // The partner is still unsuspended here, so the tandem flag mismatch is what rejects the
        // swap.
        assertRejected(ControlPropertyKeys.LOAD_SWAP_TANDEM_FLAG_MISMATCH, loadWi(19), tandem);

        // the candidate's tandem partner must be in an allowed suspend state as well
        tandemPartner.updateWiSuspendState(WiSuspendStateEnum.SUSPEND);
        assertRejected(ControlPropertyKeys.LOAD_SWAP_NOT_ALLOWED_TANDEM_SUSPEND_STATE, loadWi(20), tandem);
    }

    /** Twins swap as a pair: twin(A) must swap with twin(candidate of A). */
    @Test
    public void twinsMustSwapAsPair() throws BizViolation {
        // Sequences 1 and 2 form one twin pair, and 3 and 4 another. f, at sequence 6, is a PREV
        // twin outside both pairs.
        WorkInstruction a = twinWi(1, TwinWithEnum.NEXT);
        WorkInstruction b = twinWi(2, TwinWithEnum.PREV);
        WorkInstruction c = twinWi(3, TwinWithEnum.NEXT);
        WorkInstruction d = twinWi(4, TwinWithEnum.PREV);
        WorkInstruction f = twinWi(6, TwinWithEnum.PREV);
        WorkInstruction lone = twinWi(9, TwinWithEnum.NEXT); // last in queue: no twin companion

        // A swaps with C, so A's twin B must swap with C's twin D, and it does.
        _validator.validateSwaps(swaps(a, c, b, d), new BaseLoadSwapConfiguration());

        // A's twin B has no swap of its own in the list.
        assertRejected(ControlPropertyKeys.LOAD_SWAP_TWIN_NOT_IN_LIST, swaps(a, c));
        // B is paired with f, not with D, the twin of A's candidate.
        assertRejected(ControlPropertyKeys.LOAD_SWAP_INVALID_TWIN_SWAP_CANDIDATE, swaps(a, c, b, f));
        // The candidate lone has no companion to pair with B.
        assertRejected(ControlPropertyKeys.LOAD_SWAP_CANDIDATE_NULL_TWIN_PAIR, swaps(a, lone, b, d));
    }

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

    private WorkInstruction twinWi(final long inSequence, final TwinWithEnum inTwinWith) {
        WorkInstruction wi = loadWi(inSequence);
        wi.updateWiTwinWith(inTwinWith);
        return wi;
    }

    /** @return swaps of the planned moves (even places) with their candidates (odd places) */
    private static List<FlexiblePlanSwap> swaps(final WorkInstruction... inPairs) {
        List<FlexiblePlanSwap> swaps = new ArrayList<FlexiblePlanSwap>();
        for (int i = 0; i < inPairs.length; i += 2) {
            FlexiblePlanSwap swap = new FlexiblePlanSwap(inPairs[i]);
            swap.setSwapCandidate(inPairs[i + 1]);
            swaps.add(swap);
        }
        return swaps;
    }

    private void assertRejected(final PropertyKey inKey, final WorkInstruction inWi, final WorkInstruction inSwapWi) {
        assertRejected(inKey, swaps(inWi, inSwapWi));
    }

    /**
     * A normal return fails the test; any BizViolation must carry exactly the expected key.
     */
    private void assertRejected(final PropertyKey inKey, final List<FlexiblePlanSwap> inSwaps) {
        try {
            _validator.validateSwaps(inSwaps, new BaseLoadSwapConfiguration());
            fail("expected " + inKey);
        } catch (BizViolation e) {
            assertEquals(inKey, e.getMessageKey());
        }
    }
}
