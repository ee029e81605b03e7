package com.talbero.framework.portal;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's attribute helpers (attributes arrive as strings, numbers or booleans): only what this module calls. */
public class AttributeUtils {

    private AttributeUtils() {
    }

    /** @return the attribute as a Long, or the default when it is absent or empty */
    @Nullable
    public static Long getAttributeAsLong(@Nullable final Object inAttribute, @Nullable final Long inDefault) {
        if (inAttribute instanceof Number) {
            return ((Number) inAttribute).longValue();
        }
        String text = getAttributeAsString(inAttribute);
        return text == null || text.trim().isEmpty() ? inDefault : Long.valueOf(text.trim());
    }

    /** @return the attribute as an Integer, or the default when it is absent or empty */
    @Nullable
    public static Integer getAttributeAsInteger(@Nullable final Object inAttribute, @Nullable final Integer inDefault) {
        if (inAttribute instanceof Number) {
            return ((Number) inAttribute).intValue();
        }
        String text = getAttributeAsString(inAttribute);
        return text == null || text.trim().isEmpty() ? inDefault : Integer.valueOf(text.trim());
    }

    /** @return the attribute as a Boolean, or the default when it is absent or empty */
    @Nullable
    public static Boolean getAttributeAsBooleanOrDefault(@Nullable final Object inAttribute, @Nullable final Boolean inDefault) {
        if (inAttribute instanceof Boolean) {
            return (Boolean) inAttribute;
        }
        String text = getAttributeAsString(inAttribute);
        return text == null || text.trim().isEmpty() ? inDefault : Boolean.valueOf(text.trim());
    }

    /** @return the attribute as a String, or null when it is absent */
    @Nullable
    public static String getAttributeAsString(@Nullable final Object inAttribute) {
        return inAttribute == null ? null : inAttribute.toString();
    }
}
