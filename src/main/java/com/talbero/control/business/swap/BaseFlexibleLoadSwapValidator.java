package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Validates the swaps based on the core and twin swapping rules
 */
public class BaseFlexibleLoadSwapValidator implements IFlexibleLoadSwapValidator {
    @Override
    public void validateSwaps(@NotNull List<FlexiblePlanSwap> inSwaps,
                              @NotNull IFlexibleLoadSwapConfiguration inSwapConfig) throws BizViolation {

        // An empty list passes validation without error; a null list is excluded by the contract.
        if (inSwaps.isEmpty()) {
            LOGGER.info("Empty swap plan: nothing to validate");
            return;
        }

        for (FlexiblePlanSwap swap : inSwaps) {
            WorkInstruction wi = swap.getPlannedMove();
            WorkInstruction swapWi = swap.getSwapCandidate();
            // Core rules run before the twin rules for each swap. This order guarantees the swap
            // candidate is non-null before validateTwinSwapRules dereferences it.
            validateCoreSwapRules(inSwapConfig, wi, swapWi);
            // Twin rules get the whole swap list because a twin's own swap must be looked up among
            // the other entries.
            validateTwinSwapRules(inSwaps, wi, swapWi);
        }
    }

    /**
     * Validates the swap using the following core rules:
     * 1. WI must be VL move kind
     * 2. WI stage must not be PUT_COMPLETE or COMPLETE
     * 3. WI is not flagged as strict load
     * 4. All parties involved in the swap are in the same WQ
     * 5. Swap candidate (and its tandem WI) must be in an allowed suspend state
     * 6. Twin flag is same for all parties involved in the swap
     * 7. Both WIs must be without or associated with tandem sets
     * 8. WIs must pass UFV swappable check for vessel load <code>WorkInstruction.validateWiUfvSwappableForVesselLoad(WorkInstruction)</code>
     */
    @Override
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public void validateCoreSwapRules(@NotNull IFlexibleLoadSwapConfiguration inConfig, WorkInstruction inWi,
                                      WorkInstruction inSwapCandidate) throws BizViolation {

        if (inWi == null || inSwapCandidate == null) {
            throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_INVALID_ARGUMENTS, null, inWi, inSwapCandidate);
        }

