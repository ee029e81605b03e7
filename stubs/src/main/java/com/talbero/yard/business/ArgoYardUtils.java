package com.talbero.yard.business;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;

import java.io.Serializable;

/** Stand-in for the host platform's yard helpers (the "argoYardUtils" bean): only what this module calls. The conversions between transfer locations and transfer-zone associations are plain; what needs the host's yard data fails with UnsupportedOperationException. */
public class ArgoYardUtils {

    /** @return the transfer-zone association of the transfer location (NONE for null) */
    public static TZBlockAssociationEnum convertToTZBlockAssociationEnum(final TransferLocationEnum inLocation) {
        return inLocation == null ? TZBlockAssociationEnum.NONE : TZBlockAssociationEnum.getEnum(inLocation.getKey());
    }

    /** @return the transfer location of the transfer-zone association, or null */
    public static TransferLocationEnum convertToTransferLocationEnum(final TZBlockAssociationEnum inAssociation) {
        return inAssociation == null ? null : TransferLocationEnum.getEnum(inAssociation.getKey());
    }

    /** @return the key of the apron block of the yard */
    public Serializable findApronBlock(final Serializable inYardKey) {
        throw new UnsupportedOperationException("findApronBlock needs the host platform's services");
    }

    /** @return the key of the transfer-zone block of the quay crane */
    public Serializable getQcTransferZoneBlockGkey(final String inQcName) {
        throw new UnsupportedOperationException("getQcTransferZoneBlockGkey needs the host platform's services");
    }

    /** @return whether the block is a parallel-buffers block */
    public boolean isBlockOfParallelBuffers(final AbstractBin inBlock) {
        AbstractYardBlock block = AbstractYardBlock.downcast(inBlock);
        return block != null && YardBlockTypeEnum.BUFFER_PARALLEL.equals(block.getAyblkBlockType());
    }

    /** @return whether the block is a transfer-zone block */
    public boolean isBlockTransferZone(final AbstractBin inBlock) {
        AbstractYardBlock block = AbstractYardBlock.downcast(inBlock);
        return block != null && block.isTransferZoneBlock();
    }
}
