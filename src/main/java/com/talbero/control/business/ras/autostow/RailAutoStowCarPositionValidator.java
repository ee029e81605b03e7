/*
 * Filters the problem data's available solution positions down to those where a single unit may be
 * stowed. getValidRailcarPositions walks every position once and applies a chain of checks in a
 * fixed order: outbound sequence, occupancy and preplans, allowed sizes, tier and track rules,
 * penalty-driven rules, pins, hazards, and train and railcar weight. A position is skipped at its
 * first failing check, and the reason is logged. The private helpers read the initial solution
 * positions and hydrate unit facility visits to look at neighbouring units and their weights. The
 * fields are final and set once in the constructor.
 */
package com.talbero.control.business.ras.autostow;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.atoms.RailCarPositionAllowedSizeEnum;
import com.talbero.control.business.ras.autostow.model.RailAutoStowProblemData;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.inventory.business.atoms.CarrierIncompatibilityReasonEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.business.atoms.RailcarPinModelEnum;
import com.talbero.rail.business.atoms.WorkPatternEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.RailTrack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Validator class which decides which slots are valid slots for a particular unit.
 */
public class RailAutoStowCarPositionValidator {

    private final RasUnit _rasUnit;
    private final List<RasPosition> _rasPositions;
    private final RailAutoStowProblemData _problemData;
    /**
     * Set to 1 and never changed, so when the strict-tier rule applies, only tier-1 slots pass.
     */
    private final int _currentLoadingTier;

    public RailAutoStowCarPositionValidator(@NotNull final RasUnit inRasUnit, @NotNull final RailAutoStowProblemData inProblemData) {
        _rasUnit = inRasUnit;
        // This list is also searched for paired slots and for bottom slots, not just iterated.
        _rasPositions = inProblemData.getAvailableSolutionPositions();
        _problemData = inProblemData;
        _currentLoadingTier = 1;
    }

