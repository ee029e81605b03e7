package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base for intra-block twin decking tests. Every step runs in its own transaction, and state
 * passes between steps only through the gkey fields below.
 */
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

  private Long _ascBlockKey;
  private Long _ascBlockOtherKey;
  private List<Long> _ufvKeyList;

  Serializable _ufv1Gkey;
  Serializable _ufv2Gkey;
  Serializable _ufv3Gkey;
  int _numStowedContainers;
  RowColumnRange _rowColumnRange;

  private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);

  /**
   * Sets up a stack block with a transfer zone and three units, then runs eight decking cases in
   * order. Each case depends on the positions, blocked stacks and allocations left by the one
   * before it.
   */
  protected void performTestTwinDeckingConsiderAllocations() throws BizViolation {

    // Install the stow validator library extension at the facility scope.
    sessionForYard1111().invokeRunnable(() -> {
      Facility facility = ContextHelper.getThreadFacility();
      Serializable fcyGkey = facility.getFcyGkey();
      Complex complex = facility.getFcyComplex();
      Serializable cpxGkey = complex.getCpxGkey();
      Serializable oprGkey = complex.getCpxOperator().getOprGkey();
      // Built as operator.complex.facility from gkeys, so the extension is installed at facility
      // scope and not higher.
      String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString();
      String extension = "extension/system/YardStowValidatorFactory.groovy";
      ExtensionTestUtils.createLibraryGroovyExtension(ContextHelper.getThreadUserContext(), extension, ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress));
    }).throwIfError();
    // Starts at 21 so the purge below clears units left by earlier runs; it is lowered to 3 after
    // this test creates its own units.
    _numStowedContainers = 21;
    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          InventoryTestUtils.purgeAllAllocationFilters();
          purgeContainersForDecking(_numStowedContainers);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("performTestTwinDeckingConsiderAllocations(): purge containers ", msg.containsMessage());

    msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM, new Double(280));
        // 609.6 cm is 20 feet, one 20-foot length per row.
        fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM, new Double(609.6));
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        fieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.TRUE);
        StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", fieldChanges);
        YardTestUtils.createOrUpdateSectionsAndStacks(ascBlock, 1, 9, 1, 6, YardTestUtils.getDefaultAscSectionFieldChanges(), true);

        StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock("W1", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        // Later cases treat row 1 as the row next to the transfer zone; that rests on this ROWLOW
        // association.
        YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, tzBlock, TZBlockAssociationEnum.ROWLOW);

        YardTestUtils.purgeStackStatusForBlock(ascBlock);
        ControlTestUtils.setupDeckingPenalties();
        // Only gkeys cross transaction boundaries; each later transaction hydrates the block again
        // from these keys.
        _ascBlockKey = ascBlock.getAbnGkey();
        _ascBlockOtherKey = tzBlock.getAbnGkey();
      }
    });
    assertFalse("performTestTwinDeckingConsiderAllocations(): block creation", msg.containsMessage());

    msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          CarrierVisit inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
          UnitFacilityVisit ufv1 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST0000100", "010291.1", "2200", "20ST/DRY", "SCTFCT0", inboundVisit, true, false, inboundVisit, ascBlock);
          UnitFacilityVisit ufv2 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST0000101", "030292.1", "2200", "20ST/DRY", "SCTFCT3", inboundVisit, true, false, inboundVisit, ascBlock);
          UnitFacilityVisit ufv3 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST0000102", "030293.1", "2200", "20ST/DRY", "SCTFCT1", inboundVisit, true, false, inboundVisit, ascBlock);

          // Dropped from 21 to 3 once the three units exist, so the cleanup in finally purges only
          // these units through _ufvKeyList.
          _numStowedContainers = 3;
          _ufv1Gkey = ufv1.getPrimaryKey();
          _ufv2Gkey = ufv2.getPrimaryKey();
          _ufv3Gkey = ufv3.getPrimaryKey();
          // The casts assume the primary keys are Long.
          _ufvKeyList = Arrays.asList((Long) _ufv1Gkey, (Long) _ufv2Gkey, (Long) _ufv3Gkey);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("performTestTwinDeckingConsiderAllocations(): UFV creation ", msg.containsMessage());

    try {

      // purge allocation ranges for block
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          // The default decking range for the later cases; some cases narrow the rows or columns
          // passed in.
          _rowColumnRange = new RowColumnRange(1, 5, 1, 6);
          setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), 610);
          populateMoveKindsAllowedForAllTZs(ascBlock);
          // Clears allocation ranges so case 1 runs with no allocations and must fail to deck.
          YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());
        }
      });
      assertFalse("performTestTwinDeckingConsiderAllocations(): AG delete ", msg.containsMessage());

      // Repeated after each change to stacks, units or allocations and before every decking
      // request. The next case must then see the yard as the previous step left it.
      resetDataProviderForYard();

      //Case 1: no allocation groups, so expecting FTD
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow()
                    , _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null
                    , TimeFrame.CURRENT, false, true, false, false, 0, -1, true);
            // A null result and a fail-to-deck slot both count as failure here and in cases 3, 7
            // and 8.
            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

            //create an allocation group for the ufv covering the rows of the decking range
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            // This group covers the rows of the decking range, so later cases can find slots.
            BlockRange rangeForAllocation = new BlockRange(ascBlock, (int) _rowColumnRange.getMinRow(), (int) _rowColumnRange.getMaxRow(), 1, 1, 1, 3);
            YardTestUtils.createTestAllocationGroupForUfvWithRange(ufv1, rangeForAllocation);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("case 1: No allocation groups ", msg.containsMessage());

      resetDataProviderForYard();

      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            // Max row 2 limits the range to the first two rows.
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), 2, _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);

            //case 2: consider the stack close to WSTP(rwo 1) as adjacent to row 2 for twin decking
            assertTrue("Expected valid slots ", chosenSlot != null && !chosenSlot.isFailToDeck());
            String slotName = chosenSlot.getSlotName();
            String twinSlotName = chosenSlot.getTwinSlotName();
            assertTrue("Optimal stack should be '030031.1' but was '" + slotName + "'", "030031.1".equals(slotName));
            assertTrue("Optimal twin stack should be '030011.1' but was '" + twinSlotName + "'", "030011.1".equals(twinSlotName));
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 2: consider the stack close to WSTP(rwo 1) as adjacent to row 2 for twin decking " + msg.getMessages(), msg.containsMessage());

      //block the stacks of section 1
      tempBlockYardStacksForSection(1);
      resetDataProviderForYard();
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), 2, _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);

            //case 3: when row 1 is invalid and row 2 is empty, so expecting FTD
            assertTrue("Expected Failed to deck ", chosenSlot == null || chosenSlot.isFailToDeck());
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            // Runs only if the decking call did not throw, because it sits inside the same try.
            YardTestUtils.purgeStackStatusForBlock(ascBlock);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case3: when row 1 is invalid and row 2 is empty, so expecting FTD " + msg.getMessages(), msg.containsMessage());

      resetDataProviderForYard();
      //Case 4: row 1,2 and 3 is the decking range and row 1 is invalid, so should deck at row 3 and row 2
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            // Max row 3 widens the range to three rows. With row 1 invalid, the pair has to use
            // rows 2 and 3.
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), 3, _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);
            assertTrue("Expected valid slots ", chosenSlot != null && !chosenSlot.isFailToDeck());
            String slotName = chosenSlot.getSlotName();
            String twinSlotName = chosenSlot.getTwinSlotName();
            assertTrue("Optimal stack should be '030051.1' but was '" + slotName + "'", "030051.1".equals(slotName));
            assertTrue("Optimal twin stack should be '030031.1' but was '" + twinSlotName + "'", "030031.1".equals(twinSlotName));
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 4: row 1,2 and 3 is the decking range and row 1 is invalid, so should deck at row 3 and row 2 " + msg.getMessages(), msg.containsMessage());

      // Puts the third unit in the slot case 4 chose as the twin stack, so case 5 has to deck
      // elsewhere in the range.
      updateUfvPosition(_ufv3Gkey, "030031.1");

      resetDataProviderForYard();
      //Case 5: row 2 is occupied and row 3,4 and 5 is available, so row 3 and 4 should be selected for twin decking
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);
            assertTrue("Expected valid slots ", chosenSlot != null && !chosenSlot.isFailToDeck());
            String slotName = chosenSlot.getSlotName();
            String twinSlotName = chosenSlot.getTwinSlotName();
            assertTrue("Optimal stack should be '030091.1' but was '" + slotName + "'", "030091.1".equals(slotName));
            assertTrue("Optimal twin stack should be '030071.1' but was '" + twinSlotName + "'", "030071.1".equals(twinSlotName));
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 5: row 2 is occupied and row 3,4 and 5 is available, so row 3 and 4 should be selected for twin decking " + msg.getMessages(), msg.containsMessage());

      // Case 6 fills the two slots case 2 chose, and expects the twin pair on those same stacks
      // even though they are occupied.
      updateUfvPosition(_ufv3Gkey, "030011.1");
      updateUfvPosition(_ufv2Gkey, "030031.1");

      resetDataProviderForYard();
      //Case 6: successful twin decking in adjacent slots on occupied slots
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            // Rows 1 to 2 with min column passed as both column bounds, so only one column is
            // searched.
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, 1, 2, _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMinColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);
            assertTrue("Expected valid slots ", chosenSlot != null && !chosenSlot.isFailToDeck());
            String slotName = chosenSlot.getSlotName();
            String twinSlotName = chosenSlot.getTwinSlotName();
            assertTrue("Optimal stack should be '030031.2' but was '" + slotName + "'", "030031.2".equals(slotName));
            assertTrue("Optimal twin stack should be '030011.2' but was '" + twinSlotName + "'", "030011.2".equals(twinSlotName));
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 6: successful twin decking in adjacent slots on occupied slots " + msg.getMessages(), msg.containsMessage());

      // Moves both units out of the searched rows and blocks section 2, so case 7 checks that
      // emptied but blocked stacks are not chosen.
      updateUfvPosition(_ufv2Gkey, "030151.1");
      updateUfvPosition(_ufv3Gkey, "030171.1");
      tempBlockYardStacksForSection(2);
      resetDataProviderForYard();
      //Case 7: twin decking should not select any stack
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, 1, 3, _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMinColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);
            assertTrue("Expected Failed to deck ", chosenSlot == null || chosenSlot.isFailToDeck());
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 7: twin decking should not select any stack " + msg.getMessages(), msg.containsMessage());

      //Case 8: block the stacks of section 1 again, expecting FTD
      tempBlockYardStacksForSection(1);
      resetDataProviderForYard();
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMinRow() + 1
                    , _rowColumnRange.getMinColumn(), _rowColumnRange.getMinColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);
            assertTrue("Expected Failed to deck ", chosenSlot == null || chosenSlot.isFailToDeck());
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 8: twin decking should return FTD " + msg.getMessages(), msg.containsMessage());

    } finally {
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          // reset test data
          Map<String, String> updatedPenaltiesMap = new HashMap<>();
          // Restores the ROWOCT penalty to "11" after setupDeckingPenalties.
          updatedPenaltiesMap.put("ROWOCT", "11");
          ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
          ControlTestUtils.purgeMovesAndHistory();
          purgeStowedContainers(_numStowedContainers, _ufvKeyList);
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          YardTestUtils.purgeStackStatusForBlock(ascBlock);
          YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
          // The transfer-zone block may also carry allocation ranges, so it is cleared along with
          // the stack block.
          YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockOtherKey);
          YardTestUtils.removeAllAllocationGroups();
        }
      });
      assertFalse("performTestTwinDeckingConsiderAllocations(): finally ", msg.containsMessage());
    }
  }

}
