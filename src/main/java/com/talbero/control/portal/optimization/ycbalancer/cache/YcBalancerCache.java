/*
 * Keeps one ValueHolder per yard key in an RxMap backed by a ConcurrentHashMap, and republishes
 * the map's update stream as strings. Reads and writes go straight to the map. Each update event
 * is buffered, handed to one dedicated named thread, reduced to the text of its YCB_CACHE_ENTRY
 * field, and shared among all subscribers.
 */
package com.talbero.control.portal.optimization.ycbalancer.cache;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.talbero.control.ControlBizMetafield;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.cache.RxMap;
import com.talbero.framework.util.ValueHolder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

public class YcBalancerCache implements IYcBalancerCache {

  /**
   * Read from the system property of the same name, or 100 when it is unset or not a number. Once
   * more pending updates than this wait in the buffer, the buffer signals an overflow error
   * downstream.
   */
  private static final long YCB_MAP_BACK_PRESSURE_BUFFER_CAPACITY = Long.getLong(
      "com.talbero.control.portal.optimization.ycbalancer.YCB_MAP_BACK_PRESSURE_BUFFER_CAPACITY",
      100);

  private final ExecutorService _executorService;
  private final Scheduler _scheduler;
  private final RxMap<Long, ValueHolder> _cachedYcbInfo = new RxMap<Long, ValueHolder>("YCB", new ConcurrentHashMap<>());
  private final Observable<String> _ycBalancerCacheUpdateObservable;

  public YcBalancerCache() {
    _executorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("ycb-cache-observable-thread-%d").build());
    _scheduler = Schedulers.from(_executorService);
    // share() gives all subscribers one upstream subscription, so mapEntry runs once per update
    // however many subscribers there are.
    _ycBalancerCacheUpdateObservable = _cachedYcbInfo.getUpdateObservable().onBackpressureBuffer(YCB_MAP_BACK_PRESSURE_BUFFER_CAPACITY)
        .observeOn(_scheduler).map(this::mapEntry).share();
  }

  private String mapEntry(Tuple<ValueHolder, ValueHolder> inEntry) {
    return inEntry.getFirst().getFieldValue(ControlBizMetafield.YCB_CACHE_ENTRY).toString();
  }

  @Override
  public ValueHolder get(@NotNull Long inYardGkey) {
    return _cachedYcbInfo.get(inYardGkey);
  }

  @Override
  public ValueHolder put(@NotNull Long inYardGkey, ValueHolder inEntry) {
    return _cachedYcbInfo.put(inYardGkey, inEntry);
  }

  @Override
  public boolean containsKey(@NotNull Long inYardGkey) {
    return _cachedYcbInfo.containsKey(inYardGkey);
  }

  @Override
  public void clear() {
    _cachedYcbInfo.clear();
  }

  @NotNull
  @Override
  public Observable<String> getYcBalancerCacheUpdateObservable() {
    return _ycBalancerCacheUpdateObservable;
  }
}
