package com.talbero.yard.business;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.units.AllocationGroup;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinNameTable;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.CraneTrack;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardOriginTransform;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.business.model.YardTestScope;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Stand-in for the host platform's yard test helpers: only what this module calls. Blocks, sections, stacks and transfer-zone associations are made in the in-memory yard model of the thread's yard; what needs the host's database, caches or yard files fails with UnsupportedOperationException. */
public final class YardTestUtils {

    private YardTestUtils() {
    }

    private static FieldChanges blockOfType(final YardBlockTypeEnum inType) {
        FieldChanges changes = new FieldChanges();
        changes.setFieldChange(YardField.AYBLK_BLOCK_TYPE, inType);
        return changes;
    }

    /** @return the bin model of the thread's yard */
    public static YardBinModel getYardBinModel() {
        return YardBinModel.getContextYardBinModel();
    }

    /** @return the key of the bin model of the thread's yard */
    public static Serializable getYardBinModelGkey() {
        return getYardBinModel().getPrimaryKey();
    }

    /** @return the stack block of the given name in the thread's yard model, or null */
    public static StackBlock findStackBlock(final String inName) {
        return StackBlock.findStackBlock(inName);
    }

    /** @return the stack block of the given name in the thread's yard model, made when there is none; the changes are applied to it */
    public static StackBlock findOrCreateStackBlock(final String inName, final FieldChanges inChanges) {
        StackBlock block = StackBlock.findOrCreateStackBlock(getYardBinModel(), inName);
        block.applyFieldChanges(inChanges);
        return block;
    }

    /** Makes (or finds) the sections of the rows and the stacks of the columns of the block (bounds included) and applies the section changes to each section. */
    public static void createOrUpdateSectionsAndStacks(final StackBlock inBlock, final long inMinRow, final long inMaxRow, final long inMinColumn, final long inMaxColumn, final FieldChanges inSectionChanges, final boolean inFlag) {
        for (long row = inMinRow; row <= inMaxRow; row++) {
            YardSection section = YardSection.findOrCreateYardSection(inBlock, row, true);
            section.applyFieldChanges(inSectionChanges);
            for (long column = inMinColumn; column <= inMaxColumn; column++) {
                YardStack.updateOrCreateYardStack(section, column);
            }
        }
    }

    /** @return an ASC block of the given name with the given rows and columns */
    public static StackBlock findOrCreateAscBlock(final String inName, final int inRows, final int inColumns) {
        StackBlock block = findOrCreateStackBlock(inName, getDefaultAscBlockFieldChanges());
        createOrUpdateSectionsAndStacks(block, 1, inRows, 1, inColumns, getDefaultAscSectionFieldChanges(), true);
        return block;
    }

    /** @return the heap block of the given name, made when there is none */
    public static NonStackBlock findOrCreateHeapBlock(final String inName) {
        NonStackBlock block = NonStackBlock.findOrCreateNonStackBlock(getYardBinModel(), inName);
        block.setAyblkBlockType(YardBlockTypeEnum.HEAP);
        return block;
    }

    /** @return the association of the transfer zone to the stowage bin at the location, made when there is none */
    public static TransferZoneAssociation findOrCreateTransferZoneAssociation(final AbstractBin inStowageBin, final AbstractBin inTransferZone, final TZBlockAssociationEnum inLocation) {
        return findOrCreateTransferZoneAssociation(inStowageBin, inTransferZone, inLocation, null);
    }

    /** @return the association of the transfer zone to the stowage bin at the location in the group, made when there is none */
    public static TransferZoneAssociation findOrCreateTransferZoneAssociation(final AbstractBin inStowageBin, final AbstractBin inTransferZone, final TZBlockAssociationEnum inLocation, final String inGroupName) {
        for (TransferZoneAssociation tza : TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBins(inStowageBin, inTransferZone)) {
            if (tza.getTzaStowageBin() == inStowageBin && Objects.equals(tza.getTzaLocation(), inLocation)) {
                return tza;
            }
        }
        return TransferZoneAssociation.createTransferZoneAssociation(inStowageBin, inTransferZone, inLocation, inGroupName);
    }

