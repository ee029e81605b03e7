package com.talbero.control.business.pushrate.reader;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.testharness.UniquePkeys;
import com.talbero.control.business.pushrate.BasePushRateTimeGeneratorConfigProvider;
import com.talbero.control.business.pushrate.BasePushrateOffsetDbTestCase;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorConfigProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.control.business.pushrate.PushRateTimeGeneratorModel;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.yard.business.api.ICraneInventoryManager;
import com.talbero.yard.business.model.CraneSlotOccupant;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Test for the PushRateTimeAdjustmentProvider.
 */
public class PushRateAdjustmentProviderUnitSaTestSuite extends BasePushrateOffsetDbTestCase {

  private final static String POW1TZ = "POW1TZ";
  private final static String POW1 = "POW1";
  private static final String APRON_BLOCK_ID = "APRN";
  /**
   * Crane slot ops position ids for POW1. Each must exist in the test yard's crane inventory, or
   * getCraneSlotOccupant fails the test.
   */
  private static final String PORTAL_CENTER = "QCSPREADER.POW1.P.C.C";
  private static final String PORTAL_HIGHBOLLARD = "QCSPREADER.POW1.P.C.H";
  private static final String PORTAL_LOWBOLLARD = "QCSPREADER.POW1.P.C.L";
  private static final String PLATFORM_WS_CENTER = "QCPLATFORM.POW1.WS.C";
  private static final String PLATFORM_WS_HIGHBOLLARD = "QCPLATFORM.POW1.WS.H";
  private static final String PLATFORM_WS_LOWBOLLARD = "QCPLATFORM.POW1.WS.L";
  private static final String PLATFORM_LS_CENTER = "QCPLATFORM.POW1.LS.C";
  private static final String PLATFORM_LS_HIGHBOLLARD = "QCPLATFORM.POW1.LS.H";
  private static final String PLATFORM_LS_LOWBOLLARD = "QCPLATFORM.POW1.LS.L";

  public PushRateAdjustmentProviderUnitSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * TEST 1
   * - Configuration does not allow push rate time adjustment
   * ==>
   * -- Adjustment Map is not added the Model
   */
  public void testConfigNotAllowingPushRateAdjustment() {

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    // times(2) together with verify(config) below: the test fails if the flag is read fewer than
    // two times across doRun and shouldAdjustPushRateTime.
    expect(config.allowPushRateTimeAdjustment()).andReturn(false).times(2);
    replay(config);

    // Model
    IPushRateTimeGeneratorModel model = new PushRateTimeGeneratorModel();

    // Push rate time adjustment provider
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    // setContext must come before doRun, because the context holds the only config and model the
    // provider is given here.
    provider.setContext(getContext(config, model));
    provider.doRun();

    assertFalse("config does not allow push rate time adjustment", provider.shouldAdjustPushRateTime());
    // With adjustment disallowed, the key is absent altogether, not present with zero counts.
    assertFalse("Model should not contain the adjustment map", model.containsKey(IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT));

    verify(config);
  }

  /**
   * TEST 2
   * - Configuration allows push rate time adjustment
   * ==>
   * -- Adjustment Map is added the Model
   */
  public void testConfigAllowsAdjustingPushRateTime() {

    // Pow
    PointOfWork pow = getMockPow();

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    // Same two-read expectation as TEST 1. anyTimes on the table lets the provider read it any
    // number of times, including not at all.
    expect(config.allowPushRateTimeAdjustment()).andReturn(true).times(2);
    expect(config.getPowMoveKindAdjustmentCount()).andReturn(HashBasedTable.create()).anyTimes();
    replay(config);

    // Model
    IPushRateTimeGeneratorModel model = getModel(pow, Collections.emptyList());

    // Push rate time adjustment provider
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    provider.setContext(getContext(config, model));
    provider.doRun();

    assertTrue("config allows push rate time adjustment", provider.shouldAdjustPushRateTime());
    // With adjustment allowed, the key is present even though the configured table is empty.
    assertTrue("Model should contain the adjustment map", model.containsKey(IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT));

    verify(config);
  }

