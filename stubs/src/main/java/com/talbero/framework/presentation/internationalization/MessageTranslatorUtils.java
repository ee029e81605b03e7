package com.talbero.framework.presentation.internationalization;

import com.talbero.framework.util.internationalization.PropertyKey;

/** Stand-in for the host's message translator helpers: only what this module calls. */
public class MessageTranslatorUtils {

    private MessageTranslatorUtils() {
    }

    /** @return the text of the given key with the given parameters, from the given translator */
    public static String getMessage(final MessageTranslator inTranslator, final PropertyKey inKey, final Object... inParms) {
        return inTranslator.getMessage(inKey, inParms);
    }
}
