/*
 * Exercises TwinCompanionProviderComponent against an HtSchedulerModel built per test, with
 * EasyMock mocks for the data accessor, config provider, ChEs and candidate moves, placed in an
 * HtSchedulerDataProviderContext. Most tests record expectations, call replay, load moves into the
 * model, attach the context through setContext and check shouldRun. Where shouldRun returns true
 * they also call doRun and verify, then assert the twin pairs and collect-separately flags the
 * model holds. doOneTwinLoadMove builds the shared single-pair scenario and returns the populated
 * model. The last test drives the real database accessor's dispatch-order update on partially
 * mocked moves.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.HtSchedulerDbDataAccessor;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.optimization.htscheduler.model.HtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.util.Date;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class TwinCompanionProviderComponentMockSaTestSuite {

  /**
   * A model with one ChE ready but no candidate moves must make shouldRun return false.
   */
  @Test
  public void testNoCandidateMoves() {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

    IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);

    // The accessor answers false, the negation of TWINS_COLLECTED_SEPARATELY, for any pair;
    // anyTimes accepts zero or more calls, so verify still passes when it is never asked.
    EasyMock.expect(accessor.shouldCollectTwinsSeparately(
        EasyMock.anyObject(IHtCandidateMove.class),
        EasyMock.anyObject(IHtCandidateMove.class)))
        .andReturn(!TWINS_COLLECTED_SEPARATELY).anyTimes();

    IHtChe che = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(che));

    // replay ends the record phase; after it any call not recorded fails with an AssertionError,
    // so the ChE mock, which has no expectations, must not be called at all.
    EasyMock.replay(accessor, che);

    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    TwinCompanionProviderComponent component = new TwinCompanionProviderComponent();
    component.setContext(context);
    Assert.assertFalse("TwinCompanionProvider should not run without any moves", component.shouldRun());

    EasyMock.verify(accessor, che);
  }

  /**
   * Two moves naming each other as twin companions, but no ChE ready, so shouldRun must be false
   * and doRun is never called.
   */
  @Test
  public void testNoAvailableHt() {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

    IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);

    EasyMock.expect(accessor.shouldCollectTwinsSeparately(
        EasyMock.anyObject(IHtCandidateMove.class),
        EasyMock.anyObject(IHtCandidateMove.class)))
        .andReturn(!TWINS_COLLECTED_SEPARATELY).anyTimes();

    // move1 reports WI gkey 1 and companion 2, and move2 mirrors it with 2 and 1, so the pair is
    // mutual.
    IHtCandidateMove move1 = EasyMock.createMock(IHtCandidateMove.class);
    EasyMock.expect(move1.getWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    EasyMock.expect(move1.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    EasyMock.expect(move1.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();

    IHtCandidateMove move2 = EasyMock.createMock(IHtCandidateMove.class);
    EasyMock.expect(move2.getWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    EasyMock.expect(move2.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    EasyMock.expect(move2.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();

    EasyMock.replay(accessor, move1, move2);

    // ArrayListMultimap keeps both moves under the same POW_GKEY key instead of replacing the
    // first.
    Multimap<Long, IHtCandidateMove> wiMap = ArrayListMultimap.create();
    wiMap.put(POW_GKEY, move1);
    wiMap.put(POW_GKEY, move2);
    model.addCandidateWis(wiMap);

    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    TwinCompanionProviderComponent component = new TwinCompanionProviderComponent();
    component.setContext(context);

    // These getWiGkey calls return 1 and 2 only because replay has already run; in record state
    // they would register expectations and return null.
    Assert.assertNull("Move 1 should not be twinned", model.getTwinWiGkey(move1.getWiGkey()));
    Assert.assertNull("Move 2 should not be twinned", model.getTwinWiGkey(move2.getWiGkey()));
    Assert.assertFalse("TwinCompanionProvider should not run without any available Horizontal Transport", component.shouldRun());

    EasyMock.verify(accessor, move1, move2);
  }

  /**
   * Runs the shared scenario with the accessor answering false, then checks the pairing is stored
   * both ways: getTwinWiGkey(1) gives 2 and getTwinWiGkey(2) gives 1.
   */
  @Test
  public void testOneTwinLoadMove() {
    IHtSchedulerModel model = doOneTwinLoadMove(!TWINS_COLLECTED_SEPARATELY);
    Assert.assertNotNull("Move 1 should be twinned", model.getTwinWiGkey(WI_GKEY_MOVE_1));
    Assert.assertNotNull("Move 2 should be twinned", model.getTwinWiGkey(WI_GKEY_MOVE_2));
    Assert.assertEquals("Move 1 should be twinned with 2", WI_GKEY_MOVE_1, model.getTwinWiGkey(WI_GKEY_MOVE_2));
    Assert.assertEquals("Move 2 should be twinned with 1", WI_GKEY_MOVE_2, model.getTwinWiGkey(WI_GKEY_MOVE_1));

    // The accessor answered false for the pair, so neither WI is flagged for separate ITV
    // collection.
    Assert.assertFalse("Move 1 should not be collected separately", model.shouldItvCollectTwinSeparately(WI_GKEY_MOVE_1));
    Assert.assertFalse("Move 2 should not be collected separately", model.shouldItvCollectTwinSeparately(WI_GKEY_MOVE_2));
  }

  /**
   * The test expects the component to pair move 1 with move 3, leave move 2 unpaired, and make
   * exactly one dispatch-order update, for (move1, move3, true).
   */
  @Test
  public void testMixedTwinFlags() {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

    IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
    IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
    context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);

    EasyMock.expect(accessor.shouldCollectTwinsSeparately(
        EasyMock.anyObject(IHtCandidateMove.class),
        EasyMock.anyObject(IHtCandidateMove.class)))
        .andReturn(!TWINS_COLLECTED_SEPARATELY).anyTimes();
    // haveRacks answers true for any number of calls, including none.
    EasyMock.expect(configProvider.haveRacks()).andReturn(true).anyTimes();


    // Companion gkeys are move1 to 3, move2 to 3 and move3 to 2, so move 3 is named by two moves.
    IHtCandidateMove move1 = EasyMock.createMock(IHtCandidateMove.class);
    EasyMock.expect(move1.getWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    EasyMock.expect(move1.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    EasyMock.expect(move1.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_3).anyTimes();
    EasyMock.expect(move1.describeWi()).andReturn("Mock Move 1").anyTimes();

    IHtCandidateMove move2 = EasyMock.createMock(IHtCandidateMove.class);
    EasyMock.expect(move2.getWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    EasyMock.expect(move2.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    EasyMock.expect(move2.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_3).anyTimes();
    EasyMock.expect(move2.describeWi()).andReturn("Mock Move 2").anyTimes();

    IHtCandidateMove move3 = EasyMock.createMock(IHtCandidateMove.class);
    EasyMock.expect(move3.getWiGkey()).andReturn(WI_GKEY_MOVE_3).anyTimes();
    EasyMock.expect(move3.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_3).anyTimes();
    EasyMock.expect(move3.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    EasyMock.expect(move3.describeWi()).andReturn("Mock Move 3").anyTimes();

    // Expect an update to Twins 1 & 3 (but not 2)
    accessor.updateTwinDispatchOrderFeasibility(move1, move3, true);
    // A recorded void call followed by expectLastCall with no count means exactly one such call
    // with these exact arguments; verify fails if doRun makes it zero times, twice, or with other
    // moves.
    EasyMock.expectLastCall();

    IHtChe che = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(che));

    EasyMock.replay(accessor, che, move1, move2, move3, configProvider);

    Multimap<Long, IHtCandidateMove> wiMap = ArrayListMultimap.create();
    wiMap.put(POW_GKEY, move1);
    wiMap.put(POW_GKEY, move2);
    wiMap.put(POW_GKEY, move3);
    // The moves go into both the WI map and the candidate map of the model, each under the single
    // POW key.
    model.addWis(wiMap);
    model.addCandidateWis(wiMap);

    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    TwinCompanionProviderComponent component = new TwinCompanionProviderComponent();
    component.setContext(context);

    // All three are unpaired before doRun, so any pairing asserted afterwards was set by doRun.
    Assert.assertNull(model.getTwinWiGkey(move1.getWiGkey()));
    Assert.assertNull(model.getTwinWiGkey(move2.getWiGkey()));
    Assert.assertNull(model.getTwinWiGkey(move3.getWiGkey()));

    Assert.assertTrue("TwinCompanionProvider should run even with mixed twin flags", component.shouldRun());
    component.doRun();

    // verify confirms the single expected accessor update happened before the model's pairs are
    // checked.
    EasyMock.verify(accessor, che, move1, move2, move3, configProvider);

    // Expected lookups: getTwinWiGkey(3) gives 1, getTwinWiGkey(1) gives 3, and getTwinWiGkey(2)
    // gives null.
    Assert.assertEquals("Move 1 should be provided as twin with move 3", move1.getWiGkey(), model.getTwinWiGkey(move3.getWiGkey()));
    Assert.assertNull("Move 2 should not be provided as a twin", model.getTwinWiGkey(move2.getWiGkey()));
    Assert.assertEquals("Move 3 should be provided as twin with move 1", move3.getWiGkey(), model.getTwinWiGkey(move1.getWiGkey()));

    Assert.assertFalse("Move 1 should not be collected separately", model.shouldItvCollectTwinSeparately(WI_GKEY_MOVE_1));
    Assert.assertFalse("Move 2 should not be collected separately", model.shouldItvCollectTwinSeparately(WI_GKEY_MOVE_2));
    Assert.assertFalse("Move 3 should not be collected separately", model.shouldItvCollectTwinSeparately(WI_GKEY_MOVE_3));
  }

  /**
   * Builds one mutual pair, 1 and 2, with a ChE ready, runs the component and returns the model;
   * the argument is what the mocked accessor answers for shouldCollectTwinsSeparately, and the
   * method is static and package-visible.
   */
  static IHtSchedulerModel doOneTwinLoadMove(Boolean inTwinWisToBeCollectedSeparately) {
    IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

    IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
    IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
    context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);
    context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);

    EasyMock.expect(accessor.shouldCollectTwinsSeparately(
        EasyMock.anyObject(IHtCandidateMove.class),
        EasyMock.anyObject(IHtCandidateMove.class)))
        .andReturn(inTwinWisToBeCollectedSeparately).anyTimes();
    EasyMock.expect(configProvider.haveRacks()).andReturn(true).anyTimes();


    IHtCandidateMove move1 = EasyMock.createMock(IHtCandidateMove.class);
    EasyMock.expect(move1.getWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    EasyMock.expect(move1.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    EasyMock.expect(move1.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();

    IHtCandidateMove move2 = EasyMock.createMock(IHtCandidateMove.class);
    EasyMock.expect(move2.getWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    EasyMock.expect(move2.getWiItvWorkAssignmentGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    EasyMock.expect(move2.getTwinCompanionWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();

    // Expect an update to the Twins #1,2.
    accessor.updateTwinDispatchOrderFeasibility(move1, move2, true);
    // The expected update carries true as its third argument whatever value
    // inTwinWisToBeCollectedSeparately has.
    EasyMock.expectLastCall();

    IHtChe che = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(che));

    EasyMock.replay(accessor, che, move1, move2, configProvider);

    // ImmutableMultimap.of accepts the repeated key and keeps both moves under POW_GKEY.
    model.addWis(ImmutableMultimap.of(
        POW_GKEY, move1,
        POW_GKEY, move2));

    Multimap<Long, IHtCandidateMove> wiMap = ArrayListMultimap.create();
    wiMap.put(POW_GKEY, move1);
    wiMap.put(POW_GKEY, move2);

    model.addCandidateWis(wiMap);
    context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    TwinCompanionProviderComponent component = new TwinCompanionProviderComponent();
    component.setContext(context);

    Assert.assertNull(model.getTwinWiGkey(move1.getWiGkey()));
    Assert.assertNull(model.getTwinWiGkey(move2.getWiGkey()));

    // With both candidate moves and a ready ChE present, shouldRun is expected to return true,
    // unlike the two tests above that each lack one of them.
    Assert.assertTrue("TwinCompanionProvider should run", component.shouldRun());
    component.doRun();

    // verify fails if the single dispatch-order update for (move1, move2, true) was not made
    // during doRun.
    EasyMock.verify(accessor, che, move1, move2, configProvider);
    return model;
  }

  /**
   * Test the method that sets the collect-first flag of a twin pair
   */
  @Test
  public void testTwinDispatchOrderNoRacks() {
    // A partial mock: only getWiGkey and describeWi are mocked, so every other method, including
    // mustCollectFirstInTwinPair, runs the real HtCandidateMove code.
    IHtCandidateMove move1 = EasyMock.createMockBuilder(HtCandidateMove.class)
        .addMockedMethod("getWiGkey").addMockedMethod("describeWi")
        .createMock();
    EasyMock.expect(move1.getWiGkey()).andReturn(WI_GKEY_MOVE_1).anyTimes();
    EasyMock.expect(move1.describeWi()).andReturn("Mock Move 1").anyTimes();

    IHtCandidateMove move2 = EasyMock.createMockBuilder(HtCandidateMove.class)
        .addMockedMethod("getWiGkey").addMockedMethod("describeWi")
        .createMock();
    EasyMock.expect(move2.getWiGkey()).andReturn(WI_GKEY_MOVE_2).anyTimes();
    EasyMock.expect(move2.describeWi()).andReturn("Mock Move 2").anyTimes();

    EasyMock.replay(move1, move2);

    // The real HtSchedulerDbDataAccessor is used here, not a mock; with false as the third
    // argument the test expects the first argument, move1, to be marked to collect first and move2
    // not.
    IHtSchedulerDataAccessor accessor = new HtSchedulerDbDataAccessor();
    accessor.updateTwinDispatchOrderFeasibility(move1, move2, false);

    Assert.assertTrue(move1.mustCollectFirstInTwinPair());
    Assert.assertFalse(move2.mustCollectFirstInTwinPair());
  }

  /**
   * POW_GKEY and WI_GKEY_MOVE_1 share the value 1 but key different things: the POW key groups
   * moves in the multimaps, while the WI keys identify moves and their twin links.
   */
  static final Long POW_GKEY = 1L;
  static final Long WI_GKEY_MOVE_1 = 1L;
  static final Long WI_GKEY_MOVE_2 = 2L;
  static final Long WI_GKEY_MOVE_3 = 3L;
  /**
   * Tests pass its negation, false, as the accessor's answer, and with that answer expect the twin
   * WIs to stay unflagged for separate collection.
   */
  static final Boolean TWINS_COLLECTED_SEPARATELY = true;
}
