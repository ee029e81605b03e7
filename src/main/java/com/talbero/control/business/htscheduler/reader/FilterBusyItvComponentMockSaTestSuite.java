/*
 * Checks that addIdleChesToModel puts on the ready list only the CHEs the model does not report as
 * busy. It uses a real model with two mocked CHEs, gkeys 1 and 2.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class FilterBusyItvComponentMockSaTestSuite {

	@Test
	public void testAddIdleChesToModel() {

		FilterBusyItvComponent component = new FilterBusyItvComponent();
		IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		component.setContext(context);

		IHtChe busyChe = EasyMock.createMock(IHtChe.class);
		// anyTimes, because the filter and the model may read the gkey more than once.
		EasyMock.expect(busyChe.getCheGkey()).andReturn(1L).anyTimes();
		EasyMock.expect(busyChe.getCheShortName()).andReturn("busyChe");

		IHtChe idleChe = EasyMock.createMock(IHtChe.class);
		EasyMock.expect(idleChe.getCheGkey()).andReturn(2L).anyTimes();
		EasyMock.expect(idleChe.getCheShortName()).andReturn("idleChe");

		EasyMock.replay(busyChe, idleChe);

		List<IHtChe> cheList = ImmutableList.of(busyChe, idleChe);
		model.addChes(cheList);

		// The test relies on this entry, keyed by CHE gkey 1, to make busyChe count as busy when
		// the model is asked.
		Map<Long, Long> deliverWaMap = ImmutableMap.of(1L, 1L);
		model.addOngoingMoveWaMap(deliverWaMap);

		// Called directly, which skips the schedule-to-busy check in filterBusyChesIfNecessary.
		component.addIdleChesToModel();
		Assert.assertTrue(model.getChesReadyForScheduling().contains(idleChe));
		Assert.assertFalse(model.getChesReadyForScheduling().contains(busyChe));
	}
}
