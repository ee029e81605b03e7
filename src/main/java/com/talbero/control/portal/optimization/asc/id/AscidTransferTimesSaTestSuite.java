/*
 * Tests how the ASCID scheduler sets transport interchange (transfer) times on ASC moves. Each
 * test reads a spreadsheet model with readImminentDispatchModel and may shift move times or change
 * the stored AGV work instructions and CHEs. It then writes the model to the database, runs the
 * scheduler on the returned block key and checks the result model against times worked out from
 * the snapshot time. Database edits happen between startHibernateWithAscUser and endHibernate, and
 * the finally blocks close that session before the scheduler runs. Private helpers find moves by
 * unit id and compare transfer times within 59 seconds, or check assigned sequences against an
 * expected order.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscidWorkInstructionComponent;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * JUnit 3 style suite: setUp is overridden and each public test method's name starts with "test",
 * with the data work done by the BaseAscDataTestCase helpers.
 */
public class AscidTransferTimesSaTestSuite extends BaseAscDataTestCase {

	/**
	 * The test name is passed straight through to the base test case.
	 */
	@SuppressWarnings("SameParameterValue")
	public AscidTransferTimesSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// Raises the shared class logger to DEBUG so the debug lines written by the ordering
		// helpers below show up during these tests.
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * When projected transfer times are in the past, ignore them and set a default times.
	 *
	 * @throws Exception if it happens
	 */
	public void testVeryNegativeTransferTimes() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferTimesSaTestSuite.testNegativeTransferTimes.xlsx";

