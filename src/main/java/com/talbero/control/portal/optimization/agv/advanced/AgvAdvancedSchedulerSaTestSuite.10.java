package com.talbero.control.portal.optimization.agv.advanced;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.dtm.providers.AbstractEciDriveDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAgvConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.IAhtSchedulerSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scheduler tests against yard 1111: each one sets up moves in a session, runs the advanced AGV
 * scheduler for one pool, then checks which work instructions got an ITV work assignment.
 */
@SuppressWarnings("unused")
public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

    private OptimizationTestExtensionManager _optimizationTestExtensionManager;
    /**
     * Assigned inside the session lambdas, which cannot assign a local variable, and read
     * afterwards when the scheduler is run for that pool.
     */
    private Serializable _agvPoolGkey;

    /**
     * Starts empty; runAdvancedAgvSchedulerWithCustomizedDriveTimeManager reads element 0, so at
     * least one move must be added before calling it or get(0) throws IndexOutOfBoundsException.
     */
    private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<>();

    private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerSaTestSuite.class);

    @SuppressWarnings("unchecked")
    public void testInterYardMoveUsesPushRateOffset() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVYARDPUSHRATE");
        MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(getAdminUserContextAtYrd1111());

        ContainerMoveTestDataProvider testDataProvider = ContainerMoveTestDataProvider.getInterBlockDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml");
        BasicInterBlockJobTestData data = (BasicInterBlockJobTestData) testDataProvider.getInterBlockMoveList().get(0);
        assertNotNull(data);

        // Setup runs in its own session before the solve; throwIfError turns a failure inside the
        // lambda into a test error.
        sessionForYard1111().invokeRunnable(() -> {
            ChePool pool = data.getCarryChe().getChePool();
            assertNotNull(pool);
            assignAgvPoolToPow(pool);
            _agvPoolGkey = pool.getPoolGkey();

            WorkInstruction wi = data.getCarryWi();
            wi.setFieldValue(MovesField.WI_TIME_CREATED, ArgoUtils.timeNow());
            wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 120); // move time smaller than offset
            wi.setEstimatedMoveTime(null); // so we use the horizon

            // The WI offset of 120 matches the POW base offset of 120 set below.
            wi.updateWiPushrateTimeOffset(120L);
            PointOfWork pow = wi.getWiWqShiftPow();
            assertNotNull(pow);
            pow.setPointofworkBasePushrateOffset(120L);
            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);

        }).throwIfError().getResult();


        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        assertNotNull(solveStatusEvent);

        // A fresh session is opened to read the result; a non-null ITV work assignment means the
        // scheduler assigned the move.
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = data.getCarryWi();
            assertNotNull("Work instruction is NOT scheduled", wi.getWiItvWorkAssignment());
        }).throwIfError();
    }

    /*
    *   Load move will always be prioritized first even though every load move has same - LOWER priority before interblock move.
    * */
    @SuppressWarnings("unchecked")
    public void testLoadAndYardMoveGivenSamePriority() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVYARDPUSHRATE");
        MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(getAdminUserContextAtYrd1111());

        // The load test data file goes in the first position and the interblock file in the third;
        // the other sources are left null.
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml", null, "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml", null, null, null, null, null);
        BasicInterBlockJobTestData interTestData = (BasicInterBlockJobTestData) testDataProvider.getInterBlockMoveList().get(0);
        BasicVesselLoadJobTestData vesselLoadTestData = (BasicVesselLoadJobTestData) testDataProvider.getVesselLoadMoveList().get(0);
        BasicVesselLoadJobTestData vesselLoadTestData1 = (BasicVesselLoadJobTestData) testDataProvider.getVesselLoadMoveList().get(1);


        assertNotNull(vesselLoadTestData);
        assertNotNull(vesselLoadTestData1);
        assertNotNull(interTestData);

        sessionForYard1111().invokeRunnable(() -> {
            /**
             * prioritize interMove, set wi push rate time, set pow push rate time & strategy
             * Dont mark move as unassigned so it can be held, over the others, as intended
             * build testdata to use when assignming moves will skip anyting marked as unavailable
             */
            Che interAgv = interTestData.getCarryChe();
            ChePool pool = interAgv.getChePool();
            assertNotNull(pool);
            _agvPoolGkey = pool.getPoolGkey();

            WorkInstruction wi = interTestData.getCarryWi();
            wi.setFieldValue(MovesField.WI_TIME_CREATED, ArgoUtils.timeNow());
            wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 120); // move time smaller than offset
            wi.setEstimatedMoveTime(null); // so we use the horizon

            wi.updateWiPushrateTimeOffset(120L);
            PointOfWork pow = wi.getWiWqShiftPow();
            assertNotNull(pow);

            pow.setPointofworkBasePushrateOffset(120L);
            // The POW is owned by the same pool that the scheduler is run for below.
            pow.setPointofworkOwnerPool(pool);
            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);

            /**
             * VESSEL LOAD MOVE, AGV, PUSHRATE TIME, AND POW. ABOVE USE INTER AGV AS BASELINE
             */
            Che loadAgv = vesselLoadTestData.getCarryChe();
            // Load AGVs join the interblock AGV's pool so that one solve for _agvPoolGkey covers
            // every move.
            loadAgv.setChePool(pool);

            Che loadAgv1 = vesselLoadTestData1.getCarryChe();
            loadAgv1.setChePool(pool);
            // With this AGV held back, the second load move is expected to stay unassigned after
            // the solve.
            loadAgv1.setCheSuspendAutoDispatch(true); // make this agv so it's unavail for delivery at this time. will be avail later

            WorkInstruction loadWi = vesselLoadTestData.getCarryWi();
            loadWi.updateWiPushrateTimeOffset(120L);
            WorkInstruction loadWi1 = vesselLoadTestData1.getCarryWi();
            loadWi1.updateWiPushrateTimeOffset(240L);

            PointOfWork qcPow = loadWi.getWiWqShiftPow();
            assertNotNull(qcPow);
            qcPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4); // trigger dymanic dispatch for pow
            qcPow.setPointofworkBasePushrateOffset(120L);
            qcPow.setPointofworkOwnerPool(pool);


        }).throwIfError().getResult();


        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        assertNotNull(solveStatusEvent);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = vesselLoadTestData.getCarryWi();
            assertNotNull("Work instruction is NOT scheduled", wi.getWiItvWorkAssignment());
            WorkInstruction interWi = interTestData.getCarryWi();
            assertNotNull("Work instruction is NOT scheduled", interWi.getWiItvWorkAssignment());
            WorkInstruction loadWi2 = vesselLoadTestData1.getCarryWi();
            // Expected outcome: the first load move and the interblock move are assigned, and the
            // second load move, offset 240 and with a suspended AGV, is not.
            assertNull("Work instruction should not be scheduled", loadWi2.getWiItvWorkAssignment());
        }).throwIfError();
    }

    /*
*   Dischg move will always be prioritized first even though every dischg move has same - LOWER priority before interblock move.
* */
    @SuppressWarnings("unchecked")
    public void testDischAndYardMoveGivenSamePriority() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVYARDPUSHRATE");
        MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(getAdminUserContextAtYrd1111());

        // testdata will always yield same 4 unassigned moves (3 dIsch, 1 inter) as shown below
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(null, "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml", "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml", null, null, null, null, null);
        BasicInterBlockJobTestData interTestData = (BasicInterBlockJobTestData) testDataProvider.getInterBlockMoveList().get(0);
        BasicVesselDschOnAgvJobTestData vesselDischTestData1 = (BasicVesselDschOnAgvJobTestData) testDataProvider.getVesselDischargeMoveList().get(0);
        BasicVesselDschOnAgvJobTestData vesselDischTestData2 = (BasicVesselDschOnAgvJobTestData) testDataProvider.getVesselDischargeMoveList().get(1);
        BasicVesselDschOnAgvJobTestData vesselDischTestData3 = (BasicVesselDschOnAgvJobTestData) testDataProvider.getVesselDischargeMoveList().get(2);


        assertNotNull(vesselDischTestData1);
        assertNotNull(vesselDischTestData2);
        assertNotNull(vesselDischTestData3);
        assertNotNull(interTestData);


        sessionForYard1111().invokeRunnable(() -> {
            /**
             * prioritize interMove, set wi push rate time, set pow push rate time & strategy
             * Dont mark move as unassigned so it can be held, over the others, as intended
             * build testdata to use when assignming moves will skip anyting marked as unavailable
             */
            Che interAgv = interTestData.getCarryChe();
            ChePool pool = interAgv.getChePool();
            assertNotNull(pool);
            _agvPoolGkey = pool.getPoolGkey();

            WorkInstruction wi = interTestData.getCarryWi();
            wi.setFieldValue(MovesField.WI_TIME_CREATED, ArgoUtils.timeNow());
            wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 120); // move time smaller than offset
            wi.setEstimatedMoveTime(null); // so we use the horizon

            wi.updateWiPushrateTimeOffset(120L);
            PointOfWork pow = wi.getWiWqShiftPow();
            assertNotNull(pow);

            pow.setPointofworkBasePushrateOffset(120L);
            pow.setPointofworkOwnerPool(pool);
            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);

            /**
             * VESSEL DSCH MOVE, AGV, PUSHRATE TIME, AND POW. ABOVE USE INTER AGV AS BASELINE
             */
            Che dischAgv1 = vesselDischTestData1.getCarryChe();
            dischAgv1.setChePool(pool);

            Che dischAgv2 = vesselDischTestData2.getCarryChe();
            dischAgv2.setChePool(pool);
            // Same hold as above; both dischWi2 and dischWi3 are expected to stay unassigned.
            dischAgv2.setCheSuspendAutoDispatch(true); // make this agv so it's unavail for delivery at this time. will be avail later

            Che dischAgv3 = vesselDischTestData3.getCarryChe();
            dischAgv3.setChePool(pool);
            dischAgv3.setCheSuspendAutoDispatch(true); // make this agv so it's unavail for delivery at this time. will be avail later

            WorkInstruction dischWi1 = vesselDischTestData1.getCarryWi();
            // Offsets rise in steps of 120 (120, 240, 360), so the discharge moves are due in that
            // order.
            dischWi1.updateWiPushrateTimeOffset(120L);
            WorkInstruction dischWi2 = vesselDischTestData2.getCarryWi();
            dischWi2.updateWiPushrateTimeOffset(240L);

            WorkInstruction dischWi3 = vesselDischTestData3.getCarryWi();
            dischWi3.updateWiPushrateTimeOffset(360L);

            PointOfWork qcPow = dischWi1.getWiWqShiftPow();
            assertNotNull(qcPow);
            qcPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4); // trigger dymanic dispatch for pow
            qcPow.setPointofworkBasePushrateOffset(120L);
            qcPow.setPointofworkOwnerPool(pool);


        }).throwIfError().getResult();


        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        assertNotNull(solveStatusEvent);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction dischWi1 = vesselDischTestData1.getCarryWi();
            assertNotNull("Work instruction is NOT scheduled", dischWi1.getWiItvWorkAssignment());
            WorkInstruction interWi = interTestData.getCarryWi();
            assertNotNull("Work instruction is NOT scheduled", interWi.getWiItvWorkAssignment());
            WorkInstruction dischWi2 = vesselDischTestData2.getCarryWi();
            assertNull("Work instruction should not be scheduled", dischWi2.getWiItvWorkAssignment());
            WorkInstruction dischWi3 = vesselDischTestData3.getCarryWi();
            // Expected outcome: only the first discharge move and the interblock move get an ITV
            // work assignment.
            assertNull("Work instruction should not be scheduled", dischWi3.getWiItvWorkAssignment());
        }).throwIfError();
    }



    @SuppressWarnings("WeakerAccess")
    protected Collection<IAhtControlAction> runAdvancedAgvScheduler(IDriveTimeManager inDriveTimeManager, IAgvConfigurationProvider inConfigProvider) {
        // The same name is used to load and then delete the definition, so the two must stay
        // equal.
        String problemTypeName = "AGV_ADVANCED_SCHEDULER";
        Collection<IAhtControlAction> controlActions = null;
        try {
            // Load the problem definition from the scripts
            _optimizationTestExtensionManager.loadProblemDefinition(new File("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy"),
                    new File("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy"),
                    new File("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy"),
                    problemTypeName,
                    IAgvSchedulerSolveCompletionEvent.class.getName(), IAhtSchedulerSolveContext.class.getName());

            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            solveContext.setConfigProviderOverride(inConfigProvider);
            // Uses whatever pool gkey a test stored earlier; it is null if none was set.
            solveContext.setChePoolGkey(_agvPoolGkey);

            controlActions = Preconditions.checkNotNull(
                    runCustomAgvScheduler(problemTypeName, solveContext),
                    "Exception during solve");

            // This assertion is not swallowed by the catch below, because JUnit assertion failures
            // are Errors, not Exceptions, so its message reaches the test report.
            assertTrue("AGV Scheduler returned empty results", !controlActions.isEmpty());
        } catch (Exception exc) {
            // Any exception, including the "Exception during solve" NullPointerException from
            // checkNotNull, ends the test here without its message or cause being reported.
            fail(); // Fail within the unit test
        } finally {
            // The problem definition is deleted even when the solve fails, so later tests start
            // without this problem type registered.
            _optimizationTestExtensionManager.deleteProblemDefinition(problemTypeName);
        }

        return controlActions;
    }

    protected Collection<IAhtControlAction> runAdvancedAgvScheduler(IDriveTimeManager inDriveTimeManager) {
        // Overrides one setting so the advanced scheduler assigns AGVs without waiting for the ASC
        // fetch time.
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED) {
            @SuppressWarnings("WeakerAccess")
            @Override
            public boolean ignoreAscFetchTimeBeforeAhtAssignment() {
                return true;
            }
        };

        // This overload always runs with push rate disabled, whatever the move time source is.
        configProvider.setUsePushRate(false);
        configProvider.setDriveTimeManager(inDriveTimeManager);

        return runAdvancedAgvScheduler(inDriveTimeManager, configProvider);
    }

    /*
     * UTILITIES
     */
    private static void assertEciName(Map<String, IAhtWaypoint> inAgvWaypointMap, String inWaypointId, String inEciName) {
        IAhtWaypoint waypoint;
        waypoint = inAgvWaypointMap.get(inWaypointId);
        assertNotNull(waypoint);
        // Throws ClassCastException if the waypoint is not an EciDecoratedBinBackedWaypoint.
        assertEquals("Eci name is not correct", inEciName, ((AbstractEciDriveDataProvider.EciDecoratedBinBackedWaypoint) waypoint).getEciName());
    }

    private static class TestPbEnabledEciDriveDataProvider extends PbEnabledEciDriveDataProvider {
        public Map<String, IAhtWaypoint> _localWaypointMap = new HashMap<>();

        @Override
        protected void loadWaypoints(Serializable inYardKey, Map<String, IAhtWaypoint> inAgvWaypointMap) {
            super.loadWaypoints(inYardKey, inAgvWaypointMap);
            // Keeps the map the superclass just filled, so getWaypointForYardKey can resolve
            // "P001"; until loadWaypoints has run, that lookup returns null.
            _localWaypointMap = inAgvWaypointMap;
        }

        @Override
        protected Map<String, Object> getQuaysideDriveDataFromCache(@NotNull String inFrom, @NotNull String inTo) {
            Map<String, Object> result = new HashMap<>();

            for (String field : QUAYSIDE_RECORD_PB_METAFIELDS) {
                // Any route starting from a name containing "wq1" gets "PB.PBJNK" in every field,
                // which getWaypointForYardKey maps to null; all other routes get "P001".
                if (inFrom.contains("wq1")) { //simulate different PB data
                    result.put(field, "PB.PBJNK");

                    continue;
                }

                result.put(field, "P001");
            }

            return result;
        }

        @Nullable
        @Override
        protected IAhtWaypoint getWaypointForYardKey(@NotNull Serializable inYardKey, @NotNull String inWaypointName) {
            // Checks run in this order and the first match wins, so a name containing "PBJNK"
            // yields no waypoint even if it also contains another token.
            if (inWaypointName.contains("PBJNK")) {
                return null;
            }
            if (inWaypointName.contains("P001")) {
                return _localWaypointMap.get("P001");
            }
            if (inWaypointName.contains("wq1")) {
                // A new waypoint is built on every call, so two lookups of "wq1" never return the
                // same instance.
                QcWorkQueueAhtWaypoint qcWqWaypoint = new QcWorkQueueAhtWaypoint(0L, "wq1", 0L, "pow");
                // Fills the waypoint's parallel buffer record data so every metafield names
                // "PB.PBJNK", matching the drive data stubbed for "wq1" above.
                Map<Serializable, String> pbData = qcWqWaypoint.getAssociatedParallelBufferRecordData();
                for (String pbMetafield : QUAYSIDE_RECORD_PB_METAFIELDS) {
                    pbData.put(pbMetafield, "PB.PBJNK");

                }
                return qcWqWaypoint;
            }
            if (inWaypointName.contains("wq2")) {
                QcWorkQueueAhtWaypoint qcWqWaypoint = new QcWorkQueueAhtWaypoint(0L, "wq2", 0L, "pow");
                Map<Serializable, String> pbData = qcWqWaypoint.getAssociatedParallelBufferRecordData();
                for (String pbMetafield : QUAYSIDE_RECORD_PB_METAFIELDS) {
                    pbData.put(pbMetafield, "P001");

                }
                return qcWqWaypoint;

            }
            return null;
        }

        /**
         * Intentionally empty, so the stubbed quayside data is never overwritten by a refresh.
         */
        @Override
        protected void refreshQuaysideWaypointCache(@NotNull Map<String, Object> inQuaysideRecord) {
        }

        @Nullable
        @Override
        protected Map<String, Object> getQuaysideDriveDataFromCache(@NotNull String inWpName) {
            return new HashMap<>();
        }
    }

    /**
     * Places the AGV on the first ABM_STACK of the first parallel buffer section and fails if the
     * yard has none.
     */
    private static void positionAgvAtPb(Che inAgv) {
        YardSection pbSection = DriveTimeTestUtils.getFirstParallelBufferBin();
        assertNotNull("Yard has no Parallel Buffers configured", pbSection);
        List<AbstractBin> pbStacks = pbSection.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        assertTrue("Yard has no Parallel Buffers configured", !pbStacks.isEmpty());
        DriveTimeTestUtils.placeAgvInPosition(inAgv, pbStacks.get(0).getAbnName());
    }

    // Clear the move kinds allowed for the Transfer point stacks mapped to the waterside TZ
    private void setWatersideTransferZoneMoveKindsAllowed(AbstractBin inTzBlock) {
        startHibernateAtYard1111();
        List<TransferZoneAssociation> allTZAssociationsForStowageBin = TransferZoneAssociation.findAllTZAssociationsForStowageBin(inTzBlock.getAbnGkey());
        // A null association list leaves everything unchanged.
        if (allTZAssociationsForStowageBin != null) {
            for (TransferZoneAssociation tpPoint: allTZAssociationsForStowageBin) {
                AbstractBin tzbin = tpPoint.getTzaTransferZoneBin();
                List<AbstractBin> stacks = tzbin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                if (stacks != null) {
                    for (AbstractBin tpoint : stacks) {
                        MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
                        // An empty move kind array produces a string that allows no move kinds on
                        // these transfer point stacks.
                        String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[0]);
                        mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
                        _hibernateApi.update(mka);
                    }
                }
            }
        }

        endHibernate();
    }

    /*
     * COMMON METHODS
     */
    protected Collection<IAhtControlAction> runAdvancedAgvSchedulerWithCustomizedDriveTimeManager(@NotNull IDriveTimeManager inDriveTimeManager,
                                                                                                  boolean inUsePushrate, boolean inUsePushrateOffset) {
        // The pool comes from the carry CHE of the first move, and the same pool is assigned to
        // the POW.
        sessionForYard1111().invokeRunnable(() -> {
            ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
            assertNotNull(pool);
            _agvPoolGkey = pool.getPoolGkey();
            assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
        }).throwIfError();
        // The problem definition is created after the pool is set and before the solve.
        createProblemDefinition();
        Collection<IAhtControlAction> ahtControlActions = (Collection<IAhtControlAction>) sessionForYard1111().invokeCallable(() -> {
            ISolveStatusEvent solveStatusEvent = null;
            try {
                // An exception here is only logged; the assertion that follows then fails on the
                // null event.
                solveStatusEvent = runAgvSchedulerCustomer(inDriveTimeManager, inUsePushrate, inUsePushrateOffset);
            } catch (Exception e) {
                LOGGER.error("Exception occured while running Agv scheduler: ", e);
            }
            assertNotNull(solveStatusEvent);
            // The completion event must be an IAgvSchedulerSolveCompletionEvent, or this cast
            // throws ClassCastException.
            return ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
        }).getResult();
        return ahtControlActions;
    }


}
