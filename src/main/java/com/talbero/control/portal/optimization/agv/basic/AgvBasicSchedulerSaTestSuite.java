/*
 * Exercises the basic AGV scheduler against move data loaded from XML files and checks which
 * control actions and work assignments it produces. Each test builds moves through a
 * ContainerMoveTestDataProvider, changes persisted yard state inside its own
 * startHibernateAtYard1111/endHibernate bracket, and then calls
 * ControlTestUtils.runBasicAgvScheduler with an AGV pool key. Results are read in two ways: from
 * the control actions in the solve completion event, and from WorkAssignment rows queried for the
 * thread yard in a new session. The move-list fields and _agvPoolGkey are shared between tests and
 * helpers, so a list must be filled before a helper reads it. Every edit is committed before the
 * scheduler runs, so the scheduler sees it.
 */
package com.talbero.control.portal.optimization.agv.basic;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.data.util.TestDataCreator;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.LoadDischargeUnitInfo;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The tests share the move-list fields and _agvPoolGkey. A test fills a list before it calls a
 * helper that reads that list, and the helpers overwrite _agvPoolGkey, which later scheduler runs
 * in the same test reuse.
 */
public class AgvBasicSchedulerSaTestSuite extends BaseMockEciControlTestCase {

    /**
     * The base setUp runs first, because the model switch and the context lookups below depend on
     * the fixture it prepares.
     */
    @Override
    protected void setUp() throws Exception {

        super.setUp();

        // Every test starts on the YARD_MODEL_CODE model. Some tests then switch to a different
        // model code at their own start.
        changeModelForYard1111(YARD_MODEL_CODE);

        // The extension manager is taken from a throwaway OptimizationBaseTestCase, using the
        // cpx11 test user context, and kept in a field. The workflow rule artifacts are reset
        // after that.
        OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
        _optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());
        resetWorkflowRulesArtifacts();

        // Loading system provided job steps and solutions configurations
        ControlTestUtils.loadSystemProvidedJobStepConfigurations();
        ControlTestUtils.loadSystemProvidedProblemSolutions();

