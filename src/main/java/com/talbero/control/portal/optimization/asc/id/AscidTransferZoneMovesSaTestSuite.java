package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AscidTransferZoneMovesSaTestSuite extends BaseAscDataTestCase {

	/**
	 * Constructor
	 */
	public AscidTransferZoneMovesSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		LOGGER.setLevel(Level.DEBUG);
	}

	public void testOutboundTransferZoneMove() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferZoneMovesSaTestSuite.emptyBlock.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		// The returned block gkey scopes both the scheduler runs and the database move count.
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// create a unit from M30041 to W30024
		String unitId = "03XY0TEST1";
		String origSlot = "M30041.1";
		String destSlot = "W30024.1";
		createUnitAndYardMove(unitId, origSlot, destSlot);

		// ASC me twice - get two models and check for the appropriate move in each one
		Set<Serializable> gkeys = new HashSet<>();


		// Runs the scheduler twice on the same block; the second run must reuse the move from the
		// first rather than add another one.
		for (int i = 0; i < 2; i++) {
			//models = asc me, get model
			IAscModel model = runAscidScheduler(blockGkey).getResultsModel();

			IAscMove move = model.findFirstMoveForUnit(unitId);
			assertNotNull("could not find transfer zone move", move);
			// Origin M30041 to destination W30024 must be classed as TZOutbound; the inbound test
			// swaps the two slots.
			assertEquals("TZOutbound", move.getMoveCategory().getNameKey());
			// The set collapses equal gkeys, so a size of one at the end shows both runs returned
			// the same move.
			gkeys.add(move.getMoveGkey());


			// Check test details and gkeys here - account for not throwing away duplicate moves
			assertEquals("unexpected number of moves", 1, countMoves(model, IAscMove.OUTBOUND_PREDICATE));
			// Checks the database too, so a rerun that stored a second AscMove fails here even if
			// the model shows only one.
			assertAscMoveCountInDatabase(1, blockGkey);
		}
		// close - assert we've made the same moves
		assertEquals("unexpected number of AscMoves were created", 1, gkeys.size());
	}

	public void testInboundTransferZoneMove() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferZoneMovesSaTestSuite.emptyBlock.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// create a unit from W30024 to M30041
		String unitId = "03XY0TEST1";
		// Same two slots as the outbound test but reversed, so the expected category is TZInbound.
		String destSlot = "M30041.1";
		String origSlot = "W30024.1";
		createUnitAndYardMove(unitId, origSlot, destSlot);

		// ASC me twice - get two models and check for the appropriate move in each one
		Set<Serializable> gkeys = new HashSet<>();


		for (int i = 0; i < 2; i++) {
			//models = asc me, get model
			IAscModel model = runAscidScheduler(blockGkey).getResultsModel();

			IAscMove move = model.findFirstMoveForUnit(unitId);
			assertNotNull("could not find transfer zone move", move);
			assertEquals("TZInbound", move.getMoveCategory().getNameKey());
			gkeys.add(move.getMoveGkey());


			// Check test details and gkeys here - account for not throwing away duplicate moves
			assertEquals("unexpected number of moves", 1, countMoves(model, IAscMove.INBOUND_PREDICATE));
			assertAscMoveCountInDatabase(1, blockGkey);
		}
		// close - assert we've made the same moves
		assertEquals("unexpected number of AscMoves were created", 1, gkeys.size());
	}

	public void testInboundTransferZoneMoveDispatch() throws Exception {
		//Represents operator inventory spreadsheet
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferZoneMovesSaTestSuite.emptyBlock.xlsx";
		// load the spreadsheet and write it to the database
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// create a unit from W30024 to M30041
		String unitId = "03XY0TEST1";
		String destSlot = "M30041.1";
		String origSlot = "W30024.1";
		createUnitAndYardMove(unitId, origSlot, destSlot);

		//run Asc
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);

		// Asserted before reading the model, so a failed run reports as a failure instead of a
		// null move on the next line.
		results.assertSuccess();
		// get the AscMove Gkey
		Serializable ascMoveGkey = results.getResultsModel()
				.findFirstMoveForUnit(unitId).getMoveGkey();
		// run cheDispatch
		runCheDispatcher();
		// assert WaStatus change

		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
	}

	public void testOutboundTransferZoneMoveDispatch() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferZoneMovesSaTestSuite.emptyBlock.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// create a unit from M30041 to W30024
		String unitId = "03XY0TEST1";
		String origSlot = "M30041.1";
		String destSlot = "W30024.1";
		createUnitAndYardMove(unitId, origSlot, destSlot);

		//run Asc
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);

		results.assertSuccess();
		// get the AscMove Gkey
		Serializable ascMoveGkey = results.getResultsModel()
				.findFirstMoveForUnit(unitId).getMoveGkey();
		// run cheDispatch
		runCheDispatcher();
		// assert WaStatus change

		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
	}

	private static final Logger LOGGER = Logger.getLogger(AscidTransferZoneMovesSaTestSuite.class);
}
