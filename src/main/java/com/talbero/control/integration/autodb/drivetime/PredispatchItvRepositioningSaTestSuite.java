/*
 * Checks that predispatching repositioning for the carry vehicle of the default
 * vessel-discharge-on-AGV data sends it to a parallel buffer whose range type is UNALLOCATED. The
 * test method delegates to the base class's runDriveTimeEmulationTest, while the runMainTestMethod
 * and getData overrides supply the steps and data. The AGV is placed in one session, and the
 * dispatch and its checks run in a second.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PredispatchItvRepositioningSaTestSuite extends EciDriveTimeEmulationBaseTestCase {
    public PredispatchItvRepositioningSaTestSuite(@NotNull String inS) {
        super(inS);
        LOGGER.setLevel(Level.DEBUG);
    }

//------------------------------Main Test Methods-----------------------------------------------//

    public void testAgvIsRepositionedToInactivePb() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        runDriveTimeEmulationTest();
    }

    @Override
    protected void runMainTestMethod() {
        LOGGER.setLevel(Level.DEBUG);
        // Switches the yard model before the sessions below, so the waypoint and buffer lookups
        // run against that model.
        changeModelForYard1111("39184");
        startHibernateWithEciUser();
        Che agv = _testData.getCarryChe();
        // Placement is committed in its own session before the dispatch session starts.
        DriveTimeTestUtils.placeAgvInPosition(agv.getCheGkey(), _testData.getFetchCheName());
        endHibernate();
        startHibernateWithEciUser();
        IDriveDataProvider dtm = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
        // Asserts that the provider knows the QC waypoint by its name key before dispatch is
        // tried.
        IAhtWaypoint dtmQcWaypoint = dtm.getWaypoint(getQcWaypoint().getNameKey());
        assertNotNull(dtmQcWaypoint);

        //Trigger the SA
        try {
            // The predispatch has to create a work assignment; its drive instruction's position
            // gives the buffer that was chosen.
            WorkAssignment wa = getControlDispatcher().preDispatchItvRepositioningToNearbyBufferFor(agv);
            assertNotNull(wa);
            DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(wa);
            LocPosition diPosition = driveInstruction.getDiPosition();
            IParallelBufferDataProvider pbDataProvider = ((IParallelBufferDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider"));
            List<String> metafields = Arrays.asList("RANGE_TYPE");
            // Asks for only RANGE_TYPE on that one bin key and reads the first record of the
            // result.
            List<Map<String, Object>> pbData = pbDataProvider.getParallelBufferData(Arrays.asList(new Serializable[]{diPosition.getPosBin().getPrimaryKey()}), metafields);
            assertNotNull(pbData.get(0));
            Map pbRecord = pbData.get(0);
            IParallelBufferDataProvider.ParallelBufferRangeType rangeType = (IParallelBufferDataProvider.ParallelBufferRangeType) pbRecord.get("RANGE_TYPE");
            // The buffer the AGV is sent to must be unallocated.
            assertEquals(IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED, rangeType);
        } catch (BizViolation bv) {
            // A BizViolation from dispatch or lookup fails the test with its message instead of
            // propagating.
            fail(bv.getMessage());
        }

        endHibernate();
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {
        return BasicVesselDschOnAgvJobTestData.getDefaultData();
    }

    private static final Logger LOGGER = Logger.getLogger(PredispatchItvRepositioningSaTestSuite.class);
}
