/*
 * Three outcomes for ordering a pair of RTG moves: one of the two goes first, or neither has to.
 */
package com.talbero.control.business.rtg;

/**
 * How two RTG moves depend on each other.
 */
public enum TwoMovePrecedenceScenario
{
	MOVE1_MUST_PRECEDE_MOVE2,
	MOVE2_MUST_PRECEDE_MOVE1,
	MOVES_INDEPENDENT
}
