/*
 * Holds the address of one container slot in an ASC block, as a block id plus bay, cell and tier.
 * All three coordinates are positive when set, and -1 marks them as unset.
 */
package com.talbero.control.simulation.asc;

import java.io.Serializable;

/**
 * Generic Automated Stacking Crane Block Position with concrete implementation for a specific ASC
 */
public class SimASCBlockPosition extends SimPosition {

    private int _bay;
    private int _cell;
    private int _tier;
    private Serializable _blockId;

    /**
     * The coordinates are accepted together or not at all, so (id, 3, 0, 2) leaves bay, cell and
     * tier all at -1.
     */
    public SimASCBlockPosition(Serializable inBlockId, int inBay, int inCell, int inTier) {
        if ((inBay > 0) && (inCell > 0) && (inTier > 0)) {
            _bay = inBay;
            _cell = inCell;
            _tier = inTier;
        } else {
            _bay = -1;
            _cell = -1;
            _tier = -1;
        }
        // _type is inherited from SimPosition and is fixed to ASC_BLOCK by both constructors.
        _type = SimLocationType.ASC_BLOCK;
        _blockId = inBlockId;
    }

    public SimASCBlockPosition(Serializable inBlockId) {
        _bay = -1;
        _cell = -1;
        _tier = -1;
        _type = SimLocationType.ASC_BLOCK;
        _blockId = inBlockId;
    }

    /**
     * Values of zero or below are ignored, and the previous bay stays in place, which may be -1.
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
     * Each coordinate goes through its own setter, so (0, 4, 2, id) keeps the old bay but updates
     * cell and tier. The block id is always replaced, even with null.
     */
    public void setPosition(int inBay, int inCell, int inTier, Serializable inBlockId) {
        setBay(inBay);
        setCell(inCell);
        setTier(inTier);
        setBlockId(inBlockId);
    }

    @Override
    public SimLocationType getType() {
        return _type;
    }

    public void setBlockId(Serializable inBlockId) {
        _blockId = inBlockId;
    }

    public Serializable getBlockId() {
        return _blockId;
    }

}
