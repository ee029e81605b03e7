package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Simple implementation of the builder to convert move kinds to adaptable predicates.
 */
public class BasicAgvJSMPredicateBuilder {

    /**
     * Builds an IAhtControlActionPredicate for each IMoveKind of the set, keyed by the move kind.
     */
    public static Map<IMoveKind, IAhtControlActionPredicate> buildPredicates(@NotNull final IndexSet<IMoveKind> inSet) {
        // One dispatch predicate per move kind. Keys use IMoveKind equality, so equal move kinds
        // collapse to one entry, with the last predicate kept. An empty set yields an empty map.
        final Map<IMoveKind, IAhtControlActionPredicate> result = new HashMap<>();
        for (IMoveKind item : inSet) {
            IAhtControlActionPredicate predicate = new AhtMoveKindControlActionPredicate(item);
            result.put(item, predicate);
        }
        return result;
    }
}
