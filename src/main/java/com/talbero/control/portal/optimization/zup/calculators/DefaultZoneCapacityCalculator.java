package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

/**
 * Assigns every zone and resource group the same capacity of 20 and the same overflow penalty of
 * 20. Neither value depends on the model or the configuration, which is why init is empty.
 */
public class DefaultZoneCapacityCalculator implements IZoneCapacityCalculator {
  @Override
  public void init(IZupModel inModel, IZupConfigurationProvider inConfigProvider) {
  }

  @Override
  public Number getZoneCapacity(IZupZone inZone, IZupResourceGroup inResourceGroup) {
    return 20;
  }

  @Override
  public Number getZoneCapacityOverflowPenalty(IZupZone inZone, IZupResourceGroup inResourceGroup) {
    return 20;
  }
}
