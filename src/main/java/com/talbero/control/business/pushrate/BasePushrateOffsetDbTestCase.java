/*
 * Builds a fixed database fixture for push-rate offset tests and provides helpers that create,
 * change and check work instructions, work queues, shifts, points of work and crane activities.
 * setUp purges the tables in SQL_PURGE. Inside one yard session it then creates CHEs, three A4
 * vessel points of work, three A4 yard points of work and one trucks-only point of work, attaches
 * work queues to their shifts and numbers each point of work's queues. Most instance helpers open
 * their own session through sessionForYard1111, so each change commits on its own and the order of
 * a test's setup calls matters; the static finders and creators expect a session to be open
 * already. invokePushrateUpdateAndAssertUpdateCount runs the generator with a chosen config
 * provider and checks how many work instruction rows Hibernate updated, and the assertPushrate
 * family re-reads the stored offsets afterwards.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.Futures;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.atoms.WsWorkStateEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.model.craneactivity.CraneActivityModel;
import com.talbero.argo.business.reference.CraneDelayType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.testharness.SqlPurger;
import com.talbero.argo.testharness.UniquePkeys;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.craneinventory.CraneSlotOccupantPositionLoader;
import com.talbero.control.business.craneinventory.CraneSlotPositionInitJob;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.pushrate.reader.PushRateTimeAdjustmentProvider;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceUtils;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.inventory.business.moves.movetime.WiMoveTimeProvider;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.IProblemSolverBuilder;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.Statistics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  This root test class contain all the required set ups for Push rate generation tests.
 *  Classes which derive from this class will have the A4 POWs POW1 & POW2.
 *
 *  The test set up is as follows;
 *   POW 1: Its WQs LWQ1 & LWQ2 do longshore load operation
 *           and the WQs DWQ1 & DWQ2 do longshore discharge operation.
 *           All of them are associated to the shift POW1_WS.
 *
 *    POW 2: Its WQs LWQ3 & LWQ4 do longshore load operation
 *            and the WQs DWQ3 & DWQ4 do longshore discharge operation.
 *            All of them are associated to the shift POW2_WS.
 */
public abstract class BasePushrateOffsetDbTestCase extends BaseControlTestCase {

  public BasePushrateOffsetDbTestCase(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Purges first so that every findOrCreate call below starts from empty work instruction, work
   * queue, point of work, crane activity and slot occupant tables. Work instructions from an
   * earlier test therefore cannot change the offsets this test computes.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    purge();

    sessionForYard1111().invokeRunnable(() -> {
      // Must run before findOrCreateA4Pow, which looks up a CHE whose short name equals the
      // point-of-work name and asserts that it exists. initChe registers QC CHEs under those same
      // names.
      initChe();

      final PointOfWork pow1 = findOrCreateA4Pow(POW1);
      final PointOfWork pow2 = findOrCreateA4Pow(POW2);
      final PointOfWork bargePow = findOrCreateA4Pow(BC01);

      // Yard points of work go through the same A4 setup but get no CHE pool and no QC CHE check.
      final PointOfWork yrdPow1 = findOrCreateA4YardPow(YRD_POW1);
      final PointOfWork yrdPow2 = findOrCreateA4YardPow(YRD_POW2);
      // YRD_POW3 exists as a point of work, but no work queue or shift is created for it here.
      findOrCreateA4YardPow(YRD_POW3);

      // Created in the UTR pool with the TRUCKSONLY dispatch mode, unlike the A4 points of work
      // above.
      final PointOfWork utrPow = findOrCreateNonA4Pow(UTRPOW);

      // Create Work queues for POW1.
      findOrCreateWq(POW1_WS, LOADWQ1, pow1, LocTypeEnum.VESSEL, WqTypeEnum.LOAD);
      findOrCreateWq(POW1_WS, LOADWQ2, pow1, LocTypeEnum.VESSEL, WqTypeEnum.LOAD);
      findOrCreateWq(POW1_WS, DISCHWQ1, pow1, LocTypeEnum.VESSEL, WqTypeEnum.DISCH);
      findOrCreateWq(POW1_WS, DISCHWQ2, pow1, LocTypeEnum.VESSEL, WqTypeEnum.DISCH);

      // Create work queues for POW2.
      findOrCreateWq(POW2_WS, LOADWQ3, pow2, LocTypeEnum.VESSEL, WqTypeEnum.LOAD);
      findOrCreateWq(POW2_WS, LOADWQ4, pow2, LocTypeEnum.VESSEL, WqTypeEnum.LOAD);
      findOrCreateWq(POW2_WS, DISCHWQ3, pow2, LocTypeEnum.VESSEL, WqTypeEnum.DISCH);
      findOrCreateWq(POW2_WS, DISCHWQ4, pow2, LocTypeEnum.VESSEL, WqTypeEnum.DISCH);

      // Create work queues for BARGEPOW.
      findOrCreateWq(BC01_WS, BCLOADWQ1, bargePow, LocTypeEnum.VESSEL, WqTypeEnum.LOAD);
      findOrCreateWq(BC01_WS, BCDISCHWQ1, bargePow, LocTypeEnum.VESSEL, WqTypeEnum.DISCH);

      // Create work queue for UTR pool.
      findOrCreateWq(UTR_WS, YARDWQ1, utrPow, LocTypeEnum.YARD, WqTypeEnum.YARD);

      // Create work queue for Yard pow's.
      findOrCreateWq(YRDPOW1_WS, YARDWQ2, yrdPow1, LocTypeEnum.YARD, WqTypeEnum.YARD);
      findOrCreateWq(YRDPOW1_WS, YARDWQ3, yrdPow1, LocTypeEnum.YARD, WqTypeEnum.YARD);

      // Queues of type YARD get a special default shift from findOrCreateWorkShift, not the
      // planned 24-hour shift that vessel queues get.
      findOrCreateWq(YRDPOW2_WS, YARDWQ4, yrdPow2, LocTypeEnum.YARD, WqTypeEnum.YARD);
      findOrCreateWq(YRDPOW2_WS, YARDWQ5, yrdPow2, LocTypeEnum.YARD, WqTypeEnum.YARD);

      // Create sequence of work queues.
      setWqOrder(POW1, LOADWQ1, LOADWQ2, DISCHWQ1, DISCHWQ2);
      // Must follow the findOrCreateWq calls. setWqOrder fails unless each queue's shift belongs
      // to the named point of work, and it numbers the queues 1, 2, 3, 4 in the order given here.
      setWqOrder(POW2, LOADWQ3, LOADWQ4, DISCHWQ3, DISCHWQ4);
      setWqOrder(YRD_POW1, YARDWQ2, YARDWQ3);
      setWqOrder(YRD_POW2, YARDWQ4, YARDWQ5);

      // Need to setup the settings for Sc ext's.
      setSetting(FrameworkConfig.ENABLE_EXTENSION_CACHING, true);
      // Both settings are written inside the fixture session, so they are in place before any test
      // runs the generator.
      setSetting(InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER, 10L);

      // create logical block APRN
      YardTestUtils.findOrCreateLogicalBlock(APRON_BLOCK_ID, YardBlockPurposeEnum.APRN);

    }).throwIfError();

    // Runs in its own session after the fixture has committed. The purge emptied
    // yard_crane_slot_occupant, so the loader's already-loaded check decides whether slot
    // positions are rebuilt for the yard's active cranes.
    loadCraneSlotOccupantPositions();

    // Turns on TRACE for the solver, move time, EMT, crane activity and push rate loggers listed
    // in setLogLevel; tearDown sets them back to INFO.
    setLogLevel(Level.TRACE);

    // Event distribution stays off for the whole test and is switched back on in tearDown.
    EventBusTestUtils.setEventDistribution(false);

  }

