/*
 * Runs the scheduler on an empty BasicQcModel and expects a results model back with an objective
 * score of zero, so a model with no moves must produce no cost rather than fail.
 */
package com.talbero.control.portal.optimization.qc.ilog;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcSchedulerTestResults;
import com.talbero.control.portal.optimization.qc.model.BasicQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcModel;

public class QcIlogModelVerificationSaTestSuite extends FastQcSchedulerTestCase {

	public void testRunEmptyModel() throws Exception {
		IQcModel model = new BasicQcModel();
		QcSchedulerTestResults results = runSchedulerForModel(model);

		assertNotNull(results.getResultsModel());
		assertEquals(0d, results.getObjectiveScore());
	}
}
