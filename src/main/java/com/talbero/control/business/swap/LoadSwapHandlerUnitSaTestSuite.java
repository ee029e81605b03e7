/*
 * Unit tests for BaseFlexibleLoadSwapHandler, run through an inner subclass that supplies its own
 * configuration and can force the per-WI eligibility answer. Each test builds EasyMock mocks of
 * work instructions and work assignments, plus partial mocks of LoadSwapRequestByN4 in which only
 * the named methods are stubbed. It replays them, calls shouldTriggerLoadSwap,
 * isLoadSwapRequiredForWi, determineLoadSwapStrategy or executeInternal, then verifies the
 * recorded call counts. Eligibility tests push a WI past the move kind, strict-load flag and work
 * assignment checks; timing tests cover the first-lift and tandem-on-platform paths; strategy
 * tests pin the exact strategy and recorder classes returned. Other tests check that each strategy
 * throws ClassCastException for a request from the other initiator, and that the allowed
 * initiator, N4 unless changed, decides whether ECS or N4 requests trigger a swap.
 */
package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertFalse;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;
import static junit.framework.Assert.fail;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Holds no state of its own, because every test builds fresh mocks and a fresh handler and so does
 * not depend on test order.
 */
public class LoadSwapHandlerUnitSaTestSuite {
	/**
	 * The WI isn't vessel load for example if it's a delivery WI, it can't be triggered for load swap
	 */
	@Test
	public void wiNotVesselLoadUnSuitableForLoadSwap() {
		// A nice mock returns defaults such as null, false or 0 for any call that is not stubbed,
		// so only the reads the test cares about need expectations.
		WorkInstruction wi = createNiceMock(WorkInstruction.class);

		// Exactly two reads are allowed across both assertions below: verify fails on fewer, and a
		// third call fails at once.
		expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.Delivery)
				.times(2);

		// Only getWorkInstruction is stubbed; every other method of the request runs its real
		// code.
		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getWorkInstruction").createMock();
		// The request hands over its WI a single time during shouldTriggerLoadSwap, while the
		// direct isLoadSwapRequiredForWi call receives the WI as an argument.
		expect(loadSwapRequest.getWorkInstruction()).andReturn(wi).once();

