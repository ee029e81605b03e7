/*
 * Runs the parent suite's twin-container truck move scenarios against the Carmg variant of the
 * scheduler and model reader. The inherited Ascid-named hooks are overridden to call the parent's
 * Carmg methods, so the inherited tests and the tests added here all go through that path.
 * createDataPathMap binds test keys to spreadsheet inputs that getDataPathForTest looks up.
 * createUtrMovesComponent supplies a reader component whose truck direction and twin
 * loading/unloading order can be forced by the caller. The added tests run paired load or
 * discharge scenarios and check the assigned sequence numbers or precedence relations of the two
 * units' moves.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.asc.reader.carmg.CarmgUtrMovesComponent;
import com.talbero.control.business.asc.reader.st.ShortTermUtrMovesComponent;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidMultipleUtrMoveSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.util.LogUtils;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * Every scheduler-run and model/snapshot-read hook below forwards to the parent's Carmg
 * counterpart with the same arguments, so an inherited test that calls the Ascid form runs the
 * Carmg form.
 */
public class CarmgMultipleUtrMoveSaTestSuite extends AscidMultipleUtrMoveSaTestSuite {

    public CarmgMultipleUtrMoveSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Any inherited code that asks for the default provider now gets the parent's Carmg provider,
     * including readAscidSnapshotFromDatabase(Serializable) below.
     */
    @Override
    protected AscTestConfigurationProvider getAscidConfigProvider() {
        return super.getCarmgConfigProvider();
    }

