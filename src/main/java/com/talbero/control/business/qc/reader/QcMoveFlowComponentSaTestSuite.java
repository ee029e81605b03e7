/*
 * Scenario tests that each build a QC model with one or two moves of a fixed flow, write it to the
 * database and run the QC scheduler for the returned POW gkey. Each test then checks that the
 * scheduler's input model has moves matching the builder and that every transport arrival carries
 * a work-assignment gkey. Four flows are covered: discharge and load, each either through the
 * platform or direct. Each flow is tested with arrivals not yet arrived and arrivals in the
 * transfer zone, each singly and in pairs. Every test follows the same order: build fully, write,
 * run, then assert.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;

import org.jetbrains.annotations.NotNull;

import static com.talbero.control.portal.optimization.qc.model.ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET;
import static com.talbero.control.portal.optimization.qc.model.ITransportArrival.ArrivalState.IN_TRANSFER_ZONE;

/**
 * The write, run and move-matching helpers come from BaseQcSchedulerTestCase;
 * QcMoveFlowComponentTwinSaTestSuite extends this class to repeat every test with a changed write
 * step.
 */
public class QcMoveFlowComponentSaTestSuite extends BaseQcSchedulerTestCase {

	public QcMoveFlowComponentSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	// +-------------+
	// | UsingPlt: Y |
	// | DSCH: agv   |
	// +-------------+

	public void testDischargeThroughPlatformAgvHasNotArrived() throws Exception {
		// Through-platform scenarios use the default builder, because QcMoveFlowComponent only
		// yields a through-platform flow when the crane is not single-trolley.
		QcModelBuilder builder = new QcModelBuilder();
		// Not-yet-arrived scenarios pass a positive value here (150 or 180), while transfer-zone
		// scenarios pass a negative one.
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 150, HAS_NOT_ARRIVED_YET);
		// Each test calls withEmt once, right after each addMoveWithArrival; the pair test below
		// uses 200 and then 210.
		builder.withEmt(200);
		// The builder must be complete before this write, since the returned POW gkey is the only
		// link the scheduler run has to the stored model.
		Long powGkey = writeModelToDatabase(builder);
		// The assertions check the model the scheduler took as input for that POW, not the
		// builder's own objects.
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		// Checks every transport arrival in the input model, not only those the builder added.
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testDischargeThroughPlatformAgvHasNotArrivedx2() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 150, HAS_NOT_ARRIVED_YET);
		builder.withEmt(200);
		// A second move with the same flow and arrival state puts two moves of one flow into one
		// model.
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 180, HAS_NOT_ARRIVED_YET);
		builder.withEmt(210);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testDischargeThroughPlatformAgvInTz() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		// Transfer-zone arrivals use a negative value, here -10, unlike the positive values of the
		// not-yet-arrived cases.
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -10, IN_TRANSFER_ZONE);
		builder.withEmt(30);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testDischargeThroughPlatformAgvInTzx2() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		// The pair uses -40 then -10, with withEmt 10 then 30.
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -40, IN_TRANSFER_ZONE);
		builder.withEmt(10);
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -10, IN_TRANSFER_ZONE);
		builder.withEmt(30);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	// +-------------+
	// | UsingPlt: N |
	// | DSCH: agv   |
	// +-------------+
	public void testDirectDischargeAgvHasNotArrived() throws Exception {
		// With a single-trolley crane, QcMoveFlowComponent treats ITV as absent, so DIRECT_DSCH is
		// the matrix result for a discharge move.
		QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 150, HAS_NOT_ARRIVED_YET);
		builder.withEmt(200);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testDirectDischargeAgvHasNotArrivedx2() throws Exception {
		QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 150, HAS_NOT_ARRIVED_YET);
		builder.withEmt(200);
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 180, HAS_NOT_ARRIVED_YET);
		builder.withEmt(210);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testDirectDischargeAgvInTz() throws Exception {
		QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -10, IN_TRANSFER_ZONE);
		builder.withEmt(30);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testDirectDischargeAgvInTzx2() throws Exception {
		QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -40, IN_TRANSFER_ZONE);
		builder.withEmt(10);
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -10, IN_TRANSFER_ZONE);
		builder.withEmt(30);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	// +-------------+
	// | UsingPlt: Y |
	// | LOAD: agv   |
	// +-------------+

	public void testLoadThroughPlatformAgvHasNotArrived() throws Exception {
		// Load counterpart of the discharge-through-platform tests, again on the default
		// two-trolley builder.
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 150, HAS_NOT_ARRIVED_YET);
		builder.withEmt(200);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testLoadThroughPlatformAgvHasNotArrivedx2() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 150, HAS_NOT_ARRIVED_YET);
		builder.withEmt(200);
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 180, HAS_NOT_ARRIVED_YET);
		builder.withEmt(230);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testLoadThroughPlatformAgvInTz() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, IN_TRANSFER_ZONE);
		builder.withEmt(30);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testLoadThroughPlatformAgvInTzx2() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, IN_TRANSFER_ZONE);
		builder.withEmt(30);
		// Both moves use -10 and IN_TRANSFER_ZONE, so they differ only in withEmt (30 versus 50).
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, IN_TRANSFER_ZONE);
		builder.withEmt(50);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	// +-------------+
	// | UsingPlt: N |
	// | LOAD: agv   |
	// +-------------+

	public void testDirectLoadAgvHasNotArrived() throws Exception {
		// A single-trolley crane with a vessel destination resolves to DIRECT_LOAD in
		// QcMoveFlowComponent.
		QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 150, HAS_NOT_ARRIVED_YET);
		builder.withEmt(200);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testDirectLoadAgvHasNotArrivedx2() throws Exception {
		QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 150, HAS_NOT_ARRIVED_YET);
		builder.withEmt(200);
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 180, HAS_NOT_ARRIVED_YET);
		builder.withEmt(230);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testDirectLoadAgvInTz() throws Exception {
		QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, IN_TRANSFER_ZONE);
		builder.withEmt(30);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	public void testDirectLoadAgvInTzx2() throws Exception {
		QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, IN_TRANSFER_ZONE);
		builder.withEmt(30);
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, IN_TRANSFER_ZONE);
		builder.withEmt(50);
		Long powGkey = writeModelToDatabase(builder);
		IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
		assertModelsHaveMatchingMoves(builder, dbModel);
		assertArrivalsHaveWaGkey(dbModel);
	}

	// ---------------------------------------------------------------------------------------------
	// Methods

	protected void assertArrivalsHaveWaGkey(IQcModel inModel) {
		// With an empty arrival list, this assertion passes without checking anything.
		for (ITransportArrival a : inModel.getTransportArrivals()) {
			assertNotNull("arrival must reference a wa gkey", a.getArrivalWaGkey());
		}
	}

}
