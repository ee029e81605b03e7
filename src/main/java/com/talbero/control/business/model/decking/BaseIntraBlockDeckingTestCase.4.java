package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipRfrTypeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Commodity;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.FilterItemXpsTypeEnum;
import com.talbero.inventory.business.filters.AllocationFilter;
import com.talbero.inventory.business.filters.AllocationFilterItem;
import com.talbero.inventory.business.filters.ISavedFilterItem;
import com.talbero.inventory.business.filters.filterutils.SavedFilterUtils;
import com.talbero.inventory.business.units.AllocationGroup;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

/**
 * Abstract base for intra-block decking tests. Its scenario checks that allocation groups owned by
 * an allocation filter decide whether a unit can be decked into the block.
 */
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

    private Long _ascBlockKey;
    private Long _ascBlockOtherKey;
    private List<Long> _ufvKeyList;
    Serializable _ufv1Gkey;
    Serializable _ufv2Gkey;
    Serializable _ufv3Gkey;
    int _numStowedContainers;
    private Long _afGkey;
    RowColumnRange _rowColumnRange;

    protected final IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");
    private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);

    /**
     * Runs in separate yard sessions, so entities are kept as keys in fields and hydrated again in
     * each later session. Only BizViolation is caught and logged inside the sessions; assertion
     * failures are not caught there and still end the test.
     */
    protected void performTestConsiderAllocationsUseAllocationFilters() throws BizViolation {

        switchToN4AllocationDetection();

        // The same count is used to purge before the run and in the cleanup, so both must match.
        // It must be at least 3 because the first three unit keys are used below.
        _numStowedContainers = 21;
        // Clears filters and containers left by earlier runs. The filter saved below is not
        // removed in the finally block, so this purge is what clears it on the next run.
        sessionForYard1111().invokeRunnable(() -> {
            try {
                InventoryTestUtils.purgeAllAllocationFilters();
                purgeContainersForDecking(_numStowedContainers);
            } catch (BizViolation inBizViolation) {
                LOGGER.error(inBizViolation.getMessage());
            }
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            try {
                StackBlock ascBlock, ascBlockOther;

                ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                // 04CMP is never decked into; it only supplies the range for the first allocation
                // group, which places UFV 1's allocation outside the target block.
                ascBlockOther = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
                YardTestUtils.getDefaultAscBlockFieldChanges();
                // The keys are kept so later sessions can hydrate units created in this session.
                _ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);

                ControlTestUtils.setupDeckingPenalties();
                _ascBlockKey = ascBlock.getAbnGkey();
                _ascBlockOtherKey = ascBlockOther.getAbnGkey();

                YardTestUtils.purgeStackStatusForBlock(ascBlock);

            } catch (BizViolation inBizViolation) {
                LOGGER.error(inBizViolation.getMessage());
            }
        }).throwIfError();

        // The finally block cleans up even if a session fails. It assumes the second session has
        // set _ascBlockKey and _ufvKeyList.
        try {
        sessionForYard1111().invokeRunnable(() -> {
                StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                StackBlock ascBlockOther = StackBlock.hydrate(_ascBlockOtherKey);
                setStackStatusesForDeckingTest(ascBlock);

                // Every stack of the block gets reefer stack status, so the powered reefers below
                // are not limited to a subset of stacks.
                List<AbstractBin> blockStackList = ascBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                for (AbstractBin bin : blockStackList) {
                    StackStatus stackStatusReefer = YardTestUtils.findOrCreateStackStatus(bin);
                    updateStackStatusToReefer(stackStatusReefer);
                }

                // Decking is limited to rows 18..20 and columns 1..9.
                _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
                // Section lengths are set one step wider than the decking range, for rows 16..22,
                // each with 610.
                setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610);


                populateMoveKindsAllowedForAllTZs(ascBlock);

                _ufv1Gkey = _ufvKeyList.get(0);
                _ufv2Gkey = _ufvKeyList.get(1);
                _ufv3Gkey = _ufvKeyList.get(2);
                UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);

                // Removes earlier ranges so that only the groups created in this test apply to the
                // block.
                YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());
                // create allocation group for Unit1, with full block range of the other block
                AllocationGroup ag = YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlockOther, false);

                assertNotNull(ContextHelper.getThreadYard());
                AllocationFilter af = new AllocationFilter(ContextHelper.getThreadYard());
                // The group is linked to this filter through its pkey at line 147, so the group's
                // owner reference follows this value.
                af.setPkey(-2002L);
                af.setFilterName("Reefer");

                Yard yard = ContextHelper.getThreadYard();
                AllocationFilterItem afItemReefer = new AllocationFilterItem(FilterItemXpsTypeEnum.BITMAP_1, "ISRF", "7", yard);
                SavedFilterUtils.addPredicateForTextItem("ISRF", "7", afItemReefer);
                afItemReefer.setItemOwner(af);
                AllocationFilterItem afItemReeferType = new AllocationFilterItem(FilterItemXpsTypeEnum.TEXT_FIELDS, "RFTP", "!I", yard);
                SavedFilterUtils.addPredicateForTextItem("RFTP", "!I", afItemReeferType);
                afItemReeferType.setItemOwner(af);

                AllocationFilterItem afItemComd = new AllocationFilterItem(FilterItemXpsTypeEnum.TEXT_FIELDS, "COMD", "A_C", yard);
                SavedFilterUtils.addPredicateForTextItem("COMD", "A_C", afItemComd);
                afItemComd.setItemOwner(af);

                Set<ISavedFilterItem> itemSet = new HashSet<>();
                itemSet.add(afItemReefer);
                itemSet.add(afItemReeferType);
                itemSet.add(afItemComd);
                af.setFilterItems(itemSet);

                // The base predicate is built from af, so the filter items must be attached before
                // this call.
                SavedPredicate basePredicate = SavedFilterUtils.createBasePredicate(af);
                af.setBasePredicate(basePredicate);
                HibernateApi.getInstance().save(af);
                _afGkey = af.getFilterGkey();

                ag.setAgOwnerRef(af.getFilterPkey());
                ag.setAgCategory("E");

                HibernateApi.getInstance().save(ag);

                // make UFV 1 a powered reefer of type INT with commodity ABC
                ufv1.getUfvUnit().updateRequiresPower(true);
                Container container = Container.findContainerByFullId(ufv1.getPrimaryEqId());
                container.setReeferTypeFromEdiCode("INT");

                Commodity comdABC = Commodity.findOrCreateCommodity("ABC");
                ufv1.getUfvUnit().getGoods().setCommodity(comdABC);

                HibernateApi.getInstance().save(ufv1);
        }).throwIfError();


        // purge all UFV allocation group records before running test
        sessionForYard1111().invokeRunnable(() -> InventoryTestUtils.purgeAllUfvAgsRecords()).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
                // make UFV 3 a powered reefer of type ADV
                UnitFacilityVisit ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv3Gkey);
                ufv3.getUfvUnit().updateRequiresPower(true);
                Container container = Container.findContainerByFullId(ufv3.getPrimaryEqId());
                container.setReeferTypeFromEdiCode("ADV");
                HibernateApi.getInstance().save(ufv3);
        }).throwIfError();

        resetDataProviderForYard();
        sessionForYard1111().invokeRunnable(() -> {
            // check reefer types of UFV-1, UFV-3
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            // EDI code INT is expected to give INTEG_UNK and ADV to give INTEG_AIR.
            assertEquals(EquipRfrTypeEnum.INTEG_UNK, ufv1.getFieldValue(UnitField.UFV_UNIT_EQ_RFR_TYPE));

            UnitFacilityVisit ufv3 = UnitFacilityVisit.hydrate(_ufv3Gkey);
            assertEquals(EquipRfrTypeEnum.INTEG_AIR, ufv3.getFieldValue(UnitField.UFV_UNIT_EQ_RFR_TYPE));
        }).throwIfError();

        // UFV 1 must fail to deck, then its reefer type is changed to ADV
        sessionForYard1111().invokeRunnable(() -> {
                try {
                    StackBlock.hydrate(_ascBlockKey);
                    // Decking request
                    ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Collections.singletonList(_ufv1Gkey), _ascBlockKey,
                            _rowColumnRange.getMinRow(),
                            _rowColumnRange.getMaxRow(),
                            _rowColumnRange.getMinColumn(),
                            _rowColumnRange.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false,
                            false, false, 0L, -1.0,
                            true);
                    // Failed to deck
                    assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());


                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
                    Container container = Container.findContainerByFullId(ufv1.getPrimaryEqId());
                    // The unit is changed to ADV only after the failed request, so that request is
                    // made with reefer type INT.
                    container.setReeferTypeFromEdiCode("ADV");
                    HibernateApi.getInstance().save(ufv1);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
        }).throwIfError();

        resetDataProviderForYard();
        sessionForYard1111().invokeRunnable(() -> {
                try {
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
                    assertEquals(EquipRfrTypeEnum.INTEG_AIR, ufv1.getFieldValue(UnitField.UFV_UNIT_EQ_RFR_TYPE));

                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                    // Decking request
                    ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Collections.singletonList(_ufv1Gkey), _ascBlockKey,
                            _rowColumnRange.getMinRow(),
                            _rowColumnRange.getMaxRow(),
                            _rowColumnRange.getMinColumn(),
                            _rowColumnRange.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false,
                            false, false, 0L, -1.0,
                            true);
                    // With reefer type ADV, decking still fails while the only group covers the
                    // other block.
                    assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

                    // The first group on the target block is created only after the failed request
                    // above, so the next session is the first one that has it.
                    AllocationGroup ag = YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, 2L, 3L, false);
                    AllocationFilter af = (AllocationFilter) HibernateApi.getInstance().get(AllocationFilter.class, _afGkey);
                    ag.setAgOwnerRef(af.getAlfilterPkey());
                    ag.setAgCategory("E");

                    HibernateApi.getInstance().save(ag);

                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
        }).throwIfError();

        resetDataProviderForYard();
        sessionForYard1111().invokeRunnable(() -> {
                try {
                    ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Collections.singletonList(_ufv1Gkey), _ascBlockKey,
                            _rowColumnRange.getMinRow(),
                            _rowColumnRange.getMaxRow(),
                            _rowColumnRange.getMinColumn(),
                            _rowColumnRange.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false,
                            false, false, 0L, -1.0,
                            true);
                    String slotName;

                    slotName = chosenSlot.getSlotName();
                    // The expected slot and score depend on the penalties, section lengths and
                    // stack setup above; changing any of them changes these values.
                    assertEquals("010393.2", slotName);
                    assertEquals(55L, chosenSlot.getScore());

                    // In this batch, UFV 1 must get the same slot and score as in the single
                    // request. UFV 2 was never made a reefer, and UFV 3 has no commodity set yet,
                    // so both are expected to fail.
                    Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
                            _ascBlockKey, _rowColumnRange.getMinRow(),
                            _rowColumnRange.getMaxRow(),
                            _rowColumnRange.getMinColumn(),
                            _rowColumnRange.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false,
                            false, false, 0L, -1.0,
                            true, true, false);

                    List<ChosenSlot> slots;
                    slots = (cSlotMap != null) ? cSlotMap.get(_ufv1Gkey) : null;
                    assertNotNull(slots);
                    chosenSlot = slots.get(0);
                    slotName = chosenSlot.getSlotName();
                    assertEquals("010393.2", slotName);
                    assertEquals(55L, chosenSlot.getScore());

                    // Failed to deck
                    slots = cSlotMap.get(_ufv2Gkey);
                    assertNotNull(slots);
                    // An empty list counts the same as a fail-to-deck slot.
                    chosenSlot = !slots.isEmpty() ? slots.get(0) : null;
                    assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

                    // Failed to deck
                    slots = cSlotMap.get(_ufv3Gkey);
                    assertNotNull(slots);
                    chosenSlot = !slots.isEmpty() ? slots.get(0) : null;
                    assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                    // Old ranges are removed before the group is created again on the target
                    // block, with 0L instead of 2L.
                    YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
                    AllocationGroup ag = YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, 0L, 3L, false);
                    AllocationFilter af = (AllocationFilter) HibernateApi.getInstance().get(AllocationFilter.class, _afGkey);
                    ag.setAgOwnerRef(af.getAlfilterPkey());
                    ag.setAgCategory("E");
                    HibernateApi.getInstance().save(ag);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }

                // give UFV 3 the commodity A0C
                UnitFacilityVisit ufv3 = UnitFacilityVisit.hydrate(_ufv3Gkey);
                // UFV 3 fails until it has this commodity, so the test expects the filter's COMD
                // item to accept A0C as well as ABC.
                Commodity comdABC = Commodity.findOrCreateCommodity("A0C");
                ufv3.getUfvUnit().getGoods().setCommodity(comdABC);
                HibernateApi.getInstance().save(ufv3);

        }).throwIfError();

        resetDataProviderForYard();

        // UFV 1 and UFV 3 are now both expected to deck
        sessionForYard1111().invokeRunnable(() -> {
                try {
                    // Both units are asserted to get the same slot name and score.
                    Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(Arrays.asList(_ufv1Gkey, _ufv3Gkey),
                            _ascBlockKey, _rowColumnRange.getMinRow(),
                            _rowColumnRange.getMaxRow(),
                            _rowColumnRange.getMinColumn(),
                            _rowColumnRange.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false,
                            false, false, 0L, -1.0,
                            true, true, false);

                    List<ChosenSlot> slots;
                    slots = (cSlotMap != null) ? cSlotMap.get(_ufv1Gkey) : null;
                    assertNotNull(slots);
                    ChosenSlot chosenSlot = slots.get(0);
                    String slotName = chosenSlot.getSlotName();
                    assertEquals("010393.2", slotName);
                    assertEquals(55L, chosenSlot.getScore());

                    slots = cSlotMap.get(_ufv3Gkey);
                    assertNotNull(slots);
                    chosenSlot = slots.get(0);
                    slotName = chosenSlot.getSlotName();
                    assertEquals("010393.2", slotName);
                    assertEquals(55L, chosenSlot.getScore());
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
        }).throwIfError();
        } finally {
            sessionForYard1111().invokeRunnable(() -> {
                Map<String, String> updatedPenaltiesMap = new HashMap<>();
                // On exit, the ROWOCT decking penalty is set to 11.
                updatedPenaltiesMap.put("ROWOCT", "11");
                ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

                StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                ControlTestUtils.purgeMovesAndHistory();
                // Uses the same count and key list as the setup, so the units created there are
                // the ones purged.
                purgeStowedContainers(_numStowedContainers, _ufvKeyList);
                YardTestUtils.purgeStackStatusForBlock(ascBlock);

                YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
                // Groups were created against both blocks, so ranges are removed from each.
                YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockOtherKey);
                YardTestUtils.removeAllAllocationGroups();
                removeAddedDefaultProblemSolution();
            }).throwIfError();
        }
    }

}
