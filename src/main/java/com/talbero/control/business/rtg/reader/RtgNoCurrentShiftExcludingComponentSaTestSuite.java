/*
 * Tests a sequencer component that marks a candidate RTG move EXCLUDED when the point of work
 * behind its work queue has no current work shift, and leaves it INCLUDED or ACCEPTED otherwise.
 * Most tests write a model through the harness, optionally save a shift with createTestWorkShift,
 * then call doRun against a mocked IRtgDataProviderContext. Others run the whole single-WI
 * sequencer with the component inserted after SingleWiTruckComponent. Persistent work happens
 * inside session().openAndRun or openAndGet, and the carry WI is loaded and set on the candidate
 * in the same session that calls doRun.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.UniquePkeys;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelDataSourceEnum;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.singlewi.SingleWiTruckComponent;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.hibernate.util.HibernateStatisticsUtil;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.unit.TimeUnit;
import com.talbero.framework.util.unit.UnitUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.easymock.EasyMock;
import org.hibernate.stat.Statistics;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertTrue;

/**
 * Test suite for class to exclude move if associated POW not running said move.
 */
public class RtgNoCurrentShiftExcludingComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

  /**
   * Load case: a shift is saved for the WI's queue POW, keyed by the outbound carrier visit of the
   * WI's to-position, so the component should find a current shift and keep the move INCLUDED.
   */
  @Test
  public void testDoNotExcludeMoveInPowWithCurrentShiftLoad() {
    RtgModelBuilder builder = newBuilderForLaneA();

    IRtgMove rtgMove = builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 2))
        .withMoveKind(WiMoveKindEnum.VeslLoad)
        .inVesselQueue1()
        .inQcPow1();

    harness().writeModels(builder);

    // The shift is saved in its own session, before the session that runs the component, so it
    // already exists when doRun looks for it.
    session().openAndRun(() -> {
      WorkInstruction carryWi = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
      CarrierVisit cv = carryWi.getWiToPosition().resolveOutboundCarrierVisit();
      createTestWorkShift(carryWi.getWiWqShiftPow(), cv.getLocId());
    });

    IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);

    // anyTimes lets the component ask for the candidate list and the model as often as it needs,
    // including never, so verify at the end does not depend on how many calls the component makes.
    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getCandidateMoves()).andReturn(Collections.singletonList(candidateMove)).anyTimes();
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builder).anyTimes();
    replay(context);

    session().openAndRun(() -> {
      RtgNoCurrentShiftExcludingComponent component = new RtgNoCurrentShiftExcludingComponent();
      // The context is assigned to the field directly, so doRun uses this mock and no real data
      // provider.
      component._context = context;

      WorkInstruction carryWi = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
      // The carry WI is loaded inside the session that calls doRun, so it belongs to that open
      // session while the component reads it.
      candidateMove.setCarryWi(carryWi);
      component.doRun();
    });

    // The state is read after the session has closed, because the candidate object keeps the
    // result.
    Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove.getState());
    verify(context);
  }

  /**
   * Discharge case with two moves in the same vessel queue and QC POW but only one saved shift,
   * built from the first move's visit; both are expected INCLUDED, so that one shift covers every
   * move on that POW and visit.
   */
  @Test
  public void testDoNotExcludeMoveInPowWithCurrentShiftDisch() {
    RtgModelBuilder builder = newBuilderForLaneA();

    IRtgMove rtgMove1 = builder.createInboundMove()
        .to(builder.coordinate("A1", 1, 1, 2))
        .withMoveKind(WiMoveKindEnum.VeslDisch)
        .inVesselQueue1()
        .inQcPow1();
    IRtgMove rtgMove2 = builder.createInboundMove()
        .to(builder.coordinate("A1", 1, 2, 2))
        .withMoveKind(WiMoveKindEnum.VeslDisch)
        .inVesselQueue1()
        .inQcPow1();

    harness().writeModels(builder);
    session().openAndRun(() -> {
      WorkInstruction carryWi = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove1.getCarryWiGkey());
      // For a discharge the visit comes from the inbound carrier visit of the from-position, not
      // from the outbound visit of the to-position used in the load case.
      CarrierVisit cv = carryWi.getWiFromPosition().resolveInboundCarrierVisit();
      createTestWorkShift(carryWi.getWiWqShiftPow(), cv.getLocId());
    });

    IRtgCandidateMove candidateMove1 = new RtgCandidateMove(rtgMove1);
    IRtgCandidateMove candidateMove2 = new RtgCandidateMove(rtgMove2);

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getCandidateMoves()).andReturn(Arrays.asList(candidateMove1, candidateMove2)).anyTimes();
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builder).anyTimes();
    replay(context);

    session().openAndRun(() -> {
      LocPosition fromPos1 = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove1.getCarryWiGkey()).getWiFromPosition();
      LocPosition fromPos2 = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove2.getCarryWiGkey()).getWiFromPosition();
      // Each from-position is stored on its candidate under QUERY_WI_FROM_POS before doRun, inside
      // the same session that loaded it.
      candidateMove1.putValue(IRtgCandidateMove.QUERY_WI_FROM_POS, fromPos1);
      candidateMove2.putValue(IRtgCandidateMove.QUERY_WI_FROM_POS, fromPos2);
      RtgNoCurrentShiftExcludingComponent component = new RtgNoCurrentShiftExcludingComponent();
      component._context = context;

      WorkInstruction carryWi1 = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove1.getCarryWiGkey());
      candidateMove1.setCarryWi(carryWi1);
      WorkInstruction carryWi2 = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove2.getCarryWiGkey());
      candidateMove2.setCarryWi(carryWi2);
      component.doRun();
    });

    Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove1.getState());
    Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove2.getState());
    verify(context);
  }

  /**
   * Yard-move case: there is no vessel queue or QC POW, so the shift is tied to the POW named
   * "RTG" with a null visit and linked to the carry work queue as its first related shift.
   */
  @Test
  public void testDoNotExcludeMoveInPowWithCurrentShiftYard() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    IRtgMove rtgMove = builder.createInboundMove()
        .to(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(WiMoveKindEnum.YardMove);

    harness().writeModels(builder);

    session().openAndRun(() -> {
      WorkInstruction carryWi = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
      WorkQueue carryWq = carryWi.getWiWorkQueue();
      // The POW is looked up by name in the thread's current yard, so this test needs the harness
      // model to contain a POW called "RTG".
      PointOfWork anyPow = PointOfWork.findPointOfWorkByName("RTG", ContextHelper.getThreadYardKey());
      WorkShift workShift = createTestWorkShift(anyPow, null);
      // Linking the shift to the work queue lets the component reach it from the queue alone,
      // because no carrier visit is involved.
      carryWq.updateWqFirstRelatedShift(workShift);
    });

    IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getCandidateMoves()).andReturn(Collections.singletonList(candidateMove)).anyTimes();
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builder).anyTimes();
    replay(context);

    session().openAndRun(() -> {
      LocPosition fromPos = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey()).getWiFromPosition();
      candidateMove.putValue(IRtgCandidateMove.QUERY_WI_FROM_POS, fromPos);
      RtgNoCurrentShiftExcludingComponent component = new RtgNoCurrentShiftExcludingComponent();
      component._context = context;

      WorkInstruction carryWi = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
      candidateMove.setCarryWi(carryWi);
      component.doRun();
    });

    Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove.getState());
    verify(context);
  }

  /**
   * Same load move as the first test, but no shift is saved, so the component should find no
   * current shift for the QC POW and mark the move EXCLUDED.
   */
  @Test
  public void testExcludeMovePowWithNoCurrentShift() {
    RtgModelBuilder builder = newBuilderForLaneA();

    IRtgMove rtgMove = builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 2))
        .withMoveKind(WiMoveKindEnum.VeslLoad)
        .inVesselQueue1()
        .inQcPow1();

    harness().writeModels(builder);

    IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getCandidateMoves()).andReturn(Collections.singletonList(candidateMove)).anyTimes();
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builder).anyTimes();
    replay(context);

    session().openAndRun(() -> {
      RtgNoCurrentShiftExcludingComponent component = new RtgNoCurrentShiftExcludingComponent();
      component._context = context;

      WorkInstruction carryWi = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
      candidateMove.setCarryWi(carryWi);
      component.doRun();
      // Here the state is asserted inside the session, directly after doRun.
      Assert.assertEquals(IRtgCandidateMove.State.EXCLUDED, candidateMove.getState());
    });

    verify(context);
  }

  /**
   * No shift is saved, but the truck is already in transit; the move is expected to stay INCLUDED,
   * so a move already under way is not dropped.
   */
  @Test
  public void testDoNotExcludeInTransitMoveInPowWithNoCurrentShift() {
    RtgModelBuilder builder = newBuilderForLaneA();

    IRtgMove rtgMove = builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 2))
        .withMoveKind(WiMoveKindEnum.VeslLoad)
        .withTruckInTransit()
        .inVesselQueue1()
        .inQcPow1();

    harness().writeModels(builder);

    IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getCandidateMoves()).andReturn(Collections.singletonList(candidateMove)).anyTimes();
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builder).anyTimes();
    replay(context);

    session().openAndRun(() -> {
      RtgNoCurrentShiftExcludingComponent component = new RtgNoCurrentShiftExcludingComponent();
      component._context = context;

      WorkInstruction carryWi = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
      candidateMove.setCarryWi(carryWi);
      component.doRun();
    });

    Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove.getState());
    verify(context);
  }

  /**
   * Confirms that a {@link BasicRtgMove} missing a PoW is excluded.
   */
  @Test
  public void testExcludeMoveMissingPow() {

    // Generate work queue mock object
    WorkQueue carryWq = createMock(WorkQueue.class);
    // Each mocked value has a call count. Verify fails if fewer calls happen, and a default mock
    // throws at once on an extra call, so the missing-POW path must read the POW and queue name
    // exactly once.
    expect(carryWq.getPointOfWorkForWorkQueue()).andReturn(null).once();
    expect(carryWq.getWqName()).andReturn("test").once();

    // Generate carrier visit mock object
    CarrierVisit cv = createMock(CarrierVisit.class);
    // The visit and position mocks give the component an outbound visit ref for this VeslLoad WI,
    // so the only thing missing on this path is the POW.
    expect(cv.getLocId()).andReturn("Vessel");

    // Generate loc position mock object
    LocPosition carryPos = createMock(LocPosition.class);
    expect(carryPos.resolveOutboundCarrierVisit()).andReturn(cv);

    // Generate work instruction mock object
    WorkInstruction carryWi = createMock(WorkInstruction.class);
    // The work queue is read twice on this path, once to get its POW and once more later; a third
    // read would fail the test.
    expect(carryWi.getWiWorkQueue()).andReturn(carryWq).times(2);
    // A gkey of -1 does not match any persisted WI, which is fine because this test opens no
    // session and touches no database.
    expect(carryWi.getWiGkey()).andReturn(-1L).once();
    expect(carryWi.getWiToPosition()).andReturn(carryPos).once();
    expect(carryWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();

    // Replay the MOCKs.
    replay(carryWq, carryWi, carryPos, cv);

    // Generate rtg move, candidate rtg move, and setup associated carry work instruction
    IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
    // A plain BasicRtgMove of instruction type ASC_OUTBOUND stands in for a built model move,
    // since only the carry WI mock matters here.
    IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);
    candidateMove.setCarryWi(carryWi);

    // Call the RTG no current shift excluding component.
    RtgNoCurrentShiftExcludingComponent component = new RtgNoCurrentShiftExcludingComponent();
    // excludeMovesInPowNoCurrentShift is called on the single candidate directly, without doRun or
    // a context, so the component's _context stays unset.
    component.excludeMovesInPowNoCurrentShift(candidateMove);
    Assert.assertEquals(IRtgCandidateMove.State.EXCLUDED, candidateMove.getState());

    // Verify Mocks.
    verify(carryWq, carryWi, carryPos, cv);
  }

  /**
   * Full sequencer run with a crane covering the lane and no saved shift: the only candidate
   * should end EXCLUDED, so the sequencer produces zero moves.
   */
  @Test
  public void testExcludeMovePowWithNoCurrentShiftSeqRun() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 2))
        .withMoveKind(WiMoveKindEnum.VeslLoad)
        .inVesselQueue1()
        .inQcPow1();

    harness().writeModels(builder);

    RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    // The component is inserted after SingleWiTruckComponent, so it runs after that component in
    // the single-WI configuration.
    configProvider.insertComponentAfter(SingleWiTruckComponent.class, new RtgNoCurrentShiftExcludingComponent());
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);

    results.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED);
    results.assertMoveCount(0);
  }

  /**
   * Two sequencer runs over the same load move. With a current shift the move is ACCEPTED and one
   * move is produced. After the shift's start is set to the epoch the same move is EXCLUDED.
   */
  @Test
  public void testDoNotExcludeMovePowWithCurrentShiftLoadSeqRun() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    IRtgMove rtgMove = builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 2))
        .withMoveKind(WiMoveKindEnum.VeslLoad)
        .withEmt(new Date())
        .inVesselQueue1()
        .inQcPow1();

    harness().writeModels(builder);

    // openAndGet returns only the shift gkey, so a later session can reload the shift by key and
    // change it.
    long workShiftGkey = session().openAndGet(() -> {
      WorkInstruction carryWi = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
      CarrierVisit cv = carryWi.getWiToPosition().resolveOutboundCarrierVisit();
      return createTestWorkShift(carryWi.getWiWqShiftPow(), cv.getLocId()).getWorkshiftGkey();
    });

    RtgSequencerTestConfigProvider configProvider1 = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    configProvider1.insertComponentAfter(SingleWiTruckComponent.class, new RtgNoCurrentShiftExcludingComponent());
    RtgSequencerResults results1 = runRtgSequencer(builder.getLaneName(), configProvider1);

    results1.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED);
    results1.assertMoveCount(1);

    session().openAndRun(() -> {
      // The shift is reloaded by gkey in a new session; the second run seeing EXCLUDED depends on
      // this start-time change being saved when the session closes.
      WorkShift workShift = this.<WorkShift>getEntity(WorkShift.class, workShiftGkey);
      workShift.setWorkshiftStartTime(new Date(0)); // Move work shift start time to epoch so the shift is no longer current
    });

    RtgSequencerTestConfigProvider configProvider2 = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    configProvider2.insertComponentAfter(SingleWiTruckComponent.class, new RtgNoCurrentShiftExcludingComponent());
    // A fresh config provider and component are built for the second run instead of reusing the
    // first run's.
    RtgSequencerResults results2 = runRtgSequencer(builder.getLaneName(), configProvider2);

    results2.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED);
    results2.assertMoveCount(0);
  }

  /**
   * Discharge version of the two-run test with DATABASE as the model data source. It also checks
   * that a repeated run stays under a fixed number of Hibernate queries.
   */
  @Test
  public void testDoNotExcludeMovePowWithCurrentShiftDischSeqRun() {
    RtgModelBuilder builder = newBuilderForLaneA();
    // MODEL_DATA_SOURCE is set to DATABASE before the crane and move are created.
    builder.putValue(RtgModelBuilder.MODEL_DATA_SOURCE, RtgModelDataSourceEnum.DATABASE);
    builder.createCrane().coveringEntireLane();

    IRtgMove rtgMove = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.VeslDisch)
        .withEmt(new Date())
        .to(builder.coordinate("A1", 1, 1, 2))
        .inVesselQueue1()
        .inQcPow1();

    harness().writeModels(builder);

    long workShiftGkey = session().openAndGet(() -> {
      WorkInstruction carryWi = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
      CarrierVisit cv = carryWi.getWiFromPosition().resolveInboundCarrierVisit();
      return createTestWorkShift(carryWi.getWiWqShiftPow(), cv.getLocId()).getWorkshiftGkey();
    });

    RtgSequencerTestConfigProvider configProvider1 = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    configProvider1.insertComponentAfter(SingleWiTruckComponent.class, new RtgNoCurrentShiftExcludingComponent());
    // The results of this first run are not checked; only the second run is measured and asserted.
    runRtgSequencer(builder.getLaneName(), configProvider1);

    RtgSequencerTestConfigProvider configProvider2 = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    configProvider2.insertComponentAfter(SingleWiTruckComponent.class, new RtgNoCurrentShiftExcludingComponent());
    RtgSequencerResults results2;

    // Statistics are switched on and cleared immediately before the second run, so the count
    // covers only that run; the finally block switches them off even when the assertion fails.
    HibernateStatisticsUtil.enableStatistics(true);
    HibernateStatisticsUtil.clearStatistics();
    try {
      results2 = runRtgSequencer(builder.getLaneName(), configProvider2);
      Statistics stats = HibernateStatisticsUtil.getStatistics();
      long executionCount = stats.getQueryExecutionCount();
      // Passes at 25 executed queries or fewer and fails at 26 or more.
      assertTrue(executionCount < 26);
    } finally {
      HibernateStatisticsUtil.enableStatistics(false);
    }

    // The move count is checked outside the try block, once statistics have been switched off.
    results2.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED);
    results2.assertMoveCount(1);

    session().openAndRun(() -> {
      WorkShift workShift = this.<WorkShift>getEntity(WorkShift.class, workShiftGkey);
      workShift.setWorkshiftStartTime(new Date(0)); // Move work shift start time to epoch so the shift is no longer current
    });

    RtgSequencerTestConfigProvider configProvider3 = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    configProvider3.insertComponentAfter(SingleWiTruckComponent.class, new RtgNoCurrentShiftExcludingComponent());
    RtgSequencerResults results3 = runRtgSequencer(builder.getLaneName(), configProvider3);

    results3.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED);
    // With the shift now starting at the epoch and lasting eight hours, it ended long before this
    // run, so the candidate is EXCLUDED and no move comes out.
    results3.assertMoveCount(0);
  }

  /**
   * Tests that POW-MRV shift list cache is constructed and used effectively.
   */
  @Test
  public void testPowVisitShiftCaching() {
    // Generate model objects.
    CarrierVisit cv1 = new CarrierVisit();
    CarrierVisit cv2 = new CarrierVisit();
    PointOfWork pow1 = new PointOfWork(); // NOTE: Intentionally create, but don't use, the second POW.
    PointOfWork pow2 = new PointOfWork();
    WorkShift ws1 = new WorkShift();
    WorkShift ws2 = new WorkShift();
    RtgNoCurrentShiftExcludingComponent component = new RtgNoCurrentShiftExcludingComponent();

    // Verify we get a null shift since we haven't added anything to the cache.
    Assert.assertNull(component.getCachedWorkShift(cv2, pow1));

    // Cache a single work-shift.
    component.updatePowVisitCache(cv1, pow1, ws1);
    // After one update the cache returns the same shift for that exact visit and POW pair.
    Assert.assertEquals(ws1, component.getCachedWorkShift(cv1, pow1));

    // Add a new entry to the cache for the same POW:MRV, make sure it doesn't overwrite the existing value.
    component.updatePowVisitCache(cv1, pow1, ws1);
    // A second update for the same pair, with the same shift, leaves the cached value as ws1.
    Assert.assertEquals(ws1, component.getCachedWorkShift(cv1, pow1));

    // Cache a new value for a different visit.
    Assert.assertNull(component.getCachedWorkShift(cv2, pow1));
    // A different visit with the same POW has its own entry: it is null until updated, then
    // returns ws2 without changing the cv1 entry.
    component.updatePowVisitCache(cv2, pow1, ws2);
    Assert.assertEquals(ws2, component.getCachedWorkShift(cv2, pow1));
  }

  /**
   * Create Work Shift for testing.
   *
   * @pre A {@link PointOfWork} and carrier visit ref have been provided
   * @post A new {@link WorkShift} has been created.
   *
   * @param inPow          - {@link PointOfWork} related to the created work shift
   * @param inVisitRef     - Carrier visit reference related to the created work shift context
   * @return a {@link WorkShift}
   */
  private WorkShift createTestWorkShift(PointOfWork inPow, String inVisitRef) {
    // Create the work shift which is effective for 8 hours
    long eightHoursMs = (long) UnitUtils.convertTo(8.0, TimeUnit.HOURS, TimeUnit.MILLISECONDS);
    // eightHoursMs works out to 8 × 3,600,000 = 28,800,000 ms.
    WorkShift workShift = new WorkShift();
    // Each call takes a new pkey from UniquePkeys, so several shifts saved in one test have
    // different keys.
    workShift.setWorkshiftPkey(UniquePkeys.next());
    workShift.setWorkshiftYard(ContextHelper.getThreadYard());
    // Starting now with an eight-hour duration makes the shift current for any sequencer run that
    // follows soon after in the same test.
    workShift.setWorkshiftStartTime(new Date());
    // The visit ref may be null, as in the yard-move test, where the shift is tied to the work
    // queue instead of a visit.
    workShift.setWorkshiftVisit(inVisitRef);
    workShift.setWorkshiftOwnerPow(inPow);
    workShift.setWorkshiftDuration(eightHoursMs);
    // Saving goes through HibernateApi, so callers must be inside an open session; every caller
    // here runs this within openAndRun or openAndGet.
    HibernateApi.getInstance().save(workShift);
    return workShift;
  }

  /**
   * Confirms that a {@link BasicRtgMove} of kind {@link WiMoveKindEnum#Delivery} with work instruction with no
   * work shift is not excluded.
   */
  @Test
  public void testDeliveryNoWorkShift() {
    // Create and set up the RTG Model
    RtgModelBuilder builder = newBuilderForLaneA();

    // A Delivery move built with no vessel queue or QC POW, and no shift is saved for it.
    IRtgMove rtgMove = builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 2))
        .withMoveKind(WiMoveKindEnum.Delivery);

    // This test writes the model with writeModel, where the others use writeModels.
    harness().writeModel(builder);

    IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getCandidateMoves()).andReturn(Collections.singletonList(candidateMove)).anyTimes();
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builder).anyTimes();
    replay(context);

    // Run the component with the rtg move created above with no work shift and ensures that the move is not excluded
    session().openAndRun(() -> {
      RtgNoCurrentShiftExcludingComponent component = new RtgNoCurrentShiftExcludingComponent();
      component._context = context;

      WorkInstruction carryWi = this.<WorkInstruction>getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
      candidateMove.setCarryWi(carryWi);
      component.doRun();
    });

    // The Delivery move is expected to stay INCLUDED even though it has no work shift.
    Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove.getState());
    verify(context);
  }
}
