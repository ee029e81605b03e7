package com.talbero.control.business.rtg;

import com.talbero.optimization.portal.BaseSolveContext;

import java.io.Serializable;

/**
 * Solve context used to pass arguments to a RTG sequencer run.
 *
 */
public class RtgSequencerSolveContext extends BaseSolveContext {
  /**
   * Property key for the lane a run sequences.
   */
  public static final String LANE_NAME = "LANE_NAME";

  private static final long serialVersionUID = 0L;

  public RtgSequencerSolveContext(Serializable inGkey) {
    // Stores the gkey under "EntityGkey"; the no-argument constructor sets no property.
    setProperty("EntityGkey", inGkey);
  }

  public RtgSequencerSolveContext() {
  }
}
