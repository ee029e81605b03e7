/*
 * Unit tests for AscRehandleFinderComponent, run by JUnit 3's TestCase, which picks up each public
 * test method by name and runs it. The sort test builds three nice-mock moves whose start-waypoint
 * coordinates report tiers 1, 2 and 3, shuffles them and checks the sorted order. The
 * isMoreUrgentWiPresentBelow tests use a partial mock of the component: Method handles found by
 * reflection pick which helper methods are replaced, and all other code on the component runs for
 * real. Each test records expectations, calls replay, runs the method under test and then calls
 * verify, so calls stubbed with once() or left at the default count must really happen.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;

/**
 * Class to contain tests for all the mocked tests for {@link AscRehandleFinderComponent}
 *
 */
public class AscRehandleMockSaTestSuite extends TestCase {

	/**
	 * Each move answers getStartWaypoint, then getCoordinates, then getTierIndex, so the tier
	 * comparison reaches the index through two levels of mocks.
	 */
	public void testSortByStartTierDescending() {

		ICandidateMove mockCandidateMove1 = createNiceMock(ICandidateMove.class);
		ICandidateMove mockCandidateMove2 = createNiceMock(ICandidateMove.class);
		ICandidateMove mockCandidateMove3 = createNiceMock(ICandidateMove.class);
		IAscWaypoint topWayPointMock1 = createNiceMock(IAscWaypoint.class);
		IAscWaypoint topWayPointMock2 = createNiceMock(IAscWaypoint.class);
		IAscWaypoint topWayPointMock3 = createNiceMock(IAscWaypoint.class);
		IAscCoordinates ascCooordinatesMock1 = createNiceMock(IAscCoordinates.class);
		IAscCoordinates ascCooordinatesMock2 = createNiceMock(IAscCoordinates.class);
		IAscCoordinates ascCooordinatesMock3 = createNiceMock(IAscCoordinates.class);

		// anyTimes lets the sort ask for a move's tier as often as its comparisons need; a fixed
		// count would fail as soon as one element was compared twice.
		expect(mockCandidateMove1.getStartWaypoint()).andReturn(topWayPointMock1).anyTimes();
		expect(mockCandidateMove2.getStartWaypoint()).andReturn(topWayPointMock2).anyTimes();
		expect(mockCandidateMove3.getStartWaypoint()).andReturn(topWayPointMock3).anyTimes();

		expect(topWayPointMock1.getCoordinates()).andReturn(ascCooordinatesMock1).anyTimes();
		expect(topWayPointMock2.getCoordinates()).andReturn(ascCooordinatesMock2).anyTimes();
		expect(topWayPointMock3.getCoordinates()).andReturn(ascCooordinatesMock3).anyTimes();

		expect(ascCooordinatesMock1.getTierIndex()).andReturn(1).anyTimes();
		expect(ascCooordinatesMock2.getTierIndex()).andReturn(2).anyTimes();
		expect(ascCooordinatesMock3.getTierIndex()).andReturn(3).anyTimes();

		// Mocks stay in record state until replay; calls made before it would be recorded as new
		// expectations instead of returning the stubbed values.
		replay(mockCandidateMove1, mockCandidateMove2, mockCandidateMove3);
		replay(topWayPointMock1, topWayPointMock2, topWayPointMock3);
		replay(ascCooordinatesMock1, ascCooordinatesMock2, ascCooordinatesMock3);

		List<ICandidateMove> moveList = new ArrayList<ICandidateMove>();
		moveList.add(mockCandidateMove1);
		moveList.add(mockCandidateMove2);
		moveList.add(mockCandidateMove3);

		// Shuffling gives a random starting order. The three tiers differ, so only one sorted
		// result is correct whatever the shuffle produces.
		Collections.shuffle(moveList);

		new AscRehandleFinderComponent();
		// The assertions read the same list object afterwards, so the static sort must reorder it
		// in place. Tier 3 should end up first and tier 1 last.
		AscRehandleFinderComponent.sortByStartTierDescending(moveList);

		assertEquals(moveList.get(0), mockCandidateMove3);
		assertEquals(moveList.get(1), mockCandidateMove2);
		assertEquals(moveList.get(2), mockCandidateMove1);

	}


