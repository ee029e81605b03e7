/*
 * Base test case for twin-lift scenarios. Each run helper loads moves from a file into the
 * database, making the units twin-liftable. It then sets current and planned door directions for
 * two work instructions, runs the ASCID scheduler on the returned block and asserts on the
 * results. The twin-lift path expects one resulting move built from two candidate moves that name
 * each other as companions. The no-twin path still expects two candidates but no twin fields on
 * any move. The helpers read the inherited fields _wiGkey1, _wiGkey2, _excelModel and
 * _hibernateApi.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseAscTwinLiftDataTestCase extends BaseAscDataTestCase {
	protected static final String YARD_MODEL_CODE = "TWINLIFT";

	public BaseAscTwinLiftDataTestCase(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected IAscModel runAndAssertAscSchedulerTwinLiftMoves(@NotNull String inFilePath) throws Exception {
		// All four door directions default to AFT.
		return runAndAssertAscSchedulerTwinLiftMoves(inFilePath, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
				DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
	}

	protected void runAndAssertAscSchedulerNoTwinLiftMoves(@NotNull String inFilePath) throws Exception {
		runAndAssertAscSchedulerNoTwinLiftMoves(inFilePath, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
				DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
	}

	protected void runAndAssertAscSchedulerNoTwinLiftMoves(@NotNull String inFilePath, @NotNull DoorDirectionEnum inCurDirOfFirstTwin, @NotNull DoorDirectionEnum inCurDirOfSecondTwin, @NotNull DoorDirectionEnum inPlannedDirOfFirstTwin, @NotNull DoorDirectionEnum inPlannedDirOfSecondTwin) throws Exception {
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(inFilePath);
		updateUfvAndWiDoorDirections(inCurDirOfFirstTwin, inCurDirOfSecondTwin, inPlannedDirOfFirstTwin, inPlannedDirOfSecondTwin);
		// The door directions are updated before the scheduler runs on the block, so the run
		// starts from the stored directions.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		//1) Assert ASC snapshot has read the ASC crane twin lift flag
		IAscModel resultModel = results.getResultsModel();
		IndexSet<IAscWorker> workers = resultModel.getWorkers();
		assertTrue(!workers.isEmpty());
		// The crane with name key C05XYE must be in the results model with ASC_TWIN_LIFT_CAPABLE
		// set to true.
		assertTrue("The ASC twinLift optional flag should be set to true ", ((Boolean) workers.findByNameKey("C05XYE").getOptionalProperty("ASC_TWIN_LIFT_CAPABLE")));

		//2) We should have two candidate Moves
		ICandidateMoveCollection candidateMoves = results.getCandidateMoves();
		// Both work instructions still become candidates, but they must not be merged into a twin
		// move.
		assertEquals("unexpected number of candidate moves", 2, candidateMoves.size());

		// 3) assert the resulting IAscMoves have no twin lift fields
		IndexSet<IAscMove> moves = resultModel.getMoves();
		for (IAscMove move : moves) {
			assertNoTwinLiftAscMoveFields(move);
		}
	}

	protected IAscModel runAndAssertAscSchedulerTwinLiftMoves(@NotNull String inFilePath, @NotNull DoorDirectionEnum inCurDirOfFirstTwin, @NotNull DoorDirectionEnum inCurDirOfSecondTwin, @NotNull DoorDirectionEnum inPlannedDirOfFirstTwin, @NotNull DoorDirectionEnum inPlannedDirOfSecondTwin) throws Exception {
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(inFilePath);
		updateUfvAndWiDoorDirections(inCurDirOfFirstTwin, inCurDirOfSecondTwin, inPlannedDirOfFirstTwin, inPlannedDirOfSecondTwin);
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IndexSet<IAscMove> moves = results.getResultsModel().getMoves();
		// Two candidates are expected to combine into exactly one ASC move.
		assertEquals("There should be one ascmove created ", 1, moves.size());

		IAscMove ascMove = moves.getByIndex(1);
		// The transport sequence is checked only for an outbound move; an inbound move skips this
		// check.
		if (ascMove.isOutboundMove()) {
			assertEquals("Transport sequence 1 should be scheduled ", 1, ascMove.getTransportSequence());
		}
		ICandidateMoveCollection candidateMoves = results.getCandidateMoves();
		assertEquals("unexpected number of candidate moves", 2, candidateMoves.size());
		ICandidateMove wiMove1 = candidateMoves.findByWiGkey(_wiGkey1);
		ICandidateMove wiMove2 = candidateMoves.findByWiGkey(_wiGkey2);
		assertNotNull(wiMove1);
		assertNotNull(wiMove2);
		// The companion link must be symmetric: each candidate names the other.
		assertEquals("Expected the twin reference to the candidate move2 ", wiMove2, wiMove1.getTwinLiftCompanion());
		assertEquals("Expected the twin reference to the candidate move1 ", wiMove1, wiMove2.getTwinLiftCompanion());

		// assert the resulting IAscMove has its twin lift fields set
		assertTwinLiftAscMoveFields(ascMove);
		return results.getResultsModel();
	}

	/**
	 * The unit is found by name key in the loaded Excel model, and its unit facility visit is
	 * hydrated from NEW_UFV_GKEY_PROPERTY inside a yard session. A null stacking factor is written
	 * as given.
	 */
	protected void updateUfvStackingFactor(@NotNull String inUnitId, @Nullable String inUfvSF) {
		sessionForYard1111().invokeRunnable(() -> {
			IAscUnit unit1 = _excelModel.getUnits().findByNameKey(inUnitId);
			assertNotNull(unit1);
			Serializable ufvGkey = (Serializable) unit1.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
			assertNotNull(ufv);
			ufv.setFieldValue(InventoryField.UFV_STACKING_FACTOR, inUfvSF);
		}).throwIfError();
	}

	protected void assertTransferOutMoveCountAfterSuccessfulSchedulerRun(@NotNull String inFilePath, int inExpectedMoveCount) throws Exception {
		// No door directions are set here; only the count of stored transfer-out moves for the
		// block is checked after a successful run.
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(inFilePath);
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		assertAscMoveCountInDatabase(inExpectedMoveCount, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
	}

	protected void updateUfvAndWiDoorDirections(@NotNull DoorDirectionEnum inCurDirOfFirstTwin, @NotNull DoorDirectionEnum inCurDirOfSecondTwin, @NotNull DoorDirectionEnum inPlannedDirOfFirstTwin, @NotNull DoorDirectionEnum inPlannedDirOfSecondTwin) {
		sessionForYard1111().invokeRunnable(() -> {
			// The first twin is the work instruction at _wiGkey1 and the second is the one at
			// _wiGkey2; both must exist.
			WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiGkey1);
			assertNotNull(wi1);
			WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiGkey2);
			assertNotNull(wi2);
			// The current direction is set on each unit facility visit and the planned direction
			// on each work instruction.
			wi1.getWiUfv().updateCurrentDoorDir(inCurDirOfFirstTwin);
			wi2.getWiUfv().updateCurrentDoorDir(inCurDirOfSecondTwin);
			wi1.updateWiDoorDirection(inPlannedDirOfFirstTwin);
			wi2.updateWiDoorDirection(inPlannedDirOfSecondTwin);
		}).throwIfError();
	}

}