    @NotNull
    public List<RasPosition> getValidRailcarPositions() {
        List<RasPosition> validPositions = new ArrayList<>();
        Iterator<Map.Entry<RailTrack, Long>> trackListIter = _problemData.getRasCachedTrackListIter();
        // Only the first entry of the cached track iterator is used, and its value is the track
        // order. If there is no entry or the value is null, the order defaults to 2. That matches
        // neither the 1 nor the 0 tested below, so neither track-tier rule can reject a slot. For
        // example, an entry (track T, 1) makes every tier-2 slot on T invalid.
        Map.Entry<RailTrack, Long> trackEntry = trackListIter.hasNext() ? trackListIter.next() : null;
        Long trackOrder = trackEntry != null && trackEntry.getValue() != null ? trackEntry.getValue() : 2L;
        RailTrack railTrack = trackEntry != null ? trackEntry.getKey() : null;
        for (RasPosition rasPos : _rasPositions) {

            String carSlot = rasPos.getLocPosition().getPosName();

            // North-south work patterns bypass the outbound-sequence restriction below.
            boolean ignorePenaltiesForNSPatterns = isNorthSouthCarWorkPattern(rasPos.getRailCarLoadPattern());
            if (!ignorePenaltiesForNSPatterns && _problemData.isRasSequenceOutboundOrder()) {

                // In outbound sequence order, only the position returned first by the
                // next-position iterator is accepted, and positions are compared by identity. An
                // empty iterator places no restriction.
                Iterator<RasPosition> rasOPTSCOItr = _problemData.getRasOPTSCONextPosIterator();
                RasPosition rasOPTSCOINextPos = rasOPTSCOItr.hasNext() ? rasOPTSCOItr.next() : null;

                if (rasOPTSCOINextPos != null && rasPos != rasOPTSCOINextPos) {
                    LOGGER.info(carSlot + " is not a OPTSCO Next Pos " + rasOPTSCOINextPos.getLocPosition());
                    continue;
                }
            }

            // Cheap state checks come first: occupied, preplanned or already assigned slots, and
            // slots sized NONE, are rejected before any lookups.
            if (rasPos.isOccupied()) {
                LOGGER.info(carSlot + " is occupied, skipping");
                continue;
            }
            if (rasPos.isWiPlanned()) {
                LOGGER.info(carSlot + " has preplan, skipping");
                continue;
            }
            if (rasPos.getRasUnit() != null) {
                LOGGER.info(carSlot + " is already assigned to " + rasPos.getRasUnit().getRasUnitId());
                continue;
            }
            if (RailCarPositionAllowedSizeEnum.NONE.equals(rasPos.getAllowedPositionSizeEnum())) {
                LOGGER.info(carSlot + " does not accept containers, skipping");
                continue;
            }

            // A railcar whose details allow more than four 20' per platform is skipped and logged
            // as an error. A null limit passes.
            Long max20sPerPlatform = rasPos.getRailcar().getRcarRailcarDetails().getRcdMax20sPerPlatform();
            if (max20sPerPlatform != null && max20sPerPlatform > 4) {
                LOGGER.error("platform with " + max20sPerPlatform + " 20s is not yet supported");
                continue;
            }
            EquipBasicLengthEnum unitBasicLength = _rasUnit.getRasUnitBasicLen();

            if (rasPos.isIs20NotAllowed() && EquipBasicLengthEnum.BASIC20.equals(unitBasicLength)) {
                LOGGER.info(carSlot + " doesn't allow 20' but container is 20'");
                continue;
            }
            String unitId = _rasUnit.getRasUnitId();
            // A 40' unit needs the slot to allow 40' and its paired slot to be free; see
            // is40FooterAllowedToStow.
            if (EquipBasicLengthEnum.BASIC40.equals(unitBasicLength) && !is40FooterAllowedToStow(rasPos)) {
                String logMsg = String.format("%s doesn't allow 40'[%s] to stow", carSlot, unitId);
                LOGGER.info(logMsg);
                continue;
            }

            // A chassis-bin slot only takes a unit that is itself in a chassis bin.
            if (rasPos.isChassisBin() && !_rasUnit.isRasUnitInChassisBin()) {
                LOGGER.info(carSlot + " is chassis bin and container position is not in a chassis bin");
                continue;
            }

            int slotTier = rasPos.getLocPosition().getPosTier().intValue();
            // When the OPTTIR penalty exceeds 1.0, only slots on the current loading tier pass.
            // That tier is always 1, so every tier-2 slot is rejected.
            if (_problemData.getPenalty(EMPTY_CONSUMER, "OPTTIR") > 1.0
                    && slotTier != _currentLoadingTier) {
                LOGGER.info("Strict tier wise loading on each track");
                continue;
            }

            if (_problemData.getPenalty(EMPTY_CONSUMER, "OPTSH2") > 0.0 &&
                    EquipBasicLengthEnum.BASIC20.equals(unitBasicLength)
                    && !arePaired20sSameHeight(rasPos)) {

                LOGGER.info(unitId + " not planned because paired slot have different height container");
                continue;

            }

            // A tier-2 slot is allowed only after every bottom slot in the position list has been
            // used.
            if (slotTier == 2 && !isAllLowerPositionsStowed(rasPos)) {
                LOGGER.info(carSlot + " will not be stowed as not all bottom slots are filled");
                continue;
            }

            // If the first cached track has order 1, tier-2 slots on that track are rejected. If
            // it has order 0, tier-1 slots on it are rejected by the next check.
            if (slotTier == 2 && isRasPositionOnTheTrack(railTrack, rasPos) && trackOrder.equals(1L)) {
                LOGGER.info(carSlot + " is on the bottom track but the tier is 2");
                continue;
            }

            if (slotTier == 1 && isRasPositionOnTheTrack(railTrack, rasPos) && trackOrder.equals(0L)) {
                LOGGER.info(carSlot + " is on the top of track but the tier is 1");
                continue;
            }

            Railcar railcar = rasPos.getRailcar();
            RailcarDetails railcarDetails = railcar.getRcarRailcarDetails();
            // A tier-1 slot on a high-side car with more than one tier per platform refuses
            // hi-cube units.
            if (slotTier == 1
                    && railcarDetails.getRcdIsHighSide()
                    && railcarDetails.getRcdMaxTiersPerPlatform() > 1
                    && _rasUnit.isRasUnitIsHiCube()) {
                LOGGER.info("HiCube container " + unitId +
                        " will not planned on the HighSide car " + railcar.getRcarId());
                continue;
            }


            if (!arePinsOk(_rasUnit, rasPos)) {
                String logMsg = String.format("%s, %s - pins not ok", unitId, carSlot);
                LOGGER.info(logMsg);
                continue;
            }

            if (!areHazardsOk(_rasUnit, rasPos)) {
                String logMsg = String.format("%s, %s - hazards not ok", _rasUnit.getRasUnitId(), carSlot);
                LOGGER.info(logMsg);
                continue;
            }

            // The train weight check depends only on the unit, not on this slot, so when it fails
            // here it fails for every position.
            if (!isTrainWeightOk(_rasUnit)) {
                String logMsg = String.format("%s - failed weight validation", _rasUnit.getRasUnitId());
                LOGGER.info(logMsg);
                continue;
            }

            if (!isRailcarSafeWeightOk(_rasUnit, rasPos)) {
                String logMsg = String.format("%s, %s - railcar safe weight not ok", _rasUnit.getRasUnitId(), carSlot);
                LOGGER.info(logMsg);
                continue;
            }

            // A 20' unit on a slot that has a paired position needs the slot's allowed size to be
            // BOTH_20_40 or ONLY_20.
            LocPosition pairedSlotPosition = rasPos.getPairedLocPosition();
            if (EquipBasicLengthEnum.BASIC20.equals(unitBasicLength) && pairedSlotPosition != null
                    && !RailCarPositionAllowedSizeEnum.BOTH_20_40.equals(rasPos.getAllowedPositionSizeEnum())
                    && !RailCarPositionAllowedSizeEnum.ONLY_20.equals(rasPos.getAllowedPositionSizeEnum())) {

                LOGGER.info(carSlot + " cannot accept 20' container");
                continue;
            }

            // A unit in a temporarily blocked stack is rejected for every slot when the OPTBLK
            // penalty is exactly 1.0.
            if(_rasUnit.isRasUnitIsInTempBlockedStack()
                    && _problemData.getPenalty(EMPTY_CONSUMER, "OPTBLK") == 1.0) {
                LOGGER.info(unitId + " is in a temp blocked stack");
                continue;
            }

            LOGGER.debug(carSlot + " is valid for " + unitId);
            validPositions.add(rasPos);
        }
        return validPositions;
    }

