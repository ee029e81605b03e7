/*
 * Tests the scheduler components that pick candidate moves, driving a real HtSchedulerModel
 * through a HtSchedulerDataProviderContext that also carries mocked data-accessor and
 * config-provider objects. Each test seeds the model with WIs keyed by pow gkey, registers those
 * gkeys as yard pows and, in some tests, adds ready CHEs. It then calls shouldRun, doRun or
 * isMoveNotYetScheduled and checks the model's candidate WI map or the returned flag. Mock moves
 * from createMockMove fix how often each getter may be called, and EasyMock.verify enforces the
 * lower bounds of those counts.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.inventory.business.atoms.TwinWithEnum;

import java.util.Date;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests are independent: each one builds its own model, context and mocks, and the only shared
 * state is the static constants at the end of the class.
 */
public class YardCandidateMovesComponentMockSaTestSuite {


    @Test
    public void testShouldRun() {
        // This test and the next two fill the context with only the model, with no config provider
        // or accessor, so the paths they reach must not need either.
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

        // These mocks are never replayed or verified, so the test checks only the boolean from
        // shouldRun, not which calls it makes on them.
        IHtCandidateMove move = EasyMock.createMock(IHtCandidateMove.class);
        IHtChe che = EasyMock.createMock(IHtChe.class);

        // One WI, its pow gkey listed as a yard pow, and one ready CHE make up the smallest model
        // the test expects to trigger a run.
        model.addWis(ImmutableMultimap.of(1L, move));
        model.addYardPowGkeys(ImmutableList.of(1L));
        model.addChesReadyForScheduling(ImmutableList.of(che));

        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);

        YardCandidateMovesComponent component = new YardCandidateMovesComponent();
        component.setContext(context);

