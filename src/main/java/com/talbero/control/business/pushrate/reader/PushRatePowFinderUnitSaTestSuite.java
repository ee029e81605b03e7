/*
 * Tests for the finder that collects points of work into the push-rate model and orders them. Four
 * tests run the finder against database data inside a yard session, after setting the push-rate
 * strategy of chosen yard POWs, and check which POW names end up in the model's list. One test
 * replaces the data lookup with a fixed list of mocked POWs to check ordering alone. getContext is
 * the only way config and model reach the finder, and assertPowMatches compares names in order.
 */
package com.talbero.control.business.pushrate.reader;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.PointOfWorkHbr;
import com.talbero.control.business.pushrate.BasePushrateOffsetDbTestCase;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorConfigProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.control.business.pushrate.PushRateTimeGeneratorModel;

import java.util.List;
import java.util.stream.Collectors;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class PushRatePowFinderUnitSaTestSuite extends BasePushrateOffsetDbTestCase {

  public PushRatePowFinderUnitSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Test
  public void testPowFinderWithNoYardPows() {
    // The config is a nice mock with no expectations, so any call the finder makes on it returns a
    // default value.
    IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    EasyMock.replay(config);

    IPushRateTimeGeneratorModel model = new PushRateTimeGeneratorModel();
    PushRateTimePowFinder powFinder = new PushRateTimePowFinder();
    powFinder.setContext(getContext(config, model));

    // doRun executes inside a session for the yard. throwIfError rethrows any failure from the
    // runnable so that the test fails.
    sessionForYard1111().invokeRunnable(() -> powFinder.doRun()).throwIfError();
    // With no yard POW given a strategy, none of the YRD_ POWs is expected, only BC01, POW1 and
    // POW2.
    assertPowMatches(Lists.newArrayList("BC01", "POW1", "POW2"), model.getPows());
  }

  @Test
  public void testPowFinderIntraYardPows() {
    IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    EasyMock.replay(config);

    // YRD_POW1 is set to INTRABLOCK before the finder runs, so it is expected to join the list
    // after the non-yard POWs.
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);
    IPushRateTimeGeneratorModel model = new PushRateTimeGeneratorModel();
    PushRateTimePowFinder powFinder = new PushRateTimePowFinder();
    powFinder.setContext(getContext(config, model));

    sessionForYard1111().invokeRunnable(() -> powFinder.doRun()).throwIfError();
    assertPowMatches(Lists.newArrayList("BC01", "POW1", "POW2", "YRD_POW1"), model.getPows());
  }

  @Test
  public void testPowFinderInterYardPows() {
    IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    EasyMock.replay(config);

    // Both YRD_POW2 and YRD_POW3 are set to INTERBLOCK, so both are expected to appear.
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW2", "YRD_POW3"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    IPushRateTimeGeneratorModel model = new PushRateTimeGeneratorModel();
    PushRateTimePowFinder powFinder = new PushRateTimePowFinder();
    powFinder.setContext(getContext(config, model));

    sessionForYard1111().invokeRunnable(() -> powFinder.doRun()).throwIfError();
    assertPowMatches(Lists.newArrayList("BC01", "POW1", "POW2", "YRD_POW2", "YRD_POW3"), model.getPows());
  }

  @Test
  public void testPowFinderIntraInterYardPows() {
    IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    EasyMock.replay(config);

    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW2", "YRD_POW3"), PowPushRateStrategyTypeEnum.INTERBLOCK);
    // Mixing both strategies puts all three yard POWs in the result, still ordered after BC01,
    // POW1 and POW2.
    updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);
    IPushRateTimeGeneratorModel model = new PushRateTimeGeneratorModel();
    PushRateTimePowFinder powFinder = new PushRateTimePowFinder();
    powFinder.setContext(getContext(config, model));

    sessionForYard1111().invokeRunnable(() -> powFinder.doRun()).throwIfError();
    assertPowMatches(Lists.newArrayList("BC01", "POW1", "POW2", "YRD_POW1", "YRD_POW2", "YRD_POW3"), model.getPows());
  }

  @Test
  public void testPowComparator() {
    IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    EasyMock.replay(config);

    List<PointOfWork> pows = Lists.newArrayList(
            getMockPow("X", true),
            getMockPow("B", true),
            getMockPow("ZPow", false),
            getMockPow("QCPOW", false),
            getMockPow("A", true));
    IPushRateTimeGeneratorModel model = new PushRateTimeGeneratorModel();
    // This is a partial mock: only getPowsForPushRateTimeCalculation is replaced, while doRun and
    // the ordering logic stay real. The expectation has no anyTimes, so it allows exactly one
    // call.
    PushRateTimePowFinder powFinder = EasyMock.createMockBuilder(PushRateTimePowFinder.class)
            .addMockedMethod("getPowsForPushRateTimeCalculation").createMock();
    EasyMock.expect(powFinder.getPowsForPushRateTimeCalculation()).andReturn(pows);
    EasyMock.replay(powFinder);

    powFinder.setContext(getContext(config, model));

    powFinder.doRun();
    // The input order is X, B, ZPow, QCPOW, A. The expected order puts POWs whose inter/intra flag
    // is false first (QCPOW, ZPow), then those with the flag true (A, B, X), with each group
    // sorted by name.
    assertPowMatches(Lists.newArrayList("QCPOW", "ZPow", "A", "B", "X"), model.getPows());
  }

  private static PointOfWork getMockPow(@NotNull String inPowName, boolean inInterOrIntraPow) {
    // A nice mock POW that answers its name and inter/intra flag on any number of calls. Every
    // other call returns a default value.
    PointOfWork pow = EasyMock.createNiceMock(PointOfWork.class);
    EasyMock.expect(pow.getPointofworkName()).andReturn(inPowName).anyTimes();
    EasyMock.expect(pow.isPushRateStrategyTypeSetToInterOrIntra()).andReturn(inInterOrIntraPow).anyTimes();
    EasyMock.replay(pow);
    return pow;
  }

  private static IPushRateTimeGeneratorDataProviderContext getContext(@NotNull IPushRateTimeGeneratorConfigProvider inConfig,
                                                                      @NotNull IPushRateTimeGeneratorModel inModel) {
    // The finder looks up config and model under these two keys.
    IPushRateTimeGeneratorDataProviderContext context = new PushRateTimeGeneratorDataProviderContext();
    context.putValue(IPushRateTimeGeneratorDataProviderContext.CONFIG_PROVIDER, inConfig);
    context.putValue(IPushRateTimeGeneratorDataProviderContext.PRTG_MODEL, inModel);
    return context;
  }

  private static void assertPowMatches(@NotNull List<String> inExpectedPowOrder,
                                       @NotNull List<PointOfWork> inActualResult) {
    // The POWs are mapped to their names and compared as lists, so the assertion fails on a wrong
    // order as well as on a missing or extra POW.
    List<String> actualPowOrder = inActualResult.stream()
            .map(PointOfWorkHbr::getPointofworkName).collect(Collectors.toList());
    assertEquals(inExpectedPowOrder, actualPowOrder);
  }
}
