package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Covers whether the CARMG scheduler initiates an outbound move for unit 06XY000003, based on the
 * WI's EMT, whether its UTR was dispatched, and whether an earlier transfer WI exists. Inside the
 * window, the results model must hold a move that starts within the threshold. Outside it, or with
 * no EMT, isSchedulingRequired must be false.
 */
public class CarmgInitiatedOutboundMovesSaTestSuite extends BaseAscDataTestCase {

	public CarmgInitiatedOutboundMovesSaTestSuite(final String inS) {
		super(inS);
	}

	/**
	 * This tests the scenario when the WI has an EMT, but no UTR has been dispatched
	 * @throws Exception
	 */
	public void testNoUtrDispatchedWithinEmtThreshold() throws Exception {

		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgInitiatedOutboundMovesSaTestSuite.testNoUtrDispatchedWithinEmtThreshold.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull(resultsModel);
		IAscMove initiatedMove = resultsModel.findFirstMoveForUnit("06XY000003");
		assertNotNull("An initiated move should have been created for 06XY000003", initiatedMove);
		// The reference time is taken after the scheduler run, and 15 is the threshold handed to
		// assertMoveStartsWithinThreshold.
		assertMoveStartsWithinThreshold(initiatedMove, new Date(), 15);
	}

	/**
	 * This tests the scenario when the WI has an EMT, but no UTR has been dispatched but the time window has not opened
	 * @throws Exception
	 */
	public void testNoUtrDispatchedOutsideEmtThreshold() throws Exception {

		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgInitiatedOutboundMovesSaTestSuite.testNoUtrDispatchedOutsideEmtThreshold.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
		testResults.assertSuccess();
		assertFalse("An initiated move should not have been planned for 06XY000003", testResults.isSchedulingRequired());
	}

	/**
	 * This tests the scenario when the WI has an EMT and a UTR was dispatched
	 * @throws Exception
	 */
	public void testUtrDispatchedWithinEmtThreshold() throws Exception {

		final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgInitiatedOutboundMovesSaTestSuite.testUtrDispatchedWithinEmtThreshold.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		//set the UTR's last known position to a yard position
		updateUtrLastKnownPositionToYard("06XY000003", excelModel);
		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull(resultsModel);
		IAscMove initiatedMove = resultsModel.findFirstMoveForUnit("06XY000003");
		assertNotNull("An initiated move should have been created for 06XY000003", initiatedMove);
		assertMoveStartsWithinThreshold(initiatedMove, new Date(), 15);
	}

	/**
	 * This tests the scenario when the WI has an EMT and a UTR was dispatched but the window has not opened
	 * @throws Exception
	 */
	public void testUtrDispatchedOutsideEmtThreshold() throws Exception {

		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgInitiatedOutboundMovesSaTestSuite.testUtrDispatchedOutsideEmtThreshold.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		//set the UTR's last known position to a yard position
		updateUtrLastKnownPositionToYard("06XY000003", excelModel);
		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
		testResults.assertSuccess();
		assertFalse("An initiated move should not have been planned for 06XY000003", testResults.isSchedulingRequired());
	}

	/**
	 * This tests the scenario when the WI has no EMT and the UTR was not dispatched, so the move is never initiated
	 * @throws Exception
	 */
	public void testWiHasNoEmtUtrNotDispatched() throws Exception {

		// Reuses the outside-threshold file. The EMT is then cleared, so the WI reaches the
		// scheduler with no EMT at all.
		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgInitiatedOutboundMovesSaTestSuite.testNoUtrDispatchedOutsideEmtThreshold.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		//clear the WI's estimated move time
		updateWiEmtForMove("06XY000003", excelModel);
		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
		testResults.assertSuccess();
		assertFalse("An initiated move should not have been planned for 06XY000003", testResults.isSchedulingRequired());
	}

