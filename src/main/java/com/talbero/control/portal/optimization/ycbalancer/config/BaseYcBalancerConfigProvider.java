package com.talbero.control.portal.optimization.ycbalancer.config;

import com.google.common.collect.Lists;
import com.talbero.control.business.ycbalancer.IYcBalancerDataProviderComponent;
import com.talbero.control.business.ycbalancer.reader.CoverageFunctionComponent;
import com.talbero.control.business.ycbalancer.reader.DemandValuesComponent;
import com.talbero.control.business.ycbalancer.reader.LaneChangePinningComponent;
import com.talbero.control.business.ycbalancer.reader.LaneChangeTimeFrameComponent;
import com.talbero.control.business.ycbalancer.reader.MaxCranesComponent;
import com.talbero.control.business.ycbalancer.reader.PriorityAdjustmentComponent;
import com.talbero.control.business.ycbalancer.reader.RtgMoveDemandComponent;
import com.talbero.control.business.ycbalancer.reader.TransitionCostsComponent;
import com.talbero.control.business.ycbalancer.reader.YardCraneFinderComponent;
import com.talbero.control.business.ycbalancer.reader.YcBalancerDischargeDemandComponent;
import com.talbero.control.business.ycbalancer.reader.YcBalancerInitializationComponent;
import com.talbero.control.business.ycbalancer.reader.YcBalancerLaneComponent;
import com.talbero.control.business.ycbalancer.reader.YcBalancerLoadDemandComponent;
import com.talbero.control.business.ycbalancer.reader.YcBalancerTrappedCranePinningComponent;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.external.optimization.AbstractConfigurationProvider;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Base implementation for optimizer configurations. This has reasonable defaults, please read carefully if your changes are not picked up.
 */
public class BaseYcBalancerConfigProvider extends AbstractConfigurationProvider implements IYcBalancerConfigProvider {


  /**
   * Components are run in list order. A new mutable list is built on every call, so a wrapper can
   * insert or replace entries without affecting other callers.
   */
  @Override
  public List<IYcBalancerDataProviderComponent> getDataProviderComponents() {

    List<IYcBalancerDataProviderComponent> list = Lists.newArrayList();
    list.add(new YcBalancerInitializationComponent());
    list.add(new YardCraneFinderComponent());
    list.add(new YcBalancerLoadDemandComponent());
    list.add(new YcBalancerDischargeDemandComponent());
    list.add(new RtgMoveDemandComponent());
    list.add(new PriorityAdjustmentComponent());
    list.add(new DemandValuesComponent());
    list.add(new CoverageFunctionComponent());
    list.add(new YcBalancerLaneComponent());
    list.add(new TransitionCostsComponent());
    list.add(new YcBalancerTrappedCranePinningComponent());
    list.add(new LaneChangePinningComponent());
    list.add(new LaneChangeTimeFrameComponent());
    // Comes from an overridable factory method, so a subclass can swap this one component without
    // rebuilding the list.
    list.add(getMaxCranesComponent());
    return list;
  }

  /**
   * Note: The useTransaction flag defaults to false for YCBalancer and must not be changed. This flag is only applicable to solvers that uses horizon to
   * trigger solver instead of applicable container as done in YCBalancer.
   */
  @Override
  public final boolean isTransactionRequired() {
    // Final, so no subclass can turn transactions on.
    return false;
  }

  @Override
  public long getMoveHorizonSec() {
    // Frame count times frame length in whole seconds, e.g. 4 frames of 900000 ms give 3600 s; a
    // sub-second remainder per frame is dropped.
    return DemandTimeFrame.count() * TimeUnit.MILLISECONDS.toSeconds(DemandTimeFrame.durationMillis());
  }

  @Override
  public long getAvgMoveDurationMillis() {
    // 120000 ms.
    return 2_000 * 60; // 2-minute average
  }

  public MaxCranesComponent getMaxCranesComponent() {
    return new MaxCranesComponent();
  }

  @NotNull
  @Override
  public Map<String, Double> getObjectiveOverrides() {
    // No overrides by default; the returned map is immutable.
    return Collections.emptyMap();
  }

  /**
   * Retrieves the runtime the problem solvers are allowed. This is a one-off implementation, derivative may need different logic.
   *
   * @return A runtime in milliseconds.
   */
  @Override
  public long getSearchRuntimeMillis() {
    return 5000L;
  }

  @Override
  public int getSearchThreadCount() {
    // Search runs on one thread unless a subclass changes it.
    return 1;
  }

}
