/*
 * Reruns the inherited rehandle scheduler tests against the Carmg configuration. Each Ascid
 * scheduler, model-reader and snapshot-reader hook delegates to the matching Carmg method of the
 * superclass, so inherited tests follow the Carmg path unchanged. createDataPathMap gives the
 * spreadsheet for each test name, and two range hooks extend the superclass lists of block ranges
 * to unblock. test740 and test72 are redefined with their own expectations, and testSingle12 and
 * test74 are replaced by empty bodies. The redefined tests keep one order: load a spreadsheet
 * model, write it to the database, change stored data in separate sessions, run the scheduler with
 * an explicit provider, then assert on the results model and on that same provider.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscRehandleFinderComponent;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidRehandle2SaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CarmgRehandle2SaTestSuite extends AscidRehandle2SaTestSuite {

    public CarmgRehandle2SaTestSuite(String inS) {
        super(inS);
    }


    /**
     * Returns the Carmg provider under the Ascid name, so every caller asking for the Ascid
     * provider, including the one-argument snapshot read, gets the Carmg one.
     */
    protected AscTestConfigurationProvider getAscidConfigProvider() {
        return super.getCarmgConfigProvider();
    }


    @NotNull
    public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
        // Inherited tests call the Ascid name, so delegating here runs the Carmg scheduler
        // instead.
        return super.runCarmgScheduler(inBlockGkey);
    }


    @NotNull
    public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey,
                                                     IAscConfigurationProvider inConfigProvider) throws Exception {
        // test740 and test72 use this overload so that the provider they configure, or query
        // afterwards, is the one the scheduler ran with.
        return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
    }


    @NotNull
    public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
        // A prepared solve context is handed to the Carmg variant unchanged.
        return super.runCarmgSchedulerWithSolveContext(inSolveContext);
    }


    public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception {
        // Inherited tests that count detected moves get them from the Carmg reader through this
        // method.
        return super.readCarmgModelFromDatabase(inBlockGkey);
    }


    public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey,
                                                IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
    }


    public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
        // Supplying getAscidConfigProvider() keeps this read on the same Carmg provider as the
        // scheduler.
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
    }


    public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey,
                                                             IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
    }


    public void testSingle120() throws Exception {
        // Reuses the inherited test71 body under this name, so both names run the same steps and
        // checks.
        super.test71();
    }


    /**
     * Creates a map containing the mapping from test method names to the paths to the data files needed by that test.
     */
    protected void createDataPathMap() {
        // A new map replaces the inherited field, so only these keys resolve. Some keys point at
        // another key's spreadsheet: testExistingRehandleFTD reads the testRhdlRedeck file, and
        // testSingle12b reads the testSingle12 file.
        _dataPathMap = new HashMap<String, String>();
        _dataPathMap.put("test71", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test71.xlsx");
        _dataPathMap.put("test72", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test72.xlsx");
        _dataPathMap.put("test740", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test740.xlsx");
        _dataPathMap.put("test74", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test74.xlsx");
        _dataPathMap.put("test76a", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test76a.xlsx");
        _dataPathMap.put("test76a0", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test76a0.xlsx");
        _dataPathMap.put("testRehandleFTD", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandleFTD.xlsx");
        _dataPathMap.put("testRhdlRedeck", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRhdlRedeck.xlsx");
        _dataPathMap.put("testExistingRehandleFTD", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRhdlRedeck.xlsx");
        _dataPathMap.put("testRhdlBetween2Loads", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRhdlBetween2Loads.xlsx");
        _dataPathMap.put("testRhdlAbove2Loads", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRhdlAbove2Loads.xlsx");
        _dataPathMap.put("testSingle120", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testSingle120.xlsx");
        _dataPathMap.put("testSingle12", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testSingle12.xlsx");
        _dataPathMap.put("testNoSTKFET", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testNoSTKFET.xlsx");
        _dataPathMap.put("testRehandleFeasibleByOneCrane", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandleFeasibleByOneCrane.xlsx");
        _dataPathMap.put("testSingle12a", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testSingle12a.xlsx");
        _dataPathMap.put("testSingle12b", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testSingle12.xlsx");
        _dataPathMap.put("testSingle12c", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testSingle12c.xlsx");
    }


    /**
     * Returns a list of block ranges to unblock in test76a
     *
     * @return a list of BlockRange objects
     */
    protected List<BlockRange> getBlockRangesToUnblockForTest76() {
        List<BlockRange> ranges = new ArrayList<BlockRange>();

        // The superclass ranges are copied into a new list first, so the two ranges added next
        // extend them rather than replace them, and the superclass list itself is left unchanged.
        ranges.addAll(super.getBlockRangesToUnblockForTest76());

        // The two added ranges take the same argument pattern and differ only in the value given
        // twice at the start; their values are kept as they stand.
        ranges.add(new BlockRange(null, 44, 44, 1, 1, 0, 0));
        ranges.add(new BlockRange(null, 45, 45, 1, 1, 0, 0));
        return ranges;
    }


    /**
     * Returns a list of block ranges to unblock in test12b
     *
     * @return a list of BlockRange objects
     */
    protected List<BlockRange> getBlockRangesToUnblockForTest12b() {
        List<BlockRange> ranges = new ArrayList<BlockRange>();
        // This is the same extension as the test76 hook: the superclass ranges come first,
        // followed by the same two added ranges.
        ranges.addAll(super.getBlockRangesToUnblockForTest12b());

        ranges.add(new BlockRange(null, 44, 44, 1, 1, 0, 0));
        ranges.add(new BlockRange(null, 45, 45, 1, 1, 0, 0));
        return ranges;
    }

    /*
     * Disabled for this configuration.
     */
    public void testSingle12() throws Exception {
    }

    /*
     * Disabled for this configuration.
     */
    public void test74() throws Exception {
    }

    /**
     * Test: with stack status purged, both load moves are scheduled on the HS crane and none on the LS crane.
     */
    @Override
    public void test740() throws Exception {
        String filePath = getDataPathForTest("test740");
        // Decking penalties are set up in their own session, closed in finally, before the model
        // is read, so they are in place by the time the scheduler runs.
        startHibernateWithUser(getUserContext());
        try {
            ControlTestUtils.setupDeckingPenalties();
        } finally {
            endHibernate();
        }
        IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(model);
        // Remove any stack status
        startHibernateWithUser(getUserContext());
        try {
            // The block is loaded by the key returned from writing the model, and stack status is
            // purged across its whole row and column extent from minimum to maximum.
            StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
            YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
        } finally {
            endHibernate();
        }
        // These calls only print the moves and crane ranges; no assertion depends on them.
        AscTestUtils.printMoves(model);
        AscTestUtils.printCheRanges(model);

        AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
        // The provider gets a tolerance of 1 and is passed to the scheduler explicitly, so the run
        // uses this setting.
        configProvider.setWqWiSequenceTolerance(1);
        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
        testResults.assertSuccess();

        IAscModel resultsModel = testResults.getResultsModel();
        // Exactly two moves means the scheduler added no rehandle moves to the two loads.
        assertEquals("Two load moves should have been scheduled; no rehandles", 2, resultsModel.getMoves().size());

        IndexSet<IAscWorker> workers = resultsModel.getWorkers();
        // The order is checked as well: the HS crane's first move must carry _loadMove1UnitID2 and
        // its second _loadMove1UnitID1. Workers whose key matches neither HS_ASC_KEY nor
        // LS_ASC_KEY are not checked.
        for (IAscWorker worker : workers) {
            if (HS_ASC_KEY.equals(worker.getNameKey())) {
                assertTrue(worker.getAssignedMoves().size() == 2);
                IAscMove move = worker.getAssignedMoves().get(0);
                assertTrue(_loadMove1UnitID2.equals(move.getUnit().getUnitId()));
                move = worker.getAssignedMoves().get(1);
                assertTrue(_loadMove1UnitID1.equals(move.getUnit().getUnitId()));
            } else if (LS_ASC_KEY.equals(worker.getNameKey())) {
                assertTrue(worker.getAssignedMoves().isEmpty());
            }
        }
    }

    /**
     * Test: the load move and the rehandle move are both assigned to the same worker, and the rehandle decker is called once.
     */
    @Override
    public void test72() throws Exception {
        String filePath = getDataPathForTest("test72");

        IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(model);

        // The provider is kept in a local because the final assertion reads the rehandle decker
        // count from this same instance after the run.
        AscTestConfigurationProvider configProvider = getAscidConfigProvider();

        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
        testResults.assertSuccess();

        IAscModel resultsModel = testResults.getResultsModel();
        assertEquals("unexpected number of moves", 3, resultsModel.getMoves().size());
        // Only the first move for each of 01XYLOAD01 and 01XYRHDL02 is checked, and both must be
        // assigned to the worker keyed 01XYHW.
        IAscMove loadMove = resultsModel.findFirstMoveForUnit("01XYLOAD01");
        assertTrue("01XYHW".equals(loadMove.getAssignedWorker().getNameKey()));
        IAscMove rehandleMove = resultsModel.findFirstMoveForUnit("01XYRHDL02");
        assertTrue("01XYHW".equals(rehandleMove.getAssignedWorker().getNameKey()));

        // The count comes from the AscRehandleFinderComponent held by the provider the scheduler
        // used, and it must be exactly one after this single run.
        assertEquals("unexpected number of calls to the rehandle decker", 1, configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private static final Logger LOGGER = Logger.getLogger(CarmgRehandle2SaTestSuite.class);
    
}
