package com.talbero.control.portal.ras;

import com.talbero.optimization.portal.api.ISolveStrategy;

/**
 * Solve strategy of rail auto stow.
 */
public interface IRailAutoStowSolveStrategy extends ISolveStrategy {
}
