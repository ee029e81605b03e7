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

/**
 * Weight balance check for a platform with two 20ft slots. It returns 0.0 when the unit may go
 * here and Double.MAX_VALUE when it must stay unplanned.
 */
public class Wgtthq2X20PlatformCalculator implements IWgtthqCalculator {
    private static final Logger LOGGER = Logger.getLogger(Wgtthq2X20PlatformCalculator.class);

    @Override
    public Double getPenaltyForUnit(@NotNull List<RasPosition> inSolutionPositions, @NotNull RasPosition inCurrPos,
                                    @NotNull RasUnit inCurrUnit, @NotNull Double inThreshold, int inProblemMode) throws BizViolation {
        //if unit is 40ft then no validation required
        if (RailAutoStowUtils.is40ftUnit(inCurrUnit.getRasUfv())) {
            LOGGER.debug("no validations required for 40ft unit, returning 0.0");
            return 0.0;
        }
        // Only mode 2 (review) validates. Any other mode returns 0.0 at once, since the pair is
        // checked when the other slot is planned.
        boolean reviewMode = (inProblemMode == 2);
        if (reviewMode) {
            //in review mode there might be the case that ufv's are planned to the paired slot location
            RasPosition pairedRasPos = inCurrPos.findPairedRasPosition(inSolutionPositions);
            //we need to depend on this error, going forward, if required new logic can be added, but there cannot be no paired location
            if (pairedRasPos == null) {
                // Review mode needs a paired slot, and a missing one is raised as an error rather
                // than treated as balanced.
                throw BizViolation.create(ControlPropertyKeys.CANNOT_FIND_PAIRED_PLTFM_POSITION_FOR_WEIGHT_VALIDATION, null, inCurrPos.getLocPosition().getPosName());
            }
            UnitFacilityVisit pairedSlotUfv = RailAutoStowUtils.findUfvOnSlot(pairedRasPos);

            double weightDiff;
            if (pairedSlotUfv == null) {// if no ufv planned to paired slot then just take the diff from unit weight.
                // An empty paired slot counts as zero weight, so the diff is the unit's own
                // weight.
                weightDiff = inCurrUnit.getRasUnitWeightKg();
            }
            //both currently planned ufv's
            else {
                weightDiff = Math.abs(inCurrUnit.getRasUnitWeightKg() - pairedSlotUfv.getUfvUnit().getUnitGoodsAndCtrWtKg());
            }
            // inThreshold is in tons, e.g. 2.5 becomes 2500 kg. A diff exactly equal to it still
            // passes.
            double threshold = (inThreshold * 1000);
            if (weightDiff > threshold) {
                //unit weight is still less than threshold, return 0.0
                if (inCurrUnit.getRasUnitWeightKg() <= threshold) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(inCurrUnit.getRasUnitId() + " weight is less than threshold while the abs diff of both planned units is above threshold, returning 0.0(REVIEW mode)");
                    }
                    return 0.0;
                }
                //current unit weight is above threshold, leave it unplanned
                else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("it is not possible to make the platform balanced by planning " + inCurrUnit.getRasUnitId() + " returning MAX(REVIEW mode)");
                    }
                    // Double.MAX_VALUE acts as a prohibitive penalty, so the unit is not placed
                    // here.
                    return Double.MAX_VALUE;
                }
            }
            //weight diff is less than threshold, return 0.0
            else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("current platform can be balanced with " + inCurrUnit.getRasUnitId() + " planned, returning 0.0(REVIEW mode)");
                }
                return 0.0;
            }
        }
        //In case of move mode, if the slot is empty no validation required as it will be balanced when other position is planned
        else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(inCurrPos.getLocPosition().getPosLocId() + " is currently empty, placing the unit without validation, returning 0.0");
            }
            return 0.0;
        }
    }
}
