package com.talbero.control.business.rtg;

/**
 * TODO
 */
public enum TwoMovePrecedenceScenario
{
	MOVE1_MUST_PRECEDE_MOVE2,
	MOVE2_MUST_PRECEDE_MOVE1,
	MOVES_INDEPENDENT
}
