package com.talbero.framework.util.internationalization;

import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.presentation.internationalization.MessageTranslator;

/** Stand-in for the host platform's translation context: only what this module calls. */
public interface ITranslationContext {
    /** @return the translator of this context */
    MessageTranslator getMessageTranslator();

    /** @return the metafield dictionary of this context */
    IMetafieldDictionary getIMetafieldDictionary();
}
