package com.talbero.control.eci.emulation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds, among the keys of pending handoffs, one that is equivalent to a given key.
 *
 * @param <K> the type of the handoff keys
 */
public interface IHandoffKeyEquivalenceAdapter<K> {

	/**
	 * @return the existing key equivalent to the given one; or null if there is none
	 */
	@Nullable
	K findEquivalentHandoffKey(@NotNull K inHandoffKey, @NotNull Collection<K> inExistingHandoffKeys);
}
