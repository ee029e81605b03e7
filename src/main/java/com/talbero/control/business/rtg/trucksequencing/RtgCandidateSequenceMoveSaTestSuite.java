/*
 * Checks that the candidate sequence move factory builds a main move and its twin, each backed by
 * its own candidate. It also checks that the main move reads its unit facility visit and transfer
 * bay index through its candidate. The mocks are recorded, switched to replay, used through the
 * factory and the move getters, and then verified.
 */
package com.talbero.control.business.rtg.trucksequencing;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.trucksequencing.RtgCandidateSequenceMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.ICoordinate;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * verify candidates set on move sequence
 **/
public class RtgCandidateSequenceMoveSaTestSuite extends BaseN4Test implements RtgMixin

{
	@Test
	public void testCandidateBacking()
	{
		IRtgCandidateMove mockMainCandidate = (IRtgCandidateMove) EasyMock.createMock("mockMainCandidate", IRtgCandidateMove.class);
		WorkInstruction mockMainWi = (WorkInstruction) EasyMock.createMock("mockMainWi", WorkInstruction.class);
		UnitFacilityVisit mockMainUfv = (UnitFacilityVisit) EasyMock.createMock("mockMainUfv", UnitFacilityVisit.class);
		ICoordinate mockMainCoordinate = (ICoordinate) EasyMock.createMock("mockMainCoordinate", ICoordinate.class);
		// The move hands this int back widened to a Long, so the assertion compares
		// Long.valueOf(1992), which is 1992L, with the value inside the returned Optional.
		Integer bayIndex = 1992;

		IRtgCandidateMove mockTwinCandidate = (IRtgCandidateMove) EasyMock.createMock("mockTwinCandidate", IRtgCandidateMove.class);

		EasyMock.expect(mockMainCandidate.getCarryWi()).andReturn(mockMainWi).anyTimes();
		EasyMock.expect(mockMainCandidate.isInbound()).andReturn(true).anyTimes();
		EasyMock.expect(mockMainCandidate.getUfv()).andReturn(mockMainUfv).anyTimes();
		EasyMock.expect(mockMainCandidate.getTransferZoneCoordinate()).andReturn(mockMainCoordinate).anyTimes();
		EasyMock.expect(mockMainCoordinate.getFirstBayIndex()).andReturn(bayIndex).anyTimes();

		// The twin has no carry work instruction of its own, so the factory must accept null here
		// for the twin candidate.
		EasyMock.expect(mockTwinCandidate.getCarryWi()).andReturn(null).anyTimes();

		EasyMock.expect(mockTwinCandidate.isInbound()).andReturn(true).anyTimes();

		// Replay must come before the factory call. From here on, a call to any mock method with
		// no recorded expectation (getUfv on the twin, for example) throws and fails the test.
		EasyMock.replay(mockMainCandidate, mockTwinCandidate, mockMainWi, mockMainUfv, mockMainCoordinate);

		RtgCandidateSequenceMove mainMove = RtgCandidateSequenceMove.rtgCandidateSequenceMoveFactory(mockMainCandidate, mockTwinCandidate);
		// The twin move is reached only through the main move, and it is cast back to the concrete
		// type to read its backing candidate.
		RtgCandidateSequenceMove twinMove = (RtgCandidateSequenceMove) mainMove.getTwinMove();

		Assert.assertEquals(mockMainCandidate, mainMove.getBackingCandidate());
		Assert.assertEquals(mockTwinCandidate, twinMove.getBackingCandidate());

		Assert.assertEquals(mockMainUfv, mainMove.getUfv());
		Assert.assertEquals(Long.valueOf(bayIndex), mainMove.getTransferBayIndex().get());

		// Every expectation is marked anyTimes, so verify cannot fail over a call that never
		// happened; the assertions above carry the test.
		EasyMock.verify(mockMainCandidate, mockTwinCandidate, mockMainWi, mockMainUfv, mockMainCoordinate);
	}
}