  /**
   * TEST 3
   * - Configuration allows push rate time adjustment
   * - POW has no WIs associated
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 0 for POW
   */
  public void testPowWithNoWi(){

    // Che
    getMockChe();

    // Pow
    PointOfWork pow = getMockPow();

    // Model
    IPushRateTimeGeneratorModel model = getModel(pow, Collections.emptyList());

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    // Recorded once and no verify follows, so the number of reads is not checked in this test.
    expect(config.allowPushRateTimeAdjustment()).andReturn(true);
    expect(config.getPowMoveKindAdjustmentCount()).andReturn(HashBasedTable.create()).anyTimes();
    replay(config);

    // Push rate time adjustment provider
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    provider.setContext(getContext(config, model));
    provider.doRun();

    assertTrue("Model should contain the adjustment map", model.containsKey(IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT));
    // With no WIs the count is 0, even though the adjustment map is present.
    assertEquals("Equivalent adjustment count for POW should be", 0, model.getEquivalentAhtMovesToAdjust(pow));
  }


  /**
   * TEST 4
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is not VeslLoad or VeslDisch
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 0 for POW
   */
  public void testPowWithNonVesselDischargeOrLoadMoveKind(){

    // Che
    getMockChe();

    // Pow
    PointOfWork pow = getMockPow(PowPushRateStrategyTypeEnum.INTERBLOCK);

    // Wi
    WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.YardMove);

    // Model
    IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    expect(config.allowPushRateTimeAdjustment()).andReturn(true);
    expect(config.getPowMoveKindAdjustmentCount()).andReturn(HashBasedTable.create()).anyTimes();
    replay(config);

    // Push rate time adjustment provider
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    provider.setContext(getContext(config, model));
    provider.doRun();

