/*
 * The test creates two candidate moves through the context, each carrying a vessel-load WI from
 * the same queue, twinned NEXT and PREV and with no sequence set. It then runs
 * RtgMovesWithoutTrucksComponent on the context and checks that both moves end up with a
 * BasicTruck.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The component giving placeholder trucks to candidate moves that have none yet.
 */
public class RtgMovesWithoutTrucksComponentTest {

    /**
     * Shared by both candidate WIs, so the twin pair belongs to one queue.
     */
    private final WorkQueue _wq = new WorkQueue();

    /** A twin carry whose WIs have no sequence still leaves every move with a truck. */
    @Test
    public void twinCarryWithoutSequencesGetsTrucks() {
        IRtgDataProviderContext context = new BasicRtgDataProviderContext();
        // The context is the only argument run receives, so the candidates have to be created
        // through it for the component to see them.
        IRtgCandidateMove first = candidate(context, TwinWithEnum.NEXT);
        IRtgCandidateMove second = candidate(context, TwinWithEnum.PREV);

        new RtgMovesWithoutTrucksComponent().run(context);

        // instanceof is false for null, so this also checks that a truck was assigned at all.
        assertTrue(first.getTruck() instanceof BasicTruck);
        assertTrue(second.getTruck() instanceof BasicTruck);
    }

    private IRtgCandidateMove candidate(final IRtgDataProviderContext inContext, final TwinWithEnum inTwinWith) {
        // No sequence is ever set on these WIs, which is the case the test covers.
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
        wi.updateWiTwinWith(inTwinWith);
        wi.updateWiWorkQueue(_wq);
        IRtgCandidateMove move = inContext.createCandidateMove(new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND));
        move.setCarryWi(wi);
        return move;
    }
}
