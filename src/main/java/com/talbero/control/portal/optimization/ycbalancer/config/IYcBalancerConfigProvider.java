package com.talbero.control.portal.optimization.ycbalancer.config;

import com.talbero.control.business.ycbalancer.IYcBalancerDataProviderComponent;
import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Interface contract for YCBalancer recommendation generator configuration providers.
 */
public interface IYcBalancerConfigProvider extends IConfigurationProvider
{

  /**
   * Retrieves the list of data provider components as to be executed during some routine.
   * @return The list of data provider components.
   */
  List<IYcBalancerDataProviderComponent> getDataProviderComponents();

  /**
   * Retrieves the move horizon in seconds. This is used in order to limit the horizon of interest.  Note that this is a simplified view of the horizon.
   * For some applications it may be better to have an end state for the yard envisioned where some things remain unresolved.
   * @return The move horizon in seconds.
   */
  long getMoveHorizonSec();

  /**
   * Retrieves the average move duration in millis.
   * @return The average move duration in millis.
   */
  long getAvgMoveDurationMillis();

  /**
   * Retrieves a map providing objective overrides via objective name.
   * @return An objective name - override map.
   */
  @NotNull
  Map<String, Double> getObjectiveOverrides();

  /**
   * Time budget in milliseconds given to the problem solvers; the base provider uses 5000.
   */
  long getSearchRuntimeMillis();

  /**
   * Number of threads the search may use; the base provider uses 1.
   */
  int getSearchThreadCount();
}
