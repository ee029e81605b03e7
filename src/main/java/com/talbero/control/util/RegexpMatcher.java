package com.talbero.control.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * This <code>IMatcher</code> implementation determines whether or not a <code>CharSequence</code> (typically, 
 * a <code>String</code>) has a <code>Pattern</code> match. If a match occurs, the capturing groups (up to 
 * <code>Matcher.groupCount</code>) are made available as a <code>String[]</code>.
 * 
 */
public class RegexpMatcher implements IMatcher {

	public RegexpMatcher(@NotNull Pattern inMatchPattern) {
		_matchPattern = inMatchPattern;
	}

	@Override
	public boolean isMatch(@Nullable Object inObjectValue) {
		if (null == inObjectValue) {
			return false;
		}
		// The matcher is kept so getGroups reports the groups of this call. A null input returns
		// before this line, so the matcher from the previous call stays in place.
		_matcher = _matchPattern.matcher(inObjectValue.toString());
		// matches() requires the whole string to match the pattern, not just a substring of it.
		return _matcher.matches();
	}

	/**
	 * Returns the capturing groups (if any) from a match of the <code>CharSequence</code> associated with the last
	 * <code>isMatch</code>; the result is unspecified if <code>isMatch</code> has always returned <code>false</code>
	 * or if the <code>CharSequence.toString()</code> returns <code>null</code>.
	 * 
	 */
	public String[] getGroups() {
		Collection<String> groups = new ArrayList<String>();
		// Group 0 is the whole match, so groups are read from 1. For pattern "(\d+)-(\d+)" and
		// input "12-34" the result is {"12", "34"}. A group that took no part in the match yields
		// null.
		for (int i = 0; i < _matcher.groupCount(); i++) {
			groups.add(_matcher.group(i + 1));
		}
		return groups.toArray(new String[groups.size()]);
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", getClass().getSimpleName(), _matchPattern);
	}

	private final Pattern _matchPattern;
	private Matcher _matcher;
}
