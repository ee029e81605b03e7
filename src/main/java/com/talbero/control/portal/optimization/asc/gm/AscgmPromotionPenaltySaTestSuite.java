package com.talbero.control.portal.optimization.asc.gm;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.BasicPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Contains TestCase's which test the functioning of the {@link BasicPromotionPenaltyCalculator}
 * for ASC Schedules
 *
 * These objectives are important to both SA scheduling as well as GM scheduling so we test them
 * here with the grand model
 */
public class AscgmPromotionPenaltySaTestSuite extends BaseAscDataTestCase {

	public AscgmPromotionPenaltySaTestSuite(String inS) {
		super(inS);
	}

	// configure a promotion penalty calculator and standard bucket durations for all
	// methods in this test suite
	@Override
	protected AscTestConfigurationProvider getAscgmConfigProvider() {
		AscTestConfigurationProvider testConfig = super.getAscgmConfigProvider();
		testConfig.replaceCalculator(
				IPromotionPenaltyCalculator.NAME_KEY,
				IPromotionPenaltyCalculator.class,
				new BasicPromotionPenaltyCalculator());
		// Both durations are 600 seconds, so three candidate buckets cover 30 minutes after the
		// imminent window.
		testConfig.setImminentBucketDuration((int) TimeUnit.MINUTES.toSeconds(10));
		testConfig.setCandidateBucketDurationSeconds((int) TimeUnit.MINUTES.toSeconds(10));
		testConfig.setCandidateBucketCount(3);
		// Without housekeeping enabled, testPromoteHousekeeping would have no housekeeping move to
		// promote.
		testConfig.setHousekeepingEnabled(true);
		return testConfig;
	}

	/**
	 * The most trivial case of a candidate (non-promoted) move that should not be promoted. Contains
	 * a single move which should never be promoted.
	 */
	public void testDoNotPromoteCandidateMoveWithEMT() throws Exception {
		String filePath = "testdata/ascdata/grandmodel/AscgmPromotionPenaltySaTestSuite.testDoNotPromoteCandidateMoveWithEMT.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		// Checking that scheduling was required first keeps the assertions below from passing on
		// an unscheduled model.
		assertTrue("scheduler should have run", results.isSchedulingRequired());
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
		assertTrue("target bucket should be candidate", move.getTargetBucket().isCandidate());
		// Both the previous bucket and the target bucket are candidate, so the move needs no
		// promotion to meet its target.
		assertTrue("previous bucket should be candidate", move.getBucketAssignment().getPreviousBucket().isCandidate());
		assertFalse("promotion should not occur", move.getBucketAssignment().isPromotion());
	}

	/**
	 * The most trivial case of a far-ahead move that should not be promoted. Contains a single
	 * unit move which should never be promoted.
	 */
	public void testDoNotPromoteFarAheadMoveWithEMT() throws Exception {
		String filePath = "testdata/ascdata/grandmodel/AscgmPromotionPenaltySaTestSuite.testDoNotPromoteFarAheadMoveWithEMT.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		assertTrue("scheduler should have run", results.isSchedulingRequired());
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
		assertTrue("target bucket should be far ahead", move.getTargetBucket().isFarAhead());
		assertTrue("previous bucket should be far ahead", move.getBucketAssignment().getPreviousBucket().isFarAhead());
		assertFalse("promotion should not occur", move.getBucketAssignment().isPromotion());
	}

	/**
	 * Tests the trivial case of a housekeeping move that should be promoted for a free transfer.
	 */
	public void testPromoteHousekeeping() throws Exception {
		String filePath = "testdata/ascdata/grandmodel/AscgmPromotionPenaltySaTestSuite.testPromoteHousekeeping.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// should have two moves once scheduled: 1 unpromoted transfer and 1 promoted housekeeping move
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		assertTrue("scheduler should have run", results.isSchedulingRequired());
		results.assertSuccess();

		IAscModel resultsModel = results.getResultsModel();
		assertEquals("unexpected number of moves", 2, resultsModel.getMoves().size());
		IAscMove transferOut = resultsModel.findFirstMoveForUnit("04XY000001");
		assertTrue("target bucket should be far ahead", transferOut.getTargetBucket().isFarAhead());
		assertTrue("previous bucket should be far ahead", transferOut.getBucketAssignment().getPreviousBucket().isFarAhead());
		assertFalse("promotion should not occur", transferOut.getBucketAssignment().isPromotion());
		IAscMove hkMove = resultsModel.findFirstMoveForUnit("04XY000002");
		assertTrue("move should be housekeeping move", IAscMove.HOUSEKEEPING_PREDICATE.apply(hkMove));
		assertTrue("target bucket should be far ahead", hkMove.getTargetBucket().isFarAhead());
		assertTrue("previous bucket should be far ahead", hkMove.getBucketAssignment().getPreviousBucket().isFarAhead());
		assertTrue("assigned bucket should be imminent", hkMove.getBucketAssignment().getNewBucket().isImminent());
	}

	/**
	 * Tests that an inbound move which is not yet scheduled, but is imminent,
	 * gets an imminent target bucket when the model is read.
	 */
	public void testImminentTargetBucket() throws Exception {
		// This reuses a spreadsheet from the AGV moves suite; changing that file affects both
		// suites.
		String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testInboundMoveImminentNotYetScheduled.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// The model is read back from the database without scheduling, so the imminent target is
		// set at read time.
		IAscModel model = readAscgmModelFromDatabase(blockGkey);
		IAscMove move = model.findFirstMoveForUnit("01XY000004");
		assertTrue("target bucket should be imminent", move.getTargetBucket().isImminent());
	}

	/**
	 * Tests the case where a move is imminent, but then should be demoted during scheduling.
	 * The move is initially imminent, but should be moved to become a candidate move.
	 */
	public void testImminentTargetBucketDemotion() throws Exception {
		// This suite's provider uses 10 minute imminent buckets. For this test, set the imminent bucket
		// duration to 5 minutes
		String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testImminentTargetBucketDemotion.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscTestConfigurationProvider configProvider = getAscgmConfigProvider();
		// This must follow getAscgmConfigProvider, which sets 600 seconds, and precede the run.
		// 300 seconds narrows the imminent window enough to force the demotion.
		configProvider.setImminentBucketDuration((int) TimeUnit.MINUTES.toSeconds(5));
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey, configProvider);
		results.assertSuccess();
		IAscModel model = results.getResultsModel();
		// Exactly 3 moves stay imminent after scheduling.
		assertEquals("unexpected number of imminent moves", 3, countMoves(model, IAscMove.IMMINENT_PREDICATE));
		IAscMove move05 = model.findFirstMoveForUnit("01XY000005");
		assertTrue("target bucket should be imminent", move05.getTargetBucket().isImminent());
		assertTrue("original bucket should be imminent", move05.getBucketAssignment().getPreviousBucket().isImminent());
		// The move starts in the imminent bucket but is assigned to a candidate bucket even though
		// its target is imminent.
		assertTrue("assigned bucket should be candidate", move05.getBucketAssignment().getNewBucket().isCandidate());
		IAscMove move01 = model.findFirstMoveForUnit("01XY000001");
		assertTrue("target bucket should be imminent", move01.getTargetBucket().isImminent());
		// An imminent target does not by itself pull a candidate move into the imminent bucket.
		assertTrue("original bucket should be candidate", move01.getBucketAssignment().getPreviousBucket().isCandidate());
		assertTrue("assigned bucket should be candidate", move01.getBucketAssignment().getNewBucket().isCandidate());
	}

	private static final Logger LOGGER = Logger.getLogger(AscgmPromotionPenaltySaTestSuite.class);
}
