/*
 * Matches on null-ness alone: with the flag true any non-null object matches, and with it false
 * only null does.
 */
package com.talbero.control.util;

import org.jetbrains.annotations.Nullable;

public class HasValueMatcher implements IMatcher {
	/**
	 *
	 * @param inHasValueFlag if present.
	 */
	public HasValueMatcher(final boolean inHasValueFlag) {
		_hasValueFlag = inHasValueFlag;
	}
	@Override
	public boolean isMatch(@Nullable final Object inObjectValue) {
		return _hasValueFlag == (inObjectValue != null);
	}
	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
	private final boolean _hasValueFlag;
}
