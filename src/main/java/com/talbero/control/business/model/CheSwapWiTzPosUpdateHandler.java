/*
 * Reassigns the yard positions of the previous work instructions when two CHEs swap loads in a
 * transfer zone. The constructor maps each after-swap work instruction of both CHEs to its
 * previous work instruction. swapWiPositions then validates those previous instructions and,
 * unless the swap was aborted, picks a single, twin or idle case from the two list sizes. Every
 * case ends in updateWiPosition, which builds a new yard position on a chosen bin. Twin pairs are
 * matched by ordering both the instructions and the bins on a stack index, so the lower-indexed
 * instruction gets the lower-indexed bin.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.api.BlockCompoundField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.util.YardBinUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible to handle swap work instructions when a crane pair is performing swap
 */
public class CheSwapWiTzPosUpdateHandler {
    private final CheSwap _cheSwap;
    private final List<WorkInstruction> _wisForFromCheAfterSwap;
    private final List<WorkInstruction> _wisForToCheAfterSwap;


    public CheSwapWiTzPosUpdateHandler(@NotNull CheSwap inCheSwap,
                                       @NotNull List<WorkInstruction> inFromCheWis,
                                       @NotNull List<WorkInstruction> inToCheWis) {
        _cheSwap = inCheSwap;
        // These are read-only views, and the case methods address entries by index 0 and 1, so
        // list order decides which instruction is twin 1 and which is twin 2.
        _wisForFromCheAfterSwap = Collections.unmodifiableList(inFromCheWis);
        _wisForToCheAfterSwap = Collections.unmodifiableList(inToCheWis);
        // The map must be filled here, because the validation and every perform method read
        // _transferWiMap.
        initializeSwapInfo();
    }

    /**
     * Checks if all swap positions are in yard else aborts the che swap
     */
    void validateToSwapPositions() {
        if (_wisForToCheAfterSwap.isEmpty()) {
            abortCheSwap("Work instructions intended for toChe is Empty");
            return;
        }
        for (Map.Entry<WorkInstruction, WorkInstruction> entry : _transferWiMap.entrySet()) {
            WorkInstruction wi = entry.getKey();
            WorkInstruction prevWi = entry.getValue();
            if (prevWi == null) {
                abortCheSwap(String.format("%s does not have a previous work instruction", wi.describeWi()));
                return;
            }
            LocPosition pos = prevWi.getWiToPosition();
            if (pos == null) {
                abortCheSwap(String.format("%s position is null", prevWi.describeWi()));
                return;
            }
            AbstractBin bin = pos.getPosBin();
            if (bin == null) {
                abortCheSwap(String.format(" %s position bin is null", prevWi.describeWi()));
                return;
            }
            // level 4 is the yard stack level
            if (4L != bin.getBinLevel()) {
                abortCheSwap(String.format(" %s position is not yard stack", prevWi.describeWi()));
                return;
            }
        }
    }

    private void abortCheSwap(@NotNull String inReason) {
        _cheSwap.abortSwap(inReason);
    }

    public void swapWiPositions() {
        validateToSwapPositions();
        // The validation reports failure only by setting the status, so this check is what stops
        // the position updates.
        if (CheSwapStatusEnum.ABORTED.equals(_cheSwap.getCswStatus())) {
            return;
        }
        final int wisForFromCheSize = _wisForFromCheAfterSwap.size();
        final int wisForToCheSize = _wisForToCheAfterSwap.size();
        // An empty toChe list has already aborted the swap, so "not 1" below means two or more.
        // Example: with fromChe=2 and toChe=1 instructions, performSingleToTwinSwap runs.
        if (wisForFromCheSize > 1) { // Twin >= 2
            if (wisForToCheSize == 1) { // Single
                // twin to single move, twin moves to new positions and single moves to pairedStack/near fromCheWi position
                LOGGER.debug("performing single to twin position swap");
                performSingleToTwinSwap();
            } else {
                LOGGER.debug("performing twin to twin position swap");
                performTwinToTwinSwap();
            }
        } else if (wisForFromCheSize == 0) {
            if (wisForToCheSize == 1) { // Single
                LOGGER.debug("performing single to idle position swap");
                performSingleToIdleSwap();
            } else {
                LOGGER.debug("performing twin to idle position swap");
                performTwinToIdleSwap();
            }
        } else { // Single
            if (wisForToCheSize == 1) { // Single
                // update to position to the from position
                // update from position to the to position
                LOGGER.debug("performing single to single position swap");
                performSingleToSingleSwap();
            } else { // Twin >= 2
                // single to twin, swap single and twin positions
                LOGGER.debug("performing twin to single position swap");
                performTwinToSingleSwap();
            }
        }
    }