        // A WI cannot be swapped with itself.
        if (inWi.equals(inSwapCandidate)) {
            throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_CHOSEN_SWAP_WI_SAME, null,
                    ControlUtils.describeWi(inWi));
        }

        // no WI with incorrect move kind should be in the list
        validateMoveKind(inWi, inSwapCandidate);

        // must contain WIs that are in swappable stages only
        validateMoveStage(inWi, inSwapCandidate);

        // neither WI may be a strict load
        validateIfFlexLoadingAllowed(inWi, inSwapCandidate);

        // work instructions must be in the same WQ
        validateWq(inWi, inSwapCandidate);

        // Only the swap candidate's suspend state is checked here. The planned WI's suspend state
        // is not checked by any core rule.
        validateSuspendState(inConfig, inSwapCandidate);

        validateTwinFlag(inWi, inSwapCandidate);

        validateIfBothTandem(inWi, inSwapCandidate);

        validateUfvSwappable(inWi, inSwapCandidate);

    }

    /**
     * Performs validations of swap rules related to twins:
     * 1. The twin companion of the WI must have a swap with a candidate in the swap list
     * 2. The swap WI must have a twin companion, and it must be the candidate of the twin's swap
     */
    void validateTwinSwapRules(@NotNull List<FlexiblePlanSwap> inSwaps,
                               @NotNull WorkInstruction inWi, WorkInstruction inSwapWi) throws BizViolation {

        if (!inWi.isTwinLiftAtQCIntended()) {
            LOGGER.debug(String.format("%s is not intended for twin lift, not validating twin swapping rules",
                    ControlUtils.describeWi(inWi)));
            return;
        }

        WorkInstruction twinWi = inWi.getTwinCompanion();
        if (null == twinWi) {
            LOGGER.debug(String.format("Twin companion is null for %s, not validating twin swapping rules",
                    ControlUtils.describeWi(inWi)));
            return;
        }

        //the twin companion must have a swap candidate, and it should
        // be the twin companion of the swap candidate of inWi
        FlexiblePlanSwap twinSwap = findPlanSwapForWi(inSwaps, twinWi);
        // A twin-lift WI whose twin companion has no swap with a candidate in this list fails the
        // whole validation.
        if (twinSwap == null || twinSwap.getSwapCandidate() == null) {
            throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_TWIN_NOT_IN_LIST, null,
                    ControlUtils.describeWi(inWi), ControlUtils.describeWi(twinWi));
        } else {
            // The candidate is non-null here because the core rules already ran for this swap.
            WorkInstruction swapTwinWi = inSwapWi.getTwinCompanion();
            if (swapTwinWi == null) {
                throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_CANDIDATE_NULL_TWIN_PAIR,
                        null, inSwapWi);
            }

            WorkInstruction twinSwapCandidate = twinSwap.getSwapCandidate();
            // Twins must swap as a pair. If A and B are twins and C and D are twins, then A
            // swapping with C requires B to swap with D. B swapping with anything other than C's
            // twin is rejected.
            if (!twinSwapCandidate.equals(swapTwinWi)) {
                throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_INVALID_TWIN_SWAP_CANDIDATE,
                        (Throwable) null, null, null,
                        new Object[]{twinWi, swapTwinWi, ControlUtils.describeWi(twinSwapCandidate)});
            }
        }
    }

    /**
     * Checks if all the work instructions have vessel load move kind
     */
    void validateMoveKind(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inSwapWi) throws BizViolation {
        validateMoveKind(inWi);
        validateMoveKind(inSwapWi);
    }

    /**
     * Method that ensure the given stage of a WI is valid before processing
     * the swap request.
     */
    void validateMoveStage(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inSwapWi) throws BizViolation {
        validateMoveStage(inWi);
        validateMoveStage(inSwapWi);
    }

    /**
     * Validates if flexible loading is allowed for both work instructions
     */
    void validateIfFlexLoadingAllowed(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inSwapWi) throws BizViolation {
        validateIfFlexLoadingAllowed(inWi);
        validateIfFlexLoadingAllowed(inSwapWi);
    }

    /**
     * Validates if both work instructions belong to the same work queue.
     */
    void validateWq(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inSwapWi) throws BizViolation {
        if (!(inWi.getWiWorkQueue().equals(inSwapWi.getWiWorkQueue()))) {
            throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_WQ_MISMATCH, (Throwable) null, null, null,
                    new Object[]{inWi.getWiWorkQueue().getWqName(), ControlUtils.describeWi(inWi),
                    inSwapWi.getWiWorkQueue().getWqName(), ControlUtils.describeWi(inSwapWi)}
            );
        }
    }

    /**
     * Validates the twin flags of both work instructions
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    void validateTwinFlag(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inSwapWi) throws BizViolation {
        //noinspection ConstantConditions
        if (!inWi.getWiTwinWith().equals(inSwapWi.getWiTwinWith())) {
            // Twin flags are compared for equality. A twin WI can only swap with a WI carrying the
            // same twin flag.
            throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_TWIN_FLAG_MISMATCH, (Throwable) null, null, null,
                    new Object[]{inWi.getWiTwinWith(), ControlUtils.describeWi(inWi), inSwapWi.getWiTwinWith(),
                    ControlUtils.describeWi(inSwapWi)});
        }
    }


    /**
     * Validates if both work instructions either belong to or do not belong to a tandem set
     */
    void validateIfBothTandem(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inSwapWi) throws BizViolation {
        // Either both WIs are in a tandem set or neither is. Membership in different tandem sets
        // still passes this check.
        if (inWi.isPartOfTandemSet() != inSwapWi.isPartOfTandemSet()) {
            throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_TANDEM_FLAG_MISMATCH, (Throwable) null, null, null,
                    new Object[]{ControlUtils.describeWi(inWi), Boolean.valueOf(inWi.isPartOfTandemSet()),
                    ControlUtils.describeWi(inSwapWi), Boolean.valueOf(inSwapWi.isPartOfTandemSet())}
            );
        }
    }

    /**
     * Validates if the unit associated to the work instruction is swappable for vessel load
     */
    void validateUfvSwappable(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inSwapWi) throws BizViolation {

        inWi.validateWiUfvSwappableForVesselLoad(inSwapWi);
    }

    /**
     * Validates if the swap candidate, and its tandem WI if any, is in one of the suspend states
     * allowed by the configuration. If not, throws an exception.
     */
    void validateSuspendState(@NotNull IFlexibleLoadSwapConfiguration inSwapConfig, @NotNull WorkInstruction inSwapWi)
            throws BizViolation {

        // make sure the WI has an allowed suspend state
        Collection<WiSuspendStateEnum> suspendStatesAllowed =
            IFlexibleLoadSwapConfiguration.getSuspendStatesAllowedToSwap(inSwapConfig);
        // The allowed suspend states come from the configuration. A state missing from that
        // collection always fails.
        if (!suspendStatesAllowed.contains(inSwapWi.getWiSuspendState())) {
            throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_NOT_ALLOWED_SUSPEND_STATE, null,
                    inSwapWi.getWiSuspendState(), ControlUtils.describeWi(inSwapWi));
        }

        // The candidate's tandem WI, if there is one, must also be in an allowed state. A failure
        // there is reported under its own tandem-specific key.
        WorkInstruction tandemToSwapWi = FlexiblePlanSwapUtils.getTandemWi(inSwapWi);
        if (tandemToSwapWi != null && !suspendStatesAllowed.contains(tandemToSwapWi.getWiSuspendState())) {
            throw BizViolation.create(
                ControlPropertyKeys.LOAD_SWAP_NOT_ALLOWED_TANDEM_SUSPEND_STATE,
                null,
                tandemToSwapWi.getWiSuspendState(),
                ControlUtils.describeWi(tandemToSwapWi));
        }
    }

    /**
     * Validates if the work instruction has vessel load move kind
     */
    static void validateMoveKind(@NotNull WorkInstruction inWi) throws BizViolation {
        WiMoveKindEnum moveKind = inWi.getWiMoveKind();
        if (!WiMoveKindEnum.VeslLoad.equals(moveKind)) {
            throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_INVALID_MOVEKIND, null,
                    ControlUtils.describeWi(inWi), inWi.getWiMoveKind(), WiMoveKindEnum.VeslLoad);
        }
    }

    /**
     * Throws if the WI's move stage is beyond the swappable stages.
     */
    static void validateMoveStage(@NotNull WorkInstruction inWi) throws BizViolation {

        if (isBeyondSwappableStage(inWi)) {
            throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_INVALID_MOVE_STAGE, null, inWi.getWiMoveStage(),
                    ControlUtils.describeWi(inWi));
        }
    }

    /**
     * Validates if flexible vessel loading is allowed, i.e. the WI is not flagged as strict load
     */
    static void validateIfFlexLoadingAllowed(@NotNull WorkInstruction inWi) throws BizViolation {
        Boolean isStrictLoad = inWi.getWiIsStrictLoad();
        // A null strict-load flag counts as not strict, so only an explicit TRUE blocks the swap.
        if (Boolean.TRUE.equals(isStrictLoad)) {
            throw BizViolation.create(ControlPropertyKeys.LOAD_SWAP_WI_STRICT_LOAD, null, ControlUtils.describeWi(inWi));
        }
    }

    /**
     * Check if the move stage is one of the stages beyond swappable stage
     */
    static boolean isBeyondSwappableStage(@NotNull WorkInstruction inWi) {
        // Only PUT_COMPLETE and COMPLETE are rejected. PUT_UNDERWAY passes this check, although
        // the strategy's candidate query also excludes it.
        return LOAD_NO_SWAP_STAGES.contains(inWi.getWiMoveStage());
    }

    private static final Set<WiMoveStageEnum> LOAD_NO_SWAP_STAGES = new HashSet<WiMoveStageEnum>(
            Arrays.asList(
                    WiMoveStageEnum.PUT_COMPLETE,
                    WiMoveStageEnum.COMPLETE
            )
    );

    private static FlexiblePlanSwap findPlanSwapForWi(@NotNull List<FlexiblePlanSwap> inPlanSwaps,
                                                      @NotNull WorkInstruction inWorkInstruction) {
        // Returns the first swap whose planned move matches. Later duplicates for the same WI are
        // never consulted.
        for (FlexiblePlanSwap swap : inPlanSwaps) {
            if (swap.getPlannedMove().equals(inWorkInstruction)) {
                return swap;
            }
        }
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(BaseFlexibleLoadSwapValidator.class);
}
