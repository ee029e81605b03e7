/*
 * Runs weight-balance scenarios for an 80ft platform against a solver, with each test building its
 * data, setting the WGTTHQ penalty value, assigning unit weights, running the solver for the
 * outbound train and asserting which units were planned and where. Test data lives in the
 * inherited _data field, which the private create helpers replace before calling initTestData.
 * Most scenarios run the solver twice: first with weights under which the listed units must stay
 * unplanned, then with changed weights under which they must be planned. Assertions read the
 * inherited _ufv20sGKeys or _ufv40sGKeys, depending on whether 20ft or 40ft list units are under
 * test.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.rgc.RgcSchedulerTestData;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Every public method whose name starts with test is one independent scenario that builds its own
 * data before asserting.
 */
public class RasWgtthq80PltfSaTestSuite extends RasBaseWgtthqTestCase {

    /**
     * The test name is passed straight to the base case.
     */
    public RasWgtthq80PltfSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testWgtthqPltf80NoneOnBoard() {
        final String loadList20ftUnit1 = "RASU000001";
        final String loadList20ftUnit2 = "RASU000002";
        final String loadList20ftUnit3 = "RASU000003";
        final String loadList20ftUnit4 = "RASU000004";
        final String trainId = "RAS_TRAN_OUT";
        final String railcarId = "RC4201";

        // Four 20ft containers are involved in the move.
        create80ftPltfWithFour20sOnTp();

        // Every scenario uses penalty value 20 except testWgtthqPltf80One40OnBoardOnMiddleSlot,
        // which uses 30.
        updateRasPenaltyValue("WGTTHQ", "20");

        // Weights alternate 20000, 60000, 20000, 60000 across the four units, 160000 in total.
        updateWeight("RASU000001", 20000);
        updateWeight("RASU000002", 60000);
        updateWeight("RASU000003", 20000);
        updateWeight("RASU000004", 60000);
        runSolverFor20sAndTrainId(trainId);

        // No unit or slot is asserted by id here; the balance check over the whole 20ft key set is
        // the only assertion.
        verify80ftPlatformIsBalanced(_ufv20sGKeys, 20000);
    }

    public void testWgtthPltf80NoneOnBoardAndThree20sOnTp() {
        final String loadList20ftUnit1 = "RASU000001";
        final String loadList20ftUnit2 = "RASU000002";
        final String loadList20ftUnit3 = "RASU000003";
        final String trainId = "RAS_TRAN_OUT";
        final String railcarId = "RC4201";

        create80ftPltfWithThree20sOnTp();
        updateRasPenaltyValue("WGTTHQ", "20");
        // All three units weigh 40000, 120000 in total, and no individual unit is required to be
        // planned.
        updateWeight("RASU000001", 40000);
        updateWeight("RASU000002", 40000);
        updateWeight("RASU000003", 40000);

        runSolverFor20sAndTrainId(trainId);

        // We don't need a 4th 20ft container loaded 
        verify80ftPlatformIsBalanced(_ufv20sGKeys, 20000);
    }

    public void testWgtthqPltf80Two20sOnBoard() {
        final String loadList20ftUnit1 = "RASU000001";
        final String loadList20ftUnit2 = "RASU000002";
        final String onBoard20ftUnit1 = "RASU000003";
        final String onBoard20ftUnit2 = "RASU000004";
        final String trainId = "RAS_TRAN_OUT";
        final String railcarId = "RC4201";

        create80ftPltfWithTwo20sOnTp();
        
        // Both units are placed on RC4201 at 1B1 and 1B2 before any weights are set or the solver
        // runs.
        create20ftUnitOnRailcar("RC4201", "RASU000003", "1B1");
        create20ftUnitOnRailcar("RC4201", "RASU000004", "1B2");
        updateRasPenaltyValue("WGTTHQ", "20");

        // Weight difference for the two containers on board is 20000 lbs. 
        // Either one of two containers on TP needs to be loaded side by side
        // to counter-balanance.

        updateWeight("RASU000003", 20000);
        updateWeight("RASU000004", 40000);

        updateWeight("RASU000001", 20000);
        updateWeight("RASU000001", 200000);
        runSolverFor20sAndTrainId(trainId);
        
        // The last weight set for 001 before this run is 200000, and neither list unit may be
        // planned.
        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000001");
        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000002");
        
        // The second run uses 20000 and 40000, the same pair as the on-board units, and expects
        // both list units on RC4201, with null leaving the slot unchecked.
        updateWeight("RASU000001", 20000);
        updateWeight("RASU000002", 40000);

        runSolverFor20sAndTrainId(trainId);

        verifyUnitPlanned(_ufv20sGKeys, "RASU000001", "RC4201", null);
        verifyUnitPlanned(_ufv20sGKeys, "RASU000002", "RC4201", null);
    }

