package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

/**
 * Supplies fixed allocation penalties that ignore the model, the configuration and every visit and
 * resource group, so init has nothing to prepare. The constants rank unallocated at 5, late at 2
 * and early at 1, and every resource group gets a ranking of 0. The preferred period is taken from
 * the visit itself whatever the resource group.
 */
public class DefaultAllocationPenaltyCalculator implements IAllocationPenaltyCalculator {
  @Override
  public void init(IZupModel inModel, IZupConfigurationProvider inConfigProvider) {
  }

  @Override
  public Number getEarlyAllocationPenalty(IZupVisit inVisit, IZupResourceGroup inResourceGroup) {
    return 1;
  }

  @Override
  public Number getLateAllocationPenalty(IZupVisit inVisit, IZupResourceGroup inResourceGroup) {
    return 2;
  }

  @Override
  public Number getUnallocatedPenalty(IZupVisit inVisit) {
    return 5;
  }

  @Override
  public Number getPreferredResourceRanking(IZupVisit inVisit, IZupResourceGroup inResourceGroup) {
    return 0;
  }

  @Override
  public IZupPeriod getPreferredAllocationPeriod(IZupVisit inVisit, IZupResourceGroup inResourceGroup) {
    return inVisit.getPreferredPeriod();
  }
}
