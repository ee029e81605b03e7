package com.talbero.control.portal.optimization.agv.rules;

/**
 * Receives the results of rules run by a rules thread manager.
 */
public interface IRulesThreadManagerMutable {

    /**
     * Takes a result of the rules.
     *
     * @param inFieldValue the result
     */
    void updateFieldValue(Object inFieldValue);
}
