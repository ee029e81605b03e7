/*
 * JUnit tests of the door-direction string that AgvToAscDoorDirectionUtil derives from an AGV work
 * instruction, for a vessel discharge and for an inter-block yard move. Each test builds a move
 * with a planned door direction and runs it through an inherited processing helper. It then loads
 * the move's work instruction in a session and compares the util's answer with the expected value:
 * planned SOUTH gives HIGHROW, NORTH gives LOWROW and ANY gives NA. Discharge tests use a
 * single-RTG-block model and inter-block tests a three-block model; each is built on first use and
 * kept in a field.
 */
package com.talbero.control.eci.autodb.harness;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.business.autotruck.doordir.BaseAutoTruckDoorDirectionTestCase;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.esb.autodb.util.AgvToAscDoorDirectionUtil;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Model creation, CHE setup, move creation, processing helpers and session() are inherited, not
 * defined here.
 */
public class AgvOrdersDoorDirectionSaTestSuite extends BaseAutoTruckDoorDirectionTestCase {

    /**
     * Discharge with planned door SOUTH, AFT on the vessel and ascending traffic; the helper is
     * given AFT and SOUTH, and the AGV order should read HIGHROW.
     */
    @Test
    public void testDischMoveWithPlannedDoorDirAsSouth() throws BizViolation {

        QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = createSingleVesselDischTestData(DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.AFT,
                TrafficDirectionEnum.ASCENDING);
        processSingleDischarge(_qcModelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.SOUTH);
        assertAgvDoorDirection(qcMove, "HIGHROW");
    }

    @Test
    public void testDischMoveWithPlannedDoorDirAsNorth() throws BizViolation {

        QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = createSingleVesselDischTestData(DoorDirectionEnum.NORTH,
                DoorDirectionEnum.AFT,
                TrafficDirectionEnum.ASCENDING);
        processSingleDischarge(_qcModelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.NORTH);
        assertAgvDoorDirection(qcMove, "LOWROW");
    }

    /**
     * The helper is given NORTH here too, as in the NORTH case, yet the assertion expects NA, so
     * the expected value follows the planned ANY.
     */
    @Test
    public void testDischMoveWithPlannedDoorDirAsAny() throws BizViolation {

        QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = createSingleVesselDischTestData(DoorDirectionEnum.ANY,
                DoorDirectionEnum.AFT,
                TrafficDirectionEnum.ASCENDING);
        processSingleDischarge(_qcModelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.NORTH);
        assertAgvDoorDirection(qcMove, "NA");
    }

    /**
     * Inter-block move with block direction SOUTH; the helper is given AFT, UNKNOWN and SOUTH, and
     * the expected HIGHROW matches the discharge case for planned SOUTH.
     */
    @Test
    public void testInterBlockMoveWithPlannedDoorDirAsSouth() throws BizViolation {

        QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = createSingleInterBlockTestData(DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.AFT, CompassDirectionEnum.SOUTH,
                TrafficDirectionEnum.ASCENDING);
        processInterBlockMoveAndAssertUfvDoorDir(_yardModelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.SOUTH);
        assertAgvDoorDirection(qcMove, "HIGHROW");
    }

    @Test
    public void testInterBlockMoveWithPlannedDoorDirAsNorth() throws BizViolation {

        QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = createSingleInterBlockTestData(DoorDirectionEnum.NORTH,
                DoorDirectionEnum.AFT, CompassDirectionEnum.SOUTH,
                TrafficDirectionEnum.ASCENDING);
        processInterBlockMoveAndAssertUfvDoorDir(_yardModelBuilder, DoorDirectionEnum.AFT, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.NORTH);
        assertAgvDoorDirection(qcMove, "LOWROW");
    }

    private void assertAgvDoorDirection(@NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inQcMove, @NotNull String inOrientation) {
        // The lookup by gkey and the util call run together inside one openAndRun; a missing work
        // instruction fails the assertNotNull before any direction is compared.
        session().openAndRun(() ->
                        {
                            WorkInstruction wi = WorkInstruction.hydrate(inQcMove.getWiGkey());
                            Assert.assertNotNull(wi);

                            String deliverOrderDoorDirection = AgvToAscDoorDirectionUtil.findInboundAscDoorDirectionFromAgvWi(wi);
                            Assert.assertEquals(inOrientation, deliverOrderDoorDirection);
                        }
        );
    }

    private QuayCraneInventoryModelBuilder.QcMoveBuilder createSingleVesselDischTestData(@NotNull DoorDirectionEnum inPlannedDoorDir, @NotNull DoorDirectionEnum inUfvDoorDirOnVessel,
                                                          @NotNull TrafficDirectionEnum inTrafficDirEnum) throws BizViolation {
        // Built once per instance and reused; each call still creates a new discharge move on that
        // model.
        if (_qcModelBuilder == null) {
            // First time in, create the data
            _qcModelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
            setCheModel(_qcModelBuilder);
        }
        // The block direction is fixed at SOUTH here; only the planned and vessel door directions
        // vary between tests.
        QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = createSingleDischargeMove(_qcModelBuilder, inPlannedDoorDir, inUfvDoorDirOnVessel, CompassDirectionEnum.SOUTH);
        // Traffic direction is applied to every block after the move is created.
        setTrafficDirection(_qcModelBuilder.getYardModel(), _qcModelBuilder.getAllBlocks(), inTrafficDirEnum);
        return qcMove;
    }

    private QuayCraneInventoryModelBuilder.QcMoveBuilder createSingleInterBlockTestData(@NotNull DoorDirectionEnum inPlannedDoorDir, @NotNull DoorDirectionEnum inCurrDoorDir,
                                                         @NotNull CompassDirectionEnum inBlockDirEnum, @NotNull TrafficDirectionEnum inTrafficDirEnum)
            throws BizViolation {
        if (_yardModelBuilder == null) {
            // Same build-on-first-use pattern as the discharge model, but with three RTG blocks,
            // kept in its own field apart from the discharge model.
            _yardModelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndThreeRtgBlocks();
            setCheModel(_yardModelBuilder);
        }
        return createSingleInterBlockMove(_yardModelBuilder, inPlannedDoorDir, inCurrDoorDir, inBlockDirEnum, inTrafficDirEnum);
    }

    /**
     * Protected so subclasses can use the models; each stays null until the first create call of
     * its kind.
     */
    protected QuayCraneInventoryModelBuilder _qcModelBuilder;
    protected QuayCraneInventoryModelBuilder _yardModelBuilder;

}
