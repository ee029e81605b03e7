/*
 * Integration tests that check whether the carmg scheduler creates a TRANSFER_OUT move for an
 * outbound work instruction, across past, close and future EMT fixtures, each run with the work
 * instruction up to date and out of date. Each test loads a spreadsheet model, writes it to the
 * database and checks that each move got a work instruction. It then looks up the work instruction
 * gkey for unit 04XY000001, asserts its up-to-date state, runs the scheduler on the written block
 * and counts transfer-out moves. The out-of-date variants first move the work queue's last
 * activation time to now. The two helpers each open and end their own hibernate session around a
 * single read or write.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Each EMT spreadsheet is shared by two tests, so the queue's activation-time stamp is the only
 * difference inside each pair.
 */
public class CarmgEmtScenariosSaTestSuite extends BaseAscDataTestCase {

	public CarmgEmtScenariosSaTestSuite(final String inS) {
		super(inS);
	}

	//Up-to-date outbound WI with a past EMT: no transfer out move expected
	public void testCarmgUptoDateOutBoundMoveWithPastEmt() throws Exception {

		final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgEmtScenariosSaTestSuite.testCarmgOutBoundMoveWithPastEmt.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		// The returned block gkey scopes both the scheduler run and the final move count, so all
		// three steps work on the same written block.
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
		// The gkey is read from the move's optional properties only after the model is written,
		// and the cast expects a Long to be stored there.
		Long wiGkey = (Long) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		// This precondition means a zero count below comes from the EMT alone, not from a stale
		// work instruction.
		assertTrue("wi last modified time is before wq last activation time", isWiUpToDate(wiGkey));
		runCarmgScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
	}

	//Out-of-date outbound WI with a past EMT: no transfer out move expected
	public void testCarmgOutofDateOutBoundMoveWithPastEmt() throws Exception {

		final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgEmtScenariosSaTestSuite.testCarmgOutBoundMoveWithPastEmt.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
		Long wiGkey = (Long) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		// Stamping the queue's activation time after the work instruction was written is what
		// makes the same fixture's work instruction out of date.
		setWqLastActivationTime(wiGkey);
		// This confirms the stamp took effect before the scheduler runs, so the result below is
		// measured against a stale work instruction.
		assertFalse("wi last modified time is before wq last activation time", isWiUpToDate(wiGkey));
		runCarmgScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
	}

	//Up-to-date outbound WI with a close EMT: one transfer out move expected
	public void testCarmgUptoDateOutBoundMoveWithCloseEmt() throws Exception {

		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgEmtScenariosSaTestSuite.testCarmgOutBoundMoveWithCloseEmt.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
		Long wiGkey = (Long) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertTrue("wi last modified time is before wq last activation time", isWiUpToDate(wiGkey));
		runCarmgScheduler(blockGkey).assertSuccess();
		// This is the only test in the class expecting a move: one TRANSFER_OUT for an up-to-date
		// work instruction with a close EMT.
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
	}

	//Out-of-date outbound WI with a close EMT: no transfer out move expected
	public void testCarmgOutofDateOutBoundMoveWithCloseEmt() throws Exception {

		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgEmtScenariosSaTestSuite.testCarmgOutBoundMoveWithCloseEmt.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
		Long wiGkey = (Long) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		setWqLastActivationTime(wiGkey);
		assertFalse("wi last modified time is before wq last activation time", isWiUpToDate(wiGkey));
		runCarmgScheduler(blockGkey).assertSuccess();
		// This uses the same fixture as the test above, so the stale work instruction alone drops
		// the expected count from one to zero.
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
	}

	//Up-to-date outbound WI with a future EMT: no transfer out move expected
	public void testCarmgUptoDateOutBoundMoveWithFutureEmt() throws Exception {

		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgEmtScenariosSaTestSuite.testCarmgOutBoundMoveWithFutureEmt.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
		Long wiGkey = (Long) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertTrue("wi last modified time is before wq last activation time", isWiUpToDate(wiGkey));
		runCarmgScheduler(blockGkey).assertSuccess();
		// The work instruction is up to date here too, so the future EMT by itself keeps the count
		// at zero.
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
	}

	//Out-of-date outbound WI with a future EMT: no transfer out move expected
	public void testCarmgOutofDateOutBoundMoveWithCloseFutureEmt() throws Exception {

		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgEmtScenariosSaTestSuite.testCarmgOutBoundMoveWithFutureEmt.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
		Long wiGkey = (Long) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		setWqLastActivationTime(wiGkey);
		assertFalse("wi last modified time is before wq last activation time", isWiUpToDate(wiGkey));
		runCarmgScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
	}

	//Reads the work instruction's up-to-date state within its own hibernate session
	protected boolean isWiUpToDate(Long inWiGKey) {
		// Because each call opens its own session, the finally block closes it even when hydrate
		// throws, and no session is left open for the scheduler run.
		startHibernateWithAscUser();
		// The value is assigned only inside try, so if hydrate throws, the exception passes
		// through finally and the return is never reached.
		boolean value;
		try {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
			value = wi.isWiUpToDate();
		} finally {
			endHibernate();
		}
		return value;
	}

	/**
	 * The field is changed inside a session that endHibernate closes, and the tests then see the
	 * work instruction as out of date through a fresh session in isWiUpToDate.
	 */
	protected void setWqLastActivationTime(Long inWiGkey) {
		startHibernateWithAscUser();
		try {
			//grab the wi, and then grab the workQueue, and then update field.
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			WorkQueue wq = wi.getWiWorkQueue();
			// This fails the test with a message, rather than a NullPointerException, when the
			// work instruction has no work queue.
			assertNotNull("work queue for wi is null", wq);
			// The current time is later than the work instruction's earlier write, which is what
			// the out-of-date check in the calling tests relies on.
			wq.setFieldValue(MovesField.WQ_LAST_ACTIVATION_CHANGE, new Date(System.currentTimeMillis()));
		} finally {
			endHibernate();
		}
	}

    /**
     * Logger to use.
     */
    @SuppressWarnings("unused")
    private static final Logger LOGGER = Logger.getLogger(CarmgEmtScenariosSaTestSuite.class);

}
