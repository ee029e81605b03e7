/*
 * Holds a transfer-zone position as bay, cell and tier. It enforces the rule that no stored
 * coordinate is zero or negative: -1 stands for "not set", and input that is not positive never
 * overwrites a value.
 */
package com.talbero.control.simulation.asc;

import java.io.Serializable;

/**
 * Encapsulate a position in the transfer zone.
 */
public class SimTransferZonePosition extends SimPosition {

    private int _bay;
    private int _cell;
    private int _tier;
    private Serializable _transferZoneId;

    /**
     * All three coordinates are accepted or none are. For example, (id, 3, 0, 2) leaves bay, cell
     * and tier at -1 because the cell is 0. The long id is boxed to satisfy the Serializable
     * field.
     */
    public SimTransferZonePosition(long inTransferZoneId, int inBay, int inCell, int inTier) {

        // invalidate position if any one coord is invalid
        if (inBay > 0 && inCell > 0 && inTier > 0) {
            _bay = inBay;
            _cell = inCell;
            _tier = inTier;
        } else {
            _bay = -1;
            _cell = -1;
            _tier = -1;
        }
        _transferZoneId = inTransferZoneId;
        _type = SimLocationType.TRANSFER_ZONE;
    }

    public SimTransferZonePosition(Serializable inTransferZoneId) {
        super();
        _transferZoneId = inTransferZoneId;
        _bay = -1;
        _cell = -1;
        _tier = -1;
        _type = SimLocationType.TRANSFER_ZONE;
    }

    /**
     * Input that is not positive is silently ignored, so the previous value, possibly -1, remains.
     */
    public void setBay(int inBay) {
        if (inBay > 0) {
            _bay = inBay;
        }
    }

    public int getBay() {
        return _bay;
    }

    public void setCell(int inCell) {
        if (inCell > 0) {
            _cell = inCell;
        }
    }

    public int getCell() {
        return _cell;
    }

    public void setTier(int inTier) {
        if (inTier > 0) {
            _tier = inTier;
        }
    }

    public int getTier() {
        return _tier;
    }

    /**
     * Each coordinate is checked separately, unlike in the first constructor. For example,
     * setPosition(4, -1, 2) updates bay and tier but keeps the old cell.
     */
    public void setPosition(int inBay, int inCell, int inTier) {
        setBay(inBay);
        setCell(inCell);
        setTier(inTier);
    }

    @Override
    public SimLocationType getType() {
        return _type;
    }

    public Serializable getTransferZoneId() {
        return _transferZoneId;
    }
}
