/*
 * Keeps an immutable copy of the given WIs and indexes them by the point of work reached through
 * each WI's work queue and work shift. getWisForPow answers from that index with a fresh immutable
 * list, or an empty one for an unknown point of work.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PushRateOffsetWiProvider implements IPushRateOffsetWiProvider {
  public PushRateOffsetWiProvider(List<WorkInstruction> inWis) {
    _wis = ImmutableList.copyOf(inWis);
    // groupingBy throws NullPointerException if any WI's queue yields a null point of work.
    _powsWis.putAll(_wis.stream().collect(Collectors.groupingBy(wi -> wi.getWiWorkQueue().getWqPowViaWorkShift())));
  }

  @Override
  @NotNull
  public List<WorkInstruction> getWis() {
    return _wis;
  }

  @Override
  public List<WorkInstruction> getWisForPow(@NotNull PointOfWork inPow) {
    return ImmutableList.copyOf(_powsWis.getOrDefault(inPow, Collections.emptyList()));
  }

  private final List<WorkInstruction> _wis;
  private final Map<PointOfWork, List<WorkInstruction>> _powsWis = new HashMap<>();
}
