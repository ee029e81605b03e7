/*
 * Holds user fields that tests set. getPrimaryKey always gives null, since nothing assigns its
 * field.
 */
package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's XpeUser: only what this module calls. */
public class XpeUser extends com.talbero.framework.persistence.HibernatingEntity {
    private String _userName;
    private Long _userPkey;
    private Object _userYard;

    /** Keeps the UserName value. */
    public void setUserName(final String inValue) {
        _userName = inValue;
    }

    /** Keeps the UserPkey value. */
    public void setUserPkey(final Long inValue) {
        _userPkey = inValue;
    }

    /** Keeps the UserYard value. */
    public void setUserYard(final Object inValue) {
        _userYard = inValue;
    }

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }
}
