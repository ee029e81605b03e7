package com.talbero.control.business.decking.rail;

import com.talbero.optimization.portal.BaseSolveContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Solve context holding the track plan, TBDU origin yard position and work instruction gkeys for the Rail TZ Decker.
 */
public class DefaultRailTransferZoneDeckerSolveContext extends BaseSolveContext implements IRailTransferZoneDeckerSolveContext {

  /**
   * Constructor which sets some static values to be maintained across the life of the run context
   *
   */
  public DefaultRailTransferZoneDeckerSolveContext(@NotNull Long inTrackPlanGkey,
                                                   @NotNull String inTbduOriginYardPosName,
                                                   @NotNull List<Long> inWorkInstructionGkeyColl) {
    // The three values are stored as properties under the keys declared below, and each getter
    // reads its key back with a cast.
    setProperty(TRACK_PLAN_GKEY, inTrackPlanGkey);
    setProperty(TBDU_ORIGIN_YARD_POS, inTbduOriginYardPosName);
    setProperty(WORK_INSTRUCTION_GKEYS, inWorkInstructionGkeyColl);
  }

  @NotNull
  @Override
  public Long getTrackPlanGkey() {
    return (Long) getProperty(TRACK_PLAN_GKEY);
  }

  @NotNull
  @Override
  public String getTbduOriginYardPosName() {
    return (String) getProperty(TBDU_ORIGIN_YARD_POS);
  }

  @NotNull
  @Override
  public List<Long> getWorkInstructionGkeys() {
    // This is an unchecked cast, so the element type of the stored list is not checked when it is
    // read.
    return (List<Long>) getProperty(WORK_INSTRUCTION_GKEYS);
  }

  /**
   * The constructor and getters share these keys, so a key renamed on only one side no longer
   * reaches the stored value.
   */
  public static final String TRACK_PLAN_GKEY = "TRACK_PLAN_GKEY";
  public static final String TBDU_ORIGIN_YARD_POS = "TBDU_ORIGIN_YARD_POS";
  public static final String WORK_INSTRUCTION_GKEYS = "WORK_INSTRUCTION_GKEYS";
}
