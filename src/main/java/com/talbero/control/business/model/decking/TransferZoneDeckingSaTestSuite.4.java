package com.talbero.control.business.model.decking;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Decking tests for transfer zone blocks; each step runs in its own persistence transaction so
 * later steps see committed data.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

  private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);
  /**
   * Kept as a field so a later transaction can reload the work instruction; anonymous callbacks
   * cannot assign to a local variable.
   */
  private Long _wiKey1;

  /**
   * Creates a load work instruction for the end transfer zone and checks the from-position picked for it
   * when simultaneous double decking is allowed.
   */
  public void testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking() throws Exception {
    final String equipmentId1 = "TEST0I01";
    // Filled in the first transaction and read by later ones; the final holder lets the anonymous
    // callbacks share it.
    final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    try {
      PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
          blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
          YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
          // Checked only when assertions are enabled in the JVM.
          assert(yardModel != null);

          // An existing ROWHIGH association is reused; otherwise every association of the stack
          // block is purged first so the new one is the only one.
          TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
          if (tza == null) {
            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
          }
        }
      });
      assertFalse("testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking: 1", msg.containsMessage());

      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          ControlTestUtils.initializeStackStatusForBlock("WI");
          setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        }
      });
      assertFalse("testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking: 2", msg.containsMessage());

      final long usedTZSectionRow = 21;
      populatePositionablesAtTZinMultipleTransactions(blTzPair, usedTZSectionRow, false);

      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            //Temporarily block the whole TZ block, then clear the status of its second-to-last column
            YardTestUtils.findOrCreateStackStatusForWholeBlock(blTzPair._tzBlock, StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
            // Only column maxColumn - 1 is unblocked, across every row, so it is the one column
            // left open in the TZ block.
            YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMaxColumn() - 1, blTzPair._tzBlock.getMaxColumn() - 1);
            //setup stackstatuses for rack "04" of the end TZ row
            setTPRackStatusesForWholeEndTZRow("WI", "04");
            //setup a Load WI and remember its key
            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
            _wiKey1 = (Long) loadWi1.getPrimaryKey();
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking: 3", msg.containsMessage());

      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            //find wi details
            WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey1);

            //find create transfer WIs
            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            wiList.add(loadWi1);

            Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            // The window opens 300000 ms (5 min) from now and closes 30 * 54000 = 1620000 ms (27
            // min) from now.
            QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 300000L), new Date(ArgoUtils.timeNowMillis() + (30 * 54000L)));

            _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            // The expected slot follows from the statuses set in the previous transaction;
            // changing them changes this value.
            TestCase.assertEquals("WI0454.1", loadWi1.getWiFromPosition().getPosSlot());
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking: 4", msg.containsMessage());
    } finally {
      PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
          purgeAddedPositionables(false);
        }
      });
      assertFalse("testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking: finslly", msg.containsMessage());
    }
  }

}
