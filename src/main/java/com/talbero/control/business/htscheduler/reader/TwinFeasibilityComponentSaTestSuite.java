/*
 * Checks how the twin feasibility step marks a pair of twinned vessel moves on the scheduler
 * model, both on the default AGV path and with the pool flagged as auto-truck. Each test builds a
 * fresh context and model and loads the model with two mock moves that name each other as twin
 * companions. It then stores the model in the context under SCHEDULER_MODEL and runs a partially
 * mocked TwinFeasibilityComponent against it. Only the twin decision method is stubbed, so the
 * stubbed verdict drives the real doRun, and the result is read back through
 * shouldItvCollectTwinSeparately. Mocks must be switched to replay before the component touches
 * them, and verify at the end enforces the exact call counts.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TwinFeasibilityComponentSaTestSuite {

  /**
   * Both moves sit under one point of work key (1), and each move's work assignment key equals its
   * own wi key (2 or 3), so the pair looks like two separately assigned moves on the same point of
   * work.
   */
  private static final Long POW_GKEY = 1L;
  private static final Long WI_GKEY_MOVE_1 = 2L;
  private static final Long WI_GKEY_MOVE_2 = 3L;


  @Test
  public void testInfeasibleTwinLoadMoveAgv() {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());


    // Default EasyMock mocks reject any call that was not recorded, so these stubbed getters are
    // all the component may ask of a move; anyTimes lets it read them as often as it needs.
    IHtCandidateMove move1 = createMock(IHtCandidateMove.class);
    expect(move1.getWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    expect(move1.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    expect(move1.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    // Only this test stubs the move kind, as a vessel load; the other tests leave it unrecorded,
    // so a call to getWiMoveKind there would make the mock throw.
    expect(move1.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();

    IHtCandidateMove move2 = createMock(IHtCandidateMove.class);
    expect(move2.getWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    expect(move2.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    expect(move2.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    expect(move2.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();

    // Partial mock: only shouldCollectTwinsSeparately is replaced, so setContext and doRun execute
    // the real component code and reach the stub when the twin decision is made.
    TwinFeasibilityComponent component = createMockBuilder(TwinFeasibilityComponent.class)
        .addMockedMethod("shouldCollectTwinsSeparately").createMock();
    // once() allows a single check of the pair; a true verdict for (move1, move2) must be enough
    // for both moves to end up flagged, and asking again in the reverse order would fail.
    expect(component.shouldCollectTwinsSeparately(move1, move2)).andReturn(true).once();


    // Replay has to happen before setContext and doRun, otherwise calls made by the component
    // would be recorded as new expectations instead of answered.
    replay(move1, move2, component);

    Collection<IHtCandidateMove> allMoves = ImmutableList.of(move1, move2);

    // The twin map is symmetric (2 to 3 and 3 to 2), matching the companion keys the mocks return.
    Map<Long, Long> twinMap = new HashMap<Long, Long>();
    twinMap.put(WI_GKEY_MOVE_1, WI_GKEY_MOVE_2);
    twinMap.put(WI_GKEY_MOVE_2, WI_GKEY_MOVE_1);

    // The same two moves are added as all wis, as twins and as candidate wis under point of work
    // key 1, which is the data the component reads back through the context.
    model.addWis(ImmutableMultimap.of(POW_GKEY, move1, POW_GKEY, move2));
    model.addTwinWis(twinMap);
    Multimap<Long, IHtCandidateMove> wiMap = ArrayListMultimap.create();
    wiMap.put(POW_GKEY, move1);
    wiMap.put(POW_GKEY, move2);
    model.addCandidateWis(wiMap);

    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);


    component.setContext(context);
    component.doRun();

    // The flag is looked up by wi gkey, here 2 for move1 and 3 for move2.
    assertTrue("Move1 should be collected separately by an AGV", model.shouldItvCollectTwinSeparately(move1.getWiGkey()));
    assertTrue("Move2 should be collected separately by an AGV", model.shouldItvCollectTwinSeparately(move2.getWiGkey()));

    // verify fails if any once() expectation went unmet, for example if the decision method was
    // never reached.
    verify(move1, move2, component);
  }


  @Test
  public void testInfeasibleTwinLoadMoveAutoTruck() {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

    // With the pool marked as auto-truck, the test expects the key-based auto-truck check to be
    // called instead of the move-based AGV check.
    model.setIsAutoTruckPool(true);

    IHtCandidateMove move1 = createMock(IHtCandidateMove.class);
    expect(move1.getWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    expect(move1.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    expect(move1.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    // In this infeasible auto-truck case, describeWi must be called exactly once on each move;
    // zero calls or a second call fails verify or the mock.
    expect(move1.describeWi()).andReturn("move1").once();

    IHtCandidateMove move2 = createMock(IHtCandidateMove.class);
    expect(move2.getWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    expect(move2.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    expect(move2.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    expect(move2.describeWi()).andReturn("Move2").once();

    TwinFeasibilityComponent component = createMockBuilder(TwinFeasibilityComponent.class)
        .addMockedMethod("shouldExecuteAutoTruckTwinsSeparately").createMock();
    // The auto-truck check takes wi gkeys (2, 3) rather than move objects. As in the AGV case, one
    // true verdict must flag both moves.
    expect(component.shouldExecuteAutoTruckTwinsSeparately(WI_GKEY_MOVE_1, WI_GKEY_MOVE_2)).andReturn(true).once();


    replay(move1, move2, component);

    Collection<IHtCandidateMove> allMoves = ImmutableList.of(move1, move2);

    Map<Long, Long> twinMap = new HashMap<Long, Long>();
    twinMap.put(WI_GKEY_MOVE_1, WI_GKEY_MOVE_2);
    twinMap.put(WI_GKEY_MOVE_2, WI_GKEY_MOVE_1);

    model.addWis(ImmutableMultimap.of(POW_GKEY, move1, POW_GKEY, move2));
    model.addTwinWis(twinMap);
    Multimap<Long, IHtCandidateMove> wiMap = ArrayListMultimap.create();
    wiMap.put(POW_GKEY, move1);
    wiMap.put(POW_GKEY, move2);
    model.addCandidateWis(wiMap);

    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);


    component.setContext(context);
    component.doRun();

    assertTrue("Move1 should be collected separately by an AutoTruck", model.shouldItvCollectTwinSeparately(move1.getWiGkey()));
    assertTrue("Move2 should be collected separately by an AutoTruck", model.shouldItvCollectTwinSeparately(move2.getWiGkey()));

    verify(move1, move2, component);
  }

  @Test
  public void testFeasibleTwinLoadMoveAutoTruck() {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

    model.setIsAutoTruckPool(true);

    IHtCandidateMove move1 = createMock(IHtCandidateMove.class);
    expect(move1.getWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    expect(move1.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    expect(move1.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();

    IHtCandidateMove move2 = createMock(IHtCandidateMove.class);
    expect(move2.getWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    expect(move2.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    expect(move2.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();

    TwinFeasibilityComponent component = createMockBuilder(TwinFeasibilityComponent.class)
        .addMockedMethod("shouldExecuteAutoTruckTwinsSeparately").createMock();
    // With a false verdict, both orders, (2, 3) and then (3, 2), must each be asked exactly once,
    // so each move of the pair gets its own check.
    expect(component.shouldExecuteAutoTruckTwinsSeparately(WI_GKEY_MOVE_1, WI_GKEY_MOVE_2)).andReturn(false).once();
    expect(component.shouldExecuteAutoTruckTwinsSeparately(WI_GKEY_MOVE_2, WI_GKEY_MOVE_1)).andReturn(false).once();


    replay(move1, move2, component);

    Collection<IHtCandidateMove> allMoves = ImmutableList.of(move1, move2);

    Map<Long, Long> twinMap = new HashMap<Long, Long>();
    twinMap.put(WI_GKEY_MOVE_1, WI_GKEY_MOVE_2);
    twinMap.put(WI_GKEY_MOVE_2, WI_GKEY_MOVE_1);

    model.addWis(ImmutableMultimap.of(POW_GKEY, move1, POW_GKEY, move2));
    model.addTwinWis(twinMap);
    Multimap<Long, IHtCandidateMove> wiMap = ArrayListMultimap.create();
    wiMap.put(POW_GKEY, move1);
    wiMap.put(POW_GKEY, move2);
    model.addCandidateWis(wiMap);

    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);


    component.setContext(context);
    component.doRun();

    // Both flags staying false means the pair is to be collected together as a twin.
    assertFalse("Move1 should be collected as a twin by AutoTruck", model.shouldItvCollectTwinSeparately(move1.getWiGkey()));
    assertFalse("Move2 should be collected as a twin by AutoTruck", model.shouldItvCollectTwinSeparately(move2.getWiGkey()));

    verify(move1, move2, component);
  }

  @Test
  public void testFeasibleTwinLoadMoveAgv() {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());


    IHtCandidateMove move1 = createMock(IHtCandidateMove.class);
    expect(move1.getWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    expect(move1.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    expect(move1.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();


    IHtCandidateMove move2 = createMock(IHtCandidateMove.class);
    expect(move2.getWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    expect(move2.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    expect(move2.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();


    TwinFeasibilityComponent component = createMockBuilder(TwinFeasibilityComponent.class)
        .addMockedMethod("shouldCollectTwinsSeparately").createMock();
    // For the AGV path with a false verdict, the move pair is likewise checked once in each order,
    // and neither move may be flagged afterwards.
    expect(component.shouldCollectTwinsSeparately(move1, move2)).andReturn(false).once();
    expect(component.shouldCollectTwinsSeparately(move2, move1)).andReturn(false).once();


    replay(move1, move2, component);

    Collection<IHtCandidateMove> allMoves = ImmutableList.of(move1, move2);

    Map<Long, Long> twinMap = new HashMap<Long, Long>();
    twinMap.put(WI_GKEY_MOVE_1, WI_GKEY_MOVE_2);
    twinMap.put(WI_GKEY_MOVE_2, WI_GKEY_MOVE_1);

    model.addWis(ImmutableMultimap.of(POW_GKEY, move1, POW_GKEY, move2));
    model.addTwinWis(twinMap);
    Multimap<Long, IHtCandidateMove> wiMap = ArrayListMultimap.create();
    wiMap.put(POW_GKEY, move1);
    wiMap.put(POW_GKEY, move2);
    model.addCandidateWis(wiMap);

    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);


    component.setContext(context);
    component.doRun();

    assertFalse("Move1 should be collected as a twin by an AGV", model.shouldItvCollectTwinSeparately(move1.getWiGkey()));
    assertFalse("Move2 should be collected as a twin by an AGV", model.shouldItvCollectTwinSeparately(move2.getWiGkey()));

    verify(move1, move2, component);
  }
}
