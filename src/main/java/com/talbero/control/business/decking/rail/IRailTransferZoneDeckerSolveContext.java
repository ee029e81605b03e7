/*
 * Carries the inputs of one rail transfer zone decking solve: the track plan gkey, the TBDU origin
 * yard position name and the list of work instruction gkeys to deck, plus a nested DeckingLevel
 * enum that names the three yard levels.
 */
package com.talbero.control.business.decking.rail;

import com.talbero.optimization.portal.ISolveContext;

import java.util.List;

/**
 * Solve context of the rail transfer zone decker: the track plan and work instructions to deck.
 */
public interface IRailTransferZoneDeckerSolveContext extends ISolveContext {
  /** @return the gkey of the track plan */
  Long getTrackPlanGkey();

  /** @return the name of the origin yard position of the TBDU */
  String getTbduOriginYardPosName();

  /** @return the gkeys of the work instructions to deck */
  List<Long> getWorkInstructionGkeys();

  /**
   * The level of the yard at which a move is decked.
   */
  enum DeckingLevel {
    /**
     * Declaration order sets the ordinals, STACK 0, SECTION 1 and BLOCK 2, which compareTo and
     * values() follow.
     */
    STACK,
    /**
     * Reordering these constants changes their ordinals.
     */
    SECTION,
    /**
     * The last constant, with ordinal 2.
     */
    BLOCK
  }
}
