package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * Base for Intra Block Decking Test Cases.
 */

public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

  /**
   * Keys rather than entities are carried between transactions. Each callback hydrates its objects
   * again from these keys.
   */
  private Long                      _ascBlockKey;
  private Long                      _ascBlockOtherKey;
  private List<Long>                _ufvKeyList;
  protected final IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");
  Serializable _ufv1Gkey;
  Serializable _ufv2Gkey;
  Serializable _ufv3Gkey;
  int _numStowedContainers;

  /**
   * This range is assigned in the third transaction. Every later decking call reads it, so it must
   * be set before them.
   */
  RowColumnRange _rowColumnRange;
  private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);


  /**
   * Checks that intra block decking considers allocation groups and ranges.
   * Rows 18 to 20, columns 1 to 9 are configured for testing; the third container is made a reefer.
   * Decking is checked without a matching allocation group, with allocation groups for one and for
   * all three containers, with an inactive allocation group and with an active group whose range is inactive.
   */
  protected void performTestConsiderAllocations() throws BizViolation {

    //Add a library extension for yard stow validation.
    sessionForYard1111().invokeRunnable(() -> {
      Facility facility = ContextHelper.getThreadFacility();
      Serializable fcyGkey = facility.getFcyGkey();
      Complex complex = facility.getFcyComplex();
      Serializable cpxGkey = complex.getCpxGkey();
      Serializable oprGkey = complex.getCpxOperator().getOprGkey();
      // The scope address joins the operator, complex and facility gkeys with dots. For example,
      // gkeys 1, 2 and 3 give "1.2.3". The extension is registered at the scope of the thread's
      // facility.
      String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString();
      String extension = "extension/system/YardStowValidatorFactory.groovy";
      ExtensionTestUtils.createLibraryGroovyExtension(
              ContextHelper.getThreadUserContext(),
              extension,
              ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress)
      );
    }).throwIfError();

    // 21 containers are created in the block, and the same count is used for the purge before
    // creation and for the final cleanup. Only the first three are decked.
    _numStowedContainers = 21;
    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          // Purge all decking allocation filters pre-configured in test database.
          InventoryTestUtils.purgeAllAllocationFilters();

          // Containers left from earlier runs are purged first, so they do not occupy slots in the
          // block.
          purgeContainersForDecking(_numStowedContainers);
        } catch (BizViolation inBizViolation) {
          // A BizViolation here is only logged. Each step's outcome is checked through the message
          // collector returned by invoke.
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("performTestConsiderAllocations(): purge containers", msg.containsMessage());

    msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
          StackBlock ascBlockOther = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
          // The expected slot names and scores asserted later assume this block set-up.
          ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);

          YardTestUtils.getDefaultAscBlockFieldChanges();
          _ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);

          ControlTestUtils.setupDeckingPenalties();

          // These keys are read by every later transaction, including the finally cleanup.
          _ascBlockKey = ascBlock.getAbnGkey();
          _ascBlockOtherKey = ascBlockOther.getAbnGkey();
          // Stack statuses are cleared here and set again in the next transaction by
          // setStackStatusesForDeckingTest.
          YardTestUtils.purgeStackStatusForBlock(ascBlock);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("performTestConsiderAllocations(): block creation", msg.containsMessage());

    // Only the steps from here on are covered by the finally cleanup. If the purge or block
    // creation above fails its assertion, the method exits without that cleanup.
    try {
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          StackBlock ascBlockOther = StackBlock.hydrate(_ascBlockOtherKey);
          setStackStatusesForDeckingTest(ascBlock);
          // Rows 18 to 20 and columns 1 to 9 bound every decking call that follows. Section
          // lengths are then set from row 16 to row 22, two rows past each side of this range, to
          // 610.
          _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
          //Set the realistic section lengths
          setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610d);
          populateMoveKindsAllowedForAllTZs(ascBlock);

          // The key list must hold at least three entries. Its first three become ufv1, ufv2 and
          // ufv3.
          _ufv1Gkey = _ufvKeyList.get(0);
          _ufv2Gkey = _ufvKeyList.get(1);
          _ufv3Gkey = _ufvKeyList.get(2);
          UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
          //Remove all allocation ranges for the block
          YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());

          //Create an allocation group for ufv1 on the other block.
          YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlockOther);

        }
      });
      assertFalse("performTestConsiderAllocations(): UFV creation", msg.containsMessage());

      // Make one reefer
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          UnitFacilityVisit ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv3Gkey);
          // The third container is made to require power, which makes it the reefer of this test.
          ufv3.getUfvUnit().updateRequiresPower(true);
        }
      });
      assertFalse("performTestConsiderAllocations(): Make a reefer", msg.containsMessage());
      // This is called after each data change and before the next decking call. The decking that
      // follows therefore runs after the reset.
      resetDataProviderForYard();

      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);

            // Both a null result and a fail-to-deck slot count as "no slot found".
            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

            // Only ufv1 gets a group on ascBlock, created with the arguments 2, 3 and true. In the
            // next phase ufv1 must deck while ufv2 and ufv3 must not.
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            //Create an allocation group for ufv1 on the default block.

            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, 2L, 3L, true);

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("performTestConsiderAllocations(): No allocation groups", msg.containsMessage());
      resetDataProviderForYard();
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {

            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);
            String slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);
            // The batch call decks all three containers at once and returns a map keyed by UFV
            // gkey. Its first entry for ufv1 must agree with the single-container call above: slot
            // 010393.2 with a score of 55.
            Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
                    _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true, true, false);

            List<ChosenSlot> slots = cSlotMap != null ? cSlotMap.get(_ufv1Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);

            slots = cSlotMap != null ? cSlotMap.get(_ufv2Gkey) : null;
            // An empty list, a null slot and a fail-to-deck slot are all accepted as "not decked".
            chosenSlot = slots.isEmpty() ? null : slots.get(0);
            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

            slots = cSlotMap != null ? cSlotMap.get(_ufv3Gkey) : null;
            chosenSlot = slots.isEmpty() ? null : slots.get(0);
            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());


            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            // Reset allocation ranges
            YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());
            // Each of the three containers gets its own group on ascBlock, created with the
            // arguments 0, 3 and true. All three are then expected to deck.
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(_ufv2Gkey);
            UnitFacilityVisit ufv3 = UnitFacilityVisit.hydrate(_ufv3Gkey);
            //One allocation group for each container
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, 0L, 3L, true);
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv2, ascBlock, 0L, 3L, true);
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv3, ascBlock, 0L, 3L, true);

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("performTestConsiderAllocations(): 1", msg.containsMessage());
      resetDataProviderForYard();
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {
            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);
            String slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);
            Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
                    _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true, true, false);

            List<ChosenSlot> slots = cSlotMap != null ? cSlotMap.get(_ufv1Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);

            slots = cSlotMap != null ? cSlotMap.get(_ufv2Gkey) : null;
            chosenSlot = slots.get(0);
            // For ufv2 only the tier (1) and the score (160) are checked, not the slot name.
            assertEquals(1L, chosenSlot.getTier());
            assertTrue("Score for optimal slot should be 160, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 160);

            slots = cSlotMap != null ? cSlotMap.get(_ufv3Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            // The reefer ufv3 is expected at 010398.1 with a score of 140 in this phase and in the
            // next one.
            assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'", "010398.1".equals(slotName));
            assertTrue("Score for optimal slot should be 140, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 140);

            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            // Reset allocation ranges
            YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);

            // After the ranges are cleared, only ufv1 gets a group again, this time with the
            // default arguments. The next phase still expects slots for ufv2 (010371.6, score 80)
            // and ufv3.
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock);

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });

      assertFalse("performTestConsiderAllocations(): 2", msg.containsMessage());
      resetDataProviderForYard();
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {
            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);
            String slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);
            Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
                    _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true, true, false);

            List<ChosenSlot> slots = cSlotMap != null ? cSlotMap.get(_ufv1Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);

            slots = cSlotMap != null ? cSlotMap.get(_ufv2Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010371.6' but was '" + slotName + "'", "010371.6".equals(slotName));
            assertTrue("Score for optimal slot should be 80, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 80);

            slots = cSlotMap != null ? cSlotMap.get(_ufv3Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'", "010398.1".equals(slotName));
            assertTrue("Score for optimal slot should be 140, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 140);

            // Ranges on both blocks and all groups are cleared. The inactive-group check below
            // then starts with only the group it creates itself.
            YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
            YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockOtherKey);

            YardTestUtils.removeAllAllocationGroups();


          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });

      assertFalse("performTestConsiderAllocations(): 3", msg.containsMessage());

      //For AG inactive Check
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
          // The arguments false and true give an inactive group, per the heading above. Decking
          // ufv1 is then expected to fail.
          YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, false, true);
        }
      });
      assertFalse("performTestConsiderAllocations(): AG inactive", msg.containsMessage());
      resetDataProviderForYard();

      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {
            StackBlock.hydrate(_ascBlockKey);

            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);

            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());
            YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
            YardTestUtils.removeAllAllocationGroups();

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("performTestConsiderAllocations(): 4", msg.containsMessage());

      //For AG active, and AR inactive Check
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
          // The arguments true and false give an active group whose range is inactive. Decking
          // ufv1 is still expected to fail.
          YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, true, false);
        }
      });
      assertFalse("performTestConsiderAllocations(): AG active, AR inactive", msg.containsMessage());
      resetDataProviderForYard();

      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {
            StackBlock.hydrate(_ascBlockKey);

            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);

            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("performTestConsiderAllocations(): 4", msg.containsMessage());


    } finally {
      // This cleanup is in a finally block, so it runs even when an assertion in the phases above
      // fails. ROWOCT is written back as "11" so that tests run afterwards see that value,
      // whatever setupDeckingPenalties left in place.
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          Map<String, String> updatedPenaltiesMap = new HashMap<>();
          updatedPenaltiesMap.put("ROWOCT", "11");
          ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          ControlTestUtils.purgeMovesAndHistory();
          // The same count and key list used at creation are passed here, so every created
          // container is purged.
          purgeStowedContainers(_numStowedContainers, _ufvKeyList);
          YardTestUtils.purgeStackStatusForBlock(ascBlock);
          YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
          YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockOtherKey);
          YardTestUtils.removeAllAllocationGroups();
        }
      });
      assertFalse("performTestDeckIntoStackBlock(): finally", msg.containsMessage());

    }

  }

}
