/*
 * Runs the inherited road-move test suite against the carmg scheduler. Every ascid hook is
 * overridden to call its carmg counterpart: the configuration provider, the scheduler runs, and
 * the model and snapshot reads. No test bodies are overridden, so each test comes from the
 * superclass. Only the scheduler path and the spreadsheets registered in createDataPathMap change
 * what those tests exercise.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidRoadMoveSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.Serializable;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * This is a TEST SUITE. To add new tests
 * 1) write a test function, say testNewTest
 * 2) add the new test name and data path to the _dataPathMap
 */
public class CarmgRoadMoveSaTestSuite extends AscidRoadMoveSaTestSuite {

    public CarmgRoadMoveSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Inherited code that asks for the ascid configuration receives the carmg provider instead.
     */
    @Override
    protected AscTestConfigurationProvider getAscidConfigProvider() {
        return super.getCarmgConfigProvider();
    }

    @NotNull
	@Override
    public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey) throws Exception {
        return super.runCarmgScheduler(inBlockGkey);
    }

    @NotNull
    @Override
    public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
    }

    @NotNull
    @Override
    public AscSchedulerTestResults runAscidSchedulerWithSolveContext(final AscSchedulerSolveContext inSolveContext) throws Exception {
        return super.runCarmgSchedulerWithSolveContext(inSolveContext);
    }

    @Override
    public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey) throws Exception {
        // Reads are redirected the same way, so reloaded models and snapshots come from the carmg
        // reader.
        return super.readCarmgModelFromDatabase(inBlockGkey);
    }

    @Override
    public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
    }

    @Override
    public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey) throws Exception {
        // The one-argument snapshot read passes getAscidConfigProvider, which above resolves to
        // the carmg provider.
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
    }

    @Override
    public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
    }

 @Override
 protected void createDataPathMap() {
     // Replaces any earlier map on each call.
     _dataPathMap = new HashMap<String, String>();

     // Every file lives under this carmg folder; each entry appends a file name to this prefix.
     final String mainPath = "testdata/ascdata/carmg/singleTestCases/";

     _dataPathMap.put("testSingleReceivalExchangeLane", mainPath + "CarmgRoadMoveSaTestSuite.testSingleReceivalExchangeLane.xlsx");
     // Variants share a base file: each WithHold test reuses its plain receival or delivery
     // spreadsheet, and testSingleReceivalExchangeLaneWithTruckPos also loads
     // testSingleReceivalExchangeLane.xlsx. The difference between them must therefore come from
     // each test's own setup.
     _dataPathMap.put("testSingleReceivalExchangeLaneWithHold", mainPath + "CarmgRoadMoveSaTestSuite.testSingleReceivalExchangeLane.xlsx");
     _dataPathMap.put("testSingleDeliveryExchangeLane", mainPath + "CarmgRoadMoveSaTestSuite.testSingleDeliveryExchangeLane.xlsx");
     _dataPathMap.put("testSingleDeliveryExchangeLaneWithHold", mainPath + "CarmgRoadMoveSaTestSuite.testSingleDeliveryExchangeLane.xlsx");
     _dataPathMap.put("testSingleDeliveryTruckInYard", mainPath + "CarmgRoadMoveSaTestSuite.testSingleDeliveryTruckInYard.xlsx");
     _dataPathMap.put("testCreateRehandleForDeferredMove", mainPath + "CarmgRoadMoveSaTestSuite.testCreateRehandleForDeferredMove.xlsx");
     _dataPathMap.put("testCreateRehandleForDeferredMoveIfAcceptedMovesBeneath", mainPath + "CarmgRoadMoveSaTestSuite.testCreateRehandleForDeferredMoveIfAcceptedMovesBeneath.xlsx");
     _dataPathMap.put("testDeferredMovesInSameStack", mainPath + "CarmgRoadMoveSaTestSuite.testDeferredMovesInSameStack.xlsx");
     // Some keys differ from their file names. For example, testWritingAndReadingRoadMoves loads
     // writeAndRead.xlsx and testMultipleRoadMoves loads multipleMoves.xlsx, so a lookup by test
     // name does not match the file name here.
     _dataPathMap.put("testWritingAndReadingRoadMoves", mainPath + "CarmgRoadMoveSaTestSuite.writeAndRead.xlsx");
     _dataPathMap.put("testSingleUnitReceival", mainPath + "CarmgRoadMoveSaTestSuite.singleUnitReceival.xlsx");
     _dataPathMap.put("testSingleUnitDelivery", mainPath + "CarmgRoadMoveSaTestSuite.singleUnitDelivery.xlsx");
     _dataPathMap.put("testMultipleRoadMoves", mainPath + "CarmgRoadMoveSaTestSuite.multipleMoves.xlsx");
     _dataPathMap.put("testDeliveryWithMoveSplit", mainPath + "CarmgRoadMoveSaTestSuite.testDeliveryWithMoveSplit.xlsx");
     _dataPathMap.put("testSingleReceivalExchangeLaneWithTruckPos", mainPath + "CarmgRoadMoveSaTestSuite.testSingleReceivalExchangeLane.xlsx");
 }
}
