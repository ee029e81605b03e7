/*
 * Tests that the rail auto-stow solver (RAS) stops planning hazardous 20' units onto one railcar
 * once more than one unit sharing it carries hazards. Each test follows the same steps. It loads a
 * layout and a moves scenario, marks units hazardous through setHazardsForUnit, and solves with
 * runSolver against the outbound train. It then checks the plans, flips another unit to hazardous
 * and solves again. setUp fills the static UF finder that setHazardsForUnit relies on, and it
 * purges the "RASTP" track plan so each test starts without leftover plans.
 */
package com.talbero.control.business.ras;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.imdg.ImdgClass;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This test suite is to verify the functionality of hazard validation in RAS.
 */
public class RasValidationHazardsSaTestSuite extends RasBaseTestCase {

    private static final Logger LOGGER = Logger.getLogger(RasValidationHazardsSaTestSuite.class);

    public RasValidationHazardsSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    private static final String TRAIN_ID = "RAS_TRAN_OUT";
    private static final String LAYOUT_XML = "testdata/rasdata/RasBasicLayout.xml";

    /**
     * Scenario with two 20' units and one 40' platform. With only one unit hazardous, both are
     * expected on RASRC1. Once both are hazardous, exactly one may be planned.
     */
    public void testHazardsSame40PlatformNob() {
        final String movesXml = "testdata/rasdata/RasPltf40Two20sMoves.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, movesXml);
        _data._avoidRailCarPlatformDuplication = true;

        initTestData();

        final String railcarId = "RASRC1";
        final String unitId1 = "RASU000001";
        final String unitId2 = "RASU000002";

        // Set hazards for unit1
        setHazardsForUnit("RASU000001");

        // Verify that both units are planned on the railcar
        runSolver(_data.get20FtUfvGKeys());
        verifyUnitPlanned(_ufv20sGKeys, "RASU000001", "RASRC1", null);
        verifyUnitPlanned(_ufv20sGKeys, "RASU000002", "RASRC1", null);
        // Between the two solves, purgeWis runs so the second run is judged without the plans made
        // by the first.
        purgeWis();

        // Set hazards for unit2
        setHazardsForUnit("RASU000002");

        // Verify that only one of the two hazardous units is planned
        runSolver(_data.get20FtUfvGKeys());
        // Both units now carry IMDG 4.1 hazards, so the test accepts either unit being planned but
        // not both.
        verifyOnlyOneUnitHasPlan(_ufv20sGKeys, "RASU000001", "RASU000002");
    }

