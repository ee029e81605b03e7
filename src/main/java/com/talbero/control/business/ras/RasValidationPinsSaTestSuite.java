/*
 * Tests railcar pin validation in the rail auto-stow solver using a single 20' unit and railcar
 * RC2201. Each test sets the railcar's platform "1" pin geometry to ADJUSTABLE with
 * updateRailcarPinModel. It then changes the railcar visit's pin settings with
 * updatePinSettingsForRailcarId, solves, and checks whether the unit was planned. One test also
 * toggles the RAS_VALIDATE_RAILCAR_PINS setting and restores it to TRUE afterwards. setUp purges
 * the "RASTP" track plan inside a Hibernate session before each test.
 */
package com.talbero.control.business.ras;

import com.talbero.control.ControlConfig;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.rail.business.atoms.RailcarPinModelEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarPlatformDetails;
import com.talbero.rail.business.entity.RailcarVisit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This test suite is to verify the functionality of pin validation in RAS.
 */
public class RasValidationPinsSaTestSuite extends RasBaseTestCase {

    private static final Logger LOGGER = Logger.getLogger(RasValidationPinsSaTestSuite.class);

    public RasValidationPinsSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    private static final String TRAIN_ID = "RAS_TRAN_OUT";
    private static final String LAYOUT_XML = "testdata/rasdata/RasBasicLayout.xml";

    /**
     * With adjustable pins and the loaded pin settings, the unit is expected on RC2201. After the
     * settings become "--", the same unit is expected to stay unplanned.
     */
    public void testPinValidation() {
        final String movesXml = "testdata/rasdata/RasPltf40One20Moves.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, movesXml);
        _data._avoidRailCarPlatformDuplication = true;

        initTestData();

        final String unitId = "RASU000001";
        final String railcarId = "RC2201";

        updateRailcarPinModel("RC2201", RailcarPinModelEnum.ADJUSTABLE);

        runSolver();
        verifyUnitPlanned(_ufv20sGKeys, "RASU000001", "RC2201", null);

        // Change pin setting to "--"
        purgeWis();
        updatePinSettingsForRailcarId("RC2201", "--");

        // Run solver again to see whether the unit will be planned
        runSolver();
        // Verify expected plan
        verifyUnitNotPlanned(_ufv20sGKeys, "RASU000001");
    }

    /**
     * Shows that the "--" pin settings block planning only while RAS_VALIDATE_RAILCAR_PINS is
     * TRUE. With the setting FALSE, the same unit is planned on RC2201.
     */
    public void testValidateRailcarPinsSetting() {
        try {
            final String movesXml = "testdata/rasdata/RasPltf40One20Moves.xml";
            _data = new RgcSchedulerTestData(LAYOUT_XML, movesXml);
            _data._avoidRailCarPlatformDuplication = true;

            initTestData();

            final String unitId = "RASU000001";
            final String railcarId = "RC2201";

            updateRailcarPinModel(railcarId, RailcarPinModelEnum.ADJUSTABLE);

            // Change pin setting to "--"
            updatePinSettingsForRailcarId("RC2201", "--");
            updateSetting(ControlConfig.RAS_VALIDATE_RAILCAR_PINS, Boolean.TRUE);

            runSolver();
            // Verify expected plan
            verifyUnitNotPlanned(_data.getUfvGKeys(), "RASU000001");

            // Now run solver with RAS_VALIDATE_RAILCAR_PINS = false, this should plan 20' unit
            updateSetting(ControlConfig.RAS_VALIDATE_RAILCAR_PINS, Boolean.FALSE);
            runSolver();
            // Verify expected plan
            verifyUnitPlanned(_data.getUfvGKeys(), "RASU000001", "RC2201", null);
        } finally {
            // Runs in finally so the setting goes back to TRUE even when an assertion fails, and
            // later tests still see validation switched on.
            updateSetting(ControlConfig.RAS_VALIDATE_RAILCAR_PINS, Boolean.TRUE);
        }
    }

    /**
     * 80' platform case. With a 20' unit in slot 1B1 and "4040" pins, the 40' unit is expected in
     * 1B3. A further 20' unit in 1B4 should leave it unplanned.
     */
    public void notestPinValidation_80FtPltf_2ndSlot_40FtUnit() {
        final String movesXml = "testdata/rasdata/RasPltf80One40OnTp.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, movesXml);
        _data._avoidRailCarPlatformDuplication = true;

        initTestData();

        final String railcarId = "RC4201";

        updateRailcarPinModel("RC4201", RailcarPinModelEnum.ADJUSTABLE);

        // Place a 20' unit in slot 1B1
        create20ftUnitOnRailcar("RC4201", "RASU2001B1", "1B1");
        updatePinSettingsForRailcarId(railcarId, "4040");
        runSolver();

        // The 40' unit is expected in slot 1B3
        String unitId = "RASU400001";
        verifyUnitPlanned(_ufv40sGKeys.get(0), "RC4201", "1B3");
        purgeWis();

        // Place a 20' unit in slot 1B4 and run the solver again
        create20ftUnitOnRailcar("RC4201", "RASU2001B4", "1B4");
        updatePinSettingsForRailcarId(railcarId, "4040");
        runSolver();
        // Verify expected plan
        verifyUnitNotPlanned(unitId);
        purgeWis();
    }

    /**
     * Changes only platform "1" of the railcar. The platform's details object must exist, or
     * setPlfdPinGeometry throws NullPointerException.
     */
    private void updateRailcarPinModel(@NotNull String inRailcarId, @NotNull RailcarPinModelEnum inRailcarPinModelEnum) {
        sessionForYard1111().invokeRunnable(() -> {
            Railcar rc = Railcar.findRailcar(inRailcarId);
            // The Java assert keyword is checked only when the JVM runs with assertions enabled.
            // Otherwise a missing railcar surfaces later as a NullPointerException.
            assert (rc != null);

            RailcarPlatform pltf = RailcarPlatform.findRailcarPlatform("1", rc);
            assert (pltf != null);

            // platform details are expected to exist for the test railcars
            RailcarPlatformDetails platformDetails = pltf.getRcarplfRailcarPlatformDetails();
            platformDetails.setPlfdPinGeometry(inRailcarPinModelEnum);
        }).throwIfError();
    }

    private void updatePinSettingsForRailcarId(@NotNull String inRailcarId, @NotNull String inPinSettings) {
        sessionForYard1111().invokeRunnable(() -> {
            RailcarVisit rcv = _data.getRailcarVisit(inRailcarId);
            assert (rcv != null);

            // The same string is passed as both arguments of updatePinSettings.
            rcv.updatePinSettings(inPinSettings, inPinSettings);
        }).throwIfError();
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
