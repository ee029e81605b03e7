package com.talbero.inventory.business.filters;

import com.talbero.argo.business.model.Yard;
import com.talbero.inventory.business.atoms.FilterItemXpsTypeEnum;

/** Stand-in for the host platform's item of an allocation filter: its kind, code and value; values kept as set. */
public class AllocationFilterItem implements ISavedFilterItem {

    private final FilterItemXpsTypeEnum _type;
    private final String _code;
    private final String _value;
    private final Yard _yard;
    private AllocationFilter _itemOwner;

    /** Creates the item of the kind with the code and value in the yard. */
    public AllocationFilterItem(final FilterItemXpsTypeEnum inType, final String inCode, final String inValue, final Yard inYard) {
        _type = inType;
        _code = inCode;
        _value = inValue;
        _yard = inYard;
    }

    /** @return the kind */
    public FilterItemXpsTypeEnum getType() {
        return _type;
    }

    /** @return the code */
    public String getCode() {
        return _code;
    }

    /** @return the value */
    public String getValue() {
        return _value;
    }

    /** @return the yard */
    public Yard getYard() {
        return _yard;
    }

    /** Sets the filter that owns the item. */
    public void setItemOwner(final AllocationFilter inOwner) {
        _itemOwner = inOwner;
    }
}
