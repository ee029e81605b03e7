/*
 * Holds an immutable, serializable snapshot of an ECS application's status row. It is created
 * through the nested Builder from a map keyed by the upper-case column names below: SYSTEM_ID and
 * STATUS are taken as given, and each timestamp comes from the map or, when it is absent or null,
 * from the clock when the Builder is constructed. build() passes the Builder to the constructor,
 * which copies every timestamp, and each getter returns a fresh copy, so changing a returned
 * Timestamp never alters this object.
 */
package com.talbero.control.esb.yardcrane.impl;

import com.talbero.control.esb.yardcrane.api.IEcsApplicationStatus;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class EcsApplicationStatus implements IEcsApplicationStatus, Serializable {
    private final String _systemId;
    private final Timestamp _startTime;
    private final Timestamp _referenceTime;
    private final String _status;
    private final Timestamp _updated;

    private static final String SYSTEM_ID = "SYSTEM_ID";
    private static final String START_TIME = "START_TIME";
    private static final String REFERENCE_TIME = "REFERENCE_TIME";
    private static final String STATUS = "STATUS";
    private static final String UPDATED = "UPDATED";

    private static final long serialVersionUID = 4446403039441519062L;

    public EcsApplicationStatus(@NotNull Builder inBuilder) {
        _systemId = inBuilder._systemId;
        // Copies the Builder's Timestamp instead of sharing it, so changing a Timestamp the
        // Builder took from the map after build() leaves this instance unchanged.
        _startTime = new Timestamp(inBuilder._startTime.getTime());
        _referenceTime = new Timestamp(inBuilder._referenceTime.getTime());
        _status = inBuilder._status;
        _updated = new Timestamp(inBuilder._updated.getTime());
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public Timestamp getStartTime() {
        // A new Timestamp on every call; two calls return equal but distinct objects.
        return new Timestamp(_startTime.getTime());
    }

    @Override
    public Timestamp getReferenceTime() {
        return new Timestamp(_referenceTime.getTime());
    }

    @Override
    public String getStatus() {
        return _status;
    }

    @Override
    public Timestamp getUpdated() {
        return new Timestamp(_updated.getTime());
    }

    @Override
    public String toString() {
        return "EcsApplicationStatus{" +
                "_systemId='" + _systemId + '\'' +
                ", _startTime='" + _startTime + '\'' +
                ", _referenceTime='" + _referenceTime + '\'' +
                ", _status='" + _status + '\'' +
                ", _updated=" + _updated +
                '}';
    }

    

    public static class Builder {
        private String _systemId;
        private Timestamp _startTime = new Timestamp(System.currentTimeMillis());
        private Timestamp _referenceTime = new Timestamp(System.currentTimeMillis());
        private String _status;
        private Timestamp _updated = new Timestamp(System.currentTimeMillis());

        /**
         * Values are cast to their expected types, so a map holding, for example, a java.util.Date
         * under START_TIME throws ClassCastException. A key mapped to null gives a null system id
         * or status, while a null timestamp falls back to the current time.
         */
        public Builder(@NotNull Map<String, Object> inMap) {

            if (inMap.containsKey(SYSTEM_ID)) {
                _systemId = (String) inMap.get(SYSTEM_ID);
            }

            final Timestamp startTime = inMap.containsKey(START_TIME) ? (Timestamp) inMap.get(START_TIME) : null;
            // Example: a map without START_TIME, or with START_TIME mapped to null, yields the
            // time at which this Builder was constructed, not the time of build().
            _startTime = startTime != null ? new Timestamp(startTime.getTime()) : new Timestamp(System.currentTimeMillis());

            final Timestamp referenceTime = inMap.containsKey(REFERENCE_TIME) ? (Timestamp) inMap.get(REFERENCE_TIME) : null;
            _referenceTime = referenceTime != null ? new Timestamp(referenceTime.getTime()) : new Timestamp(System.currentTimeMillis());

            if (inMap.containsKey(STATUS)) {
                _status = (String) inMap.get(STATUS);
            }

            final Timestamp statusUpdated = inMap.containsKey(UPDATED) ? (Timestamp) inMap.get(UPDATED) : null;
            _updated = statusUpdated != null ? new Timestamp(statusUpdated.getTime()) : new Timestamp(System.currentTimeMillis());
        }

        public EcsApplicationStatus build() {
            return new EcsApplicationStatus(this);
        }
    }
}
