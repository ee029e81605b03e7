/*
 * Adapts a crane, a work instruction and its twin instruction to the twin-lift feasibility request
 * interface, answering each query once for the main move and once for the twin. Origins and
 * destinations are read from the instructions once in the constructor, while descriptions, move
 * kinds, units, lift modes, door directions and carriage slots are fetched from the instructions
 * on every call. All three constructor arguments are declared non-null.
 */
package com.talbero.control.business;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.IYcTwinLiftFeasibilityRequest;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper for two work instructions that compose a "twin-move" being a pair.
 */
public class YcWiTwinLiftFeasibilityRequest implements IYcTwinLiftFeasibilityRequest {

    /**
     * Both instructions must already carry their from and to positions, because those are captured
     * here and the stored references are not refreshed afterwards.
     */
    public YcWiTwinLiftFeasibilityRequest(@NotNull Che inChe,
                                          @NotNull WorkInstruction inWi,
                                          @NotNull WorkInstruction inTwinWi) {
        this._che = inChe;
        this._wi = inWi;
        this._twinWi = inTwinWi;
        this._wiInfo = inWi.describeWi();
        this._twinWiInfo = inTwinWi.describeWi();
        this._origin = inWi.getWiFromPosition();
        this._twinOrigin = inTwinWi.getWiFromPosition();
        this._destination = inWi.getWiToPosition();
        this._twinDestination = inTwinWi.getWiToPosition();
    }

    @Override
    @NotNull
    public Che getChe() {
        return _che;
    }

    @Override
    @NotNull
    public LocPosition getOrigin() {
        return _origin;
    }

    @Override
    @NotNull
    public LocPosition getTwinOrigin() {
        return _twinOrigin;
    }

    @Override
    @NotNull
    public LocPosition getDestination() {
        return _destination;
    }

    @Override
    @NotNull
    public LocPosition getTwinDestination() {
        return _twinDestination;
    }

    @Override
    @NotNull
    public String getMoveInfo() {
        return _wi.describeWi();
    }

    @Override
    @NotNull
    public String getTwinMoveInfo() {
        return _twinWi.describeWi();
    }

    @Override
    @NotNull
    public WiMoveKindEnum getMoveKind() {
        return _wi.getWiMoveKind();
    }

    @Override
    @NotNull
    public WiMoveKindEnum getTwinMoveKind() {
        return _twinWi.getWiMoveKind();
    }

    @Override
    @Nullable
    public Unit getUnit() {
        return _wi.getWiUfv().getUfvUnit();
    }

    @Override
    @Nullable
    public Unit getTwinUnit() {
        return _twinWi.getWiUfv().getUfvUnit();
    }

    @Override
    @NotNull
    public LiftModeEnum getLiftMode() {
        return _wi.getWiLiftModePreference();
    }

    @Override
    @NotNull
    public LiftModeEnum getTwinLiftMode() {
        return _twinWi.getWiLiftModePreference();
    }

    @Override
    @NotNull
    public DoorDirectionEnum getMovePlannedDoorDirection() {
        return _wi.getWiDoorDirection();
    }

    @Override
    @NotNull
    public DoorDirectionEnum getTwinMovePlannedDoorDirection() {
        return _twinWi.getWiDoorDirection();
    }

    @Override
    @NotNull
    public Integer getMovePlannedSlotPosOnCarriage() {
        return getContainerTruckPosition(_wi);
    }

    @Override
    @NotNull
    public Integer getTwinMovePlannedSlotPosOnCarriage() {
        return getContainerTruckPosition(_twinWi);
    }

    @Override
    @Nullable
    public UnitFacilityVisit getUfv() {
        return _wi.getWiUfv();
    }

    @Override
    @Nullable
    public UnitFacilityVisit getTwinUfv() {
        return _twinWi.getWiUfv();
    }

    private final Che _che;
    /**
     * The main and twin instructions answer every move-specific query except the positions.
     */
    private final WorkInstruction _wi;
    private final WorkInstruction _twinWi;
    private final String _wiInfo;
    private final String _twinWiInfo;
    /**
     * Position references taken from the instructions in the constructor.
     */
    private final LocPosition _origin;
    private final LocPosition _twinOrigin;
    private final LocPosition _destination;
    private final LocPosition _twinDestination;
}