        // Verbose scheduler logging stays on for the whole test. tearDown turns it off again
        // before the base teardown runs.
        AgvTestUtils.setMoreVerboseLogging(true);
    }

    @Override
    protected void tearDown() throws Exception {
        // Logging is reset before super.tearDown, so the flag does not leak into later suites even
        // if the base teardown throws.
        AgvTestUtils.setMoreVerboseLogging(false);
        super.tearDown();
    }

    /**
     * The test name is passed straight to the base test case.
     */
    public AgvBasicSchedulerSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    /**
     * Single vessel discharge with a rack marked at the destination transfer point. The scheduler
     * is expected to return one DSCH action that uses an asynchronous transfer.
     */
    public void testAgvSchedulerForVesselDischarge() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");

        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getVesselDischargeDataProvider(TEST_BASIC_SCHEDULER_DSCH_DATA_ONE_MOVE_XML);

        // runAgvSchedulerWithXmlData reads its pool and the POWs to reconfigure from _allMoveList,
        // so the list must be set before that call.
        this._allMoveList = testdataProvider.getAllMoveList();

        // The rack status must be committed before the scheduler runs. Otherwise the scheduler
        // would see no rack at the destination and could choose a different transfer.
        updateRackStatus((testdataProvider.getVesselDischargeMoveList().get(0)).getDestinationTzPosition());
        Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();

        // Reading the first action before the size assertion throws NoSuchElementException on an
        // empty result, instead of giving the assertion message.
        IAhtControlAction action = controlActions.iterator().next();

        // Inspect the dispatch control action
        // 1. assert that control action is a DSCH move.
        assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);
        assertTrue("Ths control action move has a move kind which is not a Discharge move. The move type is [" +
                action.getMove().getMoveKind() + "]", action.getMove().getMoveKind().equals(new MoveKind("DSCH")));

        // 2. Native rack is present at the location, assert that a regular transfer is chosen and a DIC pickup is not made.
        assertTrue("The dispatch control action has chosen DIC over Rack",
                "Asynchronous".equals(action.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER)));

    }

    /**
     * Looks up the bin for an internal slot string in the thread yard's bin model, then finds or
     * creates its StackStatus and sets the rack flag to true. The work runs in its own session,
     * which is committed on return.
     */
    private void updateRackStatus(String inTpName) {
        startHibernateAtYard1111();
        AbstractBin tp = ContextHelper.getThreadYard().getYrdBinModel().findDescendantBinFromInternalSlotString(inTpName, null);
        StackStatus status = YardTestUtils.findOrCreateStackStatus(tp);
        StackStatusUtils.updateRackStatus(status, true);
        endHibernate();
    }


    /**
     * Single inter-block move. Exactly one action is expected, with move kind YARD.
     */
    public void testAgvSchedulerForInterBlockMove() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {

        ControlTestUtils.setAhtPoolName("AGVIBMOVE");


        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getInterBlockDataProvider(TEST_BASIC_SCHEDULER_IB_MOVE_DATA_ONE_MOVE_XML);

        this._allMoveList = testdataProvider.getAllMoveList();

        Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();

        // 1. assert that control action is a YARD move.
        assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);
        // The move kind is compared by equality against a newly built MoveKind. This relies on
        // MoveKind comparing by its kind string.
        assertTrue("Ths control action move has a move kind which is not a Yard move. The move type is [" +
                controlActions.iterator().next().getMove().getMoveKind() + "]", controlActions.iterator().next().getMove().getMoveKind().equals(new MoveKind("YARD")));
    }

    /**
     * Inter-block move that must go through a cantilever transfer zone. The move kinds allowed on
     * each transfer zone are restricted, and AGV05 is parked at the waterside transfer zone before
     * the scheduler runs.
     */
    public void testAgvSchedulerForInterBlockCantileverMove() throws InterruptedException, ExecutionException,
            TimeoutException, BizViolation {
        // This test switches to its own yard model code instead of the one set in setUp.
        changeModelForYard1111("676862");

        ControlTestUtils.setAhtPoolName("AGVIBMOVECANT");

        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getInterBlockDataProvider(TEST_BASIC_SCHEDULER_IB_MOVE_DATA_ONE_CANTILEVER_MOVE_XML);

        this._allMoveList = testdataProvider.getAllMoveList();
        // The first move's unit id is kept so that its dispatch action can be found among the
        // returned actions.
        BaseSingleCntrMoveTestData data = _allMoveList.get(0);

        // Set yard operation moves here

        startHibernateAtYard1111();
        // The waterside TZ gets an empty array, so no move kinds are allowed there. Rail moves are
        // allowed only on the landside TZ, and yard and vessel moves only on the cantilever TZ.
        // This leaves the cantilever as the only place where the inter-block move can transfer.
        WiMoveKindEnum[] wsWiMoveKinds = new WiMoveKindEnum[0];
        WiMoveKindEnum[] lsWiMoveKinds = new WiMoveKindEnum[]{
                WiMoveKindEnum.RailDisch,
                WiMoveKindEnum.RailLoad
        };
        WiMoveKindEnum[] clWiMoveKinds = new WiMoveKindEnum[]{
                WiMoveKindEnum.YardMove,
                WiMoveKindEnum.VeslDisch,
                WiMoveKindEnum.VeslLoad
        };

        final TestDataCreator testDataCreator = testdataProvider.getTestDataCreator();
        Set<AscBlockData> ascBlocks = testDataCreator.getAscBlocks();

        // Only blocks that have a waterside cantilever TZ are reconfigured. For each of them, each
        // of the three TZ names is handled only if it is non-null.
        for (AscBlockData ascBlock : ascBlocks) {
            if(ascBlock.getWsCantileverTzName() != null) {
                // For WS TZ
                String wsTzName = ascBlock.getWsTzName();
                if (wsTzName != null) {

                    // The yard bin model is downcast through the Hibernate API to YardBinModel, so
                    // that StackBlock.findStackBlock can search it by name.
                    Yard thisYard = ContextHelper.getThreadYard();
                    assert(thisYard != null);
                    YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(),
                            YardBinModel.class);
                    StackBlock wsTz = StackBlock.findStackBlock(yardModel, wsTzName);
                    YardTestUtils.createOrUpdateMoveKindsAllowed(wsTz, wsWiMoveKinds);
                }

                // For LS TZ
                String lsTzName = ascBlock.getLsTzName();
                if (lsTzName != null) {

                    Yard thisYard = ContextHelper.getThreadYard();
                    assert(thisYard != null);
                    YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(),
                            YardBinModel.class);
                    StackBlock lsTz = StackBlock.findStackBlock(yardModel, lsTzName);
                    YardTestUtils.createOrUpdateMoveKindsAllowed(lsTz, lsWiMoveKinds);

                }

                String cantTzName = ascBlock.getWsCantileverTzName();
                if (cantTzName != null) {

                    Yard thisYard = ContextHelper.getThreadYard();
                    assert(thisYard != null);
                    YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(),
                            YardBinModel.class);
                    StackBlock clTz = StackBlock.findStackBlock(yardModel, cantTzName);
                    YardTestUtils.createOrUpdateMoveKindsAllowed(clTz, clWiMoveKinds);
                }

            }
        }

        // AGV05 is placed at the yard position "01WS" with a 20-foot basic length. This fixes the
        // scheduler's starting point for the AGV before the changes are committed.
        Che agv05 = Che.findCheByShortName("AGV05", ContextHelper.getThreadYard());
        LocPosition ascTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
                LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "01WS", null, EquipBasicLengthEnum.BASIC20);
        agv05.setCheLastKnownLocPos(ascTzPosiion);

        endHibernate();

        // Runs after the commit above, so the scheduler reads the restricted move kinds and the
        // AGV's new position.
        Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();

        // 1. assert that control action is a YARD move.
        assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);

        // Locate the dispatch action for the IB MOVE
        final IAhtControlAction dispatchAction = AgvTestUtils.findControlActionForMove(controlActions, data.getUnitId());

        // Assert that IB cantilver move is actually DISPATCHED
        assertTrue("Inter-block cantilever move is NOT dispatched",
                dispatchAction.getControlActionType().isMatchingAll(Arrays.asList("Dispatch", IAhtControlActionType.CANTILEVER)));

    }

    /**
     * Single vessel load. Exactly one action is expected, with move kind LOAD.
     */
    public void testAgvSchedulerForVesselLoad() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {

        ControlTestUtils.setAhtPoolName("AGVLOADVESSEL");

        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_BASIC_SCHEDULER_LOAD_DATA_ONE_MOVE_XML);

        this._allMoveList = testdataProvider.getAllMoveList();

        Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();

        // 1. assert that control action is a LOAD move.
        assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);
        assertTrue("Ths control action move has a move kind which is not a Load move. The move type is [" +
                controlActions.iterator().next().getMove().getMoveKind() + "]", controlActions.iterator().next().getMove().getMoveKind().equals(new MoveKind("LOAD")));

    }

    /**
     * Single vessel load where the unit is a reefer that requires power and is powered on. The
     * scheduler must not create any WorkAssignment for that unit.
     */
    public void testAgvSchedulerForPluggedInReeferVesselLoad() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {

        ControlTestUtils.setAhtPoolName("AGVLOADVESSEL");

        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_BASIC_SCHEDULER_LOAD_DATA_ONE_MOVE_XML);

        this._allMoveList = testdataProvider.getAllMoveList();
        // _loadList gives typed access to the unit facility visit. _allMoveList is still the list
        // that the scheduler helper reads.
        this._loadList = testdataProvider.getVesselLoadMoveList();

        // Only the unit id is kept outside the session. The later check looks the unit up again in
        // a new session instead of reusing the entity.
        String unitId = null;
        // Set Reefer data here
        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv = this._loadList.get(0).getUfv();
            ufv.getUfvUnit().updateRequiresPower(Boolean.TRUE);
            ControlTestUtils.powerOnReefer(ufv);
            unitId = ufv.getUfvUnit().getUnitId();
        } finally {
            endHibernate();
        }

        // The returned actions are ignored. The assertion below is on persisted WorkAssignments
        // only.
        runAgvSchedulerWithXmlData();

        startHibernateAtYard1111();
        try {
            // A null result for the unit id is what passes the test.
            WorkAssignment workAssignment = getControlFinder().findWorkAssignment(unitId);
            assertNull("WorkAssignment should not be created for unit [" + unitId + "]",
                    workAssignment);
        } finally {
            endHibernate();
        }

    }

    /**
     * Two vessel loads. One is set up to be dispatched and the other to be parked, and a second
     * scheduler run must also finish.
     */
    public void testAgvSchedulerForVesselLoadWithXmlData() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {

        changeModelForYard1111("562203");

        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_BASIC_SCHEDULER_LOAD_DATA_TWO_MOVES_XML);

        // This test fills only _loadList, so the pool key comes from assignItvPoolForPow instead
        // of runAgvSchedulerWithXmlData.
        this._loadList = testdataProvider.getVesselLoadMoveList();

        // before starting maunal test, load the DB as before
        startHibernateAtYard1111();
        _agvPoolGkey = AgvTestUtils.assignItvPoolForPow(_loadList.toArray(new BaseSingleCntrMoveTestData[0]));
        endHibernate();

        // Dynamically change some of the data here
        startHibernateAtYard1111();
        for (BasicVesselLoadJobTestData moveTestData : this._loadList) {
            String unitId = moveTestData.getUnitId();

            // TEST0000001 gets an estimated move time offset of 0 minutes and its AGV is placed at
            // the origin ASC block TZ. TEST0000002 gets an offset of 11 minutes and its AGV is
            // placed at the QC transfer zone. Units with any other id are left unchanged.
            if ("TEST0000001".equals(unitId)) {
                // This move needs to be dispatched. Change time and position of the AGV
                moveTestData.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 0));
                AgvTestUtils.positionAhtAtTz(moveTestData.getCarryChe(), moveTestData.getOriginAscBlockTzName());
            } else if ("TEST0000002".equals(unitId)) {
                // This move needs to be parked. Change time and position of the AGV
                moveTestData.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 11));
                AgvTestUtils.positionAhtAtTz(moveTestData.getCarryChe(), moveTestData.getLocSlotQcTz());
            }
        }

        endHibernate();

        // Run the scheduler.
        ISolveStatusEvent solveStatusEvent = ControlTestUtils.
                runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);

        // The completion event is cast to the AGV scheduler event type to read its control
        // actions. This cast requires runBasicAgvScheduler to have produced that event type.
        assertNotNull(solveStatusEvent);
        // 2. look for a dispatch action.
        Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent)
                solveStatusEvent.getCompletionEvent()).getControlActions();

        // 3.assert that control action is a dispatch move for LOAD #1 and parking move for LOAD #2
        assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);

        // The parking check is made against the carry CHE of the first entry in _loadList.
        AgvTestUtils.assertParkingControlAction(solveStatusEvent, _loadList.get(0).getCarryCheName());
        // Check if we can solve again
        solveStatusEvent = ControlTestUtils.
                runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        assertNotNull(solveStatusEvent);
    }

    /**
     * Single vessel load whose AGV sits at the QC transfer zone with a later move time. The only
     * action expected is a parking move.
     */
    public void testAgvSchedulerForParkingMove() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {

        changeModelForYard1111("562202");

        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_BASIC_SCHEDULER_LOAD_DATA_ONE_MOVE_XML);

        this._loadList = testdataProvider.getVesselLoadMoveList();

        // Get the loaddata rather than the whole list so that we have atleast one move for dispatch
        BasicVesselLoadJobTestData loadData = this._loadList.get(0);

        // before starting maunal test, load the DB as before
        startHibernateAtYard1111();
        // The pool assignment is committed in its own session before the move time and the AGV
        // position are changed in a second session.
        _agvPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData);

        endHibernate();

        startHibernateAtYard1111();
        // This move needs to be parked. Change time and position of the AGV
        loadData.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 11));
        // With an offset of 11 minutes and the AGV already at the QC TZ, the test expects a
        // parking action instead of a dispatch.
        AgvTestUtils.positionAhtAtTz(loadData.getCarryChe(), loadData.getLocSlotQcTz());
        endHibernate();

        // Run the scheduler.
        ISolveStatusEvent solveStatusEvent = ControlTestUtils.
                runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);

        assertNotNull(solveStatusEvent);
        // 2. look for a dispatch action.
        Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent)
                solveStatusEvent.getCompletionEvent()).getControlActions();

        // 3.assert that control action is a dispatch move.
        assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);

        // Repeating the solve checks that the scheduler can run again after producing a parking
        // action.
        AgvTestUtils.assertParkingControlAction(solveStatusEvent, loadData.getCarryCheName());

        // Check if we can solve again
        solveStatusEvent = ControlTestUtils.
                runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        assertNotNull(solveStatusEvent);
    }

    /**
     * A discharge whose receive WA has already been dispatched and completed onto the AGV must
     * keep that same WA when the scheduler runs again. No second receive WA may appear.
     */
    public void testAgvSchedulerForVesselDischargeForArgo51214() throws Exception {
        // Holds the gkey of the first receive WA. The final comparison calls equals on it, so it
        // must be set before that point.
        Serializable carryWaReceiveGkey = null;
        ControlTestUtils.setAhtPoolName("AGVVESSEL51214");


        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getVesselDischargeDataProvider(TEST_BASIC_SCHEDULER_DSCH_DATA_ONE_MOVE_XML);

        this._dschList = testdataProvider.getVesselDischargeMoveList();
        this._allMoveList = testdataProvider.getAllMoveList();
        BasicVesselDschOnAgvJobTestData dschJobTestData = this._dschList.get(0);
        // This first run creates the receive WA and, as a side effect, sets _agvPoolGkey, which
        // the second run below reuses.
        runAgvSchedulerWithXmlData();


        // Dispatch the receive WA and complete the QC move onto the AGV
        startHibernateAtYard1111();
        // The WA is dispatched and moved from UNKNOWN to SENT. Then the QC move is started and
        // completed onto the ITV, and the AGV is marked loaded at the QC. This leaves the WI
        // waiting for a deliver WA.
        WorkAssignment workAssignment = dschJobTestData.getCarryWaFromWi();
        carryWaReceiveGkey = workAssignment.getWorkassignmentGkey();
        getControlDispatcher().dispatch((Serializable) workAssignment.getPrimaryKey());
        getControlManager().advanceWorkAssignmentStatus(workAssignment, WaStatusEnum.UNKNOWN, WaStatusEnum.SENT);

        WorkAssignment qcWa = dschJobTestData.initiateQcMove();
        dschJobTestData.completeQcMoveCtrFromVesselToItv(qcWa, true);
        dschJobTestData.completeAgvLoadedAtQc();
        endHibernate();   // Test app equivalent of tx committed

        // Make sure exactly one WA is created for the discharge/receive WI.
        ISolveStatusEvent solveStatusEvent = null;
        // A scheduler exception is logged rather than rethrown. A failed run still leaves
        // solveStatusEvent null and fails the assertNotNull below.
        try {
            solveStatusEvent = ControlTestUtils.
                    runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        } catch (Exception e) {
            LOGGER.error("Exception while running AgvScheduler: ", e);
        } // don't fail the test here; the check below for a duplicate WorkAssignment is what matters

        assertNotNull(solveStatusEvent);
        ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();

        startHibernateAtYard1111();
        // The WA is read again from the WI in a new session. If its gkey equals the earlier one,
        // no replacement receive WA was created.
        assertTrue("A new receive WA has been created for the WI whose receive WA had already completed and which was waiting for a deliver WA [Old receive WA gkey=" + carryWaReceiveGkey + ", New receive WA gkey=" + dschJobTestData.getCarryWaFromWi().getWorkassignmentGkey() + "]", carryWaReceiveGkey.equals(dschJobTestData.getCarryWaFromWi().getWorkassignmentGkey()));
        endHibernate();
    }

    /**
     * Discharge that has been completed onto the apron before the scheduler runs. Only one action
     * and one WorkAssignment may exist afterwards.
     */
    public void testAgvSchedulerForVesselDischargeMoveDischargedToApron() throws Exception {
        startHibernateAtYard1111();
            // The APRN logical block must exist before the discharge, because the discharge below
            // names "APRN" as the unit's destination.
            YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
        endHibernate();
        ControlTestUtils.setAhtPoolName("AGVVESSEL51214");
        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getVesselDischargeDataProvider(TEST_BASIC_SCHEDULER_DSCH_DATA_ONE_MOVE_XML);

        this._dschList = testdataProvider.getVesselDischargeMoveList();
        this._allMoveList = testdataProvider.getAllMoveList();
        BasicVesselDschOnAgvJobTestData dschJobTestData = this._dschList.get(0);

        //1) Complete move till last DLOD row of Unit Movement History (UMH)
        startHibernateAtYard1111();
        // The carry WI is moved from PLANNED to FETCH_UNDERWAY before the discharge transaction.
        // The discharge is then recorded against the inbound carrier visit details, with the fetch
        // CHE name and the APRN slot.
        getControlManager().advanceWiMoveStage(dschJobTestData.getCarryWi(), WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY);
        VisitDetails cvd = dschJobTestData.getUfv().getInboundCarrierVisit().getCvCvd();
        LoadDischargeTransactionInfo dischargeData = new LoadDischargeTransactionInfo(cvd, dschJobTestData.getFetchCheName());
        dischargeData.addUnit(new LoadDischargeUnitInfo(dschJobTestData.getUnitId(), "APRN"));
        getUnitLoadDischarge().dischargeUnit(dischargeData);
        endHibernate();

        //2) Now run the scheduler
        Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();

        //3) Only parking move should be created or pre-dispatched
        assertTrue("The size of control actions returned from solve completion event is not 1",
                controlActions.size() == 1);

        startHibernateAtYard1111();
        try {
            // The query counts every WorkAssignment in the thread yard, not only those for this
            // unit. A single row therefore means no other WA was pre-dispatched.
            DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD,
                    ContextHelper.getThreadYardKey()));
            List<WorkAssignment> workAssignments = (List<WorkAssignment>)
                    HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

            assertTrue("The size of work assignemnts returned from pre-dispatch is not 1",
                    workAssignments.size() == 1);
        } finally {
            endHibernate();
        }

    }

    /**
     * Discharge in which the QC has moved the container onto its platform and identified it. The
     * scheduler must produce one action and only one WA for the carry AGV.
     */
    public void testAgvSchedulerForVesselDischargeMoveDischargedToPlatform() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVVESSEL51214");
        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getVesselDischargeDataProvider(TEST_BASIC_SCHEDULER_DSCH_DATA_ONE_MOVE_XML);

        this._dschList = testdataProvider.getVesselDischargeMoveList();
        this._allMoveList = testdataProvider.getAllMoveList();
        BasicVesselDschOnAgvJobTestData dschJobTestData = this._dschList.get(0);

        //1) Complete move till last DLOD row of Unit Movement History (UMH)
        startHibernateAtYard1111();
        //Qc Wa kicks off transfer
        WorkAssignment fetchWa = dschJobTestData.dispatchQcMove();
        //Qc Wa arrives at Platform, via through etc
        dschJobTestData.moveFromVesselToMainTrolley(fetchWa);
        // The QC steps run in the order vessel, main trolley, platform, and then identify, all on
        // the same fetch WA.
        dschJobTestData.moveFromMainTrolleyToQcPlatform(fetchWa);
        dschJobTestData.identifyContainer(fetchWa);
        endHibernate();

        //2) Now run the scheduler
        Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();

        //3) Only parking move should be created or pre-dispatched
        assertTrue("The size of control actions returned from solve completion event is not 1",
                controlActions.size() == 1);

        startHibernateAtYard1111();
        try {
            // Unlike the apron test, this count is limited to WAs on the carry CHE's primary key
            // as well as the yard.
            DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD,
                    ContextHelper.getThreadYardKey()))
                    .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE_PKEY, dschJobTestData.getCarryChe().getChePkey()));

            List<WorkAssignment> workAssignments = (List<WorkAssignment>)
                    HibernateApi.getInstance().findEntitiesByDomainQuery(dq);


            assertTrue("The size of work assignemnts returned from pre-dispatch is not 1",
                    workAssignments.size() == 1);
        } finally {
            endHibernate();
        }
    }

    /**
     * Rail discharge that is split so that one WI targets a rack at the rail transfer zone. After
     * the scheduler runs, the carry WI must have an ITV work assignment.
     */
    public void testRailDischargeViaRackAtRailTz() throws BizViolation {

        changeModelForYard1111("562201");


        BasicRailDschJobTestData railDschJobTestData = BasicRailDschJobTestData.getDefaultData();
        // Purges, resets and splits the rail data in separate sessions before the rail yard layout
        // is built.
        setupRailDischargeToRack(railDschJobTestData);

        // Setup Rail Yard
        startHibernateAtYard1111();
        ControlRailTestUtils.layoutRailYard();
        endHibernate();

        // Assign lifts
        startHibernateAtYard1111();

        // Get the AGV pool
        ChePool agvPool = railDschJobTestData.getCarryChe().getChePool();
        // The pool key is read while the session is open and is kept for the scheduler call after
        // endHibernate.
        final Serializable agvPoolGKey = agvPool.getPrimaryKey();

        // Reconfigure work queue POWs
        PointOfWork pow =  railDschJobTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
        // The carry WI's work queue POW is owned by the AGV pool in dispatch mode A4, and a YARD
        // POW is found or created for the same pool.
        pow.setPointofworkOwnerPool(agvPool);
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);


        // Assgin POW for the AGV pool
        ControlTestUtils.findOrCreatePow("YARD", agvPool);

        // Relocate the AGV to a different location
        Che agv = railDschJobTestData.getCarryChe();
        // The AGV is placed at the move's destination slot with a 20-foot basic length, so it does
        // not start at its default position.
        LocPosition destLsTp = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
                LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), railDschJobTestData.getDestination(), null, EquipBasicLengthEnum.BASIC20);
        agv.setCheLastKnownLocPos(destLsTp);

        endHibernate();

        // The returned event is not examined here. The outcome is checked only through the WI's
        // ITV work assignment.
        ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);


        startHibernateAtYard1111();
        // Assert that the rail discharge gets a work assignment pre-dispatched
        assertNotNull("Agv is NOT scheduled to receive the rail discharge move.", railDschJobTestData.getCarryWi().getWiItvWorkAssignment());
        endHibernate();
    }


    /**
     * Clears moves, history and AHTs, resets the rail discharge data, then splits its WI and marks
     * racks on the transfer-zone targets. Each phase is committed separately, so the next phase
     * reads the committed state of the previous one.
     */
    private void setupRailDischargeToRack(BasicRailDschJobTestData inRailDischargeData) throws BizViolation {
        startHibernateAtYard1111();
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();
        endHibernate();
        startHibernateAtYard1111();
        inRailDischargeData.reset();
        endHibernate();

        startHibernateAtYard1111();

        // Split discharge WI to two - one for ALM, one to RackAtRailTZ
        splitDischargeWis(inRailDischargeData);
        // The move kind of the original carry WI is set to RailDisch. The flush writes the new WI
        // and this change before the visit is read again.
        inRailDischargeData.getCarryWi().updateWiMoveKind(WiMoveKindEnum.RailDisch);
        _hibernateApi.flush();

        // Check if the discharge WI is split
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inRailDischargeData.getUfvGkey());
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());

        // The split must leave exactly two WIs on the yard visit. If findClosestTp returned null,
        // no split happened and this assertion fails.
        assertTrue("Rail discharge WI is not split", uyv.getUyvWiList().size() == 2);

        // Set the RackstStatus at RailTzTp to rack
        for (WorkInstruction wi : uyv.getUyvWiList()) {
            // Only WIs whose target is a transfer zone get a rack status. Each status is found or
            // created for the target bin, marked as rack, and saved.
            if (wi.getWiToPosition().isTransferZone()) {
                AbstractBin railTzSLot = wi.getWiToPosition().getPosBin();
                StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(railTzSLot);
                StackStatusUtils.updateRackStatus(binRackStatus, true);
                Roastery.getHibernateApi().saveOrUpdate(binRackStatus);
            }
        }
        endHibernate();
    }

    /**
     * Adds a second WI for the unit, targeted at a transfer point in the rail TZ block and placed
     * on the rail transfer work queue. If no unit facility visit exists, it logs an error and adds
     * nothing.
     */
    private void splitDischargeWis(BasicRailDschJobTestData inRailDischargeData) {

        WorkInstruction wi = inRailDischargeData.getCarryWi();
        // The description is captured first so it can appear in the error message if the UFV is
        // missing.
        String wiDescription = wi.describeWi();

        UnitYardVisit unitYardVisit = wi.getWiUyv();
        // The rail transfer work queue is found or created for the thread yard even when the split
        // is skipped later.
        final WorkQueue railTransferQueue = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), WorkQueue.getRailTransferWqName());

        if (unitYardVisit.getUyvUfv() != null) {
            LocPosition railTpPosition = findClosestTp(inRailDischargeData);

            if (railTpPosition != null) {

                // findOrCreate means that a WI already targeting this position is reused, so the
                // yard visit still holds two WIs rather than three.
                WorkInstruction splitWi = WorkInstruction.findOrCreateWorkInstructionToPosition(unitYardVisit, railTpPosition, railTransferQueue);
                LOGGER.info("Split WI: " + splitWi.describeWi());
            }
        } else {
            LOGGER.error("Unit Facility Visit for UYV [" + unitYardVisit + "] is not defined for WI: " + wiDescription);
        }
    }

    /**
     * Returns a yard position for the first ABM_STACK bin under the rail TZ block of the track
     * plan, using a 20-foot length and the pickup-or-deliver flag set to true. Returns null on any
     * exception.
     */
    private static LocPosition findClosestTp(BasicRailDschJobTestData inRailDschJobTestData) {
        // Get closest logical TP of the unit. For now, return any RackAtRailTP from rail tz block
        LocPosition tzLocation = null;
        try {
            StackBlock railTzBlock = StackBlock.findStackBlock(inRailDschJobTestData.getTrackPlanTzName());

            // If the block has no bins of this type, get(0) throws. The catch then turns that into
            // a null result.
            List<AbstractBin> tzStackBins = railTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));

            tzLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackBins.get(0).getAbnName(), null, EquipBasicLengthEnum.BASIC20,/*inPickupOrDeliver*/ true);
        } catch (Exception e) {
            //Just a safety measure to avoid random passes with NPE from above
            LOGGER.error("Exception: " + e.getMessage());
        }

        // A null result tells splitDischargeWis to skip the split.
        return tzLocation;
    }

    /**
     * Common run path. Takes the pool of the first move's carry CHE, stores its key in
     * _agvPoolGkey, assigns that pool to every move's POW and to the YARD POW, commits, then runs
     * the scheduler and returns the event's control actions.
     */
    private Collection<IAhtControlAction> runAgvSchedulerWithXmlData() {
        startHibernateAtYard1111();
        // Precondition: _allMoveList has at least one entry whose carry CHE belongs to a pool. An
        // empty list throws IndexOutOfBoundsException here.
        ChePool pool = this._allMoveList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
        assignAgvPoolToPow(this._allMoveList.get(0).getCarryChe().getChePool());
        endHibernate();

        // Run scheduler.
        ISolveStatusEvent solveStatusEvent = ControlTestUtils.
                runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);

        assertNotNull(solveStatusEvent);

        return ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
    }

    /**
     * Builds a single-move scenario from scratch under pool name AGVVESSEL and runs the scheduler.
     * It asserts exactly one action and exactly one WorkAssignment in the yard, and returns that
     * action.
     */
    private IAhtControlAction runAgvScheduler(BaseSingleCntrMoveTestData inTestData) throws BizViolation {
        startHibernateAtYard1111();
        try {
            ControlTestUtils.setAhtPoolName("AGVVESSEL");
            ControlTestUtils.purgeAllJobStepProjections();
            // Earlier job step projections and AGVs are purged before the data is reset, so that
            // stale equipment cannot appear in the single-action result.
            ControlTestUtils.purgeAllAgvs();

            // Passing true also assigns the ITV to the WA while the data is reset.
            inTestData.reset(true);      // true -- assign itv to WA.


            // Get the AGV pool from this data.
            assertNotNull(inTestData.getCarryChe());
            assertNotNull(inTestData.getCarryChe().getChePool());
            _agvPoolGkey = inTestData.getCarryChe().getChePool().getPoolGkey();

            //Reconfigure work queue POWs
            PointOfWork pow =  inTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.updatePointofworkOwnerPool(inTestData.getCarryChe().getChePool());
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

            // The YARD POW is found or created with no pool, then given the AGV pool as owner and
            // dispatch mode A4.
            PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
            ascPow.updatePointofworkOwnerPool(inTestData.getCarryChe().getChePool());
            ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        } finally {
            endHibernate();
        }

        // Run the scheduler.
        ISolveStatusEvent solveStatusEvent = ControlTestUtils.
                runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);

        assertNotNull(solveStatusEvent);
        IAgvSchedulerSolveCompletionEvent completionEvent = (IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
        // The control actions are checked before the WorkAssignment query, so a wrong action count
        // fails here first.
        assertTrue("Ths size of control actions in completion event is not 1", completionEvent.getControlActions().size() == 1);

        IAhtControlAction agvControlAction = completionEvent.getControlActions().iterator().next();

        // Check that exactly one WA was pre-dispatched
        startHibernateAtYard1111();
        try {
            DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD,
                    ContextHelper.getThreadYardKey()));
            List<WorkAssignment> workAssignments = (List<WorkAssignment>)
                    HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

            assertTrue("The size of work assignemnts returned from pre-dispatch is not 1",
                    workAssignments.size() == 1);
        } finally {
            endHibernate();
        }

        return agvControlAction;
    }

    /**
     * Runs the scheduler for the AGVVESSEL pool without loading any move data. The only
     * requirement is that a status event comes back.
     */
    public void testRerunAgvBasicScheduler() {
        startHibernateAtYard1111();
        _agvPoolGkey = ControlTestUtils.findOrCreateChePool("AGVVESSEL").getPoolGkey();
        endHibernate();

        // Run the scheduler.
        ISolveStatusEvent solveStatusEvent = ControlTestUtils.
                runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        assertNotNull(solveStatusEvent);
    }

    /**
     * Run the scheduler for vessel discharge tandem moves.
     * Two of the discharge moves are made a tandem pair.
     * Run the scheduler and ensure that two control actions are returned and two WAs are created.
     *
     * @throws InterruptedException InterruptedException
     * @throws ExecutionException   ExecutionException
     * @throws TimeoutException     TimeoutException
     */
    public void testAgvSchedulerForTandemDschWithXmlData() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        // Two discharge moves are marked as a tandem pair. The scheduler must return two actions
        // and create two WAs.
        ControlTestUtils.setAhtPoolName("AGVTANDEMVESSEL");

        // Run scheduler with xml data
        final ContainerMoveTestDataProvider testdataProvider =
                ContainerMoveTestDataProvider.getVesselDischargeDataProvider(TEST_BASIC_SCHEDULER_DSCH_DATA_TANDEM_MOVE_XML);

        this._dschList = testdataProvider.getVesselDischargeMoveList();
        this._allMoveList = testdataProvider.getAllMoveList();

        // before starting maunal test, load the DB as before
        startHibernateAtYard1111();
        // The pool comes from the first discharge move. assignAgvPoolToPow still walks
        // _allMoveList, so both lists must be filled before this point.
        ChePool pool = this._dschList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
        assignAgvPoolToPow(this._dschList.get(0).getCarryChe().getChePool());
        endHibernate();

        // Dynamically change some of the data here
        startHibernateAtYard1111();

        // Both WIs stay null unless units TEST0000005 and TEST0000006 are in the data. If either
        // is missing, the calls that follow throw NullPointerException.
        WorkInstruction wi1 = null;
        WorkInstruction wi2 = null;

        for (BasicVesselDschOnAgvJobTestData moveTestData : this._dschList) {
            String unitId = moveTestData.getUnitId();
            if ("TEST0000005".equals(unitId)) {
                wi1 = moveTestData.getCarryWi();
            } else if ("TEST0000006".equals(unitId)) {
                wi2 = moveTestData.getCarryWi();
            }
        }
        // Change estimated move time of both moves
        Calendar calendar = Calendar.getInstance();
        // Both WIs get the same estimated move time, 15 seconds after the present moment, so the
        // pair is due at the same time.
        calendar.add(Calendar.SECOND, 15);
        wi1.setEstimatedMoveTime(calendar.getTime());
        wi2.setEstimatedMoveTime(calendar.getTime());

        // This is a tandem
        wi1.updateWiIsTandemWithNext(true);
        // The first WI is marked tandem with the next and the second WI tandem with the previous.
        // The explicit updates save both flags before the commit.
        wi2.updateWiIsTandemWithPrevious(true);

        HibernateApi.getInstance().update(wi1);
        HibernateApi.getInstance().update(wi2);

        endHibernate();

        // Run the scheduler.
        ISolveStatusEvent solveStatusEvent = null;
        // Exceptions from the run are logged and swallowed. The following assertNotNull still
        // fails if no event was produced.
        try {
            solveStatusEvent = ControlTestUtils.
                    runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        } catch (Exception e) {
            LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
        }

        assertNotNull(solveStatusEvent);
        // 2. look for a dispatch action.
        Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent)
                solveStatusEvent.getCompletionEvent()).getControlActions();

        // 3. assert that two control actions are returned for the tandem moves
        assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);

        // Assert work assignments
        startHibernateAtYard1111();
        try {
            // All WAs in the yard are counted, so exactly two means one per tandem move and no
            // extras.
            DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD,
                    ContextHelper.getThreadYardKey()));
            List<WorkAssignment> workAssignments = (List<WorkAssignment>)
                    HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

            assertTrue("The size of work assignemnts returned from pre-dispatch is not 2",
                    workAssignments.size() == 2);
            // Check the move purpose of WA and WA status
            for (WorkAssignment workAssignment : workAssignments) {
                // Only WAs on AGV03 and AGV04 have their purpose and status checked. Each must be
                // ITV_RECEIVE and PENDING_DISPATCH. WAs on any other CHE are skipped.
                if ("AGV03".equals(workAssignment.getWorkassignmentChe().getCheShortName())) {
                    assertTrue("The move purpose is not 'ITV_RECEIVE' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]", WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum());
                    assertTrue("The status is not 'PENDING_DISPATCH' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]", WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
                } else if ("AGV04".equals(workAssignment.getWorkassignmentChe().getCheShortName())) {
                    assertTrue("The move purpose is not 'ITV_RECEIVE' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]", WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum());
                    assertTrue("The status is not 'PENDING_DISPATCH' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]", WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
                }
            }
        } finally {
            endHibernate();
        }
    }

    /**
     * Returns the default discharge data and fails the test if none is available.
     */
    protected BasicVesselDschOnAgvJobTestData initializeDschTestData() {
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        assertNotNull(testData);
        return testData;
    }

    /**
     * Returns the vessel load job data and fails the test if none is available.
     */
    protected BasicVesselLoadJobTestData initializeLoadTestData() {
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        assertNotNull(testData);
        return testData;
    }

    /**
     * Returns the inter-block test data and fails the test if none is available.
     */
    protected BasicInterBlockJobTestData initializeInterBlockTestData() {
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        assertNotNull(testData);
        return testData;
    }

    /**
     * Gives ownership of the given pool, with dispatch mode A4, to the work queue POW of every
     * move in _allMoveList and to the YARD POW. The caller must have a session open.
     */
    private void assignAgvPoolToPow(ChePool inAgvPool) {
        for (BaseSingleCntrMoveTestData moveTestData : this._allMoveList) {
            //Reconfigure work queue POWs
            PointOfWork pow =  moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(inAgvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
        //Assgin POW for the AGV pool
        PointOfWork ascPow =  ControlTestUtils.findOrCreatePow("YARD", null);
        // The YARD POW is found or created with no pool and then updated, as in runAgvScheduler.
        ascPow.updatePointofworkOwnerPool(inAgvPool);
        ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

    }

    private OptimizationTestExtensionManager _optimizationTestExtensionManager;
    /**
     * The lists start empty rather than null. A test that reads an entry before filling its list
     * throws IndexOutOfBoundsException, not NullPointerException.
     */
    private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
    private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
    private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();
    /**
     * Set by runAgvSchedulerWithXmlData, runAgvScheduler, assignItvPoolForPow, or a direct pool
     * lookup. Later scheduler calls in the same test read whichever value was set last.
     */
    private Serializable _agvPoolGkey;

    /**
     * Yard model code applied in setUp for every test.
     */
    private static final String YARD_MODEL_CODE = "45003CL";


    // XML files
    private static final String TEST_BASIC_SCHEDULER_LOAD_DATA_TWO_MOVES_XML = "testdata/agvdata/vessel/AgvBasicSchedulerVesselLoadTestData_twoLoadMoves.xml";
    /**
     * Classpath-relative XML data files. Each is passed to the provider factory for the move type
     * its test uses.
     */
    private static final String TEST_BASIC_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/vessel/AgvBasicSchedulerVesselLoadTestData_oneLoadMove.xml";
    private static final String TEST_BASIC_SCHEDULER_DSCH_DATA_TANDEM_MOVE_XML = "testdata/agvdata/vessel/AgvBasicSchedulerDschTestData_twoTandems.xml";
    private static final String TEST_BASIC_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/vessel/AgvBasicSchedulerVesselLoadTestData_oneDschMove.xml";
    private static final String TEST_BASIC_SCHEDULER_IB_MOVE_DATA_ONE_MOVE_XML = "testdata/agvdata/vessel/AgvBasicSchedulerInterBlockTestData_oneMove.xml";
    private static final String TEST_BASIC_SCHEDULER_IB_MOVE_DATA_ONE_CANTILEVER_MOVE_XML = "testdata/agvdata/vessel/AgvBasicSchedulerInterBlockTestData_oneCantileverMove.xml";
    private static final String AGV_CHE_POOL_NAME = "AGVVESSEL51214";

    /**
     * Used by the rail split helpers and by the catch blocks that log scheduler failures instead
     * of rethrowing them.
     */
    private static final Logger LOGGER = Logger.getLogger(AgvBasicSchedulerSaTestSuite.class);
}
