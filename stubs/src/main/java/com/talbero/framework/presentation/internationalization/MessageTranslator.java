package com.talbero.framework.presentation.internationalization;

import com.talbero.framework.util.internationalization.PropertyKey;

/** Stand-in for the host's message translator: only what this module calls. */
public interface MessageTranslator {

    /** @return the text of the given key */
    String getMessage(PropertyKey inKey);

    /** @return the text of the given key with the given parameters filled in */
    String getMessage(PropertyKey inKey, Object[] inParms);
}
