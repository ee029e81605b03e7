package com.talbero.spatial.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's bin name table (a naming scheme of a bin model): only what this module calls. */
public class BinNameTable extends HibernatingEntity {

    private Long _bntGkey;
    private String _bntUserName;
    private AbstractBin _bntOwningBin;

    /** @return the stored table with the given user name owned by the bin, or null */
    @Nullable
    public static BinNameTable findBinNameTableFromUserName(@Nullable final String inUserName, @Nullable final AbstractBin inOwningBin) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("BinNameTable"))) {
            BinNameTable table = (BinNameTable) found;
            if (inUserName != null && inUserName.equals(table.getBntUserName()) && (inOwningBin == null || inOwningBin.equals(table.getBntOwningBin()))) {
                return table;
            }
        }
        return null;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _bntGkey;
    }

    /** @return the key */
    public Long getBntGkey() {
        return _bntGkey;
    }

    /** Sets the key. */
    public void setBntGkey(final Long inBntGkey) {
        _bntGkey = inBntGkey;
    }

    /** @return the user name */
    public String getBntUserName() {
        return _bntUserName;
    }

    /** @return the bin that owns the table */
    public AbstractBin getBntOwningBin() {
        return _bntOwningBin;
    }
}
