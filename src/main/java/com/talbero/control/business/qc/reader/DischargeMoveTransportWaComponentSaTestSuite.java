/*
 * Integration tests for how discharge moves and their transport arrivals survive a write to the
 * database and a scheduler run. Each test builds a model with QcModelBuilder and persists it with
 * writeModelToDatabase, which returns a POW key. It then runs the scheduler for that key and
 * checks either the input model read back from the database or the results model the scheduler
 * produced. The checks cover move flow, emt, arrival state, arrival time, the number of scheduled
 * moves, and whether the arrival references a work assignment key.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.config.QcSchedulerTestConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Inherits the database write and scheduler run helpers from BaseQcSchedulerTestCase; the twin
 * subclass reruns every test here through its overridden writeModelToDatabase.
 */
public class DischargeMoveTransportWaComponentSaTestSuite extends BaseQcSchedulerTestCase {
  /**
   * Takes the name of the test method to run and hands it to the base case unchanged.
   */
  public DischargeMoveTransportWaComponentSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Checks that a relative arrival offset given to the builder comes back from the scheduler as an
   * absolute time: an offset of 60 must equal builder.toAbsoluteTime(60) on the single resulting
   * move.
   */
  public void testResolveProjectedArrivalTimeAtShipToCollect() throws Exception {
    // 1
    final QcModelBuilder builder = new QcModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 60, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    // The returned POW key is the only link between the model written here and the scheduler run
    // below.
    final Long powGkey = writeModelToDatabase(builder);

    // 2
    final IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();
    // Asserting the count first keeps the Iterables.get call below from failing with an index
    // error when no move came back.
    assertEquals("unexpected number of moves", 1, results.getMoves().size());

    // 3 resolve projected arrival time at shipToCollect
    IQcMove firstMove = Iterables.get(results.getMoves(), 0);
    assertEquals("unexpected arrival time",
        builder.toAbsoluteTime(60),
        firstMove.getTransportArrival().getArrivalTime());
  }

