/*
 * Tests how lane change plans get a time frame from RTG move time slots. One test saves a crane's
 * move and a confirmed plan in lane model A, runs the full balancer data provider, and reads the
 * stored frame back in a new session. The other tests build the component directly and set a
 * mocked config provider and move list into its fields. They then capture the frame the component
 * passes to a mocked plan.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.atoms.LaneChangePlanTimeFrameEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.config.YcBalancerTestConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.yard.business.model.StackBlock;

import java.util.Arrays;
import java.util.Collections;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class LaneChangeTimeFrameComponentSaTestSuite extends BaseN4Test implements YcBalancerMixin, RtgMixin {

  /**
   * The integration config and every mock use this duration, so the expected frames below hold
   * only for this value.
   */
  private static final long AVG_MOVE_DURATION = 2000 * 60; // 2 minutes

  @Test
  public void testUpdateOneLcpTimeFrame() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    final IRtgCrane crane = builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));
    harness().writeModel(builder);

    // first, create an RtgMove for crane
    Long lcpGkey = session().openAndGet(() -> {
      RtgMove m = new RtgMove();
      // Slot 5, with the two-minute duration set below, is what the test expects to land the plan
      // in T1.
      m.setRtgmoveTimeSlot(5L);
      m.setRtgmoveCheGkey(crane.getCheGkey());
      m.setRtgmovePurpose(WaMovePurposeEnum.INTRASTACK);
      m.setRtgmoveYard(ContextHelper.getThreadYard());
      m.setRtgMoveKind(WiMoveKindEnum.VeslLoad);
      m.setRtgmoveBlockGkey(-1L);
      m.setRtgmoveLaneName("some lane");
      getHibernateApi().save(m);

      Long originLaneGkey = getLaneGkeyForBlock(builder.block("A1").getBlockGkey());
      // Uses the same crane gkey as the move, just as the mock tests give -1 to both the plan and
      // the moves.
      LaneChangePlan lcp = new LaneChangePlan(crane.getCheGkey(), originLaneGkey, null, builder.block("A2").getBlockGkey());
      lcp.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      getHibernateApi().save(lcp);
      return lcp.getLaneChangePlanGkey();
    });

    YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
    // This is set before the run, which reads it when turning the move's slot into a frame.
    configProvider.setAvgMoveDurationMillis(AVG_MOVE_DURATION);

    runYcBalancerDataProvider();

    // Reloads the plan by gkey in a new session to check the frame the run stored.
    session().openAndRun(() -> {
      LaneChangePlan lcpAfterLcpTimeFrameUpdate = getEntity(LaneChangePlan.class, lcpGkey);
      Assert.assertEquals(LaneChangePlanTimeFrameEnum.T1, lcpAfterLcpTimeFrameUpdate.getLcpTimeFrame());
    });
  }

  @Test
  public void testLaneChangePlanTimeFrameEnumAssumptions() {
    // Fixes list positions for these two constants: T0 at index 1 and T5 at index 6, one place
    // after their number. Reordering the enum constants fails this test.
    Assert.assertEquals(LaneChangePlanTimeFrameEnum.T0, LaneChangePlanTimeFrameEnum.getEnumList().get(1));
    Assert.assertEquals(LaneChangePlanTimeFrameEnum.T5, LaneChangePlanTimeFrameEnum.getEnumList().get(6));
  }

  @Test
  public void testGetTimeFrameEnumFromTimeSlotOrd() {
    IYcBalancerConfigProvider configProvider = EasyMock.createMock("configProvider", IYcBalancerConfigProvider.class);
    // anyTimes lets the component read the duration as often as it likes, and verify still passes
    // if it reads it zero times.
    EasyMock.expect(configProvider.getAvgMoveDurationMillis()).andReturn(AVG_MOVE_DURATION).anyTimes();
    EasyMock.replay(configProvider);

    LaneChangeTimeFrameComponent component = new LaneChangeTimeFrameComponent();
    // The field is set directly instead of through a run, so no model or database is needed.
    component._configProvider = configProvider;

    // test cases where too few
    Assert.assertEquals(LaneChangePlanTimeFrameEnum.UNKNOWN, component.getTimeFrameEnumFromTimeSlotOrd(-1));
    Assert.assertEquals(LaneChangePlanTimeFrameEnum.T0, component.getTimeFrameEnumFromTimeSlotOrd(0));

    // this is the factor AVG_MOVE_DURATION is multiplied by to achieve DemandTimeFrame.durationMillis
    float multipler = (float) DemandTimeFrame.durationMillis() / AVG_MOVE_DURATION;

    // multipler is the number of time slots in one frame. The float cast keeps a fractional ratio,
    // and Math.round picks the nearest whole slot. If a frame lasted 600000 ms, the ratio would be
    // 5, so slot 5 would be expected as T1, slot 25 as T5 and slot 30 as UNKNOWN.
    Assert.assertEquals(LaneChangePlanTimeFrameEnum.T1, component.getTimeFrameEnumFromTimeSlotOrd(Math.round(multipler * 1)));
    Assert.assertEquals(LaneChangePlanTimeFrameEnum.T5, component.getTimeFrameEnumFromTimeSlotOrd(Math.round(multipler * 5)));

    // and that there is no [T6]
    Assert.assertEquals(LaneChangePlanTimeFrameEnum.UNKNOWN, component.getTimeFrameEnumFromTimeSlotOrd(Math.round(multipler * 6)));

    EasyMock.verify(configProvider);
  }

  @Test
  public void testUpdateOneLcpTimeFrameT11TimeSlot() {

    // RtgMove for LCP time frame update
    RtgMove moveA = new RtgMove();
    moveA.setRtgmoveCheGkey(-1L);
    // Slots 11 and 10 for the same crane gkey must together yield T2.
    moveA.setRtgmoveTimeSlot(11L);

    // We put a non-null value on the rtgMove.getRtgmoveCheGkey() so that it gets considered in updateOneLcpTimeFrame()
    RtgMove moveB = new RtgMove();
    moveB.setRtgmoveCheGkey(-1L);
    moveB.setRtgmoveTimeSlot(10L);

    // we use mock here for easier stubbing
    LaneChangePlan laneChangePlan = EasyMock.createMock("lcp", LaneChangePlan.class);
    // This returns -1, which matches both moves' crane gkey.
    EasyMock.expect(laneChangePlan.getLcpCheGkey()).andReturn(-1L).anyTimes();
    // The capture records the frame the component writes. expectLastCall expects exactly one
    // setLcpTimeFrame call, and verify enforces it.
    Capture<LaneChangePlanTimeFrameEnum> timeFrameCature = new Capture<>();
    laneChangePlan.setLcpTimeFrame(EasyMock.capture(timeFrameCature));
    EasyMock.expectLastCall();

    IYcBalancerConfigProvider configProvider = EasyMock.createMock("configProvider", IYcBalancerConfigProvider.class);
    EasyMock.expect(configProvider.getAvgMoveDurationMillis()).andReturn(AVG_MOVE_DURATION).anyTimes();

    LaneChangeTimeFrameComponent component = new LaneChangeTimeFrameComponent();
    component._rtgMoves = Arrays.asList(moveA, moveB);
    component._configProvider = configProvider;

    // Both mocks must be replayed before the call, because until then they only record
    // expectations.
    EasyMock.replay(laneChangePlan, configProvider);
    component.updateOneLcpTimeFrame(laneChangePlan);

    Assert.assertEquals(LaneChangePlanTimeFrameEnum.T2, timeFrameCature.getValue());
    EasyMock.verify(laneChangePlan, configProvider);
  }

  @Test
  public void testUpdateOneLcpTimeFrameNullRtgMoveCheGkey() {

    RtgMove moveA = new RtgMove();
    // No crane gkey is set, so despite slot 11 the expected frame is T0, the same as with no moves
    // at all.
    moveA.setRtgmoveTimeSlot(11L);

    // We use a mock here for easier stubbing
    LaneChangePlan laneChangePlan = EasyMock.createMock("lcp", LaneChangePlan.class);
    EasyMock.expect(laneChangePlan.getLcpCheGkey()).andReturn(-1L).anyTimes();
    Capture<LaneChangePlanTimeFrameEnum> timeFrameCature = new Capture<>();
    laneChangePlan.setLcpTimeFrame(EasyMock.capture(timeFrameCature));
    EasyMock.expectLastCall();

    IYcBalancerConfigProvider configProvider = EasyMock.createMock("configProvider", IYcBalancerConfigProvider.class);
    EasyMock.expect(configProvider.getAvgMoveDurationMillis()).andReturn(AVG_MOVE_DURATION).anyTimes();

    LaneChangeTimeFrameComponent component = new LaneChangeTimeFrameComponent();
    component._rtgMoves = Collections.singletonList(moveA);
    component._configProvider = configProvider;

    EasyMock.replay(laneChangePlan, configProvider);
    component.updateOneLcpTimeFrame(laneChangePlan);
    Assert.assertEquals(LaneChangePlanTimeFrameEnum.T0, timeFrameCature.getValue());
    EasyMock.verify(laneChangePlan, configProvider);
  }

  @Test
  public void testUpdateOneLcpTimeFrameZeroMoves() {

    // We use a mock here for easier stubbing
    LaneChangePlan laneChangePlan = EasyMock.createMock("lcp", LaneChangePlan.class);
    EasyMock.expect(laneChangePlan.getLcpCheGkey()).andReturn(-1L).anyTimes();
    Capture<LaneChangePlanTimeFrameEnum> timeFrameCature = new Capture<>();
    laneChangePlan.setLcpTimeFrame(EasyMock.capture(timeFrameCature));
    EasyMock.expectLastCall();

    IYcBalancerConfigProvider configProvider = EasyMock.createMock("configProvider", IYcBalancerConfigProvider.class);
    EasyMock.expect(configProvider.getAvgMoveDurationMillis()).andReturn(AVG_MOVE_DURATION).anyTimes();

    LaneChangeTimeFrameComponent component = new LaneChangeTimeFrameComponent();
    component._configProvider = configProvider;
    // An empty list must still produce exactly one setLcpTimeFrame call, with T0.
    component._rtgMoves = Collections.emptyList();

    EasyMock.replay(laneChangePlan, configProvider);
    component.updateOneLcpTimeFrame(laneChangePlan);
    Assert.assertEquals(LaneChangePlanTimeFrameEnum.T0, timeFrameCature.getValue());
    EasyMock.verify(laneChangePlan, configProvider);
  }

  /**
   * Loads the block entity and returns its RTG lane's gkey, so it must be called inside an open
   * session, as it is within openAndGet.
   */
  private Long getLaneGkeyForBlock(Long inBlockGkey) {
    StackBlock stackBlock = getEntity(StackBlock.class, inBlockGkey);
    return stackBlock.getStkblkRtgLane().getBgpGkey();
  }
}
