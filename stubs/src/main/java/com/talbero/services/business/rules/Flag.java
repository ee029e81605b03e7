package com.talbero.services.business.rules;

import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.framework.persistence.HibernateApi;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's flag (a hold or permission on an entity): only what this module calls. */
public class Flag extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _flagGkey;
    private FlagType _flagFlagType;
    private LogicalEntityEnum _flagAppliedToClass;
    private Serializable _flagAppliedToPrimaryKey;
    private String _flagAppliedToNaturalKey;

    /** Creates an empty flag. */
    public Flag() {
    }

    /** @return the stored flag with the given key, or null */
    @Nullable
    public static Flag hydrate(final Serializable inPrimaryKey) {
        return HibernateApi.getInstance().get(Flag.class, inPrimaryKey);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _flagGkey;
    }

    /** @return the key of this flag */
    public Long getFlagGkey() {
        return _flagGkey;
    }

    /** Sets the key of this flag. */
    public void setFlagGkey(final Long inFlagGkey) {
        _flagGkey = inFlagGkey;
    }

    /** @return the type of this flag */
    public FlagType getFlagFlagType() {
        return _flagFlagType;
    }

    /** @return the kind of entity this flag is on */
    public LogicalEntityEnum getFlagAppliedToClass() {
        return _flagAppliedToClass;
    }

    /** Sets the kind of entity this flag is on. */
    public void setFlagAppliedToClass(final LogicalEntityEnum inFlagAppliedToClass) {
        _flagAppliedToClass = inFlagAppliedToClass;
    }

    /** @return the key of the entity this flag is on */
    public Serializable getFlagAppliedToPrimaryKey() {
        return _flagAppliedToPrimaryKey;
    }

    /** Sets the key of the entity this flag is on. */
    public void setFlagAppliedToPrimaryKey(final Serializable inFlagAppliedToPrimaryKey) {
        _flagAppliedToPrimaryKey = inFlagAppliedToPrimaryKey;
    }

    /** @return the natural key of the entity this flag is on */
    public String getFlagAppliedToNaturalKey() {
        return _flagAppliedToNaturalKey;
    }

    /** Sets the natural key of the entity this flag is on. */
    public void setFlagAppliedToNaturalKey(final String inFlagAppliedToNaturalKey) {
        _flagAppliedToNaturalKey = inFlagAppliedToNaturalKey;
    }
}
