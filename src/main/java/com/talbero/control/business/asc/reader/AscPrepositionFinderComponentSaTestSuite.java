/*
 * Checks that a candidate move whose PREPOSITION_UFV property holds a visit flagged by
 * excludePrepositionIfReefer is set excluded. The test drives maybeIncludePrepositionMove on a
 * partial mock and verifies the exclusion reason text.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import junit.framework.TestCase;

import org.easymock.Capture;
import org.easymock.EasyMock;

/**
 * Tests that preposition moves are excluded for reefers.
 */
public class AscPrepositionFinderComponentSaTestSuite extends TestCase
{
    /**
     * Test the exclusion method logic
     * @throws Exception
     */
    public void testExcludePrepositionIfReefer() throws Exception
    {
        UnitFacilityVisit mockUfv = EasyMock.createMock(UnitFacilityVisit.class);
        ICandidateMove mockCandidateMove = EasyMock.createMock(ICandidateMove.class);
        EasyMock.expect(mockCandidateMove.getOptionalProperty("PREPOSITION_UFV")).andReturn(mockUfv).atLeastOnce();

            // Only excludePrepositionIfReefer is mocked, so maybeIncludePrepositionMove runs its
            // own logic against the stubbed answer.
            AscPrepositionFinderComponent partialMockPrepFinderComp = (AscPrepositionFinderComponent) EasyMock.createMockBuilder(
                AscPrepositionFinderComponent.class).addMockedMethod("excludePrepositionIfReefer")
                .createMock();
        EasyMock.expect(partialMockPrepFinderComp.excludePrepositionIfReefer(mockUfv)).andReturn(Boolean.TRUE).atLeastOnce();

        // The capture keeps the string passed to setStateExcluded so it can be compared once the
        // method under test has run.
        Capture<String> capturedReason = new Capture();
        // In record state this call registers one expected setStateExcluded call whose argument
        // goes into the capture.
        mockCandidateMove.setStateExcluded(EasyMock.capture(capturedReason));

        EasyMock.replay(mockUfv, mockCandidateMove, partialMockPrepFinderComp);
        partialMockPrepFinderComp.maybeIncludePrepositionMove(mockCandidateMove);

        assertEquals("Prepositioning should not be allowed for reefers",
                            "prepositions are not created for reefers",
                            capturedReason.getValue());

        // Verify fails if the property lookup or the reefer check never ran, since both expect
        // atLeastOnce.
        EasyMock.verify(mockUfv, mockCandidateMove, partialMockPrepFinderComp);
    }
}
