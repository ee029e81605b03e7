/*
 * Checks that running the QC scheduler on a point of work written from an empty model builder
 * yields a results model with no moves.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.QcSchedulerTestResults;

import org.jetbrains.annotations.NotNull;

public class QcDataProviderNoMovesSaTestSuite extends BaseQcSchedulerTestCase {

	public QcDataProviderNoMovesSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	public void testQcSchedulerNoMoves() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults r = runQcSchedulerForPow(powGkey);
		assertTrue("no moves are expected", r.getResultsModel().getMoves().isEmpty());
	}
}
