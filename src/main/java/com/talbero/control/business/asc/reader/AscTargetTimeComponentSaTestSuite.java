/*
 * Tests AscTargetTimeComponent, which works out a target time and a lateness penalty offset for
 * candidate ASC moves, using two styles of test. Mock tests build EasyMock doubles for moves,
 * transfer types and candidates, set the component's fields or setters directly, call one method,
 * then verify the mocks so that a missing or extra call fails. Database tests seed yard, vessel
 * and unit data in separate Hibernate sessions, tune the AscTargetTimeComponent held by a config
 * provider, run the full scheduler, and inspect the moves in the result model. Every mock is
 * replayed before the component touches it, and each startHibernateWithAscUser is closed by
 * endHibernate in a finally block.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveMutator;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.business.util.DateUtil;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.easymock.EasyMock;

/**
 * Gets its assertions, Hibernate session helpers, scheduler runners and getAscidConfigProvider
 * from BaseAscDataTestCase, so every test here relies on that base setup.
 */
public class AscTargetTimeComponentSaTestSuite extends BaseAscDataTestCase {

  private static final Logger LOGGER = Logger.getLogger(AscTargetTimeComponentSaTestSuite.class);

  /**
   * Hands the test name to the base class unchanged.
   */
  public AscTargetTimeComponentSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Wraps a move in a nice mock candidate that is already replayed, so callers cannot add
   * expectations to it. Any call other than getSnapshotMove returns a default (null, false or 0)
   * instead of failing, and verifying this candidate always passes because its one expectation is
   * anyTimes.
   */
  ICandidateMove createMockCandidateMove(final IAscMove inMove) {
    ICandidateMove cMove = EasyMock.createNiceMock(ICandidateMove.class);
    EasyMock.expect(cMove.getSnapshotMove()).andReturn(inMove).anyTimes();
    EasyMock.replay(cMove);
    return cMove;
  }

  /**
   * With no transport interchange time, the target time falls back to the intrastack deadline. The
   * move is a default mock with once() on both getters, so the component may read each value only
   * once and may call nothing else on the move.
   */
  public void testGetTargetTimeIntrastackDeadline() {

    Date date = new Date();
    IAscMove move = EasyMock.createMock(IAscMove.class);
    // Returning null here is what sends the component to the intrastack deadline.
    EasyMock.expect(move.getTransportInterchangeTime()).andReturn(null).once();
    EasyMock.expect(move.getIntrastackDeadline()).andReturn(date).once();
    EasyMock.replay(move);

    AscTargetTimeComponent component = new AscTargetTimeComponent();
    Date targetTime = component.getTargetTimeMaybeNull(createMockCandidateMove(move));
    assertEquals("unexpected target time with intrastack deadline", date, targetTime);
    EasyMock.verify(move);
  }

  public void testGetTargetTimeInboundRackMove() {

    // One millisecond before the epoch, which is far earlier than the snapshot time. The assertion
    // expects the snapshot time and not this value for an inbound, async, non-reefer move with a
    // zero offset.
    Date transportInterchangeTime = new Date(-1L);
    Date snapshotTime = new Date();

    IAscModelMutator model = EasyMock.createMock(IAscModelMutator.class);
    EasyMock.expect(model.getSnapshotTime()).andReturn(snapshotTime).anyTimes();
    EasyMock.expect(model.getASCLayout()).andReturn(null).anyTimes();
    EasyMock.replay(model);

    IAscModelReaderContext context = EasyMock.createMock(IAscModelReaderContext.class);
    EasyMock.expect(context.getModel()).andReturn(model).anyTimes();
    // Only once() is allowed, so beforeProcess may read the config provider at most once; a second
    // call would throw at once.
    EasyMock.expect(context.getConfigProvider()).andReturn(getAscidConfigProvider()).once();
    EasyMock.replay(context);

    IAscMove move = EasyMock.createMock(IAscMove.class);
    EasyMock.expect(move.getTransportInterchangeTime()).andReturn(transportInterchangeTime).anyTimes();
    EasyMock.expect(move.isInboundMove()).andReturn(true).anyTimes();

    ITransferType transferType = EasyMock.createMock(ITransferType.class);
    EasyMock.expect(transferType.isAsync()).andReturn(true).anyTimes();
    EasyMock.replay(transferType);

    EasyMock.expect(move.getTransferType()).andReturn(transferType).anyTimes();
    EasyMock.expect(move.isReefer()).andReturn(false).anyTimes();
    EasyMock.replay(move);

    AscTargetTimeComponent component = new AscTargetTimeComponent();
    // beforeProcess reads the snapshot time and settings through the context. The zero offset is
    // set after this call so that it is the value in force, whatever beforeProcess loaded.
    component.beforeProcess(context);
    component.setInboundAsyncInterchangeOffset(0);
    Date targetTime = component.getTargetTimeMaybeNull(createMockCandidateMove(move));
    assertEquals("unexpected target time for inbound rack move", snapshotTime, targetTime);
    EasyMock.verify(move);
  }

