/*
 * Unit tests for isTwinFromDifferentBlockWithDoorTurnRequiredToCollect, in which EasyMock mocks
 * are recorded, then replayed, before the component is called.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import junit.framework.TestCase;

import org.easymock.EasyMock;

public class AscInitiatedMoveComponentMockSaTestSuite extends TestCase {

    public void testIsAgvTwinLoadFromDifferentBlock() {
        ICandidateMove moveMock = EasyMock.createMock(ICandidateMove.class);
        // A move whose transport type is not AGV must give false; the mock expects only this one
        // call, so any further call on it would fail the test.
        EasyMock.expect(moveMock.isTransportTypeAgv()).andReturn(false);
        EasyMock.replay(moveMock);
        AscInitiatedMoveComponent ascInitiatedMoveComponent =  new AscInitiatedMoveComponent();
        assertFalse("The transport type is not AGV", ascInitiatedMoveComponent.isTwinFromDifferentBlockWithDoorTurnRequiredToCollect(moveMock));

        // New mocks are created because a replayed mock takes no new expectations; this case
        // drives the AGV branch, which must also give false.
        moveMock = EasyMock.createMock(ICandidateMove.class);
        WorkInstruction wiMock = EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(moveMock.isTransportTypeAgv()).andReturn(true);
        EasyMock.expect(moveMock.getRelatedAgvWi()).andReturn(new WorkInstruction());
        EasyMock.expect(wiMock.getTwinCompanion()).andReturn(null);
        EasyMock.replay(moveMock, wiMock);
        ascInitiatedMoveComponent =  new AscInitiatedMoveComponent();
        assertFalse("The twin does not have a Twin Companion", ascInitiatedMoveComponent.isTwinFromDifferentBlockWithDoorTurnRequiredToCollect(moveMock));
    }
}
