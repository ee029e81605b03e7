/*
 * Test helpers that change stack status in the thread's current yard, either by setting one
 * stack's status characters or by marking every stack in a block as temporarily blocked.
 * setStackStatus finds a stack by its internal slot name, then finds or creates its StackStatus
 * and overwrites the status characters. The block helpers find a block by code in the yard bin
 * model and mark each descendant stack. All of them depend on ContextHelper having a thread yard
 * set.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.List;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StackStatusTestUtils {

    public static final String STACK_STATUS_CHARGING = "         C";
    public static final String STACK_STATUS_CLEAR = "          ";

    /**
     * Fails the test through Assert if the name matches no bin or no status can be found or
     * created; the given string replaces the status characters as given.
     */
    public static void setStackStatus(@NotNull String inStackName, @NotNull String inStackStatusValue) {
        AbstractBin stack = getYardBinFromBinName(inStackName);
        Assert.assertNotNull(stack);
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
        Assert.assertNotNull(stackStatus);
        stackStatus.setStackstatusStatusChars(inStackStatusValue);
    }

    /**
     * Searches the thread yard's bin model in the "STOWAGE_CONTAINERS" context, so names must be
     * internal slot strings of that context; yields null when nothing matches.
     */
    private static @Nullable AbstractBin getYardBinFromBinName(String inBinName) {
        BinContext yardStowContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        AbstractBin ybm = ContextHelper.getThreadYard().getYrdBinModel();
        return (AbstractBin) ybm.findDescendantBinFromInternalSlotString(inBinName, yardStowContext);
    }

    public static void markAllStacksInBlockAsTempBlocked(@NotNull String inBlockName)  {
        Serializable yardBinModelGkey = ContextHelper.getThreadYard().getYrdBinModel().getAbnGkey();
        AbstractBlock block = AbstractBlock.findYardBlockByCode(yardBinModelGkey, inBlockName);
        markAllStacksInBlockAsTempBlocked(block);
    }

    /**
     * Only descendants of bin type "ABM_STACK" are marked, each with the same reason text; a block
     * with no such descendants is left unchanged.
     */
    public static void markAllStacksInBlockAsTempBlocked(@NotNull AbstractBin inStackBlock) {
        List<AbstractBin> stacks = inStackBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        for (AbstractBin stack : stacks) {
            StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack, "unit test set up");
        }
    }
}
