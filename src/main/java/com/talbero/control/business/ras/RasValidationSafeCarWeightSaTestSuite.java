/*
 * Tests that the rail auto-stow solver respects the safe weight stored on railcar RASRC1. Each
 * test first checks, in a yard session, that the scenario's units weigh exactly what the test
 * assumes. It then sets the railcar's safe weight through setRailcarSafeWeight, solves, and checks
 * which units got plans. purgeWis runs before every solve after the first.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This test suite is to verify the functionality of safe car weight validation in RAS.
 */
public class RasValidationSafeCarWeightSaTestSuite extends RasBaseTestCase {
    private static final Logger LOGGER = Logger.getLogger(RasValidationSafeCarWeightSaTestSuite.class);

    public RasValidationSafeCarWeightSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    private static final String LAYOUT_XML = "testdata/rasdata/RasBasicLayout.xml";

    /**
     * Both 20' units weigh 1900 kg. A limit of 950 admits neither, 1900 admits exactly one, and
     * 5700 admits both. A limit of 0 is treated as no limit, so both are planned.
     */
    public void testSafeCarWeightValidationForPlanned() {
        final String case_xml = "testdata/rasdata/RasPltf40Two20sMoves.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, case_xml);
        _data._avoidRailCarPlatformDuplication = true;

        initTestData();

        final double unitWeight = 1900;
        final String unitId1 = "RASU000001";
        final String unitId2 = "RASU000002";
        sessionForYard1111().invokeRunnable(() -> {
            UnitYardVisit uyv1 = _data.getUnitYardVisits().get("RASU000001");
            UnitYardVisit uyv2 = _data.getUnitYardVisits().get("RASU000002");
            assertNotNull(uyv1);
            assertNotNull(uyv2);

            Double unit1weightKg = uyv1.getUyvUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();
            Double unit2weightKg = uyv2.getUyvUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();

            // Check both have the same weight
            assertTrue(Double.compare(unit1weightKg, unitWeight) == 0);
            assertTrue(Double.compare(unit2weightKg, unitWeight) == 0);
        }).throwIfError();

        // Not safe to plan either one
        setRailcarSafeWeight(unitWeight / 2);
        runSolver();
        verifyUnitNotPlanned(_ufv20sGKeys.get(0));
        verifyUnitNotPlanned(_ufv20sGKeys.get(1));

        // Here only one unit will be planned
        purgeWis();
        // Safe to plan only one
        setRailcarSafeWeight(unitWeight);
        runSolver();
        verifyOnlyOneUnitHasPlan(_ufv20sGKeys, "RASU000001", "RASU000002");

        // Here two units will be planned
        purgeWis();
        // Safe to plan both
        setRailcarSafeWeight(unitWeight * 3);
        runSolver();
        verifyUnitPlanned(_ufv20sGKeys.get(0));
        verifyUnitPlanned(_ufv20sGKeys.get(1));

        // Here two units will be planned
        purgeWis();
        // No safe weight setting on the rail car
        setRailcarSafeWeight(0);
        runSolver();
        verifyUnitPlanned(_ufv20sGKeys.get(0));
        verifyUnitPlanned(_ufv20sGKeys.get(1));
    }

    /**
     * Unit2, at 25000 kg, is the unit already on board according to the comments below. Unit1, at
     * 1900 kg, can only be added when the limit covers both units, 26900 kg.
     */
    public void testSafeCarWeightValidationForOnBoard() {
        final String case_xml = "testdata/rasdata/RasPltf40Two20sOneOB.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, case_xml);
        _data._avoidRailCarPlatformDuplication = true;

        initTestData();

        final double unit1WeightKg = 1900;
        final double unit2WeightKg = 25000;
        final String unitId1 = "RASU000001";
        final String unitId2 = "RASU000002";
        sessionForYard1111().invokeRunnable(() -> {
            UnitYardVisit uyv1 = _data.getUnitYardVisits().get("RASU000001");
            UnitYardVisit uyv2 = _data.getUnitYardVisits().get("RASU000002");
            assertNotNull(uyv1);
            assertNotNull(uyv2);

            Double unit1ActualWeightKg = uyv1.getUyvUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();
            Double unit2ActualWeightKg = uyv2.getUyvUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();

            assertTrue(Double.compare(unit1ActualWeightKg, unit1WeightKg) == 0);
            assertTrue(Double.compare(unit2ActualWeightKg, unit2WeightKg) == 0);
        }).throwIfError();

        // Safe weight only covers unit2, so unit1 can't be planned
        setRailcarSafeWeight(unit2WeightKg);
        runSolver();
        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000001");

        // Safe limit enough for both units, so unit1 will be planned
        purgeWis();
        setRailcarSafeWeight(unit2WeightKg + unit1WeightKg);
        runSolver();
        verifyUnitPlanned(_ufv20sGKeys, "RASU000001", null, null);
    }

    /**
     * Writes the limit into RASRC1's railcar details in its own session. The solves that follow
     * then read the new value.
     */
    private void setRailcarSafeWeight(double inWeight) {
        sessionForYard1111().invokeRunnable(() -> {
            Railcar rc = Railcar.findRailcar("RASRC1");
            assertNotNull(rc);

            RailcarDetails rcd = rc.getRcarRailcarDetails();
            assertNotNull(rcd);
            rcd.setRcdSafeWeightKg(inWeight);
        }).throwIfError();
    }

}
