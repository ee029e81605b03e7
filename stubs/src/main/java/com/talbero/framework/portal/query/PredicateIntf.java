package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.KeyValuePair;
import com.talbero.framework.util.ValueHolder;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's query predicate: only what this module calls. */
public interface PredicateIntf {

    /** @return the fields this predicate tests, each with the value it compares to */
    @NotNull
    KeyValuePair[] getFieldValues();

    /** @return the predicate as HQL, with fields read from the given alias */
    @NotNull
    String toHqlString(@NotNull String inAlias);

    /** @return whether the values of the source satisfy this predicate */
    boolean isSatisfiedBy(@NotNull ValueSource inValueSource);

    /** @return whether the values of the holder satisfy this predicate */
    default boolean test(@NotNull final ValueHolder inValueHolder) {
        return isSatisfiedBy(new ValueHolderValueSource(inValueHolder));
    }
}
