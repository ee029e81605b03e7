package com.talbero.spatial.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/** Stand-in for the host platform's bin type (ABM_BLOCK, ABM_SECTION, ABM_STACK, ...): only what this module calls. */
public class BinType extends HibernatingEntity {

    private Long _btpGkey;
    private String _btpId;

    /** @return the stored bin type with the given id; the system types are stored when first asked for */
    @NotNull
    public static synchronized BinType findBinType(@NotNull final String inId) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(com.talbero.framework.portal.QueryUtils.createDomainQuery("BinType"))) {
            if (inId.equals(((BinType) found).getBtpId())) {
                return (BinType) found;
            }
        }
        BinType binType = new BinType();
        binType.setBtpId(inId);
        HibernateApi.getInstance().save(binType);
        return binType;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _btpGkey;
    }

    /** @return the key */
    public Long getBtpGkey() {
        return _btpGkey;
    }

    /** Sets the key. */
    public void setBtpGkey(final Long inBtpGkey) {
        _btpGkey = inBtpGkey;
    }

    /** @return the id */
    public String getBtpId() {
        return _btpId;
    }

    /** Sets the id. */
    public void setBtpId(final String inBtpId) {
        _btpId = inBtpId;
    }

    @Override
    public String toString() {
        return _btpId;
    }
}
