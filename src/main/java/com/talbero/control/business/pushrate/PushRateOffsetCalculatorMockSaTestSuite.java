/*
 * Runs PushRateOffsetCalculator against mocked points of work, work queues and WIs, and checks the
 * offset it assigns to each WI. Every test builds its WIs with the base-class factories, replays
 * them, and passes them through calculatePushrateOffset. That helper wraps the WIs in a
 * nice-mocked model whose reference-time, AHT, start-offset, interleaving and dispatch-stopped
 * hooks all give neutral answers, so the expected offsets depend only on WI order, pairing, queue
 * and suspend state. The expected values fit one step of 3600 divided by the push rate: 10 gives
 * 360, 30 gives 120 and 60 gives 60.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.Lists;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.craneactivity.DispatchStoppedOffsetForCaProvider;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit tests for PushRateOffsetCalculator class with mocked WIs, including suspended and bypassed ones
 */
public class PushRateOffsetCalculatorMockSaTestSuite extends BasePushrateOffsetMockTestCase {
  /**
   * Raises the calculator's logger to TRACE for the whole class, so every test also exercises the
   * calculator's trace logging.
   */
  @BeforeClass
  public static void setUp() {
    Logger.getLogger(PushRateOffsetCalculator.class).setLevel(Level.TRACE);
  }

  @AfterClass
  public static void tearDown() {
    // The level is static logger state, so without this reset TRACE would stay on for later test
    // classes in the same JVM.
    Logger.getLogger(PushRateOffsetCalculator.class).setLevel(Level.INFO);
  }

  @Test
  public void emptySet() {
    PointOfWork pow = createPow(10L);
    // An empty WI list must give an empty map, not entries with default offsets.
    Map<WorkInstruction, Long> result = calculatePushrateOffset(pow, Collections.emptyList());
    Assert.assertTrue(result.isEmpty());
  }

