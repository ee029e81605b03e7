package com.talbero.control.portal.optimization.asc.gm;

import com.google.common.collect.Iterables;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.IAscBucketRateCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.UnboundedRateCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ZeroPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Contains TestCase's which test the functioning of rate calculations for ASC Schedules
 * Most of these tests have nothing to do with SA, but they gotta run somewhere...
 */
public class AscgmProductionRateSaTestSuite extends BaseAscDataTestCase {

	public AscgmProductionRateSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Test that verifies that schedule respects per MoveKind maximum production rates per bucket
	 */
	public void testMaxRateForMoveKind() throws Exception {
		// The test for the per-bucket cap reads this same spreadsheet, so editing it changes the
		// expected counts there too.
		String filePath = "testdata/ascdata/grandmodel/AscgmProductionRateSaTestSuite.testMaxRateForMoveKind.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider configProvider = getAscgmConfigProvider();
		// shorten the durations to simplify this test, so we have fewer buckets
		configProvider.setImminentBucketDuration(3);
		configProvider.setCandidateBucketCount(2);
		// TimeUnit returns a long; 10 minutes is 600 seconds, which fits easily in an int.
		configProvider.setCandidateBucketDurationSeconds((int) TimeUnit.MINUTES.toSeconds(10));

		// mock the rate calculator with one that allows 2 moves per kind per bucket then run the scheduler
		TestRateCalculator myCalculator = new TestRateCalculator(2, 10);
		// The calculator must be replaced before the scheduler runs, or the scheduler uses the
		// provider's default calculator.
		configProvider.replaceCalculator(IAscBucketRateCalculator.NAME_KEY, IAscBucketRateCalculator.class, myCalculator);
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey, configProvider);
		results.assertSuccess();

