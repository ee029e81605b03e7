package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.esb.autodb.util.DoorDirectionUtil;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {

    private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);

    @Override
    public void recordWiYardMoveForIncompletePrevWi(@NotNull WorkInstruction inWi, @NotNull WiMoveStageEnum inNewWiMoveStage) throws BizViolation {

        // Only the immediately preceding WI is checked. Earlier WIs in a chain are not walked, and
        // a previous WI that is already carry or put complete is left alone.
        WorkInstruction prevWi = inWi.getPreviousWorkInstruction();
        if (prevWi != null && !prevWi.isCarryOrPutComplete()) {
            LOGGER.warn("Completing " + prevWi.getWiMoveStage().getName() + " " + prevWi.describeWi() + " which precedes " + inWi.describeWi());
            recordWiYardMove(prevWi, inNewWiMoveStage, null);
        }
    }

    @Nullable
    private static LocPosition recordUfvYardMove(@NotNull UnitFacilityVisit inUfv, LocPosition inActualPos,
                                                 @Nullable WorkInstruction inWi) throws BizViolation {

        LocPosition finalPos;
        // With a WI the recorded position is chosen from the WI and the reported position. Without
        // one the reported position is used as is, and an invalid position fails the whole move.
        if (inWi != null) {
            finalPos = pickPositionForRecordingYardMove(inWi, inActualPos);
            completeIfMockTestYardWi(inWi, finalPos);
        } else {
            finalPos = inActualPos;
        }
        if (!isValidLocPositionForYardMove(finalPos)) {
            String error = "Unable to record move against ECI position [" + finalPos + "] because it is invalid, and we don't have a WI";
            LOGGER.error(error);
            throw BizFailure.create(error);
        }
        String orientation = null;
        /*
          If the position has no orientation, fall back to the WI's door direction.
         */
        if (finalPos.getPosOrientation() != null && !finalPos.getPosOrientation().isEmpty()) {
            orientation = finalPos.getPosOrientation();
        } else if (inWi != null && inWi.getWiDoorDirection() != null) {
            orientation = inWi.getWiDoorDirection().getKey();
        }
        if ((orientation == null || orientation.isEmpty()) && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Cannot resolve orientation for position[%s]", finalPos.toString()));
        }
        // Slot on carriage always comes from the reported position, even when the WI picked a
        // different final position. An empty value is stored as null.
        String slotOnCarriage = (inActualPos != null && StringUtils.isNotEmpty(inActualPos.getPosSlotOnCarriage()))
                ? inActualPos.getPosSlotOnCarriage() : null;

        // The position is rebuilt so the resolved orientation and slot on carriage can be set. The
        // operational position id is not a factory argument and is copied on the next line.
        LocPosition posToUseForYardMove = LocPosition.createLocPosition(finalPos.getPosLocType(), finalPos.getPosLocId(),
                finalPos.getPosLocGkey(), finalPos.getPosSlot(), orientation, slotOnCarriage);
        posToUseForYardMove.updatePosOperationalPosId(finalPos.getPosOperationalPosId());
        // The ufv door direction may overwrite or clear the orientation chosen above, so this must
        // run after the rebuild and before the move is recorded.
        updatePosOrientationIfNecessary(posToUseForYardMove, inWi, inUfv.getUfvDoorDirection());
        getUnitManager().recordAutomatedUnitYardMove(inUfv, posToUseForYardMove);

        // The caller gets the chosen position, not the rebuilt one, so orientation and
        // slot-on-carriage adjustments are not visible to it.
        return finalPos;
    }

    @Override
    @NotNull
    public EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull Che inChe) {
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, false);
    }

    @Override
    @NotNull
    public EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull Che inChe, boolean inSuppressDuplicates) {
        // With no WI or unit reference, the CHE's last known position is used as the event
        // position.
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, null, null,
                inChe.getCheLastKnownLocPos(), inSuppressDuplicates);
    }

    @Override
    @NotNull
    public EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull Che inChe, @Nullable WorkInstruction inWi) {
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inWi, null);
    }

    @Override
    @NotNull
    public List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitReference) {
        return registerEcEvent(inEceventTypeDescription, inEventTime, inWorkAssignment, inUnitReference, null, null, false,null);
    }

    @Override
    @NotNull
    public EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull Che inChe, @Nullable WorkInstruction inWi, @Nullable String inUnitReference) {
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inWi, inUnitReference, null, false);
    }

    @Override
    @NotNull
    public EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull Che inChe, @Nullable WorkInstruction inWi, @Nullable String inUnitReference,
                                   @Nullable LocPosition inPosition, boolean inSuppressDuplicates) {
        String unitIdName = (inWi == null) ? null : inWi.getPrimaryEqId();
        // This path always records a non-twin move, and the unit id is the WI's primary equipment
        // id, or null without a WI.
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, unitIdName, inWi, inUnitReference, inPosition, false, inSuppressDuplicates);
    }

    @NotNull
    private EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                    @NotNull Che inChe, @Nullable String inUnitId, @Nullable WorkInstruction inWi,
                                    @Nullable String inUnitReference, @Nullable LocPosition inPosition, boolean inIsTwin,
                                    boolean inSuppressDuplicates) {
        WorkAssignment workAssignment = null;
        if (inWi != null) {
            // An ITV event is tied to the WI's ITV work assignment. Any other CHE is tied to the
            // CHE work assignment, so the same WI can yield different assignment ids per machine.
            if (inChe.isItv()) {
                workAssignment = inWi.getWiItvWorkAssignment();
            } else {
                workAssignment = inWi.getWiCheWorkAssignment();
            }
        }
        // Transaction id and trolley type are always null on this path.
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inUnitId, inWi, workAssignment,
                               inUnitReference, null, inPosition, inIsTwin, null, inSuppressDuplicates);
    }

    @NotNull
    private EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                    @NotNull Che inChe, @Nullable String inUnitId, @Nullable WorkInstruction inWi,
                                    @Nullable WorkAssignment inWa, @Nullable String inUnitReference,
                                    @Nullable String inTransactionId, @Nullable LocPosition inPosition, boolean inIsTwinMove,
                                    @Nullable String inTrolleyType, boolean inSuppressDuplicates) {

        WorkQueue wq = (inWi == null || inWi.getWiWorkQueue() == null) ? null : inWi.getWiWorkQueue();
        String workQueueName = (wq == null) ? null : wq.getWqName();
        // The point of work comes from the work queue's shift first and falls back to the CHE's
        // own point of work. It is null only when both are missing.
        PointOfWork pow = (wq == null) ? null : wq.getWqPowViaWorkShift();
        if (pow == null) {
            pow = inChe.getChePointOfWork();
        }
        String powName = (pow == null) ? null : pow.getPointofworkName();
        String wiMoveKind = (inWi == null || inWi.getWiMoveKind() == null) ? null : inWi.getWiMoveKind().getKey();
        Long waGkey = (inWa == null) ? null : inWa.getWorkassignmentGkey();
        String waId = (inWa == null) ? null : inWa.getWorkassignmentIdentifier();

        EcEvent ece = EcEvent.create(inEceventTypeDescription,
                inEventTime,
                inChe,
                inUnitId,
                workQueueName,
                powName,
                wiMoveKind,
                inIsTwinMove,
                waGkey,
                waId,
                inUnitReference,
                inTransactionId,
                inPosition,
                inTrolleyType,
                inSuppressDuplicates);

        // Start distance, carry distance and estimated move time are only set when a WI is given.
        // Events without a WI leave them at whatever create produced.
        if (inWi != null) {
            ece.setEceventStartDistance(inWi.getMvhsDistToStart());
            ece.setEceventTravelDistance(inWi.getMvhsDistOfCarry());
            ece.setEceventLastEstMoveTime(inWi.getWiEstimatedMoveTime());
        }

        // The description is assembled on every call, even when debug logging is off.
        StringBuilder stringBuilder = new StringBuilder("registered " + ece);

        if (inWa != null) {
            stringBuilder.append(" " + inWa.describeWa());
        }
        if (inWi != null) {
            stringBuilder.append(" " + inWi.describeWi());
        }
        if (inUnitReference != null) {
            stringBuilder.append(" UnitRef:" + inUnitReference);
        }
        if (inPosition != null) {
            stringBuilder.append(" LocPos:" + inPosition);
            if (inPosition.getPosOperationalPosId() != null) {
                stringBuilder.append(" OperationalPos:" + inPosition.getPosOperationalPosId());
            }
        }
        if (inIsTwinMove) {
            stringBuilder.append(" Twin");
        }
        LOGGER.debug(stringBuilder.toString());

        return ece;
    }

    @Override
    @NotNull
    public List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                         @NotNull Che inChe, @NotNull List<WorkInstruction> inWiList) {
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inWiList, null, null);
    }

    @Override
    @NotNull
    public List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                         @NotNull Che inChe, @NotNull List<WorkInstruction> inWiList,
                                         @Nullable String inUnitReference) {
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inWiList, inUnitReference, null);
    }

    /**
     * The checks run in a fixed order and each return ends the decision. The position is changed
     * in place, and a null WI or null current door direction leaves it as it is. The WI's
     * from-position is dereferenced without a null check for the listed move kinds.
     */
    private static void updatePosOrientationIfNecessary(@NotNull LocPosition inLocPosition,
                                                        @Nullable WorkInstruction inWi,
                                                        @Nullable DoorDirectionEnum inCurrentDoorDirection) {

        if (inWi == null) {
            return;
        }
        if (inCurrentDoorDirection == null) {
            LOGGER.trace("Null door direction on CHE inside updatePosOrientationIfNecessary");
            return;
        }
        //Process only those wi move kinds for which orientation must be calculated
        List<WiMoveKindEnum> expectedWiKind = Arrays.asList(WiMoveKindEnum.VeslDisch, WiMoveKindEnum.Receival, WiMoveKindEnum.YardMove, WiMoveKindEnum.YardShift);
        if (!expectedWiKind.contains(inWi.getWiMoveKind())) {
            LOGGER.trace("Irrelevant movekind " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
            return;
        }

        //If door direction is any and from and to positions are in same block, maintain the current door direction
        if (DoorDirectionEnum.ANY.equals(inWi.getWiDoorDirection()) && inWi.getWiFromPosition().isSameBlock(inLocPosition)) {
            inLocPosition.setPosOrientation(inCurrentDoorDirection.getName());
            LOGGER.trace("Keeping the door direction " + inCurrentDoorDirection.getName() + " for the intra block move " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
            return;
        }
        // For yard moves onto a cantilever transfer point, recompute the door direction on the ITV
        if (WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind())) {
            boolean isWiFromPositionCltp = inWi.getWiFromPosition().isCantileverTransferPoint();
            boolean isFinalPositionCltp = inLocPosition.isCantileverTransferPoint();
            // Only a move from a non-cantilever point onto a cantilever transfer point takes this
            // branch. It returns even when no direction could be computed, so the later transfer
            // zone logic never runs for it.
            if (!isWiFromPositionCltp && isFinalPositionCltp) {
                DoorDirectionEnum doorDirection = computeDoorDirectionOnItvIfApplicable(inLocPosition, inCurrentDoorDirection);
                if (doorDirection != null) {
                    // The computed direction is stored on the unit visit, and the position
                    // orientation is then cleared. The unit's door direction therefore becomes the
                    // source of truth rather than the position.
                    inWi.getWiUfv().updateCurrentDoorDir(doorDirection);
                    //Reset orientation
                    inLocPosition.setPosOrientation(null);
                    LOGGER.trace("Computed door direction on che " + doorDirection.getName() + " for the inter block move " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
                }
                return;
            }
        }
        // For kinds other than Receival, a specific door direction on the WI leaves the
        // orientation untouched. With ANY, a non-protected position has its orientation cleared.
        if (!WiMoveKindEnum.Receival.equals(inWi.getWiMoveKind())) {
            if (!DoorDirectionEnum.ANY.equals(inWi.getWiDoorDirection())) {
                LOGGER.trace("Door direction is not ANY for " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
                return;
            } else if (!inLocPosition.isProtectedYardPosition()) {
                inLocPosition.setPosOrientation(null);
                LOGGER.trace("Keeping the door direction " + inCurrentDoorDirection.getName() + " for " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
                return;
            }
        }
        // Receival always reaches this point. Other kinds reach it only when the WI door direction
        // is ANY and the target is a protected yard position. The orientation is then derived from
        // the transtainer transfer zone block of the WI's from-position.
        AbstractBin wiBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(inWi.getWiFromPosition());
        StackBlock tzBlock = StackBlock.downcast(wiBlockBin);
        if (tzBlock == null) {
            LOGGER.debug("Block not found for " + inWi.getWiFromPosition()  + " for " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
            return;
        }
        if (!tzBlock.isTranstainerTransferZoneBlock()) {
            LOGGER.debug("Block " + tzBlock + " is not a transtainer TZ for " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
            return;
        }
        DoorDirectionEnum ufvDoorDirection = DoorDirectionUtil.computeDoorDirectionForMoveFromTzToStowage(
                tzBlock, inCurrentDoorDirection);
        // Door direction for moves from a transtainer TZ to stowage
        if (ufvDoorDirection != null) {
            inLocPosition.setPosOrientation(ufvDoorDirection.getName());
        }
    }

    @Nullable
    private static DoorDirectionEnum computeDoorDirectionOnItvIfApplicable(@NotNull LocPosition inTzPosition, @NotNull DoorDirectionEnum inCurrentDoorDirection) {
        // Returns null when the position is not in a transtainer transfer zone block, when the
        // block lacks a direction or traffic direction, or when the traffic is neither ASCENDING
        // nor DESCENDING.
        StackBlock tzBlock = StackBlock.downcast(TransferZoneDeckerUtils.getBinLevelBlock(inTzPosition));
        if (tzBlock == null) {
            LOGGER.trace("Block not found for " + inTzPosition + " inside computeDoorDirectionOnItvIfApplicable");
            return null;
        }
        if (!tzBlock.isTranstainerTransferZoneBlock()) {
            LOGGER.trace("Block " + tzBlock + " is not a transtainer TZ inside computeDoorDirectionOnItvIfApplicable");
            return null;
        }
        CompassDirectionEnum tzBlockDoorDirection = tzBlock.getStkblkDirection();
        TrafficDirectionEnum tzTrafficDirection = tzBlock.queryTrafficDirection();
        if(tzBlockDoorDirection == null || tzTrafficDirection == null) {
            LOGGER.trace("Could not determine door direction, returning null for TZ block direction " + tzBlockDoorDirection + ", traffic direction " + tzTrafficDirection + ", " + inCurrentDoorDirection + " inside computeDoorDirectionOnItvIfApplicable");
            return null;
        }
        if (!(TrafficDirectionEnum.ASCENDING.equals(tzTrafficDirection) || TrafficDirectionEnum.DESCENDING.equals(tzTrafficDirection))) {
            LOGGER.trace("Unsupported traffic direction " + tzTrafficDirection + " for " + tzBlock.getBlockName() + ", returning null inside computeDoorDirectionOnItvIfApplicable");
            return null;
        }
        DoorDirectionEnum doorDir = DoorDirectionUtil.computeDoorDirOnItvBasedOnTzTrafficDir(tzBlockDoorDirection, tzTrafficDirection, inCurrentDoorDirection);
        LOGGER.trace("Door direction on ITV " + doorDir + " inside computeDoorDirectionOnItvIfApplicable");
        return doorDir;
    }

    /**
     * Record work assignment yard move for any incomplete previous WIs
     */
    @Override
    public void recordWaYardMoveForAnyIncompletePrevWis(@NotNull WorkAssignment inWorkAssignment, @NotNull WiMoveStageEnum inNewWiMoveStage) throws BizViolation {

        for (WorkInstruction wi : ControlUtils.listWisForWa(inWorkAssignment)) {
            recordWiYardMoveForIncompletePrevWi(wi, inNewWiMoveStage);
        }
    }

    /**
     * Plan carry WIs from previous WA, if any.
     */
    @Override
    public void planCarryWisFromPrevWa(@NotNull WorkAssignment inWorkAssignment, @NotNull LocPosition inPlanPos) {

        // Each WI on the assignment gets a WI to the plan position for the same unit and work
        // queue. The ITV id, carry CHE id and carry CHE index are carried over, and the stage is
        // set to carry underway.
        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
        if (wis.isEmpty()) {
            LOGGER.warn("planCarryWisFromPrevWa found no WIs on " + inWorkAssignment.describeWa());
            return;
        }
        for (WorkInstruction wi : wis) {
            WorkInstruction wiToEc = WorkInstruction.findOrCreateWorkInstructionToPosition(wi.getWiUyv(), inPlanPos, wi.getWiWorkQueue());
            wiToEc.setItvFromItvId(wi.getWiItvId());
            wiToEc.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            wiToEc.updateMvhsCarryCheId(wi.getMvhsCarryCheId());
            wiToEc.updateMvhsCarryCheIndex(wi.getMvhsCarryCheIndex());
            HibernateApi.getInstance().saveOrUpdate(wiToEc);
            LOGGER.debug("Created " + wiToEc.getWiMoveStage().getName() + " " + wiToEc.describeWi());
        }
        // A single flush follows all saves. An assignment with no WIs returns before any flush.
        HibernateApi.getInstance().flush();
    }

    /**
     * Completes the yard WI of a test unit unless N4 is configured to complete moves.
     */
    private static void completeIfMockTestYardWi(@NotNull WorkInstruction inWi, @Nullable LocPosition inLocPosition) {
        // A missing user context is treated like the setting being off, so test units are then
        // completed here.
        UserContext uc = ContextHelper.getThreadUserContext();
        if (uc == null || !InventoryConfig.N4_TO_COMPLETE_MOVES.isOn(uc)) {
            UnitFacilityVisit ufv = inWi.getWiUfv();
            if (ufv.getUfvUnit().isUnitTestUnit()) {
                // A test unit's WI must already be carry or put complete; otherwise the whole yard
                // move fails.
                if (!inWi.isCarryOrPutComplete()) {
                    throw BizFailure.create("Expecting to find " + inWi.describeWi() + " carry or put complete, actual " + inWi.getWiMoveStage().getName());
                }
                assert inWi.getWiToPosition() != null;
                LocTypeEnum toPosLocType = inWi.getWiToPosition().getPosLocType();
                // A null actual position skips both location checks and the WI is completed.
                if (inLocPosition != null && !inLocPosition.getPosLocType().equals(toPosLocType)) {
                    LOGGER.warn("Not completing yard move " + inWi.describeWi() + " complete position has a different locType than plan position [planLocType=" + toPosLocType + " completeLocType=" + inLocPosition.getPosLocType() + "]");
                    return;
                }
                // Only yard positions are compared by block; other matching loc types complete
                // without a block check.
                if (inLocPosition != null && LocTypeEnum.YARD.equals(inLocPosition.getPosLocType())
                        && !matchLocation(inWi.getWiToPosition(), inLocPosition)) {
                    LOGGER.warn("Move is not compelte. Planned and actual locations do not match for " + inWi.describeWi());
                    return;
                }
                LOGGER.info("Completing yard move for TestUnit: " + inWi.describeWi());
                inWi.completeForMockTestUnit();
                HibernateApi.getInstance().saveOrUpdate(inWi);
            }
        }
    }

    private static boolean matchLocation(LocPosition inWiToPosition, LocPosition inCompletePosition) {
        AbstractBlock plannedblock = BinModelHelper.getBlockFromModelBin(inWiToPosition.getPosBin());
        AbstractBlock actualBlock = BinModelHelper.getBlockFromModelBin(inCompletePosition.getPosBin());
        // This assert is only checked when assertions are enabled; otherwise a null actual block
        // fails at the name comparison.
        assert actualBlock != null;
        // A planned position with no resolvable block accepts any actual block.
        if (plannedblock == null) {
            return true;
        }
        if (!plannedblock.getBlockName().equals(actualBlock.getBlockName())) {
            // Inside a transfer zone, a different block name is always a mismatch.
            if (inWiToPosition.isTransferZone()) {
                return false;
            }
            // Different blocks still match when they share the same block code chars
            String plannedBlockCodeChar = String.valueOf(plannedblock.getField(YardField.AYBLK_CODE_CHARS));
            // String.valueOf turns a null field into "null", so two blocks that both lack code
            // chars count as matching.
            String actualBlockCodeChar = String.valueOf(actualBlock.getField(YardField.AYBLK_CODE_CHARS));
            return plannedBlockCodeChar.equals(actualBlockCodeChar);
        }
        return true;
    }

}
