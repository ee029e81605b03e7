package com.talbero.control.business.model.decking;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.YardConfig;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Base for intra-block decking tests on an ASC block. State moves between transactions only as
 * gkeys and keys, and entities are hydrated again inside each callback, because each pt.invoke
 * runs in its own transaction.
 */
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {
    private Long _ascBlockKey;
    private List<Long> _ufvKeyList;
    Serializable _ufv1Gkey;
    Serializable _ufv2Gkey;
    Serializable _ufv3Gkey;
    int _numStowedContainers;
    RowColumnRange _rowColumnRange;
    private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);

    /**
     * Scores a block with preferred 45 slots on and checks the chosen slot and score for several
     * settings. Checks cover penalty weights, power, excluded stacks, flags, single stacks and
     * time frames. A lower score wins: 010376.2 at 1049 beats 010393.2 at 1054 and 010399 at 1059.
     */
    protected void performTestPreferredFortyFiveDeckingPenalty() throws BizViolation {
        // Step 0: initialize
        {
            // The same count goes to the first purge, to creation and to the final purge, so the
            // purges remove exactly what creation adds.
            _numStowedContainers = 21;
        }

        // Purge test containers if they exist, in case they linger from a test that encountered an error
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                try {
                    // Runs before creation so containers left by an earlier failed run do not
                    // occupy stacks. A BizViolation is only logged, and the assertion checks the
                    // collector.
                    purgeContainersForDecking(_numStowedContainers);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("performTestSTKMIXforMultiTier(): purge containers", msg.containsMessage());

        // Step 1: create ASC Block and the containers in it
        msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                try {
                    StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    _ascBlockKey = ascBlock.getAbnGkey();
                    ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
                    YardTestUtils.getDefaultAscBlockFieldChanges();

                    _ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);

                    // The penalty weights set here determine every expected score below.
                    ControlTestUtils.setupDeckingPenalties();
                    
                    // Clears stack statuses so only the ones set later for this test apply.
                    YardTestUtils.purgeStackStatusForBlock(ascBlock);

                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("performTestPreferredFortyFiveDeckingPenalty(): create block and containers", msg.containsMessage());

        // Everything after block creation sits in this try, so the finally always purges moves,
        // containers and stack statuses.
        try {
            // Go into yard level and turn on the Preferred Slots according to 45
            msg  = pt.invoke(new CarinaPersistenceCallback()
            {
                protected void doInTransaction()
                {
                    Yard yard = ContextHelper.getThreadYard();
                    String sparcsSettings = getSparcsSettingsFileFortyFivePreferredON();
                    yard.setFieldValue(ArgoField.YRD_SPARCS_SETTINGS, sparcsSettings);
                }
            });
            assertFalse("performTestPreferredFortyFiveDeckingPenalty(): sparcs settings", msg.containsMessage());

            // Both preferred-45 settings are persisted outside a callback and set back to null at
            // the end of the try block.
            persistConfigSetting(YardConfig.DESIGNATE_PREFERRED_SLOTS_45, Boolean.TRUE);
            persistConfigSetting(YardConfig.ALLOW_PARTIAL_OVERHANG_45, Boolean.TRUE);

            // Prepare the block's stacks and section lengths, and remember the first three containers
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

                    // set stack restrictions and overhang
                    setStackStatusesForFortyFiveDeckingTest(ascBlock);

                    // This is 3 rows by 9 columns, 27 stacks. Every expected slot name and score
                    // assumes this range.
                    _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
                    // Section lengths cover rows 16 to 22, two rows past each end of the 18 to 20
                    // search range, at 610.0 each. The range through row 21 checked later relies
                    // on this.
                    setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610.0);

                    // Set move kinds for all TZs
                    populateMoveKindsAllowedForAllTZs(ascBlock);

                    // Only the first three containers are used by name. The fourth is read later
                    // by index.
                    _ufv1Gkey = _ufvKeyList.get(0);
                    _ufv2Gkey = _ufvKeyList.get(1);
                    _ufv3Gkey = _ufvKeyList.get(2);
                }
            });
            assertFalse("performTestPreferredFortyFiveDeckingPenalty(): create containers", msg.containsMessage());

            // Make UFV3 require power
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    UnitFacilityVisit ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv3Gkey);
                    // The power requirement is what separates sub step B (010398.1 at 1139) from
                    // sub step A (010376.2 at 1049).
                    ufv3.getUfvUnit().updateRequiresPower(true);
                }
            });
            assertFalse("performTestPreferredFortyFiveDeckingPenalty(): update containers", msg.containsMessage());
            
            // Refreshes yard data after the settings, config, stack statuses and power flag were
            // committed, so the decking calls that follow see them.
            resetDataProviderForYard();

            // FIRST INTRA BLOCK TEST CALL
            // Then change decking penalty weights
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        // This runs with the default penalties, so 010393.2 at 1054 is the best
                        // stack until ROWMIM is zeroed below.
                        ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                        String slotName = chosenSlot.getSlotName();
                        TestCase.assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
                        TestCase.assertTrue("Score for optimal slot should be 1054, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1054L);

                        Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
                        updatedPenaltiesMap.put("ROWMIM", "0");

                        // The new weight only shows in the next transaction, where the same call
                        // picks 010376.2 at 1049.
                        ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("performTestPreferredFortyFiveDeckingPenalty(): 1", msg.containsMessage());

        msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                try {
                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

                    // Sub step A: Verify location for a non-restricted ground slot
                    ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    String slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1049, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1049L);

                    // Sub step B: Verify location for the container that requires power
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv3Gkey, Arrays.asList((Serializable) _ufv3Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'", "010398.1".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1139, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1139L);

            // Sub step B-2: Verify location for the container that requires power, with the first flag set
            chosenSlot = getChosenSlotForIntraBlockDecking(_ufv3Gkey, Arrays.asList((Serializable) _ufv3Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, true, false, false, false, 0L, -1.0, true);
            slotName = chosenSlot.getSlotName();
            TestCase.assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
            TestCase.assertTrue("Score for optimal slot should be 1049, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1049L);

                    // Sub step C: Verify location for a ground slot with one stack excluded
                    ArrayList<Serializable> excludedStacks = new ArrayList<Serializable>();
                    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19L);
                    // Row 19, column 6 is stack 010376, the winner of sub step A. Excluding it
                    // leaves 010393.2 at 1054 as the lowest score.
                    YardStack excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6L);
                    excludedStacks.add(excludedStack.getPrimaryKey());
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), excludedStacks, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1054, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1054L);

                    // Sub step D: Verify optimal ground slot with further flags set
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, true, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1169, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1169L);

                    // Sub step E: Same as D with more stacks excluded
                    section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 20L);
                    excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 3L);
                    // The list still holds 010376 from sub step C, so three stacks are excluded
                    // here: 010376, 010393 and 010399. These are the three lowest single-stack
                    // scores without flags (1049, 1054, 1059).
                    excludedStacks.add(excludedStack.getPrimaryKey());
                    excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 9L);
                    excludedStacks.add(excludedStack.getPrimaryKey());
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), excludedStacks, TimeFrame.CURRENT, false, true, true, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Score for optimal slot should be 1249, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1249L);

                    // Check the scores of single stacks
                    _rowColumnRange = new RowColumnRange(18L, 18L, 2L, 2L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertEquals("Score for 010352 should be 1139", 1139L, chosenSlot.getScore());

                    _rowColumnRange = new RowColumnRange(18L, 18L, 3L, 3L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010353 should be 1129", chosenSlot.getScore() == 1129L);

                    _rowColumnRange = new RowColumnRange(18L, 18L, 6L, 6L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010356 should be 1949", chosenSlot.getScore() == 1949L);

                    _rowColumnRange = new RowColumnRange(18L, 18L, 7L, 7L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010357 should be 1649", chosenSlot.getScore() == 1649L);

                    _rowColumnRange = new RowColumnRange(19L, 19L, 7L, 7L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010377 should be 1249", chosenSlot.getScore() == 1249L);

                    _rowColumnRange = new RowColumnRange(20L, 20L, 8L, 8L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010398 should be 1489", chosenSlot.getScore() == 1489L);

                    _rowColumnRange = new RowColumnRange(20L, 20L, 9L, 9L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010399 should be 1059", chosenSlot.getScore() == 1059L);

                    _rowColumnRange = new RowColumnRange(20L, 20L, 3L, 3L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010393 should be 1054", chosenSlot.getScore() == 1054L);

                    _rowColumnRange = new RowColumnRange(20L, 20L, 4L, 4L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010394 should be 1139", chosenSlot.getScore() == 1139L);

                    // Test the time frames
                    _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
                    // For ufv2 the same range and time frame give a different best stack than for
                    // ufv1.
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv2Gkey, Arrays.asList((Serializable) _ufv2Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010371.6' but was '" + slotName + "'", "010371.6".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1049, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1049L);

                    // Row 21 lies past the main range's last row. The expected score matches the
                    // single-stack result for 010398, 1489.
                    _rowColumnRange = new RowColumnRange(20L, 21L, 8L, 8L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv2Gkey, Arrays.asList((Serializable) _ufv2Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010398 should be 1489", chosenSlot.getScore() == 1489L);

                    _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
                    // COMPOSITE picks 010393.2 at 1054 instead of the CURRENT winner 010376.2 at
                    // 1049, because 010376 scores 1249 in this frame, as checked next.
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.COMPOSITE, false, false, false, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1054, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1054L);

                    // This must stay the last range assigned before this transaction ends, because
                    // the IMMINENT check after the refresh reads the same field.
                    _rowColumnRange = new RowColumnRange(19L, 19L, 6L, 6L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.COMPOSITE, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("In COMPOSITE time frame score is 1249 STKMIX, TIMDBE", chosenSlot.getScore() == 1249L);

                    // The same stack scores 1049 in IMMINENT before any work instruction is
                    // flagged.
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.IMMINENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("In IMMINENT time frame score is 1049", chosenSlot.getScore() == 1049L);

                    // This is the fourth key, so creation must return at least four containers.
                    // Flagging its next work instruction as imminent and definite is what lifts
                    // the IMMINENT score of 010376. A null yard visit or work instruction here
                    // throws NullPointerException, which the BizViolation catch does not handle.
                    UnitFacilityVisit ufv20 = UnitFacilityVisit.hydrate((Serializable) _ufvKeyList.get(3));
                    WorkInstruction wi = ufv20.getUyvForYard(ContextHelper.getThreadYard()).getNextWorkInstruction();
                    wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
                    wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("performTestPreferredFortyFiveDeckingPenalty(): 2", msg.containsMessage());

        // This refresh lets the work instruction flags committed above enter the scoring.
        resetDataProviderForYard();

        msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                try {
                    // This reads whatever _rowColumnRange was last set to in the previous
                    // transaction, which is row 19, column 6 (stack 010376). After the work
                    // instruction was flagged, its IMMINENT score rises from 1049 to 1249.
                    // Reassigning the range earlier changes what this call measures.
                    ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList((Serializable) _ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.IMMINENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("In IMMINENT time frame score is 1249", chosenSlot.getScore() == 1249L);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("performTestPreferredFortyFiveDeckingPenalty(): 3", msg.containsMessage());


            // Cleared so later tests run without the preferred-45 settings.
            persistConfigSetting(YardConfig.DESIGNATE_PREFERRED_SLOTS_45, null);
            persistConfigSetting(YardConfig.ALLOW_PARTIAL_OVERHANG_45, null);
        } finally {
            // purge containers at the end of test no matter what so follower tests do not get hosed.
            msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Uses the block key and key list from step 1, with the same count as creation.
                StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                ControlTestUtils.purgeMovesAndHistory();
                purgeStowedContainers(_numStowedContainers, _ufvKeyList);
                YardTestUtils.purgeStackStatusForBlock(ascBlock);
            }
            });
            assertFalse("performTestPreferredFortyFiveDeckingPenalty(): finally", msg.containsMessage());
        }
    }
}