    public void testWgtthqPltf80Two20sOnBoardOnEachEnd() {
        final String loadList20ftUnit1 = "RASU000001";
        final String loadList20ftUnit2 = "RASU000002";
        final String onBoard20ftUnit1 = "RASU000003";
        final String onBoard20ftUnit2 = "RASU000004";
        final String trainId = "RAS_TRAN_OUT";
        final String railcarId = "RC4201";

        create80ftPltfWithTwo20sOnTp();

        // On-board units sit at 1B1 and 1B4, leaving 1B2 and 1B3 as the free slots the branch
        // below distinguishes.
        create20ftUnitOnRailcar("RC4201", "RASU000003", "1B1");
        create20ftUnitOnRailcar("RC4201", "RASU000004", "1B4");

        updateRasPenaltyValue("WGTTHQ", "20");

        // When a container is loaded, it needs to be loaded close to the
        // center point to counter-balanance.

        updateWeight("RASU000003", 20000);
        updateWeight("RASU000004", 20000);

        // First run: the on-board units are equal at 20000 each, the list units are 60000 and
        // 200000, and both list units must stay unplanned.
        updateWeight("RASU000001", 60000);
        updateWeight("RASU000002", 200000);

        runSolverFor20sAndTrainId(trainId);

        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000001");
        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000002");

        // The second run uses 60000 and 40000 for both the on-board pair and the list pair, and
        // unlike testWgtthqPltf80Two20sOnBoard this test calls purgeWis before rerunning.
        updateWeight("RASU000003", 60000);
        updateWeight("RASU000004", 40000);

        updateWeight("RASU000001", 60000);
        updateWeight("RASU000002", 40000);
        purgeWis();

        runSolverFor20sAndTrainId(trainId);

        // There are two possible candidate slots for unit 002: 1B2 and 1B3.
        if (isUnitPlannedOnSlot(_ufv20sGKeys, "RASU000002", "1B2")) {
            // If 002 took 1B2, 001 must also be on the railcar, with its slot unchecked.
            verifyUnitPlanned(_ufv20sGKeys, "RASU000001", railcarId, null);
        } else if (isUnitPlannedOnSlot(_ufv20sGKeys, "RASU000002", "1B3")) {
            // If 002 took 1B3, 001 must be left off.
            verifyUnitNotPlanned(_ufv20sGKeys, "RASU000001");
        } else {
            // If 002 took neither slot, the platform must still pass the balance check.
            verify80ftPlatformIsBalanced(_ufv20sGKeys, 20000);
        }
    }

    public void testWgtthqPltf80Three20sOnBoard() {
        final String loadList20ftUnit1 = "RASU000001";
        final String onBoard20ftUnit1 = "RASU000002";
        final String onBoard20ftUnit2 = "RASU000003";
        final String onBoard20ftUnit3 = "RASU000004";
        final String trainId = "RAS_TRAN_OUT";
        final String railcarId = "RC4201";

        // Three units occupy 1B1, 1B2 and 1B3, leaving 1B4 as the only slot asserted below.
        create80ftPltfWithOne20OnTp();
        
        create20ftUnitOnRailcar("RC4201", "RASU000002", "1B1");
        create20ftUnitOnRailcar("RC4201", "RASU000003", "1B2");
        create20ftUnitOnRailcar("RC4201", "RASU000004", "1B3");
        
        updateRasPenaltyValue("WGTTHQ", "20");

        updateWeight("RASU000002", 20000);
        updateWeight("RASU000003", 60000);
        updateWeight("RASU000004", 20000);

        // At 20000, unit 001 must stay unplanned; at 60000 it must land on 1B4, giving slot
        // weights 20000, 60000, 20000, 60000 from 1B1 to 1B4, the same pattern the first test
        // uses.
        updateWeight("RASU000001", 20000);
        runSolverFor20sAndTrainId(trainId);

        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000001");

        updateWeight("RASU000001", 60000);
        runSolverFor20sAndTrainId(trainId);
        
        verifyUnitPlanned(_ufv20sGKeys, "RASU000001", railcarId, "1B4");
    }

