/*
 * Checks that a dotted property path reads as null when an intermediate getter returns null, and
 * that a %{...} reference to such a path becomes empty text in the result.
 */
package com.talbero.control.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Reads a nested property through a null intermediate property with {@link BeanPropertyExtractor}.
 */
public class BeanPropertyExtractorTest {

  @Test
  public void nestedPropertyBehindNullReadsAsNull() {
    final Holder holder = new Holder();
    assertNull(BeanPropertyExtractor.getBeanProperty(holder, "inner.name"));
    // The null value is replaced by nothing, so "name(%{inner.name})" becomes "name()".
    assertEquals("name()", BeanPropertyExtractor.resolveBeanPropertyReferences(holder, "name(%{inner.name})"));
  }

  /** A bean whose inner bean is not set. */
  public static class Holder {
    /**
     * This always returns null, so any path through inner stops here.
     */
    public Holder getInner() {
      return null;
    }

    public String getName() {
      return "outer";
    }
  }
}
