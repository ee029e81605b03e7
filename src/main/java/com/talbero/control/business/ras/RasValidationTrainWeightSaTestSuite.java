/*
 * Tests that the rail auto-stow solver respects a maximum train weight on the RAS_TRAN_OUT train.
 * It checks that both 20' units weigh 1900 kg. It then solves with three limits in turn and checks
 * which units got plans, with purgeWis between solves. runSolver builds a solve context for the
 * train visit, the given unit keys and all railcar visits. setUp purges the "RASTP" track plan
 * before each test.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This test suite is to verify the functionality of train weight validation in RAS.
 */
public class RasValidationTrainWeightSaTestSuite extends RasBaseTestCase {

    private static final Logger LOGGER = Logger.getLogger(RasValidationTrainWeightSaTestSuite.class);

    public RasValidationTrainWeightSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    private static final String TRAIN_ID = "RAS_TRAN_OUT";
    private static final String LAYOUT_XML = "testdata/rasdata/RasBasicLayout.xml";

    public void testTrainWeightValidation() {
        final String case_xml = "testdata/rasdata/RasPltf40Two20sMoves.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, case_xml);
        _data._avoidRailCarPlatformDuplication = true;

        initTestData();

        final String unitId1 = "RASU000001";
        final String unitId2 = "RASU000002";
        final UnitYardVisit uyv1 = _data.getUnitYardVisits().get("RASU000001");
        final UnitYardVisit uyv2 = _data.getUnitYardVisits().get("RASU000002");
        assertNotNull(uyv1);
        assertNotNull(uyv2);

        final Double unit1weight = uyv1.getUyvUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();
        final Double unit2weight = uyv2.getUyvUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();

        assertEquals((Double)1900d, unit1weight);
        assertEquals((Double)1900d, unit2weight);

        // (1900 + 1900) * 2 = 7600 kg leaves room for both units, so both are expected to be
        // planned.
        updateMaxTrainWeight(TRAIN_ID, (unit1weight + unit2weight) * 2d);
        runSolver(_ufv20sGKeys);
        verifyUnitPlanned(_ufv20sGKeys, "RASU000001", null, null);
        verifyUnitPlanned(_ufv20sGKeys, "RASU000002", null, null);

        purgeWis();
        // A 1900 kg limit fits exactly one unit, so either unit may be planned, but not both.
        updateMaxTrainWeight(TRAIN_ID, unit1weight);
        runSolver(_ufv20sGKeys);
        verifyOnlyOneUnitHasPlan(_ufv20sGKeys, "RASU000001", "RASU000002");

        purgeWis();
        // A null limit removes the cap, so both units are expected to be planned again.
        updateMaxTrainWeight(TRAIN_ID, null);
        runSolver(_ufv20sGKeys);
        verifyUnitPlanned(_ufv20sGKeys, "RASU000001", null, null);
        verifyUnitPlanned(_ufv20sGKeys, "RASU000002", null, null);
    }

    /**
     * Fails the test when the solve returns no completion event. It does not check the plans; the
     * callers do that.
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
        startHibernateAtYard1111();
        try {
            RgcTestUtils.purgeTrackPlan("RASTP");
        } finally {
            endHibernate();
        }
    }

}
