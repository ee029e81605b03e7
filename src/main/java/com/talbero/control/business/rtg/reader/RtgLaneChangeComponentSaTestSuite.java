/*
 * Tests the RTG lane-change component against a yard model written to the database. Most tests
 * build lanes, cranes and moves with RtgModelBuilder and write them through the harness. They then
 * save LaneChangePlan rows, each in its own session, so the plans are stored before the sequencer
 * data provider or the dispatcher reads them. Each test then checks the crane set, the illegal
 * assignments, the operator messages or the stored plan status. A test bento server started on a
 * fixed port collects the messages sent during a run. The last tests call isReadyToDispatch and
 * maybeMakeCheUnavailable directly, with EasyMock objects supplying the plan, CHE, resolver and
 * control manager.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.bento.TestBentoServer;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.community.message.Message;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.LaneChangeExecutionCriteria;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.hbr.LaneChangePlanHbr;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;
import com.talbero.yard.business.layout.IBlock;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test suite contains tests that have Server At overhead. Consider adding simple tests to the {@link RtgLaneChangeComponentTestSuite} .
 */
public class RtgLaneChangeComponentSaTestSuite extends BaseN4Test implements RtgMixin {

  @Before
  public void configureLogsBeforeTest() {
    // Runs before every test, so the component's trace output is available when any test below
    // fails.
    _loggers.setLevel(RtgLaneChangeComponent.class, Level.TRACE);
  }

