package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.ValueSource;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's OR junction: only what this module calls. */
public class Disjunction extends Junction {

    /** Creates an empty disjunction. */
    public Disjunction() {
    }

    @NotNull
    @Override
    public Disjunction add(@NotNull final PredicateIntf inPredicate) {
        super.add(inPredicate);
        return this;
    }

    /** @return whether the source satisfies any of the predicates joined */
    @Override
    public boolean isSatisfiedBy(@NotNull final ValueSource inValueSource) {
        for (PredicateIntf predicate : getPredicates()) {
            if (predicate.isSatisfiedBy(inValueSource)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    @Override
    protected String getJoiningWord() {
        return "or";
    }
}