  @Test
  public void singleWiInWq() {
    final long powPushRate = 10L;
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq = createWq("one", WqTypeEnum.DISCH, 1d, pow);
    // A lone WI is the first step, so it is expected at offset 0.
    final WorkInstruction wi = createWi(wq, 1L, powPushRate);

    // EasyMock mocks must be switched from record to replay before the calculator reads them, and
    // every WI-building call above comes first.
    EasyMock.replay(wi);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi));
  }

  @Test
  public void twinWiInWq() {
    final long powPushRate = 10L;
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq = createWq("one", WqTypeEnum.LOAD, 1d, pow);
    final WorkInstruction wi1 = createWi(wq, 1L, powPushRate);
    final WorkInstruction wi2 = createWi(wq, 2L, powPushRate);
    // A twin pair is expected to share one step, so wi1 and wi2 both sit at 0.
    planAsTwin(wi1, wi2);
    final WorkInstruction wi3 = createWi(wq, 3L, powPushRate);
    final WorkInstruction wi4 = createWi(wq, 4L, powPushRate);
    planAsTwin(wi3, wi4);

    EasyMock.replay(wi1, wi2, wi3, wi4);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi1, wi2, wi3, wi4));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi1));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi2));
    // The second twin pair starts one step later: 3600 / 10 = 360.
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(360L),
        wiPushRateOffset.get(wi3));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(360L),
        wiPushRateOffset.get(wi4));
  }

  @Test
  public void partiallyBypassedSuspendedTwinWiInWq() {
    final long powPushRate = 10L;
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq = createWq("one", WqTypeEnum.LOAD, 1d, pow);
    final WorkInstruction wi1 = createWi(wq, 1L, powPushRate);
    // Suspending wi2 is expected to take its twin partner wi1 out as well, so both map to -1
    // rather than being absent from the map.
    final WorkInstruction wi2 = createWi(wq, 2L, WiSuspendStateEnum.SUSPEND, powPushRate);
    planAsTwin(wi1, wi2);
    // SYSTEM_BYPASS on wi3 likewise removes its twin wi4, which leaves no WI with a real offset in
    // this queue.
    final WorkInstruction wi3 = createWi(wq, 3L, WiSuspendStateEnum.SYSTEM_BYPASS, powPushRate);
    final WorkInstruction wi4 = createWi(wq, 4L, powPushRate);
    planAsTwin(wi3, wi4);

    EasyMock.replay(wi1, wi2, wi3, wi4);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi1, wi2, wi3, wi4));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(-1L),
        wiPushRateOffset.get(wi1));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(-1L),
        wiPushRateOffset.get(wi2));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(-1L),
        wiPushRateOffset.get(wi3));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(-1L),
        wiPushRateOffset.get(wi4));
  }

  @Test
  public void tandemWiInWq() {
    final long powPushRate = 10L;
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq = createWq("one", WqTypeEnum.LOAD, 1d, pow);
    final WorkInstruction wi1 = createWi(wq, 1L, powPushRate);
    final WorkInstruction wi2 = createWi(wq, 2L, powPushRate);
    // Unlike twins, each tandem WI is expected to take its own step: 0, 360, 720 and 1080 for wi1
    // to wi4.
    planAsTandem(wi1, wi2);
    final WorkInstruction wi3 = createWi(wq, 3L, powPushRate);
    final WorkInstruction wi4 = createWi(wq, 4L, powPushRate);
    planAsTandem(wi3, wi4);

    EasyMock.replay(wi1, wi2, wi3, wi4);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi1, wi2, wi3, wi4));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi1));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(360L),
        wiPushRateOffset.get(wi2));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(2 * 360L),
        wiPushRateOffset.get(wi3));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(3 * 360L),
        wiPushRateOffset.get(wi4));
  }

  @Test
  public void partiallyBypassedSuspendedTandemWiInWq() {
    final long powPushRate = 10L;
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq = createWq("one", WqTypeEnum.DISCH, 1d, pow);
    // A bypassed tandem WI maps to -1, but its partner stays scheduled.
    final WorkInstruction wi1 = createWi(wq, 1L, WiSuspendStateEnum.BYPASS, powPushRate); //ignored
    final WorkInstruction wi2 = createWi(wq, 2L, powPushRate);
    // Because wi1 takes no step, wi2 is expected at 0 and wi3 one step later at 360, while the
    // bypassed wi4 is -1.
    planAsTandem(wi1, wi2);
    final WorkInstruction wi3 = createWi(wq, 3L, powPushRate);
    final WorkInstruction wi4 = createWi(wq, 4L, WiSuspendStateEnum.SYSTEM_BYPASS, powPushRate); //ignored
    planAsTandem(wi3, wi4);

    EasyMock.replay(wi1, wi2, wi3, wi4);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi1, wi2, wi3, wi4));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(-1L),
        wiPushRateOffset.get(wi1));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi2));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(360L),
        wiPushRateOffset.get(wi3));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(-1L),
        wiPushRateOffset.get(wi4));
  }

  @Test
  public void quadWiInWq() {
    // At a push rate of 60, one step is 3600 / 60 = 60.
    final long powPushRate = 60L;
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq = createWq("one", WqTypeEnum.DISCH, 1d, pow);
    final WorkInstruction wi1 = createWi(wq, 1L, powPushRate);
    final WorkInstruction wi2 = createWi(wq, 2L, powPushRate);
    final WorkInstruction wi3 = createWi(wq, 3L, powPushRate);
    final WorkInstruction wi4 = createWi(wq, 4L, powPushRate);
    // A quad is expected to span two steps, each shared by a pair: wi1 and wi2 at 0, then wi3 and
    // wi4 at 60.
    planAsQuad(wi1, wi2, wi3, wi4);
    final WorkInstruction wi5 = createWi(wq, 5L, powPushRate);
    final WorkInstruction wi6 = createWi(wq, 6L, powPushRate);
    final WorkInstruction wi7 = createWi(wq, 7L, powPushRate);
    final WorkInstruction wi8 = createWi(wq, 8L, powPushRate);
    planAsQuad(wi5, wi6, wi7, wi8);

    EasyMock.replay(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi1));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi2));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(60L),
        wiPushRateOffset.get(wi3));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(60L),
        wiPushRateOffset.get(wi4));
    // The second quad continues from step 2, so wi5 and wi6 are at 120 and wi7 and wi8 at 180.
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(2 * 60L),
        wiPushRateOffset.get(wi5));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(2 * 60L),
        wiPushRateOffset.get(wi6));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(3 * 60L),
        wiPushRateOffset.get(wi7));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(3 * 60L),
        wiPushRateOffset.get(wi8));
  }

  @Test
  public void partiallyBypassedSuspendedQuadWiInWq() {
    final long powPushRate = 60L;
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq = createWq("one", WqTypeEnum.LOAD, 1d, pow);
    final WorkInstruction wi1 = createWi(wq, 1L, powPushRate);
    // Bypassing wi2 is expected to remove only its pair within the quad (wi1 and wi2), while wi3
    // and wi4 move up to offset 0.
    final WorkInstruction wi2 = createWi(wq, 2L, WiSuspendStateEnum.SYSTEM_BYPASS, powPushRate);
    final WorkInstruction wi3 = createWi(wq, 3L, powPushRate);
    final WorkInstruction wi4 = createWi(wq, 4L, powPushRate);
    planAsQuad(wi1, wi2, wi3, wi4);
    final WorkInstruction wi5 = createWi(wq, 5L, powPushRate);
    final WorkInstruction wi6 = createWi(wq, 6L, powPushRate);
    final WorkInstruction wi7 = createWi(wq, 7L, powPushRate);
    // Suspending wi8 removes only wi7 and wi8. wi5 and wi6 keep their own step and sit one step
    // after wi3 and wi4, at 60.
    final WorkInstruction wi8 = createWi(wq, 8L, WiSuspendStateEnum.SUSPEND, powPushRate);
    planAsQuad(wi5, wi6, wi7, wi8);

    EasyMock.replay(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(-1L),
        wiPushRateOffset.get(wi1));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(-1L),
        wiPushRateOffset.get(wi2));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0L),
        wiPushRateOffset.get(wi3));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0L),
        wiPushRateOffset.get(wi4));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(60L),
        wiPushRateOffset.get(wi5));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(60L),
        wiPushRateOffset.get(wi6));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(-1L),
        wiPushRateOffset.get(wi7));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(-1L),
        wiPushRateOffset.get(wi8));
  }

  @Test
  public void twoWiInWq() {
    final long powPushRate = 10L;
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq = createWq("one", WqTypeEnum.LOAD, 1d, pow);
    final WorkInstruction wi1 = createWi(wq, 1L, powPushRate);
    final WorkInstruction wi2 = createWi(wq, 2L, powPushRate);

    EasyMock.replay(wi1, wi2);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi1, wi2));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi1));
    // Two unpaired WIs take one step each, so wi2 is at 360.
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(1 * 360L),
        wiPushRateOffset.get(wi2));
  }

  @Test
  public void mixedWq() {
    final long powPushRate = 30L;
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq = createWq("one", WqTypeEnum.DISCH, 1d, pow);

    final WorkInstruction wi1 = createWi(wq, 1L, powPushRate);
    final WorkInstruction wi2 = createWi(wq, 2L, powPushRate);
    final WorkInstruction wi3 = createWi(wq, 3L, powPushRate);
    final WorkInstruction wi4 = createWi(wq, 4L, powPushRate);
    final WorkInstruction wi5 = createWi(wq, 5L, powPushRate);
    final WorkInstruction wi6 = createWi(wq, 6L, powPushRate);
    final WorkInstruction wi7 = createWi(wq, 7L, powPushRate);
    final WorkInstruction wi8 = createWi(wq, 8L, powPushRate);
    final WorkInstruction wi9 = createWi(wq, 9L, powPushRate);
    final WorkInstruction wi10 = createWi(wq, 10L, powPushRate);

    planAsTwin(wi1, wi2);
    planAsTandem(wi4, wi5);
    // wi3, wi6 and every WI outside these calls stay single.
    planAsQuad(wi7, wi8, wi9, wi10);

    EasyMock.replay(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8, wi9, wi10);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(
        pow,
        Lists.newArrayList(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8, wi9, wi10));

    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi1));
    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi2));
    // Traced at a step of 3600 / 30 = 120: the twin takes step 0, wi3 step 1 (120), tandem wi4 and
    // wi5 steps 2 and 3, wi6 step 4, and the quad pairs steps 5 and 6 (600 and 720).
    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(4 * 30L),
        wiPushRateOffset.get(wi3));
    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(8 * 30L),
        wiPushRateOffset.get(wi4));
    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(12 * 30L),
        wiPushRateOffset.get(wi5));
    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(16 * 30L),
        wiPushRateOffset.get(wi6));
    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(20 * 30L),
        wiPushRateOffset.get(wi7));
    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(20 * 30L),
        wiPushRateOffset.get(wi8));
    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(24 * 30L),
        wiPushRateOffset.get(wi9));
    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(24 * 30L),
        wiPushRateOffset.get(wi10));
  }

  @Test
  public void singleWiInEachWq() {
    final long powPushRate = 30L;
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq1 = createWq("one", WqTypeEnum.DISCH, 1d, pow);
    // A second queue on the same point of work. Each queue holds one WI, so the change of queue is
    // the only thing between them.
    final WorkQueue wq2 = createWq("two", WqTypeEnum.LOAD, 2d, pow);

    final WorkInstruction wi1 = createWi(wq1, 1L, powPushRate);
    final WorkInstruction wi2 = createWi(wq2, 1L, powPushRate);

    EasyMock.replay(wi1, wi2);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi1, wi2));

    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi1));
    // wi2 is expected exactly one step after wi1 (4 * 30 = 120). With every dispatch-stopped mock
    // returning 0, the change of queue adds no further gap.
    Assert.assertEquals("Expecting the push rate offset for ",
        Long.valueOf(4 * powPushRate),
        wiPushRateOffset.get(wi2));
  }

  @Test
  public void wsStartTimeNull() {
    final long powPushRate = 10L;
    // A work shift built with a null start time still leaves the single WI at offset 0.
    final WorkShift ws = createWorkShift(null);
    final PointOfWork pow = createPow(powPushRate);
    final WorkQueue wq = createWq("one", WqTypeEnum.LOAD, 1d, pow, ws);
    final WorkInstruction wi = createWi(wq, 1L, powPushRate);

    EasyMock.replay(wi);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi));
  }

  @Test
  public void wiWqRelatedShiftNull() {
    final long powPushRate = 10L;
    final PointOfWork pow = createPow(powPushRate);
    // The queue has no work shift at all, and the calculator must still give the WI offset 0
    // instead of failing.
    final WorkQueue wq = createWq("one", WqTypeEnum.LOAD, 1d, pow, null);
    final WorkInstruction wi = createWi(wq, 1L, powPushRate);

    EasyMock.replay(wi);

    Map<WorkInstruction, Long> wiPushRateOffset = calculatePushrateOffset(pow, Lists.newArrayList(wi));
    Assert.assertEquals(
        "Expecting the push rate offset for ",
        Long.valueOf(0),
        wiPushRateOffset.get(wi));
  }

  @Test
  public void powToString() {
    // A partial mock: only the two named getters are mocked, so toString runs PointOfWork's real
    // code over their answers.
    PointOfWork pow = (PointOfWork) EasyMock.createMockBuilder(PointOfWork.class).addMockedMethods("getPointofworkGkey", "getPointofworkName").createMock();
    EasyMock.expect(pow.getPointofworkGkey()).andReturn(1289L).anyTimes();
    // The answers are ordered. The first name read returns null and the second returns "Test", so
    // the two toString calls below see different names.
    EasyMock.expect(pow.getPointofworkName()).andReturn(null).once().andReturn("Test").once();
    EasyMock.replay(pow);

    // %s renders a null name as the text "null", which is what the first assertion expects.
    String powToString = "PointOfWork[%s:%s]";
    Assert.assertEquals("Expecting the pow.toString to return",
        String.format(powToString, 1289, null), pow.toString());
    Assert.assertEquals("Expecting the pow.toString to return",
        String.format(powToString, 1289, "Test"), pow.toString());

    // verify fails unless both once() name answers were consumed, so each toString call must read
    // the name exactly once.
    EasyMock.verify(pow);
  }

  /**
   * Builds a fresh model and calculator on every call, so no state carries from one test to the
   * next.
   */
  private Map<WorkInstruction, Long> calculatePushrateOffset(@NotNull PointOfWork inPow, List<WorkInstruction> inWis) {
    // A nice mock returns 0, null or false for any method not stubbed below, rather than failing
    // on an unexpected call.
    IPushRateTimeGeneratorModel model = EasyMock.createNiceMock(PushRateTimeGeneratorModel.class);
    // anyTimes on each stub lets the calculator call the model as often as it needs without
    // breaking the expectations.
    EasyMock.expect(model.getWisInPowForPushRateOffsetCalculation(inPow)).andReturn(inWis).anyTimes();
    // The reference time is the current time. Because no shift dispatch start is stubbed, the
    // expected offsets stay relative and do not depend on it.
    EasyMock.expect(model.getReferenceTime()).andReturn(ArgoUtils.timeNow()).anyTimes();
    // Zero AHT moves to adjust and a zero start offset for the point of work keep the first
    // scheduled WI at 0.
    EasyMock.expect(model.getEquivalentAhtMovesToAdjust(inPow)).andReturn(0).anyTimes();
    EasyMock.expect(model.getDispatchStoppedOffsetForCaProvider()).andReturn(getMockDispatchDisallowedOffset()).anyTimes();
    // Every work shift has a null dispatch start time, which is the case the two null-shift tests
    // depend on.
    EasyMock.expect(model.getDispatchStartTimeForWorkShift(EasyMock.anyObject(WorkShift.class))).andReturn(null).anyTimes();
    EasyMock.expect(model.getStartOffsetForPow(EasyMock.anyObject(PointOfWork.class))).andReturn(0L).anyTimes();
    // Interleaving is switched off, so WIs are expected in list order within each queue.
    EasyMock.expect(model.shouldUseInterleavingStrategy()).andReturn(false).anyTimes();
    EasyMock.replay(model);
    PushRateOffsetCalculator calculator = new PushRateOffsetCalculator(inPow, model);
    return calculator.calculateWiPushRateOffset();
  }

  /**
   * Builds a dispatch-stopped provider that reports no blocked time: an empty fixed-offset map and
   * zero seconds before a queue, after a queue and after the previous queue.
   */
  public DispatchStoppedOffsetForCaProvider getMockDispatchDisallowedOffset() {
    DispatchStoppedOffsetForCaProvider mockDispatchStoppedOffsetForCaProvider = EasyMock.createNiceMock(DispatchStoppedOffsetForCaProvider.class);
    EasyMock.expect(mockDispatchStoppedOffsetForCaProvider.getFixedOffsetInSecsBlockedForDispatch(EasyMock.anyObject(Date.class))).andReturn(Collections.emptyMap()).anyTimes();
    EasyMock.expect(mockDispatchStoppedOffsetForCaProvider.getPreWqDispatchStoppedSecs(EasyMock.anyLong())).andReturn(0L).anyTimes();
    EasyMock.expect(mockDispatchStoppedOffsetForCaProvider.getPostWqDispatchStoppedSecs(EasyMock.anyLong())).andReturn(0L).anyTimes();
    EasyMock.expect(mockDispatchStoppedOffsetForCaProvider.getPostWqDispatchStoppedSecondsForPreviousWq(EasyMock.anyLong())).andReturn(0L).anyTimes();
    // Returned already replayed, so the model can hand it to the calculator without another replay
    // call.
    EasyMock.replay(mockDispatchStoppedOffsetForCaProvider);
    return mockDispatchStoppedOffsetForCaProvider;
  }
}