  /**
   * Asserts that the UTR pool exists, then registers one UTR, one AGV in the AHT pool and the QC
   * CHEs for POW1, POW2 and BC01.
   */
  protected void initChe(){
    ChePool pool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getUtrPoolName());
    assertNotNull(pool);

    ControlTestUtils.initUTRChe(UTR01);
    ControlTestUtils.initAgvChe(AGV01, ControlTestUtils.getAhtPoolName());

    ControlTestUtils.initQcChe(POW1, "POW01T");
    ControlTestUtils.initQcChe(POW2, "POW02T");
    ControlTestUtils.initQcChe(BC01, "BC01T", true);
  }

  @Override
  protected void tearDown() throws Exception {
    // Resets log levels to INFO and turns event distribution back on, rather than restoring
    // whatever values were in place before setUp.
    super.tearDown();
    setLogLevel(Level.INFO);
    EventBusTestUtils.setEventDistribution(true);
  }

  /**
   * Runs with an empty adjustment map, so no point of work gets an adjustment override.
   */
  protected void invokePushrateUpdateAndAssertUpdateCount(long inExpectedUpdateCount) {
    invokePushrateUpdateAndAssertUpdateCount(0, null, inExpectedUpdateCount);
  }
  /**
   * When inPowName is null the map stays empty and inAdjustmentCount is ignored. Otherwise the
   * single entry maps that point of work to the given count, for example POW1 to 2.
   */
  protected void invokePushrateUpdateAndAssertUpdateCount(int inAdjustmentCount, @Nullable String inPowName, long inExpectedUpdateCount) {
    Map<String, Integer> adjustmentCount = new HashMap<>();
    if (inPowName != null){
      adjustmentCount.put(inPowName, inAdjustmentCount);
    }

    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentCount), inExpectedUpdateCount);
  }

  /**
   * Turns on statistics for the shared session factory, runs the generator inside a yard session
   * and, once the runnable has finished, reads how many WorkInstruction updates were counted. With
   * inExpectedUpdateCount of 0, the test asserts that the generator wrote no work instruction row.
   */
  protected void invokePushrateUpdateAndAssertUpdateCount(@NotNull IPushRateTimeGeneratorConfigProvider inConfigProvider, long inExpectedUpdateCount) {
    final AtomicReference<Statistics> sessionStat = new AtomicReference<>();
    try {
      sessionForYard1111().invokeRunnable(() -> {
        // Enable statistics on session.
        final Statistics stat = PersistenceUtils.getSessionFactory().getStatistics();
        stat.setStatisticsEnabled(true);

        // invoke push rate.
        invokePushrateOffsetCalculator(inConfigProvider);
        // The reference is set only after the calculator returns. The finally block therefore
        // resets statistics only for runs that got this far.
        sessionStat.set(stat);

      }).throwIfError();

      assertNotNull(sessionStat.get());
      // Statistics are kept per entity name, so only WorkInstruction updates count here; changes
      // to points of work or other entities do not affect the number.
      final EntityStatistics wiStats = sessionStat.get().getEntityStatistics(WorkInstruction.class.getName());
      assertNotNull("Expecting work instruction statistics from the hibernate session", wiStats);
      assertEquals("Expecting the update count to be", inExpectedUpdateCount, wiStats.getUpdateCount());
    } finally {
      final Statistics stat = sessionStat.get();
      if (stat != null) {
        stat.setStatisticsEnabled(false);
        // The statistics object belongs to the session factory, not to the session. Clearing it
        // stops this run's counts from adding to the next call's.
        stat.clear();
      }
    }
  }

  /**
   * Asserts the same expected offset for every key. Each check opens its own session.
   */
  protected void assertPushrate(final Long inExpectedValue, @NotNull final List<Long> inWiGkeys) {
    for (final Long wiGkey : inWiGkeys) {
      assertPushrate(inExpectedValue, wiGkey);
    }
  }

  /**
   * Must be called inside an open session. Orders are doubles counting up from 1 in argument
   * order: LOADWQ1, LOADWQ2, DISCHWQ1 and DISCHWQ2 get 1, 2, 3 and 4. The test fails at the first
   * queue whose shift belongs to a different point of work.
   */
  protected void setWqOrder(@NotNull final String inPowName, @NotNull final String ... inWqNames) {
    double order = 1;
    final PointOfWork pow = findPow(inPowName);
    for (final String name : inWqNames) {
      final WorkQueue wq = findWq(name);
      final PointOfWork wqPowViaShift = wq.getWqPowViaWorkShift();
      if(!Objects.equals(pow, wqPowViaShift)){
        fail(wq +  " shift " + wqPowViaShift + " is not the same as the given " + pow);
      }
      // The post-increment gives this queue the current value and advances the counter for the
      // next one.
      wq.updateWqOrder(order++);
    }
  }

  /**
   * Expects an arithmetic sequence along the list. A start of 60 and a step of 30 over three keys
   * expects 60, 90 and 120.
   */
  protected void assertPushrate(final Long inStartOffset, final Long inMultiplesOf, @NotNull final List<Long> inWiGkeys) {
    long expectedValue = inStartOffset;

    for (final Long wiGkey : inWiGkeys) {
      assertPushrate(expectedValue, wiGkey);
      expectedValue += inMultiplesOf ;
    }
  }

  /**
   * The stored offset must be non-null. Freshly created instructions hold -1 (see createWi), so a
   * key the generator never touched fails on the equality check, not on the null check.
   */
  protected void assertPushrate(final Long inExpectedValue, final Long inWiGkey) {
    sessionForYard1111().invokeRunnable(() ->{
      WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
      assertNotNull(wi);
      assertNotNull(wi.getWiPushrateTimeOffset());
      assertEquals("WorkInstruction push rate should be ", inExpectedValue, wi.getWiPushrateTimeOffset());
    }).throwIfError();
  }

  /**
   * Checks the offset computed by the wiMoveTimeProvider bean for the instruction, not the stored
   * push rate field. The two values can differ.
   */
  protected void assertRelativePushrate(final Long inWiGkey, final Long inExpectedValue){
    sessionForYard1111().invokeRunnable(() ->{
      WorkInstruction wi = getWorkInstruction(inWiGkey);
      assertNotNull(wi);

      IWiMoveTimeProvider wiMoveTimeProvider = getWiMoveTimeProvider();
      long relativeOffset = wiMoveTimeProvider.getPushrateTimeRelativeOffset(wi);
      assertEquals("WorkInstruction relative push rate should be ", inExpectedValue.longValue(), relativeOffset);
    }).throwIfError();
  }

  /**
   * Same as {@link #assertRelativePushrate(Long, Long)} for an expected value written as an int.
   */
  protected void assertRelativePushrate(final Long inWiGkey, final int inExpectedValue) {
    assertRelativePushrate(inWiGkey, Long.valueOf(inExpectedValue));
  }

  /**
   * Loads both instructions in one session and lets ControlTestUtils pair them as twins before the
   * generator runs.
   */
  protected void twinPlans(final Long inWiGkey1, final Long inWiGkey2) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = getWorkInstruction(inWiGkey1);
      WorkInstruction wi2 = getWorkInstruction(inWiGkey2);
      ControlTestUtils.twinUpPlans(wi1, wi2);
    }).throwIfError();
  }

  /**
   * The twin keys are optional; a null key is passed on as a null instruction, so a single-lift
   * tandem can be built without twins.
   */
  protected void tandemPlans(@NotNull Long inWiGkey, @Nullable Long inTwinWiGkey, @NotNull Long inTandemWiGkey, @Nullable Long inTandemTwinWiGkey) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = getWorkInstruction(inWiGkey);
      WorkInstruction twinWi = inTwinWiGkey == null ? null : getWorkInstruction(inTwinWiGkey);
      WorkInstruction tandemWi = getWorkInstruction(inTandemWiGkey);
      WorkInstruction tandemTwinWi = inTandemTwinWiGkey == null ? null : getWorkInstruction(inTandemTwinWiGkey);

      ControlLoadDischargeTestUtils.tandemPlans(wi, twinWi, tandemWi, tandemTwinWi);
    });
  }

  /**
   * Wraps one point of work and its expected base offset in a map and delegates.
   */
  protected void assertPowBasePushrateOffset(final String inPowName, final Long inExpectedValue) {
    assertPowBasePushrateOffset(MapBuilder.of(inPowName, inExpectedValue));
  }

  /**
   * Every point of work is looked up by name in one session. A null expected value checks that the
   * base offset is still unset, which findOrCreateA4Pow guarantees at setup.
   */
  protected void assertPowBasePushrateOffset(@NotNull final Map<String, Long> inExpectedPowBaseOffsetValues) {
    sessionForYard1111().invokeRunnable(() -> {
      for (Map.Entry<String, Long> entry : inExpectedPowBaseOffsetValues.entrySet()) {
        final PointOfWork pow = findPow(entry.getKey());
        final Long expectedBaseOffset = entry.getValue();

        assertEquals("Base push rate offset for " + pow + " should be ",
                     expectedBaseOffset, pow.getPointofworkBasePushrateOffset());
      }
    }).throwIfError();
  }

  /**
   * For tets cases where we need to know what we expect a work instruction to have as PRO.
   * For example when we use different {@link PushRateTimeGeneratorTestConfigProvider},
   * then we will generat PRO that will differ in several ways when compared with the default config.
   *
   */
  protected static class ExpectedWiProMap extends LinkedHashMap<Long, Long> {

    /**
     * Positions in this list are the indexes that add() takes, so the list must keep the order in
     * which the instructions were created.
     */
    List<Long> _wiGkeyList;

    static ExpectedWiProMap create(List<Long> inWiGkeyList) {
      return new ExpectedWiProMap(inWiGkeyList);
    }

    /**
     * Reads the reference once at creation time; a list set into the reference later is not seen.
     */
    static ExpectedWiProMap create(AtomicReference<List<Long>> inWiGkeys) {
      return create(inWiGkeys.get());
    }

    ExpectedWiProMap(List<Long> inWiGkeyList) {
      _wiGkeyList = inWiGkeyList;
    }

    /**
     * Maps the gkey at the given list index to its expected offset. With list [501, 502, 503],
     * add(1, 90) expects 90 for 502. Insertion order is kept, so checks run in the order added,
     * and adding the same index twice keeps the last value.
     */
    ExpectedWiProMap add(int inWiIndexInList, Long inWiExpectedPro) {
      put(_wiGkeyList.get(inWiIndexInList), inWiExpectedPro);
      return this;
    }

    /**
     * Same as {@link #add(int, Long)} for an expected value written as an int.
     */
    ExpectedWiProMap add(int inWiIndexInList, int inWiExpectedPro) {
      return add(inWiIndexInList, Long.valueOf(inWiExpectedPro));
    }

  }

  /**
   * Checks all entries in one session. The stored offset is unboxed to a long, so every listed
   * instruction must already have an offset.
   */
  protected void assertWiProAreAsExpected(ExpectedWiProMap inExpectedWiProMap) {
    sessionForYard1111().invokeRunnable(() -> {
      for (Map.Entry<Long, Long> expectedWi : inExpectedWiProMap.entrySet()) {
        WorkInstruction wi = getWorkInstruction(expectedWi.getKey());
        long wiPro = wi.getWiPushrateTimeOffset();
        long expectedPro = expectedWi.getValue();
        assertEquals("PRO of WI " + wi + " = " + wiPro + " instead of " + expectedPro, expectedPro, wiPro);
      }
    }).throwIfError();
  }

  /**
   * The stowage block properties shared by every ASC block built through initAscBlock.
   */
  protected static AscBlockProperties getAscBlockProperties() {
    return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(),
                                  YardTestUtils.getDefaultAscSectionFieldChanges(),
                                  1, 20, 2, 6);
  }

  /**
   * Landside transfer zone: associated with the low row end and serving receival, delivery and
   * yard moves.
   */
  protected static TzBlockProperties getDefaultLsWheeledTzBlockProperties() {
    return new TzBlockProperties(YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                                 YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
                                 1, 1, 1, 6,
                                 TZBlockAssociationEnum.ROWLOW, LS_MOVE_KIND, false);
  }

  /**
   * Waterside transfer zone: associated with the high row end and serving vessel load, vessel
   * discharge and yard moves.
   */
  protected static TzBlockProperties getDefaultWsWheeledTzBlockProperties() {
    return new TzBlockProperties(YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                                 YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
                                 21, 21, 1, 6,
                                 TZBlockAssociationEnum.ROWHIGH, WS_MOVE_KIND, false);
  }

  /**
   * Builds one ASC block with its waterside and landside transfer zones and its CHE in a single
   * builder call. It opens no session of its own, so the caller must be inside one.
   */
  protected void initAscBlock(@NotNull final String inAscBlockName, @NotNull final String inWsTzName, @NotNull final String inLsTzName,
                              @NotNull final String inAscCheName) {
    AscBlockData ascBlockData = new AscBlockData(inAscBlockName)
            .setWsTzName(inWsTzName, null)
            .setLsTzName(inLsTzName)
            .setCheName(inAscCheName);

    AscBlockBuilder builder = new AscBlockBuilder()
            .addBlock(ascBlockData)
            .setStowageBlockProperties(getAscBlockProperties())
            .setWsTzBlockProperties(getDefaultWsWheeledTzBlockProperties())
            .setLsTzBlockProperties(getDefaultLsWheeledTzBlockProperties());

    builder.build();
  }

  protected static StackBlock createXRayBlockForYardMoves() {
    return YardTestUtils.initXrayBlock();
  }

  /**
   * Yard moves always start at sequence 1 in the given queue.
   */
  protected static List<Long> createYardWorkInstructions(@NotNull final String inWqName, final int inNoOfWisToCreate) {
    return createWorkInstructions(inWqName, WiMoveKindEnum.YardMove, inNoOfWisToCreate, 1);
  }

  protected static StackBlock createAscBlock(@NotNull final String inBlockName) {
    return YardTestUtils.findOrCreateAscBlock(inBlockName, 5, 5);
  }

  protected static List<Long> createLoadWorkInstructions(@NotNull final String inWqName, final int inNoOfWisToCreate,
                                                         final int inStartSeq) {
    return createWorkInstructions(inWqName, WiMoveKindEnum.VeslLoad, inNoOfWisToCreate, inStartSeq);
  }

  protected static List<Long> createLoadWorkInstructions(@NotNull final String inWqName, final int inNoOfWisToCreate) {
    return createWorkInstructions(inWqName, WiMoveKindEnum.VeslLoad, inNoOfWisToCreate, 1);
  }

  protected static List<Long> createDischWorkInstructions(@NotNull final String inWqName, final int inNoOfWisToCreate,
                                                          final int inStartSeq) {
    return createWorkInstructions(inWqName, WiMoveKindEnum.VeslDisch, inNoOfWisToCreate, inStartSeq);
  }

  protected static List<Long> createDischWorkInstructions(@NotNull final String inWqName, final int inNoOfWisToCreate) {
    return createWorkInstructions(inWqName, WiMoveKindEnum.VeslDisch, inNoOfWisToCreate, 1);
  }

  /**
   * Needs an open session. It activates the queue, then creates instructions with consecutive
   * sequences: a start of 5 and a count of 3 gives 5, 6 and 7. Gkeys are returned in creation
   * order. A count of zero returns an empty list but still activates the queue.
   */
  protected static List<Long> createWorkInstructions(@NotNull final String inWqName, @NotNull final WiMoveKindEnum inWiMoveKindEnum,
                                                     final int inNoOfWisToCreate,  long inStartSeq) {
    long seq = inStartSeq;
    WorkQueue wq = findWq(inWqName);
    wq.setActive(true);
    List<Long> wiGkeys = new ArrayList<>(inNoOfWisToCreate);
    for (int i = 0; i < inNoOfWisToCreate; i++) {
      WorkInstruction wi = createWi(wq, seq++, inWiMoveKindEnum);
      wiGkeys.add(wi.getWiGkey());
    }
    return wiGkeys;
  }

  protected PointOfWork findOrCreateA4Pow(@NotNull String inPowName) {
    return findOrCreateA4Pow(inPowName, false);
  }

  protected PointOfWork findOrCreateA4YardPow(@NotNull String inPowName) {
    return findOrCreateA4Pow(inPowName, true);
  }

  /**
   * Vessel points of work get the AHT pool, AGV01 and a QC CHE link; yard points of work skip all
   * three. Each call resets the dispatch mode to A4, the push rate to 30 and the base offset to
   * null, so calling it again restores the same starting state.
   */
  protected PointOfWork findOrCreateA4Pow(@NotNull String inPowName, boolean inIsYardPow) {
    final Yard yard = ContextHelper.getThreadYard();
    assertNotNull("yard cannot be null", yard);

    ChePool pool = null;
    if(!inIsYardPow){
      pool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
      assertNotNull(pool);
      ControlTestUtils.initAgvChe(AGV01, pool.getPoolName());
    }

    PointOfWork pow = findOrCreatePow(inPowName, pool);

    pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    pow.setPointofworkPushRate(30L); // set pushrate
    // Clearing the base offset means assertPowBasePushrateOffset only sees values the generator
    // wrote.
    pow.setPointofworkBasePushrateOffset(null);

    if(!inIsYardPow){
      // A QC CHE with the same short name as the point of work must already exist, which initChe
      // arranges for POW1, POW2 and BC01.
      Che qcChe = Che.findCheByShortName(inPowName, yard);
      assertNotNull(qcChe);
      ControlTestUtils.ensureQcPointOfWorkCheId(pow, qcChe);
    }
    return pow;
  }

  /**
   * Uses the UTR pool and only sets the dispatch mode; no push rate or base offset is touched.
   */
  protected static PointOfWork findOrCreateNonA4Pow(@NotNull String inPowName, PowDispatchModeEnum inPowDispatchModeEnum) {
    ChePool pool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getUtrPoolName());
    PointOfWork pow = findOrCreatePow(inPowName, pool);
    pow.setPointofworkDispatchModeEnum(inPowDispatchModeEnum);

    return pow;
  }

  protected static PointOfWork findOrCreateNonA4Pow(@NotNull String inPowName) {
    return findOrCreateNonA4Pow(inPowName, PowDispatchModeEnum.TRUCKSONLY);
  }

  protected static PointOfWork findOrCreatePow(@NotNull String inPowName, ChePool inPool) {
    PointOfWork pow = InventoryTestUtils.findOrCreatePointOfWork(inPowName, inPool);
    assertNotNull(pow);
    return pow;
  }

  @NotNull
  protected static WorkQueue findWq(@NotNull final String inWqName) {
    WorkQueue wq = WorkQueue.findWorkQueue(inWqName);
    assertNotNull(wq);
    return wq;
  }

  @NotNull
  protected static PointOfWork findPow(@NotNull final String inPowName) {
    assertNotNull(ContextHelper.getThreadYard());
    PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowName, ContextHelper.getThreadYard());
    assertNotNull(pow);
    return pow;
  }

  /**
   * Matches on both the shift name and the owning point of work's gkey and fails unless exactly
   * one shift matches. This works even if two points of work share a shift name.
   */
  @NotNull
  protected static WorkShift findWorkShift(@NotNull final String inWsName, @NotNull final String inOwnerPowName) {
    final PointOfWork pow = findPow(inOwnerPowName);
    final DomainQuery dq = QueryUtils.createDomainQuery("WorkShift")
            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_SHIFT_NAME, inWsName))
            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_OWNER_POW, pow.getPointofworkGkey()));
    final List<WorkShift> ws = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

    assertEquals("Expecting only one entry for the given work shift ", 1, ws.size());
    return ws.get(0);
  }

  /**
   * The lambda cannot assign a local variable, so the gkey passes out through an AtomicLong and is
   * read after the session has finished.
   */
  protected long getWorkshiftGkey(@NotNull final String inWsName, @NotNull final String inOwnerPowName) {
    final AtomicLong wsGkey = new AtomicLong();
    sessionForYard1111().invokeRunnable(() -> {
      final WorkShift ws = findWorkShift(inWsName, inOwnerPowName);
      wsGkey.set(ws.getWorkshiftGkey());
    }).throwIfError();
    return wsGkey.get();
  }

  protected void updateWsStartTime(final long inWsGkey, final Date inStartTime) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkShift ws = getWorkShift(inWsGkey);
      ws.setWorkshiftStartTime(inStartTime);
    }).throwIfError();
  }

  /**
   * Links the first shift to the second one as its next shift; both must exist.
   */
  protected void updateWsNextShift(final long inWsGkey, final long inNextWsGkey) {
    sessionForYard1111().invokeRunnable(() -> {
      final WorkShift ws = getWorkShift(inWsGkey);
      final WorkShift nextWs = getWorkShift(inNextWsGkey);

      ws.updateWorkShiftNextShift(nextWs);
    }).throwIfError();
  }

  protected void updateWsDuration(final long inWsGkey, final long inDuration) {
    sessionForYard1111().invokeRunnable(() -> {
      final WorkShift ws = getWorkShift(inWsGkey);
      ws.setWorkshiftDuration(inDuration);
    }).throwIfError();
  }

  /**
   * Needs an open session, and fails the test if no shift exists for the gkey.
   */
  protected static WorkShift getWorkShift(final long inWsGkey) {
    WorkShift ws = (WorkShift) HibernateApi.getInstance().get(WorkShift.class, inWsGkey);
    assertNotNull(ws);
    return ws;
  }

  @NotNull
  protected static CraneDelayType findCraneDelayType(@NotNull final String inDelayType) {
    CraneDelayType type = CraneDelayType.findCraneDelayType(inDelayType);
    assertNotNull(type);
    return type;
  }

  /**
   * Sets the given work queue active.
   */
  protected void activateWq(@NotNull final String inWqName) {
    setWqActive(inWqName, true);
  }

  /**
   * Makes the given work queue in active for the purpose of scheduling
   */
  protected void deactivateWq(@NotNull final String inWqName) {
    setWqActive(inWqName, false);
  }

  /**
   * Opens its own session, so the flag takes effect for later sessions such as the generator run.
   */
  protected void setWqActive(@NotNull String inWqName, boolean inActiveFlag) {
    sessionForYard1111().invokeRunnable(() ->{
      final WorkQueue wq = findWq(inWqName);
      assertNotNull(wq);
      wq.setActive(inActiveFlag);
    });
  }

  /**
   * Changes the suspend state of one instruction in its own session.
   */
  protected void updateWiSuspendState(@NotNull final Long inWiGkey, @NotNull final WiSuspendStateEnum inSuspendState) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = getWorkInstruction(inWiGkey);
      wi.updateWiSuspendState(inSuspendState);
    });
  }

  protected void updateWiPushrateOffset(@NotNull final Long inWiGkey, @NotNull final Long inOffset) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = getWorkInstruction(inWiGkey);
      wi.updateWiPushrateTimeOffset(inOffset);
    });
  }

  protected void updateWiMoveKind(@NotNull final Long inWiGkey, @NotNull final WiMoveKindEnum inWiMoveKindEnum) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = getWorkInstruction(inWiGkey);
      wi.updateWiMoveKind(inWiMoveKindEnum);
    }).throwIfError();
  }

  protected void updateWiMoveStage(@NotNull final Long inWiGkey, @NotNull final WiMoveStageEnum inWiMoveStageEnum) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = getWorkInstruction(inWiGkey);
      wi.updateWiMoveStage(inWiMoveStageEnum);
    });
  }
  /**
   * Runs two separate sessions in order: horizon first, then created time.
   */
  protected void updateWiHorizonAndCreatedTime(@NotNull final Long inWiGkey, @Nullable final Long inHorizonMins, @NotNull final Date inCreatedTime) {
    updateWiHorizonTime(inWiGkey, inHorizonMins);
    updateWiCreatedTime(inWiGkey, inCreatedTime);
  }

  /**
   * Same as {@link #updateWiHorizonAndCreatedTime(Long, Long, Date)} for a horizon written as an int.
   */
  protected void updateWiHorizonAndCreatedTime(@NotNull final Long inWiGkey, final int inHorizonMins, @NotNull final Date inCreatedTime) {
    updateWiHorizonAndCreatedTime(inWiGkey, Long.valueOf(inHorizonMins), inCreatedTime);
  }

  /**
   * A null horizon clears the field on the instruction.
   */
  protected void updateWiHorizonTime(@NotNull final Long inWiGkey, @Nullable final Long inHorizonMins) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = getWorkInstruction(inWiGkey);
      wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, inHorizonMins);
    }).throwIfError();
  }

  protected void updateWiCreatedTime(@NotNull final Long inWiGkey, @NotNull final Date inDate) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = getWorkInstruction(inWiGkey);
      wi.setFieldValue(MovesField.WI_TIME_CREATED, inDate);
    }).throwIfError();
  }

  /**
   * Opens one session per instruction, so each flag change commits on its own.
   */
  protected void shouldEnableStrictLoadingOnWi(@NotNull List<Long> inWiGkeys, boolean inShouldEnableStrictLoading) {
    for (Long wiGkey : inWiGkeys) {
      sessionForYard1111().invokeRunnable(() -> {
        WorkInstruction workInstruction = getWorkInstruction(wiGkey);
        workInstruction.setFieldValue(MovesField.WI_IS_STRICT_LOAD, inShouldEnableStrictLoading);
      }).throwIfError();
    }
  }

  /**
   * Gives consecutive sequences in list order: keys [a, b, c] with a start of 5 get 5, 6 and 7.
   */
  protected void updateWiSequences(@NotNull final List<Long> inWiGkeys, final long inStartFromSeq) {
    Long newSeq = inStartFromSeq;
    for (final Long wiGkey : inWiGkeys) {
      updateWiSeq(wiGkey, newSeq++);
    }
  }

  protected void updateWiSeq(@NotNull final Long inWiGkey, @NotNull final Long inNewSeq) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = getWorkInstruction(inWiGkey);
      wi.updateWiSequence(inNewSeq);
    });
  }

  /**
   * Needs an open session, and fails the test if the gkey has no instruction.
   */
  protected WorkInstruction getWorkInstruction(@NotNull final Long inWiGkey) {
    WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
    assertNotNull(wi);
    return wi;
  }

  protected List<WorkInstruction> getWorkInstruction(@NotNull final List<Long> inWiGkeys) {
    List<WorkInstruction> wis = new ArrayList<>();
    for (Long wiGkey : inWiGkeys) {
      wis.add(getWorkInstruction(wiGkey));
    }
    return wis;
  }

  /**
   * Opens no session of its own; the caller must already be inside one.
   */
  protected void deleteWorkInstruction(@NotNull final List<Long> inWiGkeys) {
    for (final Long wiGkey : inWiGkeys) {
      WorkInstruction wi = getWorkInstruction(wiGkey);
      HibernateApi.getInstance().delete(wi);
    }
  }

  /**
   * Picks the shift by queue type, then sets the queue's first related shift, its type and its
   * location type, and clears the location id. The queue is looked up by name in the thread's
   * yard, so repeated calls reuse it.
   */
  protected static WorkQueue findOrCreateWq(@NotNull final String inWorkShiftName,
                                            @NotNull final String inWqName,
                                            @NotNull final PointOfWork inPow, @NotNull final LocTypeEnum inLocTypeEnum,
                                            @NotNull final WqTypeEnum inWqTypeEnum) {
    WorkShift ws = findOrCreateWorkShift(inWorkShiftName, inPow, inWqTypeEnum);

    WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), inWqName);
    wq.updateWqFirstRelatedShift(ws);
    wq.updateWqType(inWqTypeEnum);
    wq.updateWqPosLocType(inLocTypeEnum);
    wq.updateWqPosLocId(null);

    return wq;
  }

  /**
   * YARD queues get the special default shift; every other type gets a planned shift starting now.
   */
  protected static WorkShift findOrCreateWorkShift(@NotNull final String inWorkShiftName, @NotNull final PointOfWork inPow, @NotNull final WqTypeEnum inWqTypeEnum) {
    if (WqTypeEnum.YARD.equals(inWqTypeEnum)) {
      return findOrCreateDefaultWs(inWorkShiftName, inPow);
    }

    return findOrCreateWs(inWorkShiftName, inPow);
  }

  @NotNull
  protected static WorkShift findOrCreateWs(@NotNull final String inWorkShiftName, @NotNull final PointOfWork inPow) {
    // The shift starts at the current time and lasts 24 hours in milliseconds.
    WorkShift ws = InventoryTestUtils.findOrCreateWorkShift(inWorkShiftName, inPow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(24L));
    assertNotNull(ws);

    ws.setWorkshiftWorkStateEnum(WsWorkStateEnum.PLANNED); // this will make sure the shift is in scheduling scope.

    return ws;
  }

  @NotNull
  protected static WorkShift findOrCreateDefaultWs(@NotNull final String inWorkShiftName, @NotNull final PointOfWork inPow) {
    Calendar cal = Calendar.getInstance();
    // Calendar months count from zero, so 11 is December: the start is midnight 31 December 1969
    // local time, with a zero duration.
    cal.set(1969, 11, 31, 0, 0, 0);
    WorkShift ws = InventoryTestUtils.findOrCreateWorkShift(inWorkShiftName, inPow, cal.getTime(), 0L);
    assertNotNull(ws);

    // Marks this shift as the special default kind, where vessel shifts are marked PLANNED.
    ws.setWorkshiftWorkStateEnum(WsWorkStateEnum.ISSPECIALDEFAULT);

    return ws;
  }

  /**
   * Needs an open session. The new instruction gets the thread's facility, a unique pkey, its
   * queue, sequence and move kind, and the unknown position before it is saved.
   */
  protected static WorkInstruction createWi(@NotNull final WorkQueue inWq, long inSeq, @NotNull final WiMoveKindEnum inWiMoveKindEnum) {
    WorkInstruction wi = new WorkInstruction();
    wi.setFieldValue(MovesField.WI_FACILITY, ContextHelper.getThreadFacilityKey());
    wi.setFieldValue(MovesField.WI_PKEY, UniquePkeys.next());
    wi.updateWiWorkQueue(inWq);
    wi.updateWiSequence(inSeq);
    wi.updateWiMoveKind(inWiMoveKindEnum);
    wi.updateWiPosition(LocPosition.getUnknownPosition());
    HibernateApi.getInstance().save(wi);
    // -1 is the starting offset for a new instruction. Tests rely on it to tell instructions the
    // generator never touched.
    assertEquals(Long.valueOf(-1L), wi.getWiPushrateTimeOffset());
    return wi;
  }

  /**
   * Needs a user context on the thread. It builds the generator with the given config, starts it
   * and blocks until the solve completes, then asserts that it succeeded.
   */
  protected void invokePushrateOffsetCalculator(@NotNull final IPushRateTimeGeneratorConfigProvider inConfigProvider) {
    assertNotNull(ContextHelper.getThreadUserContext());

    ISolveContext context = new BaseSolveContext();
    final IProblemSolverBuilder builder
            = PushRateTimeTestUtils.buildPushRateTimeGenerator()
                                   .setConfigProvider(inConfigProvider)
                                   .setUserContext(ContextHelper.getThreadUserContext())
                                   .setSolveContext(context);

    // The test data provider is used only after setRefTime has been called; otherwise the builder
    // keeps its own data provider.
    if (_refTime != null) {
      builder.setDataProvider(getDataProvider());
    }
    IProblemSolverClient client = builder.buildClientAndStart();

    // getUnchecked waits for the solve to finish and rethrows any failure unchecked, so the
    // assertion below only sees completed solves.
    ISolveStatusEvent solveStatusEvent = (ISolveStatusEvent) Futures.getUnchecked(client);
    assertTrue(solveStatusEvent.isSuccess());
  }

  /**
   * Replaces only the adjustment component of the default test config with an override built from
   * the per-point-of-work counts.
   */
  protected IPushRateTimeGeneratorConfigProvider getTestConfigProvider(@NotNull final Map<String, Integer> inPowAdjustmentCount) {
    PushRateTimeAdjustmentProvider component = PushRateTimeTestUtils.getPushRateAdjustmentOverride(inPowAdjustmentCount);
    PushRateTimeGeneratorTestConfigProvider config = new PushRateTimeGeneratorTestConfigProvider();
    config.replaceComponent(PushRateTimeAdjustmentProvider.class, component);
    return config;
  }

  /**
   * Both tables are keyed by point-of-work name and move kind, so one point of work can have
   * different adjustments for loads and for discharges.
   */
  protected IPushRateTimeGeneratorConfigProvider getTestConfigProvider(@NotNull final Table<String, WiMoveKindEnum, Integer> inPowAdjustmentCount,
                                                                       @NotNull final Table<String, WiMoveKindEnum, Integer> inPostAdjustmentOffset) {
    PushRateTimeGeneratorTestConfigProvider config = new PushRateTimeGeneratorTestConfigProvider();
    config.setPowMoveKindAdjustment(inPowAdjustmentCount);
    config.setPostAdjustmentOffsetForPow(inPostAdjustmentOffset);
    return config;
  }

  /**
   * A null level is passed on to LogUtils for every listed logger.
   */
  protected void setLogLevel(@Nullable Level inLevel) {
    LogUtils.setLogLevel("com.talbero.optimization.portal.solver.BasicProblemSolver", inLevel);
    LogUtils.setLogLevel("com.talbero.inventory.business.moves.movetime", inLevel);
    LogUtils.setLogLevel("com.talbero.extension.emt", inLevel);
    LogUtils.setLogLevel("com.talbero.argo.business.model.craneactivity", inLevel);
    LogUtils.setLogLevel("com.talbero.control.business.pushrate", inLevel);
  }

  /**
   * Resolves each name in argument order and fails at the first one that is not found.
   */
  @NotNull
  protected static List<PointOfWork> getPointOfWorkEntities(String ... inPowNames) {
    List<PointOfWork> pows = new ArrayList<>();
    for (String powName : inPowNames) {
      PointOfWork pow = findPow(powName);
      pows.add(pow);
    }
    return pows;
  }

  /**
   * Tied to the shift by its pkey, with an absolute start time and a duration in minutes.
   */
  protected static CraneActivity createShiftCraneActivity(@NotNull final WorkShift inWs, @NotNull final String inCraneDelayType,
                                                          @NotNull final Date inStartTime, @NotNull final Long inDurationMins) {
    //Create the Crane activity
   return new CraneActivityModel()
            .createCaForShiftPkey(inWs.getWorkshiftPkey())
            .ofDelayType(inCraneDelayType)
            .startingAt(inStartTime)
            .withDurationMins(inDurationMins)
            .build();
  }

  /**
   * Same as {@link #createShiftCraneActivity(WorkShift, String, Date, Long)} for a duration written as an int.
   */
  protected static CraneActivity createShiftCraneActivity(@NotNull final WorkShift inWs, @NotNull final String inCraneDelayType,
                                                          @NotNull final Date inStartTime, final int inDurationMins) {
    return createShiftCraneActivity(inWs, inCraneDelayType, inStartTime, Long.valueOf(inDurationMins));
  }

  /**
   * Tied to the queue's pkey as an activity before the queue, with a duration but no start time.
   */
  protected static CraneActivity createPreWqCraneActivity(@NotNull final WorkQueue inWq, @NotNull final String inCraneDelayType,
                                                          @NotNull final Long inDurationMins) {
    //Create the Crane activity
    return new CraneActivityModel()
            .createPreWqCaForWq(inWq.getWqPkey())
            .ofDelayType(inCraneDelayType)
            .withDurationMins(inDurationMins)
            .build();
  }

  /**
   * Same as {@link #createPreWqCraneActivity(WorkQueue, String, Long)} for a duration written as an int.
   */
  protected static CraneActivity createPreWqCraneActivity(@NotNull final WorkQueue inWq, @NotNull final String inCraneDelayType,
                                                          final int inDurationMins) {
    return createPreWqCraneActivity(inWq, inCraneDelayType, Long.valueOf(inDurationMins));
  }

  /**
   * Same as the pre-queue activity, but placed after the queue.
   */
  protected static CraneActivity createPostWqCraneActivity(@NotNull final WorkQueue inWq, @NotNull final String inCraneDelayType,
                                                          @NotNull final Long inDurationMins) {
    //Create the Crane activity
    return new CraneActivityModel()
            .createPostWqCaForWq(inWq.getWqPkey())
            .ofDelayType(inCraneDelayType)
            .withDurationMins(inDurationMins)
            .build();
  }

  /**
   * Same as {@link #createPostWqCraneActivity(WorkQueue, String, Long)} for a duration written as an int.
   */
  protected static CraneActivity createPostWqCraneActivity(@NotNull final WorkQueue inWq, @NotNull final String inCraneDelayType,
                                                          final int inDurationMins) {
    return createPostWqCraneActivity(inWq, inCraneDelayType, Long.valueOf(inDurationMins));
  }

  /**
   * A null strategy type clears the strategy on every named point of work.
   */
  protected void updatePowPushRateStrategyType(@NotNull final Set<String> inPows, @Nullable final PowPushRateStrategyTypeEnum inPowPushRateStrategyTypeEnum) {
    sessionForYard1111().invokeRunnable(() -> {
      for (String powName : inPows) {
        PointOfWork pow = findPow(powName);
        pow.setPointofworkPushRateStrategyTypeEnum(inPowPushRateStrategyTypeEnum);
      }
    }).throwIfError();
  }

  /**
   * Changes only the plan status, in its own session.
   */
  protected void updateCraneActivityStatus(@NotNull final Long inCaGkey, @NotNull final CaPlanStatusEnum inStatusEnum) {
    sessionForYard1111().invokeRunnable(() -> {
      final CraneActivity ca = getCraneActivity(inCaGkey);
      ca.setCraneactivityPlanStatusEnum(inStatusEnum);
    }).throwIfError();
  }

  protected void updateCraneActivityStartTime(@NotNull final Long inCaGkey, @NotNull final Date inStartTime) {
    sessionForYard1111().invokeRunnable(() -> {
      final CraneActivity ca = getCraneActivity(inCaGkey);
      ca.setCraneactivityAbsoluteStartTime(inStartTime);
    }).throwIfError();
  }

  /**
   * Uses load where deleteCraneActivity uses get; both fail the test on a null result.
   */
  private static CraneActivity getCraneActivity(@NotNull final Long inCaGkey) {
    final CraneActivity ca = (CraneActivity) HibernateApi.getInstance().load(CraneActivity.class, inCaGkey);
    assertNotNull(ca);
    return ca;
  }

  /**
   * Returns the deleted entity so callers can still read its fields.
   */
  protected static CraneActivity deleteCraneActivity(@NotNull final Long inCaGkey) {
    CraneActivity ca = (CraneActivity) HibernateApi.getInstance().get(CraneActivity.class, inCaGkey);
    assertNotNull(ca);
    HibernateApi.getInstance().delete(ca);
    return ca;
  }

  private IPushRateTimeGeneratorDataProvider getDataProvider() {
   return new TestPushRateTimeGeneratorDataProvider();
  }

  /**
   *  The test will have the set up and it is the responsibility of the test to call this method before the test logic.
   */
  protected void setRefTime(final Date inRefTime) {
    // The ref time is truncated to whole minutes.
    _refTime = DateUtils.truncate(inRefTime, Calendar.MINUTE);
  }

  /**
   * This is a test only provider where the reference time could be set which could be used to calculate the push rate for the plans.
   */
  private class TestPushRateTimeGeneratorDataProvider extends BasePushRateTimeGeneratorDataProvider {

    /**
     * Reads the enclosing test's _refTime. This provider is only created after setRefTime, so the
     * value is not null when it is built.
     */
    @Override
    protected Date getReferenceTime() {
      return _refTime;
    }
  }

  /**
   * Reads the bean from Roastery and casts it to the concrete provider class.
   */
  protected WiMoveTimeProvider getWiMoveTimeProvider() {
    return (WiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
  }

  protected static void purge() {
    SqlPurger purger = new SqlPurger(SQL_PURGE);
    purger.doPurge();
  }

  /**
   * Skips loading when slot occupant positions are already present for the user context. Otherwise
   * it loads positions for every active crane in yard 1111.
   */
  protected void loadCraneSlotOccupantPositions(){
    sessionForYard1111().invokeRunnable(() -> {
      final CraneSlotOccupantPositionLoader craneSlotOccupantPositionLoader = new CraneSlotOccupantPositionLoader();
      if (craneSlotOccupantPositionLoader.areCraneSlotOccupantPositionsLoaded(ContextHelper.getThreadUserContext(), ContextHelper.getThreadMessageCollector())) {
        return;
      }
      new CraneSlotPositionInitJob().loadCraneSlotPositionForAllActiveCranesInYard(getYrd1111().getYrdGkey());
    }).throwIfError();
  }

  /**
   * CHEs are unlinked from points of work before points of work are deleted, and instructions are
   * deleted before their queues.
   */
  protected static final List<String> SQL_PURGE = ImmutableList.of(
                  "UPDATE xps_che SET xps_che.pow = null, xps_che.point_of_work_gkey=null",
                  "DELETE FROM inv_wi",
                  "DELETE FROM inv_wq",
                  "DELETE FROM xps_craneshift",
                  "DELETE FROM xps_pointofwork",
                  "DELETE FROM xps_craneactivity",
                  "DELETE FROM ref_crane_delay_types",
                  "DELETE FROM yard_crane_slot_occupant"
          );

  protected static final String POW1_WS     = "POW1_WS";
  protected static final String POW2_WS     = "POW2_WS";
  protected static final String BC01_WS     = "BC01_WS";
  protected static final String UTR_WS      = "UTR_WS";
  /**
   * Keeps the names used to look up yard shifts; the constant name and the stored value differ
   * (YRD1_WS).
   */
  protected static final String YRDPOW1_WS  = "YRD1_WS";
  protected static final String YRDPOW2_WS  = "YRD2_WS";

  /**
   * Move kinds served by the waterside transfer zone.
   */
  private static final WiMoveKindEnum[] WS_MOVE_KIND = {WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove};

  /**
   * Move kinds served by the landside transfer zone.
   */
  private static final WiMoveKindEnum[] LS_MOVE_KIND = {WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove};

  protected static final String POW1 = "POW1";
  protected static final String POW2 = "POW2";
  protected static final String BC01 = "BC01";
  protected static final String YRD_POW1  = "YRD_POW1";
  protected static final String YRD_POW2  = "YRD_POW2";
  protected static final String YRD_POW3  = "YRD_POW3";
  protected static final String UTRPOW    = "UTRPOW";

  protected static final String LOADWQ1       = "LWQ1";
  protected static final String LOADWQ2       = "LWQ2";
  protected static final String LOADWQ3       = "LWQ3";
  protected static final String LOADWQ4       = "LWQ4";
  protected static final String DISCHWQ1      = "DWQ1";
  protected static final String DISCHWQ2      = "DWQ2";
  protected static final String DISCHWQ3      = "DWQ3";
  protected static final String DISCHWQ4      = "DWQ4";
  protected static final String BCLOADWQ1     = "BCLOADWQ1";
  protected static final String BCDISCHWQ1    = "BCDISCHWQ1";
  protected static final String YARDWQ1       = "YARDWQ1";
  protected static final String YARDWQ2       = "YARDWQ2";
  protected static final String YARDWQ3       = "YARDWQ3";
  protected static final String YARDWQ4       = "YARDWQ4";
  protected static final String YARDWQ5       = "YARDWQ5";

  protected static final String AGV01 = "AGV01";
  protected static final String UTR01 = "UTR01";

  protected static final String APRON_BLOCK_ID = "APRN";

  private static boolean _oneTimeSetupDone;
  protected static final Logger LOGGER = Logger.getLogger(BasePushrateOffsetDbTestCase.class);
  /**
   * Per test instance. While it is null the generator uses its own reference time; setRefTime
   * stores the value truncated to whole minutes.
   */
  private Date _refTime;
}
