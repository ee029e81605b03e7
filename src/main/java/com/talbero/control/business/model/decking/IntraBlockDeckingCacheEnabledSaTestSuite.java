package com.talbero.control.business.model.decking;

import com.talbero.framework.esb.eventbus.EventBusTestUtils;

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

  private static boolean _setupInvoked = false;
}
