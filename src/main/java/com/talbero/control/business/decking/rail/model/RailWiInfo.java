/*
 * Holds the attributes of one rail work instruction in a single object: its owner, basic length,
 * move kind, fractional move number, TBD-unit flag, and the slots it moves from and to. Every
 * field is fixed at construction except the from-slot, which may start as null and can be replaced
 * later through setFromSlotInfo.
 */
package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RailWiInfo {

    /*  model to handle wi attributes in single type */

    private final long _wiGkey;

    private final String _ownerId;

    private final long _ownerGkey;

    private final EquipBasicLengthEnum _basicLength;

    private final WiMoveKindEnum _moveKind;

    /**
     * This field is not final, unlike the others, because setFromSlotInfo can change it after
     * construction. It may hold null.
     */
    private SlotInfo _fromSlotInfo;

    private final SlotInfo _toSlotInfo;

    // Move numbers may be fractional, e.g. n.0, n.1.
    private final double _moveNumber;

    // True if the WI is for a TBD unit.
    private final boolean _isForTbdUnit;


    public RailWiInfo(long inWiGkey,
                      @NotNull String inOwnerId,
                      long inOwnerGkey,
                      EquipBasicLengthEnum inBasicLength,
                      @NotNull WiMoveKindEnum inMoveKind,
                      @Nullable SlotInfo inFromSlotInfo,
                      @NotNull SlotInfo inToSlotInfo,
                      @NotNull Double inMoveNumber,
                      boolean inIsForTbdUnit) {
        _wiGkey = inWiGkey;
        _ownerId = inOwnerId;
        _ownerGkey = inOwnerGkey;
        _basicLength = inBasicLength;
        _moveKind = inMoveKind;
        _fromSlotInfo = inFromSlotInfo;
        _toSlotInfo = inToSlotInfo;
        // The Double is unboxed here, so passing a null move number throws a NullPointerException.
        _moveNumber = inMoveNumber;
        _isForTbdUnit = inIsForTbdUnit;
    }

    public long getWiGkey () {
        return _wiGkey;
    }

    @NotNull
    public String getOwnerId() {
        return _ownerId;
    }

    public long getOwnerGkey() {
        return _ownerGkey;
    }

    @NotNull
    public EquipBasicLengthEnum getBasicLength() {
        return _basicLength;
    }

    @NotNull
    public WiMoveKindEnum getMoveKind() {
        return _moveKind;
    }

    @Nullable
    public SlotInfo getFromSlotInfo() {
        return _fromSlotInfo;
    }

    @NotNull
    public SlotInfo getToSlotInfo() {
        return _toSlotInfo;
    }

    public double getMoveNumber() {
        return _moveNumber;
    }

    // True if the WI is for a TBD unit.
    public boolean isForTbdUnit() {
        return _isForTbdUnit;
    }

    /**
     * Passing null clears the from-slot. getFromSlotInfo then returns null, and toString prints it
     * as null.
     */
    public void setFromSlotInfo(@Nullable SlotInfo inFromSlotInfo) {
        _fromSlotInfo = inFromSlotInfo;
    }

    @Override
    public String toString() {
        // A missing from-slot prints as the text null, so the result reads as owner, move kind,
        // then from-slot, an arrow and the to-slot.
        String fromSlot = _fromSlotInfo == null ? "null": _fromSlotInfo.getSlot();
        return "RailWiInfo[" + _wiGkey + ":" + _ownerId + ":" + _moveKind + ":" + fromSlot + ">" + _toSlotInfo.getSlot() + "]";
    }

}
