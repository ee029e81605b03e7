/*
 * Wraps another IYcBalancerConfigProvider so a test can change its settings and its pipeline of
 * data provider components. Plain configuration calls pass through to the backing provider. Move
 * horizon, average move duration, objective overrides, search runtime and thread count first look
 * in a local typed override map and fall back to the backing value only when no override was set.
 * The component list is fetched once and edited in place, so every caller of
 * getDataProviderComponents sees the same edited list.
 */
package com.talbero.control.portal.optimization.ycbalancer.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.talbero.control.business.ycbalancer.IYcBalancerDataProviderComponent;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YcBalancerTestConfigProvider implements IYcBalancerConfigProvider {

  private static final Logger LOGGER = Logger.getLogger(YcBalancerTestConfigProvider.class);

  private static final TypedKey<Long> MOVE_HORIZON_SECS = TypedKey.longKey("MOVE_HORIZON_SECS");
  private static final TypedKey<Long> AVG_MOVE_DURATION_MILLIS = TypedKey.longKey("AVG_MOVE_DURATION_MILLIS");
  private static final TypedKey<Boolean> RESERVATIONLESS_DECKING_ENABLED = TypedKey.booleanKey("RESERVATIONLESS_DECKING_ENABLED");
  private static final TypedKey<Map<String, Double>> OBJECTIVE_OVERRIDE_MAP = TypedKey.create("OBJECTIVE_OVERRIDE_MAP", Map.class);
  private static final TypedKey<Long> SEARCH_RUNTIME_MILLIS = TypedKey.longKey("SEARCH_RUNTIME_MILLIS");
  private static final TypedKey<Integer> SEARCH_THREAD_COUNT = TypedKey.integerKey("SEARCH_THREAD_COUNT");

  /**
   * Flips to true on the first setProblemSolver call; the compareAndSet there makes any later call
   * fail, even from another thread.
   */
  final AtomicBoolean _alreadyUsed = new AtomicBoolean();
  final IYcBalancerConfigProvider _backing;

  private final List<IYcBalancerDataProviderComponent> _dataProviderComponents;
  private final TypedMap _overrides = TypedMap.create();

  public YcBalancerTestConfigProvider(IYcBalancerConfigProvider inBacking) {
    _backing = inBacking;
    // Keeps the very list object the backing provider returned, so the insert and replace methods
    // below need it to be mutable; when the backing is the base provider, this is a fresh
    // ArrayList per call.
    _dataProviderComponents = inBacking.getDataProviderComponents();
  }

  @Override
  public String getConfigValue(String inKey) {
    return _backing.getConfigValue(inKey);
  }

  @Override
  public String getConfigValue(Config inConfig) {
    return _backing.getConfigValue(inConfig);
  }

  @Override
  public boolean isTransactionRequired() {
    return _backing.isTransactionRequired();
  }

  @Override
  public void setProblemSolver(IProblemSolver inProblemSolver) {
    // A second call throws IllegalStateException before reaching the backing provider, so through
    // this wrapper the backing solver is set at most once.
    Preconditions.checkState(_alreadyUsed.compareAndSet(false, true), "cannot use config provider twice");
    _backing.setProblemSolver(inProblemSolver);
  }

  @Override
  public IProblemSolver getProblemSolver() {
    return _backing.getProblemSolver();
  }

  @Nullable
  @Override
  public String getComponentName() {
    return _backing.getComponentName();
  }

  @Override
  public List<IYcBalancerDataProviderComponent> getDataProviderComponents() {
    return _dataProviderComponents;
  }

  /**
   * For testing
   */
  public void insertComponentBefore(final Class inExpectedClass, final IYcBalancerDataProviderComponent inComponent) {
    // Finds the first component that is an instance of the class, subclasses included. For [A, B,
    // C] and B this gives index 1, so the new component takes index 1 and B moves to 2.
    int index = Iterables.indexOf(_dataProviderComponents, inExpectedClass::isInstance);
    Preconditions.checkArgument(index >= 0, "cannot locate component of type: " + (inExpectedClass));
    _dataProviderComponents.add(index, inComponent);
  }

  public void insertComponentAfter(final Class inExpectedClass, final IYcBalancerDataProviderComponent inComponent) {
    int index = Iterables.indexOf(_dataProviderComponents, inExpectedClass::isInstance);
    Preconditions.checkArgument(index >= 0, "cannot locate component of type: " + (inExpectedClass));
    // Adding at index + 1 places the component right after the first match. For [A, B, C] and B it
    // lands at index 2 before C; after the last element it simply appends.
    _dataProviderComponents.add(index + 1, inComponent);
  }

  public <T extends IYcBalancerDataProviderComponent> T getComponent(final Class<T> inExpectedClass) {
    // Returns only the first match, even if several components share the type; the cast holds
    // because the filter already checked the instance.
    return (T) _dataProviderComponents.stream().filter(inExpectedClass::isInstance).findFirst().orElseThrow(
        () -> new IllegalStateException("cannot locate component for " + inExpectedClass.getSimpleName()));
  }

  /**
   * For testing
   */
  public <T extends IYcBalancerDataProviderComponent> void replaceComponent(final Class<T> inExpectedClass, final T inReplacement) {
    ListIterator<IYcBalancerDataProviderComponent> it = _dataProviderComponents.listIterator();
    int modCount = 0;
    while (it.hasNext()) {
      if (inExpectedClass.isInstance(it.next())) {
        // Unlike the insert methods, this replaces every matching component, not just the first;
        // set swaps the element last returned by next without changing the list size.
        it.set(inReplacement);
        LOGGER.debug("replaced data provider component " + inExpectedClass + " with " + inReplacement);
        ++modCount;
      }
    }
    if (modCount == 0) {
      throw new IllegalStateException("failed to replace component of type: " + inExpectedClass);
    }
  }

  public void setMoveHorizonSecs(long inSeconds) {
    _overrides.putValue(MOVE_HORIZON_SECS, inSeconds);
  }

  @Override
  public long getMoveHorizonSec() {
    // orElseGet asks the backing provider only when no override is stored, so the backing value is
    // read fresh on each call; the getters below follow the same pattern.
    return _overrides.findResourceOptional(MOVE_HORIZON_SECS).orElseGet(_backing::getMoveHorizonSec);
  }

  public void setAvgMoveDurationMillis(long inMillis) {
    _overrides.putValue(AVG_MOVE_DURATION_MILLIS, inMillis);
  }

  @Override
  public long getAvgMoveDurationMillis() {
    return _overrides.findResourceOptional(AVG_MOVE_DURATION_MILLIS).orElseGet(_backing::getAvgMoveDurationMillis);
  }

  public void setObjectiveOverrides(Map<String, Double> inOverrides) {
    _overrides.putValue(OBJECTIVE_OVERRIDE_MAP, inOverrides);
  }

  @NotNull
  @Override
  public Map<String, Double> getObjectiveOverrides() {
    return _overrides.findResourceOptional(OBJECTIVE_OVERRIDE_MAP).orElseGet(_backing::getObjectiveOverrides);
  }

  public void setSearchRuntimeMillis(long inMillis) {
    _overrides.putValue(SEARCH_RUNTIME_MILLIS, inMillis);
  }

  @Override
  public long getSearchRuntimeMillis() {
    return _overrides.findResourceOptional(SEARCH_RUNTIME_MILLIS).orElseGet(_backing::getSearchRuntimeMillis);
  }

  public void setSearchThreadCount(int inThreadCount) {
    _overrides.putValue(SEARCH_THREAD_COUNT, inThreadCount);
  }

  @Override
  public int getSearchThreadCount() {
    return _overrides.findResourceOptional(SEARCH_THREAD_COUNT).orElseGet(_backing::getSearchThreadCount);
  }
}
