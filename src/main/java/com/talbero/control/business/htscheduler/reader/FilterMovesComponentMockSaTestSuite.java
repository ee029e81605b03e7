/*
 * Tests FilterMovesComponent against a real model. shouldRun needs both a candidate move and a
 * ready CHE, and doRun copies a move to the ready-for-scheduling multimap only when its unit is
 * not a plugged reefer. A helper wires a fresh model into a new context for each test.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.util.Date;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class FilterMovesComponentMockSaTestSuite {

	@Test
	public void testShouldNotRun() {

		FilterMovesComponent component = new FilterMovesComponent();
		// The fresh model holds no candidate moves, so the first check fails.
		addModelToComponent(component);

		Assert.assertFalse("Component should not run without candidate wis ", component.shouldRun());
	}

	@Test
	public void testShouldRun() {

		FilterMovesComponent component = new FilterMovesComponent();
		IHtSchedulerModel model = addModelToComponent(component);
		// Both maps need an entry for shouldRun to pass. These mocks are never replayed, because
		// shouldRun does not call their methods.
		model.addCandidateWi(1L, EasyMock.createMock(IHtCandidateMove.class));
		model.addChesReadyForScheduling(ImmutableList.of(EasyMock.createMock(IHtChe.class)));
		Assert.assertTrue("Component should run with candidate wis ", component.shouldRun());
	}

	@Test
	public void testDoNotFilterMove() {

		FilterMovesComponent component = new FilterMovesComponent();
		IHtSchedulerModel model = addModelToComponent(component);
		Long powGkey = 1L;
		IHtCandidateMove move = EasyMock.createMock(IHtCandidateMove.class);
		model.addCandidateWi(powGkey, move);
		EasyMock.expect(move.isWiUnitPluggedReefer()).andReturn(false).times(1);
		EasyMock.replay(move);

		// Calling doRun directly bypasses shouldRun; no ready CHE is added here.
		component.doRun();

		// The ready moves stay keyed by the same pow gkey they were added under.
		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("moe should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected", readyWis.containsValue(move));
		EasyMock.verify(move);
	}


	@Test
	public void testFilterOutPluggedReefer() {

		FilterMovesComponent component = new FilterMovesComponent();
		IHtSchedulerModel model = addModelToComponent(component);
		Long powGkey = 1L;
		IHtCandidateMove move = EasyMock.createMock(IHtCandidateMove.class);
		model.addCandidateWi(powGkey, move);
		EasyMock.expect(move.isWiUnitPluggedReefer()).andReturn(true).times(1);
		// describeWi is expected once because the debug message string is built before
		// LOGGER.debug is called, whatever the log level.
		EasyMock.expect(move.describeWi()).andReturn("").times(1);
		EasyMock.replay(move);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		// The only move was a plugged reefer, so nothing reaches the ready multimap.
		Assert.assertTrue("Component should filter out the plugged reefer", readyWis.isEmpty());
		EasyMock.verify(move);
	}

	/**
	 * Returns the model so that tests can seed it and read it back.
	 */
	private static IHtSchedulerModel addModelToComponent(FilterMovesComponent inComponent) {

		IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		inComponent.setContext(context);
		return model;
	}
}