	/**
	 * Test case where the rail or vessel load WI of the move is null
	 */
	public void testIsMoreUrgentWiPresentBelow1stWiIsNull() {
		// getOptionalProperty is the only call given an expectation. As a nice mock, the move
		// returns null, false or 0 for any other call instead of failing.
		ICandidateMove moveMock = createNiceMock(ICandidateMove.class);
		// The key has to match, character for character, the key the component reads. Under any
		// other key the nice mock still returns null, but verify fails because this expected call
		// never happened.
		expect(moveMock.getOptionalProperty("The rail or vessel load wi associated with a rehandle candidate move")).andReturn(null);
		replay(moveMock);

		AscRehandleFinderComponent ascRehandleFinderComponent = new AscRehandleFinderComponent();
		// With no load WI and an empty stack list, the method is expected to report true.
		assertTrue(ascRehandleFinderComponent.isMoreUrgentWiPresentBelow(moveMock, new ArrayList<ICandidateMove>()));
		verify(moveMock);
	}

	/**
	 * Test case where the first move's WI is dispatched but its EMT is null
	 */
	public void testIsMoreUrgentWiPresentBelowWiEmtIsNull() throws NoSuchMethodException {

		// getDeclaredMethod finds methods of any access level but throws NoSuchMethodException if
		// a name or parameter list in the component changes. The test declares that exception for
		// this reason.
		Method getMasterWorkInstructionMethod = AscRehandleFinderComponent.class.getDeclaredMethod("getMasterWorkInstruction", new Class[] {UnitFacilityVisit.class});
		Method isWorkAssignmentForTruckMethod = AscRehandleFinderComponent.class.getDeclaredMethod("getWorkAssignmentDispatchedForWi", new Class[] {WorkInstruction.class});
		Method findEstimatedMoveTimeMethod = AscRehandleFinderComponent.class.getDeclaredMethod("findEstimatedMoveTime", new Class[] {WorkInstruction.class});
		// getDeclaredMethod does not search superclasses, so this method has to be looked up on
		// AbstractAscModelReaderComponent, the class that declares it.
		Method findTransferTimeForITV = AbstractAscModelReaderComponent.class.getDeclaredMethod("findTransferTimeForItvFromEvent", new Class[] {WorkInstruction.class, String.class});

		WorkInstruction wiMock1 = createNiceMock(WorkInstruction.class);
		WorkAssignment waMock  = createNiceMock(WorkAssignment.class);
		ICandidateMove moveMock = createNiceMock(ICandidateMove.class);
		IAscWaypoint topWayPointMock = createNiceMock(IAscWaypoint.class);
		// createMockBuilder makes a default mock rather than a nice one. A call to one of the four
		// replaced methods that has no recorded expectation throws, while every other method keeps
		// its real code.
		AscRehandleFinderComponent ascRehandleFinderComponentMock = createMockBuilder(AscRehandleFinderComponent.class)
				.addMockedMethod(isWorkAssignmentForTruckMethod)
				.addMockedMethod(getMasterWorkInstructionMethod)
				.addMockedMethod(findTransferTimeForITV)
				.addMockedMethod(findEstimatedMoveTimeMethod)
				.createMock();
		// Flow under test: the first move has a WI, the WI has a dispatched work assignment, the
		// transfer time is null and the estimated move time is null.
		expect(moveMock.getOptionalProperty("The rail or vessel load wi associated with a rehandle candidate move")).andReturn(wiMock1);
		expect(moveMock.getStartWaypoint()).andReturn(topWayPointMock).once();
		// Calling the replaced method on the partial mock while it is in record state records an
		// expectation instead of running the real method.
		expect(ascRehandleFinderComponentMock.getWorkAssignmentDispatchedForWi(wiMock1)).andReturn(waMock).once();
		// The event argument must equal "AYCO" exactly. A call with any other string has no
		// expectation and fails on this default mock.
		expect(ascRehandleFinderComponentMock.findTransferTimeForItvFromEvent(wiMock1,"AYCO")).andReturn(null).once();
		// A null estimated move time for the first WI, with an empty stack list, is expected to
		// give true.
		expect(ascRehandleFinderComponentMock.findEstimatedMoveTime(wiMock1)).andReturn(null).once();

		replay(wiMock1, moveMock, topWayPointMock);
		replay(ascRehandleFinderComponentMock);
		assertTrue(ascRehandleFinderComponentMock.isMoreUrgentWiPresentBelow(moveMock, new ArrayList<ICandidateMove>()));
		verify(wiMock1, moveMock, topWayPointMock);
		// This verify shows that each once() stub on the partial mock was called.
		// getMasterWorkInstruction is replaced but has no expectation, so any call to it would
		// have failed.
		verify(ascRehandleFinderComponentMock);
	}

