package com.talbero.spatial.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/** Stand-in for the host platform's bin name (one entry of a bin name table): only what this module calls. */
public class BinName extends HibernatingEntity {

    private Long _bnmGkey;
    private BinNameTable _bnmTable;
    private Long _bnmLogicalIndex;
    private String _bnmUserName;

    /** @return the entry of the table at the given index, stored with the given name when there is none */
    @NotNull
    public static BinName findOrCreateBinName(@NotNull final BinNameTable inTable, @NotNull final Long inLogicalIndex, @NotNull final String inUserName) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("BinName"))) {
            BinName name = (BinName) found;
            if (inTable.equals(name.getBnmTable()) && inLogicalIndex.equals(name.getBnmLogicalIndex())) {
                return name;
            }
        }
        BinName name = new BinName();
        name.setBnmTable(inTable);
        name.setBnmLogicalIndex(inLogicalIndex);
        name.setBnmUserName(inUserName);
        HibernateApi.getInstance().save(name);
        return name;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _bnmGkey;
    }

    /** @return the key */
    public Long getBnmGkey() {
        return _bnmGkey;
    }

    /** Sets the key. */
    public void setBnmGkey(final Long inBnmGkey) {
        _bnmGkey = inBnmGkey;
    }

    /** @return the table */
    public BinNameTable getBnmTable() {
        return _bnmTable;
    }

    /** Sets the table. */
    public void setBnmTable(final BinNameTable inBnmTable) {
        _bnmTable = inBnmTable;
    }

    /** @return the logical index */
    public Long getBnmLogicalIndex() {
        return _bnmLogicalIndex;
    }

    /** Sets the logical index. */
    public void setBnmLogicalIndex(final Long inBnmLogicalIndex) {
        _bnmLogicalIndex = inBnmLogicalIndex;
    }

    /** Sets the name shown. */
    public void setBnmUserName(final String inBnmUserName) {
        _bnmUserName = inBnmUserName;
    }
}
