package com.talbero.control.portal.optimization.asc.gm;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.List;

/**
 * Grand model test suite for long shuffles.
 */
public class AscgmLongShufflesSaTestSuite extends BaseAscDataTestCase {


	public AscgmLongShufflesSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * It creates work instructions for container 01XY850333.
	 * This test case verify that only one WI exists in database with PLANNED move stage
	 *
	 * @throws Exception  In case there is an error when executing the test.
	 */
	public void testMultipleBlocksMove() throws Exception {
		String filepath = "testdata/ascdata/grandmodel/AscgmLongShufflesSaTestSuite.testMultipleBlocks.xlsx";
		// The model is read relative to the current time.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath, new Date(), false);
		// No scheduler run follows, so the checked work instruction comes only from writing this
		// model.
		writeModelToDatabase(excelModel, false);
		// The lookup below needs a Hibernate session for the test user, and it is closed at the
		// end of the test.
		startHibernateWithUser(getUserContext());
		List<WorkInstruction> wiList = AscTestUtils.findWorkInstructionForContainer("01XY850333", WiMoveStageEnum.PLANNED);
		assertNotNull("Work Instructions list cannot be null.", wiList);
		// The count must be exactly one, so a duplicate PLANNED instruction also fails the test.
		assertEquals("There should be one WI created with PLANNED move stage for container 01XY850333. ", 1L, wiList.size());
		endHibernate();
	}

}
