/*
 * Runs the ASC rehandle reader and scheduler against spreadsheet archives and checks the moves
 * they produce. Each test looks up an xlsx path by key, reads an imminent-dispatch model from it
 * and writes that model to the database, which returns the key of a StackBlock. It then reshapes
 * that block's stack statuses inside a Hibernate session, reads the model back and often runs the
 * scheduler. Assertions cover move counts, rehandle purpose and end bay and cell, and how moves
 * split between the workers named by HS_ASC_KEY and LS_ASC_KEY. Decking penalties are set in their
 * own session before the model is written. Some tests count rehandle decker calls through the
 * config provider they pass in.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscRehandleFinderComponent;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.deckingengine.AbstractRiseDecker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Unit tests for AutoTwin data archives turned into ASC models.
 */
public class AscidRehandle2SaTestSuite extends BaseAscDataTestCase {
	/**
	 * Shared class logger; the tests use it only for debug output of per-worker move counts and
	 * rehandle end columns.
	 */
	private static final Logger LOGGER = Logger.getLogger(AscidRehandle2SaTestSuite.class);

	/**
	 * Hands the test name straight to the base data test case.
	 */
	public AscidRehandle2SaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		// The base fixture is set up first, and only then is the key-to-archive map rebuilt, so
		// every test starts from the same set of keys.
		super.setUp();
		createDataPathMap();
	}

	protected void createDataPathMap(){
		// Each call replaces the whole map, so only the keys put below are present after setUp.
		_dataPathMap = new HashMap<String, String>();

		// Rehandle stuff
		_dataPathMap.put("test71", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.test71.xlsx");
		_dataPathMap.put("test72", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.test72.xlsx");
		_dataPathMap.put("test740", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.test740.xlsx");
		_dataPathMap.put("test74", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.test74.xlsx");
		_dataPathMap.put("test76a", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.test76a.xlsx");
		_dataPathMap.put("test76a0", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.test76a0.xlsx");
		_dataPathMap.put("testRehandleFTD", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testRehandleFTD.xlsx");
		_dataPathMap.put("testRhdlRedeck", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testRhdlRedeck.xlsx");
		_dataPathMap.put("testExistingRehandleFTD", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testRhdlRedeck.xlsx");
		_dataPathMap.put("testRhdlBetween2Loads", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testRhdlBetween2Loads.xlsx");
		_dataPathMap.put("testRhdlAbove2Loads", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testRhdlAbove2Loads.xlsx");

		_dataPathMap.put("testSingle120", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testSingle120.xlsx");// test taken directly from AS 12 0 case  - proven rehandle 
		_dataPathMap.put("testSingle12", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testSingle12.xlsx");// test taken directly from AS 12 case5
		_dataPathMap.put("testNoSTKFET", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testNoSTKFET.xlsx");// test taken directly from AS 11 case3
		_dataPathMap.put("testRehandleFeasibleByOneCrane", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testRehandleFeasibleByOneCrane.xlsx");// test taken directly from AS 13 case3  Note - this test is proven rehandle

		// small tests
		_dataPathMap.put("testSingle12a", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testSingle12a.xlsx");// test modeled on AS 12
		_dataPathMap.put("testSingle12b", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testSingle12.xlsx");// test modeled on AS 12a
		_dataPathMap.put("testSingle12c", "testdata/ascdata/id/singleTestCases/RehandleSaTestSuite.testSingle12c.xlsx");// test modeled on AS 12a
	}


	/**
	 * TEST71
	 * Test single rehandle AS case4
	 */
	public void test71() throws Exception {
		// The archive path is looked up before any session is opened, because reading the model
		// does not need one.
		String filePath = getDataPathForTest("test71");
		// Penalty setup runs in its own session, and the finally block closes that session even if
		// setup throws.
		startHibernateWithUser(getUserContext());
		try {

			ControlTestUtils.setupDeckingPenalties();
		} finally {
			endHibernate();
		}

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		// The returned key identifies the stack block the model was written into; it is loaded
		// below as a StackBlock and passed to the reader and scheduler.
		Serializable blockGkey = writeModelToDatabase(model);

		// Now set some stack slots blocked
		startHibernateWithUser(getUserContext());
		try {
			// Edit yard slots to make yard configuration same as in archive
			StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

			// purge existing blocks and create new blocks
			YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
			// The whole block is purged first, and then only rows START_CHE_ZONE_INTERSECTION to
			// END_CHE_ZONE_INTERSECTION (5 to 40) get the status string, across every column. Rows
			// below 5 and above 40 stay open.
			YardTestUtils.findOrCreateStackStatusForRange(block, START_CHE_ZONE_INTERSECTION, END_CHE_ZONE_INTERSECTION, block.getMinColumn(), block.getMaxColumn(), "X     ");

		} finally {
			endHibernate();
		}
		// Printing uses the model read from the archive, not the database copy that is read next.
		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);

		// The model is read back only after the slot edits are committed, so the reader sees the
		// blocked rows 5 to 40.
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		// getOnlyElement fails unless the reader produced exactly one move, and that move must be
		// a rehandle of unit 01XYRHDL02.
		IAscMove ascMove = Iterables.getOnlyElement(dbModel.getMoves());
		assertTrue(WaMovePurposeEnum.REHANDLE.equals(ascMove.getMovePurpose()));
		assertTrue(_rhdlMove1UnitID2.equals(ascMove.getUnit().getUnitId()));

		// The provider is kept in a variable so that its rehandle finder component can be asked
		// afterwards how often the decker ran.
		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();
		// Only the two named workers are checked and any other worker is ignored: the high side
		// must get nothing, and the low side must get exactly the one rehandle.
		for (IAscWorker worker : workers) {
			if (HS_ASC_KEY.equals(worker.getNameKey())) {
				assertTrue(worker.getAssignedMoves().isEmpty());
			} else if (LS_ASC_KEY.equals(worker.getNameKey())) {
				assertTrue(worker.getAssignedMoves().size() == 1);
			}
		}
		// The decker must have run exactly once across both the read and the scheduling.
		assertEquals("unexpected number of calls to the rehandle decker", 1,
				configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());
	}


	/**
	 * TEST72
	 * Rehandle bay complete AS case fifteen
	 */
	public void test72() throws Exception {
		// This test sets no decking penalties and edits no slots, so the block keeps whatever
		// statuses writing the model produced.
		String filePath = getDataPathForTest("test72");
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();
		// The results must hold three moves. The high worker must get two of them, while the low
		// worker's count is only logged.
		assertEquals("unexpected number of moves", 3, resultsModel.getMoves().size());
		IAscWorker lowWorker = workers.findByNameKey(LS_ASC_KEY);
		IAscWorker highWorker = workers.findByNameKey(HS_ASC_KEY);
		LOGGER.debug("#moves assigned to high worker = " + highWorker.getAssignedMoves().size());
		LOGGER.debug("#moves assigned to low worker = " + lowWorker.getAssignedMoves().size());
		assertEquals("unexpected number of moves assigned to " + highWorker, 2, highWorker.getAssignedMoves().size());
		// The decker must be invoked exactly once for this read and schedule.
		assertEquals("unexpected number of calls to the rehandle decker", 1,
				configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());
	}


	/**
	 * TEST740
	 * Test move-to-a-rehandle-waypoint AS case 17
	 */
	public void test740() throws Exception {
		// The archive for AS case 17 is read after penalties are set up in a separate session.
		String filePath = getDataPathForTest("test740");
		startHibernateWithUser(getUserContext());
		try {

			ControlTestUtils.setupDeckingPenalties();
		} finally {
			endHibernate();
		}

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		startHibernateWithUser(getUserContext());
		try {
			// Edit yard slots to make yard configuration same as in archive
			StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

			// purge existing blocks
			YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());

		} finally {
			endHibernate();
		}
		// Hibernate ends

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);

		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		// The reader must produce exactly two moves before any scheduling.
		assertEquals(2, ascMoves.size());

		// No provider is passed here, so the decker count is not checked in this test.
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();
		for (IAscWorker worker : workers) {
			if (HS_ASC_KEY.equals(worker.getNameKey())) {
				// The high worker must do both loads in assigned order, 01XYLOAD02 first and then
				// 01XYLOAD01, and the low worker must stay idle.
				assertTrue(worker.getAssignedMoves().size() == 2);
				IAscMove move = worker.getAssignedMoves().get(0);
				assertTrue(_loadMove1UnitID2.equals(move.getUnit().getUnitId()));
				move = worker.getAssignedMoves().get(1);
				assertTrue(_loadMove1UnitID1.equals(move.getUnit().getUnitId()));
			} else if (LS_ASC_KEY.equals(worker.getNameKey()))
				assertTrue(worker.getAssignedMoves().isEmpty());
		}
	}


	/**
	 * TEST74
	 * Rehandle bay complete AS case 19
	 */
	public void test74() throws Exception {
		// AS case 19: penalties are set, the model is written, and all slot statuses are cleared
		// before reading.
		String filePath = getDataPathForTest("test74");

		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		endHibernate();

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		startHibernateWithUser(getUserContext());

		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

		// Clear any stack slot blocks
		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());

		endHibernate();

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);

		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		IndexSet<IAscMove> ascMoves = dbModel.getMoves();

		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();

		for (IAscWorker worker : workers) {
			if (HS_ASC_KEY.equals(worker.getNameKey())) {
				// Each named worker must end with exactly two assigned moves; their order and
				// units are not checked.
				assertTrue(worker.getAssignedMoves().size() == 2);
				IAscMove move = worker.getAssignedMoves().get(0);
			} else if (LS_ASC_KEY.equals(worker.getNameKey()))
				assertTrue(worker.getAssignedMoves().size() == 2);
		}
	}


	/* TEST76A
	     * Rehandle bay complete AS case 4
	     */
	public void test76a() throws Exception {
		// Four moves are expected. The high worker must do the 01XYINTR03 move, then 01XYLOAD01,
		// then 01XYLOAD02 in that order, and the low worker's single move is also for 01XYLOAD01.
		// That unit therefore has moves on both workers.
		runTest76VariantLogic(getDataPathForTest("test76a"),4,
				Arrays.asList(_intrMove1UnitID,_loadMove1UnitID1,_loadMove1UnitID2),
				Arrays.asList(_loadMove1UnitID1));
	}



	/*
	 * TEST76A0
	 * Rehandle bay complete AS case 0
     */
	public void test76a0() throws Exception {
		// The same setup with three moves: the high worker does all three in the same order, and
		// the empty list requires the low worker to get none.
		runTest76VariantLogic(getDataPathForTest("test76a0"),3,
				Arrays.asList(_intrMove1UnitID,_loadMove1UnitID1,_loadMove1UnitID2),
				Collections.<String>emptyList());
	}


	/**
	 * Shared flow for the two case-76 archives. It sets penalties, writes the model and blocks
	 * everything except row 4 and row 24 in column 1. It then checks the reader's move count and
	 * schedules, and compares each worker's assigned moves by position with the expected unit
	 * lists.
	 */
	private void runTest76VariantLogic(@NotNull String inFilePath
			, int inExpectedMoves, @NotNull List<String> inExpectedHighWorkerUnitsOrdered, @NotNull List<String> inExpectedLowWorkerUnitsOrdered
	) throws Exception {
		String filePath = inFilePath;
		startHibernateWithUser(getUserContext());
		try {
			ControlTestUtils.setupDeckingPenalties();

		} finally {
			endHibernate();
		}

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		// Now set some stack slots blocked
		tempBlockAllExceptSuppliedRanges(blockGkey,getBlockRangesToUnblockForTest76());

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);

		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		// The count applies to the reader's model, before the scheduler adds or reorders anything.
		assertEquals(inExpectedMoves, ascMoves.size());

		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();


		for (IAscWorker worker : workers) {
			if (HS_ASC_KEY.equals(worker.getNameKey())) {
				// Sizes are compared before positions, so the index lookups in
				// assertAssignedMoveForUnit never run past the end of the assigned list.
				assertEquals(inExpectedHighWorkerUnitsOrdered.size()
						, worker.getAssignedMoves().size()
				);

				assertAssignedMoveForUnit(worker,inExpectedHighWorkerUnitsOrdered);

			} else if (LS_ASC_KEY.equals(worker.getNameKey())) {

				assertEquals(inExpectedLowWorkerUnitsOrdered.size()
						, worker.getAssignedMoves().size()
				);

				assertAssignedMoveForUnit(worker,inExpectedLowWorkerUnitsOrdered);
			}

		}

	}


	/**
	 * Two single-slot ranges, row 4 column 1 and row 24 column 1, that stay open after
	 * tempBlockAllExceptSuppliedRanges blocks the rest of the block.
	 */
	protected List<BlockRange> getBlockRangesToUnblockForTest76() {
		return Arrays.asList(
				// to create the rehandles for this test
				new BlockRange(null, 4, 4, 1, 1, 0, 0),
				// leave the move-to-rehandle open, in case the same worker both picks up and puts down.
				new BlockRange(null, 24, 24, 1, 1, 0, 0)
		);
	}


	/**
	 * TEST TESTRHDLFTD
	 * Rehandle FTD
	 */
	public void testRehandleFTD() throws Exception {
		// The FTD case: penalties are set, the model is written, and then every slot in the block
		// is blocked.
		String filePath = getDataPathForTest("testRehandleFTD");
		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		endHibernate();
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		// Now set some stack slots blocked
		startHibernateWithUser(getUserContext());
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

		// The purge and refill cover the block's full row and column extent, so no open slot
		// remains for a rehandle to land in.
		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		// Now fill up all the blocks so that rehandles are not possible
		YardTestUtils.findOrCreateStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn(), "X     ");

		endHibernate();

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// The provider goes to the reader rather than to the scheduler, because this test never
		// schedules and the decker count covers only the read.
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey, configProvider);

		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		// With nowhere to put a rehandle, the reader must produce no moves at all, even though the
		// decker is still invoked exactly once.
		assertEquals(0, ascMoves.size());
		assertEquals("unexpected number of calls to the rehandle decker", 1,
				configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());
	}




	/**
	 * TEST testRhdlRedeck
	 * Nested rise in a rehandle decker
	 */
	public void testRhdlRedeck() throws Exception {
		// DEBUG logging on the rise decker makes the nested rise it performs for this case visible
		// in the output.
		Logger.getLogger(AbstractRiseDecker.class).setLevel(Level.DEBUG);
		String filePath = getDataPathForTest("testRhdlRedeck");
		// PersistenceTemplate runs the callback in a transaction and returns a MessageCollector;
		// the assertion afterwards requires it to hold no messages.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = (MessageCollector) pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
			ControlTestUtils.setupDeckingPenalties();
			Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
			// TIMRHO is overridden to "10" after the default penalties have been set up in the
			// same transaction.
			updatedPenaltiesMap.put("TIMRHO", "10");
			ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
			}
		});

		assertFalse("testRhdlRedeck(): 1", msg.containsMessage());
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		msg = (MessageCollector) pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
			// blockGkey is read from inside the anonymous callback, so it must not be reassigned
			// in this method.
			StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
			// Clear any stack slot blocks
			YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
			}
		});

		assertFalse("testRhdlRedeck(): 2", msg.containsMessage());
		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey, configProvider);
		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		// The reader must produce two moves, including at least one rehandle. Every rehandle must
		// end in the same bay index it starts in, meaning the redeck stays within the bay.
		assertEquals(2, ascMoves.size());
		boolean foundRehandle = false;
		for (IAscMove move : ascMoves) {
			if (WaMovePurposeEnum.REHANDLE.equals(move.getMovePurpose())) {
				foundRehandle = true;
				assertTrue(move.getEndWaypoint().getCoordinates().getBayIndex() == move.getStartWaypoint().getCoordinates().getBayIndex());
			}
		}
		assertEquals(true, foundRehandle);
		// A single decker invocation is expected, even with the nested rise.
		assertEquals("unexpected number of calls to the rehandle decker", 1,
				configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());

	}


	/**
	 * TEST EXISTINGRHDLFTD
	 * Rehandle FTD - existing move
	 * This turned into a test of no moves
	 */
	public void testExistingRehandleFTD() throws Exception {
		// The same full-block setup as testRehandleFTD: every slot is blocked, so the reader must
		// return zero moves. No provider is passed, so the decker count is not checked.
		String filePath = getDataPathForTest("testExistingRehandleFTD");
		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		endHibernate();


		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);


		// Now set some stack slots blocked
		startHibernateWithUser(getUserContext());
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

		// Purge and then refill over the full extent, leaving no free slot.
		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		// Now fill up all the blocks so that rehandles are not possible
		YardTestUtils.findOrCreateStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn(), "X     ");
		endHibernate();
		// Hibernate ends

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);


		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		assertEquals(0, ascMoves.size());

    }


