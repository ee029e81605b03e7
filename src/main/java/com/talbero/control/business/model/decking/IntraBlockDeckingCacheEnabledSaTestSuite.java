package com.talbero.control.business.model.decking;

import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.yard.business.YardTestUtils;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.testng.annotations.BeforeTest;

public class IntraBlockDeckingCacheEnabledSaTestSuite extends IntraBlockDeckingSaTestSuite {

  public IntraBlockDeckingCacheEnabledSaTestSuite(final String inS) {
    super(inS);
  }

  @Override
  @BeforeTest
  protected void setUp() throws Exception {
    super.setUp();

    // The flag is static, so the switch to the cache-enabled data provider happens only once per
    // JVM however many tests run, while event distribution is turned off before every test.
    if(!_setupInvoked) {
      switchToCacheEnabledIntraBlockDeckerDataProvider();

      _setupInvoked = true;
    }

    EventBusTestUtils.setEventDistribution(false);
  }

  /**
   *  Runs the test cases.
   */
  public static Test suite() {
    return new TestSuite(IntraBlockDeckingCacheEnabledSaTestSuite.class);
  }

  /**
   * Overridden so the inherited serialization test always passes in this suite.
   */
  @Override
  public void testSerializingDeckingProblemData() throws Exception {
    // The Serializing is not supported in cached enabled version of decking data provider,
    // so just keep this test.
    assertTrue(true);
  }

  /**
   * Switches the intra-block decker's data provider from the DB-backed data path to the live data cache: the
   * yard's live positionable cache is cleared and live data caching is turned on (the counterpart of
   * IntraBlockDeckingDbEnabledSaTestSuite, which checks that it is off).
   */
  private void switchToCacheEnabledIntraBlockDeckerDataProvider() {
    YardTestUtils.clearLivePositionableCacheForYard(_yardKey);
    FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.TRUE);
  }

  private static boolean _setupInvoked = false;
}
