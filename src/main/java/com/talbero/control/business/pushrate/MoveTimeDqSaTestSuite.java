package com.talbero.control.business.pushrate;

import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.DateUtil;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.xpscache.util.XpsPkeyGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Integration tests to validate the pushrate & EMT based Dq/SA.
 *
 */
public class MoveTimeDqSaTestSuite extends BaseArgoTestCase {

  private static final String WQ101_1 = "WQ101_1";
  private static final String WQ101_2 = "WQ101_2";
  private static final String WQ102_1 = "WQ102_1";
  private static final String WQ102_2 = "WQ102_2";
  private static final String QC101 = "QC101";
  private static final String QC102 = "QC102";
  private static final String YRDPOW1 = "YRD101";
  private static final String YRDPOW2 = "YRD102";
  private static final String YRDWQ1 = "YRDWQ1";
  private static final String YRDWQ2 = "YRDWQ2";

  public MoveTimeDqSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    //Turn off event distribution.
    EventBusTestUtils.setEventDistribution(false);
    // The static flag makes the shared POWs, shifts and queues get created once for all test
    // instances in the JVM, not once per test.
    if (!_setupComplete) {
      oneTimeSetup();
    }
    //Test should always run in Yard 1111.
    sessionForYard1111().invokeRunnable(() -> {
      // Each test starts without WIs left by a previous one, while the one-time POWs and queues
      // are kept.
      ControlTestUtils.purgeMovesAndHistory();
      // EMT is the default source; pushrate tests switch it themselves.
      MoveTimeTestUtils.setMoveTimeSourceToEmt(ContextHelper.getThreadUserContext());
      // Only QC101 and QC102 get their base offsets cleared here.
      resetPowBaseOffset();
    });

  }

  @Override
  protected void tearDown() throws Exception {
    // Tests that switch to the pushrate source must not leave it set for the next test.
    super.tearDown();
    // Setting move time source back to EMT
    sessionForYard1111().invokeRunnable(() -> MoveTimeTestUtils.setMoveTimeSourceToEmt(ContextHelper.getThreadUserContext()));
  }

  public void testEmptyWq() {
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = findWorkQueue(WQ101_1);
      assertTrue("Expecting an empty list", getWiInWqWithinHorizon(wq, 240).isEmpty());
      assertTrue("Expecting an empty list", getWiInWqInRange(wq, 120, 240).isEmpty());

      // Use Pushrate time as move time source
      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());
      assertTrue("Expecting an empty list", getWiInWqWithinHorizon(wq, 240).isEmpty());
      assertTrue("Expecting an empty list", getWiInWqInRange(wq, 120, 240).isEmpty());
    }).throwIfError();
  }

  public void testEmptyPow() {
    sessionForYard1111().invokeRunnable(() -> {
      PointOfWork pow = getPow(QC101);
      assertTrue("Expecting an empty list", getWiInPowWithinHorizon(pow, 240).isEmpty());
      assertTrue("Expecting an empty list", getWiInPowInRange(pow, 120, 240).isEmpty());

      // Use Pushrate time as move time source
      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());
      assertTrue("Expecting an empty list", getWiInPowWithinHorizon(pow, 300).isEmpty());
      assertTrue("Expecting an empty list", getWiInPowInRange(pow, 120, 300).isEmpty());
    }).throwIfError();

  }

  public void testWiInWqUsingEmt() {
    sessionForYard1111().invokeRunnable(() -> {
      // Create 10 WIs with EMT from 0 to 9 * 60 seconds from now.
      List<WorkInstruction> wis = createLoadWis(WQ101_1, 10);
      // EMTs 0, 60, ... 540 seconds from now in creation order.
      setEmt(60, wis);

      WorkQueue wq = findWorkQueue(WQ101_1);

      // We should find work instructions with EMT from 0 to 240 seconds from now. wis 0 to 4. (0, 60, 120, 180, 240 seconds)
      List<WorkInstruction> wisWithinHorizon = getWiInWqWithinHorizon(wq, 240);
      assertWiMatches(wis.subList(0, 5), wisWithinHorizon);

      // We should find work instructions with EMT from 170 to 310 seconds from now. wis 3 to 5. (180, 240, 300 seconds)
      List<WorkInstruction> wisInRange = getWiInWqInRange(wq, 170, 310);
      assertWiMatches(wis.subList(3, 6), wisInRange);

    }).throwIfError();
  }

  public void testWiInWqUsingEmtsBeginningInThePast() {
    sessionForYard1111().invokeRunnable(() -> {
      // Create 10 WIs with EMT from -120 seconds from now to 420 seconds from now.
      List<WorkInstruction> wis = createLoadWis(WQ101_1, 10);
      // EMTs -120, -60, 0, 60, ... 420.
      setEmt(-120, 60, wis);

      WorkQueue wq = findWorkQueue(WQ101_1);

      // We should find work instructions with EMT before 120 seconds from now. wis 0 to 4. (-120, -60, 0, 60, 120)
      List<WorkInstruction> wisBeforeHorizon = getWiInWqBeforeHorizon(wq, 120);
      assertWiMatches(wis.subList(0, 5), wisBeforeHorizon);

      // We should find work instructions with EMT within 120 seconds from now. wis 0 to 4.
      List<WorkInstruction> wisWithinHorizon = getWiInWqWithinHorizon(wq, 120);
      // The within-horizon query also returns the two past EMTs here, while the pushrate variant
      // drops past times.
      assertWiMatches(wis.subList(0, 5), wisWithinHorizon);

      // We should find work instructions with EMT from 170 to 310 seconds from now. wis 5 to 7. (180, 240, 300 seconds)
      List<WorkInstruction> wisInRange = getWiInWqInRange(wq, 170, 310);
      assertWiMatches(wis.subList(5, 8), wisInRange);

    }).throwIfError();
  }

  public void testWiInWqUsingProBeginningInThePast() {
    sessionForYard1111().invokeRunnable(() -> {

      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

      List<WorkInstruction> pow101Wis = new ArrayList<>();

      // Create five load WIs.
      pow101Wis.addAll(createLoadWis(WQ101_1, 5));

      WorkQueue wq = findWorkQueue(WQ101_1);

      assertTrue("Expecting an empty list", getWiInWqWithinHorizon(wq, 240).isEmpty());
      assertTrue("Expecting an empty list", getWiInWqInRange(wq, 180, 300).isEmpty());

      // Set pushrate offsets to 0, 60, 120, 180, 240 seconds.
      setPushRateOffset(60, pow101Wis);

      // Set base pushrate offset to 2 mins. So the push rate times become -120, -60, 0, 60 and 120 seconds from now.
      updatePowBasePushrate(QC101, 120L);

      // We should find work instruction with pushrate before 120 seconds from now. That is, all five wis.
      List<WorkInstruction> wisBeforeHorizon = getWiInWqBeforeHorizon(wq, 120);
      assertWiMatches(pow101Wis, wisBeforeHorizon);

      // We should find work instruction with pushrate withing 120 seconds from now. That is, wis 2, 3, 4.
      List<WorkInstruction> wisWithinHorizon = getWiInWqWithinHorizon(wq, 120);
      // Past times are dropped from within-horizon results: -120 and -60 are out, 0, 60 and 120
      // are in.
      assertWiMatches(pow101Wis.subList(2, 5), wisWithinHorizon);

      // We should find work instruction with pushrate between 60 to 180 seconds from now. That is, wis 3, 4.
      List<WorkInstruction> wisInRange = getWiInWqInRange(wq, 60, 180);
      assertWiMatches(pow101Wis.subList(3, 5), wisInRange);

      // We should find work instruction with pushrate between -60 to 60 seconds from now. That is, wis 1, 2, 3.
      List<WorkInstruction> wisInRangeIncludingPast = getWiInWqInRange(wq, -60, 60);
      assertWiMatches(pow101Wis.subList(1, 4), wisInRangeIncludingPast);

    }).throwIfError();
  }

  /**
   * True when the provider's move time for the WI is earlier than the current clock time,
   * whichever move time source is configured.
   */
  private boolean isWiMoveTimeIsNegative(WorkInstruction inWorkInstruction) {
    IWiMoveTimeProvider wiMoveTimeProvider = (IWiMoveTimeProvider)Roastery.getBean("wiMoveTimeProvider");
    return wiMoveTimeProvider.getWiMoveTime(inWorkInstruction).compareTo(new Date()) < 0;
  }

  public void testWiInWqUsingPro() {
    sessionForYard1111().invokeRunnable(() -> {

      // Use Pushrate time as move time source
      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

      List<WorkInstruction> pow101Wis = new ArrayList<>();

      // Create five load WIs.
      pow101Wis.addAll(createLoadWis(WQ101_1, 5));

      WorkQueue wq = findWorkQueue(WQ101_1);

      assertTrue("Expecting an empty list", getWiInWqWithinHorizon(wq, 240).isEmpty());
      assertTrue("Expecting an empty list", getWiInWqInRange(wq, 180, 300).isEmpty());

      // Set pushrate offsets to {0, 60, 120, 180, 240} seconds.
      setPushRateOffset(60, pow101Wis);

      // Reset base pushrate offset. So the push rate times become {0, 60, 120, 180, 240} seconds from now.
      updatePowBasePushrate(QC101, 0L);

      // We should find work instruction with pushrate withing 240 seconds from now. That is, wis all the above 5 wis.
      List<WorkInstruction> wisWithinHorizon = getWiInWqWithinHorizon(wq, 240);
      assertWiMatches(pow101Wis, wisWithinHorizon);

      // We should find work instruction with pushrate between 180 to 300 seconds from now. That is, wis 3, 4.
      List<WorkInstruction> wisInRange = getWiInWqInRange(wq, 180, 300);
      assertWiMatches(pow101Wis.subList(3, 5), wisInRange);

    }).throwIfError();
  }


  public void testWiInWqUsingProLaterSeqAsBase() {
    sessionForYard1111().invokeRunnable(() -> {

      // Use Pushrate time as move time source
      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

      List<WorkInstruction> pow101Wis = new ArrayList<>();

      // Create four discharge WIs and four load WIs.
      pow101Wis.addAll(createDischWis(WQ101_1, 4));
      pow101Wis.addAll(createLoadWis(WQ101_2, 4));

      // Set pushrate offsets to {0, 60, 120, 180, 240, 300, 360, 420} seconds.
      setPushRateOffset(60, pow101Wis);

      // Stages are set on the earliest WIs, whose push-rate times lie in the past once the base is
      // applied.
      pow101Wis.get(0).updateWiMoveStage(WiMoveStageEnum.COMPLETE);
      pow101Wis.get(1).updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
      pow101Wis.get(2).updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

      PointOfWork pow = getPow(QC101);

      // Set base pushrate offset to 2 minutes. So the push rate times become {-120, -60, 0, 60, 120, 180, 240, 300}
      // seconds from now.
      pow.setPointofworkBasePushrateOffset(120L);
      // Flush so the POW query sees the new base offset, like updatePowBasePushrate does.
      HibernateApi.getInstance().flush();

      WorkQueue wq = findWorkQueue(WQ101_1);
      // wq101 is the second queue of QC101 (WQ101_2), holding WIs 4 to 7.
      WorkQueue wq101 = findWorkQueue(WQ101_2);

      // We should find work instruction with pushrate in range both ends inclusive. That is, wis 2, 3
      List<WorkInstruction> wiInHorizon = getWiInWqWithinHorizon(wq, 130);
      // WI 4 at 120 seconds is within 130 but lives in WQ101_2, so only WIs 2 and 3 (0, 60) match
      // this queue.
      assertWiMatches(Lists.newArrayList(pow101Wis.get(2), pow101Wis.get(3)), wiInHorizon);

      List<WorkInstruction> wiInRange = getWiInWqInRange(wq, 0, 130);
      assertWiMatches(Lists.newArrayList(pow101Wis.get(2), pow101Wis.get(3)), wiInRange);

      // We should find work instruction with pushrate within 130 seconds from now. That is, wi 4.
      List<WorkInstruction> wiInWq2InHorizon = getWiInWqWithinHorizon(wq101, 130);
      assertWiMatches(Lists.newArrayList(pow101Wis.get(4)), wiInWq2InHorizon);

      // We should find work instruction with pushrate in range both ends inclusive. That is, wis 4, 5
      List<WorkInstruction> wiInWq2InRange = getWiInWqInRange(wq101, 70, 180);
      assertWiMatches(Lists.newArrayList(pow101Wis.get(4), pow101Wis.get(5)), wiInWq2InRange);

    }).throwIfError();
  }

  public void testWiInPowUsingEmt() {
    sessionForYard1111().invokeRunnable(() -> {
      // Create 2 discharge WIs in WQ101_1 and 2 load WIs in WQ101_2 with EMT 0, 60, 120, 180 seconds from now.
      List<WorkInstruction> pow101Wis = new ArrayList<>();
      // Both queues belong to QC101's shift, so the POW queries below cover discharge and load WIs
      // together.
      pow101Wis.addAll(createDischWis(WQ101_1, 2));
      pow101Wis.addAll(createLoadWis(WQ101_2, 2));
      setEmt(60, pow101Wis);

      PointOfWork pow101 = getPow(QC101);

      // We should find work instructions with EMT from 0 to 150 seconds from now. That is, wis 0 to 2 (0, 60, 120 seconds)
      List<WorkInstruction> pow101WisInHorizon = getWiInPowWithinHorizon(pow101, 150);
      assertWiMatches(pow101Wis.subList(0, 3), pow101WisInHorizon);

      // We should find work instructions with EMT from 111 to 181 seconds from now. That is, wis 2, 3 (120, 180 seconds)
      List<WorkInstruction> pow101WisInRange = getWiInPowInRange(pow101, 111, 181);
      assertWiMatches(pow101Wis.subList(2, 4), pow101WisInRange);

      // Create 5 load WIs in WQ102_1 with EMT 0 to 4 minutes from now.
      List<WorkInstruction> pow102Wis = new ArrayList<>();
      pow102Wis.addAll(createLoadWis(WQ102_1, 5));
      setEmt(60, pow102Wis);

      PointOfWork pow102 = getPow(QC102);

      // For QC102 we should find the work instructions with EMT 0, 60 seconds from now.
      List<WorkInstruction> pow102WisInHorizon = getWiInPowWithinHorizon(pow102, 100);
      // EMTs 0 and 60 fall within 100. The QC101 WIs are not counted because they belong to
      // another POW.
      assertWiMatches(pow102Wis.subList(0, 2), pow102WisInHorizon);

      // We should find work instructions with EMT between -10 to 250 seconds from now. That is, all wis in WQ102_1.
      List<WorkInstruction> pow102WisInRange = getWiInPowInRange(pow102, -10, 250);
      assertWiMatches(pow102Wis, pow102WisInRange);

    }).throwIfError();
  }

  public void testWiInPowUsingPro() {
    sessionForYard1111().invokeRunnable(() -> {

      // Use Pushrate time as move time source
      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

      // Create 3 discharge WIs in WQ101_1 and 4 load WIs in WQ101_2.
      List<WorkInstruction> pow101Wis = new ArrayList<>();
      pow101Wis.addAll(createDischWis(WQ101_1, 3));
      pow101Wis.addAll(createLoadWis(WQ101_2, 4));

      // Set pushrate offsets to 0, 60, 120, 180, 240, 300, 360 seconds.
      setPushRateOffset(60, pow101Wis);

      // Reset base push offset to serve as base after now.
      updatePowBasePushrate(QC101, 0L);

      PointOfWork pow101 = getPow(QC101);

      // We should find work instructions with pushrate from 0 to 200 seconds from now. That is, first 4 wis. (0, 60, 120, 180 seconds)
      List<WorkInstruction> pow101WisInHorizon = getWiInPowWithinHorizon(pow101, 200);
      assertWiMatches(pow101Wis.subList(0, 4), pow101WisInHorizon);

      // We should find work instructions with pushrate from 181 to 300 seconds from now. That is, wis 4, 5 (240, 300 seconds)
      List<WorkInstruction> pow101WisInRange = getWiInPowInRange(pow101, 181, 300);
      assertWiMatches(pow101Wis.subList(4, 6), pow101WisInRange);

    }).throwIfError();
  }


  public void testWiInPowUsingProLaterSeqAsBase() {
    sessionForYard1111().invokeRunnable(() -> {

      // Use Pushrate time as move time source
      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

      List<WorkInstruction> pow101Wis = new ArrayList<>();

      // Create four discharge WIs and four load WIs.
      pow101Wis.addAll(createDischWis(WQ101_1, 4));
      pow101Wis.addAll(createLoadWis(WQ101_2, 4));

      // Set pushrate offsets to {0, 60, 120, 180, 240, 300, 360, 420} seconds.
      setPushRateOffset(60, pow101Wis);

      pow101Wis.get(0).updateWiMoveStage(WiMoveStageEnum.COMPLETE);
      pow101Wis.get(1).updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
      pow101Wis.get(2).updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

      PointOfWork pow = getPow(QC101);

      // Set base pushrate offset to 2 minutes. So the push rate times become {-120, -60, 0, 60, 120, 180, 240, 300}
      // seconds from now.
      pow.setPointofworkBasePushrateOffset(120L);
      HibernateApi.getInstance().flush();

      PointOfWork pow101 = getPow(QC101);

      // We should find work instructions with pushrate from 0 to 130 seconds from now. That is, wis 2 to 4.
      List<WorkInstruction> pow101WisInHorizon = getWiInPowWithinHorizon(pow101, 130);
      // At POW level WI 4 (120) is included too, since both queues belong to QC101.
      assertWiMatches(pow101Wis.subList(2, 5), pow101WisInHorizon);

      // We should find work instructions with pushrate from 181 to 300 seconds from now. That is, wis 6, 7. (240, 300 seconds)
      List<WorkInstruction> pow101WisInRange = getWiInPowInRange(pow101, 181, 300);
      assertWiMatches(pow101Wis.subList(6, 8), pow101WisInRange);

    }).throwIfError();
  }

  public void testFindWiIrrespectiveOfPowOrWq() {
    sessionForYard1111().invokeRunnable(() -> {
      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

      // Create 5 load WIs with PUSHRATE offsets of 0, 120, 240, 360 and 480 seconds
      List<WorkInstruction> loadWis = createLoadWis(WQ101_1, 5);

      // Create 5 discharge WIs with PUSHRATE offsets of 0, 240, 480, 720 and 960 seconds
      List<WorkInstruction> dischWis = createDischWis(WQ102_1, 5);

      // Create 5 Yard WIs with EMT times of 0, 60, 120, 180 and 240 seconds from now
      List<WorkInstruction> yardWis = createBulkWis(WQ102_1, WiMoveKindEnum.YardMove, 5);

      // Yard WIs in WQ102_1 keep no push-rate offset; their move time comes only from EMT.
      setEmt(60, yardWis);
      // Load offsets 0, 120, 240, 360, 480; discharge offsets below are 0, 240, 480, 720, 960.
      setPushRateOffset(120l, loadWis);
      setPushRateOffset(240l, dischWis);
    }).throwIfError();

    // A separate session, so the queries run against data written by the previous one.
    sessionForYard1111().invokeRunnable(() -> {
      updatePowBasePushrate(QC101, null);
      updatePowBasePushrate(QC102, null);

      // Only 3 yard wis are expected to be retrieved
      List<WorkInstruction> wisWhenBaseOffsetIsNull = HibernateApi.getInstance().findEntitiesByDomainQuery(getDq(180));
      assertNotNull(wisWhenBaseOffsetIsNull);
      // Groups the matches by move kind. A kind with no match has no key, so the map size counts
      // how many kinds matched.
      Map<WiMoveKindEnum, Long> countOfWis = wisWhenBaseOffsetIsNull.stream().collect(Collectors.groupingBy(WorkInstructionHbr::getWiMoveKind, Collectors.counting()));
      // With no base offset on QC101 and QC102, no vessel WI matches. Only the EMT-driven yard WIs
      // remain.
      assertEquals("Expecting the size of the map to be ", 1, countOfWis.size());
      assertEquals("Expecting the size of " + WiMoveKindEnum.YardMove + ", to be ", Long.valueOf(3), countOfWis.get(WiMoveKindEnum.YardMove));

    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      updatePowBasePushrate(QC101, 0L);
      updatePowBasePushrate(QC102, 0L);

      // With base offset 0, push-rate offsets count from the moment the base was set. Load offsets
      // 0 and 120 fall within 185, giving 2. Discharge offset 0 does, 240 does not, giving 1.
      List<WorkInstruction> wisWhenBaseOffsetZero = HibernateApi.getInstance().findEntitiesByDomainQuery(getDq(185));
      assertNotNull(wisWhenBaseOffsetZero);

      Map<WiMoveKindEnum, Long> countOfWis = wisWhenBaseOffsetZero.stream().collect(Collectors.groupingBy(WorkInstructionHbr::getWiMoveKind, Collectors.counting()));
      assertEquals("Expecting the size of the map to be ", 3, countOfWis.size());
      assertEquals("Expecting the size of " + WiMoveKindEnum.YardMove + ", to be ", Long.valueOf(3), countOfWis.get(WiMoveKindEnum.YardMove));
      assertEquals("Expecting the size of " + WiMoveKindEnum.VeslLoad + ", to be ", Long.valueOf(2), countOfWis.get(WiMoveKindEnum.VeslLoad));
      assertEquals("Expecting the size of " + WiMoveKindEnum.VeslDisch + ", to be ", Long.valueOf(1), countOfWis.get(WiMoveKindEnum.VeslDisch));

    }).throwIfError();
  }

  public void testYardWisBasedOnPushRateStrategy() {
    sessionForYard1111().invokeRunnable(() -> {
      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

      // Create 5 load WIs with PUSHRATE offsets of 0, 120, 240, 360 and 480 seconds
      List<WorkInstruction> loadWis = createLoadWis(WQ101_1, 5);

      // Create 5 discharge WIs with PUSHRATE offsets of 0, 240, 480, 720 and 960 seconds
      List<WorkInstruction> dischWis = createDischWis(WQ102_1, 5);

      // Create 5 Yard WIs with PUSHRATE offsets of 0, 120, 240, 360 and 480 seconds
      List<WorkInstruction> yardWisUsingPushRate = createBulkWis(YRDWQ1, WiMoveKindEnum.YardMove, 5);

      // Create 5 Yard WIs with EMT times of 0, 60, 120, 180 and 240 seconds from now
      List<WorkInstruction> yardWisUsingEmt = createBulkWis(YRDWQ2, WiMoveKindEnum.YardMove, 5);

      // Set EMT and PushRate to yard WIs
      setEmt(60, yardWisUsingEmt);
      setPushRateOffset(120l, loadWis);
      setPushRateOffset(240l, dischWis);
      setPushRateOffset(120l, yardWisUsingPushRate);

      PointOfWork pow = getPow(YRDPOW1);
      // Only YRDPOW1 (queue YRDWQ1) uses the INTERBLOCK push-rate strategy. YRDWQ2 belongs to
      // YRDPOW2 and stays EMT-driven.
      pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      updatePowBasePushrate(QC101, null);
      updatePowBasePushrate(QC102, null);
      updatePowBasePushrate(YRDPOW1, null);

      // Only 3 yard wis are expected to be retrieved
      List<WorkInstruction> wisWhenBaseOffsetIsNull = HibernateApi.getInstance().findEntitiesByDomainQuery(getDq(180));
      assertNotNull(wisWhenBaseOffsetIsNull);
      Map<WiMoveKindEnum, Long> countOfWis = wisWhenBaseOffsetIsNull.stream().collect(Collectors.groupingBy(WorkInstructionHbr::getWiMoveKind, Collectors.counting()));
      assertEquals("Expecting the size of the map to be ", 1, countOfWis.size());
      assertEquals("Expecting the size of " + WiMoveKindEnum.YardMove + ", to be ", Long.valueOf(3), countOfWis.get(WiMoveKindEnum.YardMove));

    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      updatePowBasePushrate(QC101, 0L);
      updatePowBasePushrate(QC102, 0L);
      updatePowBasePushrate(YRDPOW1, 0L);

      List<WorkInstruction> wisResult = HibernateApi.getInstance().findEntitiesByDomainQuery(getDq(245));
      assertNotNull(wisResult);

      Predicate<WorkInstruction> loadWis = inWi ->  WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind());
      Predicate<WorkInstruction> dischWis = inWi  ->  WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind());
      // The two kinds of yard WI are told apart by a push-rate offset of -1. This relies on that
      // being the value of a WI whose offset was never set, as for yardWisUsingEmt.
      Predicate<WorkInstruction> yardWiPushRate = inWi  ->  WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind()) &&
          inWi.getWiPushrateTimeOffset() != -1;
      Predicate<WorkInstruction> yardWiEmt = inWi  ->  WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind()) &&
          inWi.getWiPushrateTimeOffset() == -1;

      // Within 245 seconds: load offsets 0, 120, 240 give 3. Discharge offsets 0, 240 give 2.
      // Push-rate yard offsets 0, 120, 240 give 3.
      assertResultContains(wisResult, loadWis, 3);
      assertResultContains(wisResult, dischWis, 2);
      assertResultContains(wisResult, yardWiEmt, 4);
      assertResultContains(wisResult, yardWiPushRate, 3);

    }).throwIfError();
  }

  private static void assertResultContains(List<WorkInstruction> inWis, Predicate<WorkInstruction> inPredicate, long inExpectedCount) {
    final long actualCount = inWis.stream().filter(inPredicate).count();
    assertEquals("Expecting the filtered result count to match ",inExpectedCount, actualCount);
  }

  private void updatePowBasePushrate(@NotNull String inPowId, Long inBasePushRate) {
    PointOfWork pow = getPow(inPowId);
    // null removes the base push-rate time; callers use it to see push-rate WIs drop out of
    // queries.
    pow.setPointofworkBasePushrateOffset(inBasePushRate);
    HibernateApi.getInstance().flush();
  }

  /**
   * No queue or POW filter, so this matches work instructions of every queue in the yard using
   * only the horizon predicate.
   */
  private static DomainQuery getDq(int inHorizon) {
    return QueryUtils.createDomainQuery("WorkInstruction").
        addDqPredicate(getMoveTimePredicateProvider().getWiMoveTimeWithinHorizonPredicate(inHorizon));

  }

  public void testGetEstimatedRestartTimeAfterLastStatusChangeUsingEmt() {
    sessionForYard1111().invokeRunnable(() -> {
      // Create 10 load WIs.
      List<WorkInstruction> wis = createLoadWis(WQ101_1, 10);

      WorkQueue wq = findWorkQueue(WQ101_1);
      // cutoff horizon is 10 seconds. Expecting no work to be available.
      assertFalse(wq.getEstimatedRestartTimeAfterLastStatusChange(10));

      // Set EMTs 30 seconds apart, starting from now.
      setEmt(30, wis);
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = findWorkQueue(WQ101_1);

      // Next call should return true for move time within 10, 100 and 300 seconds from now.
      assertTrue(wq.getEstimatedRestartTimeAfterLastStatusChange(10));
      assertTrue(wq.getEstimatedRestartTimeAfterLastStatusChange(100));
      assertTrue(wq.getEstimatedRestartTimeAfterLastStatusChange(300));

      // cutoff horizon is a negative number. Expecting no work to be available.
      assertFalse(wq.getEstimatedRestartTimeAfterLastStatusChange(-10));
    }).throwIfError();
  }

  public void testGetEstimatedRestartTimeAfterLastStatusChangeUsingPushrate() {
    sessionForYard1111().invokeRunnable(() -> {

      // Use Pushrate time as move time source
      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());
      // Create 10 load WIs.
      List<WorkInstruction> wis = createLoadWis(WQ101_1, 10);

      WorkQueue wq = findWorkQueue(WQ101_1);
      // cutoff horizon is 10 seconds. Expecting no work to be available.
      assertFalse(wq.getEstimatedRestartTimeAfterLastStatusChange(10));

      // Set pushrate offsets 30 seconds apart and reset the base pushrate offset.
      setPushRateOffset(30, wis);
      // Base 0 makes offsets 0, 30, ... 270 seconds count from now.
      updatePowBasePushrate(QC101, 0L);
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = findWorkQueue(WQ101_1);

      // Next call should return true for move time within 10, 100 and 300 seconds from now.
      assertTrue(wq.getEstimatedRestartTimeAfterLastStatusChange(10));
      assertTrue(wq.getEstimatedRestartTimeAfterLastStatusChange(100));
      assertTrue(wq.getEstimatedRestartTimeAfterLastStatusChange(300));

      // cutoff horizon is a negative number. Expecting no work to be available.
      assertFalse(wq.getEstimatedRestartTimeAfterLastStatusChange(-5));
    }).throwIfError();
  }

  /**
   * Order-insensitive match: equal sizes plus containsAll mean the same elements, provided the
   * expected list holds no duplicates. The ordering in the query helpers does not affect it.
   */
  private static void assertWiMatches(@NotNull List<WorkInstruction> inExpectedList, @NotNull List<WorkInstruction> inActualList) {
    assertEquals("Expecting the number of work instructions to match ", inExpectedList.size(), inActualList.size());
    assertTrue("The result does not contain all the work instructions as expected", inActualList.containsAll(inExpectedList));
  }

  /**
   * Unlike the within-horizon helper, this keeps move times already in the past.
   */
  private static List<WorkInstruction> getWiInWqBeforeHorizon(@NotNull WorkQueue inWq, long inHorizon) {
    return findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction")
                                               .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWq.getWqGkey()))
                                               .addDqPredicate(getMoveTimePredicateProvider().getWiMoveTimeBeforeHorizonPredicate(inHorizon))
                                               .addDqOrdering(Ordering.asc(MovesField.WI_ESTIMATED_MOVE_TIME))
                                               .addDqOrdering(Ordering.asc(MovesField.WI_PUSHRATE_TIME_OFFSET)));
  }

  /**
   * Negative move times (in the past) are excluded, as testWiInWqUsingProBeginningInThePast shows.
   */
  private static List<WorkInstruction> getWiInWqWithinHorizon(@NotNull WorkQueue inWq, long inHorizon) {
    return findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction")
                                               .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWq.getWqGkey()))
                                               .addDqPredicate(getMoveTimePredicateProvider().getWiMoveTimeWithinHorizonPredicate(inWq, inHorizon))
                                               .addDqOrdering(Ordering.asc(MovesField.WI_ESTIMATED_MOVE_TIME))
                                               .addDqOrdering(Ordering.asc(MovesField.WI_PUSHRATE_TIME_OFFSET)));
  }

  /**
   * Both ends are inclusive, and a negative start reaches into the past.
   */
  private static List<WorkInstruction> getWiInWqInRange(@NotNull WorkQueue inWq, long inStartOffsetFromNowSecs, long inEndOffsetFromNowSecs) {
    return findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction")
                                               .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWq.getWqGkey()))
                                               .addDqPredicate(getMoveTimePredicateProvider().getWiMoveTimeInRangePredicate(inWq, inStartOffsetFromNowSecs, inEndOffsetFromNowSecs))
                                               .addDqOrdering(Ordering.asc(MovesField.WI_ESTIMATED_MOVE_TIME))
                                               .addDqOrdering(Ordering.asc(MovesField.WI_PUSHRATE_TIME_OFFSET)));
  }

  /**
   * Filters through queue, shift and POW, so it spans every queue whose first related shift
   * belongs to inPow.
   */
  private static List<WorkInstruction> getWiInPowWithinHorizon(@NotNull PointOfWork inPow, long inHorizon) {
    return findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction")
                                               .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_SHIFT_POW, inPow.getPointofworkGkey()))
                                               .addDqPredicate(getMoveTimePredicateProvider().getWiMoveTimeWithinHorizonPredicate(inPow, inHorizon))
                                               .addDqOrdering(Ordering.asc(MovesField.WI_ESTIMATED_MOVE_TIME))
                                               .addDqOrdering(Ordering.asc(MovesField.WI_PUSHRATE_TIME_OFFSET)));
  }

  private static List<WorkInstruction> getWiInPowInRange(@NotNull PointOfWork inPow, long inStartOffsetFromNowSecs, long inEndOffsetFromNowSecs) {
    return findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction")
                                               .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_SHIFT_POW, inPow.getPointofworkGkey()))
                                               .addDqPredicate(getMoveTimePredicateProvider().getWiMoveTimeInRangePredicate(inPow, inStartOffsetFromNowSecs, inEndOffsetFromNowSecs))
                                               .addDqOrdering(Ordering.asc(MovesField.WI_ESTIMATED_MOVE_TIME))
                                               .addDqOrdering(Ordering.asc(MovesField.WI_PUSHRATE_TIME_OFFSET)));
  }

  private static List<WorkInstruction> findEntitiesByDomainQuery(@NotNull DomainQuery inDq) {
    return HibernateApi.getInstance().findEntitiesByDomainQuery(inDq);
  }

  private static IWiMoveTimePredicateProvider getMoveTimePredicateProvider() {
    return (IWiMoveTimePredicateProvider) Roastery.getBean("wiMoveTimePredicateProvider");
  }

  private static List<WorkInstruction> createLoadWis(@NotNull String inWqName, int inCount) {
    return createBulkWis(inWqName, WiMoveKindEnum.VeslLoad, inCount);
  }

  private static List<WorkInstruction> createDischWis(@NotNull String inWqName, int inCount) {
    return createBulkWis(inWqName, WiMoveKindEnum.VeslDisch, inCount);
  }

  /**
   * Sequences run from 1 to inCount in creation order. Each created WI rewrites its queue's type,
   * so the last WI created in a queue decides it.
   */
  private static List<WorkInstruction> createBulkWis(@NotNull String inWqName, @NotNull WiMoveKindEnum inWiMoveKindEnum, int inCount) {
    List<WorkInstruction> wis = new ArrayList<>(inCount);
    for (int i = 0; i < inCount; i++) {
      wis.add(createWorkInstruction(inWqName, Long.valueOf(i+1), inWiMoveKindEnum));
    }
    return wis;
  }

  private static PointOfWork createPow(@NotNull String inPowName) {
    //POW is associated with a cheId
    Che qcChe = ControlTestUtils.initQcChe(inPowName, getQcTzName(inPowName));

    // A POW is looked up by name first, so a rerun against existing data reuses it.
    PointOfWork pow = InventoryTestUtils.findOrCreatePointOfWork(inPowName, null);
    assertNotNull("PointOfWork should not be null", pow);

    // Links the POW to the QC CHE created above, which carries the POW's name.
    pow.setPointofworkCheId(qcChe.getCheId());

    return pow;
  }

  private void resetPowBaseOffset() {
    PointOfWork powQc101 = getPow(QC101);
    powQc101.setPointofworkBasePushrateOffset(null);

    PointOfWork powQc102 = getPow(QC102);
    powQc102.setPointofworkBasePushrateOffset(null);
  }

  private static ChePool createChePool(@NotNull String inPoolName) {
    ChePool chePool = ControlTestUtils.findOrCreateChePool(inPoolName);
    assertNotNull("ChePool should not be null", chePool);

    return chePool;
  }

  private static WorkShift createWorkShift(@NotNull String inShiftName, @NotNull PointOfWork inPow) {
    // The shift starts now and lasts 8 hours (28,800,000 ms). The queues' first related shift ties
    // them to their POW.
    WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift(inShiftName, inPow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
    assertNotNull("Workshift should not be null", workShift);
    return workShift;
  }

  private static WorkQueue createWorkQueue(@NotNull String inWqName, @NotNull WorkShift inRelatedFirstShift, Double inPowOrder) {
    WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), inWqName);
    assertNotNull("WorkQueue should not be null", wq);
    wq.updateWqFirstRelatedShift(inRelatedFirstShift);
    // WQ_ORDER places queues within a POW: WQ101_1 (1.0) comes before WQ101_2 (2.0).
    wq.setFieldValue(MovesField.WQ_ORDER, inPowOrder);
    // Every queue here, yard queues included, gets a VESSEL position location type.
    wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);
    return wq;
  }

  @NotNull
  protected static WorkQueue findWorkQueue(@NotNull String inWqName) {
    WorkQueue wq = WorkQueue.findWorkQueue(inWqName);
    assertNotNull(wq);
    return wq;
  }


  @NotNull
  protected Long getPowCheId(@NotNull String inPowName) {
    PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowName, ContextHelper.getThreadYard());
    assertNotNull(pow);

    return pow.getPointofworkCheId();
  }

  @NotNull private PointOfWork getPow(@NotNull String inPowName) {
    PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowName, ContextHelper.getThreadYard());
    assertNotNull(pow);

    return pow;
  }

  private static WorkInstruction createWorkInstruction(@NotNull String inWqName, @NotNull Long inSeq, @NotNull WiMoveKindEnum inKindEnum) {
    WorkQueue workQueue = WorkQueue.findWorkQueue(inWqName);

    WorkInstruction wi = WorkInstruction.createWorkInstruction();
    wi.updateWiWorkQueue(workQueue);
    wi.updateWiPosition(LocPosition.createLocPosition(ContextHelper.getThreadYard(), null, null));

    // Each WI gets a generated primary key tied to the thread's facility.
    wi.setFieldValue(MovesField.WI_PKEY, XpsPkeyGenerator.generate(0, 1073741823, 32, "WorkInstruction", MovesField.WI_PKEY, MovesField.WI_FACILITY, ContextHelper.getThreadFacilityKey()));
    wi.updateWiSequence(inSeq);
    wi.updateWiMoveKind(inKindEnum);

    // If no queue has this name, the WI keeps no queue and the queue type step is skipped.
    if (wi.getWiWorkQueue() != null) {
      WorkQueue wq = wi.getWiWorkQueue();
      // Only VeslDisch makes a DISCH queue. Every other kind, YardMove included, sets LOAD.
      wq.updateWqType(inKindEnum.equals(WiMoveKindEnum.VeslDisch) ? WqTypeEnum.DISCH : WqTypeEnum.LOAD);
    }

    // Saved but not flushed; setEmt and setPushRateOffset flush later.
    HibernateApi.getInstance().save(wi);

    return wi;
  }

  //Set Estimated Move Time (Emt) for Wis
  private static void setEmt(long inEmtOffsetSecs, List<WorkInstruction> inWorkInstructions) {
    setEmt(0, inEmtOffsetSecs, inWorkInstructions);
  }

  //Set Estimated Move Time (Emt) for Wis
  private static void setEmt(long inStartOffset, long inEmtOffsetSecs, List<WorkInstruction> inWorkInstructions) {
    long emtOffset = inStartOffset;
    for (WorkInstruction wi : inWorkInstructions) {
      setEmt(DateUtil.getDateSecondsFromNow(emtOffset), wi);
      emtOffset += inEmtOffsetSecs;
    }
    // Flush so the following domain queries see the new EMTs. The single-WI overload below does
    // not flush.
    HibernateApi.getInstance().flush();
  }

  //Set Estimated Move Time (Emt) for Wi
  private static WorkInstruction setEmt(Date inEmt, @NotNull WorkInstruction inWi) {
    inWi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, inEmt);
    return inWi;
  }

  private static WorkInstruction setPushRateOffset(long inPushRate, @NotNull WorkInstruction inWi) {
    inWi.setFieldValue(MovesField.WI_PUSHRATE_TIME_OFFSET, inPushRate);
    return inWi;
  }

  //Set pushrate offset
  private static void setPushRateOffset(long inPushRateOffset, List<WorkInstruction> inWorkInstructions) {
    long pushRateOffset = 0L;
    for (WorkInstruction wi : inWorkInstructions) {
      setPushRateOffset(pushRateOffset, wi);
      pushRateOffset += inPushRateOffset;
    }
    // Flush so the following domain queries see the new offsets. The single-WI overload above does
    // not flush.
    HibernateApi.getInstance().flush();
  }

  private static String getQcTzName(@NotNull String inQcName) {
    // "QC101" becomes "TZ101"; names without "QC" come back unchanged.
    return inQcName.replace("QC", "TZ");
  }

  private void oneTimeSetup() {
    sessionForYard1111().invokeRunnable(() -> {

      PointOfWork qc101 = createPow(QC101);
      PointOfWork qc102 = createPow(QC102);
      // Yard POWs get QC CHEs too, through createPow. YRD101 keeps its name as the time-zone name
      // because it holds no "QC".
      PointOfWork yardPow101 = createPow(YRDPOW1);
      PointOfWork yardPow102 = createPow(YRDPOW2);

      WorkShift qc101Ws = createWorkShift("QC101WS", qc101);
      WorkShift qc102Ws = createWorkShift("QC102WS", qc102);
      WorkShift yrd101Ws = createWorkShift("YRD101WS", yardPow101);
      WorkShift yrd102Ws = createWorkShift("YRD102WS", yardPow102);

      // The WQ101_* queues share QC101's shift and the WQ102_* queues share QC102's, so POW
      // queries span both queues of a POW.
      createWorkQueue(WQ101_1, qc101Ws, 1.0);
      createWorkQueue(WQ101_2, qc101Ws, 2.0);
      createWorkQueue(WQ102_1, qc102Ws, 1.0);
      createWorkQueue(WQ102_2, qc102Ws, 2.0);
      createWorkQueue(YRDWQ1, yrd101Ws, 1.0);
      createWorkQueue(YRDWQ2, yrd102Ws, 1.0);

      // Set inside the session so a failed setup leaves the flag false and is retried by the next
      // test.
      _setupComplete = true;
    }).throwIfError();
  }

  private static boolean _setupComplete = false;
}