/**
 * TEST testRhdlBetween2Loads
 * We expect to see a rehandle that exits the stack between 2 loads
 */
	public void testRhdlBetween2Loads() throws Exception {
		// Neither penalties nor slot edits are applied; the model goes straight from the archive
		// to the scheduler.
		String filePath = getDataPathForTest("testRhdlBetween2Loads");
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		assertEquals("unexpected number of moves", 3, resultsModel.getMoves().size());
		// The moves are copied into a list because sorting needs a mutable list, and the model's
		// move collection is left untouched.
		List<IAscMove> sortedMoves = Lists.newLinkedList(resultsModel.getMoves());
		// When sorted by start time, the rehandle of 01XYRHDL03 must fall between 01XYLOAD02 and
		// 01XYLOAD01.
		Collections.sort(sortedMoves,IAscMove.ASCENDING_START_TIME);

		assertEquals(sortedMoves.get(0).getUnit().getUnitId(), "01XYLOAD02");
		assertEquals(sortedMoves.get(1).getUnit().getUnitId(), "01XYRHDL03");
		assertEquals(sortedMoves.get(2).getUnit().getUnitId(), "01XYLOAD01");


    }

/**
 * TEST testRhdlAbove2Loads
 * We expect a rehandle that exits the stack above 2 loads
 */
	public void testRhdlAbove2Loads() throws Exception {
		String filePath = getDataPathForTest("testRhdlAbove2Loads");
		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		endHibernate();


		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		startHibernateWithUser(getUserContext());
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

		// Clear any stack slot blocks
		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());

		endHibernate();
		// Hibernate ends

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);


		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		// With all slots cleared, the reader must yield three moves.
		assertEquals(3, ascMoves.size());


		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();

		// Exactly one of the scheduled moves may be a rehandle.
		assertEquals("unexpected number of rehandles", countRehandles(resultsModel), 1);

		for (IAscWorker worker : workers) {
			if (HS_ASC_KEY.equals(worker.getNameKey())) {
				// The high worker must carry both loads.
				assertWorkerHandlesUnit(worker,_loadMove1UnitID2 );

				assertWorkerHandlesUnit(worker,_loadMove1UnitID1 );

				// Also make sure the unit IDs are in the correct order
				int s1 = resultsModel.findFirstMoveForUnit(_loadMove1UnitID2).getAssignedSequence();
				int s2 = resultsModel.findFirstMoveForUnit(_loadMove1UnitID1).getAssignedSequence();
				assertTrue("moves out of sequence",s1+1 == s2);
			}
		}
	}

