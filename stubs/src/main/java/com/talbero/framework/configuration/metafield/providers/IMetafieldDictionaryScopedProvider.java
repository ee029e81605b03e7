package com.talbero.framework.configuration.metafield.providers;

import com.talbero.framework.metafields.IMetafieldDictionary;

/** Stand-in for the host platform's scoped provider of the field dictionary: only what this module calls. */
public interface IMetafieldDictionaryScopedProvider {

    /** @return the field dictionary */
    IMetafieldDictionary getMetafieldDictionary();
}
