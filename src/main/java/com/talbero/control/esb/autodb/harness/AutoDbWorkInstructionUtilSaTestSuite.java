/*
 * Checks three results of AutoDbWorkInstructionUtil against a quay crane inventory model with a
 * single trolley and a single RTG block, in which a 20-length discharge move goes to yard position
 * A/1/1/1. Each test builds its model, persists it with harness().writeModel, and only then opens
 * a session, where entities are reloaded by the gkeys that the builders recorded. Two tests attach
 * a UTR-kind CHE to the move in different ways and expect the ASC peer vehicle type to be (short)
 * 2 for an inbound transfer. The third test assigns an AGV and checks the ECI WI origin written
 * into a ValueObject.
 */
package com.talbero.control.esb.autodb.harness;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.eci.MockEciFixture;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;

import junit.framework.TestCase;

import org.junit.Test;

public class AutoDbWorkInstructionUtilSaTestSuite extends BaseN4Test {
    @Override
    protected Collection<TestFixture> getFixtures() {
        // MockEciFixture.AUTODB_FIXTURE is listed with the yard, CHE, work instruction and crane
        // inventory fixtures, so the code under test runs against the AutoDB mock ECI setup.
        return ImmutableList.of(YardFixture.INSTANCE, CheFixture.INSTANCE, WorkInstructionFixture.INSTANCE, CraneInventoryFixture.INSTANCE, MockEciFixture.AUTODB_FIXTURE);
    }

    @Test
    public void testAscPeerVehicleTypeForInboundUtrWithRtgMoveUsingTwoWiModel() throws BizViolation {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder utrModel = modelBuilder.getCheModel().createChe(CheKindEnum.ITV);
        QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));
        // Writing the model must come before openAndRun, because the session looks up the work
        // instruction and CHE by gkeys that exist only once the model is persisted.
        harness().writeModel(modelBuilder);
        session().openAndRun(() -> {
            WorkInstruction utrWi = (WorkInstruction) getEntity(WorkInstruction.class, qcMove.getWiGkey());
            TestCase.assertNotNull(utrWi);
            Che utrChe = (Che) getEntity(Che.class, utrModel.getCheGkey());
            TestCase.assertNotNull(utrChe);
            // In the two-WI model the UTR is linked to the discharge WI as its ITV, and a second
            // WI is then created for the same unit visit and work queue.
            utrWi.updateWiItv(utrChe);
            // The arguments 2d and 1 are passed as given; the assertion below is made on this new
            // WI, not on the one that carries the UTR.
            WorkInstruction rtgWi = WorkInstruction.createWorkInstruction(utrWi.getWiUyv(), 2d, utrWi.getWiWorkQueue(), 1);
            TestCase.assertNotNull(rtgWi);
            // The false argument selects the inbound transfer direction, and the expected result
            // is (short) 2.
            TestCase.assertEquals("unexpected ASC peer vehicle type", (short) 2, AutoDbWorkInstructionUtil.getAscPeerVehicleTypeForWiAndTransferDirection(rtgWi, false));
        });
    }

    @Test
    public void testAscPeerVehicleTypeForInboundUtrWithRtgMoveUsingSingleWiModel() throws BizViolation {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder utrModel = modelBuilder.getCheModel().createChe(CheKindEnum.ITV);
        QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));
        harness().writeModel(modelBuilder);
        session().openAndRun(() -> {
            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, qcMove.getWiGkey());
            TestCase.assertNotNull(wi);
            Che utrChe = (Che) getEntity(Che.class, utrModel.getCheGkey());
            TestCase.assertNotNull(utrChe);
            // In the single-WI model no ITV is set; instead the UTR's CHE id is stored as the WI's
            // assigned chassis id, and the util is still expected to return (short) 2.
            wi.updateAssignedChassisId(utrChe.getCheId().toString());
            TestCase.assertEquals("unexpected ASC peer vehicle type", (short) 2, AutoDbWorkInstructionUtil.getAscPeerVehicleTypeForWiAndTransferDirection(wi, false));
        });
    }

    /**
     * Validates that a well-formed ECI WI origin is generated for a discharge move whose position on vessel
     * has 7 characters.
     */
    @Test
    public void testEciWiOriginWith7CharVesselPosition() throws BizViolation {

        // Build yard model
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
        YardModel yardModel = modelBuilder.getYardModel();

        // Build QC / Vessel model
        QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = modelBuilder.createDischargeMoveLength20()
                .withPosOnVessel("0102011")
                .withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));
        // The AGV is created after the move on the same CHE model, so writeModel persists both
        // together.
        CheBuilder agvModel = modelBuilder.getCheModel().createAgv();

        harness().writeModel(modelBuilder);

        session().openAndRun(() -> {
            WorkInstruction agvWi = (WorkInstruction) getEntity(WorkInstruction.class, qcMove.getWiGkey());
            TestCase.assertNotNull(agvWi);
            Che agv = (Che) getEntity(Che.class, agvModel.getCheGkey());
            TestCase.assertNotNull(agv);
            // The work assignment uses ITV_RECEIVE with status UNKNOWN and is linked to the WI
            // before the AGV is set as its ITV.
            WorkAssignment itvWa = WorkAssignment.create(agv, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_RECEIVE);
            agvWi.updateWiItvWorkAssignment(itvWa);
            agvWi.updateWiItv(agv);
            // The ValueObject is keyed by the WorkInstruction class name and is given the same
            // ITV_RECEIVE move purpose; calculatePositionsForWi writes its results into this
            // object.
            ValueObject valueObject = new ValueObject(WorkInstruction.class.getName());
            valueObject.setFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.ITV_RECEIVE);
            AutoDbWorkInstructionUtil.calculatePositionsForWi(valueObject, agvWi, agv);
            String wiOrigin = (String) valueObject.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);
            // The expected origin is "QCTP." followed by the crane's CHE name, so the 7-character
            // vessel position "0102011" must not appear in the origin.
            String expectedOrigin = "QCTP." + modelBuilder.getCrane().getCheName();
            TestCase.assertEquals(expectedOrigin, wiOrigin);

        });
    }

    private static final String WRONG_VEHICLE_TYPE = "unexpected ASC peer vehicle type";
}
