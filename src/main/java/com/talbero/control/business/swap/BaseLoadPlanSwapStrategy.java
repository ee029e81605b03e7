package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.SpreaderOrientationResolver;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides a basic implementation to compute the swap candidate for the QC.
 * The basic determines if the swap is permitted on the WI, then either delegates
 * to a more specific strategy method based on the swap type, (e.x., load or 
 * correction). After the strategy computes a swap candidate, this candidate is 
 * validated against core requirements and assembled into an {@code FlexiblePlanSwap}.
 */
public class BaseLoadPlanSwapStrategy implements IFlexiblePlanSwapStrategy {

    /**
     * Returns an empty list when the WI fails load-swap validation. Otherwise the list holds the
     * primary swap and, for a twin lift at QC, a second swap for the twin companions. With a null
     * orientation the candidate is simply the next load WI.
     */
    @Override
    public List<FlexiblePlanSwap> calculatePlanSwapSequence(@NotNull final WorkInstruction inWorkInstruction,
                                                            @Nullable SpreaderOrientation inTandemOrientationOnQc) throws BizViolation {
        List<FlexiblePlanSwap> result = new ArrayList<>();

        boolean wiValidForSwap = validateWorkInstructionForLoadSwap(inWorkInstruction);
        if (!wiValidForSwap) {
            return result;
        }

        WorkInstruction swapWi = getLoadSwapCandidate(inWorkInstruction, inTandemOrientationOnQc);
        return createFlexiblePlanSwap(inWorkInstruction, swapWi);
    }

    /**
     * Correction swaps pair the WI with a partner from its own tandem set rather than the next WI
     * in the sequence. Only WIs in a tandem set pass validation here.
     */
    @Override
    public List<FlexiblePlanSwap> calculateCorrectionSwapSequence(@NotNull final WorkInstruction inWorkInstruction) throws BizViolation {
        List<FlexiblePlanSwap> result = new ArrayList<>();

        boolean wiValidForSwap = validateWorkInstructionForCorrectionSwap(inWorkInstruction);
        if (!wiValidForSwap) {
            return result;
        }

        WorkInstruction swapWi = getTandemContainer(inWorkInstruction);
        return createFlexiblePlanSwap(inWorkInstruction, swapWi);
    }

    /**
     * Returns an empty list when the candidate is null or fails the core check. Otherwise it holds
     * at most two swaps, with the primary first.
     */
    private List<FlexiblePlanSwap> createFlexiblePlanSwap(WorkInstruction inWorkInstruction, WorkInstruction inSwapWi) {
        List<FlexiblePlanSwap> result = new ArrayList<>();

        // Determine if we however got the twin instead of the primary
        WorkInstruction swapWi = inSwapWi;
        // When the twin-with values differ, the candidate is replaced by its twin companion so
        // that like is paired with like. That companion may be null, which yields an empty list.
        if (inSwapWi != null && !inSwapWi.getWiTwinWith().equals(inWorkInstruction.getWiTwinWith())) {
            swapWi = inSwapWi.getTwinCompanion();
        }
        if (swapWi != null && FlexiblePlanSwapUtils.coreSwapCheck(inWorkInstruction, swapWi)) {
            result.add(createSwapCandidate(inWorkInstruction, swapWi));
            // The twin swap is appended after the primary, so the handler persists the primary
            // pair first.
            FlexiblePlanSwap twinSwapCandidate = getTwinSwapCandidate(inWorkInstruction, swapWi);
            if (twinSwapCandidate != null) {
                result.add(twinSwapCandidate);
            }
            return result;
        }
        return result;
    }

    /**
     * Gets twin swap candidate for the give WI. It is assumable that the {@code inWorkInstruction} and the {@code inSwapWi}
     * are core warrants
     *
     * @param inWorkInstruction : the {@code WorkInstruction} to swap
     * @param inSwapWi          : the {@code WorkInstruction}'s swap candidate
     * @return {@code FlexiblePlanSwap} if possible if the incoming {@code WorkInstruction} is supposed to be handled as a twin for qc lift
     * or {@code null} for any error or the WI is not supposed to be handled with twin on QC
     */
    @Nullable
    protected FlexiblePlanSwap getTwinSwapCandidate(WorkInstruction inWorkInstruction, WorkInstruction inSwapWi) {

        // Both sides need a twin companion. A twin WI paired with a single WI gets only the
        // primary swap.
        WorkInstruction twinWi = inWorkInstruction.getTwinCompanion();
        WorkInstruction swapTwinWi = inSwapWi.getTwinCompanion();
        if (twinWi == null || swapTwinWi == null) {
            return null;
        }
        // Swap twin WIs only if the incoming 'inWorkinstruction' is intended to be a twin lift at QC.
        if (!inWorkInstruction.isTwinLiftAtQCIntended()) {
            return null;
        }
        return createSwapCandidate(twinWi, swapTwinWi);
    }

