/*
 * Checks where the rail auto-stow solver places units when the PENGDS penalty is set to 25. Each
 * test builds RgcSchedulerTestData from the basic layout plus a moves XML file and sets
 * _avoidRailCarPlatformDuplication before initTestData. It then builds a RailAutoStowSolveContext
 * for the outbound train visit in RAILCAR mode, runs the solver with the default config provider,
 * asserts that a completion event came back and checks each unit's railcar and slot. setUp purges
 * the RASTP track plan in a yard 1111 Hibernate session before any test data is built. tearDown
 * sets PENGDS back to 0 so the penalty does not carry into other suites.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.atoms.RailAutoStowModeEnum;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.business.entity.TrainVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the alignment suite, setUp here does not set the penalty, so each test sets PENGDS
 * itself.
 */
public class RasGantryDistanceSaTestSuite extends RasBaseTestCase {

    /**
     * Outbound train id used by the test cases in this suite
     */
    protected static final String TRAIN_ID            = "RAS_TRAN_OUT";
    
    // file of base track configurations for most tests in suite
    private static final String LAYOUT_XML = "testdata/rasdata/RasBasicLayout.xml";

    // moves data for the test cases
    private static final String MOVES_CASE_1_XML = "testdata/rasdata/RasPengdsMoves1.xml";
    /**
     * In this class only testTwoUnitsInTzOneInYard reads this file.
     */
    private static final String MOVES_CASES_2_AND_3_XML = "testdata/rasdata/RasPengdsMoves2and3.xml";

    /**
     * a RasTestCase class constructor
     *
     * @param inTestName name of test method
     */
    public RasGantryDistanceSaTestSuite(@NotNull String inTestName) {
        //noinspection ConstantConditions
        super(USE_SPECIAL_TEST_RUNNER ? inTestName : RasGantryDistanceSaTestSuite.class.getSimpleName() + "." + inTestName);
    }

