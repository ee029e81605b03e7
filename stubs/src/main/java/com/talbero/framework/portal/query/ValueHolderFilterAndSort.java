package com.talbero.framework.portal.query;

import com.talbero.framework.util.ValueHolder;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host platform's in-memory filter of value holders: only what this module calls.
 * It keeps the value holders that satisfy all its predicates.
 */
public class ValueHolderFilterAndSort {

    private final List<PredicateIntf> _predicates;

    private ValueHolderFilterAndSort(@NotNull final List<PredicateIntf> inPredicates) {
        _predicates = inPredicates;
    }

    /** @return a filter that keeps the value holders satisfying all the given predicates */
    @NotNull
    public static ValueHolderFilterAndSort create(@NotNull final PredicateIntf... inPredicates) {
        return new ValueHolderFilterAndSort(new ArrayList<>(Arrays.asList(inPredicates)));
    }

    /** @return the value holders, in the given order, that satisfy all the predicates */
    @NotNull
    public Collection<ValueHolder> perform(@NotNull final Collection<? extends ValueHolder> inValueHolders) {
        List<ValueHolder> kept = new ArrayList<>();
        for (ValueHolder vh : inValueHolders) {
            if (vh != null && _predicates.stream().allMatch(inPredicate -> inPredicate.test(vh))) {
                kept.add(vh);
            }
        }
        return kept;
    }
}
