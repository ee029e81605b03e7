/*
 * Exercises the rail auto-stow solver on single platforms of different lengths, with mixes of 20ft
 * and 40ft, full and empty units. Each test loads the shared layout with its own moves file into
 * new RgcSchedulerTestData and sets _avoidRailCarPlatformDuplication before initTestData. It may
 * then adjust units or the railcar, runs the solver, and checks which units received plans on
 * which railcar. The validation tests solve twice, first with a sorted subset and then with the
 * remaining units, so the second run starts from the plans left by the first. setUp clears the
 * RASTP track plan before every test.
 */
package com.talbero.control.business.ras;

import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.control.business.atoms.RailAutoStowModeEnum;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RasBasicSaTestSuite extends RasBaseTestCase {

    public RasBasicSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Both 20ft units from the moves file are expected to be planned to RASRC1.
     */
    public void testPltf40Two20s() throws Exception {
        final String MOVES_XML = "testdata/rasdata/RasPltf40Two20sMoves.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, MOVES_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId = "RASRC1";
        String unitId1 = "RASU000001";
        String unitId2 = "RASU000002";

        runSolver();

        verifyUnitPlanned(_ufv20sGKeys, unitId1, railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys, unitId2, railcarId, null);
    }

    /**
     * All three 20ft units are expected on the single railcar RC3201.
     */
    public void testPltf60Three20s() throws Exception {
        final String MOVES_XML = "testdata/rasdata/RasPltf60EmptyThree20OnTp.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, MOVES_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId = "RC3201";
        String unitId1 = "RASU000001";
        String unitId2 = "RASU000002";
        String unitId3 = "RASU000003";

        runSolver();

        verifyUnitPlanned(_ufv20sGKeys, unitId1, railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys, unitId2, railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys, unitId3, railcarId, null);
    }

    /**
     * Gkeys are looked up and asserted before solving, so a unit missing from the moves file fails
     * here rather than inside the plan check.
     */
    public void testPltf60One20One40() throws Exception {
        final String MOVES_XML = "testdata/rasdata/RasPltf60One20One40.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, MOVES_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId = "RC3201";
        String unitId1 = "RLOD000001";
        String unitId2 = "RLOD400002";
        Long ufv1Gkey = getGKeyForUnitId(unitId1);
        Long ufv2Gkey = getGKeyForUnitId(unitId2);
        assertNotNull(ufv1Gkey);
        assertNotNull(ufv2Gkey);

        runSolver();

        verifyUnitPlanned(ufv1Gkey, railcarId, null);
        verifyUnitPlanned(ufv2Gkey, railcarId, null);
    }

    /**
     * All four 20ft units are expected on RC4201.
     */
    public void testPltf80Four20s() throws Exception {
        final String MOVES_XML = "testdata/rasdata/RasPltf80Four20s.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, MOVES_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId = "RC4201";
        String unitId1 = "RASU000001";
        String unitId2 = "RASU000002";
        String unitId3 = "RASU000003";
        String unitId4 = "RASU000004";

        runSolver();

        verifyUnitPlanned(_ufv20sGKeys, unitId1, railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys, unitId2, railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys, unitId3, railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys, unitId4, railcarId, null);
    }

    /**
     * Two 20ft units and one 40ft unit are expected together on RC4201.
     */
    public void testPltf80Two20sOne40() throws Exception {
        final String MOVES_XML = "testdata/rasdata/RasPltf80Two20sOne40.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, MOVES_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId = "RC4201";
        String unitId1 = "RASU000001";
        String unitId2 = "RASU000002";
        String unitId3 = "RASU400003";
        Long ufv1Gkey = getGKeyForUnitId(unitId1);
        Long ufv2Gkey = getGKeyForUnitId(unitId2);
        Long ufv3Gkey = getGKeyForUnitId(unitId3);
        assertNotNull(ufv1Gkey);
        assertNotNull(ufv2Gkey);
        assertNotNull(ufv3Gkey);

        runSolver();

        verifyUnitPlanned(ufv1Gkey, railcarId, null);
        verifyUnitPlanned(ufv2Gkey, railcarId, null);
        verifyUnitPlanned(ufv3Gkey, railcarId, null);
    }

    /**
     * Two of the four units are switched to freight kind MTY before solving, so the solver sees a
     * mix of full and empty units on three 40ft platforms.
     */
    public void testFullsAndEmpties() throws Exception {
        final String MOVES_XML = "testdata/rasdata/RasThree40PltfsFullsAndEmpties.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, MOVES_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId = "RC2203";
        String full40Id = "RASU400001";
        String full20Id = "RASU200002";
        String empty40Id = "RASU4E0003";
        String empty20Id = "RASU2E0004";

        Long full40Gkey = getGKeyForUnitId(full40Id);
        Long full20Gkey = getGKeyForUnitId(full20Id);
        Long empty40Gkey = getGKeyForUnitId(empty40Id);
        Long empty20Gkey = getGKeyForUnitId(empty20Id);
        assertNotNull(full40Gkey);
        assertNotNull(full20Gkey);
        assertNotNull(empty40Gkey);
        assertNotNull(empty20Gkey);

        // The yard visits come from _data, but their units are read and changed inside the yard
        // session.
        UnitYardVisit empty20uyv = _data.getUnitYardVisits().get(empty20Id);
        UnitYardVisit empty40uyv = _data.getUnitYardVisits().get(empty40Id);
        assertNotNull(empty20uyv);
        assertNotNull(empty40uyv);
        sessionForYard1111().invokeRunnable(() -> {

            Unit empty20unit = empty20uyv.getUyvUfv().getUfvUnit();
            Unit empty40unit = empty40uyv.getUyvUfv().getUfvUnit();
            assertNotNull(empty20unit);
            assertNotNull(empty40unit);

            // Both units are passed to saveOrUpdate in the same session that changed their freight
            // kind.
            empty20unit.updateFreightKind(FreightKindEnum.MTY);
            empty40unit.updateFreightKind(FreightKindEnum.MTY);

            HibernateApi.getInstance().saveOrUpdate(empty20unit);
            HibernateApi.getInstance().saveOrUpdate(empty40unit);
        }).throwIfError();

        runSolver();

        // Three of the four units are checked as planned to RC2203; the empty 20ft unit's outcome
        // is not asserted.
        verifyUnitPlanned(full40Gkey, railcarId, null);
        verifyUnitPlanned(full20Gkey, railcarId, null);
        verifyUnitPlanned(empty40Gkey, railcarId, null);
    }

    public void testFullsAndEmptiesSelection() throws Exception {
        final String MOVES_XML = "testdata/rasdata/RasPltf40FullsAndEmpties.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, MOVES_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId = "RC2201";
        // The 40ft unit is placed on slot 1B1 before the empties are marked and before solving, so
        // the solver starts with that platform occupied.
        create40ftUnitOnRailcar("RC2201", "RASU4ONB01", "1B1");

        String full40Id = "RASU400001";
        String full20Id = "RASU200002";
        String empty40Id = "RASU4E0003";
        String empty20Id = "RASU2E0004";

        Long full40Gkey = getGKeyForUnitId(full40Id);
        Long full20Gkey = getGKeyForUnitId(full20Id);
        Long empty40Gkey = getGKeyForUnitId(empty40Id);
        Long empty20Gkey = getGKeyForUnitId(empty20Id);
        assertNotNull(full40Gkey);
        assertNotNull(full20Gkey);
        assertNotNull(empty40Gkey);
        assertNotNull(empty20Gkey);

        UnitYardVisit empty20uyv = _data.getUnitYardVisits().get(empty20Id);
        UnitYardVisit empty40uyv = _data.getUnitYardVisits().get(empty40Id);
        assertNotNull(empty20uyv);
        assertNotNull(empty40uyv);
        sessionForYard1111().invokeRunnable(() -> {

            Unit empty20unit = empty20uyv.getUyvUfv().getUfvUnit();
            Unit empty40unit = empty40uyv.getUyvUfv().getUfvUnit();
            assertNotNull(empty20unit);
            assertNotNull(empty40unit);

            empty20unit.updateFreightKind(FreightKindEnum.MTY);
            empty40unit.updateFreightKind(FreightKindEnum.MTY);

            HibernateApi.getInstance().saveOrUpdate(empty20unit);
            HibernateApi.getInstance().saveOrUpdate(empty40unit);
        }).throwIfError();

        runSolver();
        
        // the platform is already occupied by a 40ft unit
        verifyUnitNotPlanned(full40Gkey);
        // All four candidates, whether full or empty and whatever their length, are expected to
        // stay unplanned.
        verifyUnitNotPlanned(full20Gkey);
        verifyUnitNotPlanned(empty40Gkey);
        verifyUnitNotPlanned(empty20Gkey);

    }

    /**
     * Splits the units three and one. The first run gets the three lowest gkeys, and all of them
     * must land on RC3201. The second run gets only the fourth unit, which stays unplanned while
     * three units are already on the railcar.
     */
    public void testRas60PltfValidation1() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, ONE_60_PLTF_FOUR_20);
        _data._avoidRailCarPlatformDuplication = true;
        
        initTestData();

        String railcarId = "RC3201";
        assertEquals("There should be 4 20ft containers", 4, _ufv20sGKeys.size());

        // Sorting makes the subsets deterministic, so the lowest gkeys always go to the first run
        // and the rest to the second.
        Collections.sort(_ufv20sGKeys);
        List<Long> ufvList = _ufv20sGKeys.subList(0,3);
        
        // Only ufvList is offered to the solver, so the fourth unit cannot receive a plan in this
        // run.
        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey,
                ufvList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);

        runSolverWithDefaultConfigProvider(solveContext);
        
        verifyUnitPlanned(ufvList.get(0), railcarId, null);
        verifyUnitPlanned(ufvList.get(1), railcarId, null);
        verifyUnitPlanned(ufvList.get(2), railcarId, null);

        // positional comparisons only valid if units are selected in the same order as the run data
        verifyUnitNotPlanned(_ufv20sGKeys.get(3));

        // add the remaining so validation can be done
        solveContext = new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys.subList(3, 4),
                _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);

        // The second context offers only the fourth gkey (subList(3, 4)), and it is still expected
        // to remain unplanned.
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitNotPlanned(_ufv20sGKeys.get(3));
    }

    /**
     * Splits the units two and two. After the first run plans the two lowest gkeys, the second run
     * is offered the other two and plans only the third, again ending with three units on RC3201.
     */
    public void testRas60PltfValidation2() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, ONE_60_PLTF_FOUR_20);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId = "RC3201";
        assertEquals("There should be 4 20ft containers", 4, _ufv20sGKeys.size());

        Collections.sort(_ufv20sGKeys);
        List<Long> ufvList = _ufv20sGKeys.subList(0, 2);

        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey,
                ufvList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);

        runSolverWithDefaultConfigProvider(solveContext);

        verifyUnitPlanned(ufvList.get(0), railcarId, null);
        verifyUnitPlanned(ufvList.get(1), railcarId, null);
        // Units not offered in the first run must have no plan yet, whatever their position in the
        // sorted list.
        verifyUnitNotPlanned(_ufv20sGKeys.get(2));
        verifyUnitNotPlanned(_ufv20sGKeys.get(3));

        // positional comparisons only valid if units are selected in the same order as the run data

        // add the remaining so validation can be done
        solveContext = new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys.subList(2, 4),
                _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);

        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_ufv20sGKeys.get(2), railcarId, null);
        verifyUnitNotPlanned(_ufv20sGKeys.get(3));
    }

    /**
     * Splits the units one and three. One unit is planned first; of the remaining three, the
     * second and third are planned and the fourth is not. Every split of ONE_60_PLTF_FOUR_20
     * therefore ends with three units on RC3201.
     */
    public void testRas60PltfValidation3() {
        _data = new RgcSchedulerTestData(LAYOUT_XML, ONE_60_PLTF_FOUR_20);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId = "RC3201";
        assertEquals("There should be 4 20ft containers", 4, _ufv20sGKeys.size());

        Collections.sort(_ufv20sGKeys);
        List<Long> ufvList = _ufv20sGKeys.subList(0, 1);

        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey,
                ufvList, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);

        runSolverWithDefaultConfigProvider(solveContext);

        verifyUnitPlanned(ufvList.get(0), railcarId, null);
        verifyUnitNotPlanned(_ufv20sGKeys.get(1));
        verifyUnitNotPlanned(_ufv20sGKeys.get(2));
        verifyUnitNotPlanned(_ufv20sGKeys.get(3));

        // positional comparisons only valid if units are selected in the same order as the run data

        // add the remaining so validation can be done
        solveContext = new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys.subList(1, 4),
                _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);

        // The second run is offered three units but has room for only two more, so planning stops
        // at the third sorted gkey.
        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitPlanned(_ufv20sGKeys.get(1), railcarId, null);
        verifyUnitPlanned(_ufv20sGKeys.get(2), railcarId, null);
        verifyUnitNotPlanned(_ufv20sGKeys.get(3));
    }

    /**
     * Two 40ft units share one railcar. The first run offers both and plans only the lower gkey;
     * the second run offers just the other unit, which still gets no plan.
     */
    public void testRas60PltfValidation4() {
        final String MOVES_XML = "testdata/rasdata/RasPltf60Two40.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, MOVES_XML);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        String railcarId = "RC3201";
        assertEquals("There should be 2 40ft containers", 2, _ufv40sGKeys.size());

        // Sorting fixes which of the two 40ft units is the one expected to be planned.
        Collections.sort(_ufv40sGKeys);

        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey,
                _ufv40sGKeys, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);

        runSolverWithDefaultConfigProvider(solveContext);

        verifyUnitPlanned(_ufv40sGKeys.get(0), railcarId, null);
        verifyUnitNotPlanned(_ufv40sGKeys.get(1));

        // subList(1, 2) holds only the second 40ft unit, so the second run cannot re-plan the
        // first one.
        List<Long> ufvList = _ufv40sGKeys.subList(1, 2);
        solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList, _data.getRailcarVisitsGKeys(), null,
                RailAutoStowModeEnum.RAILCAR.getKey(), false);

        runSolverWithDefaultConfigProvider(solveContext);
        verifyUnitNotPlanned(_ufv40sGKeys.get(1));
    }

    @Override
    protected void setUp() throws Exception {
        // The track plan purge runs in its own Hibernate session, ended in the finally block even
        // when the purge throws.
        super.setUp();
        startHibernateAtYard1111();
        try {
            RgcTestUtils.purgeTrackPlan("RASTP");
        } finally {
            endHibernate();
        }
    }

    /**
     * Layout shared by every test; each test pairs it with its own moves file.
     */
    private static final String LAYOUT_XML = "testdata/rasdata/RasBasicLayout.xml";
    /**
     * Moves file used by the three validation tests that split four 20ft units across two solver
     * runs.
     */
    private static final String ONE_60_PLTF_FOUR_20 = "testdata/rasdata/RasPltf60Four20.xml";

    protected static final String TRAIN_ID = "RAS_TRAN_OUT";

    private static final Logger LOGGER = Logger.getLogger(RasBasicSaTestSuite.class);
}