		// Switches the mocks from recording to playback; the expectations above only take effect
		// after this call.
		replay(wi, loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler();
		// The WI is checked directly first and then through the request, and both paths must
		// reject it.
		assertFalse(swapHandler.isLoadSwapRequiredForWi(wi));
		assertFalse(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
		verify(wi, loadSwapRequest);
	}

	/**
	 * A WI can't be with load swap enabled if it's a strict load operation
	 */
	@Test
	public void wiStrictLoadUnSuitableForLoadSwap() {
		WorkInstruction wi = createNiceMock(WorkInstruction.class);

		// VeslLoad passes the move kind check, so the strict-load flag is what gets read next and
		// rejects the WI.
		expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad)
				.times(2);
		expect(wi.getWiIsStrictLoad()).andReturn(true).times(2);

		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getWorkInstruction").createMock();
		expect(loadSwapRequest.getWorkInstruction()).andReturn(wi).once();

		replay(wi, loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler();
		assertFalse(swapHandler.isLoadSwapRequiredForWi(wi));
		assertFalse(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
		verify(wi, loadSwapRequest);
	}

	/**
	 * A WI whose CHE work assignment isn't a quay crane move is unsuitable for load swap
	 */
	@Test
	public void wiNotHandledByQcUnSuitableForLoadSwap() {
		WorkAssignment wa = createNiceMock(WorkAssignment.class);
		// ITV_DELIVER is not a quay crane move purpose, which is the only remaining reason to
		// reject this WI.
		expect(wa.getWorkassignmentMovePurposeEnum())
				.andReturn(WaMovePurposeEnum.ITV_DELIVER).times(2);

		WorkInstruction wi = createNiceMock(WorkInstruction.class);
		expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad)
				.times(2);
		expect(wi.getWiIsStrictLoad()).andReturn(false).times(2);
		// The move kind and strict flag both pass here, so only the work assignment's move purpose
		// is left to reject the WI. Each QC check reads the work assignment twice.
		expect(wi.getWiCheWorkAssignment()).andReturn(wa).times(4);

		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getWorkInstruction").createMock();
		expect(loadSwapRequest.getWorkInstruction()).andReturn(wi).once();

		// The work assignment mock must be replayed too, or its recorded purpose would not be
		// played back and verify on it would throw.
		replay(wa, wi, loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler();
		assertFalse(swapHandler.isLoadSwapRequiredForWi(wi));
		assertFalse(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
		verify(wa, wi, loadSwapRequest);
	}

	/**
	 * Only the work instruction of the first lift of a quay crane is eligible for load swap
	 */
	@Test
	public void notFirstLiftOfQc() {
		// Nothing is stubbed on this WI because the shortcut set below replaces the real
		// eligibility check.
		WorkInstruction wi = createNiceMock(WorkInstruction.class);

		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getLoadSwapTimingEnum").addMockedMethod("getWorkInstruction")
				.addMockedMethod("isFirstLiftOfQcWa")
				.createMock();
		expect(loadSwapRequest.getWorkInstruction()).andReturn(wi).once();
		// atLeastOnce lets the handler read the timing as often as its branches need, while still
		// requiring at least one read.
		expect(loadSwapRequest.getLoadSwapTimingEnum())
				.andReturn(LoadSwapTimingEnum.FIRST_LIFT_OF_QC_WA)
				.atLeastOnce();
		// With FIRST_LIFT_OF_QC_WA timing, this flag alone decides the outcome: false here and
		// true in firstLiftOfQc.
		expect(loadSwapRequest.isFirstLiftOfQcWa()).andReturn(false).once();

		replay(wi, loadSwapRequest);
		// Forcing eligibility to true isolates the timing branch from the WI checks.
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler()
				.setIsLoadSwapRequiredForWiShortcut(true);
		assertFalse(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
		verify(wi, loadSwapRequest);
	}

	/**
	 * Only the work instruction of the first lift of a quay crane is eligible for load swap
	 */
	@Test
	public void firstLiftOfQc() {
		// Mirrors notFirstLiftOfQc, with isFirstLiftOfQcWa returning true so that the swap is
		// triggered.
		WorkInstruction wi = createNiceMock(WorkInstruction.class);

		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getLoadSwapTimingEnum").addMockedMethod("getWorkInstruction")
				.addMockedMethod("isFirstLiftOfQcWa")
				.createMock();
		expect(loadSwapRequest.getWorkInstruction()).andReturn(wi).once();
		expect(loadSwapRequest.getLoadSwapTimingEnum())
				.andReturn(LoadSwapTimingEnum.FIRST_LIFT_OF_QC_WA)
				.atLeastOnce();
		expect(loadSwapRequest.isFirstLiftOfQcWa()).andReturn(true).once();

		replay(wi, loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler()
				.setIsLoadSwapRequiredForWiShortcut(true);
		assertTrue(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
		verify(wi, loadSwapRequest);
	}

	/**
	 * Without a swap timing no load swap is triggered
	 */
	@Test
	public void nullSwapTimingEnum() {
		WorkInstruction wi = createNiceMock(WorkInstruction.class);

		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getLoadSwapTimingEnum").addMockedMethod("getWorkInstruction")
				.createMock();
		expect(loadSwapRequest.getWorkInstruction()).andReturn(wi).once();
		// anyTimes accepts any number of reads, including none, so the test does not depend on
		// when or whether the timing is read.
		expect(loadSwapRequest.getLoadSwapTimingEnum()).andReturn(null).anyTimes();

		replay(wi, loadSwapRequest);
		// No shortcut is set here, so the real WI check runs against a nice mock with no stubs.
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler();
		assertFalse(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
		verify(wi, loadSwapRequest);
	}

	/**
	 * Work instruction needs to be put on a platform for the tandem pairing to happen
	 */
	@Test
	public void notPutOnPlatform() {
		WorkInstruction wi = createNiceMock(WorkInstruction.class);

		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getLoadSwapTimingEnum").addMockedMethod("getWorkInstruction")
				.addMockedMethod("isLastRecordedEciPosPlatform").createMock();
		expect(loadSwapRequest.getWorkInstruction()).andReturn(wi).once();
		// TANDEM_PAIR_ON_PLATFORM routes the decision through the platform position and tandem
		// occupant checks.
		expect(loadSwapRequest.getLoadSwapTimingEnum()).andReturn(LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM)
				.atLeastOnce();
		// A WI whose last recorded position is not a platform must not trigger the swap.
		expect(loadSwapRequest.isLastRecordedEciPosPlatform()).andReturn(false).once();

		replay(wi, loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler()
				.setIsLoadSwapRequiredForWiShortcut(true);
		assertFalse(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
		verify(wi, loadSwapRequest);
	}

	/**
	 * Work instruction needs to have a tandem platform occupant for the tandem pairing to happen
	 */
	@Test
	public void noTandemOccupant() {
		WorkInstruction wi = createNiceMock(WorkInstruction.class);

		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getLoadSwapTimingEnum").addMockedMethod("getWorkInstruction")
				.addMockedMethod("isLastRecordedEciPosPlatform").addMockedMethod("getTandemPlatformOccupant")
				.createMock();
		expect(loadSwapRequest.getWorkInstruction()).andReturn(wi).once();
		expect(loadSwapRequest.getLoadSwapTimingEnum()).andReturn(LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM)
				.atLeastOnce();
		expect(loadSwapRequest.isLastRecordedEciPosPlatform()).andReturn(true).once();
		// The WI is on a platform, but a null occupant still yields false.
		expect(loadSwapRequest.getTandemPlatformOccupant()).andReturn(null).once();

		replay(wi, loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler()
				.setIsLoadSwapRequiredForWiShortcut(true);
		assertFalse(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
		verify(wi, loadSwapRequest);
	}

	/**
	 * Work instruction has platform occupant
	 */
	@Test
	public void hasTandemOccupant() {
		WorkInstruction wi = createNiceMock(WorkInstruction.class);
		WorkInstruction anotherWi = createNiceMock(WorkInstruction.class);

		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getLoadSwapTimingEnum").addMockedMethod("getWorkInstruction")
				.addMockedMethod("isLastRecordedEciPosPlatform").addMockedMethod("getTandemPlatformOccupant")
				.createMock();
		expect(loadSwapRequest.getWorkInstruction()).andReturn(wi).once();
		expect(loadSwapRequest.getLoadSwapTimingEnum()).andReturn(LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM)
				.atLeastOnce();
		expect(loadSwapRequest.isLastRecordedEciPosPlatform()).andReturn(true).once();
		// Any non-null occupant, here a second bare mock WI, together with the platform position
		// makes the handler return true.
		expect(loadSwapRequest.getTandemPlatformOccupant()).andReturn(anotherWi).once();

		replay(wi, anotherWi, loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler()
				.setIsLoadSwapRequiredForWiShortcut(true);
		assertTrue(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
		verify(wi, loadSwapRequest);
	}

	/**
	 * WIs which aren't planned as tandem use the base swap strategy.
	 */
	@Test
	public void swapStrategyForNonTandemMoves() {
		// Only isPlannedAsTandem is stubbed, because a non-tandem request is expected to pick its
		// strategy without reading the timing.
		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("isPlannedAsTandem")
				.createMock();
		expect(loadSwapRequest.isPlannedAsTandem()).andReturn(false).once();

		replay(loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler();
		IFlexibleLoadSwapStrategy strategy = swapHandler.determineLoadSwapStrategy(loadSwapRequest);
		// Comparing class names requires the exact class, so a subclass of BaseLoadSwapStrategy
		// would fail this assertion.
		assertEquals(BaseLoadSwapStrategy.class.getName(), strategy.getClass().getName());
		// An empty list is enough to build the recorder; only the recorder's class is checked.
		ILoadSwapEventRecorder recorder = strategy.getLoadSwapEventRecorder(loadSwapRequest, Collections.emptyList());
		assertEquals(LoadSwapEventRecorder.class.getName(), recorder.getClass().getName());
		verify(loadSwapRequest);
	}

	/**
	 * Tandem WIs swapped on the first lift of the quay crane work assignment use the hoist orientation strategy
	 */
	@Test
	public void swapStrategyForTandemMovesLiftedByMainAsTandem() {
		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getLoadSwapTimingEnum").addMockedMethod("isPlannedAsTandem")
				.createMock();
		expect(loadSwapRequest.isPlannedAsTandem()).andReturn(true).once();
		// Tandem together with FIRST_LIFT_OF_QC_WA must map to
		// TandemSwapByHoistOrientationStrategy, whose recorder is still LoadSwapEventRecorder.
		expect(loadSwapRequest.getLoadSwapTimingEnum()).andReturn(LoadSwapTimingEnum.FIRST_LIFT_OF_QC_WA).atLeastOnce();

		replay(loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler();
		IFlexibleLoadSwapStrategy strategy = swapHandler.determineLoadSwapStrategy(loadSwapRequest);
		assertEquals(TandemSwapByHoistOrientationStrategy.class.getName(), strategy.getClass().getName());
		ILoadSwapEventRecorder recorder = strategy.getLoadSwapEventRecorder(loadSwapRequest, Collections.emptyList());
		assertEquals(LoadSwapEventRecorder.class.getName(), recorder.getClass().getName());
		verify(loadSwapRequest);
	}

	/**
	 * Tandem WIs paired on the platform use the on-platform swap strategy
	 */
	@Test
	public void swapStrategyForTandemMovesLiftedAsSingle() {
		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getLoadSwapTimingEnum").addMockedMethod("isPlannedAsTandem")
				.createMock();
		expect(loadSwapRequest.isPlannedAsTandem()).andReturn(true).once();
		// Tandem together with TANDEM_PAIR_ON_PLATFORM must map to TandemSwapOnPlatformStrategy;
		// its recorder is not checked.
		expect(loadSwapRequest.getLoadSwapTimingEnum()).andReturn(LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM).atLeastOnce();

		replay(loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler();
		IFlexibleLoadSwapStrategy strategy = swapHandler.determineLoadSwapStrategy(loadSwapRequest);
		assertEquals(TandemSwapOnPlatformStrategy.class.getName(), strategy.getClass().getName());
		verify(loadSwapRequest);
	}

	/*
	 * Executing without a swap request still returns a result
	 */
	@Test
	public void executeInternalNullSwapRequest() {
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler();
		// An empty parameter map carries no swap request, yet executeInternal must still return a
		// non-null result.
		assertNotNull(swapHandler.executeInternal(Collections.emptyMap()));
	}

	/**
	 * A request by ECS passed into an N4 swap strategy fails with a ClassCastException
	 */
	@Test
	public void swapRequestByEcsPassedIntoN4SwapStrategy() {
		// A real ECS request object is built here; its literal values only need to be enough to
		// construct it.
		LoadSwapRequestByEcs requestByEcs = new LoadSwapRequestByEcs("EcsSwapReq", "VvId", "QcName", 1L, "Unit1",
				2L, "Unit2", 3L, "Unit3", 4L, "Unit4");

		try {
			// The strategy gets an N4 configuration and an ECS request and must throw
			// ClassCastException; fail() is reached only if chooseSwaps returns normally.
			new BaseLoadSwapStrategy().chooseSwaps(requestByEcs, new TestLoadSwapConfiguration(LoadSwapInitiator.N4));
			fail("ClassCastException not thrown");
		} catch (ClassCastException ignored) {
			// This exception is expected...
		}

		try {
			// A separate try block keeps a pass or failure of the first strategy from hiding the
			// result of this one.
			new TandemSwapOnPlatformStrategy().chooseSwaps(requestByEcs, new TestLoadSwapConfiguration(LoadSwapInitiator.N4));
			fail("ClassCastException not thrown");
		} catch (ClassCastException ignored) {
			// This exception is expected...
		}
	}

	/**
	 * A request by N4 passed into the ECS swap strategy fails with a ClassCastException
	 */
	@Test
	public void swapRequestByN4PassedIntoEcsSwapStrategy() {
		// No methods are stubbed, so every call on this request runs real code; replay is still
		// needed before use.
		LoadSwapRequestByN4 requestByN4 = createMockBuilder(LoadSwapRequestByN4.class).createMock();

		replay(requestByN4);
		try {
			// The ECS strategy must reject an N4 request in the same way the N4 strategies reject
			// an ECS request.
			new LoadSwapRequestedByEcsStrategy().chooseSwaps(requestByN4, new TestLoadSwapConfiguration(LoadSwapInitiator.ECS));
			fail("ClassCastException not thrown");
		} catch (ClassCastException ignored) {
			// This exception is expected...
		}
	}

	@Test
	public void noSwapOnReqByEcsWhenN4InitiatorAllowed() {
		LoadSwapRequestByEcs loadSwapRequest = new LoadSwapRequestByEcs("EcsSwapReq", "VvId", "QcName", 1L, "Unit1",
				2L, "Unit2", 3L, "Unit3", 4L, "Unit4");

		// The handler keeps its default allowed initiator of N4, so an ECS request must not
		// trigger a swap.
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler();

		assertFalse(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
	}

	@Test
	public void swapOnReqByEcsWhenEcsInitiatorAllowed() {
		LoadSwapRequestByEcs loadSwapRequest = new LoadSwapRequestByEcs("EcsSwapReq", "VvId", "QcName", 1L, "Unit1",
				2L, "Unit2", 3L, "Unit3", 4L, "Unit4");

		// Once ECS is the allowed initiator, the same request triggers a swap and selects the ECS
		// strategy and the ECS event recorder.
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler().setAllowedSwapInitiator(LoadSwapInitiator.ECS);

		assertTrue(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));

		IFlexibleLoadSwapStrategy strategy = swapHandler.determineLoadSwapStrategy(loadSwapRequest);
		assertEquals(LoadSwapRequestedByEcsStrategy.class.getName(), strategy.getClass().getName());
		ILoadSwapEventRecorder recorder = strategy.getLoadSwapEventRecorder(loadSwapRequest, Collections.emptyList());
		assertEquals(LoadSwapByEcsEventRecorder.class.getName(), recorder.getClass().getName());
	}

	@Test
	public void noSwapOnReqByN4WhenEcsInitiatorAllowed() {
		WorkInstruction wi = createNiceMock(WorkInstruction.class);
		LoadSwapRequestByN4 loadSwapRequest = createMockBuilder(LoadSwapRequestByN4.class)
				.addMockedMethod("getWorkInstruction")
				.createMock();
		// The WI is still fetched from the request, but with only ECS allowed the N4 request must
		// be refused.
		expect(loadSwapRequest.getWorkInstruction()).andReturn(wi).once();

		replay(wi, loadSwapRequest);
		BaseFlexibleLoadSwapHandler swapHandler = new TestFlexibleLoadSwapHandler().setAllowedSwapInitiator(LoadSwapInitiator.ECS);
		assertFalse(swapHandler.shouldTriggerLoadSwap(loadSwapRequest));
	}

	/**
	 * An inner subclass that overrides the eligibility hook and the configuration hook; its
	 * setters return this so a test can configure it in the same expression that creates it.
	 */
	class TestFlexibleLoadSwapHandler extends BaseFlexibleLoadSwapHandler {
		@Override
		protected boolean isLoadSwapRequiredForWi(@NotNull WorkInstruction inWi) {
			// A null shortcut means no override, and the real check in the base class runs on the
			// WI.
			if (_isLoadSwapRequiredForWiShortcut == null) {
				return super.isLoadSwapRequiredForWi(inWi);
			}

			return _isLoadSwapRequiredForWiShortcut;
		}

		@Override
		protected IFlexibleLoadSwapConfiguration getLoadSwapConfig() {
			// A new configuration is built on every call from the current field, so a setter
			// called after construction takes effect on the next call.
			return new TestLoadSwapConfiguration(_allowedSwapInitiator);
		}

		TestFlexibleLoadSwapHandler setIsLoadSwapRequiredForWiShortcut(boolean inIsLoadSwapRequiredForWiShortcut) {
			_isLoadSwapRequiredForWiShortcut = inIsLoadSwapRequiredForWiShortcut;
			return this;
		}

		TestFlexibleLoadSwapHandler setAllowedSwapInitiator(LoadSwapInitiator inAllowedSwapInitiator) {
			_allowedSwapInitiator = inAllowedSwapInitiator;
			return this;
		}

		/**
		 * Boxed Boolean so that null can mean "use the real check" rather than a forced true or
		 * false.
		 */
		private Boolean _isLoadSwapRequiredForWiShortcut;
		/**
		 * N4 by default, which is why ECS requests are refused unless a test calls
		 * setAllowedSwapInitiator.
		 */
		private LoadSwapInitiator _allowedSwapInitiator = LoadSwapInitiator.N4;
	}

	/**
	 * Returns a fixed allowed initiator and inherits every other setting from
	 * BaseLoadSwapConfiguration.
	 */
	class TestLoadSwapConfiguration extends BaseLoadSwapConfiguration {
		TestLoadSwapConfiguration(LoadSwapInitiator inAllowedSwapInitiator) {
			_allowedSwapInitiator = inAllowedSwapInitiator;
		}

		@Override
		public LoadSwapInitiator getAllowedSwapInitiator() {
			return _allowedSwapInitiator;
		}

		private LoadSwapInitiator _allowedSwapInitiator;
	}
}
