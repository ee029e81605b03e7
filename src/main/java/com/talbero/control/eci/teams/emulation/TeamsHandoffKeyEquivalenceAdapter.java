/*
 * Finds the one existing handoff key that matches a new key on their common prefix length, and
 * returns null when there is none or more than one.
 */
package com.talbero.control.eci.teams.emulation;

import com.talbero.control.eci.emulation.IHandoffKeyEquivalenceAdapter;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TeamsHandoffKeyEquivalenceAdapter
		implements IHandoffKeyEquivalenceAdapter<String> {
	@Override
	public String findEquivalentHandoffKey(final @NotNull String inHandoffKey,
	                                       final @NotNull Collection<String> inExistingHandoffKeys) {
		if (inExistingHandoffKeys.isEmpty()) {
			return null;
		}

		// Compares only the first min(length) characters, so "ABC" matches "ABCD" and "ABCD"
		// matches "ABC".
		final int keyLength = inHandoffKey.length();
		String foundKey = null;
		for (final String existingKey : inExistingHandoffKeys) {
			final int minLength = Math.min(existingKey.length(), keyLength);
			if (inHandoffKey.substring(0, minLength).equals(existingKey.substring(0, minLength))) {
				// A second match makes the key ambiguous, so the search stops and returns null
				// rather than the first match.
				if (foundKey != null) {
					LOGGER.warn(String.format("more than one key(%s) in inExistingHandoffKeys(%s)",
					                          inHandoffKey, inExistingHandoffKeys));
					return null;
				}

				foundKey = existingKey;
			}
		}
		return foundKey;
	}

	private static final Logger LOGGER = Logger.getLogger(TeamsHandoffKeyEquivalenceAdapter.class);
}
