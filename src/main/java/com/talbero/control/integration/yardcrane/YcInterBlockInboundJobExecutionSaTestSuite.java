/*
 * Runs the inherited transtainer block job-execution test for an inbound inter-block move, with
 * the AHT scheduler turned off and JMS polling threads restarted after base setup.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseTranstainerTestData;
import com.talbero.control.integration.BaseTranstainerBlockJobExecutionTestCase;

import org.jetbrains.annotations.NotNull;

public class YcInterBlockInboundJobExecutionSaTestSuite extends BaseTranstainerBlockJobExecutionTestCase {

  public YcInterBlockInboundJobExecutionSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    ControlTestUtils.restartJmsPollingThreads();
  }

  @Override
  protected boolean shouldStartAhtScheduler() {
    return false;
  }

  @Override
  protected BaseTranstainerTestData getLocalTestData() {
    BaseTranstainerTestData testData = BaseTranstainerTestData.getTestData();

    // Origin and destination are overwritten on the test data object before it is returned.
    testData.setOrigin("230101.1");
    testData.setDestination("230105.1");
    return testData;
  }
}
