package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.framework.util.BizViolation;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Calculates the weight penalty of a unit on a platform.
 */
public interface IWgtthqCalculator {
    /** @return the penalty for unit */
    Double getPenaltyForUnit(@NotNull List<RasPosition> inSolutionPositions, @NotNull RasPosition inCurrPos, @NotNull RasUnit inCurrUnit, @NotNull Double inThreshold, int inProblemMode) throws BizViolation;
}