		// Start with an imminent dispatch model because that will stop the ASCID from reshuffling. That will help
		// test the logic around negative transfer times.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		// Moves every move's interchange time 15 minutes earlier. The spreadsheet projections then
		// lie before the snapshot, and the scheduler has to replace them.
		for(IAscMove move : excelModel.getMoves()) {
			move.getMutator().setTransportInterchangeTime(new Date(move.getTransportInterchangeTime().getTime() -
					TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES)));
		}
		// Read from the spreadsheet model before it is written. For all five units the expected
		// result is snapshot + 180000 ms (3 minutes), not the shifted time.
		Date snapshotTime = excelModel.getSnapshotTime();

		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel dbModel = results.getResultsModel();

		assertTransferTimeMatches("03XY000001", new Date(snapshotTime.getTime() +
				TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES)), dbModel);
		assertTransferTimeMatches("03XY000002", new Date(snapshotTime.getTime() +
				TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES)), dbModel);
		assertTransferTimeMatches("03XY000003", new Date(snapshotTime.getTime() +
				TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES)), dbModel);
		assertTransferTimeMatches("03XY000004", new Date(snapshotTime.getTime() +
				TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES)), dbModel);
		assertTransferTimeMatches("03XY000005", new Date(snapshotTime.getTime() +
				TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES)), dbModel);
	}

	/**
	 * When projected transfer times are stale (i.e. predate the snapshot), substitute a reasonable default.
	 *
	 * @throws Exception if it happens
	 */
	public void testDefaultTransferTimeForStaleProjections() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferTimesSaTestSuite.testNegativeTransferTimes.xlsx";

		// Start with an imminent dispatch model because that will stop the ASCID from reshuffling. That will help
		// test the logic around negative transfer times.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		// Taken from the wall clock, not from the model's snapshot time. Only unit 03XY000001 gets
		// this value; the other moves keep their spreadsheet times.
		Date staleTime = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1));
		IAscMove move = excelModel.findFirstMoveForUnit("03XY000001");
		move.getMutator().setTransportInterchangeTime(staleTime);
		// An AtomicInteger is used because the anonymous subclass below can only capture an
		// effectively final variable, yet it has to count calls.
		final AtomicInteger invocationCounter = new AtomicInteger();

		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// Swaps in a subclass that counts calls and then delegates to super. The default time it
		// returns is unchanged, and the test can still prove the hook was used.
		configProvider.replaceComponent(AscidWorkInstructionComponent.class, new AscidWorkInstructionComponent() {
			@Override
			protected Date getDefaultTransferTimeForStaleProjections() {
				invocationCounter.incrementAndGet();
				return super.getDefaultTransferTimeForStaleProjections();
			}
		});
		// The changed provider is passed explicitly so this run uses the counting component
		// instead of the default configuration.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();
		// Checks for at least one call, not exactly one. The scheduler may ask for the default
		// more than once in a run.
		assertTrue("code should call getDefaultTransferTimeForStaleProjections", invocationCounter.get() >= 1);
		IAscModel dbModel = results.getResultsModel();

		IAscMove move1 = dbModel.findFirstMoveForUnit("03XY000001");
		// Taken from the result model, unlike the other tests, which use the spreadsheet model's
		// snapshot. The assertion is exact Date equality at snapshot + 3 minutes, with no
		// tolerance.
		Date snapshotTime = dbModel.getSnapshotTime();
		Date expectedTime = new Date(snapshotTime.getTime() + TimeUnit.MINUTES.toMillis(3));
		assertEquals("unexpected transport interchange time", expectedTime, move1.getTransportInterchangeTime());
	}

	public void testTransferTimesAgvArrivedInOrder() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferTimesSaTestSuite.testTransferTimesAgvArrived.xlsx";

		// Start with an imminent dispatch model because that will stop the ASCID from reshuffling.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Long blockGkey = (Long) writeModelToDatabase(excelModel);
		Date snapshotTime = excelModel.getSnapshotTime();

		startHibernateWithAscUser();
		try {
			// The offsets are in seconds relative to the snapshot. The second offset of each call
			// comes back in the expected time below: for unit 03XY000001, -600 s gives snapshot -
			// 600000 ms.
			arriveAgvForInboundMove("03XY000001", blockGkey, snapshotTime, -720, -600);

			arriveAgvForOutboundMove("03XY000002", blockGkey, snapshotTime ,-540 , -420);

			arriveAgvForInboundMove("03XY000003", blockGkey, snapshotTime, -360, -240);

			arriveAgvForOutboundMove("03XY000004", blockGkey, snapshotTime ,-180 , -60);
		}
		finally {
			endHibernate();
		}
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel dbModel = results.getResultsModel();

		// Only logs expected and actual sequences; a mismatch here does not fail the test.
		reportPlannedAndActualSequences(excelModel.getMoves(), dbModel);

		// The expected times follow the second offsets passed above (-600, -420, -240 and -60
		// seconds), so each arrival event sets its own move's transfer time.
		assertTransferTimeMatches("03XY000001", new Date(snapshotTime.getTime() - 600000), dbModel);
		assertTransferTimeMatches("03XY000002", new Date(snapshotTime.getTime() - 420000), dbModel);
		assertTransferTimeMatches("03XY000003", new Date(snapshotTime.getTime() - 240000), dbModel);
		assertTransferTimeMatches("03XY000004", new Date(snapshotTime.getTime() - 60000), dbModel);
	}

	public void testTransferTimesAgvArrivedOutOfOrder() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferTimesSaTestSuite.testTransferTimesAgvArrived.xlsx";

		// Start with an imminent dispatch model because that will stop the ASCID from reshuffling.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Long blockGkey = (Long) writeModelToDatabase(excelModel);
		Date snapshotTime = excelModel.getSnapshotTime();

		startHibernateWithAscUser();
		try {
			// The second offsets (-120, 0, -300, -121) are not in sequence order. This checks that
			// each move takes its own event time and that the times are not forced to be
			// ascending.
			arriveAgvForInboundMove("03XY000001", blockGkey, snapshotTime, -720, -120);

			arriveAgvForOutboundMove("03XY000002", blockGkey, snapshotTime ,-540 , 0);

			arriveAgvForInboundMove("03XY000003", blockGkey, snapshotTime, -360, -300);

			arriveAgvForOutboundMove("03XY000004", blockGkey, snapshotTime ,-180 , -121);
		}
		finally {
			endHibernate();
		}
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel dbModel = results.getResultsModel();

		// transfer times are updated per the events
		assertTransferTimeMatches("03XY000001", new Date(snapshotTime.getTime() - 120000), dbModel);
		assertTransferTimeMatches("03XY000002", new Date(snapshotTime.getTime()), dbModel);
		assertTransferTimeMatches("03XY000003", new Date(snapshotTime.getTime() - 300000), dbModel);
		// Unit 03XY000004 expects -121 s and unit 03XY000001 expects -120 s. Within the 59-second
		// tolerance these two values cannot be told apart.
		assertTransferTimeMatches("03XY000004", new Date(snapshotTime.getTime() - 121000), dbModel);
	}

	public void testTransferTimesSomeAgvArrived() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferTimesSaTestSuite.testTransferTimesAgvArrived.xlsx";

		// Start with an imminent dispatch model because that will stop the ASCID from reshuffling.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Long blockGkey = (Long) writeModelToDatabase(excelModel);
		Date snapshotTime = excelModel.getSnapshotTime();

		startHibernateWithAscUser();
		try {
			// Only units 03XY000001 and 03XY000003 get arrival events. Units 03XY000002 and
			// 03XY000004 keep the state from the spreadsheet.
			arriveAgvForInboundMove("03XY000001", blockGkey, snapshotTime, -720, -600);

			arriveAgvForInboundMove("03XY000003", blockGkey, snapshotTime, -360, -240);
		}
		finally {
			endHibernate();
		}
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel dbModel = results.getResultsModel();

		reportPlannedAndActualSequences(excelModel.getMoves(), dbModel);

		// transfer times are updated per the events
		Date move1TransferTime = new Date(snapshotTime.getTime() -
				TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES));
		assertTransferTimeMatches("03XY000001", move1TransferTime, dbModel);

		// Unit 03XY000002 had no event, yet it expects snapshot + 3 minutes rather than its
		// spreadsheet time.
		Date move2TransferTime = new Date(snapshotTime.getTime() +
				TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));
		assertTransferTimeMatches("03XY000002", move2TransferTime, dbModel);

		// 4 minutes equals the -240 s offset used for unit 03XY000003 above.
		Date move3TransferTime = new Date(snapshotTime.getTime() -
				TimeUnit.MILLISECONDS.convert(4, TimeUnit.MINUTES));
		assertTransferTimeMatches("03XY000003", move3TransferTime, dbModel);

		// transfer times are not updated
		IAscMove move4 = excelModel.findFirstMoveForUnit("03XY000004");
		Date move4TransferTime = move4.getTransportInterchangeTime();
		assertTransferTimeMatches("03XY000004", move4TransferTime, dbModel);
	}

	/**
	 * When the first 2 moves see recent movement from their transport, they will get new projections to account
	 * for the new arrival time.
	 * 
	 * @throws Exception if it happens
	 */
	public void testTransferTimesSomeAgvArrivedNoEvents() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferTimesSaTestSuite.testTransferTimesAgvArrived.xlsx";

		// Start with an imminent dispatch model because that will stop the ASCID from reshuffling.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		Date snapshotTime = excelModel.getSnapshotTime();

		startHibernateWithAscUser();
		try {
			// Loads the persisted ASC moves for this block in ascending sequence index order. The
			// get(0) and get(2) calls below pick moves by that position, not by unit id.
			DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
			dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, blockGkey));
			dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_SEQUENCE_INDEX));
			List<AscMove> moves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			List<Long> agvWGkeys = new ArrayList<Long>();

			// First transfer time will be moved up to 3 minutes in the future
			AscMove ascMove = moves.get(0);
			// Follows the chain from the ASC work instruction to the previous (AGV) work
			// instruction, then to its ITV work assignment and its CHE. Each link is asserted so
			// that a broken chain fails with a clear message instead of a later
			// NullPointerException.
			WorkInstruction ascWi = WorkInstruction.hydrate(ascMove.getAscmoveWorkInstructionGkey());
			assertNotNull("asc work instruction cannot be null", ascWi);
			WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
			assertNotNull("agv work instruction cannot be null", agvWi);
			WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
			assertNotNull("agv work assignment cannot be null", agvWa);
			Che agv = agvWa.getWorkassignmentChe();
			assertNotNull("agv cannot be null", agv);

			// The first move in sequence gets an AGV that is carrying and has reached the row to
			// drop its container.
			agvWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			agv.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTODROPCNTR);

			// Both entities are saved in the open session, so the changed move stage and job step
			// state are stored before endHibernate and the scheduler run.
			_hibernateApi.save(agvWi);
			_hibernateApi.save(agv);

			ascMove = moves.get(2);
			ascWi = WorkInstruction.hydrate(ascMove.getAscmoveWorkInstructionGkey());
			assertNotNull("asc work instruction cannot be null", ascWi);
			agvWi = ascWi.getPreviousWorkInstruction();
			assertNotNull("agv work instruction cannot be null", agvWi);
			agvWa = agvWi.getWiItvWorkAssignment();
			assertNotNull("agv work assignment cannot be null", agvWa);
			agv = agvWa.getWorkassignmentChe();
			assertNotNull("agv cannot be null", agv);

			// The move at index 2 gets an AGV that is fetching and has reached the row to collect
			// a container. The move stage and job step state differ from the first case.
			agvWi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
			agv.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

			_hibernateApi.save(agvWi);
			_hibernateApi.save(agv);
		}
		finally {
			endHibernate();
		}
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel dbModel = results.getResultsModel();

		reportPlannedAndActualSequences(excelModel.getMoves(), dbModel);

		// transfer times are updated per the events
		Date move1TransferTime = new Date(snapshotTime.getTime() +
				TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));
		assertTransferTimeMatches("03XY000001", move1TransferTime, dbModel);

		Date move2TransferTime = new Date(snapshotTime.getTime() +
				TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));
		assertTransferTimeMatches("03XY000002", move2TransferTime, dbModel);

		// transfer times are not updated
		IAscMove move3 = excelModel.findFirstMoveForUnit("03XY000003");
		Date move3TransferTime = move3.getTransportInterchangeTime();
		assertTransferTimeMatches("03XY000003", move3TransferTime, dbModel);
		
		IAscMove move4 = excelModel.findFirstMoveForUnit("03XY000004");
		Date move4TransferTime = move4.getTransportInterchangeTime();
		assertTransferTimeMatches("03XY000004", move4TransferTime, dbModel);
	}

	public void testTransferTimesForReeferInRack() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferTimesSaTestSuite.testTransferTimesForReeferInRack.xlsx";

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel dbModel = results.getResultsModel();

		// Moves expected in reverse order of the spreadsheet
		List<IAscMove> reverseList = Lists.reverse(Lists.newArrayList(excelModel.getMoves()));
		IndexSet<IAscMove> reverseSet = new IndexSet<IAscMove>();
		reverseSet.addAll(reverseList);
		assertSequenceMatches(reverseSet, dbModel);
	}


	public void testInboundAndOutboundWithNoTransferTimes() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscTransferTimesSaTestSuite.testNoTransferTimes.xlsx";

		// Start with an imminent dispatch model because that will stop the ASCID from reshuffling.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		// The model is written first, so the two units created below are not in the spreadsheet
		// model.
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//Creating units and WIs after the initial simulation so transfer time will be UNPLANNED and the move will use
		// the default +5 seconds.
		startHibernateWithAscUser();
		try {
			//Creating testOutboundUnit with WI from M30301.1 to E30024.1
			String origSlot = "M30301.1";
			String destSlot = "E30024.1";
			// Finds or creates the "XYASC" yard work queue and activates it, so the new work
			// instruction is placed on an active queue.
			WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("XYASC", WqTypeEnum.YARD);
			wq.setActive(Boolean.TRUE);

			// Each unit is created in its own session. The first session is closed before the
			// second one opens.
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard("03XY0TEST1", "4200", origSlot);
			WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv,
					wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, destSlot);
		}
		finally {
			endHibernate();
		}

		startHibernateWithAscUser();
		try{
			//Creating testInboundUnit with WI from E30025.1 to M30302.1
			String origSlot = "E30025.1";
			String destSlot = "M30302.1";
			WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("XYASC", WqTypeEnum.YARD);
			wq.setActive(Boolean.TRUE);

			UnitYardVisit uyv = ControlTestUtils.createUnitInYard("03XY0TEST2", "4200", origSlot);
			WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv,
					wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, destSlot);
		}
		finally {
			endHibernate();
		}

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel dbModel = results.getResultsModel();

		IAscMove moveOut = dbModel.findFirstMoveForUnit("03XY0TEST1");
		// Uses exact equality at snapshot + 5000 ms, not the 59-second tolerance of
		// assertTransferTimeMatches.
		assertTrue(moveOut.getTransportInterchangeTime().equals( new Date (dbModel.getSnapshotTime().getTime() +
				TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS))));

		IAscMove moveIn = dbModel.findFirstMoveForUnit("03XY0TEST2");
		assertTrue(moveIn.getTransportInterchangeTime().equals( new Date (dbModel.getSnapshotTime().getTime() +
				TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS))));
	}

	/**
	 * Walks the expected order with a counter starting at 1. For each entry it finds the first
	 * move for the same unit id in the tested model and requires that move's assigned sequence to
	 * equal the counter.
	 */
	private static void assertSequenceMatches(IndexSet<IAscMove> inExpectedOrder, IAscModel inTest) {
		int expectedSequence = 1;
		for (IAscMove m : inExpectedOrder) {
			String unitId = m.getUnit().getUnitId();
			IAscMove otherMove = inTest.findFirstMoveForUnit(unitId);
			assertEquals("expected sequence for " + otherMove ,
					expectedSequence++, otherMove.getAssignedSequence());
		}
	}

	/**
	 * Same walk as assertSequenceMatches, but every pair of expected and actual values is only
	 * logged through forceLogAtDebug, so nothing fails.
	 */
	private static void reportPlannedAndActualSequences(IndexSet<IAscMove> inExpectedOrder, IAscModel inTest) {
		int expectedSequence = 1;
		for (IAscMove m : inExpectedOrder) {
			String unitId = m.getUnit().getUnitId();
			IAscMove otherMove = inTest.findFirstMoveForUnit(unitId);
			LogUtils.forceLogAtDebug(Logger.getLogger(AscidTransferTimesSaTestSuite.class),
							"Expected sequence for " + otherMove.getUnit().getUnitId() + ": " +
									(expectedSequence++) + " actual: " + otherMove.getAssignedSequence());
		}
	}

	/**
	 * Both times are converted to whole seconds (TimeUnit.convert drops the extra milliseconds)
	 * and compared with a delta of 59. With an expected value of T+180 s, an actual T+230 s passes
	 * and T+240 s fails.
	 */
	private static void assertTransferTimeMatches(String inUnitId, Date inTransferTime, IAscModel inTest) {
		IAscMove otherMove = inTest.findFirstMoveForUnit(inUnitId);
		Double parmTransferTimeInSeconds = new Double(TimeUnit.SECONDS.convert(inTransferTime.getTime(),
				TimeUnit.MILLISECONDS));
		Double moveTransferTimeInSeconds = new Double(TimeUnit.SECONDS.convert(otherMove.getTransportInterchangeTime().getTime(),
				TimeUnit.MILLISECONDS));
		//This considers up to a 59 second difference allowable for a transfer time
		assertEquals("Transfer time for " + inUnitId + " should be equal: ",
				parmTransferTimeInSeconds.doubleValue(), moveTransferTimeInSeconds.doubleValue(), 59.0);
	}
	
	/**
	 * Checks each worker's assigned moves separately. The order is only compared within one
	 * worker's list, never across workers.
	 */
	private static void assertWorkerAssignedMovesOrderedByTransferTime(IAscModel inAscModel) {
		for (IAscWorker w : inAscModel.getWorkers()) {
			LOGGER.debug("Reviewing assigned moves for worker " + w.getNameKey());
			assertMovesOrderedByTransferTime(w.getAssignedMoves());
		}
	}
	
	/**
	 * Uses a raw Iterator with casts. The first move sets the starting time, and each later move
	 * must be equal to or after the one before it. An empty list or a single-move list passes
	 * without any assertion.
	 */
	private static void assertMovesOrderedByTransferTime(List<IAscMove> inMoveList) {
		Iterator iter = inMoveList.iterator();
		if (iter.hasNext()) {
			IAscMove move = (IAscMove)iter.next();
			Date previousMoveTransferTime = move.getTransportInterchangeTime();
			LOGGER.debug("Move " + move.getUnit().getUnitId() + " has transfer time of " +
			previousMoveTransferTime);
			
			while (iter.hasNext()) {
				move = (IAscMove)iter.next();
				Date transferTime = move.getTransportInterchangeTime();
				LOGGER.debug("Move " + move.getUnit().getUnitId() + " has transfer time of " +
						transferTime);
				assertTrue("Move " + move.getUnit().getUnitId() + " is out of expected order",
					transferTime.equals(previousMoveTransferTime)||transferTime.after(previousMoveTransferTime));
				// Moves the comparison point forward, so each move is checked only against its
				// direct predecessor.
				previousMoveTransferTime = transferTime;
			}
		}
	}
				
	/**
	 * The shared class logger, set to DEBUG in setUp and used by the static ordering helpers.
	 */
	private static final Logger LOGGER = Logger.getLogger(AscidTransferTimesSaTestSuite.class);
}
