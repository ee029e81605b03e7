/*
 * Checks that the ASC finder turns query results into model state. EasyMock partial mocks stub
 * only the query methods, so the real fetch logic runs. Each test puts a model into the context
 * with a UFV map of 10 to 100, gives the context to the component and records one expected query
 * call with a Capture of its argument. It then replays, runs the fetch, verifies the call and
 * inspects the model and the captured gkeys.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.BasicWorkAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;

import java.util.Collection;
import java.util.Date;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class AscWaWiFinderComponentMockSaTestSuite {

	@Test
	public void testAscIsDispatchedToCollect() {
		IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		model.addUfvMap(ImmutableMap.of(10L, 100L));
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		// Only getAscInboundWa is replaced; fetchActiveAscInboundWiData and setContext keep their
		// real code.
		AscWaWiFinderComponent component = EasyMock.createMockBuilder(AscWaWiFinderComponent.class).addMockedMethod("getAscInboundWa").createMock();
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		component.setContext(context);

		ValueObject vo = new ValueObject("WorkInstruction");
		vo.setFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT, 200L);
		// A work instruction for assignment 200 on UFV 100, which is the value side of the map
		// entry 10 to 100.
		vo.setFieldValue(MovesCompoundField.WI_UYV_UFV, 100L);

		Capture<Collection<Long>> ufvGkeyCapture = new Capture<>();
		// With no times clause the call is expected exactly once, and the Capture keeps the
		// collection of UFV gkeys the component passes in.
		EasyMock.expect(component.getAscInboundWa(EasyMock.capture(ufvGkeyCapture))).andReturn(ImmutableList.of(vo));

		EasyMock.replay(component);

		component.fetchActiveAscInboundWiData();

		EasyMock.verify(component);
		// Together these assertions show that the returned instruction for UFV 100 marks key 10 as
		// dispatched, and that 100 was among the queried gkeys.
		Assert.assertTrue(model.isAscDispatched(10L));
		Assert.assertTrue(ufvGkeyCapture.getValue().contains(100L));
	}

	@Test
	public void testFetchOutboundAscWaData() {
		IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		model.addUfvMap(ImmutableMap.of(10L, 100L));
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		AscWaWiFinderComponent component = EasyMock.createMockBuilder(AscWaWiFinderComponent.class).addMockedMethod("getAscOutboundWa").createMock();
		IWorkAssignment wa = BasicWorkAssignment.create(100L, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.TRANSFER_OUT);

		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		component.setContext(context);

		Capture<Collection<Long>> ufvGkeyCapture = new Capture<>();
		// The stubbed outbound query returns the assignment keyed by 100, which the assertions
		// below look up in the model.
		EasyMock.expect(component.getAscOutboundWa(EasyMock.capture(ufvGkeyCapture))).andReturn(ImmutableMap.of(100L, wa));

		EasyMock.replay(component);

		component.fetchActiveAscOutboundWaData();
		EasyMock.verify(component);
		Assert.assertFalse(model.getActiveOutboundAscWaMap().isEmpty());
		Assert.assertTrue(model.getOutboundAscWa(100L) != null);
		Assert.assertTrue(ufvGkeyCapture.getValue().contains(100L));
	}
}
