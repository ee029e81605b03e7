/*
 * Scheduler tests for moves already under way. Each test builds a model with one move of a given
 * flow and arrival state, marks it ongoing in one QC move state, and sets an EMT value. It then
 * writes the model to the database, runs the scheduler, and checks that the moves read back match
 * those built. Direct flows use the single-trolley builder; platform flows use the default
 * builder.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import org.jetbrains.annotations.NotNull;

public class OngoingQcMoveComponentSaTestSuite extends BaseQcSchedulerTestCase {

  public OngoingQcMoveComponentSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }


  ////////////////////////////////////////////////////////////////////////////////////
  //                            Ongoing Move Cases                                  //
  ////////////////////////////////////////////////////////////////////////////////////


  public void testOngoingDirectLoadInTzState() throws Exception {

    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();

    builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    // The move is ongoing in TZ, a state the occupancy trimming in OngoingQcMoveComponent skips.
    builder.asOngoingMove(QcMoveState.TZ, -10).withEmt(80);

    writeModelAndAssertDataProvider(builder);
  }

  /**
   * Same direct load, now ongoing in MAIN, the state resolveQcMoveState gives a main-trolley
   * fetch.
   */
  public void testOngoingDirectLoadInMainState() throws Exception {

    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -40, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.MAIN, -10).withEmt(80);

    writeModelAndAssertDataProvider(builder);
  }

  /**
   * Discharge counterpart of the direct case, ongoing in MAIN on the same single-trolley model.
   */
  public void testOngoingDirectDischargeInMainState() throws Exception {

    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -30, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.MAIN, -30).withEmt(80);

    writeModelAndAssertDataProvider(builder);
  }

  /**
   * Uses the default builder rather than the single-trolley one used for the direct flows.
   */
  public void testOngoingLoadThroughPlatformInTzState() throws Exception {

    QcModelBuilder builder = new QcModelBuilder();

    builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -40, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.TZ, -40).withEmt(80);

    writeModelAndAssertDataProvider(builder);
  }

  /**
   * Together with the TZ, PLATFORM and MAIN tests that follow, this covers each state in which a
   * load through the platform is started here.
   */
  public void testOngoingLoadThroughPlatformInPortalState() throws Exception {

    QcModelBuilder builder = new QcModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -40, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.PORTAL, -30).withEmt(80);

    writeModelAndAssertDataProvider(builder);
  }

  /**
   * PLATFORM is the state resolveQcMoveState gives a put-land at a QC platform position.
   */
  public void testOngoingLoadThroughPlatformInPlatformState() throws Exception {

    QcModelBuilder builder = new QcModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -180, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.PLATFORM, -30).withEmt(80);

    writeModelAndAssertDataProvider(builder);
  }

  public void testOngoingLoadThroughPlatformInMainState() throws Exception {

    QcModelBuilder builder = new QcModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -180, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.MAIN, -30).withEmt(80);

    writeModelAndAssertDataProvider(builder);
  }

  /**
   * The three discharge-through-platform tests use the same negative EMT value, varying only the
   * ongoing state and the arrival offset.
   */
  public void testOngoingDischargeThroughPlatformInMainState() throws Exception {

    QcModelBuilder builder = new QcModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -20, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.MAIN, -20).withEmt(-25);

    writeModelAndAssertDataProvider(builder);
  }

  public void testOngoingDischargeThroughPlatformInPlatformState() throws Exception {

    QcModelBuilder builder = new QcModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -20, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.PLATFORM, -20).withEmt(-25);

    writeModelAndAssertDataProvider(builder);
  }

  public void testOngoingDischargeThroughPlatformInPortalState() throws Exception {

    QcModelBuilder builder = new QcModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.PORTAL, -20).withEmt(-25);

    writeModelAndAssertDataProvider(builder);

  }

  /**
   * Writes the model, runs the scheduler for the returned pow gkey, and compares the built model's
   * moves with the input model the scheduler read back from the database, which is returned. Tests
   * pass their builder here, so the builder serves as the IQcModel.
   */
  private IQcModel writeModelAndAssertDataProvider(IQcModel inModel) throws Exception {
    Long powGkey = writeModelToDatabase(inModel);
    IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
    assertModelsHaveMatchingMoves(inModel, dbModel);
    return dbModel;

  }
}
