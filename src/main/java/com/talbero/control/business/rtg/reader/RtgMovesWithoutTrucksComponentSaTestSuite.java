/*
 * Tests RtgMovesWithoutTrucksComponent in two ways. The integration tests build a lane model with
 * a crane and some moves, write it through the harness, run the sequencer and check which
 * generated trucks the moves end up on. The unit tests call orderByWiSequence, isMoveWithoutTruck
 * and isTwinCarryCompanion directly on EasyMock mocks of candidate moves and work instructions. In
 * the unit tests, replay and verify also check exactly which getters each method calls.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

@SuppressWarnings({"ClassHasNoToStringMethod", "NonProtectedConstructorInAbstractClass", "NonProtectedConstructorInAbstractClass"})
public class RtgMovesWithoutTrucksComponentSaTestSuite
    extends BaseN4Test
    implements SingleWiRtgMixin {

  @SuppressWarnings("JUnitTestMethodWithNoAssertions")
  @Test
  public void testTruckNotDispatched() {
    // A single inbound move without a truck ends up on a generated truck. The component passes
    // only a name to the BasicTruck it creates, so the arrival stage checked below comes from the
    // new truck itself.
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1));
    harness().writeModel(builder);

    IRtgMove move = runRtgSequencer(builder.getLaneName()).getOnlyMove();
    Assert.assertTrue(move.getTruck().getTruckName().startsWith("futureTruck"));
    Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, move.getTruck().getTruckArrivalStage());
  }

  @SuppressWarnings("JUnitTestMethodWithNoAssertions")
  @Test
  public void testTruckNotDispatchedTwoSingleMoves() {
    // Two outbound moves with no twin link each leave createTrucks as a one-move group, so two
    // distinct trucks with different names are expected.
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));
    builder.createOutboundMove().from(builder.coordinate("A1", 1, 2, 1));
    harness().writeModel(builder);

    IRtgModel model = runRtgSequencer(builder.getLaneName()).assertMoveCount(2).getModel();
    Assert.assertEquals("unexpected number of trucks", 2, model.getTrucks().size());
    Assert.assertNotEquals(model.getMoves().get(0).getTruck().getTruckName(), model.getMoves().get(1).getTruck().getTruckName());
  }

  @SuppressWarnings("JUnitTestMethodWithNoAssertions")
  @Test
  public void testTruckNotDispatchedTwinCarry() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1));
    // The test expects this twin to be recognized as a companion of the first move, so exactly one
    // truck exists and both moves reference it.
    builder.createTwinCarryWithPrevious().to(builder.coordinate("A1", 1, 2, 1));
    harness().writeModel(builder);

    IRtgModel model = runRtgSequencer(builder.getLaneName()).getModel();
    ITruck truck = Iterables.getOnlyElement(model.getTrucks());
    Assert.assertTrue(truck.getTruckName().startsWith("futureTruck"));

    List<IRtgMove> moves = model.getMoves();
    Assert.assertEquals("unexpected number of moves", 2, moves.size());
    for (IRtgMove move : moves) {
      Assert.assertSame("move is not linked to correct truck", move.getTruck(), truck);
      Assert.assertTrue("expecting twin carry", move.isTruckTwinCarry());
    }
  }

  @SuppressWarnings("JUnitTestMethodWithNoAssertions")
  @Test
  public void testMovesInDifferentQueues() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // Two twin pairs are set up in different queues. createTrucks runs once per work-queue group,
    // and the assertions at the end require each pair to share its own truck.
    builder.createOutboundMove()
          .withMoveKind(WiMoveKindEnum.VeslLoad)
          .withEmt(new Date())
          .from(builder.coordinate("A1", 1, 1, 1))
          .inQcPow1()
          .inVesselQueue1();

    builder.createTwinCarryWithPrevious()
          .withEmt(new Date())
          .from(builder.coordinate("A1", 1, 2, 1));

    builder.createOutboundMove()
          .withMoveKind(WiMoveKindEnum.VeslLoad)
          .withEmt(new Date())
          .from(builder.coordinate("A1", 5, 1, 1))
          .inQcPow2()
          .inVesselQueue2();

    builder.createTwinCarryWithPrevious()
          .withEmt(new Date())
          .from(builder.coordinate("A1", 5, 2, 1))
          .inQcPow2();

    harness().writeModel(builder);
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(4);

    // Results are looked up by container id, so each one is tied to the builder's move whatever
    // order the results come back in.
    IRtgMove move0 = results.getMoveForContainer(builder.move(0).getContainerId());
    IRtgMove move1 = results.getMoveForContainer(builder.move(1).getContainerId());
    IRtgMove move2 = results.getMoveForContainer(builder.move(2).getContainerId());
    IRtgMove move3 = results.getMoveForContainer(builder.move(3).getContainerId());

    Assert.assertSame("moves must be on same truck", move0.getTruck(), move1.getTruck());
    Assert.assertSame("moves must be on same truck", move2.getTruck(), move3.getTruck());
  }

  @Test
  @SuppressWarnings("PointlessBooleanExpression")
  public void testOrderByWiSequence() {
    // The component is built directly, since orderByWiSequence reads no component state.
    Comparator<IRtgCandidateMove> comparator = new RtgMovesWithoutTrucksComponent().orderByWiSequence();

    IRtgCandidateMove moveA = EasyMock.createMock(IRtgCandidateMove.class);
    IRtgCandidateMove moveB = EasyMock.createMock(IRtgCandidateMove.class);
    WorkInstruction wiA = EasyMock.createMock(WorkInstruction.class);
    WorkInstruction wiB = EasyMock.createMock(WorkInstruction.class);

    EasyMock.expect(moveA.getCarryWi()).andReturn(wiA).anyTimes();
    EasyMock.expect(moveB.getCarryWi()).andReturn(wiB).anyTimes();
    // Sequence 1 before 2 gives a negative result, the reverse a positive one, and a move compared
    // with itself gives 0.
    EasyMock.expect(wiA.getWiSequence()).andReturn(1L).anyTimes();
    EasyMock.expect(wiB.getWiSequence()).andReturn(2L).anyTimes();

    EasyMock.replay(moveA, moveB, wiA, wiB);
    Assert.assertTrue(comparator.compare(moveA, moveB) < 0);
    Assert.assertTrue(comparator.compare(moveB, moveA) > 0);
    Assert.assertEquals(0L, comparator.compare(moveA, moveA));
    EasyMock.verify(moveA, moveB, wiA, wiB);

    EasyMock.reset(moveA, moveB, wiA, wiB);
    EasyMock.expect(moveA.getCarryWi()).andReturn(wiA).anyTimes();
    EasyMock.expect(moveB.getCarryWi()).andReturn(wiB).anyTimes();
    EasyMock.expect(wiA.getWiSequence()).andReturn(1L).anyTimes();
    // With B's sequence null, nullsLast puts B after A. Two nulls compare as equal, which the
    // check of moveB against itself confirms.
    EasyMock.expect(wiB.getWiSequence()).andReturn(null).anyTimes();
    EasyMock.replay(moveA, moveB, wiA, wiB);
    Assert.assertTrue(comparator.compare(moveA, moveB) < 0);
    Assert.assertTrue(comparator.compare(moveB, moveA) > 0);
    Assert.assertEquals(0L, comparator.compare(moveA, moveA));
    Assert.assertEquals(0L, comparator.compare(moveB, moveB));
    EasyMock.verify(moveA, moveB, wiA, wiB);
  }

  @SuppressWarnings("OverlyLongMethod")
  @Test
  public void testIsMoveWithoutTruck() {
    RtgMovesWithoutTrucksComponent component = new RtgMovesWithoutTrucksComponent();
    IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
    // Each case records only the calls expected before the && chain stops. EasyMock's default
    // mocks reject unrecorded calls, so these cases also pin down the evaluation order.
    EasyMock.expect(move.isIntrastack()).andReturn(true);
    EasyMock.replay(move);
    Assert.assertFalse(component.isMoveWithoutTruck(move));
    EasyMock.verify(move);

    EasyMock.reset(move);
    EasyMock.expect(move.isIntrastack()).andReturn(false);
    EasyMock.expect(move.isGateMove()).andReturn(true);
    EasyMock.replay(move);
    Assert.assertFalse(component.isMoveWithoutTruck(move));
    EasyMock.verify(move);

    EasyMock.reset(move);
    EasyMock.expect(move.isIntrastack()).andReturn(false);
    EasyMock.expect(move.isGateMove()).andReturn(false);
    // A real truck fails the instanceof NoTruck check, so getCarryWi is never reached.
    EasyMock.expect(move.getTruck()).andReturn(new BasicTruck("t"));
    EasyMock.replay(move);
    Assert.assertFalse(component.isMoveWithoutTruck(move));
    EasyMock.verify(move);

    EasyMock.reset(move);
    EasyMock.expect(move.isIntrastack()).andReturn(false);
    EasyMock.expect(move.isGateMove()).andReturn(false);
    // verify requires getCarryWi to be called, so ITruck.NO_TRUCK must pass the NoTruck check; the
    // null carry WI then rejects the move.
    EasyMock.expect(move.getTruck()).andReturn(ITruck.NO_TRUCK);
    EasyMock.expect(move.getCarryWi()).andReturn(null);
    EasyMock.replay(move);
    Assert.assertFalse(component.isMoveWithoutTruck(move));
    EasyMock.verify(move);
  }

  @SuppressWarnings({"PointlessBooleanExpression", "OverlyLongMethod"})
  @Test
  public void testIsTwinCarryCompanion() {
    RtgMovesWithoutTrucksComponent component = new RtgMovesWithoutTrucksComponent();

    IRtgCandidateMove moveA = EasyMock.createMock(IRtgCandidateMove.class);
    IRtgCandidateMove moveB = EasyMock.createMock(IRtgCandidateMove.class);
    WorkInstruction wiA = EasyMock.createMock(WorkInstruction.class);
    WorkInstruction wiB = EasyMock.createMock(WorkInstruction.class);

    // No expectations are recorded, so verify confirms the null guard returns before any mock is
    // touched.
    EasyMock.reset(moveA, moveB, wiA, wiB);
    EasyMock.replay(moveA, moveB, wiA, wiB);
    Assert.assertFalse(component.isTwinCarryCompanion(null, moveA));
    EasyMock.verify(moveA, moveB, wiA, wiB);

    EasyMock.reset(moveA, moveB, wiA, wiB);
    EasyMock.replay(moveA, moveB, wiA, wiB);
    Assert.assertFalse(component.isTwinCarryCompanion(moveA, null));
    EasyMock.verify(moveA, moveB, wiA, wiB);

    EasyMock.reset(moveA, moveB, wiA, wiB);
    EasyMock.expect(moveA.getCarryWi()).andReturn(wiA).anyTimes();
    EasyMock.expect(moveB.getCarryWi()).andReturn(wiB).anyTimes();
    EasyMock.expect(wiA.getWiSequence()).andReturn(1L).anyTimes();
    EasyMock.expect(wiB.getWiSequence()).andReturn(2L).anyTimes();
    EasyMock.expect(wiA.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    EasyMock.expect(wiB.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    EasyMock.replay(moveA, moveB, wiA, wiB);
    // Reversed, the first move carries PREV rather than NEXT, so the pairing only works in one
    // direction.
    Assert.assertTrue(component.isTwinCarryCompanion(moveA, moveB));
    Assert.assertFalse(component.isTwinCarryCompanion(moveB, moveA));
    EasyMock.verify(moveA, moveB, wiA, wiB);

    EasyMock.reset(moveA, moveB, wiA, wiB);
    EasyMock.expect(moveA.getCarryWi()).andReturn(wiA).anyTimes();
    EasyMock.expect(moveB.getCarryWi()).andReturn(wiB).anyTimes();
    EasyMock.expect(wiA.getWiSequence()).andReturn(1L).anyTimes();
    // Sequences 1 and 3 leave a gap, so matching twin flags alone are not enough to form a pair.
    EasyMock.expect(wiB.getWiSequence()).andReturn(3L).anyTimes();
    EasyMock.expect(wiA.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    EasyMock.expect(wiB.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    EasyMock.replay(moveA, moveB, wiA, wiB);
    Assert.assertFalse(component.isTwinCarryCompanion(moveA, moveB));
    Assert.assertFalse(component.isTwinCarryCompanion(moveB, moveA));
    EasyMock.verify(moveA, moveB, wiA, wiB);
  }
}
