/*
 * Tests the RTG lane change component, which decides when a CONFIRMED lane change plan for a crane
 * may move to DISPATCHED. Most tests build two lanes with RtgModelBuilder: lane A holds the cranes
 * and moves, and lane B supplies target block "B". They write both lanes through the harness and
 * save a CONFIRMED LaneChangePlan whose JSON execution criteria name the lift work instruction of
 * one move. They then run the sequencer data provider for lane A inside a short-lived bento server
 * and read the plan's status back in a fresh session. Some tests mark the required move complete
 * and run the provider a second time to see whether the plan advances. Three tests instead call
 * atLeastOneCraneNotInActiveLCP directly, with an EasyMock context that returns the builder as the
 * RTG model.
 */
package com.talbero.control.business.rtg.reader;

import com.google.gson.Gson;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.bento.TestBentoServer;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.LaneChangeExecutionCriteria;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Sessions, entity lookup, Hibernate access, the lane builders, the harness, craneCompletesMove
 * and runRtgSequencerDataProvider all come from BaseN4Test and SingleWiRtgMixin.
 */
public class RtgLaneChangeComponentSingleWiSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

  /**
   * One crane only, sitting in A1, with a truck-confirmed move from A1 to A2. The plan is expected
   * to stay CONFIRMED both before and after that crane's required move is completed, so finishing
   * the required work alone does not dispatch a lane's only crane.
   */
  @Test
  public void testInterstackDispatchCriteriaDifferentBlock() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    RtgModelBuilder builderB = newBuilderForLaneB();

    builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A1", 1, 1, 1));

    builderA.createIntrastackMoveWithTruck()
        .from(builderA.coordinate("A1", 1, 1, 1))
        .to(builderA.coordinate("A2", 1, 4, 1))
        .withTruckConfirmedAtRow();

    harness().writeModels(builderA, builderB);
    // Ties crane(0) to move(0)'s lift work instruction; with a single crane and move, these are
    // the only ones built.
    Long laneChangePlanGKey = createLaneChangeForFirstCraneAndMove(builderA, builderB);

    try (TestBentoServer ignored = startBentoServer()) {
      IRtgModel rtgModel = runRtgSequencerDataProvider(builderA.getLaneName());
      // The first provider run must see exactly one crane and must leave the plan CONFIRMED,
      // because the required move is still outstanding.
      Assert.assertEquals("unexpected number of cranes", 1, rtgModel.getCranes().size());
    }

    session().openAndRun(() -> {
      LaneChangePlan p = getEntity(LaneChangePlan.class, laneChangePlanGKey);
      Assert.assertNotNull(p);
      Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, p.getLcpStatus());
    });

    // Records the move as done by the plan's own crane, after which the provider runs again
    // against the updated state.
    craneCompletesMove(builderA.lastCrane(), builderA.lastMove());

    try (TestBentoServer ignored = startBentoServer()) {
      IRtgModel rtgModel = runRtgSequencerDataProvider(builderA.getLaneName());
      Assert.assertEquals("unexpected number of cranes", 1, rtgModel.getCranes().size());
    }
    // Still CONFIRMED after the second run, in contrast to the two-crane case below, where the
    // same completion dispatches the plan.
    assertLaneChangePlanState(laneChangePlanGKey, LaneChangePlanStatusEnum.CONFIRMED);

  }

  /**
   * Same move as the single-crane test, but a second crane waits in A2, which is the block the
   * move ends in.
   */
  @Test
  public void testInterstackDispatchCriteriaDifferentBlockTwoCranes() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    RtgModelBuilder builderB = newBuilderForLaneB();

    builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A1", 1, 1, 1));
    builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A2", 1, 1, 1));

    builderA.createIntrastackMoveWithTruck()
        .from(builderA.coordinate("A1", 1, 1, 1))
        .to(builderA.coordinate("A2", 1, 4, 1))
        .withTruckConfirmedAtRow();

    harness().writeModels(builderA, builderB);
    // The plan still belongs to crane(0), the crane in A1, even though a second crane exists.
    Long laneChangePlanGKey = createLaneChangeForFirstCraneAndMove(builderA, builderB);

    try (TestBentoServer ignored = startBentoServer()) {
      IRtgModel rtgModel = runRtgSequencerDataProvider(builderA.getLaneName());
      // Both cranes are counted before the move completes.
      Assert.assertEquals("unexpected number of cranes", 2, rtgModel.getCranes().size());
    }

    session().openAndRun(() -> {
      LaneChangePlan p = getEntity(LaneChangePlan.class, laneChangePlanGKey);
      Assert.assertNotNull(p);
      Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, p.getLcpStatus());
    });

    // The completion is recorded against crane(1), the crane in A2, not against the plan's crane.
    craneCompletesMove(builderA.crane(1), builderA.lastMove());

    try (TestBentoServer ignored = startBentoServer()) {
      IRtgModel rtgModel = runRtgSequencerDataProvider(builderA.getLaneName());
      // After completion, the provider's model drops from two cranes to one, and the plan then
      // reaches DISPATCHED.
      Assert.assertEquals("unexpected number of cranes", 1, rtgModel.getCranes().size());
    }
    assertLaneChangePlanState(laneChangePlanGKey, LaneChangePlanStatusEnum.DISPATCHED);

  }

  /**
   * Reverses the move direction (A2 to A1) while keeping one crane per block, so the plan's crane
   * in A1 is the only crane in the block the move lands in.
   */
  @Test
  public void testInterstackDispatchCriteriaOnlyCraneInSameBlock() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    RtgModelBuilder builderB = newBuilderForLaneB();

    builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A1", 1, 1, 1));
    builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A2", 1, 1, 1));

    builderA.createIntrastackMoveWithTruck()
        .from(builderA.coordinate("A2", 1, 1, 1))
        .to(builderA.coordinate("A1", 1, 4, 1))
        .withTruckConfirmedAtRow();

    harness().writeModels(builderA, builderB);
    Long laneChangePlanGKey = createLaneChangeForFirstCraneAndMove(builderA, builderB);

    try (TestBentoServer ignored = startBentoServer()) {
      IRtgModel rtgModel = runRtgSequencerDataProvider(builderA.getLaneName());
      Assert.assertEquals("unexpected number of cranes", 2, rtgModel.getCranes().size());
    }

    session().openAndRun(() -> {
      LaneChangePlan p = getEntity(LaneChangePlan.class, laneChangePlanGKey);
      Assert.assertNotNull(p);
      Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, p.getLcpStatus());
    });

    // Again completes the move with crane(1), the crane in A2.
    craneCompletesMove(builderA.crane(1), builderA.lastMove());

    try (TestBentoServer ignored = startBentoServer()) {
      IRtgModel rtgModel = runRtgSequencerDataProvider(builderA.getLaneName());
      // Unlike the A1-to-A2 case, both cranes remain in the model here, and the plan is expected
      // to stay CONFIRMED.
      Assert.assertEquals("unexpected number of cranes", 2, rtgModel.getCranes().size());
    }
    assertLaneChangePlanState(laneChangePlanGKey, LaneChangePlanStatusEnum.CONFIRMED);

  }


  /**
   * Three cranes: two in A1 (rows 1 and 5) and one in A2, with the move going from A2 to A1. The
   * plan's crane therefore shares block A1 with another crane.
   */
  @Test
  public void testInterstackDispatchCriteriaTwoCranesInSameBlock() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    RtgModelBuilder builderB = newBuilderForLaneB();

    builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A1", 1, 1, 1));
    builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A1", 5, 1, 1));
    builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A2", 1, 1, 1));

    builderA.createIntrastackMoveWithTruck()
        .from(builderA.coordinate("A2", 1, 1, 1))
        .to(builderA.coordinate("A1", 1, 4, 1))
        .withTruckConfirmedAtRow();

    harness().writeModels(builderA, builderB);
    // crane(0) is the A1 row 1 crane, so the plan targets it rather than the A1 row 5 or A2 crane.
    Long laneChangePlanGKey = createLaneChangeForFirstCraneAndMove(builderA, builderB);

    try (TestBentoServer ignored = startBentoServer()) {
      IRtgModel rtgModel = runRtgSequencerDataProvider(builderA.getLaneName());
      Assert.assertEquals("unexpected number of cranes", 3, rtgModel.getCranes().size());
    }

    session().openAndRun(() -> {
      LaneChangePlan p = getEntity(LaneChangePlan.class, laneChangePlanGKey);
      Assert.assertNotNull(p);
      Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, p.getLcpStatus());
    });

    // crane(2) is the A2 crane, the one whose block the move starts in.
    craneCompletesMove(builderA.crane(2), builderA.lastMove());

    try (TestBentoServer ignored = startBentoServer()) {
      IRtgModel rtgModel = runRtgSequencerDataProvider(builderA.getLaneName());
      // The model shrinks from three cranes to two, and the plan is expected to be DISPATCHED,
      // because another crane still covers A1.
      Assert.assertEquals("unexpected number of cranes", 2, rtgModel.getCranes().size());
    }
    assertLaneChangePlanState(laneChangePlanGKey, LaneChangePlanStatusEnum.DISPATCHED);
  }

  /**
   * Single crane with an inbound move into A1 that has an expected move time five minutes ahead
   * and no truck dispatched. The plan must stay CONFIRMED after one provider run.
   */
  @Test
  public void testLaneChangeIsBlockdWhenRemainingWorkWithNoTruckDispatchedForInboundMove() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    RtgModelBuilder builderB = newBuilderForLaneB();

    IRtgCrane craneA = builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A1", 1, 1, 1));
    IRtgMove moveInLaneA = builderA.createInboundMove()
        .to(builderA.coordinate("A1", 2, 1, 1))
        .withEmt(builderA.nowPlus(5, TimeUnit.MINUTES));

    harness().writeModels(builderA, builderB);
    //lane change plan
    Long laneChangePlanGKey = session().openAndGet(() -> {
      AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      Long cheGkey = craneA.getCheGkey();
      Long binGroupGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builderA.getLaneName())).getBgpGkey();
      // The third argument is left null; the fourth is the gkey of block "B" in lane B, the
      // destination of the lane change.
      LaneChangePlan p = new LaneChangePlan(cheGkey, binGroupGkey, null, builderB.block("B").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      Long liftWiGkey = moveInLaneA.getLiftWiGkey();
      LaneChangeExecutionCriteria criteria = new LaneChangeExecutionCriteria();
      // The inbound move's lift work instruction is the only required key, so the plan's criteria
      // depend on that single move.
      criteria._requiredWiGkeys.add(liftWiGkey);
      // The criteria are stored as a Gson JSON string in the plan, not as an object.
      p.setLcpExecutionCriteria(new Gson().toJson(criteria));
      getHibernateApi().save(p);
      return p.getLaneChangePlanGkey();
    });

    try (TestBentoServer ignored = startBentoServer()) {
      // The returned model is not inspected; only the plan's persisted status is checked
      // afterwards.
      runRtgSequencerDataProvider(builderA.getLaneName());
    }

    session().openAndRun(() -> {
      LaneChangePlan lcp = getEntity(LaneChangePlan.class, laneChangePlanGKey);
      // Read back in a new session so the status reflects what the provider run saved.
      Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, lcp.getLcpStatus());
    });
  }

  /**
   * Same as the inbound case, but the outstanding work is an intrastack move within A1 (row 1 to
   * row 2) with no truck. The plan is still expected to stay CONFIRMED.
   */
  @Test
  public void testLaneChangeIsBlockedWhenRemainingWorkWithNoTruckDispatchedForIntrastackMove() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    RtgModelBuilder builderB = newBuilderForLaneB();

    IRtgCrane craneA = builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A1", 1, 1, 1));
    IRtgMove moveInLaneA = builderA.createIntrastackMove()
        .from(builderA.coordinate("A1", 1, 1, 1))
        .to(builderA.coordinate("A1", 2, 1, 1))
        .withEmt(builderA.nowPlus(5, TimeUnit.MINUTES));

    harness().writeModels(builderA, builderB);
    //lane change plan
    Long laneChangePlanGKey = session().openAndGet(() -> {
      AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      Long cheGkey = craneA.getCheGkey();
      Long binGroupGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builderA.getLaneName())).getBgpGkey();
      LaneChangePlan p = new LaneChangePlan(cheGkey, binGroupGkey, null, builderB.block("B").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      Long liftWiGkey = moveInLaneA.getLiftWiGkey();
      LaneChangeExecutionCriteria criteria = new LaneChangeExecutionCriteria();
      criteria._requiredWiGkeys.add(liftWiGkey);
      p.setLcpExecutionCriteria(new Gson().toJson(criteria));
      getHibernateApi().save(p);
      return p.getLaneChangePlanGkey();
    });

    try (TestBentoServer ignored = startBentoServer()) {
      runRtgSequencerDataProvider(builderA.getLaneName());
    }

    session().openAndRun(() -> {
      LaneChangePlan lcp = getEntity(LaneChangePlan.class, laneChangePlanGKey);
      Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, lcp.getLcpStatus());
    });
  }

  /**
   * No crane exists, so the method is expected to return false. _activeLaneChangePlans is never
   * assigned here, so only the mocked context is read.
   */
  @Test
  public void testAtLeastOneCraneNotInActiveLCPWithNoCrane() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    IRtgDataProviderContext context = EasyMock.createMock(IRtgDataProviderContext.class);
    // The builder itself is returned as the RTG model, so the component sees exactly the cranes
    // created on builderA.
    EasyMock.expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builderA);
    EasyMock.replay(context);
    RtgLaneChangeComponent rtgLaneChangeComponent = new RtgLaneChangeComponent();
    rtgLaneChangeComponent._context = context;
    Assert.assertFalse(rtgLaneChangeComponent.atLeastOneCraneNotInActiveLCP());
    // verify fails the test unless the RTG_MODEL lookup was actually made.
    EasyMock.verify(context);
  }


  /**
   * One crane and an empty active-plan list, so that crane is free of any plan and the result is
   * true.
   */
  @Test
  public void testAtLeastOneCraneNotInActiveLCPWithOneCrane() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    builderA.createCrane();
    IRtgDataProviderContext context = EasyMock.createMock(IRtgDataProviderContext.class);
    EasyMock.expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builderA);
    EasyMock.replay(context);
    RtgLaneChangeComponent rtgLaneChangeComponent = new RtgLaneChangeComponent();
    rtgLaneChangeComponent._context = context;
    rtgLaneChangeComponent._activeLaneChangePlans = Collections.emptyList();
    Assert.assertTrue(rtgLaneChangeComponent.atLeastOneCraneNotInActiveLCP());
    EasyMock.verify(context);
  }

  /**
   * One crane whose che gkey matches the only active plan's crane gkey, so no crane is left
   * outside a plan and the result is false.
   */
  @Test
  public void testAtLeastOneCraneNotInActiveLCPWithOneCraneAndMatchLCP() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    IRtgCrane craneA = builderA.createCrane();
    // Any value works as long as the crane and the mocked plan report the same key.
    Long craneGkey = 23456L;
    craneA.setCheGkey(craneGkey);
    LaneChangePlan lcp = EasyMock.createMock(LaneChangePlan.class);
    IRtgDataProviderContext context = EasyMock.createMock(IRtgDataProviderContext.class);
    // The mocked plan answers only getLcpCheGkey; any other call on it would fail the test, so the
    // method must compare plans by crane gkey alone.
    EasyMock.expect(lcp.getLcpCheGkey()).andReturn(craneGkey);
    EasyMock.expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builderA);
    EasyMock.replay(context, lcp);
    RtgLaneChangeComponent rtgLaneChangeComponent = new RtgLaneChangeComponent();
    rtgLaneChangeComponent._context = context;
    rtgLaneChangeComponent._activeLaneChangePlans = Collections.singletonList(lcp);
    Assert.assertFalse(rtgLaneChangeComponent.atLeastOneCraneNotInActiveLCP());
    EasyMock.verify(context, lcp);
  }

  /**
   * The integration counterpart of the matched-plan case, with a second crane that has no plan and
   * no last known position. With that crane free, the same inbound-move plan that stays CONFIRMED
   * for a lone crane is expected to become DISPATCHED after one provider run.
   */
  @Test
  public void testAtLeastOneCraneNotInActiveLCPL2WithTwoCraneAndMatchLCP() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    RtgModelBuilder builderB = newBuilderForLaneB();

    IRtgCrane craneA = builderA.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(builderA.coordinate("A1", 1, 1, 1));

    // No last known position is set, so this crane differs from craneA in both position and plan
    // membership.
    builderA.createCrane()
        .coveringEntireLane();

    IRtgMove moveInLaneA = builderA.createInboundMove()
        .to(builderA.coordinate("A1", 2, 1, 1))
        .withEmt(builderA.nowPlus(5, TimeUnit.MINUTES));

    harness().writeModels(builderA, builderB);
    //lane change plan
    Long laneChangePlanGKey = session().openAndGet(() -> {
      AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      Long cheGkey = craneA.getCheGkey();
      Long binGroupGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builderA.getLaneName())).getBgpGkey();
      LaneChangePlan p = new LaneChangePlan(cheGkey, binGroupGkey, null, builderB.block("B").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      Long liftWiGkey = moveInLaneA.getLiftWiGkey();
      LaneChangeExecutionCriteria criteria = new LaneChangeExecutionCriteria();
      criteria._requiredWiGkeys.add(liftWiGkey);
      p.setLcpExecutionCriteria(new Gson().toJson(criteria));
      getHibernateApi().save(p);
      return p.getLaneChangePlanGkey();
    });

    try (TestBentoServer ignored = startBentoServer()) {
      runRtgSequencerDataProvider(builderA.getLaneName());
    }

    session().openAndRun(() -> {
      LaneChangePlan lcp = getEntity(LaneChangePlan.class, laneChangePlanGKey);
      // DISPATCHED here, versus CONFIRMED in the single-crane inbound test, is the whole effect of
      // adding the second crane.
      Assert.assertEquals(LaneChangePlanStatusEnum.DISPATCHED, lcp.getLcpStatus());
    });

  }

  /**
   * Opens its own session so the check reads persisted state after any provider run. It fails on a
   * missing plan before comparing statuses.
   */
  private void assertLaneChangePlanState(Long inLaneChangePlanGKey, LaneChangePlanStatusEnum inState) {
    session().openAndRun(() -> {
      LaneChangePlan p = getEntity(LaneChangePlan.class, inLaneChangePlanGKey);
      Assert.assertNotNull(p);
      Assert.assertEquals(inState, p.getLcpStatus());
    });
  }

  /**
   * Saves a CONFIRMED plan moving crane(0) of lane A to block "B" of lane B, requiring move(0)'s
   * lift work instruction. Every caller writes both models with harness().writeModels first,
   * because the che gkey, lift work instruction gkey and lane bin group are looked up from that
   * written data. The plan's gkey is read after save and returned for later status checks.
   */
  private Long createLaneChangeForFirstCraneAndMove(RtgModelBuilder inBuilderA, RtgModelBuilder inBuilderB) {
    return session().openAndGet(() -> {
      // No requireNonNull here, so a missing thread yard or lane bin group surfaces as a
      // NullPointerException inside the session.
      AbstractBin yardBinModel = ContextHelper.getThreadYard().getYrdBinModel();

      Long cheGkey = inBuilderA.crane(0).getCheGkey();
      Long binGroupGkey = BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, inBuilderA.getLaneName()).getBgpGkey();
      LaneChangePlan p = new LaneChangePlan(cheGkey, binGroupGkey, null, inBuilderB.block("B").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      Long liftWiGkey = inBuilderA.move(0).getLiftWiGkey();
      LaneChangeExecutionCriteria criteria = new LaneChangeExecutionCriteria();
      criteria._requiredWiGkeys.add(liftWiGkey);
      p.setLcpExecutionCriteria(new Gson().toJson(criteria));
      getHibernateApi().save(p);
      return p.getLaneChangePlanGkey();
    });

  }

  /**
   * Uses the fixed port 8888. Callers open each server in try-with-resources, so it closes before
   * the next one starts on the same port.
   */
  private TestBentoServer startBentoServer() {
    return new TestBentoServer(8888).start();
  }

}
