/*
 * Checks which offset calculator the solve strategy builds for a point of work, without a real
 * solver. A partial EasyMock mock of the strategy replaces only its config provider getter and
 * model getter, so the real selection method runs. The other objects are nice mocks, which return
 * false, zero or null for anything not stubbed.
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.business.xps.model.PointOfWork;

import java.util.Collections;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;

public class BasePushRateTimeGeneratorSolveStrategySaTestSuite extends TestCase {
	
	@Test
	public void testCalculatorInstanceNonIntraPow() {
		IPushRateTimeGeneratorConfigProvider configProvider = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
		PointOfWork pow = EasyMock.createNiceMock(PointOfWork.class);
		EasyMock.expect(pow.getPointofworkName()).andReturn("YARD").anyTimes();
		BasePushRateTimeGeneratorSolveStrategy strategy = getPushRateTimeGeneratorSolveStrategy(configProvider);
		
		// Replay must come before the strategy is called. Here the nice point of work returns
		// false from isIntraBlockPushRateStrategyType and the model reports no interleaving, so
		// the plain calculator is expected.
		EasyMock.replay(configProvider, strategy, pow);
		
		// Compares exact classes, so an instance of a subclass would fail the test.
		assertEquals(PushRateOffsetCalculator.class, strategy.getPowPushRateOffsetCalculator(pow).getClass());
	}
	
	@Test
	public void testCalculatorInstanceIntraPow() {
		IPushRateTimeGeneratorConfigProvider configProvider = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
		PointOfWork pow = EasyMock.createNiceMock(PointOfWork.class);
		EasyMock.expect(pow.getPointofworkName()).andReturn("YARD").anyTimes();
		// With this true, the intra-block branch is taken before the interleaving check is
		// reached.
		EasyMock.expect(pow.isIntraBlockPushRateStrategyType()).andReturn(true).anyTimes();
		BasePushRateTimeGeneratorSolveStrategy strategy = getPushRateTimeGeneratorSolveStrategy(configProvider);
		
		EasyMock.replay(configProvider, strategy, pow);
		
		assertEquals(IntraYardMovePushRateOffsetCalculator.class, strategy.getPowPushRateOffsetCalculator(pow).getClass());
	}

	private static BasePushRateTimeGeneratorSolveStrategy getPushRateTimeGeneratorSolveStrategy(@NotNull IPushRateTimeGeneratorConfigProvider inConfigProvider) {
		IPushRateTimeGeneratorModel model = EasyMock.createNiceMock(IPushRateTimeGeneratorModel.class);
		// Any argument gets an empty list, so a calculator that queries the model while being
		// built sees no work instructions.
		EasyMock.expect(model.getWisInPowForPushRateOffsetCalculation(EasyMock.anyObject())).andReturn(Collections.emptyList()).anyTimes();
		EasyMock.expect(model.shouldUseInterleavingStrategy()).andReturn(false).anyTimes();
		// Only the model is replayed here; the strategy is returned still in record state, and
		// each test replays it.
		EasyMock.replay(model);

		// Only the two named methods are mocked; getPowPushRateOffsetCalculator keeps its real
		// code.
		BasePushRateTimeGeneratorSolveStrategy strategy= EasyMock.createMockBuilder(BasePushRateTimeGeneratorSolveStrategy.class)
				.addMockedMethods("getConfigProvider", "getPushRateTimeGeneratorModel").createMock();
		EasyMock.expect(strategy.getConfigProvider()).andReturn(inConfigProvider).anyTimes();
		EasyMock.expect(strategy.getPushRateTimeGeneratorModel()).andReturn(model).anyTimes();
		return strategy;
	}
}