/**
 * testSingle120
 *
 * test taken directly from AS 12 0 case  - proven rehandle
 */
	public void testSingle120() throws Exception {
		String filePath = getDataPathForTest("testSingle120");

		// The two load target slots are row 15 column 1 and row 15 column 5; they are the only
		// slots reopened after the whole block is blocked.
		long firstLoadRow = 15;

		long firstLoadCol = 1;

		long secongLoadRow = 15;

		long secondLoadCol = 5;



		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		endHibernate();


		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		// Now set some stack slots blocked
		startHibernateWithUser(getUserContext());
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		// Now fill up all the blocks so that rehandles are not possible
		YardTestUtils.findOrCreateStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn(), "X     ");
		// Now unblock the two target positions
		YardTestUtils.purgeStackStatusForRange(block,firstLoadRow, firstLoadRow, firstLoadCol, firstLoadCol);
		YardTestUtils.purgeStackStatusForRange(block,secongLoadRow, secongLoadRow, secondLoadCol, secondLoadCol);
		endHibernate();
		// Hibernate ends

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);


		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		// The reader must produce three moves for the AS 12 0 case.
		assertEquals(3, ascMoves.size());


		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();
		for (IAscWorker worker : workers) {
			if (HS_ASC_KEY.equals(worker.getNameKey())) {
				// A high worker carrying 01XYLOAD01 requires rehandle units 01XYRHDL04 and
				// 01XYRHDL03 to have moves. One carrying 01XYLOAD02 requires 01XYRHDL06 and
				// 01XYRHDL05. A high worker with neither load fails. The rehandle checks look at
				// the whole results model, not at this worker's moves.
				if (workerHandlesUnit(worker, _loadMove1UnitID1)) {
					// Assert the rehandle of a pair was assigned to 4 and 3
					assertAtLeastOneMoveForUnit(_rhdlMove1UnitID4, resultsModel);
					assertAtLeastOneMoveForUnit(_rhdlMove1UnitID3, resultsModel);
				} else if (workerHandlesUnit(worker, _loadMove1UnitID2)) {
					assertAtLeastOneMoveForUnit(_rhdlMove1UnitID6, resultsModel);
					assertAtLeastOneMoveForUnit(_rhdlMove1UnitID5, resultsModel);
				} else {
					fail("worker should have at least one load move: " + worker);
				}
			}
		}
	}


