package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Scenario test for transfer zone decking of twin load moves. Every step runs in its own Hibernate
 * session opened at yard 1111, so entities are reloaded by primary key after each endHibernate
 * instead of being reused.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

  /**
   * Feeds ASC lift and land events to the control logic so the ASC moves can be completed without
   * a machine.
   */
  private final AscTasks _ascTasks = new AscTasks();

  /**
   * Creates outbound transfer zone WIs for four pairs of twin load containers in the WC transfer zone,
   * lifting and landing the ASC moves between the AGV dispatches, and checks the chosen transfer zone
   * positions.
   *
   * @throws com.talbero.framework.util.BizViolation
   */
  public void testCreateOutboundTransferZoneOpportunisticTwinWorkInstruction1() throws BizViolation {

    // Declared outside the try so the finally block can purge the units by these ids whether or
    // not the test fails.
    final String equipmentId1 = "TEST0C01";
    final String equipmentId2 = "TEST0C02";
    final String equipmentId3 = "TEST0C03";
    final String equipmentId4 = "TEST0C04";
    final String equipmentId5 = "TEST0C05";
    final String equipmentId6 = "TEST0C06";
    final String equipmentId7 = "TEST0C07";
    final String equipmentId8 = "TEST0C08";

    try {
      startHibernateAtYard1111();

      // Set up Block-TZ pair.
      DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

      FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
      fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
      blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);

      fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
      fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
      blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);
      // findOrCreateStackBlock can return a block left by an earlier run, so its old associations
      // are purged first. The ASC block then has exactly one association, to WC at ROWHIGH.
      YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
      YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock,
          TZBlockAssociationEnum.ROWHIGH);
      endHibernate();
      // End of setting up Block-TZ pair.

      // Run Block-TZ pair through stack status setup.
      startHibernateAtYard1111();

      // Initialize stack status for WC and allow WS moves there.
      ControlTestUtils.initializeStackStatusForBlock("WC");
      setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
      endHibernate();

      startHibernateAtYard1111();
      // Allow WS moves for WC.
      setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

      // Set the TP rack statuses for the whole end row of WC.
      setTPRackStatusesForWholeEndTZRow("WC", "04");  // Using WC for test.

      // Temporarily block the first column of the TZ with decking status.
      YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
          StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

      // End of stack status setup for Block-TZ pair.

      // Set up and create 8 WIs for outbound containers from the 0C ASC block.
      WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1",
          _qcCheKey, "0011.1", equipmentId1, null, "0C", true);
      WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1",
          _qcCheKey, "0012.1", equipmentId2, null, "0C", true);
      WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1",
          _qcCheKey, "0013.1", equipmentId3, null, "0C", true);
      WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1",
          _qcCheKey, "0014.1", equipmentId4, null, "0C", true);
      WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00102.1",
          _qcCheKey, "0031.1", equipmentId5, null, "0C", true);
      WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00302.1",
          _qcCheKey, "0032.1", equipmentId6, null, "0C", true);
      WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00103.1",
          _qcCheKey, "0033.1", equipmentId7, null, "0C", true);
      WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00303.1",
          _qcCheKey, "0034.1", equipmentId8, null, "0C", true);

      // Verify the WIs have been created and store their keys for later operations.
      assertNotNull(loadWi1);
      assertNotNull(loadWi2);
      assertNotNull(loadWi3);
      assertNotNull(loadWi4);
      assertNotNull(loadWi5);
      assertNotNull(loadWi6);
      assertNotNull(loadWi7);
      assertNotNull(loadWi8);

      // Forward door preferred for all WIs.
      loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi4.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi5.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi6.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi7.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi8.updateWiDoorDirection(DoorDirectionEnum.FWD);

      // Each twin pair shares a door direction: pairs (1,2) and (5,6) face EAST, pairs (3,4) and
      // (7,8) face WEST. All eight WIs prefer FWD.
      loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
      loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
      loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
      loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
      loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

      // Keys are read while the entities are still attached to this session, and later sessions
      // reload from them. Only the first WI of each pair gets a UFV key, because only that unit's
      // ASC move is driven below. Both unit yard visit keys are needed for the AGV dispatch.
      Serializable _wi1Key = loadWi1.getPrimaryKey();
      Serializable _wi2Key = loadWi2.getPrimaryKey();
      Serializable ufv1Key = loadWi1.getWiUfv().getPrimaryKey();
      Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
      Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();

      Serializable _wi3Key = loadWi3.getPrimaryKey();
      Serializable _wi4Key = loadWi4.getPrimaryKey();
      Serializable ufv3Key = loadWi3.getWiUfv().getPrimaryKey();
      Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
      Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();

      Serializable _wi5Key = loadWi5.getPrimaryKey();
      Serializable _wi6Key = loadWi6.getPrimaryKey();
      Serializable ufv5Key = loadWi5.getWiUfv().getPrimaryKey();
      Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();
      Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();

      Serializable _wi7Key = loadWi7.getPrimaryKey();
      Serializable _wi8Key = loadWi8.getPrimaryKey();
      Serializable ufv7Key = loadWi7.getWiUfv().getPrimaryKey();
      Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();
      Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();

      endHibernate();

      // First test outbound opportunistic TO creation.
      startHibernateAtYard1111();
      // This list and the reservation collection are reused and cleared before each later call.
      List<WorkInstruction> workInstructions = new ArrayList<>();
      loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi1Key);

      workInstructions.add(loadWi1);

      Collection<QueueJob> updatedReservations = new ArrayList<>();
      // This first call passes an undefined transfer type request. The later calls pass
      // asynchronous requests, with true only for the fifth WI.
      List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(workInstructions, null,
          updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null,
          null, QueueJob.JobUrgency.UNDEFINED);

      // get(0) throws if no transfer WI came back. With the first TZ column temp-blocked the
      // expected bin is WC0432. Each later request blocks one more column and expects the next
      // bin: WC0433, WC0434, WC0435.
      assertEquals("WC0432", tzWiList.get(0).getWiToPosition().getPosBin().getAbnName());
      endHibernate();

      // Set up the ASC and the AGVs.
      startHibernateAtYard1111();
      ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");

      PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

      // The ASC is given zones on both the ASC block and its TZ block, so it can serve the moves
      // into WC.
      Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
      cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

      Che theAGV1 = ControlTestUtils.initLiftAgvChe("AGVOPRT01");
      Che theAGV2 = ControlTestUtils.initLiftAgvChe("AGVOPRT02");
      Che theAGV3 = ControlTestUtils.initLiftAgvChe("AGVOPRT03");
      Che theAGV4 = ControlTestUtils.initLiftAgvChe("AGVOPRT04");

      endHibernate();

      // Lift and land the first ASC move.
      startHibernateAtYard1111();
      UnitFacilityVisit theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufv1Key);
      // The unit's next WI is the TZ WI created above, which the landing assertion ties to WC0432.
      WorkInstruction ascWi = theUfv.getNextWorkInstruction();

      Che cheAsc = cheAsc1;

      findOrCreateWorkAssignment(cheAsc, ascWi);

      // Lift is reported before land, as on the machine.
      _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
      _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

      // The unit landed at the chosen transfer zone position.
      assertEquals("WC0432", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
      endHibernate();

      // Purge the decking locks and the stack status of the first TZ column, then reset the TP rack statuses.
      startHibernateAtYard1111();
      // All TZ_DECKING locks are cleared here, so the lock checked after the first dispatch must
      // have been taken by that pair's pre-dispatch or dispatch.
      ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
      YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn());
      // The TP rack statuses are reapplied after every stack status purge, so each dispatch starts
      // from the same end row setup.
      setTPRackStatusesForWholeEndTZRow("WC", "04");
      endHibernate();

      // Pre-dispatch the first twin pair to a pending assignment of the first AGV.
      startHibernateAtYard1111();
      loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi1Key);
      loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi2Key);

      // Both WIs of the pair go to one pending assignment, TWIN_FIRST before TWIN_SECOND.
      WorkAssignment waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAGV1, WaMovePurposeEnum.ITV_RECEIVE);

      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi1, waPend, JobExecutionOrderEnum.TWIN_FIRST, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());

      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi2, waPend, JobExecutionOrderEnum.TWIN_SECOND, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
      endHibernate();

      // Dispatch to AGV with both WIs.
      startHibernateAtYard1111();
      loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi1Key);
      loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi2Key);

      // Each unit assignment targets the WI's current to position, reloaded in this session.
      CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      CheAssignment cheAssignment = new CheAssignment(theAGV1.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
      getControlDispatcher().dispatch(cheAssignment);

      // The second WI never had a TZ WI requested in this test, so its from position of WC0412
      // comes out of the twin dispatch.
      assertEquals("WC0412", loadWi2.getWiFromPosition().getPosBin().getAbnName()); ///twinned

      // Verify that a TZ decking lock exists.
      boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
      assertTrue(isLocked);
      endHibernate();

      // Temporarily block the first two TZ columns.
      startHibernateAtYard1111();
      // The temp block now spans two columns before the third WI's TZ WI is requested; the
      // expected bin moves from WC0432 to WC0433.
      YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 1,
          StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
      endHibernate();

      startHibernateAtYard1111();

      // Next test outbound opportunistic TO creation for the third WI.
      workInstructions.clear();
      loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wi3Key);

      workInstructions.add(loadWi3);

      updatedReservations.clear();
      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(workInstructions, null,
              updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),
          null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

      ascWi = tzWiList.get(0);
      assertEquals("WC0433", ascWi.getWiToPosition().getPosBin().getAbnName());

      // Mark the ASC WI as a definite move.
      ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
      endHibernate();

      // Lift and land the second ASC move.
      startHibernateAtYard1111();

      theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufv3Key);
      ascWi = theUfv.getNextWorkInstruction();

      cheAsc = cheAsc1;

      findOrCreateWorkAssignment(cheAsc, ascWi);

      _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
      _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

      assertEquals("WC0433", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
      endHibernate();

      // Purge the stack status of the first TZ column and reset the TP rack statuses.
      startHibernateAtYard1111();
      YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn());
      setTPRackStatusesForWholeEndTZRow("WC", "04");
      endHibernate();

      // Twin up the plans of the third and fourth WIs.
      startHibernateAtYard1111();
      loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi3Key);
      loadWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi4Key);

      // Unlike the other pairs, this pair is twinned through its plans and dispatched without a
      // pending assignment.
      ControlTestUtils.twinUpPlans(loadWi3, loadWi4);

      endHibernate();

      startHibernateAtYard1111();
      loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi3Key);
      loadWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi4Key);

      // Dispatch to AGV with both WIs.
      cheUnitAssignment1 = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheUnitAssignment2 = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheAssignment = new CheAssignment(theAGV2.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
      getControlDispatcher().dispatch(cheAssignment);

      // For this pair the second WI's from position after dispatch is WC0453.
      assertEquals("WC0453", loadWi4.getWiFromPosition().getPosBin().getAbnName()); ///twinned
      endHibernate();

      // Temporarily block the first three TZ columns.
      startHibernateAtYard1111();

      // The temp block now spans three columns; the fifth WI's TZ WI is expected at WC0434.
      YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 2,
          StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
      endHibernate();

      startHibernateAtYard1111();

      // Next test a second 0C ASC job for outbound container.
      workInstructions.clear();
      loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wi5Key);

      workInstructions.add(loadWi5);

      updatedReservations.clear();
      // The only call that passes true to the asynchronous transfer type request.
      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(workInstructions, null,
              updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true),
          null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

      ascWi = tzWiList.get(0);
      assertEquals("WC0434", ascWi.getWiToPosition().getPosBin().getAbnName());

      // Mark the ASC WI as a definite move.
      ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
      endHibernate();

      // Assign the ASC WI to the ASC, keeping its key for the later lift and land.
      startHibernateAtYard1111();

      theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufv5Key);
      ascWi = theUfv.getNextWorkInstruction();
      // From the third pair on, the ASC move is only assigned at this point. Its lift and land run
      // after the AGV dispatch, so the dispatch sees the ASC move still open. The key is kept to
      // reload the WI in that later session.
      Serializable _ascWiKey = ascWi.getPrimaryKey();

      cheAsc = cheAsc1;

      findOrCreateWorkAssignment(cheAsc, ascWi);
      endHibernate();

      // Purge the stack status of the first three TZ columns and reset the TP rack statuses.
      startHibernateAtYard1111();
      YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 2);
      setTPRackStatusesForWholeEndTZRow("WC", "04");
      endHibernate();


      startHibernateAtYard1111();
      loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi5Key);
      loadWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi6Key);

      // Pre-dispatch the third twin pair to a pending assignment.
      waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAGV2, WaMovePurposeEnum.ITV_RECEIVE);

      // Same pending assignment pattern as the first pair: TWIN_FIRST, then TWIN_SECOND.
      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi5, waPend, JobExecutionOrderEnum.TWIN_FIRST, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());

      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi6, waPend, JobExecutionOrderEnum.TWIN_SECOND, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
      endHibernate();

      startHibernateAtYard1111();
      loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi5Key);
      loadWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi6Key);

      // Dispatch to AGV with both WIs.
      cheUnitAssignment1 = new CheUnitAssignment(uyv5Key, loadWi5.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheUnitAssignment2 = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheAssignment = new CheAssignment(theAGV3.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
      getControlDispatcher().dispatch(cheAssignment);

      // For this pair the second WI's from position after dispatch is WC0414.
      assertEquals("WC0414", loadWi6.getWiFromPosition().getPosBin().getAbnName()); ///twinned
      endHibernate();

      // Lift and land the pending ASC move.
      startHibernateAtYard1111();

      // No landing position is asserted for this move or the last one; only the first two ASC
      // moves check where the unit landed.
      ascWi = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _ascWiKey);

      _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
      _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
      endHibernate();

      // Temporarily block the first four TZ columns.
      startHibernateAtYard1111();
      // The temp block now spans four columns; the seventh WI's TZ WI is expected at WC0435.
      YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 3,
          StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
      endHibernate();


      startHibernateAtYard1111();

      // Next test outbound opportunistic TO creation for the seventh WI.
      workInstructions.clear();
      loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wi7Key);

      workInstructions.add(loadWi7);

      updatedReservations.clear();
      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(workInstructions, null,
          updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),
          null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

      ascWi = tzWiList.get(0);
      assertEquals("WC0435", ascWi.getWiToPosition().getPosBin().getAbnName());

      // Mark the ASC WI as a definite move.
      ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
      endHibernate();

      // Assign the ASC WI to the ASC, keeping its key for the later lift and land.
      startHibernateAtYard1111();

      theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufv7Key);
      ascWi = theUfv.getNextWorkInstruction();
      _ascWiKey = ascWi.getPrimaryKey();

      // cheAsc still holds cheAsc1, so every ASC move in this test goes to the same machine.
      findOrCreateWorkAssignment(cheAsc, ascWi);
      endHibernate();

      // Purge the stack status of the first four TZ columns and reset the TP rack statuses.
      startHibernateAtYard1111();
      YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 3);
      setTPRackStatusesForWholeEndTZRow("WC", "04");
      endHibernate();

      // Pre-dispatch the fourth twin pair to a pending assignment.
      startHibernateAtYard1111();
      loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi7Key);
      loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi8Key);

      waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAGV3, WaMovePurposeEnum.ITV_RECEIVE);

      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi7, waPend, JobExecutionOrderEnum.TWIN_FIRST, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());

      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi8, waPend, JobExecutionOrderEnum.TWIN_SECOND, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
      endHibernate();


      startHibernateAtYard1111();
      loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi7Key);
      loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi8Key);

      // Dispatch to AGV with both WIs.
      cheUnitAssignment1 = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheUnitAssignment2 = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheAssignment = new CheAssignment(theAGV4.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
      getControlDispatcher().dispatch(cheAssignment);

      // For the last pair the second WI's from position after dispatch is WC0415.
      assertEquals("WC0415", loadWi8.getWiFromPosition().getPosBin().getAbnName()); ///twinned
      endHibernate();

      // Lift and land the pending ASC move.
      startHibernateAtYard1111();
      ascWi = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _ascWiKey);

      _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
      _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
      endHibernate();
    } finally {
      // Runs in a fresh session and purges all eight units, so a rerun can create units under the
      // same equipment ids.
      startHibernateAtYard1111();
      InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId8);

      endHibernate();
    }
  }
}
