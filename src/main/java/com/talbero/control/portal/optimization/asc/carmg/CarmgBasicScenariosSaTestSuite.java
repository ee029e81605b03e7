package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Scheduler tests driven by spreadsheet models. Each test reads a model, writes it to the database
 * for one block and checks that work instructions exist. It then runs the CARMG scheduler and
 * checks move counts by purpose, assigned CARMGs, start times or sequence order.
 */
public class CarmgBasicScenariosSaTestSuite extends BaseAscDataTestCase {

	public CarmgBasicScenariosSaTestSuite(String inS) {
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
	
	/**
	 * Checks the basic Carmg scheduler ability to start and schedule truck jobs to the CARMGs.
	 */
   	public void testCarmgOneDschOneRecv() throws Exception {
		final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgBasicScenariosSaTestSuite.testOneDschOneRecv.xlsx";

		// Going to build an ASC model from this excel file. Then output we want to search for a worker.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

		// Create block with jobs.
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// Fails before scheduling if setup left a move without a work instruction, keeping setup
		// gaps apart from scheduler failures.
		assertWorkInstructionWrittenForEachMove(excelModel);

		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);

		// Now we've got something to study.
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull(resultsModel);

		// Taken after the scheduler returns; the start-time thresholds below are measured from
		// this instant.
		Date date = new Date();


		// Find out which moves the ASC scheduler actually made.
		IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000003");
		IAscMove move2 = resultsModel.findFirstMoveForUnit("06XY000004");
		// Counted in the database for this block, so the check covers what the scheduler stored,
		// not only the results model.
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		assertTrue("C06XYE".equals(move1.getAssignedWorker().getNameKey()));
		assertTrue("C06XYW".equals(move2.getAssignedWorker().getNameKey()));
		assertMoveStartsWithinThreshold(move1, date, 15);
		assertMoveStartsWithinThreshold(move2, date, 15);;
	}


	/**
	 * Checks the basic Carmg scheduler ability to start and schedule truck jobs to the CARMGs.
	 */
	public void testCarmgOneLoadOneDlvr() throws Exception {

		final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgBasicScenariosSaTestSuite.testOneLoadOneDlvr.xlsx";

		// Going to build an ASC model from this excel file. Then output we want to search for a worker.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

		// Create block with jobs.
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);

		// Now we've got something to study.
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull(resultsModel);

		Date date = new Date();


