package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.metafields.ValueSource;

/** Stand-in for the host platform's field values by metafield: only what this module calls. */
public interface ValueMap extends ValueSource {
    /** @return the value of the field, or null */
    @Override
    Object getFieldValue(MetafieldId inField);

    /** @return the fields that have values */
    MetafieldIdList getFields();
}
