package com.talbero.control.eci.emulation;

import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Hands values between threads that meet under a key.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface IValueHandoffManager<K, V> {

	/**
	 * Hands a value over under the given key and returns the value handed back.
	 *
	 * @throws TimeoutException     if no other party came in time
	 * @throws InterruptedException if the thread was interrupted while waiting
	 */
	@NotNull
	V handoff(@NotNull Object inActor, @NotNull K inHandoffKey, @NotNull V inHandoffValue, boolean inIsAsynchronous,
	          @NotNull String inHandoffMode) throws TimeoutException, InterruptedException;
}