    /**
     * Check if the WI passes all basic requirements to be swapped.
     * <ul>
     *     <li>a strict load is represented by isStrictLoad field being set to true</li>
     *     <li>the move kind must be {@code WiMoveKindEnum.VeslLoad}</li>
     *     <li>the WI must be handled by a QC</li>
     * </ul>
     *
     * @param inWorkInstruction WorkInstruction to validate
     * @return true if the WI is suitable for swapping
     */
    protected boolean validateWorkInstruction(WorkInstruction inWorkInstruction) {
        // Checks run in this order and stop at the first failure, so only that reason is traced.
        if (!WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind())) {
            LOGGER.trace(String.format("Not swapping (%s), move kind (%s) is not (%s)",
                    ControlUtils.describeWi(inWorkInstruction), inWorkInstruction.getWiMoveKind(), WiMoveKindEnum.VeslLoad));
            return false;
        }
        if (Boolean.TRUE.equals(inWorkInstruction.getWiIsStrictLoad())) {
            LOGGER.trace(String.format("Not swapping (%s), isStrictLoad is set to true", ControlUtils.describeWi(inWorkInstruction)));
            return false;
        }
        if (!FlexiblePlanSwapUtils.isHandledByQc(inWorkInstruction)) {
            LOGGER.trace(String.format("Not swapping (%s), it is not handled by QC", ControlUtils.describeWi(inWorkInstruction)));
            return false;
        }
        return true;
    }

    /**
     * Only load swaps apply the move-stage limit. Correction swaps skip it.
     */
    protected boolean validateWorkInstructionForLoadSwap(WorkInstruction inWorkInstruction) {
        if (!validateWorkInstruction(inWorkInstruction)) {
            return false;
        }
        if (FlexiblePlanSwapUtils.isBeyondSwappableStage(inWorkInstruction)) {
            LOGGER.trace(String.format("Not swapping (%s), move stage (%s) is not allowed for swapping",
                    ControlUtils.describeWi(inWorkInstruction), inWorkInstruction.getWiMoveStage()));
            return false;
        }
        return true;
    }

    /**
     * The candidate for a correction swap comes from the tandem set, so WIs outside a tandem set
     * are rejected.
     */
    protected boolean validateWorkInstructionForCorrectionSwap(WorkInstruction inWorkInstruction) {
        if (!validateWorkInstruction(inWorkInstruction)) {
            return false;
        }
        if(!inWorkInstruction.isPartOfTandemSet()) {
            LOGGER.trace(String.format("Correction swap not supported for (%s), non tandem/quad work instruction",
                    ControlUtils.describeWi(inWorkInstruction)));
            return false;
        }
        return true;
    }

    /**
     * @param inWi WorkInstruction to swap
     * @param inSwapWi WorkInstruction to swap with
     */
    protected FlexiblePlanSwap createSwapCandidate(WorkInstruction inWi, WorkInstruction inSwapWi) {
        // Position and sequence are always exchanged. The tandem next/prev flags are exchanged too
        // whenever either WI is in a tandem set, even if the other is not.
        FlexiblePlanSwap swap = new FlexiblePlanSwap(inWi);
        swap.setSwapCandidate(inSwapWi);
        swap.enableSwapValue(FlexiblePlanSwapAttribute.POSITION);
        swap.enableSwapValue(FlexiblePlanSwapAttribute.SEQUENCE);

        LOGGER.info(String.format("Created a POS-SEQ swap candidate between %s, seq (%s), and %s, seq (%s)",
                ControlUtils.describeWi(inWi), inWi.getWiSequence(), ControlUtils.describeWi(inSwapWi),
                inSwapWi.getWiSequence()));

        if (inWi.isPartOfTandemSet() || inSwapWi.isPartOfTandemSet())
        {
            swap.enableSwapValue(FlexiblePlanSwapAttribute.TANDEM_NEXT);
            swap.enableSwapValue(FlexiblePlanSwapAttribute.TANDEM_PREV);
            LOGGER.info(String.format("Adding flags tandemWithNext: (%s), tandemWithPrev: (%s) of (%s) with " +
                            "tandemWithNext: (%s), tandemWithPrev: (%s) of (%s) to swap",
                    inWi.getWiIsTandemWithNext(), inWi.getWiIsTandemWithPrevious(), inWi,
                    inSwapWi.getWiIsTandemWithNext(), inSwapWi.getWiIsTandemWithPrevious(), inSwapWi));
        }
        return swap;
    }


    /**
     * Computes the load swap candidate for the given WI. The candidate is the next load WI in the work queue
     * sequence; for tandem WIs with a known spreader orientation on the QC it is refined as follows.
     * <p>
     * <code>
     * if (no next WI || inWi not tandem || no orientation) [next WI]<br>
     * if (Center)<br>
     *  if (next WI is in same tandem set) [no candidate]<br>
     *  else if (core swap check passes) [next WI]<br>
     *  else [tandem pair of next WI]<br>
     * else (lifted)<br>
     *  if (inWi matches orientation and next WI is in same tandem set) [no candidate]<br>
     *  else if (next WI matches orientation) [next WI]<br>
     *  else [tandem pair of next WI]
     * </code>
     *
     * @param inWorkInstruction       WorkInstruction to swap
     * @param inSpreaderOrientation QC location being lifted
     * @return the swap candidate, or {@code null} if there is none
     */
    @Nullable
    protected WorkInstruction getLoadSwapCandidate(WorkInstruction inWorkInstruction, SpreaderOrientation inSpreaderOrientation) {

        // The next load WI is looked up in this WI's work queue by its carrier location ID. The
        // work queue is dereferenced without a null check.
        WorkQueue wq = inWorkInstruction.getWiWorkQueue();
        WorkInstruction swapWi = wq.getNextLoadWiInSequence(inWorkInstruction.getWiCarrierLocId());

        // Orientation-based selection only applies to tandem WIs with a known spreader orientation
        if (swapWi != null && inWorkInstruction.isPartOfTandemSet() && inSpreaderOrientation != null) {
            // The tandem partner of the next WI is computed up front because both orientation
            // branches can fall back to it. It may be null, and then the fallback gives no
            // candidate.
            WorkInstruction tandemToSwapWi = getTandemContainer(swapWi);
            boolean isSwapWiPartOfTandemSet = isSwapCandidatePartOfTandemSet(inWorkInstruction, swapWi);

            if (SpreaderOrientation.HoistPositionEnum.CENTER.equals(inSpreaderOrientation.getHoistPosition())) {
                // TODO: proximity swap
                if (isSwapWiPartOfTandemSet) {
                    swapWi = null;
                } else if (FlexiblePlanSwapUtils.coreSwapCheck(inWorkInstruction, swapWi)) {
                    swapWi = swapWi;
                } else {
                    LOGGER.trace(String.format("Core swap check failed for (%s) with swap candiate (%s)", ControlUtils.describeWi(inWorkInstruction),
                            ControlUtils.describeWi(swapWi)));
                    LOGGER.trace(String.format("The Tandem pair (%s) to swap with (%s)",
                            (tandemToSwapWi != null) ? ControlUtils.describeWi(tandemToSwapWi) : "null", ControlUtils.describeWi(inWorkInstruction)));
                    // Returns the tandem pair directly without a core check at this point. The
                    // caller runs the core check before building the swap.
                    return  tandemToSwapWi;
                }
            } else {
                swapWi = getSwapCandidateMatchingLiftedOrientation(inWorkInstruction, swapWi, tandemToSwapWi, inSpreaderOrientation, isSwapWiPartOfTandemSet);
            }
        }
        return swapWi;
    }

    /**
     * @return returns true when the provided WI and it's provided {@code inSwapWi} candidate WI are in the same Tandem set
     */
    private static boolean isSwapCandidatePartOfTandemSet(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstruction inSwapWi) {
        // The guard means two WIs that are not in any tandem set are never reported as sharing
        // one.
        return(inWorkInstruction.isPartOfTandemSet() || inSwapWi.isPartOfTandemSet()) &&
                      inWorkInstruction.getAllWorkInstructionsInTandemSet().contains(inSwapWi);
    }

    /**
     * @param inSwapWi the WI to be evaluated to see if we can swap with this work instruction
     * @param inTandemToSwapWi the tandem WI to the given swap candidate
     * @param inSpreaderOrientation the spreader oreientation
     * @param inIsSwapWiPartOfTandemSet a flag indicating the provided {@code inWi} and {@code inSwapWi} are from the same tandem set
     * @return swap candidate eligible based on lifted orientation and the QC intended position
     */
    @Nullable
    private WorkInstruction getSwapCandidateMatchingLiftedOrientation(@NotNull WorkInstruction inWi,
                                                                      @NotNull WorkInstruction inSwapWi,
                                                                      @Nullable WorkInstruction inTandemToSwapWi,
                                                                      @NotNull SpreaderOrientation inSpreaderOrientation,
                                                                      boolean inIsSwapWiPartOfTandemSet) {
        // There is no candidate only when both conditions hold: this WI already matches the lifted
        // orientation and the next WI is in its tandem set. Otherwise the choice depends only on
        // the next WI's orientation.
        if (doesWiOrientationMatchLiftedOrientation(inWi, inSpreaderOrientation) && inIsSwapWiPartOfTandemSet) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Swap candidate (%s) is in the same tandem set as (%s)",
                        ControlUtils.describeWi(inSwapWi), ControlUtils.describeWi(inWi)));
            }
            return null;
        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s orientation on qc (%s), does not match expected orientation ",
                        ControlUtils.describeWi(inWi), inSpreaderOrientation.getHoistPosition()));
            }
            if (doesWiOrientationMatchLiftedOrientation(inSwapWi, inSpreaderOrientation)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Swap candidate's orientation matches the lifted orientation, using the swap candidate (%s)",
                            ControlUtils.describeWi(inSwapWi)));
                }
                return inSwapWi;
            } else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Swap candidate's orientation does not match the lifted orientation, using the swap candidate's tandem pair (%s)",
                            inTandemToSwapWi != null? ControlUtils.describeWi(inTandemToSwapWi): " null"));
                }
                return inTandemToSwapWi;
            }
        }
    }

    /**
     *
     * @param inWi the given Work Instruction
     * @param inLiftedOrientation the spreader orientation on the given QC
     * @return {@code true} if the given Work instruction matches with the lifted orientation, {@code false} otherwise
     */
    private static boolean doesWiOrientationMatchLiftedOrientation(@NotNull WorkInstruction inWi, @NotNull SpreaderOrientation inLiftedOrientation) {
        // Only the hoist position is compared. The resolver's result is dereferenced without a
        // null check.
        SpreaderOrientation wiOrientation = SpreaderOrientationResolver.getSpreaderOrientation(inWi);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Calculated orientation for (%s) is (%s)",
                    ControlUtils.describeWi(inWi), wiOrientation));
        }
        return inLiftedOrientation.getHoistPosition().equals(wiOrientation.getHoistPosition());
    }

    /**
     * Find the WorkInstruction in tandem set based on dual trigger intention.If there is only one WI in the Tandem set aside from
     * the given instruction, we return appropriately. If there are multiple WIs, then we compare against the given Instruction's dual trigger
     * intention.
     *
     * @param inWorkInstruction WorkInstruction, part of a tandem tidal pair
     * @return other Work Instruction on the tandem partner
     */
    protected WorkInstruction getTandemContainer(WorkInstruction inWorkInstruction) {
        // With exactly one other WI, it is returned without a twin-with check. With more, the
        // first one whose twin-with value matches wins, in set iteration order. Returns null when
        // none matches or the set is empty.
        Set<WorkInstruction> otherWis = inWorkInstruction.getOtherWorkInstructionsInTandemSet();
        if (otherWis.size() == 1) {
            return otherWis.iterator().next();
        }

        for (WorkInstruction wi : otherWis) {
            if (inWorkInstruction.getWiTwinWith().equals(wi.getWiTwinWith())) {
                return wi;
            }
        }
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(BaseLoadPlanSwapStrategy.class);

}
