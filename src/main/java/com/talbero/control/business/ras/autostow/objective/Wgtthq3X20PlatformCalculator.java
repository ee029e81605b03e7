package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Weight balance check for a three-slot 20ft platform. Slots 1 and 3 must be within the threshold
 * of each other, while slot 2 is free. 0.0 allows the unit and Double.MAX_VALUE forbids it.
 */
public class Wgtthq3X20PlatformCalculator implements IWgtthqCalculator {
    private static final Logger LOGGER = Logger.getLogger(Wgtthq3X20PlatformCalculator.class);

    @Override
    public Double getPenaltyForUnit(@NotNull List<RasPosition> inSolutionPositions, @NotNull RasPosition inCurrPos,
                                    @NotNull RasUnit inCurrUnit, @NotNull Double inThreshold, int inProblemMode) throws BizViolation {
        boolean reviewMode = (inProblemMode == 2);
        //if unit is 40ft then no validation required
        if (RailAutoStowUtils.is40ftUnit(inCurrUnit.getRasUfv())) {
            LOGGER.debug("the current unit is 40ft so no validation required, returning 0.0");
            return 0.0;
        }
        //No validation required in case there is a 40ft unit on any other position of the platform
        List<RasPosition> otherPositions = RailAutoStowUtils.getOtherPosOnCurrPlatform(inSolutionPositions, inCurrPos);
        // A 40ft unit elsewhere on the platform disables the check for every unit on it.
        if (RailAutoStowUtils.anySlotOnPlatformHas40ftUnit(otherPositions)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("the current platform has a 40ft unit so no validation required for " + inCurrUnit.getRasUnitId() + " returning 0.0");
            }
            return 0.0;
        }

        // Throws when the slot sequence is outside 1..3 or the opposite end slot is not among
        // otherPositions.
        RasPosition pairForStowValidation = getPairForStowValidation(inCurrPos, otherPositions);
        //if paired position is null then the current position is the middle slot and no validation required
        if (pairForStowValidation == null) {
            LOGGER.debug("the middle slot unit can have any weight - no validation required, returning 0.0");
            return 0.0;
        }
        UnitFacilityVisit pairedSlotUfv = RailAutoStowUtils.findUfvOnSlot(pairForStowValidation);
        // Every path below overwrites this value before it is compared.
        double weightDiff = Double.MAX_VALUE;
        //the paired location does not have any ufv planned to it, outside review mode no validation required
        if (pairedSlotUfv == null) {
            // Outside review mode an empty pair is left to be checked when that slot is planned
            // itself.
            if (!reviewMode) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("the paired slot " + pairForStowValidation.getLocPosition().getPosSlot()
                            + " does not have any ufv planned to it, no validations done, returning 0.0");
                }
                return 0.0;
            } else {//review mode, then the weight diff will need to check with the current planned unit weight to determine stowablity
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(pairForStowValidation.getLocPosition().getPosSlot()
                            + " does not have any ufv planned to it, setting weight diff to unit weight(REVIEW mode)");
                }
                // In review mode an empty pair counts as zero weight, so a unit heavier than the
                // threshold is refused.
                weightDiff = inCurrUnit.getRasUnitWeightKg();
            }
        } else {//both currently planned ufv's
            weightDiff = Math.abs(inCurrUnit.getRasUnitWeightKg() - pairedSlotUfv.getUfvUnit().getUnitGoodsAndCtrWtKg());
        }
        // inThreshold is in tons, e.g. 2.5 becomes 2500 kg. A diff exactly equal to it still
        // passes.
        double threshold = (inThreshold * 1000);
        // Unlike the two-slot check, there is no allowance here for a light current unit. Any diff
        // over the threshold forbids the placement.
        if (weightDiff > threshold) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("the weight diff is " + weightDiff + " which is greater than threshold returning MAX for " + inCurrUnit.getRasUnitId() + ",returning MAX");
            }
            return Double.MAX_VALUE;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("platform is balanced by placing " + inCurrUnit.getRasUnitId() + " ,returning 0.0");
        }
        return 0.0;
    }

    /**
     * Fetch paired position for stow validation for weight diff. If the current position is on slot 1 of the platform,
     * the paired position is the one on slot 3, and the other way round. A position on slot 2 (the middle slot) has no
     * pair.
     *
     * @param inCurrPos          : current position under stow
     * @param inPlatformPos:     other positions on the platform of the current position.
     * @return : null if no validations required, else paired position
     * @throws BizViolation if the current slot is not on the platform or the paired position cannot be found
     */
    @Nullable
    private static RasPosition getPairForStowValidation(@NotNull RasPosition inCurrPos, @NotNull List<RasPosition> inPlatformPos) throws BizViolation {
        Integer currSlotPosition = RailAutoStowUtils.findSlotSeqOnPlatform(inCurrPos);
        // A slot sequence outside 1..3 means the position is not on a three-slot platform.
        if (currSlotPosition > 3 || currSlotPosition < 1) {
            throw BizViolation.create(ControlPropertyKeys.CANNOT_FIND_PLTFM_POSITION_FOR_WEIGHT_VALIDATION, null, inCurrPos.getLocPosition().getPosName());
        }
        //the middle one will not participate in the stow on 3 slot platform
        if (currSlotPosition == 2) {
            return null;
        }

        // The end slots pair with each other: 1 with 3 and 3 with 1.
        Integer pairSlotPosition = currSlotPosition == 1 ? 3 : 1;

        for (RasPosition platformPos : inPlatformPos) {
            Integer slotPos = RailAutoStowUtils.findSlotSeqOnPlatform(platformPos);
            if (pairSlotPosition.equals(slotPos)) {
                return platformPos;
            }
        }

        // Reached only when no other position sits at the opposite end slot.
        throw BizViolation.create(ControlPropertyKeys.CANNOT_FIND_PAIRED_PLTFM_POSITION_FOR_WEIGHT_VALIDATION, null, inCurrPos.getLocPosition().getPosName());
    }
}
