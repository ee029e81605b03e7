/*
 * Checks that AgvModelHelper rejects a work instruction whose position resolves to no bin by
 * throwing a BizViolation whose message carries the matching property key. Each test builds
 * EasyMock mocks for the instruction, its work assignment, CHE, unit and facility visit, records
 * expectations, switches the mocks to replay, then calls the helper and asserts on the caught
 * message. PowerMock mocks InventoryUtil statically and AgvModelHelper partially, so the helper's
 * own logic runs against scripted collaborators. The first test covers the from-position path of
 * createAhtMove, the second the to-position path of updateAgvMoveWaypoints.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.powermock.api.easymock.PowerMock.mockStatic;
import static org.powermock.api.easymock.PowerMock.mockStaticPartial;

/**
 * Classes listed here are prepared by PowerMock so their static methods, and LocPosition
 * instances, can be mocked in these tests.
 */
@PrepareForTest( {LocPosition.class, InventoryUtil.class, AgvModelHelper.class})
@RunWith(PowerMockRunner.class)
public class AgvModelHelperMockSaTestSuite extends TestCase {

	public AgvModelHelperMockSaTestSuite(@NotNull String testName) {
		super(testName);
	}

	// JUnit 3 entry point; PowerMockSuite runs the named test class under PowerMock so the
	// @PrepareForTest preparation takes effect.
	public static TestSuite suite() throws Exception {
		return new PowerMockSuite(AgvModelHelperMockSaTestSuite.class.getSimpleName(), new Class[]{
				AgvModelHelperMockSaTestSuite.class});
	}