		// Find out which moves the ASC scheduler actually made.
		IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000005");
		IAscMove move2 = resultsModel.findFirstMoveForUnit("06XY000006");
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertTrue("C06XYE".equals(move1.getAssignedWorker().getNameKey()));
		assertTrue("C06XYW".equals(move2.getAssignedWorker().getNameKey()));
		assertMoveStartsWithinThreshold(move1, date, 15);
		assertMoveStartsWithinThreshold(move2, date, 15);;
	}

	/**
	 * Checks the basic Carmg scheduler ability to start and schedule truck jobs to the CARMGs.
	 */
	public void testCarmgTwoLoadsOneRecv() throws Exception {
		final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgBasicScenariosSaTestSuite.testCarmgTwoLoadsOneRecv.xlsx";

		// Going to build an ASC model from this excel file. Then output we want to search for a worker.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

		// Create block with jobs.
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);

		// Now we've got something to study.
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull(resultsModel);

		Date date = new Date();


		// Find out which moves the ASC scheduler actually made.
		IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000003");
		IAscMove move2 = resultsModel.findFirstMoveForUnit("06XY000004");
		IAscMove move3 = resultsModel.findFirstMoveForUnit("06XY000005");
		// 2 TRANSFER_OUT plus 1 TRANSFER_IN matches the three units checked below.
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		assertTrue("C06XYE".equals(move1.getAssignedWorker().getNameKey()));
		assertTrue("C06XYW".equals(move2.getAssignedWorker().getNameKey()));
		assertTrue("C06XYW".equals(move3.getAssignedWorker().getNameKey()));
		assertMoveStartsWithinThreshold(move1, date, 15);
		// 06XY000004 and 06XY000005 are both on C06XYW and only one can be its first job, so
		// either may be the one within the threshold.
		assertEitherMoveStartsWithinThreshold(move2, move3, date, 15);;
	}

	/**
	 * Checks the basic Carmg scheduler ability to start and schedule truck jobs to the CARMGs.
	 */
	public void testCarmgTwoLoadsTwoRecvOneDlvr() throws Exception {
		final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgBasicScenariosSaTestSuite.testCarmgTwoLoadsTwoRecvOneDlvr.xlsx";

		// Going to build an ASC model from this excel file. Then output we want to search for a worker.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

		// Create block with jobs.
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);

		// Now we've got something to study.
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull(resultsModel);

		Date date = new Date();


		// Find out which moves the ASC scheduler actually made.
		assertAscMoveCountInDatabase(3, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

		// Ensure CARMG movese got assigned.
		IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000004");
		IAscMove move2 = resultsModel.findFirstMoveForUnit("06XY000005");
		assertTrue("C06XYW".equals(move1.getAssignedWorker().getNameKey()));
		assertTrue("C06XYW".equals(move2.getAssignedWorker().getNameKey()));
		// Only 06XY000005 must start within the threshold; 06XY000004 on the same CARMG is checked
		// for its worker only.
		assertMoveStartsWithinThreshold(move2, date, 15);


		// Ensure CARMG,CC movese got assigned.
		IAscMove move3 = resultsModel.findFirstMoveForUnit("06XY000003");
		IAscMove move4 = resultsModel.findFirstMoveForUnit("06XY000006");
		assertTrue("C06XYE".equals(move3.getAssignedWorker().getNameKey()));
		assertTrue("C06XYE".equals(move4.getAssignedWorker().getNameKey()));
		// Only 06XY000003 is checked for start time; 06XY000006 on C06XYE is checked for its
		// worker only.
		assertMoveStartsWithinThreshold(move3, date, 15);
	}


	/**
	 * Checks the basic Carmg scheduler ability to start and schedule truck jobs to the CARMGs.
	 */
	public void testCarmgTwoSetLoadsOneDsch() throws Exception {

        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgBasicScenariosSaTestSuite.testCarmgTwoSetLoadsOneDsch.xlsx";

        // Going to build an ASC model from this excel file. Then output we want to search for a worker.
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        // Create block with jobs.
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        // modify the events
        this.startHibernateWithAscUser();
        try {
            // Backdates the AYDR event of UTR001 by 60 seconds, so it reads as a minute old when
            // the scheduler runs. For example, a now of 1,000,000 ms is stored as 940,000 ms.
            long timePriorToNow = new java.util.Date().getTime() - TimeUnit.SECONDS.toMillis(60);
            EcEvent rayDockEventUtr001 = findEcEvent("UTR001", "AYDR");
            rayDockEventUtr001.setEceventTimestamp(new Date(timePriorToNow));
        } finally {
            this.endHibernate();
        }

        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);

        // Now we've got something to study.
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        Date date = new Date();


        // Find out which moves the ASC scheduler actually made.
        assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

        IAscMove move3 = resultsModel.findFirstMoveForUnit("06XY000003");
        IAscMove move4 = resultsModel.findFirstMoveForUnit("06XY000004");
        IAscMove move5 = resultsModel.findFirstMoveForUnit("06XY000005");
        IAscMove move6 = resultsModel.findFirstMoveForUnit("06XY000006");
        // Either 06XY000005 or 06XY000006 may be the one starting within the threshold.
        assertEitherMoveStartsWithinThreshold(move5, move6, date, 15);
        // "< 5" accepts sequence positions 1 to 4, and the tests below treat 1 as first. The four
        // units may come in any order, but each must be within the first four. 4 TRANSFER_OUT plus
        // 1 TRANSFER_IN gives five moves in all.
        assertTrue("06XY000003 should be one of the first four sequenced moves", move3.getAssignedSequence() < 5);
        assertTrue("06XY000004 should be one of the first four sequenced moves", move4.getAssignedSequence() < 5);
        assertTrue("06XY000005 should be one of the first four sequenced moves", move5.getAssignedSequence() < 5);
        assertTrue("06XY000006 should be one of the first four sequenced moves", move6.getAssignedSequence() < 5);
    }

	/**
	 * Checks the basic Carmg scheduler ability to start and schedule truck jobs to the CARMGs.
	 */
	public void testCarmgDischVsLoadInDifferentBay() throws Exception {

        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgBasicScenariosSaTestSuite.testCarmgLateLoadPreferred.xlsx";

        // Going to build an ASC model from this excel file. Then output we want to search for a worker.
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        // Create block with jobs.
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

			// modify the decking penalty & the events

        sessionForYard1111().invokeRunnable(() -> {
            Map<String, String> updatedPenaltiesMap = new HashMap<>();
            // Penalty values are passed as strings keyed by penalty name; TIMRHO is set to "15".
            updatedPenaltiesMap.put("TIMRHO", "15");
            ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

            // All three events get the same timestamp, so event time does not separate the UTR001
            // collection from the UTR002 and UTR003 arrivals.
            Date timeNow = ArgoUtils.timeNow();
            EcEvent loadArrivalEcEvent = findEcEvent("UTR001", "AYCO");
            loadArrivalEcEvent.setEceventTimestamp(timeNow);

            EcEvent arrivalEvent = findEcEvent("UTR002", "AYDR");
            arrivalEvent.setEceventTimestamp(timeNow);
            arrivalEvent = findEcEvent("UTR003", "AYDR");
            arrivalEvent.setEceventTimestamp(timeNow);
        });

			// The same provider is passed to the scheduler, so model logging applies to this run.
			AscTestConfigurationProvider configurationProvider = getCarmgConfigProvider();
			configurationProvider.setModelLoggingEnabled(true);


		// UTR001 is placed at S60281 in ATROWTOCOLLECTCNTR before the run, so the scheduler sees
		// it waiting at that slot.
		parkUtrAtTp("UTR001", "S60281", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey,configurationProvider);

			// Now we've got something to study.
			testResults.assertSuccess();
			IAscModel resultsModel = testResults.getResultsModel();
			assertNotNull(resultsModel);

			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
			assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
			IAscMove move3 = resultsModel.findFirstMoveForUnit("06XY000003");
			IAscMove move7 = resultsModel.findFirstMoveForUnit("06XY000007");
		// Expected order: 06XY000007 is sequenced first and 06XY000003 second. 1 TRANSFER_OUT plus
		// 2 TRANSFER_IN makes three moves.
		assertTrue("06XY000007 should be the first  sequenced moves", move7.getAssignedSequence() == 1);
			assertTrue("06XY000003 should be the second in the sequenced moves", move3.getAssignedSequence() == 2);
	}

	/**
	 * Checks the basic Carmg scheduler ability to start and schedule truck jobs to the CARMGs.
	 */
	public void testCarmgDischVsLoadCarmgInLoadBay() throws Exception {

		// Uses the same spreadsheet as testCarmgDischVsLoadInDifferentBay. This test also moves
		// C06XYE onto the start slot of 06XY000003 before the run, and expects the same order.
		final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgBasicScenariosSaTestSuite.testCarmgLateLoadPreferred.xlsx";

		// Going to build an ASC model from this excel file. Then output we want to search for a worker.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

		// Create block with jobs.
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		//Find the load bay slot
		IAscMove move3 = excelModel.findFirstMoveForUnit("06XY000003");
		IWorker worker = (IWorker)excelModel.getWorkers().findByNameKey("C06XYE");


		this.startHibernateWithAscUser();
		// The start waypoint becomes a slot string at 20-foot basic length, matching the length
		// used for the CHE position below.
		String loadBaySlot = AscTestUtils.lookupSlotString(move3.getStartWaypoint(), EquipBasicLengthEnum.BASIC20);
		//Move the worker to that slot
		Che che = Che.findCheByShortName(worker.getNameKey(), ContextHelper.getThreadYard());
		// Stops the test here if the spreadsheet names a CARMG that the database has no CHE for.
		assertNotNull("Expecting to find a CHE with short name " + worker.getNameKey(), che);
		LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), loadBaySlot, null, EquipBasicLengthEnum.BASIC20, true);
		che.setCheLastKnownLocPos(pos);
		this.endHibernate();

		// modify the events
		this.startHibernateWithAscUser();
		try {
			Date timeNow = ArgoUtils.timeNow();
			EcEvent loadArrivalEcEvent = findEcEvent("UTR001", "AYCO");
			loadArrivalEcEvent.setEceventTimestamp(timeNow);

			EcEvent arrivalEvent = findEcEvent("UTR002", "AYDR");
			arrivalEvent.setEceventTimestamp(timeNow);
			arrivalEvent = findEcEvent("UTR003", "AYDR");
			arrivalEvent.setEceventTimestamp(timeNow);
		} finally {
			this.endHibernate();
		}

        AscTestConfigurationProvider configurationProvider = getCarmgConfigProvider();
        configurationProvider.setModelLoggingEnabled(true);


		parkUtrAtTp("UTR001", "S60281", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey,configurationProvider);

		// Now we've got something to study.
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull(resultsModel);

		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		// Re-read from the results model; the earlier value came from the spreadsheet model, not
		// from the scheduler output.
		move3 = resultsModel.findFirstMoveForUnit("06XY000003");
		IAscMove move7 = resultsModel.findFirstMoveForUnit("06XY000007");
		assertTrue("06XY000007 should be the first  sequenced moves", move7.getAssignedSequence() == 1);
		assertTrue("06XY000003 should be the second in the sequenced moves", move3.getAssignedSequence() == 2);
	}

	/**
	 * Checks the basic Carmg scheduler ability to start and schedule truck jobs to the CARMGs.
	 */
	public void testCarmgTwoSetLoadsOneRecvSameBay() throws Exception {

        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgBasicScenariosSaTestSuite.testCarmgTwoSetLoadsOneRecvSameBay.xlsx";

        // Going to build an ASC model from this excel file. Then output we want to search for a worker.
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        // Create block with jobs.
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);

        // Now we've got something to study.
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        Date date = new Date();


        // Find out which moves the ASC scheduler actually made.
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        // Only 06XY000003 is checked beyond the counts: it must start within 15 of now.
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

        IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000003");
        assertMoveStartsWithinThreshold(move1, date, 15);
    }


	/**
	 * Checks the basic Carmg scheduler ability to start and schedule truck jobs to the CARMGs.
	 */
	public void testCarmgTwoSetsOfLoad() throws Exception {

        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgBasicScenariosSaTestSuite.testCarmgTwoSetsOfLoads.xlsx";

        // Going to build an ASC model from this excel file. Then output we want to search for a worker.
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        // Create block with jobs.
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);

        // Now we've got something to study.
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        Date date = new Date();


        // Find out which moves the ASC scheduler actually made.
        assertAscMoveCountInDatabase(5, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000003");
        IAscMove move2 = resultsModel.findFirstMoveForUnit("06XY000004");
        IAscMove move3 = resultsModel.findFirstMoveForUnit("06XY000005");
        assertTrue("C06XYW".equals(move1.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move2.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move3.getAssignedWorker().getNameKey()));
        IAscMove move4 = resultsModel.findFirstMoveForUnit("06XY000006");
        IAscMove move5 = resultsModel.findFirstMoveForUnit("06XY000007");
        assertTrue("C06XYE".equals(move4.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move5.getAssignedWorker().getNameKey()));
        assertMoveStartsWithinThreshold(move3, date, 15);
        assertMoveStartsWithinThreshold(move5, date, 15);
    }
	/**
	 * Checks the basic Carmg scheduler ability to start and schedule truck jobs to the CARMGs.
	 */
	public void testCarmgOngoingMovesWithNewJobs() throws Exception {

        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgBasicScenariosSaTestSuite.testCarmgOngoingMovesWithNewJobs.xlsx";

        // Going to build an ASC model from this excel file. Then output we want to search for a worker.
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        // Create block with jobs.
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);

        // Now we've got something to study.
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        Date date = new Date();


        // Find out which moves the ASC scheduler actually made.
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

        IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000003");
        IAscMove move2 = resultsModel.findFirstMoveForUnit("06XY000006");
        assertTrue("C06XYE".equals(move1.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move2.getAssignedWorker().getNameKey()));
        // Measured from move1's end time, not from now. Both moves are on C06XYE, so the new job
        // must start within 60 of the ongoing one finishing.
        assertMoveStartsWithinThreshold(move2, move1.getEndTime(), 60);

        IAscMove move3 = resultsModel.findFirstMoveForUnit("06XY000004");
        IAscMove move4 = resultsModel.findFirstMoveForUnit("06XY000005");
        assertTrue("C06XYW".equals(move3.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move4.getAssignedWorker().getNameKey()));
        // The other CARMG's move is measured from now, since C06XYW has no earlier move checked
        // here.
        assertMoveStartsWithinThreshold(move3, date, 15);

    }

	/**
     * Helper to park a UTR at a TP for testing.
      */
	private void parkUtrAtTp(String inUtrCheName, String inTpSlot, CheJobStepStateEnum inCheJobStepStateEnum) throws BizViolation {

		// Opens a yard 1111 session. The UTR's position and job step state are set inside it and
		// committed by endHibernate.
		this.startHibernateAtYard1111();
		Che che = Che.findCheByShortName(inUtrCheName, ContextHelper.getThreadYard());
		// Built at 40-foot basic length, unlike the 20-foot slot used to place the CARMG.
		LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inTpSlot, null, EquipBasicLengthEnum.BASIC40, true);
		che.setCheLastKnownLocPos(pos);
		che.setCheJobStepStateEnum(inCheJobStepStateEnum);
		this.endHibernate();
	}

	private static final Logger LOGGER = Logger.getLogger(CarmgBasicScenariosSaTestSuite.class);

}
