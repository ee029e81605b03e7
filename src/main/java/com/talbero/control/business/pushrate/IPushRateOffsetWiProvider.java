package com.talbero.control.business.pushrate;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the work instructions whose push rate offsets are calculated.
 */
public interface IPushRateOffsetWiProvider {
  /** @return the wis */
  List<WorkInstruction> getWis();

  /** @return the wis for pow */
  List<WorkInstruction> getWisForPow(@NotNull PointOfWork inPow);
}
