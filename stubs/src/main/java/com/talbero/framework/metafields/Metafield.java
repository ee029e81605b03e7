package com.talbero.framework.metafields;

import com.talbero.framework.util.internationalization.PropertyKey;

/** Stand-in for the host platform's metafield description: only what this module calls. */
public interface Metafield {

    /** @return the Java class of the field's values */
    Class getValueClass();

    /** @return the validation entry of the field, or null */
    ValidationEntry getValidationEntry();

    /** @return the key of the long label */
    PropertyKey getLongLabelKey();

    /** @return the key of the short label */
    PropertyKey getShortLabelKey();

    /** @return the key of the help text */
    PropertyKey getHelpKey();

    /** @return the size of the database column */
    int getDbSize();

    /** @return whether the field is computed rather than stored */
    boolean isSyntheticField();

    /** @return whether the field is a chart field */
    boolean isChartField();
}
