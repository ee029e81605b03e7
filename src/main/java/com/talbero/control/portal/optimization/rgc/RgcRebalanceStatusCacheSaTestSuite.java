/*
 * Checks the static manual-rebalance cache for track plans end to end: lookups before anything is
 * set, enabling with a null key, enabling two separate keys, enabling null again, and clearing.
 * The cache is called statically, so one test method walks through every state in order, and each
 * step relies on the state the earlier steps left. Each step checks both the enabled flag and the
 * stored user name.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.rail.business.util.RgcRebalanceStatusCache;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This ITS test validates the getters and setters in RgcRebalanceStatusCache.
 */
public class RgcRebalanceStatusCacheSaTestSuite extends BaseRgcSchedulerTestCase {

  /**
   * The test name is handed to the base test case unchanged.
   */
  public RgcRebalanceStatusCacheSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
      // LOGGER is a static field, so raising it to DEBUG here affects every instance of this
      // suite, not only the one being built.
      LOGGER.setLevel(Level.DEBUG);
  }

  /**
   * Tests the getter and setter methods of RgcRebalanceStatusCache.
   */
  public void testRgcRebalanceStatusMethods() throws Exception {

      // Two distinct keys and two distinct user names let the assertions tell whose entry a lookup
      // returned. For example, key 2 must give "JunitTest2" and never "JunitTest1".
      final Long gKey1 = 1L;
      final Long gKey2 = 2L;
      final String userName1 = "JunitTest1";
      final String userName2 = "JunitTest2";

      // These first checks expect the shared static cache to hold nothing for a null key or key 1.
      // Any entry left there by other code running in the same JVM would make them fail.
      assertFalse("No value has been set for any Track Plan- isRgcManualRebalanceEnabled should return false with null track plan gkey",
                  RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(null)
      );

      assertTrue("No value has been set for any Track Plan- getRgcManualRebalanceUserName should return an empty String with null track plan gkey",
                 RgcRebalanceStatusCache.getRgcManualRebalanceUserName(null).isEmpty()
      );


      assertFalse("No value has been set for any Track Plan- isRgcManualRebalanceEnabled should return false with track plan gkey = 1",
                  RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(gKey1));

      assertTrue("No value has been set for any Track Plan- getRgcManualRebalanceUserName should return an empty String with track plan gkey = 1",
                 RgcRebalanceStatusCache.getRgcManualRebalanceUserName(gKey1).isEmpty());

      // Enabling with a null key must store nothing. The checks that follow expect both null and
      // key 1 to still read as disabled, with an empty user name.
      RgcRebalanceStatusCache.enableRgcManualRebalance(null, userName1);

      assertFalse("After setting true for a null track plan gkey - isRgcManualRebalanceEnabled should return false for null gkey",
                  RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(null));

      assertTrue("After setting true for a null track plan gkey- getRgcManualRebalanceUserName should return an empty String for null gkey",
                 RgcRebalanceStatusCache.getRgcManualRebalanceUserName(null).isEmpty());

      assertFalse("After setting true for a null track plan gkey - isRgcManualRebalanceEnabled should return false with track plan gkey = 1",
                  RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(gKey1));

      assertTrue("After setting true for null track plan gkey - getRgcManualRebalanceUserName should return empty String with track plan gkey = 1",
                 RgcRebalanceStatusCache.getRgcManualRebalanceUserName(gKey1).isEmpty());

      // From here on key 1 is enabled under userName1. The checks below confirm the entry is
      // visible only through key 1.
      RgcRebalanceStatusCache.enableRgcManualRebalance(gKey1, userName1);

      assertFalse("After Setting Status to true for gkey 1 - isRgcManualRebalanceEnabled should return false with null track plan gkey",
                  RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(null));

      assertTrue("After Setting Status to true for gkey 1 - getRgcManualRebalanceUserName should return empty String with null track plan gkey",
                 RgcRebalanceStatusCache.getRgcManualRebalanceUserName(null).isEmpty());

      assertTrue(" After Setting Status to true for gkey 1 - isRgcManualRebalanceEnabled should return true for gkey = 1",
                 RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(gKey1));

      assertEquals(" After Setting Status to true for gkey 1 - getRgcManualRebalanceUserName should return JunitTest1 true for gkey = 1",
                   userName1, RgcRebalanceStatusCache.getRgcManualRebalanceUserName(gKey1));

      // Key 2 must stay unset after key 1 is enabled, which shows that entries are kept per key
      // and not as one global flag.
      assertFalse("After Setting Status to true for gkey 1 - isRgcManualRebalanceEnabled should return false for gkey = 2",
                  RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(gKey2));

      assertTrue("After Setting Status to true for gkey 1 - getRgcManualRebalanceUserName should return empty String for gkey = 2",
                 RgcRebalanceStatusCache.getRgcManualRebalanceUserName(gKey2).isEmpty());

      // Adding key 2 must leave key 1's entry and user name unchanged, as the key 1 checks after
      // this call confirm.
      RgcRebalanceStatusCache.enableRgcManualRebalance(gKey2, userName2);

      assertFalse("After Setting Status to true for gkey 1 and 2 - isRgcManualRebalanceEnabled should return false with null track plan gkey",
                  RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(null));

      assertTrue("After Setting Status to true for gkey 1 and 2 - getRgcManualRebalanceUserName should return empty String with null track plan gkey",
                 RgcRebalanceStatusCache.getRgcManualRebalanceUserName(null).isEmpty());

      assertTrue(" After Setting Status to true for gkey 1 and 2 - isRgcManualRebalanceEnabled should return true for gkey = 1",
                 RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(gKey1));

      assertEquals(" After Setting Status to true for gkey 1 and 2 - getRgcManualRebalanceUserName should return JunitTest1 true for gkey = 1",
                   userName1, RgcRebalanceStatusCache.getRgcManualRebalanceUserName(gKey1));

      assertTrue("After Setting Status to true for gkey 1 and 2 - isRgcManualRebalanceEnabled should return true for gkey = 2",
                 RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(gKey2));

      assertEquals(" After Setting Status to true for gkey 1 and 2 - getRgcManualRebalanceUserName should return JunitTest2 true for gkey = 2",
                   userName2, RgcRebalanceStatusCache.getRgcManualRebalanceUserName(gKey2));

      // A second null-key enable, this time while real entries exist, must not overwrite or
      // disturb the entries for keys 1 and 2.
      RgcRebalanceStatusCache.enableRgcManualRebalance(null, "NullTrackPlan");

      assertTrue(" After Setting Status to true for null gKey - isRgcManualRebalanceEnabled should return true for gkey = 1",
                 RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(gKey1));

      assertEquals(" After Setting Status to true for null gKey - getRgcManualRebalanceUserName should return JunitTest1 true for gkey = 1",
                   userName1, RgcRebalanceStatusCache.getRgcManualRebalanceUserName(gKey1));

      assertTrue("After Setting Status to true for null gKey - isRgcManualRebalanceEnabled should return true for gkey = 2",
                 RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(gKey2));

      assertEquals(" After Setting Status to true for null gKey - getRgcManualRebalanceUserName should return JunitTest2 true for gkey = 2",
                   userName2, RgcRebalanceStatusCache.getRgcManualRebalanceUserName(gKey2));

      // Clearing both keys must return each one to the unset state: false from the flag and an
      // empty user name. This also leaves the static cache without entries for these keys.
      RgcRebalanceStatusCache.clearRgcManualRebalance(gKey1);
      RgcRebalanceStatusCache.clearRgcManualRebalance(gKey2);

      assertFalse(" After Setting Status to false for gkey 1 and 2 - isRgcManualRebalanceEnabled should return false for gkey = 1",
                  RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(gKey1));

      assertTrue("After Setting Status to false for gkey 1 and 2 - getRgcManualRebalanceUserName should return empty String for gkey = 1",
                 RgcRebalanceStatusCache.getRgcManualRebalanceUserName(gKey1).isEmpty());

      assertFalse("After Setting Status to true for gkey 1 and 2 - isRgcManualRebalanceEnabled should return false for gkey = 2",
                  RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(gKey2));

      assertTrue("After Setting Status to false for gkey 1 and 2 - getRgcManualRebalanceUserName should return empty String for gkey = 2",
                 RgcRebalanceStatusCache.getRgcManualRebalanceUserName(gKey2).isEmpty());

  }

    /**
     * This static logger is the one whose level the constructor raises to DEBUG.
     */
    private static final Logger LOGGER = Logger.getLogger(RgcRebalanceStatusCacheSaTestSuite.class);
}
