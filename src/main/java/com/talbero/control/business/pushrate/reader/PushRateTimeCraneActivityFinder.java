/*
 * Gathers the distinct work shifts in effect at the model's reference time for the wis in push
 * rate offset calculation. It looks up the work queue to pow map for those shifts and stores a
 * DispatchStoppedOffsetForCaProvider built from both in the model.
 */
package com.talbero.control.business.pushrate.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.business.model.craneactivity.DispatchStoppedOffsetForCaProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Sets an instance of {@link DispatchStoppedOffsetForCaProvider} for the effective work shifts
 * of the wis which are in push rate time calculation.
 */
public class PushRateTimeCraneActivityFinder extends AbstractPushRateTimeGeneratorDataProviderComponent {

  @Override
  protected void doRun() {
    List<WorkInstruction> wis = getPushRateModel().getWisForPushRateOffsetCalculation();
    // Wis whose work queue has no effective shift at the reference time are dropped, and the Set
    // keeps each shift pkey once even when many wis share that shift.
    Set<Long> distinctWsPkeys = wis.stream()
        .map(wi -> wi.getWiWorkQueue().getEffectiveWorkShift(getPushRateModel().getReferenceTime()))
        .filter(ws -> ws != null)
        .map(ws -> ws.getWorkshiftPkey())
        .collect(Collectors.toSet());
    Map<Long, Long> wqPowMap = getPushRateTimeDbHelper().getWqPowMapInShift(Lists.newArrayList(distinctWsPkeys));
    getPushRateModel().putValue(IPushRateTimeGeneratorModel.DISP_STOPPED_OFFSET_FOR_CA_PROVIDER,
        new DispatchStoppedOffsetForCaProvider(Lists.newArrayList(distinctWsPkeys), wqPowMap));
  }

  private static final Logger LOGGER = Logger.getLogger(PushRateTimeCraneActivityFinder.class);
}
