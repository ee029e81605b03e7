package com.talbero.control.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Iterates ordinary lists, with an empty one between them, through a {@link ConcatenatedIterable}.
 */
public class ConcatenatedIterableTest {

	@Test
	public void deliversEveryElementOfOrdinaryListsInOrder() {
		final ConcatenatedIterable<String> concatenated = new ConcatenatedIterable<String>()
				.concatenate(Arrays.asList("a", "b"), Collections.<String>emptyList(), Arrays.asList("c"));
		final List<String> seen = new ArrayList<>();
		final Iterator<String> iterator = concatenated.iterator();
		// bounded, so a restarting head cannot loop for ever
		while (iterator.hasNext() && seen.size() < 10) {
			seen.add(iterator.next());
		}
		assertEquals(Arrays.asList("a", "b", "c"), seen);
	}
}
