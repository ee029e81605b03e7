/*
 * Unit and integration tests for SingleWiQueryComponent, which turns work instructions into RTG
 * candidate moves. The mock-based tests call the component directly and check which
 * work-instruction fields it reads and in what order it rejects bad input. Each model-based test
 * builds a lane with RtgModelBuilder and stores it with harness().writeModel. It then applies
 * truck or crane events, runs the sequencer on the lane, and asserts on the resulting moves,
 * candidate moves or shared resources. Later events depend on entities written by writeModel, so
 * that call must come first.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Set;

import org.apache.log4j.Level;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The harness, session, sequencer runner and truck and crane event helpers are inherited from the
 * base test or the SingleWiRtgMixin interface. Every scenario uses lane A and one crane covering
 * the whole lane.
 */
public class SingleWiQueryComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

  @Test
  public void testSetWorkInstructionFields() {
    // The names passed to createMock label the two mocks in EasyMock failure messages, so a
    // failure shows which move got an unexpected call.
    IRtgCandidateMove intrastackMove = createMock("intrastack", IRtgCandidateMove.class);
    IRtgCandidateMove outboundMove = createMock("outbound", IRtgCandidateMove.class);
    WorkInstruction wi = createMock(WorkInstruction.class);

    expect(intrastackMove.isIntrastack()).andReturn(true);
    intrastackMove.setLiftWi(wi);
    expectLastCall();
    // A move that is not intrastack must receive the work instruction as both lift and carry WI.
    // The intrastack move expects only setLiftWi, so a setCarryWi call on it fails.
    expect(outboundMove.isIntrastack()).andReturn(false);
    outboundMove.setLiftWi(wi);
    expectLastCall();
    outboundMove.setCarryWi(wi);
    expectLastCall();

    // The wi mock is only an argument compared by identity here, so only the two moves are
    // replayed and verified.
    replay(intrastackMove, outboundMove);

    final SingleWiQueryComponent component = new SingleWiQueryComponent();
    component.setWorkInstructionFields(intrastackMove, wi);
    component.setWorkInstructionFields(outboundMove, wi);

    verify(intrastackMove, outboundMove);
  }

  @Test
  public void testCreateCandidateMoveNullToPosition() {
    WorkInstruction wi = createMock(WorkInstruction.class);
    // Only getWiToPosition is recorded, so a call to getWiFromPosition or getWiUfv would fail.
    // This forces createCandidateMove to return null right after the to-position check.
    expect(wi.getWiToPosition()).andReturn(null);

    replay(wi);

    // Registers the WARN message the component must log while it rejects the work instruction.
    _loggers.expect(SingleWiQueryComponent.class)
            .withMessage("invalid to position", Level.WARN);

    final SingleWiQueryComponent component = new SingleWiQueryComponent();
    assertNull(component.createCandidateMove(wi));

    verify(wi);
  }

  @Test
  public void testCreateCandidateMoveNullFromPosition() {
    WorkInstruction wi = createMock(WorkInstruction.class);
    // A non-null unknown position passes the to-position check, so validation moves on to the from
    // position and stops there.
    expect(wi.getWiToPosition()).andReturn(LocPosition.getUnknownPosition());
    expect(wi.getWiFromPosition()).andReturn(null);

    replay(wi);

    _loggers.expect(SingleWiQueryComponent.class)
            .withMessage("invalid from position", Level.WARN);

    final SingleWiQueryComponent component = new SingleWiQueryComponent();
    assertNull(component.createCandidateMove(wi));

    verify(wi);
  }

  @Test
  public void testCreateCandidateMoveNullUfv() {
    WorkInstruction wi = createMock(WorkInstruction.class);
    // Both positions are non-null here, so the third check, the unit facility visit, is the one
    // that rejects the work instruction.
    expect(wi.getWiToPosition()).andReturn(LocPosition.getUnknownPosition());
    expect(wi.getWiFromPosition()).andReturn(LocPosition.getUnknownPosition());
    expect(wi.getWiUfv()).andReturn(null);

    replay(wi);

    _loggers.expect(SingleWiQueryComponent.class)
            .withMessage("cannot find ufv", Level.WARN);

    final SingleWiQueryComponent component = new SingleWiQueryComponent();
    assertNull(component.createCandidateMove(wi));

    verify(wi);
  }

  @Test
  public void testSingleOutboundMove() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // The truck is confirmed at the row, so the outbound move is ready to be sequenced as a
    // transfer out.
    builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).withTruckConfirmedAtRow();

    harness().writeModel(builder);

    final IRtgMove move = runRtgSequencer(builder.getLaneName())
            .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT)
            .getOnlyMove();

    // The sequenced move must carry the builder's lift and carry WI keys, which shows it was built
    // from the stored work instruction.
    assertEquals("liftWi", builder.move(0).getLiftWiGkey(), move.getLiftWiGkey());
    assertEquals("carryWi", builder.move(0).getCarryWiGkey(), move.getCarryWiGkey());
    assertEquals(move.getStartCoordinate(), builder.move(0).getStartCoordinate());
  }

  @Test
  public void testSingleInboundMove() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // An inbound move is sequenced while its truck is still in transit and not yet at the row.
    builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1)).withTruckInTransit();

    harness().writeModel(builder);

    final IRtgMove move = runRtgSequencer(builder.getLaneName())
            .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN)
            .getOnlyMove();

    assertEquals("liftWi", builder.move(0).getLiftWiGkey(), move.getLiftWiGkey());
    assertEquals("carryWi", builder.move(0).getCarryWiGkey(), move.getCarryWiGkey());
    assertEquals(move.getEndCoordinate(), builder.move(0).getEndCoordinate());
  }

  @Test
  public void testSingleOutboundReeferMove() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    // The reefer range covers only the rows given to rows("A1", 5, 5), not the move's own
    // coordinate.
    builder.addReeferRange(builder.rows("A1", 5, 5));
    builder.createCrane().coveringEntireLane();
    builder.createOutboundMove().withReefer(false, true).from(builder.coordinate("A1", 1, 1, 1)).withTruckConfirmedAtRow();

    harness().writeModel(builder);

    final RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
    final IRtgMove move = sequencerResults.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT).getOnlyMove();
    // An outbound reefer must not be flagged as an inbound reefer; the next test checks the
    // opposite case.
    assertTrue("Move is being considered an inbound reefer.", !move.isInboundReefer());
    assertEquals("liftWi", builder.move(0).getLiftWiGkey(), move.getLiftWiGkey());
    assertEquals("carryWi", builder.move(0).getCarryWiGkey(), move.getCarryWiGkey());
    assertEquals(move.getStartCoordinate(), builder.move(0).getStartCoordinate());
  }

  @Test
  public void testSingleInboundReeferMove() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    builder.addReeferRange(builder.rows("A1", 5, 5));
    builder.createCrane().coveringEntireLane();
    builder.createInboundMove().withReefer(false, true).to(builder.coordinate("A1", 1, 1, 1)).withTruckInTransit();

    harness().writeModel(builder);

    final RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
    final IRtgMove move = sequencerResults.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN).getOnlyMove();
    assertTrue("Move is not being considered an inbound reefer.", move.isInboundReefer());
    assertEquals("liftWi", builder.move(0).getLiftWiGkey(), move.getLiftWiGkey());
    assertEquals("carryWi", builder.move(0).getCarryWiGkey(), move.getCarryWiGkey());
    assertEquals(move.getEndCoordinate(), builder.move(0).getEndCoordinate());
  }

  @Test
  public void testIntrastackMoveSameRow() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // Both coordinates differ only in their third argument, giving a move within one row that must
    // come out as a single INTRASTACK move.
    builder.createIntrastackMove().from(builder.coordinate("A1", 1, 3, 1)).to(builder.coordinate("A1", 1, 1, 1));

    harness().writeModel(builder);

    final IRtgMove move = runRtgSequencer(builder.getLaneName())
            .assertMoveCount(1, WaMovePurposeEnum.INTRASTACK)
            .getOnlyMove();

    assertEquals(move.getStartCoordinate(), builder.move(0).getStartCoordinate());
    assertEquals(move.getEndCoordinate(), builder.move(0).getEndCoordinate());
  }

  @Test
  public void testIntrastackMoveDifferentRows_LadenGantryAllowed() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // With the default sequencer configuration, a move whose coordinates differ in their second
    // argument is still one INTRASTACK move.
    builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 5, 1, 1));

    harness().writeModel(builder);

    final IRtgMove move = runRtgSequencer(builder.getLaneName())
            .assertMoveCount(1, WaMovePurposeEnum.INTRASTACK)
            .getOnlyMove();

    assertEquals(move.getStartCoordinate(), builder.move(0).getStartCoordinate());
    assertEquals(move.getEndCoordinate(), builder.move(0).getEndCoordinate());
  }

  @Test
  public void testIntrastackMoveDifferentRows_LadenGantryNotAllowed() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    builder.createIntrastackMoveWithTruck().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 5, 1, 1))
            .withTruckConfirmedAtRow();

    harness().writeModel(builder);

    // This is the same kind of move as the previous test, but it is built with a truck and laden
    // gantry is turned off. The sequencer then splits it, and only the first leg, a TRANSFER_OUT
    // from the start coordinate, is offered.
    final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    configProvider.setIsLadenGantryAllowed(false);

    final IRtgMove move = runRtgSequencer(builder.getLaneName(), configProvider)
            .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT)
            .getOnlyMove();

    assertEquals(move.getStartCoordinate(), builder.move(0).getStartCoordinate());
  }

  @Test
  public void testMoveFromOneStowageBlockToAnotherInSameLane() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // The source and target are in different blocks, A1 and A2, of the same lane, so the move is
    // carried by truck in two legs.
    builder.createIntrastackMoveWithTruck().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A2", 5, 1, 1))
            .withTruckConfirmedAtRow();

    harness().writeModel(builder);

    // First outbound from first stack to middle crane loc
    final IRtgMove move = runRtgSequencer(builder.getLaneName())
            .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT)
            .getOnlyMove();
    assertEquals(move.getStartCoordinate(), builder.move(0).getStartCoordinate());

    // Second inbound from middle crane loc to blk 2 position
    craneAcceptsMove(builder.crane(0), builder.move(0));

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    // Once the crane has accepted the first leg, no new move is offered and the accepted leg is
    // reported as the single current move.
    results.assertMoveCount(0);
    IRtgMove currentMove = Iterables.getOnlyElement(results.getModel().getCurrentMoves());
    assertEquals("unexpected move purpose", WaMovePurposeEnum.TRANSFER_OUT, currentMove.getWaMovePurpose());

    // Only after the crane completes the outbound leg does the sequencer offer the inbound leg
    // into A2.
    craneCompletesMove(builder.crane(0), builder.move(0));

    final IRtgMove move1 = runRtgSequencer(builder.getLaneName())
            .assertCurrentMoveCount(0)
            .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN)
            .getOnlyMove();
    craneAcceptsMove(builder.crane(0), move1);

    // Accepting the inbound leg moves it into current moves and leaves nothing new to offer.
    results = runRtgSequencer(builder.getLaneName())
            .assertCurrentMoveCount(1)
            .assertMoveCount(0);

    currentMove = Iterables.getOnlyElement(results.getModel().getCurrentMoves());
    assertEquals(WaMovePurposeEnum.TRANSFER_IN, move1.getWaMovePurpose());
  }

  @Test
  public void testOutboundUtrMoveAfterCraneCompletesMove() {
    // The log level for the component is chosen at random between OFF and DEBUG. Across runs this
    // covers both the path that builds debug output and the one that skips it, and the assertions
    // must hold either way.
    if (Math.random() < .5) {
      _loggers.setLevel(SingleWiQueryComponent.class, Level.OFF);
    } else {
      _loggers.setLevel(SingleWiQueryComponent.class, Level.DEBUG);
    }

    final RtgModelBuilder builder = newBuilderForLaneA();
    final IRtgCrane crane = builder.createCrane().coveringEntireLane();
    final IRtgMove move = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));

    harness().writeModel(builder);
    // The truck is confirmed and the crane completes the lift, so the unit is already on the
    // truck. The sequencer must then produce neither a move nor a candidate move for it.
    truckConfirmsAtRow(move);
    craneCompletesMove(crane, move);

    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(0);
    assertEquals("unexpected number of candidate moves", 0, results.getCandidateMoves().size());
  }

  @Test
  public void testCarryUnderwayUfvs() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    final IRtgCrane crane = builder.createCrane().coveringEntireLane();
    final IRtgMove outboundMove = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));
    final IRtgMove inboundMove = builder.createInboundMove().to(builder.coordinate("A1", 5, 1, 1));

    harness().writeModel(builder);
    // These events put the inbound unit on its truck and complete the outbound lift, so two units
    // end up on trucks.
    truckAcceptsMove(inboundMove);
    truckReceivesContainer(inboundMove);
    truckConfirmsAtRow(outboundMove);
    craneCompletesMove(crane, outboundMove);

    // The config provider is kept so the test can later fetch the exact component instance that
    // the sequencer ran.
    final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    runRtgSequencer(builder.getLaneName(), configProvider)
            .assertMoveCount(1);

    final SingleWiQueryComponent component = configProvider.getComponent(SingleWiQueryComponent.class);
    // The component must publish its own set as the UFVS_ON_TRUCKS resource; assertSame checks it
    // is the same instance, not an equal copy.
    assertEquals("unexpected number of carry underway moves", 2, component._ufvsOnTrucks.size());
    assertSame(component._ufvsOnTrucks, component.findResource(IRtgDataProviderContext.UFVS_ON_TRUCKS));
  }

  @Test
  public void testOutboundGateMoveAfterCraneCompletesMove() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    final IRtgCrane crane = builder.createCrane().coveringEntireLane();
    // A Delivery move with its truck still in transit yields no candidate move once the crane has
    // completed it.
    final IRtgMove move = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(builder.coordinate("A1", 3, 1, 1)).withTruckInTransit();

    harness().writeModel(builder);
    craneCompletesMove(crane, move);

    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    assertEquals("unexpected number of candidate moves", 0, results.getCandidateMoves().size());
  }

  @Test
  public void testRoadMoves() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();

    // Two Receival and two Delivery moves are created, and only one of each has a truck in
    // transit.
    builder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).to(builder.coordinate("A1", 1, 1, 1));
    builder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).to(builder.coordinate("A1", 2, 1, 1)).withTruckInTransit();
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(builder.coordinate("A1", 3, 1, 1));
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(builder.coordinate("A1", 4, 1, 1)).withTruckInTransit();

    harness().writeModel(builder);

    // Of the four road moves, exactly one TRANSFER_OUT and one TRANSFER_IN come out of the run.
    runRtgSequencer(builder.getLaneName())
            .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT)
            .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
  }

  @Test
  public void testExcludeMovesBasedOnUfvPosition() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    final ICoordinate c1 = builder.coordinate("A1", 1, 1, 1);
    final ICoordinate c2 = builder.coordinate("A1", 2, 2, 1);
    final ICoordinate c3 = builder.coordinate("A1", 3, 3, 1);

    IRtgMove move1 = builder.createIntrastackMove().from(c1).to(c2);
    harness().writeModel(builder);

    // Appending a following work instruction toward c3 to the first move gives the sequencer a
    // second candidate for the same unit.
    session().openAndRun(() -> RtgTestUtils.appendFollowingWorkInstruction(move1, c3));

    // Exactly one candidate must be accepted and one excluded. The excluded one records in its
    // audit messages that the unit's last known location does not match its WI from position.
    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName())
            .assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED)
            .assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED);
    // State.EXCLUDED is used directly as the stream filter, so the enum constant acts as a
    // predicate on the candidate.
    final IRtgCandidateMove excludedMove = results.getCandidateMoves().stream()
            .filter(IRtgCandidateMove.State.EXCLUDED).findFirst().orElseThrow(AssertionError::new);
    assertTrue(excludedMove.getAuditMessages().toString().contains("last known location of the ufv does not match WI from position"));
  }

  @Test
  public void testInvalidWiEndpoints() {
    final LocPosition fromPos = createMock("fromPos", LocPosition.class);
    final LocPosition toPos = createMock("toPos", LocPosition.class);
    final WorkInstruction wi = createMock(WorkInstruction.class);
    final UnitFacilityVisit ufv = createMock(UnitFacilityVisit.class);

    // The WI returns non-null to and from positions and a unit facility visit, so all three early
    // checks pass and validation reaches the endpoint lookup.
    expect(wi.getWiToPosition()).andReturn(toPos);
    expect(wi.getWiFromPosition()).andReturn(fromPos);
    expect(wi.getWiUfv()).andReturn(ufv);

    // A partial mock keeps the component's real createCandidateMove logic. Only the block lookup
    // and the description builder are replaced, so the test runs without a yard model.
    final SingleWiQueryComponent component = createMockBuilder(SingleWiQueryComponent.class)
            .addMockedMethod("findBlockForYardStack", LocPosition.class)
            .addMockedMethod("getWiDescriptionAvoidQueries", WorkInstruction.class, LocPosition.class, LocPosition.class)
            .createMock();

    // The block lookup returns null for both endpoints, which means neither is a yard stack in
    // this lane. times(2) requires the component to look up both endpoints before it rejects the
    // WI.
    expect(component.findBlockForYardStack(anyObject())).andReturn(null).times(2);
    // The description must be built from the exact WI and endpoint objects the WI returned,
    // without querying them again.
    expect(component.getWiDescriptionAvoidQueries(wi, fromPos, toPos)).andReturn("description");

    // The position mocks have no recorded expectations, so any call on them during candidate
    // creation fails the test.
    replay(wi, ufv, component, fromPos, toPos);

    _loggers.expect(SingleWiQueryComponent.class)
            .withMessage("work instruction endpoints are not yard stacks in this lane", Level.WARN);

    assertNull(component.createCandidateMove(wi));

    verify(wi, ufv, component, fromPos, toPos);
  }

  @Test
  public void testOutboundMoveCarryComplete() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    final IRtgCrane crane = builder.createCrane().coveringEntireLane();
    final IRtgMove move = builder.createOutboundMove()
            .withMoveKind(WiMoveKindEnum.VeslLoad)
            .from(builder.coordinate("A1", 1, 1, 1))
            .withTruckConfirmedAtRow();

    harness().writeModel(builder);
    // The crane completes the lift first, and then the carry WI is moved to CARRY_COMPLETE inside
    // a session.
    craneCompletesMove(crane, move);
    session().openAndRun(() -> {
      final WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
      wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
    });

    // No move is left to sequence, yet the unit still counts as on a truck in the data provider
    // context's UFVS_ON_TRUCKS set.
    final Set<UnitFacilityVisit> ufvsOnTrucks = runRtgSequencer(builder.getLaneName())
            .assertMoveCount(0)
            .getDataProviderContext()
            .findResource(IRtgDataProviderContext.UFVS_ON_TRUCKS);
    assertEquals("unexpected size for ufvsOnTrucks", 1, ufvsOnTrucks.size());
  }

  @Test
  public void testMovesPlannedToFailToDeck() {
    final RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // There is one outbound move, one plain intrastack move and one YardShift intrastack move,
    // each in a different row.
    builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));
    builder.createIntrastackMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("A1", 2, 2, 1));
    builder.createIntrastackMove().withMoveKind(WiMoveKindEnum.YardShift).from(builder.coordinate("A1", 3, 1, 1)).to(builder.coordinate("A1", 3, 2, 1));

    harness().writeModel(builder);

    session().openAndRun(() -> {
      // Each move's lift WI is repositioned to the FDEC logical block, which turns every move into
      // one that ends at that block.
      final LocPosition fdecPosition = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC);
      for (final IRtgMove move : builder.getMoves()) {
        final WorkInstruction wi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
        wi.updatePosition(fdecPosition);
      }
    });

    // All three candidates must be accepted and sequenced as TRANSFER_OUT, including the two
    // created as intrastack moves.
    runRtgSequencer(builder.getLaneName())
            .assertCandidateMoveCount(builder.getMoves().size(), IRtgCandidateMove.State.ACCEPTED)
            .assertMoveCount(builder.getMoves().size(), WaMovePurposeEnum.TRANSFER_OUT);
  }
}
