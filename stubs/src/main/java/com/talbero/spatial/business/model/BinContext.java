package com.talbero.spatial.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/** Stand-in for the host platform's bin context (what a bin model holds, e.g. STOWAGE_CONTAINERS): only what this module calls. */
public class BinContext extends HibernatingEntity {

    private Long _bcxGkey;
    private String _bcxId;

    /** @return the stored bin context with the given id; the system contexts are stored when first asked for */
    @NotNull
    public static synchronized BinContext findBinContext(@NotNull final String inId) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(com.talbero.framework.portal.QueryUtils.createDomainQuery("BinContext"))) {
            if (inId.equals(((BinContext) found).getBcxId())) {
                return (BinContext) found;
            }
        }
        BinContext binType = new BinContext();
        binType.setBcxId(inId);
        HibernateApi.getInstance().save(binType);
        return binType;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _bcxGkey;
    }

    /** @return the key */
    public Long getBcxGkey() {
        return _bcxGkey;
    }

    /** Sets the key. */
    public void setBcxGkey(final Long inBcxGkey) {
        _bcxGkey = inBcxGkey;
    }

    /** @return the id */
    public String getBcxId() {
        return _bcxId;
    }

    /** Sets the id. */
    public void setBcxId(final String inBcxId) {
        _bcxId = inBcxId;
    }

    @Override
    public String toString() {
        return _bcxId;
    }
}