  /**
   * Outbound move whose start waypoint is in a cantilever block and whose transport is not road.
   * Three calls check which of the estimated move time (EMT) and the transport interchange time
   * becomes the target.
   */
  public void testGetTargetTimeOutboundRackMove() {
    Date transportInterchangeTime = new Date(-1L);
    Date snapshotTime = new Date();
    Date emt = new Date(-2L);

    IAscWaypoint startWaypoint = EasyMock.createMock(IAscWaypoint.class);
    EasyMock.expect(startWaypoint.isInCantileverBlock()).andReturn(true).anyTimes();
    EasyMock.replay(startWaypoint);

    IAscMove move = EasyMock.createMock(IAscMove.class);
    EasyMock.expect(move.getTransportInterchangeTime()).andReturn(transportInterchangeTime).anyTimes();
    EasyMock.expect(move.isInboundMove()).andReturn(false).anyTimes();
    EasyMock.expect(move.isTransportTypeRoad()).andReturn(false).anyTimes();
    EasyMock.expect(move.isOutboundMove()).andReturn(true).anyTimes();
    EasyMock.expect(move.getStartWaypoint()).andReturn(startWaypoint).anyTimes();

    // EasyMock hands out the three recorded answers for the same call in order, one per
    // getTargetTimeMaybeNull call below. Each call must read the property exactly once, or the
    // answers shift to the wrong assertion.
    EasyMock.expect(move.getOptionalProperty("ESTIMATED_MOVE_TIME")).andReturn(emt).once();
    EasyMock.expect(move.getOptionalProperty("ESTIMATED_MOVE_TIME")).andReturn(null).once();
    EasyMock.expect(move.getOptionalProperty("ESTIMATED_MOVE_TIME")).andReturn(new Date(transportInterchangeTime.getTime() + 1L)).once();
    EasyMock.replay(move);

    AscTargetTimeComponent component = new AscTargetTimeComponent();
    // Setting the field directly stands in for beforeProcess, so no context or model mock is
    // needed.
    component._snapshotTime = snapshotTime;
    ICandidateMove cMove = createMockCandidateMove(move);

    // The EMT (-2 ms) is earlier than the interchange time (-1 ms), so the EMT is returned.
    assertEquals("unexpected target time for outbound rack move", emt, component.getTargetTimeMaybeNull(cMove));
    // The second answer is a null EMT, so the component uses the transport interchange time.
    assertEquals("unexpected target time for outbound rack move", transportInterchangeTime, component.getTargetTimeMaybeNull(cMove));

    // An emt later than the transport interchange time falls back to the transport interchange time
    assertEquals("unexpected target time for outbound rack move", transportInterchangeTime, component.getTargetTimeMaybeNull(cMove));
    // Passes only if all three recorded EMT answers were used.
    EasyMock.verify(move);
  }

  /**
   * The base offset is looked up by the move category's name in _latenessOffsets. A missing name
   * gives 0 and a key for another category is ignored. For example, 390 under otherCategory still
   * gives 0, while 1090 under categoryName gives 1090.
   */
  public void testGetBaseOffset() {
    String categoryName = "categoryName";
    BasicAscMove move = new BasicAscMove("move1", "move1");
    move.setMoveCategory(new BasicAscMoveCategory(categoryName));
    ICandidateMove candidate = createMockCandidateMove(move);
    Map<String, Number> offsets = new HashMap<String, Number>();

    AscTargetTimeComponent component = new AscTargetTimeComponent();
    // The component keeps this same map instance, so the puts below take effect without assigning
    // the field again.
    component._latenessOffsets = offsets;

    assertEquals(0, component.getBaseOffset(candidate));

    offsets.put("otherCategory", 390);
    assertEquals(0, component.getBaseOffset(candidate));

    offsets.put(categoryName, 1090);
    assertEquals(1090, component.getBaseOffset(candidate));

    EasyMock.verify(candidate);
  }


