package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Decides whether a unit may go on a platform by comparing the weights of the platform's two
 * parts, which are split by slot sequence.
 */
public class Wgtthq4X20PlatformCalculator implements IWgtthqCalculator {

    /**
     * Returns 0.0 to allow the unit or Double.MAX_VALUE to reject it. inThreshold is unboxed in
     * every balance check, so a null threshold throws NullPointerException there. The not-full
     * branch never reads it.
     */
    @Override
    public Double getPenaltyForUnit(List<RasPosition> inSolutionPositions, RasPosition inCurrPos, RasUnit inCurrUnit, Double inThreshold, int inProblemMode) throws BizViolation {

        // Mode 2 runs the review rules. Every other mode value takes the planning rules below.
        boolean reviewMode = inProblemMode == 2;

        // Only positions on the current platform are compared. The current position is added, so
        // the current part always holds at least that position, while the paired part may be
        // empty.
        List<RasPosition> allPositionsOnPlatform = getAllRasPositionsOnPltf(inSolutionPositions, inCurrPos);

        PlatformPart currentPlatformPart = getCurrentPlatformPartFor80ft(inCurrPos, allPositionsOnPlatform);
        PlatformPart pairedPlatformPart = getPairedPlatformPartFor80ft(currentPlatformPart, allPositionsOnPlatform);

        // The threshold is multiplied by 1000 and compared with kilogram totals. For example, a
        // threshold of 2.0 allows a 2000 kg gap between the parts.
        if (reviewMode) {

            //If current plf is already balanced then there is no penalty for the unit.
            if (Math.abs(currentPlatformPart.getTotalWeightKg() - pairedPlatformPart.getTotalWeightKg()) <= (inThreshold * 1000.0)) {
                LOGGER.debug("platform is perfectly balanced returning 0.0(REVIEW mode)");
                return 0.0;
            }

            //If paired plf part weight is greater than current plf part weight then check whether it is possible to
            //balance current plf by removing a unit from paired plf

            if (currentPlatformPart.getTotalWeightKg() < pairedPlatformPart.getTotalWeightKg()) {
                boolean isPossibleToBalance = isPossibleToBalancePltfByRemovingLoadListUnit(pairedPlatformPart, currentPlatformPart, inThreshold);
                if (isPossibleToBalance) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(inCurrUnit.getRasUnitId() + " can be planned because it is possible to balance the plf by un-planning unit from " +
                                "paired plf part, returning 0.0(REVIEW mode)");
                    }
                    return 0.0;
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(inCurrUnit.getRasUnitId() + " cannot be planned because it is not possible to balance the plf by un-planning unit from" +
                            " paired plf part, returning MAX(REVIEW mode)");
                }
                return Double.MAX_VALUE;

            } else {

                // From here on, the current part weighs at least as much as the paired part.
                double updatedCurrPlatformPartWeight = currentPlatformPart.getTotalWeightKg() - inCurrUnit.getRasUnitWeightKg();

                //If new weight after un-planning the curr unit makes the plf balanced then return MAX to avoid planning the unit
                if (Math.abs(updatedCurrPlatformPartWeight - pairedPlatformPart.getTotalWeightKg()) <= (inThreshold * 1000.0)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(inCurrUnit.getRasUnitId() + " cannot be planned because un-planning this makes the plf balanced, returning MAX (REVIEW mode)");
                    }
                    return Double.MAX_VALUE;
                }

                //If weight of current platform part is already greater than the paired platform part then check whether if any unit is un-planned from currentPlatformPart
                //does it makes the plf balanced. If possible to balance then return 0.0 or else MAX
                boolean isPossibleToBalance = isPossibleToBalancePltfByRemovingLoadListUnit(currentPlatformPart, pairedPlatformPart, inThreshold);

