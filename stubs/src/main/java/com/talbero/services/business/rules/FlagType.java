package com.talbero.services.business.rules;

import com.talbero.argo.business.api.Serviceable;
import com.talbero.argo.business.atoms.FlagPurposeEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.services.ServicesField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the host platform's flag (hold or permission) type entity: only what this module calls. */
public class FlagType extends com.talbero.framework.persistence.HibernatingEntity {

    private static final com.talbero.framework.metafields.MetafieldId FLGTYP_ID =
            com.talbero.framework.metafields.MetafieldIdFactory.valueOf("flgtypId");

    private Long _flgtypGkey;
    private String _flgtypId;
    private String _flgtypDescription;
    private FlagPurposeEnum _flgtypPurpose;
    private LogicalEntityEnum _flgtypAppliesTo;

    /** Creates an empty flag type. */
    public FlagType() {
    }

    /** @return the stored flag type with the given id, or null */
    @Nullable
    public static FlagType findFlagType(@Nullable final String inId) {
        List found = HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("FlagType").addDqPredicate(PredicateFactory.eq(FLGTYP_ID, inId)));
        return found.isEmpty() ? null : (FlagType) found.get(0);
    }

    /**
     * @return the stored flag type with the given id; one is created and stored with the given description, purpose and
     * entity kind when there is none. The switch is a host setting of the flag type that this module does not read.
     */
    @NotNull
    public static FlagType findOrCreateFlagType(@NotNull final String inId, @Nullable final String inDescription,
                                                @NotNull final FlagPurposeEnum inPurpose, @Nullable final Boolean inSwitch,
                                                @NotNull final LogicalEntityEnum inAppliesTo) {
        FlagType flagType = findFlagType(inId);
        if (flagType == null) {
            flagType = new FlagType();
            flagType.setFlgtypId(inId);
            flagType.setFlgtypDescription(inDescription);
            flagType.setFlgtypPurpose(inPurpose);
            flagType.setFlgtypAppliesTo(inAppliesTo);
            HibernateApi.getInstance().save(flagType);
        }
        return flagType;
    }

    /** @return the stored flags on the entity that no veto blocks */
    @NotNull
    public static Collection<Flag> findActiveFlagsForLogicalEntity(@NotNull final Serviceable inEntity) {
        List flags = HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("Flag")
                        .addDqPredicate(PredicateFactory.eq(ServicesField.FLAG_APPLIED_TO_CLASS, inEntity.getLogicalEntityType()))
                        .addDqPredicate(PredicateFactory.eq(ServicesField.FLAG_APPLIED_TO_PRIMARY_KEY, inEntity.getPrimaryKey())));
        Collection<Flag> active = new ArrayList<>();
        for (Object flag : flags) {
            if (!HibernateApi.getInstance().existsByDomainQuery(
                    QueryUtils.createDomainQuery("Veto").addDqPredicate(PredicateFactory.eq(ServicesField.VETO_BLOCKED_FLAG, flag)))) {
                active.add((Flag) flag);
            }
        }
        return active;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _flgtypGkey;
    }

    /** @return the key of this flag type */
    public Long getFlgtypGkey() {
        return _flgtypGkey;
    }

    /** Sets the key of this flag type. */
    public void setFlgtypGkey(final Long inFlgtypGkey) {
        _flgtypGkey = inFlgtypGkey;
    }

    /** @return the id of this flag type */
    public String getFlgtypId() {
        return _flgtypId;
    }

    /** Sets the id of this flag type. */
    public void setFlgtypId(final String inFlgtypId) {
        _flgtypId = inFlgtypId;
    }

    /** Sets the description of this flag type. */
    public void setFlgtypDescription(final String inFlgtypDescription) {
        _flgtypDescription = inFlgtypDescription;
    }

    /** Sets whether this flag type is a hold or a permission. */
    public void setFlgtypPurpose(final FlagPurposeEnum inFlgtypPurpose) {
        _flgtypPurpose = inFlgtypPurpose;
    }

    /** @return the kind of entity this flag type applies to */
    public LogicalEntityEnum getFlgtypAppliesTo() {
        return _flgtypAppliesTo;
    }

    /** Sets the kind of entity this flag type applies to. */
    public void setFlgtypAppliesTo(final LogicalEntityEnum inFlgtypAppliesTo) {
        _flgtypAppliesTo = inFlgtypAppliesTo;
    }
}
