package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.yard.YardConfig;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.deckingengine.AbstractRiseDecker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class contains automated tests of ASC move splitting.
 */
public class AscidMoveSplitSaTestSuite extends BaseAscDataTestCase {
	/**
	 * Drives the lift, landed and order-completed task steps on work assignments, in place of a
	 * crane.
	 */
	private final AscTasks _ascTasks = new AscTasks();
	private static final Logger LOGGER = Logger.getLogger(AscidMoveSplitSaTestSuite.class);
	/**
	 * Unit ids looked up in the models read from the test spreadsheets.
	 */
	private static final String SPLIT_MOVE_UNIT_ID_1 = "01XYSPLIT1";
	private static final String SPLIT_MOVE_UNIT_ID_2 = "01XYSPLIT2";
	
	public AscidMoveSplitSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// setUp raises these loggers to DEBUG for each test and tearDown sets them back to WARN,
		// so a logger added here needs a matching reset there.
		LOGGER.setLevel(Level.INFO);
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractRiseDecker.class).setLevel(Level.DEBUG);
	}

	@Override
	protected void tearDown() throws Exception {
		// The loggers are reset after the base class has finished its teardown.
		super.tearDown();
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.WARN);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
		Logger.getLogger(AbstractRiseDecker.class).setLevel(Level.WARN);
	}

	/**
	 * Tests outbound move splitting.
	 */
	public void testOutboundMoveSplit() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testOutboundMoveSplit.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		// Allocation ranges are removed in a session that is closed before the scheduler runs,
		// which opens its own.
		startHibernateAtYard1111();
		YardTestUtils.removeAllAllocationRangesForBlock(blockGkey);
		endHibernate();

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		IAscModel resultsModel = testResults.getResultsModel();
		// The first run must leave exactly two moves, the split leg and the TRANSFER_OUT leg, in
		// both the results model and the database.
		assertEquals("unexpected number of moves in model", 2, resultsModel.getMoves().size());
		assertAscMoveCountInDatabase(2, blockGkey);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertEquals("unexpected number of TRANSFER_OUT", 1, countMoves(resultsModel, WaMovePurposeEnum.TRANSFER_OUT));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		//Re-apply the solved model with no changes. No moves should be created.
		testResults = runAscidScheduler(blockGkey);
		resultsModel = testResults.getResultsModel();
		assertEquals("unexpected number of TRANSFER_OUT", 1, countMoves(resultsModel, WaMovePurposeEnum.TRANSFER_OUT));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscWaCount(2);
		assertEquals("unexpected number of moves in model", 2, resultsModel.getMoves().size());
		assertAscMoveCountInDatabase(2, blockGkey);
	}

	/**
	 * Tests outbound move splitting over two scheduler runs and checks that the split move is reused.
	 */
	public void testOutboundMoveSplitCleanup() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testOutboundMoveSplit.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		//Schedule the model (including created moves) with the solver. This will create the split move.
		IAscModel model1 = runAscidScheduler(blockGkey).getResultsModel();
		assertEquals("unexpected number of moves in model", 2, model1.getMoves().size());
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(model1, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertEquals("unexpected number of TRANSFER_OUT", 1, countMoves(model1, WaMovePurposeEnum.TRANSFER_OUT));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		//Re-apply the solved model with no changes. No moves should be created.
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel model2 = testResults.getResultsModel();
		assertEquals("unexpected number of moves in model", 2, model2.getMoves().size());
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(model2, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertEquals("unexpected number of TRANSFER_OUT", 1, countMoves(model2, WaMovePurposeEnum.TRANSFER_OUT));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		IAscMove move1 = model1.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		IAscMove move2 = model2.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		// Equal gkeys across two runs show that the second run reused the split move created by
		// the first.
		assertTrue("moves should have the same gkey, now that split moves are reused when possible", move1.getMoveGkey().equals(move2.getMoveGkey()));
	}

	/**
	 * Tests that after the first leg of a split outbound move is lifted, a further scheduler run keeps both legs and
	 * the first leg is in progress.
	 */
	public void testOutboundMoveSplitDispatch() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testOutboundMoveSplit.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		IAscMove move = resultsModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		Serializable moveGkey = move.getMoveGkey();

		// The dispatcher runs before the lift so the move has a work assignment; the lift step
		// fails the test if there is none.
		runCheDispatcher();

		//Lift the container.
		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
			// Simulates the crane moving to lift the container on the first leg, which is what
			// makes that leg in progress on the next run.
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
		} finally {
			endHibernate();
		}

		//Re-apply the model with no changes.
		results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		IAscModel model = results.getResultsModel();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(2, blockGkey);

		// The unit's move list is ordered by leg, so index 0 is the leg that was lifted.
		List<IAscMove> moves = model.getUnits().findByNameKey(SPLIT_MOVE_UNIT_ID_1).getMoves();
		assertEquals("unexpected number of moves for " + SPLIT_MOVE_UNIT_ID_1, 2, moves.size());
		assertTrue("the first move should be ongoing", moves.get(0).isMoveInProgress());
	}

	/**
	 * Tests a simple intrastack move-split.
	 */
	public void testIntrastackMoveSplit() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testIntrastackMoveSplit.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		// Gkeys are collected across every run into one set. A size of 1 at the end shows that
		// each run reused the same SPLIT_INTRASTACK entity rather than deleting and recreating it.
		Set<Serializable> splitIntrastackGkeys = new HashSet<>();
		for (int i = 0; i <2; i++) {
			AscSchedulerTestResults results = runAscidScheduler(blockGkey);
			results.assertSuccess();
			IAscModel resultsModel = results.getResultsModel();
			assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);

			//Check move entity.
			startHibernateWithAscUser();
			try {
				for (AscMove m : findAscMovesInDatabase(blockGkey, WaMovePurposeEnum.SPLIT_INTRASTACK)) {
					splitIntrastackGkeys.add(m.getAscmoveGkey());
				}
			} finally {
				endHibernate();
			}
			assertAscWaCount(2);
		}
		// Each run holding one SPLIT_INTRASTACK is not enough; this check shows it was the same
		// row every time.
		assertEquals("only one gkey should exist", 1, splitIntrastackGkeys.size());
	}

	/**
	 * Tests an intrastack move-split where the start waypoint of a 40ft move is in a partial CHE zone overlap.
	 */
	public void test40ftStartWayPointInPartialChezoneOverlapCausesIntrastackMoveSplit() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.test40ftStartWayPointInPartialChezoneOverlapCausesIntrastackMoveSplit.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

        // Before scheduling, only the original INTRASTACK move exists; the split leg is created by
        // the scheduler.
        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
		assertAscWaCount(2);
	}

	/**
	 * Tests an intrastack move-split where the end waypoint of a 40ft move is in a partial CHE zone overlap.
	 */
	public void test40ftEndWayPointInPartialChezoneOverlapCausesIntrastackMoveSplit() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.test40ftEndWayPointInPartialChezoneOverlapCausesIntrastackMoveSplit.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
		assertAscWaCount(2);
	}

	/**
	 * Tests the move order of both cranes for an outbound move split with two moves.
	 */
	public void testOutboundMoveSplitWithTwoMoves() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testOutboundMoveSplitWithTwoMoves.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();

		// Both workers must have the split unit as their first assigned move.
		IAscWorker lsCrane = resultsModel.getWorkers().findByNameKey("01XYLW");
		IAscWorker wsCrane = resultsModel.getWorkers().findByNameKey("01XYHW");

		assertEquals("Unexpected move order", "01XYSPLIT1", lsCrane.getAssignedMoves().get(0).getUnit().getUnitId());
		assertEquals("Unexpected move order", "01XYSPLIT1", wsCrane.getAssignedMoves().get(0).getUnit().getUnitId());
	}

	public void testSplitWith2LoadMoves() throws Exception {
		changeModelForYard1111("1048501");

		String ctrId1 = "TEST0000001";
		String ctrId2 = "TEST0000021";

		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testSplitWith2LoadMoves.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.

		Serializable blockGkey = writeModelToDatabase(model);
		startHibernateAtYard1111();

		// Both unit ids are purged first so planUnitLoad can create them again without clashing
		// with an earlier run.
		ControlTestUtils.purgeUnit(ctrId1);
		ControlTestUtils.purgeUnit(ctrId2);


		Che qc = ControlTestUtils.initQcChe("QC101", "QC101T");
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qc.getCheId(), ContextHelper.getThreadYard());
		// ctrId1's estimated move time is 2 minutes from now and ctrId2's is 4, so ctrId1's load
		// is due first.
		planUnitLoad(ctrId1, "20ST/DRY", "M10031.1", "A00106", pow, "C11",
				ControlTestUtils.incrementByMinute(new Date(), 2) /*WI EMT*/, blockGkey);

		planUnitLoad(ctrId2, "20ST/DRY", "M10033.1", "A00106", pow, "C11",
				ControlTestUtils.incrementByMinute(new Date(), 4) /*WI EMT*/, blockGkey);

		endHibernate();

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();

		runCheDispatcher();
		startHibernateWithAscUser();
		try {
			// Only ctrId1's first leg is lifted; ctrId2's move is left for the rerun to place.
			AscMove moveEntity = getAscMoveEntity(resultsModel, ctrId1);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
		}
		finally {
			endHibernate();
		}

		// The cache is rebuilt between the lift and the rerun, so the rerun runs after the lifted
		// container's change.
		rebuildLivePositionableCacheForYard();
		results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		resultsModel = results.getResultsModel();

		startHibernateWithAscUser();
		try {
			AscMove move1 = getAscMoveEntity(resultsModel, ctrId1);
			AscMove move2 = getAscMoveEntity(resultsModel, ctrId2);
			// Both destination stacks are loaded by gkey from each move entity, which needs the
			// session opened just above.
			YardStack yardStack1 = (YardStack)Roastery.getHibernateApi().get(YardStack.class, move1.getAscmoveDestYardStackGkey());
			YardStack yardStack2 = (YardStack)Roastery.getHibernateApi().get(YardStack.class, move2.getAscmoveDestYardStackGkey());
			assertNotSame("These two moves should not be decked in the same stack", yardStack1.getAbnName(), yardStack2.getAbnName());
		}
		finally {
			endHibernate();
		}
	}

	/**
	 * Fails the test instead of returning null when the unit has no move or the stored entity is
	 * missing. It needs an open Hibernate session and uses only the unit's first move.
	 */
	private static AscMove getAscMoveEntity(IAscModel inModel, String inCtrId) {
		//Check move entity.
		IAscMove move = inModel.findFirstMoveForUnit(inCtrId);
		assertNotNull("No move found for Id=" + inCtrId, move);
		AscMove moveEntity = AscMove.get(move.getMoveGkey());
		assertNotNull("cannot find asc move: " + move.getMoveGkey(), moveEntity);
		return moveEntity;
	}

	/**
	 * Needs an open Hibernate session. It creates the unit in the yard, sets its stacking factor,
	 * plans a load instruction and stamps the estimated move time. An allocation group is created
	 * only when the block gkey resolves to a block.
	 */
	private static void planUnitLoad(String inCtrId, String inCtrStackingFactor, String inOrigin, String inDestination, PointOfWork inPow, String inCvId, Date inEmt, Serializable inBlockGkey) throws BizViolation {
		UnitYardVisit uyv =ControlTestUtils.createUnitInYard(inCtrId, "2100", inOrigin);
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		ufv.setFieldValue(InventoryField.UFV_STACKING_FACTOR, inCtrStackingFactor);
		WorkInstruction wi = ControlTestUtils.planUnitLoad(uyv, inCvId, inDestination, inPow);
		wi.setEstimatedMoveTime(inEmt);

		// Hibernate get returns null for an unknown gkey; in that case the allocation group is
		// skipped and the load is planned without one.
		AbstractBlock theBlock = (AbstractBlock) HibernateApi.getInstance().get(AbstractBlock.class, inBlockGkey);
		if (theBlock != null) {
			YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv, theBlock);
		}
	}

	/**
	 * Similar to {@link #testIntrastackMoveSplit} but with a rehandle move as well.
	 */
	public void testIntrastackMoveSplitWithRehandle() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testIntrastackMoveSplitWithRehandle.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		// Four consecutive runs must each leave one split, one intrastack and one rehandle move
		// with three work assignments, and the split's gkey must never change.
		Set<Serializable> splitIntrastackGkeys = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			AscSchedulerTestResults results = runAscidScheduler(blockGkey);
			results.assertSuccess();
			IAscModel resultsModel = results.getResultsModel();
			assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);

			//Check move entity.
			startHibernateWithAscUser();
			try {
				for (AscMove m : findAscMovesInDatabase(blockGkey, WaMovePurposeEnum.SPLIT_INTRASTACK)) {
					splitIntrastackGkeys.add(m.getAscmoveGkey());
				}
			} finally {
				endHibernate();
			}
			assertAscWaCount(3);
		}
		assertEquals("only one gkey should exist", 1, splitIntrastackGkeys.size());
	}

	/**
	 * Similar to {@link #testIntrastackMoveSplitWithRehandle}, but additionally verifies the work assignments are
	 * recreated after all work assignments are purged following a job cycle.
	 */
	public void testIntrastackMoveSplitWithRehandleWhenWAsAreDeleted() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testIntrastackMoveSplitWithRehandle.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		Set<Serializable> splitIntrastackGkeys = new HashSet<>();
		{
			AscSchedulerTestResults results = runAscidScheduler(blockGkey);
			results.assertSuccess();
			IAscModel resultsModel = results.getResultsModel();
			assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);

			//Check move entity.
			sessionForYard1111().invokeRunnable(() -> {
				for (AscMove m : findAscMovesInDatabase(blockGkey, WaMovePurposeEnum.SPLIT_INTRASTACK)) {
					splitIntrastackGkeys.add(m.getAscmoveGkey());
				}
			});
			assertAscWaCount(3);
		}
		assertEquals("only one gkey should exist", 1, splitIntrastackGkeys.size());

		// Every work assignment is purged between the runs; the next run must rebuild all three
		// from the existing moves.
		sessionForYard1111().invokeRunnable(ControlTestUtils::purgeAllWorkAssignments);

		{
			AscSchedulerTestResults newResults = runAscidScheduler(blockGkey);
			newResults.assertSuccess();
			assertAscWaCount(3);
		}
	}

	public void testInboundMoveSplit() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.test1.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		startHibernateAtYard1111();
		YardTestUtils.removeAllAllocationRangesForBlock(blockGkey);
		endHibernate();

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		final IAscMove theLongMove = resultsModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		assertNotNull(theLongMove);
		// The end bay of the transfer-in leg must lie within 6 to 40 inclusive.
		int bayIndex = theLongMove.getEndWaypoint().getCoordinates().getBayIndex();
		assertTrue(6 <= bayIndex && bayIndex <= 40);

		assertAscMoveCountInDatabase(2, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

		//Re-run with no change. No moves should be created.
		AscSchedulerTestResults testResults2 = runAscidScheduler(blockGkey);
		IAscModel resultsModel2 = testResults2.getResultsModel();
		assertEquals("unexpected number of TRANSFER_IN", 1, countMoves(resultsModel2, WaMovePurposeEnum.TRANSFER_IN));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel2, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscWaCount(2);
		assertEquals("unexpected number of moves in model", 2, resultsModel2.getMoves().size());
		assertAscMoveCountInDatabase(2, blockGkey);
	}

	/**
	 * Verifies that an inbound twin move split at twin slots is scheduled and dispatched as twins for both legs.
	 */
	public void testTwinInboundMoveSplitAtTwinSlots() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveSplitSaTestSuite.testTwinMovesWithSplitAreTwinLiftFeasible.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);

		removeAllocationRangeForBlock(blockGkey);

		IAscMove transferInMove = runAndAssertTransferInMoveScheduledAsTwins(blockGkey);

		//Reapply the model with no change. Assign the moves to the worker
		assertNotNull(transferInMove);

		AscSchedulerTestResults testResults2 = runAscidScheduler(blockGkey);
		IAscModel resultsModel2 = testResults2.getResultsModel();
		assertEquals("unexpected number of TRANSFER_IN", 1, countMoves(resultsModel2, WaMovePurposeEnum.TRANSFER_IN));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel2, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscWaCount(2);
		assertEquals("unexpected number of moves in model", 2, resultsModel2.getMoves().size());
		assertAscMoveCountInDatabase(2, blockGkey);

		//Dispatch the move to the CHE
		updateAscMoveStartTime(transferInMove.getMoveGkey());
		runCheDispatcher();
		// UNKNOWN is the status this suite checks for a dispatched work assignment; pending moves
		// read PENDING_DISPATCH.
		assertWaStatusForAscMove(transferInMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
		assertWiYcTwinLiftCompanionSetForMove(transferInMove);

		//Lift container off by ASC
		completeAscMoveWithTaskHandlers(transferInMove.getMoveGkey(), true);

		//After first move completes, assert twin scheduling for the secondary moves
		IAscMove splitTwinLiftMove = runAndAssertSplitIntrastackMoveScheduledAsTwins(blockGkey, false);

		//Dispatch the second move
		updateAscMoveStartTime(splitTwinLiftMove.getMoveGkey());
		runCheDispatcher();
		assertWaStatusForAscMove(splitTwinLiftMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
		assertWiYcTwinLiftCompanionSetForMove(splitTwinLiftMove);
	}

	/**
	 * Verifies inbound twin move splitting when only one twin slot is available in the common CHE region.
	 */
	public void testTwinInboundMovesOneTwinSlotInCommonCheRegion() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveSplitSaTestSuite.testSplitTwinMoveOneTwinSlotAvailable.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);

		removeAllocationRangeForBlock(blockGkey);

		IAscMove transferInMove = runAndAssertTransferInMoveScheduledAsTwins(blockGkey);

		//Reapply the model with no change. Assign the moves to the worker
		AscSchedulerTestResults testResults2 = runAscidScheduler(blockGkey);
		IAscModel resultsModel2 = testResults2.getResultsModel();
		assertEquals("unexpected number of TRANSFER_IN", 1, countMoves(resultsModel2, WaMovePurposeEnum.TRANSFER_IN));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel2, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscWaCount(2);
		assertEquals("unexpected number of moves in model", 2, resultsModel2.getMoves().size());
		assertAscMoveCountInDatabase(2, blockGkey);

		//Dispatch the move to the CHE
		Serializable splitTwinLiftUnit1Gkey = transferInMove.getMoveGkey();
		updateAscMoveStartTime((Long) splitTwinLiftUnit1Gkey);
		runCheDispatcher();
		assertWaStatusForAscMove(splitTwinLiftUnit1Gkey, WaStatusEnum.UNKNOWN);
		assertWiYcTwinLiftCompanionSetForMove(transferInMove);

		completeAscMoveWithTaskHandlers(transferInMove.getMoveGkey(), true);

		//Reapply the model with no change. Assign the moves to the worker
		IAscMove splitTwinLiftMove = runAndAssertSplitIntrastackMoveScheduledAsTwins(blockGkey, false);

		//Dispatch the move to the CHE
		updateAscMoveStartTime(splitTwinLiftMove.getMoveGkey());
		runCheDispatcher();
		assertWaStatusForAscMove(splitTwinLiftMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
		assertWiYcTwinLiftCompanionSetForMove(splitTwinLiftMove);
	}

	/**
	 * Verifies that when twin decking of the split fails, the inbound moves and their splits are scheduled and
	 * dispatched as single lifts.
	 */
	public void testTwinInboundMoveTwinSplitDeckingFails() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveSplitSaTestSuite.testSplitTwinMoveTwinDeckingFTD.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);

		removeAllocationRangeForBlock(blockGkey);

		// Twin decking fails here, so each of the two units gets its own transfer-in and split
		// legs: 4 moves and 4 work assignments.
		List<IAscMove> moves = runAndAssertTransferInMoveScheduledAsSingles(blockGkey);

		//Reapply the model with no change. Assign the moves to the worker
		AscSchedulerTestResults testResults2 = runAscidScheduler(blockGkey);
		IAscModel resultsModel2 = testResults2.getResultsModel();
		assertEquals("unexpected number of TRANSFER_IN", 2, countMoves(resultsModel2, WaMovePurposeEnum.TRANSFER_IN));
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 2, countMoves(resultsModel2, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscWaCount(4);
		assertEquals("unexpected number of moves in model", 4, resultsModel2.getMoves().size());
		assertAscMoveCountInDatabase(4, blockGkey);

		//Dispatch the move to the CHE
		updateAscMovesStartTime(moves);
		runCheDispatcher();
		IAscMove transferInMove1 = findCurrentlyDispatchedMove(moves);
		assertNotNull(transferInMove1);
		assertWiYcTwinLiftCompanionNotSetForMove(transferInMove1);

		completeAscMoveWithTaskHandlers(transferInMove1.getMoveGkey(), false);
		runCheDispatcher();
		IAscMove transferInMove2 = findCurrentlyDispatchedMove(moves);
		assertNotNull(transferInMove2);
		assertWiYcTwinLiftCompanionNotSetForMove(transferInMove2);

		//Reapply the model with no change. Assign the moves to the worker
		completeAscMoveWithTaskHandlers(transferInMove2.getMoveGkey(), false);
		// Only after both transfer-in legs have completed are the two split legs expected as
		// single lifts.
		List<IAscMove> splitMoves = runAndAssertSplitIntrastackMoveScheduledAsSingles(blockGkey, false);

		//Dispatch the move to the CHE
		updateAscMovesStartTime(splitMoves);
		runCheDispatcher();
		IAscMove splitMove1 = findCurrentlyDispatchedMove(splitMoves);
		assertNotNull(splitMove1);
		assertWiYcTwinLiftCompanionNotSetForMove(splitMove1);

		completeAscMoveWithTaskHandlers(splitMove1.getMoveGkey(), false);
		runCheDispatcher();
		IAscMove splitMove2 = findCurrentlyDispatchedMove(splitMoves);
		assertNotNull(splitMove2);
		assertWiYcTwinLiftCompanionNotSetForMove(splitMove2);
	}

	/**
	 * Verifies that split twin inbound moves are deferred.
	 */
	public void testTwinInboundMovesDeferred() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveSplitSaTestSuite.testSplitTwinMovesDeferred.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);
		// The model is read straight from the database without running the scheduler; both split
		// twin moves must already be counted as deferred.
		IAscModel result = readAscidModelFromDatabase(blockGkey);
		assertDeferredMoveCount(2, result);
	}

	/**
	 * Verifies that an outbound twin move split at twin slots is scheduled and dispatched as twins for both legs.
	 */
	public void testTwinOutboundMoveSplitAtTwinSlots() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveSplitSaTestSuite.testTwinOutboundMoveSplitAtTwinSlots.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);

		removeAllocationRangeForBlock(blockGkey);

		// For outbound units the split leg comes first, so the run expects both legs, with the
		// twin fields on the transfer-out leg.
		IAscMove splitTwinLiftMove = runAndAssertSplitIntrastackMoveScheduledAsTwins(blockGkey, true);

		//Reapply the model with no change. Assign the moves to the worker
		AscSchedulerTestResults testResults2 = runAscidScheduler(blockGkey);
		IAscModel resultsModel2 = testResults2.getResultsModel();
		assertEquals("unexpected number of TRANSFER_IN", 1, countMoves(resultsModel2, WaMovePurposeEnum.TRANSFER_OUT));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel2, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscWaCount(2);
		assertEquals("unexpected number of moves in model", 2, resultsModel2.getMoves().size());
		assertAscMoveCountInDatabase(2, blockGkey);

		//Dispatch the move to the CHE
		updateAscMoveStartTime(splitTwinLiftMove.getMoveGkey());
		runCheDispatcher();
		assertWaStatusForAscMove(splitTwinLiftMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
		assertWiYcTwinLiftCompanionSetForMove(splitTwinLiftMove);

		completeAscMoveWithTaskHandlers(splitTwinLiftMove.getMoveGkey(), true);

		//Reapply the model with no change. Assign the moves to the worker
		IAscMove transferOutMove = runAndAssertTransferOutMoveScheduledAsTwins(blockGkey);

		//Dispatch the move to the CHE
		updateAscMoveStartTime(transferOutMove.getMoveGkey());
		runCheDispatcher();
		assertWaStatusForAscMove(transferOutMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
		assertWiYcTwinLiftCompanionSetForMove(transferOutMove);
	}

	/**
	 * Verifies outbound twin move splitting when only one twin slot is available in the common CHE region.
	 */
	public void testTwinOutboundMoveOneTwinSlotInCommonCheRegion() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveSplitSaTestSuite.testTwinOutboundMoveOneTwinSlotAvailable.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);

		removeAllocationRangeForBlock(blockGkey);

		IAscMove splitTwinLiftMove = runAndAssertSplitIntrastackMoveScheduledAsTwins(blockGkey, true);

		//Reapply the model with no change. Assign the moves to the worker
		AscSchedulerTestResults testResults2 = runAscidScheduler(blockGkey);
		IAscModel resultsModel2 = testResults2.getResultsModel();
		assertEquals("unexpected number of TRANSFER_IN", 1, countMoves(resultsModel2, WaMovePurposeEnum.TRANSFER_OUT));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel2, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscWaCount(2);
		assertEquals("unexpected number of moves in model", 2, resultsModel2.getMoves().size());
		assertAscMoveCountInDatabase(2, blockGkey);

		//Dispatch the move to the CHE
		updateAscMoveStartTime(splitTwinLiftMove.getMoveGkey());
		runCheDispatcher();
		assertWaStatusForAscMove(splitTwinLiftMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
		assertWiYcTwinLiftCompanionSetForMove(splitTwinLiftMove);

		completeAscMoveWithTaskHandlers(splitTwinLiftMove.getMoveGkey(), true);

		IAscMove transferOutMove = runAndAssertTransferOutMoveScheduledAsTwins(blockGkey);

		//Dispatch the move to the CHE
		updateAscMoveStartTime(transferOutMove.getMoveGkey());
		runCheDispatcher();
		assertWaStatusForAscMove(transferOutMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
		assertWiYcTwinLiftCompanionSetForMove(transferOutMove);
	}

	/**
	 * Verifies that when twin decking of the split fails, the outbound moves and their splits are scheduled and
	 * dispatched as single lifts.
	 */
	public void testTwinOutboundMoveTwinSplitDeckingFails() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveSplitSaTestSuite.testTwinOutboundMoveTwinDeckingFTD.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);

		removeAllocationRangeForBlock(blockGkey);

		List<IAscMove> splitMoves = runAndAssertSplitIntrastackMoveScheduledAsSingles(blockGkey, true);

		//Reapply the model with no change. Assign the moves to the worker
		AscSchedulerTestResults testResults2 = runAscidScheduler(blockGkey);
		IAscModel resultsModel2 = testResults2.getResultsModel();
		assertEquals("unexpected number of TRANSFER_IN", 2, countMoves(resultsModel2, WaMovePurposeEnum.TRANSFER_OUT));
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 2, countMoves(resultsModel2, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		assertAscWaCount(4);
		assertEquals("unexpected number of moves in model", 4, resultsModel2.getMoves().size());
		assertAscMoveCountInDatabase(4, blockGkey);

		//Dispatch the move to the CHE
		updateAscMovesStartTime(splitMoves);
		runCheDispatcher();
		IAscMove splitMove1 = findCurrentlyDispatchedMove(splitMoves);
		assertNotNull(splitMove1);
		assertWiYcTwinLiftCompanionNotSetForMove(splitMove1);

		completeAscMoveWithTaskHandlers(splitMove1.getMoveGkey(), false);
		runCheDispatcher();
		IAscMove splitMove2 = findCurrentlyDispatchedMove(splitMoves);
		assertNotNull(splitMove2);
		assertWiYcTwinLiftCompanionNotSetForMove(splitMove2);

		//Reapply the model with no change. Assign the moves to the worker
		completeAscMoveWithTaskHandlers(splitMove2.getMoveGkey(), false);
		List<IAscMove> transferOutMoves = runAndAssertTransferOutMoveScheduledAsSingles(blockGkey);

		//Dispatch the move to the CHE
		updateAscMovesStartTime(transferOutMoves);
		runCheDispatcher();
		IAscMove transferOutMove1 = findCurrentlyDispatchedMove(transferOutMoves);
		assertNotNull(transferOutMove1);
		assertWiYcTwinLiftCompanionNotSetForMove(transferOutMove1);

		completeAscMoveWithTaskHandlers(transferOutMove1.getMoveGkey(), false);
		runCheDispatcher();
		IAscMove transferOutMove2 = findCurrentlyDispatchedMove(transferOutMoves);
		assertNotNull(transferOutMove2);
		assertWiYcTwinLiftCompanionNotSetForMove(transferOutMove2);
	}

	/**
	 * Verifies that split twin outbound moves are deferred.
	 */
	public void testTwinOutboundMovesDeferred() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveSplitSaTestSuite.testTwinOutboundSplitMovesDeferred.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);
		IAscModel result = readAscidModelFromDatabase(blockGkey);
		assertDeferredMoveCount(2, result);
	}

	/**
	 * Verifies that no move is found for the split unit when a row of the block is temp-blocked.
	 */
	public void testSplitMovesUnsuccess() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.test2.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		AscTestUtils.printCheRanges(model);
		AscTestUtils.printMoves(model);

		startHibernateWithAscUser();
		try {
			// Row 23 is temp-blocked before the model is read back; with that row blocked, no move
			// may be built for the split unit.
			StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
			// Temp-block row 23, columns 1 to 9.
			int lowrowTempBlockStatus = 23;
			int highrowTempBlockStatus = 23;
			int lowcolTempBlockStatus = 1;
			int highcolTempBlockStatus = 9;
			YardTestUtils.findOrCreateStackStatusForRange(block, lowrowTempBlockStatus, highrowTempBlockStatus, lowcolTempBlockStatus, highcolTempBlockStatus, "X     ");
		} finally {
			endHibernate();
		}

		// The model is read from the database without running the scheduler, so the absence of a
		// move comes from reading the model.
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		IAscMove theLongMove = dbModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		assertNull("should not find move for " + SPLIT_MOVE_UNIT_ID_1, theLongMove);
	}

	public void testStackStatusUtilsTransferType() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.test2.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		AscTestUtils.printCheRanges(model);
		AscTestUtils.printMoves(model);

		String statusStr;
		startHibernateWithAscUser();
		try {
			StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
			// Temp-block row 23, columns 1 to 9.
			int lowrowTempBlockStatus = 23;
			int highrowTempBlockStatus = 23;
			int lowcolTempBlockStatus = 1;
			int highcolTempBlockStatus = 9;
			YardTestUtils.findOrCreateStackStatusForRange(block, lowrowTempBlockStatus, highrowTempBlockStatus, lowcolTempBlockStatus, highcolTempBlockStatus, "X     ");

			// Mark one of the TP stacks as being in Async mode.
			YardSection lowSection = YardSection.findYardSectionFromBlockAndRowIndex(block, lowrowTempBlockStatus);
			YardStack lowLeftStack = YardStack.findYardStackFromSectionAndColumnIndex(lowSection, lowcolTempBlockStatus);
			StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(lowLeftStack);
			String initStatusStr = stackStatus.getStackstatusStatusChars();
			statusStr = initStatusStr;
			String updatedStatusStr = StackStatusUtils.getStatusCharsTransferType(statusStr, 'R');
			stackStatus.setStackstatusStatusChars(updatedStatusStr);
			// The stack status is fetched again after the update, so the assertions read what was
			// stored rather than the string built locally.
			stackStatus = YardTestUtils.findOrCreateStackStatus(lowLeftStack);
			statusStr = stackStatus.getStackstatusStatusChars();
			String newStatusStr = stackStatus.getStackstatusStatusChars();
			// Setting the transfer type with 'R' must also keep the temp-block impediment written
			// just above; both checks run on the same re-read status string.
			assertTrue("async transfer type should have been set", StackStatusUtils.isTpTransferTypeAsync(newStatusStr));
			assertTrue("temp block status should have been preserved", StackStatusUtils.isTempBlocked(StackStatusUtils.getImpedimentStatus(newStatusStr)));
		} finally {
			endHibernate();
		}

		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		IAscMove theLongMove = dbModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		assertNull("should not find move for " + SPLIT_MOVE_UNIT_ID_1, theLongMove);
	}

	/**
	 * There is no overlap in the planned Moves and CHE ranges.
	 */
	public void testSplitMovesNoCheZoneIntersection() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.test3.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		AscTestUtils.printCheRanges(model);
		AscTestUtils.printMoves(model);

		// The model is read back without scheduling, and no move is expected for the split unit.
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		IAscMove theLongMove = dbModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		assertNull(theLongMove);
	}

	/**
	 * Verifies that a move is found for the split unit when one CHE is offline.
	 */
	public void testSplitMovesOneCheOffline() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testSplitMovesOneCheOffline.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		AscTestUtils.printCheRanges(model);
		AscTestUtils.printMoves(model);

		// With one CHE offline a move must still be found for the split unit; the reefer variant
		// below expects none.
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		IAscMove theLongMove = AscSnapshotTestUtils.findMoveByUnitId(dbModel, SPLIT_MOVE_UNIT_ID_1);
		assertNotNull(theLongMove);
		LOGGER.debug("Generated move " + theLongMove);
	}

	/**
	 * Reefer variation of {@link #testSplitMovesOneCheOffline}; no move is expected for the split unit.
	 */
	public void testSplitMovesOneCheOfflineReefer() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testSplitMovesOneCheOfflineReefer.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		AscTestUtils.printCheRanges(model);
		AscTestUtils.printMoves(model);

		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		IAscMove theLongMove = AscSnapshotTestUtils.findMoveByUnitId(dbModel, SPLIT_MOVE_UNIT_ID_1);
		assertNull(theLongMove);
	}

	public void testSplitMovesReeferInbound() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testSplitMovesReeferInbound.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Long blockGkey = (Long) writeModelToDatabase(model);
		// The AGV is arrived for the inbound move at the model's snapshot time before the
		// scheduler runs.
		arriveAgvForInboundMove(SPLIT_MOVE_UNIT_ID_1, blockGkey, model.getSnapshotTime());

		//Schedule the model (including created moves) with the solver. This will create the split move.
		runAscidScheduler(blockGkey);

		// The gkey comes from NEW_ASCMOVE_GKEY_PROPERTY on the input model, not from the scheduler
		// results.
		IAscMove inboundMove = model.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		Serializable moveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		runCheDispatcher();
		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(moveGkey);

			WorkAssignment wa = move.getAscmoveWorkAssignment();

			WorkInstruction wi = move.getAscmoveWorkInstruction();

			// WaStatusEnum.UNKNOWN is the status this suite treats as dispatched.
			assertEquals("move should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());

			UnitYardVisit uyv = wi.getWiUyv();

			// Only instructions for this unit visit that have not reached COMPLETE are counted;
			// three must remain open after the first reefer leg is dispatched.
			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
									   .addDqPredicate(PredicateFactory.eq(MovesField.WI_UYV, uyv.getUyvGkey()))
									   .addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE));

			List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

			assertTrue("There should be 3 WI's for 01XYSPLIT1", wiList.size() == 3);
		}
		finally {
			endHibernate();
		}
	}


	/**
	 * Test intrastack move split for Reefer worker.
	 */
	public void testSplitMovesReeferIntrastack() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testSplitMovesReeferIntrastack.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		//Schedule the model (including created moves) with the solver. This will create the split move.
		runAscidScheduler(blockGkey);

		IAscMove inboundMove = model.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		Serializable moveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		runCheDispatcher();

		startHibernateWithAscUser();

		try {
			AscMove move = AscMove.get(moveGkey);

			WorkAssignment wa = move.getAscmoveWorkAssignment();

			WorkInstruction wi = move.getAscmoveWorkInstruction();

			assertEquals("move should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());

			UnitYardVisit uyv = wi.getWiUyv();

			// No move-stage filter is applied here, so every instruction on the unit visit counts;
			// two are expected.
			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
					.addDqPredicate(PredicateFactory.eq(MovesField.WI_UYV, uyv.getUyvGkey()));

			List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

			assertTrue("There should be 2 WI's for 01XYSPLIT1", wiList.size() == 2);
		}
		finally {
			endHibernate();
		}
	}

	/**
	 * Schedules a split move, deletes the planned work instruction and verifies that the moves stay pending dispatch
	 * and that the solver does not create a new schedule.
	 */
	public void testSplitMoveRehandleRevert() throws Exception {
		String unitID1 = "01XYSPLIT1";

		String filePath01 = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testSplitMoveRehandleRevert.xlsx";
		IAscModel model01 = AscTestUtils.readImminentDispatchModel(filePath01);

		//first delete default snapshot crane moves before model to db
		AscSnapshotTestUtils.deleteAllMoves(model01);

		// This file will define state of a 2nd worker 02XY
		String filepath02 = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
		IAscModel model02 = AscTestUtils.readImminentDispatchModel(filepath02);
		//first delete default snapshot crane moves
		AscSnapshotTestUtils.deleteAllMoves(model02);

		Serializable block01 = writeModelToDatabase(model01);
		writeModelToDatabase(model02);

		//Plan the unit to the 01XY worker
		IAscUnit unit1 = model01.getUnits().findByNameKey(unitID1);
		// The unit is planned to this position at the current time before scheduling, and the
		// returned instruction gkey is the one deleted later.
		Serializable wiGkey1 = planUnitTo(unit1, "M20041.1", new Date());

		AscSchedulerTestResults results = runAscidScheduler(block01);
		results.assertSuccess();

		ArrayList<Serializable> gkeyList = new ArrayList<>();
		//Check move entity.
		for (IAscWorker asc : results.getResultsModel().getWorkers()) {
			LOGGER.debug("Worker: " + asc.getNameKey() + "; assigned moves: " + asc.getAssignedMoves().size() + "; state: " + asc.getJobStepState());
		}

		for (IAscMove move : results.getResultsModel().getMoves()) {
			LOGGER.debug("Move: " + move.getNameKey() + "; WI gkey: " + move.getWiGkey() + " assigned ASC" + move.getAssignedWorker().getNameKey());
			startHibernateWithAscUser();
			try {
				AscMove ascMove = AscMove.get(move.getMoveGkey());
				if (ascMove != null) {
					gkeyList.add(ascMove.getAscmoveGkey());
					LOGGER.debug(" AscMove " + ascMove.getAscmoveGkey() + "; related WI: " + ascMove.getAscmoveRelatedWiGkey());
					WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
					if (wa != null) {
						LOGGER.debug("Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum());
					} else {
						LOGGER.debug("No WorkAssignment found");
					}
				}
			} finally {
				endHibernate();
			}
		}

		// Simulate auto cancel of agv work instruction
		startHibernateWithAscUser();
		try {
			// The planned instruction is deleted directly; the query below only logs whether it is
			// still found.
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey1);
			assertNotNull("agv work instruction cannot be null", wi);
			LOGGER.debug("WI move stage: " + wi.getWiMoveStage());
			ArgoUtils.carefulDelete(wi);

			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
            dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, wiGkey1));
			dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_FACILITY, ContextHelper.getThreadFacilityKey()));

			WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
			if (wi2 != null) {
				LOGGER.debug(wi2);
				LOGGER.debug("WI move stage: " + wi2.getWiMoveStage());
			} else {
				LOGGER.debug("WI has been deleted");
			}
		} finally {
			endHibernate();
		}

		runCheDispatcher();

		for (IAscMove move : results.getResultsModel().getMoves()) {
			LOGGER.debug("Move: " + move.getNameKey() + "; WI gkey: " + move.getWiGkey() + " assigned ASC" + move.getAssignedWorker().getNameKey());
			startHibernateWithAscUser();
			try {
				AscMove ascMove = AscMove.get(move.getMoveGkey());
				if (ascMove != null) {
					LOGGER.debug(" AscMove " + ascMove.getAscmoveGkey() + "; related WI: " + ascMove.getAscmoveRelatedWiGkey());
					WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
					if (wa != null) {
						LOGGER.debug("Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum());
					}
				}
			} finally {
				endHibernate();
			}

			// With the instruction deleted, every move from the first run must stay
			// PENDING_DISPATCH after the dispatcher runs.
			assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.PENDING_DISPATCH);
		}

		AscSchedulerTestResults results2 = runAscidScheduler(block01);
		// After the deletion, the solver must also decide that no new schedule is needed.
		assertFalse("The solver should not have created a schedule", results2.isSchedulingRequired());

        startHibernateWithAscUser();
        try {
			//Check move entity.
			for (Serializable gkey : gkeyList) {
				AscMove ascMove = AscMove.get(gkey);
				if (ascMove != null) {
					WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
					if (wa != null) {
						LOGGER.debug("WorkAssignment still exists: " + gkey);
					}
				}
				else {
					LOGGER.debug("WorkAssignment " + gkey + " deleted");
				}
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Tests move-split involving a side-loading TZ.
	 */
	public void testMoveSplitInvolvingSideLoadingTz() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testMoveSplitInvolvingSideLoadingTz.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Long blockGkey = (Long) writeModelToDatabase(model);
		arriveAgvForInboundMove("01KI000003", blockGkey, model.getSnapshotTime());

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		// Verify the transfer-in and split moves are generated.
		List<IAscMove> moves = results.getResultsModel().getUnits().findByNameKey("01KI000003").getMoves();

		assertEquals("unexpected number of moves for 01KI000003", 2, moves.size());
		// The unit's moves are ordered by execution: the transfer-in leg at index 0 and the split
		// leg at index 1.
		assertEquals("unexpected move purpose(0)", WaMovePurposeEnum.TRANSFER_IN, moves.get(0).getMovePurpose());
		assertEquals("unexpected move purpose(1)", WaMovePurposeEnum.SPLIT_INTRASTACK, moves.get(1).getMovePurpose());

		// The transfer-in leg has to start in a cantilever block for this case to cover the
		// side-loading TZ.
		assertTrue("startpoint should be in a cantilever tz", moves.get(0).getStartWaypoint().isInCantileverBlock());

		// Dispatch the transfer-in move.
		Serializable ascMoveGkey = results.getResultsModel().findFirstMoveForUnit("01KI000003").getMoveGkey();
		runCheDispatcher();
		assertWaStatusUnknown(ascMoveGkey);

		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(ascMoveGkey);
			assertNotNull(moveEntity);
			assertEquals(WaMovePurposeEnum.TRANSFER_IN, moveEntity.getAscmovePurpose());
			assertAscMoveCountInDatabase(2, blockGkey);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Tests that move-split involving a side-loading TZ keeps the TRANSFER_OUT move and adds a split move.
	 */
	public void testMoveSplitInvolvingSideLoadingTzWithTransferOut() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testMoveSplitInvolvingSideLoadingTzWithTransferOut.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		assertAscMoveCountInDatabase(1, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		IAscModel ascModel = results.getResultsModel();
		List<IAscMove> list = ascModel.getUnits().findByNameKey("01KI000004").getMoves();
		Serializable move1Gkey = list.get(0).getMoveGkey();
		Serializable move2Gkey = list.get(1).getMoveGkey();

		assertAscMoveCountInDatabase(2, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		// Before the dispatcher runs, both legs are pending.
		assertWaStatusForAscMove(move1Gkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(move2Gkey, WaStatusEnum.PENDING_DISPATCH);

		runCheDispatcher();

		// After the dispatcher runs, only the SPLIT_INTRASTACK leg at index 0 is dispatched, while
		// TRANSFER_OUT waits; the split leg must run before the transfer-out leg.
		assertWaStatusUnknown(move1Gkey);
		assertWaStatusForAscMove(move2Gkey, WaStatusEnum.PENDING_DISPATCH);

		startHibernateWithAscUser();
		AscMove moveEntity1 = AscMove.get(move1Gkey);
		assertNotNull(moveEntity1);
		assertEquals(WaMovePurposeEnum.SPLIT_INTRASTACK, moveEntity1.getAscmovePurpose());
		assertAscMoveCountInDatabase(2, blockGkey);
		endHibernate();
		startHibernateWithAscUser();
		AscMove moveEntity2 = AscMove.get(move2Gkey);
		assertNotNull(moveEntity2);
		assertEquals(WaMovePurposeEnum.TRANSFER_OUT, moveEntity2.getAscmovePurpose());
		endHibernate();
	}

	/**
	 * Tests that the moves are removed when a CHE goes offline after the move split.
	 */
	public void testCheWentOffLineAfterTheMoveSplit() throws Exception {
		String ctrId = "01XY001008";

		String filePath01 = "testdata/ascdata/id/singleTestCases/AscidMoveSplitSaTestSuite.testCheWentOffLineAfterTheMoveSplit.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath01);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		assertAscMoveCountInDatabase(1, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);

		// This gkey is read from the input model after it was written to the database, so it names
		// the stored INTRASTACK move before any scheduling. It is replaced below by the first leg
		// from the results.
		Serializable move1Gkey = (Serializable) excelModel.findFirstMoveForUnit(ctrId).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		assertWaStatusForAscMove(move1Gkey, WaStatusEnum.PENDING_DISPATCH);

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		assertAscMoveCountInDatabase(2, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscModel ascModel = results.getResultsModel();
		List<IAscMove> list = ascModel.getUnits().findByNameKey(ctrId).getMoves();
		move1Gkey = list.get(0).getMoveGkey();
		Serializable move2Gkey = list.get(1).getMoveGkey();

		assertWaStatusForAscMove(move1Gkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(move2Gkey, WaStatusEnum.PENDING_DISPATCH);

		//After move create crane went offline
		startHibernateWithAscUser();
		try {
			// Marking 01XYHW UNAVAIL after the split exists must make the next run remove every
			// move on the block, not only the split leg.
			Che che = Che.findCheByShortName("01XYHW", ContextHelper.getThreadYard());
			che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		} finally {
			endHibernate();
		}

		//Rerun the model
		AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
		results2.assertSuccess();

		// Zero means the original INTRASTACK move is gone as well.
		assertAscMoveCountInDatabase(0, blockGkey);
	}

	public void testCheRangeCausedMoveSplit() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testCheRangeCausedMoveSplit.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		// The property is set before the model is written, so it applies to the block written to
		// the database.
		excelModel.setOptionalProperty("STKBLK40S_EXTEND_ASCENDING", true);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		UserContext context = UserContextUtils.getSystemUserContext();
		startHibernateWithUser(context);
		try {
			// The setting is cleared and then written as TRUE at global scope before the scheduler
			// runs, so the run sees partial overhang allowed.
			ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
			cp.clearConfigSetting(context, YardConfig.ALLOW_PARTIAL_OVERHANG_45);
			cp.persistConfigSetting(context, YardConfig.ALLOW_PARTIAL_OVERHANG_45, Boolean.TRUE, ScopeCoordinates.GLOBAL_LEVEL, null);
		}
		finally {
			endHibernate();
		}

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		assertAscMoveCountInDatabase(2, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscModel ascModel = results.getResultsModel();
		List<IAscMove> list = ascModel.getUnits().findByNameKey(SPLIT_MOVE_UNIT_ID_1).getMoves();
		IAscMove firstMove = list.get(0);
		IAscMove splitMove = list.get(1);
		//Assert that the first move is assigned to 01XYLW and the split move to 01XYHW.
		assertEquals("This move should be assigned to ASC [01XYLW].", "01XYLW", firstMove.getAssignedWorker().getNameKey());
		assertEquals("This move should be assigned to ASC [01XYHW].", "01XYHW", splitMove.getAssignedWorker().getNameKey());
	}

	public void testCheRangeCausedMoveSplit45Footer() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testCheRangeCausedMoveSplit45Footer.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		excelModel.setOptionalProperty("STKBLK40S_EXTEND_ASCENDING", true);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// Turn on Partial Overhang
		UserContext context = UserContextUtils.getSystemUserContext();
		startHibernateWithUser(context);
		try {
			ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
			cp.clearConfigSetting(context, YardConfig.ALLOW_PARTIAL_OVERHANG_45);
			cp.persistConfigSetting(context, YardConfig.ALLOW_PARTIAL_OVERHANG_45, Boolean.TRUE, ScopeCoordinates.GLOBAL_LEVEL, null);
		}
		finally {
			endHibernate();
		}

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		assertAscMoveCountInDatabase(2, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscModel ascModel = results.getResultsModel();
		List<IAscMove> list = ascModel.getUnits().findByNameKey(SPLIT_MOVE_UNIT_ID_1).getMoves();
		IAscMove firstMove = list.get(0);
		IAscMove splitMove = list.get(1);

		//Verify that TI is performed by 01XYLW
		if (WaMovePurposeEnum.TRANSFER_IN.equals(firstMove.getMovePurpose())) {
			assertEquals("This move should be assigned to ASC [01XYLW].", "01XYLW", firstMove.getAssignedWorker().getNameKey());
		}
		//verify that the split intrastack is performed by 01XYHW
		if (WaMovePurposeEnum.SPLIT_INTRASTACK.equals(splitMove.getMovePurpose())) {
			assertEquals("This move should be assigned to ASC [01XYHW].", "01XYHW", splitMove.getAssignedWorker().getNameKey());
		}
	}

	/**
	 * Tests the create-wi-to-destination flag of a split move after its destination is filled with units.
	 */
	public void testCreateWiToDestinationFlagIsCleared() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testArgo60709.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		Serializable blockGkey = writeModelToDatabase(model);

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		// Verify the split move exists.
		IAscModel resultsModel = results.getResultsModel();
		List<IAscMove> moves = resultsModel.getUnits().findByNameKey(SPLIT_MOVE_UNIT_ID_1).getMoves();
		assertEquals(2, moves.size());
		Serializable ascMoveGkey = moves.get(0).getMoveGkey();

		// Insert fake containers into the destination position.
		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.hydrate(ascMoveGkey);
			LocPosition destination = moveEntity.createAscmoveDestinationLocPosition();
			fillStackWithUnits(destination, "03XY5555", 5, "4200");
		} finally {
			endHibernate();
		}

		//The move should stay pending dispatch.
		runCheDispatcher();
		// With its destination occupied, the move must stay pending instead of being dispatched.
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

		// Run the scheduler again.
		AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
		results2.assertSuccess();

		IAscModel resultsModel1 = results2.getResultsModel();
		List<IAscMove> moves1 = resultsModel1.getUnits().findByNameKey(SPLIT_MOVE_UNIT_ID_1).getMoves();
		assertEquals(2, moves1.size());
		IAscMove move0 = moves1.get(0);
		// The rerun must keep the same move entity for the first leg, and it must still be
		// inbound.
		assertEquals("gkeys should be the same", ascMoveGkey, move0.getMoveGkey());
		assertTrue("move should be inbound", move0.isInboundMove());

		// Check the create wi-to-destination flag on the move entity.
		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.hydrate(ascMoveGkey);
			assertFalse("create wi to destination flag should be cleared", move.isCreateWiToDestination());
		} finally {
			endHibernate();
		}

	}

	/**
	 * No split move should be created when auto dispatch of ASC 01XYLW is suspended.
	 */
	public void testMoveSplitCreationWhenLandSideAscAutoSuspended() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscidMoveSplitSaTestSuite.testMoveSplitCreationWhenLandSideAscAutoSuspended.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		startHibernateWithAscUser();
		try {
			// Only the worker named 01XYLW is suspended; the lookup by short name must find a CHE
			// in the thread yard, or the test fails.
			IndexSet<IAscWorker> workers = model.getWorkers();
			for (IAscWorker worker : workers) {
				String nameKey = worker.getNameKey();
				if (nameKey.equals("01XYLW")) {
					Che che = Che.findCheByShortName(nameKey, ContextHelper.getThreadYard());
					assertNotNull("che cannot be null: " + nameKey, che);
					che.setCheSuspendAutoDispatch(Boolean.TRUE);
				}
			}
		} finally {
			endHibernate();
		}

		//Schedule the model (including created moves) with the solver.
		//MoveSplit creation must be disabled because ASC 01XYLW is suspended
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		// With 01XYLW suspended, no split leg may be created and the single TRANSFER_IN move stays
		// as it was.
		assertEquals("unexpected number of SPLIT_INTRASTACK", 0, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
	}

	/**
	 * Outbound move split when auto dispatch of ASC 01XYHW is suspended.
	 */
	public void testOutboundMoveSplitCreationWhenLandSideAscAutoSuspended() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testOutboundMoveSplitCreationWhenLandSideAscAutoSuspended.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		startHibernateWithAscUser();
		try {
			IndexSet<IAscWorker> workers = model.getWorkers();
			for (IAscWorker worker : workers) {
				String nameKey = worker.getNameKey();
				// Here only 01XYHW is suspended.
				if (nameKey.equals("01XYHW")) {
					Che che = Che.findCheByShortName(nameKey, ContextHelper.getThreadYard());
					assertNotNull("che cannot be null: " + nameKey, che);
					che.setCheSuspendAutoDispatch(Boolean.TRUE);
				}
			}
		} finally {
			endHibernate();
		}

		//Schedule the model (including created moves) with the solver.
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		IAscModel resultsModel = testResults.getResultsModel();
		// A split leg is still created with 01XYHW suspended, and no TRANSFER_OUT row is stored
		// for the block.
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
	}

	/**
	 * If the move start is in an overlapping section of CHE zones, the move split must not happen.
	 */
	public void testMoveNotSplitStartInZoneOverlap() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testMoveNotSplitStartInZoneOverlap.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(model);

		AscTestUtils.printCheRanges(model);
		AscTestUtils.printMoves(model);

		//Verify that move split is not generated
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		IAscMove theLongMove = dbModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		assertNull(theLongMove);

		LOGGER.debug("Not generated move: start waypoint in CHE zone overlapping area");
	}

	/**
	 * Verifies that when the destination area of a split move is filled, the dispatcher keeps it pending and a
	 * further scheduler run gives it a new position that can then be dispatched.
	 */
	public void testDispatcherValidatesAndRollBackSplitWiCreationToTheOccupiedSlot() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testOutboundMoveSplitRollBack.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

		//Create all the moves in the test model and save them to the database.
		Serializable blockGkey = writeModelToDatabase(excelModel);
		String splitCtr = "01XYSPLIT1";
		String splitCtr2 = "01XYSPLIT2";
		Long ufvGkey = (Long) excelModel.getUnits().findByNameKey(splitCtr).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");

		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		IAscMove ascMove2 = dbModel.findFirstMoveForUnit(splitCtr2);
		IAscMove splitMove = dbModel.findFirstMoveForUnit(splitCtr);
		assertEquals("unexpected move purpose", WaMovePurposeEnum.INTRASTACK, ascMove2.getMovePurpose());
		assertEquals("unexpected move purpose", WaMovePurposeEnum.INTRASTACK, splitMove.getMovePurpose());

		startHibernateAtYard1111();
		{
			AscMove ascMove0 = findMoveForContainer(splitCtr, blockGkey);
			AscMove ascMove1 = findMoveForContainer(splitCtr2, blockGkey);
			// Both moves get a start time before the dispatcher runs, so both are due.
			ascMove0.setAscmoveStartTime(new Date());
			ascMove1.setAscmoveStartTime(new Date());

			// Fill open positions with large containers so that they cannot be used.
			{
				ControlTestUtils.createUnitInYard("UNEXPD1", "4200", "M10661.1");
				ControlTestUtils.createUnitInYard("UNEXPD2", "4200", "M10661.2");
				ControlTestUtils.createUnitInYard("UNEXPD3", "4200", "M10661.3");
				ControlTestUtils.createUnitInYard("UNEXPD4", "4200", "M10661.4");
				ControlTestUtils.createUnitInYard("UNEXPD5", "4200", "M10661.5");
			}
		}endHibernate();

		runCheDispatcher();
		// The split unit's move stays pending because the open positions were filled, while the
		// other unit's move is dispatched.
		assertWaStatusForAscMove(splitMove.getMoveGkey(), WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(ascMove2.getMoveGkey(), WaStatusEnum.UNKNOWN);

		AscSchedulerTestResults testResults1 = runAscidScheduler(blockGkey);
		IAscModel resultsModel1 = testResults1.getResultsModel();
		// Picks the move at index 2 of the results model, so the check depends on the order in
		// which that model keeps its moves.
		IAscMove ascMove21 = resultsModel1.getMoves().getByIndex(2);
		IAscMove splitMove1 = resultsModel1.findFirstMoveForUnit(splitCtr);
		assertEquals("unexpected move purpose", WaMovePurposeEnum.INTRASTACK, splitMove1.getMovePurpose());
		assertEquals("unexpected move purpose", WaMovePurposeEnum.INTRASTACK, ascMove21.getMovePurpose());

		assertTrue("expected a new position for the split move", splitMove1.getEndWaypoint().getCoordinates() != splitMove.getEndWaypoint().getCoordinates());
        runCheDispatcher();
		// After the rerun gives the split unit a new end position, the dispatcher must be able to
		// dispatch it.
		assertWaStatusForAscMove(splitMove1.getMoveGkey(), WaStatusEnum.UNKNOWN);
	}

    /**
     * Verifies that after the split move is deleted, a further scheduler run recreates it as SPLIT_INTRASTACK.
     */
	public void testSplitIntrackMovePurposeRetained() throws Exception {
		String filePath01 = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testOutboundMoveSplit.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath01);

		//Create all the moves in the test model and save them to the database.
		Serializable block01 = writeModelToDatabase(model);

		//Remove the allocation ranges of the block before scheduling.
		startHibernateAtYard1111();
		{
			YardTestUtils.removeAllAllocationRangesForBlock(block01);
		}
		endHibernate();

		AscSchedulerTestResults testResults = runAscidScheduler(block01);
		IAscModel resultsModel = testResults.getResultsModel();
		assertEquals("unexpected number of moves in model", 2, resultsModel.getMoves().size());
		assertAscMoveCountInDatabase(2, block01);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, block01);
		assertEquals("unexpected number of TRANSFER_OUT", 1, countMoves(resultsModel, WaMovePurposeEnum.TRANSFER_OUT));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, block01);
		assertAscWaCount(2);

		runCheDispatcher();

		// delete split move
		startHibernateWithAscUser();
		try {
			// The split leg is deleted through the move manager after dispatch. The next run must
			// recreate exactly one move with purpose SPLIT_INTRASTACK and keep two work
			// assignments.
			List<AscMove> splitMove = findAscMovesInDatabase(block01, WaMovePurposeEnum.SPLIT_INTRASTACK);
			assertNotNull(splitMove);
			AscTestUtils.getAscMoveManager().deleteMove((splitMove.get(0)));
		} finally {
			endHibernate();
		}

		AscSchedulerTestResults results1 = runAscidScheduler(block01);
		results1.assertSuccess();
		IAscModel resultsMode2 = results1.getResultsModel();

		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsMode2, WaMovePurposeEnum.SPLIT_INTRASTACK));

		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, block01);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, block01);
		assertAscWaCount(2);
	}

	/**
	 * Tests move splitting with an inbound and an outbound move in the model.
	 */
	public void testMultipleMoveSplitsIgnoresSameStack() throws Exception {

		String filePath01 = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testInboundOutboundMoveSplit.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath01);

		//Create all the moves in the test model and save them to the database.
		Serializable block01 = writeModelToDatabase(model);

		//Remove the allocation ranges of the block before scheduling.
		startHibernateAtYard1111();
		{
			YardTestUtils.removeAllAllocationRangesForBlock(block01);
		}
		endHibernate();

		AscSchedulerTestResults testResults = runAscidScheduler(block01);
		IAscModel resultsModel = testResults.getResultsModel();
		assertEquals("unexpected number of moves in model", 2, resultsModel.getMoves().size());
		assertAscMoveCountInDatabase(2, block01);
		assertEquals("unexpected number of SPLIT_INTRASTACK", 1, countMoves(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, block01);
		IAscMove trInMove = resultsModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_1);
		IAscMove trOutMove = resultsModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID_2);

		// Only one branch is checked: if the first unit has a move, only TRANSFER_IN is counted
		// and the TRANSFER_OUT count is not checked.
		if (trInMove != null ) {
			assertEquals("unexpected number of TRANSFER_IN", 1, countMoves(resultsModel, WaMovePurposeEnum.TRANSFER_IN));
			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, block01);
		}
		else if (trOutMove != null) {
			assertEquals("unexpected number of TRANSFER_OUT", 1, countMoves(resultsModel, WaMovePurposeEnum.TRANSFER_OUT));
			assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, block01);
		}
	}

	/**
	 * Tests that the transfer-in move and the split move of the outbound unit are not decked to the same stack.
	 */
	public void testMoveSplitsIgnoresSameStack() throws Exception {

		String filePath01 = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testMoveSplitNotDeckedToSameStack.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath01);

		//Create all the moves in the test model and save them to the database.
		Serializable block01 = writeModelToDatabase(model);

		//Remove the allocation ranges of the block before scheduling.
		startHibernateAtYard1111();
		{
			YardTestUtils.removeAllAllocationRangesForBlock(block01);
		}
		endHibernate();

		AscSchedulerTestResults testResults = runAscidScheduler(block01);
		IAscModel resultsModel = testResults.getResultsModel();

		// VERIFY SOME MOVES CREATED
		assertEquals("unexpected number of moves in model", 4, resultsModel.getMoves().size());
		assertAscMoveCountInDatabase(4, block01);
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.SPLIT_INTRASTACK, block01);

		startHibernateAtYard1111();
		{
			IAscUnit trIn = resultsModel.getUnits().findByNameKey(SPLIT_MOVE_UNIT_ID_1);
			IAscUnit trOut = resultsModel.getUnits().findByNameKey(SPLIT_MOVE_UNIT_ID_2);
			assertNotNull(trIn);
			assertNotNull(trOut);

			// The first move of each unit is taken: the transfer-in leg of one unit and the split
			// leg of the other. Their destination stacks are then compared.
			IAscMove trInMove = trIn.getFirstMove();
			IAscMove splitIntraTranOut = trOut.getFirstMove();

			assertNotNull(trInMove);
			assertNotNull(splitIntraTranOut);

			AscMove trInAscMove = AscMove.get(trInMove.getMoveGkey());
			AscMove splitIntraTrOutAscMove = AscMove.get(splitIntraTranOut.getMoveGkey());

			assertNotNull(trInAscMove);
			assertNotNull(splitIntraTrOutAscMove);
			assertNotSame(splitIntraTrOutAscMove.getAscmoveDestYardStack(), trInAscMove.getAscmoveDestYardStack());
		}endHibernate();
	}

    /**
     * Completes the transfer-in leg, blocks the destination of the split leg and verifies that the split move is
     * rescheduled and dispatched.
     */
	public void testSplitIntraMoveRedeckedWhenDestinationUnAvailable() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testCheRangeCausedMoveSplit.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		excelModel.setOptionalProperty("STKBLK40S_EXTEND_ASCENDING", true);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		UserContext context = UserContextUtils.getSystemUserContext();
		startHibernateWithUser(context);
		try {
			ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
			cp.clearConfigSetting(context, YardConfig.ALLOW_PARTIAL_OVERHANG_45);
			cp.persistConfigSetting(context, YardConfig.ALLOW_PARTIAL_OVERHANG_45, Boolean.TRUE, ScopeCoordinates.GLOBAL_LEVEL, null);
		}
		finally {
			endHibernate();
		}

		//Schedule the model (including created moves) with the solver. This will create the split move.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		assertAscMoveCountInDatabase(2, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscModel ascModel = results.getResultsModel();
		List<IAscMove> list = ascModel.getUnits().findByNameKey(SPLIT_MOVE_UNIT_ID_1).getMoves();
		IAscMove firstMove = list.get(0);

		runCheDispatcher();
		// TI move should be dispatched
		assertWaStatusForAscMove(firstMove.getMoveGkey(), WaStatusEnum.UNKNOWN);

		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(firstMove.getMoveGkey());
			assertNotNull("cannot find asc move: " + firstMove.getMoveGkey(), moveEntity);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);

			// wi1 is the transfer-in instruction and wi2 the next one in the chain, which is the
			// split leg; wi2's to- and from-positions drive the temp-blocking below.
			final WorkInstruction wi1 = moveEntity.getAscmoveWorkInstruction();
			assertNotNull("cannot find workInstruction1 on move entity: " + moveEntity, wi1);
			WorkInstruction wi2 = wi1.getNextWorkInstruction();
			assertNotNull("cannot find workInstruction2 on move entity: " + moveEntity, wi2);

			// Complete the TI move
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
			final Date setTime = Calendar.getInstance().getTime();
			_ascTasks.processAscContainerLanded(wa, null, setTime);
			_ascTasks.processAscOrderCompleted(wa, setTime);

			WorkAssignment dbWa = WorkAssignment.hydrate(wa.getPrimaryKey());
			assertEquals("move was not complete", WaStatusEnum.COMPLETED, dbWa.getWorkassignmentStatusEnum());

			// Temp-block the destination of the split move and rows 10 to 15
			StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), wi2.getWiToPosition().getPosBin(), "Temp-blocked by test" + wi2.describeWi());
			StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
			int lowrowTempBlockStatus = 10;
			int highrowTempBlockStatus = 15;
			YardTestUtils.findOrCreateStackStatusForRange(block, lowrowTempBlockStatus, highrowTempBlockStatus, 1, 9, "X     ");
			// This removal must stay after the range call; if it ran first, the range could block
			// the from-stack again.
			StackStatusUtils.removeTempBlock(wi2.getWiFromPosition().getPosBin());
		} finally {
			endHibernate();
		}

		AscSchedulerTestResults results11 = runAscidScheduler(blockGkey);
		results11.assertSuccess();

		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscModel ascModel1 = results11.getResultsModel();
		list = ascModel1.getUnits().findByNameKey(SPLIT_MOVE_UNIT_ID_1).getMoves();
		// The transfer-in leg has completed, so the re-decked split leg is now first in the unit's
		// list.
		IAscMove splitMove = list.get(0);
		runCheDispatcher();
		assertWaStatusForAscMove(splitMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
	}

	/**
	 * Runs the scheduler and asserts the transfer-in move has twin-lift fields set and the split move does not.
	 */
	private IAscMove runAndAssertTransferInMoveScheduledAsTwins(@NotNull final Serializable inBlockGkey) throws Exception {
		// assertSuccess returns the results, so the call can be chained.
		AscSchedulerTestResults testResults = runAscidScheduler(inBlockGkey).assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertAscMoveCountInDatabase(2, inBlockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, inBlockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, inBlockGkey);

		List<IAscMove> moves = findMoveForWaMovePurpose(resultsModel, WaMovePurposeEnum.TRANSFER_IN);
		IAscMove move = moves.get(0);
		assertNotNull(move);
		// The transfer-in leg must carry the twin-lift fields and the split leg must not. The end
		// bay of the transfer-in leg must also fall within 6 to 40 inclusive.
		assertTwinLiftAscMoveFields(move.getMoveGkey(), true);

		assertWayPointWithinBayRange(move.getEndWaypoint(), 6, 40);

		List<IAscMove> splitMoves = findMoveForWaMovePurpose(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK);
		IAscMove splitMove = splitMoves.get(0);
		assertNotNull(splitMove);
		assertTwinLiftAscMoveFields(splitMove.getMoveGkey(), false);
		return move;
	}

	/**
	 * Runs the scheduler and asserts the move counts and twin-lift fields of the split move and, for outbound moves,
	 * of the transfer-out move.
	 */
	private IAscMove runAndAssertSplitIntrastackMoveScheduledAsTwins(@NotNull final Serializable inBlockGkey, boolean inIsOutboundMove) throws Exception {
		AscSchedulerTestResults testResults = runAscidScheduler(inBlockGkey).assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		// Worked values for an outbound unit (true): 2 moves in total, 1 of them TRANSFER_OUT. For
		// an inbound unit (false): 1 move in total, the split alone after the transfer-in leg has
		// completed, and 0 TRANSFER_OUT.
		int expectedTotalMoves = inIsOutboundMove ? 2 : 1;
		int expectedTransFerOutMove = inIsOutboundMove ? 1 : 0;
		assertAscMoveCountInDatabase(expectedTotalMoves, inBlockGkey);
		assertAscMoveCountInDatabase(expectedTransFerOutMove, WaMovePurposeEnum.TRANSFER_OUT, inBlockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, inBlockGkey);

		List<IAscMove> splitMoves = findMoveForWaMovePurpose(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK);
		IAscMove splitMove = splitMoves.get(0);
		assertNotNull(splitMove);

		// Outbound case: the split leg is a single lift and the transfer-out leg is the twin, with
		// its start bay checked. Inbound case: the split leg itself carries the twin fields.
		if (inIsOutboundMove) {
			assertTwinLiftAscMoveFields(splitMove.getMoveGkey(), false);
			List<IAscMove> transferOutMoves = findMoveForWaMovePurpose(resultsModel, WaMovePurposeEnum.TRANSFER_OUT);
			IAscMove transferOutMove = transferOutMoves.get(0);
			assertNotNull(transferOutMove);

			assertTwinLiftAscMoveFields(transferOutMove.getMoveGkey(), true);
			assertWayPointWithinBayRange(transferOutMove.getStartWaypoint(), 6, 40);

			return splitMove;
		}
		assertTwinLiftAscMoveFields(splitMove.getMoveGkey(), true);
		return splitMove;
	}

	/**
	 * Runs the scheduler and asserts the remaining transfer-out move has twin-lift fields set.
	 */
	private IAscMove runAndAssertTransferOutMoveScheduledAsTwins(@NotNull final Serializable inBlockGkey) throws Exception {
		AscSchedulerTestResults testResults = runAscidScheduler(inBlockGkey).assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertAscMoveCountInDatabase(1, inBlockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, inBlockGkey);

		IAscMove move = resultsModel.getMoves().getByIndex(1);
		assertNotNull(move);
		assertTwinLiftAscMoveFields(move.getMoveGkey(), true);
		return move;
	}

	private List<IAscMove> runAndAssertTransferInMoveScheduledAsSingles(@NotNull final Serializable inBlockGkey) throws Exception {
		AscSchedulerTestResults testResults = runAscidScheduler(inBlockGkey).assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		// Single-lift inbound: two units, each with a transfer-in and a split leg, so 4 moves.
		assertAscMoveCountInDatabase(4, inBlockGkey);
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.SPLIT_INTRASTACK, inBlockGkey);
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, inBlockGkey);

		List<IAscMove> transferInMoves = findMoveForWaMovePurpose(resultsModel, WaMovePurposeEnum.TRANSFER_IN);
		for (IAscMove transferInMove : transferInMoves) {
			assertWayPointWithinBayRange(transferInMove.getEndWaypoint(), 6, 40);
			// Each transfer-in leg must end within bays 6 to 40 and carry no twin-lift fields.
			assertNoTwinLiftAscMoveFields(transferInMove.getMoveGkey(), true);
		}

		List<IAscMove> splitMoves = findMoveForWaMovePurpose(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK);
		for (IAscMove splitMove : splitMoves) {
			assertNoTwinLiftAscMoveFields(splitMove.getMoveGkey(), false);
		}
		return transferInMoves;
	}

	/**
	 * Expects singlelift split to be proposed as not twin-liftable
	 */
	private List<IAscMove> runAndAssertSplitIntrastackMoveScheduledAsSingles(@NotNull final Serializable inBlockGkey, boolean inIsOutboundMove) throws Exception {
		AscSchedulerTestResults testResults = runAscidScheduler(inBlockGkey).assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		// Worked values for the single-lift case: outbound gives 4 moves with 2 TRANSFER_OUT,
		// inbound gives 2 moves with 0 TRANSFER_OUT. In both cases two SPLIT_INTRASTACK moves
		// remain, one per unit.
		int expectedTotalMoves = inIsOutboundMove ? 4 : 2;
		int expectedTransferOutMoves = inIsOutboundMove ? 2 : 0;
		assertAscMoveCountInDatabase(expectedTotalMoves, inBlockGkey);
		assertAscMoveCountInDatabase(expectedTransferOutMoves, WaMovePurposeEnum.TRANSFER_OUT, inBlockGkey);
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.SPLIT_INTRASTACK, inBlockGkey);

		List<IAscMove> splitMoves = findMoveForWaMovePurpose(resultsModel, WaMovePurposeEnum.SPLIT_INTRASTACK);
		if (inIsOutboundMove) {
			List<IAscMove> transferOutMoves = findMoveForWaMovePurpose(resultsModel, WaMovePurposeEnum.TRANSFER_OUT);
			for (IAscMove move : transferOutMoves) {
				assertNoTwinLiftAscMoveFields(move.getMoveGkey());
			}

			for (IAscMove splitMove : splitMoves) {
				assertNoTwinLiftAscMoveFields(splitMove.getMoveGkey(), false);
				assertWayPointWithinBayRange(splitMove.getEndWaypoint(), 6, 40);
			}

			return splitMoves;
		} else {
			// For inbound, every move left in the results is checked, which here is only the two
			// split legs.
			for (IAscMove splitMove : resultsModel.getMoves()) {
				assertNoTwinLiftAscMoveFields(splitMove);
			}
			return splitMoves;
		}
	}

	private List<IAscMove> runAndAssertTransferOutMoveScheduledAsSingles(@NotNull final Serializable inBlockGkey) throws Exception {
		AscSchedulerTestResults testResults = runAscidScheduler(inBlockGkey).assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		assertAscMoveCountInDatabase(2, inBlockGkey);
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, inBlockGkey);

		for (IAscMove ascMove : resultsModel.getMoves()) {
			assertNoTwinLiftAscMoveFields(ascMove);
		}

		// The results collection is cast to a list of moves; callers use it only to read and
		// dispatch those moves.
		return (List<IAscMove>) resultsModel.getMoves().getCollection();
	}

	private void rerunSchedulerAndAssertMoveCount(@NotNull final Serializable inBlockGkey,  @NotNull final WaMovePurposeEnum inLeg1MovePurpose,  @NotNull final WaMovePurposeEnum inLeg2MovePurpose,
												  int inLeg1MoveCount,
												  int inLeg2MoveCount) throws Exception {
		AscSchedulerTestResults testResults = runAscidScheduler(inBlockGkey);
		IAscModel resultsModel = testResults.getResultsModel();
		assertEquals("unexpected number of " + inLeg1MovePurpose, inLeg1MoveCount, countMoves(resultsModel, inLeg1MovePurpose));
		assertAscMoveCountInDatabase(inLeg1MoveCount, inLeg1MovePurpose, inBlockGkey);
		assertEquals("unexpected number of " + inLeg2MovePurpose, inLeg2MoveCount, countMoves(resultsModel, inLeg2MovePurpose));
		assertAscMoveCountInDatabase(inLeg2MoveCount, inLeg2MovePurpose, inBlockGkey);
		assertAscMoveCountInDatabase(inLeg1MoveCount + inLeg2MoveCount, inBlockGkey);
		assertAscWaCount(inLeg1MoveCount + inLeg2MoveCount);
	}

	/**
	 * Returns an empty list when no move has the purpose, so a caller's get(0) fails with an index
	 * error before its assertNotNull runs.
	 */
	private List<IAscMove> findMoveForWaMovePurpose(@NotNull IAscModel inResultModel, @NotNull WaMovePurposeEnum inMovePurpose) {
		List<IAscMove> movesOfSameMovePurpose = new ArrayList<>();
		IndexSet<IAscMove> moves = inResultModel.getMoves();
		for (IAscMove move : moves) {
			if (inMovePurpose.equals(move.getMovePurpose())) {
				movesOfSameMovePurpose.add(move);
			}
		}
		return movesOfSameMovePurpose;
	}

	/**
	 * Both bounds are inclusive: with 6 and 40, a bay index of 6 or 40 passes and 41 fails.
	 */
	private void assertWayPointWithinBayRange(@NotNull IAscWaypoint inWaypoint, int inStartBayIndex, int inEndBayIndex) {
		int bayIndex1 = inWaypoint.getCoordinates().getBayIndex();
		assertTrue((inStartBayIndex <= bayIndex1) && (bayIndex1 <= inEndBayIndex));
	}

	/**
	 * throwIfError re-raises any failure inside the runnable so it fails the test instead of being
	 * lost in the session wrapper.
	 */
	private void removeAllocationRangeForBlock(final Serializable inBlockGkey) {
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.removeAllAllocationRangesForBlock(inBlockGkey)).throwIfError();
	}

	/**
	 * Dispatch as twins means the work assignment holds exactly two instructions, each naming the
	 * other as its yard-crane twin companion.
	 */
	private void assertWiYcTwinLiftCompanionSetForMove(@NotNull IAscMove inMove) {
		sessionForYard1111().invokeRunnable(() -> {
			AscMove ascMove = AscMove.hydrate(inMove.getMoveGkey());
			WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
			List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			assertEquals(2, wis.size());
			WorkInstruction wi = wis.get(0);
			assertNotNull(wi);

			WorkInstruction twinWi = wis.get(1);
			assertNotNull(twinWi);

			assertEquals(wi.getWiGkey(), twinWi.getYcTwinCompanionWiGkey());
			assertEquals(twinWi.getWiGkey(), wi.getYcTwinCompanionWiGkey());
		}).throwIfError();
	}

	/**
	 * Dispatch as a single lift means exactly one instruction on the work assignment, with no twin
	 * companion.
	 */
	private void assertWiYcTwinLiftCompanionNotSetForMove(@NotNull IAscMove inMove) {
		sessionForYard1111().invokeRunnable(() -> {
			AscMove ascMove = AscMove.hydrate(inMove.getMoveGkey());
			WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
			List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			assertEquals(1, wis.size());
			WorkInstruction wi = wis.get(0);
			assertNotNull(wi);

			assertNull(wi.getYcTwinCompanionWi());
		}).throwIfError();
	}

	/**
	 * Every move in the list gets a new start time, so the dispatcher can pick any of them.
	 */
	private void updateAscMovesStartTime(@NotNull List<IAscMove> inMoves) {
		for (IAscMove move : inMoves) {
			updateAscMoveStartTime(move.getMoveGkey());
		}
	}
}
