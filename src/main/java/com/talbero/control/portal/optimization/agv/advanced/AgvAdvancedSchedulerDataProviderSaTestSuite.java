/*
 * Exercises the AGV advanced scheduler's data provider script end to end in a mocked session. Each
 * test loads container moves from XML test data, assigns them to the AGV CHE pool, runs the
 * script's loadProblemSnapshot through runDataProvider, and checks named input calculators in the
 * returned snapshot. Tests change the run by swapping input calculator builders in an
 * AgvTestConfigurationProvider, often with anonymous subclasses that override the fetch window or
 * preset crane move times. runDataProvider needs the pool gkey that assignChePool returns, so
 * assignChePool is always called first.
 */
package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAgvConfigurationProvider;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup4Builder;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorEnforceSequenceBuilder;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.solver.context.IAhtSchedulerSolveContext;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.XpwWorkInstruction;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;

/**
 * Test of Agv scheduler input calculators that use data provider script
 */
public class AgvAdvancedSchedulerDataProviderSaTestSuite extends BaseMockEciControlTestCase {
    /**
     * Yard model that setUp switches the yard to before each test.
     */
    private static final String YARD_MODEL_CODE = "1ADVSCH1";
    /**
     * Groovy script loaded by runDataProvider; its loadProblemSnapshot method builds the snapshot
     * every test inspects.
     */
    private static final String DATA_PROVIDER_FILE = "extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy";
    /**
     * Pool name each test registers with ControlTestUtils.setAhtPoolName before its test data is
     * built.
     */
    private static final String AGV_CHE_POOL = "AGVSDP";

    /**
     * XML fixtures passed by position to ContainerMoveTestDataProvider: the tests read the first
     * slot as load moves, the second as discharge moves, the third as inter-block moves and the
     * sixth as twin load moves.
     */
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_FOUR_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_fourLoadMovesTwoWqs.xml";
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml";    
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_THREE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWIN_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMoves.xml";    
    private static final String TEST_ADVANCED_SCHEDULER_INTER_BLK_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml";
    
    public AgvAdvancedSchedulerDataProviderSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Switches the yard model once base setup has run, and turns on verbose AGV logging, which
        // tearDown turns back off.
        changeModelForYard1111(YARD_MODEL_CODE);
        AgvTestUtils.setMoreVerboseLogging(true);
    }

    @Override
    protected void tearDown() throws Exception {
        // Verbose logging is reset before base teardown so the flag does not carry over into later
        // tests.
        AgvTestUtils.setMoreVerboseLogging(false);
        super.tearDown();
    }

    /**
     * Runs one load move and one discharge move with the fetch window forced to 120 seconds. It
     * checks the late and early fetch time matrices, indexed as [move][action type], against each
     * move's crane move time measured from the snapshot time. For the load, late times must fall
     * strictly before the Put crane time. For the discharge, they must equal the Fetch crane time.
     * Wherever a late time is positive, the early time must be exactly 120 seconds earlier.
     */
    public void testEmtBasedFetchTimeCalculation() {
        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);
        // Only the first two slots are filled: one load move file and one discharge move file.
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML, TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML, null, null, null, null, null, null);

        List<BasicVesselLoadJobTestData> loadMoves = testDataProvider.getVesselLoadMoveList();
        List<BasicVesselDschOnAgvJobTestData> dischargeMoves = testDataProvider.getVesselDischargeMoveList();

        Serializable agvPoolGkey = assignChePool(testDataProvider);

        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        // Window in seconds; the overriding builder multiplies by 1000, so 120 becomes 120000 ms
        // for every move and action type.
        int fetchTimeWindow = 120;
        // Subclass that overrides only the window; replaceInputCalculator then swaps it in for the
        // builder registered under the same class.
        AgvInputCalculatorAgendaGroup4Builder fetchTimeBuilder = new AgvInputCalculatorAgendaGroup4Builder(true) {
            @Override
            protected long getFetchTimeWindowInMilliseconds(IAhtMove inMove, IAhtControlActionType inActionType) {
                return fetchTimeWindow * 1000;
            }
        };
        configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup4Builder.class, fetchTimeBuilder);
        
        // The Groovy script builds the snapshot from this configuration and the pool gkey returned
        // above.
        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        Date snapshotTime = snapshot.getSnapshotTime();
        
        // Check deferral times for a single load
        IAhtMove loadMove = snapshot.getModel().getMoves().findByNameKey(loadMoves.get(0).getUnitId());
        // getZeroBasedIndex gives the move's row in every calculator matrix, so moves are found by
        // unit id rather than by their order in the XML.
        int loadMoveIndx = loadMove.getZeroBasedIndex();
        // Check deferral times for a single discharge
        IAhtMove dischargeMove = snapshot.getModel().getMoves().findByNameKey(dischargeMoves.get(0).getUnitId());
        int dischargeMoveIndx = dischargeMove.getZeroBasedIndex();

        // Column of the Defer action type in the fetch time matrices.
        int deferIndx = snapshot.getModel().getAgvControlActionTypes().findByNameKey("Defer").getZeroBasedIndex();
        // Matrix values are compared below with millisecond differences divided by 1000, so they
        // are read as seconds after the snapshot time.
        double[][] lateFetchTime = ((BasicDoubleMatrixCalculator) snapshot.findCalculator("lateFetchTimes")).getDataAsDoubleMatrix();
        double[][] earlyFetchTime = ((BasicDoubleMatrixCalculator) snapshot.findCalculator("earlyFetchTimes")).getDataAsDoubleMatrix();

        // The right-hand side uses truncating long division, so a Put time 600500 ms after the
        // snapshot gives 600, and the Defer late fetch time must be below that.
        assertTrue(lateFetchTime[loadMoveIndx][deferIndx] < ((loadMove.getEstimatedCraneMoveTime(new AhtDriveStage("Put")).getTime() -  snapshotTime.getTime()) / 1000) );
        // For the discharge the match must be exact: Double.compare returns 0 only if the matrix
        // holds the same whole number of seconds that the truncating division yields.
        assertTrue(Double.compare( lateFetchTime[dischargeMoveIndx][deferIndx], ((dischargeMove.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch")).getTime() -  snapshotTime.getTime()) / 1000) ) == 0 );
        // Scans every action type column; only positive late times are checked, so zero or
        // negative entries are skipped.
        for(int actionIndx = 0; actionIndx < lateFetchTime[0].length; ++actionIndx) {
            if(lateFetchTime[loadMoveIndx][actionIndx] > 0) {
                assertTrue(lateFetchTime[loadMoveIndx][actionIndx] < ((loadMove.getEstimatedCraneMoveTime(new AhtDriveStage("Put")).getTime() -  snapshotTime.getTime()) / 1000) );
                // Exact double equality is required, so a late time of 600 passes only with an
                // early time of exactly 480.
                assertTrue((lateFetchTime[loadMoveIndx][actionIndx] - earlyFetchTime[loadMoveIndx][actionIndx] == fetchTimeWindow) );                
            }
            if(lateFetchTime[dischargeMoveIndx][actionIndx] > 0) {
                assertTrue(Double.compare( lateFetchTime[dischargeMoveIndx][actionIndx], ((dischargeMove.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch")).getTime() -  snapshotTime.getTime()) / 1000) ) == 0 );
                assertTrue((lateFetchTime[dischargeMoveIndx][actionIndx] - earlyFetchTime[dischargeMoveIndx][actionIndx] == fetchTimeWindow) );                
            }
        }
    }    

    /**
     * Checks that, for a single inter-block carry move, the Defer late fetch time equals the Fetch
     * crane time that the overriding builder presets. Before delegating to the base computation,
     * the override clears the Put crane time and sets the Fetch crane time to fetchTime on every
     * move whose move kind is YARD.
     */
    public void testEmtBasedFetchTimeCalculationForInterblockMove() {
        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);
        // Test data with one carry move
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(null, null, TEST_ADVANCED_SCHEDULER_INTER_BLK_ONE_MOVE_XML, null, null, null, null, null);

        List<BasicInterBlockJobTestData> interBlkMoves = testDataProvider.getInterBlockMoveList();
        BasicInterBlockJobTestData interBlkMoveData = interBlkMoves.get(0);

        Serializable agvPoolGkey = assignChePool(testDataProvider);

        // Fixed before the run so that both the override and the final assertion use the same
        // instant.
        Date fetchTime = ArgoUtils.timeNow();

        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        AgvInputCalculatorAgendaGroup4Builder fetchTimeBuilder = new AgvInputCalculatorAgendaGroup4Builder(true) {
                    @Override
                    protected void setEMTBasedFetchTimesInputCalculatorsData(IAhtJobStepPlanner inJobStepPlanner, IAhtProblemSnapshot inSnapshot, IAhtModel inModel, BasicDoubleMatrixCalculator inLftCalculator, BasicDoubleMatrixCalculator inEftCalculator, BasicDoubleMatrixCalculator inLiftLatencyCalculator, BasicIntMatrixCalculator inPeriodCalculator) {
                        // The edits are made on the model the base method is about to read, so the
                        // base calculation sees the preset times.
                        inModel.getMoves().forEach(move -> {
                            if("YARD".equals(move.getMoveKind().getNameKey())) {
                                move.setEstimatedCraneMoveTime(new AhtDriveStage("Put"), null);
                                move.setEstimatedCraneMoveTime(new AhtDriveStage("Fetch"), fetchTime);
                            }
                        });
                        // Delegating after the edits keeps the base calculation unchanged and only
                        // alters its inputs.
                        super.setEMTBasedFetchTimesInputCalculatorsData(inJobStepPlanner, inSnapshot, inModel, inLftCalculator, inEftCalculator, inLiftLatencyCalculator, inPeriodCalculator);
                    }
        };
        configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup4Builder.class, fetchTimeBuilder);

        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        Date snapshotTime = snapshot.getSnapshotTime();
        
        // Check deferral times for a single carry move
        IAhtMove interBlkMove = snapshot.getModel().getMoves().findByNameKey(interBlkMoveData.getUnitId());
        assertNotNull(interBlkMove);
        int moveIndx = interBlkMove.getZeroBasedIndex();
        double[][] lateFetchTime = ((BasicDoubleMatrixCalculator) snapshot.findCalculator("lateFetchTimes")).getDataAsDoubleMatrix();

        int deferIndx = snapshot.getModel().getAgvControlActionTypes().findByNameKey("Defer").getZeroBasedIndex();
        // Both sides are compared with ==. The expected value uses truncating long division, so a
        // fetch time 2999 ms before the snapshot gives -2, and the matrix must hold exactly that.
        assertTrue("Expect the late fetch time to be no later than the fetch crane EMT",  lateFetchTime[moveIndx][deferIndx] ==  (fetchTime.getTime() -  snapshotTime.getTime()) / 1000 );
    }

    /**
     * Runs the yard move horizon check twice, with 120 minutes and with 1 minute, so both a long
     * and a short horizon are covered.
     */
    public void testEmtFetchTimeForYardMove() {
        long minDuration2Hours = 120;
        calculateEmtFetchTimeByYardMoveTimeHorizon(minDuration2Hours);

        long minDuration1Min = 1;
        calculateEmtFetchTimeByYardMoveTimeHorizon(minDuration1Min);
    }

    /**
     * Each call builds a fresh helper, whose constructor prepares the data, then runs the script
     * and asserts.
     */
    private void calculateEmtFetchTimeByYardMoveTimeHorizon(long inYardMoveTimeHorizonMin) {
        // arrange and act
        YardMoveTimeHorizonTest yardMoveTimeHorizonTest = new YardMoveTimeHorizonTest(inYardMoveTimeHorizonMin);
        yardMoveTimeHorizonTest.run();

        // assert
        yardMoveTimeHorizonTest.assertEstimateCraneMoveTime();
    }

    /**
     * Holds the state that one horizon check passes between its steps. The constructor sets the
     * configuration, the test data and the horizon on the carry work instruction. run builds the
     * snapshot and finds the move, and assertEstimateCraneMoveTime compares the times. The order
     * matters because the assertion reads _yardMove and _carryWiTimeCreated, which stay null until
     * run and the constructor set them.
     */
    private class YardMoveTimeHorizonTest {
        private AgvTestConfigurationProvider _yardMoveConfigurationProvider;
        private ContainerMoveTestDataProvider _yardMoveDataProvider;
        /**
         * Null until run, and still null if no move has the test data's unit id; the assertion
         * checks for that.
         */
        private IAhtMove _yardMove = null;
        /**
         * Creation time of the carry work instruction, read inside the yard session; the horizon
         * is measured from it.
         */
        private Date _carryWiTimeCreated = null;

        private long _yardMoveTimeHorizonMin;
        private BasicInterBlockJobTestData _yardMoveTestData;

        /**
         * The three setters must run in this order, because setYardMoveTimeHorizon reads the data
         * provider that setYardMoveDataProvider creates.
         */
        YardMoveTimeHorizonTest(long inYardMoveTimeHorizonMin) {
            _yardMoveTimeHorizonMin = inYardMoveTimeHorizonMin;
            setYardMoveConfigurationProvider();
            setYardMoveDataProvider();
            setYardMoveTimeHorizon();
        }

        public void run () {
            // Uses the outer-class helpers: assigns the pool, runs the script with the plain
            // builder, and keeps only the move whose name key matches the test data's unit id.
            _yardMove = AgvAdvancedSchedulerDataProviderSaTestSuite.this.runDataProvider(_yardMoveConfigurationProvider, AgvAdvancedSchedulerDataProviderSaTestSuite.this.assignChePool(_yardMoveDataProvider)).getModel().getMoves().findByNameKey(_yardMoveTestData.getUnitId());
        }

        public void assertEstimateCraneMoveTime() {
            assertNotNull(_yardMove);

            // Uses the no-argument getEstimatedCraneMoveTime, unlike the stage-specific calls in
            // the other tests.
            long estimatedCraneMoveTime = _yardMove.getEstimatedCraneMoveTime().getTime();
            long carryWiTimeCreated = _carryWiTimeCreated.getTime();
            // Integer division by 60000 ms per minute truncates, so 7200000 ms gives 120 and
            // 119999 ms gives 1.
            long actualTimeHorizonMin = (estimatedCraneMoveTime - carryWiTimeCreated) / 60000;
            LOGGER.debug("ExpectedTimeHorizonMin = " + _yardMoveTimeHorizonMin + ", actualTimeHorizonMin = " + actualTimeHorizonMin);
            // The expected value is the horizon written to the work instruction in
            // setYardMoveTimeHorizon.
            assertEquals("'(EstimatedCraneMoveTime - wiTimeCreated) in minutes' must be equal to XPS client->YMF->TimeHorizonMin.", _yardMoveTimeHorizonMin, actualTimeHorizonMin);
        }

        public IAhtMove getYardMove() {
            return _yardMove;
        }

        public Date getCarryWiTimeCreated() {
            return _carryWiTimeCreated;
        }

        private void setYardMoveConfigurationProvider() {
            _yardMoveConfigurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
            // Registers the builder without overrides, so fetch times come from the stock
            // calculation.
            _yardMoveConfigurationProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup4Builder.class, new AgvInputCalculatorAgendaGroup4Builder(true));
        }

        private void setYardMoveDataProvider() {
            // The pool name is set here because this helper builds its own data provider outside a
            // test method.
            ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);
            _yardMoveDataProvider = new ContainerMoveTestDataProvider(null, null, TEST_ADVANCED_SCHEDULER_INTER_BLK_ONE_MOVE_XML, null, null, null, null, null);
        }

        private void setYardMoveTimeHorizon() {
            _yardMoveTestData= _yardMoveDataProvider.getInterBlockMoveList().get(0);
            // Work instruction reads and writes run inside a yard session for yard 1111.
            AgvAdvancedSchedulerDataProviderSaTestSuite.this.sessionForYard1111().invokeRunnable(() -> {
                WorkInstruction wi = _yardMoveTestData.getCarryWi();
                _carryWiTimeCreated = wi.getWiTimeCreated();

                // arrange: reset yard move estimated time to treat it as a new one
                wi.setEstimatedMoveTime(null);

                // act
                new XpwWorkInstruction(ContextHelper.getThreadYardKey(), wi).setWorkinstructionEmtTimeHorizonMin(_yardMoveTimeHorizonMin);

                // assert
                assertEquals("XPS should set TimeHorizonMin as " + _yardMoveTimeHorizonMin, _yardMoveTimeHorizonMin, (long) wi.getWiEmtTimeHorizonMin());
            })
                    .throwIfError();
        }
    }

    /**
     * Builds twin load moves and, for every FirstTwin control action that has a related action,
     * records the pair of action type columns for that move's row. In each lateFetchTimes
     * calculator, the first twin's column must then hold a strictly smaller late fetch time than
     * its partner's column.
     */
    public void testTwinFetchTimeCalculation() {
        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);
        // Only the sixth slot, the twin load file, is filled.
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(null, null, null, null, null, TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWIN_MOVES_XML, null, null);

        testDataProvider.getVesselLoadTwinMoveList();

        Serializable agvPoolGkey = assignChePool(testDataProvider);

        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup4Builder.class, new AgvInputCalculatorAgendaGroup4Builder(true));

        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        // Check action types for first twins. We need to find them because indexes may differ from their location in the array
        // We also must pair twins - the first move twin must be always processed before the tail move
        // We'll build the map of such relation using MoveIndx -> [FirstTwinActionTypeIndx, SecondTwinActionTypeIndx]
        Map<Integer, Tuple<Integer, Integer>> moveTwinPairs = new HashMap<>();
        snapshot.getModel().getControlActions().forEach( a -> {
            if(a.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.ORDER).equals("FirstTwin")) {
                // Only first twin actions that have a related twin action
                if(a.getRelatedControlAction() != null) {
                    // The key is the move row; if one move had several FirstTwin actions with
                    // partners, HashMap.put keeps only the last one.
                    moveTwinPairs.put(a.getMove().getZeroBasedIndex(), Tuple.create(a.getControlActionType().getZeroBasedIndex(), a.getRelatedControlAction().getControlActionType().getZeroBasedIndex()));
                }
            }
        } );

        // Apply this to each move twin to ensure the second twin has no preference to be the first to process
        snapshot.getInputCalculators().stream().filter( cal -> "lateFetchTimes".equals(cal.getCalculatorName())).forEach( cal -> {
            // Any exception raised here, such as a failed cast or an index out of range, becomes a
            // test failure carrying its message.
            try {
                double[][] data = ((BasicDoubleMatrixCalculator) cal).getDataAsDoubleMatrix();
                // Now for each move - we'll get the action time for both moves in a twin
                moveTwinPairs.forEach( (inMoveIndx, inTwinPairIndx) -> {
                    // Strict less-than, so equal times such as 300 and 300 fail, while 300 and 301
                    // pass.
                    assertTrue(data[inMoveIndx][inTwinPairIndx.getFirst()] < data[inMoveIndx][inTwinPairIndx.getSecond()]);    
                });
            }
            catch(Exception ex) {
                fail(ex.getMessage());
            }
        });
    }
        
    /**
     * Enforces job sequence with a penalty of 100 and 2 idle AGVs, then checks the scalar
     * calculators and the jobSequence matrix. For each pair of loads in list order that share a
     * deliver-stage zone, the entry must be the whole seconds between their deliver crane times.
     * The entry must be zero for loads in different zones and for every row belonging to a
     * discharge or inter-block move.
     */
    public void testJobSequence() {
        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);
        // Fills the load, discharge and inter-block slots.
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(TEST_ADVANCED_SCHEDULER_LOAD_DATA_FOUR_MOVE_XML, TEST_ADVANCED_SCHEDULER_DSCH_DATA_THREE_MOVE_XML, TEST_ADVANCED_SCHEDULER_INTER_BLK_ONE_MOVE_XML, null, null, null, null, null);

        List<BasicVesselLoadJobTestData> loadMoves = testDataProvider.getVesselLoadMoveList();
        List<BasicVesselDschOnAgvJobTestData> dischargeMoves = testDataProvider.getVesselDischargeMoveList();
        List<BasicInterBlockJobTestData> interMoves = testDataProvider.getInterBlockMoveList();

        Serializable agvPoolGkey = assignChePool(testDataProvider);

        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        double outOfSequencePenalty = 100;
        int idleAgvsToEnforceSeq = 2;
        AgvInputCalculatorEnforceSequenceBuilder builder = new AgvInputCalculatorEnforceSequenceBuilder().setEnforceSequence(true).setOutOfSequencePenalty(outOfSequencePenalty).setIdleAgvsToEnforceSequence(idleAgvsToEnforceSeq);
        // If replacing throws, the builder is appended to the configuration's builder list
        // instead, so it is used either way.
        try {
            configProvider.replaceInputCalculator(AgvInputCalculatorEnforceSequenceBuilder.class, builder);
        }
        catch(Exception ex) {
            configProvider.getInputCalculatorBuilders().add(builder);
        }

        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);
        // Stays -1 if no action type has ACTION Park and STATUS Idle; the parkIdleIndex check then
        // expects -1.
        int parkIdleIndx = -1;
        for (IAhtControlActionType a : snapshot.getModel().getAgvControlActionTypes()) {
            if ("Park".equals(a.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION)) &&
                "Idle".equals(a.getStructuredRepresentation().get(ControlActionTypeCategory.STATUS))) {
                // Uses getIndex here, not getZeroBasedIndex as the other lookups do.
                parkIdleIndx = a.getIndex();
                break;
            }
        }

        // Each check filters calculators by name; if none has that name, forEach runs zero times
        // and the check passes.
        snapshot.getInputCalculators().stream().filter( cal -> "jobOutOfSequencePenalty".equals(cal.getCalculatorName())).forEach( cal -> {
            // The double is accepted within 1e-6 of the 100 penalty.
            assertTrue(Math.abs(((BasicDoubleScalarCalculator) cal).getDataAsDoubleScalar() - outOfSequencePenalty) < 1e-6);
        });
        snapshot.getInputCalculators().stream().filter( cal -> "strictlyEnforceSequence".equals(cal.getCalculatorName())).forEach( cal -> {
            // Expected to be 0 even though setEnforceSequence(true) was called on the builder.
            assertTrue(((BasicIntScalarCalculator) cal).getDataAsIntScalar() == 0);
        });
        snapshot.getInputCalculators().stream().filter( cal -> "idleAgvsToEnforceJobSequence".equals(cal.getCalculatorName())).forEach( cal -> {
            assertTrue(((BasicIntScalarCalculator) cal).getDataAsIntScalar() == idleAgvsToEnforceSeq);
        });
        // Effectively final copy for the lambda, since parkIdleIndx is reassigned in the loop
        // above.
        int theParkIdleIndx = parkIdleIndx;
        snapshot.getInputCalculators().stream().filter( cal -> "parkIdleIndex".equals(cal.getCalculatorName())).forEach( cal -> {
            assertTrue(((BasicIntScalarCalculator) cal).getDataAsIntScalar() == theParkIdleIndx);
        });
        snapshot.getInputCalculators().stream().filter( cal -> "jobSequence".equals(cal.getCalculatorName())).forEach( cal -> {
            try {
                int[][] data = ((BasicIntMatrixCalculator) cal).getDataAsIntMatrix();
                assertTrue((data != null));

                // Only pairs with i < j are checked, so the diagonal and lower triangle of the
                // load block are not examined.
                for (int i = 0; i < loadMoves.size(); ++i) {
                    BasicVesselLoadJobTestData m1data = loadMoves.get(i);
                    IAhtMove m1 = snapshot.getModel().getMoves().findByNameKey(m1data.getUnitId());
                    Date emt1 = m1.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE);

                    for (int j = i + 1; j < loadMoves.size(); ++j) {
                        BasicVesselLoadJobTestData m2data = loadMoves.get(j);
                        IAhtMove m2 = snapshot.getModel().getMoves().findByNameKey(m2data.getUnitId());
                        Date emt2 = m2.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE);

                        if (m1.getAssociatedZone(AhtDriveStage.DELIVER_STAGE).equals(m2.getAssociatedZone(AhtDriveStage.DELIVER_STAGE))) {
                            // The int cast truncates seconds: deliver times 90500 ms apart give
                            // 90. A second move that comes later gives a positive value, and an
                            // earlier one gives a negative value.
                            assertTrue(data[m1.getZeroBasedIndex()][m2.getZeroBasedIndex()] == (int) ((emt2.getTime() - emt1.getTime()) / 1000));
                        } else {
                            assertTrue(data[m1.getZeroBasedIndex()][m2.getZeroBasedIndex()] == 0);
                        }
                    }
                }

                // Discharge moves first, then inter-block moves; each row is checked against later
                // non-load moves and against every load column.
                List<BaseSingleCntrMoveTestData> nonLoadMoves = new ArrayList<>();
                nonLoadMoves.addAll(dischargeMoves);
                nonLoadMoves.addAll(interMoves);
                for (int i = 0; i < nonLoadMoves.size(); ++i) {
                    BaseSingleCntrMoveTestData m1data = nonLoadMoves.get(i);
                    IAhtMove m1 = snapshot.getModel().getMoves().findByNameKey(m1data.getUnitId());
                    for (int j = i + 1; j < nonLoadMoves.size(); ++j) {
                        BaseSingleCntrMoveTestData m2data = nonLoadMoves.get(j);
                        IAhtMove m2 = snapshot.getModel().getMoves().findByNameKey(m2data.getUnitId());
                        assertTrue(data[m1.getZeroBasedIndex()][m2.getZeroBasedIndex()] == 0);
                    }

                    // Every load column in a non-load move's row must be zero.
                    for (int j = 0; j < loadMoves.size(); ++j) {
                        BasicVesselLoadJobTestData m2data = loadMoves.get(j);
                        IAhtMove m2 = snapshot.getModel().getMoves().findByNameKey(m2data.getUnitId());
                        assertTrue(data[m1.getZeroBasedIndex()][m2.getZeroBasedIndex()] == 0);
                    }
                }
            }
            catch(Exception ex) {
                fail(ex.getMessage());
            }
        });
    }
    
    /**
     * Runs in a yard session and returns the pool gkey. Single-container moves are assigned first,
     * then twin moves, so when both lists are non-empty the twin result replaces the first.
     * Returns null when both lists are empty.
     */
    protected Serializable assignChePool(ContainerMoveTestDataProvider inTestDataProvider) {
        return sessionForYard1111().invokeCallable(() -> {
            Serializable chePoolGkey = null;

            if (!inTestDataProvider.getAllMoveList().isEmpty()) {
                chePoolGkey = AgvTestUtils.assignItvPoolForPow(inTestDataProvider.getAllMoveList().toArray(new BaseSingleCntrMoveTestData[0]));
            }
            if (!inTestDataProvider.getAllTwinMoveList().isEmpty()) {
                chePoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(inTestDataProvider.getAllTwinMoveList().toArray(new BaseTwinCntrMoveTestData[0]));
            }
            return chePoolGkey;
        }).getResult();
    }

    /**
     * Overload that uses a default advanced-scheduler configuration with no builder replacements.
     */
    protected AhtProblemSnapshot runDataProvider(Serializable inChePoolGkey) {
        return runDataProvider(new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED), inChePoolGkey);
    }
    
    /**
     * Stubs the script's getProblemSolver to return a nice mock solver exposing the given
     * configuration provider and a solve context whose getChePoolGkey returns the given key. It
     * then calls loadProblemSnapshot in a yard session and casts the result. Nice mocks return
     * default values such as null or zero for any call not stubbed here.
     */
    protected AhtProblemSnapshot runDataProvider(IAgvConfigurationProvider inAgvConfigurationProvider, Serializable inChePoolGkey) {
        GroovyHelper groovyHelper = GroovyHelper.create(DATA_PROVIDER_FILE, "getProblemSolver");
        
        // mock problem solver used as return value of the groovy method
        IProblemSolver problemSolver = createNiceMock(IProblemSolver.class);
        expect(problemSolver.getConfigurationProvider()).andReturn(inAgvConfigurationProvider).anyTimes();
        
        IAhtSchedulerSolveContext solveContext = createNiceMock(IAhtSchedulerSolveContext.class);
        expect(solveContext.getChePoolGkey()).andReturn(inChePoolGkey).anyTimes();
        expect(problemSolver.getSolveContext()).andReturn(solveContext).anyTimes();
        
        // Both mocks must be switched to replay before the script calls them; in EasyMock's record
        // state they would not return the stubbed values.
        replay(problemSolver, solveContext);
        
        // The script's getProblemSolver is stubbed to return the mock solver for one or more
        // calls.
        groovyHelper.expect("getProblemSolver").andReturn(problemSolver).atLeastOnce();
        groovyHelper.replay();
  
        return sessionForYard1111().invokeCallable(() -> (AhtProblemSnapshot) groovyHelper.invokeMethod("loadProblemSnapshot")).getResult();
    }
 
    
    /**
     * Used by the yard horizon helper to log the expected and actual minutes.
     */
    private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerDataProviderSaTestSuite.class);

}
