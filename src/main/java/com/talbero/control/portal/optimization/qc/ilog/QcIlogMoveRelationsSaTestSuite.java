package com.talbero.control.portal.optimization.qc.ilog;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveRelations;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

public class QcIlogMoveRelationsSaTestSuite extends FastQcSchedulerTestCase {


	public void testDirectPrecedenceSameTrolleyZeroDuration() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		// The relations object is taken from the builder, and these tests expect relations
		// registered on it to reach the scheduler run on that builder.
		IQcMoveRelations relations = builder.getMoveRelations();

		// Both moves are already IN_TRANSFER_ZONE at time 0, so the arrival holds neither back;
		// only the trolley and the relation decide when move2 starts.
		IQcMove move1 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

		relations.addDirectPrecedence(relations.createRelation(move1, move2, 0));

		// Checks that the relation is in the direct precedence list before the scheduler runs, so
		// a timing failure below cannot come from a missing relation.
		assertEquals("unepxected number of relationships", 1, relations.getDirectPrecedenceRelations().size());

		IQcModel results = runSchedulerForModel(builder).getResultsModel();

		assertInterval(results, 0, QcMoveState.MAIN, 0, 80);
		// With a zero duration, move2 keeps its normal slot: 80 + 50 = 130 to 210.
		assertInterval(results, 1, QcMoveState.MAIN, 130, 210);
	}


	public void testDirectPrecedenceSameTrolleyDurationLessThanUnladenDrive() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		IQcMoveRelations relations = builder.getMoveRelations();

		IQcMove move1 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

		relations.addDirectPrecedence(relations.createRelation(move1, move2, 10));

		assertEquals("unepxected number of relationships", 1, relations.getDirectPrecedenceRelations().size());

		IQcModel results = runSchedulerForModel(builder).getResultsModel();

		assertInterval(results, 0, QcMoveState.MAIN, 0, 80);
		// A duration of 10 is below the 50-unit gap between moves, so the expected slot stays at
		// 130.
		assertInterval(results, 1, QcMoveState.MAIN, 130, 210);
	}


	public void testDirectPrecedenceSameTrolleyDurationGreaterThanUnladenDrive() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		IQcMoveRelations relations = builder.getMoveRelations();

		IQcMove move1 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

		relations.addDirectPrecedence(relations.createRelation(move1, move2, 180));

		assertEquals("unepxected number of relationships", 1, relations.getDirectPrecedenceRelations().size());

		IQcModel results = runSchedulerForModel(builder).getResultsModel();

		assertInterval(results, 0, QcMoveState.MAIN, 0, 80);
		// A duration of 180 exceeds the gap, so move2 starts at the end of move1 plus the
		// duration: 80 + 180 = 260, ending 80 later at 340.
		assertInterval(results, 1, QcMoveState.MAIN, 260, 340);
	}


	public void testPrecedenceSameTrolleyZeroDuration() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		IQcMoveRelations relations = builder.getMoveRelations();

		IQcMove move1 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

		// Same setup as the direct precedence tests, but registered with addPrecedence and
		// therefore counted through getPrecedenceRelations.
		relations.addPrecedence(relations.createRelation(move1, move2, 0));

		assertEquals("unepxected number of relationships", 1, relations.getPrecedenceRelations().size());

		IQcModel results = runSchedulerForModel(builder).getResultsModel();

		assertInterval(results, 0, QcMoveState.MAIN, 0, 80);
		// Same result as with a direct precedence: a zero duration leaves move2 at 130.
		assertInterval(results, 1, QcMoveState.MAIN, 130, 210);
	}


	public void testPrecedenceSameTrolleyDurationLessThanUnladenDrive() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		IQcMoveRelations relations = builder.getMoveRelations();

		IQcMove move1 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

		relations.addPrecedence(relations.createRelation(move1, move2, 10));

		assertEquals("unepxected number of relationships", 1, relations.getPrecedenceRelations().size());

		IQcModel results = runSchedulerForModel(builder).getResultsModel();

		// the precedence duration is shorter than the unladen drive, so move2
		// starts at the same time as without the extra duration.
		assertInterval(results, 0, QcMoveState.MAIN, 0, 80);
		assertInterval(results, 1, QcMoveState.MAIN, 130, 210);
	}


	public void testPrecedenceSameTrolleyDurationGreaterThanUnladenDrive() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		IQcMoveRelations relations = builder.getMoveRelations();

		IQcMove move1 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

		relations.addPrecedence(relations.createRelation(move1, move2, 180));

		assertEquals("unepxected number of relationships", 1, relations.getPrecedenceRelations().size());

		IQcModel results = runSchedulerForModel(builder).getResultsModel();

		assertInterval(results, 0, QcMoveState.MAIN, 0, 80);
		// As with a direct precedence, the long duration wins over the gap: 80 + 180 = 260 to 340.
		assertInterval(results, 1, QcMoveState.MAIN, 260, 340);
	}
}
