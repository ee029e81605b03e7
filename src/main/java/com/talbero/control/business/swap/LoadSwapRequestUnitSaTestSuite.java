/*
 * Checks that building a LoadSwapRequestByN4 from an ecevent typed "CMPL" throws
 * IllegalArgumentException, with nice mocks standing in for the work instruction and ECI position.
 */
package com.talbero.control.business.swap;

import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.eci.EciPosition;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.easymock.EasyMock;
import org.junit.Test;

public class LoadSwapRequestUnitSaTestSuite {

    @Test(expected = IllegalArgumentException.class)
    public void loadSwapContextForNonQcEcEvent() {
        WorkInstruction wi = EasyMock.createNiceMock(WorkInstruction.class);
        EciPosition eciPos = EasyMock.createNiceMock(EciPosition.class);
        EcEvent event = EasyMock.createNiceMock(EcEvent.class);
        // anyTimes lets the constructor read the type description any number of times without
        // failing the mock.
        EasyMock.expect(event.getEceventTypeDescription()).andReturn("CMPL").anyTimes();
        // Replay must come before construction, or the mocks stay in recording mode and return no
        // stubbed values.
        EasyMock.replay(wi, eciPos, event);
        new LoadSwapRequestByN4(wi, eciPos, event);
    }
}
