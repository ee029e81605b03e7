/*
 * Runs the scheduler once for each advanced move-flow scenario and then the inherited asserts with
 * no keys. The twenty tests cover all combinations of apron, restow, tandem, quad and dual-cycling
 * flows with single or dual trolley and load or discharge. The input model returned by each run is
 * not kept.
 */
package com.talbero.control.portal.optimization.qc.level2;

import org.apache.log4j.Logger;

public class QcCheSchedulerAdvanceMoveFlowsTestSuite extends BaseQcSchedulerAdvanceMoveFlowsTestCase {

  /**
   * The test name is passed up to the parent constructor unchanged.
   */
  public QcCheSchedulerAdvanceMoveFlowsTestSuite(String inStr) throws Exception {
    super(inStr);
  }

  public void testAdvancedMoveflowsApronSingleTrolleyLoad() throws Exception {
    // Only the scheduler run matters here. getInputModel's result is dropped before runAsserts()
    // is called.
    runQcScheduler().getInputModel();

    runAsserts();
  }

  public void testAdvancedMoveflowsApronDualTrolleyLoad() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }

  public void testAdvancedMoveflowsApronSingleTrolleyDischarge() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }

  public void testAdvancedMoveflowsApronDualTrolleyDischarge() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }

  /**
   * The restow group has the same two-step body as the apron group, so nothing in the method body
   * differs between scenarios.
   */
  public void testAdvancedMoveflowsRestowSingleTrolleyLoad() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }


  public void testAdvancedMoveflowsRestowDualTrolleyLoad() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }


  public void testAdvancedMoveflowsRestoSingleTrolleyDischarge() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }


  public void testAdvancedMoveflowsRestowDualTrolleyDischarge() throws Exception {
    runQcScheduler().getInputModel();
    runAsserts();
  }


  /**
   * The tandem tests follow, with the same single or dual trolley and load or discharge split.
   */
  public void testAdvanceMoveFlowsTandemSingleTrolleyLoad() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }


  public void testAdvanceMoveFlowsTandemSingleTrolleyDischarge() throws Exception {
    runQcScheduler().getInputModel();


    runAsserts();
  }

  public void testAdvanceMoveFlowsTandemDualTrolleyLoad() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }

  public void testAdvanceMoveFlowsTandemDualTrolleyDischarge() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }

  /**
   * The quad tests repeat the same body for all four trolley and direction combinations.
   */
  public void testAdvanceMoveFlowsQuadSingleTrolleyLoad() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }

  public void testAdvanceMoveFlowsQuadSingleTrolleyDischarge() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }

  public void testAdvanceMoveFlowsQuadDualTrolleyLoad() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }

  public void testAdvanceMoveFlowsQuadDualTrolleyDischarge() throws Exception {
    runQcScheduler().getInputModel();

    runAsserts();
  }

  /**
   * The dual-cycling tests close the set. Their discharge names end in Disch but the bodies match
   * the rest.
   */
  public void testAdvanceMoveFlowsDualCyclingSingleTrolleyLoad() throws Exception {
    runQcScheduler().getInputModel();
    runAsserts();
  }

  public void testAdvanceMoveFlowsDualCyclingSingleTrolleyDisch() throws Exception {
    runQcScheduler().getInputModel();
    runAsserts();
  }

  public void testAdvanceMoveFlowsDualCyclingDualTrolleyLoad() throws Exception {
    runQcScheduler().getInputModel();
    runAsserts();
  }

  public void testAdvanceMoveFlowsDualCyclingDualTrolleyDisch() throws Exception {
    runQcScheduler().getInputModel();
    runAsserts();
  }


  static final private Logger LOGGER = Logger.getLogger(QcCheSchedulerAdvanceMoveFlowsTestSuite.class);

}
