/*
 * Runs the push-rate calculation for yard work instructions against a live yard model and checks
 * the stored pushrates and the base offset of each POW that result. Each test creates units and
 * plans their moves inside a yard-1111 session and collects the WI gkeys through an
 * AtomicReference. It then edits horizons, created times, sequences, move stages or suspend
 * states, sets a POW's strategy to INTERBLOCK or INTRABLOCK, and runs the update while asserting
 * how many WIs were rewritten. setUp must run first: it builds the blocks once, purges the six
 * units and clears the strategy on all three yard POWs, so a POW left unconfigured reports a null
 * base offset and pushrates of -1. In the expected values, moves are ordered by deadline (created
 * time plus horizon in minutes), with ties broken by created time or by sequence, and neighbouring
 * positions are 120 apart when no adjustment is configured.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Inherits the session, WI-update and pushrate-assert helpers that every test here calls; none of
 * them is defined in this class.
 */
public class YardPushRateCalculatorSaTestSuite extends BasePushrateOffsetDbTestCase {

  public YardPushRateCalculatorSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  /**
   * Static, so the one-time block setup is shared by every instance of this class in the same JVM
   * rather than repeated per instance.
   */
  private static boolean _oneTimeSetupDone = false;

  @Override
  public void setUp() throws Exception {
    // The base setup runs before any yard-1111 session is opened here.
    super.setUp();
    // The yard model is reapplied for every test, but the ASC blocks and x-ray block are built
    // only the first time. The flag is set only after both builds return, so if one throws, the
    // next test retries it.
    sessionForYard1111().invokeRunnable(() -> {
      YardTestUtils.changeModelForYard1111(YARD_MODEL);
      if (!_oneTimeSetupDone) {
        initAscBlocks();
        createXRayBlockForYardMoves();
        _oneTimeSetupDone = true;
      }
    }).throwIfError();

    // Runs as a separate session so each test can recreate UNIT1 to UNIT6 under the same ids
    // without clashing with units left by an earlier test.
    sessionForYard1111().invokeRunnable(() ->
        ControlTestUtils.purgeUnits(UNIT1, UNIT2, UNIT3, UNIT4, UNIT5, UNIT6)
    ).throwIfError();

    // Clears the strategy on all three yard POWs so each test starts with none. The tests that
    // leave a POW unconfigured rely on this when they expect a null base offset and pushrates of
    // -1.
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1", "YRD_POW2", "YRD_POW3"), null);
  }

  @Override
  public void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * Passed to changeModelForYard1111 on every setUp.
   */
  private static final String YARD_MODEL = "1234567";

  /**
   * Each block is passed to initAscBlock together with its WS zone, LS zone and CHE of the same
   * number.
   */
  private static final String ASCBLOCK1 = "01ASC";
  private static final String ASCBLOCK2 = "02ASC";
  private static final String ASCBLOCK3 = "03ASC";
  private static final String ASC_CHE1 = "ASC01";
  private static final String ASC_CHE2 = "ASC02";
  private static final String ASC_CHE3 = "ASC03";
  private static final String WS_TZ1 = "01WS";
  private static final String WS_TZ2 = "02WS";
  private static final String WS_TZ3 = "03WS";
  private static final String LS_TZ1 = "01LS";
  private static final String LS_TZ2 = "02LS";
  private static final String LS_TZ3 = "03LS";
  /**
   * These ids are purged in setUp, which lets each test create them again.
   */
  private static final String UNIT1 = "MOHU1234767";
  private static final String UNIT2 = "MOHU1234956";
  private static final String UNIT3 = "MOHU1233369";
  private static final String UNIT4 = "MOHU1254570";
  private static final String UNIT5 = "MOHU1456571";
  private static final String UNIT6 = "MOHU1865411";

  /**
   * A move between two slots that share the leading two characters counts as a same-block move in
   * the expected pushrates below, for example 010102.1 to 010104.1. A move such as 010102.1 to
   * 020102.1 counts as cross-block.
   */
  private static final String B010102_1 = "010102.1";
  private static final String B010104_1 = "010104.1";
  private static final String B010106_1 = "010106.1";
  private static final String B010108_1 = "010108.1";
  private static final String B020102_1 = "020102.1";
  private static final String B020104_1 = "020104.1";
  private static final String B020106_1 = "020106.1";
  private static final String B030102_1 = "030102.1";
  private static final String B010302_1 = "010302.1";
  private static final String B020302_1 = "020302.1";

  /**
   * Builds the three ASC blocks, each with its own WS zone, LS zone and CHE. It is called only
   * from the one-time branch of setUp.
   */
  private void initAscBlocks() {
    initAscBlock(ASCBLOCK1, WS_TZ1, LS_TZ1, ASC_CHE1);
    initAscBlock(ASCBLOCK2, WS_TZ2, LS_TZ2, ASC_CHE2);
    initAscBlock(ASCBLOCK3, WS_TZ3, LS_TZ3, ASC_CHE3);
  }

