package com.talbero.yard.business;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's yard helpers (the "argoYardUtils" bean): only what this module calls. The conversions between transfer locations and transfer-zone associations are plain, a quay crane's transfer-zone and platform blocks are read from its stored CHE zones; what needs the host's yard data fails with UnsupportedOperationException. */
public class ArgoYardUtils implements IArgoYardUtils {

    /** @return the transfer-zone association of the transfer location (NONE for null) */
    public static TZBlockAssociationEnum convertToTZBlockAssociationEnum(final TransferLocationEnum inLocation) {
        return inLocation == null ? TZBlockAssociationEnum.NONE : TZBlockAssociationEnum.getEnum(inLocation.getKey());
    }

    /** @return the transfer location of the transfer-zone association, or null */
    public static TransferLocationEnum convertToTransferLocationEnum(final TZBlockAssociationEnum inAssociation) {
        return inAssociation == null ? null : TransferLocationEnum.getEnum(inAssociation.getKey());
    }

    /** @return the key of the apron block of the yard */
    @Override
    public Serializable findApronBlock(final Serializable inYardKey) {
        throw new UnsupportedOperationException("findApronBlock needs the host platform's services");
    }

    /**
     * @return the key of the transfer-zone block of the quay crane: a transfer-zone block of the crane's stored CHE zones
     * that a stored transfer-zone association names as its transfer zone, or null
     */
    @Override
    public Serializable getQcTransferZoneBlockGkey(final String inQcName) throws BizViolation {
        return findQcZoneBlockGkey(inQcName, true);
    }

    /** @return whether the block is a parallel-buffers block */
    public boolean isBlockOfParallelBuffers(final AbstractBin inBlock) {
        AbstractYardBlock block = AbstractYardBlock.downcast(inBlock);
        return block != null && YardBlockTypeEnum.BUFFER_PARALLEL.equals(block.getAyblkBlockType());
    }

    /** @return whether the block is a transfer-zone block */
    @Override
    public boolean isBlockTransferZone(final AbstractBin inBlock) {
        AbstractYardBlock block = AbstractYardBlock.downcast(inBlock);
        return block != null && block.isTransferZoneBlock();
    }

    /**
     * @return the key of the platform block of the quay crane: a transfer-zone block of the crane's stored CHE zones that
     * no stored transfer-zone association names as its transfer zone, or null
     */
    @Nullable
    @Override
    public Serializable getQcPlatformBlockGkey(final String inQcName) throws BizViolation {
        return findQcZoneBlockGkey(inQcName, false);
    }

