package com.talbero.framework.portal.query;

import com.talbero.framework.portal.Ordering;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's data query: only what this module calls. */
public interface DataQuery {

    /** Replaces the orderings. */
    void setOrderings(@NotNull Ordering[] inOrderings);
}
