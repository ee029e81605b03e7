package com.talbero.spatial.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's bin group (a named group of bins owned by a bin, e.g. a lane): only what this module calls. */
public class BinGroup extends HibernatingEntity {

    private Long _bgpGkey;
    private String _bgpName;
    private AbstractBin _bgpOwningBin;

    /** @return the stored groups owned by the bin (the flag, whether to take only active ones, has nothing to narrow here) */
    @NotNull
    public static List<BinGroup> findBinGroupsForOwningBin(@Nullable final AbstractBin inOwningBin, final boolean inActiveOnly) {
        List<BinGroup> result = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("BinGroup"))) {
            BinGroup group = (BinGroup) found;
            if (inOwningBin != null && inOwningBin.equals(group.getBgpOwningBin())) {
                result.add(group);
            }
        }
        return result;
    }

    /** @return the stored group with the given name owned by the bin, or null */
    @Nullable
    public static BinGroup findBinGroupFromOwningBinAndName(@Nullable final AbstractBin inOwningBin, @Nullable final String inName) {
        for (BinGroup group : findBinGroupsForOwningBin(inOwningBin, false)) {
            if (inName != null && inName.equals(group.getBgpName())) {
                return group;
            }
        }
        return null;
    }

    /** @return the group with the given name owned by the bin, stored first when there is none */
    @NotNull
    public static BinGroup findOrCreateBinGroup(@NotNull final AbstractBin inOwningBin, @NotNull final String inName) {
        BinGroup group = findBinGroupFromOwningBinAndName(inOwningBin, inName);
        if (group == null) {
            group = new BinGroup();
            group.setBgpOwningBin(inOwningBin);
            group.setBgpName(inName);
            HibernateApi.getInstance().save(group);
        }
        return group;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _bgpGkey;
    }

    /** @return the key */
    public Long getBgpGkey() {
        return _bgpGkey;
    }

    /** Sets the key. */
    public void setBgpGkey(final Long inBgpGkey) {
        _bgpGkey = inBgpGkey;
    }

    /** @return the name */
    public String getBgpName() {
        return _bgpName;
    }

    /** Sets the name. */
    public void setBgpName(final String inBgpName) {
        _bgpName = inBgpName;
    }

    /** @return the bin that owns the group */
    public AbstractBin getBgpOwningBin() {
        return _bgpOwningBin;
    }

    /** Sets the bin that owns the group. */
    public void setBgpOwningBin(final AbstractBin inBgpOwningBin) {
        _bgpOwningBin = inBgpOwningBin;
    }
}
