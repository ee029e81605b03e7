/*
 * Works out, for two work instructions carried together as twins on an AGV, whether each
 * container's doors face inward and whether either door direction is unknown. The constructor
 * first builds an ordered pair of EciPosition values. The first element belongs to the first
 * instruction and the last to the second, and each holds a carry position on the vehicle (FWD or
 * AFT) and a door direction. The pair is predicted from vessel stowage, twin links or yard door
 * data for yard moves not yet underway, and for pairs whose destinations are both on a vessel.
 * Otherwise it is read from the container's latest QC or AGV equipment events, falling back to
 * last-known vessel positions. The results live in nullable Boolean fields, so an unsupported or
 * unresolved pair reads as undefined through the public getters.
 */
package com.talbero.control.business;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.autodb.AutoDbPositionHelper;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.decking.DeckingDoorOrientationUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the result of one twin-pair evaluation; the instance is fully computed by the constructor
 * and then only read.
 */
public class TwinRelativeDoorDirections {

    /**
     * Leaves all three flags null, so isUndefined() reports true and areDoorsUndefined() reports
     * false.
     */
    TwinRelativeDoorDirections() {
    }

    /**
     * Each early return leaves both inward flags null, which is how callers detect through
     * isUndefined() that no arrangement could be derived.
     */
    public TwinRelativeDoorDirections(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {

        // Only yard moves, vessel discharges and vessel loads are handled; any other move kind is
        // rejected below.
        Collection<WiMoveKindEnum> moveKinds = Arrays.asList(new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad});

        // Both instructions must share one of the listed kinds; a yard move paired with a vessel
        // load, for example, is rejected even though each kind is listed.
        if (!inWi1.getWiMoveKind().equals(inWi2.getWiMoveKind()) ||
                !moveKinds.contains(inWi1.getWiMoveKind()) ||
                !moveKinds.contains(inWi2.getWiMoveKind())) {
            LOGGER.debug("TwinRelativeDoorDirections() Move kind combo is not supported - " + inWi1.getWiMoveKind() + ',' + inWi2.getWiMoveKind());
            return;
        }

        // A null result comes back only when either instruction has no destination position.
        Deque<EciPosition> eciPositions = getContainersArrangement(inWi1, inWi2);
        if (eciPositions == null) {
            LOGGER.error("getContainersArrangement returns eciPositions==null");
            return;
        }

        // Must run before the classification steps, because they call getFirst/getLast, which
        // throw on an empty deque.
        if (!checkEciPosVesselArrangement(eciPositions)) {
            return;
        }

        // Setting both flags to FALSE here makes isUndefined() false from now on; the next step
        // can only raise them to TRUE.
        _firstTwinInward = Boolean.FALSE;
        _secondTwinInward = Boolean.FALSE;

        considerInwardOrOutwardDoors(eciPositions);

        // Computed separately from the inward flags, so a pair can be defined yet still report
        // undefined doors.
        considerDoorsUndefined(eciPositions);
    }


    /**
     * Uses peekFirst/peekLast because the deque may be empty; for example, the vessel-load path
     * returns an empty deque when neither stowage nor twin links resolve. An empty deque yields
     * two nulls and returns false.
     */
    protected boolean checkEciPosVesselArrangement(@NotNull Deque<EciPosition> inEciPositions) {

        if (inEciPositions.peekFirst() == null && inEciPositions.peekLast() == null){
            LOGGER.debug("getContainersArrangement returns NULL eciPositions components");
            return false;
        }

        // Passes when at least one end carries FWD or AFT; it fails only when both ends are null
        // or have an UNKNOWN carry position.
        if (!eciPosArrangementDefinedForTwinOnAgvCase(inEciPositions.getFirst())
                && !eciPosArrangementDefinedForTwinOnAgvCase(inEciPositions.getLast())){
            LOGGER.debug("getContainersArrangement returns eciPositions not well defined for Twins On AGV case");
            return false;
        }

        return true;
    }