		// we should have two moves per candidate bucket since max rate for kind is 2
		IAscModel model = results.getResultsModel();
		// Two candidate buckets times two moves each gives 4.
		assertEquals("unexpected number of moves", 4, model.getMoves().size());
		for(IAscTimeBucket b : model.getTimeBuckets()) {
			if(b.isCandidate()) {
				assertEquals("candidate buckets should have two moves apiece " + b, 2, b.getMoves().size());
			} else {
				// Imminent and far-ahead buckets must stay empty, so all 4 moves fit within the
				// candidate rate limits.
				assertEquals("bucket should not have any moves assigned " + b, 0, b.getMoves().size());
			}
		}
	}

	/**
	 * Test that verifies that schedule respects per bucket maximum rate for candidate window
	 */
	public void testMaxRateForBucket() throws Exception {
		String filePath = "testdata/ascdata/grandmodel/AscgmProductionRateSaTestSuite.testMaxRateForMoveKind.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider configProvider = getAscgmConfigProvider();
		// shorten the durations to simplify this test
		configProvider.setCandidateBucketCount(2);
		configProvider.setCandidateBucketDurationSeconds((int) TimeUnit.MINUTES.toSeconds(10));

		// mock the rate calculator to allow high max for kind but low max for bucket - run the scheduler
		TestRateCalculator myCalculator = new TestRateCalculator(10, 1);
		configProvider.replaceCalculator(IAscBucketRateCalculator.NAME_KEY, IAscBucketRateCalculator.class, myCalculator);
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey, configProvider);
		results.assertSuccess();

		// we should have one move per bucket since max rate for bucket is 1
		IAscModel model = results.getResultsModel();
		// Every bucket must hold exactly one move, so these 4 moves imply exactly 4 time buckets.
		assertEquals("unexpected number of moves", 4, model.getMoves().size());
		for(IAscTimeBucket b : model.getTimeBuckets()) {
			assertEquals("buckets should have one move" + b, 1, b.getMoves().size());
		}
	}

	/**
	 * Test that verifies that imminent moves are not counted in rate calculations for future buckets
	 * this test contains some moves that are supposed to be scheduled imminently just because they
	 * must happen as soon as possible. These shouldn't affect the rate of moves allowed in subsequent
	 * candidate buckets.
	 */
	public void testImminentMovesDoNotContributeToRate() throws Exception {
		String filePath = "testdata/ascdata/grandmodel/AscgmProductionRateSaTestSuite.testImminentMovesDoNotContributeToRate.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider configProvider = getAscgmConfigProvider();
		// shorten the durations to simplify this test
		configProvider.setCandidateBucketCount(2);
		configProvider.setCandidateBucketDurationSeconds((int) TimeUnit.MINUTES.toSeconds(10));

		// mock the rate calculator to allow high max for kind but low max for bucket
		TestRateCalculator myCalculator = new TestRateCalculator(10, 1);
		configProvider.replaceCalculator(IAscBucketRateCalculator.NAME_KEY, IAscBucketRateCalculator.class, myCalculator);
		// A zero promotion penalty lets the scheduler promote without cost, so the promotion count
		// below reflects the rate rules only.
		configProvider.replaceCalculator(IPromotionPenaltyCalculator.NAME_KEY, IPromotionPenaltyCalculator.class, new ZeroPromotionPenaltyCalculator());

		// run the ASC scheduler
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey, configProvider);
		results.assertSuccess();

		// we should have one bucket that has some promotions
		IAscModel model = results.getResultsModel();
		// With 5 of the 6 moves in the imminent bucket, only 1 move is left for the candidate
		// buckets, within the bucket cap of 1.
		assertEquals("unexpected number of moves", 6, model.getMoves().size());
		// This assumes the first bucket returned by getTimeBuckets is the imminent one.
		IAscTimeBucket imminentBucket = Iterables.get(model.getTimeBuckets(), 0);
		assertEquals("unexpected number of imminent moves", 5, imminentBucket.getMoves().size());
		int promotionCount = Iterables.size(Iterables.filter(imminentBucket.getMoves(), IAscMove.PROMOTED_PREDICATE));
		assertEquals("unexpected number of promotions", 1, promotionCount);
	}

	/**
	 * Test which verifies that moves may spillover into the first far ahead bucket, and should
	 * not result in far ahead buckets being created with 0 rate or 0 move DAT
	 */
	public void testImminentMovesSpilloverWithRates() throws Exception {
		String filePath = "testdata/ascdata/grandmodel/AscgmProductionRateSaTestSuite.testImminentMovesDoNotContributeToRate.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider configProvider = getAscgmConfigProvider();
		// shorten the durations to simplify this test
		configProvider.setImminentBucketDuration(90);
		configProvider.setCandidateBucketCount(2);
		configProvider.setCandidateBucketDurationSeconds(90);

		// mock the rate calculator to allow high max for kind but low max for bucket
		TestRateCalculator myCalculator = new TestRateCalculator(10, 1);
		configProvider.replaceCalculator(IAscBucketRateCalculator.NAME_KEY, IAscBucketRateCalculator.class, myCalculator);
		configProvider.replaceCalculator(IPromotionPenaltyCalculator.NAME_KEY, IPromotionPenaltyCalculator.class, new ZeroPromotionPenaltyCalculator());

		// run the ASC scheduler
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey, configProvider);
		results.assertSuccess();

		// these moves should spill over into far ahead buckets
		IAscModel model = results.getResultsModel();
		assertEquals("unexpected number of moves", 6, model.getMoves().size());
		// These unit ids come from the spreadsheet; renaming units there breaks these lookups.
		assertTrue("move should be far ahead", model.findFirstMoveForUnit("01XY000001").getBucketAssignment().getNewBucket().isFarAhead());
		assertTrue("move should be far ahead", model.findFirstMoveForUnit("01XY000006").getBucketAssignment().getNewBucket().isFarAhead());
	}

	/**
	 * Extension of the default {@link UnboundedRateCalculator} that returns the max rate specified
	 * for all move kinds, and a max bucket rate.
	 */
	static class TestRateCalculator extends UnboundedRateCalculator {

		private final int _categoryMaxRate;
		private final int _bucketMaxRate;

		TestRateCalculator(int inCategoryMaxRate, int inBucketMaxRate) {
			_categoryMaxRate = inCategoryMaxRate;
			_bucketMaxRate = inBucketMaxRate;
		}

		@Override
		public int getRateUpperBound(IAscTimeBucket inBucket, IAscMoveCategory inCategory) {
			return _categoryMaxRate;
		}

		@Override
		public int getMaxRateForBucket(IAscTimeBucket inBucket) {
			return _bucketMaxRate;
		}
	}
}
