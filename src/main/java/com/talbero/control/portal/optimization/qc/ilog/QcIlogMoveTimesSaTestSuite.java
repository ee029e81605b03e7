package com.talbero.control.portal.optimization.qc.ilog;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.calculator.BasicQcMoveTimeCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IQcMoveTimeCalculator;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

public class QcIlogMoveTimesSaTestSuite extends FastQcSchedulerTestCase {

	@Override
	protected IQcMoveTimeCalculator getMoveTimeCalculator() {
		BasicQcMoveTimeCalculator c = new BasicQcMoveTimeCalculator();
		c.setPortalCraneDriveTimes(9, 7);
		c.setMainCraneDriveTimes(12, 10);
		c.setPlatformTransitionTime(8);

		return c;
	}

	public void testPlatformTransitionTimeLoad() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		// The move is already in the transfer zone with arrival -10, and its portal leg is still
		// expected to start at 0.
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

		IQcModel results = runSchedulerForModel(builder).getResultsModel();

		assertInterval(results, 0, QcMoveState.PORTAL, 0, 9);
		// The portal leg runs from 0 to 9, and the main leg starts at 9 + 8 = 17 and lasts 12,
		// ending at 29.
		assertInterval(results, 0, QcMoveState.MAIN, 17, 29); // use unladen time.
	}


	public void testPlatformTransitionTimeDischarge() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

		IQcModel results = runSchedulerForModel(builder).getResultsModel();

		assertInterval(results, 0, QcMoveState.MAIN, 0, 12); // use unladen time.
		// The main leg ends at 12, and 12 plus the 8 transition gives 20 as the portal start; the
		// portal leg lasts 9 and ends at 29.
		assertInterval(results, 0, QcMoveState.PORTAL, 20, 29);
	}

}
