package com.talbero.control.portal.optimization.asc.id.heuristic;

import java.util.Collection;

/**
 * Supplies the choices a greedy schedule builder picks from at each step.
 */
public interface IChoiceGenerator<T> {

    /**
     * Returns the choices open at this step.
     */
    Collection<T> generateChoices();

}
