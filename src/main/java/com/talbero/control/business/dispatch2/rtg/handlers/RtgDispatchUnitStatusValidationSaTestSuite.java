/*
 * Exercises both failure paths of the unit status handler by wiring it to EasyMock collaborators
 * and capturing the message passed to setDispatchFailed. The missing-visit test mocks the resolver
 * outright. The ongoing-instruction test writes a real model, so the visit loads inside a session,
 * and it swaps only the "controlFinder" bean. Each test ends by verifying its mocks, so every
 * expected call must have happened exactly once.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.resolver.N4ResolverOverride;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgDispatchUnitStatusValidationSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * The resolver mock returns null for gkey 0. The context is a default mock, so any call beyond
	 * the one getDispatchRequest and one setDispatchFailed, such as putValue, fails the test; this
	 * shows the handler returns right after the failure.
	 */
	@Test
	public void testUfvNotInDatabase() {

		BasicDispatchRequest request = new BasicDispatchRequest();
		request.setUfvGkey(0L);

		IDispatchContext context = EasyMock.createMock(IDispatchContext.class);
		Capture<UserMessage> userMessageCapture = new Capture();

		EasyMock.expect(context.getDispatchRequest()).andReturn(request).once();
		context.setDispatchFailed(EasyMock.capture(userMessageCapture));
		EasyMock.expectLastCall().once();

		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
		EasyMock.expect(resolver.getEntity(UnitFacilityVisit.class, 0L)).andReturn(null).once();

		EasyMock.replay(context, resolver);

		RtgDispatchUnitStatusValidation validation = new RtgDispatchUnitStatusValidation();
		validation.setDispatchContext(context);
		validation.setN4Resolver(resolver);
		validation.process();

		Assert.assertTrue(userMessageCapture.getValue().toString().contains("ufv not found in database"));
		EasyMock.verify(context, resolver);
	}

	@Test
	public void testContainerHasOngoingWi() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
		harness().writeModel(builder);

		BasicDispatchRequest request = new BasicDispatchRequest();
		request.setUfvGkey(builder.move(0).getUfvGkey());

		Capture<UserMessage> userMessageCapture = new Capture();

		// A nice mock lets putValue for the visit pass without an expectation, which is needed
		// because here the visit is found and stored before the finder query.
		IDispatchContext context = EasyMock.createNiceMock(IDispatchContext.class);

		EasyMock.expect(context.getDispatchRequest()).andReturn(request).once();
		context.setDispatchFailed(EasyMock.capture(userMessageCapture));
		EasyMock.expectLastCall().once();

		WorkInstruction wi = new WorkInstruction();

		IControlFinder controlFinder = EasyMock.createMock(IControlFinder.class);
		// Only the ufv gkey is set on the request, so the finder stub matches any key. The bare
		// WorkInstruction it returns is enough to make the handler fail.
		EasyMock.expect(controlFinder.findOngoingAscWorkInstructionForUnit((Serializable) EasyMock.anyObject())).andReturn(wi).once();

		N4ResolverOverride resolver = new N4ResolverOverride();
		// The override answers the handler's roastery lookup of "controlFinder" with the mock.
		resolver.overrideBean(BeanFactoryKeyEnum.ROASTERY, "controlFinder", controlFinder);

		EasyMock.replay(context, controlFinder);

		// process runs inside a session because the visit is loaded from the written model.
		session().openAndRun(() -> {
			RtgDispatchUnitStatusValidation validation = new RtgDispatchUnitStatusValidation();
			validation.setDispatchContext(context);
			validation.setN4Resolver(resolver);
			validation.process();
		});

		assertPropertyKey(ControlPropertyKeys.RTG_DISPATCHER_ONGOING_WI_FOR_CONTAINER, userMessageCapture.getValue());
		EasyMock.verify(context, controlFinder);
	}
}
