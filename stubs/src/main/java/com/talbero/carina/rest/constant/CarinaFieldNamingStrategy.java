package com.talbero.carina.rest.constant;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/** Stand-in for the host platform's JSON field naming: only what this module calls. */
public final class CarinaFieldNamingStrategy {
    /** Names a field without its leading underscores, e.g. "_cheId" becomes "cheId". */
    public static final FieldNamingStrategy UNDERSCORE_FIELD_NAMING_STRATEGY = (Field inField) -> {
        String name = inField.getName();
        int start = 0;
        while (start < name.length() - 1 && name.charAt(start) == '_') {
            start++;
        }
        return name.substring(start);
    };

    private CarinaFieldNamingStrategy() {
    }
}
