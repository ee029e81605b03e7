package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;

import org.jetbrains.annotations.NotNull;

/**
 * Test suite for the crane type component.
 */
public class CraneTypeComponentSaTestSuite extends BaseQcSchedulerTestCase {

  /**
   * This constructor sets up the test name.
   *
   * @param inTestName   the name of this test case
   */
  public CraneTypeComponentSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Test that the crane type resolution works well if no moves exist in the system for a single trolley crane.
   */
  public void testSingleTrolleyCraneNoMoves() throws Exception {
    // This builder has no platform, so the crane must resolve to single trolley without any
    // events.
    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();

    Long powGkey = writeModelToDatabase(builder);
    IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();

    assertModelsHaveMatchingMoves(builder, dbModel);
    assertTrue("Model has wrong trolley type", dbModel.isSingleTrolleyCrane());
  }

  /**
   * Test that the crane type resolution works well if no moves exist in the system for a dual trolley crane.
   */
  public void testDualTrolleyCraneNoMoves() throws Exception {
    // The default builder has a platform. With no moves there is no main trolley activity, so no
    // inactivity revert can happen.
    QcModelBuilder builder = new QcModelBuilder();

    Long powGkey = writeModelToDatabase(builder);
    IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();

    assertModelsHaveMatchingMoves(builder, dbModel);
    assertTrue("Model has wrong trolley type", !dbModel.isSingleTrolleyCrane());
  }

  /**
   * Test that the crane type resolution works well if all moves exists in the system for a single trolley crane.
   */
  public void testSingleTrolleyCraneWithMoves() throws Exception {
    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
    // Only direct loads, which do not pass the platform. The crane must still resolve as single
    // trolley.
    builder.addMove(QcMoveFlow.DIRECT_LOAD);
    builder.withEmt(30);
    builder.addMove(QcMoveFlow.DIRECT_LOAD);
    builder.withEmt(50);

    Long powGkey = writeModelToDatabase(builder);
    IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();

    assertTrue("Model has wrong trolley type", dbModel.isSingleTrolleyCrane());
  }

  /**
   * Test that the crane type resolution works well if all moves exists in the system for a dual trolley crane.
   */
  public void testDualTrolleyCraneWithMoves() throws Exception {
    QcModelBuilder builder = new QcModelBuilder();
    // Loads through the platform on the default builder. The crane is expected to stay dual
    // trolley with these moves present.
    builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
    builder.withEmt(30);
    builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
    builder.withEmt(50);

    Long powGkey = writeModelToDatabase(builder);
    IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();

    assertTrue("Model has wrong trolley type", !dbModel.isSingleTrolleyCrane());
  }

}
