package com.talbero.inventory.business.units;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.CarrierItinerary;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the host platform's inventory test helpers: only what this module calls. Units, visits, queues and
 * instructions are made in memory and stored through the host's persistence API; helpers that need the host's
 * reference data, rules or settings formats are not available.
 */
public final class InventoryTestUtils {

    private static final List<Unit> UNITS = new ArrayList<>();

    private InventoryTestUtils() {
    }

    /** @return the container with the id and equipment type, made when there is none */
    public static Container createContainer(@NotNull final String inEqId, @NotNull final String inEqTypeId) {
        return Container.findOrCreateContainer(inEqId, inEqTypeId, DataSourceEnum.TESTING);
    }

    /** @return the chassis with the id and equipment type, made when there is none */
    public static Chassis createChassis(@NotNull final String inEqId, @NotNull final String inEqTypeId) {
        return Chassis.findOrCreateChassis(inEqId, inEqTypeId, DataSourceEnum.TESTING);
    }

    /** @return a new stored visit of a new unit of the equipment, in the yard at the slot */
    public static UnitFacilityVisit createInYardUfv(@NotNull final Equipment inEquipment, @Nullable final String inSlot) throws BizViolation {
        UnitFacilityVisit ufv = newUfv(inEquipment, UfvTransitStateEnum.S40_YARD);
        if (inSlot != null && !inSlot.isEmpty()) {
            ufv.updateYardSlot(inSlot);
        }
        return ufv;
    }

    /** @return a new stored visit of a new unit with the container id, in the transit state */
    public static UnitFacilityVisit makeUfv(@NotNull final String inEqId, @Nullable final UfvTransitStateEnum inTransitState) throws BizViolation {
        return newUfv(Container.findOrCreateContainer(inEqId, DataSourceEnum.TESTING), inTransitState);
    }

    /** @return a new stored visit of a new unit with the container id and type, in the transit state */
    public static UnitFacilityVisit makeUfv(@NotNull final String inEqId, @NotNull final String inEqTypeId,
                                            @Nullable final UfvTransitStateEnum inTransitState) throws BizViolation {
        return newUfv(createContainer(inEqId, inEqTypeId), inTransitState);
    }

    /** @return a new stored visit as above, arriving on the inbound and leaving on the outbound carrier, in the yard at the slot where it is in the yard */
    public static UnitFacilityVisit makeUfv(@NotNull final String inEqId, @Nullable final UfvTransitStateEnum inTransitState,
                                            @Nullable final CarrierVisit inIbCv, @Nullable final CarrierVisit inObCv, @Nullable final String inSlot) throws BizViolation {
        return withCarriers(makeUfv(inEqId, inTransitState), inIbCv, inObCv, inSlot);
    }

    /** @return a new stored visit as above, of the container type */
    public static UnitFacilityVisit makeUfv(@NotNull final String inEqId, @NotNull final String inEqTypeId, @Nullable final UfvTransitStateEnum inTransitState,
                                            @Nullable final CarrierVisit inIbCv, @Nullable final CarrierVisit inObCv, @Nullable final String inSlot) throws BizViolation {
        return withCarriers(makeUfv(inEqId, inEqTypeId, inTransitState), inIbCv, inObCv, inSlot);
    }

    private static UnitFacilityVisit withCarriers(final UnitFacilityVisit inUfv, final CarrierVisit inIbCv, final CarrierVisit inObCv, final String inSlot) throws BizViolation {
        inUfv.updateActualIbCv(inIbCv);
        inUfv.updateObCv(inObCv);
        if (inSlot != null && UfvTransitStateEnum.S40_YARD.equals(inUfv.getUfvTransitState())) {
            inUfv.updateYardSlot(inSlot);
        }
        return inUfv;
    }

