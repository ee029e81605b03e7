package com.talbero.inventory.business.units;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/** Stand-in for the host platform's allocation group: values kept as set. */
public class AllocationGroup extends HibernatingEntity implements Serializable {

    private Long _agGkey;
    private Boolean _agActive;
    private String _agCategory;
    private Long _agOwnerRef;

    /** @return the ag gkey */
    public Long getAgGkey() {
        return _agGkey;
    }

    /** Sets the ag gkey. */
    public void setAgGkey(final Long inAgGkey) {
        _agGkey = inAgGkey;
    }

    /** Sets the ag active. */
    public void setAgActive(final Boolean inAgActive) {
        _agActive = inAgActive;
    }

    /** Sets the ag category. */
    public void setAgCategory(final String inAgCategory) {
        _agCategory = inAgCategory;
    }

    /** Sets the ag owner ref. */
    public void setAgOwnerRef(final Long inAgOwnerRef) {
        _agOwnerRef = inAgOwnerRef;
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _agGkey;
    }
}
