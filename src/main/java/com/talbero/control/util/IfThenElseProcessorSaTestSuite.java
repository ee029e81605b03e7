/*
 * Standalone tests for IfThenElseProcessor that drive its if, elseif, else and endif operations
 * and check isTrueState after each step. setUp and tearDown require nesting level 0, so every test
 * must close each if it opens. The checks throw IllegalStateException from Preconditions, with the
 * message carrying a running case number and the state stack.
 */
package com.talbero.control.util;

import com.google.common.base.Preconditions;
import com.talbero.framework.test.BaseTestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IfThenElseProcessorSaTestSuite extends BaseTestCase {
	public IfThenElseProcessorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	public void testProcessedAtLevel0() {
		assertProcessed();
	}

	public void testTrueIfElse() {
		_ifThenElseProcessor.ifOp(true);
		assertProcessed();
		_ifThenElseProcessor.elseOp();
		assertNotProcessed();
		_ifThenElseProcessor.endifOp();
		assertProcessed();
	}

	public void testFalseIfElse() {
		_ifThenElseProcessor.ifOp(false);
		assertNotProcessed();
		_ifThenElseProcessor.elseOp();
		assertProcessed();
		_ifThenElseProcessor.endifOp();
		assertProcessed();
	}

	/**
	 * Trace: NEVER_SEEN_TRUE, then NEVER_SEEN_TRUE, then CURRENTLY_TRUE at the first true elseif.
	 * After that every later elseif or else yields PREVIOUSLY_TRUE, so only one branch is
	 * processed.
	 */
	public void testOnlyOneProcessedInIfElseifElse() {
		_ifThenElseProcessor.ifOp(false);
		assertNotProcessed();
		_ifThenElseProcessor.elseifOp(false);
		assertNotProcessed();
		_ifThenElseProcessor.elseifOp(true);
		assertProcessed();
		_ifThenElseProcessor.elseifOp(true);
		assertNotProcessed();
		_ifThenElseProcessor.elseifOp(false);
		assertNotProcessed();
		_ifThenElseProcessor.elseOp();
		assertNotProcessed();
		_ifThenElseProcessor.endifOp();
		assertProcessed();
	}

	/**
	 * The inner block can never be processed while the outer state is NEVER_SEEN_TRUE. After the
	 * inner endif, the outer else moves NEVER_SEEN_TRUE to CURRENTLY_TRUE, and the final endif
	 * leaves an empty stack, which isTrueState treats as true.
	 */
	public void testNestedIfElseifElse() {
		_ifThenElseProcessor.ifOp(false);
		_ifThenElseProcessor.ifOp(false);
		assertNotProcessed();
		_ifThenElseProcessor.elseifOp(true);
		assertNotProcessed();
		_ifThenElseProcessor.elseOp();
		assertNotProcessed();
		_ifThenElseProcessor.endifOp();
		assertNotProcessed();
		_ifThenElseProcessor.elseOp();
		assertProcessed();
		_ifThenElseProcessor.endifOp();
		assertProcessed();
	}

	/**
	 * On an empty stack, each operation must throw from assertOpenIfBlock; elseOp goes through
	 * elseifOp and so is checked the same way. fail raises an AssertionFailedError, which these
	 * catch blocks do not catch.
	 */
	public void testUnderflowExceptionThrown() {
		try {
			_ifThenElseProcessor.elseifOp(false);
			fail(String.format(EXPECTED_EXCEPTION_WAS_NOT_THROWN_FOR_S, "elseifOp"));
		} catch (IllegalStateException expectedException) {
			ExceptionUtils.traceIgnoredException(LOGGER, expectedException);
		}
		try {
			_ifThenElseProcessor.elseOp();
			fail(String.format(EXPECTED_EXCEPTION_WAS_NOT_THROWN_FOR_S, "elseOp"));
		} catch (IllegalStateException expectedException) {
			ExceptionUtils.traceIgnoredException(LOGGER, expectedException);
		}
		try {
			_ifThenElseProcessor.endifOp();
			fail(String.format(EXPECTED_EXCEPTION_WAS_NOT_THROWN_FOR_S, "endifOp"));
		} catch (IllegalStateException expectedException) {
			ExceptionUtils.traceIgnoredException(LOGGER, expectedException);
		}
	}

	@Override
	protected void setUp() throws Exception {
		assertIfLevel(0);
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		assertIfLevel(0);
		super.tearDown();
	}

	private void assertProcessed() {
		assertIfState(true);
	}
	private void assertNotProcessed() {
		assertIfState(false);
	}

	private void assertIfState(final boolean inExpectedIfState) {
		// The counter persists across calls within a test, so the failure message identifies which
		// check in the sequence failed.
		++ _caseNo;
		Preconditions.checkState(_ifThenElseProcessor.isTrueState() == inExpectedIfState
				, "states differ in case(%s); expected(%s) actual(%s); _ifStates(%s)"
				, _caseNo, inExpectedIfState, _ifThenElseProcessor.isTrueState(), _ifThenElseProcessor
		);
	}

	private void assertIfLevel(final int inExpectedIfLevel) {
		Preconditions.checkState(inExpectedIfLevel == _ifThenElseProcessor.getLevel()
				, "expected if level(%s) not actual(%s); _ifStates(%s)", inExpectedIfLevel, _ifThenElseProcessor.getLevel(), _ifThenElseProcessor
		);
	}

	private static final Logger LOGGER = Logger.getLogger(IfThenElseProcessorSaTestSuite.class);

	private static final String EXPECTED_EXCEPTION_WAS_NOT_THROWN_FOR_S = "expected exception was not thrown for(%s)";
	private int _caseNo;

	private final IfThenElseProcessor _ifThenElseProcessor = new IfThenElseProcessor();
}
