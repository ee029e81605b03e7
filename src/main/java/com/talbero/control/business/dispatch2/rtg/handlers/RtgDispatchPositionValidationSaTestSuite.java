/*
 * Tests the failure paths of RtgDispatchPositionValidation. Most tests build a yard model with the
 * harness, run the whole RTG dispatcher and read the failure key off the single dispatch request.
 * One test drives the handler alone, using EasyMock mocks of the request, context and resolver.
 * The stack tests make the resolver return null for one stack. The position tests move the
 * RtgMove's origin stack elsewhere, so the unit's last known position no longer matches the move
 * origin.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgDispatchTestConfigProvider;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.yard.business.model.YardStack;

import org.easymock.Capture;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class RtgDispatchPositionValidationSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testOriginYardStackAbsent() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.createIntrastackMoves(1);
		IRtgMove rtgMove = rtgModelBuilder.lastMove();
		harness().writeModel(rtgModelBuilder);
		N4Resolver resolver = createMock(N4Resolver.class);
		// The request's origin stack gkey comes from the move's start coordinate bin, so returning
		// null for it makes the handler fail at its first check.
		expect(resolver.getEntity(YardStack.class, rtgMove.getStartCoordinate().getBinGkey())).andReturn(null).once();
		replay(resolver);
		RtgDispatchTestConfigProvider dispatchConfig = RtgTestUtils.getRtgDispatchConfigForTests();
		// Injects the mocked resolver into the RtgDispatchPositionValidation handler of the test
		// dispatch config before the dispatcher runs.
		dispatchConfig.configureHandler(RtgDispatchPositionValidation.class, h -> h.setN4Resolver(resolver));
		IDispatchRequest request = runRtgDispatcher(dispatchConfig).getOnlyDispatchRequest();
		Assert.assertTrue(request.isDispatchFailed());
		Assert.assertEquals("unexpected failure reason", ControlPropertyKeys.RTG_DISPATCHER_ORIGIN_STACK_NOT_FOUND, request.getFailureKey());
		verify(resolver);
	}

	@Test
	public void testDestinationYardStackAbsent() {
		IDispatchRequest request = createMock(IDispatchRequest.class);
		// anyTimes lets the handler read each gkey as often as it needs; only the resolver lookups
		// and the failure call are held to exact counts.
		expect(request.getMoveOriginStackGkey()).andReturn(1L).anyTimes();
		expect(request.getMoveDestinationStackGkey()).andReturn(2L).anyTimes();
		Capture<UserMessage> userMessageCapture = new Capture<>();

		IDispatchContext context = createMock(IDispatchContext.class);
		expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		// Accepts the origin stack being stored under any key, since the handler stores it before
		// it reaches the destination check.
		context.putValue(anyObject(), anyObject());
		expectLastCall().anyTimes();
		// The capture keeps the UserMessage passed on failure. once() makes verify fail if the
		// handler fails the dispatch twice or not at all.
		context.setDispatchFailed(capture(userMessageCapture));
		expectLastCall().once();
		YardStack yardStack = createMock(YardStack.class);

		N4Resolver n4Resolver = createMock(N4Resolver.class);
		expect(n4Resolver.getEntity(YardStack.class, 1L)).andReturn(yardStack).once();
		// Null for gkey 2 makes the handler return before it reads RTG_UFV or the tiers, so
		// neither of them needs a mock.
		expect(n4Resolver.getEntity(YardStack.class, 2L)).andReturn(null).once();

		replay(context, request, n4Resolver, yardStack);
		RtgDispatchPositionValidation handler1 = new RtgDispatchPositionValidation();
		handler1.setDispatchContext(context);
		handler1.setN4Resolver(n4Resolver);
		// Calls process directly, without a dispatcher, so only this handler runs and only the
		// mocks above are involved.
		handler1.process();
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_DESTINATION_STACK_NOT_FOUND,
				userMessageCapture.getValue().getMessageKey());
		verify(context, request, n4Resolver, yardStack);
	}

	/**
	 * Acts as if something external picked the unit. We will detect it as an error.
	 */
	@Test
	public void testUnitInDifferentPositionOutboundMove() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.createOutboundMoves(1);
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			Long wrongStack = RtgTestUtils.getYardStackForCoordinate(rtgModelBuilder.coordinate("A1", 5, 3, 1)).getAbnGkey();
			RtgMove rtgMove = getEntity(RtgMove.class, rtgModelBuilder.move(0).getRtgMoveGkey());
			// Points the move at a different stack while the unit stays where it is. The origin
			// position built from the move then differs from the unit's last known position.
			rtgMove.setRtgmoveOriginYardStackGkey(wrongStack);
		});
		IDispatchRequest request = runRtgDispatcher().getOnlyDispatchRequest();
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_CONTAINER_NOT_PRESENT_AT_MOVE_ORIGIN, request.getFailureKey());
	}

	/**
	 * Acts as if something external picked the unit. We will detect it as an error.
	 */
	@Test
	public void testUnitInDifferentPositionIntrastackMove() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.createIntrastackMoves(1);
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			Long wrongStack = RtgTestUtils.getYardStackForCoordinate(rtgModelBuilder.coordinate("A1", 5, 3, 1)).getAbnGkey();
			RtgMove rtgMove = getEntity(RtgMove.class, rtgModelBuilder.move(0).getRtgMoveGkey());
			// Makes the same change for an intrastack move, which shows the position check applies
			// to that kind of move too.
			rtgMove.setRtgmoveOriginYardStackGkey(wrongStack);
		});
		IDispatchRequest request = runRtgDispatcher().getOnlyDispatchRequest();
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_CONTAINER_NOT_PRESENT_AT_MOVE_ORIGIN, request.getFailureKey());
	}
}
