package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

import java.io.Serializable;

/**
 * Tests for the twin lift fields written for ASC moves and work instructions by the ASC snapshot writer.
 *
 */
public class TwinLiftAscSnapshotWriterSaTestSuite extends BaseAscDataTestCase {
	/**
	 * These unit IDs must match the unit rows in the twin lift spreadsheets.
	 */
	private static final String UNIT_1 = "01XYDSCH01";
	private static final String UNIT_2 = "01XYDSCH02";
	private static final String UNIT_3 = "01XYDSCH03";
	private static final String UNIT_4 = "01XYDSCH04";


	public TwinLiftAscSnapshotWriterSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Units UNIT_1 and UNIT_2 are going in a twin lift. The single ASC move created is configured to be
	 * in twin lift.
	 *
	 */
	public void testTwinFieldsForTwinLift() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/TwinLiftAscSnapshotWriter.testAscMoveCreatedForTwinLift.xlsx";

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);
		model.getMoves();

		// The twin pair shares a single ASC move, so the key taken from UNIT_1's move identifies
		// it.
		Long ascMoveGkey1 = (Long) model.findFirstMoveForUnit(UNIT_1).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
		Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

		assertEquals("Expecting 2 moves to be read from excel sheet", 2, model.getMoves().size());
		// Two model moves but one ASC move in the database. The count is what proves the pair was
		// merged into a twin lift.
		assertAscMoveCountInDatabase(1, blockGkey);

		assertTwinLiftAscMoveFields(ascMoveGkey1);
		// The twin lift fields belong on the ASC move only. The work instructions of the pair must
		// stay unset.
		assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
	}

	/**
	 * Units UNIT_1 and UNIT_2 are going in two different single moves. No twin lift fields should be set.
	 *
	 */
	public void testNoTwinFieldsForSinglContainerLift() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/TwinLiftAscSnapshotWriter.testAscMoveTwinFieldsNotUpdatedForSingleLift.xlsx";

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		model.getMoves();

		Long ascMoveGkey1 = (Long) model.findFirstMoveForUnit(UNIT_1).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Long ascMoveGkey2 = (Long) model.findFirstMoveForUnit(UNIT_2).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
		Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

		assertEquals("Expecting only 2 moves to be read from excel sheet", 2, model.getMoves().size());
		// Two single moves must give two separate ASC moves, with no twin fields on either.
		assertAscMoveCountInDatabase(2, blockGkey);

		assertNoTwinLiftAscMoveFields(ascMoveGkey1);
		assertNoTwinLiftAscMoveFields(ascMoveGkey2);

		assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
	}

	/**
	 * Units UNIT_1, UNIT_2, UNIT_3 are created as 1 twin move and 1 single move.
	 * These flags should be set only for the twin lift ASC move.
	 *
	 */
	public void testSingleAndTwinLift() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/TwinLiftAscSnapshotWriter.testSingleAndTwinLift.xlsx";

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		model.getMoves();

		// UNIT_2's move is expected to be the twin lift and UNIT_3's the single lift.
		Long ascMoveGkey1 = (Long) model.findFirstMoveForUnit(UNIT_2).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Long ascMoveGkey2 = (Long) model.findFirstMoveForUnit(UNIT_3).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
		Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);
		Long wiGkey3 = getFirstMoveWiGkeyForUnit(model, UNIT_3);

		assertEquals("Expecting 3 moves to be read from excel sheet", 3, model.getMoves().size());
		assertAscMoveCountInDatabase(2, blockGkey);

		assertTwinLiftAscMoveFields(ascMoveGkey1);
		assertNoTwinLiftAscMoveFields(ascMoveGkey2);

		assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
	}

	/**
	 * Units UNIT_1, UNIT_2, UNIT_3, UNIT_4 are created as two twin moves.
	 * Flags should be set for ASC moves.
	 */
	public void testTwoTwinLiftAscMoves() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/TwinLiftAscSnapshotWriter.testTwoTwinLiftAscMove.xlsx";

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		model.getMoves();

		// One unit is taken from each twin pair, UNIT_2 from the first and UNIT_3 from the second,
		// to reach both ASC moves.
		Long ascMoveGkey1 = (Long) model.findFirstMoveForUnit(UNIT_2).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Long ascMoveGkey2 = (Long) model.findFirstMoveForUnit(UNIT_3).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
		Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);
		Long wiGkey3 = getFirstMoveWiGkeyForUnit(model, UNIT_3);
		Long wiGkey4 = getFirstMoveWiGkeyForUnit(model, UNIT_4);

		assertEquals("Expecting 4 moves to be read from excel sheet", 4, model.getMoves().size());
		assertAscMoveCountInDatabase(2, blockGkey);

		assertTwinLiftAscMoveFields(ascMoveGkey1);
		assertTwinLiftAscMoveFields(ascMoveGkey2);

		assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
		assertNoTwinLiftWiFieldsSet(wiGkey3, wiGkey4);
	}
}