/*
 * testNoSTKFET
 * test taken directly from AS 11 case3
 *
 */
	public void testNoSTKFET() throws Exception {
		String filePath = getDataPathForTest("testNoSTKFET");

		// Row 15 is reopened at columns 1, 5 and 4 for the loads, and row 7 column 1 is reopened
		// as the one empty stack outside row 15.
		long firstLoadRow = 15;

		long emptyStackRow = 7;

		long firstLoadCol = 1;

		long secondLoadCol = 5;

		long thirdLoadCol = 4;
		long emptyStackCol = 1;


		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		endHibernate();


		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		// Now set some stack slots blocked
		startHibernateWithUser(getUserContext());
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		// Now fill up all the blocks so that rehandles are not possible
		YardTestUtils.findOrCreateStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn(), "X     ");
		// Now unblock the target positions
		YardTestUtils.purgeStackStatusForRange(block,firstLoadRow, firstLoadRow, firstLoadCol, firstLoadCol);
		YardTestUtils.purgeStackStatusForRange(block,firstLoadRow, firstLoadRow, secondLoadCol, secondLoadCol);
		YardTestUtils.purgeStackStatusForRange(block,firstLoadRow, firstLoadRow, thirdLoadCol, thirdLoadCol);
		// make an empty stack
		YardTestUtils.purgeStackStatusForRange(block,emptyStackRow, emptyStackRow, emptyStackCol, emptyStackCol);
		endHibernate();
		// Hibernate ends

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);


		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		// Exactly one rehandle must exist both in the reader's model and after scheduling, so the
		// scheduler neither adds nor drops one.
		assertEquals("expected one rehandle", 1, countRehandles(dbModel));

		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		// Four moves are expected from the reader for AS 11 case 3.
		assertEquals(4, ascMoves.size());


		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		assertEquals("expected one rehandle", 1, countRehandles(resultsModel));

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();
		assertAtLeastOneMoveForUnit(_rhdlMove1UnitID4, resultsModel);
		for (IAscWorker worker : workers) {
			for (IAscMove move: worker.getAssignedMoves()) {
				if (_rhdlMove1UnitID4.equals(move.getUnit().getUnitId())) {
					// Any assigned move for 01XYRHDL04 must end in bay 7, the empty stack opened
					// above.
					assertEquals(emptyStackRow, move.getEndWaypoint().getCoordinates().getBayIndex());

				}
			}

		}
	}

