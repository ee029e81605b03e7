package com.talbero.framework.util;

/** Stand-in for the host platform's string helpers: only what this module calls. */
public final class StringUtil {
    private StringUtil() {
    }

    /** @return the text cut to at most the given length (null stays null) */
    public static String truncate(final String inText, final int inMaxLength) {
        return inText == null || inText.length() <= inMaxLength ? inText : inText.substring(0, inMaxLength);
    }
}
