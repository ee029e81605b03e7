package com.talbero.control.business.dispatch;

/**
 * TODO
 */
public interface IAscDispatchDecisionEvaluator
{
}
