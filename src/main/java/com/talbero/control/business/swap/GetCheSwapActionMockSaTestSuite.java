package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.CheSwapAgvDispatchAction;
import com.talbero.control.portal.dispatch.AbstractCheDispatchSolveStrategy;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.LogUtils;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * Exercises getCheSwapAction of the Groovy dispatch strategy with EasyMock mocks for the Che, the
 * CheSwap, its work assignments and the control finder. The mocks are default (not nice) mocks, so
 * any call the strategy makes that a test did not record fails the test, and verify fails if an
 * atLeastOnce expectation was never met.
 */
public class GetCheSwapActionMockSaTestSuite extends TestCase {
	private static final String CHE_DISPATCHER_SOLVE_STRATEGY_PATH = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
	/**
	 * Must match what the finder mock is keyed on, because findActiveSwapForFromOrToChe is
	 * expected only with this gkey.
	 */
	private static final long CHE_GKEY = 1L;
	/**
	 * Shared by the config provider's timeout and every shouldTimeout(SWAP_TIMEOUT) expectation.
	 * If the two differ, the strategy calls shouldTimeout with an argument no expectation matches,
	 * and every test fails.
	 */
	private static final int SWAP_TIMEOUT = 600;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Turns on TRACE output for the dispatch extension package while these tests run.
		LogUtils.setLogLevel("com.talbero.extension.dispatch.auto", Level.TRACE);
	}

	public void testAgvSwapNotAllowed() throws Exception {
		// Only isAgvLoadSwapAtAscAllowed is mocked. Because it returns false, the strategy has to
		// stop before it needs a che or a finder, which is why a null che is passed.
		GroovyHelper helper = GroovyHelper.create(CHE_DISPATCHER_SOLVE_STRATEGY_PATH, "isAgvLoadSwapAtAscAllowed");

		helper.expect("isAgvLoadSwapAtAscAllowed").andReturn(false).atLeastOnce();

		helper.replay();
		invokeFindMethodAndAssertOnCheSwapAction(helper, null, "swapping is disallowed; action should be ignore", "IGNORE", null);
		helper.verify();

	}

	public void testNoActiveSwaps() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		//have the control finder return null
		IControlFinder mockFinder = createMockControlFinder(null);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObject(mockFinder);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, mockFinder);
		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "no active CheSwaps should exist; action should be ignore", "IGNORE", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, mockFinder);
	}


	public void testToCheOldWaStatusNotRejected() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		CheSwap activeSwap = createMockCheSwap();

		// Only the to-che old WA is recorded here, so the strategy must check it before the
		// from-che old WA. Reading getCswFromCheOldWa first would be an unexpected call.
		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.ABORTED);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObject(mockFinder);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, toCheOldWa, mockFinder);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the to che old WA status is not REJECTED; action should be wait", "WAIT", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, toCheOldWa, mockFinder);

	}

	public void testFromCheOldWaStatusNotRejected() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		CheSwap activeSwap = createMockCheSwap();

		// The to-che old WA is REJECTED, so the check moves on to the from-che old WA. Its ABORTED
		// status must still give WAIT.
		WorkAssignment fromCheOldWa = createMockFromCheOldWa(activeSwap, WaStatusEnum.ABORTED);

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObject(mockFinder);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the from che old WA status is not REJECTED; action should be wait", "WAIT", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa);

	}

	/**
	 * For the DISPATCH case
	 */
	public void testFromCheOldWaIsNull() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		//battery status check
		EasyMock.expect(mockChe.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.GREEN).atLeastOnce();

		CheSwap activeSwap = createMockCheSwap();

		//fromchenewwa is null now too - never assigned by agv dispatch
		EasyMock.expect(activeSwap.getCswFromCheOldWa()).andReturn(null).atLeastOnce();
		// Neither from-che WA exists. The swap must still dispatch the to-che new WA for the che
		// under test.
		EasyMock.expect(activeSwap.getCswFromCheNewWa()).andReturn(null).atLeastOnce();

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheNewWa = createMockToCheNewWa(activeSwap, WaStatusEnum.PENDING_DISPATCH, mockChe, true);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObject(mockFinder);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, mockFinder, toCheOldWa, toCheNewWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the to che new wa should have been returned in the dispatch action", "DISPATCH", toCheNewWa);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, mockFinder, toCheOldWa);

	}


	public void testFromCheNewWaStatusNotPendingDispatchWaAborted() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		CheSwap activeSwap = createMockCheSwap();

		WorkAssignment fromCheOldWa = createMockFromCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		// The from-che new WA is ACCEPTED rather than PENDING_DISPATCH. The outcome then depends
		// only on the stubbed isWorkAssignmentAbortedOrRejected: true here gives ABORT.
		WorkAssignment fromCheNewWa = createMockFromCheNewWa(activeSwap, WaStatusEnum.ACCEPTED, mockChe, true);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObjectWithWa(mockFinder, fromCheNewWa, true);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, fromCheNewWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the from che new WA status is not pending dispatch; action should be abort", "ABORT", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, fromCheNewWa);

	}

	public void testFromCheNewWaStatusNotPendingDispatchWaNotAborted() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		CheSwap activeSwap = createMockCheSwap();

		WorkAssignment fromCheOldWa = createMockFromCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment fromCheNewWa = createMockFromCheNewWa(activeSwap, WaStatusEnum.ACCEPTED, mockChe, true);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObjectWithWa(mockFinder, fromCheNewWa, false);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, fromCheNewWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the from che new WA status is not pending dispatch; action should be ignore", "IGNORE", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, fromCheNewWa);

	}

	public void testToCheNewWaStatusNotPendingDispatchWaAborted() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		CheSwap activeSwap = createMockCheSwap();

		WorkAssignment fromCheOldWa = createMockFromCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		// A separate Che, not mockChe, so the che under test is the to-che side of the swap.
		EasyMock.expect(activeSwap.getCswFromChe()).andReturn(new Che()).atLeastOnce();

		// No expectations are recorded on this mock, so any call the strategy makes on the
		// from-che new WA fails the test.
		WorkAssignment fromCheNewWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(activeSwap.getCswFromCheNewWa()).andReturn(fromCheNewWa).atLeastOnce();

		WorkAssignment toCheNewWa = createMockToCheNewWa(activeSwap, WaStatusEnum.ACCEPTED, mockChe, true);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObjectWithWa(mockFinder, toCheNewWa, true);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, toCheNewWa, fromCheNewWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the to che new WA status is not pending dispatch; action should be abort", "ABORT", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, toCheNewWa, fromCheNewWa);

	}

	public void testToCheNewWaStatusNotPendingDispatchWaNotAborted() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		CheSwap activeSwap = createMockCheSwap();

		WorkAssignment fromCheOldWa = createMockFromCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		EasyMock.expect(activeSwap.getCswFromChe()).andReturn(new Che()).atLeastOnce();

		WorkAssignment fromCheNewWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(activeSwap.getCswFromCheNewWa()).andReturn(fromCheNewWa).atLeastOnce();

		// Status reads are optional here because the stubbed aborted-or-rejected check decides the
		// result.
		WorkAssignment toCheNewWa = createMockToCheNewWa(activeSwap, WaStatusEnum.ACCEPTED, mockChe, false);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObjectWithWa(mockFinder, toCheNewWa, false);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, toCheNewWa, fromCheNewWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the to che new WA status is not pending dispatch; action should be ignore", "IGNORE", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, toCheNewWa, fromCheNewWa);

	}

	public void testFromCheNewWaAndToCheNewWaAreNull() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		CheSwap activeSwap = createMockCheSwap();

		WorkAssignment fromCheOldWa = createMockFromCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		//from and to chenewwas are always assigned by agv dispatch. if they are null, abort
		WorkAssignment fromCheNewWa = null;
		EasyMock.expect(activeSwap.getCswFromCheNewWa()).andReturn(fromCheNewWa).atLeastOnce();

		WorkAssignment toCheNewWa = null;
		EasyMock.expect(activeSwap.getCswToCheNewWa()).andReturn(toCheNewWa).atLeastOnce();

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObject(mockFinder);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the to che and from che objects are null; action should be abort", "ABORT", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa);

	}

	public void testToCheBatteryStatusIsRed() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		//battery status check
		EasyMock.expect(mockChe.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.RED).atLeastOnce();

		CheSwap activeSwap = createMockCheSwap();

		WorkAssignment fromCheOldWa = createMockFromCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheNewWa = createMockToCheNewWa(activeSwap, WaStatusEnum.PENDING_DISPATCH, mockChe, true);

		// Belongs to another che, and its status read is optional. Only the to-che side decides
		// the outcome here.
		WorkAssignment fromCheNewWa = createMockFromCheNewWa(activeSwap, WaStatusEnum.PENDING_DISPATCH, new Che(), false);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObject(mockFinder);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, toCheNewWa, fromCheNewWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the to che battery status is RED; action should be abort", "ABORT", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, toCheNewWa, fromCheNewWa);

	}

	public void testFromCheBatteryStatusIsRed() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		//battery status check
		EasyMock.expect(mockChe.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.RED).atLeastOnce();

		CheSwap activeSwap = createMockCheSwap();

		WorkAssignment fromCheOldWa = createMockFromCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		// This time mockChe is the from-che, so the RED battery applies to the from side.
		WorkAssignment fromCheNewWa = createMockFromCheNewWa(activeSwap, WaStatusEnum.PENDING_DISPATCH, mockChe, true);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObject(mockFinder);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, fromCheNewWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the from che battery status is RED; action should be abort", "ABORT", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, fromCheNewWa);

	}

	public void
	testSuccessCaseForToChe() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		//battery status check
		EasyMock.expect(mockChe.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.GREEN).atLeastOnce();

		CheSwap activeSwap = createMockCheSwap();

		WorkAssignment fromCheOldWa = createMockFromCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		// mockChe is the to-che, so the to-che new WA is the one dispatched.
		WorkAssignment toCheNewWa = createMockToCheNewWa(activeSwap, WaStatusEnum.PENDING_DISPATCH, mockChe, true);

		//this 'should' be aborted, but the method hasn't even gotten there yet
		WorkAssignment fromCheNewWa = createMockFromCheNewWa(activeSwap, WaStatusEnum.PENDING_DISPATCH, new Che(), false);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObject(mockFinder);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, toCheNewWa, fromCheNewWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the to che new wa should have been returned in the dispatch action", "DISPATCH", toCheNewWa);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, toCheNewWa, fromCheNewWa);

	}

	public void testSuccessCaseForFromChe() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		//battery status check
		EasyMock.expect(mockChe.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.GREEN).atLeastOnce();

		CheSwap activeSwap = createMockCheSwap();

		WorkAssignment fromCheOldWa = createMockFromCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		WorkAssignment toCheOldWa = createMockToCheOldWa(activeSwap, WaStatusEnum.REJECTED);

		//this will be returned
		WorkAssignment fromCheNewWa = createMockFromCheNewWa(activeSwap, WaStatusEnum.PENDING_DISPATCH, mockChe, true);

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObject(mockFinder);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, fromCheNewWa);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "The from che new wa should have been returned", "DISPATCH", fromCheNewWa);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, fromCheOldWa, mockFinder, toCheOldWa, fromCheNewWa);

	}

	/**
	 * one time call for checking the timeout, reporting it, and returning the abort dispatch action
	 */
	public void testAbortDueToTimeout() throws Exception {
		//<editor-fold desc="Setup">
		Che mockChe = createMockCheObject();

		// Built directly rather than through createMockCheSwap, so shouldTimeout can return true.
		// No WA getters are recorded, so the strategy must return on timeout before it reads any
		// WA.
		CheSwap activeSwap = EasyMock.createMock(CheSwap.class);

		// once(): the timeout is checked a single time per call.
		EasyMock.expect(activeSwap.shouldTimeout(SWAP_TIMEOUT)).andReturn(true).once();

		// EasyMock does not record toString on a mock, so this only supplies a fixed description
		// string and adds no expectation.
		EasyMock.expect(activeSwap.describeCheSwap()).andReturn(activeSwap.toString()).once();

		EasyMock.expect(activeSwap.composeAbortOnTimeoutMsg()).andReturn("Timed out").once();

		//have the control finder return the mock activeSwap
		IControlFinder mockFinder = createMockControlFinder(activeSwap);

		//this is our groovy class that will invoke getCheSwapAction
		GroovyHelper helper = createCheDispatcherGroovyMockObject(mockFinder);

		//put the mock in replay mode
		helper.replay();
		EasyMock.replay(mockChe, activeSwap, mockFinder);

		//</editor-fold>

		invokeFindMethodAndAssertOnCheSwapAction(helper, mockChe, "the swap has timed out; action should be abort", "ABORT", null);

		//this will check if all mocks were called as setup
		helper.verify();
		EasyMock.verify(mockChe, activeSwap, mockFinder);

	}

	/**
	 * sets the current held swap status, stubs call to update status, and capture/return the captured object to be checked
	 */
	private Capture<CheSwapStatusEnum> mockCheSwapStatus(@NotNull CheSwap inActiveSwap, @NotNull CheSwapStatusEnum inCurrentStatusEnum) {
		EasyMock.expect(inActiveSwap.getCswStatus()).andReturn(inCurrentStatusEnum).atLeastOnce();
		Capture<CheSwapStatusEnum> acceptedStatus = new Capture<CheSwapStatusEnum>();
		inActiveSwap.updateStatus(EasyMock.capture(acceptedStatus));
		return acceptedStatus;

	}

	/**
	 * stubs out creation of the tochenewwa, its status, and the held toChe
	 */
	private WorkAssignment createMockToCheNewWa(@NotNull CheSwap inActiveSwap, @NotNull WaStatusEnum inStatusEnum, @NotNull Che inChe, boolean inVerifyStatusEnum) {
		// Also records getCswToCheNewWa on the swap, so the swap must not be replayed before this
		// helper runs.
		WorkAssignment toCheNewWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(inActiveSwap.getCswToCheNewWa()).andReturn(toCheNewWa).atLeastOnce();
		// With atLeastOnce the strategy is required to read the status. With anyTimes it may skip
		// the read, which is used where another branch decides first.
		if (inVerifyStatusEnum) {
			EasyMock.expect(toCheNewWa.getWorkassignmentStatusEnum()).andReturn(inStatusEnum).atLeastOnce();
		}
		else {
			EasyMock.expect(toCheNewWa.getWorkassignmentStatusEnum()).andReturn(inStatusEnum).anyTimes();
		}
		// Ties the WA to the given che. Passing mockChe makes the che under test the to-che, while
		// any other Che makes it a different che.
		EasyMock.expect(inActiveSwap.getCswToChe()).andReturn(inChe).atLeastOnce();

		return toCheNewWa;
	}

	/**
	 * stubs out creation of the fromchenewwa, its status, and the held fromChe
	 */
	private WorkAssignment createMockFromCheNewWa(@NotNull CheSwap inActiveSwap, @NotNull WaStatusEnum inStatusEnum, @NotNull Che inChe, boolean inVerifyStatusEnum) {
		WorkAssignment fromCheNewWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(inActiveSwap.getCswFromCheNewWa()).andReturn(fromCheNewWa).atLeastOnce();
		if (inVerifyStatusEnum) {
			EasyMock.expect(fromCheNewWa.getWorkassignmentStatusEnum()).andReturn(inStatusEnum).atLeastOnce();
		}
		else {
			EasyMock.expect(fromCheNewWa.getWorkassignmentStatusEnum()).andReturn(inStatusEnum).anyTimes();
		}
		// Same rule as the to side: passing mockChe makes the che under test the from-che.
		EasyMock.expect(inActiveSwap.getCswFromChe()).andReturn(inChe).atLeastOnce();
		return fromCheNewWa;
	}

	/**
	 * stubs out the creation of the fromcheoldwa
	 */
	private WorkAssignment createMockFromCheOldWa(@NotNull CheSwap inActiveSwap, @NotNull WaStatusEnum inStatusEnum) {
		WorkAssignment fromCheOldWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(inActiveSwap.getCswFromCheOldWa()).andReturn(fromCheOldWa).atLeastOnce();
		// atLeastOnce: the strategy is required to read the old WA's status in every test that
		// uses this helper.
		EasyMock.expect(fromCheOldWa.getWorkassignmentStatusEnum()).andReturn(inStatusEnum).atLeastOnce();
		return fromCheOldWa;
	}

	/**
	 * stubs out the creation of the tocheoldwa
	 */
	private WorkAssignment createMockToCheOldWa(@NotNull CheSwap inActiveSwap, @NotNull WaStatusEnum inStatusEnum) {
		WorkAssignment toCheOldWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(inActiveSwap.getCswToCheOldWa()).andReturn(toCheOldWa).atLeastOnce();
		EasyMock.expect(toCheOldWa.getWorkassignmentStatusEnum()).andReturn(inStatusEnum).atLeastOnce();
		return toCheOldWa;
	}

	/**
	 * stubs out method calls on the mock che object
	 */
	private Che createMockCheObject() {
		Che mockChe = EasyMock.createMock(Che.class);
		// Every call with a che must look up the swap by this gkey, so the che is expected to be
		// read at least once.
		EasyMock.expect(mockChe.getCheGkey()).andReturn(CHE_GKEY).atLeastOnce();
		return mockChe;
	}

	/**
	 * stubs out anytimes call on shouldTimeout and describeCheSwap
	 */
	private CheSwap createMockCheSwap() {
		CheSwap swap = EasyMock.createMock(CheSwap.class);

		// Returns false so the swap is never timed out here. anyTimes covers paths that read it
		// any number of times.
		EasyMock.expect(swap.shouldTimeout(SWAP_TIMEOUT)).andReturn(false).anyTimes();
		// The description value is fixed at record time from the mock's own toString.
		EasyMock.expect(swap.describeCheSwap()).andReturn(swap.toString()).anyTimes();

		return swap;
	}

	/**
	 * stubs out finding a Swap
	 */
	private IControlFinder createMockControlFinder(CheSwap inCheSwap) {
		IControlFinder mockControlFinder = EasyMock.createMock(IControlFinder.class);
		// A null argument stands for no active swap, which must give IGNORE.
		EasyMock.expect(mockControlFinder.findActiveSwapForFromOrToChe(CHE_GKEY)).andReturn(inCheSwap).atLeastOnce();
		return mockControlFinder;
	}

	/**
	 * invokes getCheSwapAction and asserts on whether the action is what it's expected to be
	 *
	 * @param inExpectedAction    (ABORT, DISPATCH, IGNORE or WAIT)
	 */
	private void invokeFindMethodAndAssertOnCheSwapAction(GroovyHelper inHelper, Che inChe, String inAssertMessage, String inExpectedAction, WorkAssignment inExpectedWorkAssignment) {
		//have groovy invoke the method we're testing
		CheSwapAgvDispatchAction cheSwapAction = (CheSwapAgvDispatchAction) inHelper.invokeMethod("getCheSwapAction", inChe);
		assertNotNull(inAssertMessage, cheSwapAction);
		// Compared with equals, so for mocks the action must carry the very WA instance the test
		// expects.
		assertEquals(inAssertMessage, inExpectedAction, cheSwapAction.getAction());
		assertEquals(inAssertMessage, inExpectedWorkAssignment, cheSwapAction.getWorkAssignment());

		if ("ABORT" == cheSwapAction.getAction()) {
			String reason = cheSwapAction.getReason();
			// An abort result with a null or empty reason fails the test.
			assertFalse("a reason should have been included", reason == null || reason.isEmpty());
		}

	}

	/**
	 * creates the GroovyHelper object for a test CheDispatcherSolveStrategy
	 */
	private GroovyHelper createCheDispatcherGroovyMockObject(IControlFinder inMockControlFinder) {
		//this is our groovy class that will invoke getCheSwapAction as we have to test it in groovy
		GroovyHelper helper = GroovyHelper.create(CHE_DISPATCHER_SOLVE_STRATEGY_PATH, "getControlFinder", "describeWa");

		// Every call with a che must obtain the finder through this method, so it is expected at
		// least once.
		helper.expect("getControlFinder").andReturn(inMockControlFinder).atLeastOnce();

		// Returns a fixed description for any WA so describing never touches the WA mocks.
		// anyTimes because not every path describes a WA.
		helper.expect("describeWa", EasyMock.anyObject()).andReturn("abc").anyTimes();

		//inject the mock config provider so it can be read
		AbstractCheDispatchSolveStrategy cheDispatcher = (AbstractCheDispatchSolveStrategy) helper.as(AbstractCheDispatchSolveStrategy.class);
		// Sets the field directly, so the strategy sees swapping enabled and the SWAP_TIMEOUT that
		// the shouldTimeout expectations use.
		InvokerHelper.setAttribute(cheDispatcher, "_configProvider", new ConfigProviderWithAgvSwapOn());

		return helper;
	}

	/**
	 * creates the GroovyHelper object for a test CheDispatcherSolveStrategy, also stubbing isWorkAssignmentAbortedOrRejected for the given wa
	 */
	private GroovyHelper createCheDispatcherGroovyMockObjectWithWa(IControlFinder inMockControlFinder, @NotNull WorkAssignment inWa, boolean inIsWaAbortedOrRejectedReturn) {
		//this is our groovy class that will invoke getCheSwapAction as we have to test it in groovy
		GroovyHelper helper = GroovyHelper.create(CHE_DISPATCHER_SOLVE_STRATEGY_PATH, "getControlFinder", "describeWa", "isWorkAssignmentAbortedOrRejected");

		helper.expect("getControlFinder").andReturn(inMockControlFinder).atLeastOnce();

		helper.expect("describeWa", EasyMock.anyObject()).andReturn("abc").anyTimes();

		// Matches only this WA (by equals). The strategy is required to call it at least once, and
		// a call with any other WA is unexpected.
		helper.expect("isWorkAssignmentAbortedOrRejected", inWa).andReturn(inIsWaAbortedOrRejectedReturn).atLeastOnce();

		//inject the mock config provider so it can be read
		AbstractCheDispatchSolveStrategy cheDispatcher = (AbstractCheDispatchSolveStrategy) helper.as(AbstractCheDispatchSolveStrategy.class);
		InvokerHelper.setAttribute(cheDispatcher, "_configProvider", new ConfigProviderWithAgvSwapOn());

		return helper;
	}

	/**
	 * extension of TestCheDispatchConfigurationProvider to turn swap on and supply a timeout
	 */
	protected static class ConfigProviderWithAgvSwapOn extends TestCheDispatchConfigurationProvider {

		@Override
		public boolean isAgvLoadSwapAtAscAllowed() {
			return true;
		}

		@Override
		public int getAgvLoadSwapAtAscTimeoutSeconds() {
			return SWAP_TIMEOUT;
		}
	}
}