  /**
   * Checks that a through-platform discharge added without an arrival still reads back with a
   * transport arrival in HAS_NOT_ARRIVED_YET, but with no work assignment key.
   */
  public void testDischargeThroughPlatformNoAgvWa() throws Exception {
    // 1 discharge through platform
    final QcModelBuilder builder = new QcModelBuilder();
    IQcMove origMove = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEmt(180);
    final Long powGkey = writeModelToDatabase(builder);

    // 2 there should be 1 QC move with NO transportWA ,and the arrival state is HAS_NOT_ARRIVED_YET - (the AGV has not been assigned yet)
    final IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
    // The input model is what the scheduler read from the database, so these checks test the
    // reader rather than the scheduling result.
    assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
    final IQcMove move = Iterables.get(dbModel.getMoves(), 0);
    assertEquals("unexpected move flow", QcMoveFlow.DSCH_THROUGH_PLATFORM, move.getMoveFlow());
    assertNotNull("move should have a transport", move.getTransportArrival());
    assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET,
        move.getTransportArrival().getArrivalState());
    // The emt of 180 set on the builder move must round-trip unchanged.
    assertEquals("incorrect emt", origMove.getEmt(), move.getEmt());
    // A null key here is what separates this case from the dispatched one that follows.
    assertNull("arrival should not reference AGV WA: " + move, move.getTransportArrival().getArrivalWaGkey());
  }

  /**
   * Same flow as above, but the move is added with an arrival 30 after the builder's reference
   * time and an AGV dispatched to receive it; the state still reads HAS_NOT_ARRIVED_YET, and the
   * work assignment key must match the builder's.
   */
  public void testDischargeThroughPlatformAgvHasBeenDispatched() throws Exception {
    // 1 discharge through platform
    final QcModelBuilder builder = new QcModelBuilder();
    final IQcMove builderMove = builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 30, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withEmt(180).dispatchAgvToReceive(true);
    final Long powGkey = writeModelToDatabase(builder);

    // 2 there should be 1 QC move with the correct transportWA,arrival state is NOT arrived
    final IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
    assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
    final IQcMove move = Iterables.get(dbModel.getMoves(), 0);
    assertEquals("unexpected move flow", QcMoveFlow.DSCH_THROUGH_PLATFORM, move.getMoveFlow());
    assertNotNull("move should have a transport", move.getTransportArrival());
    assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET,
        move.getTransportArrival().getArrivalState());
    assertEquals("incorrect emt", builderMove.getEmt(), move.getEmt());
    // Compares against the builder's own key rather than a fixed value, so whatever key the
    // builder assigned must survive the write and the read.
    assertEquals("unexpected transport wa gkey " + move,
        builderMove.getTransportArrival().getArrivalWaGkey(),
        move.getTransportArrival().getArrivalWaGkey());
  }

  /**
   * Repeats the no-assignment check for a direct discharge, using the single-trolley builder
   * instead of the default one.
   */
  public void testDirectDischargeNoAgvWa() throws Exception {
    // 1 direct discharge on a single trolley crane
    final QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
    IQcMove origMove = builder.addMove(QcMoveFlow.DIRECT_DSCH);
    builder.withEmt(180);
    final Long powGkey = writeModelToDatabase(builder);

    // 2 there should be 1 QC move with NO transportWA ,and the arrival state is HAS_NOT_ARRIVED_YET - (the AGV has not been assigned yet)
    final IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
    assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
    final IQcMove move = Iterables.get(dbModel.getMoves(), 0);
    assertEquals("unexpected move flow", QcMoveFlow.DIRECT_DSCH, move.getMoveFlow());
    assertNotNull("move should have a transport", move.getTransportArrival());
    assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET,
        move.getTransportArrival().getArrivalState());
    assertEquals("incorrect emt", origMove.getEmt(), move.getEmt());
    assertNull("arrival should not reference AGV WA: " + move, move.getTransportArrival().getArrivalWaGkey());
  }

  /**
   * Direct-discharge counterpart of the dispatched through-platform test, again built on the
   * single-trolley builder.
   */
  public void testDirectDischargeAgvHasBeenDispatched() throws Exception {
    // 1 direct discharge on a single trolley crane
    final QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
    IQcMove builderMove = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 30, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withEmt(180).dispatchAgvToReceive(true);
    final Long powGkey = writeModelToDatabase(builder);

    //2 there should be 1 QC move with the correct transportWA,arrival state is NOT arrived
    final IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
    assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
    final IQcMove move = Iterables.get(dbModel.getMoves(), 0);
    assertEquals("unexpected move flow", QcMoveFlow.DIRECT_DSCH, move.getMoveFlow());
    assertNotNull("move should have a transport", move.getTransportArrival());
    assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET,
        move.getTransportArrival().getArrivalState());
    assertEquals("incorrect emt", builderMove.getEmt(), move.getEmt());
    assertEquals("unexpected transport wa gkey " + move,
        builderMove.getTransportArrival().getArrivalWaGkey(),
        move.getTransportArrival().getArrivalWaGkey());
  }

  /**
   * Two through-platform moves where only the first, with arrival and emt both at 60, has an
   * arrival; the second has emt 120 and no arrival.
   */
  public void testEarlierMoveHasAnAgvWa() throws Exception {
    // 1 build 2 moves ,the first one has AGVWA
    final QcModelBuilder builder = new QcModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 60, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withEmt(60);
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEmt(120);
    final Long powGkey = writeModelToDatabase(builder);

    // 2 there should be 2 QC move, the arrival and intervals is correct
    final IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();
    assertEquals("unexpected number of moves", 2, results.getMoves().size());
    // The count of 2 below requires both moves to be scheduled on the portal trolley.
    final List<IQcMoveInterval> intervals = results.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL);
    assertEquals("unexpected number of intervals", 2, intervals.size());

    // 3 first move arrival wa is NOT null, second one is null
    IQcMove move0 = intervals.get(0).getMove();
    // The moves are taken from the intervals rather than from results.getMoves(), so the
    // assertions below depend on the order the schedule gives them.
    IQcMove move1 = intervals.get(1).getMove();

    assertNotNull("arrival for first move should reference an AGV wa gkey",
        move0.getTransportArrival().getArrivalWaGkey());
    assertNull("arrival for second move should not reference an AGV wa gkey",
        move1.getTransportArrival().getArrivalWaGkey());
  }

  /**
   * Mirror of the previous test: the move added first has emt 60 and no arrival, and the second
   * has an arrival and an emt of 120. The assertions still expect the first interval's move to
   * carry the key, so the scheduler must place the move with a transport arrival ahead of the one
   * with the earlier emt.
   */
  public void testLaterMoveHasAnAgvWa() throws Exception {
    // 1 build 2 moves ,the second one has AGVWA
    final QcModelBuilder builder = new QcModelBuilder();
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEmt(60);
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 120, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withEmt(120);
    final Long powGkey = writeModelToDatabase(builder);
    // 2 there should be 2 QC move, the arrival and intervals is correct
    final IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();
    assertEquals("unexpected number of moves", 2, results.getMoves().size());
    final List<IQcMoveInterval> intervals = results.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL);
    assertEquals("unexpected number of intervals", 2, intervals.size());
    // 3 first scheduled move arrival wa is NOT null, second one is null
    IQcMove move0 = intervals.get(0).getMove();
    IQcMove move1 = intervals.get(1).getMove();
    // Unlike the test above, the interval at index 0 must hold the move that was added second,
    // since only that move was given an arrival.
    assertNotNull("arrival for first move should reference an AGV wa gkey",
        move0.getTransportArrival().getArrivalWaGkey());
    assertNull("arrival for second move should not reference an AGV wa gkey",
        move1.getTransportArrival().getArrivalWaGkey());
  }

  /**
   * Three moves, each with an arrival offset equal to its emt (300, 160 and 20), but only two may
   * be visible to the scheduler.
   */
  public void testMoreTransportWasThanMoves() throws Exception {
    // 1 build QC model
    final QcModelBuilder builder = new QcModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 300, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withEmt(300);
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 160, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withEmt(160);
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 20, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withEmt(20);
    final Long powGkey = writeModelToDatabase(builder);
    // 2 set max number of visible moves to 2
    QcSchedulerTestConfigurationProvider configProvider = getConfigProvider();
    // The provider is passed explicitly to the run below, so the limit of 2 applies to that run.
    configProvider.setMaxNumberOfVisibleMoves(2);

    // 3 only the visible moves are scheduled
    final IQcModel results = runQcSchedulerForPow(powGkey, configProvider).getResultsModel();
    // With three moves written and a limit of 2, the results must hold 2 moves; which two is not
    // checked.
    assertEquals("unexpected number of moves", 2, results.getMoves().size());
  }

  /**
   * Same no-assignment check as the direct discharge test, but on the default builder with the
   * transport kind set to ITV and an emt of 240.
   */
  public void testDischargeWithNonAutomatedTransportNoAhtWa() throws Exception {
    // 1 direct discharge - transport is not automated
    final QcModelBuilder builder = new QcModelBuilder();
    IQcMove origMove = builder.addMove(QcMoveFlow.DIRECT_DSCH);
    builder.withEmt(240).withTransportKind(CheKindEnum.ITV);
    final Long powGkey = writeModelToDatabase(builder);

    // 2 there should be 1 QC move with NO transportWA ,and the arrival state is HAS_NOT_ARRIVED_YET - (the AHT has not been assigned yet)
    final IQcModel dbResults = runQcSchedulerForPow(powGkey).getInputModel();
    assertEquals("unexpected number of moves", 1, dbResults.getMoves().size());
    final IQcMove move = Iterables.get(dbResults.getMoves(), 0);
    assertEquals("unexpected move flow", QcMoveFlow.DIRECT_DSCH, move.getMoveFlow());
    assertNotNull("move should have a transport", move.getTransportArrival());
    assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET,
        move.getTransportArrival().getArrivalState());
    assertEquals("incorrect emt", origMove.getEmt(), move.getEmt());
    assertNull("arrival should not reference AGV WA: " + move, move.getTransportArrival().getArrivalWaGkey());
  }

  /**
   * Unlike the AGV dispatched tests, no dispatchAgvToReceive call is made here; the work
   * assignment key must still match whatever the builder gave the arrival at 30.
   */
  public void testDischargeWithNonAutomatedTransportWaBeenDispatched() throws Exception {
    // 1 direct discharge - transport is not automated
    final QcModelBuilder builder = new QcModelBuilder();
    final IQcMove builderMove = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 30, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withEmt(180).withTransportKind(CheKindEnum.ITV);
    final Long powGkey = writeModelToDatabase(builder);

    // 2 there should be 1 QC move with the correct transportWA,arrival state is NOT arrived
    final IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
    assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
    final IQcMove move = Iterables.get(dbModel.getMoves(), 0);
    assertEquals("unexpected move flow", QcMoveFlow.DIRECT_DSCH, move.getMoveFlow());
    assertNotNull("move should have a transport", move.getTransportArrival());
    assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET,
        move.getTransportArrival().getArrivalState());
    assertEquals("incorrect emt", builderMove.getEmt(), move.getEmt());
    assertEquals("unexpected transport wa gkey " + move,
        builderMove.getTransportArrival().getArrivalWaGkey(),
        move.getTransportArrival().getArrivalWaGkey());
  }

  /**
   * An offset of -30 puts the arrival before the builder's reference time, and the state is
   * IN_TRANSFER_ZONE rather than HAS_NOT_ARRIVED_YET, with an emt of 10.
   */
  public void testDischargeWithNonAutomatedTransportInTz() throws Exception {
    // 1 direct discharge - transport is not automated
    final QcModelBuilder builder = new QcModelBuilder();
    final IQcMove builderMove = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -30, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.withEmt(10).withTransportKind(CheKindEnum.ITV);
    final Long powGkey = writeModelToDatabase(builder);

    // 2 there should be 1 QC move with the correct transportWA,arrival state is IN_TRANSFER_ZONE
    final IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
    assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
    final IQcMove move = Iterables.get(dbModel.getMoves(), 0);
    assertEquals("unexpected move flow", QcMoveFlow.DIRECT_DSCH, move.getMoveFlow());
    assertNotNull("move should have a transport", move.getTransportArrival());
    assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.IN_TRANSFER_ZONE,
        move.getTransportArrival().getArrivalState());
    assertEquals("incorrect emt", builderMove.getEmt(), move.getEmt());
    assertEquals("unexpected transport wa gkey " + move,
        builderMove.getTransportArrival().getArrivalWaGkey(),
        move.getTransportArrival().getArrivalWaGkey());
    // Among the read-back tests, only this one checks the arrival time, so the reader must keep a
    // past arrival time exactly as it was written.
    assertEquals("incorrect arrival time: " + move,
        builderMove.getTransportArrival().getArrivalTime(),
        move.getTransportArrival().getArrivalTime());
  }
}