  /**
   * Four cases: a move that is not inbound, an inbound sync move with a past target time, an
   * inbound sync road move with a future target time, and an inbound async move with a past target
   * time. Only the second case should receive the configured offset.
   */
  public void testGetOffsetForInboundDirectInterchange() {

    final int myOffset = 48093;
    Date rightNow = new Date();
    // These dates sit one minute either side of the snapshot time set below, which is the point
    // the component treats as now.
    Date inThePast = DateUtil.incrementByMinute(rightNow, -1);
    Date inTheFuture = DateUtil.incrementByMinute(rightNow, 1);

    AscTargetTimeComponent component = new AscTargetTimeComponent();
    component.setInboundDirectInterchangeOffset(myOffset);
    component._snapshotTime = rightNow;

    IAscMove move = EasyMock.createMock(IAscMove.class);
    EasyMock.expect(move.isInboundMove()).andReturn(false).anyTimes();
    EasyMock.expect(move.getTargetTime()).andReturn(null).anyTimes();
    EasyMock.expect(move.isTransportTypeRoad()).andReturn(false).anyTimes();
    EasyMock.replay(move);

    ICandidateMove candidate = createMockCandidateMove(move);
    // A move that is not inbound gets no offset.
    assertEquals("unexpected offset", 0, component.getOffsetForInboundDirectInterchange(candidate));
    EasyMock.verify(move, candidate);

    ITransferType async = new BasicTransferType("AsyncFetchSoft");
    ITransferType sync = new BasicTransferType("SyncSoft");

    final IAscMove move1 = EasyMock.createMock(IAscMove.class);
    // A default mock rather than the helper's nice mock, so it rejects unexpected calls and the
    // test can demand exactly one audit message.
    ICandidateMove candidate1 = EasyMock.createMock(ICandidateMove.class);
    EasyMock.expect(candidate1.getSnapshotMove()).andReturn(move1).anyTimes();
    EasyMock.expect(move1.isInboundMove()).andReturn(true).anyTimes();
    EasyMock.expect(move1.getTransferType()).andReturn(sync).anyTimes();
    EasyMock.expect(move1.getTargetTime()).andReturn(inThePast).anyTimes();
    EasyMock.expect(move1.isTransportTypeRoad()).andReturn(false).anyTimes();
    // When the offset is applied, the component must record exactly one audit message on the
    // candidate.
    candidate1.addAuditMessage(EasyMock.<String>anyObject());
    EasyMock.expectLastCall().once();
    EasyMock.replay(move1, candidate1);
    // Inbound, sync, past target and not road: the whole configured offset of 48093 is returned.
    assertEquals(myOffset, component.getOffsetForInboundDirectInterchange(candidate1));
    EasyMock.verify(move1, candidate1);

    IAscMove move2 = EasyMock.createMock(IAscMove.class);
    ICandidateMove candidate2 = createMockCandidateMove(move2);
    EasyMock.expect(move2.isInboundMove()).andReturn(true).anyTimes();
    EasyMock.expect(move2.getTransferType()).andReturn(sync).anyTimes();
    EasyMock.expect(move2.getTargetTime()).andReturn(inTheFuture).anyTimes();
    EasyMock.expect(move2.isTransportTypeRoad()).andReturn(true).anyTimes();
    EasyMock.replay(move2);
    // Both the future target time and road transport differ from the previous case, and together
    // they give 0; this case does not isolate which of the two causes it.
    assertEquals(0, component.getOffsetForInboundDirectInterchange(candidate2));
    EasyMock.verify(move2, candidate2);

    IAscMove move3 = EasyMock.createMock(IAscMove.class);
    ICandidateMove candidate3 = createMockCandidateMove(move3);
    EasyMock.expect(move3.isInboundMove()).andReturn(true).anyTimes();
    EasyMock.expect(move3.getTransferType()).andReturn(async).anyTimes();
    EasyMock.expect(move3.getTargetTime()).andReturn(inThePast).anyTimes();
    EasyMock.expect(move3.isTransportTypeRoad()).andReturn(false).anyTimes();
    EasyMock.replay(move3);
    // Same as the offset case except for the async transfer type, which gives 0.
    assertEquals(0, component.getOffsetForInboundDirectInterchange(candidate3));
    EasyMock.verify(move3, candidate3);
  }


