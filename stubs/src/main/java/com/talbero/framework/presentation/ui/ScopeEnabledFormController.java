package com.talbero.framework.presentation.ui;

import com.talbero.framework.metafields.MetafieldId;

/** Stand-in for the host's scoped form controller: only what this module calls and overrides. */
public abstract class ScopeEnabledFormController extends FormController {

    /** @return the field of the scope key of the entity */
    protected abstract MetafieldId getScopeGkeyMetafieldId();

    /** @return the field of the scope level of the entity */
    protected abstract MetafieldId getScopeLevelMetafieldId();
}
