package com.talbero.yard.business.decking;

import com.talbero.inventory.util.position.IPositionable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's decking data of one stack: only what this module calls. */
public class StackInfo {

    private final Serializable _gKey;
    private final String _name;
    private final long _rowIndex;
    private final long _columnIndex;
    private final long _topTier;
    private final long _maxStowableTier;
    private final List<IPositionable> _positionables = new ArrayList<>();

    /** Creates the data of the stack. */
    public StackInfo(final Serializable inGKey, final String inName, final long inRowIndex, final long inColumnIndex, final long inTopTier, final long inMaxStowableTier) {
        _gKey = inGKey;
        _name = inName;
        _rowIndex = inRowIndex;
        _columnIndex = inColumnIndex;
        _topTier = inTopTier;
        _maxStowableTier = inMaxStowableTier;
    }

    /** @return the key of the stack */
    public Serializable getGKey() {
        return _gKey;
    }

    /** @return the name of the stack */
    public String getName() {
        return _name;
    }

    /** @return the row index */
    public long getRowIndex() {
        return _rowIndex;
    }

    /** @return the column index */
    public long getColumnIndex() {
        return _columnIndex;
    }

    /** @return the top occupied tier */
    public long getTopTier() {
        return _topTier;
    }

    /** @return the highest tier that may be stowed */
    public long getMaxStowableTier() {
        return _maxStowableTier;
    }

    /** @return the positionables in the stack */
    public List<IPositionable> getPositionables() {
        return _positionables;
    }

    /** Adds a positionable to the stack. */
    public void addPositionable(final IPositionable inPositionable) {
        _positionables.add(inPositionable);
    }
}
