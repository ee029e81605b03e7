/*
 * Unit tests for TwinWiPositionValidation, which takes the twin WorkInstruction stored in the
 * context under CONTEXT_TWIN_WORK_INSTRUCTION and checks its from and to LocPositions. The first
 * four tests walk the null checks in order: from position, from slot, to position, to slot. Each
 * test answers the earlier checks with valid values and reads the failure message. The last two
 * cover a from position that is in the yard but not in a transfer zone, once for a vessel load and
 * once for a yard move. They expect REQUEST_TWIN_CONTAINER_NOT_READY_AT_TZ on the request, and
 * their exact call counts with verify also pin how often each getter is read.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class MannedShuttleDispatchTwinWiPositionValidationSaTestSuite {

	@Test
	public void testNullFromPos() {
		// SETUP
		TwinWiPositionValidation newHandler = new TwinWiPositionValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		WorkInstruction twinWi = EasyMock.createMock(WorkInstruction.class);

		newHandler.setDispatchContext(context);
		// The twin WI is reached only through the context, so it must be stored before process
		// runs.
		context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION, twinWi);

		EasyMock.expect(twinWi.getWiFromPosition())
				.andReturn(null)
				.anyTimes();
		// The gkey is stubbed because each failure message ends with the WI gkey, here 1.
		EasyMock.expect(twinWi.getWiGkey())
				.andReturn(1L)
				.anyTimes();

		EasyMock.replay(twinWi);

		newHandler.process();

		Assert.assertTrue(request.getFailureMessage().toString().contains("WI missing from LocPosition, gkey"));
	}

	@Test
	public void testNullFromPosSlot() {
		// SETUP
		TwinWiPositionValidation newHandler = new TwinWiPositionValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		WorkInstruction twinWi = EasyMock.createMock(WorkInstruction.class);
		LocPosition fromPos = EasyMock.createMock(LocPosition.class);

		newHandler.setDispatchContext(context);
		context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION, twinWi);

		EasyMock.expect(twinWi.getWiFromPosition())
				.andReturn(fromPos)
				.anyTimes();
		EasyMock.expect(twinWi.getWiGkey())
				.andReturn(1L)
				.anyTimes();
		// A from position that exists but has a null slot is the second failure case.
		EasyMock.expect(fromPos.getPosSlot())
				.andReturn(null)
				.anyTimes();

		EasyMock.replay(twinWi);

		newHandler.process();

		Assert.assertTrue(request.getFailureMessage().toString().contains("WI from LocPosition missing pos slot, gkey"));
	}

	@Test
	public void testNullToPos() {
		// SETUP
		TwinWiPositionValidation newHandler = new TwinWiPositionValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		WorkInstruction twinWi = EasyMock.createMock(WorkInstruction.class);
		LocPosition fromPos = EasyMock.createMock(LocPosition.class);

		newHandler.setDispatchContext(context);
		context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION, twinWi);
		// From this test on, the from position is also stored in the context under
		// CONTEXT_TWIN_WI_FROM_POS, as well as being returned by getWiFromPosition.
		context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WI_FROM_POS, fromPos);

		EasyMock.expect(twinWi.getWiFromPosition())
				.andReturn(fromPos)
				.anyTimes();
		EasyMock.expect(twinWi.getWiGkey())
				.andReturn(1L)
				.anyTimes();
		// Any non-null slot passes this check. SLOT-01 lets the handler go on to the to-position
		// check.
		EasyMock.expect(fromPos.getPosSlot())
				.andReturn("SLOT-01")
				.anyTimes();
		EasyMock.expect(twinWi.getWiToPosition())
				.andReturn(null)
				.anyTimes();

		EasyMock.replay(twinWi, fromPos);

		newHandler.process();

		Assert.assertTrue(request.getFailureMessage().toString().contains("WI missing to LocPosition, gkey"));
	}

	@Test
	public void testNullToPosSlot() {
		// SETUP
		TwinWiPositionValidation newHandler = new TwinWiPositionValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		WorkInstruction twinWi = EasyMock.createMock(WorkInstruction.class);
		LocPosition fromPos = EasyMock.createMock(LocPosition.class);
		LocPosition toPos = EasyMock.createMock(LocPosition.class);

		newHandler.setDispatchContext(context);
		context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION, twinWi);
		context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WI_FROM_POS, fromPos);

		EasyMock.expect(twinWi.getWiFromPosition())
				.andReturn(fromPos)
				.anyTimes();
		EasyMock.expect(twinWi.getWiGkey())
				.andReturn(1L)
				.anyTimes();
		EasyMock.expect(fromPos.getPosSlot())
				.andReturn("SLOT-01")
				.anyTimes();
		EasyMock.expect(twinWi.getWiToPosition())
				.andReturn(toPos)
				.anyTimes();
		// With both positions present and the from slot set, a null to slot is the only check left
		// to fail.
		EasyMock.expect(toPos.getPosSlot())
				.andReturn(null)
				.anyTimes();

		EasyMock.replay(twinWi, fromPos);

		newHandler.process();

		Assert.assertTrue(request.getFailureMessage().toString().contains("WI to LocPosition missing pos slot, gkey"));
	}

	@Test
	public void testTwinLoadContainerNotAtTzYet() {
		// SETUP
		TwinWiPositionValidation newHandler = new TwinWiPositionValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
		WorkInstruction twinWi = EasyMock.createMock(WorkInstruction.class);
		LocPosition wiFromPosition = EasyMock.createMock(LocPosition.class);
		LocPosition toPosition = EasyMock.createMock(LocPosition.class);
		AbstractBin bin = EasyMock.createMock(AbstractBin.class);

		newHandler.setN4Resolver(resolver);
		newHandler.setDispatchContext(context);
		context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION, twinWi);
		context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WI_FROM_POS, wiFromPosition);

		// verify at the end checks these counts exactly. The from position is read twice, and the
		// to position, gkey and move kind are each read once. An extra call throws, and a missing
		// call fails verify.
		EasyMock.expect(twinWi.getWiFromPosition()).andReturn(wiFromPosition).times(2);
		EasyMock.expect(twinWi.getWiToPosition()).andReturn(toPosition).once();
		EasyMock.expect(twinWi.getWiGkey()).andReturn(1L).once();
		EasyMock.expect(twinWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		// A from position in the yard that is not a transfer zone is the case this test expects to
		// be marked as not yet ready at the TZ.
		EasyMock.expect(wiFromPosition.isYardPosition()).andReturn(true).once();
		EasyMock.expect(wiFromPosition.isTransferZone()).andReturn(false).once();
		EasyMock.expect(wiFromPosition.getPosSlot()).andReturn("fromPos").once();
        // Without a times call, EasyMock expects exactly one call, so the to slot is read once,
        // like the from slot.
        EasyMock.expect(toPosition.getPosSlot()).andReturn("toPos");
		// The to position's bin and its gkey and name are stubbed with anyTimes, so the handler
		// may read them but is not required to.
		EasyMock.expect(toPosition.getPosBin()).andReturn(bin).anyTimes();
		EasyMock.expect(bin.getAbnGkey()).andReturn(1L).anyTimes();
		EasyMock.expect(bin.getAbnName()).andReturn("bin").anyTimes();

		EasyMock.replay(twinWi, wiFromPosition, toPosition, bin);

		newHandler.process();

		// The outcome here is a keyed resource on the request rather than a failure message.
		// findResourceOptional is present only if the handler stored that key.
		Assert.assertTrue(request.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_TWIN_CONTAINER_NOT_READY_AT_TZ).isPresent());
		EasyMock.verify(twinWi, wiFromPosition, toPosition, bin);
	}

	@Test
	public void testTwinYardContainerNotAtTzYet() {
		// SETUP
		TwinWiPositionValidation newHandler = new TwinWiPositionValidation();
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
		WorkInstruction twinWi = EasyMock.createMock(WorkInstruction.class);
		LocPosition wiFromPosition = EasyMock.createMock(LocPosition.class);
		LocPosition toPosition = EasyMock.createMock(LocPosition.class);
		AbstractBin bin = EasyMock.createMock(AbstractBin.class);

		newHandler.setN4Resolver(resolver);
		newHandler.setDispatchContext(context);
		context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION, twinWi);
		context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WI_FROM_POS, wiFromPosition);

		EasyMock.expect(twinWi.getWiFromPosition()).andReturn(wiFromPosition).times(2);
		EasyMock.expect(twinWi.getWiToPosition()).andReturn(toPosition).once();
		EasyMock.expect(twinWi.getWiGkey()).andReturn(1L).once();
		// Unlike the vessel-load test, the move kind is read twice on the yard-move path, and
		// verify fails if the handler reads it only once.
		EasyMock.expect(twinWi.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).times(2);
		EasyMock.expect(wiFromPosition.isYardPosition()).andReturn(true).once();
		EasyMock.expect(wiFromPosition.isTransferZone()).andReturn(false).once();
		EasyMock.expect(wiFromPosition.getPosSlot()).andReturn("fromPos").once();
        EasyMock.expect(toPosition.getPosSlot()).andReturn("toPos");
		EasyMock.expect(toPosition.getPosBin()).andReturn(bin).anyTimes();
		EasyMock.expect(bin.getAbnGkey()).andReturn(1L).anyTimes();
		EasyMock.expect(bin.getAbnName()).andReturn("bin").anyTimes();

		EasyMock.replay(twinWi, wiFromPosition, toPosition, bin);

		newHandler.process();

		// The expected mark is the same as in the vessel-load case. Both move kinds lead to the
		// not-ready-at-TZ outcome when the from position is in the yard and outside a transfer
		// zone.
		Assert.assertTrue(request.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_TWIN_CONTAINER_NOT_READY_AT_TZ).isPresent());
		EasyMock.verify(twinWi, wiFromPosition, toPosition, bin);
	}
}
