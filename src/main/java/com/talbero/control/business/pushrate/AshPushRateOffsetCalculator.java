/*
 * Push-rate offset calculator for one point of work that starts from the base class's results and
 * adjusts them. The constructor reorders the POW WIs so CARRY_READY vessel-discharge WIs come
 * first. For a vessel-load WI with a valid offset, getEffectiveOffset subtracts one POW cycle time
 * for each carry-complete vessel-load move in the same work queue with a higher WI sequence, and a
 * twin pair counts once. calculateBaseOffset replaces the inherited base offset with one taken
 * from the model's equivalent AHT move count while fewer adjustments than that count have been
 * made.
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * AshPushRateOffsetCalculator calculates push rate offsets for the WIs in the POW, reducing the offset of Vesl Load WIs
 * by the carry complete moves that are out of sequence.
 */
public class AshPushRateOffsetCalculator extends PushRateOffsetCalculator {

    private static final Logger LOGGER = Logger.getLogger(AshPushRateOffsetCalculator.class);

    public AshPushRateOffsetCalculator(@NotNull PointOfWork inPow, @NotNull IPushRateTimeGeneratorModel inGeneratorModel) {
        super(inPow, inGeneratorModel);
        // Vessel-discharge WIs in CARRY_READY go ahead of all other WIs. WIs in the same group
        // compare as 0 and keep their order, because Collections.sort is stable.
        Collections.sort(getPowWis(), new DischMoveStageComparator());
    }

    static class DischMoveStageComparator implements Comparator<WorkInstruction> {
        @Override
        public int compare(WorkInstruction inWi1, WorkInstruction inWi2) {
            boolean isFirst1 = inWi1.isVesselDisch() && WiMoveStageEnum.CARRY_READY.equals(inWi1.getWiMoveStage());
            boolean isFirst2 = inWi2.isVesselDisch() && WiMoveStageEnum.CARRY_READY.equals(inWi2.getWiMoveStage());
            // The arguments are swapped so that true sorts before false. With wi1 in the first
            // group and wi2 not, Boolean.compare(false, true) is -1, so wi1 comes first.
            return Boolean.compare(isFirst2, isFirst1);
        }
    }

    @Override
    public long getEffectiveOffset(@NotNull WorkInstruction inWi, @NotNull Long inOffset) {
        // A -1 from the base class passes through unchanged, as does the offset of any WI that is
        // not a vessel load. Example: two counted moves with a cycle time of 60 turn 300 into 180.
        long effectiveOffset = super.getEffectiveOffset(inWi, inOffset);
        if (effectiveOffset != -1 && inWi.isVesselLoad()) {
            int inNumberOfOutOfSequenceMoves = getNumberOfOutOfSequenceMovesHigherInSeq(inWi);
            effectiveOffset -= inNumberOfOutOfSequenceMoves * PushrateOffsetUtils.getCycleTimeInSeconds(PushrateOffsetUtils
                    .getPowPushrate(getPow()));
            LOGGER.debug("AshPushRateOffsetCalculator : Offset for " + inWi + " = " + inOffset + ".Effective offset after "
                    + "computing " + inNumberOfOutOfSequenceMoves + " out of sequence moves = " + effectiveOffset);
        }
        return effectiveOffset;
    }

    @Override
    public Long calculateBaseOffset() {
        Long baseOffset = super.calculateBaseOffset();
        // Adjusts only when the POW has WIs and the next calculator has not stopped adjustment due
        // to Ca. Otherwise the inherited base offset is returned.
        if (!getPowWis().isEmpty() && !getNextOffsetCalculator().isAdjustmentStoppedDueToCa()){
            int maxAdjustmentCount = getModel().getEquivalentAhtMovesToAdjust(getPow());
            long cyleTime = PushrateOffsetUtils.getCycleTimeInSeconds(PushrateOffsetUtils.getPowPushrate(getPow()));
            if (getNextOffsetCalculator().getAdjustmentCount() < maxAdjustmentCount) {
                // Example: a model count of 3, a cycle time of 120 and fewer than 3 adjustments
                // made give (3 - 1) * 120 = 240. A count of 1 gives 0.
                baseOffset = (maxAdjustmentCount -1) * cyleTime;
            }
        }

        return baseOffset;
    }

    /**
     * Return the number of carry complete Vesl Load WIs of the POW in the same work queue as the given WI which have a
     * higher wi sequence. Twin pairs are counted once.
     */
    private int getNumberOfOutOfSequenceMovesHigherInSeq(WorkInstruction inWorkInstruction){
        // This reads the first WI after the constructor's sort, so counting happens only when that
        // WI is a vessel load. Any other first WI yields 0. The count scans every POW WI from the
        // provider, not only the active list.
        WiMoveKindEnum firstWiMoveKind = getPowWis().get(0).getWiMoveKind();
        if(WiMoveKindEnum.VeslLoad.equals(firstWiMoveKind)){
            List<WorkInstruction> workInstructionList = getWiProvider().getWisForPow(getPow());
            return (int)getSingleAndTwinCarryCompleteWis(workInstructionList).stream()
                            .filter(wi -> WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()) &&
                                    wi.getWiSequence() > inWorkInstruction.getWiSequence() && wi.getWiWorkQueue().equals(inWorkInstruction.getWiWorkQueue()))
                            .count();
        }
        return 0;
    }

    private List<WorkInstruction> getSingleAndTwinCarryCompleteWis(List<WorkInstruction> inWorkInstructionList) {
        List<WorkInstruction> carryCompleteWisToConsider = new ArrayList<>();
        for (WorkInstruction wi : inWorkInstructionList) {
            if (WiMoveStageEnum.CARRY_COMPLETE.equals(wi.getWiMoveStage())
                    && !carryCompleteWisToConsider.contains(wi)) {
                if (TwinWithEnum.NONE.equals(wi.getWiTwinWith())) {
                    carryCompleteWisToConsider.add(wi);
                } else {
                    // For a twinned WI, the companion returned by getTwinCompanion(true) is
                    // listed, and only if it is carry complete too. When that companion is the
                    // other twin, the twin's own later visit finds it already listed, so the pair
                    // counts once.
                    WorkInstruction twinWi = wi.getTwinCompanion(true);
                    if (twinWi != null && WiMoveStageEnum.CARRY_COMPLETE.equals(twinWi.getWiMoveStage())) {
                        carryCompleteWisToConsider.add(twinWi);
                    }
                }
            }
        }
        return carryCompleteWisToConsider;
    }

    /**
     * Source of the full POW WI list, taken from the model.
     */
    protected IPushRateOffsetWiProvider getWiProvider(){
        return getModel().getPushRateWiProvider();
    }
}
