package com.talbero.control.business.dispatch;

/**
 * Decides what to do with the dispatches of an ASC.
 */
public interface IAscDispatchDecisionEvaluator {

    /**
     * @return the decision
     */
    AscDispatchDecisionType evaluate();
}
