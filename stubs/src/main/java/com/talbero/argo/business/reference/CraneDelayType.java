package com.talbero.argo.business.reference;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's crane delay type entity: only what this module calls. */
public class CraneDelayType extends HibernatingEntity {

    private static final Map<String, CraneDelayType> BY_ID = new ConcurrentHashMap<>();

    private Long _crndlyGkey;
    private String _crndlyId;
    private Boolean _crndlyIsDispatchStopped;

    /**
     * Finds the crane delay type with the given id.
     *
     * @param inId the id
     * @return the delay type, or null if there is none
     */
    public static CraneDelayType findCraneDelayType(final String inId) {
        return inId == null ? null : BY_ID.get(inId);
    }

    /** @return the primary key */
    public Long getCrndlyGkey() {
        return _crndlyGkey;
    }

    /** Sets the primary key. */
    public void setCrndlyGkey(final Long inCrndlyGkey) {
        _crndlyGkey = inCrndlyGkey;
    }

    /** @return the id */
    public String getCrndlyId() {
        return _crndlyId;
    }

    /** Sets the id; the delay type can then be found by it. */
    public void setCrndlyId(final String inCrndlyId) {
        if (_crndlyId != null) {
            BY_ID.remove(_crndlyId, this);
        }
        _crndlyId = inCrndlyId;
        if (inCrndlyId != null) {
            BY_ID.put(inCrndlyId, this);
        }
    }

    /** Sets whether a delay of this type stops dispatching. */
    public void setCrndlyIsDispatchStopped(final Boolean inCrndlyIsDispatchStopped) {
        _crndlyIsDispatchStopped = inCrndlyIsDispatchStopped;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _crndlyGkey;
    }
}
