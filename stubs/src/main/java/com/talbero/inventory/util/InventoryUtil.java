package com.talbero.inventory.util;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.rules.EventType;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** Stand-in for the host platform's inventory helpers: only what this module calls. */
public final class InventoryUtil {

    private InventoryUtil() {
    }

    /** @return the move kind the destination makes of a yard move (a load, delivery or rail load), else the planned kind */
    public static WiMoveKindEnum getEffectiveMoveKind(@Nullable final WiMoveKindEnum inMoveKind, @Nullable final LocPosition inToPosition) {
        if (!WiMoveKindEnum.YardMove.equals(inMoveKind) || inToPosition == null) {
            return inMoveKind;
        }
        LocTypeEnum to = inToPosition.getPosLocType();
        if (LocTypeEnum.VESSEL.equals(to)) {
            return WiMoveKindEnum.VeslLoad;
        }
        if (LocTypeEnum.TRUCK.equals(to)) {
            return WiMoveKindEnum.Delivery;
        }
        if (LocTypeEnum.RAILCAR.equals(to) || LocTypeEnum.TRAIN.equals(to)) {
            return WiMoveKindEnum.RailLoad;
        }
        return inMoveKind;
    }

    /** @return the event type that records a move of the kind: load, discharge, receival, delivery, else yard move */
    public static EventType mapWiMoveKindEnumToEventType(@Nullable final WiMoveKindEnum inMoveKind) {
        EventEnum event;
        if (WiMoveKindEnum.VeslLoad.equals(inMoveKind)) {
            event = EventEnum.UNIT_LOAD;
        } else if (WiMoveKindEnum.VeslDisch.equals(inMoveKind)) {
            event = EventEnum.UNIT_DISCH;
        } else if (WiMoveKindEnum.Receival.equals(inMoveKind)) {
            event = EventEnum.UNIT_RECEIVE;
        } else if (WiMoveKindEnum.Delivery.equals(inMoveKind)) {
            event = EventEnum.UNIT_DELIVER;
        } else if (WiMoveKindEnum.RailLoad.equals(inMoveKind)) {
            event = EventEnum.UNIT_RAMP;
        } else if (WiMoveKindEnum.RailDisch.equals(inMoveKind)) {
            event = EventEnum.UNIT_DERAMP;
        } else {
            event = EventEnum.UNIT_YARD_MOVE;
        }
        return EventType.resolveIEventType(event);
    }

    /** Not available: which move kinds a unit allows is the host's rule. */
    public static boolean isMoveKindAllowed(final WiMoveKindEnum inMoveKind, final Unit inUnit, @Nullable final LocPosition inToPosition) {
        throw new UnsupportedOperationException("the allowed move kinds need the host platform");
    }

    /** Not available: the stack's units come from the host database. */
    public static List<UnitFacilityVisit> findUfvsListForYardStackAscendingTierOrder(final Long inStackGkey) {
        throw new UnsupportedOperationException("the units of a stack need the host database");
    }
}
