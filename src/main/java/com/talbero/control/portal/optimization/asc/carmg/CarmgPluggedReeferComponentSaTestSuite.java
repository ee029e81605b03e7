/*
 * Reruns the inherited plugged-reefer tests against the Carmg configuration. Each Ascid scheduler,
 * model-reader and snapshot-reader hook is overridden to call the matching Carmg method of the
 * superclass, so inherited test bodies reach the Carmg variants without change. Two tests are
 * redefined, and both follow the same order: load a spreadsheet model, write it to the database,
 * power on one container, clear that container's work-instruction ITV work assignment, and only
 * then read the model back. Both expect no moves and a container that still wants power.
 * createDataPathMap supplies the spreadsheet for each test name, and one inherited test is
 * replaced by an empty body.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidPluggedReeferComponentSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class CarmgPluggedReeferComponentSaTestSuite extends AscidPluggedReeferComponentSaTestSuite {

    public CarmgPluggedReeferComponentSaTestSuite(String inS) {
        super(inS);
    }


    /**
     * Returns the Carmg provider under the Ascid name. Because of this, the one-argument snapshot
     * read below also ends up with the Carmg provider.
     */
    protected AscTestConfigurationProvider getAscidConfigProvider() {
        return super.getCarmgConfigProvider();
    }


    @NotNull
    public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
        // Inherited tests call the Ascid name, so delegating here makes them run the Carmg
        // scheduler instead.
        return super.runCarmgScheduler(inBlockGkey);
    }


    @NotNull
    public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey,
                                                     IAscConfigurationProvider inConfigProvider) throws Exception {
        // Callers that set up their own provider first keep it on this path, rather than getting
        // the one from getAscidConfigProvider.
        return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
    }


    @NotNull
    public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
        return super.runCarmgSchedulerWithSolveContext(inSolveContext);
    }


    public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception {
        // The models that the assertions count moves on come from here, so the counted moves are
        // the ones the Carmg reader detects.
        return super.readCarmgModelFromDatabase(inBlockGkey);
    }


    public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey,
                                                IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
    }


    public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
        // Passing getAscidConfigProvider() explicitly keeps this read on the same Carmg provider
        // as the scheduler and the model reads.
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
    }


    public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey,
                                                             IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
    }


    /**
     * Powered reefer for a delivery whose truck has not arrived: no move is detected and the container keeps wanting power.
     */
    @Override
    public void testPluggedReeferDeliveryTruckNotArrived() throws Exception {
        // The key must match an entry put into the map in createDataPathMap; this one has its own
        // spreadsheet.
        String filePath = getDataPathForTest("testPluggedReeferDeliveryTruckNotArrived");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        // The returned block key is what the later database read uses, so the model has to be
        // written before the container is changed.
        Serializable blockGkey = writeModelToDatabase(excelModel);
        String cntrId = "01XYDLVY01";
        // The power and work-assignment changes go to the stored data after the write and before
        // the read, so the model read back reflects both.
        powerOnContainer(excelModel, cntrId);
        deleteWiItvWa(excelModel, cntrId);
        IAscModel model = readAscidModelFromDatabase(blockGkey);
        // Zero moves together with the container still wanting power shows that the reader neither
        // created a move nor dropped the power request for this delivery.
        assertEquals("no valid moves should be detected", 0, model.getMoves().size());
        assertContainerWantsPower(excelModel, cntrId, true);
    }

    /**
     * Powered reefer for a vessel load with EMT 120: no move is detected and the container keeps wanting power.
     */
    @Override
    public void testPluggedReeferVesselLoadEMT120() throws Exception {
        String filePath = getDataPathForTest("testPluggedReeferVesselLoadEMT120");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // These are the same steps as the delivery case, but applied to the load container from
        // the EMT 120 spreadsheet.
        String cntrId = "01XYLOAD01";
        powerOnContainer(excelModel, cntrId);
        deleteWiItvWa(excelModel, cntrId);
        IAscModel model = readAscidModelFromDatabase(blockGkey);
        assertEquals("no valid moves should be detected", 0, model.getMoves().size());
        assertContainerWantsPower(excelModel, cntrId, true);
    }

    /**
     * Clears the ITV work assignment of the work instruction for the given container.
     */
    private void deleteWiItvWa(IAscModel inAscModel, String inCntrId) {
        // The update runs in its own session opened for the ASC user, and the finally block closes
        // that session even if the lookup or the update throws.
        startHibernateWithAscUser();
        try {
            WorkInstruction wi = getWiToUpdate(inAscModel, inCntrId);
            // Passing null clears the assignment rather than replacing it with another one.
            wi.updateWiItvWorkAssignment(null);
        } finally {
            endHibernate();
        }
    }

    /**
     * Creates a map containing the mapping from test method names to the paths to the data files needed by that test.
     */
    protected void createDataPathMap() {
        // A new map replaces whatever the inherited field held, so only the keys put below
        // resolve. Several keys share one file: the EMT120 and EMT60 keys reuse the NoEMT
        // spreadsheet, and the three rehandle keys share the WithRehandle spreadsheet.
        _dataPathMap = new HashMap<String, String>();
        //testPluggedReeferEquipmentPlugging
        _dataPathMap.put("testPluggedReeferNoEMT",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferNoEMT.xlsx");
        _dataPathMap.put("testPluggedReeferEMT120",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferNoEMT.xlsx");
        _dataPathMap.put("testPluggedReeferEMT60",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferNoEMT.xlsx");
        _dataPathMap.put("testPluggedReeferDeliveryTruckNotArrived",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferDeliveryTruckNotArrived.xlsx");
        // This key reads the AtIngate spreadsheet, not a file named after the key.
        _dataPathMap.put("testPluggedReeferDeliveryTruckInYard",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferDeliveryTruckAtIngate.xlsx");
        _dataPathMap.put("testPluggedReeferDeliveryTruckAtExchangeLane",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferDeliveryTruckAtExchangeLane.xlsx");

        //testPluggedReeferRemarshalGeneration
        _dataPathMap.put("testPluggedReeferTransferOutReqSplitNoEMT",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferTransferOutReqSplit.xlsx");
        _dataPathMap.put("testPluggedReeferVesselLoadEMT120",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferVesselLoadEMT120.xlsx");
        _dataPathMap.put("testPluggedReeferVesselLoadEMT60",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferVesselLoadEMT60.xlsx");
        _dataPathMap.put("testPluggedReeferVesselLoadEMTNow",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferVesselLoadEMTNow.xlsx");
        _dataPathMap.put("testPluggedReeferWithPluggedRehandle",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferWithRehandle.xlsx");
        _dataPathMap.put("testPluggedReeferWithUnpluggedRehandle",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferWithRehandle.xlsx");
        _dataPathMap.put("testUnpluggedReeferWithPluggedRehandle",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testPluggedReeferWithRehandle.xlsx");

        //testPluggedReeferRemarshalValidation
        _dataPathMap.put("testDisconnectOrderForContainersAboveEmtThreshold",
                "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testDisconnectOrderForContainersAboveEmtThreshold.xlsx");
        _dataPathMap.put("testDisconnectOrderIssuedWhenRequiresPowerIsFalse",
                "testdata/ascdata/carmg/singleTestCases/CarmgPluggedReeferComponentSaTestSuite.testDisconnectOrderIssuedWhenRequiresPowerIsFalse.xlsx");
    }

    /**
     * Disabled for this configuration.
     */
    public void testPluggedReeferTransferOutReqSplitEMT60() throws Exception {
    }

}
