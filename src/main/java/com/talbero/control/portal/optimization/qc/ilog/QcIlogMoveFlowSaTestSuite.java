package com.talbero.control.portal.optimization.qc.ilog;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.List;

public class QcIlogMoveFlowSaTestSuite extends FastQcSchedulerTestCase {

	public void testLoadToPlatform() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM,
				10,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
		// With arrival 10 and state HAS_NOT_ARRIVED_YET, the portal leg is expected to start at
		// the arrival time, 10, and run 80 units to 90.
		assertInterval(resultsModel, 0, QcMoveState.PORTAL, 10, 90);

	}

	public void testLoadToPlatformTwice() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM,
				10,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM,
				15,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
		assertInterval(resultsModel, 0, QcMoveState.PORTAL, 10, 90);
		// The second move arrives at 15 but must wait for the trolley, so it starts at 90 + 50 =
		// 140, the first leg's end plus the gap between moves, and ends 80 later at 220.
		assertInterval(resultsModel, 1, QcMoveState.PORTAL, 140, 220);
	}


	public void testDirectLoad() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD,
				10,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
		// Same times as the platform load, but only the main trolley interval is checked.
		assertInterval(resultsModel, 0, QcMoveState.MAIN, 10, 90);
	}


	public void testDirectLoadTwice() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD,
				10,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD,
				15,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

		assertInterval(resultsModel, 0, QcMoveState.MAIN, 10, 90);
		assertInterval(resultsModel, 1, QcMoveState.MAIN, 140, 220);
	}


	public void testDirectDischarge() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH,
				10,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
		// The arrival at 10 does not delay the discharge: the main leg is expected from 0 to 80.
		assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);

	}

	public void testDirectDischargeTwice() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH,
				10,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH,
				20,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
		assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
		// The second discharge, with arrival 20, starts after the first one plus the gap, 80 + 50
		// = 130, and ends at 210.
		assertInterval(resultsModel, 1, QcMoveState.MAIN, 130, 210);
	}

	public void testLoadFromPlatform() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMove(QcMoveFlow.LOAD_FROM_PLATFORM);
		// The move is set up as ongoing in the PLATFORM state with a time before zero, and its
		// main leg is still expected to begin at 0.
		builder.asOngoingMove(QcMoveState.PLATFORM, -10);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
		assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
	}

	public void testLoadFromPlatformTwice() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMove(QcMoveFlow.LOAD_FROM_PLATFORM);
		builder.asOngoingMove(QcMoveState.PLATFORM, -70);

		builder.addMove(QcMoveFlow.LOAD_FROM_PLATFORM);
		builder.asOngoingMove(QcMoveState.PLATFORM, -10);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
		// Intervals are taken by position from the MAIN trolley's list rather than looked up per
		// move, so the checks fix only the two slots in order: 0 to 80, then 80 + 50 = 130 to 210.
		List<IQcMoveInterval> intervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN);
		assertInterval(intervals.get(0), 0, 80);
		assertInterval(intervals.get(1), 130, 210);
	}


	public void testDischargeToPlatform() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		// A platform discharge is added without any arrival, and its main leg is expected from 0
		// to 80.
		builder.addMove(QcMoveFlow.DSCH_TO_PLATFORM);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
		assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
	}

	public void testDischargeToPlatformTwice() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMove(QcMoveFlow.DSCH_TO_PLATFORM);
		builder.addMove(QcMoveFlow.DSCH_TO_PLATFORM);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
		List<IQcMoveInterval> intervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN);
		assertInterval(intervals.get(0), 0, 80);
		assertInterval(intervals.get(1), 130, 210);
	}

	public void testLoadThroughPlatform() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM,
				10,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
		assertInterval(resultsModel, 0, QcMoveState.PORTAL, 10, 90);
		// The main leg starts exactly when the portal leg ends at 90, so with the default times
		// the handoff through the platform adds no wait.
		assertInterval(resultsModel, 0, QcMoveState.MAIN, 90, 170);
	}


	public void testLoadThroughPlatformTwice() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM,
				10,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM,
				15,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

		assertInterval(resultsModel, 0, QcMoveState.PORTAL, 10, 90);
		assertInterval(resultsModel, 0, QcMoveState.MAIN, 90, 170);

		assertInterval(resultsModel, 1, QcMoveState.PORTAL, 140, 220);
		// Each leg of the second move runs 130 units after the same leg of the first one: the
		// portal leg waits for the gap after 90, and the main leg starts when that portal leg ends
		// at 220.
		assertInterval(resultsModel, 1, QcMoveState.MAIN, 220, 300);
	}


	public void testDischargeThroughPlatform() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		// main 0 to 80
		// transfer 80 to 160
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM,
				10,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

		assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
		// The portal leg follows the main leg and starts at 80, when the main leg ends, even
		// though the arrival is at 10.
		assertInterval(resultsModel, 0, QcMoveState.PORTAL, 80, 160);
	}


	public void testDischargeThroughPlatformTwice() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		// The first arrival, 80, matches the end of the first main leg, and the second, 190, is
		// earlier than the second portal start of 210, so neither arrival shifts the expected
		// times.
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM,
				80,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM,
				190,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

		// main 0 to 80
		// transfer 80 to 160
		assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
		assertInterval(resultsModel, 0, QcMoveState.PORTAL, 80, 160);

		// main 130 to 210
		// transfer 210 to 290
		assertInterval(resultsModel, 1, QcMoveState.MAIN, 130, 210);
		assertInterval(resultsModel, 1, QcMoveState.PORTAL, 210, 290);
	}

	public void testMixLoadAndDischarge() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		// main: 10 to 90
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD,
				10,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		// main: 140 to 220
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH,
				90,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

		assertInterval(resultsModel, 0, QcMoveState.MAIN, 10, 90);
		// The discharge arrives at 90 but is placed after the load on the main trolley, at 90 + 50
		// = 140 to 220.
		assertInterval(resultsModel, 1, QcMoveState.MAIN, 140, 220);
	}

	public void testLoadToPlatformFollowedByLoadFromPlatform() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		// portal: 80-160
		builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM,
				80,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		// main: 160-240
		// portal: precedence not linked
		builder.addMove(QcMoveFlow.LOAD_FROM_PLATFORM);

		// The platform load has no arrival, and its main leg is expected to start at 160, when the
		// preceding LOAD_TO_PLATFORM portal leg ends.
		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

		assertInterval(resultsModel, 0, QcMoveState.PORTAL, 80, 160);
		assertInterval(resultsModel, 1, QcMoveState.MAIN, 160, 240);
	}


	public void testDschToPlatformFollowedByDschFromPlatform() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();

		// main: 0-80
		builder.addMove(QcMoveFlow.DSCH_TO_PLATFORM);

		// portal: 80-160
		builder.addMoveWithArrival(QcMoveFlow.DSCH_FROM_PLATFORM,
				100,
				ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

		assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
		// The portal leg starts at 80, when the main leg ends, although the arrival was set to
		// 100.
		assertInterval(resultsModel, 1, QcMoveState.PORTAL, 80, 160);
	}


}
