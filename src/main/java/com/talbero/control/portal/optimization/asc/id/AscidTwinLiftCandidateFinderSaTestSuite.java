/*
 * Checks how twin-lift candidate moves get paired with a companion during a scheduler run. Each
 * test loads a spreadsheet model, writes it to the database into the shared static _blockGkey, and
 * calls updateWiTwinLiftSuitable for two unit ids. It then calls the helper, which swaps in a stub
 * finder component that captures its candidate collection, runs the scheduler on _blockGkey and
 * returns the captured moves. Because the helper reads _blockGkey, each test must set it first.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.asc.reader.AscTwinLiftCandidateFinderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class AscidTwinLiftCandidateFinderSaTestSuite extends BaseAscDataTestCase {

	/**
	 * Constructor
	 */
	public AscidTwinLiftCandidateFinderSaTestSuite(String inS) {
		super(inS);
	}

	// map twin move to correct twinlift companion
	public void testTwinCandidateMoveCreation() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		_blockGkey = writeModelToDatabase(excelModel);


		updateWiTwinLiftSuitable(excelModel, "XYZW0000001", "XYZW0000002");

			List<ICandidateMove> moves = getCandidateMovesFromAscTwinLiftCandidateFinderComponent();

			// Indexing 0 and 1 relies on the helper having already asserted exactly two captured
			// moves.
			ICandidateMove move1 = moves.get(0);
			ICandidateMove move2 = moves.get(1);


			// Pairing must be mutual: each move's companion is the other move.
			assertEquals(move1.getTwinLiftCompanion(), move2);
			assertEquals(move2.getTwinLiftCompanion(), move1);
	}

	// twin move where units are misaligned - no companion is set
	public void testUnsuccessfulTwinCandidateMoveCreation() throws Exception {
		String filepath = "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testDeliveryMisalignedOrientationRowhigh.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		_blockGkey = writeModelToDatabase(excelModel);

		updateWiTwinLiftSuitable(excelModel, "05XY000001", "05XY000002");

		List<ICandidateMove> moves = getCandidateMovesFromAscTwinLiftCandidateFinderComponent();

		ICandidateMove move1 = moves.get(0);
		ICandidateMove move2 = moves.get(1);


		// With misaligned units, neither move gets a companion.
		assertNull(move1.getTwinLiftCompanion());
		assertNull(move2.getTwinLiftCompanion());
	}

	private List<ICandidateMove> getCandidateMovesFromAscTwinLiftCandidateFinderComponent() throws Exception {
		// The AtomicReference is an effectively final holder, so the anonymous component can pass
		// the collection back out of the scheduler run.
		AtomicReference<ICandidateMoveCollection> candidateMoves = new AtomicReference<>();

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		configProvider.replaceComponent(AscTwinLiftCandidateFinderComponent.class,
				new AscTwinLiftCandidateFinderComponent() {
					// The override never calls super.doRun; it only calls
					// setTwinLiftCompanionIfPossible and then exposes _candidateMoves.
					@Override
					protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

						super.setTwinLiftCompanionIfPossible();
						candidateMoves.set(_candidateMoves);
					}
				});

		// The replacement component takes effect only because configProvider is passed in here.
		AscSchedulerTestResults results = runAscidScheduler(_blockGkey, configProvider);

		results.assertSuccess();

		// A null here means the stub doRun never ran.
		assertNotNull(candidateMoves.get());
		assertEquals(2, candidateMoves.get().size());

		// Copies the collection into a list so callers can index the moves.
		return candidateMoves.get().stream().collect(Collectors.toList());
	}
	/**
	 * Static, and reassigned by each test before the helper reads it.
	 */
	private static Serializable _blockGkey = null;



}