    // A YardMove WI on an INTERBLOCK pow gives 0 when the table is empty. Compare TEST 16, where a
    // YardMove entry of 7 is configured.
    assertEquals("Equivalent adjustment count for POW should be", 0, model.getEquivalentAhtMovesToAdjust(pow));
  }


  /**
   * TEST 5
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslDisch
   * - Qc has no moves on its platform
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 1 for POW
   */
  public void testDischargeNoMovesOnPlatform() {
    // Runs inside a yard session because findPow(POW1) loads the real POW1. The tests that use
    // getMockPow need no session.
    sessionForYard1111().invokeRunnable(() -> {
      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslDisch);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      //Config
      IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
      expect(config.allowPushRateTimeAdjustment()).andReturn(true);
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(HashBasedTable.create()).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      // This test occupies no crane slot and the table is empty. The discharge WI still gives 1,
      // not 0.
      assertEquals("Equivalent adjustment count for POW should be", 1, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();

  }

  /**
   * TEST 5.1
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslDisch
   * - Configured value for pow
   * ==>
   * -- Equivalent AHT Moves to Adjust count is taken from configuration
   */
  public void testConfiguredValueForPowTakesPrecedence() {

    // These occupied slots would otherwise give a slot-based count. The expected 2 equals the
    // POW1/VeslDisch table value, so the configured value replaces the slot count rather than
    // adding to it.
    setCraneOccupant(PORTAL_CENTER, "testConfiguredValueForPowTakesPrecedence1");
    setCraneOccupant(PLATFORM_LS_CENTER, "testConfiguredValueForPowTakesPrecedence2");
    setCraneOccupant(PLATFORM_WS_CENTER, "testConfiguredValueForPowTakesPrecedence3");

    sessionForYard1111().invokeRunnable(() -> {
      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslDisch);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      // Table
      Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
      // The row is the pow name and the column is the WI move kind. The value 2 is what the
      // assertion expects back.
      powMoveKindAdjustment.put(POW1, WiMoveKindEnum.VeslDisch, 2);

      //Config
      IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
      expect(config.allowPushRateTimeAdjustment()).andReturn(true);
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 2, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();

  }

  /**
   * TEST 5.2
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslDisch
   * - Negative value configured for pow
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 0 for POW (negative values are not considered for adjustment)
   */
  public void testNegativeValueForAdjustmentConsiderAsZeroForPow() {

    // Same occupied slots as TEST 5.1. A configured -2 gives 0, not the slot-based count, so a
    // negative entry counts as zero instead of being skipped.
    setCraneOccupant(PORTAL_CENTER, "testNegativeValueForAdjustmentConsiderAsZeroForPow1");
    setCraneOccupant(PLATFORM_LS_CENTER, "testNegativeValueForAdjustmentConsiderAsZeroForPow2");
    setCraneOccupant(PLATFORM_WS_CENTER, "testNegativeValueForAdjustmentConsiderAsZeroForPow3");

    sessionForYard1111().invokeRunnable(() -> {
      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslDisch);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      // Table
      Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
      // Negative entry; the expected result is 0, not -2.
      powMoveKindAdjustment.put(POW1, WiMoveKindEnum.VeslDisch, -2);

      //Config
      IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
      expect(config.allowPushRateTimeAdjustment()).andReturn(true);
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 0, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();

  }

  /**
   * TEST 6
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslDisch
   * - Qc has a single trolley QC on it
   * - The default is configured to 5 for the pow
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 5 for POW
   */
  public void testDischargeAdjustmentSingleTrolleyQc() {

    sessionForYard1111().invokeRunnable(() -> {
      // Crane
      getMockChe();

      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslDisch);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      // Table
      Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
      // The configured 5 for POW1/VeslDisch replaces the discharge default of 1 seen in TEST 7.
      powMoveKindAdjustment.put(POW1, WiMoveKindEnum.VeslDisch, 5);

      //Config
      IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider();
      // anyTimes is needed because this partial mock is not nice. A read beyond the recorded count
      // would fail the test instead of returning a default.
      expect(config.allowPushRateTimeAdjustment()).andReturn(true).anyTimes();
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 5, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();
  }


  /**
   * TEST 7
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslDisch
   * - Qc has a single trolley QC on it
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 1 for POW (because the value for pow / move kind is not configured)
   */
  public void testDischargeAdjustmentSingleTrolleyQcPowNotConfigured() {

    sessionForYard1111().invokeRunnable(() -> {
      // Crane
      getMockChe();

      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslDisch);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      //Config
      IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider();
      expect(config.allowPushRateTimeAdjustment()).andReturn(true).anyTimes();
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(HashBasedTable.create()).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      // The table is empty on the partial mock, so the discharge default of 1 applies.
      assertEquals("Equivalent adjustment count for POW should be", 1, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();
  }


  /**
   * TEST 7.1
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslDisch
   * - Qc has a single trolley QC on it
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 1 for POW (because the value for move kind is not configured, hence using the default)
   */
  public void testDischargeAdjustmentSingleTrolleyQcMoveKindNotConfigured() {

    sessionForYard1111().invokeRunnable(() -> {
      // Crane
      getMockChe();

      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslDisch);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      // Table
      Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
      // Only a VeslLoad entry exists for POW1. The VeslDisch WI does not use it and falls back to
      // the default of 1.
      powMoveKindAdjustment.put(POW1, WiMoveKindEnum.VeslLoad, 5);

      //Config
      IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider();
      expect(config.allowPushRateTimeAdjustment()).andReturn(true).anyTimes();
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 1, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();
  }


  /**
   * TEST 8
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslLoad
   * - Qc has no associated WIs
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 3 for POW
   */
  public void testLoadPowAdjustmentCountForSingleWi() {

    // Che
    getMockChe();

    // Pow
    PointOfWork pow = getMockPow();

    // Wi
    WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslLoad);

    // Model
    IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    expect(config.allowPushRateTimeAdjustment()).andReturn(true);
    // A single plain load WI gets the configured maximum, 3, as its count.
    expect(config.maxLoadMovesToAdjust()).andReturn(3);
    expect(config.getPowMoveKindAdjustmentCount()).andReturn(HashBasedTable.create()).anyTimes();
    replay(config);

    // Push rate time adjustment provider
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    provider.setContext(getContext(config, model));
    provider.doRun();

    assertEquals("Equivalent adjustment count for POW should be", 3, model.getEquivalentAhtMovesToAdjust(pow));
  }


  /**
   * TEST 9
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslLoad
   * - Qc has no associated WIs (The WIs are twin)
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 3 for POW
   */
  public void testLoadPowAdjustmentCountForTwinWi() {

    // Che
    getMockChe();

    // Pow
    PointOfWork pow = getMockPow();

    // Wis (the wis are twin moves)
    WorkInstruction wi1 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT);
    // Two NEXT/PREV twin pairs, four WIs in all. The expected count is still 3, the configured
    // maximum.
    WorkInstruction wi2 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV);
    WorkInstruction wi3 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT);
    WorkInstruction wi4 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV);

    // Model
    IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2, wi3, wi4));

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    expect(config.allowPushRateTimeAdjustment()).andReturn(true);
    expect(config.maxLoadMovesToAdjust()).andReturn(3);
    expect(config.getPowMoveKindAdjustmentCount()).andReturn(HashBasedTable.create()).anyTimes();
    replay(config);

    // Push rate time adjustment provider
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    provider.setContext(getContext(config, model));
    provider.doRun();

    assertEquals("Equivalent adjustment count for POW should be", 3, model.getEquivalentAhtMovesToAdjust(pow));
  }


  /**
   * TEST 10
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslLoad
   * - Qc is assigned with tandem WIs
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 4 for POW
   */
  public void testLoadPowAdjustmentCountForTandemWi() {

    // Che
    getMockChe();

    // Pow
    PointOfWork pow = getMockPow();

    // Wis (the wis are tandem moves)
    WorkInstruction wi1 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, true, false);
    // Tandem chain NEXT, PREV, NEXT. The expected 4 is above the maxLoadMovesToAdjust of 3, so
    // tandem WIs are not limited by that maximum.
    WorkInstruction wi2 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, false, true);
    WorkInstruction wi3 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, true, false);

    // Model
    IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2, wi3));

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    expect(config.allowPushRateTimeAdjustment()).andReturn(true);
    expect(config.maxLoadMovesToAdjust()).andReturn(3);
    expect(config.getPowMoveKindAdjustmentCount()).andReturn(HashBasedTable.create()).anyTimes();
    replay(config);

    // Push rate time adjustment provider
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    provider.setContext(getContext(config, model));
    provider.doRun();

    assertEquals("Equivalent adjustment count for POW should be", 4, model.getEquivalentAhtMovesToAdjust(pow));
  }


  /**
   * TEST 11
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslLoad
   * - Qc is assigned with quad WIs
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 4 for POW
   */
  public void testLoadPowAdjustmentCountForQuadWi() {

    // Che
    getMockChe();

    // Pow
    PointOfWork pow = getMockPow();

    // Wis (the wis are tandem moves)
    WorkInstruction wi1 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, true, false);
    // Twin and tandem flags combine into quad moves. The expected 4 is again above the configured
    // maximum of 3.
    WorkInstruction wi2 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, true, true);
    WorkInstruction wi3 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, true, true);
    WorkInstruction wi4 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, false, true);
    WorkInstruction wi5 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, true, false);
    WorkInstruction wi6 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, true, true);

    // Model
    IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2, wi3, wi4, wi5, wi6));

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    expect(config.allowPushRateTimeAdjustment()).andReturn(true);
    expect(config.maxLoadMovesToAdjust()).andReturn(3);
    expect(config.getPowMoveKindAdjustmentCount()).andReturn(HashBasedTable.create()).anyTimes();
    replay(config);

    // Push rate time adjustment provider
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    provider.setContext(getContext(config, model));
    provider.doRun();

    assertEquals("Equivalent adjustment count for POW should be", 4, model.getEquivalentAhtMovesToAdjust(pow));
  }


  /**
   * TEST 12
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslLoad
   * - Qc is assigned with quad WIs
   * - Load adjustment count is configured with 3 for the pow
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 3 for POW
   */
  public void testLoadPowAdjustmentCountConfiguredForQuadWi() {

    sessionForYard1111().invokeRunnable(() -> {
      // Che
      getMockChe();

      // Pow
      PointOfWork pow = findPow(POW1);

      // Wis (the wis are tandem moves)
      WorkInstruction wi1 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, true, false);
      WorkInstruction wi2 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, true, true);
      WorkInstruction wi3 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, true, true);
      WorkInstruction wi4 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, false, true);
      WorkInstruction wi5 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, true, false);
      WorkInstruction wi6 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, true, true);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2, wi3, wi4, wi5, wi6));

      //Config
      IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);

      // Table
      Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
      powMoveKindAdjustment.put(POW1, WiMoveKindEnum.VeslLoad, 3);

      // maxLoadMovesToAdjust is not recorded, so the nice mock would return 0 for it. The expected
      // 3 can only come from the POW1/VeslLoad table entry. That entry replaces the 4 that TEST 11
      // gets for the same six WIs.
      expect(config.allowPushRateTimeAdjustment()).andReturn(true);
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 3, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();

  }


  /**
   * TEST 12.1
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslLoad
   * - Qc is assigned with single trolley
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 3, the default for pow / move kind
   */
  public void testLoadAdjustmentSingleTrolleyQcPowNotConfigured() {
    sessionForYard1111().invokeRunnable(() -> {
      // Che
      getMockChe();

      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslLoad);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      //Config
      IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider();
      // Nothing is configured and maxLoadMovesToAdjust is not mocked, so the expected 3 comes from
      // unmocked base-class code, not from a recorded value.
      expect(config.allowPushRateTimeAdjustment()).andReturn(true).anyTimes();
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(HashBasedTable.create()).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 3, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();

  }


  /**
   * TEST 12.2
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslLoad
   * - Qc is assigned with single trolley
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 3, the default for move kind
   */
  public void testLoadAdjustmentSingleTrolleyQcMoveKindNotConfigured() {
    sessionForYard1111().invokeRunnable(() -> {
      // Che
      getMockChe();

      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslLoad);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      // Table
      Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
      // Only a VeslDisch entry exists for POW1. The VeslLoad WI ignores it and keeps the default
      // of 3.
      powMoveKindAdjustment.put(POW1, WiMoveKindEnum.VeslDisch, 5);

      //Config
      IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider();
      expect(config.allowPushRateTimeAdjustment()).andReturn(true).anyTimes();
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 3, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();

  }


  /**
   * TEST 12.3
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslLoad
   * - Qc is assigned with single trolley
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 4, the configured value
   */
  public void testLoadAdjustmentForSingleWiSingleTrolleyQc() {
    sessionForYard1111().invokeRunnable(() -> {
      // Che
      getMockChe();

      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslLoad);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      // Table
      Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
      // 4 is above the default of 3, so the configured value is used as it is, not limited by the
      // default.
      powMoveKindAdjustment.put(POW1, WiMoveKindEnum.VeslLoad, 4);

      //Config
      IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider();
      expect(config.allowPushRateTimeAdjustment()).andReturn(true).anyTimes();
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 4, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();

  }


  /**
   * TEST 13
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslLoad
   * - Qc is assigned with tandem WIs
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 3, the configured value
   */
  public void testLoadAdjustmentForTandemWiSingleTrolleyQc() {
    sessionForYard1111().invokeRunnable(() -> {
      // Che
      getMockChe();

      // Pow
      PointOfWork pow = findPow(POW1);

      // Wis (the wis are tandem moves)
      WorkInstruction wi1 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, true, false);
      WorkInstruction wi2 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, false, true);
      WorkInstruction wi3 = getMockWi(pow, WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, true, false);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2, wi3));

      // Table
      Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
      // The configured 3 replaces the 4 that TEST 10 gets for the same tandem WIs.
      powMoveKindAdjustment.put(POW1, WiMoveKindEnum.VeslLoad, 3);

      //Config
      IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider();
      expect(config.allowPushRateTimeAdjustment()).andReturn(true).anyTimes();
      expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 3, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();

  }

  /**
   * TEST 14
   *  - Configuration allows push rate time adjustment
   *  - Planned WI move kind is VeslDisch
   *  - If portal twin position occupied
   *  ==>
   *  -- Equivalent AHT Moves to Adjust count is 2 for POW
   *
   */
  public void testPortalTwinOccupied() {
    // Only the two bollard-side portal slots are occupied and no table is configured, so the
    // expected count is 2. Each slot gets its own unit reference.
    setCraneOccupant(PORTAL_HIGHBOLLARD, "testPortalHighBollardOccupied1");
    setCraneOccupant(PORTAL_LOWBOLLARD, "testPortalHighBollardOccupied2");

    sessionForYard1111().invokeRunnable(() -> {
      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslDisch);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      //Config
      IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
      // getPowMoveKindAdjustmentCount is not recorded here, so the nice mock returns null for it.
      // The expected 2 must come from the occupied portal slots alone. The provider must not fail
      // on a null table for this test to pass.
      expect(config.allowPushRateTimeAdjustment()).andReturn(true);
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 2, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();
  }

  /**
   * TEST 15
   * - Configuration allows push rate time adjustment
   * - Planned WI move kind is VeslDisch
   * - If portal Center position occupied
   * - If platform positions on both sides are occupied
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 4 for POW
   */
  public void testPortalAndPlatformOccupied() {
    // Portal centre plus one platform slot on each side (LS low bollard, WS high bollard). With no
    // table, the expected count is 4.
    setCraneOccupant(PLATFORM_LS_LOWBOLLARD, "testPortalAndPlatformOccupied1");
    setCraneOccupant(PLATFORM_WS_HIGHBOLLARD, "testPortalAndPlatformOccupied2");
    setCraneOccupant(PORTAL_CENTER, "testPortalAndPlatformOccupied3");

    sessionForYard1111().invokeRunnable(() -> {
      // Pow
      PointOfWork pow = findPow(POW1);

      // Wi
      WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslDisch);

      // Model
      IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

      //Config
      IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
      // As in TEST 14, no table is recorded and the nice mock returns null for it. The expected 4
      // comes only from the three slots occupied before the session.
      expect(config.allowPushRateTimeAdjustment()).andReturn(true);
      replay(config);

      // Push rate time adjustment provider
      PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
      provider.setContext(getContext(config, model));
      provider.doRun();

      assertEquals("Equivalent adjustment count for POW should be", 4, model.getEquivalentAhtMovesToAdjust(pow));
    }).throwIfError();
  }


  /**
   * TEST 16
   * - Configuration allows push rate time adjustment
   * - Yard and POW with push rate time generation strategy as INTERBLOCK
   * - countPerMove for POW consists of yard move kind with count 7
   * - Qc is assigned with a single load WI
   * - Max loads is configured with 3
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 7 for POW
   */
  public void testYardPowInterBlockWithLoadMoveKindWi() {
    // The entry is for YardMove, not VeslLoad. With a block strategy on the pow, this entry is
    // where the expected 7 comes from, even though the WI is a load.
    int adjustmentCount = 7;

    // Che
    getMockChe();

    // Pow
    PointOfWork pow = getMockPow(PowPushRateStrategyTypeEnum.INTERBLOCK);

    // Table
    Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
    powMoveKindAdjustment.put(POW1, WiMoveKindEnum.YardMove, adjustmentCount);

    // Wis
    WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslLoad);

    // Model
    IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    expect(config.allowPushRateTimeAdjustment()).andReturn(true);
    // maxLoadMovesToAdjust returns 3, but the expected result is 7, so this load WI does not use
    // the load maximum.
    expect(config.maxLoadMovesToAdjust()).andReturn(3);
    expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
    replay(config);

    // Run
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    provider.setContext(getContext(config, model));
    provider.doRun();

    assertEquals("Equivalent adjustment count for POW should be", adjustmentCount, model.getEquivalentAhtMovesToAdjust(pow));
  }


  /**
   * TEST 17
   * - Configuration allows push rate time adjustment
   * - Yard and POW with push rate time generation strategy as INTRABLOCK
   * - countPerMove for POW consists of yard move kind with count 7
   * - Qc is assigned with a single load WI
   * - Max loads is configured with 3
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 7 for POW
   */
  public void testYardPowIntraBlockWithLoadMoveKindWi() {
    // Same set-up as TEST 16 but with INTRABLOCK. Both block strategies take the YardMove entry.
    int adjustmentCount = 7;

    // Che
    getMockChe();

    // Pow
    PointOfWork pow = getMockPow(PowPushRateStrategyTypeEnum.INTRABLOCK);

    // Table
    Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
    powMoveKindAdjustment.put(POW1, WiMoveKindEnum.YardMove, adjustmentCount);

    // Wis
    WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslLoad);

    // Model
    IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    expect(config.allowPushRateTimeAdjustment()).andReturn(true);
    expect(config.maxLoadMovesToAdjust()).andReturn(3);
    expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
    replay(config);

    // Run
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    provider.setContext(getContext(config, model));
    provider.doRun();

    assertEquals("Equivalent adjustment count for POW should be", adjustmentCount, model.getEquivalentAhtMovesToAdjust(pow));
  }


  /**
   * TEST 18
   * - Configuration allows push rate time adjustment
   * - Wi move kind is not of discharge or load but is YardMove
   * - countPerMove for POW consists of YardMove, VeslDisc and VeslLoad
   * ==>
   * -- Equivalent AHT Moves to Adjust count is 0 for POW
   */
  public void testNonVesselDischargeOrLoadMoveKindPowWithYardMove() {
    // Che
    getMockChe();

    // Pow
    PointOfWork pow = getMockPow();

    // Wi
    WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.YardMove);

    // Model
    IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));

    // Table
    Table<String, WiMoveKindEnum, Integer> powMoveKindAdjustment = HashBasedTable.create();
    // All three move kinds are configured, yet the expected count stays 0. The pow was made with
    // no push rate strategy, so its getter returns null, and a YardMove WI on such a pow takes
    // nothing from the table.
    powMoveKindAdjustment.put(POW1, WiMoveKindEnum.YardMove, 7);
    powMoveKindAdjustment.put(POW1, WiMoveKindEnum.VeslLoad, 8);
    powMoveKindAdjustment.put(POW1, WiMoveKindEnum.VeslDisch, 9);

    //Config
    IPushRateTimeGeneratorConfigProvider config = createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    expect(config.allowPushRateTimeAdjustment()).andReturn(true);
    expect(config.getPowMoveKindAdjustmentCount()).andReturn(powMoveKindAdjustment).anyTimes();
    replay(config);

    // Run
    PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
    provider.setContext(getContext(config, model));
    provider.doRun();

    assertEquals("Equivalent adjustment count for POW should be", 0, model.getEquivalentAhtMovesToAdjust(pow));
  }

  /**
   * Runs in its own session, ahead of the test body's session, so the slot is occupied before the
   * provider runs. The unit reference is free text; the tests pass a distinct one per slot.
   */
  private void setCraneOccupant(@NotNull String inOpsPosId, String inUnitReference) {
    sessionForYard1111().invokeRunnable(() -> {
      findPow(POW1);
      //set the crane occupied unit reference
      CraneSlotOccupant occupant = getCraneSlotOccupant(inOpsPosId);
      assertNotNull(occupant);
      occupant.updateUnitReference(inUnitReference);
    }).throwIfError();
  }

  private static CraneSlotOccupant getCraneSlotOccupant(@NotNull String inOpsPosId) {
    // Looks the crane inventory manager up from the Roastery by bean name. The cast requires that
    // bean to implement ICraneInventoryManager.
    ICraneInventoryManager cim = (ICraneInventoryManager) Roastery.getBean("craneInventoryManager");
    CraneSlotOccupant cso = cim.findByOpsPosId(inOpsPosId);
    // Fails the test when no slot exists for the ops position id, instead of returning null to the
    // caller.
    assertNotNull("The crane slot occupant should not be empty", cso);
    return cso;
  }

  private static WorkInstruction getMockWi(@NotNull PointOfWork inPow, @NotNull WiMoveKindEnum inWiMoveKindEnum) {
    // Plain WI: not twinned and not in a tandem with either neighbour.
    return getMockWi(inPow, inWiMoveKindEnum, TwinWithEnum.NONE, false, false);
  }

  private static WorkInstruction getMockWi(@NotNull PointOfWork inPow, @NotNull WiMoveKindEnum inWiMoveKindEnum, TwinWithEnum inTwinWith) {
    return getMockWi(inPow, inWiMoveKindEnum, inTwinWith, false, false);
  }

  /**
   * Builds a replayed nice WI whose work queue returns inPow through getWqPowViaWorkShift. That is
   * the only pow the WI offers. Getters not recorded here return null, 0 or false.
   */
  private static WorkInstruction getMockWi(@NotNull PointOfWork inPow, @NotNull WiMoveKindEnum inWiMoveKindEnum,
                                           @NotNull TwinWithEnum inTwinWithEnum, boolean inIsTandemWithNext,
                                           boolean inIsTandemWithPrev) {
    WorkQueue wq = createNiceMock(WorkQueue.class);
    // Every getter is anyTimes, so the provider may read each one any number of times.
    expect(wq.getWqPowViaWorkShift()).andReturn(inPow).anyTimes();

    WorkInstruction wi = createNiceMock(WorkInstruction.class);
    expect(wi.getWiMoveKind()).andReturn(inWiMoveKindEnum).anyTimes();
    expect(wi.getWiWorkQueue()).andReturn(wq).anyTimes();
    expect(wi.getWiTwinWith()).andReturn(inTwinWithEnum).anyTimes();
    expect(wi.getWiIsTandemWithNext()).andReturn(inIsTandemWithNext).anyTimes();
    expect(wi.getWiIsTandemWithPrevious()).andReturn(inIsTandemWithPrev).anyTimes();
    // Both mocks must be replayed here. A mock left in record state would record the provider's
    // calls instead of answering them.
    replay(wq, wi);

    return wi;
  }

  /**
   * A fresh context for each test, holding only the config provider and the model.
   */
  private static IPushRateTimeGeneratorDataProviderContext getContext(IPushRateTimeGeneratorConfigProvider inConfig, IPushRateTimeGeneratorModel inModel) {
    IPushRateTimeGeneratorDataProviderContext context = new PushRateTimeGeneratorDataProviderContext();
    context.putValue(IPushRateTimeGeneratorDataProviderContext.CONFIG_PROVIDER, inConfig);
    context.putValue(IPushRateTimeGeneratorDataProviderContext.PRTG_MODEL, inModel);
    return context;
  }

  /**
   * Adds exactly one pow and the given WIs. An empty list gives the no-WI case of TEST 3.
   */
  private static IPushRateTimeGeneratorModel getModel(PointOfWork inPow, @NotNull List<WorkInstruction> inWis) {
    IPushRateTimeGeneratorModel model = new PushRateTimeGeneratorModel();
    model.addPows(Collections.singletonList(inPow));
    model.addWisForPushRateOffsetCalculation(inWis);

    //There is no test case where useInterLeavingForPow is needed so by default it is set to false
    model.putValue(IPushRateTimeGeneratorModel.USE_INTERLEAVING_FOR_POW, false);
    return model;
  }

  private static PointOfWork getMockPow() {
    return getMockPow(null);
  }

  private static PointOfWork getMockPow(@Nullable PowPushRateStrategyTypeEnum inPowPushRateStrategyTypeEnum) {
    // Gets a new gkey on each call, so separately made mock pows never share a primary key.
    Long gkey = UniquePkeys.next();
    PointOfWork pow = createNiceMock(PointOfWork.class);
    // Every mock pow is named POW1, so table entries keyed by POW1 apply to it as they do to the
    // real POW1.
    expect(pow.getPointofworkName()).andReturn(POW1).anyTimes();
    expect(pow.getPointofworkGkey()).andReturn(gkey).anyTimes();
    // With no strategy given, the getter stays unrecorded and the nice mock returns null. TEST 18
    // relies on this no-strategy case.
    if (inPowPushRateStrategyTypeEnum != null) {
      expect(pow.getPointofworkPushRateStrategyTypeEnum()).andReturn(inPowPushRateStrategyTypeEnum).anyTimes();
    }
    replay(pow);
    return pow;
  }

  private static Che getMockChe() {
    Che che = createNiceMock(Che.class);
    expect(che.getCheShortName()).andReturn(POW1);
    replay(che);
    return che;
  }


  /**
   * Partial mock where only allowPushRateTimeAdjustment and getPowMoveKindAdjustmentCount are
   * mocked. Every other method, maxLoadMovesToAdjust included, runs the real
   * BasePushRateTimeGeneratorConfigProvider code, so the tests that use this helper get the base
   * class's own defaults. It is built with createMock, not as a nice mock, so an unrecorded call
   * to either mocked method fails the test.
   */
  private static IPushRateTimeGeneratorConfigProvider getPushRateTimeGeneratorConfigProvider() {
    return createMockBuilder(BasePushRateTimeGeneratorConfigProvider.class)
        .addMockedMethods("allowPushRateTimeAdjustment", "getPowMoveKindAdjustmentCount")
        .createMock();
  }
}
