/*
 * Compares the drive time reported through ECI with the N4 drive time for the first discharge
 * record loaded from the double banking virtual POW test data. Both times use the AGV waypoint to
 * QC waypoint route for the same job step state, and both are read in one session. Each value must
 * lie in the valid drive time range, and the two must differ.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * drive data test for Double Banking With Virtual Pow Name.
 * <p/>
 */
public class EciDriveTimeDoubleBankingVirtualPowSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

    public EciDriveTimeDoubleBankingVirtualPowSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    public void testEciDriveTimes() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        runDriveTimeEmulationTest();
    }

    @Override
    protected void runMainTestMethod() {
        LOGGER.setLevel(Level.DEBUG);
        // Uses the same model change as the quayside cache deletion suite before running the
        // comparison.
        changeModelForYard1111("39184");
        runTestForDoubleBankingVirtualPowName();
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {
        // Only the first record parsed from this XML file is used as the test data.
        String testDbDataXml = "testdata/steadystate/DoubleBankingVirtualPowDschData.xml";
        List<BasicVesselDschOnAgvJobTestData> dschDataList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
        dschDataList.addAll(VesselDischargeTestDataProvider.getTestData(testDbDataXml));
        // An empty list fails here instead of throwing from get(0).
        assertFalse(dschDataList.isEmpty());
        return dschDataList.get(0);
    }

    // -----------------------------------------------------------------------------
    // Private
    // -----------------------------------------------------------------------------

    private void runTestForDoubleBankingVirtualPowName() {
        startHibernateWithEciUser();

        double eciDriveTimeWsToQC = getEciDriveTime(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        double n4DriveTimeWsToQc = getN4DriveTime(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

        LOGGER.info("--------------------------------------------");
        LOGGER.info("runTestForDriveTimes()");
        LOGGER.info("eciDriveTimeWsToQC is " + eciDriveTimeWsToQC);
        LOGGER.info("n4DriveTimeWsToQc is " + n4DriveTimeWsToQc);
        LOGGER.info("--------------------------------------------");

        assertDriveTimeInValidRange(eciDriveTimeWsToQC);
        assertDriveTimeInValidRange(n4DriveTimeWsToQc);
        // The check uses exact inequality, so equal values fail the test even when both are in
        // range.
        assertTrue((eciDriveTimeWsToQC != n4DriveTimeWsToQc));

        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeDoubleBankingVirtualPowSaTestSuite.class);
}
