/*
 * Tests how lane change plans stored in the database affect the yard crane balancer: which blocks
 * a crane is pinned to, which plans count as active, and when a plan is canceled. Each test builds
 * one or two lanes with RtgModelBuilder and writes them through the harness. It then saves a
 * LaneChangePlan inside its own session, keeping only the plan gkey. Finally it either runs the
 * balancer data provider and inspects the crane in the returned model, or calls
 * LaneChangePinningComponent directly, or reloads the stored plan to check its status.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.yard.business.model.StackBlock;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.junit.Assert;
import org.junit.Test;

/**
 * The harness(), session(), getHibernateApi() and runYcBalancerDataProvider() helpers used below
 * come from the base test or the two mixins.
 */
public class LaneChangePinningComponentSaTestSuite extends BaseN4Test implements YcBalancerMixin, RtgMixin {

  @Test
  public void testPinCraneInModelNewLcpSameLane() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // The crane starts in block A1, which is also the start block of the plan, so the plan matches
    // the crane's actual position.
    IRtgCrane crane = builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));
    harness().writeModel(builder);

    // The plan is saved in its own session, and only its gkey leaves the lambda so it can be
    // compared with the model built later.
    Long lcpGkey = (Long)session().openAndGet(() -> {
      // The origin lane is the RTG lane of block A1, looked up through getLaneGkeyForBlock.
      Long originLaneGkey = getLaneGkeyForBlock(builder.block("A1").getBlockGkey());

      // The arguments are the crane gkey, the origin lane, the start block A1 and the target block
      // A2, which lies in the same lane.
      LaneChangePlan p = new LaneChangePlan(crane.getCheGkey(),
                                            originLaneGkey,
                                            builder.block("A1").getBlockGkey(),
                                            builder.block("A2").getBlockGkey());
      // With CONFIRMED status the move has not begun, so the start block is still expected in the
      // pinned list.
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);

      getHibernateApi().save(p);

      return p.getLaneChangePlanGkey();
    });

    IYcBalancerModel ycModel = runYcBalancerDataProvider();

    // requireNonNull makes the test fail at once if the crane is missing from the balancer model.
    List<IYcBalancerBlock> pinnedBlocks = Objects.requireNonNull(ycModel.findCraneByGkey(crane.getCheGkey())).getPinnedBlocks();

    // Both blocks are in one lane, so there are two entries in order, start then target, with no
    // gap entry between them.
    Assert.assertEquals(2, pinnedBlocks.size());
    Assert.assertEquals("A1", pinnedBlocks.get(0).getBlockName());
    Assert.assertEquals("A2", pinnedBlocks.get(1).getBlockName());

    // The model holds only this one crane, so index 0 is the crane that must carry the saved
    // plan's gkey.
    Assert.assertEquals(lcpGkey, ycModel.getCranes().get(0).getLcpGkey().get());
  }

  @Test
  public void testPinCraneInModelNewLcpDifferentLane() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    IRtgCrane crane = builderA.createCrane().withLastKnownPosition(builderA.coordinate("A1", 1, 1, 1));
    // Both lanes are written so that block BB in lane B exists for the plan's target.
    harness().writeModels(builderA, builderB);

    Long lcpGkey = (Long)session().openAndGet(() -> {
      Long originLaneGkey = getLaneGkeyForBlock(builderA.block("A1").getBlockGkey());

      LaneChangePlan p = new LaneChangePlan(crane.getCheGkey(),
                                            originLaneGkey,
                                            builderA.block("A1").getBlockGkey(),
                                            builderB.block("BB").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);

      getHibernateApi().save(p);

      return p.getLaneChangePlanGkey();
    });

    IYcBalancerModel ycModel = runYcBalancerDataProvider();

    List<IYcBalancerBlock> pinnedBlocks = Objects.requireNonNull(ycModel.findCraneByGkey(crane.getCheGkey())).getPinnedBlocks();

    // pinned blocks: A1, no block while changing lanes, then BB
    Assert.assertEquals(3, pinnedBlocks.size());
    Assert.assertEquals("A1", pinnedBlocks.get(0).getBlockName());
    Assert.assertNull(pinnedBlocks.get(1));
    Assert.assertEquals("BB", pinnedBlocks.get(2).getBlockName());

    Assert.assertEquals(lcpGkey, ycModel.getCranes().get(0).getLcpGkey().get());
  }

  @Test
  public void testPinCraneInModelDispatchedLcpDifferentLane() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    IRtgCrane crane = builderA.createCrane().withLastKnownPosition(builderA.coordinate("A1", 1, 1, 1));
    harness().writeModels(builderA, builderB);

    Long lcpGkey = (Long)session().openAndGet(() -> {
      Long originLaneGkey = getLaneGkeyForBlock(builderA.block("A1").getBlockGkey());

      LaneChangePlan p = new LaneChangePlan(crane.getCheGkey(),
                                            originLaneGkey,
                                            builderA.block("A1").getBlockGkey(),
                                            builderB.block("BB").getBlockGkey());
      // The only difference from the previous test is DISPATCHED status, which the assertions
      // below show drops the start block A1 from the pinned list.
      p.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);

      getHibernateApi().save(p);

      return p.getLaneChangePlanGkey();
    });

    IYcBalancerModel ycModel = runYcBalancerDataProvider();

    List<IYcBalancerBlock> pinnedBlocks = Objects.requireNonNull(ycModel.findCraneByGkey(crane.getCheGkey())).getPinnedBlocks();

    // pinned blocks: no block while changing lanes, then BB
    Assert.assertEquals(2, pinnedBlocks.size());
    Assert.assertNull(pinnedBlocks.get(0));
    Assert.assertEquals("BB", pinnedBlocks.get(1).getBlockName());

    Assert.assertEquals(lcpGkey, ycModel.getCranes().get(0).getLcpGkey().get());
  }

  @Test
  public void testFindLaneChangePlans() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // Two cranes share block A1, so the lookup below must filter by crane and not by position.
    IRtgCrane crane1 = builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));
    IRtgCrane crane2 = builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));
    harness().writeModel(builder);

    // create a lane change plan for crane 1
    Long lcpGkey = session().openAndGet(() -> {
      Long originLaneGkey = getLaneGkeyForBlock(builder.block("A1").getBlockGkey());

      LaneChangePlan p = new LaneChangePlan(crane1.getCheGkey(),
                                            originLaneGkey,
                                            null,
                                            builder.block("A2").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      // The identifier returned by save is cast to Long and becomes the only gkey the lookup may
      // return.
      return (Long)getHibernateApi().save(p);
    });

    // create a completed lane change plan for crane 1, which must not be found
    session().openAndRun(() -> {
      Long originLaneGkey = getLaneGkeyForBlock(builder.block("A1").getBlockGkey());

      LaneChangePlan p = new LaneChangePlan(crane1.getCheGkey(),
                                            originLaneGkey,
                                            null,
                                            builder.block("A2").getBlockGkey());
      // COMPLETED is the status that keeps this second plan for crane1 out of the active results.
      p.setLcpStatus(LaneChangePlanStatusEnum.COMPLETED);
      getHibernateApi().save(p);
    });

    // create a lane change plan for crane 2
    session().openAndRun(() -> {
      Long originLaneGkey = getLaneGkeyForBlock(builder.block("A1").getBlockGkey());

      LaneChangePlan p = new LaneChangePlan(crane2.getCheGkey(),
                                            originLaneGkey,
                                            null,
                                            builder.block("A2").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      getHibernateApi().save(p);
    });

    // The component is called directly rather than through the data provider, so only its plan
    // query is tested.
    LaneChangePinningComponent component = new LaneChangePinningComponent();

    session().openAndRun(() -> {
      // Only crane1 is queried, so crane2's confirmed plan and crane1's completed plan must both
      // be excluded, leaving exactly one plan.
      List<LaneChangePlan> lcps = component.findActiveLaneChangePlansForCranes(Collections.singleton(crane1.getCheGkey()));
      Assert.assertEquals(1, lcps.size());
      Assert.assertEquals(lcpGkey, lcps.get(0).getLaneChangePlanGkey());
    });
  }

  @Test
  public void testLaneChangePlansCanceledByCraneInWrongPosition() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    // The crane is placed in BB in lane B, while the plan saved below starts at A1 in lane A.
    IRtgCrane crane1 = builderB.createCrane().withLastKnownPosition(builderB.coordinate("BB", 1, 1, 1));
    harness().writeModels(builderA, builderB);

    // create a lane change plan for crane 1
    Long lcpGkey = session().openAndGet(() -> {
      Long originLaneGkey = getLaneGkeyForBlock(builderA.block("A1").getBlockGkey());

      LaneChangePlan p = new LaneChangePlan(crane1.getCheGkey(),
                                            originLaneGkey,
                                            builderA.block("A1").getBlockGkey(),
                                            builderA.block("A2").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);

      return (Long)getHibernateApi().save(p);
    });

    // The returned model is ignored, because only the provider's effect on the stored plan is
    // checked.
    runYcBalancerDataProvider();

    // the plan should be CANCELED, because the crane is at block "BB" in lane B, not in lane A where the plan starts
    session().openAndRun(() -> {
      // The plan is reloaded in a new session so the status read is the one stored in the
      // database.
      LaneChangePlan plan = HibernateApi.getInstance().get(LaneChangePlan.class, lcpGkey);
      Assert.assertEquals(LaneChangePlanStatusEnum.CANCELED, plan.getLcpStatus());
    });
  }

  /**
   * Loads the StackBlock entity and returns the gkey of its RTG lane; every call above is made
   * inside an open session lambda.
   */
  private Long getLaneGkeyForBlock(Long inBlockGkey) {
    StackBlock stackBlock = getEntity(StackBlock.class, inBlockGkey);
    return stackBlock.getStkblkRtgLane().getBgpGkey();
  }
}
