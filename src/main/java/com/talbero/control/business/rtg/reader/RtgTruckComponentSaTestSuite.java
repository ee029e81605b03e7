/*
 * Checks how RtgTruckComponent builds and updates the trucks of the RTG sequencer model. Most
 * tests build a lane-A model with RtgModelBuilder, write it through the harness and may then edit
 * the stored entities in a session. They then run the full sequencer or only its data provider and
 * assert on the trucks and moves that come out. The remaining tests call component methods
 * directly, using EasyMock mocks and a BasicRtgDataProviderContext. Order matters: the model must
 * be written before entities can be loaded by the gkeys the builder recorded, and any session edit
 * must finish before the run so the sequencer reads the changed state.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.log4j.Level;
import org.easymock.Capture;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

import static com.google.common.collect.Sets.newHashSet;
import static java.lang.Boolean.FALSE;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Inherits harness(), session(), getEntity() and the runRtgSequencer helpers. Each test uses a
 * fresh builder, component or mocks, so no state is shared between tests.
 */
@SuppressWarnings("UnstableApiUsage")
public class RtgTruckComponentSaTestSuite extends BaseN4Test implements RtgMixin {
  
  /**
   * A vessel discharge whose carry WI is FETCH_UNDERWAY, with the truck in transit, must give
   * exactly one move, the transfer-in, and no extra move bringing the truck to the transfer point.
   */
  @Test
  public void testVesselDischargeTruckNotCarryUnderway() {
    // Create a model
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // Write a model to db
    builder.createCrane().coveringEntireLane();
    // withTruckInTransit gives the move a carry WI, which setCarryWiMoveStage needs because it
    // asserts the carry WI gkey is non-null.
    builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
        .to(builder.coordinate("A1", 1, 1, 1)).withTruckInTransit();
    // Must come before setCarryWiMoveStage, which loads the carry WI from the database by its
    // gkey.
    harness().writeModel(builder);
    // Set it to fetch underway
    setCarryWiMoveStage(builder.move(0), WiMoveStageEnum.FETCH_UNDERWAY);
    // Run Rtg sequencer, we shouldn't bring truck to transfer point
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    // Together with the next line: one move in total and one with purpose TRANSFER_IN, so the only
    // move is the transfer-in.
    results.assertMoveCount(1);
    results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
  }
  
