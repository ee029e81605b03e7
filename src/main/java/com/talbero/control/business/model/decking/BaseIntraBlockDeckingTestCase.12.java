package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Base for intra-block decking tests. It keeps the block and unit keys in fields because each step
 * runs in its own transaction and must re-hydrate entities from those keys.
 */
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

    private Long _ascBlockKey;
    private Long _ascBlockOtherKey;
    private List<Long> _ufvKeyList;
    Serializable _ufv1Gkey;
    Serializable _ufv2Gkey;
    int _numStowedContainers;
    RowColumnRange _rowColumnRange;

    protected final IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");

    private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);

    /**
     * Sets up an ASC block with a straddle transfer zone and two 20ft units, then checks rehandle
     * twin decking in three cases. Cleanup runs in the finally block even when a case fails.
     */
    protected void performTestTwinRehandleDecking() throws BizViolation {
        // Create the yard stow validator library extension
        sessionForYard1111().invokeRunnable(() -> {
            Facility facility = ContextHelper.getThreadFacility();
            Serializable fcyGkey = facility.getFcyGkey();
            Complex complex = facility.getFcyComplex();
            Serializable cpxGkey = complex.getCpxGkey();
            Serializable oprGkey = complex.getCpxOperator().getOprGkey();
            // The scope address joins operator, complex and facility keys with dots, in that
            // order, so the library extension is scoped to the current facility.
            String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString();
            String extension = "extension/system/YardStowValidatorFactory.groovy";
            ExtensionTestUtils.createLibraryGroovyExtension(
                    ContextHelper.getThreadUserContext(), "extension/system/YardStowValidatorFactory.groovy",
                    ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress));
        }).throwIfError();

        // The first purge uses 21, the count used by the default decking setup. Line 140 lowers it
        // to 2 so that cleanup only covers the two units made here.
        _numStowedContainers = 21;

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());

        // Purge allocation filters and the containers used for decking
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {

            @SuppressWarnings("unchecked")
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
        assertFalse("performTestTwinRehandleDecking(): purge containers ", msg.containsMessage());

        msg = pt.invoke(new CarinaPersistenceCallback() {

            @SuppressWarnings("unchecked")
            @Override
            protected void doInTransaction() {
                FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
                // 609.6 cm is 20 feet, so each row fits one 20ft container lengthwise.
                fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM, 280.0);
                fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM, 609.6);
                fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
                // Blocks 40ft containers in ascending row order, which matters for twin slot
                // placement.
                fieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.TRUE);
                StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", fieldChanges);
                YardTestUtils.createOrUpdateSectionsAndStacks(ascBlock, 1, 9, 1, 6, YardTestUtils.getDefaultAscSectionFieldChanges(), true);
                StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock("W1", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
                // Ties the transfer zone block to the low-row end of the ASC block.
                YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, tzBlock, TZBlockAssociationEnum.ROWLOW);
                // Clears stack status left over from earlier runs, so old blocked or closed stacks
                // don't change the chosen slots.
                YardTestUtils.purgeStackStatusForBlock(ascBlock);

                // Config penalties for decking
                ControlTestUtils.setupDeckingPenalties();

                // Store the block keys and pass them out of this transaction
                _ascBlockKey = ascBlock.getAbnGkey();
                // Only the keys leave the transaction. Later transactions re-hydrate the blocks
                // from them.
                _ascBlockOtherKey = tzBlock.getAbnGkey();
            }

        });
        assertFalse("performTestTwinRehandleDecking(): block creation", msg.containsMessage());

        // Create two UFVs for this test
        msg = pt.invoke(new CarinaPersistenceCallback() {

            @SuppressWarnings("unchecked")
            @Override
            protected void doInTransaction() {
                try {
                    // Get the ASC block in this transaction
                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

                    // Create 2 dummy UFVs which are to be used for deciding the rehandle twin decking positions
                    CarrierVisit inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
                    UnitFacilityVisit ufv1 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST0000100", "010291.1", "2200",
                            "20ST/DRY", "SCTFCT0", inboundVisit, true, false, inboundVisit, ascBlock);
                    UnitFacilityVisit ufv2 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST0000101", "030292.1", "2200",
                            "20ST/DRY", "SCTFCT3", inboundVisit, true, false, inboundVisit, ascBlock);

                    // Cleanup purges this count along with _ufvKeyList, so both must describe the
                    // same units.
                    _numStowedContainers = 2;
                    _ufv1Gkey = ufv1.getPrimaryKey();
                    _ufv2Gkey = ufv2.getPrimaryKey();

                    // The casts assume UFV primary keys are Long; any other type fails here with a
                    // ClassCastException.
                    _ufvKeyList = Arrays.asList((Long) _ufv1Gkey, (Long) _ufv2Gkey);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }

        });
        assertFalse("performTestTwinRehandleDecking(): UFV creation ", msg.containsMessage());

        try {

            msg = pt.invoke(new CarinaPersistenceCallback() {
                @SuppressWarnings("unchecked")
                @Override
                protected void doInTransaction() {

                    // Get the ASC block in this transaction first
                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                    // The decking calls below take their row and column limits from this range.
                    // Cases 2 and 3 narrow only the upper row to 4 and the upper column to 1.
                    _rowColumnRange = new RowColumnRange(1, 5, 1, 6);
                    // Gives the rows in the range a realistic length of 610 cm.
                    setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), 610.0);
                    populateMoveKindsAllowedForAllTZs(ascBlock);

                    // Get rid of all allocation ranges defined for the block
                    YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());

                    // Allocate the first UFV to rows of the range, columns 1 to 3
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
                    BlockRange rangeForAllocation = new BlockRange(ascBlock, (int) _rowColumnRange.getMinRow(), (int) _rowColumnRange.getMaxRow(), 1, 1, 1, 3);
                    YardTestUtils.createTestAllocationGroupForUfvWithRange(ufv1, rangeForAllocation);
                }

            });
            assertFalse("Ufv allocation group creation ", msg.containsMessage());

            // Move the first UFV to a new slot
            updateUfvPosition(_ufv1Gkey, "030011.1");
            // Every position change is followed by this reset before the next decking call, so the
            // call sees the moved unit.
            resetDataProviderForYard();

            // For the provided chosen slot, we will extract the slot suggested for twin decking
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @SuppressWarnings("unchecked")
                @Override
                protected void doInTransaction() {
                    try {
                        // Only ufv1 is decked. The empty excluded-stack list means no stack is
                        // ruled out in advance.
                        ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_ufv1Gkey,
                                Arrays.asList(_ufv1Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
                                _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList<>(), null,
                                TimeFrame.CURRENT, -1, true, null, true);

                        // Validate the chosen slot
                        TestCase.assertTrue("Expected valid slots ", chosenSlot != null && !chosenSlot.isFailToDeck());
                        // The assertion above throws when chosenSlot is null, so these calls never
                        // run on a null slot.
                        String slotName = chosenSlot.getSlotName();
                        String twinSlotName = chosenSlot.getTwinSlotName();
                        TestCase.assertTrue("Optimal stack should be '030091.1' but was '" + slotName + "'", "030091.1".equals(slotName));
                        TestCase.assertTrue("Optimal twin stack should be '030071.1' but was '" + twinSlotName + "'", "030071.1".equals(twinSlotName));

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }

            });
            assertFalse("Case 1: twin rehandle decking should return row 7 and row 5 " + msg.getMessages(), msg.containsMessage());

            // Move the second UFV to a new slot
            updateUfvPosition(_ufv2Gkey, "030051.1");
            resetDataProviderForYard();

            // Restrict the range to rows up to 4 and column 1 and expect a failure to deck
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @SuppressWarnings("unchecked")
                @Override
                protected void doInTransaction() {
                    try {
                        // With rows capped at 4 and a single column, the twin decking has no room
                        // and should fail to deck.
                        ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_ufv1Gkey,
                                Arrays.asList(_ufv1Gkey), _rowColumnRange.getMinRow(), 4,
                                _rowColumnRange.getMinColumn(), 1,
                                new ArrayList<>(), null, TimeFrame.CURRENT, -1, true, null, true);

                        // Validate the chosen slot
                        TestCase.assertTrue("Expected Failed to deck ", chosenSlot == null || chosenSlot.isFailToDeck());
                        StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                        // Clears stack status here so the next case starts from the same block
                        // state.
                        YardTestUtils.purgeStackStatusForBlock(ascBlock);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }

            });
            assertFalse("Case 2: Expected FTD when no space available for twin decking " + msg.getMessages(), msg.containsMessage());

            // Case 3
            // Block the yard stacks of section 5 and expect a failure to deck
            tempBlockYardStacksForSection(5);
            resetDataProviderForYard();
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @SuppressWarnings("unchecked")
                @Override
                protected void doInTransaction() {

                    try {
                        ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_ufv1Gkey,
                                Arrays.asList(_ufv1Gkey), _rowColumnRange.getMinRow(), 4,
                                _rowColumnRange.getMinColumn(), 1,
                                new ArrayList<>(), null, TimeFrame.CURRENT, -1, true, null, true);

                        // Validate the chosen slot
                        TestCase.assertTrue("Expected Failed to deck ", chosenSlot == null || chosenSlot.isFailToDeck());
                        StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                        YardTestUtils.purgeStackStatusForBlock(ascBlock);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }

            });

            assertFalse("Case 3: Expected FTD when no space available for twin decking " + msg.getMessages(), msg.containsMessage());
        } finally {

            // Clean up the data added for this test
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @SuppressWarnings("unchecked")
                @Override
                protected void doInTransaction() {

                    // Reset all configurations made during decking
                    Map<String, String> updatedPenaltiesMap = new HashMap<>();
                    // Puts the ROWOCT penalty back to 11 after the decking penalty setup at the
                    // start.
                    updatedPenaltiesMap.put("ROWOCT", "11");
                    ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
                    ControlTestUtils.purgeMovesAndHistory();
                    // If the UFV transaction did not reach line 140, this still sees a count of 21
                    // and a null key list.
                    purgeStowedContainers(_numStowedContainers, _ufvKeyList);

                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                    YardTestUtils.purgeStackStatusForBlock(ascBlock);
                    YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
                    // Also clears ranges on the transfer zone block, which was created or found
                    // during setup.
                    YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockOtherKey);
                    YardTestUtils.removeAllAllocationGroups();
                }

            });

            assertFalse("performTestTwinRehandleDecking(): finally ", msg.containsMessage());
        }
    }

    /**
     * Runs intra-block decking over a row and column window and returns the first slot found for
     * inUfvKey, or null when there is none. A null solution map is treated as an empty list, which
     * gives null. The last two arguments to the manager are always true and false.
     */
    protected ChosenSlot getChosenSlotForIntraBlockDecking(Serializable inUfvKey, List<Serializable> inUfvGkeyList,  Serializable inBlockKey, long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn,
                                                           List<Serializable> inExcludedStacks, TimeFrame inTimeFrame, boolean inSkipReeferValidation, boolean inIsDumpItClose,
                                                           boolean inIsCntrFromWS, Boolean inIsCntrFromLS, long inNumberCheJobs, double inCheMaxOverheightLimit,
                                                           boolean inUseExtendedLogging) throws BizViolation {
        Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(
                inUfvGkeyList, inBlockKey, inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks, inTimeFrame,
                inSkipReeferValidation, inIsDumpItClose, inIsCntrFromWS, inIsCntrFromLS, inNumberCheJobs,
                inCheMaxOverheightLimit, inUseExtendedLogging, true, false);
        List<ChosenSlot> slots = cSlotMap == null ? Collections.emptyList() : cSlotMap.get(inUfvKey);
        return slots.isEmpty() ? null : slots.get(0);
    }

    private static String getSparcsSettingsFile() {
        // new String(byte[]) decodes the file with the platform default charset.
        String settingFile = new String(ArgoUtils.loadBinaryFileFromDisk("testdata/sparcs_settings_for_stack_validation.txt"));
        return settingFile;
    }

    /**
     * Creates inNumCntrs stowed containers plus three yard containers at tier 1 of columns 1, 3
     * and 5 in section 1. Returns the keys of those three and of ufvs[20], so inNumCntrs must be
     * at least 21 or indexing fails.
     */
    protected List<Long> createContainersForDefaultIntraBlockDecking(StackBlock inBlock, final int inNumCntrs) throws BizViolation {
        int numStowedContainers = inNumCntrs;
        int numPlannedIntoBlock = 1;
        String[] cntrIds = new String[numStowedContainers];
        populateContainerIDsForDecking(cntrIds, false);
        String ctrIdTEST1 = "TEST0000100";
        String ctrIdTEST2 = "TEST0000101";
        String ctrIdTEST3 = "TEST0000102";
        String[] posSlots = new String[numStowedContainers];
        populatePosSlotsForDecking(numStowedContainers, inBlock, posSlots);
        String[] eqiupTypes = new String[numStowedContainers];
        populateEquipTypesForDecking(numStowedContainers, eqiupTypes);
        String[] stkFactors = new String[numStowedContainers];
        String[] sctFactors = new String[numStowedContainers];
        populateStackingAndSectionFactorsForDecking(numStowedContainers, stkFactors, sctFactors);
        String[] obVisits = new String[numStowedContainers];
        populateOutboundVisitKeysForDecking(numStowedContainers, obVisits);
        // Only one planned slot is filled, as numPlannedIntoBlock is 1.
        String[] plannedSlots = new String[numPlannedIntoBlock];
        populatePlannedSlots(inBlock, plannedSlots);

        // Create the stowed containers
        UnitFacilityVisit[] ufvs = DeckingTestUtils.createStowContainersForDeckingTest(numStowedContainers, cntrIds,
                posSlots, eqiupTypes, stkFactors, sctFactors, obVisits, getVesselVisit());

        // Set up three containers in columns 1, 3 and 5 of the first section of the block
        YardSection yardSection1 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 1L);
        YardStack yardStack1 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 1);
        YardStack yardStack2 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 3);
        YardStack yardStack3 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 5);

        // Sets the data source to AUTOMATION for the containers created below. It is not reset
        // here, so it stays in effect on this thread afterwards.
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
        CarrierVisit inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

        // The position is the stack's block name, a dot, then the tier-1 name.
        UnitFacilityVisit ufvInYardTEST1 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST1, yardStack1.getAbnName() + "." +
                        yardStack1.getTierName(1L), "2200", "20ST/DRY", "SCTFCT0", getVesselVisit(), true, false,
                inboundVisit, inBlock);
        UnitFacilityVisit ufvInYardTEST2 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST2, yardStack2.getAbnName() + "." +
                yardStack2.getTierName(1L), "4200", "40ST/DRY", "SCTFCT3", getVesselVisit(), true, false, inboundVisit, inBlock);
        UnitFacilityVisit ufvInYardTEST3 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST3, yardStack3.getAbnName() + "." +
                yardStack3.getTierName(1L), "21R0", "20ST/DRY", "SCTFCT1", getVesselVisit(), true, false, inboundVisit, inBlock);

        // Add plans and special features to the three yard containers
        UnitFacilityVisit[] tempUfvs = new UnitFacilityVisit[3];
        tempUfvs[0] = ufvInYardTEST1;
        tempUfvs[1] = ufvInYardTEST2;
        tempUfvs[2] = ufvInYardTEST3;
        // The array order must match the three containers created above.
        addPlansAndSpecialFeaturesToContainersForDeckingIntraBlockDeckerTest(tempUfvs, plannedSlots);

        // All three yard containers get the same gross weight of 4000 kg, so weight does not set
        // them apart during decking.
        ufvInYardTEST1.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("4000.00"));
        ufvInYardTEST2.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("4000.00"));
        ufvInYardTEST3.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("4000.00"));

        // Get the keys of these ufvs
        List<UnitFacilityVisit> testUfvs = new ArrayList<UnitFacilityVisit>(3);
        testUfvs.add(ufvInYardTEST1);
        testUfvs.add(ufvInYardTEST2);
        testUfvs.add(ufvInYardTEST3);
        testUfvs.add(ufvs[20]);

        // The result keeps insertion order: TEST1, TEST2, TEST3, then the 21st stowed container.
        List<Long> containerKeyList = testUfvs.stream().map(ufv -> (Long) ufv.getPrimaryKey()).collect(Collectors.toList());
        return containerKeyList;
    }

}