    private static UnitFacilityVisit newUfv(final Equipment inEquipment, final UfvTransitStateEnum inTransitState) {
        Unit unit = new Unit();
        unit.setUnitId(inEquipment == null ? null : inEquipment.getEqIdFull());
        unit.attachEquipment(inEquipment, com.talbero.inventory.business.atoms.EqUnitRoleEnum.PAYLOAD, true);
        HibernateApi.getInstance().save(unit);
        UnitFacilityVisit ufv = new UnitFacilityVisit();
        ufv.setUfvUnit(unit);
        ufv.setUfvTransitState(inTransitState);
        ufv.setUfvFacility(ContextHelper.getThreadFacility());
        HibernateApi.getInstance().save(ufv);
        unit.setUnitActiveUfvNowActive(ufv);
        ufv.getUyvForYard(ContextHelper.getThreadYard());
        synchronized (UNITS) {
            UNITS.add(unit);
        }
        return ufv;
    }

    /** @return the work queue of the thread's yard with the name, made when there is none, of the type */
    public static WorkQueue findOrCreateWorkQueue(@NotNull final String inName, @NotNull final WqTypeEnum inType) {
        WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), inName);
        wq.updateWqType(inType);
        return wq;
    }

    /** @return the work queue as above, active or not as asked */
    public static WorkQueue findOrCreateWorkQueue(@NotNull final String inName, @NotNull final WqTypeEnum inType, final boolean inActive) {
        WorkQueue wq = findOrCreateWorkQueue(inName, inType);
        wq.setActive(inActive);
        return wq;
    }

    /** @return a new instruction of the yard visit in the queue, of the kind and stage, with no destination */
    public static WorkInstruction createWorkInstruction(final UnitYardVisit inUyv, final WorkQueue inWq, @Nullable final WiMoveKindEnum inMoveKind,
                                                        final WiMoveStageEnum inMoveStage) {
        return createWorkInstruction(inUyv, inWq, inMoveKind, inMoveStage, (LocPosition) null);
    }

    /** @return a new instruction as above, to the yard slot */
    public static WorkInstruction createWorkInstruction(final UnitYardVisit inUyv, final WorkQueue inWq, @Nullable final WiMoveKindEnum inMoveKind,
                                                        final WiMoveStageEnum inMoveStage, @NotNull final String inYardSlot) {
        Yard yard = ContextHelper.getThreadYard();
        LocPosition position = LocPosition.createLocPosition(LocTypeEnum.YARD, yard == null ? null : yard.getYrdId(),
                yard == null ? null : yard.getYrdGkey(), inYardSlot, null);
        return createWorkInstruction(inUyv, inWq, inMoveKind, inMoveStage, position);
    }

    /** @return a new instruction as above, to the position, after the visit's other instructions */
    public static WorkInstruction createWorkInstruction(final UnitYardVisit inUyv, final WorkQueue inWq, @Nullable final WiMoveKindEnum inMoveKind,
                                                        final WiMoveStageEnum inMoveStage, @Nullable final LocPosition inToPosition) {
        double moveNumber = 1.0;
        if (inUyv != null) {
            for (WorkInstruction wi : inUyv.getUyvWiList()) {
                if (wi.getWiMoveNumber() != null && wi.getWiMoveNumber() >= moveNumber) {
                    moveNumber = wi.getWiMoveNumber() + 1.0;
                }
            }
        }
        return createWorkInstruction(inUyv, inWq, inMoveKind, inMoveStage, inToPosition, moveNumber);
    }

    /** @return a new instruction as above, with the move number */
    public static WorkInstruction createWorkInstruction(final UnitYardVisit inUyv, final WorkQueue inWq, @Nullable final WiMoveKindEnum inMoveKind,
                                                        final WiMoveStageEnum inMoveStage, @Nullable final LocPosition inToPosition, final double inMoveNumber) {
        long sequence = inWq == null ? 1L : inWq.getNextSequenceNbrForNewWi();
        WorkInstruction wi = WorkInstruction.createWorkInstruction(inUyv, inMoveNumber, inWq, sequence, inToPosition);
        if (inMoveKind != null) {
            wi.updateWiMoveKind(inMoveKind);
        }
        wi.updateWiMoveStage(inMoveStage);
        return wi;
    }

    /** @return a new instruction as above, after the visit's other instructions, with the planned door direction */
    public static WorkInstruction createWorkInstruction(final UnitYardVisit inUyv, final WorkQueue inWq, @Nullable final WiMoveKindEnum inMoveKind,
                                                        final WiMoveStageEnum inMoveStage, @Nullable final LocPosition inToPosition,
                                                        @Nullable final DoorDirectionEnum inDoorDirection) {
        WorkInstruction wi = createWorkInstruction(inUyv, inWq, inMoveKind, inMoveStage, inToPosition);
        wi.updateWiDoorDirection(inDoorDirection);
        return wi;
    }

    /** @return the shift of the point of work with the name, made when there is none, starting at the time for the duration in milliseconds */
    public static WorkShift findOrCreateWorkShift(@NotNull final String inName, @NotNull final PointOfWork inPow, @Nullable final Date inStart,
                                                  final long inDurationMillis) {
        for (Object found : WorkShift.findByPow(inPow)) {
            WorkShift shift = (WorkShift) found;
            if (inName.equals(shift.getWorkshiftShiftName())) {
                return shift;
            }
        }
        WorkShift shift = new WorkShift();
        shift.setWorkshiftShiftName(inName);
        shift.setWorkshiftOwnerPow(inPow);
        shift.setWorkshiftStartTime(inStart);
        shift.setWorkshiftDuration(inDurationMillis);
        shift.setWorkshiftYard(ContextHelper.getThreadYard());
        HibernateApi.getInstance().save(shift);
        return shift;
    }

    /** @return whether the host completes moves in the thread's user context */
    public static boolean isN4CompletingMoves() {
        return InventoryConfig.N4_TO_COMPLETE_MOVES.isOn(ContextHelper.getThreadUserContext());
    }

    /** Removes the stored units whose primary equipment has the id, with their visits and instructions. */
    public static void purgeUnitsByEqId(@NotNull final String inEqId) {
        purgeUnitsByEqId(inEqId, null);
    }

    /** Removes the stored units whose primary equipment has the id, with their visits and instructions; the complex is not checked. */
    public static void purgeUnitsByEqId(@NotNull final String inEqId, @Nullable final Complex inComplex) {
        synchronized (UNITS) {
            for (Unit unit : new ArrayList<>(UNITS)) {
                if (unit.getPrimaryEq() != null && inEqId.equals(unit.getPrimaryEq().getEqIdFull())) {
                    UnitFacilityVisit ufv = unit.getUnitActiveUfvNowActive();
                    if (ufv != null) {
                        for (UnitYardVisit uyv : ufv.getUfvUyvList()) {
                            uyv.deleteWis(uyv.getUyvWiList());
                        }
                        HibernateApi.getInstance().delete(ufv);
                    }
                    HibernateApi.getInstance().delete(unit);
                    UNITS.remove(unit);
                }
            }
        }
    }

    /** Removes the stored units of the equipment with the id, then the equipment. */
    public static void purgeEquipment(@NotNull final String inEqId) {
        purgeUnitsByEqId(inEqId);
        Equipment eq = Equipment.findEquipment(inEqId);
        if (eq != null) {
            HibernateApi.getInstance().delete(eq);
        }
    }

    /** Not available: the decking history records live in the host database. */
    public static void purgeAllDeckingHistoryRecords() {
        throw new UnsupportedOperationException("purging decking history needs the host database");
    }

    /** Not available: allocation filters live in the host database. */
    public static void purgeAllAllocationFilters() {
        throw new UnsupportedOperationException("purging allocation filters needs the host database");
    }

    /** Not available: equipment-control parameters are host settings. */
    public static void createOrUpdateEcParameter(@NotNull final String inName, @NotNull final String inValue) {
        throw new UnsupportedOperationException("equipment-control parameters need the host platform");
    }

    /** Not available: holds are host rules. */
    public static void createHoldForUnit(@NotNull final String inEventId, @NotNull final String inUnitId) {
        throw new UnsupportedOperationException("holds need the host platform");
    }

    /** Not available: the weight-limit settings are in the host's format. */
    public static String getTestSettingsForCheWeightLimits() {
        throw new UnsupportedOperationException("weight-limit settings need the host platform");
    }

    /** Not available: the weight-limit settings are in the host's format. */
    public static String setTestCheWeightLimitsSettingForTest(@Nullable final String inSettings) {
        throw new UnsupportedOperationException("weight-limit settings need the host platform");
    }

    /** Not available: points of work are host reference data. */
    public static PointOfWork findOrCreatePointOfWork(@NotNull final String inName, @Nullable final ChePool inPool) {
        throw new UnsupportedOperationException("points of work need the host platform");
    }

    /** Not available: auto-update rules are host rules. */
    public static void createAutoUpdateRuleForUnitField(final EventEnum inEvent, final String inRuleName, final MetafieldId inConditionField,
                                                        final boolean inConditionValue, final MetafieldId inUpdatedField, final boolean inUpdatedValue) {
        throw new UnsupportedOperationException("auto-update rules need the host platform");
    }

    /** Not available: carrier services are host reference data. */
    public static CarrierService findOrCreateVesselService(final String inId, final String inName, final String[] inUnLocs) {
        throw new UnsupportedOperationException("carrier services need the host platform");
    }

    /** @return a new stored unit of the container, its visit in the yard at the slot, arriving on the inbound and leaving on the outbound carrier */
    public static Unit createYardUnit(@NotNull final Container inContainer, @Nullable final Yard inYard, @Nullable final String inSlot,
                                                   @Nullable final CarrierVisit inIbCv, @Nullable final CarrierVisit inObCv) throws BizViolation {
        UnitFacilityVisit ufv = newUfv(inContainer, UfvTransitStateEnum.S40_YARD);
        ufv.getUyvForYard(inYard);
        return withCarriers(ufv, inIbCv, inObCv, inSlot).getUfvUnit();
    }

    /** Makes the instruction a gate move of the kind for the truck transaction and visit, to the position (from the other, where given). */
    public static void setupTestDeliveryGateMove(@NotNull final WorkInstruction inWi, final long inTranGkey, final long inTvGkey,
                                                 @Nullable final LocPosition inToPosition, @Nullable final LocPosition inFromPosition,
                                                 @NotNull final WiMoveKindEnum inMoveKind) {
        inWi.updateWiTranGkey(inTranGkey);
        inWi.updateWiTvGkey(inTvGkey);
        inWi.updateWiMoveKind(inMoveKind);
        inWi.setWiToPosition(inToPosition);
        if (inFromPosition != null) {
            inWi.setWiFromPosition(inFromPosition);
        }
    }

    /** Not available: carrier itineraries are host reference data. */
    public static CarrierItinerary findOrCreateItinerary(final String inName, final String[] inUnLocs) {
        throw new UnsupportedOperationException("carrier itineraries need the host platform");
    }

    /** Not available: pre-advised road units need the host's gate process. */
    public static Unit findOrCreatePreadvisedRoadUnit(final CarrierVisit inTruckVisit, final Equipment inEquipment, final Object inBooking,
                                                      final Object inOrder, final Object inLineOperator) throws BizViolation {
        throw new UnsupportedOperationException("pre-advised road units need the host platform");
    }

    /** Not available: allocation-group records of visits live in the host database. */
    public static void purgeAllUfvAgsRecords() {
        throw new UnsupportedOperationException("purging allocation-group records needs the host database");
    }

    /** Not available: the event history of a unit lives in the host database. */
    public static void purgeHistoryForUnit(final String inUnitId) {
        throw new UnsupportedOperationException("purging unit history needs the host database");
    }

    /** Not available: the event history of a unit reference lives in the host database. */
    public static void purgeHistoryForUnitRef(final String inUnitRef) {
        throw new UnsupportedOperationException("purging unit history needs the host database");
    }

    /** Not available: out-of-gauge updates are the host's unit service. */
    public static Object updateOog(final Unit inUnit, final long inFront, final long inBack, final long inLeft, final long inRight, final long inTop,
                                   final com.talbero.framework.util.message.MessageCollector inMessageCollector) {
        throw new UnsupportedOperationException("out-of-gauge updates need the host platform");
    }
}
