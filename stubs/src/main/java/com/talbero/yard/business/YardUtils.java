/*
 * Stub where only isSameYardStack computes anything, by downcasting both bins; every other helper
 * always throws UnsupportedOperationException.
 */
package com.talbero.yard.business;

import com.talbero.inventory.business.units.AllocationRange;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.List;

/** Stand-in for the host platform's yard helpers: only what this module calls. */
public final class YardUtils {

    private YardUtils() {
    }

    /** @return whether both bins are the same yard stack */
    public static boolean isSameYardStack(final AbstractBin inBin1, final AbstractBin inBin2) {
        YardStack stack1 = YardStack.downcast(inBin1);
        return stack1 != null && stack1 == YardStack.downcast(inBin2);
    }

    /** @return the stack paired with the column in a straddle block's 20-foot section, or null */
    public static YardStack get20FootPairedStackForStraddleBlock(final StackBlock inBlock, final YardSection inSection, final Long inColumn) {
        throw new UnsupportedOperationException("get20FootPairedStackForStraddleBlock needs the host platform's services");
    }

    /** @return whether an allocation range of the list lies in the block */
    public static boolean blockHasAllocationRange(final List<AllocationRange> inRanges, final StackBlock inBlock) {
        throw new UnsupportedOperationException("blockHasAllocationRange needs the host platform's services");
    }

    /** @return whether the yard respects partial overhang (a host setting) */
    public static boolean yardRespectsPartialOverhang() {
        throw new UnsupportedOperationException("yardRespectsPartialOverhang needs the host platform's services");
    }
}
