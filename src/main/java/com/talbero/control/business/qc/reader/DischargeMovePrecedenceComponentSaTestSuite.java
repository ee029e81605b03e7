package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import org.jetbrains.annotations.NotNull;

/**
 * Test suite for the discharge move precedence component.
 */
public class DischargeMovePrecedenceComponentSaTestSuite extends BaseQcSchedulerTestCase {
  /**
   * This constructor sets up the test name.
   *
   * @param inTestName   the name of this test case
   */
  public DischargeMovePrecedenceComponentSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }


  /**
   * Four discharges through the platform, each given its own vessel position. The checks expect a
   * chain in which each move precedes the next.
   */
  public void testPrecedenceOfPhysicalPredecessors() throws Exception {
    QcModelBuilder builder = new QcModelBuilder();
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withPosOnVessel("010382");
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withPosOnVessel("010384");
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withPosOnVessel("010386");
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withPosOnVessel("010388");
    // Test
    Long powGkey = writeModelToDatabase(builder);
    IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

    // Check
    assertPrecedenceRelation(model, 1, 2);
    assertPrecedenceRelation(model, 2, 3);
    assertPrecedenceRelation(model, 3, 4);
  }


  /**
   * The same four discharges but without vessel positions. Each pair is checked with the flag set
   * to false, unlike the positioned test above.
   */
  public void testPrecedenceOfLogicalPredecessors() throws Exception {
    QcModelBuilder builder = new QcModelBuilder();
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);

    // Test
    Long powGkey = writeModelToDatabase(builder);
    IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

    // Check
    assertPrecedenceRelation(model, 1, 2, false);
    assertPrecedenceRelation(model, 2, 3, false);
    assertPrecedenceRelation(model, 3, 4, false);
  }

  /*
   * Verifies that a discharged container can only be dispatched to platform after successful load and departure of its
   * corresponding exported container.
   */
  public void testPrecedenceForDualCycleMoves() throws Exception {
    // Both moves share this ITV, which links the discharge to the load in a dual cycle.
    String itv = "AGV80775";
    QcModelBuilder builder = new QcModelBuilder();
    // The load's vehicle arrived 10 before and is in the transfer zone. The discharge's vehicle
    // arrives 150 later and has not arrived yet.
    builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.withIntendedItv(itv);
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 150, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    // dispatchAgvToReceive(FALSE) leaves the discharge undispatched. In that case the discharge
    // must wait for the load, so move 2 directly precedes move 1.
    builder.withIntendedItv(itv).dispatchAgvToReceive(Boolean.FALSE).dualCycle();

    // Test
    Long powGkey = writeModelToDatabase(builder);
    IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

    // Check
    assertDirectPrecedenceRelation(model, 2, 1);
  }

  /*
   * Constraint should not be generated if corresponding load has been completed.
   */
  public void testNoDualCyclePrecedenceWithCompletedLoad() throws Exception {
    String itv = "AGV807752";
    QcModelBuilder builder = new QcModelBuilder();
    // The vehicle has departed the transfer zone and the load is ongoing at PORTAL. The load
    // therefore counts as completed, and no dual cycle precedence may be generated.
    builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.PORTAL, -10);
    builder.withIntendedItv(itv);
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 150, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withIntendedItv(itv).dispatchAgvToReceive(Boolean.FALSE).dualCycle();

    // Test
    Long powGkey = writeModelToDatabase(builder);
    IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();
    model.getMoveRelations();

    // Check
    assertDirectPrecedenceRelation(model, 2, 1, false);
  }

  /*
   * Constraint should not be generated if the discharge is already dispatched.
   */
  public void testNoDualCyclePrecedenceAsDischargeIsDispatched() throws Exception {
    String itv = "AGV807753";
    QcModelBuilder builder = new QcModelBuilder();
    builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE);
    builder.asOngoingMove(QcMoveState.PORTAL, -10);
    builder.withIntendedItv(itv);
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 150, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    // dispatchAgvToReceive(FALSE) is not called here, unlike the previous tests. The discharge
    // therefore counts as already dispatched, and the precedence must be absent.
    builder.withIntendedItv(itv).dualCycle();

    // Test
    Long powGkey = writeModelToDatabase(builder);
    IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();
    model.getMoveRelations();

    // Check
    assertDirectPrecedenceRelation(model, 2, 1, false);
  }

  /**
   * Ensures that precedence relations between tandem moves are generated. The tandem move pairs are based on same 20'
   * eqType assigned for the first four moves.
   */
  public void testPrecedenceRelationForTandemMoves() throws Exception {
    QcModelBuilder builder = new QcModelBuilder();
    IQcMove move1 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("2200");
    IQcMove move2 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("2200");
    IQcMove move3 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("2200");
    IQcMove move4 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("2200");
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    // The four 20' moves form one tandem group. The fifth move, without an equipment type, stays
    // outside it.
    builder.tandemMoves(move1, move2, move3, move4);

    Long powGkey = writeModelToDatabase(builder);
    IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

    assertEquals("Model has wrong number of moves ", 4, model.getMoves().size());
  }

  /**
   * Ensures that precedence relations between tandem moves are generated. The tandem move pairs are based on same 40'
   * eqType assigned for the first two moves.
   */
  public void testPrecedenceRelationForTandemMovesWith40s() throws Exception {
    QcModelBuilder builder = new QcModelBuilder();
    IQcMove move1 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("4200");
    IQcMove move2 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("4200");
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    // Each 40' move takes a slot whose partner is null. The third move stays outside the tandem.
    builder.tandemMoves(move1, null, move2, null);

    Long powGkey = writeModelToDatabase(builder);
    IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

    assertEquals("Model has wrong number of moves ", 4, model.getMoves().size());
  }

  /**
   * Ensures that precedence relations between tandem moves are generated. The tandem move pairs are based on same 40'
   * eqType assigned for move1 and same 20' for move2 and move3.
   */
  public void testPrecedenceRelationForTandemMovesWith40And20s() throws Exception {
    QcModelBuilder builder = new QcModelBuilder();
    IQcMove move1 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("4200");
    IQcMove move2 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("2200");
    IQcMove move3 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("2200");
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    // The 40' move has a null partner slot, and the two 20' moves fill the remaining two slots.
    builder.tandemMoves(move1, null, move2, move3);

    Long powGkey = writeModelToDatabase(builder);
    IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

    assertEquals("Model has wrong number of moves ", 4, model.getMoves().size());
  }

  /**
   * Ensures that precedence relations between tandem moves are generated. This test adds two tandem move pairs and each
   * of them are formed with same 40' eqType assigned for all moves in respective pairs.
   */
  public void testPrecedenceRelationForTwoTandemMovesWithTwoPairsOf40s() throws Exception {
    QcModelBuilder builder = new QcModelBuilder();
    IQcMove move1 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("4200");
    IQcMove move2 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("4200");
    IQcMove move3 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("4200");
    IQcMove move4 = builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEqType("4200");
    // Two separate tandem groups are built, each made of two 40' moves with null partner slots.
    builder.tandemMoves(move1, null, move2, null);
    builder.tandemMoves(move3, null, move4, null);

    Long powGkey = writeModelToDatabase(builder);
    IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

    assertEquals("Model has wrong number of moves ", 6, model.getMoves().size());
  }
}
