package com.talbero.control.business.model;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {

    static private final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);


    @Override
    public void updateHistoryChesForCarry(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inCarryChe) {

        // Stores in the WI the FETCH, CARRY and PUT CHEs, based on the move purpose of its ITV WA.
        if (!inCarryChe.isItv()) {
            LOGGER.warn("Not updating move history for " + inCarryChe + " with " + inCarryChe.getCheKindEnum());
            return;
        }
        setHistoryChe(inWorkInstruction, inCarryChe, CheMoveRoleTypeEnum.CARRY);

        // Assumes the WI has a work queue. The POW is looked up in the thread's yard and may be
        // missing, leaving powChe null.
        PointOfWork pow = inWorkInstruction.getWiWorkQueue().getWqPowViaWorkShift();
        Che powChe = null;
        if (pow != null) {
            Long powCheId = pow.getPointofworkCheId();
            if (powCheId != null) {
                powChe = Che.findChe(powCheId, ContextHelper.getThreadYard());
            }
        }

        WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
        if (itvWa == null) {
            LOGGER.debug("No ITV WA on " + inWorkInstruction.describeWi() + " for setting the FETCH/PUT CHE");
        } else if (WaMovePurposeEnum.ITV_RECEIVE.equals(itvWa.getWorkassignmentMovePurposeEnum())) {
            LocPosition fromPos = inWorkInstruction.getWiFromPosition();
            WorkInstruction prevWorkInstruction = inWorkInstruction.getPreviousWorkInstruction();
            // The from position must be non-null here. When picking up from an asynchronous
            // transfer point with an earlier WI in the chain, the carrying ITV is also the FETCH
            // CHE.
            if (fromPos.isAsynchronousTp() && prevWorkInstruction != null) {
                //The carry CHE also fetched from the asynchronous transfer point, so it is the FETCH CHE
                setHistoryChe(inWorkInstruction, inCarryChe, CheMoveRoleTypeEnum.FETCH);
            } else if (!inWorkInstruction.isYardMove() && !WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind())
                    && !WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind())) {
                // For discharges the FETCH CHE is the POW's CHE. If the POW has no CHE, FETCH is
                // left unchanged rather than cleared.
                if (WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind()) || WiMoveKindEnum.RailDisch.equals(inWorkInstruction.getWiMoveKind())) {
                    //Set POW CHE in place of FETCH CHE
                    if (powChe != null) {
                        setHistoryChe(inWorkInstruction, powChe, CheMoveRoleTypeEnum.FETCH);
                    }
                }
            } else if (prevWorkInstruction != null) {
                //set the previous carry CHE as the FETCH CHE
                Che fetchChe = prevWorkInstruction.getWiChe();
                setHistoryChe(inWorkInstruction, fetchChe, CheMoveRoleTypeEnum.FETCH);
            }

        } else if (WaMovePurposeEnum.ITV_DELIVER.equals(itvWa.getWorkassignmentMovePurposeEnum())) {
            LocPosition toPos = inWorkInstruction.getWiToPosition();
            // The to position must be non-null. Delivering to an asynchronous transfer point makes
            // the carrying ITV the PUT CHE as well.
            if (toPos.isAsynchronousTp()) {
                setHistoryChe(inWorkInstruction, inCarryChe, CheMoveRoleTypeEnum.PUT);
            } else if (!inWorkInstruction.isYardMove() && !WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind())
                    && !WiMoveKindEnum.RailDisch.equals(inWorkInstruction.getWiMoveKind())) {
                if (WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind())) {
                    //Set POW CHE in place of PUT CHE
                    if (powChe != null) {
                        setHistoryChe(inWorkInstruction, powChe, CheMoveRoleTypeEnum.PUT);
                    }
                }
            } else {
                //set the next carry CHE as the PUT CHE
                WorkInstruction nextWorkInstruction = inWorkInstruction.getNextWorkInstruction();
                // Without a next WI, PUT is left as it was. A next WI with no CHE clears PUT.
                if (nextWorkInstruction != null) {
                    Che putChe = nextWorkInstruction.getWiChe();
                    setHistoryChe(inWorkInstruction, putChe, CheMoveRoleTypeEnum.PUT);
                }
            }
        } else if (WaMovePurposeEnum.ECS_MOVE.equals(itvWa.getWorkassignmentMovePurposeEnum())) {
            // For ECS moves, loads record the POW's CHE as PUT and every other move kind records
            // the carrying ITV.
            if (WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind())) {
                //Set POW CHE in place of PUT CHE
                if (powChe != null) {
                    setHistoryChe(inWorkInstruction, powChe, CheMoveRoleTypeEnum.PUT);
                }
            } else {
                setHistoryChe(inWorkInstruction, inCarryChe, CheMoveRoleTypeEnum.PUT);
            }
        }


        // Pushes the pending WI history updates to the database before returning, so later queries
        // in the same session see them.
        HibernateApi.getInstance().flush();
    }

    @Override
    public void updateHistoryChesForCarryOnly(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inCarryChe) {

        // Only ITV and automated straddle carriers are recorded as the CARRY CHE
        if (!inCarryChe.isItv() && !inCarryChe.isAutoStrad()) {
            LOGGER.warn("Not updating move history for " + inCarryChe + " with " + inCarryChe.getCheKindEnum());
            return;
        }
        setHistoryChe(inWorkInstruction, inCarryChe, CheMoveRoleTypeEnum.CARRY);
    }

    /**
     * Writes the CHE for one role into that role's pair of WI fields: the CHE id as the index and
     * the CHE short name as the id. A null CHE clears the pair to index 0 and an empty id. Each
     * branch writes only when the stored index differs, so repeated calls with the same CHE leave
     * the WI untouched.
     */
    private void setHistoryChe(@NotNull WorkInstruction inWi, Che inChe, CheMoveRoleTypeEnum inCheMoveRole) {
        if (inChe == null) {
            Long zeroValue = 0L;
            if (inCheMoveRole.equals(CheMoveRoleTypeEnum.FETCH)) {
                // A null stored index is not equal to 0, so a never-set FETCH slot is also reset
                // to 0 and an empty id.
                if (!zeroValue.equals(inWi.getMvhsFetchCheIndex())) {
                    inWi.updateMvhsFetchCheIndex(0L);
                    inWi.updateMvhsFetchCheId("");
                }
            } else if (inCheMoveRole.equals(CheMoveRoleTypeEnum.CARRY)) {
                if (!zeroValue.equals(inWi.getMvhsCarryCheIndex())) {
                    inWi.updateMvhsCarryCheIndex(0L);
                    inWi.updateMvhsCarryCheId("");
                }
            } else if (inCheMoveRole.equals(CheMoveRoleTypeEnum.PUT)) {
                if (!zeroValue.equals(inWi.getMvhsPutCheIndex())) {
                    inWi.updateMvhsPutCheIndex(0L);
                    inWi.updateMvhsPutCheId("");
                }
            }
        } else {
            if (inCheMoveRole.equals(CheMoveRoleTypeEnum.FETCH)) {
                // The stored index is compared with the CHE id, so a CHE with the same id but a
                // changed short name does not refresh the stored name.
                if (inWi.getMvhsFetchCheIndex() == null || !inWi.getMvhsFetchCheIndex().equals(inChe.getCheId())) {
                    inWi.updateMvhsFetchCheIndex(inChe.getCheId());
                    inWi.updateMvhsFetchCheId(inChe.getCheShortName());
                }
            } else if (inCheMoveRole.equals(CheMoveRoleTypeEnum.CARRY)) {
                if (inWi.getMvhsCarryCheIndex() == null || !inWi.getMvhsCarryCheIndex().equals(inChe.getCheId())) {
                    inWi.updateMvhsCarryCheIndex(inChe.getCheId());
                    inWi.updateMvhsCarryCheId(inChe.getCheShortName());
                }
            } else if (inCheMoveRole.equals(CheMoveRoleTypeEnum.PUT)) {
                if (inWi.getMvhsPutCheIndex() == null || !inWi.getMvhsPutCheIndex().equals(inChe.getCheId())) {
                    inWi.updateMvhsPutCheIndex(inChe.getCheId());
                    inWi.updateMvhsPutCheId(inChe.getCheShortName());
                }
            }
        }
    }

    // Resets the decking restriction, yard stowage type and preferred transfer locations of the WI and its UFV.
    @Override
    public void resetPrefTransferFields(@NotNull WorkInstruction inWorkInstruction) {
        // Assumes the WI has a UFV. The WI and the UFV are both reset.
        inWorkInstruction.setFieldValue(MovesField.WI_DECKING_RESTRICT, DeckingRestrictionEnum.NONE);
        inWorkInstruction.setFieldValue(MovesField.WI_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.NONE);
        UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
        ufv.setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.EITHER);
        ufv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.NONE);
    }

    @Override
    public void updateWiMoveHistoryTimeField(@NotNull WorkAssignment inWorkAssignment, @NotNull MetafieldId inMetafieldId, @Nullable Date inNewTime) {
        List<WorkInstruction> wiList = getControlFinder().findWisForWaOrWaChe(inWorkAssignment);
        if (wiList.isEmpty()) {
            LOGGER.debug("update " + inMetafieldId + ": no WIs for " + inWorkAssignment.describeWa());
        } else {
            // The WA's move purpose is passed on so that FETCH and PUT times can backfill the
            // dispatch times.
            this.updateWiMoveHistoryTimeField(wiList, inMetafieldId, inWorkAssignment.getWorkassignmentMovePurposeEnum(), inNewTime);
        }
    }

    @Override
    public void updateWiMoveHistoryTimeField(@NotNull List<WorkInstruction> inWorkInstructionList, @NotNull MetafieldId inMetafieldId, @NotNull WaMovePurposeEnum inMovePurposeEnum, @Nullable Date inNewTime) {
        for (WorkInstruction wi : inWorkInstructionList) {
            LOGGER.trace("setting " + inMetafieldId.getFieldId() + " of " + wi.describeWi() + " to " + inNewTime);
            // A metafield not listed below is ignored silently for every WI.
            if (MovesField.MVHS_TIME_CARRY_CHE_DISPATCH.equals(inMetafieldId)) {
                wi.updateMvhsTimeCarryCheDispatch(inNewTime);
            } else if (MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY.equals(inMetafieldId)) {
                wi.updateMvhsTimeCarryCheFetchReady(inNewTime);
            } else if (MovesField.MVHS_TIME_CARRY_CHE_PUT_READY.equals(inMetafieldId)) {
                wi.updateMvhsTimeCarryChePutReady(inNewTime);
            } else if (MovesField.MVHS_TIME_CARRY_COMPLETE.equals(inMetafieldId)) {
                wi.updateMvhsTimeCarryComplete(inNewTime);
            } else if (MovesField.MVHS_TIME_DISPATCH.equals(inMetafieldId)) {
                wi.updateMvhsTimeDispatch(inNewTime);
            } else if (MovesField.MVHS_TIME_FETCH_CHE_DISPATCH.equals(inMetafieldId)) {
                wi.updateMvhsTimeFetchCheDispatch(inNewTime);
            } else if (MovesField.MVHS_TIME_FETCH.equals(inMetafieldId)) {
                wi.updateMvhsTimeFetch(inNewTime);
                // The backfill happens only while the FETCH dispatch time is still null. The
                // copied PUT dispatch time of the previous WI may itself be null.
                if (WaMovePurposeEnum.ITV_RECEIVE.equals(inMovePurposeEnum) && wi.getMvhsTimeFetchCheDispatch() == null) {
                    //If the FETCH CHE dispatch is null and move purpose is "ITV Receive", populate FETCH CHE dispatch from previous WI PUT CHE dispatch.
                    WorkInstruction prevWi = wi.getPreviousWorkInstruction();
                    if (prevWi != null) {
                        //Checking the null wi, as previous WI can be null
                        wi.updateMvhsTimeFetchCheDispatch(prevWi.getMvhsTimePutCheDispatch());
                    }
                }
            } else if (MovesField.MVHS_TIME_PUT_CHE_DISPATCH.equals(inMetafieldId)) {
                wi.updateMvhsTimePutCheDispatch(inNewTime);
            } else if (MovesField.MVHS_TIME_PUT.equals(inMetafieldId)) {
                wi.updateMvhsTimePut(inNewTime);
                // Mirror of the FETCH case: the PUT dispatch time is copied from the next WI's
                // FETCH dispatch time, only when it is still unset.
                if (WaMovePurposeEnum.ITV_DELIVER.equals(inMovePurposeEnum) && wi.getMvhsTimePutCheDispatch() == null) {
                    WorkInstruction nextWi = wi.getNextWorkInstruction();
                    if (nextWi != null) {
                        //If the PUT CHE dispatch is null and move purpose is "ITV Deliver", populate PUT CHE dispatch from next WI FETCH CHE dispatch.
                        //Checking the null wi, as next WI can be null
                        wi.updateMvhsTimePutCheDispatch(nextWi.getMvhsTimeFetchCheDispatch());
                    }
                }
            } else if (MovesField.MVHS_T_Z_ARRIVAL_TIME.equals(inMetafieldId)) {
                wi.updateMvhsTZArrivalTime(inNewTime);
            } else if (MovesField.MVHS_TIME_DISCHARGE.equals(inMetafieldId)) {
                wi.updateMvhsTimeDischarge(inNewTime);
            }
        }

    }

    @Override
    public void recordWaMoveEvent(@NotNull WorkAssignment inWorkAssignment, @NotNull LocPosition inNewPos) throws BizViolation {
        List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
        // A null list is treated like an empty one: a warning is logged and no exception is
        // thrown.
        if (wiList != null && !wiList.isEmpty()) {
            // The position is checked once, before the loop, so an invalid position moves none of
            // the WA's units.
            if (!isValidLocPositionForYardMove(inNewPos)) {
                String posDiagnosticStr = inNewPos != null ? "invalid position [" + inNewPos.toString() + "]" : "null position";
                String error = "Unable to record move with " + posDiagnosticStr;
                LOGGER.error(error);
                throw BizFailure.create(error);
            }

            for (WorkInstruction wi : wiList) {
                //inNewPos may not have the orientation. In that case we decorate the inNewPos with wi's door direction
                LocPosition newPos = decoratePositionWithOrientationBasedOnWiDoorDirection(inNewPos, wi);
                getUnitManager().recordAutomatedUnitYardMove(wi.getWiUfv(), newPos);
            }
        } else {
            LOGGER.warn("No WIs found in recordWaMoveEvent(), " + inWorkAssignment.describeWa());
        }
    }


    @Override
    public void rollbackWorkAssignmentStatus(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
        // Rollback is an advance to REJECTED with no expected current status.
        advanceWorkAssignmentStatus(inWorkAssignment, (WaStatusEnum) null, WaStatusEnum.REJECTED);
    }

    @Override
    public void advanceWorkAssignmentStatus(@NotNull WorkAssignment inWorkAssignment, @Nullable WaStatusEnum inExpectedCurStatus, @NotNull WaStatusEnum inNewStatus) throws BizViolation {
        advanceWorkAssignmentStatus(inWorkAssignment, getValidCurrentWaStatuses(inExpectedCurStatus), inNewStatus);
    }

    @Override
    public void ensureWorkAssignmentStatusAtMost(@NotNull WorkAssignment inWorkAssignment, @Nullable WaStatusEnum inExpectedCurStatus) throws BizViolation {
        ensureWorkAssignmentStatusAtMost(inWorkAssignment, getValidCurrentWaStatuses(inExpectedCurStatus));
    }

    @Nullable
    @Override
    public LocPosition recordUfvYardMove(@Nullable LocPosition inActualPos, @NotNull UnitFacilityVisit inUfv) throws BizViolation {
        return recordUfvYardMove(inUfv, inActualPos, null);
    }

    @Override
    public LocPosition recordWaYardMove(@NotNull WorkAssignment inWorkAssignment, @NotNull WiMoveStageEnum inNewWiMoveStage, LocPosition inActualPos) throws BizViolation {
        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
        if (wis.isEmpty()) {
            LOGGER.warn
                    ("No WIs found in recordWaYardMove(), " +
                            inWorkAssignment.describeWa());
            return null;
        } else {
            // Every WI is attempted even after one fails. The violations are merged and thrown
            // together at the end.
            BizViolation bv = null;
            LocPosition finalPos = null;
            for (WorkInstruction wi : wis) {
                try {
                    // The result is the position from the last WI that did not throw. It is
                    // discarded if any WI threw.
                    finalPos = recordWiYardMove(wi, inNewWiMoveStage, inActualPos);
                } catch (BizViolation inViolation) {
                    bv = BizViolation.appendViolations(bv, inViolation);
                }
            }
            if (bv != null) {
                throw bv;
            }
            return finalPos;
        }
    }

    @Override
    public LocPosition recordCntrYardMove(@NotNull Serializable inWaGkey, @NotNull String inCntrId, @NotNull WiMoveStageEnum inNewWiMoveStage, LocPosition inActualCntrPos) throws BizViolation {
        WorkInstruction wi = ControlUtils.findWorkInstructionForWaUnitId(inCntrId, inWaGkey);
        if (wi == null) {
            LOGGER.error(String.format("the work instruction is null for cntrGkey='%s' and waGkey='%s'", inCntrId, inWaGkey));
            return null;
        }
        return recordWiYardMove(wi, inNewWiMoveStage, inActualCntrPos);
    }

    @Override
    public LocPosition recordWiYardMove(@NotNull WorkInstruction inWi, @Nullable WiMoveStageEnum inNewWiMoveStage, LocPosition inActualPos) throws BizViolation {
        // Returned when the move is skipped: the actual position if given, otherwise the WI's
        // planned to position.
        LocPosition posInCaseOfEarlyReturn = inActualPos != null ? inActualPos : inWi.getWiToPosition();  // default
        if (inNewWiMoveStage != null) {
            // A WI already carry or put complete is not advanced again. The one exception is
            // CARRY_COMPLETE to PUT_COMPLETE, which goes through.
            if (inWi.isCarryOrPutComplete()) {
                if (inWi.getWiMoveStage() == WiMoveStageEnum.CARRY_COMPLETE && inNewWiMoveStage == WiMoveStageEnum.PUT_COMPLETE) {
                    // Fall through and repeat the PUT COMPLETE.
                } else {
                    LOGGER.warn("Skipping completion of " + inWi.describeWi() + " as " + inNewWiMoveStage.getName() + ", already " + inWi.getWiMoveStage().getName());
                    return posInCaseOfEarlyReturn;
                }
            }
            // Called only when a new stage is given, with CARRY_UNDERWAY passed alongside the
            // requested stage. With a null stage, only the unit move below runs.
            advanceWiMoveStage(inWi, WiMoveStageEnum.CARRY_UNDERWAY, inNewWiMoveStage);
        }

        // Checks if the WI following this one is already complete.
        WorkInstruction followingWi = inWi.getNextWorkInstruction();
        // If the next WI in the chain is already complete, the unit is not moved to this WI's
        // destination.
        if (followingWi != null && followingWi.isCarryOrPutComplete()) {
            // The unit is not moved to this WI's destination; only log here.
            LOGGER.warn("Not moving cntr to dest. of " + inWi.describeWi() + ", because the next " +
                    followingWi.describeWi() + " is already " + followingWi.getWiMoveStage().getName());
            // In auto-simulation test mode, complete this yard WI as well.
            completeIfMockTestYardWi(inWi, inActualPos);
            return posInCaseOfEarlyReturn;
        }
        return recordUfvYardMove(inWi.getWiUfv(), inActualPos, inWi);
    }

    @NotNull
    private static LocPosition
    decoratePositionWithOrientationBasedOnWiDoorDirection(@NotNull LocPosition inNewPos, @NotNull WorkInstruction inWi) {
        // Returns the given position itself when it already has an orientation, or when the WI has
        // no door direction.
        LocPosition posWithOrientation = inNewPos;
        //inNewPos may not have the orientation. In that case we decorate the inNewPos with wi's door direction
        if (posWithOrientation.getPosOrientation() == null || posWithOrientation.getPosOrientation().isEmpty()) {
            if (inWi.getWiDoorDirection() != null) {
                // The rebuilt position keeps the type, id, gkey and slot, and takes the door
                // direction's key as its orientation. The operational position id is copied on the
                // next line, since createLocPosition does not take it.
                posWithOrientation = LocPosition.createLocPosition(inNewPos.getPosLocType(), inNewPos.getPosLocId(), inNewPos.getPosLocGkey(), inNewPos.getPosSlot(), inWi.getWiDoorDirection().getKey());
                posWithOrientation.updatePosOperationalPosId(inNewPos.getPosOperationalPosId());
            }
            if (posWithOrientation.getPosOrientation() == null || posWithOrientation.getPosOrientation().isEmpty()) {
                LOGGER.debug(String.format("Cannot resolve orientation for position [%s]", posWithOrientation.toString()));
            }
        }

        return posWithOrientation;
    }
    /**
     * Selects which MVHS index and id pair setHistoryChe writes.
     */
    private enum CheMoveRoleTypeEnum {
        FETCH,
        CARRY,
        PUT
    }
}