  /**
   * With the strategy still null from setUp, the update writes nothing: the base offset stays null
   * and both WIs keep -1. After YRD_POW1 is switched to INTERBLOCK, the two moves are ordered by
   * deadline. Both were created at refDate, so horizon 1 beats horizon 10: wi1 gets 0 and wi0 gets
   * 120.
   */
  public void testInterBlockMoveInterPowNotConfigured() {
    //Arrange
    // Create 2 inter block moves
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    // A lambda can only capture effectively final locals, so the gkeys created inside the session
    // are passed out through the AtomicReference and read by every later step.
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, B010102_1, B020102_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, B010104_1, B020104_1, "YARDWQ2"));

      wiGkeys.set(gkeys);
    }).throwIfError();

    // Both WIs get refDate as created time, so the horizon alone decides their deadlines.
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 1, refDate);
    // Do not consider inter block moves in POW1
    invokePushrateUpdateAndAssertUpdateCount(0);
    // With no strategy there is no base offset, and each WI keeps -1 because no pushrate was
    // assigned.
    assertPowBasePushrateOffset("YRD_POW1", null);
    assertPushrate((long)-1, wiGkeys.get().get(1));
    assertPushrate((long)-1, wiGkeys.get().get(0));

    // Consider inter block moves in POW1
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    // One update per WI, now that the POW has a strategy.
    invokePushrateUpdateAndAssertUpdateCount(2);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(1));
    assertPushrate(120L, wiGkeys.get().get(0));
  }

  /**
   * Horizons of 1, 10, 10 and 15 order the moves wi1, wi0, wi3, wi2 at 0, 120, 240 and 360. wi0
   * and wi3 tie on horizon and created time, and wi0 stays ahead. The moves into and out of XRY
   * count as cross-block moves like the others.
   */
  public void testInterBlockMove() {
    //Arrange
    // Create 4 inter block moves in the same pow
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, B010102_1, B020102_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, B010104_1, B020104_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT3, B010104_1, "XRY", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT4, "XRY", B020106_1, "YARDWQ2"));

      wiGkeys.set(gkeys);
    }).throwIfError();

    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 1, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 15, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(3), 10, refDate);
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    invokePushrateUpdateAndAssertUpdateCount(4);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(1));
    assertPushrate(120L, wiGkeys.get().get(0));
    assertPushrate(240L, wiGkeys.get().get(3));
    assertPushrate(360L, wiGkeys.get().get(2));
    // A second run with nothing changed rewrites no WI, so repeated runs are stable.
    invokePushrateUpdateAndAssertUpdateCount(0);

    // If the move is started now, push rate isn't changed
    updateWiMoveStage(wiGkeys.get().get(1), WiMoveStageEnum.CARRY_READY);
    // After wi1 reaches CARRY_READY, its position is absorbed into the base offset, which rises
    // from 0 to 120. The other three keep 120, 240 and 360, so no WI needs rewriting.
    invokePushrateUpdateAndAssertUpdateCount(0);
    assertPowBasePushrateOffset("YRD_POW1", 120L);
    assertPushrate(120L, wiGkeys.get().get(0));
    assertPushrate(240L, wiGkeys.get().get(3));
    assertPushrate(360L, wiGkeys.get().get(2));
  }

  /**
   * XRY to XRY and 010104 to 010102 stay within one block, so INTERBLOCK leaves them at -1. Only
   * the two cross-block moves are sequenced: wi2 (horizon 1) comes first, and wi3, whose horizon
   * and created time are never edited, follows at 120.
   */
  public void testInterPowExcludesIntraMoves() {
    //Arrange
    // Create 2 inter block moves in the same pow and 2 intra block moves
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      // XRY to XRY counts as a same-block move.
      gkeys.add(createYardWi(UNIT1, "XRY", "XRY", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, B010104_1, B010102_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT3, B010102_1, B020102_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT4, B010104_1, B020104_1, "YARDWQ2"));

      wiGkeys.set(gkeys);
    }).throwIfError();

    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 2, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 1, refDate);
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);

    // Consider inter block moves in POW1
    invokePushrateUpdateAndAssertUpdateCount(2);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(2));
    assertPushrate(120L, wiGkeys.get().get(3));
    assertPushrate((long)-1, wiGkeys.get().get(0));
    assertPushrate((long)-1, wiGkeys.get().get(1));

    invokePushrateUpdateAndAssertUpdateCount(0);
  }

  /**
   * All three WIs share one horizon and created time, so the seq values decide the order. Seq 10,
   * 11 and 12 put wi2, wi0 and wi1 at 0, 120 and 240, an order that differs from the order they
   * were created in.
   */
  public void testInterBlockMoveSameDeadlineSortsBySeq() {
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, B010102_1, B020102_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, B010104_1, B020104_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT3, B020104_1, B010104_1, "YARDWQ2"));

      wiGkeys.set(gkeys);
    }).throwIfError();

    // Interleave the seq so that it differs from the creation order; all wis get the same deadline
    updateWiSeq(wiGkeys.get().get(2), 10L);
    updateWiSeq(wiGkeys.get().get(0), 11L);
    updateWiSeq(wiGkeys.get().get(1), 12L);

    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 10, refDate);

    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    invokePushrateUpdateAndAssertUpdateCount(3);

    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(2));
    assertPushrate(120L, wiGkeys.get().get(0));
    assertPushrate(240L, wiGkeys.get().get(1));

    invokePushrateUpdateAndAssertUpdateCount(0);
  }

  /**
   * wi0 gets a created time but no horizon, so the 10-minute default asserted below applies. Its
   * deadline, refDate+10, is later than wi1's refDate+5, so wi1 gets 0 and wi0 gets 120. Raising
   * wi1's horizon to 12 moves its deadline to refDate+12, which is after wi0's, and the two
   * pushrates swap, rewriting both WIs.
   */
  public void testDefaultHorizonTimeWhenWiHorizonNull() {
    //Arrange
    // Create 2 inter block moves in the same pow
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, B010102_1, B020102_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, B010104_1, B020104_1, "YARDWQ2"));

      // Default time horizon is 10
      assertEquals("Default horizon time for a WI is supposed to be 10 mins", 10,
          InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER.getValue(ContextHelper.getThreadUserContext()));

      // The assertion on the default horizon runs inside the session because it reads the thread's
      // user context.
      wiGkeys.set(gkeys);
    }).throwIfError();

    // Sets only the created time, leaving the horizon null so the default is used.
    updateWiCreatedTime(wiGkeys.get().get(0), refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 5, refDate);
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    invokePushrateUpdateAndAssertUpdateCount(2);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(1));
    assertPushrate(120L, wiGkeys.get().get(0));

    // Changes only the horizon; the created time stays refDate.
    updateWiHorizonTime(wiGkeys.get().get(1), 12L);
    invokePushrateUpdateAndAssertUpdateCount(2);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(0));
    assertPushrate(120L, wiGkeys.get().get(1));
  }

  /**
   * The created times and horizons make all three deadlines fall on refDate1 + 10 minutes: wi1 is
   * 0 + 10, wi2 is 5 + 5 and wi0 is 10 + 0. With equal deadlines, the earlier created time wins,
   * giving wi1, wi2, wi0 at 0, 120, 240.
   */
  public void testInterBlockMovesSortByCreatedTime() {
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate1 = ArgoUtils.timeNow();
    final Date refDate2 = DateUtils.addMinutes(refDate1, 10);
    final Date refDate3 = DateUtils.addMinutes(refDate1, 5);
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, B010102_1, B020102_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, B010104_1, B020104_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT3, B010106_1, B020106_1, "YARDWQ3"));

      wiGkeys.set(gkeys);

    }).throwIfError();

    // Interleave the created times and horizons
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 10L, refDate1);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 5L, refDate3);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 0L, refDate2);

    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    invokePushrateUpdateAndAssertUpdateCount(3);

    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(1));
    assertPushrate(120L, wiGkeys.get().get(2));
    assertPushrate(240L, wiGkeys.get().get(0));

    // A post adjustment offset for another move kind leaves the pushrates of the yard moves unchanged
    final Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
    // Offsets are keyed by POW and move kind. An entry for VeslDisch does not touch yard moves, so
    // the run rewrites no WI and the relative pushrates stay 0, 120 and 240.
    postAdjustmentOffsetTable.put("YRD_POW1", WiMoveKindEnum.VeslDisch, 180);
    // The first table is an empty adjustment table. getTestConfigProvider takes the adjustment
    // table first and the offset table second, as in the later tests.
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(HashBasedTable.<String, WiMoveKindEnum, Integer>create(),
            postAdjustmentOffsetTable), 0);

    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertRelativePushrate(wiGkeys.get().get(1), 0L);
    assertRelativePushrate(wiGkeys.get().get(2), 120L);
    assertRelativePushrate(wiGkeys.get().get(0), 240L);

    // Add a startOffset to test that the pushrates of the yard moves are updated
    // to show their correct sequence
    final Table<String, WiMoveKindEnum, Integer> startOffsetTable = HashBasedTable.create();
    // A YardMove entry of 180 shifts each yard move by 180, so 0, 120 and 240 become 180, 300 and
    // 420. All three WIs are rewritten while the base offset stays 0.
    startOffsetTable.put("YRD_POW1", WiMoveKindEnum.YardMove, 180);
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(HashBasedTable.<String, WiMoveKindEnum, Integer>create(),
            startOffsetTable), 3);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertRelativePushrate(wiGkeys.get().get(1), 180L);
    assertRelativePushrate(wiGkeys.get().get(2), 300L);
    assertRelativePushrate(wiGkeys.get().get(0), 420L);
  }

  /**
   * wi1 is created ten hours before refDate with an 8-minute horizon, so its deadline has long
   * passed. It comes before wi0, whose zero horizon puts its deadline at refDate itself.
   */
  public void testDeadLineIsLessThanCurrentTime() {
    //Arrange
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    final Date tenMinsInPast = DateUtils.addHours(refDate, -10);
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, B010102_1, B020102_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, B020102_1, B010102_1, "YARDWQ2"));

      wiGkeys.set(gkeys);
    }).throwIfError();


    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 0L, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 8L, tenMinsInPast);

    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    invokePushrateUpdateAndAssertUpdateCount(2);

    // The wi whose deadline has passed is done first
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(1));
    assertPushrate(120L, wiGkeys.get().get(0));

  }

  /**
   * Horizon 1 puts wi1 first. Once wi1 is set to BYPASS it drops to -1 and wi0 moves up from 120
   * to 0, so both WIs change and the count is 2.
   */
  public void testBypassedYardWis() {
    //Arrange
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, B010102_1, B020102_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, B020102_1, B010102_1, "YARDWQ2"));

      wiGkeys.set(gkeys);
    }).throwIfError();


    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 1, refDate);

    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    invokePushrateUpdateAndAssertUpdateCount(2);

    // The wi with the shorter horizon is done first
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(1));
    assertPushrate(120L, wiGkeys.get().get(0));

    updateWiSuspendState(wiGkeys.get().get(1), WiSuspendStateEnum.BYPASS);
    // Now the other wi is done first
    invokePushrateUpdateAndAssertUpdateCount(2);

    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate((long)-1, wiGkeys.get().get(1));
    assertPushrate(0L, wiGkeys.get().get(0));
  }

  /**
   * Each twinned pair shares one position: wi0 and wi1 both get 0, and wi2 and wi3 both get 120. A
   * pair therefore takes a single 120 step. All four WIs are still rewritten, so the count is 4.
   */
  public void testInterPowTwinMoves() {
    // 2 POWs have twin moves.
    // twin moves do not consume slots but they should be considered for determining the push rates
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, B010102_1, "XRY", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, B020102_1, "XRY", "YARDWQ2"));

      gkeys.add(createYardWi(UNIT3, B020102_1, B010102_1, "YARDWQ2"));//create pow2
      gkeys.add(createYardWi(UNIT4, B020104_1, B010104_1, "YARDWQ2"));//create pow2

      wiGkeys.set(gkeys);
    }).throwIfError();

    // The pairs are linked outside the creation session, after both gkeys of each pair exist.
    twinPlans(wiGkeys.get().get(0), wiGkeys.get().get(1));
    twinPlans(wiGkeys.get().get(2), wiGkeys.get().get(3));

    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(3), 10, refDate);

    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    invokePushrateUpdateAndAssertUpdateCount(4);

    // First twin pair will be done first
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(1));
    assertPushrate(0L, wiGkeys.get().get(0));
    assertPushrate(120L, wiGkeys.get().get(2));
    assertPushrate(120L, wiGkeys.get().get(3));
    invokePushrateUpdateAndAssertUpdateCount(0);
  }

  /**
   * Every WI here is on YARDWQ2, and INTRABLOCK sequences each block on its own, starting from 0.
   * Block 01 gives wi1 (5) 0 and wi0 (10) 120, block 02 gives wi2 (7) 0 and wi3 (15) 120, and
   * block 03 gives wi5 (5) 0 and wi4 (20) 120. While the strategy is still null, nothing is
   * written.
   */
  public void testIntraMoves() {
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();
      // POW1 - Block 0102/3.  Poss moves 4(1), 3(2), 1, 2
      // POW2 - Block 0201/4
      // POW3 - Block 0301/2

      gkeys.add(createYardWi(UNIT1, B010102_1, "010136.1", "YARDWQ2"));// pow1
      gkeys.add(createYardWi(UNIT2, "010112.1", "010233.1", "YARDWQ2"));// pow1
      gkeys.add(createYardWi(UNIT3, "020014.1", "020033.1", "YARDWQ2"));// pow2

      gkeys.add(createYardWi(UNIT4, "020112.1", "020176.1", "YARDWQ2"));//pow2

      gkeys.add(createYardWi(UNIT5, "030056.1", "030095.1", "YARDWQ2"));// pow3
      gkeys.add(createYardWi(UNIT6, "030074.1", "030193.1", "YARDWQ2"));// pow3

      wiGkeys.set(gkeys);
    }).throwIfError();

    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 7, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(3), 15, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(5), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(4), 20, refDate);

    // Since the strategy is set to be null, the pushRates should not be updated
    invokePushrateUpdateAndAssertUpdateCount(0);
    assertPowBasePushrateOffset("YRD_POW1", null);
    assertPushrate((long)-1, wiGkeys.get().get(1));
    assertPushrate((long)-1, wiGkeys.get().get(0));

    // again the  move 2 in pow1 is get carry pushrate 0
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);
    // All six WIs get a pushrate, although only YRD_POW1 is configured, so all six are in that
    // POW.
    invokePushrateUpdateAndAssertUpdateCount(6);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(1));
    assertPushrate(120L, wiGkeys.get().get(0));
    assertPushrate(0L, wiGkeys.get().get(2));
    assertPushrate(120L, wiGkeys.get().get(3));
    assertPushrate(0L, wiGkeys.get().get(5));
    assertPushrate(120L, wiGkeys.get().get(4));

    // Completing wi1 leaves wi0 first in block 01, so only wi0 changes, from 120 to 0. The base
    // offset stays 0.
    updateWiMoveStage(wiGkeys.get().get(1), WiMoveStageEnum.COMPLETE);
    invokePushrateUpdateAndAssertUpdateCount(1);

    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(0));
    assertPushrate(0L, wiGkeys.get().get(2));
    assertPushrate(120L, wiGkeys.get().get(3));
    assertPushrate(0L, wiGkeys.get().get(5));
    assertPushrate(120L, wiGkeys.get().get(4));

    // Completing wi0 and wi5 together leaves one rewrite: wi4 moves from 120 to 0 in block 03, and
    // wi0 gets no new value.
    updateWiMoveStage(wiGkeys.get().get(0), WiMoveStageEnum.COMPLETE);
    updateWiMoveStage(wiGkeys.get().get(5), WiMoveStageEnum.COMPLETE);
    invokePushrateUpdateAndAssertUpdateCount(1);

    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(2));
    assertPushrate(120L, wiGkeys.get().get(3));
    assertPushrate(0L, wiGkeys.get().get(4));

  }

  /**
   * The cross-block moves wi4 (YARDWQ5, horizon 5) and wi1 (YARDWQ4, horizon 10) are sequenced as
   * 0 and 120. The YARDWQ2 moves stay within a block and are sequenced per block: wi0, wi2 and wi5
   * each lead their block with 0. wi3 follows wi5 in block 03 at 120 because its horizon of 5 is
   * later than wi5's 1.
   */
  public void testIntraAndInterMoves() {
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();
      // POW1 - Block 0102/3.  Poss moves 4(1), 3(2), 1, 2
      // POW2 - Block 0201/4
      // POW3 - Block 0301/2

      gkeys.add(createYardWi(UNIT1, B010102_1, "010136.1", "YARDWQ2"));// pow1
      gkeys.add(createYardWi(UNIT2, "010112.1", "020233.1", "YARDWQ4"));// pow1
      gkeys.add(createYardWi(UNIT3, "020014.1", "020033.1", "YARDWQ2"));// pow2

      gkeys.add(createYardWi(UNIT4, "030112.1", "030176.1", "YARDWQ2"));//pow2

      gkeys.add(createYardWi(UNIT5, "030056.1", "XRY", "YARDWQ5"));// pow3
      gkeys.add(createYardWi(UNIT6, "030074.1", "030193.1", "YARDWQ2"));// pow3

      wiGkeys.set(gkeys);
    }).throwIfError();

    updateWiHorizonAndCreatedTime(wiGkeys.get().get(4), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 15, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(5), 1, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(3), 5, refDate);

    // Set strategies for POW1 and POW2.
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);
    // Both strategies are set before the single update run, which rewrites all six WIs.
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW2"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    invokePushrateUpdateAndAssertUpdateCount(6);

    // pow 1 has only intra block moves
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    // Each add pairs an index into wiGkeys with the pushrate expected for that WI.
    assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeys).add(4, 0).add(1, 120));

    // pow 2 has only interblock moves
    assertPowBasePushrateOffset("YRD_POW2", 0L);
    assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeys).add(0, 0).add(2, 0).add(5, 0).add(3, 120));

  }

  /**
   * A load WI on YARDWQ2 joins the same INTERBLOCK sequence as the yard move. With horizon 1
   * against 10, it takes 0 and the yard move moves to 120.
   */
  public void testLoadMoveAndInterBlockMoveInsideYardPow() {
    //Arrange
    // Create 1 block moves in the same pow and 1 load wi
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, B010102_1, B020102_1, "YARDWQ2"));
      // Only the first WI of the list returned for one load move is tracked.
      gkeys.add(createLoadWorkInstructions("YARDWQ2",1).get(0));

      wiGkeys.set(gkeys);
    }).throwIfError();

    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 1, refDate);
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    invokePushrateUpdateAndAssertUpdateCount(2);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(1));
    assertPushrate(120L, wiGkeys.get().get(0));
  }

  /**
   * Same moves, strategies and horizons as testIntraAndInterMoves, plus a YardMove offset of 300
   * on YRD_POW1. The cross-block moves keep 0 and 120, while every same-block value rises by 300,
   * so 0 becomes 300 and 120 becomes 420.
   */
  public void testIntraAndInterMovesConsidersStartOffset() {
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();
      // POW1 - Block 0102/3.  Poss moves 4(1), 3(2), 1, 2
      // POW2 - Block 0201/4
      // POW3 - Block 0301/2

      gkeys.add(createYardWi(UNIT1, B010102_1, "010136.1", "YARDWQ2"));// pow1
      gkeys.add(createYardWi(UNIT2, "010112.1", "020233.1", "YARDWQ4"));// pow1
      gkeys.add(createYardWi(UNIT3, "020014.1", "020033.1", "YARDWQ2"));// pow2

      gkeys.add(createYardWi(UNIT4, "030112.1", "030176.1", "YARDWQ2"));//pow2

      gkeys.add(createYardWi(UNIT5, "030056.1", "XRY", "YARDWQ5"));// pow3
      gkeys.add(createYardWi(UNIT6, "030074.1", "030193.1", "YARDWQ2"));// pow3

      wiGkeys.set(gkeys);
    }).throwIfError();

    updateWiHorizonAndCreatedTime(wiGkeys.get().get(4), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 15, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(5), 1, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(3), 5, refDate);

    // Set strategies for POW1 and POW2.
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW2"), PowPushRateStrategyTypeEnum.INTERBLOCK);

    // Add a startOffset to test that the pushrates of the intra moves in pow 1 is updated
    // to show their correct sequence with pow 2
    final Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
    postAdjustmentOffsetTable.put("YRD_POW1", WiMoveKindEnum.YardMove, 300);
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(HashBasedTable.<String, WiMoveKindEnum, Integer>create(),
            postAdjustmentOffsetTable), 6);

    // pow 2 has only interblock moves
    assertPowBasePushrateOffset("YRD_POW2", 0L);
    assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeys).add(4, 0).add(1, 120));

    // pow 1 has only intra block moves
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeys).add(0, 300).add(2, 300).add(5, 300).add(3, 420));

  }

  /**
   * All four deadlines fall on refDate1 + 10 minutes (10 + 0, 5 + 5, 0 + 10 and 0 + 10), so
   * created time orders wi1, then wi2, then wi0 and wi3, which tie with wi0 ahead. With the
   * adjustment of 2 and the 180 offset, the run sets the base offset to 120 and gives relative
   * pushrates of -10, 0, 180 and 300. wi0 and wi3 remain 120 apart.
   */
  public void testInterBlockMovesWithStartOffsetAndAdjustment() {
    //Arrange
    // Create 4 inter block moves in the same pow which are planned and yet to start.
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate1 = ArgoUtils.timeNow();
    final Date refDate2 = DateUtils.addMinutes(refDate1, 10);
    final Date refDate3 = DateUtils.addMinutes(refDate1, 5);
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, B010102_1, B020102_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, B010104_1, B020104_1, "YARDWQ2"));
      gkeys.add(createYardWi(UNIT3, B010106_1, B020106_1, "YARDWQ3"));
      // wi3 is a cross-block move on YARDWQ3, which also feeds YRD_POW1 since it is sequenced with
      // the YARDWQ2 moves.
      gkeys.add(createYardWi(UNIT4, B010108_1, B030102_1, "YARDWQ3"));

      wiGkeys.set(gkeys);
    }).throwIfError();

    // Interleave the created times and horizons
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 10, refDate1);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 5, refDate3);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 0, refDate2);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(3), 0, refDate2);

    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);

    final Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
    postAdjustmentOffsetTable.put("YRD_POW1", WiMoveKindEnum.YardMove, 180);

    final Table<String, WiMoveKindEnum, Integer> adjustmentTable = HashBasedTable.create();
    // The adjustment is keyed by POW and move kind, like the offset table.
    adjustmentTable.put("YRD_POW1", WiMoveKindEnum.YardMove, 2);
    // Add the post adjustment offset and operational timing adjustment of "2"
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 4);
    assertPowBasePushrateOffset("YRD_POW1", 120L);
    assertRelativePushrate(wiGkeys.get().get(1), -10L);
    assertRelativePushrate(wiGkeys.get().get(2), 0L);
    assertRelativePushrate(wiGkeys.get().get(0), 180L);
    assertRelativePushrate(wiGkeys.get().get(3), 300L);

    // Completing the first two moves rewrites no stored pushrate. Instead, the base offset rises
    // from 120 to 420, and relative to it the two remaining WIs read -10 and 0, the values the
    // completed pair had.
    updateWiMoveStage(wiGkeys.get().get(1), WiMoveStageEnum.COMPLETE);
    updateWiMoveStage(wiGkeys.get().get(2), WiMoveStageEnum.COMPLETE);

    // Add a startOffset of yard moves to test that the pushrates of the yard moves are updated
    // to show their correct sequence
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
    assertPowBasePushrateOffset("YRD_POW1", 420L);
    assertRelativePushrate(wiGkeys.get().get(0), -10L);
    assertRelativePushrate(wiGkeys.get().get(3), 0L);
  }

  /**
   * Every slot here is a whole block name. wi3 (ASCBLOCK3 to XRY) and wi1 (ASCBLOCK1 to ASCBLOCK2)
   * are the cross-block moves: wi3 (5) gets 0 and wi1 (10) gets 120. The four same-block moves lie
   * in four different blocks (ASCBLOCK1, ASCBLOCK2, ASCBLOCK3 and XRY), so each leads its block
   * with 0 whatever its horizon.
   */
  public void testIntraAndInterMovesPlannedToBlockLevel() {
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();

      gkeys.add(createYardWi(UNIT1, ASCBLOCK1, ASCBLOCK1, "YARDWQ2"));//pow1
      gkeys.add(createYardWi(UNIT2, ASCBLOCK1, ASCBLOCK2, "YARDWQ4"));
      gkeys.add(createYardWi(UNIT3, ASCBLOCK2, ASCBLOCK2, "YARDWQ2"));//pow2

      gkeys.add(createYardWi(UNIT4, ASCBLOCK3, "XRY", "YARDWQ4"));
      gkeys.add(createYardWi(UNIT5, "XRY", "XRY", "YARDWQ2"));//pow3
      gkeys.add(createYardWi(UNIT6, ASCBLOCK3, ASCBLOCK3, "YARDWQ2"));//pow3

      wiGkeys.set(gkeys);
    }).throwIfError();

    // Interleave the horizons
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(3), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 15, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(5), 1, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(4), 5, refDate);

    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW2"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    invokePushrateUpdateAndAssertUpdateCount(6);

    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeys).add(3, 0).add(1, 120));

    // Inter block moves inside pow 2 are planned to the block level and hence difficult to consider
    // for a pushrate calculation.
    assertPowBasePushrateOffset("YRD_POW2", 0L);
    assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeys).add(0, 0).add(2, 0).add(5, 0).add(4, 0));

  }

  /**
   * All six moves stay within block 01 across YARDWQ2 and YARDWQ3. Both queues feed YRD_POW1,
   * since only that POW is configured and all six are sequenced. Horizons of 5, 5, 7, 10, 15 and
   * 20 give wi1, wi5, wi3, wi0, wi2 and wi4 at 0 to 600 in steps of 120. The seq values rise in
   * the same order, and wi1 stays ahead of wi5 where they tie on both seq and deadline.
   */
  public void testIntraMoveSortOrder() {
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();
      //POW1 (Blk 01): 1,6->4->5,2->3
      gkeys.add(createYardWi(UNIT1, B010102_1, "010136.1", "YARDWQ2"));//pow1
      gkeys.add(createYardWi(UNIT2, "010112.1", "010233.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT3, "010014.1", "010033.1", "YARDWQ2"));

      // POW2 (Blk 01): 1,6->4->5,2->3
      gkeys.add(createYardWi(UNIT4, "010112.1", "010176.1", "YARDWQ3"));
      gkeys.add(createYardWi(UNIT5, "010156.1", "010116.1", "YARDWQ3"));
      gkeys.add(createYardWi(UNIT6, "010244.1", "010266.1", "YARDWQ3"));

      wiGkeys.set(gkeys);
    }).throwIfError();

    updateWiSeq(wiGkeys.get().get(1), 1L);
    updateWiSeq(wiGkeys.get().get(5), 1L);
    updateWiSeq(wiGkeys.get().get(3), 2L);
    updateWiSeq(wiGkeys.get().get(0), 2L);
    updateWiSeq(wiGkeys.get().get(2), 3L);
    updateWiSeq(wiGkeys.get().get(4), 3L);

    // Interleave the deadline such that every POW's enters the sorted list simultaneously
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(5), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(3), 7, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 15, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(4), 20, refDate);


    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);
    invokePushrateUpdateAndAssertUpdateCount(6);

    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeys).add(1, 0).add(5, 120).add(3, 240).add(0, 360).add(2, 480).add(4, 600));
  }

  /**
   * INTRABLOCK sequences only same-block moves. wi2 in block 02 and wi1 in block 01 each lead
   * their own block with 0, and the two cross-block moves, including the one from XRY, stay at -1.
   */
  public void testIntraPowExcludesInterMoves() {
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();
      //Move 1 is included as inter pow move (from the x-ray block)
      gkeys.add(createYardWi(UNIT1, "XRY", B020104_1, "YARDWQ2"));
      // The next move is an intra block move of an inter pow move on the same block
      gkeys.add(createYardWi(UNIT2, B010102_1, B010104_1, "YARDWQ2"));
      // The next move is an intra block move that is earlier in sort
      gkeys.add(createYardWi(UNIT3, B020106_1, B020104_1, "YARDWQ2"));
      // The next is an inter pow move and hence the push rate should be excluded
      gkeys.add(createYardWi(UNIT4, B010104_1, B030102_1, "YARDWQ2"));

      wiGkeys.set(gkeys);
    }).throwIfError();

    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 1, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 2, refDate);

    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);
    invokePushrateUpdateAndAssertUpdateCount(2);

    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertPushrate(0L, wiGkeys.get().get(2));
    assertPushrate(0L, wiGkeys.get().get(1));
    assertPushrate((long)-1, wiGkeys.get().get(0));
    assertPushrate((long)-1, wiGkeys.get().get(3));
  }

  /**
   * Deactivating YARDWQ2 resets all six WIs to -1, which counts as six updates, and the base
   * offset stays 0. Reactivating the queue restores exactly 0 to 600, again six updates.
   */
  public void testIntraMoveWqDeactivated() {
    // POW1 workQueue deactivation, resets the prorates to -1
    // reactivation re-calculates the push rates
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();
      //POW1 (Blk 01): 1,6->4->5,2->3
      gkeys.add(createYardWi(UNIT1, B010102_1, "010136.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, "010112.1", "010233.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT3, "010014.1", "010033.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT4, "010112.1", "010176.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT5, "010156.1", "010116.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT6, "010244.1", "010266.1", "YARDWQ2"));

      wiGkeys.set(gkeys);
    }).throwIfError();

    // Interleave the deadline
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(5), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(3), 7, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 15, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(4), 20, refDate);


    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);
    invokePushrateUpdateAndAssertUpdateCount(6);

    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeys).add(1, 0).add(5, 120).add(3, 240).add(0, 360).add(2, 480).add(4, 600));

    // Deactivation happens between update runs; the next run is what writes the -1 values.
    deactivateWq("YARDWQ2");

    invokePushrateUpdateAndAssertUpdateCount(6);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeys).add(1, -1).add(5, -1).add(3, -1).add(0, -1).add(2, -1).add(4, -1));

    activateWq("YARDWQ2");

    invokePushrateUpdateAndAssertUpdateCount(6);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeys).add(1, 0).add(5, 120).add(3, 240).add(0, 360).add(2, 480).add(4, 600));
  }

  /**
   * Blocks 01, 02 and 03 hold two moves each. With an adjustment of 1 and a YardMove offset of
   * 240, the earlier deadline in each block reads 0 and the later one 240, relative to a base
   * offset of 0. Completing wi1 leaves wi0 alone in block 01, so only wi0 is rewritten, from 240
   * to 0.
   */
  public void testIntraMovesStartOffsetAndPostAdjustmentOffset() {
    // Add a poststart offset to the current push rate (base)
    final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
    final Date refDate = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      List<Long> gkeys = new ArrayList<>();
      //POW1 (Blk 01): 1,6->4->5,2->3
      //POW2 (Blk 02): 1->2,5,3->4->6
      gkeys.add(createYardWi(UNIT1, B010102_1, "010136.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT2, "010112.1", "010233.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT3, "020014.1", "020033.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT4, "020112.1", "020176.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT5, "030156.1", "030116.1", "YARDWQ2"));
      gkeys.add(createYardWi(UNIT6, "030244.1", "030266.1", "YARDWQ2"));

      wiGkeys.set(gkeys);
    }).throwIfError();

    // Interleave the deadline
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(1), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(0), 10, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(2), 7, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(3), 15, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(5), 5, refDate);
    updateWiHorizonAndCreatedTime(wiGkeys.get().get(4), 20, refDate);


    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);

    final Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
    postAdjustmentOffsetTable.put("YRD_POW1", WiMoveKindEnum.YardMove, 240);

    final Table<String, WiMoveKindEnum, Integer> adjustmentTable = HashBasedTable.create();
    adjustmentTable.put("YRD_POW1", WiMoveKindEnum.YardMove, 1);
    // Add the post adjustment offset along with operational timing adjustment of "1"
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 6);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertRelativePushrate(wiGkeys.get().get(1), 0L);
    assertRelativePushrate(wiGkeys.get().get(0), 240L);
    assertRelativePushrate(wiGkeys.get().get(2), 0L);
    assertRelativePushrate(wiGkeys.get().get(3), 240L);
    assertRelativePushrate(wiGkeys.get().get(5), 0L);
    assertRelativePushrate(wiGkeys.get().get(4), 240L);

    updateWiMoveStage(wiGkeys.get().get(1), WiMoveStageEnum.COMPLETE);

    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 1);
    assertPowBasePushrateOffset("YRD_POW1", 0L);
    assertRelativePushrate(wiGkeys.get().get(0), 0L);
    assertRelativePushrate(wiGkeys.get().get(2), 0L);
    assertRelativePushrate(wiGkeys.get().get(3), 240L);
    assertRelativePushrate(wiGkeys.get().get(5), 0L);
    assertRelativePushrate(wiGkeys.get().get(4), 240L);
  }

  /**
   * Creates the unit in the from slot and plans its yard move to the destination, using the named
   * queue and the POW reached through that queue's work shift, then returns the new WI gkey. Every
   * caller runs it inside an open yard-1111 session. The -1 start value exists only for definite
   * assignment: on a BizViolation, fail throws before the return is reached.
   */
  @NotNull
  private static Long createYardWi(String inContainerId, String inFromSlot, String inDestinationSlot, String inWqName) {
    Long wiGkey = -1L;
    try {
      WorkQueue wq = findWq(inWqName);
      // An unknown queue, or a queue with no POW, fails the test here before any unit is created.
      assertNotNull(wq);
      PointOfWork pow = wq.getWqPowViaWorkShift();
      assertNotNull(pow);

      UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inContainerId, "4200", inFromSlot);

      WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, inDestinationSlot, wq, pow);
      wiGkey = wi.getWiGkey();

    } catch (BizViolation bv) {
      fail("Error creating the unit " + bv.getLocalizedMessage());
    }
    return wiGkey;
  }

};