	/**
	 * Test case where the 2nd move has a null UFV
	 */
	public void testIsMoreUrgentWiPresentBelow2ndUfvIsNull() throws NoSuchMethodException {

		Method isWorkAssignmentForTruckMethod = AscRehandleFinderComponent.class.getDeclaredMethod("getWorkAssignmentDispatchedForWi", new Class[] {WorkInstruction.class});
		Method findEstimatedMoveTimeMethod = AscRehandleFinderComponent.class.getDeclaredMethod("findEstimatedMoveTime", new Class[] {WorkInstruction.class});
		Method findTransferTimeForITV = AbstractAscModelReaderComponent.class.getDeclaredMethod("findTransferTimeForItvFromEvent", new Class[] {WorkInstruction.class, String.class});

		WorkInstruction wiMock1 = createNiceMock(WorkInstruction.class);
		WorkAssignment waMock  = createNiceMock(WorkAssignment.class);
		ICandidateMove moveMock = createNiceMock(ICandidateMove.class);
		IAscWaypoint topWayPointMock = createNiceMock(IAscWaypoint.class);
		ICandidateMove moveMock2 = createNiceMock(ICandidateMove.class);

		// Only three methods are replaced here. getMasterWorkInstruction keeps its real code in
		// this test.
		AscRehandleFinderComponent ascRehandleFinderComponentMock = createMockBuilder(AscRehandleFinderComponent.class)
				.addMockedMethod(isWorkAssignmentForTruckMethod)
				.addMockedMethod(findTransferTimeForITV)
				.addMockedMethod(findEstimatedMoveTimeMethod)
				.createMock();
		List<ICandidateMove> allMovesInThisStack = new ArrayList<ICandidateMove>();
		allMovesInThisStack.add(moveMock2);
		expect(moveMock.getOptionalProperty("The rail or vessel load wi associated with a rehandle candidate move")).andReturn(wiMock1);
		expect(moveMock.getStartWaypoint()).andReturn(topWayPointMock).once();
		expect(ascRehandleFinderComponentMock.getWorkAssignmentDispatchedForWi(wiMock1)).andReturn(waMock).once();
		expect(ascRehandleFinderComponentMock.findTransferTimeForItvFromEvent(wiMock1, "AYCO")).andReturn(null).once();
		// The first WI gets a real, non-null estimated move time, so the method goes on to look at
		// the moves in the stack.
		expect(ascRehandleFinderComponentMock.findEstimatedMoveTime(wiMock1)).andReturn(new Date()).once();
		// The only stacked move has no UFV. The expected answer is false, and verify shows the UFV
		// was requested.
		expect(moveMock2.getUfv()).andReturn(null).once();
		replay(wiMock1, moveMock, moveMock2, topWayPointMock);
		replay(ascRehandleFinderComponentMock);
		assertFalse(ascRehandleFinderComponentMock.isMoreUrgentWiPresentBelow(moveMock, allMovesInThisStack));
		verify(wiMock1, moveMock, moveMock2, topWayPointMock);
		verify(ascRehandleFinderComponentMock);
	}