/**
 * testRehandleFeasibleByOneCrane
 *  * test taken directly from AS 13 case3
 *  *
 *  * Note - this test is proven rehandle - not pseudo
 */
	public void testRehandleFeasibleByOneCrane() throws Exception {
		String filePath = getDataPathForTest("testRehandleFeasibleByOneCrane");

		// One target slot (row 15 column 1) is opened, plus a close empty stack spanning columns 4
		// to 5 of row 15 and a far empty stack at row 45 column 3.
		long targetCntrRow = 15;

		long targetCntrCol = 1;

		long closeEmptyStackRow = 15;

		long closeEmptyStackCol1 = 4;

		long closeEmptyStackCol2 = 5;
		long farEmptyStackRow = 45;
		long farEmptyStackCol = 3;


		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		endHibernate();


		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		// Now set some stack slots blocked
		startHibernateWithUser(getUserContext());
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		// Now fill up all the blocks so that rehandles are not possible
		YardTestUtils.findOrCreateStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn(), "X     ");
		// Now unblock the target position and the close empty stacks
		YardTestUtils.purgeStackStatusForRange(block,targetCntrRow, targetCntrRow, targetCntrCol, targetCntrCol);
		// A single purge covering columns 4 to 5 reopens both close slots at once.
		YardTestUtils.purgeStackStatusForRange(block,closeEmptyStackRow, closeEmptyStackRow, closeEmptyStackCol1, closeEmptyStackCol2);
		// make a far empty stack
		YardTestUtils.purgeStackStatusForRange(block,farEmptyStackRow, farEmptyStackRow, farEmptyStackCol, farEmptyStackCol);
		endHibernate();
		// Hibernate ends

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);


		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		// Only the reader is checked here; the scheduler is never run.
		assertEquals("expected one rehandle", 1, countRehandles(dbModel));

		// Check that the rehandle end waypoint is inside the close stack
		for (IAscMove m: dbModel.getMoves()) {
			if  (WaMovePurposeEnum.REHANDLE.equals(m.getMovePurpose())) {
				// The one rehandle must end in bay 15, the close stacks, rather than in bay 45.
				assertEquals(targetCntrRow, m.getEndWaypoint().getCoordinates().getBayIndex());

			}
		}
	}


	/**
	 * Walks the expected list by index, and the assigned move at each index must belong to the
	 * unit named there. An empty list checks nothing, and a shorter assigned list throws on get,
	 * so callers compare sizes first.
	 */
	private void assertAssignedMoveForUnit(@NotNull IAscWorker inWorker,
										   @NotNull List<String> inExpectedMoveUnitsOrdered) {
		int count = 0;
		for (String unitId : inExpectedMoveUnitsOrdered) {
			IAscMove move = inWorker.getAssignedMoves().get(count);
			assertEquals("Failed for move " + count,unitId,  move.getUnit().getUnitId());
			count++;
		}
	}



	private static void assertAtLeastOneMoveForUnit(String inUnitId, IAscModel inModel) {
		// Units are found by name key using the unit id. The assertion fails if the unit is absent
		// or has no moves on any worker.
		IAscUnit unit = inModel.getUnits().findByNameKey(inUnitId);
		assertNotNull("could not locate unit: " + inUnitId,unit);
		assertFalse("unit must have at least one move: " + inUnitId,unit.getMoves().isEmpty());
	}

	private static void assertWorkerHandlesUnit(IAscWorker inWorker, String inUnit) {
		assertTrue("worker " + inWorker.getNameKey() + " does not handle unit " + inUnit,workerHandlesUnit(inWorker, inUnit));
	}

	/**
	 * Linear scan of the worker's assigned moves; it returns true at the first unit id match and
	 * false for a worker with no moves.
	 */
	private static boolean workerHandlesUnit(IAscWorker inWorker, String inUnit) {
		for (IAscMove move: inWorker.getAssignedMoves()) {
			if (inUnit.equals(move.getUnit().getUnitId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts moves whose purpose is REHANDLE across the whole model; an empty model gives 0.
	 */
	private static int countRehandles(IAscModel inModel) {
		int count = 0;
		for (IAscMove m: inModel.getMoves()) {
			if  (WaMovePurposeEnum.REHANDLE.equals(m.getMovePurpose())) {
				count++;
			}
		}
		return count;
	}



	/**
	 * Shared flow for the AS 12 variants. It sets penalties, writes the model and blocks every
	 * slot except the given ranges. It checks the reader's move count and, when
	 * inExpectedRehandles is not null, the rehandle count before and after scheduling. It returns
	 * the results model so callers can add checks.
	 */
	private IAscModel runTest12VariantLogic(@NotNull List<BlockRange> inBlockRangesToUnblock,
											@NotNull String inFilePath, int inExpectedMoves
			, @Nullable Integer inExpectedRehandles,
											@NotNull List<String> inExpectAtLeastOneMoveForTheseUnits,
											@NotNull List<String> inExpectedHighWorkerHandledTheseUnits) throws Exception {
		String filePath = inFilePath;
		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		endHibernate();

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);



		// Now set some stack slots blocked
		tempBlockAllExceptSuppliedRanges(blockGkey, inBlockRangesToUnblock);


		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);


		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		// A null inExpectedRehandles skips both rehandle-count checks but still checks the move
		// count.
		if (inExpectedRehandles != null) {
		assertEquals("expected one rehandle", inExpectedRehandles.intValue(), countRehandles(dbModel));
		}

		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		assertEquals(inExpectedMoves, ascMoves.size());


		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		if (inExpectedRehandles != null) {
		assertEquals("expected one rehandle", inExpectedRehandles.intValue(), countRehandles(resultsModel));
		}


		// These units only need a move somewhere in the results; no worker is specified.
		for (String unit: inExpectAtLeastOneMoveForTheseUnits) {
			assertAtLeastOneMoveForUnit(unit, resultsModel);
		}

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();
		// The high worker must carry every listed unit, in any order.
		for (IAscWorker worker : workers) {
			if (HS_ASC_KEY.equals(worker.getNameKey())) {
				for (String unit : inExpectedHighWorkerHandledTheseUnits) {
					assertWorkerHandlesUnit(worker, unit);
				}
			}
		}
		return resultsModel;
	}


/* testSingle12a
 * test modeled on AS 12, with three open slots; every rehandle is expected to end in the far slot.
 */
	public void testSingle12a() throws Exception {
		String filePath = getDataPathForTest("testSingle12a");

		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		// TIMRHO is set to "10" in the same session, after the default penalties.
		Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
		updatedPenaltiesMap.put("TIMRHO", "10");
		ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
		endHibernate();
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);


		// Three slots are left open after the full block: row 15 column 1, row 17 column 5 and row
		// 29 column 5.
		long _empty15_1 = 15;
		long _close17_5 = 17;
		long _far29_5 = 29;

		// Now set some stack slots blocked
		startHibernateWithUser(getUserContext());
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		// Now fill up all the blocks so that rehandles are not possible
		YardTestUtils.findOrCreateStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn(), "X     ");
		// Now unblock the 3 target positions
		YardTestUtils.purgeStackStatusForRange(block, _empty15_1, _empty15_1, 1, 1);
		YardTestUtils.purgeStackStatusForRange(block, _close17_5, _close17_5, 5, 5);
		YardTestUtils.purgeStackStatusForRange(block, _far29_5, _far29_5, 5, 5);
		endHibernate();
		// Hibernate ends

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);


		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		// The reader must produce nine moves.
		assertEquals("unexpected number of moves", 9, ascMoves.size());


		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();
		for (IAscWorker worker : workers) {

			// Every rehandle on any worker must end at bay 29 cell 5, even though row 17 column 5
			// is also open.
			for (IAscMove move : worker.getAssignedMoves()) {
				if (WaMovePurposeEnum.REHANDLE.equals(move.getMovePurpose())) {
					assertEquals(_far29_5, move.getEndWaypoint().getCoordinates().getBayIndex());
					assertEquals(5, move.getEndWaypoint().getCoordinates().getCellIndex());
				}
			}
		}
	}


