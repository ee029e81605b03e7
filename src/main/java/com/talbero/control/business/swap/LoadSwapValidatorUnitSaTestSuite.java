/*
 * Unit tests for the load-swap validator and for the suspend-state rule of the swap configuration.
 * Each negative case builds TestWorkInstruction objects, which start as vessel loads, and changes
 * one attribute. It then passes them to assertCoreSwapRulesThrowsException or
 * assertTwinSwapRulesThrowsException, which run the validator and compare the message key of the
 * BizViolation it throws. The suspend-state tests override configuration flags in anonymous
 * BaseLoadSwapConfiguration subclasses and check the collection returned by
 * getSuspendStatesAllowedToSwap. Positive cases call the validator directly and fail only if it
 * throws.
 */
package com.talbero.control.business.swap;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Test;

public class LoadSwapValidatorUnitSaTestSuite {

    /**
     * An empty swap list with a default configuration must pass without a violation; any
     * BizViolation is turned into a test failure that carries its localized message.
     */
    @Test
    public void validateSwapEmptyList() {
        BaseFlexibleLoadSwapValidator validator = new BaseFlexibleLoadSwapValidator();
        try {
            validator.validateSwaps(Collections.emptyList(), new TestFlexibleLoadSwapConfiguration());
        } catch (BizViolation inViolation) {
            Assert.fail("Not expecting any violation, but expected " + inViolation.getLocalizedMessage());
        }
    }

    /**
     * A null WorkInstruction must be rejected with the invalid-arguments key in either argument
     * position, so each position is checked in its own call.
     */
    @Test
    public void nullWi(){
        WorkInstruction wi = new TestWorkInstruction();
        assertCoreSwapRulesThrowsException(null, wi, ControlPropertyKeys.LOAD_SWAP_INVALID_ARGUMENTS);
        assertCoreSwapRulesThrowsException(wi, null, ControlPropertyKeys.LOAD_SWAP_INVALID_ARGUMENTS);
    }

