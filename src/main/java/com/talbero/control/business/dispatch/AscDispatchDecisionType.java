/*
 * Lists the three outcomes that IAscDispatchDecisionEvaluator.evaluate can return for an ASC.
 */
package com.talbero.control.business.dispatch;

/**
 * What to do with the dispatches of an ASC after a dispatch decision.
 */
public enum AscDispatchDecisionType
{
	CONTINUE_WITH_CURRENT_DISPATCH,
	PROCEED_NEXT_MOVE_IN_SEQUENCE,
	STOP_ALL_DISPATCHES_FOR_THE_ASC
}
