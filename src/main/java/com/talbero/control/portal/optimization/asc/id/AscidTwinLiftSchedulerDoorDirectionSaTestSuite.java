package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.portal.optimization.asc.BaseAscTwinLiftDataTestCase;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import java.util.HashMap;

import org.apache.log4j.Level;

public class AscidTwinLiftSchedulerDoorDirectionSaTestSuite extends BaseAscTwinLiftDataTestCase {


	/**
	 * Constructor
	 */
	public AscidTwinLiftSchedulerDoorDirectionSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Applied in setUp so every test in this suite runs with the "TWINLIFT" setting.
		changeModelForYard1111("TWINLIFT");
		// Must run before any test, since every test looks up its data file through
		// getDataPathForTest.
		createDataPathMap();
		// Raises logging for the whole com.talbero.control.business package, not just this class.
		LogUtils.setLogLevel("com.talbero.control.business", Level.DEBUG);

	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}


	/**
	 * Keys are lookup names, not test names; one file can serve several tests, e.g. the ViaDI
	 * files serve both the FWD-first and the FWD-second cases.
	 */
	protected void createDataPathMap() {
		_dataPathMap = new HashMap<>();

		_dataPathMap.put("twinLiftVesselDischargeFromAgvViaRowLowDi", "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftVesselDischargeFromAgv.xlsx");

		_dataPathMap.put("twinLiftVesselDischargeFromRowLowRack", "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftVesselDischargeFromRack.xlsx");

		// The high-row files come as a same and a different relative position pair, so the two
		// high-row tests differ only in their data.
		_dataPathMap.put("twinLiftVesselDischargeSameRelativePositionFromRowHigh", "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.testTwinLiftVesselDischSameRelativePositionViaHighRow.xlsx");

		_dataPathMap.put("twinLiftVesselDischargeDiffRelativePositionFromHighRow", "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.testTwinLiftVesselDischDiffRelativePositionViaHighRow.xlsx");

		_dataPathMap.put("testTwinLiftVesselDischSameRelativePositionViaDI", "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinLiftVesselDischSameRelativePositionViaDI.xlsx");

		_dataPathMap.put("testTwinLiftVesselDischDifferentRelativePositionViaDI", "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinLiftVesselDischDifferentRelativePositionViaDI.xlsx");

		_dataPathMap.put("testTwinLiftVesselDischDifferentRelativePositionViaRack", "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinLiftVesselDischDifferentRelativePositionViaRack.xlsx");

	}

	// Vessel discharge twin lift where door directions match and relative positions are the same - move created
	public void testVesselDischViaRowLowDiSameDoorDirAndSameRelativePosition() throws Exception {
		String filePath = getDataPathForTest("twinLiftVesselDischargeFromAgvViaRowLowDi");
		// The positive case, with all four directions AFT. Negative cases change only the first or
		// the second argument to FWD.
		runAndAssertAscSchedulerTwinLiftMoves(filePath, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);

	}

	// Vessel discharge twin lift where door directions match and relative positions are the same - move created
	public void testVesselDischViaRowLowRackSameDoorDirAndSameRelativePosition() throws Exception {
		String filePath = getDataPathForTest("twinLiftVesselDischargeFromRowLowRack");
		runAndAssertAscSchedulerTwinLiftMoves(filePath, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);

	}

	// Vessel discharge twin lift where door directions match and relative positions are the same - move created
	public void testVesselDischViaRowHighDiSameDoorDirAndSameRelativePosition() throws Exception {
		String filePath = getDataPathForTest("twinLiftVesselDischargeSameRelativePositionFromRowHigh");
		runAndAssertAscSchedulerTwinLiftMoves(filePath, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);

	}

	// Vessel discharge twin lift where door directions match but relative positions are different - no move created
	public void testNoTwinLiftVesselDischViaRowHighDiSameDoorDirButDifferentRelativePosition() throws Exception {
		String filePath = getDataPathForTest("twinLiftVesselDischargeDiffRelativePositionFromHighRow");
		// Directions match the passing cases exactly, so only the different relative position in
		// the data can stop the twin move.
		runAndAssertAscSchedulerNoTwinLiftMoves(filePath, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);

	}

	// Vessel discharge twin lift where door directions match but relative positions are different - no move created
	public void testNoTwinLiftVesselDischViaRowLowDiSameDoorDirButDifferentRelativePosition() throws Exception {
		String filePath = getDataPathForTest("testTwinLiftVesselDischDifferentRelativePositionViaDI");
		runAndAssertAscSchedulerNoTwinLiftMoves(filePath, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);

	}

	// Vessel discharge twin lift where door directions match but relative positions are different - no move created
	public void testNoTwinLiftVesselDischViaRowLowRackSameDoorDirButDifferentRelativePosition() throws Exception {
		String filePath = getDataPathForTest("testTwinLiftVesselDischDifferentRelativePositionViaRack");
		runAndAssertAscSchedulerNoTwinLiftMoves(filePath, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);

	}

	// Vessel discharge twin lift where door directions are different and relative positions are the same - no move created
	public void testNoTwinLiftVesselDischRowLowDiInwardDoorDirectionAndSameRelativePosition() throws Exception {
		String filePath = getDataPathForTest("testTwinLiftVesselDischSameRelativePositionViaDI");
		// Same-relative-position data with FWD only in the first argument, so door direction is
		// the one thing set against a twin move.
		runAndAssertAscSchedulerNoTwinLiftMoves(filePath, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
	}

	// Vessel discharge twin lift where door directions are different and relative positions are different - no move created
	public void testNoTwinLiftVesselDischViaRowLowDiInwardDoorDirectionButDifferentRelativePosition() throws Exception {
		String filePath = getDataPathForTest("testTwinLiftVesselDischDifferentRelativePositionViaDI");
		// Both the first direction and the relative position differ; by the other cases either one
		// alone is enough for no twin move.
		runAndAssertAscSchedulerNoTwinLiftMoves(filePath, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);

	}

	// Vessel discharge twin lift where door directions are different and relative positions are the same - no move created
	public void testNoTwinLiftVesselDischRowLowDiOutwardDoorDirectionAndSameRelativePosition() throws Exception {
		String filePath = getDataPathForTest("testTwinLiftVesselDischSameRelativePositionViaDI");
		// Mirrors the inward case above, with FWD moved to the second argument.
		runAndAssertAscSchedulerNoTwinLiftMoves(filePath, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
	}

	// Vessel discharge twin lift where door directions are different and relative positions are different - no move created
	public void testNoTwinLiftVesselDischRowLowDiOutwardDoorDirectionButDifferentRelativePosition() throws Exception {
		String filePath = getDataPathForTest("testTwinLiftVesselDischDifferentRelativePositionViaDI");
		runAndAssertAscSchedulerNoTwinLiftMoves(filePath, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);

	}

}
