package com.talbero.control.portal.logging;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Define a {@link Map} and wrapper
 * operations for dealing with it through
 * the {@link Supplier} interface.
 *
 * @param <K> type of the subscription name.
 * @param <V> type of the subscription recipe.
 */
public class MappedSubscriptionsManager<K, V> implements Supplier<Map<K, V>> {
	/**
	 * Add a subscription to this set of subscriptions.
	 *
	 * @param inSubscriptionName name of this subscription,
	 *                           must not match an existing
	 *                           subscription name.
	 * @param inPattern subscription recipe or configuration.
	 */
	public void addSubscription(@NotNull final K inSubscriptionName, @NotNull final V inPattern) {
		// putIfAbsent makes check and insert one atomic step. A duplicate name throws
		// IllegalArgumentException and keeps the existing recipe. Null keys or values are rejected
		// by the map.
		Preconditions.checkArgument(_subscriptions.putIfAbsent(
				inSubscriptionName, inPattern) == null,
				"existing subscription for(%s)", inSubscriptionName);
	}

	/**
	 * Removing an unknown name has no effect.
	 */
	public void removeSubscription(@NotNull final K inSubscriptionName) {
		_subscriptions.remove(inSubscriptionName);
	}

	@Override
	public Map<K, V> get() {
		// This is a read-only view, not a copy, so later adds and removes show through it.
		return Collections.unmodifiableMap(_subscriptions);
	}

	/**
	 * Map of subscriptions, whose keys represent subscription names,
	 * and whose values represent subscription configurations.
	 */
	private final ConcurrentMap<K, V> _subscriptions = new ConcurrentHashMap<>(8);
}
