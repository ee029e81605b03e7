package com.talbero.framework.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** Stand-in for the host platform's predicate helpers: only what this module calls. */
public final class Predicates {
    private Predicates() {
    }

    /** @return the negation of the predicate */
    public static <T> Predicate<T> not(final Predicate<T> inPredicate) {
        return inPredicate.negate();
    }

    /** @return a predicate that accepts everything */
    public static <T> Predicate<T> alwaysTrue() {
        return t -> true;
    }

    /** @return a predicate that accepts nothing */
    public static <T> Predicate<T> alwaysFalse() {
        return t -> false;
    }

    /** @return a predicate that accepts what is not null */
    public static <T> Predicate<T> isNotNull() {
        return Objects::nonNull;
    }

    /** @return a predicate that accepts what any of the predicates accepts */
    @SafeVarargs
    public static <T> Predicate<T> or(final Predicate<? super T>... inPredicates) {
        return t -> {
            for (Predicate<? super T> predicate : inPredicates) {
                if (predicate.test(t)) {
                    return true;
                }
            }
            return false;
        };
    }

    /** @return the elements the predicate accepts, in order */
    public static <T> Iterable<T> filter(final Iterable<T> inElements, final Predicate<? super T> inPredicate) {
        List<T> result = new ArrayList<>();
        for (T element : inElements) {
            if (inPredicate.test(element)) {
                result.add(element);
            }
        }
        return result;
    }
}