/**
 * testSingle12
 *
 * test taken directly from AS 12
 */
	public void testSingle12() throws Exception {
		// Rows 15 columns 1 and 5 stay open. Two moves and one rehandle are expected, unit
		// 01XYRHDL05 must have a move, and the high worker must carry 01XYLOAD02.
		runTest12VariantLogic(getBlockRangesToUnblockForTest12(),getDataPathForTest("testSingle12"),2,1,
				Arrays.asList(_rhdlMove1UnitID5),
				Arrays.asList(_loadMove1UnitID2)
		);

	}

/**
 * testSingle12b
 * test taken directly from AS 12 but with 3 spots for the BU
 */
	public void testSingle12b() throws Exception {
		// Most post-conditions for this test are embedded in runTest12VariantLogic()
		List<BlockRange> ranges = getBlockRangesToUnblockForTest12b();
		// Five moves and three rehandles are expected, and the high worker must carry both loads.
		IAscModel resultsModel = runTest12VariantLogic(ranges,getDataPathForTest("testSingle12b"),5,3,
				Collections.<String>emptyList(),
				Arrays.asList(_loadMove1UnitID1,_loadMove1UnitID2)
		);

		// Also make sure the rehandles dropped off at the third open spot
		BlockRange thirdRange = ranges.get(2);
		long thirdRangeRow = thirdRange.getBrFirstRowIndex();
		long thirdRangeCol = thirdRange.getBrFirstColumnIndex();
		assertNotNull(thirdRange);
		IAscMove rehandle = resultsModel.findFirstMoveForUnit(_rhdlMove1UnitID4);
		// The rehandles of 01XYRHDL04, 01XYRHDL03 and 01XYRHDL05 must each end at that row and
		// column.
		assertEquals(thirdRangeRow,rehandle.getEndWaypoint().getCoordinates().getBayIndex());
		assertEquals(thirdRangeCol,rehandle.getEndWaypoint().getCoordinates().getCellIndex());
		IAscMove rehandle1 = resultsModel.findFirstMoveForUnit(_rhdlMove1UnitID3);
		assertEquals(thirdRangeRow,rehandle1.getEndWaypoint().getCoordinates().getBayIndex());
		assertEquals(thirdRangeCol,rehandle1.getEndWaypoint().getCoordinates().getCellIndex());
		IAscMove rehandle2 = resultsModel.findFirstMoveForUnit(_rhdlMove1UnitID5);
		assertEquals(thirdRangeRow,rehandle2.getEndWaypoint().getCoordinates().getBayIndex());
		assertEquals(thirdRangeCol,rehandle2.getEndWaypoint().getCoordinates().getCellIndex());
	}

