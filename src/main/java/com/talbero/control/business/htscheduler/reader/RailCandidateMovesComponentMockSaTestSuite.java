/*
 * Unit tests for RailCandidateMovesComponent that build an HtSchedulerModel and a scheduler
 * context by hand, hand the context to the component through setContext, then call shouldRun,
 * doRun or single helper methods and check the model's candidate WI map. CHEs, candidate moves,
 * rail POWs, the data accessor and the config provider are EasyMock doubles. Most of them are put
 * in replay state before the component sees them, so an unexpected call fails the test at once.
 * createMockMove fixes how often each move getter may be read, and verify then checks the lower
 * bounds. runOneMoveKind wraps the common single-move path of model, context, one CHE, one WI
 * under one POW, shouldRun, doRun and verify.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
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
import com.talbero.control.portal.optimization.htscheduler.model.IHtRailPow;
import com.talbero.inventory.business.atoms.TwinWithEnum;

import java.util.Date;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests share no mutable state: each one builds its own model, context, component and mocks, so
 * the reuse of gkey values such as 1L across tests cannot collide.
 */
public class RailCandidateMovesComponentMockSaTestSuite {

    /**
     * Checks that a model holding a ready CHE but no WIs makes shouldRun return false.
     */
    @Test
    public void testComponentRunNeedsWi() {
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerModel htSchedulerModel = new HtSchedulerModel(1L, new Date());
        // The accessor is replayed with no recorded expectations, so any call the component makes
        // on it during shouldRun throws and fails the test.
        IHtSchedulerDataAccessor iHtSchedulerDataAccessor =
                (IHtSchedulerDataAccessor) EasyMock.createMock(IHtSchedulerDataAccessor.class);
        context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, iHtSchedulerDataAccessor);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, htSchedulerModel);
        EasyMock.replay(iHtSchedulerDataAccessor);
        railCandidateMovesComponent.setContext(context);
        // The CHE mock also has no expectations, so shouldRun may count it but must not call any
        // of its methods.
        IHtChe che = (IHtChe) EasyMock.createMock(IHtChe.class);
        htSchedulerModel.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);
        Assert.assertFalse("RailCandidateMovesComponent should not run without any WI",
                railCandidateMovesComponent.shouldRun());
        EasyMock.verify(iHtSchedulerDataAccessor, che);
    }

    /**
     * Checks the mirror case: one WI in the model but no CHE ready, so shouldRun must return
     * false.
     */
    @Test
    public void testComponentRunNeedsChe() {
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerModel htSchedulerModel = new HtSchedulerModel(1L, new Date());
        IHtSchedulerDataAccessor iHtSchedulerDataAccessor =
                (IHtSchedulerDataAccessor) EasyMock.createMock(IHtSchedulerDataAccessor.class);
        context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, iHtSchedulerDataAccessor);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, htSchedulerModel);
        EasyMock.replay(iHtSchedulerDataAccessor);
        railCandidateMovesComponent.setContext(context);
        IHtCandidateMove mockMove = (IHtCandidateMove) EasyMock.createMock(IHtCandidateMove.class);
        // The mock is replayed before addWis and shouldRun run, so exactly one getWiGkey call must
        // happen across those two steps, or verify below fails.
        EasyMock.expect(mockMove.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_YARD_MOVE).once();
        EasyMock.replay(mockMove);
        // The single WI is keyed by the rail POW gkey DUMMY_POW_GKEY (1L).
        htSchedulerModel.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockMove));
        Assert.assertFalse("RailCandidateMovesComponent should not run without any CHEs",
                railCandidateMovesComponent.shouldRun());
        EasyMock.verify(iHtSchedulerDataAccessor, mockMove);
    }

    /**
     * The three exclusion tests differ from the inclusion tests only in the move kind and the gkey
     * and equipment-id constants. Twin is NONE, there is no intended CHE and no WA, the move time
     * is now, and CHE 55 is nominated.
     */
    @Test
    public void testYardMovesExcluded() {
        IHtCandidateMove mockMove = createMockMove(WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE,
                WiMoveKindEnum.YardMove, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, null, Boolean.FALSE, new Date(), CHE_NOMINATED_GKEY);

        final ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);
        Assert.assertTrue("Yard move should not be scheduled", results.isEmpty());
    }

    /**
     * Same single-move path as the yard case, with a vessel discharge kind; the result map must be
     * empty.
     */
    @Test
    public void testVesselDischargeMovesExcluded() {
        IHtCandidateMove mockMove = createMockMove(WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, null, Boolean.FALSE, new Date(), CHE_NOMINATED_GKEY);

        final ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);
        Assert.assertTrue("Vessel Discharge move should not be scheduled", results.isEmpty());
    }

    /**
     * Same path with a vessel load kind; no candidate may come out.
     */
    @Test
    public void testVesselLoadMovesExcluded() {
        IHtCandidateMove mockMove = createMockMove(WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, null, Boolean.FALSE, new Date(), CHE_NOMINATED_GKEY);

        final ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);

        Assert.assertTrue("Vessel Load move should not be scheduled", results.isEmpty());
    }

    /**
     * A planned RailDisch move with no WA must come back as the one candidate, and it must be the
     * same mock instance.
     */
    @Test
    public void testDischargeMovesIncluded() {
        IHtCandidateMove mockMove = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.RailDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, null, Boolean.FALSE, new Date(), CHE_NOMINATED_GKEY);
        final ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);

        Assert.assertTrue("Expect Discharge move included", results.size() == 1);
        Assert.assertTrue("Mock move not found in results", results.containsValue(mockMove));
    }

    /**
     * A planned RailLoad move with the same other fields must also be the single candidate
     * returned.
     */
    @Test
    public void testLoadMovesIncluded() {
        IHtCandidateMove mockMove = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.RailLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, null, Boolean.FALSE, new Date(), CHE_NOMINATED_GKEY);
        final ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);

        Assert.assertTrue("Expect Load move included", results.size() == 1);
        Assert.assertTrue("Mock move not found in results", results.containsValue(mockMove));
    }

    /**
     * The move and CHE mocks are never replayed or verified and the context has no data accessor
     * or config provider. The assertion therefore rests only on the model holding one WI and one
     * ready CHE.
     */
    @Test
    public void testShouldRun() {

        //Given
        IHtSchedulerDataProviderContext schedulerProviderContext = new HtSchedulerDataProviderContext();
        IHtSchedulerModel schedulerModel = new HtSchedulerModel(1L, new Date());
        IHtCandidateMove move = EasyMock.createMock(IHtCandidateMove.class);
        IHtChe che = EasyMock.createMock(IHtChe.class);
        schedulerModel.addWis(ImmutableMultimap.of(1L, move));
        schedulerModel.addChesReadyForScheduling(ImmutableList.of(che));
        schedulerProviderContext.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, schedulerModel);
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        railCandidateMovesComponent.setContext(schedulerProviderContext);

        //When
        boolean isTrue = railCandidateMovesComponent.shouldRun();

        //Then
        Assert.assertTrue("Model should run when model has a wi and a che for scheduling", isTrue);
    }

    /**
     * An empty model in a context that holds only the scheduler model must make shouldRun return
     * false.
     */
    @Test
    public void testShouldNotRun() {

        //Given
        IHtSchedulerDataProviderContext schedulerProviderContext = new HtSchedulerDataProviderContext();
        IHtSchedulerModel schedulerModel = new HtSchedulerModel(1L, new Date());
        schedulerProviderContext.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, schedulerModel);
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        railCandidateMovesComponent.setContext(schedulerProviderContext);

        //When
        boolean isFalse = railCandidateMovesComponent.shouldRun();

        //Then
        Assert.assertFalse("Model should not run when model has no wi or che for scheduling", isFalse);
    }

    /**
     * doRun is called directly on an empty model without shouldRun first; the candidate map must
     * stay empty.
     */
    @Test
    public void testNoCandidateMoves() {

        //Given
        IHtSchedulerDataProviderContext schedulerProviderContext = new HtSchedulerDataProviderContext();
        IHtSchedulerModel schedulerModel = new HtSchedulerModel(1L, new Date());
        schedulerProviderContext.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, schedulerModel);
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        railCandidateMovesComponent.setContext(schedulerProviderContext);

        //When
        railCandidateMovesComponent.doRun();

        //Then
        Assert.assertTrue("Model should have no candidate moves", schedulerModel.getCandidateWiMap().isEmpty());
    }

    /**
     * A RailLoad move with an intended CHE and WA gkey 10 whose WA is aborted or rejected must
     * still count as not yet scheduled. isMoveNotYetScheduled is called directly, with no CHE or
     * rail POW gkey added.
     */
    @Test
    public void testSingleLoadAfterAbortReadyForScheduling() {
        final IHtSchedulerModel schedulerModel = createSchedulerModel();
        IHtCandidateMove railLoadSingle = createMockMove(WI_GKEY_FOR_MOCK_RAIL_LOAD, EQUIP_ID_FOR_MOCK_RAIL_LOAD,
                WiMoveKindEnum.RailLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.TRUE, WA_GKEY, Boolean.TRUE, new Date(), CHE_NOMINATED_GKEY);

        schedulerModel.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, railLoadSingle));
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        railCandidateMovesComponent.setContext(createSchedulerProviderContext(schedulerModel, DEFAULT_MAX_PMS));

        Assert.assertTrue(railCandidateMovesComponent.isMoveNotYetScheduled(railLoadSingle));
    }

    /**
     * Discharge version of the previous test, with a max-PM config of 2 instead of 5; the move
     * must again count as not yet scheduled.
     */
    @Test
    public void testSingleDischargeAfterAbortReadyForScheduling() {
        final IHtSchedulerModel schedulerModel = createSchedulerModel();
        IHtCandidateMove dischargeSingle = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.RailDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.TRUE, WA_GKEY, Boolean.TRUE, new Date(), CHE_NOMINATED_GKEY);

        schedulerModel.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, dischargeSingle));
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        railCandidateMovesComponent.setContext(createSchedulerProviderContext(schedulerModel, 2));

        Assert.assertTrue(railCandidateMovesComponent.isMoveNotYetScheduled(dischargeSingle));
    }

    /**
     * With the config provider's default max PMs set to 1 and two planned RailLoad moves on one
     * POW, only one candidate may be produced, and it must be the first move added.
     */
    @Test
    public void testLoadAfterLoadMaxPmViolation() {
        // Start with an empty Scheduler Model
        final IHtSchedulerModel schedulerModel = createSchedulerModel();
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        railCandidateMovesComponent.setContext(createSchedulerProviderContext(schedulerModel, 1));

        // Make sure we have some CHEs presented for scheduling
        IHtChe che = (IHtChe) EasyMock.createMock(IHtChe.class);
        schedulerModel.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);

        // Add two Rail Load moves for scheduling
        IHtCandidateMove firstMockLoadMove = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.RailLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, null, Boolean.FALSE, new Date(), CHE_NOMINATED_GKEY);
        // The second move borrows the discharge gkey (3) and equipment id so that it differs from
        // the first, but its kind is still RailLoad.
        IHtCandidateMove secondMockLoadMove = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.RailLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, null, Boolean.FALSE, new Date(), CHE_NOMINATED_GKEY);
        // Both WIs share the POW key; ImmutableMultimap keeps them in insertion order, first gkey
        // 2, then gkey 3.
        schedulerModel.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, firstMockLoadMove, DUMMY_POW_GKEY, secondMockLoadMove));
        // No rail POW map is set here, unlike testGetMaxPmForPow, so the only max-PM value this
        // context supplies is the config provider's 1.
        schedulerModel.addRailPowGkeys(ImmutableList.of(DUMMY_POW_GKEY));

        // Verify component can run
        Assert.assertTrue("RailCandidateMovesComponent should run", railCandidateMovesComponent.shouldRun());

        // Run the Rail Candidate Moves Component & verify results
        railCandidateMovesComponent.doRun();
        final ImmutableMultimap<Long, IHtCandidateMove> results = schedulerModel.getCandidateWiMap();

        // Expect one candidate move matching MaxPMs
        Assert.assertTrue("Expect one candidate move matching MaxPMs", !results.isEmpty() && results.size() == 1);
        Assert.assertTrue("Expect the Load move is provided for scheduling", results.containsValue(firstMockLoadMove));

        // verify checks that each move's getWiGkey was read at least once, including on the move
        // that was left out.
        EasyMock.verify(firstMockLoadMove, secondMockLoadMove, che);
    }

    /**
     * With a rail POW map holding a POW whose getMaxPm returns 5, getMaxPmForPow(1L) must return
     * 5. The context carries only the model, with no config provider.
     */
    @Test
    public void testGetMaxPmForPow() {
        // Start with an empty Scheduler Model
        final IHtSchedulerModel schedulerModel = createSchedulerModel();
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        final Long powGkey = 1L;
        final int expectedMaxPm = 5;
        final IHtRailPow mockRailPow = (IHtRailPow) EasyMock.createMock(IHtRailPow.class);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, schedulerModel);
        railCandidateMovesComponent.setContext(context);

        // Given
        EasyMock.expect(mockRailPow.getMaxPm()).andReturn(expectedMaxPm).once();
        EasyMock.replay(mockRailPow);
        // The map is set after replay, and verify below requires that getMaxPm was called exactly
        // once.
        schedulerModel.setRailPowMap(ImmutableMap.of(powGkey, mockRailPow));

        // Verify mock results
        int maxPm = railCandidateMovesComponent.getMaxPmForPow(powGkey);
        Assert.assertEquals("Unexpected maxPm returned", expectedMaxPm, maxPm);
        EasyMock.verify(mockRailPow);
    }

    /**
     * Four planned RailLoad moves on one POW, with max PMs 5, check which WA and CHE states are
     * offered. Gkeys are 2, 4, 5 and 6 and equipment ids get suffixes -2 to -4. Kept are the move
     * with no WA and the move whose WA (gkey 1) is aborted or rejected. Left out are the WA move
     * with an intended CHE and the WA move with neither an intended CHE nor a rejected WA.
     */
    @Test
    public void testMoveAlreadyScheduled() {
        // Start with an empty Scheduler Model
        final IHtSchedulerModel schedulerModel = createSchedulerModel();
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        railCandidateMovesComponent.setContext(createSchedulerProviderContext(schedulerModel, DEFAULT_MAX_PMS));

        // Make sure we have some CHEs presented for scheduling
        IHtChe che = (IHtChe) EasyMock.createMock(IHtChe.class);
        schedulerModel.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);

        // Add Rail candidate Moves for scheduling; only the plain planned move and the one
        // whose WA was rejected are expected to be offered
        IHtCandidateMove mockLoadMovePlanned = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.RailLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, null, Boolean.FALSE, new Date(), CHE_NOMINATED_GKEY);
        IHtCandidateMove mockLoadMoveHasWa = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 2, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-2",
                WiMoveKindEnum.RailLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.TRUE, 1L, Boolean.FALSE, new Date(), CHE_NOMINATED_GKEY);
        IHtCandidateMove mockLoadMoveWaButNoChe = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 3, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-3",
                WiMoveKindEnum.RailLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, 1L, Boolean.FALSE, new Date(), CHE_NOMINATED_GKEY);
        IHtCandidateMove mockLoadMoveHasRejectedWa = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 4, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-4",
                WiMoveKindEnum.RailLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, 1L, Boolean.TRUE, new Date(), CHE_NOMINATED_GKEY);

        schedulerModel.addWis(ImmutableMultimap.of(
                DUMMY_POW_GKEY, mockLoadMovePlanned,
                DUMMY_POW_GKEY, mockLoadMoveHasWa,
                DUMMY_POW_GKEY, mockLoadMoveWaButNoChe,
                DUMMY_POW_GKEY, mockLoadMoveHasRejectedWa));
        schedulerModel.addRailPowGkeys(ImmutableList.of(DUMMY_POW_GKEY));

        // Verify component can run
        Assert.assertTrue("RailCandidateMovesComponent should run", railCandidateMovesComponent.shouldRun());

        // Run the Rail Candidate Moves Component & verify results
        railCandidateMovesComponent.doRun();
        final ImmutableMultimap<Long, IHtCandidateMove> results = schedulerModel.getCandidateWiMap();

        // Expect two candidate moves:
        Assert.assertTrue("2 Moves should be included", !results.isEmpty() && results.size() == 2);
        Assert.assertTrue("Expect the normal Planned Load move is provided for scheduling", results.containsValue(mockLoadMovePlanned));
        Assert.assertTrue("Expect the Rejected WA move is provided for scheduling", results.containsValue(mockLoadMoveHasRejectedWa));

        // All five mocks are verified, so each move's gkey must have been read at least once even
        // if it was not offered.
        EasyMock.verify(che, mockLoadMovePlanned, mockLoadMoveHasWa, mockLoadMoveWaButNoChe, mockLoadMoveHasRejectedWa);
    }

    /**
     * The only argument that differs from testYardMovesExcluded is a null move time; the result
     * map must be empty.
     */
    @Test
    public void testNoMoveTimeMovesExcluded() {
        IHtCandidateMove mockMove = createMockMove(WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE,
                WiMoveKindEnum.YardMove, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, null, Boolean.FALSE, null, CHE_NOMINATED_GKEY);

        final ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);
        Assert.assertTrue("Move with no move time should not be scheduled", results.isEmpty());
    }

    /**
     * The only argument that differs from testYardMovesExcluded is a null WI-nominated CHE gkey;
     * no candidate may be returned.
     */
    @Test
    public void testNoWiNominatedCheMovesExcluded() {
        IHtCandidateMove mockMove = createMockMove(WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE,
                WiMoveKindEnum.YardMove, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED,
                Boolean.FALSE, null, Boolean.FALSE, new Date(), null);

        final ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);
        Assert.assertTrue("Move with no Wi Nominated CHE Gkey should not be scheduled", results.isEmpty());
    }

    //////////////////////////////////
    //  Helper methods
    //////////////////////////////////

    /**
     * Create a scheduler model for rail candidate move unit tests, with hard-coded defaults
     */
    static IHtSchedulerModel createSchedulerModel() {
        // The model gets DUMMY_CHE_POOL_GKEY (1L) and the current time as its constructor
        // arguments.
        return new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
    }

    /**
     * Create a context for the component using a mocked Config Provider with the specified settings:
     * the context can be modified if needed before use
     *
     * @param inModel
     * @param inMaxPmsConfig
     * @return The Context for the RailCandidateMovesComponent for Unit testing
     */
    static IHtSchedulerDataProviderContext createSchedulerProviderContext(
            @NotNull IHtSchedulerModel inModel, @NotNull final Integer inMaxPmsConfig) {
        // The accessor gets no expectations, so any call on it throws once replayed.
        // getDefaultMaxPmPerPow may be called at most once per context, since a second call
        // throws. The config provider is never passed to verify, so zero calls also pass.
        // getSupportedCheKinds may be called any number of times and always returns a list holding
        // only AGV.
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerDataAccessor iHtSchedulerDataAccessor =
                (IHtSchedulerDataAccessor) EasyMock.createMock(IHtSchedulerDataAccessor.class);
        IHtSchedulerConfigProvider configProvider =
                (IHtSchedulerConfigProvider) EasyMock.createMock(IHtSchedulerConfigProvider.class);

        EasyMock.expect(configProvider.getDefaultMaxPmPerPow()).andReturn(inMaxPmsConfig).once();
        EasyMock.expect(configProvider.getSupportedCheKinds()).andReturn(ImmutableList.of(CheKindEnum.AGV)).anyTimes();

        context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, iHtSchedulerDataAccessor);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, inModel);
        context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);

        // Both mocks are replayed before the context is returned, so the component sees them in
        // replay state. Callers can still add or replace context values.
        EasyMock.replay(iHtSchedulerDataAccessor, configProvider);
        return context;
    }

    /**
     * Create a mocked candidate move with specified details
     */
    static IHtCandidateMove createMockMove(@NotNull Long inGkey, @NotNull String inTargetEquipId,
                                           @NotNull WiMoveKindEnum inMoveKind, @Nullable TwinWithEnum inTwinWithEnum,
                                           @NotNull WiMoveStageEnum inMoveStage, @NotNull Boolean inWiHasIntendedChe,
                                           @Nullable Long inWaGkey, @NotNull Boolean inWaIsRejected,
                                           @Nullable Date inMoveTime, @Nullable Long inWiNominatedGKey) {
        // Each getter returns the matching argument within fixed call bounds. Going over an upper
        // bound throws during the run. getWiGkey needs at least one call, which verify enforces in
        // the callers that verify the move. getWiMoveKind and getWiEffectiveMoveKind both return
        // inMoveKind.
        IHtCandidateMove mockMove = (IHtCandidateMove) EasyMock.createMock(IHtCandidateMove.class);

        EasyMock.expect(mockMove.getWiGkey()).andReturn(inGkey).times(1, 5);
        EasyMock.expect(mockMove.getPrimaryEqId()).andReturn(inTargetEquipId).times(0, 1);
        EasyMock.expect(mockMove.getWiMoveKind()).andReturn(inMoveKind).times(0, 2);
        EasyMock.expect(mockMove.getMoveTime()).andReturn(inMoveTime).times(0, 2);
        EasyMock.expect(mockMove.getWiNominatedCheGkey()).andReturn(inWiNominatedGKey).times(0, 2);
        EasyMock.expect(mockMove.getWiEffectiveMoveKind()).andReturn(inMoveKind).times(0, 2);
        EasyMock.expect(mockMove.getWiTwinWith()).andReturn(inTwinWithEnum).times(0, 1);
        // The twin companion gkey is derived from the twin setting: PREV gives inGkey - 1 and NEXT
        // gives inGkey + 1, so NEXT with gkey 3 gives 4. Any other value, including NONE as every
        // test here passes, gives null. PREV and NEXT unbox inGkey, so a null gkey would throw
        // there.
        Long companionWiGkey = null;
        if (TwinWithEnum.PREV.equals(inTwinWithEnum)) {
            companionWiGkey = inGkey - 1;
        } else if (TwinWithEnum.NEXT.equals(inTwinWithEnum)) {
            companionWiGkey = inGkey + 1;
        }
        EasyMock.expect(mockMove.getTwinCompanionWiGkey()).andReturn(companionWiGkey).times(0, 2);
        EasyMock.expect(mockMove.getWiMoveStage()).andReturn(inMoveStage).times(0, 2);
        EasyMock.expect(mockMove.isWiItvWorkAssignmentAbortedOrRejected()).andReturn(inWaIsRejected).times(0, 2);
        EasyMock.expect(mockMove.getWiItvWorkAssignmentGkey()).andReturn(inWaGkey).times(0, 2);
        EasyMock.expect(mockMove.doesWiHaveIntendedChe()).andReturn(inWiHasIntendedChe).times(0, 1);
        // inMoveKind.getKey() is evaluated while recording, so a null move kind throws here even
        // if describeWi is never called. For RailLoad with gkey 2 the text is "MockMove-", the
        // kind key, "-2".
        EasyMock.expect(mockMove.describeWi()).andReturn("MockMove-" + inMoveKind.getKey() + '-' + inGkey).times(0, 1);

        // Replaying before return means callers get a move whose expectations are already fixed,
        // and they only need to verify it.
        EasyMock.replay(mockMove);
        return mockMove;
    }

    /**
     * Convenience method for making Model & Component, running it and returning results which can be asserted
     */
    private static ImmutableMultimap<Long, IHtCandidateMove> runOneMoveKind(@NotNull final IHtCandidateMove inMockMove) {
        // Every single-move test gets a fresh model and a context with DEFAULT_MAX_PMS (5), one
        // replayed CHE, the given move under DUMMY_POW_GKEY, and that POW gkey registered as a
        // rail POW.
        IHtSchedulerModel schedulerModel = createSchedulerModel();
        RailCandidateMovesComponent railCandidateMovesComponent = new RailCandidateMovesComponent();
        railCandidateMovesComponent.setContext(createSchedulerProviderContext(schedulerModel, DEFAULT_MAX_PMS));

        // Make sure we have some CHEs presented for scheduling
        IHtChe che = (IHtChe) EasyMock.createMock(IHtChe.class);
        schedulerModel.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);

        schedulerModel.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, inMockMove));
        schedulerModel.addRailPowGkeys(ImmutableList.of(DUMMY_POW_GKEY));
        // shouldRun must be true here, because the model holds both a WI and a ready CHE; a false
        // result fails the calling test before doRun.
        Assert.assertTrue("RailCandidateMovesComponent should run", railCandidateMovesComponent.shouldRun());
        railCandidateMovesComponent.doRun();
        // Verify runs before the results are returned, so a move whose getWiGkey was never read
        // fails the test even if the result map is correct.
        EasyMock.verify(inMockMove, che);
        return schedulerModel.getCandidateWiMap();
    }

    /**
     * Default Maximum PMs used for the rail candidate moves component unit tests
     */
    private static final Integer DEFAULT_MAX_PMS = 5;


    /**
     * Dummy Rail POW gkey for unit testing
     */
    private static final Long DUMMY_POW_GKEY = 1L;

    /**
     * Dummy CHE pool gkey for unit testing
     */
    private static final Long DUMMY_CHE_POOL_GKEY = 1L;

    /**
     * WI Gkey for mock Yard Move
     */
    private static final Long WI_GKEY_FOR_MOCK_YARD_MOVE = 1L;

    /**
     * Equip id for mock Yard Move
     */
    private static final String EQUIP_ID_FOR_MOCK_YARD_MOVE = "YRDM0010011";


    /**
     * WI Gkey for mock Load Move.
     */
    private static final Long WI_GKEY_FOR_MOCK_LOAD_MOVE = 2L;

    /**
     * Equip id for mock Load Move
     */
    private static final String EQUIP_ID_FOR_MOCK_LOAD_MOVE = "LOAD0010011";

    /**
     * WI Gkey for mock Discharge Move
     */
    private static final Long WI_GKEY_FOR_MOCK_DSCH_MOVE = 3L;

    /**
     * Equip id for mock Discharge Move
     */
    private static final String EQUIP_ID_FOR_MOCK_DSCH_MOVE = "DSCH0010011";
    private static final String EQUIP_ID2_FOR_MOCK_DSCH_MOVE = "DSCH0010021";
    private static final String EQUIP_ID2_FOR_MOCK_LOAD_MOVE = "LOAD0010021";

    /**
     * WA gkey 10 is used only by the two after-abort tests, where it is always paired with an
     * aborted or rejected WA and an intended CHE.
     */
    private static final Long WA_GKEY = 10L;

    /**
     * Same value as WI_GKEY_FOR_MOCK_YARD_MOVE (1L), but it is used only in
     * testSingleLoadAfterAbortReadyForScheduling, which has its own model.
     */
    private static final Long WI_GKEY_FOR_MOCK_RAIL_LOAD = 1L;
    /**
     * A non-null nominated CHE gkey that every mock move here gets, except in
     * testNoWiNominatedCheMovesExcluded, which passes null.
     */
    private static final Long CHE_NOMINATED_GKEY = 55L;

    /**
     * Equip id for mock Rail Load Move
     */
    private static final String EQUIP_ID_FOR_MOCK_RAIL_LOAD = "RLM0010011";
    private static final String EQUIP_ID2_FOR_MOCK_RAIL_LOAD = "RLM0010021";

}
