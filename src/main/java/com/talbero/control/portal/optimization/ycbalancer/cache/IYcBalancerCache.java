package com.talbero.control.portal.optimization.ycbalancer.cache;

import com.talbero.framework.util.ValueHolder;

import org.jetbrains.annotations.NotNull;

import rx.Observable;

/**
 * The cache of the YC balancer information by yard, which tells observers of every update.
 */
public interface IYcBalancerCache {

  /**
   * Returns the entry of the yard, or null if there is none.
   */
  ValueHolder get(@NotNull Long inYardGkey);

  /**
   * Puts the entry of the yard and returns the one it replaces, or null.
   */
  ValueHolder put(@NotNull Long inYardGkey, ValueHolder inEntry);

  /**
   * Returns whether the cache holds an entry for the yard.
   */
  boolean containsKey(@NotNull Long inYardGkey);

  /**
   * Removes all entries.
   */
  void clear();

  /**
   * Returns the stream that tells of every update of the cache.
   */
  @NotNull
  Observable<String> getYcBalancerCacheUpdateObservable();

}
