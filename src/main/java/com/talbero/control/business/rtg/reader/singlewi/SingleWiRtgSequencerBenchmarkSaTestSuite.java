/*
 * Measures how many Hibernate queries a single RTG sequencer run issues on a lane with three
 * cranes and 16 moves read from the DATABASE source. The test fails when that count exceeds a
 * fixed ceiling of 68.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelDataSourceEnum;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.framework.hibernate.util.HibernateStatisticsUtil;

import org.hibernate.stat.Statistics;
import org.junit.Assert;
import org.junit.Test;

/**
 * The suite captures the benchmark of the sequencer
 *
 * To prove the case, this test verifies the counts of queries made during the reading cycle.
 */
public class SingleWiRtgSequencerBenchmarkSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

	@Test
	public void testQueryCounts() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.putValue(RtgModelBuilder.MODEL_DATA_SOURCE, RtgModelDataSourceEnum.DATABASE);
		builder.createCrane().coveringEntireLane();
		builder.createCrane().coveringEntireLane();
		builder.createCrane().coveringEntireLane();

		// Each of the four iterations adds two outbound and two inbound moves, with one of each
		// given a truck in transit. That gives the 16 moves asserted below.
		for (int i = 1; i <= 4; i++) {
			builder.createOutboundMove().from(builder.coordinate("A1", 1, i, 1));
			builder.createOutboundMove().from(builder.coordinate("A2", 1, i, 1)).withTruckInTransit();
			builder.createInboundMove().to(builder.coordinate("A1", 5, i, 1));
			builder.createInboundMove().to(builder.coordinate("A2", 5, i, 1)).withTruckInTransit();
		}
		harness().writeModel(builder);

		// This first run happens before the statistics are enabled and cleared, so its queries are
		// left out and only the second run is measured.
		runRtgSequencer(builder.getLaneName()).assertMoveCount(16);

		HibernateStatisticsUtil.enableStatistics(true);
		HibernateStatisticsUtil.clearStatistics();

		setShowSql(true);
		try {
			runRtgSequencer(builder.getLaneName());

			LOGGER.debug("Hibernate statistics:\n" + HibernateStatisticsUtil.getEntityStatisticsLog());

			Statistics stats = HibernateStatisticsUtil.getStatistics();
			assertQueryExecutionCountDoesNotExceed(68, stats);
		} finally {
			// Runs in finally so that statistics gathering is switched off again even when the
			// assertion fails.
			HibernateStatisticsUtil.enableStatistics(false);
		}
	}

	/**
	 * The check is inclusive: with a limit of 68, a count of 68 passes and 69 fails.
	 */
	void assertQueryExecutionCountDoesNotExceed(int inMaxExpected, Statistics inStatistics) {
		long executionCount = inStatistics.getQueryExecutionCount();

		String message = "expecting no more than " + inMaxExpected + " queries, " +
				"but found " + executionCount +
				" (if this starts failing, we should review the recent changes and consider raising the limit)";

		Assert.assertTrue(message, executionCount <= inMaxExpected);
	}
}
