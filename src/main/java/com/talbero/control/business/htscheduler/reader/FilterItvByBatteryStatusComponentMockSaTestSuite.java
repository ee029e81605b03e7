/*
 * Runs the battery filter over a single mocked CHE for each combination of YELLOW or GREEN and
 * charging or not. Only YELLOW with charging must remove the CHE from the model's CHE list. A
 * further test confirms that shouldRun is false on a model with no CHEs.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.HtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.util.Date;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class FilterItvByBatteryStatusComponentMockSaTestSuite {

	/**
	 * Named booleans keep the runComponentAndAssert calls readable.
	 */
	private static final boolean CHARGING = true;
	private static final boolean NOT_CHARGING = false;

	private static final boolean CHE_SHOULD_BE_FILTERED = true;
	private static final boolean CHE_SHOULD_NOT_BE_FILTERED = false;

	@Test
	public void testComponentShouldNotRun() {

		IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		FilterItvByBatteryStatusComponent component = new FilterItvByBatteryStatusComponent();
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		component.setContext(context);
		// A fresh model has no CHEs, so the non-empty check fails.
		Assert.assertFalse(component.shouldRun());
	}

	@Test
	public void testFilterYellowChargingChe() {
		runComponentAndAssert(BatteryStateEnum.YELLOW, CHARGING, CHE_SHOULD_BE_FILTERED);
	}


	@Test
	public void testDoNotFilterYellowNotChargingChe() {
		runComponentAndAssert(BatteryStateEnum.YELLOW, NOT_CHARGING, CHE_SHOULD_NOT_BE_FILTERED);
	}


	@Test
	public void testDoNotFilterGreenChargingChe() {
		runComponentAndAssert(BatteryStateEnum.GREEN, CHARGING, CHE_SHOULD_NOT_BE_FILTERED);
	}

	@Test
	public void testDoNotFilterGreenNotChargingChe() {
		runComponentAndAssert(BatteryStateEnum.GREEN, NOT_CHARGING, CHE_SHOULD_NOT_BE_FILTERED);
	}

	private static void runComponentAndAssert(@NotNull BatteryStateEnum inBatteryState, boolean inIsCharging, boolean inCheShouldBeFiltered) {

		IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		IHtChe che = createChe(inBatteryState, inIsCharging);
		model.addChes(ImmutableList.of(che));
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		FilterItvByBatteryStatusComponent component = new FilterItvByBatteryStatusComponent();
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		component.setContext(context);

		// doRun is called directly; shouldRun would pass anyway, since one CHE is present.
		component.doRun();
		// The flag is inverted because a filtered CHE must be absent. For example, YELLOW with
		// CHARGING expects contains to be false.
		Assert.assertEquals(!inCheShouldBeFiltered, model.getCheList().contains(che));
	}

	private static IHtChe createChe(@NotNull BatteryStateEnum inBatteryState, boolean inIsCharging) {
		// Mocks the concrete HtChe class. The mock is never verified, so an unread expectation
		// does not fail the test, such as isCharging when the GREEN check short-circuits.
		IHtChe che = EasyMock.createMock(HtChe.class);
		EasyMock.expect(che.getCheShortName()).andReturn("AGV01");
		EasyMock.expect(che.getCheGkey()).andReturn(1L);
		EasyMock.expect(che.getBatteryState()).andReturn(inBatteryState);
		EasyMock.expect(che.isCharging()).andReturn(inIsCharging);
		EasyMock.replay(che);
		return che;
	}
}
