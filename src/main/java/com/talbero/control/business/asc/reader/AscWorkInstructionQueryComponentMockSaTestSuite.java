/*
 * Checks that markMovesDeleted puts every move it is given into the DELETED state, using two
 * candidate moves that share one partly mocked work instruction.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.candidate.BasicCandidateMove;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class AscWorkInstructionQueryComponentMockSaTestSuite {

  @Test
  public void testMarkMovesDeleted() {
    ICandidateMove m1 = new BasicCandidateMove("m1", CandidateMoveState.INCLUDED);
    ICandidateMove m2 = new BasicCandidateMove("m2", CandidateMoveState.INCLUDED);

    // Setup.
    List<ICandidateMove> moves = Lists.newArrayList(m1, m2);
    // Only getWiGkey and getWiMoveKind are stubbed, so the move number and move chain read while
    // building the deletion message come from the real class.
    WorkInstruction wi = EasyMock
        .createMockBuilder(WorkInstruction.class)
        .addMockedMethods("getWiGkey", "getWiMoveKind")
        .createMock();

    // atLeastOnce makes the later verify fail if this getter was never called while the moves were
    // being marked.
    EasyMock.expect(wi.getWiGkey()).andReturn(1L).atLeastOnce();

    EasyMock.expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.Delivery).atLeastOnce();

    EasyMock.replay(wi);

    m1.setWorkInstruction(wi);
    m2.setWorkInstruction(wi);

    // Execute.
    AscWorkInstructionQueryComponent component = new AscWorkInstructionQueryComponent();
    // markMovesDeleted does not compare move numbers itself, so both moves are marked even though
    // nothing here makes them duplicates.
    component.markMovesDeleted(moves);

    // Assert.
    EasyMock.verify(wi);
    Assert.assertEquals("candidate move should get marked deleted", CandidateMoveState.DELETED, m1.getState());
    Assert.assertEquals("candidate move should get marked deleted", CandidateMoveState.DELETED, m2.getState());
  }

}
