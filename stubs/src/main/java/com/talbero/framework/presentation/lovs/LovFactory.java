package com.talbero.framework.presentation.lovs;

import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.lovs.key.LovKey;

/** Stand-in for the host's list-of-values factory: only what this module implements. */
public interface LovFactory {

    /** @return the list of values of the given key, or null when the factory has none of that key */
    Lov fetchLov(LovKey inLovKey, RequestContext inRequestContext);
}
