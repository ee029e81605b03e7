/*
 * Exercises the component that brings RTG cranes into a lane, checking the zones, plan statuses
 * and crane status calls it produces. Most tests build lanes and cranes with RtgModelBuilder,
 * write them through the harness, and then either run the full sequencer data provider for a lane
 * or call one component method directly. They then read back CheZone rows, LaneChangePlan statuses
 * or the resulting IRtgModel. Database work runs inside session().openAndRun blocks, and data set
 * up in one block is read back in a later block or sequencer run. The remaining tests use EasyMock
 * mocks and an N4ResolverOverride, so status updates and plan completion run without the database.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.hbr.LaneChangePlanHbr;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.resolver.N4ResolverOverride;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

import static com.talbero.argo.ArgoPropertyKeys.CHE_AVAILABILITY_RESPONSE_FAILED;
import static com.talbero.control.business.rtg.RtgTestUtils.getRtgSequencerConfigForSystem;
import static com.talbero.control.business.rtg.RtgTestUtils.getRtgSequencerConfigForTests;
import static com.talbero.control.business.rtg.RtgTestUtils.getRtgSequencerSingleWiConfigForSystem;
import static com.talbero.control.business.rtg.builder.RtgModelBuilder.IS_AUTO;
import static com.talbero.control.business.rtg.builder.RtgModelBuilder.RTG_CHE_STATUS_ENUM;
import static com.talbero.control.portal.optimization.rtg.model.IRtgCrane.CHE_STATUS_ENUM;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Relies on inherited or mixed-in helpers (harness(), session(), newBuilderForLaneA/B,
 * runRtgSequencerDataProvider, getEntity, _loggers) rather than setting up its own yard data.
 */