    private void initializeSwapInfo() {
        populatePrevWi(_wisForFromCheAfterSwap);
        populatePrevWi(_wisForToCheAfterSwap);
    }

    /**
     * Keys are the after-swap instructions and values are their previous instructions. A value may
     * be null, and validateToSwapPositions aborts in that case.
     */
    private void populatePrevWi(@NotNull List<WorkInstruction> inWis) {
        for (WorkInstruction wi : inWis) {
            _transferWiMap.put(wi, wi.getPreviousWorkInstruction());
        }
    }

    private void performSingleToIdleSwap() {
        final WorkInstruction toCheWi = _wisForToCheAfterSwap.get(0);
        final LocPosition positionOfIdleAgvInTz = _cheSwap.getCswToChe().getCheLastKnownLocPos();
        final AbstractBin idleAgvPosBin = positionOfIdleAgvInTz.getPosBin();
        updateWiPosition(_transferWiMap.get(toCheWi), idleAgvPosBin);
    }

    private void performTwinToIdleSwap() {
        final WorkInstruction toCheWi1 = _wisForToCheAfterSwap.get(0);
        final WorkInstruction toCheWi2 = _wisForToCheAfterSwap.get(1);
        final LocPosition positionOfIdleAgvInTz = _cheSwap.getCswToChe().getCheLastKnownLocPos();
        final AbstractBin idleAgvPosBin = positionOfIdleAgvInTz.getPosBin();
        updateWiPosition(_transferWiMap.get(toCheWi1), idleAgvPosBin);
        // Both twins get the same bin; updateWiPosition sizes each position by that instruction's
        // unit length.
        updateWiPosition(_transferWiMap.get(toCheWi2), idleAgvPosBin);
    }

    private void performSingleToSingleSwap() {
        final WorkInstruction fromWi = _wisForFromCheAfterSwap.get(0);
        final WorkInstruction toWi = _wisForToCheAfterSwap.get(0);
        // The map lookups return the previous instructions, and those are what get repositioned,
        // not the after-swap ones.
        swapPositionsForSingles(_transferWiMap.get(fromWi), _transferWiMap.get(toWi));
    }

    private void performTwinToSingleSwap() {
        final WorkInstruction singleWi = _transferWiMap.get(_wisForFromCheAfterSwap.get(0));
        final WorkInstruction twin1 = _transferWiMap.get(_wisForToCheAfterSwap.get(0));
        final WorkInstruction twin2 = _transferWiMap.get(_wisForToCheAfterSwap.get(1));
        swapTwinSinglePositions(twin1, twin2, singleWi);
    }

