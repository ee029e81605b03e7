package com.talbero.framework.presentation.internationalization;

import java.util.Locale;

/** Stand-in for the host's message translator provider: only what this module calls. */
public interface IMessageTranslatorProvider {

    /** @return the translator of the given locale */
    MessageTranslator getMessageTranslator(Locale inLocale);
}
