/*
 * Tests AscInitiatedMoveWqSequenceComponent on its own and through full scheduler runs. The unit
 * tests build EasyMock ICandidateMove mocks for an accepted outbound move whose work instruction
 * is tied to a fresh work queue. Each test changes one answer and checks the result of apply(), or
 * checks the comparator from getPreferredSequence(). The integration tests load a spreadsheet
 * model, write it to the database and run the scheduler with a configured provider. They then read
 * the precedence tree calculator from the original snapshot and check the relations between the
 * moves of named units.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscInitiatedMoveWqSequenceComponent;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.easymock.EasyMock;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class AscidInitiatedMoveWqSequenceSaTestSuite extends BaseAscDataTestCase {
	public AscidInitiatedMoveWqSequenceSaTestSuite(String inS) {
		super(inS);
	}
	public void testApplyPasses() {

        // Every expectation uses anyTimes, so verify() at the end passes whether or not apply()
        // reads each method. The mock only supplies answers and does not fix which of them the
        // component uses.
        ICandidateMove mock = EasyMock.createMock(ICandidateMove.class);
		Date emt = new Date();
		WorkInstruction wi = new WorkInstruction();
		WorkQueue workQueue = new WorkQueue();
		// The instruction gets a work queue, so a component that reads the queue through
		// getWorkInstruction() finds one.
		wi.updateWiWorkQueue(workQueue);
		expect(mock.isAccepted()).andReturn(true).anyTimes();
		expect(mock.hasWorkInstruction()).andReturn(true).anyTimes();
		expect(mock.getWorkInstruction()).andReturn(wi).anyTimes();
		expect(mock.getWiEstimatedMoveTime()).andReturn(emt).anyTimes();
		expect(mock.isWiOutbound()).andReturn(true).anyTimes();
		expect(mock.isAscInitiatedMove()).andReturn(true).anyTimes();
		// "AGV_MOVE_COMPONENT" together with isAscInitiatedMove() returning true is the
		// combination for which apply() must return true. The next two tests each change one of
		// these answers.
		expect(mock.getComponentId()).andReturn("AGV_MOVE_COMPONENT").anyTimes();
		replay(mock);

		assertTrue("apply() should return true", new AscInitiatedMoveWqSequenceComponent().apply(mock));

		verify(mock);
    }

	/**
	 * This test matches testApplyPasses except that isAscInitiatedMove() answers false. The false
	 * result therefore shows that this flag is a required condition.
	 */
	public void testApplyInitiatedMoves() {

        ICandidateMove mock = EasyMock.createMock(ICandidateMove.class);
		Date emt = new Date();
		WorkInstruction wi = new WorkInstruction();
		WorkQueue workQueue = new WorkQueue();
		wi.updateWiWorkQueue(workQueue);
		expect(mock.isAccepted()).andReturn(true).anyTimes();
		expect(mock.hasWorkInstruction()).andReturn(true).anyTimes();
		expect(mock.getWorkInstruction()).andReturn(wi).anyTimes();
		expect(mock.getWiEstimatedMoveTime()).andReturn(emt).anyTimes();
		expect(mock.isWiOutbound()).andReturn(true).anyTimes();
		expect(mock.isAscInitiatedMove()).andReturn(false).anyTimes();
		expect(mock.getComponentId()).andReturn("AGV_MOVE_COMPONENT").anyTimes();
		replay(mock);

		assertFalse("apply() should return false", new AscInitiatedMoveWqSequenceComponent().apply(mock));

		verify(mock);
    }

	public void testApplyComponentId() {

		// Each listed component id gets a fresh mock with otherwise passing answers, and apply()
		// must return false for every one. Of the ids tested, only "AGV_MOVE_COMPONENT" is
		// accepted.
		for (String componentId : Arrays.asList(
                "CARMG_UTR_MOVE_COMPONENT", "INTRASTACK_MOVE_COMPONENT_ID",
                "ROAD_MOVE_COMPONENT", "UTR_MOVE_COMPONENT_ID")) {

            // A new mock is created on each pass because a mock in replay state cannot take new
            // expectations.
            ICandidateMove mock = EasyMock.createMock(ICandidateMove.class);
			Date emt = new Date();
			WorkInstruction wi = new WorkInstruction();
			WorkQueue workQueue = new WorkQueue();
			wi.updateWiWorkQueue(workQueue);
			expect(mock.isAccepted()).andReturn(true).anyTimes();
			expect(mock.hasWorkInstruction()).andReturn(true).anyTimes();
			expect(mock.getWorkInstruction()).andReturn(wi).anyTimes();
			expect(mock.getWiEstimatedMoveTime()).andReturn(emt).anyTimes();
			expect(mock.isWiOutbound()).andReturn(true).anyTimes();
			expect(mock.isAscInitiatedMove()).andReturn(true).anyTimes();
			expect(mock.getComponentId()).andReturn(componentId).anyTimes();
			replay(mock);

			assertFalse("apply() should return false", new AscInitiatedMoveWqSequenceComponent().apply(mock));

			verify(mock);
        }
    }

	public void testPreferredSequence() {

        ICandidateMove mock1 = EasyMock.createMock(ICandidateMove.class);
		ICandidateMove mock2 = EasyMock.createMock(ICandidateMove.class);
		// The two dates are one millisecond apart, at epoch+1 ms and epoch+2 ms. A negative
		// compare(mock1, mock2) therefore means the earlier estimated move time sorts first.
		expect(mock1.getWiEstimatedMoveTime()).andReturn(new Date(1)).anyTimes();
		expect(mock2.getWiEstimatedMoveTime()).andReturn(new Date(2)).anyTimes();
		replay(mock1, mock2);

		Comparator<ICandidateMove> comparator = new AscInitiatedMoveWqSequenceComponent().getPreferredSequence();
		assertTrue("comparator should put moves in date order", comparator.compare(mock1, mock2) < 0);

		verify(mock1, mock2);
    }

	public void testPrecedenceRelationBasedOnWorkQueue() throws Exception {

		String filepath = "testdata/ascdata/id/singleTestCases/AscidInitiatedMoveWqSequenceSaTestSuite.testPrecedenceRelationBasedOnWorkQueue.xlsx";

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		// The model must be persisted before the run, because the scheduler starts from the
		// returned block key and not from the in-memory model.
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();

		// AGV opportunity window is increased to include all unit moves.
		configProvider.setOpportunisticTimeFrame(1500);
		// Enforcement is on here. testWorkQueueSequenceDisabled uses the same spreadsheet with
		// enforcement off, so the first relation asserted below depends on this flag.
		configProvider.setWorkQueueSequenceEnforced(true);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider).assertSuccess();

		IAscModel model = results.getResultsModel();
		// The tree comes from the original snapshot's calculators, looked up by
		// IPrecedenceTree.NAME_KEY. It is cast to the concrete AscMovePrecedenceTree that the
		// hasPrecedenceRelation helper takes.
		AscMovePrecedenceTree prec = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators()
				.getByName(IPrecedenceTree.NAME_KEY);

		assertTrue(hasPrecedenceRelation(model, prec, "01XY000001", "01XY000002"));
		assertFalse(hasPrecedenceRelation(model, prec, "01XY000001", "01XY000004")); // Different domains should not be found.
		assertFalse(hasPrecedenceRelation(model, prec, "01XY000007", "01XY000002")); // Different domains should not be found.
    }

	/**
	 * This test mirrors testPrecedenceRelationBasedOnWorkQueue with the same spreadsheet and the
	 * same 1500 opportunity window. Only the sequence flag differs, so losing the unit 1 to unit 2
	 * relation is due to that flag alone.
	 */
	public void testWorkQueueSequenceDisabled() throws Exception {

		String filepath = "testdata/ascdata/id/singleTestCases/AscidInitiatedMoveWqSequenceSaTestSuite.testPrecedenceRelationBasedOnWorkQueue.xlsx";

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();

		configProvider.setOpportunisticTimeFrame(1500);
		configProvider.setWorkQueueSequenceEnforced(false);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider).assertSuccess();

		IAscModel model = results.getResultsModel();
		AscMovePrecedenceTree prec = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators()
				.getByName(IPrecedenceTree.NAME_KEY);

		// No precedence relation should be found with WQ sequence disabled.
		assertFalse(hasPrecedenceRelation(model, prec, "01XY000001", "01XY000002"));
    }


	public void testPrecedenceRelationSameEmt() throws Exception {

		String filepath = "testdata/ascdata/id/singleTestCases/AscidInitiatedMoveWqSequenceSaTestSuite.testPrecedenceRelationSameEmt.xlsx";

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();

		configProvider.setOpportunisticTimeFrame(1500);
		configProvider.setWorkQueueSequenceEnforced(true);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider).assertSuccess();

		IAscModel model = results.getResultsModel();
		AscMovePrecedenceTree prec = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators()
				.getByName(IPrecedenceTree.NAME_KEY);

		// The two moves are looked up directly so that the tree can be asked about the pair in
		// both directions.
		IAscMove move5 = model.findFirstMoveForUnit("01XY000005");
		IAscMove move6 = model.findFirstMoveForUnit("01XY000006");

		// Moves moved at same time, no sequence relation based on work queue sequence
		assertEquals("moves should have same EMT", move5.getTransportInterchangeTime(), move6.getTransportInterchangeTime());
		// Both directions are checked, since a relation either way would order two moves that
		// share a transport interchange time.
		assertFalse("there should be no precedence relation", prec.hasPrecedenceRelation(move5, move6));
		assertFalse("there should be no precedence relation", prec.hasPrecedenceRelation(move6, move5));
		// Units 5 and 6 must both still precede unit 4. Equal times only suppress the relation
		// between the two of them, not their order against another member of the queue.
		assertTrue(hasPrecedenceRelation(model, prec, "01XY000005", "01XY000004")); // Same WQ different sequence preserved
		assertTrue(hasPrecedenceRelation(model, prec, "01XY000006", "01XY000004")); // Same WQ different sequence preserved
	}
}
