/*
 * Loads the work instructions that are underway or planned for the main stowage block and wraps
 * each one as a candidate move. Work instructions that already belong to ongoing candidate moves
 * are skipped. Each new move is added to the shared candidate collection in the EXCLUDED state.
 * Each move is then either deleted for failing a validity check or given a component id.
 * beforeProcess must run before doRun because it caches the block and the shared collection in
 * fields that the query and the move creation read.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AscWorkInstructionQueryComponent extends AbstractAscModelReaderComponent {

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        // The block is read as an optional property and cached for queryWorkInstructionsForBlock,
        // together with the shared collection that createCandidateMove registers into.
        _mainStowageBlock = (StackBlock) inContext.getOptionalProperty(IAscModelReaderContext.MAIN_STOWAGE_BLOCK);
        _candidateMoves = inContext.getCandidateMoves();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // Creating the moves registers them in the shared collection, so they stay visible to
        // later components even if filtering deletes them here.
        Collection<WorkInstruction> workInstructions = queryWorkInstructionsForBlock();
        Collection<ICandidateMove> candidateMoves = createCandidateMoves(workInstructions);
        for (ICandidateMove move : candidateMoves) {
            filterAndDelete(move);
            // findAndSetComponentId runs only on moves that survived filtering, and it may still
            // delete a move itself.
            if (!move.isDeleted()) {
                findAndSetComponentId(move);
            }
        }
    }


    /**
     * The order of checks decides the id. A UTR work instruction is kept whatever its move stage.
     * Any other work instruction not in the PLANNED stage is deleted. A gate move becomes a road
     * move. A move with both ends in the stowage block is intrastack. Everything else gets the AGV
     * id. Because filterAndDelete already removed moves with neither end in the block, an AGV move
     * here has exactly one end in the block.
     */
    protected void findAndSetComponentId(ICandidateMove inMove) {
        WorkInstruction wi = inMove.getWorkInstruction();
        if (isUtrWorkInstruction(wi)) {
            inMove.setComponentId(IAscModelReaderComponent.UTR_MOVE_COMPONENT_ID);
            return;
        }

        if (!WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage())) {
            deleteMove(inMove, "wi is not a UTR move, and the move stage is not planned: " + wi.getWiMoveStage().getName());
            return;
        }
        if (wi.isGateMove()) {
            inMove.setComponentId(IAscModelReaderComponent.ROAD_MOVE_COMPONENT_ID);
            return;
        }

        if (isIntrastackMove(inMove)) {
            inMove.setComponentId(IAscModelReaderComponent.INTRASTACK_MOVE_COMPONENT_ID);
            return;
        }

        inMove.setComponentId(IAscModelReaderComponent.AGV_MOVE_COMPONENT_ID);
    }

    protected boolean isIntrastackMove(ICandidateMove inMove) {
        // For example, moving a container between two stacks of the main block has both ends
        // inside the block, so the move counts as intrastack.
        return inMove.isWiOriginInStowageBlock() && inMove.isWiDestinationInStowageBlock();
    }


    /**
     * Checks run in order, and the first failure deletes the move with a reason and returns. A
     * move that passes every check keeps the EXCLUDED state it was created with. The positions
     * come from the move's cached values rather than from the work instruction.
     */
    protected void filterAndDelete(ICandidateMove inMove) {
        WorkInstruction wi = inMove.getWorkInstruction();

        LocPosition wiToPosition = inMove.getWiToPositionCached();
        LocPosition wiFromPosition = inMove.getWiFromPositionCached();

        if (wiToPosition == null || wiFromPosition == null) {
            deleteMove(inMove, "wi from or to position is null [ to position=" + wiToPosition + ", " +
                    "from position=" + wiFromPosition + "]");
            return;
        }
        // At least one end must lie in the main stowage block. If neither end does, the move is
        // not this block's work.
        if (!inMove.isWiOriginInStowageBlock() && !inMove.isWiDestinationInStowageBlock()) {
            deleteMove(inMove, "both from and to positions are not in main stowage block");
            return;
        }

        // The same-stack check runs before the exact-position check, so a move within a single
        // stack is reported with the stack reason.
        if (isSameYardStack(wiFromPosition, wiToPosition)) {
            deleteMove(inMove, "wiFromPosition and wiToPosition are the same yard stack");
            return;
        }

        if (isSamePosition(wiFromPosition, wiToPosition)) {
            deleteMove(inMove, "wiFromPosition is the same as the wiToPosition");
            return;
        }


        UnitFacilityVisit ufv = wi.getWiUfv();
        if (ufv == null) {
            deleteMove(inMove, "work instruction ufv is null");
            return;
        }

    }


    /**
     * Returns true only when the from bin is a YardStack and the to bin equals it. A null from bin
     * or one of any other type gives false.
     */
    protected boolean isSameYardStack(LocPosition inFromPosition, LocPosition inToPosition) {
        AbstractBin fromBin = inFromPosition.getPosBin();
        AbstractBin toBin = inToPosition.getPosBin();

        if (fromBin != null && AbstractBin.isBinInstanceOf(fromBin, YardStack.class)) {

            YardStack fromYardStack = YardStack.downcast(fromBin);

            return fromYardStack != null && fromYardStack.equals(toBin);
        }

        return false;
    }


    protected boolean isSamePosition(LocPosition inFromPosition, LocPosition inToPosition) {
        return inFromPosition.isSamePosition(inToPosition);
    }


    protected void deleteMove(ICandidateMove inMove, String inReason) {
        inMove.setStateDeleted(inReason);
    }


    protected Collection<WorkInstruction> queryWorkInstructionsForBlock() {
        markTime();
        // Copying into a HashSet removes duplicate work instructions and lets the ongoing ones be
        // removed below.
        Set<WorkInstruction> wiSet = new HashSet<>(YardBinInventoryQueryManager.findWorkInstructionUnderwayAndPlannedForBin(_mainStowageBlock));
        // Work instructions already carried by ongoing candidate moves are removed so that each
        // one is not represented twice in the collection.
        for (ICandidateMove m : _candidateMoves.filter(ICandidateMove.ONGOING)) {
            if (wiSet.remove(m.getWorkInstruction())) {
                LOGGER.debug("excluding the ongoing work instruction from consideration: " + m.getWorkInstruction());
            }
        }
        reportTime(Level.DEBUG, "queryWorkInstructionsForBlock returned " + wiSet.size() + " work instructions");
        return wiSet;
    }


    protected Collection<ICandidateMove> createCandidateMoves(Collection<WorkInstruction> inWorkInstructions) {
        Set<ICandidateMove> moves = new HashSet<>(inWorkInstructions.size());
        for (WorkInstruction wi : inWorkInstructions) {
            moves.add(createCandidateMove(wi));
        }
        return moves;
    }


    /**
     * Every new move starts EXCLUDED. DeletedCandidateMoveComponent later deletes any move still
     * in that state after all components have run.
     */
    protected ICandidateMove createCandidateMove(WorkInstruction inWorkInstruction) {
        ICandidateMove myMove = new BasicCandidateMove(inWorkInstruction, "found in AscWorkInstructionQueryComponent",
                CandidateMoveState.EXCLUDED);
        _candidateMoves.addCandidateMove(myMove);
        return myMove;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * This field and _candidateMoves are set in beforeProcess and read by the query and the move
     * creation.
     */
    private StackBlock _mainStowageBlock;
    private ICandidateMoveCollection _candidateMoves;
    private static final Logger LOGGER = Logger.getLogger(AscWorkInstructionQueryComponent.class);
}
