package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.autotruck.BaseAutoTruckTwinTestCase;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModel;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 *  pos on truck making changes for auto truck dispatcher.
 */
public class PosOnCheForAutoTruckDispatchSaTestSuite extends BaseAutoTruckTwinTestCase {

  //When both the yard doors belong to same ITV, then Pre-conditions for the asserts are
  //1. Qc is at landside - so salable trucks are 1,2
  //2. There are no prior wis linked to the wa/ite
  //3. All YC/RTG doors require salable trucks only
  @Test
  public void testSingleLoadWithSameDoorDir() {
    // The WA is created for the ocean WI, but the position is expected on the transfer WI linked
    // to it. The ocean WI keeps a null position in every test here.
    final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory
            .withSingleTrolleyAndSingleRtgBlock();
    final YardModel yardModel = modelBuilder.getYardModel();
    modelBuilder.createLoadMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));

    setupSingleTestDataModel(modelBuilder);
    Long wiGkey = modelBuilder.move(0).getWiGkey();

    ICoordinate toBin = modelBuilder.coordinate("T", 1, 1, 1);
    Long binGKey = modelBuilder.getYardModel().getCoordinateGkey(toBin);

    //Transfer wi is set as pending move kind - YC/RTG move . POS on truck should not set.
    Long rtgWiGkey = createTransferWi(binGKey, wiGkey, true);
    // Only an ITV_RECEIVE assignment gets a position in these tests. An ITV_DELIVER one leaves
    // both WIs null until its purpose is switched.
    Long itvReceiveGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey, WaMovePurposeEnum.ITV_RECEIVE);

    // Both WIs start with a null position, so any value seen later was set by
    // runSetPosOnTruckForWi.
    assertSingleWiPosOnTruck(rtgWiGkey, null);
    assertSingleWiPosOnTruck(wiGkey, null);

    // The call names the ocean WI, yet the assertions below check that only the linked transfer WI
    // gets a position.
    runSetPosOnTruckForWi(itvReceiveGkey, wiGkey);

    //RTG wi should be assigned position on truck
    assertSingleWiPosOnTruck(rtgWiGkey, "1");
    //Ocean wi should not be assigned position on truck
    assertSingleWiPosOnTruck(wiGkey, null);
  }

  @Test
  public void testSingleLoadWithDiffDoorDir() {
    // This setup and its expected results match testSingleLoadWithSameDoorDir step for step.
    final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory
            .withSingleTrolleyAndSingleRtgBlock();
    final YardModel yardModel = modelBuilder.getYardModel();
    modelBuilder.createLoadMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));

    setupSingleTestDataModel(modelBuilder);
    Long wiGkey = modelBuilder.move(0).getWiGkey();

    ICoordinate toBin = modelBuilder.coordinate("T", 1, 1, 1);
    Long binGKey = modelBuilder.getYardModel().getCoordinateGkey(toBin);

    //Transfer wi is set as pending move kind - YC/RTG move . POS on truck should not set.
    Long rtgWiGkey = createTransferWi(binGKey, wiGkey, true);
    Long itvReceiveGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey, WaMovePurposeEnum.ITV_RECEIVE);

    assertSingleWiPosOnTruck(rtgWiGkey, null);
    assertSingleWiPosOnTruck(wiGkey, null);

    runSetPosOnTruckForWi(itvReceiveGkey, wiGkey);

    //RTG wi should be assigned position on truck
    assertSingleWiPosOnTruck(rtgWiGkey, "1");
    //Ocean wi should not be assigned position on truck
    assertSingleWiPosOnTruck(wiGkey, null);
  }

  @Test
  public void testPosOnTruckForSingleItvDeliver() {
    //Test item which would be pos On-truck while running from deliver wi to receive wi.
    final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.
            withSingleTrolleyAndSingleRtgBlock();
    final YardModel yardModel = modelBuilder.getYardModel();
    modelBuilder.createLoadMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));
    setupSingleTestDataModel(modelBuilder);
    Long wiGkey = modelBuilder.move(0).getWiGkey();

    ICoordinate toBin = modelBuilder.coordinate("T", 1, 1, 1);
    Long binGKey = modelBuilder.getYardModel().getCoordinateGkey(toBin);

    //Transfer wi is set as pending move kind - YC/RTG move . POS on truck should not set.
    Long rtgWiGkey = createTransferWi(binGKey, wiGkey, true);
    // With ITV_DELIVER the first run must leave both positions null. That null baseline is what
    // the swap below is checked against.
    Long waGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey, WaMovePurposeEnum.ITV_DELIVER);

    assertSingleWiPosOnTruck(rtgWiGkey, null);
    assertSingleWiPosOnTruck(wiGkey, null);

    runSetPosOnTruckForWi(waGkey, wiGkey);

    //RTG wi should not be assigned position on truck
    assertSingleWiPosOnTruck(rtgWiGkey, null);
    //Ocean wi should not be assigned position on truck
    assertSingleWiPosOnTruck(wiGkey, null);

    //Simulate the swap
    session().openAndRun(() -> {
      // Changing the purpose on the same WA stands in for the deliver-to-receive swap. The second
      // run then gives the transfer WI position "1".
      WorkAssignment wa = WorkAssignment.hydrate(waGkey);
      Assert.assertNotNull(wa);
      wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
    });

    runSetPosOnTruckForWi(waGkey, wiGkey);

    //RTG wi should be pos 1
    assertSingleWiPosOnTruck(rtgWiGkey, "1");
    //Ocean wi should not be assigned position on truck
    assertSingleWiPosOnTruck(wiGkey, null);
  }

  @Test
  public void testPosOnCheNotSetWhenFromPosNotTz() {
    //Test to ensure, if from position is not transfer zone, pos on truck is null
    final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
    final YardModel yardModel = modelBuilder.getYardModel();
    modelBuilder.createLoadMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));
    setupSingleTestDataModel(modelBuilder);
    Long wiGkey = modelBuilder.move(0).getWiGkey();

    //Transfer wi from non transfer zone position
    ICoordinate toBin = modelBuilder.coordinate("A", 3, 1, 1);
    Long binGKey = modelBuilder.getYardModel().getCoordinateGkey(toBin);

    Long rtgWiGkey = createTransferWi(binGKey, wiGkey, true);
    Long itvReceiveGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey, WaMovePurposeEnum.ITV_RECEIVE);

    assertSingleWiPosOnTruck(rtgWiGkey, null);
    assertSingleWiPosOnTruck(wiGkey, null);

    runSetPosOnTruckForWi(itvReceiveGkey, wiGkey);

    //RTG wi should not be assigned position on truck
    assertSingleWiPosOnTruck(rtgWiGkey, null);
    //Ocean wi should not be assigned position on truck
    assertSingleWiPosOnTruck(wiGkey, null);
  }

  @Test
  public void testPosOnTruckNotSetForDischMoves() {
    //Test to ensure that pos on is not set for discharge moves.
    final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToSameRtgRow();
    setupTwinTestDataModel(modelBuilder);
    Long wiGkey1 = modelBuilder.move(0).getWiGkey();
    Long wiGkey2 = modelBuilder.move(1).getWiGkey();

    ICoordinate toBin1 = modelBuilder.coordinate("T", 1, 1, 1);
    // Both coordinates are the same bin, so both transfer WIs start from one transfer zone slot.
    ICoordinate toBin2 = modelBuilder.coordinate("T", 1, 1, 1);

    Long binGKey1 = modelBuilder.getYardModel().getCoordinateGkey(toBin1);
    Long binGKey2 = modelBuilder.getYardModel().getCoordinateGkey(toBin2);

    Long rtgWiGkey1 = createTransferWi(binGKey1, wiGkey1, false);
    Long rtgWiGkey2 = createTransferWi(binGKey2, wiGkey2, false);

    // For this twin discharge the expected positions stay null even though the WA purpose is
    // ITV_RECEIVE.
    Long itvReceiveGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

    assertTwinWisPosOnTruck(wiGkey1, wiGkey2, null, null);
    assertTwinWisPosOnTruck(rtgWiGkey1, rtgWiGkey2, null, null);

    runSetPosOnTruckForWi(itvReceiveGkey, wiGkey1);
    runSetPosOnTruckForWi(itvReceiveGkey, wiGkey2);

    assertTwinWisPosOnTruck(rtgWiGkey1, rtgWiGkey2, null, null);
    assertTwinWisPosOnTruck(wiGkey1, wiGkey2, null, null);
  }

  @Test
  public void testPosOnTruckFor40ftUnit() {
    //Test to ensure that pos on is set for a 40ft load move.
    final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
    final YardModel yardModel = modelBuilder.getYardModel();
    // createLoadMove, unlike createLoadMoveLength20, gives the 40ft unit. In this setup a 40ft
    // unit is expected at position "2", where a 20ft unit gets "1".
    modelBuilder.createLoadMove().withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));
    setupSingleTestDataModel(modelBuilder);

    Long wiGkey = modelBuilder.move(0).getWiGkey();

    ICoordinate toBin = modelBuilder.coordinate("T", 1, 1, 1);
    Long binGKey = modelBuilder.getYardModel().getCoordinateGkey(toBin);

    //Transfer wi is set as pending move kind - YC/RTG move . POS on truck should not set.
    Long rtgWiGkey = createTransferWi(binGKey, wiGkey, true);
    Long itvReceiveGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey, WaMovePurposeEnum.ITV_RECEIVE);

    assertSingleWiPosOnTruck(rtgWiGkey, null);
    assertSingleWiPosOnTruck(wiGkey, null);

    runSetPosOnTruckForWi(itvReceiveGkey, wiGkey);

    //RTG wi should be assigned position 2 on truck
    assertSingleWiPosOnTruck(rtgWiGkey, "2");
    //Ocean wi should not be assigned position on truck
    assertSingleWiPosOnTruck(wiGkey, null);
  }

  @Test
  public void testSetPosOnTruck() {
    //Test to ensure that pos on is set only for load moves for twin moves as well.
    final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();
    setupTwinTestDataModel(modelBuilder);
    Long wiGkey1 = modelBuilder.move(0).getWiGkey();
    Long wiGkey2 = modelBuilder.move(1).getWiGkey();
    Assert.assertNotNull(wiGkey1);
    Assert.assertNotNull(wiGkey2);

    // With PORTSIDE the first twin gets "3" and the second "1". The STARBOARD tests below expect
    // the same values, "3" for the first WI and "1" for the second.
    updateVesselBerthSide(wiGkey1, BerthSideTypeEnum.PORTSIDE);

    Long itvReceiveGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

    ICoordinate toBin1 = modelBuilder.coordinate("T", 1, 1, 1);
    ICoordinate toBin2 = modelBuilder.coordinate("T", 1, 1, 1);

    Long binGKey1 = modelBuilder.getYardModel().getCoordinateGkey(toBin1);
    Long binGKey2 = modelBuilder.getYardModel().getCoordinateGkey(toBin2);

    Long rtgWiGkey1 = createTransferWi(binGKey1, wiGkey1, true);
    Long rtgWiGkey2 = createTransferWi(binGKey2, wiGkey2, true);

    assertTwinWisPosOnTruck(wiGkey1, wiGkey2, null, null);
    assertTwinWisPosOnTruck(rtgWiGkey1, rtgWiGkey2, null, null);

    // Each WI is run and checked in turn. The first twin's transfer WI is expected at "3" before
    // the second is processed.
    runSetPosOnTruckForWi(itvReceiveGkey, wiGkey1);
    assertWiPosOnTruck(rtgWiGkey1, "3");

    runSetPosOnTruckForWi(itvReceiveGkey, wiGkey2);
    assertWiPosOnTruck(rtgWiGkey2, "1");

    //Ocean wis should not be assigned position on truck
    assertTwinWisPosOnTruck(wiGkey1, wiGkey2, null, null);

  }

  @Test
  public void testPosOnTruckWithoutPrevWi() {
    final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();
    setupTwinTestDataModel(modelBuilder);
    Long wiGkey1 = modelBuilder.move(0).getWiGkey();
    Long wiGkey2 = modelBuilder.move(1).getWiGkey();
    Assert.assertNotNull(wiGkey1);
    Assert.assertNotNull(wiGkey2);

    // Only the second twin has a transfer WI, and it still gets "1", so its position does not
    // depend on the first twin having one.
    updateVesselBerthSide(wiGkey1, BerthSideTypeEnum.STARBOARD);

    Long itvReceiveGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

    ICoordinate toBin1 = modelBuilder.coordinate("T", 1, 1, 1);
    ICoordinate toBin2 = modelBuilder.coordinate("T", 1, 1, 1);

    modelBuilder.getYardModel().getCoordinateGkey(toBin1);
    Long binGKey2 = modelBuilder.getYardModel().getCoordinateGkey(toBin2);

    //Transfer wi is created only for wigkey2
    Long rtgWiGkey2 = createTransferWi(binGKey2, wiGkey2, true);

    assertTwinWisPosOnTruck(wiGkey1, wiGkey2, null, null);
    assertWiPosOnTruck(rtgWiGkey2, null);

    runSetPosOnTruckForWi(itvReceiveGkey, wiGkey2);

    //Ocean wis should not be assigned position on truck
    assertTwinWisPosOnTruck(wiGkey1, wiGkey2, null, null);
    //RTG wi should be assigned position on truck
    assertWiPosOnTruck(rtgWiGkey2, "1");
  }

  @Test
  public void testPosOnTruckTwinWithoutPrevWi() {
    final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();
    setupTwinTestDataModel(modelBuilder);
    Long wiGkey1 = modelBuilder.move(0).getWiGkey();
    Long wiGkey2 = modelBuilder.move(1).getWiGkey();
    Assert.assertNotNull(wiGkey1);
    Assert.assertNotNull(wiGkey2);

    // Only the first twin has a transfer WI, and it still gets "3" without a transfer WI for the
    // second twin.
    updateVesselBerthSide(wiGkey1, BerthSideTypeEnum.STARBOARD);

    Long itvReceiveGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

    ICoordinate toBin1 = modelBuilder.coordinate("T", 1, 1, 1);
    ICoordinate toBin2 = modelBuilder.coordinate("T", 1, 1, 1);

    Long binGKey1 = modelBuilder.getYardModel().getCoordinateGkey(toBin1);
    modelBuilder.getYardModel().getCoordinateGkey(toBin2);

    //Transfer wi is created only for wigkey1
    Long rtgWiGkey1 = createTransferWi(binGKey1, wiGkey1, true);

    assertTwinWisPosOnTruck(wiGkey1, wiGkey2, null, null);
    assertWiPosOnTruck(rtgWiGkey1, null);

    runSetPosOnTruckForWi(itvReceiveGkey, wiGkey1);

    //Ocean wis should not be assigned position on truck
    assertTwinWisPosOnTruck(wiGkey1, wiGkey2, null, null);
    //RTG wi should be assigned position on truck
    assertWiPosOnTruck(rtgWiGkey1, "3");
  }

  /**
   * Runs the dispatcher step in its own session. A gkey that fails to hydrate fails the test here
   * instead of inside setAutoTruckPosOnCheForOutboundWi.
   */
  private void runSetPosOnTruckForWi(@NotNull final Long inWaGkey,
                                     @NotNull final Long inWiGkey) {
    session().openAndRun(() -> {
      WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
      Assert.assertNotNull(wa);
      WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
      Assert.assertNotNull(wi);

      ControlDispatcherPea.setAutoTruckPosOnCheForOutboundWi(wa, wi);
    });
  }
}
