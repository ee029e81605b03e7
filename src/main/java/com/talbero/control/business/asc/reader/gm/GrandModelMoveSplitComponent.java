package com.talbero.control.business.asc.reader.gm;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractAscMoveSplitComponent;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.YardStack;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Split component for the GrandModel.
 * It affects the Assigned Che overlap zone area so as to facilitate sharing of ASC moves between
 * the various cranes.
 */
public class GrandModelMoveSplitComponent extends AbstractAscMoveSplitComponent {
    @Override
    protected void performMovesSplit(@NotNull Collection<ICandidateMove> inMovesNeedSplit)
            throws BizViolation {

        IAscBlockRange cheZoneOverlap = getCheZoneOverlapMaybeNull();
        if (cheZoneOverlap == null) {
            LOGGER.debug("no che zone overlap configured, moves are left unsplit");
            return;
        }

        // The midpoint rounds down. For example, bays 4 to 9 give bay 6. It depends only on the
        // overlap zone, so every move aims at the same stack.
        for (ICandidateMove candidateMove : inMovesNeedSplit) {

            //find the middle row/column to find most suitable stack in now split to
            int midRowIndex = (cheZoneOverlap.getFirstBayIndex() + cheZoneOverlap.getLastBayIndex()) / 2;
            int midColIndex = (cheZoneOverlap.getFirstCellIndex() + cheZoneOverlap.getLastCellIndex()) / 2;

            AbstractStack stack = _mainStowageBlock.findStackByRowAndColumn(midRowIndex, midColIndex);
            // Falls back to the first stack in the overlap area. A null or empty result leaves no
            // stack, and the move is then left unsplit with no audit message.
            if (stack == null) {
                //might be possible for stack to be null if no tps exist on the row and col specified
                //so we retrieve any stack on the now split block area
                List<AbstractStack> stacks = _mainStowageBlock.findStacksInLogicalArea(
                        cheZoneOverlap.getFirstBayIndex(), cheZoneOverlap.getLastBayIndex(),
                        cheZoneOverlap.getFirstCellIndex(), cheZoneOverlap.getLastCellIndex()
                );

                stack = stacks != null ? (!stacks.isEmpty() ? stacks.get(0) : null) : null;
            }

            // Stacks of the main stowage block are treated as yard stacks.
            YardStack chosenStack = stack != null ? (YardStack) stack : null;

            if (chosenStack != null) {
                // The slot is always named at tier 1 of the chosen stack, with the row index of
                // the stack's parent section.
                AbstractSection targetAbsSection = chosenStack.loadAndGetParentAbstractSection();

                //create the chosen slot
                ChosenSlot chosenSlot = new ChosenSlot(chosenStack.getAbnGkey(), chosenStack.getBinNameWithTier(BinNameTypeEnum.STANDARD, "1"),
                        1L, 0L, targetAbsSection.getAsnRowIndex().longValue(), false);
                String deckingMessage = "Grand Model move split logic has decked ufv " + candidateMove.getUfv() + " to tier : " +
                        chosenSlot.getTier() + " in stack: " + chosenSlot.getSlotName();
                candidateMove.addAuditMessage(deckingMessage);
                manageMoveSplitCreation(candidateMove, chosenSlot);

                String message = "move for unit (gkey=" + candidateMove.getUfvGkey() + ") split to stack " + chosenSlot.getSlotName();
                candidateMove.addAuditMessage(prependClassName(message));
                LOGGER.debug(message);
            }
        }
    }

    //#########################################################################
    //#                              UTILITY                                  #
    //#########################################################################

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(GrandModelMoveSplitComponent.class);
}
