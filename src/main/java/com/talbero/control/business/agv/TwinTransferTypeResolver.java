/*
 * Decides whether the second container of a twin vessel-load pair should be fetched by direct
 * exchange rather than by a single cycle. Construction validates both work instructions and fixes
 * the stack block and waterside transfer-zone block of the first one, either looked up from its
 * from-position or passed in. mustFetchDirectIfSecondTwin then combines grounded-TZ status, door
 * facing toward the TZ, twin door correspondence, block separation and door turns into one
 * boolean.
 */
package com.talbero.control.business.agv;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TwinRelativeDoorDirections;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.decking.DeckingDoorOrientationUtils;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used for resolving transfer type (Direct Exchange or Single Cycle) for the second twin unit of a twin order.
 */
public class TwinTransferTypeResolver {

    /**
     * The first twin sets the yard door direction and the blocks; _twinWi is only compared against
     * it.
     */
    private final WorkInstruction _wi;
    private final WorkInstruction _twinWi;
    /**
     * Either block may be null when a position or association cannot be resolved.
     */
    private final StackBlock _wiStackBlock;
    private final StackBlock _wiTzBlock;

    /**
     * The checks run before any field is set, so an unsupported move kind throws
     * IllegalStateException and a missing from-position or bin throws NullPointerException. A null
     * stack block also yields a null TZ block.
     */
    public TwinTransferTypeResolver(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
        checkWi(inWi);
        checkWi(inTwinWi);
        _wi = inWi;
        _twinWi = inTwinWi;
        _wiStackBlock = getOwningStackBlock(_wi);
        _wiTzBlock = getWsTzAssociatedTo(_wiStackBlock);
    }

    /**
     * Uses the caller's blocks as given and skips both lookups; the same checks still apply to the
     * work instructions.
     */
    public TwinTransferTypeResolver(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi, @Nullable StackBlock inWiStackBlock, @Nullable StackBlock inWiTzBlock) {
        checkWi(inWi);
        checkWi(inTwinWi);
        _wi = inWi;
        _twinWi = inTwinWi;
        _wiStackBlock = inWiStackBlock;
        _wiTzBlock = inWiTzBlock;
    }

    /**
     * True means - fetch direct to agv if it was a twin containers.
     * @return true if Direct Exchange is required for the second twin
     */
    public boolean mustFetchDirectIfSecondTwin() {
        /*
         * If the TZ is a groundbay, always go with the 2 cycle option.
         */
        if (TransferZoneDeckerUtils.isGroundedTz(_wiTzBlock)) {
            LOGGER.debug(String.format("Direct transfer is not possible for grounded TZ (%s), return false for %s", _wiTzBlock, _wi.describeWi()));
            return false;
        }

        final DoorDirectionEnum yardDoorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(_wi);
        final boolean doorFacingTz = isUfvDoorFacingWsTz(yardDoorDir);
        boolean doorDirDifferent = !DeckingDoorOrientationUtils.doTwinDoorDirectionsCorrespond(_wi, _twinWi);
        final TwinRelativeDoorDirections twinRelativeDoorDirs = new TwinRelativeDoorDirections(_wi, _twinWi);

        LOGGER.debug(String.format("yardDoorDir=%s, doorFacingTz=%s, doorDirDifferent=%s, twinRelativeDoorDirs=[%s,%s]",
                yardDoorDir, doorFacingTz, doorDirDifferent, twinRelativeDoorDirs.isFirstTwinInward(), twinRelativeDoorDirs.isSecondTwinInward()));

        // Both tests reduce to direct exchange when inward-ness differs from facing the TZ: inward
        // and not facing gives true, inward and facing gives false.
        if (doorDirDifferent) {
            final boolean doorDirInward = twinRelativeDoorDirs.isFirstTwinInward();
            final boolean ctrDoorsInwardAndNotFacingTz = (doorDirInward && !doorFacingTz);
            final boolean ctrDoorsOutwardAndFacingTz = (!doorDirInward && doorFacingTz);
            /*
             * *** Inward ***
             * Direct Exchange is requested if the door direction does not face the Tz.
             *
             * *** Outward ***
             * Direct Exchange is requested if the door direction faces the Tz.
             */
            if (ctrDoorsInwardAndNotFacingTz || ctrDoorsOutwardAndFacingTz) {
                LOGGER.debug("Door directions different; Direct Exchange is requested for" + _wi.describeWi());
                return true;
            }
        } else {
            // Reached only when twin door directions correspond; direct exchange is then
            // considered only if the twins come from different blocks or the vehicle must turn.
            final boolean twinsToOrFromDifferentBlocks = isTwinsToOrFromDifferentBlocks();
            final boolean doorTurnRequired = ControlUtils.shouldItvMakeDoorTurnForTwins(_wi, _twinWi);
            LOGGER.debug(String.format("twinsToOrFromDifferentBlocks=%s, doorTurnRequired=%s", twinsToOrFromDifferentBlocks, doorTurnRequired));
            if (twinsToOrFromDifferentBlocks || doorTurnRequired) {
                // An undefined relative direction counts as inward, so undefined with a door not
                // facing the TZ gives true, while undefined with a facing door never qualifies.
                final boolean doorsInwardAndNotFacingTz = (twinRelativeDoorDirs.isUndefined() || twinRelativeDoorDirs.isFirstTwinInward()) && !doorFacingTz;
                final boolean doorsOutwardAndFacingTz = !twinRelativeDoorDirs.isUndefined() && !twinRelativeDoorDirs.isFirstTwinInward() && doorFacingTz;
                /*
                 * *** Inward/undefined ***
                 * Direct Exchange is requested if the door direction does not face the Tz.
                 *
                 * *** Outward ***
                 * Direct Exchange is requested if the door direction faces the Tz.
                 */
                if (doorsInwardAndNotFacingTz || doorsOutwardAndFacingTz) {
                    LOGGER.debug("Twins from different blocks or Agv has to make a turn before fetching 2nd twin; Direct Exchange is requested for " + _wi.describeWi());
                    return true;
                }
            }
        }
        // Any case not caught above ends here, such as matching doors in the same block with no
        // door turn.
        LOGGER.debug("Direct Exchange not required for " + _wi.describeWi());
        return false;
    }