	/**
	 * This tests the scenario when the WI has no EMT but the UTR was dispatched, so the move is never initiated
	 * @throws Exception
	 */
	public void testWiHasNoEmtUtrDispatched() throws Exception {

		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgInitiatedOutboundMovesSaTestSuite.testWiHasNoEmtUtrDispatched.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		//set the UTR's last known position to a yard position
		updateUtrLastKnownPositionToYard("06XY000003", excelModel);
		//clear the WI's estimated move time
		updateWiEmtForMove("06XY000003", excelModel);
		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
		testResults.assertSuccess();
		assertFalse("An initiated move should not have been planned for 06XY000003", testResults.isSchedulingRequired());
	}
	/**
	 * This tests the scenario when the WI has an EMT, but the move was previously initiated
	 * @throws Exception
	 */
	public void testPreviouslyAbortedCarmgWiEmtWithinThreshold() throws Exception {

		// Same file as testNoUtrDispatchedWithinEmtThreshold. The only difference is the transfer
		// WI added below, and the expected result is still an initiated move.
		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgInitiatedOutboundMovesSaTestSuite.testNoUtrDispatchedWithinEmtThreshold.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		//simulate WI being aborted by adding a transfer work instruction
		startHibernateWithAscUser();
		try {
			//get work instruction for primary move
			IAscMove primaryMove = excelModel.findFirstMoveForUnit("06XY000003");
			Long primaryWiGkey = (Long) primaryMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction primaryWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, primaryWiGkey);

			assertNotNull("The primary work instruction for 06XY000003 should exist in the database", primaryWi);
			//find or create the transfer work queue
			WorkQueue transferWq = InventoryTestUtils.findOrCreateWorkQueue(WorkQueue.getTransferWqName(), WqTypeEnum.YARD);

			//create transfer point position
			UnitYardVisit uyv = primaryWi.getWiUyv();
			// The transfer WI is placed using a move number calculated from the primary WI, within
			// the same unit yard visit.
			Double previousMoveNumber = primaryWi.calculateNewWiMoveNumberPrev();
			String tpSlot = "S60241.1";
			Yard yard = ContextHelper.getThreadYard();
			LocPosition transferPoint = LocPosition.createLocPosition(LocTypeEnum.YARD, yard.getLocId(), yard.getLocGkey(), tpSlot, "");

			//add carmg WI to unit's visit
			WorkInstruction carmgWi = WorkInstruction.createOrUpdateWorkInstructionToPosition(uyv, previousMoveNumber, transferWq, transferPoint);
			assertNotNull("A new work instruction should have been created for the transfer", carmgWi);

		} finally {
			endHibernate();
		}

		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull(resultsModel);
		IAscMove initiatedMove = resultsModel.findFirstMoveForUnit("06XY000003");
		assertNotNull("An initiated move should have been created for 06XY000003", initiatedMove);
		assertMoveStartsWithinThreshold(initiatedMove, new Date(), 15);
	}

	/**
	 * This tests the scenario when the WI has an EMT, but the move was previously initiated and the window has not opened
	 * @throws Exception
	 */
	public void testPreviouslyAbortedCarmgWiEmtOutsideThreshold() throws Exception {

		// Same file as the within-threshold case. Pushing the EMT 60 minutes out below is what
		// closes the window here.
		final String filePath
				= "testdata/ascdata/carmg/singleTestCases/CarmgInitiatedOutboundMovesSaTestSuite.testNoUtrDispatchedWithinEmtThreshold.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		//simulate WI being aborted by adding a transfer work instruction
		startHibernateWithAscUser();
		try {
			//get work instruction for primary move
			IAscMove primaryMove = excelModel.findFirstMoveForUnit("06XY000003");
			Long primaryWiGkey = (Long) primaryMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction primaryWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, primaryWiGkey);

			assertNotNull("The primary work instruction for 06XY000003 should exist in the database", primaryWi);
			//set the EMT of primary WI to 60 minutes from now
			Long timePlus60Minutes = ArgoUtils.timeNow().getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES);
			primaryWi.setEstimatedMoveTime(new Date(timePlus60Minutes));
			//find or create the transfer work queue
			WorkQueue transferWq = InventoryTestUtils.findOrCreateWorkQueue(WorkQueue.getTransferWqName(), WqTypeEnum.YARD);

			//create transfer point position
			UnitYardVisit uyv = primaryWi.getWiUyv();
			Double previousMoveNumber = primaryWi.calculateNewWiMoveNumberPrev();
			String tpSlot = "S60241.1";
			Yard yard = ContextHelper.getThreadYard();
			LocPosition transferPoint = LocPosition.createLocPosition(LocTypeEnum.YARD, yard.getLocId(), yard.getLocGkey(), tpSlot, "");

			//add carmg WI to unit's visit
			WorkInstruction carmgWi = WorkInstruction.createOrUpdateWorkInstructionToPosition(uyv, previousMoveNumber, transferWq, transferPoint);
			assertNotNull("A new work instruction should have been created for the transfer", carmgWi);

		} finally {
			endHibernate();
		}

		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
		testResults.assertSuccess();
		assertFalse("An initiated move should not have been planned for 06XY000003", testResults.isSchedulingRequired());
	}

	/**
	 * Moves the UTR named by the unit's first move (TRANSPORT_ID_PROPERTY_KEY) to a yard position.
	 * The test fails if no Che with that short name exists in the thread yard. The position is
	 * built from the yard's bin model with an empty slot name and a 20-foot basic length.
	 */
	protected void updateUtrLastKnownPositionToYard(@NotNull String inUnitId, @NotNull IAscModel inModel) {
		//get the UTR name for the unit's move from the excel data
		IAscMove utrMove = inModel.findFirstMoveForUnit(inUnitId);
		String utrName = (String) utrMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");
		startHibernateWithAscUser();
		try {
			// get UTR by short name
			Yard yard = ContextHelper.getThreadYard();
			Che utr = Che.findCheByShortName(utrName, yard);
			assertNotNull("Could not obtain che object for " + utrName, utr);
			LocPosition yp = LocPosition.createYardPosition(yard, yard.getYrdBinModel(), "", EquipBasicLengthEnum.BASIC20, null);
			utr.setCheLastKnownLocPos(yp);
		} finally {
			endHibernate();
		}
	}
	/**
	 * Clears the estimated move time on the WI written for the unit's first move. The test fails
	 * if the move carries no WI gkey or if no WI exists for that gkey.
	 */
	protected void updateWiEmtForMove(@NotNull String inUnitId, @NotNull IAscModel inModel) {
		startHibernateWithAscUser();
		try {
			//get initiated WI from DB
			IAscMove initiatedMove = inModel.findFirstMoveForUnit(inUnitId);
			Long wiGkey = (Long) initiatedMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			assertNotNull("The move should have a work instruction gkey", wiGkey);
			// Hibernate get returns null for a missing row, and the next assertion turns that into
			// a test failure.
			WorkInstruction initiatedWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
			assertNotNull("The work instruction should exist in the database by gkey " + wiGkey, initiatedWi);
			//remove the EMT from the WI
			initiatedWi.setEstimatedMoveTime(null);

		} finally {
			endHibernate();
		}
	}
}
