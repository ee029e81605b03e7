/*
 * Reads the actual inbound visit for discharge, checks a door direction against the four compass
 * points, and sets each instruction's host-completes flag from the N4_TO_COMPLETE_MOVES setting of
 * the thread's user context; every weight method always throws UnsupportedOperationException, so a
 * caller that reaches one fails.
 */
package com.talbero.inventory.business.api;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Stand-in for the host platform's inventory helpers used by equipment control: only what this module calls.
 * The weight checks read the host's weight-limit settings, which exist only in the host platform.
 */
public final class InventoryControlUtils {

    private InventoryControlUtils() {
    }

    /** @return the carrier visit the unit is discharged from: its actual inbound visit */
    @Nullable
    public static CarrierVisit getEffectiveInboundCarrierVisitForDischarge(final UnitFacilityVisit inUfv) throws BizViolation {
        return inUfv.getUfvActualIbCv();
    }

    /** @return whether the door direction is a compass direction */
    public static boolean isCardinalDoorDirection(@Nullable final DoorDirectionEnum inDoorDirection) {
        return DoorDirectionEnum.NORTH.equals(inDoorDirection) || DoorDirectionEnum.SOUTH.equals(inDoorDirection)
                || DoorDirectionEnum.EAST.equals(inDoorDirection) || DoorDirectionEnum.WEST.equals(inDoorDirection);
    }

    /** Marks the instructions as completed by the host or not, as the setting says. */
    public static void performN4ToCompleteFlagSet(final List<WorkInstruction> inWis) {
        // The setting is read once, before the loop, so every instruction in the list gets the
        // same flag; an empty list changes nothing.
        boolean n4Completes = InventoryConfig.N4_TO_COMPLETE_MOVES.isOn(ContextHelper.getThreadUserContext());
        for (WorkInstruction wi : inWis) {
            wi.updateWiIsN4ToCompleteMove(n4Completes);
        }
    }

    /** Not available: the weight margin comes from the host's weight-limit settings. */
    public static Double findMarginWeight(@Nullable final Double inWeightKg) {
        throw new UnsupportedOperationException("the weight margin needs the host's weight-limit settings");
    }

    /** Not available: the weight limit comes from the host's weight-limit settings. */
    public static Double getWeightLimitForCheKind(final CheKindEnum inCheKind, final CheUnitHandlingTypeEnum inHandlingType,
                                                  final LiftModeEnum inLiftMode, @Nullable final EquipNominalLengthEnum inNominalLength) {
        throw new UnsupportedOperationException("the weight limit needs the host's weight-limit settings");
    }

    /** Not available: the weight limit comes from the host's weight-limit settings. */
    public static boolean isWeightWithinLimitForHandling(final CheKindEnum inCheKind, final CheUnitHandlingTypeEnum inHandlingType,
                                                         final UnitFacilityVisit inUfv, @Nullable final UnitFacilityVisit inTwinUfv) {
        throw new UnsupportedOperationException("the weight limit needs the host's weight-limit settings");
    }

    /** Not available: the weight limit (null where none is set) comes from the host's weight-limit settings. */
    @Nullable
    public static Boolean isWeightWithinLimitForHandling(final CheKindEnum inCheKind, final CheUnitHandlingTypeEnum inHandlingType,
                                                         @Nullable final Double inWeightKg, @Nullable final EquipNominalLengthEnum inNominalLength,
                                                         @Nullable final UnitFacilityVisit inTwinUfv) {
        throw new UnsupportedOperationException("the weight limit needs the host's weight-limit settings");
    }
}
