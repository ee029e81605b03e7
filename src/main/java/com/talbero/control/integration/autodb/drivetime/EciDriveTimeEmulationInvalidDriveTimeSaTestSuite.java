package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Small suite base test for testing drive times with an invalid ECI drive time as input.
 */
public class EciDriveTimeEmulationInvalidDriveTimeSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

    public EciDriveTimeEmulationInvalidDriveTimeSaTestSuite(@NotNull final String inName) {
        super(inName);
    }

    /**
     * Test that compares N4 and ECI drive time calculations but uses an invalid ECI drive time instead.
     *
     * @throws BizViolation If anything goes wrong in the test suite setup.
     */
    public void testEciDriveTimes() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        runDriveTimeEmulationTest();
    }

    @Override
    protected void runMainTestMethod() {
        changeModelForYard1111("39184");
        startHibernateWithEciUser();

        // Truncate the eci drivetime tables so that current data is gone.
        AutoDbDriveTimeEmulationHelper.truncateEciDriveTimeTables();

        // Insert an invalid driveTime status for this test.
        _dteh.emulateDriveTimeStatusInsert(getAgvWaypoint(), getWiOriginWsTpWaypoint(), -1.0d);

        // Invalidate the ECI drive data provider cache and wait until it is ready again.
        IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
        driveDataProvider.invalidate(ContextHelper.getThreadYardKey(), true);
        // The lookup below must not run before the reload, or it could read cached data from
        // before the -1.0 row was inserted.
        awaitEciDriveDataProviderCacheReady();

        // The N4 lookup takes no step state; the ECI lookup needs TOROWTOCOLLECTCNTR for the same
        // leg.
        double n4DriveTime = getN4DriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint());
        double eciDriveTime = getEciDriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

        LOGGER.info("----------------------------------------------------");
        LOGGER.info("n4DriveTime is " + n4DriveTime);
        LOGGER.info("eciDriveTime is " + eciDriveTime);
        LOGGER.info("----------------------------------------------------");

        // N4 still gives a normal time: 6.9 with a tolerance of 1.0, so anything from 5.9 to 7.9
        // passes.
        assertEquals(6.9D, n4DriveTime, 1.0);
        // The -1.0 status row must come back as IDriveModel.INVALID_DRIVE_TIME. The boxed compare
        // uses equals, with no tolerance.
        assertEquals(IDriveModel.INVALID_DRIVE_TIME, Double.valueOf(eciDriveTime));
        endHibernate();
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {
        return BasicInterBlockJobTestData.getTestData();
    }

    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationInvalidDriveTimeSaTestSuite.class);

}
