/*
 * Runs the rail auto-stow solver in RAILCAR mode on railcar scenarios that mix 20ft and 40ft
 * containers, and checks which units get a plan and at which slot. Each test builds _data from
 * LAYOUT_XML plus a scenario file and sets _avoidRailCarPlatformDuplication. It then calls
 * initTestData to fill the inherited key lists, places extra units on named slots in some cases,
 * runs runSolverWithDefaultConfigProvider one or more times, and asserts with the inherited verify
 * helpers. Several tests solve in steps and expect a unit planned in an earlier run to block or
 * shift a later one, so the order of runs is part of what is checked. Units a test creates itself
 * are purged by id before the data loads and again in a finally block.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.atoms.RailAutoStowModeEnum;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Cases are grouped by the scenario family in their names (On40, On60, On80). Within a group, the
 * numbered cases vary three things: which units are solved together, in what order they are
 * solved, and which slots are already filled before solving.
 */
public class RasInterferenceValidationSaTestSuite extends RasBaseTestCase {

    /**
     * Scenario file paths. Each is passed as the second argument of RgcSchedulerTestData, after
     * LAYOUT_XML. Some tests name their scenario file in a local variable instead of using one of
     * these constants.
     */
    private static final String PLFT_80_FOUR_20_TWO_40      = "testdata/rasdata/RasPltf80Four20Two40.xml";
    private static final String PLFT_80_TWO_20_TWO_40       = "testdata/rasdata/RasPltf80Two20Two40.xml";
    private static final String PLFT_80_ONE_20_ONE_40       = "testdata/rasdata/RasPltf80One20One40.xml";
    private static final String ONE_60_PLTF_2_20_1_40       = "testdata/rasdata/RasPltf60Two20One40.xml";
    private static final String ONE_60_PLTF_ONE_40          = "testdata/rasdata/RasPltf60One40.xml";
    /**
     * Layout file given as the first RgcSchedulerTestData argument in every test of this class.
     */
    private static final String LAYOUT_XML                  = "testdata/rasdata/RasBasicLayout.xml";
    /**
     * Scenario used by the first three On40 cases: one railcar, RASRC1, and one 20ft and one 40ft
     * load unit.
     */
    private static final String ONE_RAILCAR_TWO_LOAD_CTRS_XML  = "testdata/rasdata/RasOne40RailSlotTwoLoadCtrs.xml";