    public void testWgtthqPltf80One40OnBoardAndTwo20sNotOnBoard() {
        final String loadList20ftUnit1 = "RASU000001";
        final String loadList20ftUnit2 = "RASU000002";
        final String onBoard40ftUnit1 = "RASU400003";
        final String trainId = "RAS_TRAN_OUT";
        final String railcarId = "RC4201";

        create80ftPltfWithTwo20sOnTp();
        
        // A single 40ft unit is put on board at 1B1, while the two 20ft units come from the moves
        // file.
        create40ftUnitOnRailcar("RC4201", "RASU400003", "1B1");

        updateRasPenaltyValue("WGTTHQ", "20");

        // First run: the 40ft unit is 20000 while both 20ft units are 200000, and neither 20ft
        // unit may be planned.
        updateWeight("RASU400003", 20000);
        updateWeight("RASU000001", 200000);
        updateWeight("RASU000002", 200000);

        runSolverFor20sAndTrainId(trainId);

        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000001");
        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000002");

        // Second run: the 40ft unit rises to 60000 and the 20ft units drop to 20000 and 40000,
        // whose sum matches it; both must then be on RC4201.
        updateWeight("RASU400003", 60000);
        updateWeight("RASU000001", 20000);
        updateWeight("RASU000002", 40000);
        purgeWis();

        runSolverFor20sAndTrainId(trainId);

        verifyUnitPlanned(_ufv20sGKeys, "RASU000001", railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys, "RASU000002", railcarId, null);
    }

    public void testWgtthqPltf80Two40OnTp() {
        final String loadList40ftUnit1 = "RASU400001";
        final String loadList40ftUnit2 = "RASU400002";
        final String trainId = "RAS_TRAN_OUT";
        final String railcarId = "RC4201";

        create80ftPltfWithTwo40sOnTp();

        updateRasPenaltyValue("WGTTHQ", "20");

        // Both 40ft units start from the moves file, with weights 40000 and 200000 for the first
        // run.
        updateWeight("RASU400001", 40000);
        updateWeight("RASU400002", 200000);

        runSolverForTrainId(_ufv40sGKeys, trainId);
        // After the first run, slots 1B1 and 1B3 are checked together, and purgeWis runs before
        // the weights change.
        verifyAllOrNoSlotsHavePlan(_ufv40sGKeys, "1B1", "1B3");
        purgeWis();

        // The second run uses 20000 and 40000, and the outcome is checked by branch below rather
        // than by a fixed slot.
        updateWeight("RASU400001", 20000);
        updateWeight("RASU400002", 40000);

        runSolverForTrainId(_ufv40sGKeys, trainId);

        // Either one of the 40ft will be in slot 1B2. However, which one will be 
        // loaded depends on its penalty compared to the other options. Just to verify
        // that if one unit is loaded to 1B2, the other must not be planned.
        if (isUnitPlannedOnSlot(_ufv40sGKeys, "RASU400001", "1B2")) {
            verifyUnitNotPlanned(_ufv40sGKeys, "RASU400002");
        } else if (isUnitPlannedOnSlot(_ufv40sGKeys, "RASU400002", "1B2")){
            verifyUnitNotPlanned(_ufv40sGKeys, "RASU400001");
        } else {
            // When neither unit took 1B2, both must be on the railcar, with slots unchecked.
            verifyUnitPlanned(_ufv40sGKeys, "RASU400001", railcarId, null);
            verifyUnitPlanned(_ufv40sGKeys, "RASU400002", railcarId, null);
        }
    }

    public void testWgtthqPltf80One40OnBoard() {
        final String loadList40ftUnit1 = "RASU400001";
        final String onBoard40ftUnit1 = "RASU400002";
        final String trainId = "RAS_TRAN_OUT";
        final String railcarId = "RC4201";

        create80ftPltfWithOne40OnTp();
        
        create40ftUnitOnRailcar("RC4201", "RASU400002", "1B1");

        updateRasPenaltyValue("WGTTHQ", "20");

        // First run: the on-board unit is 200000 against a 40000 list unit, which must stay
        // unplanned.
        updateWeight("RASU400002", 200000);
        updateWeight("RASU400001", 40000);

        runSolverForTrainId(_ufv40sGKeys, trainId);

        verifyUnitNotPlanned(_ufv40sGKeys, "RASU400001");

        // With both units at 20000 the list unit must land on 1B3, and no purgeWis is called
        // between runs.
        updateWeight("RASU400002", 20000);
        updateWeight("RASU400001", 20000);

        runSolverForTrainId(_ufv40sGKeys, trainId);

        verifyUnitPlanned(_ufv40sGKeys, "RASU400001", railcarId, "1B3");
    }

