package com.talbero.control.business.ras;

import com.talbero.control.business.rgc.RgcSchedulerTestData;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * These tests plan 20ft units with the WGTTHQ weight penalty at 20 and check which units stay
 * unplanned or how load is spread.
 */
public class RasUnplanSaTestSuite extends RasBaseWgtthqTestCase {

    /**
     * Train id used by the test cases in this suite
     */
    private static final String TRAIN_ID            = "RAS_TRAN_OUT";

    // base track configuration for the test cases
    private static final String LAYOUT_XML = "testdata/rasdata/RasBasicLayout.xml";

    /**
     * a RasTestCase class constructor
     *
     * @param inTestName name of test method
     */
    public RasUnplanSaTestSuite(@NotNull String inTestName) {
        //noinspection ConstantConditions
        super(USE_SPECIAL_TEST_RUNNER ? inTestName : RasUnplanSaTestSuite.class.getSimpleName() + "." + inTestName);
    }

    public void testUnplanOneHeavyOn40FtPlatform() {
        String movesXml = "testdata/rasdata/RasPltf40One20Moves.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, movesXml);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        // build data
        String unitId = "RASU000001";
        // set penalty
        updateRasPenaltyValue("WGTTHQ", "20");

        // A single 60000 kg unit on a 40ft platform, with the penalty at 20, is expected to remain
        // unplanned.
        updateWeight("RASU000001", 60000);

        // run solver
        runSolverFor20sAndTrainId(TRAIN_ID);

        // verify results
        verifyUnitNotPlanned(_ufv20sGKeys,unitId);
    }

    /**
     * Three heavy and one light 20ft unit on an 80ft platform
     */
    public void testPltf80Four20sThreeHeavyOneLight() throws Exception {
        String movesXml = "testdata/rasdata/RasPltf80Four20s.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, movesXml);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String railcarId = "RC4201";
        // build data
        String unitId1 = "RASU000001";
        String unitId2 = "RASU000002";
        String unitId3 = "RASU000003";
        String unitId4 = "RASU000004";
        // set penalty
        updateRasPenaltyValue("WGTTHQ", "20");

        // Three heavy units and one light unit (60000 × 3 and 20000 kg) leave the 80ft platform
        // balanced only if the solver places them to fit the 20_000 figure checked below.
        updateWeight(unitId1, 60_000);
        updateWeight(unitId2, 60_000);
        updateWeight(unitId3, 60_000);
        updateWeight(unitId4, 20_000);

        // run solver
        runSolverFor20sAndTrainId(TRAIN_ID);

        verify80ftPlatformIsBalanced(_ufv20sGKeys, 20_000);

    }

   private static final Logger LOGGER = Logger.getLogger(RasUnplanSaTestSuite.class);


}
