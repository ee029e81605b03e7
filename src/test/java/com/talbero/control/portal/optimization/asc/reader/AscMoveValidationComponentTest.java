/*
 * Checks that the ASC reader's move validation blocks an inbound ASC move whose chain holds an
 * earlier work instruction driven by an offline ITV. The chain is two work instructions on the
 * same yard visit, and only the first is linked to the ITV's work assignment. The candidate
 * collection is a mock that returns the single move from any filter. Verification requires exactly
 * one call to block it.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.host.UnitManagerStandIn;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import java.util.Collections;
import org.easymock.EasyMock;
import org.junit.Test;

/** The ASC reader's move validation: moves whose ITV is not online are blocked. */
public class AscMoveValidationComponentTest {

    /** An inbound move is blocked when the ITV of the work instruction before it in the chain is offline. */
    @Test
    public void inboundMoveWithOfflinePreviousItvIsBlocked() {
        // The online check's class looks this bean up when it loads.
        PortalApplicationContext.getBeanFactory().registerSingleton("unitManager", new UnitManagerStandIn());
        // OFFLINEBREAKDOWN counts as not online for the check under test.
        final Che itv = new Che();
        itv.setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
        final WorkAssignment itvWa = new WorkAssignment();
        itvWa.setWorkassignmentChe(itv);
        final UnitYardVisit uyv = new UnitYardVisit();
        // Both work instructions are on the same yard visit. The ITV one has the lower sequence,
        // 1.0 against 2.0, which places it before the ASC one in the chain.
        final WorkInstruction itvWi = WorkInstruction.createWorkInstruction(uyv, 1.0, null, 1);
        // Only the earlier work instruction carries the ITV assignment, so the block has to come
        // from looking back along the chain.
        itvWi.updateWiItvWorkAssignment(itvWa);
        final WorkInstruction ascWi = WorkInstruction.createWorkInstruction(uyv, 2.0, null, 2);
        final AscMove ascMove = new AscMove();
        // TRANSFER_IN makes the move inbound, the case where the earlier ITV instruction is
        // checked.
        ascMove.setAscmovePurpose(WaMovePurposeEnum.TRANSFER_IN);

        // A nice mock returns default values for calls that were not recorded, so only the getters
        // and the block call below matter.
        final ICandidateMove move = EasyMock.createNiceMock(ICandidateMove.class);
        EasyMock.expect(move.getWorkInstruction()).andReturn(ascWi).anyTimes();
        EasyMock.expect(move.getAscMoveEntity()).andReturn(ascMove).anyTimes();
        // The block reason can be any string, but the second argument must be null.
        move.setStateBlocked(EasyMock.anyObject(String.class), EasyMock.isNull());
        EasyMock.expectLastCall().once();
        final ICandidateMoveCollection moves = EasyMock.createMock(ICandidateMoveCollection.class);
        // The filter's predicate is matched with anyObject, so which moves the filter would select
        // is not exercised.
        EasyMock.expect(moves.filter(EasyMock.anyObject())).andReturn(Collections.singletonList(move));
        EasyMock.replay(move, moves);

        final AscMoveValidationComponent component = new AscMoveValidationComponent();
        // The candidate collection is set through the field directly, with no other wiring.
        component._candidateMoves = moves;
        component.findAndBlockMovesWithDisabledAgv();

        // Only the move is verified. The test fails if setStateBlocked was not called exactly
        // once.
        EasyMock.verify(move);
    }
}