    // Platform 80 with one 40 on board on middle position and 
    // two 20s on outbound train.
    public void testWgtthqPltf80One40OnBoardOnMiddleSlot() {
        final String loadList20ftUnit1 = "RASU000001";
        final String loadList20ftUnit2 = "RASU000002";
        final String onBoard40ftUnit1 = "RASU400002";
        final String trainId = "RAS_TRAN_OUT";
        final String railcarId = "RC4201";

        create80ftPltfWithTwo20sOnTp();
        
        // Here the on-board 40ft unit sits at 1B2 rather than 1B1.
        create40ftUnitOnRailcar("RC4201", "RASU400002", "1B2");

        updateRasPenaltyValue("WGTTHQ", "30");

        // First run: 200000 on board with list units at 40000 and 200000, and neither may be
        // planned.
        updateWeight("RASU400002", 200000);
        updateWeight("RASU000001", 40000);
        updateWeight("RASU000002", 200000);

        runSolverForTrainId(_ufv20sGKeys, trainId);

        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000001");
        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000002");

        // Second run: 20000 on board with list units at 40000 and 60000, and both must be on
        // RC4201.
        updateWeight("RASU400002", 20000);
        updateWeight("RASU000001", 40000);
        updateWeight("RASU000002", 60000);

        runSolverForTrainId(_ufv20sGKeys, trainId);

        verifyUnitPlanned(_ufv20sGKeys, "RASU000001", railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys, "RASU000002", railcarId, null);
    }

    public void testWgtthqPltf40Two20s() {
        final String movesXml = "testdata/rasdata/RasPltf80Four20sTwoPlannedMoves.xml";

        // This scenario builds its data inline instead of through a helper, so
        // _avoidRailCarPlatformDuplication is set between construction and initTestData and is in
        // place when initialisation runs.
        _data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", movesXml);

        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        final String unitId1 = "RASU000001";
        final String unitId2 = "RASU000002";
        final String unitId3 = "RASU000003";
        final String unitId4 = "RASU000004";

        updateRasPenaltyValue("WGTTHQ", "20");

        // Two light units at 20000 and two at 200000 give the 440000 total noted below; only the
        // heavy pair is asserted, and 001 and 002 are left unchecked.
        updateWeight(unitId1, 20000);
        updateWeight(unitId2, 20000);
        updateWeight(unitId3, 200000);
        updateWeight(unitId4, 200000);

        //Total weight = 440000
        runSolverFor20sAndTrainId("RAS_TRAN_OUT");
        
        final String railcarId1 = "RC4201";
        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000003");
        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000004");
    }

    /**
     * Each create helper replaces _data with the basic layout plus one moves file, then calls
     * initTestData; every scenario calls one of them before any penalty or weight update.
     */
    private void create80ftPltfWithFour20sOnTp() {
        final String movesXml = "testdata/rasdata/RasPltf80Four20s.xml";
        _data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", movesXml);
        initTestData();
    }

    /**
     * Used by three scenarios: two with 20ft units on board and one with a 40ft unit on board.
     */
    private void create80ftPltfWithTwo20sOnTp() {
        final String movesXml = "testdata/rasdata/RasPltf80Two20sOnTp.xml";
        _data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", movesXml);
        initTestData();
    }
    
    private void create80ftPltfWithThree20sOnTp() {
        final String movesXml = "testdata/rasdata/RasPltf80Three20sOnTp.xml";
        _data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", movesXml);
        initTestData();
    }
    /**
     * Supplies the single list unit for the three-on-board scenario.
     */
    private void create80ftPltfWithOne20OnTp() {
        final String movesXml = "testdata/rasdata/RasPltf80One20OnTp.xml";
        _data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", movesXml);

        initTestData();
    }

    /**
     * Supplies the two 40ft list units checked through _ufv40sGKeys.
     */
    private void create80ftPltfWithTwo40sOnTp() {
        final String movesXml = "testdata/rasdata/RasPltf80Two40sOnTp.xml";
        _data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", movesXml);

        initTestData();
    }

    /**
     * Supplies the one 40ft list unit for testWgtthqPltf80One40OnBoard.
     */
    private void create80ftPltfWithOne40OnTp() {
        final String movesXml = "testdata/rasdata/RasPltf80One40OnTp.xml";
        _data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", movesXml);

        initTestData();
    }

    /**
     * A log4j logger keyed to this class.
     */
    private static final Logger LOGGER = Logger.getLogger(RasWgtthq80PltfSaTestSuite.class);
}
