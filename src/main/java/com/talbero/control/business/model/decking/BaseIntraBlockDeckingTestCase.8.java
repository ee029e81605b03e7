package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import org.apache.log4j.Logger;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

  // Entity keys are kept in fields because each setup, run and cleanup step is its own
  // transaction; later steps hydrate the entities again from these keys.
  private Long             _ascBlockKey;
  Serializable             _rehandleUfv20Gkey;
  Serializable             _rehandleUfv20n1Gkey;
  Serializable             _rehandleUfv20n2Gkey;
  Serializable             _rehandleUfv20n3Gkey;
  Serializable             _rehandleUfv40Gkey;
  Serializable             _targetWiKey;
  RowColumnRange           _rowColumnRange;
  CarrierVisit             _inboundVisit;
  private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);


  /**
   * Sets up several stacked 20' containers plus 40' containers in the ASC block and runs the
   * multiple-container rehandle decking test on them.
   */
  public void performTestRehandleMultipleContainers() throws BizViolation {


    // Fixed ids let the opening purge remove units left behind by an earlier run before the same
    // ids are created again.
    final String ctrId20 = "RHDLID2000";
    final String ctrId20n1 = "RHDLID20N1";
    final String ctrId20n2 = "RHDLID20N2";
    final String ctrId20n3 = "RHDLID20N3";
    final String ctrId40 = "RHDLID4000";
    final String ctrId40stowed1 = "RHDLID40ST";


    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());


    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        InventoryTestUtils.purgeUnitsByEqId(ctrId20);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
        InventoryTestUtils.purgeUnitsByEqId(ctrId40);
        InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed1);
        StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        _ascBlockKey = ascBlock.getAbnGkey();
        YardTestUtils.getDefaultAscBlockFieldChanges();
        ControlTestUtils.setupDeckingPenalties();
        YardTestUtils.purgeStackStatusForBlock(ascBlock);
      }

    });
    // Any message collected during the setup transaction counts as a failure, and the later steps
    // are then never reached.
    assertFalse("performTestRehandleDecking(): create block", msg.containsMessage());

    try {

      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          try {
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
            // (2 extra rows in each direction)
            setSectionLengthRealisticValues(ascBlock, (_rowColumnRange.getMinRow() - 2), (_rowColumnRange.getMaxRow() + 2), 610.0);
            populateMoveKindsAllowedForAllTZs(ascBlock);
            Long targetBay = 19L;

            YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, targetBay);
            Long targetCol = 6L;
            YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, targetCol);
            String targetSlotName1 = stack.getAbnName() + "." + stack.getTierName(1L);
            String targetSlotName2 = stack.getAbnName() + "." + stack.getTierName(2L);
            String targetSlotName3 = stack.getAbnName() + "." + stack.getTierName(3L);
            String targetSlotName4 = stack.getAbnName() + "." + stack.getTierName(4L);

            _inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

            // Four 20' containers fill tiers 1 to 4 of the same stack in bay 19, column 6, so the
            // bottom unit sits under three others.
            UnitFacilityVisit rehandleUfv20 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20, targetSlotName1, "2200", "20ST/DRY",
                    "SCTFCT1", getVesselVisit(), true, false, _inboundVisit, ascBlock);

            UnitFacilityVisit rehandleUfv20n1 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20n1, targetSlotName2, "2200", "20ST/DRY",
                    "SCTFCT1", getVesselVisit(), true, false, _inboundVisit, ascBlock);

            UnitFacilityVisit rehandleUfv20n2 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20n2, targetSlotName3, "2200", "20ST/DRY",
                    "SCTFCT1", getVesselVisit(), true, false, _inboundVisit, ascBlock);

            UnitFacilityVisit rehandleUfv20n3 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20n3, targetSlotName4, "2200", "20ST/DRY",
                    "SCTFCT1", getVesselVisit(), true, false, _inboundVisit, ascBlock);

            targetBay = 1L;
            section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, targetBay);
            targetCol = 6L;
            stack = YardStack.findYardStackFromSectionAndColumnIndex(section, targetCol);
            targetSlotName1 = stack.getAbnName() + "." + stack.getTierName(1L);
            UnitFacilityVisit rehandleUfv40 = DeckingTestUtils
                    .createDeckingContainerForDeckingTest(ctrId40, targetSlotName1, "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(), false, true,
                            _inboundVisit, ascBlock);

            // 40 Stowed Container
            targetBay = 20L;
            section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, targetBay);
            targetCol = 6L;
            stack = YardStack.findYardStackFromSectionAndColumnIndex(section, targetCol);
            targetSlotName1 = stack.getAbnName() + "." + stack.getTierName(1L);

            // The gkey of this 40' unit is never kept; it only occupies bay 20, column 6 and is
            // removed in the cleanup by its id.
            DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId40stowed1, targetSlotName1, "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(),
                    true, false, _inboundVisit);

            // Only gkeys leave this transaction; the run step hydrates the visits again from them.
            _rehandleUfv20Gkey = rehandleUfv20.getUfvGkey();
            _rehandleUfv20n1Gkey = rehandleUfv20n1.getUfvGkey();
            _rehandleUfv20n2Gkey = rehandleUfv20n2.getUfvGkey();
            _rehandleUfv20n3Gkey = rehandleUfv20n3.getUfvGkey();
            _rehandleUfv40Gkey = rehandleUfv40.getUfvGkey();

            // The loop below runs after the general stack statuses, so its status chars are the
            // last ones written for bay 19, columns 4 to 9.
            setStackStatusesForDeckingTest(ascBlock);

            YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19L);
            // The bounds are inclusive, so six stacks are set, including column 6, which holds the
            // four 20' units.
            for (int ii = 4; ii <= 9; ii++) {
              stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, ii);
              StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
              char[] tempBlockChars = new char[12];
              tempBlockChars[0] = 'X';
              String allocationString = new String(tempBlockChars);
              stackStatus.setStackstatusStatusChars(allocationString);
            }

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }

        }
      });
      assertFalse("performTestRehandleDecking(): create containers stack status 1", msg.containsMessage());

      // Runs after the setup transaction has committed and before the decking run starts.
      resetDataProviderForYard();

      //This bit is where we actually run the test.
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          try {
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            runRehandleTestBasicMultipleContainers(ascBlock, _rehandleUfv20Gkey, _rehandleUfv40Gkey, _rehandleUfv20n1Gkey, _rehandleUfv20n2Gkey, _rehandleUfv20n3Gkey);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      // Each step has its own assertion, so a failure message names the phase that produced
      // messages.
      assertFalse("performTestRehandleDecking(): rehandle multiple containers", msg.containsMessage());

    }  finally {
      // Cleanup sits in finally, so it runs even when an earlier assertion fails; it purges by id,
      // so units that were never created are simply skipped.
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          ControlTestUtils.purgeMovesAndHistory();
          InventoryTestUtils.purgeUnitsByEqId(ctrId20);
          InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
          InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
          InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
          InventoryTestUtils.purgeUnitsByEqId(ctrId40);
          InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed1);
          YardTestUtils.purgeStackStatusForBlock(ascBlock);
        }
      });
      assertFalse("performTestRehandleDecking(): finally", msg.containsMessage());
    }

  }

  // Builds the same four-high 20' stack in bay 19, column 6, removes all allocations, adds two
  // imminent plan intruders, then expects rehandle decking to choose 040372.1.
  public void performTestRehandleNoAllocations() throws BizViolation {

    final String ctrId20 = "KRKW3934724";
    final String ctrId20n1 = "KRKW3934725";
    final String ctrId20n2 = "KRKW3934726";
    final String ctrId20n3 = "KRKW3934727";
    final String ctrId20stowed = "KRKW3934738";
    final String intruderId1 = "TESTINTRD001";
    final String intruderId2 = "TESTINTRD002";

    // throwIfError fails the test on any error from the session, instead of checking a message
    // collector.
    sessionForYard1111().invokeRunnable(() -> {
      InventoryTestUtils.purgeUnitsByEqId(ctrId20);
      InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
      InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
      InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
      InventoryTestUtils.purgeUnitsByEqId(ctrId20stowed);
      InventoryTestUtils.purgeUnitsByEqId(intruderId1);
      InventoryTestUtils.purgeUnitsByEqId(intruderId2);
      StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
      _ascBlockKey = ascBlock.getAbnGkey();
      YardTestUtils.getDefaultAscBlockFieldChanges();
      ControlTestUtils.setupDeckingPenalties();
      YardTestUtils.purgeStackStatusForBlock(ascBlock);
    }).throwIfError();

    //region setup blocks
    sessionForYard1111().invokeRunnable(() -> {
      try {
        StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
        // Section lengths are set from two rows below the minimum row to two rows above the
        // maximum row of this range.
        _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
        //(2 extra rows in each direction)
        setSectionLengthRealisticValues(ascBlock, (_rowColumnRange.getMinRow() - 2), (_rowColumnRange.getMaxRow() + 2), 610.0);
        populateMoveKindsAllowedForAllTZs(ascBlock);
        Long targetBay = 19L;

        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, targetBay);
        Long targetCol = 6L;
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, targetCol);
        String targetSlotName1 = stack.getAbnName() + "." + stack.getTierName(1L);
        String targetSlotName2 = stack.getAbnName() + "." + stack.getTierName(2L);
        String targetSlotName3 = stack.getAbnName() + "." + stack.getTierName(3L);
        String targetSlotName4 = stack.getAbnName() + "." + stack.getTierName(4L);

        _inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

        UnitFacilityVisit rehandleUfv20 = DeckingTestUtils.createDeckingContainerForDeckingTest(
            ctrId20,
            targetSlotName1, "2200",
            "20ST/DRY",
            "SCTFCT1",
            getVesselVisit(),
            true,
            false,
            _inboundVisit,
            ascBlock);

        UnitFacilityVisit rehandleUfv20n1 = DeckingTestUtils.createDeckingContainerForDeckingTest(
            ctrId20n1,
            targetSlotName2,
            "2200",
            "20ST/DRY",
            "SCTFCT1",
            getVesselVisit(),
            true,
            false,
            _inboundVisit,
            ascBlock);

        UnitFacilityVisit rehandleUfv20n2 = DeckingTestUtils.createDeckingContainerForDeckingTest(
            ctrId20n2,
            targetSlotName3,
            "2200",
            "20ST/DRY",
            "SCTFCT1",
            getVesselVisit(),
            true,
            false,
            _inboundVisit,
            ascBlock);

        UnitFacilityVisit rehandleUfv20n3 = DeckingTestUtils.createDeckingContainerForDeckingTest(
            ctrId20n3,
            targetSlotName4,
            "2200",
            "20ST/DRY",
            "SCTFCT1",
            getVesselVisit(),
            true,
            false,
            _inboundVisit,
            ascBlock);

        targetBay = 1L;
        section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, targetBay);

        _rehandleUfv20Gkey = rehandleUfv20.getUfvGkey();
        _rehandleUfv20n1Gkey = rehandleUfv20n1.getUfvGkey();
        _rehandleUfv20n2Gkey = rehandleUfv20n2.getUfvGkey();
        _rehandleUfv20n3Gkey = rehandleUfv20n3.getUfvGkey();

        // Clearing every allocation range for the block and every allocation group leaves decking
        // with no allocation to match.
        YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
        YardTestUtils.removeAllAllocationGroups();

      } catch (BizViolation inBizViolation) {
        LOGGER.error(inBizViolation.getMessage());
      }

    }).throwIfError();
    //endregion

    try {

      // Create two imminent plan intruders.
      sessionForYard1111().invokeRunnable(() -> {
        try {
          // Both intruder work instructions are flagged imminent, so they count for the IMMINENT
          // time frame used in the search below.
          WorkInstruction wi = createDefinitePlanIntruder(intruderId1, "041511.1", "040371.1");
          wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
          // Only the first intruder's key is kept; the second is reached only through its unit id
          // in the cleanup.
          _targetWiKey = wi.getPrimaryKey();
          // The intruders use 040371.1 and 040373.1, one on each side of the slot the assertion
          // expects.
          wi = createDefinitePlanIntruder(intruderId2, "041512.1", "040373.1");
          wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
        return;
      }).throwIfError();

      resetDataProviderForYard();

      sessionForYard1111().invokeRunnable(() -> {
        try {
          // Narrowed to bay 19, the bay that holds the 20' stack, so the search covers only that
          // bay.
          _rowColumnRange = new RowColumnRange(19L, 19L, 1L, 3L);
          // The candidate list holds only the unit being rehandled.
          ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv20Gkey, Arrays.asList(_rehandleUfv20Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList<>(), null, TimeFrame.IMMINENT, -1.0, true, null, false);

          String slotName = chosenSlot.getSlotName();

          // 040372.1 lies between the slots used by the two imminent intruders.
          assertEquals("040372.1", slotName);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }).throwIfError();
    } finally {
      // Purges every unit this test may have created, including both intruders, even when the
      // assertion above failed.
      sessionForYard1111().invokeRunnable(() -> {
        StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
        ControlTestUtils.purgeMovesAndHistory();
        InventoryTestUtils.purgeUnitsByEqId(ctrId20);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20stowed);
        InventoryTestUtils.purgeUnitsByEqId(intruderId1);
        InventoryTestUtils.purgeUnitsByEqId(intruderId2);
        YardTestUtils.purgeStackStatusForBlock(ascBlock);
      }).throwIfError();
    }

  }

}
