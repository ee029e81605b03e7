package com.talbero.control.business.autotruck.doordir;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import org.jetbrains.annotations.NotNull;
import org.junit.Before;
import org.junit.Test;

/**
 * Test Suite for testing door direction assignment logic for vessel discharge,
 * using {@link QuayCraneInventoryModelBuilder} to build the model.
 */
public class VesselDischSingleDoorDirSaTestSuite extends BaseAutoTruckDoorDirectionTestCase {

    //region Fields

    protected QuayCraneInventoryModelBuilder _modelBuilder;

    //endregion Fields

    //region Setup Methods

    @Before
    public void setup() {
        // The builder is made only once per instance; a later call reuses it unchanged.
        if (_modelBuilder != null) {
            return;
        }

        // One trolley and one RTG block. The builder is passed on through setCheModel before any
        // test data is created.
        _modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();

        setCheModel(_modelBuilder);
    }

    //endregion Setup Methods

    //region Tests

    /**
     * Test case to check the door direction assigned on the QuayCraneInvDecl during vessel discharge:
     * Case where both the transfer and the destination blocks have same asc traffic direction with door orientation South.
     * Ufv move door dir on ITV is FWD.
     *
     * @throws BizViolation
     */
    @Test
    public void testFwdOnTruckTrafficAsc() throws BizViolation {

        // A planned direction of ANY leaves the result to the ITV direction and the traffic: here
        // FWD with ASCENDING traffic gives SOUTH.
        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.FWD, DoorDirectionEnum.SOUTH);
    }

    /**
     * Test case to check the door direction assigned on the QuayCraneInvDecl during vessel discharge:
     * Case where both the transfer and the destination blocks have same asc traffic direction with door orientation South.
     * Ufv move door dir on ITV is AFT.
     *
     * @throws BizViolation
     */
    @Test
    public void testAftOnTruckTrafficAsc() throws BizViolation {

        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.NORTH);
    }

    /**
     * Test case to check the door direction assigned on the QuayCraneInvDecl during vessel discharge:
     * Case where both the transfer and the destination blocks have same desc traffic direction with door orientation South.
     * Ufv move door dir on ITV is FWD.
     *
     * @throws BizViolation
     */
    @Test
    public void testForwardOnTruckTrafficDesc() throws BizViolation {

        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING);
        // DESCENDING swaps the mapping: FWD now gives NORTH, and AFT gives SOUTH.
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.FWD, DoorDirectionEnum.NORTH);
    }

    /**
     * Test case to check the door direction assigned on the QuayCraneInvDecl during vessel discharge:
     * Case where both the transfer and the destination blocks have same desc traffic direction with door orientation South.
     * Ufv move door dir on ITV is AFT.
     *
     * @throws BizViolation
     */
    @Test
    public void testAftOnTruckTrafficDesc() throws BizViolation {

        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING);
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.SOUTH);
    }

    /**
     * Test case to check the door direction assigned on the QuayCraneInvDecl during vessel discharge:
     * Case where both the transfer and the destination blocks have same asc traffic direction with door orientation South.
     * Ufv move door dir on ITV is SOUTH.
     *
     * @throws BizViolation
     */
    @Test
    public void testSouthOnTruckTrafficAsc() throws BizViolation {

        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.SOUTH, TrafficDirectionEnum.ASCENDING);
        // A compass value already on the ITV is not passed through. Without a planned direction,
        // the result is UNKNOWN.
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.SOUTH, DoorDirectionEnum.UNKNOWN);
    }

    /**
     * Test case to check the door direction assigned on the QuayCraneInvDecl during vessel discharge:
     * Case where both the transfer and the destination blocks have same asc traffic direction with door orientation South.
     * Ufv move door dir on ITV is NORTH.
     *
     * @throws BizViolation
     */
    @Test
    public void testNorthOnTruckTrafficAsc() throws BizViolation {

        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.NORTH, TrafficDirectionEnum.ASCENDING);
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.NORTH, DoorDirectionEnum.UNKNOWN);
    }

    /**
     * Test case to check the door direction assigned on the QuayCraneInvDecl during vessel discharge:
     * Case where both the transfer and the destination blocks have same unknown traffic direction with door orientation South.
     * Ufv move door dir on ITV is AFT.
     *
     * @throws BizViolation
     */

    @Test
    public void testAftOnTruckTrafficUnknown() throws BizViolation {

        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.AFT, TrafficDirectionEnum.UNKNOWN);
        // UNKNOWN traffic fixes no orientation, so a known AFT still yields UNKNOWN.
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.UNKNOWN);
    }

    /**
     * Test case to check the door direction assigned on the QuayCraneInvDecl during vessel discharge:
     * Case where both the transfer and the destination blocks have same BOTH traffic direction with door orientation South.
     * Ufv move door dir on ITV is AFT.
     *
     * @throws BizViolation
     */
    @Test
    public void testAftOnTruckTrafficBoth() throws BizViolation {

        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.AFT, TrafficDirectionEnum.BOTH);
        // BOTH traffic gives UNKNOWN just as UNKNOWN traffic does.
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.UNKNOWN);
    }

    /**
     * Test case to check the door direction assigned on the QuayCraneInvDecl during vessel discharge:
     * Case where planned door direction for the ufv is set to SOUTH.
     * Both the transfer and the destination blocks have same asc traffic direction with door orientation South
     * Ufv move door dir on ITV is FWD
     * Assigned door dir is SOUTH.
     *
     * @throws BizViolation
     */
    @Test
    public void testForwardOnTruckTrafficAscPlannedDoorDirSouth() throws BizViolation {
        createSingleVesselDischTestData(DoorDirectionEnum.SOUTH, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.FWD, DoorDirectionEnum.SOUTH);
    }

    /**
     * Test case to check the door direction assigned on the QuayCraneInvDecl during vessel discharge:
     * Case where planned door direction for the ufv is set to SOUTH.
     * Both the transfer and the destination blocks have same asc traffic direction with door orientation South
     * Ufv move door dir on ITV is SOUTH
     * Assigned door dir is SOUTH.
     *
     * @throws BizViolation
     */
    @Test
    public void testSouthOnTruckTrafficAscPlannedDoorDirSouth() throws BizViolation {
        createSingleVesselDischTestData(DoorDirectionEnum.SOUTH, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);
        // The vessel direction here is FWD and the ITV direction is SOUTH. With a SOUTH plan the
        // result is SOUTH, whereas the same ITV value without a plan gives UNKNOWN in
        // testSouthOnTruckTrafficAsc.
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH);
    }

    /**
     * Test case to check door direction sent to optimization is derived from WI itself rather than UFV:
     * Case where arrival direction for the ufv is AFT on vessel.
     * Both the transfer and the destination blocks have same asc traffic direction with door orientation South
     * Ufv move door dir on ITV is FWD
     * Assigned door dir is SOUTH.
     *
     * @throws BizViolation
     */
    @Test
    public void testForwardOnTruckTrafficAscAftDirOnVessel() throws BizViolation {
        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);
        // The vessel direction AFT would give NORTH. Expecting SOUTH shows that the ITV direction
        // FWD is the one used.
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.FWD, DoorDirectionEnum.SOUTH);
    }
    /**
     * Test case to check door direction sent to optimization is derived from WI itself rather than UFV:
     * Case where arrival direction for the ufv is FWD on vessel.
     * Both the transfer and the destination blocks have same asc traffic direction with door orientation South
     * Ufv move door dir on ITV is AFT.
     * Assigned door dir is NORTH.
     *
     * @throws BizViolation
     */
    @Test
    public void testForwardOnTruckTrafficAscFwdDirOnVessel() throws BizViolation {
        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);
        // The reverse case: vessel FWD would give SOUTH, but the ITV AFT gives NORTH.
        processSingleDischarge(_modelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.NORTH);
    }

    /**
     * Test case to check door direction sent to optimization after the WI on the ITV is corrected:
     * Case where arrival direction for the ufv is AFT on vessel.
     * Both the transfer and the destination blocks have same asc traffic direction with door orientation South
     * Door dir on ITV stays AFT, carry position AFT.
     * Assigned door dir is NORTH.
     *
     * @throws BizViolation
     */
    @Test
    public void testCorrectWiOnItvNoChangeDdFwdFwd() throws BizViolation {
        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);
        // Arguments are the ITV direction before correction, the direction after correction, the
        // carry position, and the expected result.
        processSingleDischargeWithCorrectWiOnItv(_modelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, CarryPositionEnum.AFT, DoorDirectionEnum.NORTH);
    }

    /**
     * Test case to check door direction sent to optimization after the WI on the ITV is corrected:
     * Case where arrival direction for the ufv is AFT on vessel.
     * Both the transfer and the destination blocks have same asc traffic direction with door orientation South
     * Door dir on ITV is changed from AFT to FWD, carry position FWD.
     * Assigned door dir is SOUTH.
     *
     * @throws BizViolation
     */
    @Test
    public void testCorrectWiOnItvChangeDdAftToFwd() throws BizViolation {
        createSingleVesselDischTestData(DoorDirectionEnum.ANY, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);
        // Only the corrected FWD counts: the result is SOUTH, as for a plain FWD discharge, not
        // the NORTH that AFT would give.
        processSingleDischargeWithCorrectWiOnItv(_modelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, CarryPositionEnum.FWD, DoorDirectionEnum.SOUTH);
    }
    //endregion Tests

    //region Helpers


    private void createSingleVesselDischTestData(@NotNull DoorDirectionEnum inPlannedDoorDir,
                                                 @NotNull DoorDirectionEnum inUfvDoorDirOnVessel,
                                                 @NotNull TrafficDirectionEnum inTrafficDirEnum) throws BizViolation {
        // All blocks face SOUTH, and every NORTH or SOUTH expectation in this suite is worked out
        // from that.
        createSingleDischargeMove(_modelBuilder, inPlannedDoorDir, inUfvDoorDirOnVessel, CompassDirectionEnum.SOUTH);
        // The traffic direction is set on every block, so the transfer and destination blocks
        // always agree.
        setTrafficDirection(_modelBuilder.getYardModel(), _modelBuilder.getAllBlocks(), inTrafficDirEnum);
    }


    //endregion Helpers
}
