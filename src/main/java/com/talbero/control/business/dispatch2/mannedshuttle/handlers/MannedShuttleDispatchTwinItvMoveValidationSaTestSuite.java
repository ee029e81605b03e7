/*
 * Unit tests for TwinItvMoveValidation, which looks up a twin ItvMove through an N4Resolver using
 * the gkey stored in the dispatch context under REQUEST_TWIN_ITV_MOVE_GKEY, then checks that
 * move's fields. Each test mocks the resolver and, where needed, the ItvMove with EasyMock, and
 * stubs each getter with anyTimes so call counts don't matter. It then runs process once. The
 * failure text on the request shows which check failed, in this order: lookup miss, then a null WI
 * gkey, Che gkey, move purpose or Che short name, and finally a Che gkey that does not match. Each
 * later test gives valid values for the checks before the one it targets.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.framework.util.resolver.N4Resolver;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class MannedShuttleDispatchTwinItvMoveValidationSaTestSuite {

	@Test
	public void testNullItvMove() {
		// SETUP
		TwinItvMoveValidation newHandler = new TwinItvMoveValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
		Long twinItvMoveGkey = 1L;

		newHandler.setN4Resolver(resolver);
		newHandler.setDispatchContext(context);
		// The gkey goes into the context, not onto the request. The handler reads it from there
		// and passes it to getEntity, whose stub below is matched on this same value, 1.
		context.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, twinItvMoveGkey);

		// A null result means no ItvMove is stored under gkey 1, which is the lookup-miss case.
		EasyMock.expect(resolver.getEntity(ItvMove.class, twinItvMoveGkey)).andReturn(null).anyTimes();

		newHandler.process();

		Assert.assertTrue(request.getFailureMessage().toString().contains("Twin ItvMove not found for gkey"));
	}

	@Test
	public void testNullItvMoveWiGkey() {
		// SETUP
		TwinItvMoveValidation newHandler = new TwinItvMoveValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
		ItvMove twinItvMove = EasyMock.createMock(ItvMove.class);
		Long twinItvMoveGkey = 1L;

		newHandler.setN4Resolver(resolver);
		newHandler.setDispatchContext(context);
		context.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, twinItvMoveGkey);

		// The lookup now returns a move, so the handler gets past the not-found check and on to
		// the WI gkey check.
		EasyMock.expect(resolver.getEntity(ItvMove.class, twinItvMoveGkey)).andReturn(twinItvMove).anyTimes();

		EasyMock.replay(resolver);

		newHandler.process();


		Assert.assertTrue(request.getFailureMessage().toString().contains("WorkInstruction gkey is null for Twin ItvMove gkey"));
	}

	@Test
	public void testNullItvMoveCheGkey() {
		// SETUP
		TwinItvMoveValidation newHandler = new TwinItvMoveValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
		ItvMove twinItvMove = EasyMock.createMock(ItvMove.class);
		Long twinItvMoveGkey = 1L;

		newHandler.setN4Resolver(resolver);
		newHandler.setDispatchContext(context);
		context.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, twinItvMoveGkey);

		EasyMock.expect(resolver.getEntity(ItvMove.class, twinItvMoveGkey)).andReturn(twinItvMove).anyTimes();
		// A WI gkey of 2 passes the first field check, so the Che gkey check, stubbed to null
		// next, is the one that fails.
		EasyMock.expect(twinItvMove.getItvmoveWiGkey()).andReturn(2L).anyTimes();
		EasyMock.expect(twinItvMove.getItvmoveCheGkey()).andReturn(null).anyTimes();

		EasyMock.replay(resolver, twinItvMove);

		newHandler.process();

		Assert.assertTrue(request.getFailureMessage().toString().contains("Che gkey is null for Twin ItvMove gkey"));
	}

	@Test
	public void testNullItvMovePurpose() {
		// SETUP
		TwinItvMoveValidation newHandler = new TwinItvMoveValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
		ItvMove twinItvMove = EasyMock.createMock(ItvMove.class);
		Long twinItvMoveGkey = 1L;

		newHandler.setN4Resolver(resolver);
		newHandler.setDispatchContext(context);
		context.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, twinItvMoveGkey);

		EasyMock.expect(resolver.getEntity(ItvMove.class, twinItvMoveGkey)).andReturn(twinItvMove).anyTimes();
		EasyMock.expect(twinItvMove.getItvmoveWiGkey()).andReturn(2L).anyTimes();
		EasyMock.expect(twinItvMove.getItvmoveCheGkey()).andReturn(3L).anyTimes();
		// WI gkey 2 and Che gkey 3 are both non-null, so the purpose is the first null field
		// reached.
		EasyMock.expect(twinItvMove.getItvmovePurpose()).andReturn(null).anyTimes();

		EasyMock.replay(resolver, twinItvMove);

		newHandler.process();

		Assert.assertTrue(request.getFailureMessage().toString().contains("WA move purpose is null for Twin ItvMove gkey"));
	}

	@Test
	public void testNullItvMoveCheShortName() {
		// SETUP
		TwinItvMoveValidation newHandler = new TwinItvMoveValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
		ItvMove twinItvMove = EasyMock.createMock(ItvMove.class);
		Long twinItvMoveGkey = 1L;

		newHandler.setN4Resolver(resolver);
		newHandler.setDispatchContext(context);
		context.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, twinItvMoveGkey);

		EasyMock.expect(resolver.getEntity(ItvMove.class, twinItvMoveGkey)).andReturn(twinItvMove).anyTimes();
		EasyMock.expect(twinItvMove.getItvmoveWiGkey()).andReturn(2L).anyTimes();
		EasyMock.expect(twinItvMove.getItvmoveCheGkey()).andReturn(3L).anyTimes();
		// UNKNOWN only needs to be non-null for the purpose check to pass, which leaves the short
		// name as the failing field.
		EasyMock.expect(twinItvMove.getItvmovePurpose()).andReturn(WaMovePurposeEnum.UNKNOWN).anyTimes();
		EasyMock.expect(twinItvMove.getItvmoveCheShortName()).andReturn(null).anyTimes();

		EasyMock.replay(resolver, twinItvMove);

		newHandler.process();

		Assert.assertTrue(request.getFailureMessage().toString().contains("Che short name is null for Twin ItvMove gkey"));
	}

	@Test
	public void testItvMoveCheGkeyNotEqualRequest() {
		// SETUP
		TwinItvMoveValidation newHandler = new TwinItvMoveValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
		ItvMove twinItvMove = EasyMock.createMock(ItvMove.class);
		Long twinItvMoveGkey = 1L;

		newHandler.setN4Resolver(resolver);
		newHandler.setDispatchContext(context);
		context.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, twinItvMoveGkey);

		EasyMock.expect(resolver.getEntity(ItvMove.class, twinItvMoveGkey)).andReturn(twinItvMove).anyTimes();
		EasyMock.expect(twinItvMove.getItvmoveWiGkey()).andReturn(2L).anyTimes();
		// The expectations are listed in a different order here. A mock from createMock does not
		// check call order, so the order makes no difference.
		EasyMock.expect(twinItvMove.getItvmovePurpose()).andReturn(WaMovePurposeEnum.UNKNOWN).anyTimes();
		EasyMock.expect(twinItvMove.getItvmoveCheShortName()).andReturn("SC-01").anyTimes();
		// The request never gets a Che gkey in this test, so the twin's value 3 does not match it.
		// The final match check fails even though every twin field is present.
		EasyMock.expect(twinItvMove.getItvmoveCheGkey()).andReturn(3L).anyTimes();

		EasyMock.replay(resolver, twinItvMove);

		newHandler.process();

		// This message is in lower case, unlike the null-field ones. contains is case-sensitive,
		// so the expected text must keep exactly this spelling.
		Assert.assertTrue(request.getFailureMessage().toString().contains("che gkey does not match for twin ItvMove gkey"));
	}
}
