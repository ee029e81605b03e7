package com.talbero.framework.presentation.variforms.api;

import com.talbero.framework.metafields.MetafieldIdList;

/** Stand-in for the host's table variform: only what this module calls. */
public interface TableVariform {

    /** @return the fields of the table */
    MetafieldIdList getFields();
}
