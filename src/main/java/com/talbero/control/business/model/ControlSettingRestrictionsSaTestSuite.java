/*
 * Checks that each of several control settings reaches the code that reads it. Each test writes a
 * setting as true, then calls a subclass entry point that records the expected value and invokes
 * production code, then repeats both steps with false. Each subclass overrides the matching
 * settings hook: it reads the real value through the superclass, asserts it equals the recorded
 * expectation, and returns either that value or false. The setting write and the check run in
 * separate sessions, each opened by startHibernateAtYard1111 and closed by endHibernate. The
 * assertion only fires if the invoked production method consults the hook.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.TransferClaimsManagerPea;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dispatch.ChePrecedenceValidator;
import com.talbero.control.business.dispatch.PbRangeAllocationStatusValidator;
import com.talbero.control.business.dispatch.TransferTypeConflictValidator;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.jetbrains.annotations.NotNull;

public class ControlSettingRestrictionsSaTestSuite extends BaseControlTestCase {

	/**
	 * Builds a JUnit 3 suite from every public test method of this class by reflection.
	 */
	@NotNull
	public static Test suite() {
		return (new TestSuite(ControlSettingRestrictionsSaTestSuite.class));
	}

	// Constructors ====================================================================

	/**
	 * Constructor
	 *
	 * @param inTestName name of the test case
	 */
	public ControlSettingRestrictionsSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Covers two provider paths, each with the setting on and then off. One provider instance is
	 * reused, so its expectation field is overwritten before every call.
	 */
	public void testTzDeckingPerformanceShortcuts() throws BizViolation {
		TestTransferZoneWorkInstructionProvider tzWiP = new TestTransferZoneWorkInstructionProvider();
		boolean performanceShortcutsEnabled = true;

		// The write gets its own session, ended before the check session begins, so the check
		// reads the setting in a fresh session.
		startHibernateAtYard1111();
		setSetting(ControlConfig.CONTROL_TZ_DECKER_PERFORMANCE_SHORTCUTS, performanceShortcutsEnabled);
		endHibernate();

		startHibernateAtYard1111();
		tzWiP.testGetTpForOpportunisticTwin(performanceShortcutsEnabled);
		endHibernate();

		// The same local drives both setSetting and the expectation passed to the provider, which
		// keeps the stored value and the assertion in step.
		performanceShortcutsEnabled = false;

		startHibernateAtYard1111();
		setSetting(ControlConfig.CONTROL_TZ_DECKER_PERFORMANCE_SHORTCUTS, performanceShortcutsEnabled);
		endHibernate();

		startHibernateAtYard1111();
		tzWiP.testGetTpForOpportunisticTwin(performanceShortcutsEnabled);
		endHibernate();

		performanceShortcutsEnabled = true;

		startHibernateAtYard1111();
		setSetting(ControlConfig.CONTROL_TZ_DECKER_PERFORMANCE_SHORTCUTS, performanceShortcutsEnabled);
		endHibernate();

		startHibernateAtYard1111();
		tzWiP.testGetWiListConsiderDualCycling(performanceShortcutsEnabled);
		endHibernate();

		performanceShortcutsEnabled = false;

		startHibernateAtYard1111();
		setSetting(ControlConfig.CONTROL_TZ_DECKER_PERFORMANCE_SHORTCUTS, performanceShortcutsEnabled);
		endHibernate();

		startHibernateAtYard1111();
		tzWiP.testGetWiListConsiderDualCycling(performanceShortcutsEnabled);
		endHibernate();
	}

	/**
	 * Same on/off pattern as the performance shortcuts test, applied to the twin door direction
	 * setting and the provider's needReverseTwinPositions path.
	 */
	public void testNeedReverseTwinPositions() throws BizViolation {
		TestTransferZoneWorkInstructionProvider tzWiP = new TestTransferZoneWorkInstructionProvider();
		boolean doorRelatedTwinPositionSwappingEnabled = true;

		startHibernateAtYard1111();
		setSetting(ControlConfig.CONTROL_TZ_DECKER_TWIN_DOOR_DIRECTIONS, doorRelatedTwinPositionSwappingEnabled);
		endHibernate();

		startHibernateAtYard1111();
		tzWiP.testDoorRelatedTwinPositionSwappingEnabled(doorRelatedTwinPositionSwappingEnabled);
		endHibernate();

		doorRelatedTwinPositionSwappingEnabled = false;

		startHibernateAtYard1111();
		setSetting(ControlConfig.CONTROL_TZ_DECKER_TWIN_DOOR_DIRECTIONS, doorRelatedTwinPositionSwappingEnabled);
		endHibernate();

		startHibernateAtYard1111();
		tzWiP.testDoorRelatedTwinPositionSwappingEnabled(doorRelatedTwinPositionSwappingEnabled);
		endHibernate();

	}

	/**
	 * Writes the CHE precedence dispatch-validation setting as true, then false, and runs the
	 * validator after each write so its hook can assert what it reads.
	 */
	public void testChePrecedenceValidateDispatch() throws BizViolation {
		TestChePrecedenceValidator impl = new TestChePrecedenceValidator();
		boolean dispatchValidationEnabled = true;

		startHibernateAtYard1111();
		setSetting(ControlConfig.CONTROL_CHE_PRECEDENCE_VALIDATE_DISPATCH, dispatchValidationEnabled);
		endHibernate();

		startHibernateAtYard1111();
		impl.testValidateDispatch(dispatchValidationEnabled);
		endHibernate();

		dispatchValidationEnabled = false;

		startHibernateAtYard1111();
		setSetting(ControlConfig.CONTROL_CHE_PRECEDENCE_VALIDATE_DISPATCH, dispatchValidationEnabled);
		endHibernate();

		startHibernateAtYard1111();
		impl.testValidateDispatch(dispatchValidationEnabled);

		endHibernate();
	}

	/**
	 * Same on/off pattern for the transfer type conflict validator and its dispatch-validation
	 * setting.
	 */
	public void testTransferTypeConflictValidateDispatch() throws BizViolation {
		TestTransferTypeConflictValidator impl = new TestTransferTypeConflictValidator();
		boolean dispatchValidationEnabled = true;

		startHibernateAtYard1111();
		setSetting(ControlConfig.TRANSFER_TYPE_VALIDATE_DISPATCH, dispatchValidationEnabled);
		endHibernate();

		startHibernateAtYard1111();
		impl.testValidateDispatch(dispatchValidationEnabled);

		endHibernate();

		dispatchValidationEnabled = false;

		startHibernateAtYard1111();
		setSetting(ControlConfig.TRANSFER_TYPE_VALIDATE_DISPATCH, dispatchValidationEnabled);
		endHibernate();

		startHibernateAtYard1111();
		impl.testValidateDispatch(dispatchValidationEnabled);

		endHibernate();
	}

	/**
	 * Same on/off pattern for the PB range allocation status validator.
	 */
	public void testPbRangeAllocationStatusValidateDispatch() throws BizViolation {
		TestPbRangeAllocationStatusValidator impl = new TestPbRangeAllocationStatusValidator();
		boolean dispatchValidationEnabled = true;

		startHibernateAtYard1111();
		setSetting(ControlConfig.PB_RANGE_ALLOCATION_STATUS_VALIDATE_DISPATCH, dispatchValidationEnabled);
		endHibernate();

		startHibernateAtYard1111();
		impl.testValidateDispatch(dispatchValidationEnabled);

		endHibernate();

		dispatchValidationEnabled = false;

		startHibernateAtYard1111();
		setSetting(ControlConfig.PB_RANGE_ALLOCATION_STATUS_VALIDATE_DISPATCH, dispatchValidationEnabled);
		endHibernate();

		startHibernateAtYard1111();
		impl.testValidateDispatch(dispatchValidationEnabled);

		endHibernate();
	}

	/**
	 * Same on/off pattern for the transfer claims manager and its dispatch-validation setting.
	 */
	public void testTransferClaimsManagerValidateDispatch() throws BizViolation {
		TestTransferClaimsManagerPea impl = new TestTransferClaimsManagerPea();
		boolean dispatchValidationEnabled = true;

		startHibernateAtYard1111();
		setSetting(ControlConfig.TRANSFER_CLAIM_MANAGER_VALIDATE_DISPATCH, dispatchValidationEnabled);
		endHibernate();

		startHibernateAtYard1111();
		impl.testValidateDispatch(dispatchValidationEnabled);

		endHibernate();

		dispatchValidationEnabled = false;

		startHibernateAtYard1111();
		setSetting(ControlConfig.TRANSFER_CLAIM_MANAGER_VALIDATE_DISPATCH, dispatchValidationEnabled);
		endHibernate();

		startHibernateAtYard1111();
		impl.testValidateDispatch(dispatchValidationEnabled);

		endHibernate();
	}

	/**
	 * Provider subclass whose two settings hooks check what they read against expectations stored
	 * in its fields by the test entry points.
	 */
	private class TestTransferZoneWorkInstructionProvider extends TransferZoneWorkInstructionProvider {

		TestTransferZoneWorkInstructionProvider() {
			// Passes the smallest arguments that let the provider be built: one blank work
			// instruction, an empty list, and nulls for everything else not needed here.
			super(Arrays.asList(new WorkInstruction()), null, null, QueueServerClass.getSynchronousTransferType(), new ArrayList<>(), false, null, QueueJob.JobUrgency.NON_URGENT);
		}

		/**
		 * Asserts that the value read through the superclass matches the expectation, then returns
		 * false. The shortcut branch is therefore never taken here, whatever the setting says.
		 */
		protected boolean performanceShortcutsEnabledBySettings() {
			boolean shortcutsEnabled = super.performanceShortcutsEnabledBySettings();
			TestCase.assertEquals(shortcutsEnabled, _expectPerformanceShortcutsEnabled);
			return false;
		}

		/**
		 * Asserts the door-swapping setting as read by the superclass, then returns false so no
		 * positions are reversed.
		 */
		protected boolean doorRelatedTwinPositionSwappingEnabledBySettings() {
			boolean swappingEnabled = super.doorRelatedTwinPositionSwappingEnabledBySettings();
			TestCase.assertEquals(swappingEnabled, _expectedDoorRelatedTwinPositionSwappingEnabled);
			return false;
		}

		/**
		 * Stores the expectation before the call so the hook compares against the right value.
		 * Callers in this class ignore the returned bin.
		 */
		public AbstractBin testGetTpForOpportunisticTwin(boolean inExpectPerformanceShortcutsEnabled) {
			_expectPerformanceShortcutsEnabled = inExpectPerformanceShortcutsEnabled;
			return getTpForOpportunisticTwin();
		}

		/**
		 * Same as the opportunistic twin entry point, but runs the dual-cycling work instruction
		 * list path.
		 */
		public List<WorkInstruction> testGetWiListConsiderDualCycling(boolean inExpectPerformanceShortcutsEnabled) throws BizViolation {
			_expectPerformanceShortcutsEnabled = inExpectPerformanceShortcutsEnabled;
			return getWiListConsiderDualCycling();
		}

		/**
		 * Calls needReverseTwinPositions with two blank work instructions and null, only to make
		 * it consult the door-swapping hook.
		 */
		public boolean testDoorRelatedTwinPositionSwappingEnabled(boolean inExpectedDoorRelatedTwinPositionSwappingEnabled)
				throws BizViolation {
			_expectedDoorRelatedTwinPositionSwappingEnabled = inExpectedDoorRelatedTwinPositionSwappingEnabled;
			return needReverseTwinPositions(new WorkInstruction(), new WorkInstruction(), null);
		}

		/**
		 * Starts as true, but every entry point overwrites it before calling production code.
		 */
		private boolean _expectPerformanceShortcutsEnabled = true;
		private boolean _expectedDoorRelatedTwinPositionSwappingEnabled = true;
	}

	/**
	 * Validator subclass that checks the CHE precedence dispatch-validation setting as read during
	 * validateDispatch.
	 */
	private class TestChePrecedenceValidator extends ChePrecedenceValidator {

		public BizViolation testValidateDispatch(boolean inExpectValidationEnabled) {
			_expectValidationEnabled = inExpectValidationEnabled;
			// Only a new Che and WorkAssignment are supplied; the first and third arguments are
			// null.
			return super.validateDispatch(null, new Che(), null, new WorkAssignment());
		}

		/**
		 * Returns the value it read, unlike the provider hooks, so validation then runs as
		 * configured.
		 */
		protected boolean dispatchValidationEnabledBySettings() {
			boolean dvEnabled = super.dispatchValidationEnabledBySettings();
			TestCase.assertEquals(dvEnabled, _expectValidationEnabled);
			return dvEnabled;
		}

		private boolean _expectValidationEnabled = true;
	}

	/**
	 * Checks the transfer type conflict setting the same way, with the same null and blank
	 * arguments to validateDispatch.
	 */
	private class TestTransferTypeConflictValidator extends TransferTypeConflictValidator {

		public BizViolation testValidateDispatch(boolean inExpectValidationEnabled) {
			_expectValidationEnabled = inExpectValidationEnabled;
			return super.validateDispatch(null, new Che(), null, new WorkAssignment());
		}

		/**
		 * Asserts the value read, then returns it unchanged so the validator keeps its configured
		 * behaviour.
		 */
		protected boolean dispatchValidationEnabledBySettings() {
			boolean dvEnabled = super.dispatchValidationEnabledBySettings();
			TestCase.assertEquals(dvEnabled, _expectValidationEnabled);
			return dvEnabled;
		}

		private boolean _expectValidationEnabled = true;
	}

	/**
	 * Checks the PB range allocation status setting. Unlike the other validators, it also passes a
	 * blank work instruction as the third argument.
	 */
	private class TestPbRangeAllocationStatusValidator extends PbRangeAllocationStatusValidator {

		public BizViolation testValidateDispatch(boolean inExpectValidationEnabled) {
			_expectValidationEnabled = inExpectValidationEnabled;
			return super.validateDispatch(null, new Che(), new WorkInstruction(), new WorkAssignment());
		}

		protected boolean dispatchValidationEnabledBySettings() {
			boolean dvEnabled = super.dispatchValidationEnabledBySettings();
			TestCase.assertEquals(dvEnabled, _expectValidationEnabled);
			return dvEnabled;
		}

		private boolean _expectValidationEnabled = true;
	}

	/**
	 * Claims manager subclass whose validateDispatch is called with all four arguments null.
	 */
	private class TestTransferClaimsManagerPea extends TransferClaimsManagerPea {

		public BizViolation testValidateDispatch(boolean inExpectValidationEnabled) {
			_expectValidationEnabled = inExpectValidationEnabled;
			return super.validateDispatch(null, null, null, null);
		}

		/**
		 * Asserts the setting read, then returns false, so the validation path behind this hook is
		 * skipped in both runs.
		 */
		protected boolean dispatchValidationEnabledBySettings() {
			boolean dvEnabled = super.dispatchValidationEnabledBySettings();
			TestCase.assertEquals(dvEnabled, _expectValidationEnabled);
			return false;
		}

		private boolean _expectValidationEnabled = true;
	}
}
