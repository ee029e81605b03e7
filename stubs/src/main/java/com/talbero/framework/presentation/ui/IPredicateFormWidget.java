package com.talbero.framework.presentation.ui;

import com.talbero.framework.metafields.MetafieldIdList;

/** Stand-in for the host's predicate form widget: only what this module calls. */
public interface IPredicateFormWidget {

    /** Sets the fields a predicate may test. */
    void setPredicateFields(MetafieldIdList inFields, boolean inReset);

    /** @return the given widget as a predicate widget, or null when it is not one */
    static IPredicateFormWidget castPredicateFormWidget(final ICarinaWidget inWidget) {
        return inWidget instanceof IPredicateFormWidget ? (IPredicateFormWidget) inWidget : null;
    }
}