public class LaneEntryAutomationComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

  private static final Logger LOGGER = Logger.getLogger(LaneEntryAutomationComponentSaTestSuite.class);

  /**
   * Lane change with LCP and level 2 handoff.
   */
  @Test
  public void testLaneChangeWithLcpL2() {
    // The crane belongs to lane A's builder but its last known position is a stack in block B, and
    // it is UNAVAIL. The model therefore holds it in lane A while the yard places it in lane B.
    RtgModelBuilder builderA = newBuilderForLaneA();
    RtgModelBuilder builderB = newBuilderForLaneB();
    IRtgCrane crane = builderA.createCrane().coveringEntireLane().withProperty(RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL)
        .withLastKnownPosition(builderB.stack("B", 1, 1));
    // Both lanes are written before the session below, because the plan needs block B's bin gkey
    // from builderB.
    harness().writeModel(builderA);
    harness().writeModel(builderB);
    String originBlock = "A1";
    String destinationBlock = "B";

    //create lcp
    session().openAndRun(() -> {
                           Che che = getEntity(Che.class, crane.getCheGkey());
                           Long destinationBlockGkey = builderB.block("B").getBinGkey();
                           // DISPATCHED is one of the statuses that
                           // testFindActiveLaneChangePlansEndingInThisLane shows counts as active,
                           // so the lane B run treats this plan as pending for the crane.
                           LaneChangePlan plan = new LaneChangePlan(crane.getCheGkey(), 1L, 1L, destinationBlockGkey);
                           plan.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
                           getHibernateApi().save(plan);
                         }
    );

    //add ranges on lane A; these will be removed by subsequent call
    runRtgSequencerDataProvider(builderA.getLaneName());

    //trigger move to laneB and add ranges
    IRtgModel modelB = runRtgSequencerDataProvider(builderB.getLaneName());


    // After the lane B run, every zone left for the crane names block B, so the zones from the
    // lane A run did not survive. The crane also shows up as the first crane of lane B's model.
    session().openAndRun(() -> {
                           // queryAllCheZonesForChe is given a freshly loaded Che, because the
                           // builder's crane only carries the gkey.
                           List<CheZone> zones = CheZone.queryAllCheZonesForChe(getEntity(Che.class, crane.getCheGkey()));
                           zones.forEach(z -> assertTrue(z.getChezoneSelBlock().contains("B")));
                           assertEquals(crane.getCheGkey(), modelB.getCranes().get(0).getCheGkey());
                         }
    );
  }

  /**
   * Test the process when a Che is set to working the any zones associated that are auto generated will be deleted.
   */
  @Test
  public void testCheZoneAutomationDisabledWithLcpAutoCheL2() {
    // Two automated cranes cover the whole lane and start UNAVAIL, one parked in A1 and one in A2.
    RtgModelBuilder builder = newBuilderForLaneA();
    IRtgCrane crane1 = builder.createCrane().coveringEntireLane().withProperty(IS_AUTO, true)
        .withProperty(RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL)
        .withLastKnownPosition(builder.stack("A1", 1, 1));
    IRtgCrane crane2 = builder.createCrane().coveringEntireLane().withProperty(IS_AUTO, true)
        .withProperty(RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL)
        .withLastKnownPosition(builder.stack("A2", 1, 1));
    harness().writeModel(builder);

    // Switching both cranes to WORKING is what gives each of them two zones, as the assertions
    // that follow check. Lane A's blocks in these tests are A1 and A2.
    session().openAndRun(() -> {
                           //Set the ches to working.
                           getEntity(Che.class, crane1.getCheGkey())
                               .updateCheStatusEnum(CheStatusEnum.WORKING, new Date());
                           getEntity(Che.class, crane2.getCheGkey())
                               .updateCheStatusEnum(CheStatusEnum.WORKING, new Date());

                           //Test that the ches have 2 auto CheZone each.
                           assertEquals(2, CheZone.queryAllCheZonesForChe(getEntity(Che.class, crane1.getCheGkey())).size());
                           assertEquals(2, CheZone.queryAllCheZonesForChe(getEntity(Che.class, crane2.getCheGkey())).size());

                           //Delete the auto CheZones for the ches
                           CheZone.deleteCheZonesInYardByCheId(getEntity(Che.class, crane1.getCheGkey()).getCheId(),
                                                               ContextHelper.getThreadYard().getYrdGkey()
                           );
                           // Zones are deleted by che id within the thread's yard for both cranes,
                           // so the next sequencer run starts with no zones at all.
                           CheZone.deleteCheZonesInYardByCheId(getEntity(Che.class, crane2.getCheGkey()).getCheId(),
                                                               ContextHelper.getThreadYard().getYrdGkey()
                           );
                         }
    );

    // Both the lane change and lane entry components are removed, so this run cannot add zones
    // back through either of them.
    RtgSequencerTestConfigProvider configProvider = getRtgSequencerConfigForTests();
    configProvider.removeComponent(RtgLaneChangeComponent.class);
    configProvider.removeComponent(LaneEntryAutomationComponent.class);
    runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

    // With both components removed, the run leaves each crane with no zones, which sets up the
    // user-zone check.
    session().openAndRun(() -> {
                           //Test that the ches don't have any CheZone
                           assertEquals(0, CheZone.queryAllCheZonesForChe(getEntity(Che.class, crane1.getCheGkey())).size());
                           assertEquals(0, CheZone.queryAllCheZonesForChe(getEntity(Che.class, crane2.getCheGkey())).size());

                           //Add user zones
                           StackBlock blockA1 = getEntity(StackBlock.class, builder.findBlockByName("A1").getBlockGkey());
                           // A single zone per crane is added by hand, on A1 for the first crane
                           // and on A2 for the second.
                           CheZone.createCheZone(getEntity(Che.class, crane1.getCheGkey()),
                                                 ContextHelper.getThreadYard(),
                                                 blockA1
                           );
                           StackBlock blockA2 = getEntity(StackBlock.class, builder.findBlockByName("A2").getBlockGkey());
                           CheZone.createCheZone(getEntity(Che.class, crane2.getCheGkey()),
                                                 ContextHelper.getThreadYard(),
                                                 blockA2
                           );
                         }
    );

    //Run the sequencer again.
    RtgSequencerTestConfigProvider configProvider1 = getRtgSequencerConfigForTests();
    // The second provider is trimmed the same way, so this run also excludes both components.
    configProvider1.removeComponent(RtgLaneChangeComponent.class);
    configProvider1.removeComponent(LaneEntryAutomationComponent.class);
    runRtgSequencerDataProvider(builder.getLaneName(), configProvider1);

    // The hand-made zones survive the second run: each crane still has exactly one zone.
    session().openAndRun(() -> {
                           //Test that the ches have one user zone each.
                           assertEquals(1, CheZone.queryAllCheZonesForChe(getEntity(Che.class, crane1.getCheGkey())).size());
                           assertEquals(1, CheZone.queryAllCheZonesForChe(getEntity(Che.class, crane2.getCheGkey())).size());
                         }
    );
  }

  /**
   * Lane change without LCP and level 2 handoff.
   */
  @Test
  public void testLaneChangeWithoutLcpL2() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    RtgModelBuilder builderB = newBuilderForLaneB();
    // The crane sits in block B and has no RTG status override, so it keeps the default WORKING
    // status that other tests assert.
    IRtgCrane crane = builderB.createCrane().withLastKnownPosition(builderB.stack("B", 1, 1));
    harness().writeModel(builderA);
    harness().writeModel(builderB);
    String originBlock = "A1";
    String destinationBlock = "B";

    // The crane gets a zone on A1 of lane A and has no lane change plan. This covers a crane whose
    // ranges sit on an old lane with no plan behind them.
    session().openAndRun(() -> {
      StackBlock blockOrigin = getEntity(StackBlock.class, builderA.findBlockByName("A1").getBlockGkey());
      CheZone.createCheZone(getEntity(Che.class, crane.getCheGkey()), ContextHelper.getThreadYard(), blockOrigin);
    });

    //add ranges on lane A
    runRtgSequencerDataProvider(builderA.getLaneName());

    //trigger move to laneB and add ranges
    runRtgSequencerDataProvider(builderB.getLaneName());


    // Once both runs finish, every remaining zone names B, so the component moved the crane's
    // ranges even though no plan existed.
    session().openAndRun(() -> {
      List<CheZone> zones = CheZone.queryAllCheZonesForChe(getEntity(Che.class, crane.getCheGkey()));
      zones.forEach(z -> assertTrue(z.getChezoneSelBlock().contains("B")));
    });
  }

  /**
   * Calls maybeUpdateCheRangesForOneChe directly on a crane of lane B whose only zone lies in lane
   * A's block A1.
   */
  @Test
  public void testMaybeUpdateCheRangesExistOnOldLane() {
    RtgModelBuilder builderA = newBuilderForLaneA();
    RtgModelBuilder builderB = newBuilderForLaneB();
    // The crane has no last known position or status override, so its status is the default
    // WORKING, as asserted below.
    IRtgCrane crane = builderB.createCrane();

    harness().writeModel(builderA);
    harness().writeModel(builderB);
    String originBlock = "A1";
    String destinationBlock = "B";

    session().openAndRun(() -> {
      StackBlock blockOrigin = getEntity(StackBlock.class, builderA.findBlockByName("A1").getBlockGkey());
      Che che = getEntity(Che.class, crane.getCheGkey());
      assertEquals(CheStatusEnum.WORKING, che.getCheStatusEnum());

      //add ranges on lane A
      Yard yard = ContextHelper.getThreadYard();
      CheZone.createCheZone(che, yard, blockOrigin);
    });

    session().openAndRun(() -> {
      // The component is wired by hand instead of by the sequencer: the context carries builderB
      // as the RTG model and _blockGroup is lane B.
      LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
      IRtgDataProviderContext context = new BasicRtgDataProviderContext();
      context.putValue(IRtgDataProviderContext.RTG_MODEL, builderB);

      component._context = context;
      component._blockGroup = builderB.getRtgLane();
      component.maybeUpdateCheRangesForOneChe(crane);
      // Pending changes are flushed so that the query below, in the same session, sees the zones
      // the component wrote.
      HibernateApi.getInstance().flush();

      //trigger move to laneB and add ranges
      List<CheZone> zones = CheZone.queryAllCheZonesForChe(getEntity(Che.class, crane.getCheGkey()));
      zones.forEach(z -> assertTrue(z.getChezoneSelBlock().contains("B")));

      // The crane object in memory is updated as well as the database, and each of its ranges
      // names block B.
      List<IBlockRange> ranges = crane.getCheRanges();
      ranges.forEach(r -> assertTrue(r.getBlockName().contains("B")));
    });
  }

  /**
   * Auto completing LCP with level 2 handoff, because comodel state is stale.
   */
  @Test
  public void testAutoCompleteL2() {
    // A typed key stores each crane's plan gkey on the crane itself, so the assertions after the
    // run can find each plan again.
    TypedKey<Long> lcpGkey = TypedKey.longKey("LCP_GKEY");

    // Four cranes are built: an idle UNAVAIL one in A2, a WORKING one in A1, one covering the lane
    // from A1 bay 5, and one with no position. Per the inline notes, plans for the cranes that
    // have reported a position are expected to be autocompleted.
    RtgModelBuilder builder = newBuilderForLaneA();

    //stale but idle crane, LCP will be autocompleted
    builder.createCrane().withLastKnownPosition(builder.stack("A2", 1, 1))
        .withProperty(RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

    //speed ahead crane, LCP will be autocompleted
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1))
        .withProperty(RTG_CHE_STATUS_ENUM, CheStatusEnum.WORKING);

    //another speed ahead crane
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 5, 1))
        .coveringEntireLane();

    //crane that has not reported in yet
    //we don't know where it is; LCPs won't be autocompleted
    builder.createCrane();

    harness().writeModel(builder);

    session().openAndRun(() -> {
                           // Each crane gets one DISPATCHED plan whose destination is block A1 of
                           // its own lane.
                           for (IRtgCrane crane : builder.getCranes()) {
                             Long cheGkey = crane.getCheGkey();
                             Long destinationBlock = builder.block("A1").getBinGkey();
                             LaneChangePlan plan = new LaneChangePlan(cheGkey, 1L, 1L, destinationBlock);
                             plan.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
                             getHibernateApi().save(plan);

                             // The plan gkey is available right after save, and it is stored on
                             // the crane under lcpGkey.
                             crane.putValue(lcpGkey, plan.getLaneChangePlanGkey());
                           }

                           // The last crane's position is set to unknown, so the component has
                           // nothing to compare its plan against.
                           Che che = getEntity(Che.class, builder.lastCrane().getGkey());
                           che.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
                         }
    );

    // One run of lane A's sequencer data provider both completes the plans and builds the model
    // checked below.
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

    // The model lists builder cranes 1 and 2 first, in that order.
    assertEquals("unexpected crane", builder.crane(1).getCheName(), model.getCranes().get(0).getCheName());
    assertEquals("unexpected crane", builder.crane(2).getCheName(), model.getCranes().get(1).getCheName());

    session().openAndRun(() -> {

                           // The stored gkey is cast to Serializable for the entity lookup.
                           LaneChangePlan p1 = getEntity(LaneChangePlan.class, (Serializable) builder.crane(1).findResource(lcpGkey));
                           assertEquals(LaneChangePlanStatusEnum.COMPLETED, p1.getLcpStatus());

                           LaneChangePlan p2 = getEntity(LaneChangePlan.class, (Serializable) builder.crane(2).findResource(lcpGkey));
                           assertEquals(LaneChangePlanStatusEnum.COMPLETED, p2.getLcpStatus());
                         }
    );

    session().openAndRun(() -> {

                           // Each crane whose plan was completed ends up with two zones.
                           Che che1 = getEntity(Che.class, builder.crane(1).getCheGkey());
                           assertEquals("unexpected number of che ranges", 2, CheZone.queryAllCheZonesForChe(che1).size());

                           Che che2 = getEntity(Che.class, builder.crane(2).getCheGkey());
                           assertEquals("unexpected number of che ranges", 2, CheZone.queryAllCheZonesForChe(che2).size());
                         }
    );
  }

  @Test
  public void testCompleteLaneChangePlan() {
    // No database is used: the resolver mock hands out the Hibernate mock, and the plan mock
    // records the status change.
    LaneChangePlan plan = createMock(LaneChangePlan.class);
    HibernateApi hibernateApi = createMock(HibernateApi.class);
    N4Resolver n4resolver = createMock(N4Resolver.class);
    // Three calls are expected: one resolver lookup of the Hibernate API, setting the status to
    // COMPLETED, and one flush.
    expect(n4resolver.getHibernateApi()).andReturn(hibernateApi);
    plan.setLcpStatus(LaneChangePlanStatusEnum.COMPLETED);
    expectLastCall();
    hibernateApi.flush();
    expectLastCall();

    // verify checks that each expected call happened exactly once. createMock does not check the
    // order of calls, and any unexpected call on these mocks throws.
    replay(hibernateApi, n4resolver, plan);

    LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
    // The resolver is injected before completeLaneChangePlan runs, since the method gets its
    // Hibernate API from the resolver.
    component.setN4Resolver(n4resolver);
    component.completeLaneChangePlan(plan);
    verify(hibernateApi, n4resolver, plan);
  }


  @Test
  public void testMaybeUpdateCheStatusAlreadyOnline() {
    Che che = createMock(Che.class);
    // For each sequenceable status, exactly one status read and one automation check are expected,
    // and the loop below calls the method once per status.
    for (CheStatusEnum e : Che.SEQUENCEABLE_CHE_STATUSES) {
      expect(che.getCheStatusEnum()).andReturn(e);
      expect(che.isAutomatedChe()).andReturn(false);
    }
    // getCheGkey is not expected and no resolver is set, so the method may only read the status
    // and the automation flag when the che is already sequenceable.
    replay(che);

    LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
    for (CheStatusEnum e : Che.SEQUENCEABLE_CHE_STATUSES) {
      component.maybeUpdateCheStatus(che);
    }
    verify(che);
  }


  @Test
  public void testMaybeUpdateCheStatusCallsMakeAvailableManned() throws BizViolation {
    // The gkey returned by the mock must be the same value that makeCheAvailable expects.
    Long cheGkey = 10002L;
    Che che = createMock(Che.class);
    // A manned che that is UNAVAIL is expected to read its status, its automation flag and its
    // gkey, and then to be made available.
    expect(che.getCheStatusEnum()).andReturn(CheStatusEnum.UNAVAIL);
    expect(che.isAutomatedChe()).andReturn(false);
    expect(che.getCheGkey()).andReturn(cheGkey);

    IControlManager controlManager = createMock(IControlManager.class);
    controlManager.makeCheAvailable(cheGkey);
    expectLastCall();

    N4ResolverOverride n4resolver = new N4ResolverOverride();
    // The control manager is found through the resolver as the "controlManager" bean of the
    // ROASTERY factory, so overriding that bean injects the mock.
    n4resolver.overrideBean(BeanFactoryKeyEnum.ROASTERY, "controlManager", controlManager);

    replay(che, controlManager);

    LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
    component.setN4Resolver(n4resolver);
    component.maybeUpdateCheStatus(che);

    verify(che, controlManager);
  }

  @Test
  public void testMaybeUpdateCheStatusCallsMakeAvailableAutoChe() throws BizViolation {
    Long cheGkey = 10002L;
    Che che = createMock(Che.class);
    // Only isAutomatedChe is expected, so for an automated che the method neither reads the status
    // nor calls the control manager. Either call would fail on the mocks.
    expect(che.isAutomatedChe()).andReturn(true);

    IControlManager controlManager = createMock(IControlManager.class);

    N4ResolverOverride n4resolver = new N4ResolverOverride();
    n4resolver.overrideBean(BeanFactoryKeyEnum.ROASTERY, "controlManager", controlManager);

    replay(che, controlManager);

    LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
    component.setN4Resolver(n4resolver);
    component.maybeUpdateCheStatus(che);

    verify(che, controlManager);
  }

  @Test
  public void testMaybeUpdateCheStatusThrowsException() throws BizViolation {
    Long cheGkey = 10002L;
    // The mock is named "che10002" so that this name can appear in the text of the logged error.
    Che che = createMock("che10002", Che.class);
    expect(che.getCheStatusEnum()).andReturn(CheStatusEnum.UNAVAIL);
    expect(che.isAutomatedChe()).andReturn(false);
    expect(che.getCheGkey()).andReturn(cheGkey);

    IControlManager controlManager = createMock(IControlManager.class);
    controlManager.makeCheAvailable(cheGkey);
    // makeCheAvailable throws a BizViolation here. The test has no expected exception, so it
    // passes only if maybeUpdateCheStatus handles the violation itself.
    expectLastCall().andThrow(BizViolation.create(
        BasicUserMessage.create(CHE_AVAILABILITY_RESPONSE_FAILED, che)));

    N4ResolverOverride n4resolver = new N4ResolverOverride();
    n4resolver.overrideBean(BeanFactoryKeyEnum.ROASTERY, "controlManager", controlManager);

    replay(che, controlManager);

    LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
    component.setN4Resolver(n4resolver);

    // An ERROR entry from the component's logger containing "che10002" must be recorded.
    _loggers.expect(LaneEntryAutomationComponent.class).withMessage("che10002", Level.ERROR);
    component.maybeUpdateCheStatus(che);

    verify(che, controlManager);
  }

  @Test
  public void testMaybeUpdateCheRangesNoneExist() {
    // The default crane is WORKING and has no zones, so the component is expected to create them.
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane();
    harness().writeModel(builder);

    session().openAndRun(() -> {
                           LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
                           // _blockGroup is the only field set, so this path works without a
                           // context.
                           component._blockGroup = builder.getRtgLane();

                           Che che = getEntity(Che.class, builder.lastCrane().getGkey());

                           assertEquals(CheStatusEnum.WORKING, che.getCheStatusEnum());

                           assertTrue("expecting no che zones", CheZone.queryAllCheZonesForChe(che).isEmpty());

                           component.maybeUpdateCheRangesForOneChe(builder.lastCrane());
                         }
    );

    // Reading in a new session shows the two zones were persisted: one per block of lane A.
    session().openAndRun(() -> {
                           Che che = getEntity(Che.class, builder.lastCrane().getGkey());
                           assertEquals("unexpected number of che zones", 2, CheZone.queryAllCheZonesForChe(che).size());
                         }
    );

  }

  @Test
  public void testMaybeUpdateCheRangesAlreadyExist() {
    RtgModelBuilder builder = newBuilderForLaneA();
    // coveringEntireLane gives the crane zones before the component runs.
    builder.createCrane().coveringEntireLane();
    harness().writeModel(builder);

    session().openAndRun(() -> {
                           Che che = getEntity(Che.class, builder.lastCrane().getGkey());
                           List<Long> origZoneGkeys = CheZone.queryAllCheZonesForChe(che).stream()
                               .map(z -> z.getChezoneGkey()).collect(Collectors.toList());

                           LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
                           component._blockGroup = builder.getRtgLane();

                           assertEquals(CheStatusEnum.WORKING, che.getCheStatusEnum());

                           // Zones that are already there must not be recreated: after the flush
                           // the gkeys are identical and in the same query order.
                           component.maybeUpdateCheRangesForOneChe(builder.lastCrane());

                           getHibernateApi().flush();

                           List<Long> foundZones = CheZone.queryAllCheZonesForChe(che).stream()
                               .map(z -> z.getChezoneGkey()).collect(Collectors.toList());
                           assertEquals(origZoneGkeys, foundZones);
                         }
    );
  }

  @Test
  public void testMaybeUpdateCheRangesNoneExistUnavailable() {
    RtgModelBuilder builder = newBuilderForLaneA();
    // An UNAVAIL crane with no zones is left alone: the next session finds zero zones.
    builder.createCrane().withProperty(RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
    harness().writeModel(builder);

    session().openAndRun(() -> {
                           LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
                           component._blockGroup = builder.getRtgLane();

                           Che che = getEntity(Che.class, builder.lastCrane().getGkey());

                           assertTrue("expecting no che zones", CheZone.queryAllCheZonesForChe(che).isEmpty());

                           component.maybeUpdateCheRangesForOneChe(builder.lastCrane());
                         }
    );

    session().openAndRun(() -> {
                           Che che = getEntity(Che.class, builder.lastCrane().getGkey());
                           assertEquals("unexpected number of che zones", 0, CheZone.queryAllCheZonesForChe(che).size());
                         }
    );
  }

  @Test
  public void testMaybeUpdateCheRangesNoneExistUnavailableWithLcp() {
    RtgModelBuilder builder = newBuilderForLaneA();
    // The crane is UNAVAIL and has no zones, which matches the preceding test until the che is
    // added to _soonToBeWorkingChes.
    builder.createCrane().withProperty(CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
    harness().writeModel(builder);

    session().openAndRun(() -> {
                           Che che = getEntity(Che.class, builder.lastCrane().getGkey());
                           assertTrue("expecting no che zones", CheZone.queryAllCheZonesForChe(che).isEmpty());

                           LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
                           component._blockGroup = builder.getRtgLane();
                           //Add crane in comodel
                           component._soonToBeWorkingChes.add(che);

                           component.maybeUpdateCheRangesForOneChe(builder.lastCrane());
                         }
    );

    session().openAndRun(() -> {
                           Che che = getEntity(Che.class, builder.lastCrane().getGkey());
                           assertEquals("unexpected number of che zones", 2, CheZone.queryAllCheZonesForChe(che).size());
                         }
    );
  }

  @Test
  public void testCreateCheZone() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane();
    harness().writeModel(builder);

    session().openAndRun(() -> {
                           IBlock blockA1 = builder.block("A1");

                           Che che = getEntity(Che.class, builder.lastCrane().getCheGkey());
                           LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
                           // createCheZone builds a zone for one whole block, taking rows from the
                           // block's first and last bay indices and columns from its first and
                           // last cell indices.
                           CheZone cheZone = component.createCheZone(che, blockA1);

                           // The zone is persisted, so both gkey and pkey are assigned; it also
                           // carries the che id and a yard.
                           assertNotNull(cheZone.getChezoneGkey());
                           assertNotNull(cheZone.getChezonePkey());
                           assertEquals(che.getCheId(), cheZone.getChezoneCheId());
                           assertEquals(blockA1.getFirstBayIndex(), cheZone.getChezoneSelFirstRow().intValue());
                           assertEquals(blockA1.getLastBayIndex(), cheZone.getChezoneSelLastRow().intValue());
                           assertEquals(blockA1.getFirstCellIndex(), cheZone.getChezoneSelFirstColumn().intValue());
                           assertEquals(blockA1.getLastCellIndex(), cheZone.getChezoneSelLastColumn().intValue());
                           assertNotNull(cheZone.getChezoneYard());
                         }
    );
  }

  @Test
  public void testFindActiveLaneChangePlansEndingInThisLane() {
    RtgModelBuilder builder = newBuilderForLaneA();
    IRtgCrane crane = builder.createCrane().coveringEntireLane();
    harness().writeModel(builder);

    // Only plans added to this set are expected back from the query.
    Set<Long> expectedResults = new HashSet<>();

    session().openAndRun(() -> {
                           // This plan and the next are DISPATCHED with destinations A1 and A2 in
                           // the lane, so both count as active plans ending in this lane.
                           LaneChangePlan plan = new LaneChangePlan(crane.getCheGkey(), 1L, 1L, builder.block("A1").getBinGkey());
                           plan.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
                           getHibernateApi().save(plan);
                           expectedResults.add(plan.getLaneChangePlanGkey());

                           LaneChangePlan plan1 = new LaneChangePlan(crane.getCheGkey(), 1L, 1L, builder.block("A2").getBinGkey());
                           plan1.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
                           getHibernateApi().save(plan1);
                           expectedResults.add(plan1.getLaneChangePlanGkey());

                           LaneChangePlan plan2 = new LaneChangePlan(crane.getCheGkey(), 1L, 1L, builder.block("A2").getBinGkey());
                           // CONFIRMED and CANCELED plans with destinations in the lane are left
                           // out of the results, as is plan4, which has no status set and a
                           // destination gkey not taken from the lane.
                           plan2.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
                           getHibernateApi().save(plan2);


                           LaneChangePlan plan3 = new LaneChangePlan(crane.getCheGkey(), 1L, 1L, builder.block("A1").getBinGkey());
                           plan3.setLcpStatus(LaneChangePlanStatusEnum.CANCELED);
                           getHibernateApi().save(plan3);

                           LaneChangePlan plan4 = new LaneChangePlan(crane.getCheGkey(), 1L, 1L, 3L);
                           getHibernateApi().save(plan4);
                         }
    );

    session().openAndRun(
        () -> {
          LaneEntryAutomationComponent component = new LaneEntryAutomationComponent();
          // The lane to search is given only through _blockGroup.
          component._blockGroup = builder.getRtgLane();

          // Results are compared by gkey as sets, so their order does not matter.
          Set<Long> plans = component.findActiveLaneChangePlansEndingInThisLane().stream()
              .map(LaneChangePlanHbr::getLaneChangePlanGkey).collect(Collectors.toSet());

          assertEquals(expectedResults, plans);
        });
  }

  @Test
  public void testComponentIsPresent() {
    // Both the single-WI and the standard system configs must register the component.
    RtgSequencerTestConfigProvider configProvider = getRtgSequencerSingleWiConfigForSystem();
    assertNotNull(configProvider.getComponent(LaneEntryAutomationComponent.class));

    configProvider = getRtgSequencerConfigForSystem();
    assertNotNull(configProvider.getComponent(LaneEntryAutomationComponent.class));
  }
}