    /**
     * Unit1 is solved on its own and its work instructions are then deleted, so only unit1 lacks a
     * plan when the second solve runs after unit2 turns hazardous.
     */
    public void testHazardsSame40PlatformPlanned() {
        final String movesXml = "testdata/rasdata/RasPltf40Two20sOnePlanned.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, movesXml);
        _data._avoidRailCarPlatformDuplication = true;

        initTestData();

        final String railcarId = "RASRC1";
        final String unitId1 = "RASU000001";
        final String unitId2 = "RASU000002";

        //Run solver to plan unit1 as Nob
        UnitYardVisit uyv1 = _data.getUnitYardVisits().get("RASU000001");
        Long ufv1GKey = uyv1.getUyvUfv().getUfvGkey();
        List<Long> ufv1GKeyList = Collections.singletonList(ufv1GKey);

        // Set hazards for unit1
        setHazardsForUnit("RASU000001");

        runSolver(ufv1GKeyList);
        verifyUnitPlanned(ufv1GKey, "RASRC1", null);
        // The deletes run inside a yard session, and flush pushes them to the database before the
        // session's work completes. throwIfError turns any failure in the lambda into a test
        // failure.
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> existingWis = _data.findExistingWorkInstructions(uyv1);
            for (WorkInstruction existingWi : existingWis) {
                HibernateApi.getInstance().delete(existingWi);
            }
            HibernateApi.getInstance().flush();
        }).throwIfError();

        // Set hazards for unit2
        setHazardsForUnit("RASU000002");

        // Verify solver won't plan unit1 anymore
        runSolver(ufv1GKeyList);
        // With unit2 hazardous alongside unit1 on the same railcar, the solver is expected to
        // leave unit1 unplanned.
        verifyUnitNotPlanned(ufv1GKeyList, "RASU000001");
    }

    /**
     * Same flow as the planned case, but with the on-board moves scenario. Here purgeWis, not a
     * manual delete, clears unit1's plan between the solves.
     */
    public void testHazardsSame40PlatformOb() {
        final String movesXml = "testdata/rasdata/RasPltf40Two20sOneOB.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, movesXml);
        _data._avoidRailCarPlatformDuplication = true;

        initTestData();

        final String railcarId = "RASRC1";
        final String unitId1 = "RASU000001";
        final String unitId2 = "RASU000002";

        // Run solver to plan unit1 as Nob
        UnitYardVisit uyv1 = _data.getUnitYardVisits().get("RASU000001");
        Long ufv1GKey = uyv1.getUyvUfv().getUfvGkey();
        List<Long> ufv1GKeyList = Collections.singletonList(ufv1GKey);

        // Set hazards for unit1
        setHazardsForUnit("RASU000001");

        runSolver(ufv1GKeyList);
        verifyUnitPlanned(ufv1GKey, "RASRC1", null);
        purgeWis();

        // Set hazards for unit2
        setHazardsForUnit("RASU000002");

        // Run solver again to see whether unit1 will be planned as Nob
        runSolver(Collections.singletonList(ufv1GKey));
        // Verify expected plan
        verifyUnitNotPlanned(ufv1GKeyList, "RASU000001");
    }

    /**
     * Three 40' platforms. Unit1 and unit3 are hazardous at first and unit1 still gets planned.
     * Making unit2 hazardous as well is expected to block unit1.
     */
    public void testHazardsThree40PlatformsOb() {
        final String movesXml = "testdata/rasdata/RasThree40Pltfs20Nob40Ob.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, movesXml);
        _data._avoidRailCarPlatformDuplication = true;

        initTestData();

        final String railcarId = "RASRC1";
        final String unitId1 = "RASU000001";
        final String unitId2 = "RASU400002";
        final String unitId3 = "RASU400003";

        // Set hazards for unit1
        setHazardsForUnit("RASU000001");

        // Set hazards for unit3
        setHazardsForUnit("RASU400003");

        // Run solver to see whether unit1 will be planned as Nob
        UnitYardVisit uyv1 = _data.getUnitYardVisits().get("RASU000001");
        Long ufv1GKey = uyv1.getUyvUfv().getUfvGkey();
        List<Long> ufv1GKeyList = Collections.singletonList(ufv1GKey);

        runSolver(ufv1GKeyList);
        verifyUnitPlanned(ufv1GKey, "RASRC1", null);
        purgeWis();

        // Set hazards for unit2
        setHazardsForUnit("RASU400002");
        // Verify expected plan
        runSolver(ufv1GKeyList);
        verifyUnitNotPlanned(ufv1GKeyList, "RASU000001");
    }

    /**
     * Finds the active unit for the equipment id and attaches a Hazards entity with one IMDG 4.1
     * item. It also sets the goods' hazardous flag. Requires setUp to have filled UF first.
     */
    private void setHazardsForUnit(@NotNull String inUnitId) {
        sessionForYard1111().invokeRunnable(() -> {
            Unit unit = UF.findActiveUnit(ContextHelper.getThreadComplex(), Equipment.findEquipment(inUnitId));
            assertNotNull(unit);

            Hazards hazards = Hazards.createHazardsEntity();
            // The second argument is the last four characters of the id, e.g. "RASU000001" gives
            // "0001". An id shorter than four characters would throw
            // StringIndexOutOfBoundsException.
            hazards.addHazardItem(ImdgClass.IMDG_41, inUnitId.substring(inUnitId.length() - 4));
            // ensureGoods is called before attaching, so a unit that has no goods record still
            // gets one to hold the hazards.
            final GoodsBase goodsBase = unit.ensureGoods();
            goodsBase.attachHazards(hazards);
            unit.getUnitGoods().setFieldValue(InventoryField.GDS_IS_HAZARDOUS, true);
        }).throwIfError();

    }

    /**
     * Static, so it is shared across all test instances. It is looked up only once, lazily, in
     * setUp.
     */
    private static UnitFinder UF = null;

    /**
     * Builds a solve context for the RAS_TRAN_OUT train visit, covering the given unit keys and
     * all railcar visits in the test data. It then solves with the default config provider and
     * fails the test if no completion event comes back.
     */
    private void runSolver(@NotNull List<Long> inUfvGKeys) {
        final Serializable tvGkey = _data.getTrainVisits().get(TRAIN_ID).getPrimaryKey();

        // Fake solve context for the outbound train's railcars
        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(
            tvGkey,
            inUfvGKeys,
            _data.getRailcarVisitsGKeys(),
            null,
            "RAILCAR",
            false);

        RailAutoStowSolveCompletionEvent event = runSolverWithDefaultConfigProvider(solveContext);
        // verify that we got some feedback for the solve
        assertNotNull(event);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The bean lookup happens only for the first test. Later instances reuse the cached
        // finder.
        if (UF == null) {
            UF = (UnitFinder)Roastery.getBean("unitFinder");
        }
        startHibernateAtYard1111();
        try {
            // endHibernate sits in finally so the session is closed even when the purge throws.
            RgcTestUtils.purgeTrackPlan("RASTP");
        } finally {
            endHibernate();
        }
    }

}
