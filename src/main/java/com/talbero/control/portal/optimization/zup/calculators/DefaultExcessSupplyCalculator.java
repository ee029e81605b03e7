package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

/**
 * Returns constant values for excess supply: a penalty of 1 for every zone and resource group, and
 * a congestion multiplier of 1 for every zone and period. init keeps no state, since neither value
 * depends on the model or the configuration.
 */
public class DefaultExcessSupplyCalculator implements IExcessSupplyCalculator {
  @Override
  public void init(IZupModel inModel, IZupConfigurationProvider inConfigProvider) {
  }

  @Override
  public Number getExcessSupplyPenalty(IZupZone inZone, IZupResourceGroup inResourceGroup) {
    return 1;
  }

  @Override
  public Number getExcessSupplyCongestionMultiplier(IZupZone inZone, IZupPeriod inPeriod) {
    return 1;
  }
}
