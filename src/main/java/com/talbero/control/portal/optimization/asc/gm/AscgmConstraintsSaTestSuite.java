/*
 * Runs the grand-model scheduler on spreadsheet scenarios with awkward timing and crane
 * conditions. These include overlapping moves on one crane, zero durations, invalid unladen times,
 * precedence and crane interference. Each test reads the model, writes it to the database and runs
 * the scheduler on the returned block key. It then requires a successful run in which scheduling
 * was needed and a fixed number of moves in the results model. The two overflow tests first shrink
 * the bucket windows through a config provider that is passed to runAscgmScheduler.
 */
package com.talbero.control.portal.optimization.asc.gm;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AscgmConstraintsSaTestSuite extends BaseAscDataTestCase {

	public AscgmConstraintsSaTestSuite(final String inS) {
		super(inS);
	}

	public void testOverlappingMoveTimesSameCrane() throws Exception {
		final String filepath = "testdata/ascdata/grandmodel/AscgmConstraintsSaTestSuite.testOverlappingMoveTimesSameCrane.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
    
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();
		// Every constraint case must make the scheduler actually run; a run skipped as unnecessary
		// would make the move count below meaningless.
		assertTrue("scheduler must run", results.isSchedulingRequired());
    
    	IAscModel model = results.getResultsModel();
		// Only the number of moves in the results is checked, not their times or crane order.
		assertEquals("unexpected number of moves", 3, model.getMoves().size());	
	}
	
    public void testZeroMoveDurationImminentMove()  throws Exception {
    	final String filepath = "testdata/ascdata/grandmodel/AscgmConstraintsSaTestSuite.testZeroMoveDurationImminentMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
    
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey); 
		results.assertSuccess();
		assertTrue("scheduler must run", results.isSchedulingRequired());
    
    	IAscModel model = results.getResultsModel();
		// With a zero-duration imminent move in the input, the results must still hold exactly two
		// moves.
		assertEquals("unexpected number of moves", 2, model.getMoves().size());			
    }
    
    public void testInvalidUnladenTimes()  throws Exception {
    	final String filepath = "testdata/ascdata/grandmodel/AscgmConstraintsSaTestSuite.testInvalidUnladenTimes.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
    
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey); 
		results.assertSuccess();
		assertTrue("scheduler must run", results.isSchedulingRequired());
    
    	IAscModel model = results.getResultsModel();
      assertEquals("unexpected number of moves", 3,  model.getMoves().size());			
    }
    
    public void testInvalidTimesWithPrecedeceConstraints()  throws Exception {
    	final String filepath = "testdata/ascdata/grandmodel/AscgmConstraintsSaTestSuite.testInvalidTimesWithPrecedenceConstraints.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
    
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();
		assertTrue("scheduler must run", results.isSchedulingRequired());
    
    	IAscModel model = results.getResultsModel();
		  // As in the other constraint tests, a successful run that still returns all three moves
		  // is the whole pass condition.
		  assertEquals("unexpected number of moves", 3, model.getMoves().size());			
    }
    
    public void testCraneInterferenceImminentMoves()  throws Exception {
    	final String filepath = "testdata/ascdata/grandmodel/AscgmConstraintsSaTestSuite.testCraneInterferenceImminentMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
    
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();
		assertTrue("scheduler must run", results.isSchedulingRequired());
    
    	IAscModel model = results.getResultsModel();
          assertEquals("unexpected number of moves", 3, model.getMoves().size());			
    }
    
    public void testImminentBucketOverflow() throws Exception {
    	final String filepath = "testdata/ascdata/grandmodel/AscgmConstraintsSaTestSuite.testImminentBucketOverflow.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// Bucket sizes are set on the provider after the model is written but before the scheduler
		// runs; the overload below uses this provider in place of the default settings.
		AscTestConfigurationProvider configProvider = getAscgmConfigProvider();
		// TimeUnit gives 10 minutes as 600 seconds, a long that is narrowed to int. Combined with
		// a single candidate bucket and a 600-second imminent bucket, this squeezes the scenario's
		// moves into a short horizon.
		configProvider.setCandidateBucketDurationSeconds((int) TimeUnit.MINUTES.toSeconds(10));
		configProvider.setCandidateBucketCount(1);
		configProvider.setImminentBucketDuration((int) TimeUnit.MINUTES.toSeconds(10));
    	
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey, configProvider);
		results.assertSuccess();
		assertTrue("scheduler must run", results.isSchedulingRequired());
    
    	IAscModel model = results.getResultsModel();
          // All 19 moves must still appear in the results after the buckets are narrowed.
          assertEquals("unexpected number of moves", 19, model.getMoves().size());			
    }
    
    public void testFarAheadBucketOverflow() throws Exception {
    	// Reuses the imminent overflow spreadsheet; only the bucket settings below differ from the
    	// previous test.
    	final String filepath = "testdata/ascdata/grandmodel/AscgmConstraintsSaTestSuite.testImminentBucketOverflow.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscTestConfigurationProvider configProvider = getAscgmConfigProvider();
		// Halves the windows to 5 minutes, or 300 seconds, for both the candidate and imminent
		// buckets, still with one candidate bucket.
		configProvider.setCandidateBucketDurationSeconds((int) TimeUnit.MINUTES.toSeconds(5));
		configProvider.setCandidateBucketCount(1);
		configProvider.setImminentBucketDuration((int) TimeUnit.MINUTES.toSeconds(5));
    	
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey, configProvider);
		results.assertSuccess();
		assertTrue("scheduler must run", results.isSchedulingRequired());
    	
        IAscModel model = results.getResultsModel();
          // Even with the smaller windows, the results must keep the same 19 moves as in the
          // 10-minute case.
          assertEquals("unexpected number of moves", 19, model.getMoves().size());			
    }

	private static final Logger LOGGER = Logger.getLogger(AscgmConstraintsSaTestSuite.class);
}
