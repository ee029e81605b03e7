/*
 * Runs the shared reposition job execution scenario for an ASC. It supplies ASC reposition test
 * data and treats ECI_ASC_ORDER_COMPLETED as the CHE completion event. The ECS command and order
 * checks are left as no-ops.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseRepositionTestData;
import com.talbero.control.data.BasicAscRepositionTestData;
import com.talbero.control.integration.BaseRepositionJobExecutionTestCase;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

public class YcAscRepositionJobExecutionSaTestSuite extends BaseRepositionJobExecutionTestCase {

  public YcAscRepositionJobExecutionSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();

    // The JMS polling threads are restarted after the base setup, before any scenario runs.
    ControlTestUtils.restartJmsPollingThreads();
  }

  @Override
  protected BaseRepositionTestData getLocalTestData() {
    return BasicAscRepositionTestData.getTestData();
  }

  @Override
  protected BusEventTypeEnum getCheCompletionEventType() {
    return BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED;
  }

  @Override
  protected void checkEcsCommand() throws BizViolation {
    ///-------- ECS check NOP ---//
  }


  @Override
  protected void checkEcsOrder() throws BizViolation {
    ///-------- ECS  check NOP ---//
  }
}
