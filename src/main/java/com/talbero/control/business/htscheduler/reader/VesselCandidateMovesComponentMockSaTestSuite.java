/*
 * Exercises VesselCandidateMovesComponent against a real HtSchedulerModel that is filled with
 * EasyMock mocks of candidate moves, CHEs, a data accessor and a config provider. Each test builds
 * a model and wraps it in a provider context whose config returns a chosen max PMs per POW. It
 * adds CHEs and WIs under one POW gkey, then either calls isMoveNotYetScheduled directly or calls
 * shouldRun followed by doRun and reads the model's candidate WI map. The call counts allowed on
 * each mock also act as assertions, because verify fails when a getter was called too often or a
 * required one not at all. The cases cover move kind filtering, work assignment and abort state,
 * move stage, twin pairing and the per-POW limit with discharges ahead of loads.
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
import com.talbero.control.portal.optimization.htscheduler.model.IHtLocPosition;
import com.talbero.control.portal.optimization.qc.QcPowOccupancyStatus;
import com.talbero.inventory.business.atoms.TwinWithEnum;

import java.util.Date;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;

/**
 * Holds no instance state. Each test creates its own component and mocks, and most take a fresh
 * model and context from the static helpers at the end, so no test depends on another having run
 * first.
 */
public class VesselCandidateMovesComponentMockSaTestSuite {

    //Constants for mocked/test move
    private static final Integer DEFAULT_MAX_PMS = 5;
    /**
     * Every WI in every test is filed under this one POW gkey, in both the model's WI multimap and
     * the POW status map, so all moves compete for the same per-POW limit. DEFAULT_MAX_PMS of 5 is
     * the limit used wherever a test is not probing the limit itself.
     */
    private static final Long DUMMY_POW_GKEY = 1L;
    /**
     * Passed only to the HtSchedulerModel constructor. Its equal value with DUMMY_POW_GKEY does
     * not link the two, because they go to different places.
     */
    private static final Long DUMMY_CHE_POOL_GKEY = 1L;

    /**
     * The base WI gkeys 1, 2 and 3 differ so that moves can be told apart. Tests derive further
     * gkeys by adding to them, for example WI_GKEY_FOR_MOCK_DSCH_MOVE + 1 = 4 and + 2 = 5.
     */
    private static final Long WI_GKEY_FOR_MOCK_YARD_MOVE = 1L;
    /**
     * Equipment ids only need to differ per move. Where a test writes one of these + 1 or + "-1",
     * Java concatenates strings rather than adding numbers, which gives a new, distinct id.
     */
    private static final String EQUIP_ID_FOR_MOCK_YARD_MOVE = "YRDM0010011";

    private static final Long WI_GKEY_FOR_MOCK_LOAD_MOVE = 2L;
    private static final String EQUIP_ID_FOR_MOCK_LOAD_MOVE = "LOAD0010011";
    private static final Long WI_GKEY_FOR_MOCK_DSCH_MOVE = 3L;
    private static final String EQUIP_ID_FOR_MOCK_DSCH_MOVE = "DSCH0010011";
    /**
     * Second ids used by the twin-mate moves in the twin load and twin discharge tests.
     */
    private static final String EQUIP_ID2_FOR_MOCK_DSCH_MOVE = "DSCH0010021";
    private static final String EQUIP_ID2_FOR_MOCK_LOAD_MOVE = "LOAD0010021";

    /**
     * Work assignment gkey given to moves that already carry a work assignment in the abort, fetch
     * and carry tests.
     */
    private static final Long WA_GKEY = 10L;

    /**
     * Checks that a CARRY_UNDERWAY move is treated as already scheduled when the straddle check
     * answers false.
     */
    @Test
    public void testIsCarryUnderwayDischargeWithCarryCheNullItvWa() {
        // Partial mock: only isConfiguredForStraddle is replaced, so isMoveNotYetScheduled runs
        // its real code. No context is set on the component in this test.
        VesselCandidateMovesComponent component = EasyMock.createMockBuilder(VesselCandidateMovesComponent.class).addMockedMethod("isConfiguredForStraddle").createMock();
        IHtCandidateMove move = EasyMock.createMock(IHtCandidateMove.class);
        // Exactly one call is both allowed and required; verify at the end fails if the real code
        // skips the straddle check or asks twice.
        EasyMock.expect(component.isConfiguredForStraddle()).andReturn(false).once();
        EasyMock.expect(move.getWiMoveStage()).andReturn(WiMoveStageEnum.CARRY_UNDERWAY).once();
        // describeWi is expected exactly once. An empty string is enough because the test never
        // reads the text.
        EasyMock.expect(move.describeWi()).andReturn("").once();
        // Both mocks must be switched to replay before the real method runs; in record state their
        // calls would be taken as new expectations rather than answered.
        EasyMock.replay(move, component);
        Assert.assertFalse("Carry underway move should be considered scheduled", component.isMoveNotYetScheduled(move));
        EasyMock.verify(move, component);
    }