  /**
   * A move that is not inbound, has a discharge move kind and a target time equal to the snapshot
   * time, with no category offsets, must get a lateness penalty offset of 0.
   */
  public void testSetLatenessOffset() {
    Date rightNow = new Date();

    IAscMoveCategory category = new BasicAscMoveCategory("myCategory");
    IAscMoveMutator move = EasyMock.createNiceMock(IAscMoveMutator.class);
    EasyMock.expect(move.getMutator()).andReturn(move).anyTimes();
    EasyMock.expect(move.getMoveCategory()).andReturn(category).anyTimes();
    EasyMock.expect(move.getTargetTime()).andReturn(rightNow).anyTimes();
    EasyMock.expect(move.isInboundMove()).andReturn(false).anyTimes();
    EasyMock.expect(move.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND")).andReturn(WiMoveKindEnum.VeslDisch);
    // The move is a nice mock, so a call with any other value would pass unnoticed. The verify
    // below fails unless 0 is passed, and passed exactly once.
    move.setLatenessPenaltyOffset(0);
    EasyMock.expectLastCall().once();
    EasyMock.replay(move);

    ICandidateMove candidate = createMockCandidateMove(move);
    AscTargetTimeComponent component = new AscTargetTimeComponent();
    component._snapshotTime = rightNow;
    // Empty, so no category contributes an offset.
    component._latenessOffsets = Collections.emptyMap();
    component.setLatenessOffset(candidate);
    EasyMock.verify(move);
  }

  /**
   * Covers inbound and outbound, each with a planned companion, an in-progress companion in
   * another block, and an in-progress companion in the same block. Only an in-progress companion
   * in the same block expects a positive offset.
   */
  public void testGetOffsetForSecondTwinMock() {
    // in these simulated scenarios, the twin move in question is
    // always an asc move that is associated with a block
    //    - i.e. not a 2-handed move or a direct-interchange
    runTestGetOffsetForSecondTwinMock(true, false, false, false);
    runTestGetOffsetForSecondTwinMock(true, true, false, false);
    runTestGetOffsetForSecondTwinMock(true, true, true, true);

    runTestGetOffsetForSecondTwinMock(false, false, false, false);
    runTestGetOffsetForSecondTwinMock(false, true, false, false);
    runTestGetOffsetForSecondTwinMock(false, true, true, true);
  }


  /**
   * Builds a chain of mocks: the candidate's related AGV work instruction (WI) leads through the
   * control finder to its scheduled twin carry companion. From there it goes to the companion's
   * next WI (inbound) or previous WI (outbound), whose move stage is CARRY_UNDERWAY or PLANNED
   * depending on inTwinInProgress.
   */
  protected void runTestGetOffsetForSecondTwinMock(boolean inInbound,
                                                   boolean inTwinInProgress,
                                                   boolean inIsTwinAssociatedWithSameBlk,
                                                   boolean inExpectOffset) {

    ICandidateMove twinMove = EasyMock.createNiceMock(ICandidateMove.class);
    WorkInstruction agvWi = EasyMock.createNiceMock(WorkInstruction.class);
    EasyMock.expect(twinMove.getRelatedAgvWi()).andReturn(agvWi).anyTimes();
    EasyMock.expect(twinMove.isWiInbound()).andReturn(inInbound).anyTimes();
    EasyMock.expect(twinMove.isWiOutbound()).andReturn(!inInbound).anyTimes();

    WorkInstruction twinWi = EasyMock.createNiceMock(WorkInstruction.class);
    LocPosition twinPos = new LocPosition(); // only used as equality checker. Actual location is not important

    WorkInstruction twinAscWi = EasyMock.createNiceMock(WorkInstruction.class);
    // The direction picks both the neighbouring WI and the end of the companion's move
    // (to-position inbound, from-position outbound), matching the candidate's isWiInbound and
    // isWiOutbound answers.
    if (inInbound) {
      EasyMock.expect(twinWi.getNextWorkInstruction()).andReturn(twinAscWi).anyTimes();
      EasyMock.expect(twinWi.getWiToPosition()).andReturn(twinPos).anyTimes();
    } else {
      EasyMock.expect(twinWi.getPreviousWorkInstruction()).andReturn(twinAscWi).anyTimes();
      EasyMock.expect(twinWi.getWiFromPosition()).andReturn(twinPos).anyTimes();
    }
    EasyMock.expect(twinAscWi.getWiMoveStage())
            .andReturn(inTwinInProgress ? WiMoveStageEnum.CARRY_UNDERWAY : WiMoveStageEnum.PLANNED)
            .anyTimes();

    final IControlFinder ctrlFinder = EasyMock.createNiceMock(IControlFinder.class);
    // Recording the expectation calls a method that declares BizViolation, so the compiler
    // requires the catch even though the mock does not throw while recording.
    try {
      EasyMock.expect(ctrlFinder.findScheduledTwinCarryCompanion(agvWi)).andReturn(twinWi).anyTimes();
    } catch (BizViolation vio) {
      fail(vio.getMessage());
    }

    IAscMove mockTwinAscMove = EasyMock.createNiceMock(IAscMove.class);
    EasyMock.expect(twinMove.getSnapshotMove()).andReturn(mockTwinAscMove).anyTimes();

    // anyTimes lets the component mark the move as a second twin, but it does not require it.
    mockTwinAscMove.setOptionalProperty("IS_SECOND_TWIN", Boolean.TRUE);
    EasyMock.expectLastCall().anyTimes();
    EasyMock.replay(mockTwinAscMove, twinMove, agvWi, twinWi, twinAscWi, ctrlFinder);

    // The subclass swaps in the mock finder and replaces the block check with the flag, ignoring
    // the position passed to it.
    int offset = new AscTargetTimeComponent() {
      @Override
      protected IControlFinder getControlFinder() {
        return ctrlFinder;
      }

      @Override
      protected boolean isPositionAnywhereInBlock(LocPosition inPosition) {
        return inIsTwinAssociatedWithSameBlk;
      }
    }.getOffsetForSecondTwin(twinMove);
    // Only the sign of the offset is checked, not its size.
    assertTrue(inExpectOffset ? offset > 0 : offset == 0);
  }


  /**
   * Both carry WIs are set to not twinned after loading at the quay crane. The shared helper still
   * expects the second-twin marker and offset.
   */
  public void testGetOffsetForSecondTwinForDischargeDetwin() throws Exception {
    runTestGetOffsetForSecondTwinForDischarge(true);
  }

  public void testGetOffsetForSecondTwinForDischargeDoNotDetwin() throws Exception {
    runTestGetOffsetForSecondTwinForDischarge(false);
  }

  /**
   * Uses three sessions: the first purges old moves, seeds yard, equipment and units, and records
   * the destination ASC block; the second drives the twin discharge until the AGV is loaded at the
   * quay crane; the third dispatches the laden AGV and makes it arrive at the ASC to unload. Each
   * step's data is committed before the next one starts.
   */
  protected void runTestGetOffsetForSecondTwinForDischarge(boolean inDetwin) throws Exception {
    BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
    Serializable block2Gkey;

    startHibernateWithAscUser();
    try {
      ControlTestUtils.purgeMovesAndHistory();
      testData.initYardAndChes();
      testData.initUnits();

      StackBlock block2 = StackBlock.findStackBlock(YardBinModel.getContextYardBinModel(), testData.getDest1AscBlockName());
      // Only the gkey leaves the session, so it can be used after endHibernate.
      block2Gkey = block2.getAbnGkey();
    } finally {
      endHibernate();
    }

    startHibernateWithAscUser();
    try {
      testData.dispatchTwinnedCarryWi();
      testData.processAgvTravelToQcToLoad();
      WorkAssignment[] fetchWa = testData.dispatchQcMove();
      testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
      testData.processAgvLoadedAtQc();

      // Detwinning happens after the AGV is loaded, so the two carry WIs reach the ASC no longer
      // marked as twins.
      if (inDetwin) {
        testData.getCarryWi1().updateWiTwinWith(TwinWithEnum.NONE);
        testData.getCarryWi2().updateWiTwinWith(TwinWithEnum.NONE);
      }
    } finally {
      endHibernate();
    }

    startHibernateWithAscUser();
    try {
      // Dispatches the loaded carry vehicle, and the resulting work assignment drives its arrival
      // at the ASC.
      WorkAssignment ladenWa = getControlDispatcher().attemptLadenItvDispatch(testData.getCarryChe());
      testData.arriveAgvAtAscToUnload(ladenWa);
    } finally {
      endHibernate();
    }

    // Now lets do an ASC solve..

    runGetOffsetForSecondTwinTest(block2Gkey, "02WS", "ASC02");
  }


  /**
   * The same second-twin check for a twin load. It takes the origin ASC block and sets block
   * 01WS's transfer zone rack status to true in its own session before the solve.
   */
  public void testGetOffsetForSecondTwinForLoad() throws Exception {

    startHibernateWithAscUser();
    Serializable block2Gkey;
    try {
      BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

      testData.initYardAndChes();
      testData.initUnits();

      StackBlock block2 = StackBlock.findStackBlock(YardBinModel.getContextYardBinModel(), testData.getOrigin1AscBlockName());
      block2Gkey = block2.getAbnGkey();

    } finally {
      endHibernate();
    }

    startHibernateWithAscUser();
    try {
      StackBlock b = StackBlock.findStackBlock("01WS");
      ControlTestUtils.updateTzBlockRackStatus(b, true);

    } finally {
      endHibernate();
    }

    // Now lets do an ASC solve..
    runGetOffsetForSecondTwinTest(block2Gkey, "01WS", "ASC01");
  }


  /**
   * helper for testGetOffsetForSecondTwinFor* code
   */
  protected void runGetOffsetForSecondTwinTest(Serializable inBlockGkey, String inTransferBlock, String inAsc) throws Exception {

    // Now lets do an ASC solve..
    YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getYardKey(getUserContext()));
    // The first solve uses the default config and must schedule exactly the two twin moves.
    IAscModel results = runAscidScheduler(inBlockGkey).assertSuccess().getResultsModel();

    assertEquals("unexpected number of moves", 2, results.getMoves().size());

    // Dispatches the solved moves. The ASC work assignment of the first move assigned to the named
    // ASC is then expected to still be UNKNOWN.
    runCheDispatcher();

    // The ASC work assignment should still have an unknown status
    startHibernateWithAscUser();
    Serializable waGkey;
    try {
      // Takes the first move assigned to the named ASC and hydrates it inside a session to reach
      // its work assignment.
      Serializable ascMoveGkey = Iterables.get(results.getWorkers().findByNameKey(inAsc).getAssignedMoves(), 0).getMoveGkey();
      AscMove move = AscMove.hydrate(ascMoveGkey);
      WorkAssignment wa = move.getAscmoveWorkAssignment();
      waGkey = wa.getWorkassignmentGkey();
      assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
    } finally {
      endHibernate();
    }

    // Advancing the first twin's assignment to lifted puts it in progress, the condition under
    // which the mock test expects a second-twin offset.
    advanceWorkAssignmentToLifted(waGkey);

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    // With no category offsets, nothing but the second-twin offset can account for the 3894
    // asserted below.
    configProvider.setLatenessOffsets(Collections.<String, Number>emptyMap());
    configProvider.findComponent(AscTargetTimeComponent.class).setSecondTwinOffset(3894);
    YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getYardKey(getUserContext()));
    // The second solve uses the tuned provider, after rebuilding the positionable cache as was
    // done before the first solve.
    results = runAscidScheduler(inBlockGkey, configProvider).assertSuccess().getResultsModel();

