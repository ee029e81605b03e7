package com.talbero.yard.portal.yardbinstore.response;

import com.talbero.framework.metafields.MetafieldId;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's bin held in the yard store: only what this module calls. It keeps what it is built with. */
public class YardStoreBin {

    private final Long _binGkey;
    private final String _binName;
    private final Long _parentBinGkey;
    private final Map<MetafieldId, Object> _fieldValues;

    /**
     * @param inBinGkey the bin's key
     * @param inBinName the bin's name
     * @param inParentBinGkey the key of the bin's parent, or null
     * @param inFieldValues the bin's field values
     */
    public YardStoreBin(final Long inBinGkey, final String inBinName, final Long inParentBinGkey, final Map<MetafieldId, Object> inFieldValues) {
        _binGkey = inBinGkey;
        _binName = inBinName;
        _parentBinGkey = inParentBinGkey;
        _fieldValues = inFieldValues == null ? new HashMap<>() : new HashMap<>(inFieldValues);
    }

    /** @return the bin's key */
    public Long getBinGKey() {
        return _binGkey;
    }

    /** @return the bin's name */
    public String getBinName() {
        return _binName;
    }

    /** @return the key of the bin's parent, or null */
    public Long getParentBinGKey() {
        return _parentBinGkey;
    }

    /**
     * @param inField a field
     * @return the bin's value of the field, or null
     */
    public Object getFieldValue(final MetafieldId inField) {
        return _fieldValues.get(inField);
    }
}
