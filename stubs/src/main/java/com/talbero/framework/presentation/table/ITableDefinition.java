package com.talbero.framework.presentation.table;

import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.presentation.context.RequestContext;

/** Stand-in for the host's table definition: only what this module calls. */
public interface ITableDefinition {

    /** @return the fields of the table the user may see */
    MetafieldIdList getViewableFields(RequestContext inRequestContext);
}
