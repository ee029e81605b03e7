package com.talbero.services.business.rules;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's auto-update rule entity: only what this module calls. */
public class AutoUpdateRule extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _auruleGkey;
    private String _auruleName;

    /** Creates an empty rule. */
    public AutoUpdateRule() {
    }

    /** @return the stored rule with the given name, or null */
    @Nullable
    public static AutoUpdateRule findAutoUpdateRule(@Nullable final String inName) {
        for (Object rule : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("AutoUpdateRule"))) {
            if (inName != null && inName.equals(((AutoUpdateRule) rule).getAuruleName())) {
                return (AutoUpdateRule) rule;
            }
        }
        return null;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _auruleGkey;
    }

    /** @return the key of this rule */
    public Long getAuruleGkey() {
        return _auruleGkey;
    }

    /** Sets the key of this rule. */
    public void setAuruleGkey(final Long inAuruleGkey) {
        _auruleGkey = inAuruleGkey;
    }

    /** @return the name of this rule */
    public String getAuruleName() {
        return _auruleName;
    }
}
