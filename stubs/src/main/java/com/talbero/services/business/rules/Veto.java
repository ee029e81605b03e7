package com.talbero.services.business.rules;

import com.talbero.argo.business.atoms.LogicalEntityEnum;

import java.io.Serializable;

/** Stand-in for the host platform's veto (the release of a flag): only what this module uses. */
public class Veto extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _vetoGkey;
    private Flag _vetoBlockedFlag;
    private LogicalEntityEnum _vetoAppliedToClass;
    private Serializable _vetoAppliedToPrimaryKey;
    private String _vetoAppliedToNaturalKey;

    /** Creates an empty veto. */
    public Veto() {
    }

    @Override
    public Serializable getPrimaryKey() {
        return _vetoGkey;
    }

    /** @return the key of this veto */
    public Long getVetoGkey() {
        return _vetoGkey;
    }

    /** Sets the key of this veto. */
    public void setVetoGkey(final Long inVetoGkey) {
        _vetoGkey = inVetoGkey;
    }

    /** @return the flag this veto blocks */
    public Flag getVetoBlockedFlag() {
        return _vetoBlockedFlag;
    }

    /** Sets the flag this veto blocks. */
    public void setVetoBlockedFlag(final Flag inVetoBlockedFlag) {
        _vetoBlockedFlag = inVetoBlockedFlag;
    }

    /** @return the kind of entity this veto is on */
    public LogicalEntityEnum getVetoAppliedToClass() {
        return _vetoAppliedToClass;
    }

    /** Sets the kind of entity this veto is on. */
    public void setVetoAppliedToClass(final LogicalEntityEnum inVetoAppliedToClass) {
        _vetoAppliedToClass = inVetoAppliedToClass;
    }

    /** @return the key of the entity this veto is on */
    public Serializable getVetoAppliedToPrimaryKey() {
        return _vetoAppliedToPrimaryKey;
    }

    /** Sets the key of the entity this veto is on. */
    public void setVetoAppliedToPrimaryKey(final Serializable inVetoAppliedToPrimaryKey) {
        _vetoAppliedToPrimaryKey = inVetoAppliedToPrimaryKey;
    }

    /** @return the natural key of the entity this veto is on */
    public String getVetoAppliedToNaturalKey() {
        return _vetoAppliedToNaturalKey;
    }

    /** Sets the natural key of the entity this veto is on. */
    public void setVetoAppliedToNaturalKey(final String inVetoAppliedToNaturalKey) {
        _vetoAppliedToNaturalKey = inVetoAppliedToNaturalKey;
    }
}