	public void testNullPosBinThrowsException() throws Exception {
		// Replaces the static methods of InventoryUtil with a mock, so each static call the helper
		// makes must be scripted before PowerMock.replay.
		mockStatic(InventoryUtil.class);
		LocPosition mockLocPos = PowerMock.createMock(LocPosition.class);
		WorkInstruction mockWi  = createMock(WorkInstruction.class);
		WorkAssignment mockWa = createMock(WorkAssignment.class);
		Che mockChe = createMock(Che.class);
		Unit mockUnit = createMock(Unit.class);
		UnitFacilityVisit mockUfv = createMock(UnitFacilityVisit.class);

		// The effective move kind is vessel discharge for any arguments, matching the
		// instruction's own move kind below.
		expect(InventoryUtil.getEffectiveMoveKind(anyObject(WiMoveKindEnum.class), anyObject(LocPosition.class))).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
		expect(mockUfv.getUfvUnit()).andReturn(mockUnit).anyTimes();
		expect(mockUnit.getUnitId()).andReturn("Unit1").anyTimes();
		// All vessel and rail checks answer false, so the outcome hinges on the bin lookup.
		expect(mockLocPos.isVesselPosition()).andReturn(false).anyTimes();
		expect(mockLocPos.isRailPosition()).andReturn(false).anyTimes();
		expect(mockLocPos.isRailTransferPoint()).andReturn(false).anyTimes();
		// Every bin lookup yields null, and since from and to positions are this same mock,
		// whichever position the helper resolves first has no bin.
		expect(mockLocPos.getPosBin()).andReturn(null).anyTimes();
		expect(mockWi.getWiItvWorkAssignment()).andReturn(mockWa).anyTimes();
		expect(mockWi.getWiFromPosition()).andReturn(mockLocPos).anyTimes();
		expect(mockWi.getWiToPosition()).andReturn(mockLocPos).anyTimes();
		expect(mockWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
		expect(mockWi.getWiGkey()).andReturn(1L).anyTimes();
		expect(mockWi.getWiUfv()).andReturn(mockUfv).anyTimes();
		expect(mockWi.getWiWorkQueue()).andReturn(null).anyTimes();
		expect(mockWi.describeWi()).andReturn("Bad WI").anyTimes();
		expect(mockChe.isCheOfKind(anyObject(CheKindEnum.class))).andReturn(false).anyTimes();
		expect(mockChe.isAutomatedItv()).andReturn(true).anyTimes();
		expect(mockWa.getWorkassignmentChe()).andReturn(mockChe).anyTimes();
		expect(mockWa.isWorkAssignmentIncomplete()).andReturn(true).anyTimes();
		// Mocks stay in record state until here; a call made on them earlier would be taken as a
		// new expectation.
		replay(new Object[]{mockChe, mockWa, mockWi, mockLocPos, mockUnit, mockUfv});
		PowerMock.replay(InventoryUtil.class);

		try {
			// The call must end in a BizViolation; reaching fail means it returned normally.
			AgvModelHelper.createAhtMove(mockWi, false, null, null, true, true);
			fail("Expected a biz violation to be thrown");
		} catch (BizViolation bizViolation) {
			// Matches on the property key rather than the whole message, so extra detail around
			// the key does not break the test.
			assertTrue("Expected a bizViolation", bizViolation.getMessage().contains(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_FROM_POSITION.getKey()));
		}

	}

	public void testNullPosBinThrowsException2() throws Exception {
		mockStatic(InventoryUtil.class);
		// Mocks only findRelevantYardTransferZones, picked by name and parameter types; other
		// static methods of AgvModelHelper, including updateAgvMoveWaypoints under test, keep
		// their real code.
		mockStaticPartial(AgvModelHelper.class, "findRelevantYardTransferZones", AbstractBin.class,
				new Class[]{WiMoveKindEnum.class, TransferLocationEnum.class, QueueServerClass.class,
						QueueServerClass.class, IDriveDataProvider.class}
		);

		LocPosition mockLocPos = PowerMock.createMock(LocPosition.class);
		WorkInstruction mockWi  = createMock(WorkInstruction.class);
		WorkAssignment mockWa = createMock(WorkAssignment.class);
		Che mockChe = createMock(Che.class);
		Unit mockUnit = createMock(Unit.class);
		AhtMove mockMove = createMock(AhtMove.class);
		IAhtWaypoint mockWaypoint = createMock(IAhtWaypoint.class);
		UnitFacilityVisit mockUfv = createMock(UnitFacilityVisit.class);
		StackBlock block = new StackBlock();

		expect(mockUfv.getUfvUnit()).andReturn(mockUnit).anyTimes();
		expect(mockUnit.getUnitId()).andReturn("Unit1").anyTimes();
		expect(mockLocPos.isVesselPosition()).andReturn(false).anyTimes();
		expect(mockLocPos.isRailPosition()).andReturn(false).anyTimes();
		expect(mockLocPos.isRailTransferPoint()).andReturn(false).anyTimes();
		// the first bin lookup finds a block, the next one finds none
		expect(mockLocPos.getPosBin()).andReturn(block);
		// Without anyTimes each result is used once, so a third getPosBin call would fail as
		// unexpected.
		expect(mockLocPos.getPosBin()).andReturn(null);
		expect(mockWi.getWiItvWorkAssignment()).andReturn(mockWa).anyTimes();
		expect(mockWi.getWiFromPosition()).andReturn(mockLocPos).anyTimes();
		expect(mockWi.getWiToPosition()).andReturn(mockLocPos).anyTimes();
		expect(mockWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
		expect(mockWi.getWiGkey()).andReturn(1L).anyTimes();
		expect(mockWi.getWiUfv()).andReturn(mockUfv).anyTimes();
		expect(mockWi.getWiWorkQueue()).andReturn(null).anyTimes();
		expect(mockWi.describeWi()).andReturn("Bad WI").anyTimes();
		expect(mockWi.getWiPreferredTransferLocation()).andReturn(null).anyTimes();
		expect(mockChe.isCheOfKind(anyObject(CheKindEnum.class))).andReturn(false).anyTimes();
		expect(mockChe.isAutomatedItv()).andReturn(true).anyTimes();
		expect(mockWa.getWorkassignmentChe()).andReturn(mockChe).anyTimes();
		expect(mockWa.isWorkAssignmentIncomplete()).andReturn(true).anyTimes();
		// Expected once, unlike the first test's anyTimes, so a second call to
		// getEffectiveMoveKind would fail as unexpected.
		expect(InventoryUtil.getEffectiveMoveKind(anyObject(WiMoveKindEnum.class), anyObject(LocPosition.class))).andReturn(WiMoveKindEnum.VeslDisch);
		// Recorded with a fresh StackBlock and null arguments; a matching call gets an empty map
		// any number of times.
		expect(AgvModelHelper.findRelevantYardTransferZones(new StackBlock(), WiMoveKindEnum.VeslDisch,
				null, null, null, null)).andReturn(Collections.emptyMap()).anyTimes();
		// A void call in record state becomes an expectation: the helper is expected to set the
		// origin transfer-zone waypoints to null once.
		mockMove.setOrigTZWaypoints(null);
		// One-entry map keying the mock waypoint under WATERSIDE, served below as the move's
		// eligible transfer zones at the origin.
		Map<ZoneLocationGroupType, IAhtWaypoint> waypoints = new HashMap<>();
		waypoints.put(ZoneLocationGroupType.WATERSIDE, mockWaypoint);
		// Also expected once: the start waypoint is set to the mock waypoint.
		mockMove.setStartWaypoint(mockWaypoint);
		expect(AgvModelHelper.selectAgvWaypoint(block, waypoints, null));
		expect(mockMove.getEligibleTransferZonesAtOrigin()).andReturn(waypoints).anyTimes();
		replay(new Object[]{mockChe, mockWa, mockWi, mockLocPos, mockUnit, mockUfv, mockMove});
		// AgvModelHelper has to be replayed as well, or its partial static mock stays in record
		// state.
		PowerMock.replay(InventoryUtil.class, AgvModelHelper.class);
		try {
			// Both positions are read after replay and so are the same mockLocPos; the from lookup
			// gets the block and the to lookup gets null, giving the to-position violation.
			AgvModelHelper.updateAgvMoveWaypoints(mockMove, mockWi, null, mockWi.getWiFromPosition(), mockWi.getWiToPosition(), null);
			fail("Expected a biz violation to be thrown");
		} catch (BizViolation bizViolation) {
			assertTrue("Expected a bizViolation", bizViolation.getMessage().contains(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_TO_POSITION.getKey()));
		}
	}


}