    /**
     * A container counts as inward when its door points toward the vehicle's centre. FWD carry
     * with AFT doors is inward, and so is AFT carry with FWD doors. FWD carry with FWD doors, or
     * any UNKNOWN value, leaves the flag FALSE.
     */
    private void considerInwardOrOutwardDoors(@NotNull Deque<EciPosition> inEciPositions) {

        if (CarryPositionEnum.FWD.equals(inEciPositions.getFirst().getCarryPositionOnItv()) &&
                DoorDirectionEnum.AFT.equals(inEciPositions.getFirst().getDoorDirection())) {
            _firstTwinInward = Boolean.TRUE;

        } else if (CarryPositionEnum.AFT.equals(inEciPositions.getFirst().getCarryPositionOnItv()) &&
                DoorDirectionEnum.FWD.equals(inEciPositions.getFirst().getDoorDirection())) {
            _firstTwinInward = Boolean.TRUE;
        }

        // Same rule applied to the last element, which belongs to the second instruction; in a
        // one-element deque first and last are the same position.
        if (CarryPositionEnum.FWD.equals(inEciPositions.getLast().getCarryPositionOnItv()) &&
                DoorDirectionEnum.AFT.equals(inEciPositions.getLast().getDoorDirection())) {
            _secondTwinInward = Boolean.TRUE;
        } else if (CarryPositionEnum.AFT.equals(inEciPositions.getLast().getCarryPositionOnItv()) &&
                DoorDirectionEnum.FWD.equals(inEciPositions.getLast().getDoorDirection())) {
            _secondTwinInward = Boolean.TRUE;
        }
    }

    private void considerDoorsUndefined(@NotNull Deque<EciPosition> inEciPositions) {
        // True when either end has a null or UNKNOWN door direction; carry positions play no part
        // here.
        _doorsUndefined = inEciPositions.getFirst().getDoorDirection() == null ||
                inEciPositions.getLast().getDoorDirection() == null ||
                DoorDirectionEnum.UNKNOWN.equals(inEciPositions.getFirst().getDoorDirection()) ||
                DoorDirectionEnum.UNKNOWN.equals(inEciPositions.getLast().getDoorDirection());
    }


    public boolean isFirstTwinInward() {
        // A null flag, meaning the pair was never evaluated, reads as false.
        return Boolean.TRUE.equals(_firstTwinInward);
    }

    public boolean isSecondTwinInward() {
        return Boolean.TRUE.equals(_secondTwinInward);
    }

    public boolean isUndefined() {
        // True only when the constructor returned before classification, or when the no-arg
        // constructor was used.
        return _firstTwinInward == null || _secondTwinInward == null;
    }

    public boolean areDoorsUndefined() {
        // A null value reads as false, so an unevaluated pair reports its doors as defined while
        // isUndefined() is true.
        return _doorsUndefined != null ? _doorsUndefined : false;
    }


    /**
     * Chooses between predicting where the containers will sit on the AGV and reading where they
     * were actually put.
     */
    @Nullable
    private Deque<EciPosition> getContainersArrangement(WorkInstruction inWi1, WorkInstruction inWi2) {

        LocPosition pos1 = inWi1.getWiToPosition();
        LocPosition pos2 = inWi2.getWiToPosition();

        if (pos1 == null || pos2 == null) {
            LOGGER.error("getContainersArrangement: WI pos is NULL");
            return null;
        }

        Deque<EciPosition> eciPositions = null;

        // Because && binds tighter than ||, this reads as (yard move not yet carry-underway) OR
        // (both destinations on a vessel). A load to vessel slots therefore takes the predictive
        // branch.
        if (WiMoveKindEnum.YardMove.equals(inWi1.getWiMoveKind()) &&
                !WiMoveStageEnum.CARRY_UNDERWAY.equals(inWi1.getWiMoveStage())
                || LocTypeEnum.VESSEL.equals(pos1.getPosLocType()) &&
                LocTypeEnum.VESSEL.equals(pos2.getPosLocType())) {

            LOGGER.debug("getContainersArrangement: LOAD or YARD OUTBOUND case");
            eciPositions = getFutureContainersArrangementOnAgv(inWi1, inWi2);

        } else {
            LOGGER.debug("getContainersArrangement: DISCHARGE or YARD INBOUND case");
            // Only the first instruction's work queue is passed; both containers are looked up by
            // their own unit visits.
            eciPositions = getCurrentContainersArrangementOnAgv(inWi1.getWiWorkQueue(), inWi1.getWiUfv(), inWi2.getWiUfv());
        }

        return eciPositions;
    }