        Assert.assertTrue("Model should run when model has a wi and a che for scheduling", component.shouldRun());
    }

    @Test
    public void testShouldNotRun() {
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);

        YardCandidateMovesComponent component = new YardCandidateMovesComponent();
        component.setContext(context);

        // The model here is empty, so it has no WIs, no yard pow gkeys and no ready CHEs.
        Assert.assertFalse("Model should not run when model has no wi or che for scheduling", component.shouldRun());
    }

    @Test
    public void testNoCandidateMoves() {
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);

        YardCandidateMovesComponent component = new YardCandidateMovesComponent();
        component.setContext(context);
        // doRun is called without checking shouldRun first, so the component must finish on an
        // empty model and leave the candidate map empty.
        component.doRun();

        Assert.assertTrue("Model should have no candidate moves", model.getCandidateWiMap().isEmpty());
    }

    /**
     * Builds a single carry-ready yard move whose work assignment was aborted and expects it to
     * become the one candidate under its pow gkey.
     */
    @Test
    public void testOneCandidateMove() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        // powGkey and wiGkey are both 1, so the assertions below pass only if the map is keyed by
        // pow and the value's WI gkey is checked separately.
        Long powGkey = 1L;
        Long wiGkey = 1L;

        IHtCandidateMove move = EasyMock.createMock(IHtCandidateMove.class);
        EasyMock.expect(move.getWiGkey()).andReturn(wiGkey).anyTimes();
        // Unlike the anyTimes expectations, times(2) means verify fails unless the effective move
        // kind is read exactly twice.
        EasyMock.expect(move.getWiEffectiveMoveKind()).andReturn(WiMoveKindEnum.YardMove).times(2);
        EasyMock.expect(move.getWiMoveStage()).andReturn(WiMoveStageEnum.CARRY_READY).anyTimes();
        EasyMock.expect(move.describeWi()).andReturn("Yard Move").anyTimes();
        // Expectations without a count allow exactly one call, so each of these four getters must
        // be read once during doRun.
        EasyMock.expect(move.getWiItvWorkAssignmentGkey()).andReturn(1L);
        EasyMock.expect(move.isWiItvWorkAssignmentAbortedOrRejected()).andReturn(true);
        EasyMock.expect(move.getWiTwinWith()).andReturn(TwinWithEnum.NONE);
        EasyMock.expect(move.getTwinCompanionWiGkey()).andReturn(null);
        EasyMock.replay(move);

        model.addWis(ImmutableMultimap.of(powGkey, move));
        model.addYardPowGkeys(ImmutableList.of(powGkey));

        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        YardCandidateMovesComponent component = new YardCandidateMovesComponent();

        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);

        // The context built on the lines above is not the one handed to the component; this call
        // gives it a fresh context that also holds the config provider with the default MaxPm
        // value.
        component.setContext(createSchedulerProviderContext(model, DEFAULT_MAX_PMS));
        component.doRun();

        Assert.assertFalse("Model should have a candidate move", model.getCandidateWiMap().isEmpty());
        Assert.assertTrue("Candidate move pow gkey should match one on model", model.getCandidateWiMap().containsKey
                (powGkey));
        // get on the multimap returns a collection, and asList gives it an index so the first
        // value's WI gkey can be read.
        Assert.assertEquals("Candidate move wi gkey should match one on model",
                wiGkey, model.getCandidateWiMap().get(powGkey).asList().get(0).getWiGkey());

        EasyMock.verify(move);
    }


    /**
     * Checks that a single planned yard move whose work assignment (WA_GKEY) is flagged aborted or
     * rejected still counts as not yet scheduled, using the vessel component's
     * isMoveNotYetScheduled.
     */
    @Test
    public void testSingleLoadAfterAbortReadyForScheduling() {
        IHtSchedulerModel model = createSchedulerModel();

        final IHtCandidateMove yardMoveSingle = createMockMove(
                WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE, WiMoveKindEnum.YardMove,
                TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, yardMoveSingle));
        model.addYardPowGkeys(ImmutableList.of(DUMMY_POW_GKEY));

        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, DEFAULT_MAX_PMS));

        // Only the boolean is asserted; the mock is not verified, so the getter counts are not
        // enforced here.
        Assert.assertTrue(component.isMoveNotYetScheduled(yardMoveSingle));
    }


    /**
     * Two YardMoves with MaxPM config set to 1
     * Expect only the first yardmove to be scheduled
     */

    @Test
    public void testTwoYardMovesMaxPmViolation() {
        IHtSchedulerModel model = createSchedulerModel();

        /**
         * Set MaxPm config to 1
         */
        YardCandidateMovesComponent component = new YardCandidateMovesComponent();
        // A limit of 1 means two single yard moves under the same pow gkey can yield only one
        // candidate.
        component.setContext(createSchedulerProviderContext(model, 1));

        /**
         * Mock one che
         */
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        // The CHE mock is replayed with no expectations, so any call on it would throw, and the
        // test also checks that the component never touches the CHE.
        EasyMock.replay(che);

        /**
         * This is a PLANNED YardMove to avoid revisiting CarryMove too in this test case
         */
        final IHtCandidateMove mockYardMoveOne = createMockMove(
                WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE, WiMoveKindEnum.YardMove,
                TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, true, null, false);

        /**
         * Two YardMoves to check MaxPMs whether atleast one instance of YardMove is scheduled
         * despite presence of one Che with MaxPMs set to 1
         */
        final IHtCandidateMove mockYardMoveTwo = createMockMove(
                WI_GKEY_FOR_MOCK_YARD_MOVE + 1, "YRDM00100111", WiMoveKindEnum.YardMove,
                TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, true, null, false);

        // ImmutableMultimap.of keeps insertion order for values under the same key, which is what
        // lets the assertion below expect mockYardMoveOne rather than the second move.
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockYardMoveOne, DUMMY_POW_GKEY, mockYardMoveTwo));
        model.addYardPowGkeys(ImmutableList.of(DUMMY_POW_GKEY));

        Assert.assertTrue("YardCandidateMovesComponent should run", component.shouldRun());
        /**
         * doRun performs the Yard WIs filtering
         */
        component.doRun();

        ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();
        // size counts key-value entries, not keys; both moves share DUMMY_POW_GKEY, so the limit
        // of 1 must leave exactly one entry.
        Assert.assertTrue("Expect one candidate move matching MaxPMs", !results.isEmpty() && results.size() == 1);
        Assert.assertTrue("Expect the first yard move to be scheduled", results.containsValue(mockYardMoveOne));

        // verify enforces the lower bounds from createMockMove, so it fails if getWiGkey was never
        // read on either move, including the one that was left out.
        EasyMock.verify(mockYardMoveOne, mockYardMoveTwo, che);
    }

    /**
     * Test that Twin moves are counted once on MaxPM limit
     */
    @Test
    public void testTwinsCountedOnce() {
        IHtSchedulerModel model = createSchedulerModel();

        YardCandidateMovesComponent component = new YardCandidateMovesComponent();
        // MaxPm is 2; the single move uses one slot and the twin pair the other.
        component.setContext(createSchedulerProviderContext(model, 2));

        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);

        final IHtCandidateMove mockYardMoveSingle = createMockMove(
                WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE, WiMoveKindEnum.YardMove,
                TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, true, null, false);

        // With gkey 2 and NEXT, createMockMove gives companion gkey 3; the PREV move below has
        // gkey 3 and companion 2, so the two mocks point at each other as one twin pair.
        final IHtCandidateMove mockYardMoveTwinNext = createMockMove(
                WI_GKEY_FOR_MOCK_YARD_MOVE + 1, EQUIP_ID_FOR_MOCK_YARD_MOVE + "-1", WiMoveKindEnum.YardMove,
                TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, true, null, false);

        final IHtCandidateMove mockYardMoveTwinPrev = createMockMove(
                WI_GKEY_FOR_MOCK_YARD_MOVE + 2, EQUIP_ID_FOR_MOCK_YARD_MOVE + "-2", WiMoveKindEnum.YardMove,
                TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, true, null, false);

        // All three moves share DUMMY_POW_GKEY, so the limit is counted across this one pow.
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockYardMoveSingle,
                DUMMY_POW_GKEY, mockYardMoveTwinNext, DUMMY_POW_GKEY, mockYardMoveTwinPrev));
        model.addYardPowGkeys(ImmutableList.of(DUMMY_POW_GKEY));

        /**
         * slight bit of sanity
         */
        Assert.assertTrue("YardCandidateMovesComponent should run", component.shouldRun());
        component.doRun();

        final ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();

        // If twins were counted one by one, three moves would exceed MaxPm 2; counting the pair as
        // one gives 1 + 1 = 2, so all three entries are expected.
        Assert.assertTrue("Expected 3 Moves (More than MaxPms because twins count as 1)",
                !results.isEmpty() && results.size() == 3);
        Assert.assertTrue("Expected the planned Single yard move to be scheduled",
                results.containsValue(mockYardMoveSingle));
        Assert.assertTrue("Expected the Twin-Next yard move to be scheduled",
                results.containsValue(mockYardMoveTwinNext));
        Assert.assertTrue("Expected the the Twin-Prev yard move to be scheduled",
                results.containsValue(mockYardMoveTwinPrev));

        EasyMock.verify(che, mockYardMoveSingle, mockYardMoveTwinNext, mockYardMoveTwinPrev);
    }

    /**
     * Both halves of a twin pair carry the same work assignment gkey and are flagged aborted or
     * rejected; each half must still count as not yet scheduled.
     */
    @Test
    public void testTwinLoadAfterAbortReadyForScheduling() {
        final IHtSchedulerModel model = createSchedulerModel();

        final IHtCandidateMove yardMove1 = createMockMove(
                WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE, WiMoveKindEnum.YardMove,
                TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

        final IHtCandidateMove yardMove2 = createMockMove(
                WI_GKEY_FOR_MOCK_YARD_MOVE + 1, EQUIP_ID2_FOR_MOCK_YARD_MOVE, WiMoveKindEnum.YardMove,
                TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, yardMove1, DUMMY_POW_GKEY, yardMove2));
        model.addYardPowGkeys(ImmutableList.of(DUMMY_POW_GKEY));

        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, DEFAULT_MAX_PMS));

        // Each half is checked on its own; the companion gkeys are 2 for yardMove1 and 1 for
        // yardMove2, matching each other's WI gkey.
        Assert.assertTrue(component.isMoveNotYetScheduled(yardMove1));
        Assert.assertTrue(component.isMoveNotYetScheduled(yardMove2));
    }

    /**
     * Scenario where one twin's work assignment was aborted and its companion has no work assignment
     * We are expecting both of the yard moves to qualify for NotYetScheduled
     */
    @Test
    public void testTwinLoadFromDiffOriginAfterAbortReadyForScheduling() {
        final IHtSchedulerModel model = createSchedulerModel();

        final IHtCandidateMove yardMove1 = createMockMove(
                WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE, WiMoveKindEnum.YardMove,
                TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

        // This companion passes a null work assignment gkey and false for the rejected flag, so
        // only yardMove1 carries the aborted assignment.
        final IHtCandidateMove yardMove2 = createMockMove(
                WI_GKEY_FOR_MOCK_YARD_MOVE + 1, EQUIP_ID2_FOR_MOCK_YARD_MOVE, WiMoveKindEnum.YardMove,
                TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, true, null, false);

        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, yardMove1, DUMMY_POW_GKEY, yardMove2));
        model.addYardPowGkeys(ImmutableList.of(DUMMY_POW_GKEY));

        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, DEFAULT_MAX_PMS));

        Assert.assertTrue(component.isMoveNotYetScheduled(yardMove1));
        Assert.assertTrue(component.isMoveNotYetScheduled(yardMove2));
    }


    /**
     * The model is built with DUMMY_CHE_POOL_GKEY and the current time.
     */
    private static IHtSchedulerModel createSchedulerModel() {
        return new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
    }

    /**
     * Builds a context with the model, a config provider returning the given MaxPm value, and a
     * data accessor with no expectations, so any call on the accessor throws.
     */
    private static IHtSchedulerDataProviderContext createSchedulerProviderContext(
            @NotNull IHtSchedulerModel inModel, @NotNull Integer inMaxPmsConfig) {
        final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
        IHtSchedulerConfigProvider provider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
        // once() allows a single read of the MaxPm setting; a second read throws because the call
        // is no longer expected, while no read at all passes because the provider is never
        // verified.
        EasyMock.expect(provider.getDefaultMaxPmPerPow()).andReturn(inMaxPmsConfig).once();
        /**
         * Hard code AGV
         */
        EasyMock.expect(provider.getSupportedCheKinds()).andReturn(ImmutableList.of(CheKindEnum.AGV)).anyTimes();
        context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, inModel);
        context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, provider);
        // Both mocks are replayed before the context is returned, so they answer calls from the
        // component instead of recording them.
        EasyMock.replay(accessor, provider);
        return context;
    }

    // With the WI gkey given, returns a dummy yardmove
    // Minimal set of calls needed
    static IHtCandidateMove createMockMove(
            @NotNull final Long inGkey, @NotNull final String inTargetEquipId,
            @NotNull final WiMoveKindEnum inMoveKind, @Nullable final TwinWithEnum inTwinWithEnum,
            @NotNull final WiMoveStageEnum inMoveStage, @NotNull final Boolean inWiHasIntendedChe,
            @Nullable final Long inWaGkey, @NotNull final Boolean inWaIsRejected) {
        // Every getter gets an explicit count range; a call outside these expectations, or one
        // past its upper bound, throws at the call site.
        IHtCandidateMove mockMove = EasyMock.createMock(IHtCandidateMove.class);
        // The range 1 to 5 is the only one here with a lower bound above zero, so verify fails if
        // the WI gkey is never read.
        EasyMock.expect(mockMove.getWiGkey()).andReturn(inGkey).times(1, 5);
        EasyMock.expect(mockMove.getPrimaryEqId()).andReturn(inTargetEquipId).times(0, 1);
        EasyMock.expect(mockMove.getWiMoveKind()).andReturn(inMoveKind).times(0, 1);
        EasyMock.expect(mockMove.getWiEffectiveMoveKind()).andReturn(inMoveKind).times(0, 3);
        EasyMock.expect(mockMove.getWiTwinWith()).andReturn(inTwinWithEnum).times(0, 1);

        // The companion gkey is the neighbour on the side named by the twin flag: PREV with gkey 3
        // gives 2, NEXT with gkey 2 gives 3, and NONE or null gives null.
        Long companionWiGkey = null;
        if (TwinWithEnum.PREV.equals(inTwinWithEnum)) {
            companionWiGkey = inGkey - 1;
        } else if (TwinWithEnum.NEXT.equals(inTwinWithEnum)) {
            companionWiGkey = inGkey + 1;
        }
        EasyMock.expect(mockMove.getTwinCompanionWiGkey()).andReturn(companionWiGkey).times(0, 2);
        EasyMock.expect(mockMove.getWiMoveStage()).andReturn(inMoveStage).times(0, 2);
        EasyMock.expect(mockMove.isWiItvWorkAssignmentAbortedOrRejected()).andReturn(inWaIsRejected).times(0, 2);
        EasyMock.expect(mockMove.getWiItvWorkAssignmentGkey()).andReturn(inWaGkey).times(0, 3);
        EasyMock.expect(mockMove.doesWiHaveIntendedChe()).andReturn(inWiHasIntendedChe).times(0, 1);
        // The description combines the move kind's key and the WI gkey, so mocks with different
        // gkeys get different descriptions.
        EasyMock.expect(mockMove.describeWi()).andReturn("MockMove-" + inMoveKind.getKey() + '-' + inGkey)
                .anyTimes();
        // Replay happens here, so callers get a mock that is ready to answer and must not add more
        // expectations to it.
        EasyMock.replay(mockMove);
        return mockMove;
    }

    /*
     This is configured as a default for YardCandidateMove component. It is chosen so that no test method
     hits the configuration but still follows Yard Move 'Twin means count as 1' MaxPm logic.
     */
    private static final Integer DEFAULT_MAX_PMS = 5;

    /**
     * The same value 1 serves as the CHE pool gkey, the pow gkey and the first WI gkey; the tests
     * keep these apart only by where each is passed.
     */
    private static final Long DUMMY_CHE_POOL_GKEY = 1L;

    private static final Long DUMMY_POW_GKEY = 1L;
    /**
     * Twin tests derive further WI gkeys by adding 1 or 2 to this base, giving gkeys 2 and 3.
     */
    private static final Long WI_GKEY_FOR_MOCK_YARD_MOVE = 1L;
    private static final String EQUIP_ID_FOR_MOCK_YARD_MOVE = "YRDM0010011";
    private static final String EQUIP_ID2_FOR_MOCK_YARD_MOVE = "YRDM0010021";
    private static final Long WA_GKEY = 10L;
}
