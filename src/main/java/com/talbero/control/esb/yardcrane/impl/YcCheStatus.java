/*
 * Holds an immutable snapshot of one piece of equipment: its online, work and sequence status, two
 * numeric keys, its location as block, bay type and bay, a container, an active flag, an N4 status
 * string and an update time. A Builder is filled from a row-like Map keyed by upper-case column
 * names, optionally adjusted through chained setters, and then copied into the final fields by
 * build(). The location getters turn blank values into empty strings, and getLocPos joins block
 * and bay. The update time is copied on every entry and exit, so no Timestamp is shared with
 * callers.
 */
package com.talbero.control.esb.yardcrane.impl;

import com.talbero.control.esb.yardcrane.api.IYcCheStatus;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YcCheStatus implements IYcCheStatus, Serializable{

    private final String _cheId;
    private final String _onlineStatus;
    private final String _workStatus;
    private final Long _toGkey;
    private final Long _cqGkey;
    private final String _locBlock;
    private final String _locBayType;
    private final String _locBay;
    private final Timestamp _updated;
    private final String _sequenceStatus;
    private final String _container1;
    private final String _active;
    private final String _n4CheStatus;

    /**
     * These are the map keys read by the Builder's map constructor; for a string key, a present
     * key with a null value sets the field to null.
     */
    private final static String CHE_ID = "CHE_ID";
    private final static String ONLINE_STATUS = "ONLINE_STATUS";
    private final static String WORK_STATUS = "WORK_STATUS";
    private final static String TO_GKEY = "TO_GKEY";
    private final static String CQ_GKEY = "CQ_GKEY";
    private final static String LOC_BLOCK = "LOC_BLOCK";
    private final static String LOC_BAY_TYPE = "LOC_BAY_TYPE";
    private final static String LOC_BAY = "LOC_BAY";
    private final static String UPDATED = "UPDATED";
    private final static String CONTAINER_1 = "CONTAINER_1";
    private final static String SEQUENCE_STATUS = "SEQUENCE_STATUS";
    private final static String ACTIVE = "ACTIVE";
    private final static String N4_CHE_STATUS = "N4_CHE_STATUS";

    private static final long serialVersionUID = 5629767617896885394L;

    public static class Builder {

        /**
         * This is the Builder's only constructor, so every instance is seeded from a map before
         * any setter runs.
         */
        public Builder(@NotNull final Map<String, Object> inMap) {
            if (inMap.containsKey(CHE_ID)) {
                _cheId = (String) inMap.get(CHE_ID);
            }

            if (inMap.containsKey(ONLINE_STATUS)) {
                _onlineStatus = (String) inMap.get(ONLINE_STATUS);
            }

            if (inMap.containsKey(WORK_STATUS)) {
                _workStatus = (String) inMap.get(WORK_STATUS);
            }

            // Key values are taken only when they are non-null. When the key is absent or null,
            // the primitive builder field keeps 0, so getTOGkey() returns 0 rather than null. A
            // value that is not a Long throws ClassCastException.
            if (inMap.get(TO_GKEY) != null) {
                _toGkey = (Long) inMap.get(TO_GKEY);
            }
            final Long toGkey = (Long) inMap.get(TO_GKEY);
            if (toGkey != null) {
                _toGkey = toGkey;
            }

            // The same rule applies to CQ_GKEY: a missing or null value leaves 0.
            final Long cqGkey =  (Long) inMap.get(CQ_GKEY);
            if (cqGkey != null) {
                _cqGkey = cqGkey;
            }

            if (inMap.containsKey(LOC_BLOCK)) {
                _locBlock = (String) inMap.get(LOC_BLOCK);
            }

            if (inMap.containsKey(LOC_BAY_TYPE)) {
                _locBayType = (String) inMap.get(LOC_BAY_TYPE);
            }

            if (inMap.containsKey(LOC_BAY)) {
                _locBay = (String) inMap.get(LOC_BAY);
            }

            // A missing or null UPDATED falls back to the current time; a supplied value is
            // copied, keeping only millisecond precision.
            Timestamp statusUpdated = inMap.containsKey(UPDATED) ? (Timestamp) inMap.get(UPDATED) : null;
            _updated = statusUpdated != null ? new Timestamp(statusUpdated.getTime()) : new Timestamp(System.currentTimeMillis());

            if (inMap.containsKey(SEQUENCE_STATUS)) {
                _sequenceStatus = (String) inMap.get(SEQUENCE_STATUS);
            }

            if (inMap.containsKey(CONTAINER_1)) {
                _container1 = (String) inMap.get(CONTAINER_1);
            }

            if (inMap.containsKey(ACTIVE)) {
                _active = (String) inMap.get(ACTIVE);
            }

            // The value is normalised only when the key is present: null, empty or whitespace-only
            // becomes "UNAVAIL", and anything else is trimmed, so " WORKING " is stored as
            // "WORKING". Without the key the field stays null, and setN4CheStatus stores its
            // argument exactly as given.
            if (inMap.containsKey(N4_CHE_STATUS)) {
                _n4CheStatus = (String) inMap.get(N4_CHE_STATUS);
                _n4CheStatus = StringUtils.isBlank(_n4CheStatus) ? "UNAVAIL" : _n4CheStatus!=null? _n4CheStatus.trim(): null;
            }
        }

        public Builder setCheId(String inCheId) {
            _cheId = inCheId;
            return this;
        }

        public Builder setOnlineStatus(String inOnlineStatus) {
            _onlineStatus = inOnlineStatus;
            return this;
        }

        public Builder setWorkStatus(String inWorkStatus) {
            _workStatus = inWorkStatus;
            return this;
        }

        public Builder setToGkey(long inToGkey) {
            _toGkey = inToGkey;
            return this;
        }

        public Builder setCqGkey(long inCqGkey) {
            _cqGkey = inCqGkey;
            return this;
        }

        public Builder setLocBlock(String inLocBlock) {
            _locBlock = inLocBlock;
            return this;
        }

        public Builder setLocBayType(String inLocBayType) {
            _locBayType = inLocBayType;
            return this;
        }

        public Builder setLocBay(String inLocBay) {
            _locBay = inLocBay;
            return this;
        }

        /**
         * Copies the argument, so later changes to the caller's Timestamp have no effect; a null
         * argument throws NullPointerException.
         */
        public Builder setUpdated(Timestamp inUpdated) {
            _updated = new Timestamp(inUpdated.getTime());
            return this;
        }

        public Builder setSequenceStatus(String inSequenceStatus) {
            _sequenceStatus = inSequenceStatus;
            return this;
        }

        public Builder setContainer1(String inContainer1) {
            _container1 = inContainer1;
            return this;
        }

        public Builder setActive(String inActive) {
            _active = inActive;
            return this;
        }

        public Builder setN4CheStatus(String inN4CheStatus) {
            _n4CheStatus = inN4CheStatus;
            return this;
        }

        public YcCheStatus build() {
            return new YcCheStatus(this);
        }

        private String _cheId;
        private String _onlineStatus;
        private String _workStatus;
        private long _toGkey;
        private long _cqGkey;
        private String _locBlock;
        private String _locBayType;
        private String _locBay;
        /**
         * The map constructor always overwrites this field. Together with the copying setter, that
         * keeps _updated non-null, which getUpdated() and toString() depend on.
         */
        private Timestamp _updated = new Timestamp(System.currentTimeMillis());
        private String _sequenceStatus;
        private String _container1;
        private String _active;
        private String _n4CheStatus;
    }

    /**
     * Copies the builder's fields and gives the update time its own Timestamp, so later builder
     * changes don't reach this instance.
     */
    public YcCheStatus(@NotNull final Builder inBuilder) {
        _cheId = inBuilder._cheId;
        _onlineStatus = inBuilder._onlineStatus;
        _workStatus = inBuilder._workStatus;
        _toGkey = inBuilder._toGkey;
        _cqGkey = inBuilder._cqGkey;
        _locBlock = inBuilder._locBlock;
        _locBayType = inBuilder._locBayType;
        _locBay = inBuilder._locBay;
        _updated = new Timestamp(inBuilder._updated.getTime());
        _sequenceStatus = inBuilder._sequenceStatus;
        _container1 = inBuilder._container1;
        _active = inBuilder._active;
        _n4CheStatus = inBuilder._n4CheStatus;
    }

    public String getCheId() {
        return _cheId;
    }

    public String getOnlineStatus() {
        return _onlineStatus;
    }

    public String getWorkStatus() {
        return _workStatus;
    }

    public long getTOGkey() {
        return _toGkey;
    }

    public long getCQGkey() {
        return _cqGkey;
    }

    /**
     * Null, empty and whitespace-only values all come back as an empty string, so callers can
     * concatenate without null checks. Non-blank values are returned untrimmed.
     */
    public String getLocBlock() {
        return StringUtils.isBlank(_locBlock) ? "" : _locBlock;
    }

    public String getLocBayType() {
        return StringUtils.isBlank(_locBayType) ? "" : _locBayType;
    }

    public String getLocBay() {
        return StringUtils.isBlank(_locBay) ? "" : _locBay;
    }

    public Timestamp getUpdated() {
        return new Timestamp(_updated.getTime());
    }

    public String getSequenceStatus() {
        return _sequenceStatus;
    }

    public String getContainer1() {
        return _container1;
    }

    public String getActive() {
        return _active;
    }

    public String getN4CheStatus() {
        return _n4CheStatus;
    }

    /**
     * Joins block and bay with no separator: block "A1" and bay "07" give "A107". A blank block
     * gives just "07", and if both are blank the result is an empty string. Bay type is not
     * included.
     */
    public String getLocPos() {
        return String.format("%s%s", getLocBlock(), getLocBay());
    }

    @Override
    public String toString() {
        // Output is comma-separated in a fixed order that differs from the field order: id,
        // online, work, sequence, container, the two keys as decimals, update time, then active.
        // Location and N4 status are left out, and null strings print as "null".
        return String.format("%s,%s,%s,%s,%s,%d,%d,%s,%s", _cheId, _onlineStatus, _workStatus,
                _sequenceStatus, _container1, _toGkey, _cqGkey, _updated.toString(), _active);
    }

    private static final Logger LOGGER = Logger.getLogger(YcCheStatus.class);
}
