package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.inventory.util.position.IPositionable.PositionType;
import com.talbero.inventory.util.position.Positionable;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores the details of a move to be included in Rail TZ decking.
 */
public class RailTransferZoneDeckerMove {

    /**
     * Fairly basic constructor
     *
     * @param inWi                  The WI. NEVER null
     */
    public RailTransferZoneDeckerMove(@NotNull WorkInstruction inWi, Point inAnchorSlotCentroid, @Nullable Double inAnchorCLSlope, Collection<Long> inAccessibleTzBlockGkeys) {
        _wiGkey = inWi.getWiGkey();
        _anchorSlotCentroid = inAnchorSlotCentroid;
        _anchorCLSlope = inAnchorCLSlope;
        _moveKind = inWi.getWiMoveKind();
        // This keeps a private copy, so later changes to the caller's collection do not reach this
        // move. A null collection fails here.
        _accessibleTzBlockGkeys = new ArrayList<>(inAccessibleTzBlockGkeys);

        if (inWi.isForTbdUnit()) {
            // For TBD units, the positionable gkey is the TBD unit's primary key. Otherwise it is
            // the UFV gkey. Either way it must match _posType for getPositionable() to resolve.
            _positionableEntityGkey = (Long) inWi.getWiTbdUnit().getPrimaryKey();
            _posType = IPositionable.PositionType.TBD_UNIT;
            // The container id comes from the TBD unit here, but from the WI's primary equipment
            // below.
            _cntrId = inWi.getWiTbdUnit().getContainerargoEquipmentId();
        } else {
            _positionableEntityGkey = inWi.getWiUfv().getUfvGkey();
            _posType = IPositionable.PositionType.UNIT_FACILITY_VISIT;
            _cntrId = inWi.getPrimaryEqId();
        }
    }

    /**
     * Convenience constructor to use when WI is not available
     *
     * @param inWiInfo                 RailWiInfo object populated with partial data
     */
    public RailTransferZoneDeckerMove(@NotNull RailWiInfo inWiInfo, Point inAnchorSlotCentroid, @Nullable Double inAnchorCLSlope, Collection<Long> inAccessibleTzBlockGkeys) {
        // The position type is derived the same way as in the WI constructor, so both constructors
        // give equal results for the same WI.
        this(inWiInfo.getWiGkey(),
                inWiInfo.getOwnerGkey(),
                inWiInfo.isForTbdUnit() ? PositionType.TBD_UNIT : PositionType.UNIT_FACILITY_VISIT,
                inWiInfo.getOwnerId(),
                inAnchorSlotCentroid,
                inAnchorCLSlope,
                inWiInfo.getMoveKind(),
                inAccessibleTzBlockGkeys);
    }

    /**
     * 'Full' (not using WI object) constructor
     *
     * @param inWiGkey                 WI gkey
     * @param inPositionableEntityGkey Positionable gkey
     * @param inPosType                Positionable type
     * @param inCntrId                 Container Id
     */
    public RailTransferZoneDeckerMove(@NotNull Long inWiGkey,
                                      @NotNull Long inPositionableEntityGkey,
                                      @NotNull PositionType inPosType,
                                      String inCntrId,
                                      Point inAnchorSlotCentroid,
                                      @Nullable Double inAnchorCLSlope,
                                      WiMoveKindEnum inMoveKind,
                                      Collection<Long> inAccessibleTzBlockGkeys) {
        _wiGkey = inWiGkey;
        _anchorSlotCentroid = inAnchorSlotCentroid;
        _anchorCLSlope = inAnchorCLSlope;
        _moveKind = inMoveKind;
        // This takes a copy, as the WI constructor does.
        _accessibleTzBlockGkeys = new ArrayList<>(inAccessibleTzBlockGkeys);
        _positionableEntityGkey = inPositionableEntityGkey;
        _posType = inPosType;
        _cntrId = inCntrId;
    }

    @Override
    public String toString() {
        String wiGkey = ((_wiGkey == null) ? "null" : _wiGkey.toString());
        return "RailTransferZoneDeckerMove[" + wiGkey + ":" + _cntrId + ":" + _moveKind.getName() + "]";
    }

    /**
     * Get the WI gkey for the move
     *
     * @return the WI gkey
     */
    public Long getWiGkey() {
        return _wiGkey;
    }

    /**
     * Get the WiMoveKindEnum of the Move
     * @return the move kind
     */
    public WiMoveKindEnum getMoveKind() {
        return _moveKind;
    }

    /**
     * Accessor
     */
    public Point getAnchorSlotCentroid() {
        return _anchorSlotCentroid;
    }

    /**
     * Accessor.
     * Makes a copy before returning.
     */
    public Collection<Long> getAccessibleTzBlockGkeys() {
        // A copy is returned so callers cannot change the move's accessible blocks.
        return new ArrayList<Long>(_accessibleTzBlockGkeys);
    }

    public Long getPositionableEntityGkey() {
        return _positionableEntityGkey;
    }

    /**
     * Build and return a Positionable for this unit
     *
     * @param inPosSlot If non-null, will be the position slot of the built Positionable
     */
    public IPositionable getPositionable(@Nullable String inPosSlot) {
        // A new Positionable is built on every call from the stored type and gkey. A null slot
        // gives one without a position slot.
        return new Positionable(_posType, _positionableEntityGkey, inPosSlot);
    }

    /**
     * Build and return a simple Positionable for this unit (no position slot specified)
     */
    public IPositionable getPositionable() {
        return getPositionable(null);
    }

    public PositionType getPositionType() {
        return _posType;
    }

    /**
     * Moves built by the first two constructors are always either a UFV move or a TBD move. The
     * full constructor accepts any PositionType, so both of these can be false.
     */
    public boolean isUfvMove() {
        return (_posType == PositionType.UNIT_FACILITY_VISIT);
    }

    public boolean isTbduMove() {
        return (_posType == PositionType.TBD_UNIT);
    }

    /**
     * @return the anchor slope; may be null
     */
    @Nullable
    public Double getAnchorCLSlope() {
        return _anchorCLSlope;
    }

    public String getCntrId() {
        return _cntrId;
    }

    ///////////////////////////////////////
    /// Instance vars
    ///////////////////////////////////////
    private Long _wiGkey;
    private Long _positionableEntityGkey;
    private PositionType _posType;
    private String _cntrId;
    private Point _anchorSlotCentroid;
    private Double _anchorCLSlope;
    private WiMoveKindEnum _moveKind;
    private Collection<Long> _accessibleTzBlockGkeys;
}
