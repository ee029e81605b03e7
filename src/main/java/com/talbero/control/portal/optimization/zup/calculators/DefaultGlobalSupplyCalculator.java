package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

/**
 * Bounds global supply with fixed values, a minimum of 0 and a maximum of 100, identical for every
 * period and resource group. init stores nothing because neither bound reads the model or the
 * configuration.
 */
public class DefaultGlobalSupplyCalculator implements IGlobalSupplyCalculator {
  @Override
  public void init(IZupModel inModel, IZupConfigurationProvider inConfigProvider) {
  }

  @Override
  public Number getMinGlobalSupply(IZupPeriod inPeriod, IZupResourceGroup inResourceGroup) {
    return 0;
  }

  @Override
  public Number getMaxGlobalSupply(IZupPeriod inPeriod, IZupResourceGroup inResourceGroup) {
    return 100;
  }
}
