/*
 * Loads a recorded dataset of equipment-control and service events. It then checks that the
 * analyzer holds one load sequence per QC, and that QC107's sequence has the expected length with
 * every move matched to a story.
 */
package com.talbero.control.timelines.analysis;

import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.TimelineController;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class QcLoadSequenceAnalyzerSaTestSuite extends BaseTimelineTest {

	/**
	 * Output files are turned off, so the test only reads the two event files.
	 */
	private static final Supplier<TimelineTester> TEST_SUPPLIER = TimelineTestFactory.newBuilder().
			with(TimelineController.EC_EVENT_PATH,
			"../extrafiles/timelines/datasets/T3 DEMO emul 2016-04-29/ECEvents_T3_29.txt").
			with(TimelineController.SRV_EVENT_PATH,
			"../extrafiles/timelines/datasets/T3 DEMO emul 2016-04-29/ServiceEvents_T3_29.txt").
			with(TimelineController.CREATE_OUTPUT_FILES, false);
			
	
	public void testLoadSequence() throws Exception {
		
		TimelineTester tester = TEST_SUPPLIER.get();
		QcLoadSequenceAnalyzer analyzer = tester.getInstance(QcLoadSequenceAnalyzer.class);
		Set<String> qcNames = tester.getTimelineManager().getQcNames();
		// Compares the QC name set with the analyzer's map keys by set equality, so key order does
		// not matter.
		assertEquals("should be one sequence analyzer for each qc",qcNames,analyzer._sequences.keySet());
		
		
		List<SequenceHolder> sequence = analyzer.getLoadSequence("QC107");
		assertEquals("unexpected number of moves",39,sequence.size());
		// A null story would mean an interval's unit had no vessel-load story; this dataset is
		// expected to have none.
		assertTrue("all must have stories",sequence.stream().allMatch(s->s.getStory()!=null));
		
	}
}