    // Test plan with the gantry distance penalty set
    public void testAllUnitsInTZ() throws Exception {
        // Set for each test because setUp here leaves PENGDS alone; tearDown resets it to 0.
        updateRasPenaltyValue("PENGDS", "25");
        _data = new RgcSchedulerTestData(LAYOUT_XML, MOVES_CASE_1_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        // Read only after initTestData, so it reflects this test's data; it is then handed to each
        // verifyUnitPlanned call.
        List<Long> ufvList = _ufv20sGKeys;

        // The train visit is looked up by TRAIN_ID among the visits built from the moves file.
        Serializable tvGkey = _data.getTrainVisits().get(TRAIN_ID).getPrimaryKey();

        // Only the 20ft unit visit keys are offered to the solver, so only those units can be
        // planned in this solve.
        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(tvGkey, _data.get20FtUfvGKeys(),
                _data.getRailcarVisitsGKeys(), null, "RAILCAR", false);

        RailAutoStowSolveCompletionEvent curEvent = runSolverWithDefaultConfigProvider(solveContext);

        // Checked before the slot assertions so that a missing result fails here first.
        assertNotNull(curEvent);

        String unitId1 = "RASU000001";
        String unitId2 = "RASU000005";
        String unitId3 = "RASU000009";
        String railcarId1 = "RASRC1";
        String railcarId2 = "RASRC5";
        String railcarId3 = "RASRC9";
        // Units 1, 5 and 9 are expected on the railcars with the same numbers, and unit 9 goes to
        // slot 1B2 rather than 1B1.
        verifyUnitPlanned(ufvList,unitId1, railcarId1, "1B1");
        verifyUnitPlanned(ufvList,unitId2, railcarId2, "1B1");
        verifyUnitPlanned(ufvList,unitId3, railcarId3, "1B2");

    }

    // Test plan with the gantry distance penalty set
    public void testTwoUnitsInTzOneInYard() throws Exception {
        updateRasPenaltyValue("PENGDS", "25");
        _data = new RgcSchedulerTestData(LAYOUT_XML, MOVES_CASES_2_AND_3_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        List<Long> ufvList = _ufv20sGKeys;

        Serializable tvGkey = _data.getTrainVisits().get(TRAIN_ID).getPrimaryKey();

        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(tvGkey, _data.get20FtUfvGKeys(),
                _data.getRailcarVisitsGKeys(), null, "RAILCAR", false);

        RailAutoStowSolveCompletionEvent curEvent = runSolverWithDefaultConfigProvider(solveContext);

        assertNotNull(curEvent);
        String unitId1 = "RASU000001";
        String unitId2 = "RASU000002";
        String unitId3 = "RASU000003";
        String railcarId1 = "RASRC1";
        String railcarId2 = "RASRC2";
        String railcarId3 = "RASRC3";
        // Null is passed for the slot, so these checks give only the railcar; units 1 and 3 are
        // both expected on RASRC1 and unit 2 on RASRC2.
        verifyUnitPlanned(ufvList,unitId1, railcarId1, null);
        verifyUnitPlanned(ufvList,unitId2, railcarId2, null);
        verifyUnitPlanned(ufvList,unitId3, railcarId1, null);

    }

    public void testPlanToClosestRailcarPltfSlot() {
        // Ensure when no tier considerations are in place we plan left to right based on yard-to-yard distance
        updateRasPenaltyValue("PENGDS", "25");
        String xmlData = "testdata/rasdata/RasTwo40PltfsTwoRailcarsEight40sOnTp.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId1 = "RASRC1";
        String railcarId2 = "RASRC2";
        String unitId1 = "RASU4200011";
        String unitId2 = "RASU4200021";
        String unitId3 = "RASU4200031";
        String unitId4 = "RASU4200041";
        String unitId5 = "RASU4200051";
        String unitId6 = "RASU4200061";
        String unitId7 = "RASU4200071";
        String unitId8 = "RASU4200081";
        // The first solve gets only units 1, 3, 5 and 7; the even-numbered units are held back for
        // the second solve.
        List<Long> ufvGKeys = new ArrayList<>();
        ufvGKeys.add(_data.getUnitYardVisits().get(unitId1).getUyvUfv().getUfvGkey());
        ufvGKeys.add(_data.getUnitYardVisits().get(unitId3).getUyvUfv().getUfvGkey());
        ufvGKeys.add(_data.getUnitYardVisits().get(unitId5).getUyvUfv().getUfvGkey());
        ufvGKeys.add(_data.getUnitYardVisits().get(unitId7).getUyvUfv().getUfvGkey());

        // Takes _obTvGkey instead of a TRAIN_ID lookup, and gets the mode from
        // RailAutoStowModeEnum.RAILCAR rather than a literal.
        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvGKeys,
                _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);

        RailAutoStowSolveCompletionEvent curEvent = runSolverWithDefaultConfigProvider(solveContext);

        assertNotNull(curEvent);

        // expect bottom units to go in left to right slots based on list order
        verifyUnitPlanned(ufvGKeys, unitId1, railcarId1, "1B1");
        // Trace: the four units fill railcar 1 platforms 1 and 2, then railcar 2 platforms 1 and
        // 2, all in B1 slots.
        verifyUnitPlanned(ufvGKeys, unitId3, railcarId1, "2B1");
        verifyUnitPlanned(ufvGKeys, unitId5, railcarId2, "1B1");
        verifyUnitPlanned(ufvGKeys, unitId7, railcarId2, "2B1");

        // The same list is cleared and refilled, so the checks after the second solve cover only
        // the even-numbered units.
        ufvGKeys.clear();
        ufvGKeys.add(_data.getUnitYardVisits().get(unitId2).getUyvUfv().getUfvGkey());
        ufvGKeys.add(_data.getUnitYardVisits().get(unitId4).getUyvUfv().getUfvGkey());
        ufvGKeys.add(_data.getUnitYardVisits().get(unitId6).getUyvUfv().getUfvGkey());
        ufvGKeys.add(_data.getUnitYardVisits().get(unitId8).getUyvUfv().getUfvGkey());

        // A new context is built for the second batch of four units; the first batch's plans are
        // not purged in between.
        solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvGKeys,
                _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);

        curEvent = runSolverWithDefaultConfigProvider(solveContext);

        assertNotNull(curEvent);

        // expect top units to go in left to right slots based on list order
        verifyUnitPlanned(ufvGKeys, unitId2, railcarId1, "1T1");
        // Mirrors the first solve with the same railcars and platforms, but tier T instead of B.
        verifyUnitPlanned(ufvGKeys, unitId4, railcarId1, "2T1");
        verifyUnitPlanned(ufvGKeys, unitId6, railcarId2, "1T1");
        verifyUnitPlanned(ufvGKeys, unitId8, railcarId2, "2T1");

    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The purge runs after super.setUp in its own yard 1111 session, which the finally block
        // closes even if the purge throws.
        startHibernateAtYard1111();
        try {
            RgcTestUtils.purgeTrackPlan("RASTP");
        } finally {
            endHibernate();
        }
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // Resets the value each test set, after super.tearDown has run.
        updateRasPenaltyValue( "PENGDS", "0");
    }

    private static final Logger LOGGER = Logger.getLogger(RasGantryDistanceSaTestSuite.class);
}
