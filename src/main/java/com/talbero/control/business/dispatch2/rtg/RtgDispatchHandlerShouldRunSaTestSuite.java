/*
 * Tests the shouldRun gate of each RTG dispatch handler by wiring the handler to a mocked
 * N4Resolver and a dispatch context, then calling shouldRun one or more times and asserting the
 * expected run/skip sequence. Handlers with simple gates get a real BasicDispatchRequest and
 * BasicDispatchContext. Gates that depend on move purpose get an EasyMock request whose answers
 * change from call to call. Gates that depend on configuration and resources also mock the
 * context, so the config provider, work instruction, carry CHE and other RtgKeys resources can be
 * scripted. Each test injects the resolver and context, records expectations, calls replay, runs
 * shouldRun, and finally calls verify on most mocks.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgAutoTruckSlotOnCarriageHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgAutoTruckSwapAtTpHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchCarryWiHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchCheStatusValidation;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchFinalHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchNullChecks;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchOverstowChecks;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchPositionValidation;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchPrecedingMovesHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchRecentNoTruckAbort;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchRehandleTargetWiHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchTpOccupancyValidation;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchUnitStatusValidation;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchWiStatusValidation;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchYardStowValidationHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgInboundCarryCheAtTpHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgOtrArrivalAtTpOnlyHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgOtrArrivalInTzHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgOutboundCarryCheAtTpHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgRecentlyAbortedTransferHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgStackConflictCheck;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgUtrArrivalInTzHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgUtrSwapAtTpHandler;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Optional;

import org.junit.Assert;
import org.junit.Test;

import static com.talbero.control.business.dispatch2.rtg.RtgKeys.RTG_CARRY_CHE;
import static com.talbero.control.business.dispatch2.rtg.RtgKeys.RTG_DESTINATION_LOCPOS;
import static com.talbero.control.business.dispatch2.rtg.RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER;
import static com.talbero.control.business.dispatch2.rtg.RtgKeys.RTG_WORK_INSTRUCTION;
import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Every test builds its own request, context, resolver and handler, so tests share no state and
 * can run in any order. In each test, the handler receives its resolver and context through
 * setters before shouldRun is first called.
 */
public class RtgDispatchHandlerShouldRunSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Checks the null-check handler against a real request with nothing set in it and a context
	 * built over an empty list.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchNullChecks() {
		// A real request carries no keys unless they are put into it, and none are here.
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchNullChecks handler = new RtgDispatchNullChecks();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		// The raw Class and Serializable casts let anyObject match getEntity for any entity type
		// and id, which is why the method suppresses unchecked warnings; the single allowed lookup
		// answers null.
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		// Until replay, calls on the mock only record expectations, so shouldRun must come after
		// this line to receive the scripted answers.
		replay(resolver);
		// With an empty request, the gate must still be open.
		Assert.assertTrue(handler.shouldRun());
	}

	/**
	 * Uses the same empty request and context as the null-check test, and expects the WI status
	 * validation to run.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchWiStatusValidation() {
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchWiStatusValidation handler = new RtgDispatchWiStatusValidation();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		// The lookup is scripted identically in every test that expects a resolver call: any class
		// and id, answered null once.
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(resolver);
		Assert.assertTrue(handler.shouldRun());
	}

	/**
	 * Expects CHE status validation to run on an empty real request.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchCheStatusValidation() {
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchCheStatusValidation handler = new RtgDispatchCheStatusValidation();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(resolver);
		Assert.assertTrue(handler.shouldRun());
	}

	/**
	 * Expects unit status validation to run on an empty real request.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchUnitStatusValidation() {
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchUnitStatusValidation handler = new RtgDispatchUnitStatusValidation();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(resolver);
		Assert.assertTrue(handler.shouldRun());
	}

	/**
	 * Expects position validation to run on an empty real request.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchPositionValidation() {
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchPositionValidation handler = new RtgDispatchPositionValidation();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(resolver);
		Assert.assertTrue(handler.shouldRun());
	}

	/**
	 * Expects the preceding-moves handler to run on an empty real request.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchPrecedingMovesHandler() {
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchPrecedingMovesHandler handler = new RtgDispatchPrecedingMovesHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(resolver);
		Assert.assertTrue(handler.shouldRun());
	}

	/**
	 * Expects the recently-aborted-transfer handler to run on an empty real request.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgRecentlyAbortedTransferHandler() {
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgRecentlyAbortedTransferHandler handler = new RtgRecentlyAbortedTransferHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(resolver);
		Assert.assertTrue(handler.shouldRun());
	}

	/**
	 * Expects the stack conflict check to run on an empty real request.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgStackConflictCheck() {
		IDispatchRequest request = new BasicDispatchRequest();
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgStackConflictCheck handler = new RtgStackConflictCheck();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(resolver);
		Assert.assertTrue(handler.shouldRun());
	}

	/**
	 * The request is a mock so the move purpose can differ between two calls. It answers
	 * TRANSFER_IN and then TRANSFER_OUT, and the expected results are false and then true. With
	 * one read per call, the gate is closed for TRANSFER_IN and open for TRANSFER_OUT.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchRecentNoTruckAbort() {
		IDispatchRequest request = createMock(IDispatchRequest.class);

		// Each answer is limited to times(1), so a third read throws as an unexpected call, and
		// verify fails if fewer than two reads happen.
		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_IN).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_OUT).times(1);

		// Only the request is mocked here; the context is real and wraps the mock.
		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchRecentNoTruckAbort handler = new RtgDispatchRecentNoTruckAbort();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		// The request must be replayed as well; otherwise it would still be recording and would
		// return no scripted purpose.
		replay(request, resolver);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertTrue(handler.shouldRun());
		// Only the request is verified, so this check covers the exact count of purpose reads, not
		// the resolver lookup.
		verify(request);
	}

	/**
	 * This is the reverse script of the previous test: TRANSFER_OUT is answered first and
	 * TRANSFER_IN second. With the results false then true, the yard stow validation runs for
	 * TRANSFER_IN and not for TRANSFER_OUT.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchYardStowValidationHandler() {
		IDispatchRequest request = createMock(IDispatchRequest.class);

		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_OUT).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_IN).times(1);

		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchYardStowValidationHandler handler = new RtgDispatchYardStowValidationHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, resolver);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertTrue(handler.shouldRun());
		verify(request);
	}

	/**
	 * Uses the same script as the recent-no-truck test: TRANSFER_IN, expected false, followed by
	 * TRANSFER_OUT, expected true.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchOverstowChecks() {
		IDispatchRequest request = createMock(IDispatchRequest.class);

		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_IN).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_OUT).times(1);

		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchOverstowChecks handler = new RtgDispatchOverstowChecks();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, resolver);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertTrue(handler.shouldRun());
		verify(request);
	}

	/**
	 * Three calls see REHANDLE, TRANSFER_IN and then TRANSFER_OUT, and the expected results are
	 * false, true, true. With one read per call, only REHANDLE keeps the carry WI handler from
	 * running.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchCarryWiHandler() {
		IDispatchRequest request = createMock(IDispatchRequest.class);

		// The closing anyTimes lets every read after the first two answer TRANSFER_OUT without
		// failing. verify still requires the two one-shot answers to be consumed.
		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_IN).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_OUT).anyTimes();

		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchCarryWiHandler handler = new RtgDispatchCarryWiHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, resolver);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertTrue(handler.shouldRun());
		Assert.assertTrue(handler.shouldRun());
		verify(request);
	}

	/**
	 * Here the context itself is mocked, so resources fetched through it can be scripted along
	 * with the request.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgOtrArrivalInTzHandler() {
		IRtgDispatchConfigProvider configProvider = createMock(IRtgDispatchConfigProvider.class);
		// Readiness answers false once and true after that. verify requires the false answer to be
		// consumed, so the handler must query readiness at least once across the three calls.
		expect(configProvider.isTruckInTzDispatchReady()).andReturn(false).times(1)
				.andReturn(true).anyTimes();

		IDispatchRequest request = createMock(IDispatchRequest.class);
		// Move kind answers YardMove, then Delivery, then Receival for every later read. verify
		// requires both one-shot kinds to be consumed, so there are at least two move-kind reads
		// across the three calls.
		expect(request.getMoveKind()).andReturn(WiMoveKindEnum.YardMove).times(1)
				.andReturn(WiMoveKindEnum.Delivery).times(1)
				.andReturn(WiMoveKindEnum.Receival).anyTimes();
		// Every key presence check answers true for any TypedKey, so presence checks pass and only
		// readiness and move kind change between calls.
		expect(request.containsKey((TypedKey) anyObject())).andReturn(true).anyTimes();
		// BasicDispatchContext is mocked as a class, so after replay only the stubbed
		// getDispatchRequest and findResource calls are answered, and any other call on it throws.
		IDispatchContext context = createMock(BasicDispatchContext.class);
		expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		// Every lookup of the config provider returns the same mock, so readiness answers are
		// consumed in order no matter how often the provider is fetched.
		expect(context.findResource(RTG_DISPATCH_CONFIG_PROVIDER)).andReturn(configProvider).anyTimes();
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgOtrArrivalInTzHandler handler = new RtgOtrArrivalInTzHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, configProvider, resolver, context);
		// The two false results are followed by one true, which must come after all the one-shot
		// answers have been spent.
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertTrue(handler.shouldRun());
		// The resolver is left out of verify, so only the request, provider and context call
		// counts are checked.
		verify(request, configProvider, context);
	}

	/**
	 * Mirrors the in-TZ test with readiness scripted the other way round: true once, then false.
	 * The move-kind script and the false, false, true results are unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgOtrArrivalAtTpOnlyHandler() {
		IRtgDispatchConfigProvider configProvider = createMock(IRtgDispatchConfigProvider.class);
		expect(configProvider.isTruckInTzDispatchReady()).andReturn(true).times(1)
				.andReturn(false).anyTimes();

		IDispatchRequest request = createMock(IDispatchRequest.class);
		expect(request.getMoveKind()).andReturn(WiMoveKindEnum.YardMove).times(1)
				.andReturn(WiMoveKindEnum.Delivery).times(1)
				.andReturn(WiMoveKindEnum.Receival).anyTimes();
		expect(request.containsKey((TypedKey) anyObject())).andReturn(true).anyTimes();
		IDispatchContext context = createMock(BasicDispatchContext.class);
		expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		expect(context.findResource(RTG_DISPATCH_CONFIG_PROVIDER)).andReturn(configProvider).anyTimes();
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgOtrArrivalAtTpOnlyHandler handler = new RtgOtrArrivalAtTpOnlyHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, configProvider, resolver, context);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertTrue(handler.shouldRun());
		verify(request, configProvider, context);
	}

	/**
	 * Six values are scripted, each with one blocking answer followed by a steady answer:
	 * readiness, automated CHE, move purpose, gate move, WI lookup and carry CHE lookup. There are
	 * six false results and then one true. verify requires every one-shot answer to be consumed,
	 * so the handler must read all six values over the seven calls.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgUtrArrivalInTzHandler() {
		IRtgDispatchConfigProvider configProvider = createMock(IRtgDispatchConfigProvider.class);
		// Readiness answers false once, then true.
		expect(configProvider.isTruckInTzDispatchReady()).andReturn(false).times(1)
				.andReturn(true).anyTimes();
		Che che = createMock(Che.class);
		// The carry CHE reports itself automated once, then not automated.
		expect(che.isAutomatedChe()).andReturn(true).times(1)
				.andReturn(false).anyTimes();

		IDispatchRequest request = createMock(IDispatchRequest.class);
		// Purpose answers REHANDLE once, then TRANSFER_IN for all later reads.
		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_IN).anyTimes();
		expect(request.containsKey((TypedKey) anyObject())).andReturn(true).anyTimes();

		WorkInstruction wi = createMock(WorkInstruction.class);
		// The WI is a gate move on the first query and not a gate move afterwards.
		expect(wi.isGateMove()).andReturn(true).times(1)
				.andReturn(false).anyTimes();

		IDispatchContext context = createMock(BasicDispatchContext.class);
		expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		// The two-argument findResource is stubbed with a null default. The first lookup returns
		// null as if the WI were absent, and later lookups return the mock WI.
		expect(context.findResource(RTG_WORK_INSTRUCTION, null)).andReturn(null).times(1).andReturn(wi).anyTimes();
		// The carry CHE lookup is likewise empty once before returning the mock CHE.
		expect(context.findResource(RTG_CARRY_CHE, null)).andReturn(null).times(1).andReturn(che).anyTimes();
		expect(context.findResource(RTG_DISPATCH_CONFIG_PROVIDER)).andReturn(configProvider).anyTimes();
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgUtrArrivalInTzHandler handler = new RtgUtrArrivalInTzHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		// Every mock that shouldRun can touch, including the CHE and WI, must be replayed, or
		// reads on them would record instead of answering.
		replay(request, che, wi, configProvider, resolver, context);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		// By this call, every read returns its steady answer: ready config, TRANSFER_IN, a
		// non-gate WI and a found, non-automated carry CHE.
		Assert.assertTrue(handler.shouldRun());
		verify(request, che, configProvider, wi, context);
	}

	/**
	 * Five blocking answers precede five false results, followed by one true: readiness true once,
	 * REHANDLE once, gate move once, and one empty lookup each for the WI and the carry CHE.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgInboundCarryCheAtTpHandler() {
		IRtgDispatchConfigProvider configProvider = createMock(IRtgDispatchConfigProvider.class);
		// Readiness is scripted opposite to the UTR arrival test: true first, then false for all
		// later reads.
		expect(configProvider.isTruckInTzDispatchReady()).andReturn(true).times(1)
				.andReturn(false).anyTimes();

		IDispatchRequest request = createMock(IDispatchRequest.class);
		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_IN).anyTimes();
		expect(request.containsKey((TypedKey) anyObject())).andReturn(true).anyTimes();

		WorkInstruction wi = createMock(WorkInstruction.class);
		expect(wi.isGateMove()).andReturn(true).times(1)
				.andReturn(false).anyTimes();

		// No expectations are recorded on this CHE, and it is only returned from the carry CHE
		// lookup.
		Che che = createMock(Che.class);

		IDispatchContext context = createMock(BasicDispatchContext.class);
		expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		// The WI lookup is empty on the first read and returns the mock WI on every later one.
		expect(context.findResource(RTG_WORK_INSTRUCTION, null)).andReturn(null).times(1).andReturn(wi).anyTimes();
		expect(context.findResource(RTG_CARRY_CHE, null)).andReturn(null).times(1).andReturn(che).anyTimes();
		expect(context.findResource(RTG_DISPATCH_CONFIG_PROVIDER)).andReturn(configProvider).anyTimes();
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgInboundCarryCheAtTpHandler handler = new RtgInboundCarryCheAtTpHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, wi, configProvider, resolver, context);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		// With the steady answers, namely readiness false, TRANSFER_IN, a non-gate WI and a carry
		// CHE present, the inbound handler runs.
		Assert.assertTrue(handler.shouldRun());
		verify(request, configProvider, wi, context);
	}

	/**
	 * This outbound variant drops the carry CHE entirely. Four blocking answers (readiness true,
	 * REHANDLE, gate move, empty WI lookup) go with four false results before the true.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgOutboundCarryCheAtTpHandler() {
		IRtgDispatchConfigProvider configProvider = createMock(IRtgDispatchConfigProvider.class);
		expect(configProvider.isTruckInTzDispatchReady()).andReturn(true).times(1)
				.andReturn(false).anyTimes();

		IDispatchRequest request = createMock(IDispatchRequest.class);
		// After the first read, the purpose is TRANSFER_OUT rather than TRANSFER_IN, which
		// separates this script from the inbound one.
		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_OUT).anyTimes();
		expect(request.containsKey((TypedKey) anyObject())).andReturn(true).anyTimes();

		WorkInstruction wi = createMock(WorkInstruction.class);
		expect(wi.isGateMove()).andReturn(true).times(1)
				.andReturn(false).anyTimes();

		IDispatchContext context = createMock(BasicDispatchContext.class);
		expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		expect(context.findResource(RTG_WORK_INSTRUCTION, null)).andReturn(null).times(1).andReturn(wi).anyTimes();
		// No carry CHE lookup is stubbed, so a call to findResource(RTG_CARRY_CHE, null) on this
		// context throws after replay.
		expect(context.findResource(RTG_DISPATCH_CONFIG_PROVIDER)).andReturn(configProvider).anyTimes();
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgOutboundCarryCheAtTpHandler handler = new RtgOutboundCarryCheAtTpHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, wi, configProvider, resolver, context);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		// The true result comes with readiness false, TRANSFER_OUT, and a found WI that is not a
		// gate move.
		Assert.assertTrue(handler.shouldRun());
		verify(request, configProvider, wi, context);
	}

	/**
	 * Six blocking answers go with six false results before the true: readiness true, swap
	 * disabled, automated CHE, TRANSFER_IN, an empty carry CHE lookup, and the skip-outbound-swap
	 * flag set.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgUtrSwapAtTpHandler() {
		IRtgDispatchConfigProvider configProvider = createMock(IRtgDispatchConfigProvider.class);
		expect(configProvider.isTruckInTzDispatchReady()).andReturn(true).times(1)
				.andReturn(false).anyTimes();
		// Truck swap is disabled on the first query and enabled afterwards.
		expect(configProvider.isTruckSwapEnabled()).andReturn(false).times(1)
				.andReturn(true).anyTimes();

		Che che = createMock(Che.class);
		expect(che.isAutomatedChe()).andReturn(true).times(1)
				.andReturn(false).anyTimes();

		IDispatchRequest request = createMock(IDispatchRequest.class);
		expect(request.containsKey((TypedKey) anyObject())).andReturn(true).anyTimes();
		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_IN).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_OUT).anyTimes();

		IDispatchContext context = createMock(BasicDispatchContext.class);
		expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		// Only the two-argument carry CHE lookup is stubbed; the first read is empty.
		expect(context.findResource(RTG_CARRY_CHE, null)).andReturn(null).times(1).andReturn(che).anyTimes();
		expect(context.findResource(RTG_DISPATCH_CONFIG_PROVIDER)).andReturn(configProvider).anyTimes();
		// The skip flag is read through findResource with a false default. It answers true once
		// and false after that.
		expect(context.findResource(RtgKeys.SKIP_OUTBOUND_ITV_SWAP, false)).andReturn(true).times(1).andReturn(false).anyTimes();

		N4Resolver resolver = createMock(N4Resolver.class);
		RtgUtrSwapAtTpHandler handler = new RtgUtrSwapAtTpHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, che, configProvider, resolver, context);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		// By this call, every read returns its steady answer: readiness false, swap enabled, a
		// non-automated carry CHE, TRANSFER_OUT, and the skip flag false.
		Assert.assertTrue(handler.shouldRun());
		verify(request, che, configProvider, context);
	}

	/**
	 * Readiness is false once and REHANDLE is answered once. These go with two false results,
	 * after which the TP occupancy check runs with a ready config and TRANSFER_IN.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchTpOccupancyValidation() {
		IRtgDispatchConfigProvider configProvider = createMock(IRtgDispatchConfigProvider.class);
		expect(configProvider.isTruckInTzDispatchReady()).andReturn(false).times(1)
				.andReturn(true).anyTimes();

		IDispatchRequest request = createMock(IDispatchRequest.class);
		expect(request.containsKey((TypedKey) anyObject())).andReturn(true).anyTimes();
		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_IN).anyTimes();
		IDispatchContext context = createMock(BasicDispatchContext.class);
		expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		expect(context.findResource(RTG_DISPATCH_CONFIG_PROVIDER)).andReturn(configProvider).anyTimes();
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchTpOccupancyValidation handler = new RtgDispatchTpOccupancyValidation();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, configProvider, resolver, context);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertTrue(handler.shouldRun());
		verify(request, configProvider, context);
	}

	/**
	 * Resources are fetched here through findResourceOptional, so absence is an empty Optional
	 * rather than null.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgAutoTruckSlotOnCarriageHandler() {
		// The WI mock has no expectations, so any method call on it throws after replay. The
		// handler may only test whether the WI is present.
		WorkInstruction wi = createMock(WorkInstruction.class);

		Che che = createMock(Che.class);
		// The CHE is not an auto truck on the first query and is one afterwards.
		expect(che.isAutoTruck()).andReturn(false).times(1)
				.andReturn(true).anyTimes();

		IDispatchRequest request = createMock(IDispatchRequest.class);
		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_IN).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_OUT).anyTimes();
		IDispatchContext context = createMock(BasicDispatchContext.class);
		expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		// Both lookups are empty once and then present. Together with the first auto-truck and
		// purpose answers, this gives four blocking answers for the four false results.
		expect(context.findResourceOptional(RTG_WORK_INSTRUCTION)).andReturn(Optional.empty()).times(1).andReturn(Optional.of(wi)).anyTimes();
		expect(context.findResourceOptional(RTG_CARRY_CHE)).andReturn(Optional.empty()).times(1).andReturn(Optional.of(che)).anyTimes();

		// No getEntity call is recorded in this test, so a replayed resolver throws on any lookup
		// made during shouldRun.
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgAutoTruckSlotOnCarriageHandler handler = new RtgAutoTruckSlotOnCarriageHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);

		replay(request, che, resolver, context, wi);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		// The slot-on-carriage handler runs once both resources are present, the CHE is an auto
		// truck, and the purpose is TRANSFER_OUT.
		Assert.assertTrue(handler.shouldRun());
		verify(request, che, context);
	}

	/**
	 * Blocking answers are scripted for auto-truck status, swap enablement, bin comparison,
	 * positions, purpose and resource lookups. Six false results precede the true.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgAutoTruckSwapAtTpHandler() {
		Che che = createMock(Che.class);
		expect(che.isAutoTruck()).andReturn(false).times(1)
				.andReturn(true).anyTimes();

		IRtgDispatchConfigProvider configProvider = createMock(IRtgDispatchConfigProvider.class);
		expect(configProvider.isAutoTruckSwapEnabled()).andReturn(false).times(1)
				.andReturn(true).anyTimes();

		LocPosition position = createMock(LocPosition.class);
		// The same mock position serves as the WI target, the CHE's last known position and the
		// destination. Any comparison between them therefore returns the scripted isSameBin
		// result: true once, then false.
		expect(position.isSameBin((LocPosition) anyObject())).andReturn(true).times(1).andReturn(false).anyTimes();

		WorkInstruction wi = createMock(WorkInstruction.class);
		// The WI's target position is null on the first query and the shared mock position
		// afterwards.
		expect(wi.getWiToPosition()).andReturn(null).times(1)
				.andReturn(position).anyTimes();
		// The CHE's last known position is null once, then the shared mock position.
		expect(che.getCheLastKnownLocPos()).andReturn(null).times(1)
				.andReturn(position).anyTimes();

		IDispatchRequest request = createMock(IDispatchRequest.class);
		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_IN).times(1)
				.andReturn(WaMovePurposeEnum.TRANSFER_OUT).anyTimes();
		expect(request.containsKey((TypedKey) anyObject())).andReturn(true).anyTimes();
		IDispatchContext context = createMock(BasicDispatchContext.class);
		expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		// The carry CHE comes through the Optional lookup, empty once and then present.
		expect(context.findResourceOptional(RTG_CARRY_CHE)).andReturn(Optional.empty()).times(1).andReturn(Optional.of(che)).anyTimes();
		expect(context.findResource(RTG_DISPATCH_CONFIG_PROVIDER)).andReturn(configProvider).anyTimes();
		// The destination is read with the one-argument findResource. It is null once and then the
		// shared position.
		expect(context.findResource(RTG_DESTINATION_LOCPOS)).andReturn(null).times(1).andReturn(position).anyTimes();

		N4Resolver resolver = createMock(N4Resolver.class);
		RtgAutoTruckSwapAtTpHandler handler = new RtgAutoTruckSwapAtTpHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, che, wi, position, resolver, configProvider, context);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		Assert.assertFalse(handler.shouldRun());
		// The swap handler runs with the steady answers: an auto truck with swap enabled,
		// TRANSFER_OUT, positions known, and isSameBin false.
		Assert.assertTrue(handler.shouldRun());
		// The WI is replayed but not verified, so its one-shot null target need not be consumed
		// for the test to pass.
		verify(request, che, configProvider, position, context);
	}

	/**
	 * Purpose answers TRANSFER_OUT and then REHANDLE, with the results false then true. With one
	 * read per call, the rehandle target WI handler runs only for REHANDLE.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchRehandleTargetWiHandler() {
		IDispatchRequest request = createMock(IDispatchRequest.class);

		expect(request.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_OUT).times(1)
				.andReturn(WaMovePurposeEnum.REHANDLE).times(1);

		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchRehandleTargetWiHandler handler = new RtgDispatchRehandleTargetWiHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, resolver);
		Assert.assertFalse(handler.shouldRun());
		Assert.assertTrue(handler.shouldRun());
		verify(request);
	}

	/**
	 * The request mock has no expectations, so any call on it after replay throws. verify(request)
	 * confirms that none happened while shouldRun returned true.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testRtgDispatchFinalHandler() {
		IDispatchRequest request = createMock(IDispatchRequest.class);

		IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
		N4Resolver resolver = createMock(N4Resolver.class);
		RtgDispatchFinalHandler handler = new RtgDispatchFinalHandler();
		handler.setN4Resolver(resolver);
		handler.setDispatchContext(context);
		expect(resolver.getEntity((Class) anyObject(), (Serializable) anyObject())).andReturn(null).once();

		replay(request, resolver);
		Assert.assertTrue(handler.shouldRun());
		verify(request);
	}

}