    /** @return the key of a transfer-zone block of the named crane's stored CHE zones, associated or not, or null */
    @Nullable
    private static Serializable findQcZoneBlockGkey(final String inQcName, final boolean inAssociated) {
        HibernateApi hibernateApi = HibernateApi.getInstance();
        for (Object che : hibernateApi.findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Che")
                                                                     .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_SHORT_NAME, inQcName)))) {
            for (Object zone : hibernateApi.findEntitiesByDomainQuery(QueryUtils.createDomainQuery("CheZone")
                                                                          .addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, ((Che) che).getCheId())))) {
                AbstractYardBlock block = AbstractYardBlock.downcast(((CheZone) zone).getStackBlock());
                if (block != null && block.isTransferZoneBlock()
                    && inAssociated != TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(block.getAbnGkey()).isEmpty()) {
                    return block.getAbnGkey();
                }
            }
        }
        return null;
    }

    /** Not available here: getQcTransferZoneSectionGkeys needs the host's yard data. */
    @NotNull
    @Override
    public List<Serializable> getQcTransferZoneSectionGkeys(final String inQcName) {
        throw new UnsupportedOperationException("getQcTransferZoneSectionGkeys needs the host platform's services");
    }

    /** Not available here: getOwnerCheOfQuayCraneBin needs the host's yard data. */
    @Nullable
    @Override
    public Che getOwnerCheOfQuayCraneBin(final AbstractBin inBin) {
        throw new UnsupportedOperationException("getOwnerCheOfQuayCraneBin needs the host platform's services");
    }

    /** Not available here: findMoveKindAllowedForBin needs the host's yard data. */
    @Nullable
    @Override
    public MoveKindAllowed findMoveKindAllowedForBin(final AbstractBin inBin) {
        throw new UnsupportedOperationException("findMoveKindAllowedForBin needs the host platform's services");
    }

    /** Not available here: getYardStackForLocPosition needs the host's yard data. */
    @Nullable
    @Override
    public AbstractBin getYardStackForLocPosition(final LocPosition inPosition) {
        throw new UnsupportedOperationException("getYardStackForLocPosition needs the host platform's services");
    }

    /** Not available here: findYardStackFromPositionId needs the host's yard data. */
    @Nullable
    @Override
    public AbstractBin findYardStackFromPositionId(final AbstractBin inYardModel, final String inPositionId) throws BizViolation {
        throw new UnsupportedOperationException("findYardStackFromPositionId needs the host platform's services");
    }

    /** Not available here: findTransferLocation needs the host's yard data. */
    @Nullable
    @Override
    public TransferLocationEnum findTransferLocation(final AbstractBin inBin) {
        throw new UnsupportedOperationException("findTransferLocation needs the host platform's services");
    }

    /** Not available here: isBlockMaintenance needs the host's yard data. */
    @Override
    public boolean isBlockMaintenance(final AbstractBin inBlock) {
        throw new UnsupportedOperationException("isBlockMaintenance needs the host platform's services");
    }

    /** Not available here: getYardSectionDirection needs the host's yard data. */
    @Nullable
    @Override
    public SectionDoorDirectionEnum getYardSectionDirection(final AbstractBin inSection) {
        throw new UnsupportedOperationException("getYardSectionDirection needs the host platform's services");
    }

    /** Not available here: getTotalHeightOfContainersInStackMm needs the host's yard data. */
    @Override
    public long getTotalHeightOfContainersInStackMm(final Serializable inStackGkey) {
        throw new UnsupportedOperationException("getTotalHeightOfContainersInStackMm needs the host platform's services");
    }

    /** Not available here: getTransferZonesWithChargingStacks needs the host's yard data. */
    @NotNull
    @Override
    public List<Serializable> getTransferZonesWithChargingStacks(final Serializable inYardGkey) {
        throw new UnsupportedOperationException("getTransferZonesWithChargingStacks needs the host platform's services");
    }

    /** Not available here: isBlockStraddleBlock needs the host's yard data. */
    @Override
    public boolean isBlockStraddleBlock(final AbstractBin inBlock) {
        throw new UnsupportedOperationException("isBlockStraddleBlock needs the host platform's services");
    }

    /** Not available here: isBlockAutoStradBlock needs the host's yard data. */
    @Override
    public boolean isBlockAutoStradBlock(final AbstractBin inBlock) {
        throw new UnsupportedOperationException("isBlockAutoStradBlock needs the host platform's services");
    }

    /** Not available here: isBlockQuayCraneTransferZone needs the host's yard data. */
    @Override
    public boolean isBlockQuayCraneTransferZone(final AbstractBin inBlock) {
        throw new UnsupportedOperationException("isBlockQuayCraneTransferZone needs the host platform's services");
    }

    /** Not available here: isBlockQuayCranePlatform needs the host's yard data. */
    @Override
    public boolean isBlockQuayCranePlatform(final AbstractBin inBlock) {
        throw new UnsupportedOperationException("isBlockQuayCranePlatform needs the host platform's services");
    }

    /** Not available here: isBlockWatersideTransferZone needs the host's yard data. */
    @Override
    public boolean isBlockWatersideTransferZone(final AbstractBin inBlock) {
        throw new UnsupportedOperationException("isBlockWatersideTransferZone needs the host platform's services");
    }

    /** Not available here: isBlockLandsideTransferZone needs the host's yard data. */
    @Override
    public boolean isBlockLandsideTransferZone(final AbstractBin inBlock) {
        throw new UnsupportedOperationException("isBlockLandsideTransferZone needs the host platform's services");
    }

    /** Not available here: isBlockRecharge needs the host's yard data. */
    @Override
    public boolean isBlockRecharge(final AbstractBin inBlock) {
        throw new UnsupportedOperationException("isBlockRecharge needs the host platform's services");
    }

    /** Not available here: isBinWithinBlockOfParallelBuffers needs the host's yard data. */
    @Override
    public boolean isBinWithinBlockOfParallelBuffers(final AbstractBin inBin) {
        throw new UnsupportedOperationException("isBinWithinBlockOfParallelBuffers needs the host platform's services");
    }

    /** Not available here: isBinChargingTp needs the host's yard data. */
    @Override
    public boolean isBinChargingTp(final AbstractBin inBin) {
        throw new UnsupportedOperationException("isBinChargingTp needs the host platform's services");
    }

    /** Not available here: isBinProtected needs the host's yard data. */
    @Override
    public boolean isBinProtected(final AbstractBin inBin) {
        throw new UnsupportedOperationException("isBinProtected needs the host platform's services");
    }

    /** Not available here: isStackCantileverTransferPoint needs the host's yard data. */
    @Override
    public boolean isStackCantileverTransferPoint(final AbstractBin inStack) {
        throw new UnsupportedOperationException("isStackCantileverTransferPoint needs the host platform's services");
    }

    /** Not available here: isStackRailTransferPoint needs the host's yard data. */
    @Override
    public boolean isStackRailTransferPoint(final AbstractBin inStack) {
        throw new UnsupportedOperationException("isStackRailTransferPoint needs the host platform's services");
    }

    /** Not available here: hasOnlyTranstainerTransferZoneAssociation needs the host's yard data. */
    @Override
    public boolean hasOnlyTranstainerTransferZoneAssociation(final AbstractBin inBlock) {
        throw new UnsupportedOperationException("hasOnlyTranstainerTransferZoneAssociation needs the host platform's services");
    }
}
