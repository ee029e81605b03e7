/*
 * Checks the yard crane balancer's load-demand reader on a single lane with one RTG. Most tests
 * build the lane with RtgModelBuilder, write it to the harness and run the data provider through a
 * test config provider. They then check the component's queried work instructions in _loadWis and
 * the model's demand sources, ranges and per-block demand for each time frame. Two tests call
 * addDemandToModel directly on EasyMock mocks, where the context supplies the model, demand mapper
 * and considered-moves set. The move-time source setting is written before every test.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.ycbalancer.config.YcBalancerTestConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandMapper;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.resolver.N4ResolverOverride;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.junit.Before;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * This test suite tests YcBalancerLoadDemandComponent with a single work instruction environment
 */
public class YcBalancerLoadDemandComponentSingleWiSaTestSuite extends BaseN4Test implements SingleWiRtgMixin, YcBalancerMixin {

  /**
   * Runs before each test so that every run reads move times from the same configured source; the
   * expected time frames in the EMT-based tests depend on which source supplies move times.
   */
  @Before
  public void useQuayCommanderEmt() {
    ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
    harness().writeModel(configModel);
  }

  /**
   * This test case verifies that loads that are either:
   * (a) rail loads
   * (b) vessel loads
   * are successfully picked up as demand sources
   */
  @Test
  public void testQueryLoadWisMoveKind() {
    // Each test starts from a fresh lane A with one crane covering the whole lane, so every stack
    // used below lies in that crane's area.
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    builder.createOutboundMove().withEmt(builder.now()).from(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(WiMoveKindEnum.VeslLoad);

    // The yard move is the negative case: it is absent from the expected set, so only vessel and
    // rail loads are queried.
    builder.createOutboundMove().withEmt(builder.now()).from(builder.coordinate("A1", 2, 1, 1))
        .withMoveKind(WiMoveKindEnum.YardMove);

    builder.createOutboundMove().withEmt(builder.now()).from(builder.coordinate("A1", 3, 1, 1))
        .withMoveKind(WiMoveKindEnum.RailLoad);

    harness().writeModel(builder);

    YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
    IYcBalancerModel model = runYcBalancerDataProvider(configProvider);

    // Builder move indexes follow creation order: 0 is the vessel load, 1 the yard move and 2 the
    // rail load.
    Set<Long> expectedGkeys = Sets.newHashSet(builder.move(0).getCarryWiGkey(), builder.move(2).getCarryWiGkey());
    YcBalancerLoadDemandComponent component = configProvider.getComponent(YcBalancerLoadDemandComponent.class);
    // _loadWis is read straight after the run; comparing gkey sets ignores the order of the query
    // result.
    assertEquals("unexpected wi gkeys", expectedGkeys, component._loadWis.stream().map(WorkInstructionHbr::getWiGkey).collect(Collectors.toSet()));

    assertTrue(model.getDemandProfile().getAllDemandSources().stream().anyMatch(s -> s.getMoveKind() == WiMoveKindEnum.VeslLoad));
    assertTrue(model.getDemandProfile().getAllDemandSources().stream().anyMatch(s -> s.getMoveKind() == WiMoveKindEnum.RailLoad));

  }

  /**
   * This test case checks that the correct demand will be generated for vessel loads within T0 through T5
   */
  @Test
  public void testQueryLoadWisEmt() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // EMTs are 5 minutes before now, then 15, 55 and 65 minutes after now, each in a different row
    // of bay 5 of block A1.
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowMinus(5, TimeUnit.MINUTES)).from(builder.coordinate("A1", 5, 1, 1));
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(15, TimeUnit.MINUTES)).from(builder.coordinate("A1", 5, 2, 1));
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(55, TimeUnit.MINUTES)).from(builder.coordinate("A1", 5, 3, 1));
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(65, TimeUnit.MINUTES)).from(builder.coordinate("A1", 5, 4, 1));
    //No EMT for this move
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 6, 1, 1));

    harness().writeModel(builder);

    YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
    IYcBalancerModel model = runYcBalancerDataProvider(configProvider);

    YcBalancerLoadDemandComponent component = configProvider.getComponent(YcBalancerLoadDemandComponent.class);
    Set<Long> queriedWiGkeys = component._loadWis.stream().map(WorkInstructionHbr::getWiGkey).collect(Collectors.toSet());
    // Only the first three moves (EMT -5, +15 and +55 minutes) are expected in the query; the +65
    // minute move and the move without an EMT are left out.
    Set<Long> expectedWiGkeys = builder.getMoves().subList(0, 3).stream().map(IRtgMove::getCarryWiGkey).collect(Collectors.toSet());
    assertEquals("unexpected work instructions found", expectedWiGkeys, queriedWiGkeys);

    IDemandValues demandValues = model.getDemandValues();
    assertNotNull("No demand values have been created!", demandValues);
    // Each queried move adds 1.0 to block A1: -5 minutes lands in T0, +15 in T1 and +55 in T5, so
    // T2 to T4 stay at 0.0.
    assertEquals(1.0d, demandValues.getDemandForBlock(builder.block("A1"), DemandTimeFrame.T0), 0.0d);
    assertEquals(1.0d, demandValues.getDemandForBlock(builder.block("A1"), DemandTimeFrame.T1), 0.0d);
    assertEquals(0.0d, demandValues.getDemandForBlock(builder.block("A1"), DemandTimeFrame.T2), 0.0d);
    assertEquals(0.0d, demandValues.getDemandForBlock(builder.block("A1"), DemandTimeFrame.T3), 0.0d);
    assertEquals(0.0d, demandValues.getDemandForBlock(builder.block("A1"), DemandTimeFrame.T4), 0.0d);
    assertEquals(1.0d, demandValues.getDemandForBlock(builder.block("A1"), DemandTimeFrame.T5), 0.0d);

    // The count of demand ranges matches the three queried moves.
    assertEquals(3L, model.getDemandProfile().getAllDemandRanges().size());
  }

  /**
   * This test verifies that the addDemandToModel() method does not consider a WorkInstruction that has already previously been
   * considered
   */
  @Test
  public void testAddDemandToModelConsideredMoves() {
    Long wiGkey = 20003L;
    // The considered set already holds the instruction's gkey, so addDemandToModel has to skip it.
    Set<Long> consideredMoves = Sets.newHashSet(wiGkey);
    // Default EasyMock mocks fail on any call that was not expected, so a position or stage lookup
    // on this instruction after the gkey check would fail the test.
    WorkInstruction wi = createMock(WorkInstruction.class);
    IYcBalancerModel model = createMock(IYcBalancerModel.class);
    IYcBalancerDataProviderContext context = createMock(IYcBalancerDataProviderContext.class);
    IDemandMapper demandMapper = createMock(IDemandMapper.class);

    expect(context.getModel()).andReturn(model);
    expect(context.getValue(IYcBalancerDataProviderContext.DEMAND_MAPPER)).andReturn(demandMapper);
    expect(context.getValue(IYcBalancerDataProviderContext.MOVES_CONSIDERED)).andReturn(consideredMoves);
    expect(wi.getWiGkey()).andReturn(wiGkey);
    // The model, mapper, considered set and reference date are each expected once, so
    // addDemandToModel reads them up front even when it then skips every instruction.
    expect(model.getReferenceDate()).andReturn(new Date());

    replay(wi, model, context, demandMapper);
    YcBalancerLoadDemandComponent component = new YcBalancerLoadDemandComponent();
    component.setContext(context);

    component.addDemandToModel(Collections.singletonList(wi));

    // verify also fails if any expected call, such as getReferenceDate, never happened.
    verify(wi, model, context, demandMapper);
  }

  /**
   * This test verifies that the addDemandToModel() method logs a WARN and moves to the next WI when the
   * Coordinate of the origin of the WorkInstruction cannot be determined
   */
  @Test
  public void testAddDemandToModelUnknownCoordinate() {
    Long wiGkey = 20003L;
    // An empty considered set lets the instruction pass the duplicate check and reach the
    // coordinate lookup.
    Set<Long> consideredMoves = new HashSet<>();
    WorkInstruction wi = createMock(WorkInstruction.class);
    IYcBalancerModel model = createMock(IYcBalancerModel.class);
    IYcBalancerDataProviderContext context = createMock(IYcBalancerDataProviderContext.class);
    IDemandMapper demandMapper = createMock(IDemandMapper.class);
    LocPosition wiFromPosition = createMock(LocPosition.class);

    expect(context.getModel()).andReturn(model);
    expect(context.getValue(IYcBalancerDataProviderContext.DEMAND_MAPPER)).andReturn(demandMapper);
    expect(context.getValue(IYcBalancerDataProviderContext.MOVES_CONSIDERED)).andReturn(consideredMoves);
    expect(wi.getWiGkey()).andReturn(wiGkey);
    expect(wi.getWiFromPosition()).andReturn(wiFromPosition);
    // anyTimes makes the test independent of how often the move stage is checked.
    expect(wi.getWiMoveStage()).andReturn(WiMoveStageEnum.PLANNED).anyTimes();
    expect(model.getReferenceDate()).andReturn(new Date());

    // Partial mock: only getCoordinateForLocPosition is replaced and the rest of the component
    // runs its real code through the no-argument constructor.
    YcBalancerLoadDemandComponent component = createMockBuilder(YcBalancerLoadDemandComponent.class)
        .addMockedMethod("getCoordinateForLocPosition", LocPosition.class)
        .withConstructor()
        .createMock();
    // An empty Optional stands for a from-position that cannot be mapped to a yard coordinate.
    expect(component.getCoordinateForLocPosition(wiFromPosition)).andReturn(Optional.empty());

    replay(wi, model, context, demandMapper, wiFromPosition, component);

    // The logger expectation matches a WARN whose text contains this phrase.
    _loggers.expect(YcBalancerLoadDemandComponent.class).withMessage("cannot locate from coordinate", Level.WARN);

    component.setContext(context);
    component.addDemandToModel(Collections.singletonList(wi));

    // The gkey is recorded as considered even though no demand was added, so a later pass does not
    // try this instruction again.
    assertTrue(consideredMoves.contains(wiGkey));

    verify(wi, model, context, demandMapper, wiFromPosition, component);
  }

  /**
   * This test verifies that the component logs a WARN when
   * the IWiMoveTimeProvider returns null
   */
  @Test
  public void testAddDemandToModelWiMoveProviderReturnsNull() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowMinus(5, TimeUnit.MINUTES)).from(builder.coordinate("A1", 5, 1, 1));

    harness().writeModel(builder);

    // A single expected call returning null for any instruction and date; a second call would
    // fail, and verify fails if it is never called.
    IWiMoveTimeProvider moveTimeProvider = createMock(IWiMoveTimeProvider.class);
    expect(moveTimeProvider.getWiMoveTime(anyObject(WorkInstruction.class), anyObject(Date.class))).andReturn(null);

    replay(moveTimeProvider);

    YcBalancerLoadDemandComponent component = new YcBalancerLoadDemandComponent();

    // The component looks up its move-time provider through its resolver, so overriding the
    // wiMoveTimeProvider bean in the ROASTERY factory injects the mock.
    N4ResolverOverride resolver = new N4ResolverOverride();
    resolver.overrideBean(BeanFactoryKeyEnum.ROASTERY, "wiMoveTimeProvider", moveTimeProvider);
    component.setN4Resolver(resolver);

    YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
    // Replacing the registered component makes the data provider run this instance, with its
    // overridden resolver, instead of the default one.
    configProvider.replaceComponent(YcBalancerLoadDemandComponent.class, component);

    _loggers.expect(YcBalancerLoadDemandComponent.class).withMessage("cannot find move time for", Level.WARN);

    runYcBalancerDataProvider(configProvider);
    verify(moveTimeProvider);
  }

  /**
   * This test verifies that a vessel load whose move has already been completed by the crane
   * is not considered as a demand source
   */
  @Test
  public void testLoadMoveAlreadyCompletedToTruck() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowMinus(5, TimeUnit.MINUTES)).from(builder.coordinate("A1", 5, 1, 1));

    harness().writeModel(builder);

    // The crane completes the only load before the data provider runs, so no outstanding vessel
    // load is left to become demand.
    craneCompletesMove(builder.crane(0), builder.move(0));


    // Runs with the default test config, unlike the tests that pass their own provider.
    IYcBalancerModel model = runYcBalancerDataProvider();

    assertTrue("no demand sources expected", model.getDemandProfile().getAllDemandSources().isEmpty());

  }

  /**
   * This test verifies that the YC Balancer data provider component uses the move time should it appear on the work instruction.
   */
  @Test
  public void testBalancerChecksWorkInstructionEstimatedMoveTimes() {
    RtgModelBuilder builder = newBuilderForLaneA();

    // The crane's last known position is set at stack A1 1 1, the same stack every load below
    // comes from.
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));

    for (int i = 1; i <= 10; i++) {
      int row = 1;
      int column = 1;

      // Ten vessel loads from the same coordinate, each with an EMT of now.
      builder.createOutboundMove()
          .withMoveKind(WiMoveKindEnum.VeslLoad)
          .from(builder.coordinate("A1", 1, 1, 1))
          .withEmt(builder.now());
    }

    harness().writeModel(builder);
    // The RTG sequencer runs over the lane before the balancer, so the balancer reads the work
    // instructions after sequencing.
    runRtgSequencer(builder.getLaneName());

    // assertSuccess fails the test if the balancer run reports failure before the model is read.
    IYcBalancerModel model = runYcBalancer().assertSuccess().getModel();
    assertEquals("unexpected demand", 10L, model.getDemandProfile().getAllDemandSources().size());
    IDemandValues demandValues = model.getDemandValues();
    // All ten loads carry an EMT of now, so they add 10 × 1.0 = 10.0 to T0 and nothing to T1.
    assertEquals(10.0d, demandValues.getDemandForBlock(builder.block("A1"), DemandTimeFrame.T0), 0.0d);
    assertEquals(0.0d, demandValues.getDemandForBlock(builder.block("A1"), DemandTimeFrame.T1), 0.0d);
  }
}
