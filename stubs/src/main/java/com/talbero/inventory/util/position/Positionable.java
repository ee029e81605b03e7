package com.talbero.inventory.util.position;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.api.MovesCompoundField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * Stand-in for the host platform's positionable thing: its kind, key and slot. The values come from a subclass that keeps
 * them; a plain positionable's values are read by the host's position queries, which are not here.
 */
public class Positionable implements IPositionable {

    private final PositionType _type;
    private final Serializable _key;
    private final String _posSlot;

    /** Creates the positionable of the kind with the key at the slot. */
    public Positionable(final PositionType inType, final Serializable inKey, @Nullable final String inPosSlot) {
        _type = inType;
        _key = inKey;
        _posSlot = inPosSlot;
    }

    /** Not available here: the values of a plain positionable are read by the host's position queries. */
    @Override
    public ValueObject getValueObject() {
        throw new UnsupportedOperationException("reading a positionable's values needs the host platform's position queries");
    }

    @Override
    public ValueObject getValueObject(final MetafieldIdList inFields) {
        ValueObject all = getValueObject();
        ValueObject some = new ValueObject(all == null ? String.valueOf(_type) : all.getEntityClassName());
        if (all != null && inFields != null) {
            for (MetafieldId field : inFields) {
                some.setFieldValue(field, all.getFieldValue(field));
            }
        }
        return some;
    }

    @Override
    public Serializable getKey() {
        return _key;
    }

    @Override
    public PositionType getType() {
        return _type;
    }

    @Override
    public String getPosSlot() {
        return _posSlot;
    }

    /** @return the part of the slot before its first dot */
    @Override
    public String getPosBinName() {
        if (_posSlot == null) {
            return null;
        }
        int dot = _posSlot.indexOf('.');
        return dot < 0 ? _posSlot : _posSlot.substring(0, dot);
    }

    @Override
    public boolean isWorkInstruction() {
        return PositionType.WORK_INSTRUCTION == _type;
    }

    @Override
    public boolean isUfv() {
        return PositionType.UNIT_FACILITY_VISIT == _type;
    }

    /** @return the key for a unit facility visit, else the visit gkey in the values */
    @Override
    public Serializable getUfvGkey() {
        if (isUfv()) {
            return _key;
        }
        ValueObject values = getValueObject();
        return values == null ? null : (Serializable) values.getFieldValue(MovesCompoundField.WI_UYV_UFV_GKEY);
    }

    /** Orders by kind, then slot. */
    @Override
    public int compareTo(@NotNull final IPositionable inOther) {
        int byType = _type.compareTo(inOther.getType());
        if (byType != 0) {
            return byType;
        }
        String other = inOther.getPosSlot();
        return _posSlot == null ? (other == null ? 0 : -1) : (other == null ? 1 : _posSlot.compareTo(other));
    }

    @Override
    public String toString() {
        return _type + ":" + _key + "@" + _posSlot;
    }
}
