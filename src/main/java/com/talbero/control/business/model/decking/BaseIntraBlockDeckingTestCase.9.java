package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;

public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

    /**
     * Kept as a key, not the block itself, so each later session can hydrate the block again.
     * Fields are used because the lambdas below cannot assign local variables.
     */
    private Long _ascBlockKey;
    Serializable _rehandleUfv45Gkey;
    RowColumnRange _rowColumnRange;
    CarrierVisit _inboundVisit;
    private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);

    /**
     * Tests the rehandle decking of a 45 ft container in a block that also holds 40 ft containers.
     */
    public void performTestRehandleMixLength() throws BizViolation {
        // These IDs are used by both the opening purge and the final purge. Any container added
        // here must be added to both lists.
        final String cntrStow01 = "CNTRSTOW01";
        final String cntrStow02 = "CNTRSTOW02";
        final String cntrStow03 = "CNTRSTOW03";
        final String cntrStow04 = "CNTRSTOW04";
        final String cntrStow05 = "CNTRSTOW05";
        final String cntrRhdl06 = "CNTRRHDL06";
        final String cntrStow07 = "CNTRSTOW07";
        final String cntrStow08 = "CNTRSTOW08";
        final String cntrStow09 = "CNTRSTOW09";
        final String cntrStow10 = "CNTRSTOW10";
        
        // Purge units that may be present from a prior test run.
        sessionForYard1111().invokeRunnable(() -> {

            InventoryTestUtils.purgeUnitsByEqId(cntrStow01);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow02);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow03);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow04);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow05);
            InventoryTestUtils.purgeUnitsByEqId(cntrRhdl06);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow07);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow08);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow09);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow10);

            FieldChanges blockFieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
            StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", blockFieldChanges);
            _ascBlockKey = ascBlock.getAbnGkey();
            ControlTestUtils.setupDeckingPenalties();

            // Remove any stack status assigned to the block.
            YardTestUtils.purgeStackStatusForBlock(ascBlock);

            // Build a stack status with '2' at the second position.
            final String stackStatusTierLimit ="   ";
            // The template must be at least two characters long, or setCharAt(1, ...) throws
            // StringIndexOutOfBoundsException. With three spaces, the result is " 2 ".
            StringBuilder sb = new StringBuilder(stackStatusTierLimit);
            sb.setCharAt(1,'2');
            // Set the stack status for the entire block.
            YardTestUtils.findOrCreateStackStatusForWholeBlock(ascBlock ,sb.toString());

        }).throwIfError();
        
        // Create the containers in the block.
        sessionForYard1111().invokeRunnable(() -> {
            try {
                StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

                // Setup range: section lengths are set for two rows beyond its minimum and maximum
                // row on each side.
                _rowColumnRange = new RowColumnRange(3L, 3L, 4L, 2L);

                // Set section lengths for the rows around the range.
                setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow()-2L, _rowColumnRange.getMaxRow()+2L, 610.0);
                // Allow all move kinds for all transfer zones.
                populateMoveKindsAllowedForAllTZs(ascBlock);
                // Row 1: two tiers in columns 1 and 2.
                YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 1L);
                YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 1L);
                _inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow01, stack.getAbnName() + "." + stack.getTierName(1L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow02, stack.getAbnName() + "." + stack.getTierName(2L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 2L);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow03, stack.getAbnName() + "." + stack.getTierName(1L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow04, stack.getAbnName() + "." + stack.getTierName(2L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);


                // Row 3: two 45 ft containers in column 1, the upper one being the rehandled one.
                section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 3L);
                stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 1L);
                // Row 3 holds the rehandle candidate on tier 2 above a second 45 ft unit. The 40
                // ft stacks in rows 1 and 5 surround it.
                _inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
                UnitFacilityVisit ufvStow5 = DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow05, stack.getAbnName() + "." + stack.getTierName(1L), "45HQ", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                UnitFacilityVisit ufvRhdl6 = DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrRhdl06, stack.getAbnName() + "." + stack.getTierName(2L), "45HQ", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                
                // Sets the 45 ft length on the unit facility visit itself, for both units in row
                // 3. This way the decking sees the rehandled unit and the one beneath it as 45 ft,
                // whatever the "45HQ" type code gave them.
                ufvStow5.setFieldValue(UnitField.UFV_PRIMARY_EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM45);
                ufvRhdl6.setFieldValue(UnitField.UFV_PRIMARY_EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM45);


                // Row 5: two tiers in columns 1 and 2.
                section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 5L);
                stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 1L);
                _inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow07, stack.getAbnName() + "." + stack.getTierName(1L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow08, stack.getAbnName() + "." + stack.getTierName(2L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 2L);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow09, stack.getAbnName() + "." + stack.getTierName(1L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow10, stack.getAbnName() + "." + stack.getTierName(2L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);

                // Only the gkey survives this session. The search session looks the rehandled unit
                // up again by it.
                _rehandleUfv45Gkey = ufvRhdl6.getUfvGkey();
                Map<String, String> updatedPenaltiesMap = new HashMap<>();
                // Overrides only the ROWMIM penalty, after the setupDeckingPenalties call in the
                // first session. All other penalties keep their default setup values.
                updatedPenaltiesMap.put("ROWMIM", "NAN");
                ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
            } catch (BizViolation inBizViolation) {
                LOGGER.error(inBizViolation.getMessage());
            }

            }).throwIfError();

        // The finally block runs the cleanup even when the search session fails or the assertion
        // throws. This leaves no units or stack status behind for the next run.
        try{
            // Reset the yard data provider.
            resetDataProviderForYard();
            sessionForYard1111().invokeRunnable(() -> {
                try {
                    // The search uses its own range, separate from the one used to set section
                    // lengths during setup. The field is reassigned so the call below reads the
                    // new bounds.
                    _rowColumnRange = new RowColumnRange(3L, 4L, 1L, 2L);
                    // Find the slot for rehandling the 45 ft container.
                    ChosenSlot chosenSlot;
                    // The rehandled unit is passed both as the unit to deck and as the only entry
                    // in the unit list.
                    chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv45Gkey, Collections.singletonList(_rehandleUfv45Gkey),
                            _rowColumnRange.getMinRow(),_rowColumnRange.getMaxRow(),_rowColumnRange.getMinColumn(),_rowColumnRange.getMaxColumn(),
                            new ArrayList<>(), null, TimeFrame.IMMINENT, -1.0, true, null, false);

                    String slotName = chosenSlot.getSlotName();
                    // The expected slot holds only for this exact layout. Moving any container, or
                    // changing the stack status, the penalty override or either row/column range,
                    // changes which slot wins.
                    assertEquals("0A0052.1",slotName);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }).throwIfError();

        } finally{
            // Clean up the test data created.
            sessionForYard1111().invokeRunnable(() -> {
                // Hydrated again because this session cannot reuse the entity loaded in an earlier
                // one.
                StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                ControlTestUtils.purgeMovesAndHistory();
                // Purge any units created by this test.
                InventoryTestUtils.purgeUnitsByEqId(cntrStow01);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow02);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow03);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow04);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow05);
                InventoryTestUtils.purgeUnitsByEqId(cntrRhdl06);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow07);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow08);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow09);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow10);

                // Remove any stack status assigned to the block.
                YardTestUtils.purgeStackStatusForBlock(ascBlock);
            }).throwIfError();
        }
    }
}
