/*
 * Solve context for the RGC scheduler that keeps the track plan gkey as the "EntityGkey" property
 * of BaseSolveContext and can carry a configuration provider meant to override the default one.
 * The two-argument constructor sets both; the no-argument constructor sets neither.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.IConfigProviderOverride;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RgcSchedulerSolveContext
        extends BaseSolveContext
        implements IConfigProviderOverride<IRgcSchedulerConfigurationProvider>
{
  /**
   * Stays null unless the two-argument constructor or setConfigProviderOverride supplied a
   * provider.
   */
  private IRgcSchedulerConfigurationProvider _configOverride;

  public static final String PREPOPULATED_SNAPSHOT = "PREPOPULATED_SNAPSHOT";
  public static final String JUNIT_MODEL_ASSERTIONS = "JUNIT_MODEL_ASSERTIONS";

  public RgcSchedulerSolveContext(@NotNull Long inTrackPlanGkey) {
    super();
    // getTrackPlanGkey reads this same "EntityGkey" key back, so the two must stay in step.
    setProperty("EntityGkey", inTrackPlanGkey);
  }

  public RgcSchedulerSolveContext()
  {
  }

  public RgcSchedulerSolveContext(@NotNull Long inTrackPlanGkey, @NotNull IRgcSchedulerConfigurationProvider inConfigOverride) {
    this(inTrackPlanGkey);
    setConfigProviderOverride(inConfigOverride);
  }

  @Override
  public void setConfigProviderOverride(IRgcSchedulerConfigurationProvider inConfigProvider)
  {
    _configOverride = inConfigProvider;
  }

  @Override
  public IRgcSchedulerConfigurationProvider getConfigProviderOverride()
  {
    return _configOverride;
  }

  @Nullable
  public Long getTrackPlanGkey() {
    // Casts whatever is stored under "EntityGkey"; a non-Long value there would throw
    // ClassCastException.
    return (Long) getProperty("EntityGkey");
  }



  private static final long serialVersionUID = -8250665110482726725L;
}