    @NotNull
    private Deque<EciPosition> getFutureContainersArrangementOnAgv(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {

        // Only vessel loads use stowage and twin links; every other kind reaching here takes the
        // yard path.
        if (WiMoveKindEnum.VeslLoad.equals(inWi1.getWiMoveKind())) {
            return getFutureContainersArrangementOnAgvFromArrangementOnVessel(inWi1, inWi2);
        } else {
            return getFutureContainersArrangementOnAgvFromArrangementInYard(inWi1, inWi2);
        }
    }

    /**
     * Fixes the order: the first instruction is placed FWD and the second AFT. Door directions
     * come straight from each unit visit and may be null, in which case the doors are later
     * reported as undefined.
     */
    @NotNull
    private Deque<EciPosition> getFutureContainersArrangementOnAgvFromArrangementInYard(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {

        UserContext userContext = ContextHelper.getThreadUserContext();
        Deque<EciPosition> eciPositions = new LinkedList<>();
        eciPositions.add(new EciPosition(userContext, CarryPositionEnum.FWD, inWi1.getWiUfv().getUfvDoorDirection()));
        eciPositions.add(new EciPosition(userContext, CarryPositionEnum.AFT, inWi2.getWiUfv().getUfvDoorDirection()));
        return eciPositions;
    }

    /**
     * Uses equipment-event positions only when both containers have a FWD or AFT carry position.
     * Otherwise the pair is rebuilt from last-known vessel positions, so mixed sources never
     * appear in one result.
     */
    private Deque<EciPosition> getCurrentContainersArrangementOnAgv(WorkQueue inWQ, UnitFacilityVisit inUfv1, UnitFacilityVisit inUfv2) {

        EciPosition eciPos1 = getEciPositionForPutContainerOnAgv(inWQ, inUfv1);
        EciPosition eciPos2 = getEciPositionForPutContainerOnAgv(inWQ, inUfv2);
        final String doorsMsgLiteral = " doors ";

        if (eciPos1 == null) {
            LOGGER.debug("eciPos1 = null");
        } else {
            LOGGER.debug("getCurrentContainersArrangementOnAgv UFV1: " + inUfv1.getPrimaryEqId()
                    + doorsMsgLiteral + eciPos1.getDoorDirection() + "; arrangement on AGV " + eciPos1.getCarryPositionOnItv());
        }

        if (eciPos2 == null) {
            LOGGER.debug("eciPos2 = null");
        } else {
            LOGGER.debug("getCurrentContainersArrangementOnAgv UFV2: " + inUfv2.getPrimaryEqId()
                    + doorsMsgLiteral + eciPos2.getDoorDirection() + "; arrangement on AGV " + eciPos2.getCarryPositionOnItv());
        }

        Deque<EciPosition> eciPositions = new LinkedList<>();

        // A null position or an UNKNOWN carry on either container sends the whole pair to the
        // vessel fallback.
        if (eciPosArrangementDefinedForTwinOnAgvCase(eciPos1) &&
                eciPosArrangementDefinedForTwinOnAgvCase(eciPos2)) {

            eciPositions.add(eciPos1);
            eciPositions.add(eciPos2);

        } else {
            // If the arrangement data is not available from the EcEvents table, we will look into the container stowage onboard the vessel.
            LOGGER.debug("Container arrangement on AGV data in EcEvents table not available. Looking into container stowage on ship.");
            eciPositions = getCurrentContainersArrangementOnAgvFromArrangementOnVessel(inUfv1, inUfv2);
        }

        // Logging only; both fallback paths always return two elements, so getFirst/getLast here
        // do not hit an empty deque.
        if (inUfv1 != null && inUfv2 != null) {
            LOGGER.debug("Container " + inUfv1.getPrimaryEqId() + " doors " + (eciPositions.getFirst().getDoorDirection() == null ? null : eciPositions.getFirst().getDoorDirection().getName()) + " carry position on AGV " + eciPositions.getFirst().getCarryPositionOnItv().getName());
            LOGGER.debug("Container " + inUfv2.getPrimaryEqId() + " doors " + (eciPositions.getLast().getDoorDirection() == null ? null : eciPositions.getLast().getDoorDirection().getName()) + " carry position on AGV " + eciPositions.getLast().getCarryPositionOnItv().getName());
        }

        return eciPositions;
    }



    /**
     * Outcome of reading the twin links: which instruction sits forward on the ship, or UNDEFINED
     * when the links do not say.
     */
    private enum DoorsForWisFwdAft {
        DOORS_FWD_AFT, DOORS_AFT_FWD, UNDEFINED
    }

    /**
     * Tries vessel slot geometry first, then the instructions' twin links. It returns an empty
     * deque when neither gives FWD/AFT carry positions for both containers.
     */
    private Deque<EciPosition> getFutureContainersArrangementOnAgvFromArrangementOnVessel(@NotNull WorkInstruction inWi1,
                                                                                          @NotNull WorkInstruction inWi2) {

        Deque<EciPosition> eciPositions = new LinkedList<>();
        UserContext userContext = ContextHelper.getThreadUserContext();
        // Placeholder pair; it is cleared before any real positions are added.
        eciPositions.add(new EciPosition(userContext, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN));
        eciPositions.add(new EciPosition(userContext, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN));
        LocPosition pos1 = inWi1.getWiToPosition();
        LocPosition pos2 = inWi2.getWiToPosition();

        DoorDirectionEnum doorDir1 = inWi1.getWiDoorDirection();
        DoorDirectionEnum doorDir2 = inWi2.getWiDoorDirection();

        // A missing planned door direction falls back to the vessel default, so the vessel path
        // never passes a null door downstream.
        if (doorDir1 == null) {
            doorDir1 = DEFAULT_DOOR_ORIENTATION_VESSEL;
        }
        if (doorDir2 == null) {
            doorDir2 = DEFAULT_DOOR_ORIENTATION_VESSEL;
        }

        Deque<EciPosition> twinRelDD = getContainersArrangementOnAgvFromLocPositionsOnVessel(pos1, pos2, doorDir1, doorDir2);
        LOGGER.debug("getFutureContainersArrangementOnAgvFromArrangementOnVessel: first - on AGV: "
                + twinRelDD.getFirst().getCarryPositionOnItv() + " door: " + twinRelDD.getFirst().getDoorDirection()
                + " second - on AGV: " + twinRelDD.getLast().getCarryPositionOnItv() + " door: " +  twinRelDD.getLast().getDoorDirection());

        // Geometry is accepted only if every element has a FWD or AFT carry; a single UNKNOWN
        // moves on to the twin-link check.
        boolean wellDefined = true;
        for (EciPosition eciPos : twinRelDD){
            if (!eciPosArrangementDefinedForTwinOnAgvCase(eciPos)){
                wellDefined = false;
                break;
            }
        }

        if (wellDefined){
            // the geometric arrangement of the containers on the vessel is well defined
            return twinRelDD;
        }

        // Carry positions come from the twin links, while door directions stay those taken from
        // the instructions or defaulted. UNDEFINED matches neither branch and falls through to the
        // empty result.
        DoorsForWisFwdAft twinRelationResult = twinRelationDefinesPositionsFwdAndAft(inWi1, inWi2);
        if (twinRelationResult != null) {
            eciPositions.clear();
            if (DoorsForWisFwdAft.DOORS_FWD_AFT.equals(twinRelationResult)) {
                eciPositions.add(new EciPosition(userContext, CarryPositionEnum.FWD, doorDir1));
                eciPositions.add(new EciPosition(userContext, CarryPositionEnum.AFT, doorDir2));
                return eciPositions;
            }
            if (DoorsForWisFwdAft.DOORS_AFT_FWD.equals(twinRelationResult)) {
                eciPositions.add(new EciPosition(userContext, CarryPositionEnum.AFT, doorDir1));
                eciPositions.add(new EciPosition(userContext, CarryPositionEnum.FWD, doorDir2));
                return eciPositions;
            }
        }

        LOGGER.debug("getFutureContainersArrangementOnAgvFromArrangementOnVessel: returning NULL");
        // An empty deque, not null, so the constructor's arrangement check rejects it through
        // peekFirst/peekLast.
        return new LinkedList<>();
    }

    /**
     * Used for discharge and inbound yard cases when no equipment event gives a usable carry
     * position.
     */
    private Deque<EciPosition> getCurrentContainersArrangementOnAgvFromArrangementOnVessel(UnitFacilityVisit inUfv1, UnitFacilityVisit inUfv2) {

        // A missing unit visit yields two UNKNOWN placeholders, which the constructor's check then
        // rejects.
        if (inUfv1 == null || inUfv2 == null){
            Deque<EciPosition> eciPositions = new LinkedList<>();
            eciPositions.add(new EciPosition(ContextHelper.getThreadUserContext(), CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN));
            eciPositions.add(new EciPosition(ContextHelper.getThreadUserContext(), CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN));
            return eciPositions;
        }

        DoorDirectionEnum doorDir1 = inUfv1.getUfvDoorDirection();
        DoorDirectionEnum doorDir2 = inUfv2.getUfvDoorDirection();
        // Uses where each unit was last known to be, not the instruction's destination, because
        // the container is already off the ship or on its way.
        LocPosition pos1 = inUfv1.getUfvLastKnownPosition();
        LocPosition pos2 = inUfv2.getUfvLastKnownPosition();

        if (doorDir1 == null) {
            doorDir1 = DEFAULT_DOOR_ORIENTATION_VESSEL;
        }
        if (doorDir2 == null) {
            doorDir2 = DEFAULT_DOOR_ORIENTATION_VESSEL;
        }
        return getContainersArrangementOnAgvFromLocPositionsOnVessel(pos1, pos2, doorDir1, doorDir2);
    }



    /**
     * Always returns exactly two elements. If either position lacks a bin or is not on a vessel,
     * both elements are UNKNOWN/UNKNOWN and the error is logged.
     */
    @NotNull
    Deque<EciPosition> getContainersArrangementOnAgvFromLocPositionsOnVessel(@NotNull LocPosition inPos1,
                                                                             @NotNull LocPosition inPos2,
                                                                             @NotNull DoorDirectionEnum inDoorDirection1,
                                                                             @NotNull DoorDirectionEnum inDoorDirection2) {

        String errorMsg = null;

        if (inPos1.getPosBin() == null || inPos2.getPosBin() == null) {
            errorMsg = "getContainersArrangementOnAgvFromLocPositionsOnVessel() vessel bin info not present for " + inPos1 + ' ' + inPos2;
        } else {
            if (!LocTypeEnum.VESSEL.equals(inPos1.getPosLocType()) || !LocTypeEnum.VESSEL.equals(inPos2.getPosLocType())) {
                errorMsg = "getContainersArrangementOnAgvFromLocPositionsOnVessel() positions are not on vessel " + inPos1 + ' ' + inPos2;
            }
        }

        UserContext userContext = ContextHelper.getThreadUserContext();
        Deque<EciPosition> eciPositions = new LinkedList<>();

        if (errorMsg != null) {
            LOGGER.error(errorMsg);
            eciPositions.add(new EciPosition(userContext, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN));
            eciPositions.add(new EciPosition(userContext, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN));
        } else {
            // The control manager decides whether the first slot is forward of the second on the
            // ship. True gives (FWD, AFT) and false gives (AFT, FWD); door directions pass through
            // unchanged.
            boolean isCarryPos1Fwd = ((IControlManager) Roastery.getBean("controlManager")).isPos1FwdOnVessel(inPos1, inPos2);
            eciPositions.add(new EciPosition(userContext, isCarryPos1Fwd ? CarryPositionEnum.FWD : CarryPositionEnum.AFT, inDoorDirection1));
            eciPositions.add(new EciPosition(userContext, isCarryPos1Fwd ? CarryPositionEnum.AFT : CarryPositionEnum.FWD, inDoorDirection2));
        }
        return eciPositions;
    }

    /**
     * Returns null when the container has no AGV or QC spreader event. An AGV event whose door is
     * UNKNOWN is kept if no QC event exists.
     */
    @Nullable
    EciPosition getEciPositionForPutContainerOnAgv(
            WorkQueue inWQ,
            UnitFacilityVisit inUfv) {

        // The rows are ordered newest first, so the first match for each equipment kind is the
        // latest.
        QueryResult qr = getContainerArrangementEcEventsForPutUfv(inUfv.getPrimaryEqId());
        EciPosition eciPos = null;

        // If AGV arrangement exists for the container we will use AGV arrangement.
        // If such arrangement is not available then we will rely on arrangement of the spreader on the block.

        String agvOpPosStr = extractLatestArrangementString(qr, CheKindEnum.AGV);
        if (agvOpPosStr != null) {
            eciPos = new EciPosition(ContextHelper.getThreadUserContext(), agvOpPosStr, EquipBasicLengthEnum.BASIC20, null, CheKindEnum.AGV);
        }

        // The QC spreader path is tried when there is no AGV position, or when the AGV position
        // gives no door direction.
        if (eciPos == null || DoorDirectionEnum.UNKNOWN.equals(eciPos.getDoorDirection())) {
            String spreaderOpPosStr = extractLatestArrangementString(qr, CheKindEnum.QC);

            if (spreaderOpPosStr!= null) {
                eciPos = new EciPosition(ContextHelper.getThreadUserContext(), spreaderOpPosStr, EquipBasicLengthEnum.BASIC20, null, CheKindEnum.QC);

                SpreaderOrientation spreaderOrientation = eciPos.getQcSpreaderOrientation();
                // The QC's block direction is the reference against which both the spreader offset
                // and the door are compared.
                CompassDirectionEnum blockDir = determineBlockQcDirection(eciPos.getCheShortName());
                IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
                CompassDirectionEnum spreaderOffsetCompDir = controlManager.calcSpreaderPosCompDirection(inUfv.getUfvActualIbCv(), spreaderOrientation.getSpreaderPosition());
                CarryPositionEnum simItvCarryPos;
                // If either compass direction is UNKNOWN, the carry position cannot be derived and
                // is left UNKNOWN; the door is still converted below.
                if (CompassDirectionEnum.UNKNOWN.equals(blockDir) ||CompassDirectionEnum.UNKNOWN.equals(spreaderOffsetCompDir)) {
                    simItvCarryPos = CarryPositionEnum.UNKNOWN;
                    LOGGER.warn("getEciPositionForPutContainerOnAgv() - carry pos calc failed - id, blockDir, spreaderOffsetCompDir, spreaderOpPosStr: "
                            + inUfv.getPrimaryEqId() + ", " + blockDir + ", " + spreaderOffsetCompDir + ", " + spreaderOpPosStr);
                } else {
                    // The carry is FWD when the spreader offset points the same compass way as the
                    // block. For example, a block facing N with the spreader offset N gives FWD,
                    // and an offset S gives AFT.
                    simItvCarryPos = spreaderOffsetCompDir.equals(blockDir) ? CarryPositionEnum.FWD : CarryPositionEnum.AFT;
                }
                DoorDirectionEnum ufvDoorDir = inUfv.getUfvDoorDirection();
                // A compass-based door direction is turned into a relative one, FWD if it matches
                // the block direction and AFT otherwise. Non-compass values are kept as they are.
                if (InventoryControlUtils.isCardinalDoorDirection(ufvDoorDir)) {
                    ufvDoorDir = DeckingDoorOrientationUtils.doorDirectionMatchesCompassDirection(ufvDoorDir, blockDir) ? DoorDirectionEnum.FWD : DoorDirectionEnum.AFT;
                }
                // Replaces the event-parsed position with the derived carry position and relative
                // door.
                eciPos = new EciPosition(ContextHelper.getThreadUserContext(), simItvCarryPos, ufvDoorDir);
            }
        }
        return eciPos;
    }

    /**
     * Looks up the QC's platform block first and then its transfer-zone block. It returns UNKNOWN
     * when neither can be found.
     */
    @NotNull
    CompassDirectionEnum determineBlockQcDirection(String inQcShortName) {

        CompassDirectionEnum result = CompassDirectionEnum.UNKNOWN;
        StackBlock qcBlock;

        // A failure here is logged only at trace level, because the transfer-zone lookup still
        // follows.
        try {
            qcBlock = ControlUtils.getQcPlatformBlock(inQcShortName);
        } catch (BizViolation inBv) {
            LOGGER.trace(inBv);
            qcBlock = null;
        }

        // Also reached when the platform lookup returns null without throwing.
        if (qcBlock == null) {
            LOGGER.debug("determineBlockQcDirection() - platform block not found for " + inQcShortName + ". Trying TZ block.");
            try {
                qcBlock = ControlUtils.getQcTransferZoneBlock(inQcShortName);
            } catch (BizViolation inBv) {
                LOGGER.trace(inBv);
                LOGGER.error("determineBlockQcDirection() - could not find qc block for " + inQcShortName + ": " + inBv.getLocalizedMessage());
            }
        }

        if (qcBlock != null) {
            result = qcBlock.getStkblkDirection();
        }
        return result;
    }

    protected boolean eciPosArrangementDefinedForTwinOnAgvCase(EciPosition inEciPos) {
        // Null, an UNKNOWN carry or any other carry value counts as not defined.
        return inEciPos != null && (CarryPositionEnum.AFT.equals(inEciPos.getCarryPositionOnItv()) || CarryPositionEnum.FWD.equals(inEciPos.getCarryPositionOnItv()));
    }

    /**
     * Reads the twin-with field of each instruction. NEXT on the first with PREV on the second
     * puts the first one forward on the ship; the reverse puts it aft. Any other combination, such
     * as both NEXT or a missing value, gives UNDEFINED.
     */
    private DoorsForWisFwdAft twinRelationDefinesPositionsFwdAndAft(WorkInstruction inWi1, WorkInstruction inWi2) {

        if (inWi1 == null || inWi2 == null) {
            return DoorsForWisFwdAft.UNDEFINED;
        }

        if (TwinWithEnum.NEXT.equals(inWi1.getFieldValue(MovesField.WI_TWIN_WITH)) &&
                TwinWithEnum.PREV.equals(inWi2.getFieldValue(MovesField.WI_TWIN_WITH))){
            LOGGER.debug("Twins NEXT-PREV. " + inWi1.describeWi() + " ahead of " + inWi2.describeWi() + " on the ship");
            return DoorsForWisFwdAft.DOORS_FWD_AFT;
        } else if (TwinWithEnum.PREV.equals(inWi1.getFieldValue(MovesField.WI_TWIN_WITH)) &&
                TwinWithEnum.NEXT.equals(inWi2.getFieldValue(MovesField.WI_TWIN_WITH))){
            LOGGER.debug("Twins PREV-NEXT. " + inWi2.describeWi() + " ahead of " + inWi1.describeWi() + " on the ship");
            return DoorsForWisFwdAft.DOORS_AFT_FWD;
        } else {
            return DoorsForWisFwdAft.UNDEFINED;
        }
    }

    /**
     * Scans the rows in query order, newest first. It returns the first operational position id
     * that is a QC spreader position (for QC) or an AGV position (for AGV), or null when none
     * matches.
     */
    @Nullable
    private String extractLatestArrangementString(@NotNull QueryResult inQr, @NotNull CheKindEnum inCheKind) {

        String cntrArmtString = null;

        for (int index = 0; index < inQr.getTotalResultCount(); index++) {
            String posId = (String) inQr.getValue(index, ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID);
            if (CheKindEnum.QC.equals(inCheKind) && AutoDbPositionHelper.isQcSpreader(posId) ||
                    CheKindEnum.AGV.equals(inCheKind) && ControlUtils.isAgvPos(posId)){
                cntrArmtString = posId;
                break;
            }
        }

        LOGGER.debug("extractLatestAgvDischArrangementString(): Container arrangement string: " + cntrArmtString);
        return cntrArmtString;
    }


    // gets the container's QC and AGV arrangement events, newest first
    @NotNull
    private QueryResult getContainerArrangementEcEventsForPutUfv(String inUfvEquipId) {
        // Selects only the timestamp and position id for three event type descriptions of the
        // given unit id. The distinct flag collapses rows that repeat both values.
        DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
                .addDqField(ArgoField.ECEVENT_TIMESTAMP)
                .addDqField(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID)
                .addDqPredicate(PredicateFactory.disjunction().
                        add(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "QCFL")).
                        add(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "QCPL")).
                        add(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "UC1C")))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_ID_NAME, inUfvEquipId))
                .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP));
        ecEventsDq.setDqFieldsDistinct(true);
        return HibernateApi.getInstance().findValuesByDomainQuery(ecEventsDq);
    }

    private static final Logger LOGGER = Logger.getLogger(TwinRelativeDoorDirections.class);
    /**
     * Door direction assumed when an instruction or unit visit has none; it feeds the vessel-based
     * arrangement paths.
     */
    private static final DoorDirectionEnum DEFAULT_DOOR_ORIENTATION_VESSEL = DoorDirectionEnum.AFT;

    /**
     * Null until the constructor passes its checks; from then on it is FALSE or TRUE.
     */
    Boolean _firstTwinInward;
    Boolean _secondTwinInward;
    /**
     * Null unless the constructor got through to considerDoorsUndefined().
     */
    Boolean _doorsUndefined;
    /**
     * Taken from the thread's user context when the instance is created.
     */
    final UserContext _userContext = ContextHelper.getThreadUserContext();

}
