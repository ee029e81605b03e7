/*
 * Unit tests for RtgDispatchNullChecks.isRtgMoveVersionNumberConsistent, which loads the RtgMove
 * by the gkey held in the request and compares its version number with the one the request
 * carries. Each test mocks an RtgMove and an N4Resolver with EasyMock and hands the resolver to
 * the handler, so its entity lookup returns the mock. It then fills a BasicDispatchRequest,
 * replays the mocks and calls the check directly. Finally it verifies that the lookup and the
 * version read each happened exactly once.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.framework.util.resolver.N4Resolver;

import junit.framework.Assert;

import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class RtgDispatchNullChecksSaTestSuite {

	@Test
	public void testNullVersionNumberOnRtgMove() {
		Long rtgMoveGkey = 1L;
		RtgMove m = createMock(RtgMove.class);
		expect(m.getRtgmoveVersionNumber()).andReturn(null).once();
		N4Resolver resolver = createMock(N4Resolver.class);
		expect(resolver.getEntity(RtgMove.class, rtgMoveGkey)).andReturn(m).once();
		RtgDispatchNullChecks dispatchNullChecks = new RtgDispatchNullChecks();
		dispatchNullChecks.setN4Resolver(resolver);
		BasicDispatchRequest request = new BasicDispatchRequest();
		// The move's version is null but the request carries 1, so Objects.equals(null, 1) is
		// false and the check reports an inconsistency.
		request.putValue(RtgKeys.RTG_MOVE_VERSION_NUMBER, 1);
		request.putValue(RtgKeys.RTG_MOVE_GKEY, rtgMoveGkey);
		replay(resolver, m);
		Assert.assertFalse(dispatchNullChecks.isRtgMoveVersionNumberConsistent(request));
		verify(resolver, m);
	}

	@Test
	public void testNullVersionNumberOnRtgMoveAndRequest() {
		Long rtgMoveGkey = 1L;
		RtgMove m = createMock(RtgMove.class);
		expect(m.getRtgmoveVersionNumber()).andReturn(null).once();
		N4Resolver resolver = createMock(N4Resolver.class);
		expect(resolver.getEntity(RtgMove.class, rtgMoveGkey)).andReturn(m).once();
		RtgDispatchNullChecks dispatchNullChecks = new RtgDispatchNullChecks();
		dispatchNullChecks.setN4Resolver(resolver);
		BasicDispatchRequest request = new BasicDispatchRequest();
		// Storing null explicitly makes both sides null, and Objects.equals(null, null) is true,
		// so two missing versions count as consistent.
		request.putValue(RtgKeys.RTG_MOVE_VERSION_NUMBER, null);
		request.putValue(RtgKeys.RTG_MOVE_GKEY, rtgMoveGkey);
		replay(resolver, m);
		Assert.assertTrue(dispatchNullChecks.isRtgMoveVersionNumberConsistent(request));
		verify(resolver, m);
	}

	@Test
	public void testNotNullVersionNumberOnRtgMoveAndRequest() {
		Long rtgMoveGkey = 1L;
		int value = 2;
		RtgMove m = createMock(RtgMove.class);
		expect(m.getRtgmoveVersionNumber()).andReturn(value).once();
		N4Resolver resolver = createMock(N4Resolver.class);
		expect(resolver.getEntity(RtgMove.class, rtgMoveGkey)).andReturn(m).once();
		RtgDispatchNullChecks dispatchNullChecks = new RtgDispatchNullChecks();
		dispatchNullChecks.setN4Resolver(resolver);
		BasicDispatchRequest request = new BasicDispatchRequest();
		// Both sides hold 2, and Objects.equals compares the boxed Integers by value, so the check
		// passes.
		request.putValue(RtgKeys.RTG_MOVE_VERSION_NUMBER, value);
		request.putValue(RtgKeys.RTG_MOVE_GKEY, rtgMoveGkey);
		replay(resolver, m);
		Assert.assertTrue(dispatchNullChecks.isRtgMoveVersionNumberConsistent(request));
		verify(resolver, m);
	}
}