  @Test
  public void testFindLaneChangePlans() {
    // Two separate lanes, each with one crane spanning the whole lane, so plans can differ by
    // crane and by origin lane.
    final RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    final RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();

    final IRtgCrane craneA = builderA.createCrane().coveringEntireLane();
    final IRtgCrane craneB = builderB.createCrane().coveringEntireLane();

    harness().writeModels(builderA, builderB);

    // A two-element array lets the lambda hand the keys back, because a lambda may only capture
    // effectively final locals and cannot assign to them.
    final Long[] originLaneGkeys = new Long[2];
    session().openAndRun(() -> {
      final AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      originLaneGkeys[0] = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builderA.getLaneName())).getBgpGkey();
      originLaneGkeys[1] = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builderB.getLaneName())).getBgpGkey();
    });

    final Long originLaneAGkey = originLaneGkeys[0];
    final Long originLaneBGkey = originLaneGkeys[1];

    // Filled inside the save lambdas with the keys of plans the query must return. Plans left out
    // of it must not appear in the result.
    final Set<Long> expectedResults = Sets.newHashSet();

    //Add plan for different origin lane(oLB) and crane(crB)
    session().openAndRun(() -> {
      // Wrong crane and wrong origin lane, so this plan must be filtered out.
      final LaneChangePlan p = new LaneChangePlan(craneB.getCheGkey(), originLaneBGkey, null, builderA.block("A1").getBlockGkey());
      getHibernateApi().save(p);
    });

    //Add confirmed plan, expects to show up
    session().openAndRun(() -> {
      final LaneChangePlan p = new LaneChangePlan(craneA.getCheGkey(), originLaneAGkey, null, builderB.block("BB").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      getHibernateApi().save(p);
      // The key is read after save, so the set holds the key the saved plan carries.
      expectedResults.add(p.getLaneChangePlanGkey());
    });

    //Add completed plan for crane and lane, expects not to show up
    session().openAndRun(() -> {
      // Same crane and lane as the confirmed plan, but COMPLETED, so the test expects the
      // component to skip finished plans.
      final LaneChangePlan p = new LaneChangePlan(craneA.getCheGkey(), originLaneAGkey, null, builderB.block("BB").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.COMPLETED);
      getHibernateApi().save(p);
    });


    //Add dispatched plan for crane and lane, expects to show up
    session().openAndRun(() -> {
      final LaneChangePlan p = new LaneChangePlan(craneA.getCheGkey(), originLaneAGkey, null, builderB.block("BB").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
      getHibernateApi().save(p);
      expectedResults.add(p.getLaneChangePlanGkey());
    });

    session().openAndRun(() -> {
      final RtgLaneChangeComponent component = new RtgLaneChangeComponent();

      final IRtgDataProviderContext context = new BasicRtgDataProviderContext();
      // The component is given a context that points at lane A's bin group, the same lane the
      // expected plans were saved with.
      context.putValue(IRtgDataProviderContext.BIN_GROUP_GKEY, originLaneAGkey);
      component._context = context;

      // Queries for crane A only. The expected result is the CONFIRMED and DISPATCHED plans and
      // nothing else, compared as sets of keys so order does not matter.
      final List<LaneChangePlan> plans = component.findActiveLaneChangePlansForCranes(Collections.singletonList(craneA.getCheGkey()));
      Assert.assertEquals(expectedResults, plans.stream()
          .map(LaneChangePlanHbr::getLaneChangePlanGkey)
          .collect(Collectors.toSet()));
    });
  }


  @Test
  public void testDispatchLaneChangePlan() {
    // One intrastack move with its crane. That crane, index 0, becomes the plan's crane.
    final RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);

    //Mark the first crane as manned
    builder.getCranes().get(0).putValue(IRtgCrane.IS_AUTOMATED, false);

    // A second manned crane covering the lane. After dispatch it is the only crane left in the
    // model.
    builder.createCrane().withProperty(IRtgCrane.IS_AUTOMATED, false).coveringEntireLane();

    harness().writeModel(builder);

    final String originBlock = "A1";
    final String destinationBlock = "A2";
    final String lcpPathMessage = "A1-A2";

    final Long laneChangePlanGKey = session().openAndGet(() -> {
      final AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      final Long cheGkey = builder.crane(0).getCheGkey();
      final Long originLaneGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builder.getLaneName())).getBgpGkey();
      final Long originBlockGkey = builder.block("A1").getBinGkey();
      final Long destinationBlockGkey = builder.block("A2").getBinGkey();

      final LaneChangePlan p = new LaneChangePlan(cheGkey, originLaneGkey, originBlockGkey, destinationBlockGkey);
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      p.setLcpPathMessage("A1-A2");
      getHibernateApi().save(p);

      return p.getLaneChangePlanGkey();
    });

    // The expected text comes from the property's default format, with {0} set to the destination
    // block and {1} set to the path. Here that is "A2" and "A1-A2".
    final String lcpDispatchMessage = ControlPropertyKeys.RTG_SEQUENCER_LCP_WITH_PATH_DISPATCH_MESSAGE_TO_CHE_OPERATOR.getDefaultFormat()
        .replace("{0}", destinationBlock)
        .replace("{1}", lcpPathMessage);

    // Try-with-resources closes the server after the block, which frees the fixed port for the
    // next test's server.
    try (TestBentoServer bentoServer = startBentoServer()) {
      // Runs without a config provider. The assertions below show that in this mode the plan is
      // still dispatched but no lane-change message is sent.
      final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

      // Crane 0 has been dispatched on its plan and is dropped from the model, so only crane 1
      // remains.
      Assert.assertEquals("unexpected number of cranes", 1, model.getCranes().size());
      IRtgCrane crB1 = Iterables.getOnlyElement(model.getCranes());
      Assert.assertEquals("unexpected crane", crB1.getCheName(), builder.crane(1).getCheName());

      final List<Message> messages = bentoServer.getReceivedMessages();
      Assert.assertNotNull(messages);
      // One message arrives, and it must not contain the lane-change dispatch text.
      Assert.assertEquals(1, messages.size());

      final String messageStr = messages.get(0).getData().toString();
      Assert.assertFalse(messageStr.contains(lcpDispatchMessage));
    }

    // Checked after the server block closes, in a new session, so it reads the status that was
    // saved.
    assertLaneChangePlanState(laneChangePlanGKey, LaneChangePlanStatusEnum.DISPATCHED);
  }

  /**
   * Same setup as testDispatchLaneChangePlan, except that the config enables the lane-change
   * dispatch message.
   */
  @Test
  public void testDispatchLaneChangePlanWithLCPDispatchMessageSent() throws BizViolation {
    final RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);

    //Mark the first crane as manned
    builder.getCranes().get(0).putValue(IRtgCrane.IS_AUTOMATED, false);

    builder.createCrane().withProperty(IRtgCrane.IS_AUTOMATED, false).coveringEntireLane();

    harness().writeModel(builder);

    final String originBlock = "A1";
    final String destinationBlock = "A2";
    final String lcpPathMessage = "A1-A2";

    final Long laneChangePlanGKey = session().openAndGet(() -> {
      final AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      final Long cheGkey = builder.crane(0).getCheGkey();
      final Long originLaneGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builder.getLaneName())).getBgpGkey();
      final Long originBlockGkey = builder.block("A1").getBinGkey();
      final Long destinationBlockGkey = builder.block("A2").getBinGkey();

      final LaneChangePlan p = new LaneChangePlan(cheGkey, originLaneGkey, originBlockGkey, destinationBlockGkey);
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      p.setLcpPathMessage("A1-A2");
      getHibernateApi().save(p);

      return p.getLaneChangePlanGkey();
    });

    final String lcpDispatchMessage = ControlPropertyKeys.RTG_SEQUENCER_LCP_WITH_PATH_DISPATCH_MESSAGE_TO_CHE_OPERATOR.getDefaultFormat()
        .replace("{0}", destinationBlock)
        .replace("{1}", lcpPathMessage);

    try (TestBentoServer bentoServer = startBentoServer()) {
      final RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
      // Turning this flag on is the only change from the previous test. It raises the expected
      // message count from one to two.
      testConfigProvider.setIsSendLaneChangePlanDispatchMessage(true);

      final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), testConfigProvider);

      Assert.assertEquals("unexpected number of cranes", 1, model.getCranes().size());
      IRtgCrane crB1 = Iterables.getOnlyElement(model.getCranes());
      Assert.assertEquals("unexpected crane", crB1.getCheName(), builder.crane(1).getCheName());

      final List<Message> messages = bentoServer.getReceivedMessages();
      Assert.assertNotNull(messages);
      // Two messages now arrive. The first carries the lane-change text, so it is sent before the
      // other message.
      Assert.assertEquals(2, messages.size());

      final String messageStr = messages.get(0).getData().toString();
      Assert.assertTrue(messageStr.contains(lcpDispatchMessage));
    }

    assertLaneChangePlanState(laneChangePlanGKey, LaneChangePlanStatusEnum.DISPATCHED);
  }

  /**
   * The plan here has no path message. The expected text therefore uses the dispatch format
   * without a path, where only {0} is filled with the destination block.
   */
  @Test
  public void testDispatchLaneChangePlanWithLCPNullPathDispatchMessageSent() throws BizViolation {
    final RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);

    //Mark the first crane as manned
    builder.getCranes().get(0).putValue(IRtgCrane.IS_AUTOMATED, false);

    builder.createCrane().withProperty(IRtgCrane.IS_AUTOMATED, false).coveringEntireLane();

    harness().writeModel(builder);

    final String originBlock = "A1";
    final String destinationBlock = "A2";

    // No setLcpPathMessage call in this block, which is what sends the component down the no-path
    // format.
    final Long laneChangePlanGKey = session().openAndGet(() -> {
      final AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      final Long cheGkey = builder.crane(0).getCheGkey();
      final Long originLaneGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builder.getLaneName())).getBgpGkey();
      final Long originBlockGkey = builder.block("A1").getBinGkey();
      final Long destinationBlockGkey = builder.block("A2").getBinGkey();

      final LaneChangePlan p = new LaneChangePlan(cheGkey, originLaneGkey, originBlockGkey, destinationBlockGkey);
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      getHibernateApi().save(p);

      return p.getLaneChangePlanGkey();
    });

    // With destination A2, this is the format with {0} replaced by "A2". It has no {1}
    // placeholder.
    final String lcpDispatchMessage = ControlPropertyKeys.RTG_SEQUENCER_LCP_DISPATCH_MESSAGE_TO_CHE_OPERATOR.getDefaultFormat()
        .replace("{0}", destinationBlock);

    try (TestBentoServer bentoServer = startBentoServer()) {
      final RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
      testConfigProvider.setIsSendLaneChangePlanDispatchMessage(true);

      final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), testConfigProvider);

      Assert.assertEquals("unexpected number of cranes", 1, model.getCranes().size());
      IRtgCrane crB1 = Iterables.getOnlyElement(model.getCranes());
      Assert.assertEquals("unexpected crane", crB1.getCheName(), builder.crane(1).getCheName());

      final List<Message> messages = bentoServer.getReceivedMessages();
      Assert.assertNotNull(messages);
      Assert.assertEquals(2, messages.size());

      final String messageStr = messages.get(0).getData().toString();
      Assert.assertTrue(messageStr.contains(lcpDispatchMessage));
    }

    assertLaneChangePlanState(laneChangePlanGKey, LaneChangePlanStatusEnum.DISPATCHED);
  }

  /**
   * The plan's destination block BB belongs to lane B, so the crane leaves its origin lane A
   * entirely.
   */
  @Test
  public void testDispatchLaneChangePlanToDifferentLane() throws BizViolation {
    final RtgModelBuilder builderA = RtgModelFactory.createIntrastackMoves(1);
    //Mark the first crane as manned
    builderA.getCranes().get(0).putValue(IRtgCrane.IS_AUTOMATED, false);

    final RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();

    // Second manned crane in lane A. It stays in lane A's model after crane 0 is dispatched.
    builderA.createCrane().withProperty(IRtgCrane.IS_AUTOMATED, false).coveringEntireLane();

    // Both lanes are written so that block BB exists and its key can be resolved for the plan.
    harness().writeModels(builderA, builderB);

    final String originBlock = "A1";
    final String destinationBlock = "BB";
    // Path through three blocks. It fills {1} of the with-path format, while {0} is "BB".
    final String lcpPathMessage = "A1-A2-BB";

    final Long laneChangePlanGKey = session().openAndGet(() -> {
      final AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      final Long cheGkey = builderA.crane(0).getCheGkey();
      final Long originLaneGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builderA.getLaneName())).getBgpGkey();
      final Long originBlockGkey = builderA.block("A1").getBinGkey();
      final Long destinationBlockGkey = builderB.block("BB").getBinGkey();

      final LaneChangePlan p = new LaneChangePlan(cheGkey, originLaneGkey, originBlockGkey, destinationBlockGkey);
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      p.setLcpPathMessage("A1-A2-BB");
      getHibernateApi().save(p);

      return p.getLaneChangePlanGkey();
    });

    final String lcpDispatchMessage = ControlPropertyKeys.RTG_SEQUENCER_LCP_WITH_PATH_DISPATCH_MESSAGE_TO_CHE_OPERATOR.getDefaultFormat()
        .replace("{0}", destinationBlock)
        .replace("{1}", lcpPathMessage);

    try (TestBentoServer bentoServer = startBentoServer()) {
      final RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
      testConfigProvider.setIsSendLaneChangePlanDispatchMessage(true);

      // The provider runs for the origin lane A, not the destination lane.
      final IRtgModel model = runRtgSequencerDataProvider(builderA.getLaneName(), testConfigProvider);

      Assert.assertEquals("unexpected number of cranes", 1, model.getCranes().size());
      IRtgCrane crA1 = Iterables.getOnlyElement(model.getCranes());
      // The surviving crane must be crane 1 of lane A, since crane 0 is the one that was
      // dispatched.
      Assert.assertEquals("unexpected crane", crA1.getCheName(), builderA.crane(1).getCheName());

      final List<Message> messages = bentoServer.getReceivedMessages();
      Assert.assertNotNull(messages);
      Assert.assertEquals(2, messages.size());

      final String messageStr = messages.get(0).getData().toString();
      Assert.assertTrue(messageStr.contains(lcpDispatchMessage));

    }

    assertLaneChangePlanState(laneChangePlanGKey, LaneChangePlanStatusEnum.DISPATCHED);
  }

  /**
   * The plan is tied to a work instruction, so it must wait until that move is done. The test
   * checks the state before and after the move completes.
   */
  @Test
  public void testDispatchCriteria() {
    final RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
    harness().writeModel(builder);

    // Creates a CONFIRMED plan for crane 0 that requires the lift work instruction of move 0.
    final Long laneChangePlanGKey = createLaneChangeForFirstCraneAndMove(builder);

    //Crane is available
    try (TestBentoServer bentoServer = startBentoServer()) {
      // First run: the required work instruction is still open, so the crane stays in the model.
      final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
      Assert.assertEquals("unexpected number of cranes", 1, model.getCranes().size());
    }

    session().openAndRun(() -> {
      final LaneChangePlan p = getEntity(LaneChangePlan.class, laneChangePlanGKey);
      Assert.assertNotNull(p);
      // The plan is still CONFIRMED, which shows the unmet criteria kept it from dispatching.
      Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, p.getLcpStatus());
    });

    //Run dispatcher to dispatch move of required work instruction(s)
    final IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();

    // Completing that move satisfies the plan's execution criteria.
    completeDispatchedMove(dispatchRequest);

    //Crane is now excluded for dispatch of lane change plan
    try (TestBentoServer bentoServer = startBentoServer()) {
      // Second run: the criteria are now met, so the plan is dispatched and its crane is removed,
      // leaving zero cranes.
      final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
      Assert.assertEquals("unexpected number of cranes", 0, model.getCranes().size());
    }

    assertLaneChangePlanState(laneChangePlanGKey, LaneChangePlanStatusEnum.DISPATCHED);
  }

  /**
   * Loads the plan in a fresh session and asserts its stored status. longValue throws
   * NullPointerException if the key is null.
   */
  private void assertLaneChangePlanState(Long inLaneChangePlanGKey, LaneChangePlanStatusEnum inState) {
    session().openAndRun(() -> {
      final LaneChangePlan p = getEntity(LaneChangePlan.class, inLaneChangePlanGKey.longValue());
      Assert.assertNotNull(p);
      Assert.assertEquals(inState, p.getLcpStatus());
    });
  }

  /**
   * Saves a CONFIRMED plan for the builder's first crane, from block A1 to block A2 in the
   * builder's lane, and returns its key.
   */
  private Long createLaneChangeForFirstCraneAndMove(RtgModelBuilder inBuilder) {
    return session().openAndGet(() -> {
      final AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      final Long cheGkey = inBuilder.crane(0).getCheGkey();
      final Long binGroupGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, inBuilder.getLaneName())).getBgpGkey();
      // Looks up the block by name. orElse(null) followed by assertNotNull turns a missing block
      // into a clear assertion failure instead of a later NullPointerException.
      final IBlock blockA1 = inBuilder.getAllBlocks().stream()
          .filter(b -> "A1".equals(b.getBlockName()))
          .findFirst()
          .orElse(null);
      Assert.assertNotNull(blockA1);

      final IBlock blockA2 = inBuilder.getAllBlocks().stream()
          .filter(b -> "A2".equals(b.getBlockName()))
          .findFirst()
          .orElse(null);
      Assert.assertNotNull(blockA2);

      final LaneChangePlan p = new LaneChangePlan(cheGkey, binGroupGkey, blockA1.getBlockGkey(), blockA2.getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
      // The path text is only stored on the plan. No test in this file checks it against a
      // message.
      p.setLcpPathMessage("Lane A");

      //Tie up work instruction
      final Long liftWiGkey = inBuilder.move(0).getLiftWiGkey();
      final LaneChangeExecutionCriteria criteria = new LaneChangeExecutionCriteria();
      criteria._requiredWiGkeys.add(liftWiGkey);
      p.setLcpExecutionCriteria(new Gson().toJson(criteria));

      getHibernateApi().save(p);
      return p.getLaneChangePlanGkey();
    });
  }

  /**
   * Two cranes each have an assigned move in block A1, at row 1 and at row 5. Only crane one has a
   * plan, and that plan requires crane one's move.
   */
  @Test
  public void testIllegalAssignments() throws Exception {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    // The crane's last known position is the start coordinate of its move, A1 at 1,1,1.
    IRtgCrane craneOne = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));

    IRtgMove moveOne = builder
        .createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("A1", 1, 2, 1))
        .assignTo(craneOne).writeRtgMoveEntity();

    IRtgCrane craneTwo = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));

    final IRtgMove moveTwo = builder
        .createIntrastackMove().from(builder.coordinate("A1", 5, 1, 1))
        .to(builder.coordinate("A1", 5, 2, 1))
        .assignTo(craneTwo).writeRtgMoveEntity();

    // Written only after both moves and cranes are built, so the harness stores them all together.
    harness().writeModel(builder);

    final Long laneChangePlanGKey = session().openAndGet(() -> {
      final AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      final Long cheGkey = craneOne.getCheGkey();
      final Long binGroupGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builder.getLaneName())).getBgpGkey();

      // Origin block is null and the destination is A1 in the same lane. The plan is CONFIRMED but
      // unmet, so it stays undispatched.
      final LaneChangePlan p = new LaneChangePlan(cheGkey, binGroupGkey, null, builder.block("A1").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);

      //Tie up work instruction
      final Long liftWiGkey = moveOne.getLiftWiGkey();
      final LaneChangeExecutionCriteria criteria = new LaneChangeExecutionCriteria();
      criteria._requiredWiGkeys.add(liftWiGkey);
      p.setLcpExecutionCriteria(new Gson().toJson(criteria));

      getHibernateApi().save(p);
      return p.getLaneChangePlanGkey();
    });

    // Runs without a bento server, since this test checks only the model and no messages.
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

    // Both cranes remain, because the plan's required work instruction is still open.
    Assert.assertEquals("unexpected number of cranes", 2, model.getCranes().size());

    IRtgCrane realCraneOne = model.findCraneByName(craneOne.getCheName());
    IRtgCrane realCraneTwo = model.findCraneByName(craneTwo.getCheName());

    // Finds the model's moves by container id. get() throws NoSuchElementException if the provider
    // left a move out.
    IRtgMove realMoveOne = model.getMoves().stream().filter(move -> moveOne.getContainerId().equals(move.getContainerId())).findFirst().get();
    IRtgMove realMoveTwo = model.getMoves().stream().filter(move -> moveTwo.getContainerId().equals(move.getContainerId())).findFirst().get();

    IllegalAssignments<IRtgMove, IRtgCrane> illegalAssignments = model.getIllegalAssignments();

    // Crane two may not take move one because the plan claims that move for crane one. This must
    // be the only reason given.
    Set<String> lcpCraneReasons = illegalAssignments.getReasonsForIllegalAssignment(realMoveOne, Collections.singleton(realCraneTwo));
    Assert.assertEquals(1, lcpCraneReasons.size());
    Assert.assertTrue("Missing expected reason for illegal assignment", lcpCraneReasons.contains("JOB_CLAIMED_BY_LCP_CHE"));

    // Crane one may not take move two because a crane with a plan is limited to the plan's
    // required work. This must be the only reason given.
    Set<String> otherCraneReasons = illegalAssignments.getReasonsForIllegalAssignment(realMoveTwo, Collections.singleton(realCraneOne));
    Assert.assertEquals(1, otherCraneReasons.size());
    Assert.assertTrue("Unexpected expected reason for illegal assignment", otherCraneReasons.contains("CHE_RESTRICTED_TO_LCP_REQUIREMENTS"));

    session().openAndRun(() -> {
      // The plan is still CONFIRMED after the run, so computing the restrictions does not change
      // the plan.
      final LaneChangePlan p = HibernateApi.getInstance().get(LaneChangePlan.class, laneChangePlanGKey.longValue());
      Assert.assertNotNull(p);
      Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, p.getLcpStatus());
    });

  }

  /**
   * A plan that is already DISPATCHED must remove its crane from the origin lane's model, even
   * with no execution criteria.
   */
  @Test
  public void testRemoveCranesWithDispatchedLaneChangePlans() {
    final RtgModelBuilder builderA = RtgModelFactory.createIntrastackMoves(1);
    // Adds a second crane next to crane 0, which createIntrastackMoves already made.
    builderA.createCrane().coveringEntireLane();

    final RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();

    harness().writeModels(builderA, builderB);

    session().openAndRun(() -> {
      final AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      final Long cheGkey = builderA.crane(0).getCheGkey();
      final Long binGroupGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builderA.getLaneName())).getBgpGkey();

      // The destination block BB is in lane B, which is why builderB is written too.
      final LaneChangePlan p = new LaneChangePlan(cheGkey, binGroupGkey, null, builderB.block("BB").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
      getHibernateApi().save(p);
    });

    final IRtgModel model = runRtgSequencerDataProvider(builderA.getLaneName());

    Assert.assertEquals("unexpected number of cranes", 1, model.getCranes().size());
    IRtgCrane crA1 = Iterables.getOnlyElement(model.getCranes());

    // Crane 0 holds the dispatched plan, so only crane 1 may remain.
    Assert.assertEquals("unexpected crane", crA1.getCheName(), builderA.crane(1).getCheName());
  }

  @Test
  public void testComponentIsPresentInConfigProvider() {
    // Both system sequencer configs, the normal one and the single-WI one, must include the
    // component. Otherwise none of the behaviour above would run in the system.
    final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
    Assert.assertNotNull(configProvider.getComponent(RtgLaneChangeComponent.class));

    final RtgSequencerTestConfigProvider configProvider1 = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
    Assert.assertNotNull(configProvider1.getComponent(RtgLaneChangeComponent.class));
  }

  @Test
  public void testIsReadyToDispatchNullExecutionCriteria() {
    // The mock is a default EasyMock mock, so any unexpected call fails the test. Because only
    // getLcpExecutionCriteria is stubbed, the component must not try to parse criteria when the
    // raw value is null.
    final LaneChangePlan lcp = EasyMock.createMock(LaneChangePlan.class);
    EasyMock.expect(lcp.getLcpExecutionCriteria()).andReturn(null).anyTimes();
    EasyMock.replay(lcp);

    final RtgLaneChangeComponent component = new RtgLaneChangeComponent();

    // No criteria at all means nothing to wait for, so the plan counts as ready.
    Assert.assertTrue(component.isReadyToDispatch(lcp));
  }

  @Test
  public void testIsReadyToDispatchInvalidExecutionCriteria() {
    final LaneChangePlan lcp = EasyMock.createMock(LaneChangePlan.class);
    // The raw criteria text is non-empty but yields no parsed criteria. The component must then
    // report the plan as not ready rather than ignore the criteria.
    EasyMock.expect(lcp.getLcpExecutionCriteria()).andReturn("non-empty-string").anyTimes();
    EasyMock.expect(lcp.getExecutionCriteria()).andReturn(Optional.empty()).anyTimes();
    EasyMock.replay(lcp);

    final RtgLaneChangeComponent component = new RtgLaneChangeComponent();

    Assert.assertFalse(component.isReadyToDispatch(lcp));
  }

  @Test
  public void testIsReadyToDispatchEmptyExecutionCriteria() {
    final LaneChangePlan lcp = EasyMock.createMock(LaneChangePlan.class);
    // Like the null case, an empty string is treated as having no criteria, and
    // getExecutionCriteria is not stubbed, so it must not be called.
    EasyMock.expect(lcp.getLcpExecutionCriteria()).andReturn("").anyTimes();
    EasyMock.replay(lcp);

    final RtgLaneChangeComponent component = new RtgLaneChangeComponent();

    Assert.assertTrue(component.isReadyToDispatch(lcp));
  }

  /**
   * Manned CHE path: the component is expected to resolve the CHE, see that it is not automated,
   * and call makeCheAvailable on the control manager bean.
   */
  @Test
  public void testMaybeMakeCheAvailableManned() throws BizViolation {
    // Negative key, so it cannot clash with a persisted CHE. The mocks resolve it regardless.
    final Long cheGkey = -1L;

    final Che che = EasyMock.createMock(Che.class);
    EasyMock.expect(che.isAutomatedChe()).andReturn(false);

    final LaneChangePlan lcp = EasyMock.createMock(LaneChangePlan.class);
    // times(2) matches the two reads this path makes: one to resolve the CHE and one to pass to
    // makeCheAvailable.
    EasyMock.expect(lcp.getLcpCheGkey()).andReturn(cheGkey).times(2);

    // A nice mock returns default values for calls that are not set up, so control manager calls
    // other than makeCheAvailable do not fail the test.
    final IControlManager controlManager = EasyMock.createNiceMock(IControlManager.class);
    controlManager.makeCheAvailable(cheGkey);
    EasyMock.expectLastCall();

    final N4Resolver n4resolver = EasyMock.createMock(N4Resolver.class);
    EasyMock.expect(n4resolver.getEntity(Che.class, cheGkey)).andReturn(che);
    // The control manager is looked up by bean name through the resolver, so the component needs
    // the resolver set before the call.
    EasyMock.expect(n4resolver.getRoasteryBean("controlManager")).andReturn(controlManager);

    EasyMock.replay(che, lcp, controlManager, n4resolver);

    final RtgLaneChangeComponent component = new RtgLaneChangeComponent();
    component.setN4Resolver(n4resolver);

    component.maybeMakeCheUnavailable(lcp);

    //Verify that lcp method called
    EasyMock.verify(lcp);
  }

  /**
   * Automated CHE path: the CHE key is read only once, and the resolver is not set up to return a
   * control manager bean. If the component asked for one, the strict mock would fail the test, so
   * this path must not touch the control manager.
   */
  @Test
  public void testMaybeMakeCheAvailableAuto() throws BizViolation {
    final Long cheGkey = -1L;

    final Che che = EasyMock.createMock(Che.class);
    EasyMock.expect(che.isAutomatedChe()).andReturn(true);

    final LaneChangePlan lcp = EasyMock.createMock(LaneChangePlan.class);
    // One read, just to resolve the CHE. A second read would fail verify below.
    EasyMock.expect(lcp.getLcpCheGkey()).andReturn(cheGkey).times(1);

    final N4Resolver n4resolver = EasyMock.createMock(N4Resolver.class);
    EasyMock.expect(n4resolver.getEntity(Che.class, cheGkey)).andReturn(che);

    EasyMock.replay(che, lcp, n4resolver);

    final RtgLaneChangeComponent component = new RtgLaneChangeComponent();
    component.setN4Resolver(n4resolver);

    component.maybeMakeCheUnavailable(lcp);

    //Verify that lcp method called
    EasyMock.verify(lcp);
  }

  /**
   * Crane A's plan requires a work instruction from a move in lane B, its destination lane. The
   * test checks that this does not hold the plan back in lane A.
   */
  @Test
  public void testLaneChangeIsAllowWhenRemainingWorkIsInDiffLane() {
    final RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    final RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();

    final IRtgCrane craneA = builderA.createCrane().coveringEntireLane().withLastKnownPosition(builderA.coordinate("A1", 1, 1, 1));

    // The move is created in lane B but never assigned or written with writeRtgMoveEntity, unlike
    // the moves in testIllegalAssignments.
    final IRtgMove moveInLaneB = builderB
        .createIntrastackMove().from(builderB.coordinate("BB", 1, 1, 1))
        .to(builderB.coordinate("BB", 2, 1, 1));

    harness().writeModels(builderA, builderB);

    final Long laneChangePlanGKey = session().openAndGet(() -> {
      final AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();

      final Long cheGkey = craneA.getCheGkey();
      final Long binGroupGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, builderA.getLaneName())).getBgpGkey();

      //Add active LCP for crane A where the destination lane is B
      final LaneChangePlan p = new LaneChangePlan(cheGkey, binGroupGkey, null, builderB.block("BB").getBlockGkey());
      p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);

      //Require the work instruction of the move in lane B
      final Long liftWiGkey = moveInLaneB.getLiftWiGkey();
      final LaneChangeExecutionCriteria criteria = new LaneChangeExecutionCriteria();
      criteria._requiredWiGkeys.add(liftWiGkey);
      p.setLcpExecutionCriteria(new Gson().toJson(criteria));

      getHibernateApi().save(p);
      return p.getLaneChangePlanGkey();
    });

    //Trigger sequencer data provider
    runRtgSequencerDataProvider(builderA.getLaneName());

    //Confirm that Lane Change was dispatched
    session().openAndRun(() -> {
      final LaneChangePlan lcp = getEntity(LaneChangePlan.class, laneChangePlanGKey);
      // DISPATCHED even though the required work instruction was not completed, because that work
      // lies in the lane the crane is going to.
      Assert.assertEquals(LaneChangePlanStatusEnum.DISPATCHED, lcp.getLcpStatus());
    });
  }

  private TestBentoServer startBentoServer() {
    // Fixed port 8888, so only one server may run at a time. That is why each test closes its
    // server before starting another.
    return new TestBentoServer(8888).start();
  }
}