    /** Removes the transfer-zone associations that reference the block. */
    public static void purgeAllTZAssociations(final StackBlock inBlock) {
        for (TransferZoneAssociation tza : TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inBlock)) {
            TransferZoneAssociation.deleteTransferZoneAssociation(tza);
        }
    }

    /** @return the block changes of an ASC block */
    public static FieldChanges getDefaultAscBlockFieldChanges() {
        return blockOfType(YardBlockTypeEnum.ASC);
    }

    /** @return the block changes of a straddle block */
    public static FieldChanges getDefaultStraddleBlockFieldChanges() {
        return blockOfType(YardBlockTypeEnum.STRADDLE);
    }

    /** @return the block changes of a straddle grid block */
    public static FieldChanges getDefaultStraddleGridBlockFieldChanges() {
        return blockOfType(YardBlockTypeEnum.GRID);
    }

    /** @return the block changes of a straddle transfer zone */
    public static FieldChanges getDefaultStraddleTZBlockFieldChanges() {
        return blockOfType(YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
    }

    /** @return the block changes of a transtainer transfer zone */
    public static FieldChanges getDefaultTranstainerTZBlockFieldChanges() {
        return blockOfType(YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER);
    }

    /** @return the block changes of a wheeled block */
    public static FieldChanges getDefaultWheeledBlockFieldChanges() {
        return blockOfType(YardBlockTypeEnum.WHEELED_HEAP);
    }

    /** @return the block changes of a wheeled transfer zone */
    public static FieldChanges getDefaultWheeledTZBlockFieldChanges() {
        return blockOfType(YardBlockTypeEnum.TRANSFER_ZONE_WHEELED);
    }

    /** @return the block changes of an RTG block */
    public static FieldChanges getDefaultRtgBlockFieldChanges() {
        return blockOfType(YardBlockTypeEnum.TRANSTAINER);
    }

    /** @return the block changes of a quay crane platform block; its defaults are the host's */
    public static FieldChanges getDefaultQCPlatformBlockFieldChanges() {
        throw new UnsupportedOperationException("getDefaultQCPlatformBlockFieldChanges needs the host platform's services");
    }

    /** @return the block changes of a quay crane transfer zone; its defaults are the host's */
    public static FieldChanges getDefaultQcTzBlockFieldChanges() {
        throw new UnsupportedOperationException("getDefaultQcTzBlockFieldChanges needs the host platform's services");
    }

    /** @return the section changes of an ASC block (none by default) */
    public static FieldChanges getDefaultAscSectionFieldChanges() {
        return new FieldChanges();
    }

    /** @return the section changes of a straddle block (none by default) */
    public static FieldChanges getDefaultStraddleSectionFieldChanges() {
        return new FieldChanges();
    }

    /** @return the section changes of a straddle transfer zone (none by default) */
    public static FieldChanges getDefaultStraddleTZSectionFieldChanges() {
        return new FieldChanges();
    }

    /** @return the section changes of a transtainer transfer zone (none by default) */
    public static FieldChanges getDefaultTranstainerTZSectionFieldChanges() {
        return new FieldChanges();
    }

    /** @return the section changes of a wheeled block (none by default) */
    public static FieldChanges getDefaultWheeledSectionFieldChanges() {
        return new FieldChanges();
    }

    /** @return the section changes of a wheeled transfer zone (none by default) */
    public static FieldChanges getDefaultWheeledTZSectionFieldChanges() {
        return new FieldChanges();
    }

    /** @return the section changes of an RTG block (none by default) */
    public static FieldChanges getDefaultRtgSectionFieldChanges() {
        return new FieldChanges();
    }

    /** @return the section changes of a quay crane platform (none by default) */
    public static FieldChanges getDefaultQCPlatformSectionFieldChanges() {
        return new FieldChanges();
    }

    /** Not available here: getDefaultDeckingPenaltyValues needs the host platform. */
    public static Map<String, String> getDefaultDeckingPenaltyValues() {
        throw new UnsupportedOperationException("getDefaultDeckingPenaltyValues needs the host platform's services");
    }

    /** Not available here: createDeckingPenalties needs the host platform. */
    public static void createDeckingPenalties(final Map<String, String> inPenalties, final String inStrategy) {
        throw new UnsupportedOperationException("createDeckingPenalties needs the host platform's services");
    }

    /** Not available here: addPbBlockToYard needs the host platform. */
    public static void addPbBlockToYard(final String inName, final int inCount, final Runnable inData) {
        throw new UnsupportedOperationException("addPbBlockToYard needs the host platform's services");
    }

    /** Not available here: changeModelForYard1111 needs the host platform. */
    public static void changeModelForYard1111(final String inModelFile) {
        throw new UnsupportedOperationException("changeModelForYard1111 needs the host platform's services");
    }

    /** Not available here: clearChesReferencingBins needs the host platform. */
    public static void clearChesReferencingBins(final List<Serializable> inBinGkeys) {
        throw new UnsupportedOperationException("clearChesReferencingBins needs the host platform's services");
    }

    /** Not available here: clearLivePositionableCacheForYard needs the host platform. */
    public static void clearLivePositionableCacheForYard(final Long inYardGkey) {
        throw new UnsupportedOperationException("clearLivePositionableCacheForYard needs the host platform's services");
    }

    /** Not available here: rebuildLivePositionableCacheForYard needs the host platform. */
    public static void rebuildLivePositionableCacheForYard(final Long inYardGkey) {
        throw new UnsupportedOperationException("rebuildLivePositionableCacheForYard needs the host platform's services");
    }

    /** Not available here: createBinNameTable needs the host platform. */
    public static BinNameTable createBinNameTable(final String inName) {
        throw new UnsupportedOperationException("createBinNameTable needs the host platform's services");
    }

    /** Not available here: findOrCreateAlphaBinNameTable needs the host platform. */
    public static BinNameTable findOrCreateAlphaBinNameTable() {
        throw new UnsupportedOperationException("findOrCreateAlphaBinNameTable needs the host platform's services");
    }

    /** Not available here: findOrCreateBinNameTable needs the host platform. */
    public static BinNameTable findOrCreateBinNameTable(final String inName, final int inA, final int inB, final int inC, final int inD) {
        throw new UnsupportedOperationException("findOrCreateBinNameTable needs the host platform's services");
    }

    /** Not available here: findOrCreateDigitBinNameTable needs the host platform. */
    public static BinNameTable findOrCreateDigitBinNameTable() {
        throw new UnsupportedOperationException("findOrCreateDigitBinNameTable needs the host platform's services");
    }

    /** Not available here: findOrCreateSequentialBinNameTable needs the host platform. */
    public static BinNameTable findOrCreateSequentialBinNameTable() {
        throw new UnsupportedOperationException("findOrCreateSequentialBinNameTable needs the host platform's services");
    }

    /** Not available here: findOrCreateTierBinNameTable needs the host platform. */
    public static BinNameTable findOrCreateTierBinNameTable() {
        throw new UnsupportedOperationException("findOrCreateTierBinNameTable needs the host platform's services");
    }

    /** Not available here: createOrUpdateMoveKindsAllowed needs the host platform. */
    public static void createOrUpdateMoveKindsAllowed(final AbstractBin inBin, final WiMoveKindEnum... inMoveKinds) {
        throw new UnsupportedOperationException("createOrUpdateMoveKindsAllowed needs the host platform's services");
    }

    /** Not available here: findOrCreateMoveKindAllowed needs the host platform. */
    public static MoveKindAllowed findOrCreateMoveKindAllowed(final AbstractBin inBin) {
        throw new UnsupportedOperationException("findOrCreateMoveKindAllowed needs the host platform's services");
    }

    /** Not available here: purgeMoveKindAllowed needs the host platform. */
    public static void purgeMoveKindAllowed(final AbstractBin inBin) {
        throw new UnsupportedOperationException("purgeMoveKindAllowed needs the host platform's services");
    }

    /** Not available here: purgeMoveKindAllowedForBlock needs the host platform. */
    public static void purgeMoveKindAllowedForBlock(final StackBlock inBlock) {
        throw new UnsupportedOperationException("purgeMoveKindAllowedForBlock needs the host platform's services");
    }

    /** Not available here: findOneRackTpInTzBlock needs the host platform. */
    public static YardStack findOneRackTpInTzBlock(final String inTzName) {
        throw new UnsupportedOperationException("findOneRackTpInTzBlock needs the host platform's services");
    }

    /** Not available here: findOrCreateStackStatus needs the host platform. */
    public static StackStatus findOrCreateStackStatus(final AbstractBin inBin) {
        throw new UnsupportedOperationException("findOrCreateStackStatus needs the host platform's services");
    }

    /** Not available here: stack statuses (here those of the stacks within the outline) are the host's. */
    public static List<StackStatus> findOrCreateStackStatus(final Geometry inOutline) {
        throw new UnsupportedOperationException("findOrCreateStackStatus needs the host platform's services");
    }

    /** Not available here: findOrCreateStackStatusForRange needs the host platform. */
    public static List<StackStatus> findOrCreateStackStatusForRange(final StackBlock inBlock, final long inMinRow, final long inMaxRow, final long inMinColumn, final long inMaxColumn, final String inStatus) {
        throw new UnsupportedOperationException("findOrCreateStackStatusForRange needs the host platform's services");
    }

    /** Not available here: findOrCreateStackStatusForWholeBlock needs the host platform. */
    public static List<StackStatus> findOrCreateStackStatusForWholeBlock(final StackBlock inBlock, final String inStatus) {
        throw new UnsupportedOperationException("findOrCreateStackStatusForWholeBlock needs the host platform's services");
    }

    /** Not available here: initializeStackStatus needs the host platform. */
    public static void initializeStackStatus(final AbstractBin inBin) {
        throw new UnsupportedOperationException("initializeStackStatus needs the host platform's services");
    }

    /** Not available here: initializeStackStatusForBlock needs the host platform. */
    public static void initializeStackStatusForBlock(final StackBlock inBlock) {
        throw new UnsupportedOperationException("initializeStackStatusForBlock needs the host platform's services");
    }

    /** Not available here: purgeStackStatusEntities needs the host platform. */
    public static void purgeStackStatusEntities(final String inBlockName) {
        throw new UnsupportedOperationException("purgeStackStatusEntities needs the host platform's services");
    }

    /** Not available here: purgeStackStatusForBlock needs the host platform. */
    public static void purgeStackStatusForBlock(final StackBlock inBlock) {
        throw new UnsupportedOperationException("purgeStackStatusForBlock needs the host platform's services");
    }

    /** Not available here: purgeStackStatusForBlock needs the host platform. */
    public static void purgeStackStatusForBlock(final String inBlockName) {
        throw new UnsupportedOperationException("purgeStackStatusForBlock needs the host platform's services");
    }

    /** Not available here: purgeStackStatusForRange needs the host platform. */
    public static void purgeStackStatusForRange(final StackBlock inBlock, final long inMinRow, final long inMaxRow, final long inMinColumn, final long inMaxColumn) {
        throw new UnsupportedOperationException("purgeStackStatusForRange needs the host platform's services");
    }

    /** Not available here: purgeUnitsReferencingBin needs the host platform. */
    public static void purgeUnitsReferencingBin(final AbstractBin inBin) {
        throw new UnsupportedOperationException("purgeUnitsReferencingBin needs the host platform's services");
    }

    /** Not available here: purgeUnitsReferencingBins needs the host platform. */
    public static void purgeUnitsReferencingBins(final List<Serializable> inBinGkeys) {
        throw new UnsupportedOperationException("purgeUnitsReferencingBins needs the host platform's services");
    }

    /** Not available here: purgeBerthMarkers needs the host platform. */
    public static void purgeBerthMarkers(final YardBinModel inModel) {
        throw new UnsupportedOperationException("purgeBerthMarkers needs the host platform's services");
    }

    /** Not available here: purgeYardPathModel needs the host platform. */
    public static void purgeYardPathModel(final YardBinModel inModel) {
        throw new UnsupportedOperationException("purgeYardPathModel needs the host platform's services");
    }

    /** Not available here: removeAllAllocationGroups needs the host platform. */
    public static void removeAllAllocationGroups() {
        throw new UnsupportedOperationException("removeAllAllocationGroups needs the host platform's services");
    }

    /** Not available here: removeAllAllocationRangesForBlock needs the host platform. */
    public static void removeAllAllocationRangesForBlock(final Serializable inBlockGkey) {
        throw new UnsupportedOperationException("removeAllAllocationRangesForBlock needs the host platform's services");
    }

    /** Not available here: resetAllAllocationRangesForBlock needs the host platform. */
    public static void resetAllAllocationRangesForBlock(final String inBlockName, final boolean inFlag) {
        throw new UnsupportedOperationException("resetAllAllocationRangesForBlock needs the host platform's services");
    }

    /** Not available here: restoreYardBinModel needs the host platform. */
    public static void restoreYardBinModel(final Serializable inModelGkey) {
        throw new UnsupportedOperationException("restoreYardBinModel needs the host platform's services");
    }

    /** Not available here: initBerthModel needs the host platform. */
    public static void initBerthModel(final String inName) {
        throw new UnsupportedOperationException("initBerthModel needs the host platform's services");
    }

    /** Not available here: initRechargeBlock needs the host platform. */
    public static StackBlock initRechargeBlock() {
        throw new UnsupportedOperationException("initRechargeBlock needs the host platform's services");
    }

    /** Not available here: initServiceOrXrayTz needs the host platform. */
    public static StackBlock initServiceOrXrayTz(final String inTzaGroupName, final String inTzName) {
        throw new UnsupportedOperationException("initServiceOrXrayTz needs the host platform's services");
    }

    /** Not available here: initXrayBlock needs the host platform. */
    public static StackBlock initXrayBlock() {
        throw new UnsupportedOperationException("initXrayBlock needs the host platform's services");
    }

    /** Not available here: layoutXrayBlock needs the host platform. */
    public static AbstractYardBlock layoutXrayBlock() {
        throw new UnsupportedOperationException("layoutXrayBlock needs the host platform's services");
    }

    /** Not available here: layoutYardWithBollards needs the host platform. */
    public static void layoutYardWithBollards(final boolean inFlag, final Runnable inResetDriveTimes) {
        throw new UnsupportedOperationException("layoutYardWithBollards needs the host platform's services");
    }

    /** Not available here: layoutYardWithParallelBuffers needs the host platform. */
    public static void layoutYardWithParallelBuffers(final Runnable inResetDriveTimes) {
        throw new UnsupportedOperationException("layoutYardWithParallelBuffers needs the host platform's services");
    }

    /** Not available here: initYardTestScope needs the host platform. */
    public static YardTestScope initYardTestScope(final String inYardId) {
        throw new UnsupportedOperationException("initYardTestScope needs the host platform's services");
    }

    /** Not available here: initYardTestScopeWithYardModel needs the host platform. */
    public static YardTestScope initYardTestScopeWithYardModel(final String inYardId, final String inYardFile) {
        throw new UnsupportedOperationException("initYardTestScopeWithYardModel needs the host platform's services");
    }

    /** @return the logical block of the given name and purpose in the thread's yard model, made when there is none */
    public static NonStackBlock findOrCreateLogicalBlock(final String inName, final YardBlockPurposeEnum inPurpose) {
        NonStackBlock block = NonStackBlock.findOrCreateNonStackBlock(getYardBinModel(), inName);
        block.setAyblkBlockPurpose(inPurpose);
        return block;
    }

    /** Makes a crane track of the given name in the track plan with the given key; its coordinates are not kept by the stand-in. */
    public static void createCraneTrack(final UserContext inContext, final String inName, final Coordinate[] inCoordinates,
                                        final Serializable inOriginTransformGkey, final Serializable inTrackPlanGkey) {
        CraneTrack.createCraneTrack(HibernateApi.getInstance().get(TrackPlan.class, inTrackPlanGkey), inName);
    }

    /** @return the key of a new origin transform of the given id under the bin; the offsets and angle are not kept by the stand-in */
    public static Serializable createOriginTransform(final String inId, final UserContext inContext, final Serializable inParentBinGkey,
                                                     final double inX, final double inY, final double inRotation) {
        return YardOriginTransform.createOriginTransform(inParentBinGkey, inId).getPrimaryKey();
    }

    /** Not available here: allocation groups are the host's. */
    public static AllocationGroup createTestAllocationGroupForUfv(final UnitFacilityVisit inUfv, final List<BlockRange> inRanges) {
        throw new UnsupportedOperationException("allocation groups need the host platform's services");
    }

    /** Not available here: allocation groups are the host's. */
    public static AllocationGroup createTestAllocationGroupForUfv(final UnitFacilityVisit inUfv, final List<BlockRange> inRanges, final boolean inA,
                                                                 final boolean inB, final boolean inC, final boolean inD) {
        throw new UnsupportedOperationException("allocation groups need the host platform's services");
    }

    /** Not available here: allocation groups are the host's. */
    public static AllocationGroup createTestAllocationGroupForUfvFullBlockRange(final UnitFacilityVisit inUfv, final AbstractBlock inBlock) {
        throw new UnsupportedOperationException("allocation groups need the host platform's services");
    }

    /** Not available here: allocation groups are the host's. */
    public static AllocationGroup createTestAllocationGroupForUfvFullBlockRange(final UnitFacilityVisit inUfv, final AbstractBlock inBlock,
                                                                               final Long inFirst, final Long inLast, final boolean inFlag) {
        throw new UnsupportedOperationException("allocation groups need the host platform's services");
    }

    /** Not available here: allocation groups are the host's. */
    public static AllocationGroup createTestAllocationGroupForUfvWithRange(final UnitFacilityVisit inUfv, final BlockRange inRange) {
        throw new UnsupportedOperationException("allocation groups need the host platform's services");
    }

    /**
     * @return the association of the transfer zone to the stowage bin at the location in the group, made when there is
     * none; the two trailing numbers are not kept by the stand-in
     */
    public static TransferZoneAssociation findOrCreateTransferZoneAssociation(final AbstractBin inStowageBin, final AbstractBin inTransferZone,
                                                                              final String inGroupName, final TZBlockAssociationEnum inLocation,
                                                                              final long inFirst, final long inSecond) {
        return findOrCreateTransferZoneAssociation(inStowageBin, inTransferZone, inLocation, inGroupName);
    }

    /** Removes the transfer-zone associations that reference the block with the given key. */
    public static void purgeAllTZAssociations(final Serializable inBlockGkey) {
        StackBlock block = StackBlock.hydrate(inBlockGkey);
        if (block != null) {
            purgeAllTZAssociations(block);
        }
    }

    /** Not available here: stack statuses are the host's. */
    public static void purgeStackStatusEntities(final Long inBinGkey) {
        throw new UnsupportedOperationException("stack statuses need the host platform's services");
    }

    /** Not available here: layoutYardWithParallelBuffers needs the host platform. */
    public static void layoutYardWithParallelBuffers(final int inNumOfPBs, final Runnable inResetDriveTimes) {
        throw new UnsupportedOperationException("layoutYardWithParallelBuffers needs the host platform's services");
    }

    /** Not available here: layoutYard needs the host platform. */
    public static void layoutYard(final Runnable inResetDriveTimes) {
        throw new UnsupportedOperationException("layoutYard needs the host platform's services");
    }

    /** Not available here: layoutYardNoAhtRepositioning needs the host platform. */
    public static void layoutYardNoAhtRepositioning(final Runnable inResetDriveTimes) {
        throw new UnsupportedOperationException("layoutYardNoAhtRepositioning needs the host platform's services");
    }

    /** Not available here: layoutYardWithXray needs the host platform. */
    public static void layoutYardWithXray(final Runnable inResetDriveTimes) {
        throw new UnsupportedOperationException("layoutYardWithXray needs the host platform's services");
    }

    /** Not available here: layoutBlocks needs the host platform. */
    public static void layoutBlocks(final Map<String, Map<TZBlockAssociationEnum, AbstractBin>> inAssociatedBlockMap, final List<Che> inItvs,
                                    final Double inOffsetX, final Double inOffsetY, final Runnable inResetDriveTimes) {
        throw new UnsupportedOperationException("layoutBlocks needs the host platform's services");
    }

    /** Not available here: updateItvLastKnownPos needs the host platform. */
    public static void updateItvLastKnownPos(final List<Che> inItvs, final List<StackBlock> inTransferZones) {
        throw new UnsupportedOperationException("updateItvLastKnownPos needs the host platform's services");
    }

    /** Not available here: setUpVerticesAndBinPaths needs the host platform. */
    @Nullable
    public static GraphVertex setUpVerticesAndBinPaths(final StackBlock inTransferZone, @Nullable final GraphVertex inNearByVertex,
                                                       final boolean inVertexOnHighEnd) {
        throw new UnsupportedOperationException("setUpVerticesAndBinPaths needs the host platform's services");
    }

    /** Not available here: setUpTwoWayPath needs the host platform. */
    public static void setUpTwoWayPath(@Nullable final GraphVertex inVertex1, @Nullable final GraphVertex inVertex2, @Nullable final Geometry inPathSpace) {
        throw new UnsupportedOperationException("setUpTwoWayPath needs the host platform's services");
    }

    /** @return the vertex of the list whose location lies nearest to the given vertex's (vertices without a location are skipped), or null */
    @Nullable
    public static GraphVertex findClosestVertexInList(@NotNull final GraphVertex inFromVertex, @NotNull final List<GraphVertex> inToVertices) {
        if (inFromVertex.getGrvLocation() == null) {
            return null;
        }
        GraphVertex closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (GraphVertex vertex : inToVertices) {
            if (vertex != null && vertex.getGrvLocation() != null) {
                double distance = inFromVertex.getGrvLocation().distance(vertex.getGrvLocation());
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closest = vertex;
                }
            }
        }
        return closest;
    }

    /** Not available here: CHEs are the host's. */
    @NotNull
    public static Che findOrCreateChe(final String inCheShortName, final CheKindEnum inCheKind, final ChePool inChePool, @Nullable final PointOfWork inPow) {
        throw new UnsupportedOperationException("findOrCreateChe needs the host platform's services");
    }

    /** Not available here: CHE pools are the host's. */
    public static ChePool findOrCreateChePool(final String inPoolName) {
        throw new UnsupportedOperationException("findOrCreateChePool needs the host platform's services");
    }

    /** Not available here: CHE zones are the host's. */
    public static void purgeCheZonesForBlock(final StackBlock inBlock) {
        throw new UnsupportedOperationException("purgeCheZonesForBlock needs the host platform's services");
    }

    /** Not available here: decking penalties are the host's. */
    public static void setupDeckingPenaltiesForTable(final Map<String, String> inPenalties) {
        throw new UnsupportedOperationException("setupDeckingPenaltiesForTable needs the host platform's services");
    }

    /** Not available here: decking penalties are the host's. */
    public static void updateDeckingPenalties(final Map<String, String> inPenalties) {
        throw new UnsupportedOperationException("updateDeckingPenalties needs the host platform's services");
    }

    /** Not available here: createParallelBuffersBlock needs the host platform. */
    public static StackBlock createParallelBuffersBlock(final int inStartRow, final int inNumOfPBs) {
        throw new UnsupportedOperationException("createParallelBuffersBlock needs the host platform's services");
    }

    /** Not available here: createParallelBuffersBlock needs the host platform. */
    public static StackBlock createParallelBuffersBlock(final String inBlockName, final int inStartRow, final int inNumOfPBs) {
        throw new UnsupportedOperationException("createParallelBuffersBlock needs the host platform's services");
    }

    /** Not available here: createBerth needs the host platform. */
    public static Berth createBerth() {
        throw new UnsupportedOperationException("createBerth needs the host platform's services");
    }

    /** Not available here: createBerth needs the host platform. */
    @NotNull
    public static Berth createBerth(final String inBerthName, final long inLength, final long inWidth, final int inSequence) {
        throw new UnsupportedOperationException("createBerth needs the host platform's services");
    }

    /** Not available here: createBollard needs the host platform. */
    public static BerthMarker createBollard(@NotNull final Berth inBerth, final double inY, final double inX) {
        throw new UnsupportedOperationException("createBollard needs the host platform's services");
    }

    /** Not available here: move kinds allowed are the host's. */
    public static void purgeMoveKindAllowedForRange(final StackBlock inBlock, final long inMinRow, final long inMaxRow, final long inMinColumn, final long inMaxColumn) {
        throw new UnsupportedOperationException("move kinds allowed need the host platform's services");
    }

    /** Not available here: stack statuses are the host's. */
    public static List<StackStatus> findOrCreateHeightLimitStackStatusForRange(final StackBlock inBlock, final long inMinRow, final long inMaxRow,
                                                                              final long inMinColumn, final long inMaxColumn, final long inHeightLimit) {
        throw new UnsupportedOperationException("stack statuses need the host platform's services");
    }

    /** Not available here: allocation groups are the host's. */
    public static AllocationGroup createTestAllocationGroupForUfvFullBlockRange(final UnitFacilityVisit inUfv, final AbstractBlock inBlock, final boolean inFlag) {
        throw new UnsupportedOperationException("allocation groups need the host platform's services");
    }

    /** Not available here: allocation groups are the host's. */
    public static AllocationGroup createTestAllocationGroupForUfvFullBlockRange(final UnitFacilityVisit inUfv, final AbstractBlock inBlock, final boolean inGroupActive,
                                                                               final boolean inRangeActive) {
        throw new UnsupportedOperationException("allocation groups need the host platform's services");
    }
}
