package com.talbero.inventory.business.filters;

import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.query.business.SavedPredicate;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for the host platform's allocation filter: values kept as set. */
public class AllocationFilter extends HibernatingEntity implements Serializable {

    private final Yard _yard;
    private Long _filterGkey;
    private Long _filterPkey;
    private String _filterName;
    private Set<ISavedFilterItem> _filterItems = new HashSet<>();
    private SavedPredicate _basePredicate;

    /** Creates a filter of the yard. */
    public AllocationFilter(final Yard inYard) {
        _yard = inYard;
    }

    /** @return the yard */
    public Yard getYard() {
        return _yard;
    }

    /** @return the gkey */
    public Long getFilterGkey() {
        return _filterGkey;
    }

    /** Sets the gkey. */
    public void setFilterGkey(final Long inGkey) {
        _filterGkey = inGkey;
    }

    /** @return the pkey */
    public Long getFilterPkey() {
        return _filterPkey;
    }

    /** @return the pkey of the allocation filter */
    public Long getAlfilterPkey() {
        return _filterPkey;
    }

    /** Sets the pkey. */
    public void setPkey(final Long inPkey) {
        _filterPkey = inPkey;
    }

    /** Sets the name. */
    public void setFilterName(final String inName) {
        _filterName = inName;
    }

    /** Sets the items. */
    public void setFilterItems(final Set<ISavedFilterItem> inItems) {
        _filterItems = inItems;
    }

    /** Sets the base predicate. */
    public void setBasePredicate(final SavedPredicate inPredicate) {
        _basePredicate = inPredicate;
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _filterGkey;
    }
}
