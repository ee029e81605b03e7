/*
 * Abstract Hibernate persistence object for an override record that belongs to a named adapter and
 * query, storing the query body as bytes, who created and last changed it and when, and an
 * optional facility link. All identity rests on the generated key esqGkey: getPrimaryKey returns
 * it, and both equals and hashCode use it once it is set. Before the key is set, each instance is
 * equal only to itself.
 */
package com.talbero.control.eci.client;

import com.talbero.argo.business.model.Facility;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

/**
 *
 * Eci Sql Query Override Hibernate Transport Object
 *
 **/

public abstract class EciSqlQueryOverrideHbr extends HibernatingEntity implements Serializable
{
    /**
     * @return Entity primary key
     */
    public Serializable getPrimaryKey() {
        // The key is null until setEsqGkey is called, so the primary key can also be null.
        return getEsqGkey();
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object inOther) {
        // This check comes first so that an instance with no key still equals itself.
        if (this == inOther) {
            return true;
        }
        Object id = this.getEsqGkey();
        // With no key, no other object is ever equal, even another unsaved instance holding the
        // same field values.
        if (id == null) {
            return false;
        }
        // This uses instanceof rather than comparing classes, so instances of different subclasses
        // with the same key compare equal; a null argument returns false here.
        if (!(inOther instanceof EciSqlQueryOverrideHbr)) {
            return false;
        }
        EciSqlQueryOverrideHbr that = (EciSqlQueryOverrideHbr)inOther;
        return id.equals(that.getEsqGkey());
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        Object id = this.getEsqGkey();
        // This matches equals: the identity hash is used while there is no key, and the key's hash
        // afterwards, so the value changes once a key is assigned.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    public Long getEsqGkey() {
        return esqGkey;
    }

    public void setEsqGkey(Long inEsqGkey) {
        esqGkey = inEsqGkey;
    }

    public String getEsqAdapterName() {
        return esqAdapterName;
    }

    public void setEsqAdapterName(String inEsqAdapterName) {
        esqAdapterName = inEsqAdapterName;
    }

    public String getEsqQueryName() {
        return esqQueryName;
    }

    public void setEsqQueryName(String inEsqQueryName) {
        esqQueryName = inEsqQueryName;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by a caller reach the entity.
     */
    public byte[] getEsqQueryContent() {
        return esqQueryContent;
    }

    public void setEsqQueryContent(byte[] inEsqQueryContent) {
        esqQueryContent = inEsqQueryContent;
    }

    public Date getEsqCreated() {
        return esqCreated;
    }

    public void setEsqCreated(Date inEsqCreated) {
        esqCreated = inEsqCreated;
    }

    public String getEsqCreator() {
        return esqCreator;
    }

    public void setEsqCreator(String inEsqCreator) {
        esqCreator = inEsqCreator;
    }

    public Date getEsqChanged() {
        return esqChanged;
    }

    public void setEsqChanged(Date inEsqChanged) {
        esqChanged = inEsqChanged;
    }

    public String getEsqChanger() {
        return esqChanger;
    }

    public void setEsqChanger(String inEsqChanger) {
        esqChanger = inEsqChanger;
    }

    public Facility getEsqFacility() {
        return esqFacility;
    }

    public void setEsqFacility(Facility inEsqFacility) {
        esqFacility = inEsqFacility;
    }

    /**
     * Nine mapped fields; only esqGkey takes part in equality.
     */
    private Long esqGkey;
    private String esqAdapterName;
    private String esqQueryName;
    private byte[] esqQueryContent;
    private Date esqCreated;
    private String esqCreator;
    private Date esqChanged;
    private String esqChanger;
    private Facility esqFacility;
}