                if (isPossibleToBalance) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(inCurrUnit.getRasUnitId() + " can be planned because un-planning another unit from same plf part this makes the plf balanced, returning 0.0 (REVIEW mode)");
                    }
                    return 0.0;
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(inCurrUnit.getRasUnitId() + " cannot be planned because un-planning another unit from same plf part does not make the plf balanced," +
                            " returning MAX (REVIEW mode)");
                }
                return Double.MAX_VALUE;
            }
        } else if (pairedPlatformPart.isPlatformPartFull() && currentPlatformPart.areAllPosOccupiedApartFromCurrPos(inCurrPos, RailAutoStowUtils.is40ftUnit(inCurrUnit.getRasUfv()))) {

            // Example: with the paired part at 30000 kg and the current part at 20000 kg, a 12000
            // kg unit gives 32000 kg. With a threshold of 3.0, the 2000 kg gap is allowed and 0.0
            // is returned.
            double updatedTotalWeight = currentPlatformPart.getTotalWeightKg() + inCurrUnit.getRasUnitWeightKg();

            //If the difference between current plf part weight and paired plf part weight exceeds the threshold then return MAX else return 0.0
            if (Math.abs(pairedPlatformPart.getTotalWeightKg() - updatedTotalWeight) > (inThreshold * 1000.0)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(inCurrUnit.getRasUnitId() + " cannot be planned since the weight of curr platform part is " + updatedTotalWeight +
                            " and paired platform part weight is " + pairedPlatformPart.getTotalWeightKg() + ", returning MAX");
                }
                return Double.MAX_VALUE;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("on placing " + inCurrUnit.getRasUnitId() + " platform is balanced, returning 0.0");
                }
                return 0.0;
            }
        } else {
            //Platform is not yet full. Return 0.0 without validating the balance.

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("platform is not yet full, placing " + inCurrUnit.getRasUnitId() + " without any validations, returning 0.0");
            }
            return 0.0;
        }
    }

    @NotNull
    private static List<RasPosition> getAllRasPositionsOnPltf(List<RasPosition> inSolutionPositions, RasPosition inCurrPos) {
        List<RasPosition> otherPositions = RailAutoStowUtils.getOtherPosOnCurrPlatform(inSolutionPositions, inCurrPos);
        List<RasPosition> allPositionsOnPlatform = new ArrayList<>(otherPositions);
        allPositionsOnPlatform.add(inCurrPos);
        return allPositionsOnPlatform;
    }

    /*
     * This method retrieves the current platform part for the given 80 or 20 unit position and all the planned RAS positions.
     */
    @NotNull
    private static PlatformPart getCurrentPlatformPartFor80ft(@NotNull RasPosition inCurrPosition, @NotNull List<RasPosition> inCurrPlatformPositions) throws BizViolation {
        RailAutoStowUtils.PlatformPartSeq currSlotPart = getPartForRasPositionFor80ft(inCurrPosition);
        List<RasPosition> rasPositions = getAllRasPositionsForPlatformPart(currSlotPart, inCurrPlatformPositions);
        return new PlatformPart(currSlotPart, rasPositions);
    }

    /*
     * This method retrieves the paired side platform part for the given 80 or 20 unit position and all the planned RAS positions.
     */
    @NotNull
    private static PlatformPart getPairedPlatformPartFor80ft(PlatformPart inPlatformPart, List<RasPosition> inCurrPlatformPositions) throws BizViolation {
        RailAutoStowUtils.PlatformPartSeq pairedPart = getOtherPartFor80ft(inPlatformPart.getPartSeq());
        List<RasPosition> rasPositions = getAllRasPositionsForPlatformPart(pairedPart, inCurrPlatformPositions);
        return new PlatformPart(pairedPart, rasPositions);
    }

    /*
     * This method retrieves a list of RAS unit positions for the platform part. e.g first half (part 1) or second half (part 2)
     */
    @NotNull
    private static List<RasPosition> getAllRasPositionsForPlatformPart(RailAutoStowUtils.PlatformPartSeq inPlatformPartSeq, List<RasPosition> inRasPositions) throws BizViolation {
        List<RasPosition> rasPositions = new ArrayList<>();
        for (RasPosition position : inRasPositions) {
            RailAutoStowUtils.PlatformPartSeq tempPart = getPartForRasPositionFor80ft(position);
            if (inPlatformPartSeq.equals(tempPart)) {
                rasPositions.add(position);
            }
        }
        return rasPositions;
    }

    @NotNull
    private static RailAutoStowUtils.PlatformPartSeq getPartForRasPositionFor80ft(RasPosition inRasPosition) throws BizViolation {
        // The slot sequence is unboxed to int, so a null sequence throws NullPointerException.
        Integer currSeqOnPltf = RailAutoStowUtils.findSlotSeqOnPlatform(inRasPosition);
        return getPartBasedOnSeqNumberFor80ft(currSeqOnPltf);
    }

    @NotNull
    private static RailAutoStowUtils.PlatformPartSeq getPartBasedOnSeqNumberFor80ft(int inSlotSeqNumber) {
        // Slots 1 and 2 form the first part. Every other number, including 0 or a negative, falls
        // into the second part.
        if (inSlotSeqNumber == 1 || inSlotSeqNumber == 2) {
            return RailAutoStowUtils.PlatformPartSeq.FIRST;
        }
        return RailAutoStowUtils.PlatformPartSeq.SECOND;
    }

    @NotNull
    private static RailAutoStowUtils.PlatformPartSeq getOtherPartFor80ft(RailAutoStowUtils.PlatformPartSeq inPart) {
        // Any part other than FIRST maps to FIRST.
        if (inPart.equals(RailAutoStowUtils.PlatformPartSeq.FIRST)) {
            return RailAutoStowUtils.PlatformPartSeq.SECOND;
        }
        return RailAutoStowUtils.PlatformPartSeq.FIRST;
    }

    /**
     * Tries removing one load-list unit at a time, never a combination, and stops at the first
     * removal that brings the gap within the threshold. An empty load list gives false.
     */
    @NotNull
    private static Boolean isPossibleToBalancePltfByRemovingLoadListUnit(@NotNull PlatformPart inCurrPlatformPart, @NotNull PlatformPart inPairedPlatformPart, Double inThreshold) {
        Set<Long> currentPlatformPartUfvs = inCurrPlatformPart.getLoadListUfvGkeys();
        boolean isPossibleToBalance = false;
        for (Long ufvGkey : currentPlatformPartUfvs) {
            // Each visit is loaded by its key. The removed weight comes from the unit's goods and
            // container weight, not from the RAS unit weight used elsewhere.
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            double currPlatformPartUpdatedWeight = inCurrPlatformPart.getTotalWeightKg() - ufv.getUfvUnit().getUnitGoodsAndCtrWtKg();
            if (Math.abs(inPairedPlatformPart.getTotalWeightKg() - currPlatformPartUpdatedWeight) <= (inThreshold * 1000.0)) {
                isPossibleToBalance = true;
                break;
            }
        }
        return isPossibleToBalance;
    }

    private static final Logger LOGGER = Logger.getLogger(Wgtthq4X20PlatformCalculator.class);
}