    /**
     * Passes the test name straight to RasBaseTestCase.
     */
    public RasInterferenceValidationSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Solves both units in one run. Only the 40ft RASU300021 is expected on RASRC1, with no slot
     * given; the 20ft RASU300011 must stay unplanned.
     */
    public void testRas20X40IntrfOn40PltfValidation1() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, ONE_RAILCAR_TWO_LOAD_CTRS_XML);
        // Set before initTestData so the flag is already in place when the data is initialised.
        // Every test here does the same.
        _data._avoidRailCarPlatformDuplication = true;
        // Fills the inherited _ufv20sGKeys and _ufv40sGKeys read below. The size asserts stop the
        // test early if the scenario file yields other counts.
        initTestData();
        String unitId20 = "RASU300011";
        String unitId40 = "RASU300021";
        String railcarId = "RASRC1";
        assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
        assertEquals("There should be 1 20ft container", 1, _ufv20sGKeys.size());
        // The 40ft key is added first, so the solver receives the list [40ft, 20ft] in a single
        // run. Tests 2 and 3 feed the same two units in separate runs instead.
        List<Long> ufvGkeyList = new ArrayList<Long>();
        ufvGkeyList.addAll(_ufv40sGKeys);
        ufvGkeyList.addAll(_ufv20sGKeys);

        // Arguments are _obTvGkey, the unit keys to stow, the railcar visit keys of _data, null,
        // the RAILCAR mode key and false. Every solve in this class uses that same null, mode key
        // and false.
        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(
                _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_data.get40FtUfvGKeys(), unitId40, railcarId, null);
        // The 20ft is checked against the 20ft key list of _data. Its key was also in the solver
        // input, so it did take part in the run.
        verifyUnitNotPlanned(_data.get20FtUfvGKeys(), unitId20);
    }

    /**
     * Two runs: the 40ft alone first, then the 20ft alone. The first run must place the 40ft at
     * 1B1, and the second must leave the 20ft unplanned.
     */
    public void testRas20X40IntrfOn40PltfValidation2() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, ONE_RAILCAR_TWO_LOAD_CTRS_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String unitId20 = "RASU300011";
        String unitId40 = "RASU300021";
        String railcarId = "RASRC1";
        assertEquals("There should be 1 20ft container", 1, _ufv20sGKeys.size());
        assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(
                _obTvGkey, _ufv40sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        // Unlike test 1, this call pins the expected slot to 1B1 rather than passing null.
        verifyUnitPlanned(_data.get40FtUfvGKeys(), unitId40, railcarId, "1B1");
        // A new context with only the 20ft key. Because the 40ft already holds a plan from the run
        // above, the 20ft is expected to get none.
        solveContext = new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitNotPlanned(_data.get20FtUfvGKeys(), unitId20);
    }

    /**
     * Test 2 in reverse order: the 20ft is planned first, and then the 40ft must be refused.
     */
    public void testRas20X40IntrfOn40PltfValidation3() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, ONE_RAILCAR_TWO_LOAD_CTRS_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String unitId20 = "RASU300011";
        String unitId40 = "RASU300021";
        String railcarId = "RASRC1";
        assertEquals("There should be 1 20ft container", 1, _ufv20sGKeys.size());
        assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys,
                _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        // The 20ft may land on any slot of RASRC1 (null), as long as it has a plan.
        verifyUnitPlanned(_data.get20FtUfvGKeys(), unitId20, railcarId, null);
        // The second run sees the 20ft plan from the first, and the 40ft RASU300021 is expected to
        // stay unplanned.
        solveContext = new RailAutoStowSolveContext(_obTvGkey, _ufv40sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitNotPlanned(_data.get40FtUfvGKeys(), unitId40);
    }

    /**
     * Loads two scenarios one after the other. The first brings a single 20ft unit, RASU000001.
     * The second replaces _data and brings a single 40ft load unit, which is then solved.
     */
    public void testRas20X40IntrfOn40PltfValidation4() {
        String xmlData = "testdata/rasdata/RasOne40RailSlotOne20DischCtr.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        // After this first initialisation the lists hold one 20ft and no 40ft, as the asserts
        // below confirm.
        initTestData();
        String unitId20 = "RASU000001";
        String unitId40 = "RASU300021";
        String railcarId = "RASRC1";
        assertEquals("There should be 1 20ft container", 1, _ufv20sGKeys.size());
        assertEquals("There should be 0 40ft container", 0, _ufv40sGKeys.size());
        xmlData = "testdata/rasdata/RasOne40RailSlotOne40LoadCtr.xml";
        // Assigning a new RgcSchedulerTestData and calling initTestData again resets the lists.
        // The asserts then read 0 20ft and 1 40ft, so the unit from the first file no longer
        // appears in them.
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        assertEquals("There should be 0 20ft container", 0, _ufv20sGKeys.size());
        assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
        // The 40ft is expected to stay unplanned while the 20ft from the first file is still
        // present.
        try {
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, _ufv40sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            verifyUnitNotPlanned(_data.get40FtUfvGKeys(), unitId40);
        }
        finally {
            // Removes RASU000001, the unit the first file brought in, through the inherited
            // purgeUnits. This runs even when the assertion in the try block fails.
            purgeUnits(Collections.singletonList("RASU000001"));
        }
    }

    /**
     * Mirror of test 4. The first file brings a 40ft unit, RASU300021; the second brings a 20ft,
     * which is then solved with the 40ft left in place.
     */
    public void testRas20X40IntrfOn40PltfValidation5() {
        String xmlData = "testdata/rasdata/RasOne40RailSlotOne40DischCtr.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String unitId20 = "RASU000001";
        String unitId40 = "RASU300021";
        String railcarId = "RC2201";
        assertEquals("There should be 0 20ft container", 0, _ufv20sGKeys.size());
        // After the first file the lists hold one 40ft and no 20ft. After the second file they
        // hold one 20ft and no 40ft, as the next asserts confirm.
        assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
        xmlData = "testdata/rasdata/RasPltf40One20Moves.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        assertEquals("There should be 1 20ft container", 1, _ufv20sGKeys.size());
         assertEquals("There should be 0 40ft container", 0, _ufv40sGKeys.size());
        // Only the 20ft key from the second file goes to the solver. The 40ft from the first file
        // stays in place during the run.
        try {
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, _ufv20sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            verifyUnitNotPlanned(_data.get20FtUfvGKeys(), unitId40);
        }
        finally {
            // Purges the 40ft from the first file by its id, whether or not the check above
            // passes.
            purgeUnits( Collections.singletonList(unitId40));
        }
    }

    /**
     * Scenario with two 20ft units and one 40ft. Three runs in sequence: first 20ft, then the
     * 40ft, then the second 20ft.
     */
    public void testRas20X40IntrfOn40PltfValidation6() {
        String xmlData = "testdata/rasdata/RasOne40RailSlotThreeLoadCtrs.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String unitId1 = "RASU300011";
        String unitId2 = "RASU300021";
        String unitId3 = "RASU300031";
        String railcarId = "RASRC1";
        assertEquals("There should be 2 20ft containers", 2, _ufv20sGKeys.size());
        assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
        // subList(0, 1) is a view holding only the first 20ft key. With two keys the valid ranges
        // are (0,1) and (1,2); a larger bound would throw.
        List<Long> ufvList = _ufv20sGKeys.subList(0, 1);
        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList,
                _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(ufvList, unitId1, railcarId, null);

        // The 40ft RASU300021 is solved after the first 20ft is planned, and is expected to stay
        // unplanned.
        solveContext = new RailAutoStowSolveContext(_obTvGkey, _ufv40sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitNotPlanned(_data.get40FtUfvGKeys(), unitId2);

        // The second 20ft, RASU300031, is still expected to get a plan on RASRC1 after the 40ft
        // was refused.
        ufvList = _ufv20sGKeys.subList(1, 2);
        solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(ufvList, unitId3, railcarId,null);
    }


    /**
     * On60 scenario with one 40ft and two 20ft units on RC3201, all solved in one run with the
     * 40ft key first.
     */
    public void testRas20X40IntrfOn60PltfValidation1() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, ONE_60_PLTF_2_20_1_40);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String unitId1 = "RASU220011";
        String unitId2 = "RASU220021";
        String unitId3 = "RASU420011";
        String railcarId = "RC3201";
        assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
        assertEquals("There should be 2 20ft containers", 2, _ufv20sGKeys.size());
        List<Long> ufvGkeyList = new ArrayList<Long>();
        ufvGkeyList.addAll(_ufv40sGKeys);
        ufvGkeyList.addAll(_ufv20sGKeys);
        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        // The 40ft RASU420011 is expected on RC3201 with no slot pinned.
        verifyUnitPlanned(_data.get40FtUfvGKeys(), unitId3, railcarId, null);
        // Exactly one of the two 20ft units is expected to have a plan, and it may be either one.
        // The null first argument leaves the slot open.
        verifyOnlyOneUnitHasPlan(null, _data.get20FtUfvGKeys(), unitId1, unitId2);
    }

    /**
     * The scenario brings two 20ft units. The test places the 40ft RASU420011 at 1B1 itself, then
     * solves all three units and expects one 20ft at 1B3.
     */
    public void testRas20X40IntrfOn60PltfValidation2() {
        String xmlData = "testdata/rasdata/RasPltf60Two20.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        String unitId1 = "RASU220011";
        String unitId2 = "RASU220021";
        String unitId3 = "RASU420011";
        String railcarId = "RC3201";
        String trainId = "RAS_TRAN_OUT";
        // Removes any unit with this id left by an earlier run before the data loads, so the
        // create call below does not meet an existing unit.
        purgeUnitById(unitId3);
        initTestData();
        // Runs after initTestData so the new key can be appended to the list it built. That gives
        // the assert below 0 40ft from the file plus this 1.
        Long ufvGkey = create40ftUnitOnRailcar(railcarId, trainId, unitId3, "1B1");
        _ufv40sGKeys.add(ufvGkey);
        List<Long> ufvGkeyList = new ArrayList<Long>();
        ufvGkeyList.addAll(_ufv40sGKeys);
        // The pre-placed 40ft is part of the solver input as well as the two 20ft units.
        ufvGkeyList.addAll(_ufv20sGKeys);
        try {
            assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
            assertEquals("There should be 2 20ft containers", 2, _ufv20sGKeys.size());
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            // Exactly one of RASU220011 and RASU220021 must be planned, and that plan must be at
            // 1B3.
            verifyOnlyOneUnitHasPlan("1B3", _data.get20FtUfvGKeys(), unitId1, unitId2);
        }
        finally {
            // Removes the 40ft created above even if an assertion fails. The create call sits
            // before the try, so a failure inside it skips this purge.
            purgeUnitById(unitId3);
        }
    }

    /**
     * Same units as On60 test 1, but the two 20ft units are solved first. Both must be planned,
     * and then the 40ft must be refused.
     */
    public void testRas20X40IntrfOn60PltfValidation3() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, ONE_60_PLTF_2_20_1_40);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String unitId1 = "RASU220011";
        String unitId2 = "RASU220021";
        String unitId3 = "RASU420011";
        String railcarId = "RC3201";
        assertEquals("There should be 2 20ft containers", 2, _ufv20sGKeys.size());
        assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys,
                _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_ufv20sGKeys, unitId1, railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys, unitId2, railcarId, null);
        solveContext= new RailAutoStowSolveContext(_obTvGkey, _ufv40sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        // Uses the single-key overload and checks the 40ft directly by its key.
        verifyUnitNotPlanned(_ufv40sGKeys.get(0));
    }

    /**
     * One 20ft is solved and then one 40ft, and both are expected to end up on RC3201. The method
     * name lacks the test prefix the other cases use.
     */
    public void donottestRas20X40IntrfOn60PltfValidation4() {
        String xmlData = "testdata/rasdata/RasPltf60One20One40.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String unitId1 = "RASU220011";
        String unitId2 = "RASU420011";
        String railcarId = "RC3201";
        assertEquals("There should be 1 20ft container", 1, _ufv20sGKeys.size());
        assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                _obTvGkey, _ufv20sGKeys, _data.getRailcarVisitsGKeys(),null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_data.get20FtUfvGKeys(), unitId1, railcarId,null);

        solveContext= new RailAutoStowSolveContext(_obTvGkey, _ufv40sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_data.get40FtUfvGKeys(), unitId2, railcarId, null);
    }

     /**
      * The scenario brings the 40ft. The test places two 20ft units at 1B1 and 1B2, then expects
      * the 40ft to stay unplanned.
      */
     public void testRas20X40IntrfOn60PltfValidation5() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, ONE_60_PLTF_ONE_40);
        _data._avoidRailCarPlatformDuplication = true;
        String unitId1 = "RASU220011";
        String unitId2 = "RASU220021";
        String unitId3 = "RASU420011";
        String railcarId = "RC3201";
        String trainId = "RAS_TRAN_OUT";
        // Both ids are purged before loading, because both are created again below.
        purgeUnitById(unitId1);
        purgeUnitById(unitId2);
        
        initTestData();
        Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B1");
        _ufv20sGKeys.add(ufvGkey);
        // The second 20ft goes to 1B2, next to the first at 1B1. The list then holds 2 20ft keys
        // and 1 40ft key from the file.
        ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B2");
        _ufv20sGKeys.add(ufvGkey);
        List<Long> ufvGkeyList = new ArrayList<Long>();
        ufvGkeyList.addAll(_ufv40sGKeys);
        // The solver input is [40ft, 20ft at 1B1, 20ft at 1B2], so the pre-placed units are passed
        // in as well.
        ufvGkeyList.addAll(_ufv20sGKeys);
        try {
            assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
            assertEquals("There should be 2 20ft containers", 2, _ufv20sGKeys.size());
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            verifyUnitNotPlanned(_ufv40sGKeys.get(0));
        }
        finally {
            // Purges the two created 20ft units. The 40ft came from the scenario file and is left
            // alone.
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
        }
    }

    /**
     * Only one 20ft is pre-placed, at 1B1. The 40ft from the file is then expected at 1B2.
     */
    public void testRas20X40IntrfOn60PltfValidation6() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, ONE_60_PLTF_ONE_40);
        _data._avoidRailCarPlatformDuplication = true;
        String unitId1 = "RASU220011";
        String unitId2 = "RASU420011";
        String railcarId = "RC3201";
        String trainId = "RAS_TRAN_OUT";
        purgeUnitById(unitId1);
        
        initTestData();
        // Appended after initTestData, so the list holds 1 20ft and 1 40ft, as asserted inside the
        // try.
        Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B1");
        _ufv20sGKeys.add(ufvGkey);
        List<Long> ufvGkeyList = new ArrayList<Long>();
        ufvGkeyList.addAll(_ufv40sGKeys);
        ufvGkeyList.addAll(_ufv20sGKeys);
        try {
            assertEquals("There should be 1 40ft container", 1, _ufv40sGKeys.size());
            assertEquals("There should be 1 20ft container", 1, _ufv20sGKeys.size());
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            // Worked case: with 1B1 taken by the created 20ft, the 40ft RASU420011 is expected at
            // 1B2.
            verifyUnitPlanned(_data.get40FtUfvGKeys(), unitId2, railcarId, "1B2");
        }
        finally {
            purgeUnitById(unitId1);
           
        }
    }

    /**
     * A 40ft is pre-placed at 1B2, but only the two 20ft keys go to the solver. It is solved
     * twice, and the second run must leave the second 20ft unplanned.
     */
    public void testRas20X40IntrfOn60PltfValidation7() {
        String xmlData = "testdata/rasdata/RasPltf60Two20.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        String unitId1 = "RASU220011";
        String unitId2 = "RASU220021";
        String unitId3 = "RASU420011";
        String railcarId = "RC3201";
        String trainId = "RAS_TRAN_OUT";
        purgeUnitById(unitId3);
        
        initTestData();
        Long ufvGkey = create40ftUnitOnRailcar(railcarId, trainId, unitId3, "1B2");
        // The key is added to _ufv40sGKeys but is not passed to either solve below. It only
        // occupies 1B2 during the runs.
        _ufv40sGKeys.add(ufvGkey);

        try {
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, _ufv20sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            // With 1B2 held by the 40ft, exactly one 20ft is expected, and it must be at 1B1.
            verifyOnlyOneUnitHasPlan("1B1", _data.get20FtUfvGKeys(), unitId1, unitId2);
            // A second run with the same two keys after the first plan. The 20ft at index 1 must
            // still have no plan.
            solveContext= new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            verifyUnitNotPlanned(_ufv20sGKeys.get(1));
        }
        finally {
            // Removes the 40ft created at 1B2, whether the checks pass or fail.
            purgeUnitById(unitId3);

        }
    }

    /**
     * Solves the On80 two-20ft/two-40ft scenario in one run. The method name lacks the test prefix
     * the other cases use.
     */
    public void donottestRas20X40IntrfOn80PltfValidation1() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        List<Long> ufvGkeyList = new ArrayList<Long>();
        ufvGkeyList.addAll(_ufv40sGKeys);
        ufvGkeyList.addAll(_ufv20sGKeys);
        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        // Expects the 40ft units to be planned at both 1B1 and 1B3 or at neither of them.
        // assertNoWiForUfvs is then called on the 20ft keys.
        verifyAllOrNoSlotsHavePlan(_data.get40FtUfvGKeys(), "1B1", "1B3");
        assertNoWiForUfvs(_data.get20FtUfvGKeys());
    }

    /**
     * Three 20ft units and one 40ft on RC4201, solved together with the 40ft first in the list.
     */
    public void testRas20X40IntrfOn80PltfValidation2() {
        String xmlData = "testdata/rasdata/RasPltf80Three20One40.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String railcarId = "RC4201";
        List<Long> ufvGkeyList = new ArrayList<Long>();
        ufvGkeyList.addAll(_ufv40sGKeys);
        ufvGkeyList.addAll(_ufv20sGKeys);
        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);

        // Checks by key rather than by unit id. The 40ft and the first two 20ft units must be
        // planned on RC4201, with no slot given.
        verifyUnitPlanned(_ufv40sGKeys.get(0), railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys.get(0), railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys.get(1), railcarId, null);
        // The third 20ft, at index 2 of the list, is the one expected to be left without a plan.
        verifyUnitNotPlanned(_ufv20sGKeys.get(2));
    }

    /**
     * Same scenario as On80 test 2, solved one unit at a time: the 40ft, then each 20ft in list
     * order. The third 20ft must still be refused.
     */
    public void testRas20X40IntrfOn80PltfValidation3() {
        String xmlData = "testdata/rasdata/RasPltf80Three20One40.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML,  xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String railcarId = "RC4201";

        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                _obTvGkey, _ufv40sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);

        verifyUnitPlanned(_ufv40sGKeys.get(0), railcarId, null);

        // subList(0, 1) sends only the first 20ft, which is solved after the 40ft already holds
        // its plan.
        solveContext= new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys.subList(0, 1), _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);

        verifyUnitPlanned(_ufv20sGKeys.get(0), railcarId, null);
        // The second 20ft alone, solved with the 40ft and the first 20ft already planned.
        solveContext= new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys.subList(1, 2), _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);

        verifyUnitPlanned(_ufv20sGKeys.get(0), railcarId, null);
        // The third 20ft alone, after the three earlier plans. It is expected to stay unplanned,
        // which matches the outcome of the single-run test 2.
        solveContext= new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys.subList(2, 3), _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitNotPlanned(_ufv20sGKeys.get(2));
    }

    /**
     * A 40ft is pre-placed at 1B3 and only the two 20ft keys from the file are solved. Both 20ft
     * units must still be planned on RC4201.
     */
    public void testRas20X40IntrfOn80PltfValidation4() {
        String xmlData = "testdata/rasdata/RasPltf80Two20sOnTp.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, xmlData);
        _data._avoidRailCarPlatformDuplication = true;
        String unitId1 = "RASU420011";
        String railcarId = "RC4201";
        String trainId = "RAS_TRAN_OUT";
        // Purged before loading, then recreated inside the try, so the finally below removes it on
        // every path once the try is entered.
        purgeUnitById(unitId1);
        initTestData();
        try {
            // The 40ft key joins _ufv40sGKeys but is not in the solver input. It only fills 1B3.
            Long ufvGkey = create40ftUnitOnRailcar(railcarId, trainId, unitId1, "1B3");
            _ufv40sGKeys.add(ufvGkey);
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, _ufv20sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            verifyUnitPlanned(_ufv20sGKeys.get(0), railcarId, null);
            verifyUnitPlanned(_ufv20sGKeys.get(1), railcarId, null);
        }
        finally {
            purgeUnitById(unitId1);
        }
    }

    /**
     * A 40ft is placed at 1B1 and a 20ft at 1B3. The 20ft RASU220011 from the file is then
     * expected at 1B4.
     */
    public void testRas20X40IntrfOn80PltfValidation5() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_ONE_20_ONE_40);
        _data._avoidRailCarPlatformDuplication = true;
        String unitId1 = "RASU220021";
        String unitId2 = "RASU420021";
        String unitId3 = "RASU220011";
        String railcarId = "RC4201";
        String trainId = "RAS_TRAN_OUT";
        purgeUnitById(unitId1);
        purgeUnitById(unitId2);
        initTestData();
        try {
            // Both ids created here are purged first, at the top of the method, and again in
            // finally.
            Long ufvGkey = create40ftUnitOnRailcar(railcarId, trainId, unitId2, "1B1");
            _ufv40sGKeys.add(ufvGkey);
            ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B3");
            _ufv20sGKeys.add(ufvGkey);
            // The input list is [file 40ft, created 40ft, file 20ft, created 20ft], and it is not
            // sorted here.
            List<Long> ufvGkeyList = new ArrayList<Long>();
            ufvGkeyList.addAll(_ufv40sGKeys);
            ufvGkeyList.addAll(_ufv20sGKeys);
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            // Worked case: with 1B1 and 1B3 taken, the remaining 20ft is expected at 1B4.
            verifyUnitPlanned(_ufv20sGKeys, unitId3, railcarId, "1B4");
        }
        finally {
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
        }
    }

    /**
     * Same as On80 test 5, except the created 20ft sits at 1B4. The file 20ft RASU220011 is then
     * expected at 1B3.
     */
    public void testRas20X40IntrfOn80PltfValidation6() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_ONE_20_ONE_40);
        _data._avoidRailCarPlatformDuplication = true;
        String unitId1 = "RASU220021";
        String unitId2 = "RASU420021";
        String unitId3 = "RASU220011";
        String railcarId = "RC4201";
        String trainId = "RAS_TRAN_OUT";
        purgeUnitById(unitId1);
        purgeUnitById(unitId2);
        initTestData();
        try {
            Long ufvGkey = create40ftUnitOnRailcar(railcarId, trainId, unitId2, "1B1");
            _ufv40sGKeys.add(ufvGkey);
            ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B4");
            _ufv20sGKeys.add(ufvGkey);
            List<Long> ufvGkeyList = new ArrayList<Long>();
            ufvGkeyList.addAll(_ufv40sGKeys);
            ufvGkeyList.addAll(_ufv20sGKeys);
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            // Worked case: with 1B1 and 1B4 taken, the remaining 20ft is expected at 1B3.
            verifyUnitPlanned(_ufv20sGKeys, unitId3, railcarId, "1B3");
        }
        finally {
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
        }
    }
    
    /**
     * This and the following numbered On80 cases pre-place 20ft units on named slots of RC4201,
     * then solve every key. They check the expected slot of a unit from the file.
     */
    public void testRas20X40IntrfOn80PltfValidation7() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
        _data._avoidRailCarPlatformDuplication = true;
        String unitId1 = "RASU220031";
        String unitId2 = "RASU220011";
        String unitId3 = "RASU420011";
        String railcarId = "RC4201";
        String trainId = "RAS_TRAN_OUT";
        purgeUnitById(unitId1);
        initTestData();
        try {
            // One extra 20ft at 1B1. It is appended after initTestData so that it becomes part of
            // the solver input.
            Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B1");
            _ufv20sGKeys.add(ufvGkey);
            
            List<Long> ufvGkeyList = new ArrayList<Long>();
            ufvGkeyList.addAll(_ufv40sGKeys);
            ufvGkeyList.addAll(_ufv20sGKeys);
            // Sorts the keys in ascending numeric order. The solver input then follows key values
            // instead of the 40ft-then-20ft concatenation order. The On80 cases from here on sort
            // before each full-list solve.
            Collections.sort(ufvGkeyList);
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(),null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            // With 1B1 filled, both the 40ft RASU420011 and the 20ft RASU220011 from the file must
            // be planned, with no slot pinned.
            verifyUnitPlanned(_ufv40sGKeys, unitId3, railcarId, null);
            verifyUnitPlanned(_ufv20sGKeys, unitId2, railcarId, null);
        }
        finally {
            // Only the created 20ft is purged. RASU220011 and RASU420011 come from the scenario
            // file and are not created by this test.
            purgeUnitById(unitId1);
        }
    }

    /**
     * Same setup as test 7, except the extra 20ft is placed at 1B2.
     */
    public void testRas20X40IntrfOn80PltfValidation8() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
        _data._avoidRailCarPlatformDuplication = true;
        String unitId1 = "RASU220031";
        String unitId2 = "RASU220011";
        String unitId3 = "RASU420011";
        String railcarId = "RC4201";
        String trainId = "RAS_TRAN_OUT";
        purgeUnitById(unitId1);
        initTestData();
        try {
            Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B2");
            _ufv20sGKeys.add(ufvGkey);

            List<Long> ufvGkeyList = new ArrayList<Long>();
            ufvGkeyList.addAll(_ufv40sGKeys);
            ufvGkeyList.addAll(_ufv20sGKeys);
            Collections.sort(ufvGkeyList);
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            verifyUnitPlanned(_ufv40sGKeys, unitId3, railcarId, null);
            // Worked case: with 1B2 filled, the 40ft is planned anywhere, and the file 20ft
            // RASU220011 must be at 1B1.
            verifyUnitPlanned(_ufv20sGKeys, unitId2, railcarId, "1B1");
        }
        finally {
            purgeUnitById(unitId1);
        }
    }

    /**
     * The extra 20ft is placed at 1B3. Both units from the file are then pinned to specific slots.
     */
    public void testRas20X40IntrfOn80PltfValidation9() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
        _data._avoidRailCarPlatformDuplication = true;
        String unitId1 = "RASU220031";
        String unitId2 = "RASU220011";
        String unitId3 = "RASU420011";
        String railcarId = "RC4201";
        String trainId = "RAS_TRAN_OUT";
        purgeUnitById(unitId1);
        initTestData();
        try {
            Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B3");
            _ufv20sGKeys.add(ufvGkey);

            List<Long> ufvGkeyList = new ArrayList<Long>();
            ufvGkeyList.addAll(_ufv40sGKeys);
            ufvGkeyList.addAll(_ufv20sGKeys);
            Collections.sort(ufvGkeyList);
            RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                    _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
            runSolverWithDefaultConfigProvider(solveContext);
            // Worked case: with 1B3 filled, the 40ft must take 1B1 and the file 20ft must take
            // 1B4.
            verifyUnitPlanned(_ufv40sGKeys, unitId3, railcarId, "1B1");
            verifyUnitPlanned(_ufv20sGKeys, unitId2, railcarId, "1B4");
        }
        finally {
            purgeUnitById(unitId1);
        }
    }



    /**
     * The extra 20ft is placed at 1B4. Both units from the file must be planned, with no slot
     * pinned.
     */
    public void testRas20X40IntrfOn80PltfValidation10() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220011";
            String unitId3 = "RASU420011";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            purgeUnitById(unitId1);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B4");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                        _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                verifyUnitPlanned(_ufv40sGKeys, unitId3, railcarId, null);
                verifyUnitPlanned(_ufv20sGKeys, unitId2, railcarId, null);
            }
            finally {
                purgeUnitById(unitId1);
            }
    }

    /**
     * Two extra 20ft units go to 1B1 and 1B2. Only the placement of the 40ft RASU420011 is
     * checked.
     */
    public void testRas20X40IntrfOn80PltfValidation11() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220041";
            String unitId3 = "RASU420011";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B1");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B2");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                        _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                // Worked case: with 1B1 and 1B2 filled, the 40ft is expected at 1B3.
                verifyUnitPlanned(_ufv40sGKeys, unitId3, railcarId, "1B3");
            }
            finally {
                purgeUnitById(unitId1);
                purgeUnitById(unitId2);
            }
    }

    /**
     * Extra 20ft units at 1B1 and 1B3. Only the two 20ft units from the file, RASU220011 and
     * RASU220021, are checked.
     */
    public void testRas20X40IntrfOn80PltfValidation12() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220041";
            String unitId3 = "RASU220011";
            String unitId4 = "RASU220021";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B1");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B3");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                        _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                // Both file 20ft units must have plans on RC4201, with no slot given. The 40ft
                // units are not checked here.
                verifyUnitPlanned(_ufv20sGKeys, unitId3, railcarId, null);
                verifyUnitPlanned(_ufv20sGKeys, unitId4, railcarId, null);
            }
            finally {
                purgeUnitById(unitId1);
                purgeUnitById(unitId2);
            }
    }

    /**
     * Extra 20ft units at 1B1 and 1B4. The test checks where the 40ft is placed.
     */
    public void testRas20X40IntrfOn80PltfValidation13() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220041";
            String unitId3 = "RASU420011";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B1");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B4");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                            _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                // Worked case: with 1B1 and 1B4 filled, the 40ft is expected at 1B2.
                verifyUnitPlanned(_ufv40sGKeys, unitId3, railcarId, "1B2");
            }
            finally {
                purgeUnitById(unitId1);
                purgeUnitById(unitId2);
            }
    }

     /**
      * Extra 20ft units at 1B2 and 1B3. Both file 20ft units must still be planned, with no slot
      * given.
      */
     public void testRas20X40IntrfOn80PltfValidation14() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220041";
            String unitId3 = "RASU220011";
            String unitId4 = "RASU220021";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B2");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B3");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                        _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                verifyUnitPlanned(_ufv20sGKeys, unitId3, railcarId, null);
                verifyUnitPlanned(_ufv20sGKeys, unitId4, railcarId, null);
            }
            finally {
                purgeUnitById(unitId1);
                purgeUnitById(unitId2);
            }
    }

    /**
     * Extra 20ft units at 1B2 and 1B4. Both file 20ft units must still be planned, with no slot
     * given.
     */
    public void testRas20X40IntrfOn80PltfValidation15() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220041";
            String unitId3 = "RASU220011";
            String unitId4 = "RASU220021";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B2");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B4");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                        _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                verifyUnitPlanned(_ufv20sGKeys, unitId3, railcarId, null);
                verifyUnitPlanned(_ufv20sGKeys, unitId4, railcarId, null);
            }
            finally {
                purgeUnitById(unitId1);
                purgeUnitById(unitId2);
            }
    }

    /**
     * Extra 20ft units at 1B3 and 1B4. The test checks where the 40ft is placed.
     */
    public void testRas20X40IntrfOn80PltfValidation16() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220041";
            String unitId3 = "RASU420011";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B3");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B4");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                        _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                // Worked case: with 1B3 and 1B4 filled, the 40ft is expected at 1B1.
                verifyUnitPlanned(_ufv40sGKeys, unitId3, railcarId, "1B1");
            }
            finally {
                purgeUnitById(unitId1);
                purgeUnitById(unitId2);
            }
    }

     /**
      * Tests 17 to 20 fill three of the four slot names 1B1 to 1B4 with extra 20ft units. Each
      * then expects the file 20ft RASU220011 at the fourth name.
      */
     public void testRas20X40IntrfOn80PltfValidation17() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220041";
            String unitId3 = "RASU220051";
            String unitId4 = "RASU220011";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            // All three created ids are purged before loading and again in finally.
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
            purgeUnitById(unitId3);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B1");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B2");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId3, "1B3");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                        _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                // Worked case: 1B1, 1B2 and 1B3 are filled, leaving 1B4 for RASU220011.
                verifyUnitPlanned(_ufv20sGKeys, unitId4, railcarId, "1B4");
            }
            finally {
                purgeUnitById(unitId1);
                purgeUnitById(unitId2);
                purgeUnitById(unitId3);
            }
    }

     /**
      * The extra 20ft units fill 1B2, 1B3 and 1B4.
      */
     public void testRas20X40IntrfOn80PltfValidation18() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220041";
            String unitId3 = "RASU220051";
            String unitId4 = "RASU220011";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
            purgeUnitById(unitId3);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B2");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B3");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId3, "1B4");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                        _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                // Worked case: 1B2, 1B3 and 1B4 are filled, leaving 1B1 for RASU220011.
                verifyUnitPlanned(_ufv20sGKeys, unitId4, railcarId, "1B1");
            }
            finally {
                purgeUnitById(unitId1);
                purgeUnitById(unitId2);
                purgeUnitById(unitId3);
            }
    }

     /**
      * The extra 20ft units fill 1B1, 1B3 and 1B4.
      */
     public void testRas20X40IntrfOn80PltfValidation19() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220041";
            String unitId3 = "RASU220051";
            String unitId4 = "RASU220011";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
            purgeUnitById(unitId3);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B1");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B3");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId3, "1B4");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                        _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                // Worked case: 1B1, 1B3 and 1B4 are filled, leaving 1B2 for RASU220011.
                verifyUnitPlanned(_ufv20sGKeys, unitId4, railcarId, "1B2");
            }
            finally {
                purgeUnitById(unitId1);
                purgeUnitById(unitId2);
                purgeUnitById(unitId3);
            }
    }

    /**
     * The extra 20ft units fill 1B1, 1B2 and 1B4.
     */
    public void testRas20X40IntrfOn80PltfValidation20() {
            _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_TWO_20_TWO_40);
            _data._avoidRailCarPlatformDuplication = true;
            String unitId1 = "RASU220031";
            String unitId2 = "RASU220041";
            String unitId3 = "RASU220051";
            String unitId4 = "RASU220011";
            String railcarId = "RC4201";
            String trainId = "RAS_TRAN_OUT";
            purgeUnitById(unitId1);
            purgeUnitById(unitId2);
            purgeUnitById(unitId3);
            initTestData();
            try {
                Long ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId1, "1B1");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId2, "1B2");
                _ufv20sGKeys.add(ufvGkey);
                ufvGkey = create20ftUnitOnRailcar(railcarId, trainId, unitId3, "1B4");
                _ufv20sGKeys.add(ufvGkey);

                List<Long> ufvGkeyList = new ArrayList<Long>();
                ufvGkeyList.addAll(_ufv40sGKeys);
                ufvGkeyList.addAll(_ufv20sGKeys);
                Collections.sort(ufvGkeyList);
                RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                        _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
                runSolverWithDefaultConfigProvider(solveContext);
                // Worked case: 1B1, 1B2 and 1B4 are filled, leaving 1B3 for RASU220011.
                verifyUnitPlanned(_ufv20sGKeys, unitId4, railcarId, "1B3");
            }
            finally {
                purgeUnitById(unitId1);
                purgeUnitById(unitId2);
                purgeUnitById(unitId3);
            }
    }


    /**
     * Scenario with four 20ft and two 40ft units. No units are created by the test; placement
     * comes only from solving in steps.
     */
    public void testRas20X40IntrfOn80PltfValidation21() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_FOUR_20_TWO_40);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String railcarId = "RC4201";
        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                _obTvGkey, _ufv20sGKeys.subList(0, 1), _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_ufv20sGKeys.get(0), railcarId, null);
        // The second run passes all six keys sorted, including the 20ft already planned above.
        List<Long> ufvGkeyList = new ArrayList<Long>();
        ufvGkeyList.addAll(_ufv40sGKeys);
        ufvGkeyList.addAll(_ufv20sGKeys);
        Collections.sort(ufvGkeyList);
        solveContext= new RailAutoStowSolveContext(_obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        // After the full run, the 40ft RASU420011 and the 20ft RASU220021 from the file must both
        // be planned on RC4201.
        verifyUnitPlanned(_ufv40sGKeys, "RASU420011", railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys, "RASU220021", railcarId, null);
    }

    /**
     * Like test 21, but the first run plans the first two 20ft units before solving all six keys.
     * The method name lacks the test prefix the other cases use.
     */
    public void donottestRas20X40IntrfOn80PltfValidation22() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_FOUR_20_TWO_40);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String railcarId = "RC4201";
        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys.subList(0, 2), _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_ufv20sGKeys.get(0), railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys.get(1), railcarId, null);
        List<Long> ufvGkeyList = new ArrayList<Long>();
        ufvGkeyList.addAll(_ufv40sGKeys);
        ufvGkeyList.addAll(_ufv20sGKeys);
        Collections.sort(ufvGkeyList);
        solveContext= new RailAutoStowSolveContext(_obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_ufv40sGKeys, "RASU420011", railcarId, null);
    }


    /**
     * The first three 20ft units are solved together and must all be planned. The full sorted list
     * is then solved.
     */
    public void testRas20X40IntrfOn80PltfValidation23() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_FOUR_20_TWO_40);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String railcarId = "RC4201";
        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys.subList(0, 3), _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_ufv20sGKeys.get(0), railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys.get(1), railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys.get(2), railcarId, null);
         List<Long> ufvGkeyList = new ArrayList<Long>();
        ufvGkeyList.addAll(_ufv40sGKeys);
        ufvGkeyList.addAll(_ufv20sGKeys);
        Collections.sort(ufvGkeyList);
        solveContext= new RailAutoStowSolveContext(_obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        // After the second run, the fourth 20ft, at index 3, must also have a plan on RC4201.
        verifyUnitPlanned(_ufv20sGKeys.get(3), railcarId, null);
    }

    /**
     * The first run solves one 40ft and one 20ft together. The second run solves all six keys.
     */
    public void testRas20X40IntrfOn80PltfValidation24() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, PLFT_80_FOUR_20_TWO_40);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();
        String railcarId = "RC4201";
        List<Long> ufvGkeyList = new ArrayList<Long>();
        // Takes only index 0 of each list, so the first solver input has two keys, [40ft, 20ft],
        // and is not sorted.
        ufvGkeyList.add(_ufv40sGKeys.get(0));
        ufvGkeyList.add(_ufv20sGKeys.get(0));
        RailAutoStowSolveContext solveContext= new RailAutoStowSolveContext(
                _obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_ufv40sGKeys.get(0), railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys.get(0), railcarId, null);
        // clear() reuses the same list for the full, sorted set of six keys.
        ufvGkeyList.clear();
        ufvGkeyList.addAll(_ufv40sGKeys);
        ufvGkeyList.addAll(_ufv20sGKeys);
        Collections.sort(ufvGkeyList);
        solveContext= new RailAutoStowSolveContext(_obTvGkey, ufvGkeyList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
        runSolverWithDefaultConfigProvider(solveContext);
        // After the full run, the second 20ft, at index 1, is expected to be planned as well.
        verifyUnitPlanned(_ufv20sGKeys.get(1), railcarId, null);
    }

    /**
     * Purges every unit with the given id through RgcTestUtils.purgeUnitsById, run inside the
     * sessionForYard1111 session. throwIfError raises any error reported by the call, so a failed
     * purge stops the test instead of being ignored. Tests call this before initTestData and in
     * finally blocks for the units they create.
     */
    private void purgeUnitById(@NotNull String inUnitId) {
        sessionForYard1111().invokeRunnable(
                () -> RgcTestUtils.purgeUnitsById(inUnitId)
        ).throwIfError();
    }
}
