package com.talbero.inventory.business.filters.filterutils;

import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.inventory.business.filters.AllocationFilter;
import com.talbero.inventory.business.filters.AllocationFilterItem;

/** Stand-in for the host platform's helpers of saved filters; the filter codes and their fields belong to the host platform. */
public final class SavedFilterUtils {

    private SavedFilterUtils() {
    }

    /** Not available: the predicate of a filter code needs the host platform. */
    public static void addPredicateForTextItem(final String inCode, final String inValue, final AllocationFilterItem inItem) {
        throw new UnsupportedOperationException("filter-code predicates need the host platform");
    }

    /** Not available: the base predicate of a filter needs the host platform. */
    public static SavedPredicate createBasePredicate(final AllocationFilter inFilter) {
        throw new UnsupportedOperationException("filter predicates need the host platform");
    }
}
