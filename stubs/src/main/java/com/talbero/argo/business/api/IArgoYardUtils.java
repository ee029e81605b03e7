package com.talbero.argo.business.api;

import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's yard helper contract: only what this module calls. */
public interface IArgoYardUtils {
    /** The key of the transfer zone block of the quay crane. */
    @Nullable
    Serializable getQcTransferZoneBlockGkey(@NotNull String inQcName) throws BizViolation;

    /** The key of the platform block of the quay crane. */
    @Nullable
    Serializable getQcPlatformBlockGkey(@NotNull String inQcName) throws BizViolation;

    /** The key of the platform block of the quay crane (named by its short name). */
    @Nullable
    default Serializable getQcPlatformBlockGkey(@NotNull final Che inQc) throws BizViolation {
        return getQcPlatformBlockGkey(inQc.getCheShortName());
    }

    /** The keys of the transfer zone sections of the quay crane. */
    @NotNull
    List<Serializable> getQcTransferZoneSectionGkeys(@NotNull String inQcName);

    /** The quay crane that owns the bin. */
    @Nullable
    Che getOwnerCheOfQuayCraneBin(@NotNull AbstractBin inBin);

    /** The move kinds allowed for the bin. */
    @Nullable
    MoveKindAllowed findMoveKindAllowedForBin(@NotNull AbstractBin inBin);

    /** The yard stack at the position. */
    @Nullable
    AbstractBin getYardStackForLocPosition(@NotNull LocPosition inPosition);

    /** The stack of the yard model with the position id. */
    @Nullable
    AbstractBin findYardStackFromPositionId(@NotNull AbstractBin inYardModel, @NotNull String inPositionId) throws BizViolation;

    /** Where the transfer point lies relative to its stowage block. */
    @Nullable
    TransferLocationEnum findTransferLocation(@NotNull AbstractBin inBin);

    /** Whether the block is a maintenance block. */
    boolean isBlockMaintenance(@NotNull AbstractBin inBlock);

    /** The door direction of the yard section. */
    @Nullable
    SectionDoorDirectionEnum getYardSectionDirection(@NotNull AbstractBin inSection);

    /** The total height of the containers in the stack, in millimetres. */
    long getTotalHeightOfContainersInStackMm(@NotNull Serializable inStackGkey);

    /** The key of the yard's apron block. */
    @Nullable
    Serializable findApronBlock(@NotNull Serializable inYardGkey);

    /** The keys of the transfer zones that have charging stacks. */
    @NotNull
    List<Serializable> getTransferZonesWithChargingStacks(@NotNull Serializable inYardGkey);

    /** Whether the block is a straddle block. */
    boolean isBlockStraddleBlock(@NotNull AbstractBin inBlock);

    /** Whether the block is an automated straddle block. */
    boolean isBlockAutoStradBlock(@NotNull AbstractBin inBlock);

    /** Whether the block is a quay crane transfer zone. */
    boolean isBlockQuayCraneTransferZone(@NotNull AbstractBin inBlock);

    /** Whether the block is a quay crane platform. */
    boolean isBlockQuayCranePlatform(@NotNull AbstractBin inBlock);

    /** Whether the block is a transfer zone. */
    boolean isBlockTransferZone(@NotNull AbstractBin inBlock);

    /** Whether the block is a waterside transfer zone. */
    boolean isBlockWatersideTransferZone(@NotNull AbstractBin inBlock);

    /** Whether the block is a landside transfer zone. */
    boolean isBlockLandsideTransferZone(@NotNull AbstractBin inBlock);

    /** Whether the block is a recharge block. */
    boolean isBlockRecharge(@NotNull AbstractBin inBlock);

    /** Whether the bin lies within a block of parallel buffers. */
    boolean isBinWithinBlockOfParallelBuffers(@NotNull AbstractBin inBin);

    /** Whether the bin is a charging transfer point. */
    boolean isBinChargingTp(@NotNull AbstractBin inBin);

    /** Whether the bin is protected. */
    boolean isBinProtected(@NotNull AbstractBin inBin);

    /** Whether the stack is a cantilever transfer point. */
    boolean isStackCantileverTransferPoint(@NotNull AbstractBin inStack);

    /** Whether the stack is a rail transfer point. */
    boolean isStackRailTransferPoint(@NotNull AbstractBin inStack);

    /** Whether the block's only transfer zone association is for transtainers. */
    boolean hasOnlyTranstainerTransferZoneAssociation(@NotNull AbstractBin inBlock);
}
