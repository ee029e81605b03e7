/*
 * Builds the field data for ECI messages that carry work instructions to Teams. loadTeamsEciWIData
 * walks from the work instruction to its unit facility visit, unit, equipment and equipment type,
 * and throws a BizViolation at the first missing link. It then derives the container, move,
 * predecessor, stow-factor and twin-carry values and writes them into the caller's map through
 * EciMessageMutator. For a vessel work queue it goes on to loadQcData, which adds the crane lift
 * reference, carrier slots, location types and bollard-relative orientation. Carry and lift
 * references are hashes of the sorted equipment IDs in a group, so every member of the group gets
 * the same number. The other public methods fill origin and destination TZ strings, choose the AGV
 * destination and order type, and pick the ASC peer vehicle type; the class keeps no mutable
 * state.
 */
package com.talbero.control.esb.teams.util;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.TankRailTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.teams.TeamsPositionHelper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.unit.LengthUnit;
import com.talbero.framework.util.unit.UnitUtils;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.ChassisProfile;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.Position;
import com.talbero.vessel.business.operation.CellSection;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Support methods for gathering Teams-specific ECI message data.
 *
 */
@SuppressWarnings("JavaDoc")
public final class TeamsWorkInstructionUtil {

    /**
     * Prefix for the warnings logged by getAscPeerVehicleTypeForWiAndTransferDirection each time
     * it falls back to vehicle type 0.
     */
    public static final String RETURNING_ASC_VEHICLETYPE_NONE_BECAUSE = "returning ASC_VEHICLETYPE_NONE because ";

    /**
     * Every member is static, so a private constructor keeps the class from being instantiated.
     */
    private TeamsWorkInstructionUtil() {
    }

