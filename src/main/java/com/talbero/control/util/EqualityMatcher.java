/*
 * Implements IMatcher as a raw type, so isMatch takes any object and tests it against one fixed
 * expected value with equals.
 */
package com.talbero.control.util;

import org.jetbrains.annotations.Nullable;

/**
 * Matches an object that equals a given value; a null value matches only null.
 */
public class EqualityMatcher implements IMatcher {

	/**
	 * @param inExpectedValue the value a matching object equals, possibly null
	 */
	public EqualityMatcher(@Nullable final Object inExpectedValue) {
		_expectedValue = inExpectedValue;
	}

	@Override
	public boolean isMatch(@Nullable final Object inObjectValue) {
		// The null check comes first, so a null expected value never calls equals. Expected
		// Integer 5 matches Integer 5 but not Long 5, because Integer.equals also checks the type.
		return _expectedValue == null ? inObjectValue == null : _expectedValue.equals(inObjectValue);
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", getClass().getSimpleName(), _expectedValue);
	}

	private final Object _expectedValue;
}
