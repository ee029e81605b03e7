/*
 * Decides whether two yard-crane work instructions, described together by one
 * IYcTwinLiftFeasibilityRequest, can be carried as a single twin lift. The dispatch entry point
 * first checks the assigned CHE and then runs the full chain of rules, throwing a BizViolation for
 * the first rule that fails. The scheduling entry points run the same chain without a CHE, or only
 * the origin/destination part, and turn any violation into false. Each position is resolved to a
 * YardStack so that tiers, row and column indexes and block types can be compared. The rules also
 * check that each container keeps the same HIGHROW/LOWROW side relative to its twin at both ends
 * of the move.
 */
package com.talbero.control.business;

import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.ControlLicenseUtils;
import com.talbero.control.portal.IYcTwinLiftFeasibilityRequest;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardStack;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YcTwinLiftFeasibilityValidator {

    /**
     * The request is read on every check rather than copied, so each getter is called again by
     * each rule that needs it.
     */
    private final IYcTwinLiftFeasibilityRequest _twinLiftFeasibilityRequest;
    /**
     * Descriptions of the two moves, read once at construction; they appear only in log lines and
     * as parameters of the violations raised.
     */
    private final String _moveInfo;
    private final String _twinMoveInfo;
    private static final Logger LOGGER = Logger.getLogger(YcTwinLiftFeasibilityValidator.class);
    /**
     * Move kinds a twin lift may have. validateWiMoveKinds also requires both moves to share one
     * kind, so a delivery can never be paired with a discharge.
     */
    private static final List<WiMoveKindEnum> ALLOWED_MOVE_KINDS = Arrays.asList(WiMoveKindEnum.Delivery, WiMoveKindEnum.VeslDisch,
            WiMoveKindEnum.YardMove);



    public YcTwinLiftFeasibilityValidator(@NotNull IYcTwinLiftFeasibilityRequest inLiftFeasibilityRequest) {
        _twinLiftFeasibilityRequest = inLiftFeasibilityRequest;
        _moveInfo = _twinLiftFeasibilityRequest.getMoveInfo();
        _twinMoveInfo = _twinLiftFeasibilityRequest.getTwinMoveInfo();
    }

    /**
     * Validates whether the CHE of {@link YcTwinLiftFeasibilityValidator#_twinLiftFeasibilityRequest}
     * can twin lift the moves linked in {@link YcTwinLiftFeasibilityValidator#_twinLiftFeasibilityRequest}
     * @return true if twin lift is feasible. otherwise a violation is thrown
     * @throws BizViolation validation to check whether dispatch of twin lift is feasible
     */
    public boolean isTwinLiftFeasibleForDispatch() throws BizViolation {
        // The CHE checks run before the shared rules, so a CHE that is not an ASC is reported even
        // when the moves themselves would also fail.
        validateChe(_twinLiftFeasibilityRequest.getChe());
        // Passing the CHE enables the weight-difference rule in validateWeight, which scheduling
        // skips.
        validate(_twinLiftFeasibilityRequest.getChe());
        return true;
    }

    /**
     * Validates whether the moves of {@link YcTwinLiftFeasibilityValidator#_twinLiftFeasibilityRequest}
     * can be twin lifted together
     * @return true if twin lift is feasible for scheduling
     */
    public boolean isTwinLiftFeasibleForScheduling() {
        try {
            // No CHE is validated at scheduling time
            return validate(null);
        } catch (BizViolation inViolation) {
            // Scheduling treats every violation as a plain no, so the reason is visible only in
            // the debug log.
            LOGGER.debug("Caught BizViolation " + inViolation.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Validates whether the origins and destinations of the moves of
     * {@link YcTwinLiftFeasibilityValidator#_twinLiftFeasibilityRequest} allow twin lifting
     * @return true if twin lift is feasible for scheduling
     */
    public boolean isOriginDestTwinLiftFeasibleForScheduling() {
        try {
            // Runs only the tier, adjacency and relative-orientation rules. Feature licence, move
            // kinds, units, weight and door direction are not checked here.
            validateOriginAndDestination();
        } catch (BizViolation inViolation) {
            LOGGER.debug("Caught BizViolation " + inViolation.getLocalizedMessage());
            return false;
        }
        return true;
    }

    protected void validateChe(@Nullable Che inChe) throws BizViolation {
        // A null CHE means there is nothing to check, matching scheduling calls where no CHE is
        // assigned yet.
        if (inChe == null) {
            return;
        }
        // Kind is checked before capability, so a non-ASC CHE always gets the kind violation even
        // if it is flagged as twin-lift capable.
        validateCheKind(inChe);
        validateCheTwinLiftCapability(inChe);
    }

    protected void validateCheKind(@NotNull Che inChe) throws BizViolation {
        // Only an ASC passes; every other CHE kind is rejected.
        if (CheKindEnum.ASC.equals(inChe.getCheKindEnum())) {
            return;
        }
        LOGGER.debug(inChe + " is not an ASC");
        throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_INVALID_CHE_KIND, null, inChe);
    }

    protected void validateCheTwinLiftCapability(@NotNull Che inChe) throws BizViolation {
        if (inChe.getCheTwinLiftCapable()) {
            return;
        }
        LOGGER.debug(inChe + " is not Twin lift capable");
        throw BizViolation.create(ControlPropertyKeys.CHE_NOT_TWIN_LIFT_CAPABLE, null, inChe);
    }

    /**
     * Validates the work instruction for twin lifting.
     *
     * @param inChe The CHE used for moving the work instructions.
     * @throws BizViolation If the work instruction is not valid for twin lifting.
     */
    private boolean validate(@Nullable Che inChe) throws BizViolation {
        // The rules run in this order and stop at the first violation, so changing the order
        // changes which violation key the caller sees. Cheap checks on the licence and work
        // instruction fields come before the yard lookups that resolve positions to stacks.
        validateFeatureEnabled();
        validateWiMoveKinds();
        // Runs after the move-kind checks, so a pair with mixed kinds reports that problem and not
        // a lift-mode one.
        validateWiLiftModes();
        // Both units must pass the same unit rules independently; either unit may be absent, in
        // which case that unit is skipped.
        validateUnit(_twinLiftFeasibilityRequest.getUnit(), _moveInfo);
        validateUnit(_twinLiftFeasibilityRequest.getTwinUnit(), _twinMoveInfo);
        validateOriginAndDestination();
        // Weight runs after the position rules, so a pair in non-adjacent stacks is rejected
        // before any weight is read.
        validateWeight(inChe);
        validateTwinDoorDirection();
        return true;
    }

    private void validateFeatureEnabled() throws BizViolation {
        // Checked first so that nothing else is evaluated when the twin-lift feature is not
        // licensed.
        if (!ControlLicenseUtils.isTwinLiftByAutomatedYcFeatureEnabled()) {
            LOGGER.debug("Scheduling/dispatching of twin lift by yard crane not allowed - Twin Lift feature is not enabled");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_FEATURE_NOT_ENABLED, null, "AUTOMATED_YARD_CRANE_TWIN_LIFT");
        }
    }

    private void validateWiMoveKinds() throws BizViolation {
        WiMoveKindEnum wiMoveKindEnum = _twinLiftFeasibilityRequest.getMoveKind();
        WiMoveKindEnum twinWiMoveKindEnum = _twinLiftFeasibilityRequest.getTwinMoveKind();
        // Both moves must have exactly the same kind. After this check the two single-kind checks
        // below see the same value.
        if (!wiMoveKindEnum.equals(twinWiMoveKindEnum)) {
            LOGGER.debug(_moveInfo + " and " + _twinMoveInfo + " have different move kinds");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_DIFFERENT_MOVE_KIND, null, _moveInfo, _twinMoveInfo);
        }
        validateWiMoveKind(wiMoveKindEnum, _moveInfo);
        validateWiMoveKind(twinWiMoveKindEnum, _twinMoveInfo);
    }

    private void validateWiMoveKind(@NotNull WiMoveKindEnum inMoveKind, @NotNull String inMoveInfo) throws BizViolation {
        if (ALLOWED_MOVE_KINDS.contains(inMoveKind)) {
            return;
        }
        LOGGER.debug(inMoveInfo + " is not twin lift feasible, " + inMoveKind + " is not allowed");
        throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_MOVE_KIND_NOT_ALLOWED, null, inMoveInfo, inMoveKind);
    }

    private void validateWiLiftModes() throws BizViolation {
        validateWiLiftMode(_twinLiftFeasibilityRequest.getLiftMode(), _moveInfo);
        validateWiLiftMode(_twinLiftFeasibilityRequest.getTwinLiftMode(), _twinMoveInfo);
    }

    private void validateWiLiftMode(@NotNull LiftModeEnum inLiftMode, @NotNull String inMoveInfo) throws BizViolation {
        // Only an explicit SINGLE preference blocks the twin lift. Any other value, including
        // null, passes because SINGLE.equals(null) is false.
        if (LiftModeEnum.SINGLE.equals(inLiftMode)) {
            LOGGER.debug(inMoveInfo + " is not twin lift feasible as lift mode preference is " + inLiftMode);
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_INVALID_WI_LIFT_MODE_PREF, null,
                    inMoveInfo, inLiftMode);
        }
    }

    private void validateUnit(@Nullable Unit inUnit, @NotNull String inMoveInfo) throws BizViolation {
        // A missing unit skips all three unit rules, so a pair without units passes this stage.
        if(inUnit == null) {
            LOGGER.debug("Skipping unit validation for " + inMoveInfo + " as no unit is present");
            return;
        }
        // Only empty containers qualify. The violation carries the actual freight kind so the
        // message can show it.
        if (!FreightKindEnum.MTY.equals(inUnit.getUnitFreightKind())) {
            LOGGER.debug(inMoveInfo + " is not twin lift feasible as "+ inUnit + " is not an empty container");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_INVALID_UNIT_FREIGHT_KIND, null, inMoveInfo, inUnit.getUnitFreightKind());
        }
        // Reefer and tank checks run only for empties, because a full unit has already been
        // rejected above. A unit that is both gets only the reefer violation.
        if (inUnit.isReefer()) {
            LOGGER.debug(inMoveInfo + " is not twin lift feasible as " + inUnit + " is a reefer");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_REEFER, null, inMoveInfo);
        }
        if (inUnit.isPrimaryEqTank()) {
            LOGGER.debug(inMoveInfo + " is not twin lift feasible as " + inUnit + " is a tank");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_TANK, null, inMoveInfo);
        }
    }

    /**
     * Origins are validated before destinations, and orientation last, because the orientation
     * compares stacks that the earlier rules have already shown to be adjacent.
     */
    private void validateOriginAndDestination() throws BizViolation {
        validateOrigin();
        validateDestination();
        validateTwinRelativeOrientation();
    }

    private void validateOrigin() throws BizViolation {
        LocPosition origin = _twinLiftFeasibilityRequest.getOrigin();
        LocPosition twinOrigin = _twinLiftFeasibilityRequest.getTwinOrigin();

        // The tier rule comes before adjacency, so two stacks that are not adjacent but have
        // different tiers report the tier violation.
        if (!isSameTier(origin, twinOrigin)) {
            LOGGER.debug(_moveInfo + " and " + _twinMoveInfo + " are not twin lift feasible as the positions ["
                    + origin + "] and [" + twinOrigin + "] have different tiers");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_TIER_DIFFERENT_FOR_ORIGIN_POSITION, null, _moveInfo, _twinMoveInfo);
        }

        // Adjacency depends on the block type; see areYardStacksAdjacent. For example, ASC stacks
        // in column 7, rows 3 and 4, pass, while rows 3 and 5 fail.
        if (!areYardStacksAdjacent(origin, twinOrigin)) {
            LOGGER.debug(_moveInfo + "and " + _twinMoveInfo + " are not twin lift feasible as the positions ["
                    + origin + "] and [" + twinOrigin + "] are not adjacent");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_ORIGIN_POSITION_NOT_ADJACENT, null, _moveInfo, _twinMoveInfo);
        }
    }

    private void validateDestination() throws BizViolation {
        LocPosition destination = _twinLiftFeasibilityRequest.getDestination();
        LocPosition twinDestination = _twinLiftFeasibilityRequest.getTwinDestination();

        // Same two rules as validateOrigin, applied to the planned destinations with their own
        // violation keys.
        if (!isSameTier(destination, twinDestination)) {
            LOGGER.debug(_moveInfo + " and " + _twinMoveInfo + " are not twin lift feasible as destination positions ["
                    + destination + "] and [" + twinDestination + "] have different tiers");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_TIER_DIFFERENT_FOR_DESTINATION_POSITION, null, _moveInfo, _twinMoveInfo);
        }

        if (!areYardStacksAdjacent(destination, twinDestination)) {
            LOGGER.debug(_moveInfo + "and " + _twinMoveInfo + " are not twin lift feasible as destination positions ["
                    + destination + "] and [" + twinDestination + "] are not adjacent");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_DESTINATION_POSITION_NOT_ADJACENT, null, _moveInfo, _twinMoveInfo);
        }
    }

    /**
     * Requires each container to end up on the same side of its twin as it started. Otherwise the
     * spreader would have to swap the pair between pick and drop.
     */
    private void validateTwinRelativeOrientation() throws BizViolation {
        WiMoveKindEnum moveKind = _twinLiftFeasibilityRequest.getMoveKind();
        Integer slotOnCarriage = _twinLiftFeasibilityRequest.getMovePlannedSlotPosOnCarriage();
        Integer twinSlotOnCarriage =  _twinLiftFeasibilityRequest.getTwinMovePlannedSlotPosOnCarriage();
        // Only deliveries skip the check when either planned carriage slot is 0, since for a
        // delivery that value decides the landside transfer point side. Other move kinds with slot
        // 0 go on and are checked; at a landside transfer point they then get a null orientation
        // and fail.
        if (WiMoveKindEnum.Delivery.equals(moveKind) && (slotOnCarriage == 0 || twinSlotOnCarriage == 0)) {
            LOGGER.debug("Position orientation validation skipped as slot on carriage not set");
            return;
        }
        // Get the relative orientation at the origin and destination for both work instructions
        String wi1OrientationAtOrigin = getRelativeOrientation(_twinLiftFeasibilityRequest.getOrigin(),
                _twinLiftFeasibilityRequest.getTwinOrigin(), slotOnCarriage);
        String wi2OrientationAtOrigin = getRelativeOrientation(_twinLiftFeasibilityRequest.getTwinOrigin(),
                _twinLiftFeasibilityRequest.getOrigin(), twinSlotOnCarriage);
        String wi1OrientationAtDestination = getRelativeOrientation(_twinLiftFeasibilityRequest.getDestination(),
                _twinLiftFeasibilityRequest.getTwinDestination(), slotOnCarriage);
        String wi2OrientationAtDestination = getRelativeOrientation(_twinLiftFeasibilityRequest.getTwinDestination(),
                _twinLiftFeasibilityRequest.getDestination(), twinSlotOnCarriage);
        // Position relative to the other container is retained at both origin/destination if there is no relative change in orientation
        // i.e. each work instruction should have the same orientation at origin and destination

        boolean isRelativePositionRetained = wi1OrientationAtOrigin != null && wi1OrientationAtOrigin.equals(wi1OrientationAtDestination)
                && wi2OrientationAtOrigin != null && wi2OrientationAtOrigin.equals(wi2OrientationAtDestination);

        if (!isRelativePositionRetained) {
            LOGGER.debug(_moveInfo + " and " + _twinMoveInfo + " cannot be twin lifted, as the containers from the origin does not the match " +
                    "relative position at the destination as twins");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_INCORRECT_RELATIVE_POSITION, null, _moveInfo, _twinMoveInfo);
        }
    }

    /**
     * Both the pairwise difference rule and the total capacity rule need the two UFVs, so a
     * missing UFV skips weight checking entirely.
     */
    private void validateWeight(@Nullable Che inChe) throws BizViolation {
        final UnitFacilityVisit ufv = _twinLiftFeasibilityRequest.getUfv();
        final UnitFacilityVisit twinUfv = _twinLiftFeasibilityRequest.getTwinUfv();
        if (ufv == null || twinUfv == null) {
            LOGGER.debug("skipping weight validation for " + _moveInfo + " and " + _twinMoveInfo + " as linked ufv is null");
            return;
        }
        // The weight-difference limit comes from the CHE, so this rule applies only at dispatch;
        // the null CHE from scheduling skips it.
        if (inChe != null && !ControlUtils.isTwinWeightDiffWithinAllowedLimit(ufv, twinUfv, inChe)) {
            Double ufvGrossWt = (Double) ufv.getFieldValue(UnitField.UFV_GOODS_AND_CTR_WT_KG);
            Double twinUfvGrossWt = (Double) twinUfv.getFieldValue(UnitField.UFV_GOODS_AND_CTR_WT_KG);
            // The absolute gross-weight difference is computed only for the message. For example,
            // 4000 kg and 2500 kg give 1500, shown next to the CHE allowance.
            double weightDiff = Math.abs(ufvGrossWt - twinUfvGrossWt);
            LOGGER.debug(_moveInfo + " and " + _twinMoveInfo + " are not twin lift feasible as weight is not within limit for twin lift");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_WEIGHT_DIFF_EXCEEDS_LIMIT, (Throwable) null, null, null,
                    new Object[]{_moveInfo, _twinMoveInfo, weightDiff, inChe.getCheTwinDiffWgtAllowanceInKg()});
        }

        // Combined-weight check for an ASC lift, applied at both dispatch and scheduling since it
        // does not depend on the CHE instance.
        if (!InventoryControlUtils.isWeightWithinLimitForHandling(CheKindEnum.ASC, CheUnitHandlingTypeEnum.LIFT, ufv, twinUfv)) {
            LOGGER.debug(_moveInfo + " and " + _twinMoveInfo + " cannot be twin lifted, as total weight exceeds lift capacity");
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_WEIGHT_VALIDATION_FAILED, null, _moveInfo, _twinMoveInfo);
        }
    }
    /***
     * For vessel discharge, validates that the twin work instructions have matching current and planned door directions.
     *
     */
    private void validateTwinDoorDirection() throws BizViolation {
        // Only the first move kind is read; validate has already required both kinds to be equal
        // before this runs.
        if (!WiMoveKindEnum.VeslDisch.equals(_twinLiftFeasibilityRequest.getMoveKind())) {
            LOGGER.debug("Move kind is not vessel discharge for " + _moveInfo + " and " + _twinMoveInfo + " . Skipping door direction validation");
            return;
        }
        // When either UFV is missing, the helper returns false, so a discharge pair without UFVs
        // is rejected here with the door-direction violation rather than skipped.
        if (!isCurrentAndPlannedDoorDirSame()) {
            LOGGER.info("Door direction do not correspond for " + _moveInfo + " and " + _twinMoveInfo);
            throw BizViolation.create(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_DOOR_DIRECTION_MISMATCH, null, _moveInfo, _twinMoveInfo);
        }
    }

    /**
     * Tiers are compared with equals on the values returned by getPosTier, so the two positions
     * must report equal tier values.
     */
    private static boolean isSameTier(@NotNull LocPosition inPos1, @NotNull LocPosition inPos2) {
        return inPos1.getPosTier().equals(inPos2.getPosTier());
    }

    /**
     * Checks if two locations are adjacent for twin lifting: in an ASC block they must be in the same column and
     * adjacent rows, in a straddle transfer zone in the same row and adjacent columns, in a wheeled transfer zone
     * in the same bin.
     *
     * @param inPos1 first location.
     * @param inPos2 second location.
     * @return true if {@code inPos1} and {@code inPos2} are adjacent.
     */
    private boolean areYardStacksAdjacent(@NotNull LocPosition inPos1, @NotNull LocPosition inPos2) {
        // A position whose bin is missing or is not a YardStack is never adjacent to anything, so
        // both the origin and destination rules reject it.
        YardStack yardStack1 = getYardStack(inPos1);
        if (yardStack1 == null) {
            LOGGER.debug("YardStack for " + inPos1 + " is null");
            return false;
        }
        Long colIndex1 = getPosColIndex(yardStack1);
        Long rowIndex1 = getPosRowIndex(yardStack1);
        YardBlockTypeEnum blockType1 = getYardBlockType(yardStack1);

        YardStack yardStack2 = getYardStack(inPos2);
        if (yardStack2 == null) {
            LOGGER.debug("YardStack for " + inPos2 + " is null");
            return false;
        }
        Long colIndex2 = getPosColIndex(yardStack2);
        Long rowIndex2 = getPosRowIndex(yardStack2);
        YardBlockTypeEnum blockType2 = getYardBlockType(yardStack2);

        // Both stacks must be in the same kind of block. Mixed types, such as an ASC stack paired
        // with a transfer zone stack, fall through to the unsupported log and return false.
        if (YardBlockTypeEnum.ASC.equals(blockType1) && YardBlockTypeEnum.ASC.equals(blockType2)) {
            // In an ASC block, twins sit side by side across rows: same column index and row
            // indexes differing by exactly 1.
            if (colIndex1.equals(colIndex2)) {
                if (Math.abs(rowIndex1 - rowIndex2) ==1) {
                    return true;
                } else {
                    LOGGER.debug("The twin positions " + yardStack1 + " and " + yardStack2 + " in ASC block are not adjacent");
                    return false;
                }
            } else {
                // A different column falls through to the final return false after also logging
                // the unsupported block type message.
                LOGGER.debug("The twin positions " + yardStack1 + " and " + yardStack2 + " in ASC block are not in adjacent columns");
            }
        }

        else if (YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(blockType1) && YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(blockType2)) {
            // In a straddle transfer zone the axes are swapped: same row index and column indexes
            // differing by exactly 1.
            if (rowIndex1.equals(rowIndex2)) {
                if (Math.abs(colIndex1 - colIndex2) ==1) {
                    return true;
                } else {
                    LOGGER.debug("The twin positions " + yardStack1 + " and " + yardStack2 + " in straddle transfer zone are not adjacent");
                    return false;
                }
            } else {
                LOGGER.debug("The twin positions " + yardStack1 + " and " + yardStack2 + " in straddle transfer zone are not in same row ");
            }
        }
        else if (YardBlockTypeEnum.TRANSFER_ZONE_WHEELED.equals(blockType1) && YardBlockTypeEnum.TRANSFER_ZONE_WHEELED.equals(blockType2)) {
            // Wheeled transfer zone twins must share one bin, as both containers sit on the same
            // chassis position.
            if(inPos1.isSameBin(inPos2)) {
                return true;
            } else {
                LOGGER.debug( "The twin positions " + yardStack1 + " and " + yardStack2 + " in wheeled transfer zone are not same");
                return false;
            }
        }
        LOGGER.debug( "Block type "+ blockType1 + " , " + blockType2 + " are not supported for twin lifting");

        return false;
    }

    /**
     * Get the relative orientation ("HIGHROW" or "LOWROW") of a position with respect to another position in
     * an origin/destination.
     *
     * @param inPosition1 The first position.
     * @param inPosition2 The second position.
     * @param inSlotOnCarriage The truck position on the carriage where the equipment is intended to be placed.
     *
     * @return The relative orientation of {@code inPosition1} with respect to {@code inPosition2}, or {@code null}
     * if the orientation cannot be determined.
     */
    private String getRelativeOrientation(@NotNull LocPosition inPosition1, @NotNull LocPosition inPosition2,
                                          @NotNull Integer inSlotOnCarriage) {
        // Pairs that are neither both transfer zone nor both protected yard positions keep null,
        // which makes the relative-position check fail.
        String relativeOrientation = null;
        if (inPosition1.isTransferZone() && inPosition2.isTransferZone()) {
            relativeOrientation = getPositionOrientationAtTp(inPosition1, inPosition2, inSlotOnCarriage);
        }
        else if (inPosition1.isProtectedYardPosition() && inPosition2.isProtectedYardPosition()) {
            relativeOrientation = getPositionOrientationInYard(inPosition1, inPosition2);
        }
        LOGGER.info("The position " + inPosition1 + " orientation with respect to " + inPosition2 + " is "
                + relativeOrientation);
        return relativeOrientation;
    }

    /**
     * Get the relative orientation ("HIGHROW" or "LOWROW") of a position at the transfer point with respect to another,
     * based on which of them is closer to the yard block and on the transfer zone's block association.
     *
     * @param inPosition1 A position at the transfer point.
     * @param inPosition2 A position at the transfer point.
     * @param inSlotOnCarriage The truck position (1 or 3) of the carriage onto which the equipment is planned to be placed.
     *                         Used only for landside transfer points.
     * @return The relative orientation of {@code inPosition1} with respect to {@code inPosition2},
     * or {@code null} if it cannot be determined.
     */
    private String getPositionOrientationAtTp(@NotNull LocPosition inPosition1, @NotNull LocPosition inPosition2,
                                              @NotNull Integer inSlotOnCarriage) {
        boolean isPosition1CloserToYardBlockThanPosition2 = false;
        // At a landside point the side is taken from the planned truck slot, not from the
        // positions. Slot 3 marks position 1 as closer to the block, slot 1 as farther.
        if (inPosition1.isLandsideTransferPoint() && inPosition2.isLandsideTransferPoint()) {
            // Truck position can be 1 or 3.
            if (!Arrays.asList(1, 3).contains(inSlotOnCarriage)) {
                LOGGER.debug("Truck position " + inSlotOnCarriage + " not supported");
                return null;
            }
            if (inSlotOnCarriage == 3) {
                isPosition1CloserToYardBlockThanPosition2 = true;
            }
        }
        else if (inPosition1.isWatersideTransferPoint() && inPosition2.isWatersideTransferPoint()) {
            // The ASC block is taken from the request's destination bin whether origins or
            // destinations are being compared, so it is the block the twin is delivered to.
            AbstractBin ascBlock = AscSchedulerUtils.getOwningBlock(_twinLiftFeasibilityRequest.getDestination().getPosBin());
            YardStack originStack1 = getYardStack(inPosition1);
            YardStack originStack2 = getYardStack(inPosition2);
            isPosition1CloserToYardBlockThanPosition2 = TransferZoneDeckerUtils.isTpACloserToStowageBlockThanTpB(
                    originStack1, originStack2, ascBlock);
        }
        // Reached for any transfer zone pair, including pairs that are neither both landside nor
        // both waterside; those keep the default of false for closer to the block.
        AbstractBin tzBin = AscSchedulerUtils.getOwningBlock(inPosition1.getPosBin());
        if (tzBin == null) {
            LOGGER.debug(inPosition1 + " has an invalid bin. Skipping orientation check");
            return null;
        }
        // The zone's association with its block decides which side counts as the high row; see the
        // overload below.
        TZBlockAssociationEnum tzBlockAssociation = TransferZoneAssociation.getTZAssociationEnum(tzBin);
        return getPositionOrientationAtTp(tzBlockAssociation, isPosition1CloserToYardBlockThanPosition2);
    }

    private String getPositionOrientationAtTp(@NotNull TZBlockAssociationEnum inTzBlockAssociation,
                                              boolean inIsPosition1CloserToYardBlockThanPosition2) {
        String orientationAtTp;
        // With ROWHIGH, the position closer to the block is LOWROW. Any other association, null
        // included, inverts this. For example, ROWHIGH with closer gives LOWROW, while a different
        // association with closer gives HIGHROW.
        if (TZBlockAssociationEnum.ROWHIGH.equals(inTzBlockAssociation)) {
            orientationAtTp = (inIsPosition1CloserToYardBlockThanPosition2) ? "LOWROW" : "HIGHROW";
        } else {
            orientationAtTp = (inIsPosition1CloserToYardBlockThanPosition2) ? "HIGHROW" : "LOWROW";
        }
        return orientationAtTp;
    }

    /**
     * Get the relative orientation ("HIGHROW" or "LOWROW") of a position with respect to another in the yard,
     * by comparing their row indexes.
     *
     * @param inPosition1 A yard position.
     * @param inPosition2 A yard position.
     * @return "HIGHROW" if {@code inPosition1} has a higher row index than {@code inPosition2}, otherwise "LOWROW".
     */
    private String getPositionOrientationInYard(@NotNull LocPosition inPosition1, @NotNull LocPosition inPosition2) {
        YardStack pos1YardStack = getYardStack(inPosition1);
        YardStack pos2YardStack = getYardStack(inPosition2);
        Long wiYardRowIndex = getPosRowIndex(pos1YardStack);
        Long twinWiYardRowIndex = getPosRowIndex(pos2YardStack);
        // Equal row indexes give LOWROW for both containers. For example, rows 6 and 5 give
        // HIGHROW for the first and LOWROW for the second.
        return ((wiYardRowIndex > twinWiYardRowIndex) ? "HIGHROW" : "LOWROW");

    }

    /**
     * The two UFVs' current door directions are compared with each other, and the two planned
     * directions with each other. A unit's current direction is never compared with its own
     * planned one.
     */
    private boolean isCurrentAndPlannedDoorDirSame(){
        final UnitFacilityVisit ufv = _twinLiftFeasibilityRequest.getUfv();
        final UnitFacilityVisit twinUfv = _twinLiftFeasibilityRequest.getTwinUfv();
        if (ufv == null || twinUfv == null) {
            LOGGER.debug("Skipping door direction check as " + _moveInfo + " and " + _twinMoveInfo + " has no ufv linked to it");
            return false;
        }
        DoorDirectionEnum firstUfvDoorDir = ufv.getUfvDoorDirection();
        // A null direction becomes UNKNOWN, so two unset directions count as matching, while one
        // unset and one set do not.
        if (firstUfvDoorDir == null) {
            firstUfvDoorDir = DoorDirectionEnum.UNKNOWN;
        }
        DoorDirectionEnum firstWiDoorDir = _twinLiftFeasibilityRequest.getMovePlannedDoorDirection();
        if (firstWiDoorDir == null) {
            firstWiDoorDir = DoorDirectionEnum.UNKNOWN;
        }
        DoorDirectionEnum secondUfvDoorDir = twinUfv.getUfvDoorDirection();
        if (secondUfvDoorDir == null) {
            secondUfvDoorDir = DoorDirectionEnum.UNKNOWN;
        }
        DoorDirectionEnum secondWiDoorDir = _twinLiftFeasibilityRequest.getTwinMovePlannedDoorDirection();
        if (secondWiDoorDir == null) {
            secondWiDoorDir = DoorDirectionEnum.UNKNOWN;

        }

        // Both comparisons must hold; a match on current directions alone is not enough.
        return firstUfvDoorDir.equals(secondUfvDoorDir) && firstWiDoorDir.equals(secondWiDoorDir);
    }

    private YardBlockTypeEnum getYardBlockType(@NotNull YardStack inYardStack) {
        // The block type is read from the stack's owning block, so a stack without one is not
        // handled here.
        return inYardStack.getOwningBlock().getAyblkBlockType();
    }

    private Long getPosColIndex(@NotNull YardStack inYardStack) {
        return inYardStack.getAstColIndex();
    }

    private Long getPosRowIndex(@NotNull YardStack inYardStack) {
        // The row index comes from the stack's yard section and the column index from the stack
        // itself, and both are compared in areYardStacksAdjacent.
        return inYardStack.getYardSection().getAsnRowIndex();
    }

    @Nullable
    private YardStack getYardStack(@NotNull LocPosition inPos) {
        // Positions without a bin, such as positions not in the yard, return null instead of
        // throwing.
        if (inPos.getPosBin() == null) {
            return null;
        }
        AbstractBin bin = inPos.getPosBin();
        // Only bins that are YardStack instances have the row, column and block data that the
        // callers read.
        if (!AbstractBin.isBinInstanceOf(bin, YardStack.class)) {
            return null;
        }
        // The stack is reloaded by the bin's gkey so that it is accessed as a YardStack.
        return YardStack.hydrate(bin.getAbnGkey());
    }
}
