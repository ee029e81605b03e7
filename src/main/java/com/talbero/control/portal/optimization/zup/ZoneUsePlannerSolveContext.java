/*
 * Carries an optional IZupConfigurationProvider on top of the BaseSolveContext state. It can be
 * set at construction or later through setConfigProviderOverride, and getConfigProviderOverride
 * returns whatever was last set. That is null when the no-argument constructor was used and no
 * setter call followed.
 */
package com.talbero.control.portal.optimization.zup;

import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.IConfigProviderOverride;

public class ZoneUsePlannerSolveContext extends BaseSolveContext implements IConfigProviderOverride<IZupConfigurationProvider> {
  public ZoneUsePlannerSolveContext() {
  }

  public ZoneUsePlannerSolveContext(IZupConfigurationProvider inConfigProviderOverride) {
    _configProviderOverride = inConfigProviderOverride;
  }

  @Override
  public void setConfigProviderOverride(IZupConfigurationProvider inConfigProvider) {
    _configProviderOverride = inConfigProvider;
  }

  @Override
  public IZupConfigurationProvider getConfigProviderOverride() {
    return _configProviderOverride;
  }

  private IZupConfigurationProvider _configProviderOverride;
}