    /**
     * Both twins must be vessel loads with a from-position bin, because the block lookups and the
     * different-blocks test read that bin.
     */
    private static void checkWi(@NotNull WorkInstruction inWi) {
        checkWiMoveKind(inWi);
        checkWiFromPos(inWi);
    }

    private static void checkWiMoveKind(@NotNull WorkInstruction inWi) {
        Preconditions.checkState(inWi.getWiMoveKind() == WiMoveKindEnum.VeslLoad,
                String.format("Unsupported %s, allowed only for %s", inWi.getWiMoveKind(), WiMoveKindEnum.VeslLoad));
    }

    private static void checkWiFromPos(@NotNull WorkInstruction inWi) {
        Preconditions.checkNotNull(inWi.getWiFromPosition(), String.format("%s is null", inWi.describeWi()));
        Preconditions.checkNotNull(inWi.getWiFromPosition().getPosBin(), String.format("From Position bin is null for %s", inWi.describeWi()));
    }

    /**
     * Asks the scheduler DB helper whether moving between the two twins' from-position bins may
     * need a horizontal transfer.
     */
    boolean isTwinsToOrFromDifferentBlocks() {
        return getAgvSchedulerDbHelper().mayPositionsRequireHorizontalTransfer(_wi.getWiFromPosition().getPosBin(), _twinWi.getWiFromPosition().getPosBin());
    }

    /**
     * Defaults to true, so with either block null an inward first twin never gets direct exchange
     * in mustFetchDirectIfSecondTwin.
     */
    boolean isUfvDoorFacingWsTz(@NotNull final DoorDirectionEnum inYardDoorDir) {
        boolean doorFaceTz = true;

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Stack Block - %s, TZ block - %s",_wiStackBlock, _wiTzBlock));
        }

        // If either block is unknown, the door is treated as facing the TZ
        if (_wiStackBlock != null && _wiTzBlock != null)
            doorFaceTz = DeckingDoorOrientationUtils.isDoorDirFacingTZ(_wiTzBlock, _wiStackBlock, inYardDoorDir);
        return doorFaceTz;
    }

    /**
     * Returns null when the from-position, its bin or its level-2 ancestor is missing. For a
     * transfer-zone position the level-2 ancestor is the TZ block, so the stowage block associated
     * with it is returned instead.
     */
    @Nullable
    static StackBlock getOwningStackBlock(@NotNull final WorkInstruction inWi) {
        final LocPosition fromPos = inWi.getWiFromPosition();
        if (fromPos == null || fromPos.getPosBin() == null) {
            return null;
        }

        if (fromPos.isTransferZone()) {
            AbstractBin bin = fromPos.getPosBin();
            final AbstractBin tzBlock = bin.findAncestorBinAtLevel(2L);
            if (tzBlock == null) {
                return null;
            }
            return TransferZoneAssociation.getStowageBlockAssociatedToTransferZone(tzBlock);
        }

        // Outside a transfer zone, the level-2 ancestor of the from bin is downcast directly to a
        // stack block.
        AbstractBin bin = inWi.getWiFromPosition().getPosBin();
        final AbstractBin stackBlockBin = bin.findAncestorBinAtLevel(2L);
        if (stackBlockBin == null){
            return null;
        }
        return StackBlock.downcast(stackBlockBin);
    }

    /**
     * Returns the TZ bin of the first association classified as WATERSIDE, skipping the others;
     * null means no stack block was given or no waterside TZ was found.
     */
    @Nullable
    static StackBlock getWsTzAssociatedTo(final StackBlock inStackBlock) {
        if (inStackBlock == null) {
            return null;
        }
        final List<TransferZoneAssociation> tzs = TransferZoneAssociation.findAllTZAssociationsForStowageBin(inStackBlock.getAbnGkey());
        for (TransferZoneAssociation tz: tzs) {
            if (ZoneLocationGroupType.WATERSIDE == AgvModelHelper.getTZPositionType(tz)) {
                AbstractBin tzBin = tz.getTzaTransferZoneBin();
                return StackBlock.downcast(tzBin);
            }
        }
        return null;
    }

    /**
     * Protected, so a subclass can supply a different helper to isTwinsToOrFromDifferentBlocks.
     */
    protected IAgvSchedulerDbHelper getAgvSchedulerDbHelper(){
        return (IAgvSchedulerDbHelper)Roastery.getBean("agvDbHelper");
    }

    private static final Logger LOGGER = Logger.getLogger(TwinTransferTypeResolver.class);
}
