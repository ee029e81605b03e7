package com.talbero.framework.presentation.table;

import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.variforms.api.TableVariform;

/** Stand-in for the host's table definition: only what this module calls. It reads the table variform. */
public class DefaultTableDefinition implements ITableDefinition {

    private final TableVariform _tableVariform;

    /** Creates the definition of the given table variform. */
    public DefaultTableDefinition(final TableVariform inTableVariform) {
        _tableVariform = inTableVariform;
    }

    /** @return the fields of the variform (the stand-in has no field security, so all of them) */
    @Override
    public MetafieldIdList getViewableFields(final RequestContext inRequestContext) {
        return _tableVariform.getFields();
    }
}
