/*
 * Combines matchers with logical AND: an object matches only when every matcher accepts it,
 * checked in array order and stopping at the first rejection.
 */
package com.talbero.control.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Aggregates selection criteria into a composite matcher.
 */
public class CompositeMatcher implements IMatcher {

	public CompositeMatcher(@NotNull final IMatcher... inMatchers) {
		_matchers = inMatchers.clone();
	}

	@Override
	public boolean isMatch(@Nullable final Object inObjectToMatch) {
		for (final IMatcher matcher : _matchers) {
			if (!matcher.isMatch(inObjectToMatch)) {
				return false;
			}
		}

		// Also reached with an empty matcher array, which therefore matches any object, null
		// included.
		return true;
	}

	private final IMatcher[] _matchers;
}
