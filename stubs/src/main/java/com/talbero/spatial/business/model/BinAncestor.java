package com.talbero.spatial.business.model;

import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's bin ancestor record (a bin, one of its ancestors and that one's level): only what this module calls. */
public class BinAncestor extends HibernatingEntity {

    private Long _banGkey;
    private AbstractBin _banBin;
    private AbstractBin _banAncestorBin;
    private Long _banAncestorLevel;
    private Long _banBinLevel;
    private LifeCycleStateEnum _banLifeCycleState;

    /** Deletes the stored ancestor records of the bins with the given keys. */
    public static void batchDeleteAncestorsForBins(@NotNull final List<? extends Serializable> inBinGkeys) {
        Set<Serializable> keys = new HashSet<>(inBinGkeys);
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("BinAncestor"))) {
            BinAncestor ancestor = (BinAncestor) found;
            if (ancestor.getBanBin() != null && keys.contains(ancestor.getBanBin().getPrimaryKey())) {
                HibernateApi.getInstance().delete(ancestor);
            }
        }
    }

    @Override
    public Serializable getPrimaryKey() {
        return _banGkey;
    }

    /** @return the key */
    public Long getBanGkey() {
        return _banGkey;
    }

    /** Sets the key. */
    public void setBanGkey(final Long inBanGkey) {
        _banGkey = inBanGkey;
    }

    /** @return the bin */
    public AbstractBin getBanBin() {
        return _banBin;
    }

    /** Sets the bin. */
    public void setBanBin(final AbstractBin inBanBin) {
        _banBin = inBanBin;
    }

    /** @return the ancestor */
    public AbstractBin getBanAncestorBin() {
        return _banAncestorBin;
    }

    /** Sets the ancestor. */
    public void setBanAncestorBin(final AbstractBin inBanAncestorBin) {
        _banAncestorBin = inBanAncestorBin;
    }

    /** @return the ancestor's level */
    public Long getBanAncestorLevel() {
        return _banAncestorLevel;
    }

    /** Sets the ancestor's level. */
    public void setBanAncestorLevel(final Long inBanAncestorLevel) {
        _banAncestorLevel = inBanAncestorLevel;
    }

    /** @return the level of the bin */
    public Long getBanBinLevel() {
        return _banBinLevel;
    }

    /** Sets the level of the bin. */
    public void setBanBinLevel(final Long inValue) {
        _banBinLevel = inValue;
    }

    /** @return the life cycle state */
    public LifeCycleStateEnum getBanLifeCycleState() {
        return _banLifeCycleState;
    }

    /** Sets the life cycle state. */
    public void setBanLifeCycleState(final LifeCycleStateEnum inValue) {
        _banLifeCycleState = inValue;
    }
}