/**
 * Default spots to leave open for the BU in 12
 */
	protected List<BlockRange> getBlockRangesToUnblockForTest12() {
		// Being protected, this can be overridden, and the override also changes testSingle12b
		// because that list is built from this one.
		return Arrays.asList(
				new BlockRange(null, 15, 15, 1, 1, 0, 0),
				new BlockRange(null, 15, 15, 5, 5, 0, 0)
		);
	}

/**
 * Default spots to leave open for the BU in 12b
 */
	protected List<BlockRange> getBlockRangesToUnblockForTest12b() {
		// The base list is copied into an ArrayList because the list from Arrays.asList is fixed
		// size and add would throw.
		List<BlockRange> ranges = new ArrayList<BlockRange>();
		ranges.addAll(getBlockRangesToUnblockForTest12());
		ranges.add(
				new BlockRange(null, 29,29, 5, 5, 0, 0)
		);
		return ranges;
	}


/**
 * testSingle12c
 * test taken directly from AS 12 - no HS pseudo-rehandle possible because PNR is too far away
 */
	public void testSingle12c() throws Exception {
		String filePath = getDataPathForTest("testSingle12c");
		// Open slots after the full block: row 15 column 1, row 17 column 5, and row 35 column 5,
		// the third one.
		long firstLoadRow = 15;
		long firstLoadCol = 1;
		long secondLoadRow = 17;
		long secondLoadCol = 5;
		long thirdRow = 35;
		long thirdCol = 5;

		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		endHibernate();

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		// Now set some stack slots blocked
		startHibernateWithUser(getUserContext());
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		// Now fill up all the blocks so that rehandles are not possible
		YardTestUtils.findOrCreateStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn(), "X     ");
		// Now unblock the target positions
		YardTestUtils.purgeStackStatusForRange(block,firstLoadRow, firstLoadRow, firstLoadCol, firstLoadCol);
		YardTestUtils.purgeStackStatusForRange(block,secondLoadRow, secondLoadRow, secondLoadCol, secondLoadCol);
		YardTestUtils.purgeStackStatusForRange(block,thirdRow, thirdRow, thirdCol, thirdCol);

		endHibernate();
		// Hibernate ends

		AscTestUtils.printMoves(model);
		AscTestUtils.printCheRanges(model);




		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		IndexSet<IAscMove> ascMoves = dbModel.getMoves();
		// The reader must produce six moves.
		assertEquals(6, ascMoves.size());


		// A provider is created so that the decker invocation count can be read after scheduling.
		AscTestConfigurationProvider configProvider = getAscidConfigProvider();

		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey,configProvider);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();
		for (IAscWorker worker : workers) {
			// The flag resets for each worker, but only the high worker's first assigned move is
			// checked: it must be a TRANSFER_OUT starting in bay 35.
			boolean firstMove = true;
			for (IAscMove move : worker.getAssignedMoves()) {

				if (firstMove && HS_ASC_KEY.equals(worker.getNameKey())) {
					firstMove = false;
					assertTrue(WaMovePurposeEnum.TRANSFER_OUT.equals(move.getMovePurpose()));
					assertEquals(thirdRow,  move.getStartWaypoint().getCoordinates().getBayIndex());
				}

				// Every rehandle on any worker must end at bay 17 cell 5.
				if (WaMovePurposeEnum.REHANDLE.equals(move.getMovePurpose())) {
					LOGGER.debug("col " + move.getEndWaypoint().getCoordinates().getCellIndex());
					assertEquals(secondLoadRow, move.getEndWaypoint().getCoordinates().getBayIndex());
					assertEquals(5, move.getEndWaypoint().getCoordinates().getCellIndex());
				}
			}
		}
		assertEquals("unexpected number of calls to the rehandle decker", 1,
				configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());
	}

