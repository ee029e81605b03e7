package com.talbero.framework.portal;

import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.DomainQueryImpl;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's query helpers: only what this module calls. */
public class QueryUtils {

    private QueryUtils() {
    }

    /** @return a new query of the named entity */
    @NotNull
    public static DomainQuery createDomainQuery(@NotNull final String inEntityName) {
        return new DomainQueryImpl(inEntityName);
    }
}
