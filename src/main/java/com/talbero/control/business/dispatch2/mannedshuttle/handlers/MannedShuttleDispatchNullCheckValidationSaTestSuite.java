/*
 * Unit tests for NullCheckValidation, which reads required fields from a BasicDispatchRequest
 * wrapped in a BasicDispatchContext and records a failure message on that request when a field is
 * missing. Each test builds a fresh handler, request and context, then fills in the fields in the
 * order WI gkey, Che gkey, WA move purpose, ItvMove gkey, Che short name, stopping before the
 * field it targets. It runs process and checks the message for that first unset field. The last
 * test sets every field and expects no failure message at all.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;

import org.junit.Assert;
import org.junit.Test;

public class MannedShuttleDispatchNullCheckValidationSaTestSuite {
	// 1. WI gkey null
	@Test
	public void testWiGkeyNullValidation() {
		// SETUP
		NullCheckValidation newHandler = new NullCheckValidation();
		BasicDispatchRequest request = new BasicDispatchRequest();
		// The empty list means the context carries nothing beyond the request. The handler reaches
		// the request only through this context, so setDispatchContext must come before process.
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		newHandler.setDispatchContext(context);

		newHandler.process();

		// With nothing set on the request, the WI gkey message is the one expected, which makes
		// that check the first. The toString call would throw if no failure message were recorded.
		Assert.assertTrue(request.getFailureMessage().toString().contains("WorkInstruction gkey is null"));
	}
	// 2. Che gkey null
	@Test
	public void testCheGkeyNullValidation() {
		// SETUP
		NullCheckValidation newHandler = new NullCheckValidation();
		BasicDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		newHandler.setDispatchContext(context);

		// The WI gkey is set only so that check passes and the Che gkey check is reached.
		request.setWiGkey((long) 1);

		newHandler.process();

		Assert.assertTrue(request.getFailureMessage().toString().contains("Che gkey is null"));
	}
	// 3. WA move purpose null
	@Test
	public void testWaMovePurposeValidation() {
		// SETUP
		NullCheckValidation newHandler = new NullCheckValidation();
		BasicDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		newHandler.setDispatchContext(context);

		request.setWiGkey((long) 1);
		request.setCheGkey((long) 2);

		newHandler.process();
		Assert.assertTrue(request.getFailureMessage().toString().contains("WA move purpose is null"));
	}
	// 4. ItvMove gkey null
	@Test
	public void testItvMoveGkeyValidation() {
		// SETUP
		NullCheckValidation newHandler = new NullCheckValidation();
		BasicDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		newHandler.setDispatchContext(context);

		request.setWiGkey((long) 1);
		request.setCheGkey((long) 2);
		// UNKNOWN is enough here, because the check needs only a non-null purpose, not any
		// particular value.
		request.setWaMovePurpose(WaMovePurposeEnum.UNKNOWN);

		newHandler.process();
		Assert.assertTrue(request.getFailureMessage().toString().contains("ItvMove gkey is null"));
	}
	// 5. Che short name null
	@Test
	public void testCheShortNameNullValidation() {
		// SETUP
		NullCheckValidation newHandler = new NullCheckValidation();
		BasicDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		newHandler.setDispatchContext(context);

		request.setWiGkey((long) 1);
		request.setCheGkey((long) 2);
		request.setWaMovePurpose(WaMovePurposeEnum.UNKNOWN);
		// The ItvMove gkey and Che short name have no request setters. They are stored as keyed
		// values with putValue under MannedShuttleDispatchKeys entries.
		request.putValue(MannedShuttleDispatchKeys.REQUEST_ITV_MOVE_GKEY, (long) 3);

		newHandler.process();
		Assert.assertTrue(request.getFailureMessage().toString().contains("Che short name is null"));
	}
	// 6. Pass all null checks
	@Test
	public void testPassAllNullChecksValidation() {
		// SETUP
		NullCheckValidation newHandler = new NullCheckValidation();
		BasicDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		newHandler.setDispatchContext(context);

		request.setWiGkey((long) 1);
		request.setCheGkey((long) 2);
		request.setWaMovePurpose(WaMovePurposeEnum.UNKNOWN);
		request.putValue(MannedShuttleDispatchKeys.REQUEST_ITV_MOVE_GKEY, (long) 3);
		request.putValue(MannedShuttleDispatchKeys.REQUEST_CHE_SHORT_NAME, "Test");

		newHandler.process();
		// A null message, not an empty one, marks a request that passed every check.
		Assert.assertTrue(request.getFailureMessage() == null);
	}
}
