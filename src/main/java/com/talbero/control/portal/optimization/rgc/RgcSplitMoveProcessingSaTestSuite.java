package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Each test loads the layout and then the move data in separate sessions, adds a second work
 * instruction for the same unit visit to form a split move, runs the RGC scheduler and checks the
 * results model.
 */
public class RgcSplitMoveProcessingSaTestSuite extends BaseRgcSchedulerTestCase {

	private static final String TRACK_PLAN_NAME = "TRPL1";
	private static final String CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/CheZonesOrdered123.xml";
	private static final String RAIL_DISCHARGE_WITH_SPLIT_MOVES_XML = "testdata/rgcdata/RailDischargeWithSplitMoves.xml";
	private static final String RAIL_LOAD_WITH_SPLIT_MOVES_XML = "testdata/rgcdata/RailLoadWithSplitMoves.xml";

	public RgcSplitMoveProcessingSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		// Purged in its own session so that each test starts with no track plan named TRPL1 left
		// over from an earlier test.
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}

	/**
	 * This test is to ensure split moves for rail discharge are handled properly by RGC
	 */
	public void testSplitDischargeMoves() throws Exception {

		// Initialize the layout data
		RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		// The layout is loaded and committed before the move document is applied.
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// Initialize the split moves
		data.setMoveDataDocument(RAIL_DISCHARGE_WITH_SPLIT_MOVES_XML);
		// This session stays open across the move data load and the creation of the second part,
		// so endHibernate() commits both together.
		startHibernateAtYard1111();
		data.initMoveData();

		// Now create the 2nd part of the split move
		Map<String, WorkInstruction> workInstructions = data.getWorkInstructions();
		WorkInstruction workInstruction = workInstructions.get("DISC000001");
		UnitYardVisit uyv = workInstruction.getWiUyv();
		// Yard position in ASC_BLOCK, sized by the basic length of the unit's facility visit.
		LocPosition yardPosition = LocPosition.createYardPosition(uyv.getUyvYard(), "ASC_BLOCK", null, uyv.getUyvUfv().getBasicLength(), false);
		// The new instruction shares the unit visit and work queue of DISC000001, so the unit now
		// has two instructions for one discharge.
		InventoryTestUtils.createWorkInstruction(uyv, workInstruction.getWiWorkQueue(), WiMoveKindEnum.RailDisch, WiMoveStageEnum.PLANNED, yardPosition, 1.5);
		endHibernate();

		// Finally run the test
		ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
		IRgcModel resultsModel = completionEvent.getResultsModel();

		// Only one included move is expected although the unit has two work instructions, so the
		// scheduler must present the split as a single RGC move.
		boolean hasOneIncludedMove = (resultsModel.getIncludedRgcMoves().size() == 1);
		boolean hasOneExcludedMove = resultsModel.getExcludedRgcMoves().isEmpty();

		assertTrue("There should be one move included in the solution.", hasOneIncludedMove);
		assertTrue("There should be no excluded move in the solution", hasOneExcludedMove);
	}

	/**
	 * This test is to ensure that for split discharge moves of which locking should be enabled
	 * 1. The moves are assigned to RGC
	 * 2. The moves have an estimated move time and are in a move stage to be locked
	 */
	public void testLockingForSplitDischargeMovesWithWorkInstructionUTRDispatch() throws Exception {

		// Initialize the layout data
		RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// Initialize the split moves
		data.setMoveDataDocument(RAIL_DISCHARGE_WITH_SPLIT_MOVES_XML);
		startHibernateAtYard1111();
		data.initMoveData();

		// Now create the 2nd part of the split move
		Map<String, WorkInstruction> workInstructions = data.getWorkInstructions();
		WorkInstruction workInstruction = workInstructions.get("DISC000001");
		UnitYardVisit uyv = workInstruction.getWiUyv();
		LocPosition yardPosition = LocPosition.createYardPosition(uyv.getUyvYard(), "ASC_BLOCK", null, uyv.getUyvUfv().getBasicLength(), false);
		WorkInstruction splitWorkInstruction = InventoryTestUtils.createWorkInstruction(uyv, workInstruction.getWiWorkQueue(), WiMoveKindEnum.RailDisch, WiMoveStageEnum.PLANNED, yardPosition, 1.5);

		// Dispatch the second part of the discharge move to UTR
		Che utrChe = Che.findCheByShortName("UTR1", ContextHelper.getThreadYard());
		// A work assignment on UTR1 with UNKNOWN status and purpose is attached to the second part
		// only. With it the included move is expected to be lockable; the test without it expects
		// the opposite.
		WorkAssignment utrWa = WorkAssignment.create(utrChe);
		utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
		utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
		splitWorkInstruction.updateWiItvWorkAssignment(utrWa);
		endHibernate();

		// Finally run the test
		startHibernateAtYard1111();
		try {
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			assertTrue(resultsModel.getIncludedRgcMoves().size() == 1);
			// Worker and estimated time are checked only for DISC000001, but the lock stage is
			// checked for every included move.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				if ("DISC000001".equals(unitId)) {
					assertEquals("Move should be assigned to RGC1", move.getAssignedWorker().getNameKey(), "RGC1");
					assertNotNull("Move should have estimated move time", move.getEstimatedMoveTime());
				}
				// Passes only because the second part was dispatched to UTR1 above.
				assertTrue(move.isInMoveStageToBeLocked());
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Same as the test case testLockingForSplitDischargeMovesWithWorkInstructionUTRDispatch() except the
	 * work instruction of the other part of the split move is not dispatched to UTR.
	 */
	public void testLockingForSplitDischargeMovesWithoutWorkInstructionUTRDispatch() throws Exception {

		// Initialize the layout data
		RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// Initialize the split moves
		data.setMoveDataDocument(RAIL_DISCHARGE_WITH_SPLIT_MOVES_XML);
		startHibernateAtYard1111();
		data.initMoveData();

		// Now create the 2nd part of the split move
		Map<String, WorkInstruction> workInstructions = data.getWorkInstructions();
		WorkInstruction workInstruction = workInstructions.get("DISC000001");
		UnitYardVisit uyv = workInstruction.getWiUyv();
		LocPosition yardPosition = LocPosition.createYardPosition(uyv.getUyvYard(), "ASC_BLOCK", null, uyv.getUyvUfv().getBasicLength(), false);
		InventoryTestUtils.createWorkInstruction(uyv, workInstruction.getWiWorkQueue(), WiMoveKindEnum.RailDisch, WiMoveStageEnum.PLANNED, yardPosition, 1.5);
		endHibernate();

		// Finally run the test
		startHibernateAtYard1111();
		try {
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			// The split is still expected to yield exactly one included move when the second part
			// is not dispatched.
			assertTrue(resultsModel.getIncludedRgcMoves().size() == 1);
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				if ("DISC000001".equals(unitId)) {
					assertEquals("Move should be assigned to RGC1", move.getAssignedWorker().getNameKey(), "RGC1");
					assertNotNull("Move should have estimated move time", move.getEstimatedMoveTime());
				}
				// With no UTR dispatch on the second part, the move must not be in a stage to be
				// locked, even though it is assigned and has an estimated time.
				assertFalse(move.isInMoveStageToBeLocked());
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * This test is to ensure that for split load moves of which locking should be enabled
	 * 1. The moves are assigned to RGC
	 * 2. The moves have an estimated move time and are in a move stage to be locked
	 */
	public void testLockingForSplitLoadMovesWithNextWorkInstructionUTRDispatch() throws Exception {

		// Initialize the layout data
		RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// Initialize the split moves
		data.setMoveDataDocument(RAIL_LOAD_WITH_SPLIT_MOVES_XML);
		startHibernateAtYard1111();
		data.initMoveData();

		// Now create the 2nd part of the split move
		Map<String, WorkInstruction> workInstructions = data.getWorkInstructions();
		WorkInstruction workInstruction = workInstructions.get("LOAD000001");
		// For the load case, the second part starts from the same position as the original
		// instruction rather than from a new yard position.
		LocPosition fromPosition = workInstruction.getWiFromPosition();
		UnitYardVisit uyv = workInstruction.getWiUyv();
		LocPosition.createYardPosition(uyv.getUyvYard(), "ASC_BLOCK", null, uyv.getUyvUfv().getBasicLength(), false);
		// The second part shares the unit visit and work queue of LOAD000001.
		WorkInstruction splitWorkInstruction = InventoryTestUtils.createWorkInstruction(uyv, workInstruction.getWiWorkQueue(), WiMoveKindEnum.RailDisch, WiMoveStageEnum.PLANNED, fromPosition, 0.5);

		// Dispatch the second part of the split move to UTR
		Che utrChe = Che.findCheByShortName("UTR1", ContextHelper.getThreadYard());
		WorkAssignment utrWa = WorkAssignment.create(utrChe);
		utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
		utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
		splitWorkInstruction.updateWiItvWorkAssignment(utrWa);
		endHibernate();

		// Finally run the test
		startHibernateAtYard1111();
		try {
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			assertTrue(resultsModel.getIncludedRgcMoves().size() == 1);
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				if ("LOAD000001".equals(unitId)) {
					assertEquals("Move should be assigned to RGC1", move.getAssignedWorker().getNameKey(), "RGC1");
					assertNotNull("Move should have estimated move time", move.getEstimatedMoveTime());
				}
				// Lockable only because the second part was dispatched to UTR1.
				assertTrue(move.isInMoveStageToBeLocked());
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Same as the test case testLockingForSplitLoadMovesWithNextWorkInstructionUTRDispatch() except the
	 * work instruction of the other part of the split move is not dispatched to UTR.
	 */
	public void testLockingForSplitLoadMovesWithoutNextWorkInstructionUTRDispatch() throws Exception {

		// Initialize the layout data
		RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// Initialize the split moves
		data.setMoveDataDocument(RAIL_LOAD_WITH_SPLIT_MOVES_XML);
		startHibernateAtYard1111();
		data.initMoveData();

		// Now create the 2nd part of the split move
		Map<String, WorkInstruction> workInstructions = data.getWorkInstructions();
		WorkInstruction workInstruction = workInstructions.get("LOAD000001");
		LocPosition fromPosition = workInstruction.getWiFromPosition();
		UnitYardVisit uyv = workInstruction.getWiUyv();
		LocPosition.createYardPosition(uyv.getUyvYard(), "ASC_BLOCK", null, uyv.getUyvUfv().getBasicLength(), false);
		// Second part created as in the dispatched load test, but with no work assignment
		// attached.
		InventoryTestUtils.createWorkInstruction(uyv, workInstruction.getWiWorkQueue(), WiMoveKindEnum.RailDisch, WiMoveStageEnum.PLANNED, fromPosition, 0.5);
		endHibernate();

		// Finally run the test
		startHibernateAtYard1111();
		try {
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			assertTrue(resultsModel.getIncludedRgcMoves().size() == 1);
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				if ("LOAD000001".equals(unitId)) {
					assertEquals("Move should be assigned to RGC1", move.getAssignedWorker().getNameKey(), "RGC1");
					assertNotNull("Move should have estimated move time", move.getEstimatedMoveTime());
				}
				// Without the UTR dispatch the load move must not be in a stage to be locked.
				assertFalse(move.isInMoveStageToBeLocked());
			}
		} finally {
			endHibernate();
		}
	}
}
