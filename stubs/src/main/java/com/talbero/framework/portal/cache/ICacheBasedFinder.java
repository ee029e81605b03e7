package com.talbero.framework.portal.cache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.DomainQueryImpl;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.portal.query.ValueHolderFilterAndSort;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** Stand-in for the host platform's finder over cached value holders: only what this module calls. */
public interface ICacheBasedFinder {

    /**
     * @return the cached value holders that satisfy the query's predicates (and filter), in the query's order,
     * at most its maximum number
     */
    @NotNull
    static List<ValueHolder> findValuesByDomainQuery(@Nullable final UserContext inUserContext, @Nullable final MessageCollector inMessageCollector,
                                                     @NotNull final DomainQuery inQuery, @NotNull final Collection<? extends ValueHolder> inValues) {
        DomainQueryImpl query = (DomainQueryImpl) inQuery;
        List<PredicateIntf> predicates = query.getPredicates();
        if (query.getFilter() != null) {
            predicates.add(query.getFilter());
        }
        List<ValueHolder> found = new ArrayList<>(ValueHolderFilterAndSort.create(predicates.toArray(new PredicateIntf[0])).perform(inValues));
        Comparator<ValueHolder> order = null;
        for (Ordering ordering : query.getOrderings()) {
            MetafieldId field = ordering.getMetafieldId();
            Comparator<ValueHolder> byField = Comparator.comparing(inVh -> (Comparable) inVh.getFieldValue(field),
                                                                   Comparator.nullsLast(Comparator.naturalOrder()));
            if (!ordering.isAscending()) {
                byField = byField.reversed();
            }
            order = order == null ? byField : order.thenComparing(byField);
        }
        if (order != null) {
            found.sort(order);
        }
        return query.getMaxResults() > 0 && found.size() > query.getMaxResults() ? new ArrayList<>(found.subList(0, query.getMaxResults())) : found;
    }
}