    @Override
    @NotNull
    public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
        return super.runCarmgScheduler(inBlockGkey);
    }

    @Override
    @NotNull
    public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
    }

    @Override
    @NotNull
    public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
        return super.runCarmgSchedulerWithSolveContext(inSolveContext);
    }

    @Override
    public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception {
        return super.readCarmgModelFromDatabase(inBlockGkey);
    }

    @Override
    public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
    }

    @Override
    public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
        // The provider comes from the overridable getter rather than a fixed call, so a further
        // subclass that overrides getAscidConfigProvider changes what this read uses.
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
    }

    @Override
    public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
    }

    @Override
    protected void createDataPathMap() {
        // A new map replaces any earlier contents, so only the keys put here resolve through
        // getDataPathForTest in this suite.
        _dataPathMap = new HashMap<>();
        _dataPathMap.put("testCoupledTwinLoadInTransferZone", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitDeliveryInTransferZone.xlsx");
        _dataPathMap.put("testCoupledTwinLoadInTransferZoneTimesTwo", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitDeliveryInTransferZoneTimesTwo.xlsx");
        _dataPathMap.put("testCoupledTwinDischargeInTransferZone", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitReceivalInTransferZone.xlsx");
        _dataPathMap.put("testCoupledTwinDischargeInTransferZoneTimesTwo", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitReceivalInTransferZoneTimesTwo.xlsx");
        _dataPathMap.put("testTwinLoadInTransferZoneFromSameStack", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinLoadInTransferZoneFromSameStack.xlsx");
        // Unlike the other entries, this key resolves to a workbook under the generic utr folder
        // rather than the carmg one.
        _dataPathMap.put("testCoupledTwinLoadNotInTransferZoneWellStacked", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.twinLoadNotInTransferZoneFromSameStackWellStacked.xlsx");

        // The SameBay/DifferentBay keys below are what runTwinLoadWithTrkDir and
        // runTwinDischargeWithTrkDir choose between, depending on their bay flag.
        _dataPathMap.put("testCoupledTwinLoadInTransferZoneSameBay", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitDeliveryInTransferZoneSameBay.xlsx");
        _dataPathMap.put("testCoupledTwinLoadInTransferZoneDifferentBay", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitDeliveryInTransferZoneDifferentBay.xlsx");
        _dataPathMap.put("testCoupledTwinDischargeInTransferZoneSameBay",
          "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitReceivalInTransferZoneSameBay.xlsx");
        _dataPathMap.put("testCoupledTwinDischargeInTransferZoneDifferentBay",
                "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitReceivalInTransferZoneDifferentBay.xlsx");
    }

    /**
     * With this overload the component gets only the truck direction, so both twin-order decisions
     * fall back to the parent component's own answers.
     */
    @Override
    protected IAscModelReaderComponent createUtrMovesComponent(boolean inTrucksDriveNormalDirection) {
        return new OperationalOverrideCarmgUtrMovesComponent(inTrucksDriveNormalDirection);
    }

    /**
     * With this overload both twin-order choices are fixed by the caller and the parent
     * component's defaults for them are not consulted.
     */
    @Override
    protected IAscModelReaderComponent createUtrMovesComponent(boolean inTrucksDriveNormalDirection,
                                                               boolean inLoadRearFirst, boolean inRemoveFrontFirst) {
        return new OperationalOverrideCarmgUtrMovesComponent(inTrucksDriveNormalDirection, inLoadRearFirst, inRemoveFrontFirst);
    }

    /**
     * Non-static inner class that overrides three decision hooks of CarmgUtrMovesComponent; the
     * two twin-order hooks use a caller-supplied value when one was given, otherwise they keep the
     * inherited behaviour.
     */
    class OperationalOverrideCarmgUtrMovesComponent extends CarmgUtrMovesComponent {

        /**
         * Returned as-is by trucksDriveSternToBowAtQuay in both constructors; the inherited answer
         * is never used.
         */
        private boolean _trucksDriveNormalDirection;
        /**
         * Boxed on purpose: null means no override was given, which only the one-argument
         * constructor leaves in place.
         */
        private Boolean _loadRearContainerFirst;
        private Boolean _removeFrontContainerFirst;

        OperationalOverrideCarmgUtrMovesComponent(boolean inTrucksDriveNormalDirection,
                                                  boolean inLoadRearFirst, boolean inRemoveFrontFirst) {
            _trucksDriveNormalDirection = inTrucksDriveNormalDirection;
            _loadRearContainerFirst = inLoadRearFirst;
            _removeFrontContainerFirst = inRemoveFrontFirst;
        }

        /**
         * Leaves both Boolean fields null, so loadRearContainerOnUtrFirst and
         * removeFrontContainerFromUtrFirst delegate to super.
         */
        OperationalOverrideCarmgUtrMovesComponent(boolean inTrucksDriveNormalDirection) {
            _trucksDriveNormalDirection = inTrucksDriveNormalDirection;
        }

        @Override
        protected boolean removeFrontContainerFromUtrFirst() {
            // Example: built with inRemoveFrontFirst=false this returns false even if the parent
            // would return true; built with the one-argument constructor the field is null and the
            // parent decides.
            if (_removeFrontContainerFirst != null) return _removeFrontContainerFirst;
            return super.removeFrontContainerFromUtrFirst();
        }

        @Override
        protected boolean loadRearContainerOnUtrFirst() {
            if (_loadRearContainerFirst != null) return _loadRearContainerFirst;
            return super.loadRearContainerOnUtrFirst();
        }

        @Override
        protected boolean trucksDriveSternToBowAtQuay() {
            // No null fallback here, unlike the two hooks above: a primitive field always holds a
            // value, so this forced value always replaces the parent's answer.
            return _trucksDriveNormalDirection;
        }
    }

    /**
     * Empty body replaces the inherited test of the same name, so in this suite it runs no
     * scenario and has nothing to assert.
     */
    @Override
    public void testCoupledTwinLoadNotInTransferZoneWithDispatch() throws Exception {}

    /**
     * Uses the same-stack workbook with "0" and "1" in the positions the helpers below name
     * inTrkdir and Trkssq, and UNKNOWN traffic direction; the other arguments match
     * runTwinLoadWithTrkDir.
     */
    public void testCoupledTwinLoadInTransferZoneFromSameStackWithTolerance() throws Exception {
        String filePath = getDataPathForTest("testTwinLoadInTransferZoneFromSameStack");
        AscSchedulerTestResults results = runPairedLoadInTransferZone(
                true, "030182", null, "0", "1", filePath, TrafficDirectionEnum.UNKNOWN, 2);
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);
        // The precedence tree is taken from the original snapshot's calculators, not the results
        // model, and the cast throws ClassCastException if a different calculator type is
        // registered under that key.
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = null;
        // If the unit is not found in the results, move1 stays null and the size check is skipped,
        // so only the precedence assertion below runs.
        IAscUnit unit = resultModel.getUnits().findByNameKey("06XY000001");
        if (unit != null) {
            List<IAscMove> moves = unit.getMoves();
            // The unit must have exactly two moves; the second of them (index 1) is the one
            // checked against the other unit's first move.
            assertTrue("Should be two moves for 06XY000001", moves.size() == 2);
            move1 = moves.get(1);
        }

        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        // Checks that the tree holds a precedence relation between the first move of unit 000002
        // and the second move of unit 000001, passed in that argument order.
        assertTrue(pTree.hasPrecedenceRelation(move2, move1));
    }

    /**
     * The sixteen load tests cover each combination of bay (same/different), trkdir value ("0" in
     * the DontFollow tests, "1" in the Follow tests) and the four traffic directions; only Follow
     * with DESCENDING in different bays expects unit 000002's move first.
     */
    public void testLoad_TrkdirDontFollow_DirectionAscending_SameBay() throws Exception {
        boolean isFromSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "0", "2", TrafficDirectionEnum.ASCENDING, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirDontFollow_DirectionDescending_SameBay() throws Exception {
        boolean isFromSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "0", "2", TrafficDirectionEnum.DESCENDING, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirDontFollow_DirectionUnknown_SameBay() throws Exception {
        boolean isFromSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "0", "2", TrafficDirectionEnum.UNKNOWN, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirDontFollow_DirectionBoth_SameBay() throws Exception {
        boolean isFromSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "0", "2", TrafficDirectionEnum.BOTH, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirFollow_DirectionAscending_SameBay() throws Exception {
        boolean isFromSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "1", "2", TrafficDirectionEnum.ASCENDING, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirFollow_DirectionDescending_SameBay() throws Exception {
        boolean isFromSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "1", "2", TrafficDirectionEnum.DESCENDING, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirFollow_DirectionUnknown_SameBay() throws Exception {
        boolean isFromSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "1", "2", TrafficDirectionEnum.UNKNOWN, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirFollow_DirectionBoth_SameBay() throws Exception {
        boolean isFromSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "1", "2", TrafficDirectionEnum.BOTH, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirDontFollow_DirectionAscending_DifferentBay() throws Exception {
        boolean isFromSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "0", "2", TrafficDirectionEnum.ASCENDING, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirDontFollow_DirectionDescending_DifferentBay() throws Exception {
        boolean isFromSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "0", "2", TrafficDirectionEnum.DESCENDING, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirDontFollow_DirectionUnknown_DifferentBay() throws Exception {
        boolean isFromSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "0", "2", TrafficDirectionEnum.UNKNOWN, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirDontFollow_DirectionBoth_DifferentBay() throws Exception {
        boolean isFromSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "0", "2", TrafficDirectionEnum.BOTH, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirFollow_DirectionAscending_DifferentBay() throws Exception {
        boolean isFromSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "1", "2", TrafficDirectionEnum.ASCENDING, isMove1ExpectedFirst);
    }

    /**
     * The one load case that expects unit 000002's move to get sequence 1: trkdir "1", DESCENDING
     * direction and units taken from different bays.
     */
    public void testLoad_TrkdirFollow_DirectionDescending_DifferentBay() throws Exception {
        boolean isFromSameBay = false;
        boolean isMove1ExpectedFirst = false;
        runTwinLoadWithTrkDir(isFromSameBay, "1", "2", TrafficDirectionEnum.DESCENDING, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirFollow_DirectionUnknown_DifferentBay() throws Exception {
        boolean isFromSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "1", "2", TrafficDirectionEnum.UNKNOWN, isMove1ExpectedFirst);
    }

    public void testLoad_TrkdirFollow_DirectionBoth_DifferentBay() throws Exception {
        boolean isFromSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinLoadWithTrkDir(isFromSameBay, "1", "2", TrafficDirectionEnum.BOTH, isMove1ExpectedFirst);
    }


    /**
     * The discharge tests use the same sixteen combinations and the same expectations as the load
     * tests, only with the receival workbooks and the 04XY units.
     */
    public void testDischarge_TrkdirDontFollow_DirectionAscending_SameBay() throws Exception {
        boolean isToSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "0", "2", TrafficDirectionEnum.ASCENDING, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirDontFollow_DirectionDescending_SameBay() throws Exception {
        boolean isToSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "0", "2", TrafficDirectionEnum.DESCENDING, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirDontFollow_DirectionUnknowb_SameBay() throws Exception {
        boolean isToSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "0", "2", TrafficDirectionEnum.UNKNOWN, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirDontFollow_DirectionBoth_SameBay() throws Exception {
        boolean isToSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "0", "2", TrafficDirectionEnum.BOTH, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirFollow_DirectionAscending_SameBay() throws Exception {
        boolean isToSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "1", "2", TrafficDirectionEnum.ASCENDING, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirFollow_DirectionDescending_SameBay() throws Exception {
        boolean isToSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "1", "2", TrafficDirectionEnum.DESCENDING, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirFollow_DirectionUnknown_SameBay() throws Exception {
        boolean isToSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "1", "2", TrafficDirectionEnum.UNKNOWN, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirFollow_DirectionBoth_SameBay() throws Exception {
        boolean isToSameBay = true;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "1", "2", TrafficDirectionEnum.BOTH, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirDontFollow_DirectionAscending_DifferentBay() throws Exception {
        boolean isToSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "0", "2", TrafficDirectionEnum.ASCENDING, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirDontFollow_DirectionDescending_DifferentBay() throws Exception {
        boolean isToSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "0", "2", TrafficDirectionEnum.DESCENDING, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirDontFollow_DirectionUnknowb_DifferentBay() throws Exception {
        boolean isToSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "0", "2", TrafficDirectionEnum.UNKNOWN, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirDontFollow_DirectionBoth_DifferentBay() throws Exception {
        boolean isToSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "0", "2", TrafficDirectionEnum.BOTH, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirFollow_DirectionAscending_DifferentBay() throws Exception {
        boolean isToSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "1", "2", TrafficDirectionEnum.ASCENDING, isMove1ExpectedFirst);
    }

    /**
     * As in the load grid, only this Follow, DESCENDING, different-bay case expects unit 000002's
     * move to get sequence 1.
     */
    public void testDischarge_TrkdirFollow_DirectionDescending_DifferentBay() throws Exception {
        boolean isToSameBay = false;
        boolean isMove1ExpectedFirst = false;
        runTwinDischargeWithTrkDir(isToSameBay, "1", "2", TrafficDirectionEnum.DESCENDING, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirFollow_DirectionUnknown_DifferentBay() throws Exception {
        boolean isToSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "1", "2", TrafficDirectionEnum.UNKNOWN, isMove1ExpectedFirst);
    }

    public void testDischarge_TrkdirFollow_DirectionBoth_DifferentBay() throws Exception {
        boolean isToSameBay = false;
        boolean isMove1ExpectedFirst = true;
        runTwinDischargeWithTrkDir(isToSameBay, "1", "2", TrafficDirectionEnum.BOTH, isMove1ExpectedFirst);
    }

    /**
     * The direction flag passed is always true, so the component is built with trucks driving in
     * the normal direction; the trailing 2 and the other fixed arguments are the same in every
     * load case.
     */
    private void runTwinLoadWithTrkDir(boolean isFromSameBay, String inTrkdir, String Trkssq,
                                       TrafficDirectionEnum inTrafficDirectionEnum, boolean isMove1ExpectedFirst) throws Exception {
        // Raises the logging level for ShortTermUtrMovesComponent and does not restore it, so the
        // change carries over to later tests in the same run.
        LogUtils.setLogLevel(ShortTermUtrMovesComponent.class, Level.DEBUG);
        // Starts from the different-bay workbook and swaps in the same-bay one only when the flag
        // is set, so the flag picks exactly one of the two inputs.
        String filePath = getDataPathForTest("testCoupledTwinLoadInTransferZoneDifferentBay");
        if (isFromSameBay) {
            filePath = getDataPathForTest("testCoupledTwinLoadInTransferZoneSameBay");
        }
        AscSchedulerTestResults results = runPairedLoadInTransferZone(true, "030182",
                null, inTrkdir, Trkssq, filePath, inTrafficDirectionEnum, 2);
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);
        // Only each unit's first move is compared; any later moves of the same units are not
        // checked here.
        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        assertMovesInExpectedOrder(isMove1ExpectedFirst, move1, move2);

    }

    /**
     * Same flow as the load helper, but runPairedDischargeInTransferZone takes the file path first
     * and the null after the two trkdir strings, and the units checked are the 04XY pair.
     */
    public void runTwinDischargeWithTrkDir(boolean isToSameBay, String inTrkdir, String Trkssq,
                                           TrafficDirectionEnum inTrafficDirectionEnum, boolean isMove1ExpectedFirst) throws Exception {
        // Same logging change as in the load helper, likewise left in place after the test.
        LogUtils.setLogLevel(ShortTermUtrMovesComponent.class, Level.DEBUG);
        String filePath = getDataPathForTest("testCoupledTwinDischargeInTransferZoneDifferentBay");
        if (isToSameBay) {
            filePath = getDataPathForTest("testCoupledTwinDischargeInTransferZoneSameBay");
        }
        // Only the results model is kept; unlike the same-stack load test, no precedence tree is
        // read for discharge.
        IAscModel results = runPairedDischargeInTransferZone(
                filePath, true, inTrkdir, Trkssq, null, inTrafficDirectionEnum).getResultsModel();
        assertNotNull(results);
        IAscMove move1 = results.findFirstMoveForUnit("04XY000001");
        IAscMove move2 = results.findFirstMoveForUnit("04XY000002");
        assertMovesInExpectedOrder(isMove1ExpectedFirst, move1, move2);
    }

    /**
     * Passes only when the two moves hold exactly sequences 1 and 2 in the expected order; for
     * example, with isMove1ExpectedFirst=false, sequences 2 and 1 pass, while 3 and 4, or equal
     * values, fail.
     */
    private void assertMovesInExpectedOrder(boolean isMove1ExpectedFirst, IAscMove inMove1, IAscMove inMove2) {
        if (isMove1ExpectedFirst) {
            // A null move fails here with a NullPointerException rather than an assertion message,
            // because getAssignedSequence is called on it directly.
            assertEquals(1, inMove1.getAssignedSequence());
            assertEquals(2, inMove2.getAssignedSequence());
        } else {
            assertEquals(2, inMove1.getAssignedSequence());
            assertEquals(1, inMove2.getAssignedSequence());
        }
    }
}
