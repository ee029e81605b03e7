/*
 * Checks how the single-WI RTG sequencer decides on rehandles. One test drives
 * isRehandleInsteadOfPlannedMove directly with an EasyMock candidate. Each of the other tests
 * builds a lane-A model with one crane covering the whole lane and writes it to the database. It
 * then runs the sequencer, or only its data provider, and counts the resulting moves by purpose.
 * Database changes made inside session().openAndRun happen after writeModel and before the run, so
 * the sequencer reads the altered entities. testRehandleSameStack runs the sequencer twice, with
 * truck confirmation and crane completion between the runs.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Date;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class SingleWiRehandleComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {


  @Test
  public void testIsRehandleInsteadOfPlannedMove() {
    IRtgCandidateMove candidateMove = EasyMock.createMock(IRtgCandidateMove.class);
    // Each andReturn answers one getState call, so the assertions below must run in the order
    // INCLUDED, EXCLUDED, BLOCKED, each reading the state once.
    EasyMock.expect(candidateMove.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).andReturn(IRtgCandidateMove.State.EXCLUDED).andReturn(IRtgCandidateMove.State.BLOCKED);

    // The mock must be switched to replay before use, or getState would record instead of
    // answering.
    EasyMock.replay(new Object[]{candidateMove});
    SingleWiRehandleComponent comp = new SingleWiRehandleComponent();
    // Only an INCLUDED candidate keeps its planned move, even with a null second argument;
    // EXCLUDED and BLOCKED both count as a rehandle.
    Assert.assertFalse("failed when move state is INClUDED", comp.isRehandleInsteadOfPlannedMove(candidateMove, null));
    Assert.assertTrue("failed when move state is EXCLUDED", comp.isRehandleInsteadOfPlannedMove(candidateMove, null));
    Assert.assertTrue("failed when move state is BLOCKED", comp.isRehandleInsteadOfPlannedMove(candidateMove, null));
    // verify fails unless all three expected getState calls happened.
    EasyMock.verify(new Object[]{candidateMove});

  }

  @Test
  public void testRehandleForContainerWithoutMoveBeforeOuboundMove() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();
    // The outbound container sits at tier 1 under a container at tier 2 that has no move of its
    // own, so it must be cleared first.
    builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));
    ICoordinate coordinate = builder.coordinate("A1", 1, 1, 2);
    builder.createContainer(coordinate);

    harness().writeModel(builder);

    // Expected 2 moves: the transfer-out plus one rehandle for the blocking container.
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName())
          .assertMoveCount(2)
          .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT)
          .assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
  }

  @Test
  public void testSingleRehandleOutboundWithNoTruckDispatched() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();
    // The bottom move has a truck in transit and the top one is an ordinary outbound move, so no
    // rehandle should appear and both count as TRANSFER_OUT.
    builder.createOutboundMove().withTruckInTransit().from(builder.coordinate("A1", 1, 1, 1));
    IRtgMove plannedMove = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2));

    RtgTestUtils.getRtgSequencerSingleWiConfigForTests();

    harness().writeModel(builder);

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName())
        .assertMoveCount(2)
        .assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT)
        .assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
  }

  @Test
  public void testRehandleForContainerWithoutMoveBeforeIntrastackMove() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();
    // The intrastack move goes from row 1 to row 2 at tier 1, under a moveless container at tier
    // 2.
    builder.createIntrastackMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("A1", 2, 1, 1));
    ICoordinate coordinate = builder.coordinate("A1", 1, 1, 2);
    builder.createContainer(coordinate);

    harness().writeModel(builder);

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName())
          .assertMoveCount(2)
          .assertMoveCount(1, WaMovePurposeEnum.INTRASTACK)
          .assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
  }

  @Test
  public void testBlockedMoveAsRehandleBehavior() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();
    // A vessel-load outbound move at tier 1 is twinned with the move at the next slot, and a third
    // outbound move sits on top of it at tier 2.
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(new Date()).from(builder.coordinate("A1", 1, 1, 1));

    builder.createTwinCarryWithPrevious().withEmt(new Date()).from(builder.coordinate("A1", 1, 2, 1));
    final IRtgMove blockedMove = builder.createOutboundMove().withEmt(new Date()).from(builder.coordinate("A1", 1, 1, 2));

    harness().writeModel(builder);

    // Putting the top WI on BYPASS in its own session before the run makes it the blocked move.
    // The sequencer is then expected to move that container once as a REHANDLE, next to the two
    // transfer-out moves of the twin.
    session().openAndRun(() -> {
      // put the wi on bypass
      WorkInstruction workInstruction = (WorkInstruction) getEntity(WorkInstruction.class, blockedMove.getCarryWiGkey());
      workInstruction.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
    });

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName())
        .assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT)
        .assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
  }

  @Test
  public void testRehandleSameStack() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    IRtgCrane crane = builder.createCrane().coveringEntireLane();
    IRtgMove containerAonA2 = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2));
    builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));

    harness().writeModel(builder);

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName())
        .assertMoveCount(2);

    // verify that container on top will be moved first
    Assert.assertEquals("unexpected first move", containerAonA2.getContainerId(), results.getOnlyCrane().getAssignments().get(0).getMove().getContainerId());

    // Confirming the truck and completing the crane move take the top container out of the stack
    // before the second run.
    truckConfirmsAtRow(containerAonA2);
    craneCompletesMove(crane, containerAonA2);

    // Only the lower transfer-out remains for the second run.
    results = runRtgSequencer(builder.getLaneName())
        .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
  }


  /**
   * A yard shift out of a slot that lies beneath another outbound move: the data provider
   * should keep both as outbound moves rather than producing extra rehandle steps.
   */
  @Test
  public void testYardShiftRehandles() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardShift).from(builder.coordinate("A1", 1, 1, 2));
    builder.createOutboundMove().withTruckConfirmedAtRow().from(builder.coordinate("A1", 1, 1, 1));

    harness().writeModel(builder);

    // Runs only the data provider, without sequencing, so the model shows how moves were
    // classified before any rehandles are planned.
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

    Assert.assertEquals(2, model.getMoves().size());
    for (IRtgMove move: model.getMoves()) {
      Assert.assertTrue(move.isOutbound());
    }
  }

}
