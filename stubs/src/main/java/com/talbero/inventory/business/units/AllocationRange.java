package com.talbero.inventory.business.units;

import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/** Stand-in for the host platform's allocation range (a block's rows and columns set aside): values kept as set. */
public class AllocationRange extends HibernatingEntity implements Serializable {

    private Long _arGkey;
    private Long _arPkey;
    private Yard _arYard;
    private String _arSelBlock;
    private Long _arOrdFirstRow;
    private Long _arOrdLastRow;
    private Long _arOrdFirstColumn;
    private Long _arOrdLastColumn;
    private String _arEDStrategy;

    /** @return the ar gkey */
    public Long getArGkey() {
        return _arGkey;
    }

    /** Sets the ar gkey. */
    public void setArGkey(final Long inArGkey) {
        _arGkey = inArGkey;
    }

    /** Sets the ar pkey. */
    public void setArPkey(final Long inArPkey) {
        _arPkey = inArPkey;
    }

    /** Sets the ar yard. */
    public void setArYard(final Yard inArYard) {
        _arYard = inArYard;
    }

    /** Sets the ar sel block. */
    public void setArSelBlock(final String inArSelBlock) {
        _arSelBlock = inArSelBlock;
    }

    /** Sets the ar ord first row. */
    public void setArOrdFirstRow(final Long inArOrdFirstRow) {
        _arOrdFirstRow = inArOrdFirstRow;
    }

    /** Sets the ar ord last row. */
    public void setArOrdLastRow(final Long inArOrdLastRow) {
        _arOrdLastRow = inArOrdLastRow;
    }

    /** Sets the ar ord first column. */
    public void setArOrdFirstColumn(final Long inArOrdFirstColumn) {
        _arOrdFirstColumn = inArOrdFirstColumn;
    }

    /** Sets the ar ord last column. */
    public void setArOrdLastColumn(final Long inArOrdLastColumn) {
        _arOrdLastColumn = inArOrdLastColumn;
    }

    /** Sets the ar edstrategy. */
    public void setArEDStrategy(final String inArEDStrategy) {
        _arEDStrategy = inArEDStrategy;
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _arGkey;
    }
}