    @Test
    public void nonVesselLoad(){
        WorkInstruction wi = new TestWorkInstruction();
        WorkInstruction swapWi = new TestWorkInstruction();
        // Only vessel loads may be swapped. First the lifted WI becomes a discharge; then it is
        // restored to a load and the candidate becomes the discharge, so each side is rejected on
        // its own.
        wi.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_INVALID_MOVEKIND);
        wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
        swapWi.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_INVALID_MOVEKIND);
    }

    @Test
    public void wiSwapWiSame(){
        // The same instance is passed as both WIs, with a load move kind and a work queue set, and
        // the expected key is the same-WI one.
        WorkQueue wiWq = new WorkQueue();
        WorkInstruction wi = new TestWorkInstruction();
        wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
        wi.updateWiWorkQueue(wiWq);
        assertCoreSwapRulesThrowsException(wi, wi, ControlPropertyKeys.LOAD_SWAP_CHOSEN_SWAP_WI_SAME);
    }

    /**
     * The two WIs sit in different WorkQueue instances, and the validator must report this as a
     * work-queue mismatch.
     */
    @Test
    public void wqNotSame(){
        WorkQueue wiWq = new WorkQueue();
        WorkQueue swapWiWq = new WorkQueue();
        WorkInstruction wi = new TestWorkInstruction();
        wi.updateWiWorkQueue(wiWq);
        WorkInstruction swapWi = new TestWorkInstruction();
        swapWi.updateWiWorkQueue(swapWiWq);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_WQ_MISMATCH);
    }

    @Test
    public void wiSwapWiIsStrictLoad(){
        WorkQueue wiWq = new WorkQueue();
        WorkQueue swapWiWq = new WorkQueue();
        WorkInstruction wi = new TestWorkInstruction();
        wi.updateWiWorkQueue(wiWq);
        wi.updateWiIsStrictLoad(true);
        WorkInstruction swapWi = new TestWorkInstruction();
        // Both WIs share wiWq so their work queues agree. The strict-load flag then differs one
        // way and then the other, and both orders must be rejected.
        swapWi.updateWiWorkQueue(wiWq);
        swapWi.updateWiIsStrictLoad(false);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_WI_STRICT_LOAD);
        wi.updateWiIsStrictLoad(false);
        swapWi.updateWiIsStrictLoad(true);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_WI_STRICT_LOAD);
    }

    /**
     * Twin flags NEXT against NONE, then PREV against NEXT, must each be reported as a twin flag
     * mismatch, so differing twin positions are rejected even when both WIs are twinned.
     */
    @Test
    public void twinFlagIncompatible(){
        WorkQueue wiWq = new WorkQueue();
        WorkQueue swapWiWq = new WorkQueue();
        WorkInstruction wi = new TestWorkInstruction();
        wi.updateWiWorkQueue(wiWq);
        wi.updateWiTwinWith(TwinWithEnum.NEXT);
        WorkInstruction swapWi = new TestWorkInstruction();
        swapWi.updateWiWorkQueue(wiWq);
        swapWi.updateWiTwinWith(TwinWithEnum.NONE);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_TWIN_FLAG_MISMATCH);
        wi.updateWiTwinWith(TwinWithEnum.PREV);
        swapWi.updateWiTwinWith(TwinWithEnum.NEXT);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_TWIN_FLAG_MISMATCH);
    }

    /**
     * Tandem membership is forced through anonymous overrides of isPartOfTandemSet. The lifted WI
     * is in a tandem set and the candidate is not, with matching work queues and no twin flag on
     * the candidate.
     */
    @Test
    public void wiTandemSwapWiNonTandem() {
        WorkQueue wiWq = new WorkQueue();
        WorkQueue swapWiWq = new WorkQueue();
        WorkInstruction wi = new TestWorkInstruction() {
            @Override
            public boolean isPartOfTandemSet() {
                return true;
            }
        };
        wi.updateWiWorkQueue(wiWq);
        wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
        wi.updateWiIsStrictLoad(false);
        WorkInstruction swapWi = new TestWorkInstruction() {
            @Override
            public boolean isPartOfTandemSet() {
                return false;
            }
        };
        swapWi.updateWiWorkQueue(wiWq);
        swapWi.updateWiTwinWith(TwinWithEnum.NONE);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_TANDEM_FLAG_MISMATCH);
    }

    /**
     * The mirror of the previous case: the lifted WI is outside any tandem set and the candidate
     * is inside one, and this must give the same tandem flag mismatch key.
     */
    @Test
    public void wiNonTandemSwapWiTandem() {
        WorkQueue wiWq = new WorkQueue();
        WorkQueue swapWiWq = new WorkQueue();
        WorkInstruction wi = new TestWorkInstruction() {
            @Override
            public boolean isPartOfTandemSet() {
                return false;
            }
        };
        wi.updateWiWorkQueue(wiWq);
        wi.updateWiIsStrictLoad(false);
        WorkInstruction swapWi = new TestWorkInstruction() {
            @Override
            public boolean isPartOfTandemSet() {
                return true;
            }

            // The candidate also reports an empty set of tandem partners, so the validator gets no
            // partner suspend states from it.
            @Override
            public Set<WorkInstruction> getOtherWorkInstructionsInTandemSet() {
                return Collections.emptySet();
            }
        };
        swapWi.updateWiWorkQueue(wiWq);
        swapWi.updateWiTwinWith(TwinWithEnum.NONE);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_TANDEM_FLAG_MISMATCH);
    }

    /**
     * A candidate in BYPASS suspend state must be rejected under the default configuration, which
     * allows only NONE, as noBypassOrSystemBypassAllowed checks.
     */
    @Test
    public void swapWithByPassNotAllowed() {
        WorkQueue wiWq = new WorkQueue();
        WorkQueue swapWiWq = new WorkQueue();
        WorkInstruction wi = new TestWorkInstruction();
        wi.updateWiWorkQueue(wiWq);
        WorkInstruction swapWi = new TestWorkInstruction();
        swapWi.updateWiWorkQueue(wiWq);
        swapWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_NOT_ALLOWED_SUSPEND_STATE);
    }

    /**
     * The candidate's own suspend state is not set here, but its only tandem partner is in BYPASS.
     * The rejection must carry the tandem-specific suspend-state key rather than the plain one.
     */
    @Test
    public void swapWithTandemByPassNotAllowed() {
        WorkQueue wiWq = new WorkQueue();
        WorkQueue swapWiWq = new WorkQueue();
        WorkInstruction wi = new TestWorkInstruction();
        wi.updateWiWorkQueue(wiWq);
        WorkInstruction tandemToSwapWi = new TestWorkInstruction();
        tandemToSwapWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        WorkInstruction swapWi = new TestWorkInstruction() {
            @Override
            public Set<WorkInstruction> getOtherWorkInstructionsInTandemSet() {
                return Sets.newHashSet(tandemToSwapWi);
            }
        };
        swapWi.updateWiWorkQueue(wiWq);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_NOT_ALLOWED_TANDEM_SUSPEND_STATE);
    }

    /**
     * The move stages are PUT_COMPLETE with CARRY_UNDERWAY, then CARRY_UNDERWAY with COMPLETE, and
     * each pair must be rejected for its move stage; neither WI has a work queue set in this test.
     */
    @Test
    public void moveStageInvalid(){
        WorkQueue wiWq = new WorkQueue();
        WorkQueue swapWiWq = new WorkQueue();
        WorkInstruction wi = new TestWorkInstruction();
        wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
        wi.updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
        WorkInstruction swapWi = new TestWorkInstruction();
        swapWi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
        swapWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_INVALID_MOVE_STAGE);
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        swapWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        assertCoreSwapRulesThrowsException(wi, swapWi, ControlPropertyKeys.LOAD_SWAP_INVALID_MOVE_STAGE);
    }

    /**
     * With no bypass flag overridden, the default configuration yields exactly one allowed suspend
     * state, NONE.
     */
    @Test
    public void noBypassOrSystemBypassAllowed() {
        IFlexibleLoadSwapConfiguration config = new BaseLoadSwapConfiguration();
        Collection<WiSuspendStateEnum> allowedSuspendState = IFlexibleLoadSwapConfiguration.getSuspendStatesAllowedToSwap(config);
        Assert.assertEquals("Allowed suspend state should be only ", 1, allowedSuspendState.size());
        Assert.assertTrue("Allowed suspend state should only contain " + WiSuspendStateEnum.NONE, allowedSuspendState.contains(WiSuspendStateEnum.NONE));
    }

    /**
     * Turning on only the bypass flag adds BYPASS to NONE, which gives two states and leaves
     * SYSTEM_BYPASS out.
     */
    @Test
    public void onlyBypassAllowed() {
        IFlexibleLoadSwapConfiguration config = new BaseLoadSwapConfiguration() {
            @Override
            public boolean isSwappingAllowedWithBypassedWi() {
                return true;
            }
        };
        Collection<WiSuspendStateEnum> allowedSuspendState = IFlexibleLoadSwapConfiguration.getSuspendStatesAllowedToSwap(config);
        Assert.assertEquals("Allowed suspend state should be only ", 2, allowedSuspendState.size());
        Assert.assertTrue("Allowed suspend state should contain " + WiSuspendStateEnum.NONE, allowedSuspendState.contains(WiSuspendStateEnum.NONE));
        Assert.assertTrue("Allowed suspend state should contain " + WiSuspendStateEnum.BYPASS, allowedSuspendState.contains(WiSuspendStateEnum.BYPASS));
        Assert.assertFalse("Allowed suspend state should not contain " + WiSuspendStateEnum.SYSTEM_BYPASS, allowedSuspendState.contains(WiSuspendStateEnum.SYSTEM_BYPASS));
    }

    /**
     * Turning on only the system-bypass flag adds SYSTEM_BYPASS to NONE, which gives two states
     * and leaves BYPASS out.
     */
    @Test
    public void onlySystemBypassAllowed() {
        IFlexibleLoadSwapConfiguration config = new BaseLoadSwapConfiguration() {
            @Override
            public boolean isSwappingAllowedWithSystemBypassedWi() {
                return true;
            }
        };
        Collection<WiSuspendStateEnum> allowedSuspendState = IFlexibleLoadSwapConfiguration.getSuspendStatesAllowedToSwap(config);
        Assert.assertEquals("Allowed suspend state should be only ", 2, allowedSuspendState.size());
        Assert.assertTrue("Allowed suspend state should contain " + WiSuspendStateEnum.NONE, allowedSuspendState.contains(WiSuspendStateEnum.NONE));
        Assert.assertTrue("Allowed suspend state should contain " + WiSuspendStateEnum.SYSTEM_BYPASS, allowedSuspendState.contains(WiSuspendStateEnum.SYSTEM_BYPASS));
        Assert.assertFalse("Allowed suspend state should not contain " + WiSuspendStateEnum.BYPASS, allowedSuspendState.contains(WiSuspendStateEnum.BYPASS));
    }

    /**
     * With both flags on, the collection holds three states: NONE, BYPASS and SYSTEM_BYPASS.
     */
    @Test
    public void bothAllowed() {
        IFlexibleLoadSwapConfiguration config = new BaseLoadSwapConfiguration() {
            @Override
            public boolean isSwappingAllowedWithSystemBypassedWi() {
                return true;
            }

            @Override
            public boolean isSwappingAllowedWithBypassedWi() {
                return true;
            }
        };
        Collection<WiSuspendStateEnum> allowedSuspendState = IFlexibleLoadSwapConfiguration.getSuspendStatesAllowedToSwap(config);
        Assert.assertEquals("Allowed suspend state should be only", 3, allowedSuspendState.size());
        Assert.assertTrue("Allowed suspend state should contain " + WiSuspendStateEnum.NONE, allowedSuspendState.contains(WiSuspendStateEnum.NONE));
        Assert.assertTrue("Allowed suspend state should contain " + WiSuspendStateEnum.SYSTEM_BYPASS, allowedSuspendState.contains(WiSuspendStateEnum.SYSTEM_BYPASS));
        Assert.assertTrue("Allowed suspend state should contain " + WiSuspendStateEnum.BYPASS, allowedSuspendState.contains(WiSuspendStateEnum.BYPASS));
    }

    /**
     * Without twin-lift intent, the twin rules must accept even an empty swap list and a null
     * candidate.
     */
    @Test
    public void notTwinLiftIntended() {
        TestWorkInstruction wi = new TestWorkInstruction();
        Assert.assertFalse(wi.isTwinLiftAtQCIntended());
        try {
            new BaseFlexibleLoadSwapValidator().validateTwinSwapRules(Collections.<FlexiblePlanSwap>emptyList(), wi, null);
        } catch (BizViolation inViolation) {
            Assert.fail("Not expecting any violation, but got " + inViolation.getLocalizedMessage());
        }
    }

    /**
     * Twin-lift intent alone, with no twin companion set, must also pass with an empty list and a
     * null candidate.
     */
    @Test
    public void twinCompanionNull() {
        TestWorkInstruction wi = new TestWorkInstruction();
        wi.setTwinLiftIntended(true);
        Assert.assertTrue(wi.isTwinLiftAtQCIntended());
        try {
            new BaseFlexibleLoadSwapValidator().validateTwinSwapRules(Collections.<FlexiblePlanSwap>emptyList(), wi, null);
        } catch (BizViolation inViolation) {
            Assert.fail("Not expecting any violation, but got " + inViolation.getLocalizedMessage());
        }
    }

    /**
     * Once the WI has a twin companion, the list must contain a swap for that companion, so an
     * empty list gives the not-in-list key.
     */
    @Test
    public void noSwapForTwin() {
        TestWorkInstruction twinWi = new TestWorkInstruction();
        TestWorkInstruction wi = new TestWorkInstruction();
        wi.setTwinLiftIntended(true);
        wi.setTwinCompanion(twinWi);
        TestWorkInstruction swapWi = new TestWorkInstruction();
        assertTwinSwapRulesThrowsException(Collections.<FlexiblePlanSwap>emptyList(), wi, swapWi, ControlPropertyKeys.LOAD_SWAP_TWIN_NOT_IN_LIST);
    }

    /**
     * The companion twinWi has a swap in the list but no swap candidate on it. This is reported
     * with the same not-in-list key as a missing entry.
     */
    @Test
    public void swapCandidateForTwinWiNull() {
        TestWorkInstruction twinWi = new TestWorkInstruction();
        TestWorkInstruction wi = new TestWorkInstruction();
        wi.setTwinLiftIntended(true);
        wi.setTwinCompanion(twinWi);
        TestWorkInstruction swapWi = new TestWorkInstruction();
        FlexiblePlanSwap swap = new FlexiblePlanSwap(wi);
        swap.setSwapCandidate(swapWi);
        FlexiblePlanSwap twinSwap = new FlexiblePlanSwap(twinWi);
        assertTwinSwapRulesThrowsException(Lists.newArrayList(swap, twinSwap), wi, swapWi, ControlPropertyKeys.LOAD_SWAP_TWIN_NOT_IN_LIST);
    }

    /**
     * Both swaps have candidates, but swapWi has no twin companion of its own, so the pair cannot
     * be matched and the null-twin-pair key is expected.
     */
    @Test
    public void swapWiTwinCompanionIsNull() {
        TestWorkInstruction twinWi = new TestWorkInstruction();
        TestWorkInstruction wi = new TestWorkInstruction();
        wi.setTwinLiftIntended(true);
        wi.setTwinCompanion(twinWi);
        TestWorkInstruction swapWi = new TestWorkInstruction();
        FlexiblePlanSwap swap = new FlexiblePlanSwap(wi);
        swap.setSwapCandidate(swapWi);
        TestWorkInstruction swapForTwinWi = new TestWorkInstruction();
        FlexiblePlanSwap twinSwap = new FlexiblePlanSwap(twinWi);
        twinSwap.setSwapCandidate(swapForTwinWi);
        assertTwinSwapRulesThrowsException(Lists.newArrayList(swap, twinSwap), wi, swapWi, ControlPropertyKeys.LOAD_SWAP_CANDIDATE_NULL_TWIN_PAIR);
    }

    /**
     * The companion of swapWi is swapWiTwinCompanion, while the twin's swap goes to anotherWi;
     * because the two differ, the twin's candidate must be reported as invalid.
     */
    @Test
    public void twinWiSwapCandidateNotSwapWiTwinCompanion() {
        TestWorkInstruction twinWi = new TestWorkInstruction();
        TestWorkInstruction wi = new TestWorkInstruction();
        wi.setTwinLiftIntended(true);
        wi.setTwinCompanion(twinWi);
        TestWorkInstruction swapWiTwinCompanion = new TestWorkInstruction();
        TestWorkInstruction swapWi = new TestWorkInstruction();
        swapWi.setTwinCompanion(swapWiTwinCompanion);
        FlexiblePlanSwap swap = new FlexiblePlanSwap(wi);
        swap.setSwapCandidate(swapWi);
        TestWorkInstruction anotherWi = new TestWorkInstruction();
        FlexiblePlanSwap twinSwap = new FlexiblePlanSwap(twinWi);
        twinSwap.setSwapCandidate(anotherWi);
        assertTwinSwapRulesThrowsException(Lists.newArrayList(swap, twinSwap), wi, swapWi, ControlPropertyKeys.LOAD_SWAP_INVALID_TWIN_SWAP_CANDIDATE);
    }

    /**
     * Runs validateTwinSwapRules and passes only if it throws a BizViolation with the given
     * message key. Assert.fail throws an assertion error, not a BizViolation, so reaching it fails
     * the test instead of being caught below.
     */
    private static void assertTwinSwapRulesThrowsException(@NotNull List<FlexiblePlanSwap> inSwaps,
                                                             @NotNull WorkInstruction inWi,
                                                             @NotNull WorkInstruction inSwapWi,
                                                             @NotNull PropertyKey inExpectedPropertyKey){
        try {
            new BaseFlexibleLoadSwapValidator().validateTwinSwapRules(inSwaps, inWi, inSwapWi);
            Assert.fail("Expecting a violation with key " + inExpectedPropertyKey);
        } catch (BizViolation inBizViolation) {
            LOGGER.info(String.format("%s ---- %s", inBizViolation.getMessageKey(), inBizViolation.getLocalizedMessage()));
            Assert.assertEquals(inExpectedPropertyKey, inBizViolation.getMessageKey());
        }
    }

    /**
     * Runs validateCoreSwapRules with a fresh default BaseLoadSwapConfiguration, so suspend states
     * are judged against the default allowed set of NONE only. It works like the twin helper: no
     * violation fails the test, and a violation with another key fails the equality check.
     */
    private static void assertCoreSwapRulesThrowsException(WorkInstruction inWi, WorkInstruction inSwapWi, PropertyKey inExpectedPropertyKey) {
         try {
             new BaseFlexibleLoadSwapValidator().validateCoreSwapRules(new BaseLoadSwapConfiguration(), inWi, inSwapWi);
             Assert.fail("Expecting a violation with key " + inExpectedPropertyKey);
         } catch (BizViolation inViolation) {
             LOGGER.info(String.format("%s ---- %s", inViolation.getMessageKey(), inViolation.getLocalizedMessage()));
             Assert.assertEquals("Expecting the violation to be ", inExpectedPropertyKey, inViolation.getMessageKey());
         }
    }

    /**
     * Adds nothing to BaseLoadSwapConfiguration and serves as the configuration passed to
     * validateSwaps.
     */
    private static class TestFlexibleLoadSwapConfiguration extends BaseLoadSwapConfiguration {
    }

    /**
     * A WorkInstruction whose twin-lift intent and twin companion come from plain fields set by
     * the tests, and whose description is a fixed string.
     */
    private static class TestWorkInstruction extends WorkInstruction {

        private boolean _isTwinLiftIntended;
        private WorkInstruction _twinCompanion;

        /**
         * Every instance starts as a vessel load, so tests change the move kind only when they
         * need a non-load.
         */
        TestWorkInstruction() {
            setWiMoveKind(WiMoveKindEnum.VeslLoad);
        }

        void setTwinLiftIntended(boolean inTwinLiftIntended) {
            _isTwinLiftIntended = inTwinLiftIntended;
        }

        void setTwinCompanion(WorkInstruction inWorkInstruction) {
            _twinCompanion = inWorkInstruction;
        }

        @Override
        public boolean isTwinLiftAtQCIntended() {
            return _isTwinLiftIntended;
        }

        @Override
        @Nullable
        public WorkInstruction getTwinCompanion() {
            return _twinCompanion;
        }

        @Override
        public String describeWi() {
            return "Test Work Instruction" ;
        }
    }

    /**
     * Both assertion helpers use this logger to record the key and localized message of each
     * expected violation.
     */
    private static final Logger LOGGER = Logger.getLogger(LoadSwapValidatorUnitSaTestSuite.class);
}
