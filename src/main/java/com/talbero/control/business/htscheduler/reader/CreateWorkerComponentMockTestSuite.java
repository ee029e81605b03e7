/*
 * Exercises CreateWorkerComponent with EasyMock mocks and a real HtSchedulerModel, checking when
 * the component agrees to run and which AhtWorkers it puts into the model. Each test builds a
 * fresh context holding the data accessor, the model and, for run cases, a config provider. It
 * seeds the model with CHEs, WIs ready for scheduling and an ongoing-move WA map, then calls
 * setContext, shouldRun and doRun in that order. Mocks are switched to replay before the component
 * touches them and verified at the end, so both the recorded calls and the absence of unrecorded
 * ones are checked. Subclasses of the component replace the waypoint or ongoing-move lookups to
 * steer it down the load, yard or no-ongoing-move path.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Test functionality of the "provider" component which create workers in the model.
 *
 */
public class CreateWorkerComponentMockTestSuite {

  //------------------------------------------------
  //                NON RUN CASES
  //------------------------------------------------
  @Test
  public void testComponentRunNeedsWi()
  {
    // Each test builds its own context and model, so no state carries over from one test to the
    // next.
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    // Input
    IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
    // A default EasyMock mock: once replayed, any call not recorded with expect throws, so leaving
    // it with no expectations asserts that shouldRun never uses the accessor in this case.
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);