    private void performTwinToTwinSwap() {
        final WorkInstruction fromTwin1 = _transferWiMap.get(_wisForFromCheAfterSwap.get(0));
        final WorkInstruction fromTwin2 = _transferWiMap.get(_wisForFromCheAfterSwap.get(1));
        final WorkInstruction toTwin1 = _transferWiMap.get(_wisForToCheAfterSwap.get(0));
        final WorkInstruction toTwin2 = _transferWiMap.get(_wisForToCheAfterSwap.get(1));
        // All four positions are read before any update, so the second swapTwinPositions call uses
        // the original from positions and not the ones the first call just wrote.
        final LocPosition fromTwinWi1Pos = fromTwin1.getWiToPosition();
        final LocPosition fromTwinWi2Pos = fromTwin2.getWiToPosition();
        final LocPosition toTwin1Pos = toTwin1.getWiToPosition();
        final LocPosition toTwin2Pos = toTwin2.getWiToPosition();

        // If one pair lacks a position, only that direction is skipped; the other direction can
        // still be applied.
        if (toTwin1Pos != null && toTwin2Pos != null) {
            // swap positions of fromTwins across toPositions
            swapTwinPositions(fromTwin1, fromTwin2, toTwin1Pos.getPosBin(), toTwin2Pos.getPosBin());
        }
        if (fromTwinWi1Pos != null && fromTwinWi2Pos != null) {
            // swap positions of toTwins across fromPositions
            swapTwinPositions(toTwin1, toTwin2, fromTwinWi1Pos.getPosBin(), fromTwinWi2Pos.getPosBin());
        }
    }

    private void performSingleToTwinSwap() {
        final WorkInstruction twin1 = _transferWiMap.get(_wisForFromCheAfterSwap.get(0));
        final WorkInstruction twin2 = _transferWiMap.get(_wisForFromCheAfterSwap.get(1));
        final WorkInstruction singleWi = _transferWiMap.get(_wisForToCheAfterSwap.get(0));
        swapTwinSinglePositions(twin1, twin2, singleWi);
    }

    /**
     * The single is moved to twin 1's bin, and the twins are moved to the single's bin and its
     * paired stack. The paired stack is looked up before the single's position changes. Only twin
     * 1's position is checked; if it or the single's position is null, nothing changes.
     */
    private static void swapTwinSinglePositions(@NotNull WorkInstruction inTwinWi1,
                                                @NotNull WorkInstruction inTwinWi2,
                                                @NotNull WorkInstruction inSingleWi) {
        final LocPosition twinWi1Pos = inTwinWi1.getWiToPosition();
        final LocPosition singleWiPos = inSingleWi.getWiToPosition();
        if (twinWi1Pos != null && singleWiPos != null) {
            final YardStack pairedStack = getPairedStack(singleWiPos.getPosBin());
            updateWiPosition(inSingleWi, twinWi1Pos.getPosBin());
            swapTwinPositions(inTwinWi1, inTwinWi2, singleWiPos.getPosBin(), pairedStack);
        }
    }

    /**
     * Example: the twins currently sit at stack indexes 7 and 9, and the bins have indexes 5 and
     * 3. The instruction at 7 goes to bin 3 and the one at 9 goes to bin 5. On a tie,
     * getBinAtLowerIndex picks inBin2, so inBin1 becomes the higher bin.
     */
    private static void swapTwinPositions(@NotNull WorkInstruction inTwin1, @NotNull WorkInstruction inTwin2,
                                          @NotNull AbstractBin inBin1, @NotNull AbstractBin inBin2) {
        final WorkInstruction wiAtLowerIndex = getWiAtLowerIndex(inTwin1, inTwin2);
        final AbstractBin binAtLowerIndex = getBinAtLowerIndex(inBin1, inBin2);
        final WorkInstruction wiAtHigherIndex = wiAtLowerIndex.equals(inTwin1) ? inTwin2 : inTwin1;
        final AbstractBin binAtHigherIndex = binAtLowerIndex.equals(inBin1) ? inBin2 : inBin1;
        updateWiPosition(wiAtLowerIndex, binAtLowerIndex);
        updateWiPosition(wiAtHigherIndex, binAtHigherIndex);
    }

