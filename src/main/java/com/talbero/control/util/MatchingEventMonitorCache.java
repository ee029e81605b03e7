package com.talbero.control.util;

import com.talbero.framework.util.BizViolation;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maintains a cache of MatchingEventMonitor instances, such that threads can invoke afferent or efferent flows
 * and then get/await the event of interest.
 * As the cache is blind to event type it is not type-safe in general. The cache methods are thread safe but that
 * does not extend to subsequent use of the monitor.
 */
public final class MatchingEventMonitorCache {

  /**
   * Gets the cached monitor instance, creating it if needed.
   * @param   inMonitorClass      monitor class
   * @param   inInstanceName      instance name qualifier: as this identifies the transaction with which it is
   *                              associated, events and their handler can be accessible where that identification is
   *                              included in the event.
   * @return  cached monitor instance
   * @throws  BizViolation if instance cannot be created using this monitor type's default constructor
   */
  @NotNull
  public static synchronized MatchingEventMonitor<?> getInstance(@NotNull Class<? extends MatchingEventMonitor<?>> inMonitorClass,
                                                                 @NotNull String inInstanceName) throws BizViolation {
    // All cache access goes through these static synchronized methods because the backing map is a
    // plain HashMap.
    String cacheKey = getCacheKey(inMonitorClass, inInstanceName);
    MatchingEventMonitor<?> monitor = MONITOR_CACHE.get(cacheKey);
    if(monitor != null) {
      // Repeated calls with the same class and name return the same instance until it is evicted.
      return monitor;
    }
    // If creation throws, nothing is cached, so a later call tries again.
    MatchingEventMonitor<?> newMonitor = ClassUtils.newInstanceFromClass(inMonitorClass);
    MONITOR_CACHE.put(cacheKey, newMonitor);
    return newMonitor;
  }

  /**
   * Evicts a cached monitor instance, returning the removed instance if such exists, null otherwise. Should be called
   * whenever the end-of-transaction is reached.
   * @param   inMonitorClass      monitor class
   * @param   inInstanceName      instance name qualifier
   * @return  returns the evicted monitor instance.
   */
  @Nullable
  public static synchronized MatchingEventMonitor<?> evict(@NotNull Class<? extends MatchingEventMonitor<?>> inMonitorClass,
                                                           @NotNull String inInstanceName) {
    // Returns null when no monitor is cached for this key; a later getInstance then creates a
    // fresh monitor.
    return MONITOR_CACHE.remove(getCacheKey(inMonitorClass, inInstanceName));
  }

  @NotNull
  private static String getCacheKey(@NotNull Class<? extends MatchingEventMonitor<?>> inMonitorClass,
                                    @NotNull String inInstanceName) {
    // The key is the class name directly followed by the name, e.g. class com.x.Foo and name "T1"
    // give "com.x.FooT1".
    return inMonitorClass.getName() + inInstanceName;
  }

  // cannot be instantiated
  private MatchingEventMonitorCache() {
  }

  private static final Map<String, MatchingEventMonitor<?>> MONITOR_CACHE = new HashMap<String, MatchingEventMonitor<?>>();
}