    // Context
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);

    // Replay must come before the component can reach the mock; in record state a call would be
    // taken as a new expectation instead of being checked.
    replay(dataAccessor);

    CreateWorkerComponent createWorkerComponent = new CreateWorkerComponent();
    createWorkerComponent.setContext(context);

    // Has che, not WI
    IHtChe mockChe = createMock(IHtChe.class);
    // The model gets one CHE but no WIs, the condition under which shouldRun is expected to answer
    // false.
    model.addChesReadyForScheduling(ImmutableList.of(mockChe));
    // The CHE mock has no expectations, so any method call on it during shouldRun fails the test.
    replay(mockChe);

    // Run component
    Assert.assertFalse("CreateAhtMovesComponent should not run without any WI", createWorkerComponent.shouldRun());

    // Check results
    List<IAhtWorker> everyWorker = model.getAhtWorkersForScheduling();
    // Only shouldRun has been called, so the worker list must still be empty; this guards against
    // shouldRun adding workers as a side effect.
    Assert.assertTrue("Expect no provided AhtWorker before running", everyWorker.isEmpty());

    // Confirms that no expectation on either mock was left unmet.
    verify(dataAccessor, mockChe);
  }

  /**
   * Mirror image of the previous test: a WI ready for scheduling but no CHE, and shouldRun is
   * again expected to return false.
   */
  @Test
  public void testComponentRunNeedsChe()
  {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    // Input
    IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);

    // Context
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);

    replay(dataAccessor);

    CreateWorkerComponent createWorkerComponent = new CreateWorkerComponent();
    createWorkerComponent.setContext(context);

    // Has WI, not che
    IHtCandidateMove mockWi = createMock(IHtCandidateMove.class);
    // getWiGkey must be called exactly once between replay and verify; replay comes before the WI
    // is handed to the model, so a call made while adding it is checked rather than recorded.
    expect(mockWi.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_YARD_MOVE).once();
    replay(mockWi);
    // The same mock goes into both the full WI set and the ready-for-scheduling set under POW key
    // 1; the expectations allow one gkey read in total across both adds and shouldRun.
    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));
    model.addWisReadyForScheduling(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));

    // Run component
    Assert.assertFalse("CreateAhtMovesComponent should not run without any CHEs", createWorkerComponent.shouldRun());

    // Check results
    List<IAhtWorker> everyWorker = model.getAhtWorkersForScheduling();
    Assert.assertTrue("Expect no provided AhtWorker before running", everyWorker.isEmpty());

    verify(dataAccessor, mockWi);
  }

  /**
   * Happy path for a yard move: one CHE, one WI not planned to a vessel position, and an
   * ongoing-move WA that matches the WI's WA.
   */
  @Test
  public void testComponentRunOneYardMove()
  {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    // Input
    IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
    IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);
    AhtWorker mockWorker = new AhtWorker(WORKER_CHE_GKEY, WORKER_CHE_NAME);
    // anyObject lets createWorker match whichever IHtChe the component passes; once() requires
    // exactly one call, so one ready CHE should lead to exactly one worker request.
    expect(dataAccessor.createWorker(anyObject(IHtChe.class))).andReturn(mockWorker).once();

    // Context
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    // Unlike the non-run tests, the run tests also supply a config provider; it is given no
    // expectations, so any call to it throws.
    context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);

    replay(dataAccessor, configProvider);

    // Default mocks
    Map<ZoneLocationGroupType, IAhtWaypoint> relevantTZs = new LinkedHashMap<ZoneLocationGroupType, IAhtWaypoint>();
    // Holds one entry, WATERSIDE mapped to a QcWorkQueueAhtWaypoint built from WI_WQ_GKEY;
    // LinkedHashMap keeps insertion order.
    relevantTZs.put(ZoneLocationGroupType.WATERSIDE,
                       new QcWorkQueueAhtWaypoint(CreateWorkerComponentMockTestSuite.WI_WQ_GKEY, "testLoadWQ", Long.valueOf(1L), "QC1"));

    // Default mock CHE
    IHtChe mockChe = createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(mockChe));
    // Maps CHE gkey 1 to WA gkey 1; the WI below reports the same WA gkey 1 from
    // getWiItvWorkAssignmentGkey, so the CHE's ongoing move and the ready WI refer to the same
    // work assignment.
    Map<Long, Long> cheToMoveWAMap = Collections.singletonMap(WORKER_CHE_GKEY, WA_GKEY_DEFAULT_VALUE);
    model.addOngoingMoveWaMap(cheToMoveWAMap);
    replay(mockChe);

    // Default mock WI for testYardMove
    IHtCandidateMove mockWi = createMock(IHtCandidateMove.class);
    // These exactly-once expectations spell out the yard-move path: the component must read the WA
    // gkey, ask whether the WI is planned to a vessel position (false) and read the to-position
    // bin gkey (1), while describeWi may be called zero or one time.
    expect(mockWi.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_YARD_MOVE).once();
    expect(mockWi.getWiItvWorkAssignmentGkey()).andReturn(WA_GKEY_DEFAULT_VALUE).once();
    expect(mockWi.getWiToPositionBinGkey()).andReturn(BIN_GKEY_DEFAULT_VALUE).once();
    expect(mockWi.isWiPlannedToVesselPosition()).andReturn(false).once();
    expect(mockWi.describeWi()).andReturn("MockMove-" + WiMoveKindEnum.YardMove.getKey() + '-' +WI_GKEY_FOR_MOCK_YARD_MOVE)
            .times(0, 1);
    replay(mockWi);
    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));
    model.addWisReadyForScheduling(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));

    // Default mock waypoint that may be returned from mock component
    IAhtWaypoint mockWaypoint = createMock(IAhtWaypoint.class);

    // The overrides make the QC lookup yield null and the bin lookup yield the mock waypoint, so
    // only the bin-based destination resolves and the test does not depend on the real waypoint
    // lookups.
    CreateWorkerComponent createWorkerComponent = new CreateWorkerComponent() {
      @Override
      protected IAhtWaypoint getQcWaypointForWq(@NotNull Long inWqGkey) {
        return null;
      }

      @Override
      protected IAhtWaypoint getAhtWaypointForBin(@Nullable Long inBinGkey) {
        return mockWaypoint;
      }
    };
    createWorkerComponent.setContext(context);

    // Run component
    Assert.assertTrue("CreateAhtMovesComponent should run", createWorkerComponent.shouldRun());

    // Check results
    List<IAhtWorker> everyWorker = model.getAhtWorkersForScheduling();
    Assert.assertTrue("Expect no provided AhtWorker before running", everyWorker.isEmpty());

    // doRun is called only after shouldRun returned true, the same order every run test follows.
    createWorkerComponent.doRun();

    everyWorker = model.getAhtWorkersForScheduling();
    // Exactly one worker for one CHE, and it must be the very instance createWorker returned, so
    // the component stores the accessor's result rather than building its own.
    Assert.assertEquals("Expect one provided AhtWorker", 1L, everyWorker.size());
    Assert.assertTrue("Expect provided AhtWorker to be the configured che", everyWorker.contains(mockWorker));

    // configProvider is not in the verify list; it had no expectations, so any call to it would
    // already have thrown during the run.
    verify(dataAccessor, mockChe, mockWi);
  }

  /**
   * Covers createWorker returning null: the component must still agree to run but add nothing to
   * the model.
   */
  @Test
  public void testFailureOnCreateWorkerNull()
  {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    // Input
    IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
    IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);
    // The accessor answers null for the single CHE.
    expect(dataAccessor.createWorker(anyObject(IHtChe.class))).andReturn(null).once();

    // Context
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);

    replay(dataAccessor, configProvider);

    // Default mock CHE
    IHtChe mockChe = createMock(IHtChe.class);
    // In this case the CHE's short name is expected to be read exactly once, unlike the success
    // cases where the CHE mock has no expectations at all.
    expect(mockChe.getCheShortName()).andReturn(WORKER_CHE_NAME).once();
    model.addChesReadyForScheduling(ImmutableList.of(mockChe));
    Map<Long, Long> cheToMoveWAMap = Collections.singletonMap(WORKER_CHE_GKEY, WA_GKEY_DEFAULT_VALUE);
    model.addOngoingMoveWaMap(cheToMoveWAMap);
    replay(mockChe);

    // Default mock WI for testLoadMove
    IHtCandidateMove mockWi = createMock(IHtCandidateMove.class);
    // Only the gkey is expected on the WI; no WA, position or bin calls are recorded, so reading
    // any of them after the null worker would throw and fail the test.
    expect(mockWi.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_LOAD_MOVE).once();
    expect(mockWi.describeWi()).andReturn("MockMove-" + WiMoveKindEnum.VeslLoad.getKey() + '-' +WI_GKEY_FOR_MOCK_LOAD_MOVE)
            .times(0, 1);
    replay(mockWi);
    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));
    model.addWisReadyForScheduling(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));

    CreateWorkerComponent createWorkerComponent = new CreateWorkerComponent();
    createWorkerComponent.setContext(context);

    // Run component
    Assert.assertTrue("CreateAhtMovesComponent should run", createWorkerComponent.shouldRun());

    // Check results
    List<IAhtWorker> everyWorker = model.getAhtWorkersForScheduling();
    Assert.assertTrue("Expect no provided AhtWorker before running", everyWorker.isEmpty());

    createWorkerComponent.doRun();

    everyWorker = model.getAhtWorkersForScheduling();
    // With a null worker the list stays empty, so the null result is dropped rather than stored.
    Assert.assertTrue("Expect no provided AhtWorker", everyWorker.isEmpty());

    verify(dataAccessor, mockChe, mockWi);
  }

  /**
   * Checks that a CHE with no ongoing move still becomes a worker.
   */
  @Test
  public void testNullOngoingMove()
  {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    // Input
    IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
    IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);
    AhtWorker mockWorker = new AhtWorker(WORKER_CHE_GKEY, WORKER_CHE_NAME);
    expect(dataAccessor.createWorker(anyObject(IHtChe.class))).andReturn(mockWorker).once();

    // Context
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);

    replay(dataAccessor, configProvider);

    // Default mock CHE
    IHtChe mockChe = createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(mockChe));
    Map<Long, Long> cheToMoveWAMap = Collections.singletonMap(WORKER_CHE_GKEY, WA_GKEY_DEFAULT_VALUE);
    model.addOngoingMoveWaMap(cheToMoveWAMap);
    replay(mockChe);

    // Default mock WI for testLoadMove
    IHtCandidateMove mockWi = createMock(IHtCandidateMove.class);
    // As in the null-worker case, only the WI gkey is expected; with no ongoing move the component
    // must not read the WI's WA, position or bin.
    expect(mockWi.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_LOAD_MOVE).once();
    expect(mockWi.describeWi()).andReturn("MockMove-" + WiMoveKindEnum.VeslLoad.getKey() + '-' +WI_GKEY_FOR_MOCK_LOAD_MOVE)
            .times(0, 1);
    replay(mockWi);
    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));
    model.addWisReadyForScheduling(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));

    // A local subclass replaces the ongoing-move lookup with one that answers null for any ITV
    // gkey.
    class TestCreateWorkerComponent extends CreateWorkerComponent {
      /**
       * Simulates a CHE that has no ongoing move.
       * @param inItvGkey         Gkey of the CHE of the resource for which to get the current ongoing move
       * @return always null
       */
      @Override
      public IHtCandidateMove getOngoingMoveForItv(@NotNull Serializable inItvGkey) {
        return null;
      }
    }

    CreateWorkerComponent createWorkerComponent = new TestCreateWorkerComponent();
    createWorkerComponent.setContext(context);

    // Run component
    Assert.assertTrue("CreateAhtMovesComponent should run", createWorkerComponent.shouldRun());

    // Check results
    List<IAhtWorker> everyWorker = model.getAhtWorkersForScheduling();
    Assert.assertTrue("Expect no provided AhtWorker before running", everyWorker.isEmpty());

    createWorkerComponent.doRun();

    everyWorker = model.getAhtWorkersForScheduling();
    // The worker is still added, showing that a missing ongoing move does not stop worker
    // creation.
    Assert.assertEquals("Expect one provided AhtWorker", 1L, everyWorker.size());
    Assert.assertTrue("Expect provided AhtWorker to be the configured che", everyWorker.contains(mockWorker));

    verify(dataAccessor, mockChe, mockWi);
  }

  /**
   * Covers a yard-move WI whose to-position bin gkey is null.
   */
  @Test
  public void testNoToPositionGkey()
  {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    // Input
    IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
    IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);
    AhtWorker mockWorker = new AhtWorker(WORKER_CHE_GKEY, WORKER_CHE_NAME);
    expect(dataAccessor.createWorker(anyObject(IHtChe.class))).andReturn(mockWorker).once();

    // Context
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);

    replay(dataAccessor, configProvider);

    // Default mock CHE
    IHtChe mockChe = createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(mockChe));
    Map<Long, Long> cheToMoveWAMap = Collections.singletonMap(WORKER_CHE_GKEY, WA_GKEY_DEFAULT_VALUE);
    model.addOngoingMoveWaMap(cheToMoveWAMap);
    replay(mockChe);

    // Default mock WI for testYardMove
    IHtCandidateMove mockWi = createMock(IHtCandidateMove.class);
    expect(mockWi.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_YARD_MOVE).once();
    expect(mockWi.getWiItvWorkAssignmentGkey()).andReturn(WA_GKEY_DEFAULT_VALUE).once();
    expect(mockWi.isWiPlannedToVesselPosition()).andReturn(false).once();
    // The bin gkey comes back null and the component is unmodified here, so the test checks that
    // the real code copes with it and still creates the worker.
    expect(mockWi.getWiToPositionBinGkey()).andReturn(null).once();
    // describeWi may be called up to five times here, a wider allowance than the single call
    // permitted in the other tests.
    expect(mockWi.describeWi()).andReturn("MockMove-" + WiMoveKindEnum.YardMove.getKey() + '-' +WI_GKEY_FOR_MOCK_YARD_MOVE)
            .times(0,5);
    replay(mockWi);
    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));
    model.addWisReadyForScheduling(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));

    CreateWorkerComponent createWorkerComponent = new CreateWorkerComponent();
    createWorkerComponent.setContext(context);

    // Run component
    Assert.assertTrue("CreateAhtMovesComponent should run", createWorkerComponent.shouldRun());

    // Check results
    List<IAhtWorker> everyWorker = model.getAhtWorkersForScheduling();
    Assert.assertTrue("Expect no provided AhtWorker before running", everyWorker.isEmpty());

    createWorkerComponent.doRun();

    everyWorker = model.getAhtWorkersForScheduling();
    Assert.assertEquals("Expect one provided AhtWorker", 1L, everyWorker.size());
    Assert.assertTrue("Expect provided AhtWorker to be the configured che", everyWorker.contains(mockWorker));

    verify(dataAccessor, mockChe, mockWi);
  }

  /**
   * Happy path for a load move: the WI is planned to a vessel position, so its destination is
   * taken from its work queue instead of a bin.
   */
  @Test
  public void testComponentRunOneLoadMove()
  {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    // Input
    IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
    IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);
    AhtWorker mockWorker = new AhtWorker(WORKER_CHE_GKEY, WORKER_CHE_NAME);
    expect(dataAccessor.createWorker(anyObject(IHtChe.class))).andReturn(mockWorker).once();

    // Context
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);

    replay(dataAccessor, configProvider);

    // Default mock CHE
    IHtChe mockChe = createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(mockChe));
    Map<Long, Long> cheToMoveWAMap = Collections.singletonMap(WORKER_CHE_GKEY, WA_GKEY_DEFAULT_VALUE);
    model.addOngoingMoveWaMap(cheToMoveWAMap);
    replay(mockChe);

    // Default mock WI for testLoadMove
    IHtCandidateMove mockWi = createMock(IHtCandidateMove.class);
    expect(mockWi.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_LOAD_MOVE).once();
    expect(mockWi.getWiItvWorkAssignmentGkey()).andReturn(WA_GKEY_DEFAULT_VALUE).once();
    // true steers the component to getWiWorkQueueGkey, which answers 1; no getWiToPositionBinGkey
    // expectation is recorded, so asking for the bin would throw.
    expect(mockWi.isWiPlannedToVesselPosition()).andReturn(true).once();
    expect(mockWi.getWiWorkQueueGkey()).andReturn(WI_WQ_GKEY).once();
    expect(mockWi.describeWi()).andReturn("MockMove-" + WiMoveKindEnum.VeslLoad.getKey() + '-' +WI_GKEY_FOR_MOCK_LOAD_MOVE)
            .times(0, 1);
    replay(mockWi);
    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));
    model.addWisReadyForScheduling(ImmutableMultimap.of(DUMMY_POW_GKEY, mockWi));

    // Default mock waypoint that may be returned from mock component
    IAhtWaypoint mockWaypoint = createMock(IAhtWaypoint.class);

    // Reverse of the yard-move overrides: the QC lookup returns the mock waypoint and the bin
    // lookup returns null, so only the work-queue destination resolves.
    CreateWorkerComponent createWorkerComponent = new CreateWorkerComponent() {
      @Override
      protected IAhtWaypoint getQcWaypointForWq(@NotNull Long inWqGkey) {
        return mockWaypoint;
      }

      @Override
      protected IAhtWaypoint getAhtWaypointForBin(@Nullable Long inBinGkey) {
        return null;
      }
    };
    createWorkerComponent.setContext(context);
    LogUtils.setLogLevel(CreateWorkerComponent.class, Level.DEBUG);

    // Run component
    Assert.assertTrue("CreateAhtMovesComponent should run", createWorkerComponent.shouldRun());

    // Check results
    List<IAhtWorker> everyWorker = model.getAhtWorkersForScheduling();
    Assert.assertTrue("Expect no provided AhtWorker before running", everyWorker.isEmpty());

    createWorkerComponent.doRun();

    everyWorker = model.getAhtWorkersForScheduling();
    Assert.assertEquals("Expect one provided AhtWorker", 1L, everyWorker.size());
    // Same outcome as the yard move: one worker, and it is the accessor's instance.
    Assert.assertTrue("Expect provided AhtWorker to be the configured che", everyWorker.contains(mockWorker));

    verify(dataAccessor, mockChe, mockWi);
  }



  /**
   * Key under which every WI is added to the model's multimaps.
   */
  private static final Long DUMMY_POW_GKEY = 1L;
  /**
   * Pool gkey passed to each HtSchedulerModel the tests construct.
   */
  private static final Long DUMMY_CHE_POOL_GKEY = 1L;

  /**
   * Returned by getWiGkey from the yard-move WI mocks and embedded in their describeWi strings.
   */
  private static final Long WI_GKEY_FOR_MOCK_YARD_MOVE = 1111L;
  private static final String EQUIP_ID_FOR_MOCK_YARD_MOVE = "YRDM0010011";
  /**
   * Returned by getWiGkey from the load-move WI mocks and embedded in their describeWi strings.
   */
  private static final Long WI_GKEY_FOR_MOCK_LOAD_MOVE = 2222L;
  private static final String EQUIP_ID_FOR_MOCK_LOAD_MOVE = "LOAD0020022";
  private static final String EQUIP_ID_FOR_MOCK_LOAD_MOVE_TWIN = "LOAD0040044";
  private static final Long WI_GKEY_FOR_MOCK_DSCH_MOVE = 3333L;
  private static final String EQUIP_ID_FOR_MOCK_DSCH_MOVE = "DSCH0030033";
  private static final Double DEFAULT_DRIVE_TIME = 90d;

  /**
   * Gkey of the AhtWorker that createWorker returns and the key of the ongoing-move WA map, so the
   * worker and the map entry line up.
   */
  private static final Long WORKER_CHE_GKEY = 1L;
  private static final String WORKER_CHE_NAME = "AGV1";

  /**
   * Used both as the map value for CHE 1 and as the WI's work-assignment gkey, so the two match.
   */
  private static final Long WA_GKEY_DEFAULT_VALUE = 1L;
  /**
   * To-position bin gkey that the first yard-move WI reports.
   */
  private static final Long BIN_GKEY_DEFAULT_VALUE = 1L;

  /**
   * Work queue gkey returned by the load-move WI and used to build the waterside waypoint in the
   * yard-move test.
   */
  private static final Long WI_WQ_GKEY = 1L;
}