    private static void swapPositionsForSingles(@NotNull WorkInstruction inFromWi, @NotNull WorkInstruction inToWi) {
        final LocPosition fromPos = inFromWi.getWiToPosition();
        final LocPosition toPos = inToWi.getWiToPosition();
        if (fromPos == null) {
            LOGGER.error("invalid from position can't swap the position for " + inFromWi.describeWi());
            return;
        }
        if (toPos == null) {
            LOGGER.error("invalid to position can't swap the position for " + inToWi.describeWi());
            return;
        }
        AbstractBin fromBin = fromPos.getPosBin();
        AbstractBin toBin = toPos.getPosBin();
        YardStack yst = YardStack.downcast(toBin);
        // An overhanging container is sent to the paired stack when the target stack's
        // getAcnskAllows40s flag is false. Bins that are not a YardStack skip this check.
        if (YardBinUtils.isContainerOverhangs(inFromWi.getWiUfv().getBasicLength()) && yst != null && !yst.getAcnskAllows40s()) {
            LOGGER.debug("Container cannot fit into " + toPos + " trying to plan it to the paired stack for " + inFromWi.describeWi());
            toBin = getPairedStack(toBin);
        }
        yst = YardStack.downcast(fromBin);
        if (YardBinUtils.isContainerOverhangs(inToWi.getWiUfv().getBasicLength()) && yst != null && !yst.getAcnskAllows40s()) {
            LOGGER.debug("Container cannot fit into " + fromPos + " trying to plan it to the paired stack for " + inToWi.describeWi());
            fromBin = getPairedStack(fromBin);
        }
        // Both bins are fixed from the positions read at the start, so the first update cannot
        // change the bin chosen for the second.
        updateWiPosition(inFromWi, toBin);
        updateWiPosition(inToWi, fromBin);
    }

    private static void updateWiPosition(@NotNull WorkInstruction inWi, @NotNull AbstractBin inPosBin) {
        final UnitFacilityVisit ufv = inWi.getWiUfv();
        final LocPosition prevPos = inWi.getWiToPosition();
        // The new position keeps the previous orientation and uses the unit's basic length, so
        // prevPos must not be null.
        LocPosition newPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inPosBin, prevPos.getPosOrientation(),
                ufv.getBasicLength(), 1L);
        LOGGER.info(String.format("Updating position of %s to %s", inWi.describeWi(), newPos));
        inWi.updateWiPosition(newPos);
    }

    private static YardStack getPairedStack(@NotNull AbstractBin inBin) {
        final YardStack yst = YardStack.downcast(inBin);
        return TransferZoneDeckerUtils.getTwinPairedStack(yst);
    }

    /**
     * Straddle blocks are ordered by column index and other blocks by row index. The block is the
     * bin's ancestor at level 2.
     */
    private static long getPosIndex(@NotNull AbstractBin inPosBin) {
        final YardStack yst = YardStack.downcast(inPosBin);
        // level 2 is the block level
        final AbstractBin blockBin = inPosBin.findAncestorBinAtLevel(2L);
        final AbstractBlock block = AbstractBlock.downcast(blockBin);
        final IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
        final boolean isStraddleBlock = yardUtils.isBlockStraddleBlock(block);
        return isStraddleBlock ? yst.getAstColIndex() : (long) yst.getFieldValue(BlockCompoundField.AST_ROW_INDEX);
    }

    private static WorkInstruction getWiAtLowerIndex(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {
        // The instructions are ordered by their current positions from getWiPosition, not by the
        // to-positions that the other methods read.
        AbstractBin wi1Bin = inWi1.getWiPosition().getPosBin();
        AbstractBin wi2Bin = inWi2.getWiPosition().getPosBin();
        AbstractBin binAtLowerIndex = getBinAtLowerIndex(wi1Bin, wi2Bin);
        return binAtLowerIndex.equals(wi1Bin) ? inWi1 : inWi2;
    }

    private static AbstractBin getBinAtLowerIndex(@NotNull AbstractBin inBin1, @NotNull AbstractBin inBin2) {
        long index1 = getPosIndex(inBin1);
        long index2 = getPosIndex(inBin2);
        // The comparison is strict, so equal indexes return inBin2.
        return index1 < index2 ? inBin1 : inBin2;
    }

    // map of current WI to previous WI for the WIs of both fromChe and toChe
    private final Map<WorkInstruction, WorkInstruction> _transferWiMap = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(CheSwapWiTzPosUpdateHandler.class);
}