    // Index 1 is the second move assigned to the same ASC, which is the twin still waiting.
    IAscMove secondTwin = Iterables.get(results.getWorkers().findByNameKey(inAsc).getAssignedMoves(), 1);
    assertEquals("Second twin should have optional property", Boolean.TRUE, secondTwin.getOptionalProperty("IS_SECOND_TWIN"));
    assertFalse("move should not be in progress", secondTwin.isMoveInProgress());
    assertEquals(3894, secondTwin.getLatenessPenaltyOffset());
  }


  /**
   * A yard move in category Generic Outbound, whose base offset is 0, must be given exactly
   * _yardMoveOffset, and getOffsetForYardMoves must return that same value.
   */
  public void testYardMoveOffsetMock() {

    final Date rightNow = new Date();
    Map<String, Number> offsets = new HashMap();
    offsets.put("Generic Outbound", 0);

    AscTargetTimeComponent timeComponent = new AscTargetTimeComponent();
    timeComponent._latenessOffsets = offsets;
    timeComponent._snapshotTime = rightNow;

    IAscMoveCategory category = new BasicAscMoveCategory("Generic Outbound");
    IAscMoveMutator moveMutator = EasyMock.createNiceMock(IAscMoveMutator.class);
    EasyMock.expect(moveMutator.getMutator()).andReturn(moveMutator).anyTimes();
    EasyMock.expect(moveMutator.getMoveCategory()).andReturn(category).anyTimes();
    EasyMock.expect(moveMutator.getTargetTime()).andReturn(rightNow).anyTimes();
    EasyMock.expect(moveMutator.isInboundMove()).andReturn(false).anyTimes();
    EasyMock.expect(moveMutator.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND")).andReturn(WiMoveKindEnum.YardMove).anyTimes();
    // Records the int the component passes, so the assertion can compare it after the call.
    Capture<Integer> intCapture = new Capture<Integer>();
    // With no expectLastCall, this is expected once by default, so verify fails if the setter is
    // skipped or called twice.
    moveMutator.setLatenessPenaltyOffset(EasyMock.captureInt(intCapture));
    // Building the candidate before replaying the move is allowed, because the helper only stores
    // the reference.
    ICandidateMove candidateMove = createMockCandidateMove(moveMutator);
    EasyMock.replay(moveMutator);

    timeComponent.setLatenessOffset(candidateMove);
    EasyMock.verify(moveMutator, candidateMove);
    assertEquals("lateness value generic outbound moves is set incorrectly", timeComponent._yardMoveOffset, intCapture.getValue().intValue());
    assertEquals("lateness penalty for yard moves should be " + timeComponent._yardMoveOffset, timeComponent._yardMoveOffset,
                 timeComponent.getOffsetForYardMoves(candidateMove));

  }


  /**
   * A load move for M6XY000001 and a yard move for M6XY000002 are given equal target times, so
   * only the yard move offset separates them. With -300 the load move must start first; with +300
   * it must not start before the yard move.
   */
  public void testLongshuffleLatenessPenalty() throws Exception {
    String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testLongShuffleLateness.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

    // Persists the spreadsheet model and returns the block gkey that the scheduler runs on.
    Serializable blockGkey = writeModelToDatabase(excelModel);


    String emptyBlockPath = "testdata/ascdata/id/singleTestCases/AscTransferZoneMovesSaTestSuite.emptyBlock.xlsx";
    IAscModel emptyBlockModel = AscTestUtils.readImminentDispatchModel(emptyBlockPath);
    writeModelToDatabase(emptyBlockModel);

    // make the actual twists to complete the scenario
    startHibernateWithAscUser();
    try {

      // add an emt for the second move. YardFetch for M30041.1
      Long ufvGkey = (Long) excelModel.getUnits().findByNameKey("M6XY000002").getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
      UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
      WorkInstruction yardMoveWi = ControlTestUtils.planUnitYardMove(uyv, "M30041.1");
      yardMoveWi.setEstimatedMoveTime(new Date());


    } finally {
      endHibernate();
    }

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();

    // An extra reader component that sets every move's target time to the model's snapshot time;
    // isEnabled always answers true.
    IAscModelReaderComponent setTargetTimeComponent = new IAscModelReaderComponent() {
      @Override
      public void run(IAscModelReaderContext inContext) {
        for (IAscMove move : inContext.getModel().getMoves()) {
          move.getMutator().setTargetTime(inContext.getModel().getSnapshotTime());
        }
      }

      @Override
      public boolean isEnabled(IAscModelReaderContext inContext) {
        return true;
      }
    };

    configProvider.addModelReaderComponent(setTargetTimeComponent);

    // Fetches the provider's own component instance, so the offset set next applies to this run.
    AscTargetTimeComponent targetTimeComponent = configProvider.findComponent(AscTargetTimeComponent.class);

    targetTimeComponent.setYardMoveOffset(-300);


    // Runs on the same stored data as the later solve, so the yard move offset is the only input
    // that differs between the two runs.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);

    results.assertSuccess();

    //  The load move should start before the yard move

    assertEquals("the results model should have two moves",
                 2, results.getResultsModel().getMoves().size());
    assertEquals("the results model should have two containers",
                 2, results.getResultsModel().getUnits().size());

    IAscMove loadMove = results.getResultsModel().findFirstMoveForUnit("M6XY000001");
    IAscMove yardMove = results.getResultsModel().findFirstMoveForUnit("M6XY000002");

    // Target times for both the moves should be the same
    assertEquals("target times for both the moves should be the same",
                 loadMove.getTargetTime(), yardMove.getTargetTime());

    //loadMove should start before yardMove because of the negative lateness penalty added to yard moves
    assertTrue("loadMove should start before yardMove because of the negative lateness penalty added to yard moves",
               loadMove.getStartTime().before(yardMove.getStartTime()));

    //Lets now run the test with positive lateness penalty
    AscTestConfigurationProvider negConfigProvider = getAscidConfigProvider();

    // A second reader component that sets target times the same way, for the run with +300.
    IAscModelReaderComponent setTargetTimeComponent2 = new IAscModelReaderComponent() {
      @Override
      public void run(IAscModelReaderContext inContext) {
        for (IAscMove move : inContext.getModel().getMoves()) {
          move.getMutator().setTargetTime(inContext.getModel().getSnapshotTime());
        }
      }

      @Override
      public boolean isEnabled(IAscModelReaderContext inContext) {
        return true;
      }
    };

    negConfigProvider.addModelReaderComponent(setTargetTimeComponent2);

    AscTargetTimeComponent negTargetTimeComponent = negConfigProvider.findComponent(AscTargetTimeComponent.class);

    // A positive offset on the yard move reverses the ordering expected in the first run.
    negTargetTimeComponent.setYardMoveOffset(+300);


    AscSchedulerTestResults negResults = runAscidScheduler(blockGkey, negConfigProvider);

    negResults.assertSuccess();

    IAscMove loadMove2 = negResults.getResultsModel().findFirstMoveForUnit("M6XY000001");
    IAscMove yardMove2 = negResults.getResultsModel().findFirstMoveForUnit("M6XY000002");

    // Target times for both the moves should be the same
    assertEquals("target times for both the moves should be the same",
                 loadMove2.getTargetTime(), yardMove2.getTargetTime());

    //loadMove should not start before yardMove because of the positive lateness penalty added to yard moves
    assertFalse("loadMove should not start before yardMove because of the positive lateness penalty added to yard moves",
                loadMove2.getStartTime().before(yardMove2.getStartTime()));
  }


  /**
   * Gives the yard fetch for M6XY000001 an EMT, then lifts the AGV at the ASC so that M6XY000002's
   * target time is derived from that EMT. The expected result is the EMT minus three minutes.
   */
  public void testFindDualCycleTargetTime() throws Exception {
    String filepath = "testdata/ascdata/id/singleTestCases/AscTargetTimeComponentSaTestSuite.testFindDualCycleTargetTime.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

    Serializable blockGkey = writeModelToDatabase(excelModel);


    String emptyBlockPath = "testdata/ascdata/id/singleTestCases/AscTransferZoneMovesSaTestSuite.emptyBlock.xlsx";
    IAscModel emptyBlockModel = AscTestUtils.readImminentDispatchModel(emptyBlockPath);
    writeModelToDatabase(emptyBlockModel);

    // make the actual twists to complete the scenario
    startHibernateWithAscUser();

    // truncate the emt to whole seconds, else there is a mismatch with the expected target time
    Date emt1 = new Date((System.currentTimeMillis() / 1000) * 1000);
    // The EMT is truncated to whole seconds, for example 12345 ms becomes 12000 ms.
    try {
      // set an emt for the first move. YardFetch for M30041.1
      Long ufvGkey1 = (Long) excelModel.getUnits().findByNameKey("M6XY000001").getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
      UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());
      WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1, "M30041.1");
      wi1.setEstimatedMoveTime(emt1);
      wi1.getWiGkey();


      // Goes from the stored ASC WI of M6XY000002 to the AGV WI before it, and then to that AGV's
      // work assignment.
      Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit("M6XY000002").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
      WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
      WorkInstruction agvWi = wi2.getPreviousWorkInstruction();
      WorkAssignment wa = agvWi.getWiItvWorkAssignment();
      // Lift the agv after arriving on the platform (AHT) so that the target time of M6XY000002 will be hydrated from the EMT of M6XY000001
      AgvTasks agvTasks = new AgvTasks();
      agvTasks.processAhtAtAscToUnload(wa, new EciPosition(ContextHelper.getThreadUserContext(), agvWi.getWiToPosition()), new Date());

    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();


    IAscMove move2 = results.getResultsModel().findFirstMoveForUnit("M6XY000002");
    // For example, an EMT of 600000 ms gives an expected target time of 600000 - 180000 = 420000
    // ms.
    assertEquals("Invalid Target Time ", move2.getTargetTime().getTime(), emt1.getTime() - TimeUnit.MINUTES.toMillis(3));

  }


  /**
   * Only an inbound, async, non-reefer move yields true. The same candidate is reused across
   * resets because it only forwards to the move reference.
   */
  public void testIsInboundNonReeferAsyncMove() {
    ITransferType transferType = EasyMock.createMock(ITransferType.class);
    EasyMock.expect(transferType.isAsync()).andReturn(true).anyTimes();
    EasyMock.replay(transferType);

    IAscMove move = EasyMock.createMock(IAscMove.class);
    EasyMock.expect(move.isInboundMove()).andReturn(true).anyTimes();
    EasyMock.expect(move.isReefer()).andReturn(false).anyTimes();
    EasyMock.expect(move.getTransferType()).andReturn(transferType).anyTimes();
    EasyMock.replay(move);

    AscTargetTimeComponent component = new AscTargetTimeComponent();
    ICandidateMove cMove = createMockCandidateMove(move);
    assertTrue("isInboundNonReeferAsyncMove should return ", component.isInboundNonReeferAsyncMove(cMove));
    EasyMock.verify(transferType, move);

    // reset returns the mocks to record mode. Only isInboundMove is recorded, so the component
    // must return false without touching the transfer type or reefer flag, which would throw.
    EasyMock.reset(transferType, move);
    EasyMock.expect(move.isInboundMove()).andReturn(false).anyTimes();
    EasyMock.replay(move);
    assertFalse("isInboundNonReeferAsyncMove should return ", component.isInboundNonReeferAsyncMove(cMove));
    EasyMock.verify(move);

    // isReefer is not recorded, so once isAsync is false the component must stop before asking
    // about reefers.
    EasyMock.reset(transferType, move);
    EasyMock.expect(transferType.isAsync()).andReturn(false).anyTimes();
    EasyMock.expect(move.isInboundMove()).andReturn(true).anyTimes();
    EasyMock.expect(move.getTransferType()).andReturn(transferType).anyTimes();
    EasyMock.replay(transferType, move);
    assertFalse("isInboundNonReeferAsyncMove should return ", component.isInboundNonReeferAsyncMove(cMove));
    EasyMock.verify(transferType, move);

    // Inbound and async but a reefer, so the result is false.
    EasyMock.reset(transferType, move);
    EasyMock.expect(transferType.isAsync()).andReturn(true).anyTimes();
    EasyMock.expect(move.isInboundMove()).andReturn(true).anyTimes();
    EasyMock.expect(move.getTransferType()).andReturn(transferType).anyTimes();
    EasyMock.expect(move.isReefer()).andReturn(true).anyTimes();
    EasyMock.replay(transferType, move);
    assertFalse("isInboundNonReeferAsyncMove should return ", component.isInboundNonReeferAsyncMove(cMove));
    EasyMock.verify(transferType, move);
  }

  /**
   * With no interchange time, or one 3 seconds in the future, the offset is 0. A past interchange
   * time on an inbound, async, non-reefer move gives -120, and a sync move gives 0.
   */
  public void testOffsetForInboundAsyncMove() {
    Date snapshotTime = new Date();
    Date transportInterchangeTimePast = DateUtils.addSeconds(snapshotTime, -3);
    Date transportInterchangeTimeFuture = DateUtils.addSeconds(snapshotTime, 3);

    IAscMove move = EasyMock.createMock(IAscMove.class);

    // Only the interchange time is recorded for these two calls, so for null and future values the
    // method must return 0 without checking direction, reefer or transfer type.
    EasyMock.expect(move.getTransportInterchangeTime()).andReturn(null).once();
    EasyMock.expect(move.getTransportInterchangeTime()).andReturn(transportInterchangeTimeFuture).once();
    EasyMock.replay(move);

    AscTargetTimeComponent component = new AscTargetTimeComponent();
    component._snapshotTime = snapshotTime;

    ICandidateMove cMove = createMockCandidateMove(move);
    assertEquals("The offset for inbound async move on rack should be ", 0, component.getOffsetForInboundMoveOnRack(cMove));
    assertEquals("The offset for inbound async move on rack should be ", 0, component.getOffsetForInboundMoveOnRack(cMove));
    EasyMock.verify(move);

    //Past
    EasyMock.reset(move);

    ITransferType transferType = EasyMock.createMock(ITransferType.class);
    EasyMock.expect(transferType.isAsync()).andReturn(true).anyTimes();
    EasyMock.replay(transferType);

    EasyMock.expect(move.isInboundMove()).andReturn(true).anyTimes();
    EasyMock.expect(move.isReefer()).andReturn(false).anyTimes();
    EasyMock.expect(move.getTransferType()).andReturn(transferType).anyTimes();
    EasyMock.expect(move.getTransportInterchangeTime()).andReturn(transportInterchangeTimePast).once();
    EasyMock.replay(move);
    // The interchange time is 3 seconds before the snapshot, and the move qualifies as inbound,
    // async and non-reefer, so -120 is expected.
    assertEquals("The offset for inbound async move on rack should be ", -120, component.getOffsetForInboundMoveOnRack(cMove));
    EasyMock.verify(move);

    //For a sync move
    EasyMock.reset(move, transferType);

    // A fresh mock replaces the reset one, this time answering not async.
    transferType = EasyMock.createMock(ITransferType.class);
    EasyMock.expect(transferType.isAsync()).andReturn(false).anyTimes();
    EasyMock.replay(transferType);
    EasyMock.expect(move.isInboundMove()).andReturn(true).anyTimes();
    EasyMock.expect(move.isReefer()).andReturn(false).anyTimes();
    EasyMock.expect(move.getTransferType()).andReturn(transferType).anyTimes();
    EasyMock.expect(move.getTransportInterchangeTime()).andReturn(transportInterchangeTimePast).once();
    EasyMock.replay(move);
    // The same past interchange time on a sync move gives no offset.
    assertEquals("The offset for inbound async move on rack should be ", 0, component.getOffsetForInboundMoveOnRack(cMove));
    EasyMock.verify(move);
  }

}