    /**
     * Load ECI ESB metadata for a WorkInstruction to Teams.
     *
     * @param inOutTeamsEciWIMessageMap  - the Map that is being loaded for conversion into an XML ESB message.
     * @param inWi                       - the WorkInstruction to be transformed into an XML ESB message.
     * @param inVesselWorkQueue          - the parent vessel WorkQueue
     * @throws BizViolation can't build ESB message
     */
    public static void loadTeamsEciWIData(@NotNull final Map<String, Object> inOutTeamsEciWIMessageMap, @NotNull final WorkInstruction inWi,
                                          @Nullable final WorkQueue inVesselWorkQueue) throws BizViolation {
        // ignore WI for in-active vessel WQ
        if (inVesselWorkQueue != null &&
                LocTypeEnum.VESSEL.equals(inVesselWorkQueue.getWqPosLocType()) &&
                (!WqTypeEnum.DISCH.equals(inVesselWorkQueue.getWqType()) ||
                        !WiMoveStageEnum.FETCH_UNDERWAY.equals(inWi.getWiMoveStage())) &&
                !inVesselWorkQueue.getActive()) {
            // The guard skips only a vessel work queue that is inactive, and it spares a discharge
            // queue whose WI is already FETCH_UNDERWAY. Example: an inactive vessel DISCH queue
            // with a WI in FETCH_UNDERWAY still gets loaded, while the same queue with the WI in
            // any other stage returns here and leaves the map untouched.
            LOGGER.warn(String.format("WorkQueue(%s) is not active", inVesselWorkQueue.getWqName()));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("WorkQueue(%s) is not active", inVesselWorkQueue.getWqName()));
            }
            return;
        }
        // get ufv
        final UnitFacilityVisit ufv = inWi.getWiUfv();
        // Each required link from here down to the equipment dimensions throws through
        // newCantFindException when it is null. Nothing has been written to the map yet, so a
        // failure leaves the caller's map as it was.
        if (ufv == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Ufv from WorkInstruction(%s)", inWi.getPrimaryKey()));
            }
            throw newCantFindException(String.format("Ufv from WorkInstruction(%s)", inWi.getPrimaryKey()));
        }

        // get order sequence
        final Long orderSeq = inWi.getWiSequence();
        // The sequence becomes ORDERSEQ and has no default, so a WI without one cannot be sent.
        if (orderSeq == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Sequence from WorkInstruction(%s)", inWi.getPrimaryKey()));
            }
            throw newCantFindException(String.format("Sequence from WorkInstruction(%s)", inWi.getPrimaryKey()));
        }

        // get unit
        final Unit unit = ufv.getUfvUnit();
        if (unit == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("UfvUnit from UnitFacilityVisit(%s)", ufv.getPrimaryKey()));
            }
            throw newCantFindException(String.format("UfvUnit from UnitFacilityVisit(%s)", ufv.getPrimaryKey()));
        }

        // get container goods & container weight
        final Double unitGoodsAndCtrWtKg = unit.getUnitGoodsAndCtrWtKg();
        // Gross weight is needed for CONTAINERWEIGHTKG and, for loads, for the margin weight, and
        // both are converted to int further down.
        if (unitGoodsAndCtrWtKg == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("GoodsAndCtrWtKg from Unit(%s)", unit.getPrimaryKey()));
            }
            throw newCantFindException(String.format("GoodsAndCtrWtKg from Unit(%s)", unit.getPrimaryKey()));
        }

        // get equipment
        final Equipment eq = unit.getPrimaryEq();
        // The primary equipment supplies the container ID that later feeds the carry and lift
        // hashes and the tank-rail lookup.
        if (eq == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("PrimaryEq from Unit(%s)", unit.getPrimaryKey()));
            }
            throw newCantFindException(String.format("PrimaryEq from Unit(%s)", unit.getPrimaryKey()));
        }

        // get container ID
        final String eqId = eq.getEqIdFull();

        // The equipment type supplies the ISO code and the tank flag, so it is required.
        final EquipType eqEquipType = eq.getEqEquipType();
        if (eqEquipType == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("EquipType from Equipment(%s)", eq.getPrimaryKey()));
            }
            throw newCantFindException(String.format("EquipType from Equipment(%s)", eq.getPrimaryKey()));
        }

        // get container ISO code
        final String containerIso = eqEquipType.getEqtypId();

        // get container length & height
        Long containerLengthCm = eq.getEqLengthMm();
        // The getters return millimetre values. Both must be present because both are converted to
        // centimetres and sent.
        Long containerHeightCm = eq.getEqHeightMm();

        // Either dimension missing fails the whole message; no partial dimensions are sent.
        if (containerLengthCm == null || containerHeightCm == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("EqLengthMm and/or EqHeightMm from Equipment(%s)", eq.getPrimaryKey()));
            }
            throw newCantFindException(String.format("EqLengthMm and/or EqHeightMm from Equipment(%s)", eq.getPrimaryKey()));
        }

        // convert length and height from mm to cm
        final Integer containerLengthCmInt = convertToInt(UnitUtils.convertTo(
                containerLengthCm.longValue(), LengthUnit.MILLIMETERS, LengthUnit.CENTIMETERS));
        // UnitUtils converts millimetres to centimetres and convertToInt truncates the result.
        // Example: 12192 mm becomes 1219.2 cm and then 1219; 2591 mm becomes 259.1 and then 259.
        final Integer containerHeightCmInt = convertToInt(UnitUtils.convertTo(
                containerHeightCm.longValue(), LengthUnit.MILLIMETERS, LengthUnit.CENTIMETERS));

        // convert from Double to Int
        final int containerWeightKg = convertToInt(unitGoodsAndCtrWtKg);

        // is tank
        final boolean isTank = eqEquipType.isTank();
        // Teams receives the literal strings "Yes"/"No" rather than a boolean.
        final String isTankString = isTank ? "Yes" : "No";

        // is rack suited
        final WorkInstructionFact wif = new WorkInstructionFact(inWi);
        // Rack suitability comes from a WorkInstructionFact wrapped around this WI, with a null
        // argument.
        final boolean isRackSuitable = wif.isRackSuitable(null);
        final String isRankSuitableString = isRackSuitable ? "Yes" : "No";

        // These four values are filled only for vessel loads. For every other move kind they stay
        // null and go to the mutator as null.
        final String logicalPredecessor;
        final String physicalPredecessor;
        final String stowFactor;
        final Integer marginWeightKg;

        final WiMoveKindEnum wiMoveKind = inWi.getWiMoveKind();
        // For a VeslLoad the predecessors come from the controlFinder bean, the margin comes from
        // config and the container weight, and the stow factor follows the hazardous/strict-load
        // rules in getStowFactor.
        if (WiMoveKindEnum.VeslLoad.equals(wiMoveKind)) {
            // logical predecessor
            // physical predecessor
            logicalPredecessor = findLogicalPredecessorEquipmentIdForLoadWi(inWi);
            physicalPredecessor = findPhysicalPredecessorEquipmentIdForLoadWi(inWi);

            // margin weight
            marginWeightKg = findMarginWeight(containerWeightKg);

            // stow factor
            stowFactor = getStowFactor(inWi, ufv, unit, eqId);
        } else {
            // Non-load moves carry no predecessor, margin or stow-factor data.
            logicalPredecessor = null;
            physicalPredecessor = null;

            // margin weight
            marginWeightKg = null;

            // stow factor
            stowFactor = null;
        }

        // work queue name
        final String workQueueName = findWorkQueueName(inVesselWorkQueue, inWi);

        // The tank-rail flags need a Container found by the full equipment ID. When no container
        // is found, both flags are "UNKNOWN".
        final String topTankRail, bottomTankRail;
        final Container container = Container.findContainerWithoutValidation(eqId);
        if (container != null) {
            final TankRailTypeEnum tankRailTypeEnum = container.getEqTankRails();
            // Example: TOP gives top "YES" and bottom "NO"; BOTH gives "YES" twice; a null rail
            // type gives "UNKNOWN" for both.
            topTankRail = containerTankRailType(tankRailTypeEnum, TankRailTypeEnum.TOP);
            bottomTankRail = containerTankRailType(tankRailTypeEnum, TankRailTypeEnum.BOTTOM);
        } else {
            topTankRail = "UNKNOWN";
            bottomTankRail = "UNKNOWN";
        }

        // set attributes based on WI
        new EciMessageMutator(inOutTeamsEciWIMessageMap)
                .setEciMessageField("CONTAINERID", eqId)
                .setEciMessageField("CONTAINERWIREF", inWi.getWiGkey())
                .setEciMessageField("CONTAINERLENGTHCM", containerLengthCmInt)
                .setEciMessageField("CONTAINERHEIGHTCM", containerHeightCmInt)
                .setEciMessageField("CONTAINERWEIGHTKG", containerWeightKg)
                .setEciMessageField("CONTAINERISO", containerIso)
                .setEciMessageField("ISTANK", isTankString)
                .setEciMessageField("RACKSUITABLE", isRankSuitableString)
                .setEciMessageField("HOLD", findHold(inWi))
                .setEciMessageField("ORDERSEQ", orderSeq)
                .setEciMessageField("MOVEKIND", findMoveKindForTeams(inWi))
                .setEciMessageField("MOVESTAGE", findMoveStageForTeams(inWi))
                .setEciMessageField("CONTAINERSTOWFACTOR", stowFactor)
                .setEciMessageField("CONTAINERWEIGHTMARGINKG", marginWeightKg)
                .setEciMessageField("LOGICALPREDECESSOR", logicalPredecessor)
                .setEciMessageField("PHYSICALPREDECESSOR", physicalPredecessor)
                .setEciMessageField("CARRYREFERENCE", findCarryReference(inWi, eqId, inOutTeamsEciWIMessageMap))
                .setEciMessageField("WORKQUEUE", workQueueName)
                .setEciMessageField("WIS_HASTOPRAILS", topTankRail)
                .setEciMessageField("WIS_HASBOTTOMRAILS", bottomTankRail);

        // set empty carry references just in case
        if (!inOutTeamsEciWIMessageMap.containsKey("WIS_GKEYS_CARRY")) {
            // findCarryReference, evaluated inside the mutator chain above, writes WIS_GKEYS_CARRY
            // only for an intended twin carry. This step puts an empty list there for every other
            // WI, so the key is present in each loaded map.
            inOutTeamsEciWIMessageMap.put("WIS_GKEYS_CARRY", new LinkedList());
        }
        // Crane (QC) data is added only when a work queue was passed in.
        if (inVesselWorkQueue != null) {
            // load QC info
            loadQcData(inWi, inVesselWorkQueue, ufv, eqId, inOutTeamsEciWIMessageMap);
        }
    }

    /**
     * Creates a custom BizViolation
     *
     * @param inComplaint        - the complaint text to put in the exception
     * @param inMessageCollector - the MessageCollector to add to the complaint text
     * @return the constructed BizViolation
     */
    public static BizViolation newBizViolation(@NotNull final String inComplaint, @Nullable final MessageCollector inMessageCollector) {
        // A collector, when given, is appended after a colon using its string form. Otherwise the
        // complaint is used unchanged; either way the violation uses the ECI processing error key.
        String decoratedComplaint = (inMessageCollector == null) ? inComplaint : (inComplaint + ": " + inMessageCollector);
        return BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, decoratedComplaint);
    }

    /**
     * Creates a custom BizViolation
     *
     * @param inComplaint - the complaint text to put in the exception
     * @return the constructed BizViolation
     */
    public static BizViolation newBizViolation(@NotNull final String inComplaint) {
        // Same as the two-argument form with no message collector.
        return newBizViolation(inComplaint, null);
    }

    /**
     * Calculate the from and to position TZ field strings of the inWorkInstruction, to be set in the inOutValueObject, which can then be used to build an ECI message string.
     *
     * @param inOutValueObject     - the ValueObject that the data in inWorkInstruction will be put into. The from and to position TZ field strings will be added to this ValueObject.
     * @param inWorkInstruction    - the WorkInstruction to get info for the from and to position TZ calculations.
     * @param inCheKindEnum        - the kind of CHE that the work instruction will be assigned to.
     */
    public static void calculatePositionsForWi(@NotNull final ValueObject inOutValueObject,
                                               @NotNull final WorkInstruction inWorkInstruction,
                                               @NotNull final CheKindEnum inCheKindEnum) {
        // Sets ECI_WI_ORIGIN and ECI_WI_DESTINATION on the value object, plus truck position
        // fields for receivals and deliveries made by truck.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("calculatePositionsForWi(%s,%s,%s)", inOutValueObject, inWorkInstruction, inCheKindEnum));
        }

        // QC orders need no TZ positions, so the value object is returned unchanged.
        if (CheKindEnum.QC.equals(inCheKindEnum)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("does not need from-to positions for qc_orders");
            }
            return;
        }

        final LocPosition wiFromPosition = inWorkInstruction.getWiFromPosition();
        if (wiFromPosition == null) {
            // These asserts only fire when assertions are enabled; otherwise execution continues
            // with whatever the getter returned.
            assert (false) : "wiFromPosition is null";
        }

        // from position TZ
        final UnitFacilityVisit wiUfv = inWorkInstruction.getWiUfv();
        if (wiUfv == null) {
            assert (false) : "wiUfv is null";
        }
        // The unit's basic length and the shift point-of-work name go into both transforms.
        // powName stays null when the WI has no work queue or the queue has no shift POW.
        final EquipBasicLengthEnum basicLength = wiUfv.getBasicLength();
        String powName = null;
        final WorkQueue wiWorkQueue = inWorkInstruction.getWiWorkQueue();
        final PointOfWork wqPowViaWorkShift = (wiWorkQueue == null) ? null : wiWorkQueue.getWqPowViaWorkShift();
        if (wqPowViaWorkShift != null) {
            powName = wqPowViaWorkShift.getPointofworkName();
        }
        // Each position gets its own ValueObject holding the slot, CHE kind, basic length and POW
        // name. That object goes to the "teams1" transform keyed on the from-slot field, and the
        // result is cast to String.
        final ValueObject fromPosVao = new ValueObject(null);
        fromPosVao.setFieldValue(InventoryBizMetafield.WI_FROM_POS_SLOT, wiFromPosition);
        fromPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, inCheKindEnum);
        fromPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, basicLength);
        fromPosVao.setFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME, powName);
        final String teamsFromTz = (String) EciExtensionUtils.transformN4ToEci(
                "teams1", InventoryBizMetafield.WI_FROM_POS_SLOT, fromPosVao);

        // The to position goes through the same four-field transform as the from position, keyed
        // on WI_TO_POS_SLOT.
        final LocPosition wiToPosition = inWorkInstruction.getWiToPosition();
        if (wiToPosition == null) {
            assert (false) : "wiToPosition is null";
        }

        // to position TZ
        final ValueObject toPosVao = new ValueObject(null);
        toPosVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, wiToPosition);
        toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, inCheKindEnum);
        toPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, basicLength);
        toPosVao.setFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME, powName);
        final String teamsToTz = (String) EciExtensionUtils.transformN4ToEci(
                "teams1", InventoryBizMetafield.WI_TO_POS_SLOT, toPosVao);

        // Results are gathered in a map and copied at the end, so inOutValueObject is changed only
        // after both transforms and the truck lookup have run.
        Map<MetafieldId, Object> valuesToSet = new HashMap<MetafieldId, Object>();
        valuesToSet.put(EciBizMetafield.ECI_WI_ORIGIN, teamsFromTz);
        valuesToSet.put(EciBizMetafield.ECI_WI_DESTINATION, teamsToTz);

        // set truck transaction details
        {
            // The truck transaction is fetched with HibernateApi.get by the WI's transaction gkey,
            // and a missing row just skips this block.
            Long wiTruckTransactionGkey = inWorkInstruction.getWiTranGkey();
            if (wiTruckTransactionGkey != null) {
                TruckTransaction truckTransaction = (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, wiTruckTransactionGkey);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("truckTransaction(%s)", truckTransaction));
                }
                if (truckTransaction != null) {
                    Number truckPositionInteger = truckTransaction.getPositionOnTruck();
                    Number ctrCenterToChassisBackMm = truckTransaction.getTranCtrCenterToChassisBackMm();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("truckPositionInteger(%s), ctrCenterToChassisBackMm(%s)",
                                truckPositionInteger, ctrCenterToChassisBackMm));
                    }
                    // Fields are written only when at least one of the two numbers exists, and the
                    // null one is written as null. Example: a Receival with truck position 2 and
                    // no offset sets ARRIVAL_TRUCK_POS=2 and
                    // ARRIVAL_CENTER_TO_CHASSIS_BACK_MM=null.
                    if (truckPositionInteger != null || ctrCenterToChassisBackMm != null) {
                        final WiMoveKindEnum wiMoveKindEnum = inWorkInstruction.getWiMoveKind();
                        if (WiMoveKindEnum.Receival.equals(wiMoveKindEnum)) {
                            valuesToSet.put(EciBizMetafield.ECI_UNIT_ARRIVAL_TRUCK_POS, truckPositionInteger);
                            valuesToSet.put(EciBizMetafield.ECI_UNIT_ARRIVAL_CENTER_TO_CHASSIS_BACK_MM, ctrCenterToChassisBackMm);
                        } else if (WiMoveKindEnum.Delivery.equals(wiMoveKindEnum)) {
                            valuesToSet.put(EciBizMetafield.ECI_UNIT_DEPARTURE_TRUCK_POS, truckPositionInteger);
                            valuesToSet.put(EciBizMetafield.ECI_UNIT_DEPARTURE_CENTER_TO_CHASSIS_BACK_MM, ctrCenterToChassisBackMm);
                        } else {
                            // Move kinds other than Receival and Delivery keep no truck details;
                            // only a warning is logged.
                            LOGGER.warn(String.format(
                                    "ignoring truck transaction details for unknown wiMoveKind(%s) for WI(%s)", wiMoveKindEnum, inWorkInstruction));
                        }
                    }
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("setting valuesToSet(%s)", valuesToSet));
        }
        // Copies every gathered entry, including null values, onto the caller's value object.
        for (Map.Entry<MetafieldId, Object> valueToSet : valuesToSet.entrySet()) {
            inOutValueObject.setFieldValue(valueToSet.getKey(), valueToSet.getValue());
        }
    }

    /**
     * Calculate the to position TZ field string of the inDriveinstruction, to be set in the inOutValueObject, which can then be used to build an ECI message string.
     *
     * @param inOutValueObject     - the ValueObject that the data in inDriveInstruction will be put into. The to position TZ field string will be added to this ValueObject.
     * @param inDriveInstruction    - the Drive Instruction to get info for the to position TZ calculations.
     * @param inCheKindEnum        - the kind of CHE that the work instruction will be assigned to.
     */
    public static void calculatePositionsForDi(@NotNull final ValueObject inOutValueObject,
                                               @NotNull final DriveInstruction inDriveInstruction,
                                               @NotNull final CheKindEnum inCheKindEnum) {
        {
            // A drive instruction has only a target position, so only ECI_WI_DESTINATION is set.
            // With no unit to take a length from, the basic length is fixed at BASIC20 for the
            // transform.
            final LocPosition diPosition = inDriveInstruction.getDiPosition();

            // to position TZ
            final ValueObject positionVao = new ValueObject(null);
            positionVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, diPosition);
            positionVao.setFieldValue(ArgoField.CHE_KIND_ENUM, inCheKindEnum);
            positionVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
            final String teamsDriveToPosition = (String) EciExtensionUtils.transformN4ToEci(
                    "teams1", InventoryBizMetafield.WI_TO_POS_SLOT, positionVao);
            inOutValueObject.setFieldValue(EciBizMetafield.ECI_WI_DESTINATION, teamsDriveToPosition);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("diToPosition={%s}", teamsDriveToPosition));
            }
        }
    }

    /**
     * Tells whether the container is laden from the given move stage.
     *
     * @param inWiMoveStageEnum -- the enum value
     * @return true when the WiMoveStageEnum is CARRY_UNDERWAY, false otherwise
     */
    public static boolean isCheLadenBasedOnMoveStage(@Nullable final WiMoveStageEnum inWiMoveStageEnum) {
        // Enum identity comparison; a null stage gives false.
        return inWiMoveStageEnum == WiMoveStageEnum.CARRY_UNDERWAY;
    }

    /**
     * Returns the AGV destination from fields of type ESB_ContainerModUpdate.
     * <p>
     * The WI destination is used when a drive instruction gkey is present or the CHE is laden, otherwise the WI origin.
     *
     * @param inWiValueSource ValueSource of ESB_ContainerModUpdate containing all same fields as in WorkInstruction entity.
     *
     * @return AGV destination
     *
     * @throws BizViolation when AGV destination could not be determined
     */
    @NotNull
    public static String getAgvDestination(@NotNull final ValueSource inWiValueSource) throws BizViolation {
        // With a drive instruction present, or with the CHE laden (stage CARRY_UNDERWAY), the AGV
        // heads for the WI destination. Otherwise it heads for the WI origin. Example: no DI gkey
        // and stage FETCH_UNDERWAY gives the origin.
        final String destination;
        if (inWiValueSource.getFieldValue(ControlField.DI_GKEY) != null ||
                isCheLadenBasedOnMoveStage((WiMoveStageEnum) inWiValueSource.getFieldValue(MovesField.WI_MOVE_STAGE))) {
            destination = (String) inWiValueSource.getFieldValue(EciBizMetafield.ECI_WI_DESTINATION);
        } else {
            destination = (String) inWiValueSource.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);
        }

        // A missing chosen field throws; the other field is not tried as a fallback.
        if (destination == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "AGV destination could not be determined");
        }
        return destination;
    }

    /**
     * Returns the container orientation on the carrier relative to the bollards of the last berthing.
     *
     * @param inWorkInstruction the WorkInstruction whose door direction is used
     * @param inCarrierVisit    the carrier visit of the WorkInstruction
     * @return HIGHBOLLARD, LOWBOLLARD or UNKNOWN
     */
    @NotNull
    public static String findDoorDirectionString(@NotNull final WorkInstruction inWorkInstruction,
                                                 @Nullable final CarrierVisit inCarrierVisit) {
        // Each missing link (carrier visit, vessel visit details, last berthing) gives "UNKNOWN"
        // with a warning. The controlManager bean then supplies the high-bollard-forward indicator
        // for the last berthing.
        if (inCarrierVisit == null) {
            LOGGER.warn(String.format("unknown door direction since unknown CarrierVisit referenced for WI(%s)", inWorkInstruction));
            return "UNKNOWN";
        }
        final VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(inCarrierVisit);
        if (vvd == null) {
            LOGGER.warn("unknown door direction since VesselVisitDetail is null for CarrierVisit: " + inCarrierVisit);
            return "UNKNOWN";
        }
        final VesselVisitBerthing vvb = vvd.getLastBerthing();
        if (vvb == null) {
            LOGGER.warn("unknown door direction since VesselVisitBerthing is null for CarrierVisit: " + inCarrierVisit);
            return "UNKNOWN";
        }
        IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
        return findDoorDirectionOnQuayString(controlManager.getHighBollardForwardIndicator(vvb), inWorkInstruction);
    }

    /**
     * Returns the D&D ORDER_TYPE field value for the AGV order depending on destination and move purpose.
     *
     * @param inWiValueSource ValueSource of ESB_ContainerModUpdate containing all same fields as in WorkInstruction entity. Used if destination is not XRAY, RECH or MAINT.
     * @param inAgvDestination return value of {@link #getAgvDestination(ValueSource)}.
     *
     * @return D&D ORDER_TYPE field value for the AGV order
     */
    @NotNull
    public static String getAgvOrderType(@NotNull final ValueSource inWiValueSource, @NotNull final String inAgvDestination) {
        // Checks run in a fixed order: the X-ray, recharge and maintenance destinations come
        // first, then a DI status, then the work assignment move purpose, and last the move stage.
        // Example: a DI status set on a non-special destination gives "REPOSITION" whatever the
        // move purpose.
        final String agvOrderType;
        final Object discriminator;
        if (TeamsPositionHelper.isXray(inAgvDestination)) {
            agvOrderType = "X-RAY";
            discriminator = inAgvDestination;
        } else if (TeamsPositionHelper.isRech(inAgvDestination)) {
            agvOrderType = "RECHARGE";
            discriminator = inAgvDestination;
        } else if(TeamsPositionHelper.isMaint(inAgvDestination)){
            agvOrderType = "MAINTENANCE";
            discriminator = inAgvDestination;
        } else {
            // Any non-null drive instruction status makes the order a reposition.
            final DriveInstructionStatusEnum diStatusEnum = (DriveInstructionStatusEnum) inWiValueSource
                    .getFieldValue(ControlField.DI_STATUS);
            if (diStatusEnum != null) {
                agvOrderType = "REPOSITION";
                discriminator = diStatusEnum;
            } else {
                // A move purpose of ITV_DELIVER or ITV_RECEIVE maps directly to DELIVER or
                // RECEIVE.
                final WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) inWiValueSource
                        .getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
                if (WaMovePurposeEnum.ITV_DELIVER.equals(waMovePurposeEnum)) {
                    agvOrderType = "DELIVER";
                    discriminator = waMovePurposeEnum;
                } else if (WaMovePurposeEnum.ITV_RECEIVE.equals(waMovePurposeEnum)) {
                    agvOrderType = "RECEIVE";
                    discriminator = waMovePurposeEnum;
                } else {
                    LOGGER.warn(
                            String.format("unexpected waMovePurposeEnum(%s), basing AGV order type on WI move stage",
                                    waMovePurposeEnum)
                    );
                    // As a last resort, CARRY_UNDERWAY gives DELIVER and every other stage, null
                    // included, gives RECEIVE.
                    final WiMoveStageEnum wiMoveStageEnum = (WiMoveStageEnum) inWiValueSource
                            .getFieldValue(MovesField.WI_MOVE_STAGE);
                    discriminator = wiMoveStageEnum;
                    if (isCheLadenBasedOnMoveStage(wiMoveStageEnum)) {
                        agvOrderType = "DELIVER";
                    } else {
                        agvOrderType = "RECEIVE";
                    }
                }
            }
        }
        // Logs whichever value decided the order type: the destination, the DI status, the move
        // purpose or the move stage.
        LOGGER.debug(String.format("AGV order type: %s => %s", discriminator, agvOrderType));
        return agvOrderType;
    }

    //---------------------------------------------- helper methods to calculate ECI-Teams specific values
    @Nullable
    private static String findWorkQueueName(@Nullable final WorkQueue inWorkQueue, @NotNull final WorkInstruction inWorkInstruction) {
        // The passed queue wins, and the WI's own queue is used only when none is passed. The
        // result is null when neither exists.
        WorkQueue workQueue = inWorkQueue;
        if (workQueue == null) {
            workQueue = inWorkInstruction.getWiWorkQueue();
            if (workQueue == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("WorkQueue from WorkInstruction(%s)", inWorkInstruction.getPrimaryKey()));
                }
            }
        }

        final String workQueueName;
        if (workQueue != null) {
            workQueueName = workQueue.getWqName();
        } else {
            workQueueName = null;
        }
        return workQueueName;
    }

    /**
     * Checks run in order: hazardous goods, then a strict load, then the UFV's stored stow factor.
     * The first two return the container ID itself. Example: a hazardous unit on a non-strict load
     * still gets its equipment ID.
     */
    @Nullable
    private static String getStowFactor(@NotNull final WorkInstruction inWi, @Nullable final UnitFacilityVisit inUfv,
                                        @Nullable final Unit inUnit, @Nullable final String inEqId) {
        // Stow factor is the container ID if the cargo is hazardous
        if (inUnit != null) {
            final GoodsBase goodsBase = inUnit.getUnitGoods();
            if (goodsBase != null) {
                final Boolean isHazardous = goodsBase.getGdsIsHazardous();
                // A null hazardous flag counts as not hazardous.
                if (isHazardous != null && isHazardous) {
                    return inEqId;
                }
            }
        }

        // strict loads also use the container ID as stow factor
        if (inWi.getWiIsStrictLoad()) {
            return inEqId;
        }
        // Null is returned only when no rule above applied and no UFV was passed.
        if (inUfv != null) {
            return inUfv.getUfvStowFactor();
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("stowFactor is null for WI:" + inWi);
            }
        }
        return null;
    }

    /**
     * BOTH answers "YES" for either rail. Otherwise "YES" is given only when the container's type
     * equals the rail asked about, and anything else gives "NO".
     */
    @NotNull
    private static String containerTankRailType(@Nullable final TankRailTypeEnum inContainerTankRailTypeEnum,
                                                @NotNull final TankRailTypeEnum inWhichTankRailType) {
        if (inContainerTankRailTypeEnum == null) {
            return "UNKNOWN";
        } else if (TankRailTypeEnum.BOTH.equals(inContainerTankRailTypeEnum)) {
            return "YES";
        } else if (inWhichTankRailType.equals(inContainerTankRailTypeEnum)) {
            return "YES";
        }

        return "NO";
    }

    /**
     * Every missing-link failure in this class uses the ECI processing error key with the given
     * text.
     */
    @NotNull
    private static BizViolation newCantFindException(@NotNull String inExceptionMessage) {
        return BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, inExceptionMessage);
    }

    /**
     * A discharge uses the UFV's arrival position (the passed UFV, or else the WI's own). A load
     * uses the WI's position. Other move kinds return null without a warning.
     */
    @Nullable
    private static LocPosition findLocPosition(@NotNull final WorkInstruction inWi,
                                               @Nullable final UnitFacilityVisit inUnitFacilityVisit) {
        final LocPosition locPosition;
        final WiMoveKindEnum wiMoveKindEnum = inWi.getWiMoveKind();
        if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {
            UnitFacilityVisit ufv = inUnitFacilityVisit;
            if (ufv == null) {
                ufv = inWi.getWiUfv();
            }
            locPosition = ufv.getUfvArrivePosition();
        } else if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
            locPosition = inWi.getWiPosition();
        } else {
            return null;
        }

        if (locPosition == null) {
            LOGGER.warn(String.format("LocPosition is null for the inWi: %s", ControlManagerPea.describeWi(inWi)));
        }
        return locPosition;
    }


    /**
     * Uses the passed UFV if there is one, or else the WI's own. A discharge resolves the origin
     * (inbound) visit and a load resolves the destination (outbound) visit. A warning is logged
     * whenever the result is null, including for other move kinds.
     */
    @Nullable
    private static CarrierVisit findCarrierVisit(@NotNull final WorkInstruction inWi,
                                                 @NotNull final LocPosition inLocPosition,
                                                 @Nullable final UnitFacilityVisit inUnitFacilityVisit) {
        final CarrierVisit carrierVisit;
        final UnitFacilityVisit ufv;
        if (null != inUnitFacilityVisit) {
            ufv = inUnitFacilityVisit;
        } else {
            ufv = inWi.getWiUfv();
        }
        final WiMoveKindEnum wiMoveKindEnum = inWi.getWiMoveKind();
        if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {
            carrierVisit = findOriginCarrierVisit(inLocPosition, ufv);
        } else if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
            carrierVisit = findDestinationCarrierVisit(inLocPosition, ufv);
        } else {
            carrierVisit = null;
        }

        if (carrierVisit == null) {
            LOGGER.warn(String.format("CarrierVisit is null for the inWi: %s", ControlManagerPea.describeWi(inWi)));
        }
        return carrierVisit;
    }

    /**
     * Prefers the UFV's intended outbound visit and falls back to the outbound visit resolved from
     * the position. It returns null only when both are unavailable.
     */
    @Nullable
    private static CarrierVisit findDestinationCarrierVisit(@Nullable final LocPosition inLocPosition,
                                                            @NotNull final UnitFacilityVisit inUfv) {
        CarrierVisit carrierVisit = inUfv.getUfvIntendedObCv();
        if (carrierVisit == null) {
            final Long ufvGkey = inUfv.getUfvGkey();
            if (inLocPosition == null) {
                LOGGER.debug(String.format("ufvIntendedObCv and inLocPosition are null to get carrier visit, the ufv(%s)",
                        ufvGkey));
                return null;
            }
            LOGGER.debug(String.format("carrier visit is null for ufvGkey(%s) so taking location(%s) carrier visit", ufvGkey,
                    inLocPosition));
            carrierVisit = inLocPosition.resolveOutboundCarrierVisit();
        }
        return carrierVisit;
    }

    /**
     * Prefers the UFV's actual inbound visit and falls back to the inbound visit resolved from the
     * position.
     */
    @Nullable
    private static CarrierVisit findOriginCarrierVisit(@Nullable final LocPosition inLocPosition,
                                                       @NotNull final UnitFacilityVisit inUfv) {
        CarrierVisit carrierVisit = inUfv.getUfvActualIbCv();
        if (carrierVisit == null) {
            final Long ufvGkey = inUfv.getUfvGkey();
            if (inLocPosition == null) {
                LOGGER.debug(String.format("ufvIntendedObCv and inLocPosition are null, the ufv gkey(%s)", ufvGkey));
                return null;
            }
            LOGGER.debug(String.format("carrier visit is null for ufvGkey(%s) so taking location(%s) carrier visit", ufvGkey,
                    inLocPosition));
            carrierVisit = inLocPosition.resolveInboundCarrierVisit();
        }
        return carrierVisit;
    }


    /**
     * A null bollard indicator, or a door direction other than FWD or AFT, gives "UNKNOWN".
     * Otherwise HIGHBOLLARD is returned when the indicator equals "door is forward". Example:
     * indicator true with FWD gives HIGHBOLLARD, true with AFT gives LOWBOLLARD, false with FWD
     * gives LOWBOLLARD, and false with AFT gives HIGHBOLLARD.
     */
    @NotNull
    private static String findDoorDirectionOnQuayString(@Nullable final Boolean inFwdOffsetGreaterThanAftOffsetIndicator,
                                                        @NotNull final WorkInstruction inWorkInstruction) {
        final DoorDirectionEnum doorDirectionEnum = inWorkInstruction.getWiDoorDirection();
        final boolean doorDirectionIsAft = DoorDirectionEnum.AFT.equals(doorDirectionEnum);
        final boolean doorDirectionIsFwd = DoorDirectionEnum.FWD.equals(doorDirectionEnum);
        if (inFwdOffsetGreaterThanAftOffsetIndicator == null || (!doorDirectionIsAft && !doorDirectionIsFwd)) {
            LOGGER.debug(String.format("door direction(%s) for WI(%s) is unknown", (doorDirectionEnum == null) ? null : doorDirectionEnum.getKey(), ControlManagerPea.describeWi(inWorkInstruction)));
            return "UNKNOWN";
        } else if (inFwdOffsetGreaterThanAftOffsetIndicator == doorDirectionIsFwd) {
            return "HIGHBOLLARD";
        } else {
            return "LOWBOLLARD";
        }
    }

    /**
     * Adds the crane-related fields for a WI on a vessel work queue. It runs after the main fields
     * are set, and it may also fill WIS_GKEYS_LIFT through findLiftReference.
     */
    private static void loadQcData(@NotNull final WorkInstruction inWorkInstruction,
                                   @NotNull final WorkQueue inVesselWorkQueue,
                                   @NotNull final UnitFacilityVisit inUnitFacilityVisit,
                                   @NotNull final String inEquipmentId,
                                   @NotNull final Map<String, Object> inOutTeamsEciWIMessageMap) throws BizViolation {
        final WiMoveKindEnum wiMoveKindEnum = inWorkInstruction.getWiMoveKind();

        // The carrier visit is looked up only when a location position was found, so both are null
        // for move kinds other than load and discharge.
        final LocPosition locPosition = findLocPosition(inWorkInstruction, inUnitFacilityVisit);

        final CarrierVisit carrierVisit = (locPosition == null) ? null : findCarrierVisit(inWorkInstruction, locPosition, inUnitFacilityVisit);

        // Stays "NA" unless the WI is a twin vessel load whose carrier visit and cell section both
        // resolve. In that case the companion's section decides between HIGHBOLLARD, LOWBOLLARD
        // and UNKNOWN.
        String relativePositionOnCarrier = "NA";
        final WorkInstruction companionWi = inWorkInstruction.getTwinCompanion();
        // Computed for every WI, twin or not, because tandem lifts also need a lift reference. The
        // companion passed here may be null.
        final Integer liftReference = findLiftReference(inWorkInstruction, companionWi, inEquipmentId, inOutTeamsEciWIMessageMap);
        if (companionWi != null) {
            if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
                if (carrierVisit != null) {
                    final CellSection cellSection = findCellSection(carrierVisit, locPosition);
                    if (cellSection != null) {
                        relativePositionOnCarrier = findRelativePositionOnCarrier(companionWi, cellSection, carrierVisit, locPosition);
                        if ("UNKNOWN".equals(relativePositionOnCarrier)) {
                            LOGGER.warn(String.format("unable to determine relative position on carrier for WI(%s)", inWorkInstruction));
                        }
                    }
                }
            }
        }

        // The current and next QC location types depend only on the move kind and the WI
        // positions.
        final String containerQcLocType = findContainerQcLocType(inWorkInstruction);

        final String containerNextQcLocType = findContainerNextQcLocType(inWorkInstruction);

        final String originCarrierSlot;
        final String destinationCarrierSlot;

        // Shift-on-board fills both slots, a load fills only the destination, and a discharge
        // fills only the origin. Every other case, or a missing position, leaves both slots null.
        if (locPosition == null) {
            LOGGER.warn(String.format("locPosition is null for Wi(%s)", inWorkInstruction));
            originCarrierSlot = destinationCarrierSlot = null;
        } else if (WiMoveKindEnum.ShiftOnBoard.equals(wiMoveKindEnum)) {
            originCarrierSlot = findOriginCarrierSlot(inWorkInstruction, inUnitFacilityVisit, locPosition);
            destinationCarrierSlot = findDestinationCarrierSlot(inWorkInstruction, inUnitFacilityVisit, locPosition);
        } else if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
            originCarrierSlot = null;
            destinationCarrierSlot = findDestinationCarrierSlot(inWorkInstruction, inUnitFacilityVisit, locPosition);
        } else if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {
            originCarrierSlot = findOriginCarrierSlot(inWorkInstruction, inUnitFacilityVisit, locPosition);
            destinationCarrierSlot = null;
        } else {
            originCarrierSlot = destinationCarrierSlot = null;
        }

        // Reuses the public door-direction lookup, which returns "UNKNOWN" when the carrier visit
        // is null.
        final String doorDirectionOnCarrier = findDoorDirectionString(inWorkInstruction, carrierVisit);

        // make sure the lift references collection is always present
        if (!inOutTeamsEciWIMessageMap.containsKey("WIS_GKEYS_LIFT")) {
            inOutTeamsEciWIMessageMap.put("WIS_GKEYS_LIFT", new LinkedList());
        }
        // CARRIERSLOT carries the origin slot, WIS_DESTINATIONCARRIERSLOT the destination slot,
        // and the bay-centre offset is always sent as 0.
        new EciMessageMutator(inOutTeamsEciWIMessageMap)
                .setEciMessageField("LIFTREFERENCE", liftReference)
                .setEciMessageField("POINTOFWORK", findPointOfWork(inVesselWorkQueue))
                .setEciMessageField("CARRIERSLOT", originCarrierSlot)
                .setEciMessageField("WIS_CONTAINERQCLOCTYPE", containerQcLocType)
                .setEciMessageField("WIS_CONTAINERNEXTQCLOCTYPE", containerNextQcLocType)
                .setEciMessageField("OFFSETTOBAYCENTERCM", 0L)
                .setEciMessageField("CONTAINERORIENTATIONONCARRIER", doorDirectionOnCarrier)
                .setEciMessageField("RELATIVEPOSITIONONCARRIER", relativePositionOnCarrier)
                .setEciMessageField("WIS_DESTINATIONCARRIERSLOT", destinationCarrierSlot);
    }

    /**
     * Returns a reference only for a twin whose intended-carry flag is true and whose companion
     * exists. The reference hashes both equipment IDs, sorted, so both twins get the same number.
     * Example: IDs "B2" and "A1" hash the string "A1B2" from either side.
     */
    @Nullable
    private static Integer findCarryReference(@NotNull final WorkInstruction inWi, @NotNull final String inEquipmentId,
                                              @NotNull final Map<String, Object> inOutTeamsEciWIMessageMap) throws BizViolation {
        final TwinWithEnum twinWithEnum = inWi.getWiTwinWith();
        final Boolean isTwinIntendedCarry = inWi.getWiTwinIntendedCarry();
        // A null twin-with value is not NONE, so the carry-flag check below decides.
        if (TwinWithEnum.NONE.equals(twinWithEnum)) {
            return null;
        } else if (isTwinIntendedCarry == null || !isTwinIntendedCarry) {
            return null;
        } else {
            final WorkInstruction wiCompanion = inWi.getTwinCompanion();
            if (wiCompanion == null) {
                LOGGER.warn(String.format("inWi(%s) twinWithEnum(%s), but there is not a twin companion", inWi, twinWithEnum));
                return null;
            }

            final Collection<String> equipmentIdSet = new HashSet<String>();
            equipmentIdSet.add(inEquipmentId);
            equipmentIdSet.add(getEqId(wiCompanion));
            final Integer carryRef = getHashCode(equipmentIdSet);
            // Replaces any WIS_GKEYS_CARRY entry with a single-item list holding the companion's
            // gkey and the shared carry reference.
            final Collection<Map<String, Object>> messageList = new LinkedList<Map<String, Object>>();
            final Map<String, Object> messageMap = new HashMap<String, Object>();
            messageMap.put("CONTAINERWIREF", wiCompanion.getWiGkey());
            messageMap.put("CARRYREFERENCE", carryRef);
            messageList.add(messageMap);
            inOutTeamsEciWIMessageMap.put("WIS_GKEYS_CARRY", messageList);
            return carryRef;
        }
    }

    /**
     * Collects the equipment IDs of every container lifted together with this WI (twin companion,
     * tandem neighbours and their twins) and the gkeys of those other WIs. Any missing neighbour
     * returns null for the whole lift, and the map is written only after every lookup has
     * succeeded.
     */
    @Nullable
    private static Integer findLiftReference(@NotNull final WorkInstruction inWi, @Nullable final WorkInstruction inWiCompanion,
                                             @NotNull final String inEquipmentId, @NotNull final Map<String, Object> inOutTeamsEciWIMessageMap)
            throws BizViolation {
        final Collection<String> equipmentSet = new HashSet<String>();
        final Collection<Long> wiSet = new HashSet<Long>();
        equipmentSet.add(inEquipmentId);
        final boolean isTwinLiftAtQC = inWi.isTwinLiftAtQCIntended();
        final Boolean wiIsTandemWithNext = inWi.getWiIsTandemWithNext();
        final Boolean wiIsTandemWithPrevious = inWi.getWiIsTandemWithPrevious();

        // tandem is true only when both flags are present and at least one is true. Example:
        // next=true and previous=false gives true; next=null gives false.
        final boolean tandem = wiIsTandemWithNext != null && wiIsTandemWithPrevious != null &&
                (wiIsTandemWithNext || wiIsTandemWithPrevious);
        // notTandem is true when either flag is null, when next is false, or when previous is
        // true. Example: next=false and previous=false gives true; next=true and previous=false
        // gives false.
        final boolean notTandem = (wiIsTandemWithNext == null && wiIsTandemWithPrevious == null) ||
                (wiIsTandemWithNext == null) || (!wiIsTandemWithNext) ||
                (wiIsTandemWithPrevious != null && wiIsTandemWithPrevious);

        // The branches are tried in order: twin lift with tandem, twin lift without tandem, then
        // no twin lift. With a twin lift and both tests false, only this WI's ID stays in the set
        // and the result is null.
        if (isTwinLiftAtQC && tandem) {
            // twin lift combined with tandem
            if (inWiCompanion == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("companionWi is null for(WI)" + inWi);
                }
                return null;
            }
            // The twin companion always belongs to a twin-and-tandem lift.
            equipmentSet.add(getEqId(inWiCompanion));
            wiSet.add(inWiCompanion.getWiGkey());

            // The neighbour is reached through the companion's next WI in the queue. That
            // neighbour's twin is added only when the neighbour itself is tandem with its next WI.
            if (wiIsTandemWithNext && !wiIsTandemWithPrevious) {
                // tandem with next WI only
                final WorkInstruction companionTandemWiNext = inWiCompanion.getNextWiInWq();
                if (companionTandemWiNext == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("companionTandemWiNext is null for(WI)" + inWiCompanion);
                    }
                    return null;
                }
                equipmentSet.add(getEqId(companionTandemWiNext));
                wiSet.add(companionTandemWiNext.getWiGkey());

                if (companionTandemWiNext.getWiIsTandemWithNext()) {
                    final WorkInstruction wiTandemCompanion = companionTandemWiNext.getTwinCompanion();
                    if (wiTandemCompanion == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("wiTandemCompanion is null for(WI)" + companionTandemWiNext);
                        }
                        return null;
                    }
                    assert wiTandemCompanion != null;

                    equipmentSet.add(getEqId(wiTandemCompanion));
                    wiSet.add(wiTandemCompanion.getWiGkey());
                }
            }

            // Mirror of the next-only case, reached through the companion's previous WI and that
            // WI's tandem-with-previous flag.
            if (!wiIsTandemWithNext && wiIsTandemWithPrevious) {
                // tandem with previous WI only
                final WorkInstruction companionTandemWiPrev = inWiCompanion.getPrevWiInWq();
                if (companionTandemWiPrev == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("companionTandemWiPrev is null for(WI)" + inWiCompanion);
                    }
                    return null;
                }
                equipmentSet.add(getEqId(companionTandemWiPrev));
                wiSet.add(companionTandemWiPrev.getWiGkey());

                if (companionTandemWiPrev.getWiIsTandemWithPrevious()) {
                    final WorkInstruction wiTandemCompanion = companionTandemWiPrev.getTwinCompanion();
                    if (wiTandemCompanion == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("wiTandemCompanion is null for(WI)" + companionTandemWiPrev);
                        }
                        return null;
                    }

                    equipmentSet.add(getEqId(wiTandemCompanion));
                    wiSet.add(wiTandemCompanion.getWiGkey());
                }
            }

            if (wiIsTandemWithNext && wiIsTandemWithPrevious) {
                // tandem with both next and previous WI
                final WorkInstruction wiTandemNext = inWi.getNextWiInWq();
                if (wiTandemNext == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("wiTandemNext is null for(WI)" + inWi);
                    }
                    return null;
                }
                // The next WI in the queue may be this WI or its companion;
                // in that case the previous WI is used instead.
                if (!wiTandemNext.getWiGkey().equals(inWi.getWiGkey())
                        && !wiTandemNext.getWiGkey().equals(inWiCompanion.getWiGkey())) {
                    // Add next tandem WI to list of eqIDs.
                    // Since a HashSet is used, any duplicates will be ignored.
                    equipmentSet.add(getEqId(wiTandemNext));
                    wiSet.add(wiTandemNext.getWiGkey());
                    if (!TwinWithEnum.NONE.equals(wiTandemNext.getWiTwinWith())) {
                        // Add intended companion of next tandem WI to list of eqIDs.
                        // Since a HashSet is used, any duplicates will be ignored.
                        final WorkInstruction tandemCompanionWi = wiTandemNext.getTwinCompanion();
                        if (tandemCompanionWi == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("tandemCompanionWi is null for(WI)" + wiTandemNext);
                            }
                            return null;
                        }
                        assert tandemCompanionWi != null;
                        equipmentSet.add(getEqId(tandemCompanionWi));
                        wiSet.add(tandemCompanionWi.getWiGkey());
                    }
                } else {
                    // Get the previous tandem WI
                    final WorkInstruction wiTandemPrev = inWi.getPrevWiInWq();
                    if (wiTandemPrev == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("wiTandemPrev is null for(WI)" + inWi);
                        }
                        return null;
                    }
                    // Add previous tandem WI to list of eqIDs.
                    // Since a HashSet is used, any duplicates will be ignored.
                    equipmentSet.add(getEqId(wiTandemPrev));
                    wiSet.add(wiTandemPrev.getWiGkey());

                    if (!TwinWithEnum.NONE.equals(wiTandemPrev.getWiTwinWith())) {
                        // Add intended companion of previous tandem WI to list of eqIDs.
                        // Since a HashSet is used, any duplicates will be ignored.
                        final WorkInstruction tandemCompanionWi = wiTandemPrev.getTwinCompanion();
                        if (tandemCompanionWi == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("tandemCompanionWi is null for(WI)" + wiTandemPrev);
                            }
                            return null;
                        }
                        assert tandemCompanionWi != null;
                        equipmentSet.add(getEqId(tandemCompanionWi));
                        wiSet.add(tandemCompanionWi.getWiGkey());
                    }
                }
            }
        } else if (isTwinLiftAtQC && notTandem) {
            // twin lift
            if (inWiCompanion == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("companionWi is null for(WI)" + inWi);
                }
                return null;
            }
            equipmentSet.add(getEqId(inWiCompanion));
            wiSet.add(inWiCompanion.getWiGkey());
        } else if (!isTwinLiftAtQC) {
            // no twin lift at QC, tandem lift only
            if (wiIsTandemWithNext != null && wiIsTandemWithNext) {
                final WorkInstruction wiTandemNext = inWi.getNextWiInWq();
                if (wiTandemNext == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("wiTandemNext is null for(WI)" + inWi);
                    }
                    return null;
                }
                equipmentSet.add(getEqId(wiTandemNext));
                wiSet.add(wiTandemNext.getWiGkey());

                final TwinWithEnum twinWithEnum = wiTandemNext.getWiTwinWith();
                if (!TwinWithEnum.NONE.equals(twinWithEnum)) {
                    final WorkInstruction wiTandemCompanion = wiTandemNext.getTwinCompanion();
                    if (wiTandemCompanion == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("wiTandemCompanion is null for(WI)" + wiTandemNext);
                        }
                        return null;
                    }
                    assert wiTandemCompanion != null;
                    equipmentSet.add(getEqId(wiTandemCompanion));
                    wiSet.add(wiTandemCompanion.getWiGkey());
                }
            }
            if (wiIsTandemWithPrevious != null && wiIsTandemWithPrevious) {
                final WorkInstruction wiTandemPrev = inWi.getPrevWiInWq();
                if (wiTandemPrev == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("wiTandemPrev is null for(WI)" + inWi);
                    }
                    return null;
                }
                equipmentSet.add(getEqId(wiTandemPrev));
                wiSet.add(wiTandemPrev.getWiGkey());

                final TwinWithEnum twinWithEnum = wiTandemPrev.getWiTwinWith();
                if (!TwinWithEnum.NONE.equals(twinWithEnum)) {
                    final WorkInstruction wiTandemCompanion = wiTandemPrev.getTwinCompanion();
                    if (wiTandemCompanion == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("wiTandemCompanion is null for(WI)" + wiTandemPrev);
                        }
                        return null;
                    }
                    assert wiTandemCompanion != null;
                    equipmentSet.add(getEqId(wiTandemCompanion));
                    wiSet.add(wiTandemCompanion.getWiGkey());
                }
            }
        }

        // A reference exists only when at least two distinct equipment IDs were collected.
        // Example: {"C3","A1","B2"} sorts to "A1B2C3" and hashes that string.
        if (equipmentSet.size() > 1) {
            // set lift reference
            final int liftReference = getHashCode(equipmentSet);

            // The list is written only when two or more other WIs were gathered, so a plain twin
            // lift gets a reference but no list. Each entry pairs a gathered WI gkey with the
            // shared lift reference.
            if (wiSet.size() > 1) {
                // Add all wis for a lift
                final Collection<Map<String, Object>> messageList = new LinkedList<Map<String, Object>>();
                for (Object anEquipmentId : wiSet) {
                    final Map<String, Object> messageMap = new HashMap<String, Object>();
                    messageMap.put("CONTAINERWIREF", anEquipmentId);
                    messageMap.put("LIFTREFERENCE", liftReference);
                    messageList.add(messageMap);
                }
                inOutTeamsEciWIMessageMap.put("WIS_GKEYS_LIFT", messageList);
            }
            return liftReference;
        }

        return null;
    }

    /**
     * Sorting before concatenating makes the result independent of set order. The number is the
     * String hashCode of the joined IDs and may be negative.
     */
    private static int getHashCode(@NotNull final Collection<String> inEquipmentIds) {
        final String[] equipmentId = inEquipmentIds.toArray(new String[inEquipmentIds.size()]);
        Arrays.sort(equipmentId);
        final StringBuilder sb = new StringBuilder();
        for (String anEquipmentId : equipmentId) {
            sb.append(anEquipmentId);
        }
        return sb.toString().hashCode();
    }

    /**
     * Expects the WI to have a UFV and unit, and throws only when the unit has no primary
     * equipment.
     */
    @NotNull
    private static String getEqId(@NotNull final WorkInstruction inWi) throws BizViolation {
        final UnitFacilityVisit ufv = inWi.getWiUfv();
        final Unit unit = ufv.getUfvUnit();

        // get equipment
        final Equipment equipment = unit.getPrimaryEq();
        if (equipment == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("PrimaryEq from Unit(%s)", unit.getPrimaryKey()));
            }
            throw newCantFindException(String.format("PrimaryEq from Unit(%s)", unit.getPrimaryKey()));

        }

        // get container ID
        return equipment.getEqIdFull();
    }

    /**
     * Uses the same outbound-visit rule as findDestinationCarrierVisit and returns null with a
     * warning when no visit resolves.
     */
    @Nullable
    private static String findDestinationCarrierSlot(@NotNull final WorkInstruction inWorkInstruction,
                                                     @NotNull final UnitFacilityVisit inUnitFacilityVisit,
                                                     @NotNull final LocPosition inLocPosition) {
        final CarrierVisit cv = findDestinationCarrierVisit(inLocPosition, inUnitFacilityVisit);

        if (cv != null) {
            return findCarrierSlotForVesselMoveKind(cv, inLocPosition);
        } else {
            LOGGER.warn("carrier visit is null for wiGkey(" + inWorkInstruction.getWiGkey() + ")");
            return null;
        }
    }

    /**
     * Uses the same inbound-visit rule as findOriginCarrierVisit and returns null with a warning
     * when no visit resolves.
     */
    @Nullable
    private static String findOriginCarrierSlot(@NotNull final WorkInstruction inWorkInstruction,
                                                @NotNull final UnitFacilityVisit inUnitFacilityVisit,
                                                @NotNull final LocPosition inLocPosition) {
        final CarrierVisit cv = findOriginCarrierVisit(inLocPosition, inUnitFacilityVisit);
        if (cv != null) {
            return findCarrierSlotForVesselMoveKind(cv, inLocPosition);
        } else {
            LOGGER.warn("carrier visit is null for wiGkey(" + inWorkInstruction.getWiGkey() + ")");
            return null;
        }
    }

    /**
     * For loads, the current location type follows the WI's from position: apron gives APRON,
     * protected yard or transfer zone gives AGV, and anything else gives TRUCK. Discharges are on
     * the vessel, and other moves give null.
     */
    @Nullable
    private static String findContainerQcLocType(@NotNull final WorkInstruction inWi) {
        final WiMoveKindEnum wiMoveKinkEnum = inWi.getWiMoveKind();
        if (WiMoveKindEnum.VeslDisch.equals(wiMoveKinkEnum)) {
            return "VESSEL";
        } else if (WiMoveKindEnum.VeslLoad.equals(wiMoveKinkEnum)) {
            final LocPosition locPosition = inWi.getWiFromPosition();
            assert locPosition != null;
            if (locPosition.isApron()) {
                return "APRON";
            } else if (locPosition.isProtectedYardPosition() || locPosition.isTransferZone()) {
                return "AGV";
            } else {
                return "TRUCK";
            }
        } else {
            return null;
        }
    }

    /**
     * Mirror of the current location type: a load goes next to the vessel, and a discharge is
     * classified by the WI position with the same APRON/AGV/TRUCK rule.
     */
    @Nullable
    private static String findContainerNextQcLocType(@NotNull final WorkInstruction inWi) {
        final WiMoveKindEnum wiMoveKinkEnum = inWi.getWiMoveKind();
        if (WiMoveKindEnum.VeslLoad.equals(wiMoveKinkEnum)) {
            return "VESSEL";
        } else if (WiMoveKindEnum.VeslDisch.equals(wiMoveKinkEnum)) {
            final LocPosition locPosition = inWi.getWiPosition();
            if (locPosition.isApron()) {
                LOGGER.warn("containerNextLocationType is APRON");
                return "APRON";
            } else if (locPosition.isProtectedYardPosition() || locPosition.isTransferZone()) {
                return "AGV";
            } else {
                return "TRUCK";
            }
        } else {
            return null;
        }
    }

    /**
     * Finds the vessel's cell section for a slot position. It takes the level-3 ancestor of the
     * position's level-4 bin and looks up the section bin of that name in the vessel bin model,
     * within the STOWAGE_CONTAINERS context and the ABM_SECTION type.
     */
    @Nullable
    private static CellSection findCellSection(@NotNull final CarrierVisit inCarrierVisit, @NotNull final Position inPosition) {
        VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(inCarrierVisit);
        if (vvd == null) {
            LOGGER.warn("VesselVisitDetail is null for CarrierVisit: " + inCarrierVisit);
            return null;
        }

        final AbstractBin shipBinModel = (AbstractBin) vvd.getCarrierBinModel();
        if ((inPosition != null) && (shipBinModel != null)) {
            final AbstractBin posBin = inPosition.getPosBin();
            if (posBin == null) {
                return null;
            }

            if (posBin.getBinLevel() != 4L) { // only level 4 bins are taken as vessel slots; level 3 is the section
                LOGGER.warn(String.format("bin %s is a yard stack", posBin.getAbnName()));
                return null;
            }

            final AbstractBin ancestorBinForSection = posBin.findAncestorBinAtLevel(3L);
            assert ancestorBinForSection != null;

            final AbstractBin cellSectionBin = shipBinModel.findDescendantBinByNameAndType(ancestorBinForSection.getAbnName(),
                    BinContext.findBinContext("STOWAGE_CONTAINERS"), BinType.findBinType("ABM_SECTION"));

            if (cellSectionBin != null) {
                // The generic bin is downcast through Hibernate so that section-specific data such
                // as the row index can be read.
                return (CellSection) HibernateApi.getInstance().downcast(cellSectionBin, CellSection.class);
            }
        }
        LOGGER.warn(String.format("Cell section for carrier visit(%s) is null", inCarrierVisit));
        return null;
    }

    /**
     * HIGHBOLLARD when the forward indicator of this container matches the berthing's
     * high-bollard-forward indicator, and LOWBOLLARD when they differ. Example: container forward
     * (true) with high bollard forward (true) gives HIGHBOLLARD. Any missing input gives
     * "UNKNOWN".
     */
    @NotNull
    private static String findRelativePositionOnCarrier(@NotNull final WorkInstruction inCompanionWorkInstruction,
                                                        @NotNull final CellSection inCellSection,
                                                        @NotNull final CarrierVisit inCarrierVisit,
                                                        @Nullable final LocPosition inLocPosition) {
        if (inLocPosition == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("could not find relative position because locPosition is null");
            }
            return "UNKNOWN";
        }
        final VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(inCarrierVisit);
        if (vvd == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("could not find relative position because vesselVisitDetails is null");
            }
            return "UNKNOWN";
        }
        final VesselVisitBerthing vvb = vvd.getLastBerthing();
        if (vvb == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("could not find relative position because VesselVisitBerthing is null");
            }
            return "UNKNOWN";
        }
        final Boolean containerForwardIndicator = isContainerForwardIndicator(inCompanionWorkInstruction, inCellSection);
        IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
        final Boolean isHighBollardForwardIndicator = controlManager.getHighBollardForwardIndicator(vvb);
        if ((containerForwardIndicator == null) || (isHighBollardForwardIndicator == null)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("indeterminate container forward and/or high bollard forward indicator(s) for CarrierVisit: " + inCarrierVisit);
            }
            return "UNKNOWN";
        }
        if (containerForwardIndicator.equals(isHighBollardForwardIndicator)) {
            return "HIGHBOLLARD";
        }
        return "LOWBOLLARD";
    }

    /**
     * Resolves the companion WI's own position, carrier visit and cell section; the null UFV makes
     * each lookup use the companion's UFV. The result is true when this WI's section row index is
     * smaller than the companion's, and null when any step fails.
     */
    @Nullable
    private static Boolean isContainerForwardIndicator(@NotNull final WorkInstruction inCompanionWorkInstruction,
                                                       @Nullable final CellSection inCellSection) {
        if (inCellSection == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("could not find container forward indicator because cell section is null");
            }
            return null;
        }
        final LocPosition locPositionForCompanionWi = findLocPosition(inCompanionWorkInstruction, null);
        if (locPositionForCompanionWi == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("could not find container forward indicator because companionWI(%s) locPosition is null",
                        inCompanionWorkInstruction));
            }
            return null;
        }
        final CarrierVisit carrierVisitForCompanionWi = findCarrierVisit(inCompanionWorkInstruction, locPositionForCompanionWi, null);
        if (carrierVisitForCompanionWi == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("could not find container forward indicator because companionWI(%s) carrier visit is null",
                        inCompanionWorkInstruction));
            }
            return null;
        }
        final CellSection cellSectionCompanionWi = findCellSection(carrierVisitForCompanionWi, locPositionForCompanionWi);
        if (cellSectionCompanionWi == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("could not find container forward indicator because companionWI(%s) cell section is null",
                        inCompanionWorkInstruction));
            }
            return null;
        }

        final long sectionWiRowIndex = inCellSection.getAsnRowIndex();
        final long sectionCompanionWiRowIndex = cellSectionCompanionWi.getAsnRowIndex();

        return sectionWiRowIndex < sectionCompanionWiRowIndex;
    }


    /**
     * The controlFinder bean finds the physical predecessor; a missing predecessor or container
     * gives null.
     */
    @Nullable
    private static String findPhysicalPredecessorEquipmentIdForLoadWi(@NotNull final WorkInstruction inLoadWorkInstruction) {
        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        return getEquipmentIdForWi(controlFinder.findPhysicalPredecessorForLoadWi(inLoadWorkInstruction));
    }

    /**
     * Same as the physical case but with the logical predecessor from controlFinder.
     */
    @Nullable
    private static String findLogicalPredecessorEquipmentIdForLoadWi(@NotNull final WorkInstruction inLoadWorkInstruction) {
        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        return getEquipmentIdForWi(controlFinder.findLogicalPredecessorForLoadWi(inLoadWorkInstruction));
    }

    /**
     * The ID comes from the WI's container, not from its unit's primary equipment.
     */
    @Nullable
    private static String getEquipmentIdForWi(@Nullable final WorkInstruction inWorkInstruction) {
        if (inWorkInstruction == null) {
            return null;
        }
        final Container container = inWorkInstruction.getContainer();
        if (container == null) {
            return null;
        }
        return container.getEqIdFull();
    }

    /**
     * The margin is the larger of the configured absolute margin and the configured percentage of
     * the weight. Example: margin 500 kg and 2% of 30000 kg gives 600; 2% of 20000 kg (400) gives
     * 500. A weight of 0 or less gives the absolute margin.
     */
    private static int findMarginWeight(final double inContainerWeightKg) {
        final UserContext userContext = ContextHelper.getThreadUserContext();
        assert userContext != null;
        final Long allowedMargin = ControlConfig.CONTROL_MARGIN_WEIGHT_FOR_UNIT_SWAPPING_TOLERANCE.getValue(userContext);
        if (inContainerWeightKg > 0) {
            final double swapTolerancePercentage = ControlConfig.CONTROL_MARGIN_PERCENTAGE_FOR_UNIT_SWAPPING_TOLERANCE.getValue(userContext);
            final double marginWeight = inContainerWeightKg * (swapTolerancePercentage / 100);
            if (marginWeight > allowedMargin) {
                return convertToInt(marginWeight);
            }
        }
        return allowedMargin.intValue();
    }

    /**
     * The suspend state is required and is mapped to its Teams value by the "teams1" transform.
     */
    @NotNull
    private static String findHold(@NotNull final WorkInstruction inWi) throws BizViolation {
        final WiSuspendStateEnum suspendState = inWi.getWiSuspendState();
        if (suspendState == null) {
            final String complaint = String.format(ERRMSG_TEMPLATE_NULLFIELDVALUE, MovesField.WI_SUSPEND_STATE);
            LOGGER.error(complaint);
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
        }
        return (String) EciExtensionUtils.transformN4ToEci(
                "teams1", MovesField.WI_SUSPEND_STATE, suspendState);
    }

    /**
     * The move kind is required and is mapped to its Teams value by the "teams1" transform.
     */
    @NotNull
    private static String findMoveKindForTeams(@NotNull final WorkInstruction inWi) throws BizViolation {
        final WiMoveKindEnum moveKindEnum = inWi.getWiMoveKind();
        if (moveKindEnum == null) {
            final String complaint = String.format(ERRMSG_TEMPLATE_NULLFIELDVALUE, MovesField.WI_MOVE_KIND);
            LOGGER.error(complaint);
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
        }
        return (String) EciExtensionUtils.transformN4ToEci("teams1", MovesField.WI_MOVE_KIND, moveKindEnum);
    }

    /**
     * The POW name comes from the queue's work shift and is null when the shift has no point of
     * work.
     */
    @Nullable
    private static String findPointOfWork(@NotNull final WorkQueue inWorkQueue) {
        final PointOfWork pow = inWorkQueue.getWqPowViaWorkShift();
        if (pow == null) {
            return null;
        } else {
            return pow.getPointofworkName();
        }
    }

    /**
     * The move stage is required and is mapped to its Teams value by the "teams1" transform.
     */
    @NotNull
    private static String findMoveStageForTeams(@NotNull final WorkInstruction inWi) throws BizViolation {
        final WiMoveStageEnum wiMoveStage = inWi.getWiMoveStage();
        if (wiMoveStage == null) {
            final String complaint = String.format(ERRMSG_TEMPLATE_NULLFIELDVALUE, MovesField.WI_MOVE_STAGE);
            LOGGER.error(complaint);
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
        }
        return (String) EciExtensionUtils.transformN4ToEci("teams1", MovesField.WI_MOVE_STAGE, wiMoveStage);
    }

    /**
     * The slot string is the VESSEL loc type name, the carrier visit ID and the parsed slot,
     * joined by dots. Without a slot on the position, only the vessel and visit parts are
     * returned.
     */
    @Nullable
    private static String findCarrierSlotForVesselMoveKind(@NotNull final CarrierVisit inCarrierVisit, @NotNull final Position inPosition) {
        final String cvId = inCarrierVisit.getCvId();

        final String vesselSlot = inPosition.getPosSlot();
        if (vesselSlot == null) {
            LOGGER.warn(String.format(
                    "LocPosition.posSlot is null for CarrierVisit(%s); defaulting vessel slot to vessel visit(%s)",
                    inCarrierVisit, cvId));
            return LocTypeEnum.VESSEL.getName() + "." + cvId;
        }
        return LocTypeEnum.VESSEL.getName() + "." + cvId + "." + parseVesselSlot(vesselSlot);
    }

    /**
     * Pads a slot shorter than six characters with trailing zeros and uses only its first six
     * characters. Those are split into three dot-separated pairs. Example: "1204" becomes "120400"
     * and then "12.04.00", and "1204821" becomes "12.04.82".
     */
    @Nullable
    private static String parseVesselSlot(@NotNull final String inOutVesselSlot) {
        if (inOutVesselSlot.isEmpty()) {
            return null;
        }
        final int paddingNeeded = 6 - inOutVesselSlot.length();
        String vesselSlot = paddingNeeded > 0 ? inOutVesselSlot + "00000".substring(0, paddingNeeded) : inOutVesselSlot;
        return vesselSlot.substring(0, 2) + "." + vesselSlot.substring(2, 4) + "." + vesselSlot.substring(4, 6);
    }

    /**
     * Values outside the int range throw IllegalArgumentException. Values inside it are truncated
     * toward zero, so 1219.9 gives 1219 and -3.7 gives -3.
     */
    private static int convertToInt(@NotNull final Double inDoubleValue) {
        if (inDoubleValue < Integer.MIN_VALUE || inDoubleValue > Integer.MAX_VALUE) {
            final String exceptionMessage = String.format("value out of range(%s) for java.lang.Integer", inDoubleValue);
            LOGGER.error(exceptionMessage);
            throw new IllegalArgumentException(exceptionMessage);
        }
        return inDoubleValue.intValue();
    }

    /**
     * Retrieves the ASC eCI message VEHICLE_TYPE field value based on the chassis profile of the truck transaction with the given gkey.
     *
     * @param inWiTranGkey used with {@link HibernateApi#load(Class, Serializable)}, assumed not null
     * @return VEHICLE_TYPE determined from the truck transaction's chassis profile, else null if the truck visit or chassis profile is null or inconclusive
     */
    @Nullable
    private static Short getChassisRelatedAscOrdersPeerVehicleType(@NotNull final Serializable inWiTranGkey) {
        // Reaches the chassis profile through the truck transaction and its truck visit. One
        // chassis with 1 or 2 TEU gives 4 or 6. Two chassis with TEU pairs 1/1, 1/2 or 2/1 give 7,
        // 8 or 9. Any other combination, or a missing visit or profile, gives null.
        final TruckTransaction truckTransaction = (TruckTransaction) HibernateApi.getInstance().load(TruckTransaction.class, inWiTranGkey);
        assert truckTransaction != null : "can't retrieve truck transaction";
        final TruckVisitDetails truckVisitDetails = truckTransaction.getTranTruckVisit();
        if (truckVisitDetails == null) {
            LOGGER.error(String.format(LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT, truckTransaction, "can't retrieve truck visit details"));
            return null;
        }
        final ChassisProfile chassisProfile = truckVisitDetails.getTvdtlsChassisProfile();
        if (chassisProfile == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT, truckVisitDetails, "can't retrieve chassis profile"));
            }
            return null;
        }
        final int chassisCount = chassisProfile.getChassisCount();
        if (chassisCount == 1) {
            final int totalTeu = chassisProfile.getTotalTeu();
            if (totalTeu == 1) {
                return (short) 4;
            } else if (totalTeu == 2) {
                return (short) 6;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT, truckTransaction, String.format("chs(%s), %s TEU on 1 chs", chassisProfile, totalTeu)));
                }
                return null;
            }
        } else if (chassisCount == 2) {
            final int chassis1Teu = chassisProfile.getChproChassis1Teu();
            final int chassis2Teu = chassisProfile.getChproChassis2Teu();
            if (chassis1Teu == 1 && chassis2Teu == 1) {
                return (short) 7;
            } else if (chassis1Teu == 1 && chassis2Teu == 2) {
                return (short) 8;
            } else if (chassis1Teu == 2 && chassis2Teu == 1) {
                return (short) 9;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT, truckTransaction, String.format("chs(%s), %s/%s TEU on 2 chs", chassisProfile, chassis1Teu, chassis2Teu)));
                }
                return null;
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT, truckTransaction, String.format("unsupported number of chassis(%s) in(%s)", chassisCount, chassisProfile)));
            }
            return null;
        }
    }

    /**
     * Determines the ASC peer vehicle type for the WI and the transfer direction.
     *
     * @param inWorkInstruction used to retrieve peer WI
     * @param inTransferOutFlag transfer-in or transfer-out direction
     * @return one of VEHICLE_TYPE enumerated values when determined, else NONE
     */
    public static short getAscPeerVehicleTypeForWiAndTransferDirection(@NotNull final WorkInstruction inWorkInstruction, final boolean inTransferOutFlag) {
        // A WI with a truck transaction takes the chassis-based type and falls back to 3. Without
        // one, the peer WI (the next WI for transfer-out, the previous for transfer-in) decides:
        // AGV gives 1, ITV gives 2, and a missing peer, missing CHE or any other CHE kind gives 0.
        final Long wiTranGkey = inWorkInstruction.getWiTranGkey();
        if (wiTranGkey != null) {
            final Short chassisRelatedAscordersPeerVehicleType = getChassisRelatedAscOrdersPeerVehicleType(wiTranGkey);
            if (chassisRelatedAscordersPeerVehicleType != null) {
                return chassisRelatedAscordersPeerVehicleType;
            } else {
                // fall back to vehicle type 3 when the chassis profile is inconclusive
                return 3;
            }
        } else {
            final WorkInstruction peerWorkInstruction = inTransferOutFlag ? inWorkInstruction.getNextWorkInstruction() : inWorkInstruction.getPreviousWorkInstruction();
            if (peerWorkInstruction == null) {
                LOGGER.warn(String.format(RETURNING_ASC_VEHICLETYPE_NONE_BECAUSE + "can't get ASC transfer peer WI from WI(%s), transferOutFlag(%s)", inWorkInstruction, inTransferOutFlag));
                return 0;
            }
            final Che peerWiItv = peerWorkInstruction.getWiItv();
            if (peerWiItv == null) {
                LOGGER.warn(String.format(RETURNING_ASC_VEHICLETYPE_NONE_BECAUSE + "WI(%s) has null WiItv", peerWorkInstruction));
                return 0;
            }
            final CheKindEnum peerWiItvKindEnum = peerWiItv.getCheKindEnum();
            if (CheKindEnum.AGV.equals(peerWiItvKindEnum)) {
                return 1;
            } else if (CheKindEnum.ITV.equals(peerWiItvKindEnum)) {
                return 2;
            } else {
                LOGGER.warn(String.format(RETURNING_ASC_VEHICLETYPE_NONE_BECAUSE + "WI(%s) has unsupported WiItv.CheKind(%s)", peerWorkInstruction, peerWiItvKindEnum));
                return 0;
            }
        }
    }

    //------------------------------------------------------------------------

    private static final String ERRMSG_TEMPLATE_NULLFIELDVALUE = "null value for field(%s)";
    /**
     * Shared logger for every static method here.
     */
    private static final Logger LOGGER = Logger.getLogger(TeamsWorkInstructionUtil.class);

    /**
     * Takes the object being described and the reason, in that order, for the debug and error logs
     * of the chassis-profile lookup.
     */
    private static final String LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT = "fallback for ASC_ORDERS.VEHICLE_TYPE determination due to unsupported chassis profile for(%s): %s";
}
