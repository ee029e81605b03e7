/*
 * Checks that FuzzyLongDateComparator converts a TimeUnit tolerance to milliseconds and that
 * compare reports equality within that tolerance but otherwise follows plain Long ordering.
 */
package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.talbero.argo.testharness.BaseN4Test;

import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class FuzzyLongDateComparatorSaTestSuite extends BaseN4Test {

  @Test
  public void testConstructorWithTimeUnit() {
    FuzzyLongDateComparator comparator = new FuzzyLongDateComparator(1L, TimeUnit.MINUTES);
    // TimeUnit.toMillis turns one minute into 60,000 milliseconds.
    Assert.assertEquals(1 * 60 * 1000, comparator._equivalenceMillis);
  }

  @Test
  public void testCompare1() {
    FuzzyLongDateComparator comparator = new FuzzyLongDateComparator(1L);
    Assert.assertEquals(1, comparator._equivalenceMillis);

    Assert.assertEquals(0, comparator.compare(1L, 2L));
    Assert.assertEquals(0, comparator.compare(2L, 1L));
    Assert.assertEquals(0, comparator.compare(2L, 2L));
    // Here |1 - 3| = 2 exceeds the tolerance of 1, so the result comes from Long.compareTo, which
    // gives -1.
    Assert.assertEquals(-1, comparator.compare(1L, 3L));
    Assert.assertEquals(1, comparator.compare(3L, 1L));
  }

  @Test
  public void testCompare0() {
    FuzzyLongDateComparator comparator = new FuzzyLongDateComparator(0L);

    // With zero tolerance, only identical values compare as 0, so a gap of 1 already orders them.
    Assert.assertEquals(-1, comparator.compare(1L, 2L));
    Assert.assertEquals(1, comparator.compare(2L, 1L));
    Assert.assertEquals(0, comparator.compare(2L, 2L));
    Assert.assertEquals(-1, comparator.compare(1L, 3L));
    Assert.assertEquals(1, comparator.compare(3L, 1L));
  }
}
