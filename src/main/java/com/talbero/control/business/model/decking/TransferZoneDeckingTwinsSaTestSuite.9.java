package com.talbero.control.business.model.decking;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * These tests run twin load WIs through transfer zone decking. Each phase runs in its own session.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

  private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);


  /**
   Create and test a twin work instruction for TZ on the outbound side.
   Destination slots are available for both twins.
   twinRequiredMatch: SI0711, SI0731
   */
  public void testCreateOutboundSideTransferZoneTwinWorkInstructions() throws BizViolation {
    String equipmentId1 = "TEST0I01";
    String equipmentId2 = "TEST0I02";
    String blockName = "SI";
    try {
      startHibernateAtYard1111();
      DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
      blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
      blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(blockName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
      // Blocks are set up in their own session before any work instructions are created.
      endHibernate();
      startHibernateAtYard1111();
      // Create LOAD QC work instructions
      WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
      WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.2", equipmentId2, null, "0I", false);
      // This bin key is taken from loadWi1's last known position and reused for all three calls,
      // including the one that recreates only the second twin's TZ WI.
      Serializable binKeyToDeckClose = loadWi1.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();
      assertNotNull(loadWi1);
      assertNotNull(loadWi2);
      // set manual door direction for the loads
      loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
      // twin up the work instructions
      ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
      // Keys are captured before the session ends, because each later session reloads entities by
      // primary key instead of reusing objects from an ended session.
      Serializable wiKey1 = loadWi1.getPrimaryKey();
      Serializable wiKey2 = loadWi2.getPrimaryKey();
      endHibernate();
      startHibernateAtYard1111();
      loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
      loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);
      List<WorkInstruction> wiList = new ArrayList<>();
      wiList.add(loadWi1);
      wiList.add(loadWi2);

      // The list is never cleared in this test, so each empty check also covers every earlier
      // call.
      Collection<QueueJob> updatedReservations = new ArrayList<>();
      List<WorkInstruction> tzWiList =
              _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                      null, updatedReservations, binKeyToDeckClose, QueueServerClass.getAsynchronousTransferTypeRequest(false),
                      null, false, null, null, QueueJob.JobUrgency.UNDEFINED); // block SI. only WHEELED is allowed
      assertTrue(updatedReservations.isEmpty());
      // The assertions expect index 0 in SI0731 and index 1 in SI0711, which is the reverse of the
      // order in the javadoc's twin match.
      WorkInstruction tzWi1 = tzWiList.get(0);
      WorkInstruction tzWi2 = tzWiList.get(1);
      assertNotNull(tzWi1);
      assertNotNull(tzWi1.getWiPosition());
      assertNotNull(tzWi1.getWiPosition().getPosBin());
      // A TZ WI must be a new work instruction, never the load WI itself.
      assertFalse(tzWi1.getWiGkey().equals(loadWi1.getWiGkey()));
      assertNotNull(tzWi2);
      assertNotNull(tzWi2.getWiPosition());
      assertNotNull(tzWi2.getWiPosition().getPosBin());
      assertFalse(tzWi2.getWiGkey().equals(loadWi2.getWiGkey()));
      assertEquals("SI0731", tzWi1.getWiPosition().getPosBin().getAbnName());
      assertEquals("SI0711", tzWi2.getWiPosition().getPosBin().getAbnName());
      Serializable tzWi1Gkey = tzWi1.getWiGkey();
      Serializable tzWi2Gkey = tzWi2.getWiGkey();
      endHibernate();

      startHibernateAtYard1111();
      loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
      tzWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, tzWi1Gkey);
      tzWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, tzWi2Gkey);
      // tzWi1 is deleted and has to be created again
      HibernateApi.getInstance().delete(tzWi1);
      HibernateApi.getInstance().flush();
      wiList.clear();
      wiList.add(loadWi1);
      wiList.add(tzWi2);
      tzWiList =
              _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                      null, updatedReservations, binKeyToDeckClose, QueueServerClass.getAsynchronousTransferTypeRequest(false),
                      null, false, null, null, QueueJob.JobUrgency.UNDEFINED); // block SI. only WHEELED is allowed

      assertTrue(updatedReservations.isEmpty());
      tzWi1 = tzWiList.get(0);
      tzWi2 = tzWiList.get(1);
      assertNotNull(tzWi1);
      assertNotNull(tzWi1.getWiPosition());
      assertNotNull(tzWi1.getWiPosition().getPosBin());
      assertFalse(tzWi1.getWiGkey().equals(loadWi1.getWiGkey()));
      assertNotNull(tzWi2);
      assertNotNull(tzWi2.getWiPosition());
      assertNotNull(tzWi2.getWiPosition().getPosBin());
      assertFalse(tzWi2.getWiGkey().equals(loadWi1.getWiGkey()));
      assertEquals("SI0731", tzWi1.getWiPosition().getPosBin().getAbnName());
      assertEquals("SI0711", tzWi2.getWiPosition().getPosBin().getAbnName());
      tzWi1Gkey = tzWi1.getWiGkey();
      tzWi2Gkey = tzWi2.getWiGkey();
      endHibernate();

      startHibernateAtYard1111();
      loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);
      tzWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, tzWi1Gkey);
      tzWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, tzWi2Gkey);
      // tzWi2 is deleted and has to be created again
      HibernateApi.getInstance().delete(tzWi2);
      HibernateApi.getInstance().flush();
      wiList.clear();
      // The order is reversed from the previous call, with the TZ WI first and the load WI second.
      // Each result index is still expected in the same bin as before, SI0731 at index 0 and
      // SI0711 at index 1.
      wiList.add(tzWi1);
      wiList.add(loadWi2);
      tzWiList =
              _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                      null, updatedReservations, binKeyToDeckClose, QueueServerClass.getAsynchronousTransferTypeRequest(false),
                      null, false, null, null, QueueJob.JobUrgency.UNDEFINED); // block SI. only WHEELED is allowed

      assertTrue(updatedReservations.isEmpty());
      tzWi1 = tzWiList.get(0);
      tzWi2 = tzWiList.get(1);
      assertNotNull(tzWi1);
      assertNotNull(tzWi1.getWiPosition());
      assertNotNull(tzWi1.getWiPosition().getPosBin());
      assertFalse(tzWi1.getWiGkey().equals(loadWi1.getWiGkey()));
      assertNotNull(tzWi2);
      assertNotNull(tzWi2.getWiPosition());
      assertNotNull(tzWi2.getWiPosition().getPosBin());
      assertFalse(tzWi2.getWiGkey().equals(loadWi1.getWiGkey()));
      assertEquals("SI0731", tzWi1.getWiPosition().getPosBin().getAbnName());
      assertEquals("SI0711", tzWi2.getWiPosition().getPosBin().getAbnName());
      endHibernate();
    } finally {
      // This runs even when an assertion fails, so a rerun finds no leftover units with these
      // equipment ids. The blocks stay in place, and findOrCreate reuses them.
      startHibernateAtYard1111();
      InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
      endHibernate();
    }
  }

  /**
   Create and test twin work instructions for TZ on the outbound side.
   The ASC block has a TZ block associated at its low row end and another at its high row end.
   Load WIs are configured with both door directions (FWD and AFT).
   Expected TZ slots: WG0451 for the first twin pair, LG0031 for the second.
   */
  public void testCreateOutboundTransferZoneTwinWorkInstructionForDoubleEndedBlock() throws BizViolation {
    String equipmentId1 = "TEST0G01";
    String equipmentId2 = "TEST0G02";
    String equipmentId3 = "TEST0G03";
    String equipmentId4 = "TEST0G04";
    try {
      startHibernateAtYard1111();
      DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
      FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
      // WG and 0GCMP are set to face EAST. LG keeps the default field changes.
      fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
      blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0GCMP", fieldChanges);

      fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
      fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
      blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WG", fieldChanges);

      // Earlier associations are purged first, so only the ROWLOW link to WG and the ROWHIGH link
      // to LG set below apply to 0GCMP.
      YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
      YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWLOW);
      StackBlock additionalTZ = YardTestUtils.findOrCreateStackBlock("LG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
      YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, additionalTZ, TZBlockAssociationEnum.ROWHIGH);

      endHibernate();
      startHibernateAtYard1111();
      // Stack status is initialized only for WG.
      ControlTestUtils.initializeStackStatusForBlock("WG");
      setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
      setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
      endHibernate();

      startHibernateAtYard1111();
      setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
      setWSMoveKindAllowedForTZ(additionalTZ, true);
      // Load Wis
      WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1", equipmentId1, null, "0G", true);
      WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0012.1", equipmentId2, null, "0G", true);
      WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", _qcCheKey, "0051.1", equipmentId3, null, "0G", true);
      WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", _qcCheKey, "0052.1", equipmentId4, null, "0G", true);

      assertNotNull(loadWi1);
      assertNotNull(loadWi2);
      assertNotNull(loadWi3);
      assertNotNull(loadWi4);

      // Load 1 & 3 have FWD Door Directions
      // Load 2 & 4 have AFT Door Directions
      // All units currently face WEST
      loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
      loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi4.updateWiDoorDirection(DoorDirectionEnum.AFT);
      loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

      ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
      ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
      Serializable wi1Key = loadWi1.getPrimaryKey();
      Serializable wi2Key = loadWi2.getPrimaryKey();
      Serializable wi3Key = loadWi3.getPrimaryKey();
      Serializable wi4Key = loadWi4.getPrimaryKey();

      endHibernate();
      startHibernateAtYard1111();
      // Rack statuses are set for one end row in each TZ block, in a separate session before the
      // transfer requests.
      setTPRackStatusesForWholeEndTZRow("WG", "04");
      setTPRackStatusesForWholeEndTZRow("LG", "00");
      endHibernate();

      startHibernateAtYard1111();
      loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
      loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
      // Unlike the first test, the bin key here comes from the load WI's from-position.
      Serializable load1BinKey = loadWi1.getWiFromPosition().getPosBin().getPrimaryKey();
      List<WorkInstruction> wiList = new ArrayList<>();
      wiList.add(loadWi1);
      wiList.add(loadWi2);
      Collection<QueueJob> updatedReservations = new ArrayList<>();
      LOGGER.debug("===== Loads WW -> FA, TZ ROWHIGH =====");

      List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
              updatedReservations, load1BinKey, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
      assertTrue(updatedReservations.isEmpty());
      WorkInstruction tzWi1 = tzWiList.get(0);
      // Only the first TZ WI's bin is asserted. The partner load keeps its planned vessel slot
      // B00300.
      assertEquals("WG0451", tzWi1.getWiPosition().getPosBin().getAbnName());
      assertEquals("B00300", loadWi2.getWiPosition().getPosBin().getAbnName());
      endHibernate();

      startHibernateAtYard1111();
      loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
      loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);
      Serializable load3BinKey = loadWi3.getWiFromPosition().getPosBin().getPrimaryKey();
      wiList.clear();
      wiList.add(loadWi3);
      wiList.add(loadWi4);
      // The list is cleared so that the empty check applies only to the second pair's request.
      updatedReservations.clear();
      LOGGER.debug("===== Loads WW -> FA, TZ ROWHIGH =====");

      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
              updatedReservations, load3BinKey, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
      assertTrue(updatedReservations.isEmpty());
      tzWi1 = tzWiList.get(0);
      // The second pair is expected in LG, the ROWHIGH transfer zone. The first pair went to WG,
      // the ROWLOW one, so each end of the block is used once.
      assertEquals("LG0031", tzWi1.getWiPosition().getPosBin().getAbnName());
      assertEquals("B00301", loadWi4.getWiPosition().getPosBin().getAbnName());
      endHibernate();
      startHibernateAtYard1111();
      endHibernate();
    } finally {
      startHibernateAtYard1111();
      InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
      endHibernate();
    }
  }

}
