/*
 * Runs the quay crane scheduler for AGV precedence cases and checks the result with named
 * assertions. Each test runs the scheduler, reads its input model, then passes runAsserts an array
 * of check names to apply. Load and discharge variants of the same case differ only in the
 * sequence check they name.
 */
package com.talbero.control.portal.optimization.qc.level2;

import com.talbero.control.business.qc.AbstractQcSchedulerDataProvider;

import org.apache.log4j.Logger;

public class QcCheSchedulerPrecedenceTestSuite extends BaseQcSchedulerPrecedenceTestCase {

	public QcCheSchedulerPrecedenceTestSuite(String inStr) throws Exception {
		super(inStr);
	}

	/**
	 * In-sequence AGV cases only check that the crane move order matches the planned order, within
	 * negligible out-of-sequence.
	 */
	public void testPrecedenceAgvsInSequenceDualTrolleyLoad() throws Exception {
		// Run
		AbstractQcSchedulerDataProvider results = runQcScheduler();
		// The input model is read and its value is not kept. The named checks do the actual
		// verification.
		results.getInputModel();

		// Assertions
		runAsserts(new String[]{"assertQcMoveSeqMatchPlannedSeqForNegligibleOutOfSeq"});
	}

	public void testPrecedenceAgvsInSequenceDualTrolleyDischarge() throws Exception {
		// Run
		AbstractQcSchedulerDataProvider results = runQcScheduler();
		results.getInputModel();

		// Assertions
		runAsserts(new String[]{"assertQcMoveSeqMatchPlannedSeqForNegligibleOutOfSeq"});
	}

	/**
	 * For load, the flexible out-of-sequence cases check the move order against AGV arrival order.
	 * Each also checks that the transport matches the arriving AGV.
	 */
	public void testPrecedenceAgvsOutOfSequenceFlexSeqDualTrolleyLoad() throws Exception {
		// Run
		AbstractQcSchedulerDataProvider results = runQcScheduler();
		results.getInputModel();

		// Assertions
		runAsserts(new String[]{"assertQcMoveSeqMatchAgvArrivalSeqForLoad", "assertQcMoveTransportMatchAgvArrival"});
	}

	/**
	 * The discharge counterpart checks the order against the planned discharge sequence instead,
	 * and keeps the same transport check.
	 */
	public void testPrecedenceAgvsOutOfSequenceFlexSeqDualTrolleyDischarge() throws Exception {
		// Run
		AbstractQcSchedulerDataProvider results = runQcScheduler();
		results.getInputModel();

		// Assertions
		runAsserts(new String[]{"assertQcmoveSeqMatchPlannedSeqForDischarge", "assertQcMoveTransportMatchAgvArrival"});
	}

	public void testPrecedenceAgvsOutOfSequenceFlexLoadingDualTrolleyLoad() throws Exception {
		// Run
		AbstractQcSchedulerDataProvider results = runQcScheduler();
		results.getInputModel();

		// Assertions
		runAsserts(new String[]{"assertQcMoveSeqMatchAgvArrivalSeqForLoad", "assertQcMoveTransportMatchAgvArrival"});
	}

	public void testPrecedenceAgvsOutOfSequenceFlexLoadingDualTrolleyDischarge() throws Exception {
		// Run
		AbstractQcSchedulerDataProvider results = runQcScheduler();
		results.getInputModel();

		// Assertions
		runAsserts(new String[]{"assertQcmoveSeqMatchPlannedSeqForDischarge", "assertQcMoveTransportMatchAgvArrival"});
	}

	/**
	 * When the physical predecessor is enforced, the order must match the plan even with
	 * non-negligible out-of-sequence. The crane must also stay idle until the predecessor arrives.
	 */
	public void testPrecedenceAgvsOutOfSequencePhysPrecedecessorEnforcedDualTrolleyLoad() throws Exception {
		// Run
		AbstractQcSchedulerDataProvider results = runQcScheduler();
		results.getInputModel();

		// Assertions
		runAsserts(new String[]{"assertQcMoveSeqMatchPlannedSeqForNonNegligibleOutOfSeq", "assertQcIdleUntilPredecessorArrives"});
	}

	public void testPrecedenceAgvsOutOfSequencePhysPrecedecessorEnforcedDualTrolleyDischarge() throws Exception {
		// Run
		AbstractQcSchedulerDataProvider results = runQcScheduler();
		results.getInputModel();

		// Assertions
		runAsserts(new String[]{"assertQcMoveSeqMatchPlannedSeqForNonNegligibleOutOfSeq", "assertQcIdleUntilPredecessorArrives"});
	}


	/**
	 * A class-scoped log4j logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(QcCheSchedulerPrecedenceTestSuite.class);
}
