/*
 * Holds an immutable snapshot of one yard area's availability, keyed by block, bay, bay type and
 * cell, with created and updated times and an active flag. A row-like Map keyed by upper-case
 * column names is first turned into a Builder. The Builder's setters can then replace single
 * values before build() copies everything into the final fields. Timestamps are copied both on the
 * way in and on the way out, so an instance never shares a mutable Timestamp with a caller.
 * Equality and hashing cover all eight fields, including both timestamps.
 */
package com.talbero.control.esb.yardcrane.impl;

import com.talbero.control.esb.yardcrane.api.IYcAreaStatus;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YcAreaStatus implements IYcAreaStatus, Serializable {

    private final String _block;
    private final String _bay;
    private final String _bayType;
    private final String _cell;
    private final AvailableStatus _available;
    private final Timestamp _created;
    private final Timestamp _updated;
    private final String _active;

    /**
     * These are the map keys read by the Builder's map constructor; a key that is present with a
     * null value still sets the matching field to null.
     */
    private static final String BLOCK = "BLOCK";
    private static final String BAY = "BAY";
    private static final String BAY_TYPE = "BAY_TYPE";
    private static final String CELL = "CELL";
    private static final String STATUS = "STATUS";
    private static final String CREATED = "CREATED";
    private static final String UPDATED = "UPDATED";
    private static final String ACTIVE = "ACTIVE";

    private static final long serialVersionUID = 5556514021176055955l;

    /**
     * The map constructor is the only way to get a Builder, so every instance starts from map
     * values. The setters then replace single fields and return this for chaining. Created and
     * updated have no setters, so they are fixed by the map or by the current time.
     */
    public static class Builder {
        public Builder(@NotNull final Map<String, Object> inMap) {
            if (inMap.containsKey(BLOCK)) {
                _block = (String) inMap.get(BLOCK);
            }

            if (inMap.containsKey(BAY)) {
                _bay = (String) inMap.get(BAY);
            }

            if (inMap.containsKey(BAY_TYPE)) {
                _bayType = (String) inMap.get(BAY_TYPE);
            }

            if (inMap.containsKey(CELL)) {
                _cell = (String) inMap.get(CELL);
            }

            if (inMap.containsKey(STATUS)) {
                // STATUS is an ordinal index into AvailableStatus, not a name: 0 picks the first
                // declared constant. A value that is not an Integer throws ClassCastException, and
                // an index outside 0..values().length-1 throws ArrayIndexOutOfBoundsException.
                _availableStatus = AvailableStatus.values()[(Integer) inMap.get(STATUS)];
            }

            // A missing or null CREATED falls back to the time of this call. A supplied value is
            // copied, so later changes to the caller's Timestamp don't reach the builder; copying
            // through getTime() keeps only millisecond precision.
            Timestamp statusCreated = inMap.containsKey(CREATED) ? (Timestamp) inMap.get(CREATED) : null;
            _created = statusCreated != null ? new Timestamp(statusCreated.getTime()) : new Timestamp(System.currentTimeMillis());

            Timestamp statusUpdated = inMap.containsKey(UPDATED) ? (Timestamp) inMap.get(UPDATED) : null;
            _updated = statusUpdated != null ? new Timestamp(statusUpdated.getTime()) : new Timestamp(System.currentTimeMillis());

            if (inMap.containsKey(ACTIVE)) {
                _active = (String) inMap.get(ACTIVE);
            }
        }

        public Builder setBlock(String inBlock) {
            _block = inBlock;
            return this;
        }

        public Builder setBay(String inBay) {
            _bay = inBay;
            return this;
        }

        public Builder setBayType(String inBayType) {
            _bayType = inBayType;
            return this;
        }

        public Builder setCell(String inCell) {
            _cell = inCell;
            return this;
        }

        public Builder setAvailableStatus(AvailableStatus inAvailableStatus) {
            _availableStatus = inAvailableStatus;
            return this;
        }

        public Builder setActive(String inActive) {
            _active = inActive;
            return this;
        }

        public YcAreaStatus build() {
            return new YcAreaStatus(this);
        }

        public String getBlock() {
            return _block;
        }

        public String getBay() {
            return _bay;
        }

        public String getBayType() {
            return _bayType;
        }

        public String getCell() {
            return _cell;
        }

        public AvailableStatus getAvailableStatus(){ return _availableStatus;}

        public String getActive() {
            return _active;
        }

        private String _block;
        private String _bay;
        private String _bayType;
        private String _cell;
        private AvailableStatus _availableStatus;
        private Timestamp _created = new Timestamp(System.currentTimeMillis());
        private Timestamp _updated = new Timestamp(System.currentTimeMillis());
        private String _active;
    }

    /**
     * Copies the builder field by field, giving the timestamps fresh Timestamp objects, so
     * changing or reusing the builder afterwards does not affect this instance.
     */
    public YcAreaStatus(@NotNull final Builder inBuilder) {
        _block = inBuilder.getBlock();
        _bay = inBuilder.getBay();
        _bayType = inBuilder.getBayType();
        _cell = inBuilder.getCell();
        _available = inBuilder.getAvailableStatus();
        _created = new Timestamp(inBuilder._created.getTime());
        _updated = new Timestamp(inBuilder._updated.getTime());
        _active = inBuilder.getActive();
    }

    public String getBlock() {
        return _block;
    }

    public String getBay() {
        return _bay;
    }

    public String getBayType() {
        return _bayType;
    }

    public String getCell() {
        return _cell;
    }

    public AvailableStatus getAvailable() {
        return _available;
    }

    /**
     * Returns a new copy on each call, so calling setTime on the result leaves this instance
     * unchanged.
     */
    public Timestamp getCreated() {
        return new Timestamp(_created.getTime());
    }

    public Timestamp getUpdated() {
        return new Timestamp(_updated.getTime());
    }

    public String getActive() {
        return _active;
    }

    @Override
    public String toString() {
        // Prints the raw enum value followed by the text that
        // AvailableStatus.getAvailableStatusString gives for it.
        return "AreaStatus{" +
                "_block='" + _block + '\'' +
                ", _bay='" + _bay + '\'' +
                ", _bayType='" + _bayType + '\'' +
                ", _cell='" + _cell + '\'' +
                ", _available=" + _available + " " + AvailableStatus.getAvailableStatusString(_available) +
                ", _created=" + _created +
                ", _updated=" + _updated +
                ", _active=" + _active +
                '}';
    }

    /**
     * Two statuses with the same location and availability that were built at different moments
     * compare unequal, because the created and updated times take part. Timestamp equality also
     * compares nanoseconds.
     */
    @Override
    public boolean equals(Object inO) {
        if (this == inO) return true;
        if (inO == null || getClass() != inO.getClass()) return false;

        YcAreaStatus o = (YcAreaStatus) inO;

        if (_available != o._available) return false;
        if (_bay != null ? !_bay.equals(o._bay) : o._bay != null) return false;
        if (_bayType != null ? !_bayType.equals(o._bayType) : o._bayType != null) return false;
        if (_block != null ? !_block.equals(o._block) : o._block != null) return false;
        if (_cell != null ? !_cell.equals(o._cell) : o._cell != null) return false;
        if (_created != null ? !_created.equals(o._created) : o._created != null) return false;
        if (_updated != null ? !_updated.equals(o._updated) : o._updated != null) return false;
        if (_active != null ? !_active.equals(o._active) : o._active != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, folded with multiplier 31, so equal objects hash
        // equally; a null field contributes 0.
        int result = _block != null ? _block.hashCode() : 0;
        result = 31 * result + (_bay != null ? _bay.hashCode() : 0);
        result = 31 * result + (_bayType != null ? _bayType.hashCode() : 0);
        result = 31 * result + (_cell != null ? _cell.hashCode() : 0);
        result = 31 * result + (_available != null ? _available.hashCode() : 0);
        result = 31 * result + (_created != null ? _created.hashCode() : 0);
        result = 31 * result + (_updated != null ? _updated.hashCode() : 0);
        result = 31 * result + (_active != null ? _active.hashCode() : 0);
        return result;
    }

    private static final Logger LOGGER = Logger.getLogger(YcAreaStatus.class);
}