/**
 * Make the yard all blocked and then unblock the given ranges
 */
	private void tempBlockAllExceptSuppliedRanges(@NotNull Serializable inBlockGkey,@NotNull List<BlockRange> inRanges) {
		// The finally block closes the session even if loading or a purge throws.
		startHibernateWithUser(getUserContext());
		try {
			// Edit yard slots to make yard configuration same as in archive
			StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, inBlockGkey);

			// purge existing blocks and create new blocks
			YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
			YardTestUtils.findOrCreateStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn(), "X     ");

			for (BlockRange range : inRanges) {
				YardTestUtils.purgeStackStatusForRange(block, range.getBrFirstRowIndex(), range.getBrLastRowIndex(),
						range.getBrFirstColumnIndex(), range.getBrLastColumnIndex());
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Unit ids the archives are expected to contain; the tests match them against getUnitId and
	 * findByNameKey.
	 */
	protected static String _loadMove1UnitID1 = "01XYLOAD01";
	protected static String _loadMove1UnitID2 = "01XYLOAD02";

	protected static String _rhdlMove1UnitID2 = "01XYRHDL02";
	protected static String _rhdlMove1UnitID3 = "01XYRHDL03";
	protected static String _rhdlMove1UnitID4 = "01XYRHDL04";
	protected static String _rhdlMove1UnitID5 = "01XYRHDL05";
	protected static String _rhdlMove1UnitID6 = "01XYRHDL06";

	protected static String _intrMove1UnitID = "01XYINTR03";


	/**
	 * Name keys of the high-side and low-side workers, compared with getNameKey in the worker
	 * loops.
	 */
	protected static String HS_ASC_KEY = "01XYHW";
	protected static String LS_ASC_KEY = "01XYLW";

	/**
	 * Row band that test71 blocks across all columns: rows 5 through 40.
	 */
	protected static long START_CHE_ZONE_INTERSECTION = 5;

	protected static long END_CHE_ZONE_INTERSECTION = 40;
}
