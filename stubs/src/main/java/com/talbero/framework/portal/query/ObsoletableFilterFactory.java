package com.talbero.framework.portal.query;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's life-cycle filter factory: only what this module calls. */
public class ObsoletableFilterFactory {

    private ObsoletableFilterFactory() {
    }

    /** @return a filter that shows active rows only */
    @NotNull
    public static PredicateIntf createShowActiveFilter() {
        return new Predicate("showActive", null);
    }

    /** @return a filter that shows obsolete rows only */
    @NotNull
    public static PredicateIntf createShowObsoleteableFilter() {
        return new Predicate("showObsolete", null);
    }

    /** @return a filter that shows all rows */
    @NotNull
    public static PredicateIntf createShowAllFilter() {
        return new Predicate("showAll", null);
    }
}
