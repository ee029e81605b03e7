package com.talbero.control.portal.optimization.asc.id.heuristic;

import java.util.Collection;

/**
 * Picks one of the choices offered to a greedy schedule builder.
 */
public interface IChoiceFunction<T> {

    /**
     * Returns the chosen one of the given choices.
     */
    T select(Collection<T> inChoices);

}