  /**
   * An inbound move whose truck sits in transfer zone block T1 must produce a model truck that is
   * IN_TZ and placed in T1's bin.
   */
  @Test
  public void testTruckInTz() {
    // Create a new model.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // Create a load from Tractor at TZ(T1) to Coordinate(A1,1,1,1), don't create a later move.
    builder.createCrane().coveringEntireLane();
    // No later move is added, so the single truck below belongs to this move alone.
    builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1)).withTruckInTz(builder.findBlockByName("T1"));
    // Write the model into the db.
    harness().writeModel(builder);
    // Run only the data provider up to the point of interest.
    IRtgModel results = runRtgSequencerDataProvider(builder.getLaneName());
    // getOnlyElement throws if there are zero or several trucks, so this also asserts exactly one
    // truck.
    ITruck modelTruck = Iterables.getOnlyElement(results.getTrucks());
    assertEquals("Truck should be arrived in TZ", ITruckProperties.ArrivalStage.IN_TZ, modelTruck.getTruckArrivalStage());
    assertEquals("Truck should be at the same bin as in written model",
        builder.findBlockByName("T1").getBlockGkey(),
        modelTruck.getTruckPosition().getBinGkey()
    );
  }
  
  /**
   * Road-truck version of the TZ test for a delivery; it also checks that the TZ arrival time
   * comes from the truck visit details.
   */
  @Test
  public void testRoadTruckInTz() {
    // Create a new model.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // An explicit arrival time, ten seconds before the builder's now, so the check at the end can
    // tell that this value reached the truck.
    Date testDate = builder.nowMinus(10, TimeUnit.SECONDS);
    // Create a delivery from Coordinate(A1,5,1,1) with the road truck in TZ(T1).
    builder.createCrane().coveringEntireLane();
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(builder.coordinate("A1", 5, 1, 1)).withTruckInTz(builder.findBlockByName("T1"), testDate);
    // Write the model into the db.
    harness().writeModel(builder);
    // Run only the data provider up to the point of interest.
    IRtgModel results = runRtgSequencerDataProvider(builder.getLaneName());
    ITruck modelTruck = Iterables.getOnlyElement(results.getTrucks());
    assertEquals("Truck should be arrived in TZ", ITruckProperties.ArrivalStage.IN_TZ, modelTruck.getTruckArrivalStage());
    assertEquals("Truck should be at the same bin as in written model",
        builder.findBlockByName("T1").getBlockGkey(),
        modelTruck.getTruckPosition().getBinGkey()
    );
    // Date.equals compares millisecond values, so the stored time must survive the database round
    // trip exactly.
    assertEquals("Truck should be getting date from truckVisitDetails",testDate,modelTruck.getTruckTzArrivalTime());
  }



  /**
   * The filter must accept an EXCLUDED, non-intrastack candidate and reject an INCLUDED intrastack
   * one.
   */
  @Test
  public void testFilter() {
    final Predicate<IRtgCandidateMove> filter = new RtgTruckComponent().filter();

    final IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
    // getState is allowed any number of calls, but isIntrastack uses EasyMock's default of exactly
    // one, so verify fails unless the filter reads it once.
    expect(move.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();
    expect(move.isIntrastack()).andReturn(false);
    replay(move);
    assertTrue(filter.test(move));
    verify(move);

    final IRtgCandidateMove move1 = createMock(IRtgCandidateMove.class);
    expect(move1.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
    expect(move1.isIntrastack()).andReturn(true);
    replay(move1);
    assertFalse(filter.test(move1));
    verify(move1);
  }

  /**
   * Two inbound moves must give two map entries in _terminalTrucks and two distinct ITruck values,
   * each linked both ways to its own move.
   */
  @Test
  public void testMultipleInboundMoves() {
    // Create a model
    final RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
    // Write a model to db
    harness().writeModel(builder);
    // The config provider is kept so the same component instance used during the run can be
    // fetched afterwards and its _terminalTrucks inspected.
    final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
    final RtgSequencerResults results = runRtgSequencer(
        builder.getLaneName(), configProvider
    ).assertMoveCount(2);
    final RtgTruckComponent component = configProvider.getComponent(RtgTruckComponent.class);
    // 2 trucks expected, one per move.
    assertEquals("unexpected number of map entries", 2, component._terminalTrucks.size());
    // The hash set collapses values that are equal, so a size of 2 shows the two entries do not
    // share one truck.
    assertEquals("unexpected number of ITruck objects", 2, newHashSet(component._terminalTrucks.values()).size());
    for (IRtgCandidateMove m : results.getCandidateMoves()) {
      // Each move points to its dedicated truck instance.
      assertSame(m.getTruck(), m.getMove().getTruck());
      assertTrue(m.getTruck().getTruckMoves().contains(m.getMove()));
    }
  }

  /**
   * Outbound twin of testMultipleInboundMoves, with the same expectations on the truck map and the
   * move-truck links.
   */
  @Test
  public void testMultipleOutboundMoves() {
    // Create a model
    final RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(2);
    // Write a model to db
    harness().writeModel(builder);
    final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
    final RtgSequencerResults results = runRtgSequencer(
        builder.getLaneName(), configProvider
    ).assertMoveCount(2);
    final RtgTruckComponent component = configProvider.getComponent(RtgTruckComponent.class);
    // 2 trucks expected, one per move.
    assertEquals("unexpected number of map entries", 2, component._terminalTrucks.size());
    assertEquals("unexpected number of ITruck objects", 2, newHashSet(component._terminalTrucks.values()).size());
    for (IRtgCandidateMove m : results.getCandidateMoves()) {
      // Each move points to its dedicated truck instance.
      assertSame(m.getTruck(), m.getMove().getTruck());
      assertTrue(m.getTruck().getTruckMoves().contains(m.getMove()));
    }
  }

  /**
   * Passing a null date to setTruckTpArrivalTime must set the model's reference date instead, not
   * null.
   */
  @Test
  public void testSetTruckArrivalTimeAtTpUsesDefault() {
    final ITruck truck = createMock(ITruck.class);
    final Capture<Date> arrivalTime = new Capture<>();
    // Called before replay, this records an expectation of exactly one call and captures the Date
    // argument for the check below.
    truck.setTruckTpArrivalTime(capture(arrivalTime));
    replay(truck);
    final RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
    final RtgTruckComponent component = new RtgTruckComponent();
    final IRtgDataProviderContext context = new BasicRtgDataProviderContext();
    // The fallback date is read from the model stored under RTG_MODEL, so the context must be set
    // on the component before the call.
    context.putValue(IRtgDataProviderContext.RTG_MODEL, model);
    component.setContext(context);
    // Verify that the reach arrival time is not set null.
    component.setTruckTpArrivalTime(truck, null);
    // assertSame requires the very Date instance returned by getReferenceDate, not an equal copy.
    assertSame(model.getReferenceDate(), arrivalTime.getValue());
    verify(truck);
  }

  /**
   * Same fallback check as above, for the TZ arrival time setter.
   */
  @Test
  public void testSetTruckArrivalInTzTimeUsesDefault() {
    final ITruck truck = createMock(ITruck.class);
    final Capture<Date> arrivalTime = new Capture<>();
    truck.setTruckTzArrivalTime(capture(arrivalTime));
    replay(truck);
    final RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
    final RtgTruckComponent component = new RtgTruckComponent();
    final IRtgDataProviderContext context = new BasicRtgDataProviderContext();
    context.putValue(IRtgDataProviderContext.RTG_MODEL, model);
    component.setContext(context);
    // Verify that the tz arrival time is not set null.
    component.setTruckTzArrivalTime(truck, null);
    assertSame(model.getReferenceDate(), arrivalTime.getValue());
    verify(truck);
  }

  // If an inter block container is going towards original block/row/bay/tier to release container, we should expect the trucks
  // on RTG model.

  @Test
  public void testInterBlockInboundTruckGoingToOrigin() {
    // An inter-block yard move from T1 into A1, whose truck's job step is TOROWTOCOLLECTCNTR, must
    // still yield its move from the data provider.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    final IRtgMove sourceMove = builder.createInboundMove().from(builder.coordinate("T1", 1, 1, 1)).to(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(WiMoveKindEnum.YardMove).withTruckInTransit();
    harness().writeModel(builder);
    // Runs after writeModel because the helper reaches the truck through the stored carry WI's ITV
    // work assignment.
    setTruckJobStep(sourceMove, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    final IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
    assertEquals(1L, result.getMoves().size());
  }

  /**
   * Same as above, but the truck has already arrived at T2 with job step ATROWTOCOLLECTCNTR; the
   * move must still appear.
   */
  @Test
  public void testInterBlockInboundTruckAtOrigin() {
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    final IRtgMove sourceMove = builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(WiMoveKindEnum.YardMove).withTruckArrivedAt(builder.coordinate("T2", 1, 1, 1));
    harness().writeModel(builder);
    setTruckJobStep(sourceMove, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    final IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
    assertEquals(1L, result.getMoves().size());
  }

  /**
   * An outbound yard move from A1 to T1 with carry underway and job step TOROWTODROPCNTR must
   * still be kept as one move.
   */
  @Test
  public void testInterBlockOutboundTruckLeft() {
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    final IRtgMove sourceMove = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1))
        .withMoveKind(WiMoveKindEnum.YardMove).withTruckInTransit();
    harness().writeModel(builder);
    // Each helper opens its own session; both must differ from the written state, or their
    // assertNotSame checks fail.
    setCarryWiMoveStage(sourceMove, WiMoveStageEnum.CARRY_UNDERWAY);
    setTruckJobStep(sourceMove, CheJobStepStateEnum.TOROWTODROPCNTR);
    final IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
    assertEquals(1L, result.getMoves().size());
  }

  @Test
  public void testIntrastack() {
    // An intrastack move inside A1 must keep its container id, have no carry WI, and report no
    // truck at the transfer point, dispatched or in transit.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    final IRtgMove sourceMove = builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 5, 1, 1));
    harness().writeModel(builder);
    final String sourceCntrId =sourceMove.getContainerId();
    final IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
    // Iterators.get throws IndexOutOfBoundsException on an empty iterator, so reaching the next
    // line already means at least one move exists.
    final IRtgMove resultMove = Iterators.get(result.getMoves().iterator(), 0);
    assertNotNull(resultMove);
    assertEquals(sourceCntrId, resultMove.getContainerId());
    assertNull(resultMove.getCarryWiGkey());
    assertTrue(resultMove.isIntrastack());
    assertFalse(resultMove.isTruckArrivalStageAtTp());
    assertFalse(resultMove.isTruckDispatched());
    assertFalse(resultMove.isTruckArrivalStageTransit());
  }

  @Test
  public void testCreateTruckCoordinateWithNull() {
    final RtgTruckComponent component = new RtgTruckComponent();
    // A null position gives a null coordinate.
    assertNull(component.createCoordinateWithExpectedBinLevel(null, 4L));
  }

  @Test
  public void testCreateTruckCoordinateNullPosBin() {
    // A new LocPosition has no bin set, and that too must give null.
    final LocPosition pos = new LocPosition();
    final RtgTruckComponent component = new RtgTruckComponent();
    assertNull(component.createCoordinateWithExpectedBinLevel(pos, 4L));
  }

  /**
   * When the coordinate provider has no coordinate for the bin's gkey,
   * createCoordinateWithExpectedBinLevel must return null.
   */
  @Test
  public void testCreateTruckCoordinateBinNotInLane() {
    final LocPosition pos = new LocPosition();
    final YardStack yardStack = createMock(YardStack.class);
    pos.setPosBin(yardStack);
    // The gkey may be read any number of times; getBinLevel uses the default of exactly one call,
    // which verify enforces.
    expect(yardStack.getAbnGkey()).andReturn(-1L).anyTimes();
    expect(yardStack.getBinLevel()).andReturn(4L);
    final IBinCoordinateProvider provider = createMock(IBinCoordinateProvider.class);
    // getCoordinate() returns an empty optional if no coordinate can be found or if the bin isn't in the current lane.
    expect(provider.getCoordinate(-1L)).andReturn(Optional.empty()).once();
    replay(yardStack, provider);
    final RtgTruckComponent component = new RtgTruckComponent();
    final IRtgDataProviderContext context = new BasicRtgDataProviderContext();
    context.putValue(IRtgDataProviderContext.COORDINATE_PROVIDER, provider);
    // The provider is found through COORDINATE_PROVIDER in the context, so the context must be set
    // before the call.
    component.setContext(context);
    assertNull(component.createCoordinateWithExpectedBinLevel(pos, 4L));
    verify(yardStack, provider);
  }

  /**
   * Road trucks are cached per visit details gkey and per direction: repeating the same inbound
   * move returns the same truck, while a different visit or the outbound direction gives another
   * truck.
   */
  @Test
  public void testFindOrCreateRoadTruck() {
    final TruckVisitDetails tvdA = createMock(TruckVisitDetails.class);
    expect(tvdA.getCvdGkey()).andReturn(1L).anyTimes();
    final TruckVisitDetails tvdB = createMock(TruckVisitDetails.class);
    expect(tvdB.getCvdGkey()).andReturn(2L).anyTimes();
    final IRtgCandidateMove inboundMoveA = createMock(IRtgCandidateMove.class);
    expect(inboundMoveA.getInstructionType()).andReturn(CheInstructionTypeEnum.ASC_INBOUND).anyTimes();
    expect(inboundMoveA.findResource(IRtgCandidateMove.TRUCK_VISIT_DETAILS)).andReturn(tvdA).anyTimes();
    final IRtgCandidateMove inboundMoveB = createMock(IRtgCandidateMove.class);
    expect(inboundMoveB.getInstructionType()).andReturn(CheInstructionTypeEnum.ASC_INBOUND).anyTimes();
    expect(inboundMoveB.findResource(IRtgCandidateMove.TRUCK_VISIT_DETAILS)).andReturn(tvdB).anyTimes();
    final IRtgCandidateMove outboundMoveA = createMock(IRtgCandidateMove.class);
    expect(outboundMoveA.getInstructionType()).andReturn(CheInstructionTypeEnum.ASC_OUTBOUND).anyTimes();
    expect(outboundMoveA.findResource(IRtgCandidateMove.TRUCK_VISIT_DETAILS)).andReturn(tvdA).anyTimes();
    replay(inboundMoveA, inboundMoveB, outboundMoveA, tvdA, tvdB);

    // A single component is used for all calls, so any cache it holds lives across them; no
    // context is needed for this method.
    final RtgTruckComponent component = new RtgTruckComponent();
    // Two inbound moves with the same truck details to return the same truck; two inbound with different truck details to return different trucks.
    assertSame(component.findOrCreateRoadTruck(inboundMoveA), component.findOrCreateRoadTruck(inboundMoveA));
    // tvdA and tvdB return gkeys 1 and 2, so the two inbound moves must map to different trucks.
    assertNotSame(component.findOrCreateRoadTruck(inboundMoveA), component.findOrCreateRoadTruck(inboundMoveB));
    // Outbound moves with the same truck details as an inbound move yield a different truck
    assertNotSame(component.findOrCreateRoadTruck(inboundMoveA), component.findOrCreateRoadTruck(outboundMoveA));
    verify(inboundMoveA, inboundMoveB, outboundMoveA, tvdA, tvdB);
  }

  @Test
  public void testUpdateRoadTruckDoesNotModifyAlreadyArrivedTruck() {
    // A delivery whose truck already arrived at T1, plus a twin carry, must share one truck, and
    // adding the twin must not move the first move out of the arrived-at-TP stage.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    builder.createOutboundMove()
      .withMoveKind(WiMoveKindEnum.Delivery)
      .from(builder.coordinate("A1", 1, 1, 1))
      .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 5, 1, 1));
    harness().writeModel(builder);
    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(2);
    final List<IRtgMove> moves = results.getModel().getMoves();
    // Depends on the model keeping the moves in creation order, delivery first and twin second.
    assertSame(moves.get(0).getTruck(), moves.get(1).getTruck());
    assertTrue(moves.get(0).isTruckArrivalStageAtTp());
  }

  /**
   * Clearing the truck visit's next stage must exclude the one candidate so no move is produced.
   */
  @Test
  public void testUpdateRoadTruckNullNextStage() {
    final RtgModelBuilder builder = createSingleDeliveryWithTruckArrived();
    harness().writeModel(builder);

    session().openAndRun(() -> {
      // The writer records the visit details gkey on the truck's resources; findResource returns
      // Object, hence the cast.
      final Long tvdGkey = (Long)builder.move(0).getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
      final TruckVisitDetails tvd = (TruckVisitDetails)getEntity(TruckVisitDetails.class, tvdGkey);
      tvd.setNextStageId((String)null);
    });
    runRtgSequencer(builder.getLaneName())
      .assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED)
      .assertMoveCount(0);
  }

  @Test
  public void testUpdateRoadTruckInfoSkipsMovesWithMissingProperties() {
    // A default EasyMock mock rejects unexpected calls, so each case below also proves
    // updateRoadTruckInfo stops checking after the first missing key.
    final IRtgCandidateMove candidateMove = createMock(IRtgCandidateMove.class);
    final RtgTruckComponent component = new RtgTruckComponent();

    // Check everything for null TVD
    expect(candidateMove.containsKey(IRtgCandidateMove.TRUCK_VISIT_DETAILS)).andReturn(false);
    candidateMove.addAuditMessage(Level.DEBUG, "cannot update road truck info, required information is missing");
    expectLastCall();
    replay(candidateMove);
    component.updateRoadTruckInfo(candidateMove);
    verify(candidateMove);

    // Check everything for null TT
    reset(candidateMove);
    expect(candidateMove.containsKey(IRtgCandidateMove.TRUCK_VISIT_DETAILS)).andReturn(true);
    expect(candidateMove.containsKey(IRtgCandidateMove.TRUCK_TRANSACTION)).andReturn(false);
    candidateMove.addAuditMessage(Level.DEBUG, "cannot update road truck info, required information is missing");
    expectLastCall();
    replay(candidateMove);
    component.updateRoadTruckInfo(candidateMove);
    verify(candidateMove);

    // Check everything for null EL
    reset(candidateMove);
    expect(candidateMove.containsKey(IRtgCandidateMove.TRUCK_VISIT_DETAILS)).andReturn(true);
    expect(candidateMove.containsKey(IRtgCandidateMove.TRUCK_TRANSACTION)).andReturn(true);
    expect(candidateMove.containsKey(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE)).andReturn(false);
    candidateMove.addAuditMessage(Level.DEBUG, "cannot update road truck info, required information is missing");
    expectLastCall();
    replay(candidateMove);
    component.updateRoadTruckInfo(candidateMove);
    verify(candidateMove);
    // This last reset leaves the mock with no pending expectations.
    reset(candidateMove);
  }

  @Test
  public void testUpdateRoadTruckInvalidTvdStatus() {
    // A truck visit in TROUBLE status must exclude the candidate and give no moves.
    final RtgModelBuilder builder = createSingleDeliveryWithTruckArrived();
    harness().writeModel(builder);

    session().openAndRun(() -> {
      final Long tvdGkey = (Long)builder.move(0).getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
      final TruckVisitDetails tvd = (TruckVisitDetails)getEntity(TruckVisitDetails.class, tvdGkey);
      tvd.setTvdtlsStatus(TruckVisitStatusEnum.TROUBLE);
    });
    runRtgSequencer(builder.getLaneName())
      .assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED)
      .assertMoveCount(0);
  }

  /**
   * A null exchange lane on the truck visit details is tolerated: the candidate is ACCEPTED and
   * one move results.
   */
  @Test
  public void testUpdateRoadTruckNullTvdExchangeLane() {
    final RtgModelBuilder builder = createSingleDeliveryWithTruckArrived();
    harness().writeModel(builder);

    session().openAndRun(() -> {
      final Long tvdGkey = (Long)builder.move(0).getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
      final TruckVisitDetails tvd = (TruckVisitDetails)getEntity(TruckVisitDetails.class, tvdGkey);
      tvd.setTvdtlsExchangeLane(null);
    });
    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results
      .assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED)
      .assertMoveCount(1);
  }

  @Test
  public void testUpdateRoadTruckNullLaneInTime() {
    // When the appointed lane's lane-in time is null, the move's TP arrival time must equal the
    // model's reference date.
    final RtgModelBuilder builder = createSingleDeliveryWithTruckArrived();
    harness().writeModel(builder);

    session().openAndRun(() -> {
      // Unlike the visit details gkey, the transaction gkey is stored on the move's own resources
      // rather than on the truck's.
      final Long tranGkey = (Long)builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY);
      final TruckTransaction truckTransaction = (TruckTransaction)getEntity(TruckTransaction.class, tranGkey);
      final ExchangeLane lane = truckTransaction.getTranAppointedExchangeLane();
      // A null lane-in-time is acceptable; the reference date should be used instead.
      lane.setLaneInLaneTime(null);
    });
    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    assertEquals(
      results.getModel().getReferenceDate(),
      results.getOnlyMove().getTruckTpArrivalTime()
    );
  }

  @Test
  public void testUpdateRoadTruckInvalidLocPosition() {
    // An unknown truck visit position must leave the truck in the transit arrival stage.
    final RtgModelBuilder builder = createSingleDeliveryWithTruckArrived();
    harness().writeModel(builder);

    session().openAndRun(() -> {
      final Long tvdGkey = (Long)builder.move(0).getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
      final TruckVisitDetails tvd = (TruckVisitDetails)getEntity(TruckVisitDetails.class, tvdGkey);
      // With an unknown position the truck should be treated as in transit.
      tvd.setTvdtlsPosition(LocPosition.getUnknownPosition());
    });
    final IRtgMove move = runRtgSequencer(builder.getLaneName()).getOnlyMove();
    assertTrue("truck should be in transit", move.isTruckArrivalStageTransit());
  }

  @Test
  public void testTransferInAfterBinlessYardPositionUpdate() {
    // Runs the shared scenario below with a position string that has no bin.
    testWithNoBinPositionUpdate("Y:xxxx");
  }
  
  @Test
  public void testTransferInAfterBinlessNonYardPositionUpdate() {
    // Same shared scenario with a second position string that has no bin.
    testWithNoBinPositionUpdate("x:xxxx");
  }

  @Test
  public void testFindCarryCheMaybeNullWhenCarryWiMissing() {
    // With no carry WI there is no carry CHE, so the result is null.
    final IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
    expect(move.getCarryWi()).andReturn(null);
    replay(move);
    final RtgTruckComponent component = new RtgTruckComponent();
    assertNull(component.findCarryCheMaybeNull(move));
    verify(move);
  }

  @Test
  public void testFindCarryCheMaybeNull() {
    final Che itv = createMock(Che.class);
    final WorkInstruction wi = createMock(WorkInstruction.class);
    final IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
    expect(move.getCarryWi()).andReturn(wi);
    expect(wi.getWiItv()).andReturn(itv);
    replay(move, wi, itv);
    final RtgTruckComponent component = new RtgTruckComponent();
    assertSame(itv, component.findCarryCheMaybeNull(move));
    verify(move, wi, itv);
  }

  @Test
  public void testMultipleMovesReferenceSameTruckThroughStaleItvWorkAssignment() {
    // Two outbound moves with trucks in transit. The first carry WI's ITV is then removed, but its
    // ITV work assignment is pointed at the second move's truck; that truck must still not count
    // as carrying several containers.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    final IRtgMove move0 = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1))
      .withTruckInTransit();
    final IRtgMove move1 = builder.createOutboundMove().from(builder.coordinate("A1", 1, 2, 1)).to(builder.coordinate("T1", 1, 1, 1))
      .withTruckInTransit();
    harness().writeModel(builder);
    session().openAndRun(() -> {
      final WorkInstruction carryWi = (WorkInstruction)getEntity(WorkInstruction.class, move0.getCarryWiGkey());
      // Detach the ITV from the first carry WI and point its stale work assignment at the second move's truck.
      carryWi.updateWiItv(null);
      carryWi.updateWiEcStateItvDispatch(FALSE);
      // TT_GKEY holds the truck's CHE gkey; the cast matches the Serializable id type getEntity
      // takes.
      final Che truck = (Che)getEntity(Che.class, (Serializable)move1.getTruck().findResource(RtgModelBuilder.TT_GKEY));
      carryWi.getWiItvWorkAssignment().setWorkassignmentChe(truck);
      // Confirms the precondition the scenario relies on: the truck is still heading to the row to
      // collect.
      assertEquals(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, truck.getCheJobStepStateEnum());
    });
    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    final IRtgMove move = results.getMoveForContainer(move1.getContainerId());
    assertFalse("truck should not be carrying more than one container", move.isTruckMultiCarry());
  }

  @Test
  public void testExcludeMovesIfTruckIsNotDispatched() {
    // A delivery whose truck never arrived must be excluded, leaving no moves.
    final RtgModelBuilder builder = createSingleDeliveryWithTruckNotArrived();
    harness().writeModel(builder);
    runRtgSequencer(builder.getLaneName())
        .assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED)
        .assertMoveCount(0);
  }

  /**
   * Builds, without writing, one delivery from A1 whose road truck has arrived at T1. Callers
   * write it and then alter the stored visit or transaction.
   */
  private RtgModelBuilder createSingleDeliveryWithTruckArrived() {
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 5, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));
    return builder;
  }

  /**
   * Same delivery but with no truck attached, so the move has no truck arrival at all.
   */
  private RtgModelBuilder createSingleDeliveryWithTruckNotArrived() {
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 5, 1, 1));
    return builder;
  }

  /**
   * Loads the move's carry WI in its own session and sets the given stage. It asserts the move has
   * a carry WI and that the stage actually changes.
   */
  private void setCarryWiMoveStage(@NotNull final IRtgMove inRtgMove, @NotNull final WiMoveStageEnum inMoveStage) {
    assertNotNull(inRtgMove.getCarryWiGkey());
    session().openAndRun(() -> {
      final WorkInstruction carryWi = (WorkInstruction)getEntity(WorkInstruction.class, inRtgMove.getCarryWiGkey());
      assertNotNull(carryWi);
      assertNotSame(inMoveStage, carryWi.getWiMoveStage());
      carryWi.updateWiMoveStage(inMoveStage);
    });
  }

  /**
   * Reaches the truck through the carry WI's ITV work assignment and sets its job step. A missing
   * carry WI, truck or unchanged step fails the test.
   */
  private void setTruckJobStep(@NotNull final IRtgMove inRtgMove, @NotNull final CheJobStepStateEnum inJobStep) {
    Assert.assertNotNull(inRtgMove.getCarryWiGkey());
    session().openAndRun(() -> {
      final WorkInstruction carryWi = (WorkInstruction) getEntity(WorkInstruction.class, inRtgMove.getCarryWiGkey());
      assertNotNull(carryWi);
      final Che truck = carryWi.getWiItvWorkAssignment().getWorkassignmentChe();
      assertNotNull(truck);
      truck.getCheJobStepStateEnum();
      assertNotSame(inJobStep, truck.getCheJobStepStateEnum());
      truck.setCheJobStepStateEnum(inJobStep);
    });
  }
  
  /**
   * An inbound move from T1 whose truck is in the TZ. The truck is then sent toward the row to
   * drop and given a position without a bin, and must be rebuilt in transit with no position.
   */
  private void testWithNoBinPositionUpdate(final String inPosUpdate) {
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    final ICoordinate tzPoint = builder.coordinate("T1", 1, 1, 1);
    builder.createCrane().coveringEntireLane();
    // Create a work instruction INBOUND from TZ -> LOC
    final IRtgMove move = builder.createInboundMove()
        .from(tzPoint)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckInTz(builder.findBlockByName("T1"));
    // Write the model into the database
    harness().writeModel(builder);
    // Update the truck's job step to TOROWTODROPCNTR and its last position in the database.
    session().openAndRun(() -> {
      // The truck's CHE gkey is taken from the TT_GKEY resource the builder put on the model
      // truck.
      final Che che = (Che) getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
      che.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
      // The new last position is the given string, which carries no bin.
      che.updateCheLastPosition(inPosUpdate);
    });
    // Run only the data provider up to the point of interest.
    IRtgModel results = runRtgSequencerDataProvider(builder.getLaneName());
    // getOnlyElement also requires that exactly one truck was built.
    final ITruck modelTruck = Iterables.getOnlyElement(results.getTrucks());
    assertEquals(
        "Truck should be in transit",
        ITruckProperties.ArrivalStage.TRANSIT,
        modelTruck.getTruckArrivalStage()
    );
    // Without a bin in the last position, the truck has no position.
    assertNull(modelTruck.getTruckPosition());
  }
}
