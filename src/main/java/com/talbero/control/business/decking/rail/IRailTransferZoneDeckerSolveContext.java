package com.talbero.control.business.decking.rail;

import com.talbero.optimization.portal.ISolveContext;
import java.util.List;

/**
 * Solve context of the rail transfer zone decker.
 */
public interface IRailTransferZoneDeckerSolveContext extends ISolveContext {
  /** @return the track plan gkey */
  Long getTrackPlanGkey();

  /** @return the tbdu origin yard pos name */
  String getTbduOriginYardPosName();

  /** @return the work instruction gkeys */
  List<Long> getWorkInstructionGkeys();
}
