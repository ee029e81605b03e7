package com.talbero.control.business.decking.rail;

import com.talbero.optimization.portal.api.ISolveStrategy;

/**
 * Solve strategy of the rail transfer zone decker.
 */
public interface IRailTransferZoneDeckerSolveStrategy extends ISolveStrategy {
}
