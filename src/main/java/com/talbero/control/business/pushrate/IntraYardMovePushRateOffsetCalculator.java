/*
 * Computes push-rate offsets for a point of work's intra-yard moves one block at a time, so moves
 * in different blocks are sequenced independently. Moves are grouped by the level-2 ancestor bin
 * of their from position. Each group goes to the inherited innerCalculate with its own fresh
 * NextOffsetCalculator, and the results collect in the inherited offset map, which is returned as
 * an immutable copy. The base offset is fixed at 0.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IntraYardMovePushRateOffsetCalculator extends PushRateOffsetCalculator {
    public IntraYardMovePushRateOffsetCalculator(@NotNull PointOfWork inPow, @NotNull IPushRateTimeGeneratorModel inGeneratorModel) {
        super(inPow, inGeneratorModel);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<WorkInstruction, Long> calculateWiPushRateOffset() {
        // A linked multimap keeps the blocks, and the moves inside each block, in the order
        // getPowWis returned them, and that is the order innerCalculate receives.
        final Multimap<AbstractBin, WorkInstruction> blockWis = LinkedHashMultimap.create();

        for (WorkInstruction wi : getPowWis()) {
            LocPosition pos = wi.getWiFromPosition();
            // Moves with no from position or no bin are left out and get no offset from this
            // calculator.
            if (pos != null && pos.getPosBin() != null) {
                // block level of the bin hierarchy
                AbstractBin blockBin = pos.getPosBin().findAncestorBinAtLevel(2L);
                blockWis.put(blockBin, wi);
            }
        }

        final long powPushrate = PushrateOffsetUtils.getPowPushrate(getPow());
        for (Map.Entry<AbstractBin, Collection<WorkInstruction>> entry : blockWis.asMap().entrySet()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Calculating push rate offset for WIs in " + getPow() +
                        ", block - " + entry.getKey().getAbnName() + " POW pushrate = " + powPushrate);
            }

            // A new calculator for each block keeps one block's running sequence from carrying
            // into the next.
            NextOffsetCalculator nextOffsetCalculator = getNewNextOffsetCalculator();
            Collection<WorkInstruction> wis = entry.getValue();
            //noinspection UnstableApiUsage
            getWiPushRateOffset().putAll(innerCalculate(nextOffsetCalculator, Lists.newArrayList(wis)));
        }

        return ImmutableMap.copyOf(getWiPushRateOffset());
    }

    @Override
    public Long calculateBaseOffset() {
        return 0L;
    }

    private static final Logger LOGGER = Logger.getLogger(IntraYardMovePushRateOffsetCalculator.class);
}