    /**
     * With a CHE ready but no WIs in the model, shouldRun is expected to return false.
     */
    @Test
    public void testComponentRunNeedsWi() {
        // This context and the next one hold only the accessor and the model, with no config
        // provider stored.
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerModel model =  new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
        // The accessor records no expectations, so any call the component makes on it during
        // shouldRun throws an unexpected-call error at once.
        IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
        context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        EasyMock.replay(accessor);

        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(context);

        // The CHE mock records nothing. The test relies only on its presence in the model's ready
        // list, and any method called on it would fail.
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);

        Assert.assertFalse("VesselCandidateMovesComponent should not run without any WI", component.shouldRun());
        EasyMock.verify(accessor, che);
    }

    /**
     * Mirror of the previous test: a WI and a POW status exist but no CHE is ready, so shouldRun
     * is expected to return false.
     */
    @Test
    public void testComponentRunNeedsChe() {
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerModel model =  new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
        IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
        context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        EasyMock.replay(accessor);

        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(context);

        IHtCandidateMove mockMove = EasyMock.createMock(IHtCandidateMove.class);
        // The gkey must be read exactly once across addWis and shouldRun. A second read throws,
        // and no read at all fails verify.
        EasyMock.expect(mockMove.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_YARD_MOVE).once();
        EasyMock.replay(mockMove);
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockMove));
        // The POW status is registered under the same POW gkey as the WI, so the only thing
        // missing for a run is a CHE.
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        Assert.assertFalse("VesselCandidateMovesComponent should not run without any CHEs", component.shouldRun());
        EasyMock.verify(accessor, mockMove);
    }

    /**
     * A yard move placed under a vessel POW is expected to leave the candidate map empty.
     */
    @Test
    public void testYardMovesExcluded() {
        IHtCandidateMove mockMove = createMockMove(WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE,
                WiMoveKindEnum.YardMove, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);
        Assert.assertTrue("Expect Yard move not included", results.isEmpty());
    }

    /**
     * A single PLANNED discharge with no intended CHE and no work assignment is expected to be the
     * only candidate.
     */
    @Test
    public void testDischargeMovesIncluded() {
        IHtCandidateMove mockMove = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);
        Assert.assertTrue("Expect Discharge move included", results.size() == 1);
        Assert.assertTrue("Load move provided wrong move", results.containsValue(mockMove));
    }

    /**
     * The load counterpart of the previous test: one PLANNED load with no work assignment comes
     * back as the sole candidate.
     */
    @Test
    public void testLoadMovesIncluded() {
        IHtCandidateMove mockMove = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);
        Assert.assertTrue("Expect Load move included", results.size() == 1);
        Assert.assertTrue("Load move provided wrong move", results.containsValue(mockMove));
    }

    /**
     * The move mock is built by hand instead of through createMockMove, because the last known
     * position must be a mock that reports backreach.
     */
    @Test
    public void testLoadMovesWithContainerInBackreachNotIncluded() {
        IHtCandidateMove mockMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition mockPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(mockMove.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_LOAD_MOVE).once();
        EasyMock.expect(mockMove.getPrimaryEqId()).andReturn(EQUIP_ID_FOR_MOCK_LOAD_MOVE).once();
        // The exact counts pin the path. Kind is read twice, effective kind once, and position and
        // stage twice each, with backreach checked once. No twin, work assignment, intended CHE or
        // describeWi expectations exist, so the move has to be dropped before any of those are
        // asked for.
        EasyMock.expect(mockMove.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).times(2);
        EasyMock.expect(mockMove.getWiEffectiveMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
        EasyMock.expect(mockMove.getUfvLastKnownPosition()).andReturn(mockPosition).times(2);
        EasyMock.expect(mockMove.getWiMoveStage()).andReturn(WiMoveStageEnum.PLANNED).times(2);
        EasyMock.expect(mockPosition.isBackreach()).andReturn(true).once();
        EasyMock.replay(mockMove, mockPosition);
        ImmutableMultimap<Long, IHtCandidateMove> results = runOneMoveKind(mockMove);
        Assert.assertTrue("Expect Load move NOT included", results.isEmpty());
        EasyMock.verify(mockMove, mockPosition);
    }

    /**
     * The move has an intended CHE and a work assignment, but
     * isWiItvWorkAssignmentAbortedOrRejected returns true, and it is expected to count as not yet
     * scheduled. testMoveAlreadyScheduled uses the same kind of setup without the rejected flag,
     * and there the move is excluded.
     */
    @Test
    public void testSingleLoadAfterAbortReadyForScheduling() {
        IHtSchedulerModel model = createSchedulerModel();
        IHtCandidateMove loadSingle = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, loadSingle));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        // The limit is 2. Only isMoveNotYetScheduled is called here, never shouldRun or doRun, so
        // no CHE is added to the model.
        component.setContext(createSchedulerProviderContext(model, 2));

        Assert.assertTrue(component.isMoveNotYetScheduled(loadSingle));
    }

    /**
     * load1 has gkey 2 and NEXT, so createMockMove gives it companion 2 + 1 = 3. load2 has gkey 3
     * and PREV, so its companion is 3 - 1 = 2, and the two moves point at each other.
     */
    @Test
    public void testTwinLoadAfterAbortReadyForScheduling() {
        IHtSchedulerModel model = createSchedulerModel();
        IHtCandidateMove load1 = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);
        IHtCandidateMove load2 = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 1, EQUIP_ID2_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

        // Both twins sit under the same POW key, in the order given.
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, load1, DUMMY_POW_GKEY, load2));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, 2));

        Assert.assertTrue(component.isMoveNotYetScheduled(load1));
        Assert.assertTrue(component.isMoveNotYetScheduled(load2));
    }

    /**
     * Same twin pair as the previous test, but the PREV mate has no work assignment gkey and is
     * not flagged as rejected. Both moves are still expected to count as not yet scheduled.
     */
    @Test
    public void testTwinLoadFromDiffOriginAfterAbortReadyForScheduling() {
        IHtSchedulerModel model = createSchedulerModel();
        IHtCandidateMove load1 = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);
        // Twin mate without a work assignment of its own
        IHtCandidateMove load2 = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 1, EQUIP_ID2_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, true, null, false);

        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, load1, DUMMY_POW_GKEY, load2));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, 2));

        Assert.assertTrue(component.isMoveNotYetScheduled(load1));
        Assert.assertTrue(component.isMoveNotYetScheduled(load2));
    }

    /**
     * The discharge version of the single abort case, with the same intended CHE, work assignment
     * 10 and rejected flag.
     */
    @Test
    public void testSingleDischargeAfterAbortReadyForScheduling() {
        IHtSchedulerModel model = createSchedulerModel();
        IHtCandidateMove dischargeSingle = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, dischargeSingle));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, 2));

        Assert.assertTrue(component.isMoveNotYetScheduled(dischargeSingle));
    }

    /**
     * Discharge gkeys 3 and 4 pair up the same way: 3 with NEXT points to 4, and 4 with PREV
     * points back to 3.
     */
    @Test
    public void testTwinDischargeAfterAbortReadyForScheduling() {
        IHtSchedulerModel model = createSchedulerModel();
        IHtCandidateMove dischargeMove1 = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);
        IHtCandidateMove dischargeMove2 = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 1, EQUIP_ID2_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, dischargeMove1, DUMMY_POW_GKEY, dischargeMove2));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, 2));

        Assert.assertTrue(component.isMoveNotYetScheduled(dischargeMove1));
        Assert.assertTrue(component.isMoveNotYetScheduled(dischargeMove2));
    }

    /**
     * Tests underlying assumption of the VesselCandidateComponent,
     * for MaxPms calculation, that Discharges are scheduled before Loads for the given POW.
     * In this case a CHE is available and the Load precedes the Discharge, so only
     * the Load is provided for scheduling.
     */
    @Test
    public void testDischargeAfterLoad() {
        IHtSchedulerModel model = createSchedulerModel();
        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, DEFAULT_MAX_PMS));

        //Add a CHE so Load moves will be included
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);


        IHtCandidateMove mockLoadMove = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        IHtCandidateMove mockDischMove = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

        // ImmutableMultimap.of keeps values in the order given, so the load sits ahead of the
        // discharge under the POW. Only the load is expected back, although a limit of 5 would
        // have room for both.
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockLoadMove, DUMMY_POW_GKEY, mockDischMove));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        // shouldRun must be true before doRun. The selection is then read back from the model
        // through getCandidateWiMap.
        Assert.assertTrue("VesselCandidateMovesComponent should run", component.shouldRun());
        component.doRun();

        ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();
        Assert.assertTrue("Expect one candidate move", !results.isEmpty() && results.size() == 1);
        Assert.assertTrue("Expect the Load move is provided for scheduling", results.containsValue(mockLoadMove));
        // Verify checks that each move's getters stayed within the ranges set by createMockMove
        // and that getWiGkey was read at least once. The CHE must have received no calls.
        EasyMock.verify(mockLoadMove, mockDischMove, che);
    }


    /**
     * Tests underlying assumption of the VesselCandidateComponent,
     * for MaxPms calculation, that Discharges are scheduled before Loads for the given POW.
     * In this case a CHE is available, but the Discharge has not been dispatched, so
     * the Load should be ignored.
     */
    @Test
    public void testLoadIgnoredAfterNotDispatchedDischarge() {
        IHtSchedulerModel model = createSchedulerModel();
        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, DEFAULT_MAX_PMS));

        //Add a CHE so Load moves will be included
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);

        IHtCandidateMove mockLoadMove = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        IHtCandidateMove mockDischMove = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

        //DischMove added before the Load move
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockDischMove, DUMMY_POW_GKEY, mockLoadMove));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        Assert.assertTrue("VesselCandidateMovesComponent should run", component.shouldRun());
        // The component is not mocked here, so the real isDischargeMoveNotYetDispatched runs. A
        // PLANNED discharge with no work assignment holds back the load behind it, leaving one
        // candidate even under a limit of 5.
        component.doRun();

        ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();
        Assert.assertTrue("Expect only one candidate move", !results.isEmpty() && results.size() == 1);
        Assert.assertTrue("Expect the Discharge move is provided for scheduling", results.containsValue(mockDischMove));
        EasyMock.verify(mockLoadMove, mockDischMove, che);
    }

    /**
     * Tests underlying assumption of the VesselCandidateComponent,
     * for MaxPms calculation, that Discharges are scheduled before Loads for the given POW.
     * In this case a CHE is available and the Discharge has been dispatched, so
     * the Load should be included.
     */
    @Test
    public void testLoadAfterDispatchedDischarge() {
        IHtSchedulerModel model = createSchedulerModel();

        //Need to Mock this method because we are faking the dispatch state of the discharge
        VesselCandidateMovesComponent component = EasyMock.createMockBuilder(VesselCandidateMovesComponent.class).addMockedMethod("isDischargeMoveNotYetDispatched").createMock();
        // Matches any move and always returns false, so every discharge reads as dispatched.
        // anyTimes means verify also passes if the method is never called.
        EasyMock.expect(component.isDischargeMoveNotYetDispatched((IHtCandidateMove)EasyMock.anyObject()))
                .andReturn(false).anyTimes();

        // setContext is not mocked, so it runs the real code even while the component is still in
        // record state.
        component.setContext(createSchedulerProviderContext(model, DEFAULT_MAX_PMS));

        //Add a CHE so Load moves will be included
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che, component);


        IHtCandidateMove mockLoadMove = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        // The discharge is PUT_UNDERWAY with work assignment 1 and no intended CHE. The test
        // expects it to be absent from the candidates while the load after it is present.
        IHtCandidateMove mockDischMove = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PUT_UNDERWAY, false, 1L, false);


        //DischMove added before the Load move
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockDischMove, DUMMY_POW_GKEY, mockLoadMove));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        Assert.assertTrue("VesselCandidateMovesComponent should run", component.shouldRun());
        component.doRun();

        ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();
        Assert.assertTrue("Expect one candidate move", !results.isEmpty() && results.size() == 1);
        Assert.assertTrue("Expect the Load move is provided for scheduling", results.containsValue(mockLoadMove));
        EasyMock.verify(mockLoadMove, mockDischMove, che, component);
    }

    /**
     * Tests underlying assumption of the VesselCandidateComponent,
     * for MaxPms calculation, that Discharges are scheduled before Loads for the given POW.
     * In this case a CHE is available, MaxPMs=1, but the Discharge has not been dispatched, so
     * only the Discharge should be included for scheduling.
     */
    @Test
    public void testLoadAfterDischargeMaxPmViolation() {
        IHtSchedulerModel model = createSchedulerModel();
        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, 1));

        //Add a CHE so Load moves will be included
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);

        IHtCandidateMove mockLoadMove = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        IHtCandidateMove mockDischMove = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

        //DischMove added before the Load move
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockDischMove, DUMMY_POW_GKEY, mockLoadMove));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        Assert.assertTrue("VesselCandidateMovesComponent should run", component.shouldRun());
        component.doRun();

        ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();
        // A size of 1 here equals the configured limit of 1, and the discharge, which is first in
        // order, holds that one place.
        Assert.assertTrue("Expect one candidate move matching MaxPMs", !results.isEmpty() && results.size() == 1);
        Assert.assertTrue("Expect the Load move is provided for scheduling", results.containsValue(mockDischMove));
        EasyMock.verify(mockLoadMove, mockDischMove, che);
    }

    /**
     * Tests underlying assumption of the VesselCandidateComponent,
     * for MaxPms calculation, that Discharges are scheduled before Loads for the given POW.
     * In this case a CHE is available, 3 Discharges, MaxPms=2.
     * One of the discharges is in FETCH_UNDERWAY, so there's already a Crane working this POW.
     * Two additional Discharges are available for scheduling, one should be chosen.
     */
    @Test
    public void testDischargeFetchUnderwayMaxPmViolation() {
        IHtSchedulerModel model = createSchedulerModel();

        //Need to Mock this method because we are faking the dispatch state of the discharge
        VesselCandidateMovesComponent component = EasyMock.createMockBuilder(VesselCandidateMovesComponent.class).addMockedMethod("isDischargeMoveNotYetDispatched").createMock();
        EasyMock.expect(component.isDischargeMoveNotYetDispatched((IHtCandidateMove)EasyMock.anyObject()))
                .andReturn(false).anyTimes();
        // The limit of 2 per POW is what the FETCH_UNDERWAY discharge below is checked against.
        component.setContext(createSchedulerProviderContext(model, 2));

        //Add a CHE so the component will run
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che, component);

        //The one Discharge that is in FetchUnderway
        IHtCandidateMove mockDischMoveOne = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.FETCH_UNDERWAY, true, WA_GKEY, false);

        //Add two additional Planned Discharges, one of which can be chosen as next PowEl to assign
        IHtCandidateMove mockDischMoveTwo = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 1, EQUIP_ID_FOR_MOCK_DSCH_MOVE + 1,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        // The gkeys are 3, 4 and 5, and the ids get "1" and "2" appended by string concatenation.
        // The FETCH_UNDERWAY move has an intended CHE and work assignment 10, and the assertions
        // show it is not returned as a candidate.
        IHtCandidateMove mockDischMoveThree = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 2, EQUIP_ID_FOR_MOCK_DSCH_MOVE + 2,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

        //Underway Discharge added first
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockDischMoveOne, DUMMY_POW_GKEY, mockDischMoveTwo,
                DUMMY_POW_GKEY, mockDischMoveThree));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        Assert.assertTrue("VesselCandidateMovesComponent should run", component.shouldRun());
        component.doRun();

        ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();
        // This is consistent with the FETCH_UNDERWAY discharge using one of the 2 places, which
        // leaves 2 - 1 = 1 for the first PLANNED discharge in order. mockDischMoveThree is left
        // out.
        Assert.assertTrue("Expect both planned candidate to be scheduled", !results.isEmpty() && results.size() == 1);
        Assert.assertTrue("Expect first planned discharge move is provided for scheduling", results.containsValue(mockDischMoveTwo));

        EasyMock.verify(mockDischMoveOne, mockDischMoveTwo, mockDischMoveThree, che, component);
    }

    /**
     * Tests underlying assumption of the VesselCandidateComponent,
     * for MaxPms calculation, that Discharges are scheduled before Loads for the given POW.
     * In this case a CHE is available, 3 Discharges, MaxPms=2.
     * One of the discharges is in CARRY_UNDERWAY.
     * Two additional Discharges are available for scheduling, both can be included.
     */
    @Test
    public void testDischargeCarryUnderwayMaxPmViolation() {
        IHtSchedulerModel model = createSchedulerModel();

        //Need to Mock this method because we are faking the dispatch state of the discharge
        VesselCandidateMovesComponent component = EasyMock.createMockBuilder(VesselCandidateMovesComponent.class).addMockedMethod("isDischargeMoveNotYetDispatched").createMock();
        EasyMock.expect(component.isDischargeMoveNotYetDispatched((IHtCandidateMove)EasyMock.anyObject()))
                .andReturn(false).anyTimes();
        component.setContext(createSchedulerProviderContext(model, 2));

        //Add a CHE so the component will run
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che, component);

        //The one Discharge that is in CarryUnderway
        IHtCandidateMove mockDischMoveOne = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.CARRY_UNDERWAY, true, WA_GKEY, false);

        //Add two additional Planned Discharges, both can be chosen as next PowEl to assign
        IHtCandidateMove mockDischMoveTwo = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 1, EQUIP_ID_FOR_MOCK_DSCH_MOVE + 1,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        IHtCandidateMove mockDischMoveThree = createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 2, EQUIP_ID_FOR_MOCK_DSCH_MOVE + 2,
                WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

        //Underway Discharge added first
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockDischMoveOne, DUMMY_POW_GKEY, mockDischMoveTwo,
                DUMMY_POW_GKEY, mockDischMoveThree));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        Assert.assertTrue("VesselCandidateMovesComponent should run", component.shouldRun());
        component.doRun();

        ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();
        // Unlike the FETCH_UNDERWAY case, the CARRY_UNDERWAY discharge does not reduce the 2
        // places, so both PLANNED discharges come back.
        Assert.assertTrue("Expect both planned candidate to be scheduled", !results.isEmpty() && results.size() == 2);
        Assert.assertTrue("Expect first planned discharge move is provided for scheduling", results.containsValue(mockDischMoveTwo));
        Assert.assertTrue("Expect second planned discharge move is provided for scheduling", results.containsValue(mockDischMoveThree));

        EasyMock.verify(mockDischMoveOne, mockDischMoveTwo, mockDischMoveThree, che, component);
    }

    /**
     * Verify candidate loads include PLANNED and CARRY_COMPLETE moves, but not
     * PUT_UNDERWAY or PUT_COMPLETE ones
     */
    @Test
    public void testLoadsWithVariousMoveStages() {
        IHtSchedulerModel model = createSchedulerModel();
        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, DEFAULT_MAX_PMS));

        //Add a CHE so Load moves will be included
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);

        IHtCandidateMove mockLoadMovePlanned1 = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        IHtCandidateMove mockLoadMovePlanned2 = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 1, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-1",
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        IHtCandidateMove mockLoadMovePutUnderway = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 2, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-2",
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PUT_UNDERWAY, false, null, false);
        IHtCandidateMove mockLoadMovePutComplete = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 3, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-3",
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PUT_COMPLETE, false, null, false);
        IHtCandidateMove mockLoadMoveCarryComplete = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 4, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-4",
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.CARRY_COMPLETE, false, null, false);

        // The moves are added out of gkey order, so the checks below use containsValue and do not
        // depend on the order of the result.
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockLoadMovePutComplete,
                DUMMY_POW_GKEY, mockLoadMoveCarryComplete,
                DUMMY_POW_GKEY, mockLoadMovePlanned2,
                DUMMY_POW_GKEY, mockLoadMovePutUnderway,
                DUMMY_POW_GKEY, mockLoadMovePlanned1));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        Assert.assertTrue("VesselCandidateMovesComponent should run", component.shouldRun());
        component.doRun();

        ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();
        // Of five loads, the PUT_UNDERWAY and PUT_COMPLETE ones are dropped. The 3 that remain are
        // within the limit of 5, so the limit plays no part in this result.
        Assert.assertTrue("Expect 3 Loads (MSTG less than PutUnderway)", !results.isEmpty() && results.size() == 3);
        Assert.assertTrue("Expect the first Planned Load move is provided for scheduling", results.containsValue(mockLoadMovePlanned1));
        Assert.assertTrue("Expect the second Planned Load move is provided for scheduling", results.containsValue(mockLoadMovePlanned2));
        Assert.assertTrue("Expect the CarryComplete Load move is provided for scheduling", results.containsValue(mockLoadMoveCarryComplete));
        EasyMock.verify(che, mockLoadMovePlanned1, mockLoadMovePlanned2, mockLoadMovePutUnderway, mockLoadMovePutComplete, mockLoadMoveCarryComplete);
    }

    /**
     * Limit of 2 with one single load and one twin pair. Gkey 3 with NEXT points to 4 and gkey 4
     * with PREV points to 3, so the pair counts once: 1 + 1 = 2 fits the limit while three moves
     * are returned.
     */
    @Test
    public void testTwinsCountedOnce() {
        IHtSchedulerModel model = createSchedulerModel();
        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, 2));

        //Add a CHE so Load moves will be included
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);

        IHtCandidateMove mockLoadMoveSingle = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        IHtCandidateMove mockLoadMoveTwinNext = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 1, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-1",
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, false, null, false);
        IHtCandidateMove mockLoadMoveTwinPrev = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 2, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-2",
                WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, false, null, false);

        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockLoadMoveSingle,
                DUMMY_POW_GKEY, mockLoadMoveTwinNext,
                DUMMY_POW_GKEY, mockLoadMoveTwinPrev));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        Assert.assertTrue("VesselCandidateMovesComponent should run", component.shouldRun());
        component.doRun();

        ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();
        Assert.assertTrue("Expect 3 Loads (More than MaxPms because twins count as 1)", !results.isEmpty() && results.size() == 3);
        Assert.assertTrue("Expect the Planned Load move is provided for scheduling", results.containsValue(mockLoadMoveSingle));
        Assert.assertTrue("Expect the Twin-Next Load move is provided for scheduling", results.containsValue(mockLoadMoveTwinNext));
        Assert.assertTrue("Expect the the Twin-Prev Load move is provided for scheduling", results.containsValue(mockLoadMoveTwinPrev));
        EasyMock.verify(che, mockLoadMoveSingle, mockLoadMoveTwinNext, mockLoadMoveTwinPrev);
    }

    /**
     *  Verify that selection filters out candidates that are already scheduled
     */
    @Test
    public void testMoveAlreadyScheduled() {
        IHtSchedulerModel model = createSchedulerModel();
        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, DEFAULT_MAX_PMS));

        //Add a CHE so Load moves will be included
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);

        IHtCandidateMove mockLoadMovePlanned = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
        IHtCandidateMove mockLoadMoveHasWa = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 2, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-2",
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, true, 1L, false);
        IHtCandidateMove mockLoadMoveWaButNoChe = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 3, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-3",
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, 1L, false);
        // Four cases, set by createMockMove's last three arguments (intended CHE, work assignment
        // gkey, rejected). false/null/false stays, true/1/false and false/1/false drop out, and
        // false/1/true stays because its assignment is flagged aborted or rejected.
        IHtCandidateMove mockLoadMoveHasRejectedWa = createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 4, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-4",
                WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, 1L, true);


        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockLoadMovePlanned,
                DUMMY_POW_GKEY, mockLoadMoveHasWa,
                DUMMY_POW_GKEY, mockLoadMoveWaButNoChe,
                DUMMY_POW_GKEY, mockLoadMoveHasRejectedWa));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        Assert.assertTrue("VesselCandidateMovesComponent should run", component.shouldRun());
        component.doRun();

        ImmutableMultimap<Long, IHtCandidateMove> results = model.getCandidateWiMap();
        Assert.assertTrue("2 Moves should be included", !results.isEmpty() && results.size() == 2);
        Assert.assertTrue("Expect the normal Planned Load move is provided for scheduling", results.containsValue(mockLoadMovePlanned));
        Assert.assertTrue("Expect the Rejected WA move is provided for scheduling", results.containsValue(mockLoadMoveHasRejectedWa));
        EasyMock.verify(che, mockLoadMovePlanned, mockLoadMoveHasWa, mockLoadMoveWaButNoChe, mockLoadMoveHasRejectedWa);

    }

    //--------------------- Test Infrastructure and Helper Methods ----------------------------------------

    static IHtSchedulerModel createSchedulerModel() {
        // Returns a new model on each call, built for DUMMY_CHE_POOL_GKEY with the current time,
        // so no model state carries over between tests.
        return new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
    }

    /**
     * Returns a context holding the given model plus an accessor mock and a config provider mock.
     * Both are already in replay when it returns, so callers cannot record further expectations on
     * them, and the tests never verify them.
     */
    static IHtSchedulerDataProviderContext createSchedulerProviderContext(@NotNull IHtSchedulerModel inModel, @NotNull Integer inMaxPmsConfig) {
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
        IHtSchedulerConfigProvider provider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
        // The limit is served at most twice; a third read during a test throws. Fewer reads are
        // not detected, because the provider is not verified.
        EasyMock.expect(provider.getDefaultMaxPmPerPow()).andReturn(inMaxPmsConfig).times(2);
        // The supported CHE kinds are AGV only, however often the component asks.
        EasyMock.expect(provider.getSupportedCheKinds()).andReturn(ImmutableList.of(CheKindEnum.AGV)).anyTimes();
        //Create a DataProviderContext so that the Component can be properly initialized
        context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, inModel);
        context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, provider);

        // The accessor has no expectations, so any access the component attempts through the
        // context fails the test.
        EasyMock.replay(accessor, provider);
        return context;
    }

    /**
     * Builds and replays a move mock whose getters return the given values. Ranges such as
     * times(0, 1) cap how often the component may call each getter, while verify later requires at
     * least one getWiGkey call. inTwinWithEnum may be null, which leaves the companion gkey null.
     */
    static IHtCandidateMove createMockMove(@NotNull Long inGkey, @NotNull String inTargetEquipId,
                                           @NotNull WiMoveKindEnum inMoveKind, @Nullable TwinWithEnum inTwinWithEnum,
                                           @NotNull WiMoveStageEnum inMoveStage, @NotNull Boolean inWiHasIntendedChe,
                                           @Nullable Long inWaGkey, @NotNull Boolean inWaIsRejected) {
        IHtCandidateMove mockMove = EasyMock.createMock(IHtCandidateMove.class);
        EasyMock.expect(mockMove.getWiGkey()).andReturn(inGkey).times(1, 5);
        EasyMock.expect(mockMove.getPrimaryEqId()).andReturn(inTargetEquipId).times(0, 1);
        EasyMock.expect(mockMove.getWiMoveKind()).andReturn(inMoveKind).anyTimes();
        EasyMock.expect(mockMove.getWiEffectiveMoveKind()).andReturn(inMoveKind).times(0, 4);
        EasyMock.expect(mockMove.getWiTwinWith()).andReturn(inTwinWithEnum).times(0, 1);
        // The position is always null here. The backreach test builds its own move mock so that it
        // can supply a position.
        EasyMock.expect(mockMove.getUfvLastKnownPosition()).andReturn(null).times(0, 1);
        Long companionWiGkey = null;
        // The companion is the neighbouring gkey: PREV gives inGkey - 1, NEXT gives inGkey + 1,
        // and NONE or null gives null. For gkeys 2 (NEXT) and 3 (PREV) this yields 3 and 2, so a
        // pair created with consecutive gkeys refers to each other.
        if (TwinWithEnum.PREV.equals(inTwinWithEnum)) {
            companionWiGkey = inGkey - 1;
        }
        else if (TwinWithEnum.NEXT.equals(inTwinWithEnum)) {
            companionWiGkey = inGkey + 1;
        }
        EasyMock.expect(mockMove.getTwinCompanionWiGkey()).andReturn(companionWiGkey).times(0,2);
        EasyMock.expect(mockMove.getWiMoveStage()).andReturn(inMoveStage).anyTimes();
        EasyMock.expect(mockMove.isWiItvWorkAssignmentAbortedOrRejected()).andReturn(inWaIsRejected).times(0,2);
        // Up to three reads of the work assignment gkey are allowed; a null value means the move
        // has no work assignment.
        EasyMock.expect(mockMove.getWiItvWorkAssignmentGkey()).andReturn(inWaGkey).times(0,3);
        EasyMock.expect(mockMove.doesWiHaveIntendedChe()).andReturn(inWiHasIntendedChe).times(0, 1);
        // describeWi may be called any number of times. Its text joins the kind's key and the gkey
        // only to tell moves apart.
        EasyMock.expect(mockMove.describeWi()).andReturn("MockMove-" + inMoveKind.getKey() + "-" + inGkey).anyTimes();
        // The mock is returned already in replay, so callers pass it straight into the model;
        // calling expect on it afterwards throws.
        EasyMock.replay(mockMove);
        return mockMove;
    }

    /**
     * Runs the full shouldRun and doRun path with one CHE, a limit of 5 and a single move under
     * DUMMY_POW_GKEY, then returns the candidate map for the caller to assert on. The move must
     * already be in replay.
     */
    private static ImmutableMultimap<Long,IHtCandidateMove> runOneMoveKind(@NotNull IHtCandidateMove inMockMove) {
        IHtSchedulerModel model = createSchedulerModel();
        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent();
        component.setContext(createSchedulerProviderContext(model, DEFAULT_MAX_PMS));
        IHtChe che = EasyMock.createMock(IHtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        EasyMock.replay(che);
        model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, inMockMove));
        model.setPowStatusMap(ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

        Assert.assertTrue("VesselCandidateMovesComponent should run", component.shouldRun());
        component.doRun();

        // Verify runs before returning, so a call-count problem fails the test even when the
        // caller's assertion on the map would pass.
        EasyMock.verify(inMockMove, che);
        return model.getCandidateWiMap();
    }
}