    /**
     * A non-hazardous unit always passes. Otherwise the method collects every other
     * initial-solution position whose platform sequence differs from this one's by at most one,
     * covering the same platform and adjacent ones (platform 3 sees 2, 3 and 4 but not 5). The
     * check fails if any of those positions holds a hazardous planned unit, or an existing unit
     * whose facility visit is hazardous or cannot be hydrated.
     */
    private boolean areHazardsOk(@NotNull RasUnit inRasUnit, @NotNull RasPosition inRasPos) {
        if (!inRasUnit.isRasUnitIsHazard()) {
            return true;
        }

        List<RasPosition> solutionPositions = _problemData.getInitialSolutionPositions();

        String logMsg = String.format("%s is hazardous, looking at other units on the platform", inRasUnit.getRasUnitId());
        LOGGER.info(logMsg);

        List<RasPosition> otherPosnsOnThisAndAdjacentPlatforms = new ArrayList<>();
        for (RasPosition rasPos : solutionPositions) {
            if (rasPos == inRasPos) {
                continue;
            }
            Long rasPosPlatformSequence = rasPos.getRailcarPlatform()
                    .getRcarplfRailcarPlatformDetails().getPlfdSequence();
            Long thisPosPlatformSequence = inRasPos.getRailcarPlatform()
                    .getRcarplfRailcarPlatformDetails().getPlfdSequence();
            if (Math.abs(rasPosPlatformSequence - thisPosPlatformSequence) <= 1) {
                otherPosnsOnThisAndAdjacentPlatforms.add(rasPos);
            }
        }

        for (RasPosition rasPos : otherPosnsOnThisAndAdjacentPlatforms) {
            if (rasPos.getRasUnit() != null &&
                    rasPos.getRasUnit().isRasUnitIsHazard()) {

                logMsg = String.format("%s is hazardous", rasPos.getRasUnit().getRasUnitId());
                LOGGER.info(logMsg);
                return false;
            }

            if (rasPos.getUfvGkey() != null) {
                UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(rasPos.getUfvGkey());
                if (ufv == null) {
                    LOGGER.error("No ufv for gkey, returning max value " + rasPos.getUfvGkey());
                    return false;
                }
                if(ufv.getUfvUnit().getUnitIsHazard()) {
                    logMsg = String.format("%s is hazardous", ufv.getPrimaryEqId());
                    LOGGER.info(logMsg);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Pins pass when the RAS_VALIDATE_RAILCAR_PINS setting is off for the thread's user context,
     * or when the platform's pin geometry is not ADJUSTABLE. Otherwise the unit's facility visit
     * must report a NONE incompatibility reason for loading at this position.
     */
    private static boolean arePinsOk(@NotNull RasUnit inRasUnit, @NotNull RasPosition inRasPos) {
        boolean validatePins =
                ControlConfig.RAS_VALIDATE_RAILCAR_PINS.isOn(ContextHelper.getThreadUserContext());
        if (!validatePins) {
            String logMsg = String.format("%s, %s - Pin validation skipped as the N4 setting RAS_VALIDATE_RAILCAR_PIN is turned off",
                    inRasUnit.getRasUnitId(), inRasPos.getLocPosition().getPosName());
            LOGGER.info(logMsg);
            return true;
        }
        RailcarPlatform pltf = inRasPos.getRailcarPlatform();
        if (!RailcarPinModelEnum.ADJUSTABLE.equals(
                pltf.getRcarplfRailcarPlatformDetails().getPlfdPinGeometry())) {
            return true;
        }

        UnitFacilityVisit ufv = inRasUnit.getRasUfv();
        LocPosition locPos = inRasPos.getLocPosition();
        CarrierIncompatibilityReasonEnum reason = ufv.checkIncompatibilityForLoad(ufv, locPos);
        if (!CarrierIncompatibilityReasonEnum.NONE.equals(reason)) {

            String logMsg = String.format("%s, %s - carrier incompatibility reason %s",
                    inRasUnit.getRasUnitId(), inRasPos.getLocPosition().getPosName(), reason.toString());
            LOGGER.info(logMsg);
            return false;
        }
        return true;
    }

    /**
     * Passes without checking when either the railcar safe weight or the unit weight is null or
     * zero. Otherwise it adds the unit's weight to the weight at the railcar's other
     * initial-solution positions and fails only if the total exceeds the safe weight. For example,
     * a 60,000 kg limit with 35,000 kg already on the car and a 30,000 kg unit gives 65,000 kg,
     * which fails. A total exactly equal to the limit passes.
     */
    private boolean isRailcarSafeWeightOk(
            @NotNull RasUnit inRasUnit, @NotNull RasPosition inRasPos) {

        boolean debugEnabled = LOGGER.isDebugEnabled();
        Double railcarSafeWeightKgDouble =
                inRasPos.getRailcar().getRcarRailcarDetails().getRcdSafeWeightKg();
        double railcarSafeWeightKg = zeroIfNull(railcarSafeWeightKgDouble);
        if (Double.compare(railcarSafeWeightKg, 0.0) == 0) {
            if (debugEnabled) {
                LOGGER.debug(inRasPos.getRailcar().getRcarId() +
                        " - railcar safe weight is not set, will not perform validation");
            }
            return true;
        }

        double thisUnitWeightKg = zeroIfNull(inRasUnit.getRasUnitWeightKg());

        if (Double.compare(thisUnitWeightKg, 0.0) == 0) {
            //We'll not perform weight validation as unit weight is not set
            if (debugEnabled) {
                LOGGER.debug("unit weight is not set, will not perform railcar safeweight validation");
            }
            return true;
        }

        if (debugEnabled) {
            LOGGER.debug(inRasPos.getRailcar().getRcarId() +
                    " - railcar safe weight is " + railcarSafeWeightKg + "(kg)");
        }

        List<RasPosition> solutionPositions = _problemData.getInitialSolutionPositions();
        List<RasPosition> otherPosnsForThisRailcar = new ArrayList<>();
        for (RasPosition rasPos : solutionPositions) {
            // Positions belong to the same railcar only when they hold the same railcar object,
            // compared by reference.
            if (rasPos == inRasPos || rasPos.getRailcar() != inRasPos.getRailcar()) {
                continue;
            }
            otherPosnsForThisRailcar.add(rasPos);
        }
        double weightOfUnitsOnRailcarKg = 0.0;

        for (RasPosition rasPos : otherPosnsForThisRailcar) {
            // An existing unit's weight comes from its hydrated facility visit as goods plus
            // container weight. A position without a visit but with a planned unit uses that
            // unit's recorded weight, and an empty position adds nothing. A gkey that does not
            // hydrate fails the whole check.
            if (rasPos.getUfvGkey() != null) {
                UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(rasPos.getUfvGkey());
                if (ufv == null) {
                    LOGGER.error("No ufv for gkey, failed railcar safe weight validation " +
                            rasPos.getUfvGkey());
                    return false;
                }
                Double unitWeightKgDouble = ufv.getUfvUnit().getUnitGoodsAndCtrWtKg();
                double unitWeightKg = zeroIfNull(unitWeightKgDouble);
                if (debugEnabled) {
                    LOGGER.debug(ufv.getPrimaryEqId() + " - unit weight " + unitWeightKg + "(kg)");
                }

                weightOfUnitsOnRailcarKg += unitWeightKg;
            } else if (rasPos.getRasUnit() != null) {
                double unitWeightKg = zeroIfNull(rasPos.getRasUnit().getRasUnitWeightKg());
                if (debugEnabled) {
                    LOGGER.debug(rasPos.getRasUnit().getRasUnitId() + " - unit weight " + unitWeightKg + "(kg)");
                }
                weightOfUnitsOnRailcarKg += unitWeightKg;
            }
        }

        double totalWeightKg = weightOfUnitsOnRailcarKg + thisUnitWeightKg;
        if (debugEnabled) {
            LOGGER.debug("total weight for validation is " + totalWeightKg + "(kg)");
        }
        if (Double.compare(totalWeightKg, railcarSafeWeightKg) > 0) {
            return false;
        }

        return true;
    }

    /**
     * A maximum train weight of 0 disables the check. Otherwise the unit's goods-and-container
     * weight, counted as zero when null, is added to the current train weight, and the sum must
     * not exceed the maximum. For example, a 100,000 kg maximum with 95,000 kg current and a 6,000
     * kg unit gives 101,000 kg, so the unit fails.
     */
    private boolean isTrainWeightOk(@NotNull RasUnit inRasUnit) {
        boolean debugEnabled = LOGGER.isDebugEnabled();
        double maxTrainWeightKg = _problemData.getMaxTrainWeightKg();
        if (Double.compare(maxTrainWeightKg, 0.0) == 0) {
            if (debugEnabled) {
                LOGGER.debug("max train weight is 0, considering unit weight ok");
            }
            return true;
        }

        Double unitWeightKgDouble = inRasUnit.getRasUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();
        double unitWeightKg = unitWeightKgDouble == null || unitWeightKgDouble.compareTo(0.0) == 0 ?
                0.0 : unitWeightKgDouble.doubleValue();

        double currentTrainWeight = _problemData.getCurrentTrainWeightKg();

        if (debugEnabled) {
            LOGGER.debug("unit weight " + unitWeightKg);
            LOGGER.debug("current train weight " + currentTrainWeight);
            LOGGER.debug("max train weight " + maxTrainWeightKg);
        }

        if (currentTrainWeight + unitWeightKg > maxTrainWeightKg) {
            return false;
        }
        return true;
    }

    /**
     * Fails when the slot itself disallows 40'. The paired position is looked up in this
     * validator's position list, and if none is found it counts as occupied, so the 40' unit is
     * refused. Otherwise it passes only when the paired slot is neither occupied nor preplanned.
     */
    private boolean is40FooterAllowedToStow(@NotNull RasPosition inRasPos) {
        if (!inRasPos.is40FooterAllowed()) {
            String posName = inRasPos.getLocPosition().getPosName();
            String logMsg = String.format("40' Containers not allowed on %s", posName);
            LOGGER.info(logMsg);
            return false;
        }
        RasPosition pairedRasCarPosition = inRasPos.findPairedRasPosition(_rasPositions);
        boolean isPairedSlotOccupied = pairedRasCarPosition == null ?
                true : pairedRasCarPosition.isOccupied();
        if (!isPairedSlotOccupied && !inRasPos.isPairedSlotWiPlanned()) {
            return true;
        }
        String pairedPosName = inRasPos.getPairedLocPosition().getPosName();
        String logMsg = String.format("Paired slot: %s is occupied", pairedPosName);
        LOGGER.info(logMsg);
        return false;
    }

    /**
     * True only for these four north-south work patterns; a null pattern gives false.
     */
    private static boolean isNorthSouthCarWorkPattern(WorkPatternEnum inPattern) {
        return WorkPatternEnum.NSBT.equals(inPattern)
                || WorkPatternEnum.SNBT.equals(inPattern)
                || WorkPatternEnum.NSBSNT.equals(inPattern)
                || WorkPatternEnum.SNBNST.equals(inPattern);
    }

    private static boolean arePaired20sSameHeight(@NotNull RasPosition inCarPosition) {
        return false;
    }


    /**
     * Scans the whole position list rather than the argument. It returns true only when every
     * position whose slot name has 'B' as its second character is already used, for example when
     * 1B1 and 1B2 are both used. Slot names must have at least two characters.
     */
    private boolean isAllLowerPositionsStowed(@NotNull RasPosition inCarPosition) {
        List<RasPosition> botomSlots = _rasPositions.stream()
                .filter(slot -> slot.getLocPosition().getPosSlot().charAt(1) == 'B')
                .filter(slot -> !slot.isUsed())
                .collect(Collectors.toList());
        return botomSlots.isEmpty();

    }

    /**
     * True only when a track is given and its name equals the track recorded on the position's
     * railcar visit.
     */
    private static boolean isRasPositionOnTheTrack(@Nullable RailTrack inRailTrack, @NotNull RasPosition inCarPosition) {
        if (inRailTrack != null &&
                inRailTrack.getTrackName().equals(inCarPosition.getRailcarVisit().getRcarvTrack())) {
            return true;
        }
        return false;
    }

    /**
     * Null and zero both map to 0.0, which the weight checks treat as not set and skip.
     */
    private static double zeroIfNull(@Nullable Double inValue) {
        return inValue == null || inValue.compareTo(0.0) == 0 ? 0.0 : inValue.doubleValue();
    }

    /**
     * Ignores every string it receives; it is passed to each getPenalty lookup in the validation
     * loop.
     */
    static final Consumer<String> EMPTY_CONSUMER = (s) -> {
    };

    private static final Logger LOGGER = Logger.getLogger(RailAutoStowCarPositionValidator.class);

}
