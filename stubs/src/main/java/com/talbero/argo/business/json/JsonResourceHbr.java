package com.talbero.argo.business.json;

import com.talbero.framework.persistence.HibernatingEntity;

import java.util.Date;

/** Stand-in for the host platform's generated persistent base of JsonResource: only what this module calls. */
public abstract class JsonResourceHbr extends HibernatingEntity {

    private Long _jsonresGkey;
    private String _jsonresName;
    private Boolean _jsonresIsActive;
    private Date _jsonresCreated;
    private Date _jsonresChanged;

    /** @return the primary key */
    public Long getJsonresGkey() {
        return _jsonresGkey;
    }

    /** Keeps the primary key. */
    public void setJsonresGkey(final Long inJsonresGkey) {
        _jsonresGkey = inJsonresGkey;
    }

    /** @return the primary key: the gkey held */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _jsonresGkey;
    }

    /** @return the resource name */
    public String getJsonresName() {
        return _jsonresName;
    }

    /** @return whether the resource is the active one */
    public Boolean getJsonresIsActive() {
        return _jsonresIsActive;
    }

    /** @return when the resource was created */
    public Date getJsonresCreated() {
        return _jsonresCreated;
    }

    /** @return when the resource was last changed */
    public Date getJsonresChanged() {
        return _jsonresChanged;
    }
}
