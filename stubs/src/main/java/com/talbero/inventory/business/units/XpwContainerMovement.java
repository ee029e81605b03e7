package com.talbero.inventory.business.units;

/**
 * Stand-in for the host platform's writer of a planning-system container movement. The values are kept for
 * {@link #finishUpdate()}, whose code mapping belongs to the host platform.
 */
public class XpwContainerMovement {

    private final UnitYardVisit _uyv;
    private boolean _hasMoveInfo;
    private String _locId;
    private String _locSlot;
    private Character _locType;
    private String _moveKind;

    /** Creates the writer of a movement of the yard visit's unit. */
    public XpwContainerMovement(final UnitYardVisit inUyv) {
        _uyv = inUyv;
    }

    /** Keeps whether move details come with the movement. */
    public void setContainermovementHasMoveInfo(final boolean inHasMoveInfo) {
        _hasMoveInfo = inHasMoveInfo;
    }

    /** Keeps the location id. */
    public void setContainermovementLocId(final String inLocId) {
        _locId = inLocId;
    }

    /** Keeps the location slot. */
    public void setContainermovementLocSlot(final String inLocSlot) {
        _locSlot = inLocSlot;
    }

    /** Keeps the location type code. */
    public void setContainermovementLocType(final Character inLocType) {
        _locType = inLocType;
    }

    /** Keeps the move kind code. */
    public void setContainermovementMoveKind(final String inMoveKind) {
        _moveKind = inMoveKind;
    }

    /** Not available: applying the movement needs the host platform's code mapping. */
    public void finishUpdate() {
        throw new UnsupportedOperationException("the planning system's codes need the host platform");
    }
}