	/**
	 * Test case where the WI of the 2nd move has a null EMT
	 */
	public void testIsMoreUrgentWiPresentBelow2ndWiEmtIsNull() throws NoSuchMethodException {

		// In the setup, the first move has an estimated move time. The second move's master WI is
		// a vessel load, its waypoint sits below the first, it is accepted and dispatched, but its
		// estimated move time is null.
		UnitFacilityVisit ufvMock2 = createNiceMock(UnitFacilityVisit.class);
		WorkInstruction wiMock1 = createNiceMock(WorkInstruction.class);
		WorkInstruction wiMock2= createNiceMock(WorkInstruction.class);
		WorkAssignment waMock1 = createNiceMock(WorkAssignment.class);
		WorkAssignment waMock2 = createNiceMock(WorkAssignment.class);
		// Date is a class, so EasyMock builds a class mock here. Its after() returns false if
		// called, because it has no expectation.
		Date emtMock1 = createNiceMock(Date.class);
		IAscWaypoint topWayPointMock2 = createNiceMock(IAscWaypoint.class);
		ICandidateMove moveMock1 = createNiceMock(ICandidateMove.class);
		ICandidateMove moveMock2 = createNiceMock(ICandidateMove.class);
		IAscWaypoint topWayPointMock1 = createNiceMock(IAscWaypoint.class);

		Method isWorkAssignmentForTruckMethod = AscRehandleFinderComponent.class.getDeclaredMethod("getWorkAssignmentDispatchedForWi", new Class[] {WorkInstruction.class});
		Method getMasterWorkInstructionMethod = AscRehandleFinderComponent.class.getDeclaredMethod("getMasterWorkInstruction", new Class[] {UnitFacilityVisit.class});
		Method findEstimatedMoveTimeMethod = AscRehandleFinderComponent.class.getDeclaredMethod("findEstimatedMoveTime", new Class[] {WorkInstruction.class});
		Method findTransferTimeForITV = AbstractAscModelReaderComponent.class.getDeclaredMethod("findTransferTimeForItvFromEvent", new Class[] {WorkInstruction.class, String.class});

		List<ICandidateMove> allMovesInThisStack = new ArrayList<ICandidateMove>();
		allMovesInThisStack.add(moveMock2);

		AscRehandleFinderComponent ascRehandleFinderComponentMock = createMockBuilder(AscRehandleFinderComponent.class)
				.addMockedMethod(isWorkAssignmentForTruckMethod)
				.addMockedMethod(findTransferTimeForITV)
				.addMockedMethod(getMasterWorkInstructionMethod)
				.addMockedMethod(findEstimatedMoveTimeMethod)
				.createMock();
		// getOptionalProperty is stubbed anyTimes, so the component may read the property more
		// than once without failing.
		expect(moveMock1.getOptionalProperty("The rail or vessel load wi associated with a rehandle candidate move")).andReturn(wiMock1).anyTimes();
		expect(moveMock1.getStartWaypoint()).andReturn(topWayPointMock1).once();
		expect(ascRehandleFinderComponentMock.getWorkAssignmentDispatchedForWi(wiMock1)).andReturn(waMock1).once();
		expect(ascRehandleFinderComponentMock.findTransferTimeForItvFromEvent(wiMock1,"AYCO")).andReturn(null).once();
		expect(ascRehandleFinderComponentMock.findEstimatedMoveTime(wiMock1)).andReturn(emtMock1).once();
		expect(moveMock2.getUfv()).andReturn(ufvMock2).anyTimes();
		// getMasterWorkInstruction is replaced here, so the WI for the second move's UFV comes
		// straight from this stub.
		expect(ascRehandleFinderComponentMock.getMasterWorkInstruction(ufvMock2)).andReturn(wiMock2).anyTimes();
		expect(wiMock2.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();
		expect(moveMock2.getStartWaypoint()).andReturn(topWayPointMock2).anyTimes();
		// isStackedAbove is stubbed on the first move's waypoint with the second move's waypoint
		// as argument. Any other pairing gets the nice-mock default of false.
		expect(topWayPointMock1.isStackedAbove(topWayPointMock2)).andReturn(true).anyTimes();
		expect(moveMock2.isAccepted()).andReturn(true).anyTimes();
		expect(ascRehandleFinderComponentMock.getWorkAssignmentDispatchedForWi(wiMock2)).andReturn(waMock2).anyTimes();
		// Unlike the anyTimes stubs next to it, this is once(). verify therefore shows that the
		// transfer-time lookup for the second WI is reached.
		expect(ascRehandleFinderComponentMock.findTransferTimeForItvFromEvent(wiMock2,"AYCO")).andReturn(null).once();
		expect(ascRehandleFinderComponentMock.findEstimatedMoveTime(wiMock2)).andReturn(null).anyTimes();
		replay(ufvMock2, wiMock1, wiMock2, moveMock1, moveMock2, topWayPointMock1, topWayPointMock2, emtMock1);
		replay(ascRehandleFinderComponentMock);
		// When the second WI has no estimated move time, the method is expected to report false.
		assertFalse(ascRehandleFinderComponentMock.isMoreUrgentWiPresentBelow(moveMock1, allMovesInThisStack));
		verify(ufvMock2, wiMock1, wiMock2, moveMock1, moveMock2, topWayPointMock1, topWayPointMock2, emtMock1);
		verify(ascRehandleFinderComponentMock);
	}

	/**
	 * Test case to verify different combinations of move kind, stacking, acceptance, dispatched work assignments
	 * and EMT order to see if a more urgent WI/move is present below
	 */
	public void testIsMoreUrgentWiPresentBelow() throws NoSuchMethodException {

		// The two work assignments are shared by all nine cases. They are passed only as return
		// values, so their own state does not affect the results.
		WorkAssignment waMock1 = createNiceMock(WorkAssignment.class);
		WorkAssignment waMock2 = createNiceMock(WorkAssignment.class);
		// Argument order: move kind, stacked above, accepted, first WA, second WA, first EMT after
		// second, expected result. These first three cases expect true when the second move is not
		// stacked below or not accepted.
		validateIsMoreUrgentWiPresentBelow(WiMoveKindEnum.RailLoad, false, true,
				waMock1, waMock2, false, true);
		validateIsMoreUrgentWiPresentBelow(WiMoveKindEnum.RailLoad, true, false,
				waMock1, waMock2, false, true);
		// This case differs from the one before only in the move kind, YardMove instead of
		// RailLoad, and it expects the same true.
		validateIsMoreUrgentWiPresentBelow(WiMoveKindEnum.YardMove, true, false,
				waMock1, waMock2, false, true);
		// The first WI has no dispatched assignment and the second does. Even with the first EMT
		// not later, the expected answer is true.
		validateIsMoreUrgentWiPresentBelow(WiMoveKindEnum.RailLoad, true, true,
				null, waMock2, false, true);

		// When dispatch status is the same (both null or both present), a first EMT later than the
		// second gives true.
		validateIsMoreUrgentWiPresentBelow(WiMoveKindEnum.RailLoad, true, true,
				null, null, true, true);

		validateIsMoreUrgentWiPresentBelow(WiMoveKindEnum.RailLoad, true, true,
				waMock1, waMock2, true, true);
		// When only the first WI is dispatched, the expected answer is false even though its EMT
		// is later.
		validateIsMoreUrgentWiPresentBelow(WiMoveKindEnum.RailLoad, true, true,
				waMock1, null, true, false);

		// When dispatch status is the same and the first EMT is not later, the expected answer is
		// false.
		validateIsMoreUrgentWiPresentBelow(WiMoveKindEnum.RailLoad, true, true,
				null, null, false, false);
		validateIsMoreUrgentWiPresentBelow(WiMoveKindEnum.RailLoad, true, true,
				waMock1, waMock2, false, false);
	}

	/**
     * Verification method for tests
     * @param inWiMoveKindEnum the move kind to be returned by WI of 2nd move
     * @param inIsStackedAbove the result of checking if 1st is stacked on top of 2nd
     * @param inIsAccepted the result of is accepted for 2nd move
     * @param inDispatchedWa1 the work assignment of WI of 1st move
     * @param inDispatchedWa2 the work assignment of WI of 2nd move
     * @param inIsAfter the result of check if EMT of 1st move is after EMT of 2nd
     * @param inExpectedResult the expected result of isMoreUrgentWiPresentBelow
     */
    private void validateIsMoreUrgentWiPresentBelow(WiMoveKindEnum inWiMoveKindEnum,
                                                    boolean inIsStackedAbove,
                                                    boolean inIsAccepted,
                                                    WorkAssignment inDispatchedWa1,
                                                    WorkAssignment inDispatchedWa2,
                                                    boolean inIsAfter,
                                                    boolean inExpectedResult) throws NoSuchMethodException {

		// Each call builds fresh mocks, so no recorded state from an earlier case reaches the next
		// one.
		UnitFacilityVisit ufvMock2 = createNiceMock(UnitFacilityVisit.class);
		WorkInstruction wiMock1 = createNiceMock(WorkInstruction.class);
		WorkInstruction wiMock2= createNiceMock(WorkInstruction.class);
		Date emtMock1 = createNiceMock(Date.class);
		Date emtMock2 = createNiceMock(Date.class);
		IAscWaypoint topWayPointMock2 = createNiceMock(IAscWaypoint.class);
		ICandidateMove moveMock1 = createNiceMock(ICandidateMove.class);
		ICandidateMove moveMock2 = createNiceMock(ICandidateMove.class);
		IAscWaypoint topWayPointMock1 = createNiceMock(IAscWaypoint.class);

		Method isWorkAssignmentForTruckMethod = AscRehandleFinderComponent.class.getDeclaredMethod("getWorkAssignmentDispatchedForWi", new Class[] {WorkInstruction.class});
		Method getMasterWorkInstructionMethod = AscRehandleFinderComponent.class.getDeclaredMethod("getMasterWorkInstruction", new Class[] {UnitFacilityVisit.class});
		Method findEstimatedMoveTimeMethod = AscRehandleFinderComponent.class.getDeclaredMethod("findEstimatedMoveTime", new Class[] {WorkInstruction.class});
		Method findTransferTimeForITV = AbstractAscModelReaderComponent.class.getDeclaredMethod("findTransferTimeForItvFromEvent", new Class[] {WorkInstruction.class, String.class});

		List<ICandidateMove> allMovesInThisStack = new ArrayList<ICandidateMove>();
		allMovesInThisStack.add(moveMock2);

		// The same four helper methods are replaced in every case. The stubs below return the
		// case's parameters through them.
		AscRehandleFinderComponent ascRehandleFinderComponentMock = createMockBuilder(AscRehandleFinderComponent.class)
				.addMockedMethod(isWorkAssignmentForTruckMethod)
				.addMockedMethod(findTransferTimeForITV)
				.addMockedMethod(getMasterWorkInstructionMethod)
				.addMockedMethod(findEstimatedMoveTimeMethod)
				.createMock();
		expect(moveMock1.getOptionalProperty("The rail or vessel load wi associated with a rehandle candidate move")).andReturn(wiMock1).anyTimes();
		// The start waypoint, the first WI's assignment and the first WI's EMT are stubbed once().
		// verify therefore requires all three lookups in all nine cases, whatever the second
		// move's values are.
		expect(moveMock1.getStartWaypoint()).andReturn(topWayPointMock1).once();
		expect(ascRehandleFinderComponentMock.getWorkAssignmentDispatchedForWi(wiMock1)).andReturn(inDispatchedWa1).once();
		expect(ascRehandleFinderComponentMock.findTransferTimeForItvFromEvent(wiMock1,"AYCO")).andReturn(null).anyTimes();
		expect(ascRehandleFinderComponentMock.findEstimatedMoveTime(wiMock1)).andReturn(emtMock1).once();
		expect(moveMock2.getUfv()).andReturn(ufvMock2).anyTimes();
		expect(ascRehandleFinderComponentMock.getMasterWorkInstruction(ufvMock2)).andReturn(wiMock2).anyTimes();
		expect(wiMock2.getWiMoveKind()).andReturn(inWiMoveKindEnum).anyTimes();
		expect(moveMock2.getStartWaypoint()).andReturn(topWayPointMock2).anyTimes();
		// This stub feeds in the stacking parameter. It applies only when the first move's
		// waypoint is asked about the second move's waypoint.
		expect(topWayPointMock1.isStackedAbove(topWayPointMock2)).andReturn(inIsStackedAbove).anyTimes();
		expect(moveMock2.isAccepted()).andReturn(inIsAccepted).anyTimes();
		expect(ascRehandleFinderComponentMock.getWorkAssignmentDispatchedForWi(wiMock2)).andReturn(inDispatchedWa2).anyTimes();
		expect(ascRehandleFinderComponentMock.findTransferTimeForItvFromEvent(wiMock2,"AYCO")).andReturn(null).anyTimes();
		expect(ascRehandleFinderComponentMock.findEstimatedMoveTime(wiMock2)).andReturn(emtMock2).anyTimes();
		// Instead of real timestamps, the EMT order is set through after() on the first mocked
		// Date, taking the second as argument. A comparison done any other way would get the
		// nice-mock default.
		expect(emtMock1.after(emtMock2)).andReturn(inIsAfter).anyTimes();
		// Here the partial mock is replayed together with the other mocks in a single call, unlike
		// the separate replay calls in the earlier tests.
		replay(ufvMock2, wiMock1, wiMock2, moveMock1, moveMock2, topWayPointMock1, topWayPointMock2,
				emtMock1, emtMock2, ascRehandleFinderComponentMock);
		// One helper serves both outcomes, so the expected flag chooses between assertTrue and
		// assertFalse.
		if(inExpectedResult){
			assertTrue(ascRehandleFinderComponentMock.isMoreUrgentWiPresentBelow(moveMock1, allMovesInThisStack));
		} else {
			assertFalse(ascRehandleFinderComponentMock.isMoreUrgentWiPresentBelow(moveMock1, allMovesInThisStack));
		}

		// verify here enforces the three once() lookups of the first move for this case.
		verify(ufvMock2, wiMock1, wiMock2, moveMock1, moveMock2, topWayPointMock1, topWayPointMock2,
				emtMock1,emtMock2, ascRehandleFinderComponentMock);
		// reset puts every mock back into record state after its case has been checked.
		reset(ufvMock2, wiMock1, wiMock2, moveMock1, moveMock2, topWayPointMock1, topWayPointMock2,
				emtMock1,emtMock2, ascRehandleFinderComponentMock);
	}

}
