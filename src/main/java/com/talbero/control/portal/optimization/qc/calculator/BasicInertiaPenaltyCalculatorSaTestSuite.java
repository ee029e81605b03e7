/*
 * Tests BasicInertiaPenaltyCalculator against a QcModelBuilder that acts as both model and move
 * source; emt values set on the builder after init still count, because the calculator converts
 * the move's emt through the model on every call.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.business.qc.QcSchedulerTestUtils;
import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

public class BasicInertiaPenaltyCalculatorSaTestSuite extends FastQcSchedulerTestCase {

	public void testDefaultConstructor() {
		QcModelBuilder builder = new QcModelBuilder();
		IQcMove move = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
		builder.withEmt(10);
		BasicInertiaPenaltyCalculator c = createCalculator(builder);
		// The emt set above routes the call through the penalty function, whose constant default
		// yields Double 1.0; the no-emt branch returns Integer 1, which would not equal 1d here.
		assertEquals("unexpected early value", 1d, c.getEarlyInertiaPenalty(QcMoveState.MAIN, move));
		assertEquals("unexpected late value", 1d, c.getLateInertiaPenalty(QcMoveState.MAIN, move));
	}


	public void testConfigProvider(){
		IQcSchedulerConfigurationProvider p = QcSchedulerTestUtils.getDefaultConfigProvider();
		BasicInertiaPenaltyCalculator c = (BasicInertiaPenaltyCalculator) p.getCalculators().getByName(IInertiaPenaltyCalculator.NAME_KEY);
		// Reads the package-private fields directly: the default configuration is expected to
		// replace both constant defaults with linear functions.
		assertTrue(c._earlyPenalty instanceof LinearFunction);
		assertTrue(c._latePenalty instanceof LinearFunction);
	}

	public void testLinearFunction() {
		QcModelBuilder builder = new QcModelBuilder();
		IQcMove move = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
		BasicInertiaPenaltyCalculator c = createCalculator(builder);
		c.setEarlyPenalty(new LinearFunction(0, 0, 10, 10)); // 1:1
		builder.withEmt(-1);
		// The assertions expect clamping: -1, below the first point, gives 0; 5 maps 1:1 to 5; 11,
		// above the last point, gives 10.
		assertEquals(0d, c.getEarlyInertiaPenalty(QcMoveState.MAIN, move));
		builder.withEmt(5);
		assertEquals(5d, c.getEarlyInertiaPenalty(QcMoveState.MAIN, move));
		// Only the early function was replaced, so the late penalty keeps its constant 1.
		assertEquals(1d, c.getLateInertiaPenalty(QcMoveState.MAIN, move));
		builder.withEmt(11);
		assertEquals(10d, c.getEarlyInertiaPenalty(QcMoveState.MAIN, move));

		c.setLatePenalty(new LinearFunction(-10, -1, 10, 1));
		builder.withEmt(-5);
		assertEquals(-0.5d, c.getLateInertiaPenalty(QcMoveState.MAIN, move));
	}

	protected BasicInertiaPenaltyCalculator createCalculator(IQcModel inModel) {
		BasicInertiaPenaltyCalculator c = new BasicInertiaPenaltyCalculator();
		c.init(inModel, null);
		return c;
	}
}
