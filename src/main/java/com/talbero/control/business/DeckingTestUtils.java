/*
 * Builds fixtures for transfer-zone decking tests and checks what the decker recorded.
 * findOrCreateAscBlocks lays out a stacking block paired with a transfer-zone block, and
 * getVesselVisitForDeckingTest supplies an arrived, berthed vessel visit. The container and
 * work-instruction factories then create units against that visit, loading it again by its primary
 * key, so the visit must already exist. createTemporaryTzDecker writes a decker problem solution
 * limited to one block name. The assert methods parse the decking history and its JSON details.
 * Every method reads the thread's context (facility, yard, complex, user context), and several set
 * the thread data source to AUTOMATION, which stays set after they return.
 */
package com.talbero.control.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.CarrierItinerary;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DeckingDetailsFieldsEnum;
import com.talbero.inventory.business.atoms.DeckingHistoryRecordPhaseEnum;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.BinType;
import com.talbero.vessel.business.atoms.StowageSchemeEnum;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.yard.YardBizMetafield;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ITZDeckerModifiedPenaltiesProvider;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeckingTestUtils {

    private DeckingTestUtils() {
    }

    /**
     * Plain holder for the two blocks returned by findOrCreateAscBlocks; both fields stay null
     * until that method fills them, and callers read them directly.
     */
    public static class BlockTZPair {
        public StackBlock _ascBlock = null;
        public StackBlock _tzBlock = null;
    }

    /**
     * Shorthand for the full form below, fixing the TZ tier count at 1, passing no block field
     * overrides, and preparing the zone for AGV transfers.
     */
    public static BlockTZPair findOrCreateAscBlocks(String inAscBlockName, String inTZBlockName, int inBlockRows, int inBlockColumns,
                                                    int inTZRows, int inTZColumns, int inTZRowsStartAt, boolean inFortysExtendAscending,
                                                    TZBlockAssociationEnum inTZBlockAssociationType, boolean inRequiredStraddleTZBlock) {

        return findOrCreateAscBlocks(inAscBlockName, inTZBlockName, inBlockRows, inBlockColumns,
                inTZRows, inTZColumns, 1, inTZRowsStartAt, inFortysExtendAscending,
                inTZBlockAssociationType, inRequiredStraddleTZBlock, null, true);
    }

    /**
     * Create, if needed, a pairs of ASC, TZ blocks with specified sizes
     * Provide a boolean to decide the TZ Block type 
     */
    public static BlockTZPair findOrCreateAscBlocks(String inAscBlockName, String inTZBlockName, int inBlockRows, int inBlockColumns,
                                                    int inTZRows, int inTZColumns, int inTZTiers, int inTZRowsStartAt,
                                                    boolean inFortysExtendAscending,
                                                    TZBlockAssociationEnum inTZBlockAssociationType,
                                                    boolean inRequiredStraddleTZBlock,
                                                    @Nullable FieldChanges inOptionalBlockFieldChanges,
                                                    boolean inIsTransferZoneForAgvs) {
        // The block name in this message is the only logged output here; the class forces the
        // logger to DEBUG, so this line is always written.
        LOGGER.info("findOrCreateAscBlocks(" + inAscBlockName + ")");

        BlockTZPair blockTZPair = new BlockTZPair();

        // Find or create the ASC block
        blockTZPair._ascBlock = YardTestUtils.findOrCreateStackBlock(inAscBlockName, YardTestUtils.getDefaultAscBlockFieldChanges());
        Assert.assertNotNull(blockTZPair._ascBlock);
        // Associations left from earlier runs are cleared before the new one is made, so only the
        // pairing made below remains on the stacking block.
        YardTestUtils.purgeAllTZAssociations(blockTZPair._ascBlock.getAbnGkey());
        blockTZPair._ascBlock.setFieldValue(YardBizMetafield.STKBLK40S_EXTEND_ASCENDING, inFortysExtendAscending);

        // Caller overrides win; otherwise straddle or wheeled TZ defaults are chosen by
        // inRequiredStraddleTZBlock. The tier count on the next line is written into whichever
        // object was chosen, including one the caller passed in.
        FieldChanges blockFieldChanges =
                (inOptionalBlockFieldChanges != null) ? inOptionalBlockFieldChanges :
                        (inRequiredStraddleTZBlock) ? YardTestUtils.getDefaultStraddleTZBlockFieldChanges() : YardTestUtils.getDefaultWheeledTZBlockFieldChanges();

        blockFieldChanges.setFieldChange(BinField.ABN_Z_INDEX_MAX, inTZTiers);

        // Find or create the TZ block
        if (!inRequiredStraddleTZBlock) {
            blockTZPair._tzBlock = YardTestUtils.findOrCreateStackBlock(inTZBlockName, blockFieldChanges);
        } else {
            //In scoping the stackblock creation with rotation, check if block already exists.
            YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
            // Existence is checked before findOrCreateStackBlock, because after that call the
            // block always exists. Without this flag a rerun would rotate an existing block again
            // and turn it a further 90 degrees.
            boolean tzBlockAlreadyExisted = StackBlock.findStackBlock(yardModel, inTZBlockName) != null;

            blockTZPair._tzBlock = YardTestUtils.findOrCreateStackBlock(inTZBlockName, blockFieldChanges);

            //Only rotate a block that has just been created.
            if (!tzBlockAlreadyExisted) {
                IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");

                // ROWLOW turns the new block by +90 degrees and ROWHIGH by -90, each about the
                // block polygon's centroid. Any other association type leaves the block unrotated.
                if (TZBlockAssociationEnum.ROWLOW.equals(inTZBlockAssociationType)) {
                    yardManager.rotateBinAndDescendants(blockTZPair._tzBlock, 90.0, blockTZPair._tzBlock.getAbnPolygon().getCentroid());
                } else if (TZBlockAssociationEnum.ROWHIGH.equals(inTZBlockAssociationType)) {
                    yardManager.rotateBinAndDescendants(blockTZPair._tzBlock, -90.0, blockTZPair._tzBlock.getAbnPolygon().getCentroid());
                }
            }
        }
        Assert.assertNotNull(blockTZPair._tzBlock);

        // Find or create ASC block sections and stacks
        YardTestUtils.createOrUpdateSectionsAndStacks(blockTZPair._ascBlock, 1, inBlockRows, 1, inBlockColumns,
                YardTestUtils.getDefaultAscSectionFieldChanges(), true);
        Assert.assertTrue(blockTZPair._ascBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

        List<YardSection> sectionList =
                YardSection.findAllYardSectionsFromBlockGkey(blockTZPair._ascBlock.getAbnGkey());
        // Each section of the stacking block gets OPPOSITE as its default door direction,
        // replacing any value left from an earlier run.
        for (YardSection section : sectionList) {
            section.setFieldValue(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.OPPOSITE);
        }
        // Find or create TZ block sections and stacks
        if (!inRequiredStraddleTZBlock) {
            // TZ sections accept ODD lengths only. Rows run from inTZRowsStartAt to
            // inTZRowsStartAt + inTZRows - 1; for instance, a start of 3 with 4 rows yields rows 3
            // to 6. Columns start at 1.
            FieldChanges fieldChanges = YardTestUtils.getDefaultWheeledTZSectionFieldChanges();
            fieldChanges.setFieldChange(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD);
            YardTestUtils.createOrUpdateSectionsAndStacks(blockTZPair._tzBlock, inTZRowsStartAt,
                    inTZRowsStartAt + inTZRows - 1, 1, inTZColumns,
                    fieldChanges, true);
        } else {
            FieldChanges fieldChanges = YardTestUtils.getDefaultStraddleTZSectionFieldChanges();
            fieldChanges.setFieldChange(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD);
            YardTestUtils.createOrUpdateSectionsAndStacks(blockTZPair._tzBlock, inTZRowsStartAt,
                    inTZRowsStartAt + inTZRows - 1, 1, inTZColumns,
                    fieldChanges, true);
            // Only straddle TZ blocks force 40s to extend ascending; a wheeled TZ block keeps the
            // value from its field changes.
            blockTZPair._tzBlock.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, true);
        }
        Assert.assertTrue(blockTZPair._tzBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        Assert.assertTrue(blockTZPair._tzBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_STACK")));

        // Associate TZ block with ASC block
        TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(blockTZPair._ascBlock, blockTZPair._tzBlock, inTZBlockAssociationType);
        Assert.assertNotNull(association);
        Assert.assertTrue(TransferZoneAssociation.existsTransferZoneAssociation(blockTZPair._ascBlock, blockTZPair._tzBlock));

        boolean tzAssociatedWithBlock = TransferZoneAssociation.existsTransferZoneAssociation(blockTZPair._ascBlock, blockTZPair._tzBlock);

        Assert.assertTrue(tzAssociatedWithBlock);

        // Prepare the existing transfer zones (ie. if the zones exist on a previous run) to be available for agv transfers
        if (inIsTransferZoneForAgvs) {
            YardTestUtils.initializeStackStatusForBlock(blockTZPair._tzBlock);
            ControlTestUtils.updateTzBlockRackStatus(blockTZPair._tzBlock, false);
        } else {
            YardTestUtils.purgeStackStatusForBlock(blockTZPair._tzBlock);
        }

        // Restricts the TZ block to vessel load and vessel discharge moves, the two kinds the
        // work-instruction factories below create.
        YardTestUtils.createOrUpdateMoveKindsAllowed(blockTZPair._tzBlock, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch);

        return blockTZPair;
    }

    public static CarrierVisit getVesselVisitForDeckingTest() {
        // No-argument form that uses the default visit ID OBVS2 and Lloyds ID LYD2000.
        return getVesselVisitForDeckingTest(null, null);
    }

    /**
     * Creates and returns a vessel visit that has arrived at the facility and is placed on a berth
     */
    public static CarrierVisit getVesselVisitForDeckingTest(@Nullable String inCvID, @Nullable String inLlodID) {
        // Null arguments fall back to the defaults, so tests that share these defaults share one
        // vessel and visit through the find-or-create calls.
        String obCvID = (inCvID != null) ? inCvID : "OBVS2";
        String lloydID = (inLlodID != null) ? inLlodID : "LYD2000";
        // Make  some new schedule entries (ports) using UnLocs
        String[] unLocs = {"HKHKG", "SGSIN", "USOAK", "ZADUR", "NZLYT"};

        CarrierService service = InventoryTestUtils.findOrCreateVesselService("34889 ", "DELAY TYPE DELETE", unLocs);
        String lineOpId = "MSK";
        LineOperator line = LineOperator.findOrCreateLineOperator(lineOpId);
        // The vessel class is always set up under the name OBVS2, whatever visit ID was passed in.
        VesselClass vesClass = ControlTestUtils.setUpVesselClassWithBinModel("OBVS2");
        Vessel vessel = Vessel.findOrCreateVessel(obCvID, lloydID, null, obCvID + " Name", vesClass, line, StowageSchemeEnum.ISO);
        CarrierItinerary itinerary = InventoryTestUtils.findOrCreateItinerary("Decking Test", unLocs);
        // The visit details are keyed by obCvID. The find-or-create call on the next line uses the
        // same ID, so it returns the visit these details belong to.
        VesselVisitDetails.findOrCreateVesselVisitDetails(ContextHelper.getThreadFacility(), obCvID, vessel, service, itinerary, "1002", "1002", "S");
        CarrierVisit theVisit = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), obCvID);
        Assert.assertNotNull("CarrierVisit Failed", theVisit);

        // The times are set only when the visit has details. 24 * 60 * 60 * 1000 = 86,400,000 ms
        // is one day, and 48 hours is 172,800,000 ms, which still fits in an int. ETA and start of
        // work are therefore one day from now, and ETD and end of work two days from now.
        if (theVisit.getCvCvd() != null) {
            theVisit.getCvCvd().setFieldValue(ArgoField.CVD_E_T_A, new Date(new Date().getTime() + 24 * 60 * 60 * 1000));
            theVisit.getCvCvd().setFieldValue(ArgoField.CVD_E_T_D, new Date(new Date().getTime() + 48 * 60 * 60 * 1000));
            theVisit.getCvCvd().setFieldValue(VVD_TIME_START_WORK, new Date(new Date().getTime() + 24 * 60 * 60 * 1000));
            theVisit.getCvCvd().setFieldValue(VVD_TIME_END_WORK, new Date(new Date().getTime() + 48 * 60 * 60 * 1000));
        }
        //Mark the vessel visit as arrived and place it on a berth
        theVisit.arriveToFacility(ArgoUtils.timeNow());
        Berth berth = ControlTestUtils.createBerth();
        ControlTestUtils.placeVesselVisitOnBerth(theVisit, berth);
        ControlTestUtils.placeVesselVisitOnBerth(theVisit, berth);
        return theVisit;
    }

    /**
     * Makes inNumCntrs yard containers in one call. Each array is read at indexes 0 to inNumCntrs
     * - 1, so every array needs at least that many entries; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static UnitFacilityVisit[] createStowContainersForDeckingTest(int inNumCntrs, String[] inCntrIds, String[] inPosSlots, String[] inEquipTypes,
                                                                         String[] inStkFactors, String[] inSctFactors, String[] inOBVisits,
                                                                         CarrierVisit inVesselVisit) throws BizViolation {

        UnitFacilityVisit[] ufvs = new UnitFacilityVisit[inNumCntrs];

        String visitKeyVessel = "GV";
        String visitKeyTruck = "GT";
        // Sets the thread data source before any unit is made. It is set again inside the
        // work-instruction factories, but not inside createDeckingContainerForDeckingTest.
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
        for (int i = 0; i < inNumCntrs; i++) {
            // An outbound code of "GT" makes the unit leave by truck, and "GV" by the given vessel
            // visit. Any other value sets neither flag, so the unit gets no outbound visit. The
            // inbound visit is always the complex's generic truck visit.
            boolean obVisitTruck = "GT".equals(inOBVisits[i]);
            boolean obVisitVessel = "GV".equals(inOBVisits[i]);
            ufvs[i] = createDeckingContainerForDeckingTest(inCntrIds[i], inPosSlots[i], inEquipTypes[i], inStkFactors[i], inSctFactors[i],
                    inVesselVisit, obVisitVessel, obVisitTruck, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
        }

        return ufvs;
    }


    /**
     * Same as the form with an inbound visit, with the generic truck visit of the thread's complex as the inbound visit.
     */
    public static UnitFacilityVisit createDeckingContainerForDeckingTest(String inCntrId, String inPosSlot, String inEquipType,
                                                                         String inStkFactor, String inSctFactor, CarrierVisit inVesselVisit,
                                                                         boolean inOutboundVisitIsVessel,
                                                                         boolean inOutboundVisitIsTruck) throws BizViolation {
        return createDeckingContainerForDeckingTest(inCntrId, inPosSlot, inEquipType, inStkFactor, inSctFactor,
                inVesselVisit, inOutboundVisitIsVessel, inOutboundVisitIsTruck, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
    }

    public static UnitFacilityVisit createDeckingContainerForDeckingTest(String inCntrId, String inPosSlot, String inEquipType,
                                                                         String inStkFactor, String inSctFactor, CarrierVisit inVesselVisit,
                                                                         boolean inOutboundVisitIsVessel,
                                                                         boolean inOutboundVisitIsTruck, CarrierVisit inInboundVisit) throws BizViolation {
        return createDeckingContainerForDeckingTest(inCntrId, inPosSlot, inEquipType, inStkFactor, inSctFactor,
                inVesselVisit, inOutboundVisitIsVessel, inOutboundVisitIsTruck, inInboundVisit, null);
    }

    /**
     * Creates a fresh yard unit at inPosSlot with the given stacking and section factors, and
     * optionally an allocation group covering a whole block.
     */
    public static UnitFacilityVisit createDeckingContainerForDeckingTest(String inCntrId, String inPosSlot, String inEquipType,
                                                                         String inStkFactor, String inSctFactor, CarrierVisit inVesselVisit,
                                                                         boolean inOutboundVisitIsVessel,
                                                                         boolean inOutboundVisitIsTruck, CarrierVisit inInboundVisit, StackBlock inBlockToDeck)
            throws BizViolation {
        CarrierVisit outboundVisit = null;

        // The vessel flag is checked first, so when both flags are true the unit leaves by vessel.
        // When only the truck flag is set, the outbound visit is the same visit as the inbound
        // one.
        if (inOutboundVisitIsVessel) {
            outboundVisit = inVesselVisit;
        } else if (inOutboundVisitIsTruck) {
            outboundVisit = inInboundVisit;
        }

        // Any unit already holding this equipment ID is purged first, so makeUfv builds a new unit
        // and not one left from an earlier test.
        InventoryTestUtils.purgeUnitsByEqId(inCntrId);
        UnitFacilityVisit aUfv = InventoryTestUtils.makeUfv(inCntrId, inEquipType, UfvTransitStateEnum.S40_YARD, inInboundVisit,
                outboundVisit, inPosSlot);
        Assert.assertNotNull(aUfv);
        aUfv.setFieldValue(InventoryField.UFV_STACKING_FACTOR, inStkFactor);
        aUfv.setFieldValue(InventoryField.UFV_SECTION_FACTOR, inSctFactor);
        // Gives every test container the same goods-and-container weight of 4000 kg.
        aUfv.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("4000.00"));
        // When a block is given, an allocation group covering that block's full range is created
        // for the unit, steering decking toward it. With null, none is made.
        if (inBlockToDeck != null) {
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(aUfv, inBlockToDeck);
        }
        return aUfv;
    }

    /**
     * Builds a discharge work instruction from the vessel to the yard bin named by
     * inBlockNamePrefix + inYardBinNameSuffix. A new unit is created in the inbound state at
     * inVesselBinName, arriving on the vessel visit and leaving by generic truck, unless an
     * existing unit is passed in.
     */
    public static WorkInstruction createDischargeWorkInstructionForDecking(Serializable inVesselVisitKey,
                                                                           Serializable inQcCheKey, String inVesselBinName, String inYardBinNameSuffix,
                                                                           String inEquipID, @NotNull String inEquipType, @Nullable UnitFacilityVisit inExistingUfv, String inBlockNamePrefix, Boolean inDeckAsTwin) throws BizViolation {
        CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
        CarrierVisit vesselVisit = (CarrierVisit) HibernateApi.getInstance().load(CarrierVisit.class, inVesselVisitKey);

        // An existing unit is never purged. Only when a new unit is to be made are old units with
        // this ID removed.
        if (inExistingUfv == null) {
            InventoryTestUtils.purgeUnitsByEqId(inEquipID, ContextHelper.getThreadComplex());
        }
        UnitFacilityVisit ufv = (inExistingUfv != null) ? inExistingUfv :
                InventoryTestUtils.makeUfv(inEquipID, UfvTransitStateEnum.S20_INBOUND,
                        vesselVisit, truckVisit, inVesselBinName);
        
        // Makes sure a container of inEquipType exists for the equipment ID, whether the unit is
        // new or was passed in.
        Container.findOrCreateContainer(inEquipID, inEquipType, DataSourceEnum.TESTING);

        Assert.assertNotNull(ufv);

        // The yard visit for the thread's yard is what the planning call needs, and it is asserted
        // non-null before use.
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());

        Assert.assertNotNull(uyv);

        Che qcChe = (Che) HibernateApi.getInstance().load(Che.class, inQcCheKey);
        // Finds the point of work tied to this quay crane and enables it for decking before the
        // discharge is planned against it.
        PointOfWork pow = arrangePowForTzDeckingTest(qcChe.getCheId());

        WorkInstruction dischWi = ControlTestUtils.planUnitDsch(uyv, inBlockNamePrefix + inYardBinNameSuffix, pow, inDeckAsTwin);

        Assert.assertNotNull(dischWi);
        return dischWi;

    }


    /**
     * Same as the form above, with equipment type fixed at "2200".
     */
    public static WorkInstruction createDischargeWorkInstructionForDecking(Serializable inVesselVisitKey,
                                                                           Serializable inQcCheKey, String inVesselBinName, String inYardBinNameSuffix,
                                                                           String inEquipID, @Nullable UnitFacilityVisit inExistingUfv, String inBlockNamePrefix, Boolean inDeckAsTwin) throws BizViolation {
        return createDischargeWorkInstructionForDecking(inVesselVisitKey, inQcCheKey, inVesselBinName, inYardBinNameSuffix, inEquipID, "2200", inExistingUfv, inBlockNamePrefix, inDeckAsTwin);
    }

    /**
     * Builds a discharge whose source is the quay crane's platform block and not a vessel bin.
     * Internally it is an inter-block move retyped as a vessel discharge.
     */
    public static WorkInstruction createDischargeWorkInstructionForDeckingFromPlatform(Serializable inVesselVisitKey,
                                                                                       Serializable inQcCheKey, String inYardBinNameSuffix,
                                                                                       String inEquipID, @Nullable UnitFacilityVisit inExistingUfv, String inBlockNamePrefix, boolean inLowRowSlotOnPlatform) throws BizViolation {

        Che qcChe = (Che) HibernateApi.getInstance().load(Che.class, inQcCheKey);
        StackBlock qcBlock = ControlUtils.getQcPlatformBlock(qcChe.getCheShortName());

        //Use either the lowest or the highest row of the platform
        long rowForPlatformStack = (inLowRowSlotOnPlatform) ? qcBlock.getMinRow() : qcBlock.getMaxRow();
        YardSection platformSection = YardSection.findYardSectionFromBlockAndRowIndex(qcBlock, rowForPlatformStack);
        YardStack platformStack = YardStack.findYardStackFromSectionAndColumnIndex(platformSection, qcBlock.getMinColumn());
        // The source prefix is empty, so the source position is the stack name with ".1" appended.
        // Passing false makes the unit arrive on the vessel visit and leave by generic truck.
        WorkInstruction wiFromPlatform = createInterBlockWorkInstructionForDecking(inVesselVisitKey, platformStack.getAbnName() + ".1", inYardBinNameSuffix, inEquipID, inExistingUfv, "", inBlockNamePrefix, false);
        // The move kind is overwritten to vessel discharge after planning. The flush writes the
        // change before the caller uses the work instruction.
        wiFromPlatform.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch);
        HibernateApi.getInstance().flush();
        return wiFromPlatform;
    }

    /**
     * Same as the form below, with equipment type fixed at "2200".
     */
    public static WorkInstruction createLoadWorkInstructionForDecking(Serializable inVesselVisitKey,
                                                                      String inVesselBinName, Serializable inQcCheKey, String inYardBinNameSuffix,
                                                                      String inEquipID, @Nullable UnitFacilityVisit inExistingUfv, String inBlockNamePrefix, Boolean inDeckAsTwin) throws BizViolation {
        return createLoadWorkInstructionForDecking(inVesselVisitKey, inVesselBinName, inQcCheKey, inYardBinNameSuffix, inEquipID, "2200", inExistingUfv, inBlockNamePrefix, inDeckAsTwin);
    }

    /**
     * Builds a vessel load work instruction to inVesselBinName on the visit loaded from
     * inVesselVisitKey. A new unit sits in the yard at prefix + suffix, arriving by generic truck
     * and leaving on the vessel, unless an existing unit is passed in.
     */
    public static WorkInstruction createLoadWorkInstructionForDecking(Serializable inVesselVisitKey,
                                                                      String inVesselBinName, Serializable inQcCheKey, String inYardBinNameSuffix,
                                                                      String inEquipID, @NotNull String inEquipType,
                                                                      @Nullable UnitFacilityVisit inExistingUfv, String inBlockNamePrefix, Boolean inDeckAsTwin) throws BizViolation {
        CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
        CarrierVisit vesselVisit = (CarrierVisit) HibernateApi.getInstance().load(CarrierVisit.class, inVesselVisitKey);

        if (inExistingUfv == null) {
            InventoryTestUtils.purgeUnitsByEqId(inEquipID, ContextHelper.getThreadComplex());
        }

        // The flush writes any purge above before makeUfv creates a unit with the same equipment
        // ID.
        Roastery.getHibernateApi().flush();
        UnitFacilityVisit ufv = (inExistingUfv != null) ? inExistingUfv :
                InventoryTestUtils.makeUfv(inEquipID, UfvTransitStateEnum.S40_YARD,
                        truckVisit, vesselVisit, inBlockNamePrefix + inYardBinNameSuffix);
        Assert.assertNotNull(ufv);
        Container.findOrCreateContainer(inEquipID, inEquipType, DataSourceEnum.TESTING);

        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());

        Assert.assertNotNull(uyv);

        Che qcChe = (Che) HibernateApi.getInstance().load(Che.class, inQcCheKey);
        PointOfWork pow = arrangePowForTzDeckingTest(qcChe.getCheId());

        // Plans the load with the crane's enabled point of work. inDeckAsTwin is passed straight
        // to the planner.
        WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, vesselVisit.getCvId(), inVesselBinName, pow, inDeckAsTwin);

        Assert.assertNotNull(loadWi);
        return loadWi;

    }

    /**
     * Same as the form below with inInboundIsTruck true, so the unit arrives by truck and leaves
     * on the vessel.
     */
    public static WorkInstruction createInterBlockWorkInstructionForDecking(Serializable inVesselVisitKey,
                                                                            String inYardBinNameSuffix1, String inYardBinNameSuffix2, String inEquipID,
                                                                            @Nullable UnitFacilityVisit inExistingUfv, String inBlockNamePrefix1, String inBlockNamePrefix2) throws BizViolation {
        return createInterBlockWorkInstructionForDecking(inVesselVisitKey, inYardBinNameSuffix1, inYardBinNameSuffix2, inEquipID, inExistingUfv, inBlockNamePrefix1, inBlockNamePrefix2, true);
    }

    /**
     * Builds a yard-to-yard move of one unit from inBlockNamePrefix1 + inYardBinNameSuffix1 to
     * inBlockNamePrefix2 + inYardBinNameSuffix2, on the point of work named "YARD".
     */
    public static WorkInstruction createInterBlockWorkInstructionForDecking(Serializable inVesselVisitKey,
                                                                            String inYardBinNameSuffix1, String inYardBinNameSuffix2, String inEquipID,
                                                                            @Nullable UnitFacilityVisit inExistingUfv, String inBlockNamePrefix1, String inBlockNamePrefix2,
                                                                            boolean inInboundIsTruck) throws BizViolation {

        CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

        if (inExistingUfv == null) {
            InventoryTestUtils.purgeUnitsByEqId(inEquipID, ContextHelper.getThreadComplex());
        }

        CarrierVisit vesselVisit = (CarrierVisit) HibernateApi.getInstance().load(CarrierVisit.class, inVesselVisitKey);

        // The two carriers are always opposite each other. With inInboundIsTruck true the unit
        // arrives by generic truck and leaves on the vessel; with false it is the reverse.
        CarrierVisit ibCarrier = inInboundIsTruck ? truckVisit : vesselVisit;
        CarrierVisit obCarrier = inInboundIsTruck ? vesselVisit : truckVisit;

        UnitFacilityVisit ufv = (inExistingUfv != null) ? inExistingUfv :
                InventoryTestUtils.makeUfv(inEquipID, UfvTransitStateEnum.S40_YARD,
                        ibCarrier, obCarrier, inBlockNamePrefix1 + inYardBinNameSuffix1);
        Assert.assertNotNull(ufv);
        // The container type here is fixed at "2200", unlike the discharge and load factories,
        // which take a type.
        Container.findOrCreateContainer(inEquipID, "2200", DataSourceEnum.TESTING);

        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());

        Assert.assertNotNull(uyv);

        WorkInstruction yardWi = ControlTestUtils.planUnitYardMove(uyv, inBlockNamePrefix2 + inYardBinNameSuffix2);
        // The YARD point of work is found or created and enabled after the move is planned; it is
        // not passed to planUnitYardMove.
        PointOfWork pow = ControlTestUtils.findOrCreatePow("YARD", null);
        enablePowForTzDeckingTest(pow);

        Assert.assertNotNull(yardWi);
        return yardWi;
    }



    /**
     * Creates an instance of decker using the provided decker file containing decker
     *  Solve strategy with a single test blockname
     */
    public static Serializable createTemporaryTzDecker(final @NotNull String inTzBlockName, final @NotNull TransferPointTypeEnum inRequestedTransferTypeEnum) {
        // Copies the solve-strategy template into a temp file with two literal substitutions, then
        // loads a TZ_DECKER problem solution from it and the data-provider file. The solution is
        // then limited to stack blocks whose name equals inTzBlockName, and its primary key is
        // returned.
        UserContext userContext = ContextHelper.getThreadUserContext();

        //create input string for temp file creation
        String originalSolveStrategyFileName = TZ_DECKER_TEST_SOLVE_STRATEGY_DIR + "/" + TZ_DECKER_TEST_SOLVE_STRATEGY_FILE_NAME + "." + TZ_DECKER_TEST_SOLVE_STRATEGY_FILE_EXTENSION;
        String solveStrategyFileStr = TestFileUtils.getFileContentsAsString(originalSolveStrategyFileName);
        // Each "07LS" in the template becomes the test block's name, and each "TZ-ANY" becomes the
        // enum constant's name. For instance, DIRECT turns every "TZ-ANY" into "DIRECT".
        solveStrategyFileStr = solveStrategyFileStr.replace("07LS", inTzBlockName);
        solveStrategyFileStr = solveStrategyFileStr.replace("TZ-ANY", inRequestedTransferTypeEnum.toString());
        // The temp file keeps the template's base name and groovy extension, and its path is
        // prefixed with "file:" before it is handed to File below.
        String newStrategyFileFullName = "file:" + TestFileUtils.createTempFile(TZ_DECKER_TEST_SOLVE_STRATEGY_FILE_NAME, TZ_DECKER_TEST_SOLVE_STRATEGY_FILE_EXTENSION, solveStrategyFileStr);

        ProblemSolution tzDeckerSolution = null;

        try {
            // We need to have an extension manager to create a TZDecker solution.
            getOptimizationTestExtensionManager(userContext).loadProblemType(TZ_DECKER_TYPE, getTzDeckerTestProblemSolutionType(), getTzDeckerTestProblemSolveContextType());
            tzDeckerSolution = OptimizationTestUtils.loadProblemDefinition(userContext,
                    HibernateApi.getInstance(),
                    new File(newStrategyFileFullName),
                    new File(TZ_DECKER_TEST_DATA_PROVIDER_FILE), TZ_DECKER_TYPE, getTzDeckerTestProblemSolutionType(),
                    getTzDeckerTestProblemSolveContextType(), false);

        } catch (final Exception e) {
            // Assert.fail throws, so the code after the catch runs only when the solution was
            // created.
            Assert.fail("failed ProblemSolution creation: " + e.getMessage());
        }
        Serializable tzDeckerSolutionGkey =  tzDeckerSolution.getGkey();

        // The flush writes the new solution before it is reloaded by key and given its entity type
        // and predicate.
        HibernateApi.getInstance().flush();
        ProblemSolution solution = (ProblemSolution) HibernateApi.getInstance().get(ProblemSolution.class, tzDeckerSolutionGkey );

        solution.setSolutionEntity("StackBlock");

        // The leaf predicate matches a bin name equal to inTzBlockName. The root is an AND over
        // that single leaf, built with the values shown.
        ValueHolder testBlockName = SavedPredicate.createPredicateValueHolder(BinField.ABN_NAME, PredicateVerbEnum.EQ, inTzBlockName, inTzBlockName, 0, false, PredicateParmEnum.NO_PARM, null, null);

        ValueHolder mainPredicate = SavedPredicate.createPredicateValueHolder(null, PredicateVerbEnum.AND, null,  null, 1, false, PredicateParmEnum.NO_PARM, null, new ValueHolder[]{testBlockName});

        SavedPredicate savedPred = new SavedPredicate(mainPredicate);
        solution.setSolutionPredicate(savedPred);

        // A second flush writes the entity type and predicate, so a decker that later loads the
        // solution by this key sees the block filter.
        HibernateApi.getInstance().flush();

        return tzDeckerSolutionGkey;
    }

    /**
     * Each constant name replaces the "TZ-ANY" marker in the strategy template, so the names must
     * match what that template expects.
     */
    public enum TransferPointTypeEnum {
        ANY, DIRECT, RACK
    }

    /**
     * A new OptimizationBaseTestCase named "Test" is built on each call only to reach its
     * extension manager for this user context.
     */
    private static OptimizationTestExtensionManager getOptimizationTestExtensionManager(final UserContext inUserContext) {
        OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
        return optimizationBaseTestCase.getExtensionManager(inUserContext);
    }

    /**
     * Solution and solve-context class names are passed as a pair both when registering the
     * problem type and when loading its definition, so the two calls agree.
     */
    private static String getTzDeckerTestProblemSolutionType() {
        return SlotChoiceCompletionEvent.class.getName();
    }

    private static String getTzDeckerTestProblemSolveContextType() {
        return TransferZoneDeckerSolveContext.class.getName();
    }

    /**
     * Finds the point of work for the given quay crane ID in the thread's yard, then enables it
     * for decking.
     */
    private static PointOfWork arrangePowForTzDeckingTest(Long inQcId) {
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(inQcId, ContextHelper.getThreadYard());
        enablePowForTzDeckingTest(pow);
        return pow;
    }

    /**
     * Sets dispatch mode A4 and gives ownership to the pool named by
     * ControlTestUtils.getAhtPoolName, creating that pool if needed. Both the crane and YARD
     * points of work go through here.
     */
    private static void enablePowForTzDeckingTest(PointOfWork inPow) {
        inPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        inPow.setPointofworkOwnerPool(ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName()));
    }

    /**
     * Metafield IDs built from their names, used to set the start- and end-of-work times on the
     * vessel visit details.
     */
    private static final MetafieldId VVD_TIME_START_WORK = MetafieldIdFactory.valueOf("vvdTimeStartWork");
    private static final MetafieldId VVD_TIME_END_WORK = MetafieldIdFactory.valueOf("vvdTimeEndWork");
    private static final String TZ_DECKER_TYPE = "TZ_DECKER";
    private static final String TZ_DECKER_TEST_SOLVE_STRATEGY_DIR = "testdata/groovy/tzdecker";
    private static final String TZ_DECKER_TEST_SOLVE_STRATEGY_FILE_NAME = "TransferZoneDeckerRailSolveStrategyStub";
    private static final String TZ_DECKER_TEST_SOLVE_STRATEGY_FILE_EXTENSION = "groovy";
    /**
     * Path of the data-provider script loaded together with the rewritten strategy file in
     * createTemporaryTzDecker.
     */
    private static final String TZ_DECKER_TEST_DATA_PROVIDER_FILE = "testdata/groovy/tzdecker/TransferZoneDeckerRailDataProviderStub.groovy";
    private static final Logger LOGGER = Logger.getLogger(DeckingTestUtils.class);

    static {
        // Runs once when the class is loaded, before any static method, so the info message in
        // findOrCreateAscBlocks is always logged.
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Asserts the unit has decking history, with a record of the given type that is in SELECTED
     * phase and ends at the given position.
     */
    public static void assertDeckingHistoryRecordCreated(@NotNull final Serializable inUyvGkey,
                                                         @NotNull final String inDhType,
                                                         @NotNull final LocPosition inPos) {

        DeckingHistory dhrecord = null;
        List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(inUyvGkey);
        Assert.assertFalse(historyList.isEmpty());
        // Keeps the last record whose decking type equals inDhType. Earlier matches are
        // overwritten, and no match leaves it null, which fails the assertion below.
        for (DeckingHistory dhr : historyList) {
            if( inDhType.equals(dhr.getDhDeckingType()) ) {
                dhrecord = dhr;
            }
        }
        Assert.assertNotNull(dhrecord);
        Assert.assertEquals(inPos.getPosName(), dhrecord.getDhToPosName());
        Assert.assertEquals(DeckingHistoryRecordPhaseEnum.SELECTED, dhrecord.getDhPhase());
    }


    /**
     * Asserts that two twin-decked units each got a SELECTED record at their expected positions,
     * both typed as the twin form of inDeckingType, with twin penalty names in their details.
     */
    public static void assertDeckingHistoryTwinRecordCreated( @NotNull final Serializable inUyv1Gkey,
                                                              @NotNull final Serializable inUyv2Gkey,
                                                              @NotNull final DeckingTypeEnum inDeckingType,
                                                              @NotNull final LocPosition   inPos1,
                                                              @NotNull final LocPosition   inPos2) {
        DeckingHistory dhrecord1 = null;
        DeckingHistory dhrecord2 = null;

        List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(inUyv1Gkey);
        Assert.assertFalse(historyList.isEmpty());
        // Keeps the last record in each unit's list, whatever its type. An empty second list
        // leaves the record null, which fails the non-null check below.
        for (DeckingHistory dhr : historyList) {
            dhrecord1 = dhr;
        }

        historyList = DeckingHistory.findDeckingHistoryForUnit(inUyv2Gkey);
        for (DeckingHistory dhr : historyList) {
            dhrecord2 = dhr;
        }

        Assert.assertNotNull(dhrecord1);
        Assert.assertNotNull(dhrecord2);

        Assert.assertEquals(inPos1.getPosName(), dhrecord1.getDhToPosName());
        Assert.assertEquals(inPos2.getPosName(), dhrecord2.getDhToPosName());
        Assert.assertEquals(DeckingHistoryRecordPhaseEnum.SELECTED, dhrecord1.getDhPhase());
        Assert.assertEquals(DeckingHistoryRecordPhaseEnum.SELECTED, dhrecord2.getDhPhase());

        // The expected type is the enum key with " - Twin" appended, and both records must match
        // it exactly.
        String dhType = inDeckingType.getKey() + " - Twin";
        Assert.assertEquals(dhType, dhrecord1.getDhDeckingType());
        Assert.assertEquals(dhType, dhrecord2.getDhDeckingType());

        assertTwinPenaltyKeys(dhrecord1);
        assertTwinPenaltyKeys(dhrecord2);

    }


    /**
     * Parses the record's JSON details into a map and asserts it holds a non-empty
     * applied-penalties map. It also needs titles and non-empty penalty maps for the first and
     * second alternative slots.
     */
    public static void assertDeckingHistoryDetailsComplete(@NotNull final DeckingHistory inDhRecord) {
        final String dhDetails = inDhRecord.getDhDetails();
        try {
            ObjectMapper reader = new ObjectMapper();
            Map<String, Serializable> detailsMap = reader.readValue(dhDetails, Map.class);
            Map<String, Serializable> scoresMap =
                    (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.APPLIED_PENALTIES.getKey());
            Assert.assertTrue(scoresMap.size() > 0);
            // Alternative-slot keys are the field key with a numeric suffix; the key plus 1
            // concatenates to the same text as the key plus "1". toString is called on each title,
            // so a missing title ends the test with an exception.
            Assert.assertNotNull(detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_TITLE.getKey() + "1").toString());
            Assert.assertNotNull(detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_TITLE.getKey() + "2").toString());
            Map<String, Serializable> scoresMap1 =
                    (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_PENALTIES.getKey() + 1);

            Map<String, Serializable> scoresMap2 =
                    (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_PENALTIES.getKey() + 2);

            Assert.assertNotNull(scoresMap1);
            Assert.assertNotNull(scoresMap2);
            Assert.assertTrue(scoresMap1.size() > 0);
            Assert.assertTrue(scoresMap2.size() > 0);
        } catch (IOException e) {
            // Malformed JSON is logged and then reported as a test failure, so the caller sees a
            // failure and not an IOException.
            LOGGER.error("Cannot deserialise DETAILS field of decking history record" + e.getMessage());
            Assert.fail("Cannot deserialise DETAILS field of decking history record: " + e.getMessage());
        }
    }

    private static final String TZ_DECKER_MODIFIED_PENALTIES_PROVIDER = "TZDeckerModifiedPenaltiesProvider";

    /**
     * Looks up a library extension named TZDeckerModifiedPenaltiesProvider for the thread's user
     * context. If found, an instance is created through the extensionClassProvider bean and cast
     * to the penalties-provider interface.
     */
    @Nullable
    public static ITZDeckerModifiedPenaltiesProvider getModifiedPenaltiesProvider() throws BizViolation {
        IExtension extension;
        try {
            extension = ExtensionUtils.findExtension(ContextHelper.getThreadUserContext(), FrameworkExtensionTypes.LIBRARY, TZ_DECKER_MODIFIED_PENALTIES_PROVIDER);
        } catch (Exception e) {
            extension = null;
        }

        if (extension != null) {
            IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
            return (ITZDeckerModifiedPenaltiesProvider)extensionClassProvider.getExtensionClassInstance(extension);

        } else {
            return null;
        }
    }

    /**
     * Asserts the record's details hold a non-empty applied-penalties map in which every key
     * except "Total Score" contains " - Twin".
     */
    public static void assertTwinPenaltyKeys(final DeckingHistory inDhRecord) {
        final String detailsString = inDhRecord.getDhDetails();
        ObjectMapper mapper = new ObjectMapper();

        Map<String, Object> detailsMap = null;
        try {
            // Any parse failure fails the test at once, so detailsMap is non-null after this
            // block.
            detailsMap = mapper.readValue(detailsString, HashMap.class);
        } catch (Exception e) {
            Assert.fail("Could not deserialize details");
        }

        Assert.assertNotNull(detailsMap);

        Map<String, Serializable> scoresMap =
                (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.APPLIED_PENALTIES.getKey());

        Assert.assertNotNull(scoresMap);
        Assert.assertFalse(scoresMap.isEmpty());

        for(final Map.Entry<String, Serializable> entry :scoresMap.entrySet()) {
            String penaltyString = entry.getKey();
            // "Total Score" is the one key exempt from the twin suffix. For example, a key without
            // " - Twin" fails, while "Total Score" passes.
            if (!penaltyString.equals("Total Score")) {
                Assert.assertTrue(penaltyString.contains(" - Twin"));
            }
        }
    }
}
