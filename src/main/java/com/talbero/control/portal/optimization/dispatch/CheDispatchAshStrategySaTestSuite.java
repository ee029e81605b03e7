/*
 * Exercises the carry-equipment dispatcher under the ASH strategy, checking when a pre-dispatched
 * receive work assignment is released depending on where the container sits and which solve
 * context the dispatcher runs with. Each test loads a yard model, builds job data in short
 * sessions at yard 1111, pre-dispatches a carrier work assignment with job step projections, runs
 * the dispatcher, then opens a new session to read the status. An UNKNOWN status is taken as
 * dispatched, while a pending-dispatch state means the dispatcher held the assignment back. The
 * two cleanup tests leave a work assignment without its work instruction and expect a cancel
 * request to appear on the CHE reset event queue. Work assignments cross sessions only as gkeys
 * and are hydrated again in the session that checks them.
 */
package com.talbero.control.portal.optimization.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.taskhandlers.qc.AhtTargetLockedHandler;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.portal.dispatch.DefaultCheDispatchConfigurationProvider;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/**
 * Test Dispatch ASH strategy for SUPER_ATOM
 *
 */
public class CheDispatchAshStrategySaTestSuite extends BaseAgvDispatchTestCase {

	/**
	 * Named flags for the shared setup helpers; the TZ pair feeds setupInterBlockData and the
	 * backreach pair feeds the discharge helper, so both true constants behave alike, as do both
	 * false ones.
	 */
	private final static boolean MOVE_CTR_TO_TZ = true;
	private final static boolean DO_NOT_MOVE_CTR_TO_TZ = false;
	private final static boolean MOVE_CTR_TO_BACKREACH = true;
	private final static boolean DO_NOT_MOVE_CTR_TO_BACKREACH = false;

	/**
	 * Test suite constructor.
	 * @param inS
	 */
	public CheDispatchAshStrategySaTestSuite(@NotNull final String inS) {

		super(inS);
	}

	/**
	 * TestCase override.
	 *
	 * @throws Exception passed through.  Causes test failure.
	 */
	@Override
	public void setUp() throws Exception {
		// Base setup runs first so the yard session used on the next line is available.
		super.setUp();
		// Clears the live positionable cache for the thread's yard inside its own session;
		// throwIfError turns any failure in the runnable into a test failure.
		sessionForYard1111().invokeRunnable(
				() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
	}

	// ============== BEGIN: Inter-Block =====================================

	// DISPATCH -- PRIME TEST CASE
	public void testDispatchPickCtrNotInTzPrefetchEnabled() throws BizViolation {

		final String yardModel = "1261071";
		changeModelForYard1111(yardModel);

		// Container left in the yard block; with the default dispatch run the carry work
		// assignment is still expected to be dispatched.
		assertDispatchPickCtrWithPrefetchEnabled(DO_NOT_MOVE_CTR_TO_TZ);
	}

	// DISPATCH -- unit arrived in TZ
	public void testDispatchPickCtrInTzPrefetchEnabled() throws BizViolation {

		final String yardModel = "1261072";
		changeModelForYard1111(yardModel);

		// Same flow, but the container is moved into the TZ before the dispatcher runs.
		assertDispatchPickCtrWithPrefetchEnabled(MOVE_CTR_TO_TZ);
	}

	/**
	 * Setup ctr of different location type and assert the ash is dispatched
	 *
	 * @param inCtrInTz - flag saying whether to put ctr in tz or not
	 * @throws BizViolation
	 */
	private void assertDispatchPickCtrWithPrefetchEnabled(final boolean inCtrInTz) throws BizViolation {

		TlsInterblockJobTestData ibData = TlsInterblockJobTestData.getTestData();

		// Setup the entities for inter-block test case
		setupInterBlockData(ibData, inCtrInTz);

		// The two-argument call runs the dispatcher without a custom solve context, unlike
		// runCheDispatcherWithPrefetchDisabled.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		// Assert that carry wa is dispatched
		assertCarryWaDispatched(ibData);
	}


	public void testDispatchPickCtrNotInTzPrefetchDisabled() throws BizViolation {

		final String yardModel = "1261073";
		changeModelForYard1111(yardModel);

		TlsInterblockJobTestData ibData = TlsInterblockJobTestData.getTestData();

		// Setup inter-block entities, ctrs in yard
		Serializable carryWaGkey = setupInterBlockData(ibData, DO_NOT_MOVE_CTR_TO_TZ);

		// Run the dispatcher
		runCheDispatcherWithPrefetchDisabled();

		// Assert that carry wa was not dispatched
		assertWaInPendingDispatchState(carryWaGkey);
	}

	public void testDispatchPickCtrInTzPrefetchDisabled() throws BizViolation {

		final String yardModel = "1261074";
		changeModelForYard1111(yardModel);

		TlsInterblockJobTestData ibData = TlsInterblockJobTestData.getTestData();

		// Container already in the TZ, so the same run that held back the previous case is
		// expected to dispatch here.
		setupInterBlockData(ibData, MOVE_CTR_TO_TZ);

		runCheDispatcherWithPrefetchDisabled();

		assertCarryWaDispatched(ibData);
	}

	// ============== END: Inter-Block =====================================

	// ============== BEGIN: Vessel Discharge ==============================
	public void testDispatchPickCtrOnVesselPrefetchDisabled() throws BizViolation {

		final String yardModel = "1261075";
		changeModelForYard1111(yardModel);

		// Container stays on the vessel; the carry assignment is still expected to dispatch.
		assertDispatchPickDischargeWithPrefetchDisabled(DO_NOT_MOVE_CTR_TO_BACKREACH);
	}

	public void testDispatchPickCtrAtBackreachPrefetchDisabled() throws BizViolation {

		final String yardModel = "1261076";
		changeModelForYard1111(yardModel);

		// Container is brought to the QC lane first; dispatch is expected as well.
		assertDispatchPickDischargeWithPrefetchDisabled(MOVE_CTR_TO_BACKREACH);
	}

	private void assertDispatchPickDischargeWithPrefetchDisabled(final boolean inMoveCtrToBr) throws BizViolation {

		TlsVesselDischargeJobTestData dischargeData = TlsVesselDischargeJobTestData.getTestData();

		startHibernateAtYard1111();
		// Reset runs in its own session, which ends before the pre-dispatch session begins.
		dischargeData.reset();
		endHibernate();

		startHibernateAtYard1111();
		preDispatchAgv(dischargeData.getCarryChe(), dischargeData.getCarryWi());

		// Dispatching and completing the QC move puts the known container in the QC lane before
		// the dispatcher sees the carry assignment.
		if (inMoveCtrToBr) {
			dischargeData.completeQcMoveKnownCtrFromVesselToQcLane(dischargeData.dispatchQcMove());
		}

		endHibernate();

		runCheDispatcherWithPrefetchDisabled();

		// Both discharge cases end with the same dispatched-status check.
		assertCarryWaDispatched(dischargeData);
	}

	public void testDispatchPickTwinPrefetchDisabled() throws BizViolation {
		final String yardModel = "1261077";
		changeModelForYard1111(yardModel);
		startHibernateAtYard1111();
		// Twin load: the ASH waits at the TZ with one work assignment holding both twin work
		// instructions, and the dispatcher runs three times, before any ASC move, after the first
		// and after the second.
		TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

		twinLoadData.reset();
		// Position the ASH at TZ
		AgvTestUtils.positionAhtAtTz(twinLoadData.getCarryChe(), twinLoadData.getOrigin1AscBlockTzName());

		endHibernate();
		startHibernateAtYard1111();

		// The gkey is captured so the assignment can be hydrated again after this session ends.
		WorkAssignment wa = preDispatchAgv(twinLoadData.getCarryChe(), twinLoadData.getCarryWi1(), twinLoadData.getCarryWi2());
		Serializable waGkey = wa.getWorkassignmentGkey();

		endHibernate();
		runCheDispatcherWithPrefetchDisabled();

		// No container has been moved yet, so the twin assignment stays pending.
		assertWaInPendingDispatchState(waGkey);

		startHibernateAtYard1111();

		twinLoadData.performAscMove(twinLoadData.getUyv1(), twinLoadData.getFetchChe1());

		endHibernate();
		runCheDispatcherWithPrefetchDisabled();

		// Only one of the two twin containers has been moved; the assignment is still expected to
		// be pending.
		assertWaInPendingDispatchState(waGkey);

		startHibernateAtYard1111();

		twinLoadData.performAscMove(twinLoadData.getUyv2(), twinLoadData.getFetchChe1());

		endHibernate();

		runCheDispatcherWithPrefetchDisabled();
		startHibernateAtYard1111();

		// After both ASC moves the reloaded assignment is expected to be dispatched.
		wa = WorkAssignment.hydrate(waGkey);
		assertEquals("Work assignment not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	// ============== END: Vessel Discharge ================================

	public void testCleanupOrphanWaOfWi() throws Exception {
		TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
		// AtomicLong serves as a holder because the lambdas can only capture effectively final
		// locals.
		final AtomicLong waGKey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			loadData.reset();
			// Position the ASH at TZ
			AgvTestUtils.positionAhtAtTz(loadData.getCarryChe(), loadData.getOriginTzName());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = loadData.dispatchCarryWi();
			waGKey.set(wa.getWorkassignmentGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = loadData.getCarryWi();
			// Clearing the ITV work assignment on the work instruction leaves that assignment
			// without a work instruction.
			wi.updateWiItvWorkAssignment(null);
		}).throwIfError();

		// The queue is obtained before the run so the reset event published during it can be read
		// afterwards.
		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		runCheDispatchProblem();

		// Expects a cancel request for the assignment whose work instruction was cleared.
		assertCancelRequestedForWa(eventBlockingQueue, waGKey.get());
	}

	public void testCleanupOrphanActiveWaOfWi() throws Exception {
		String ash2Name = "SH02";
		String cntr2 = "TEST1434002";

		TlsVesselDischargeJobTestData testData1 = TlsVesselDischargeJobTestData.getTestData();
		// A second discharge job for another ASH, built from the default data with overridden
		// container, ASH name and the value 200.
		TlsVesselDischargeJobTestData testData2 = TlsVesselDischargeJobTestData.getDefaultDataWithOverrides(cntr2, "030184",
																											"A09A04.A", ash2Name, 200L);

		sessionForYard1111().invokeRunnable(() -> {
			// Purging all AHTs first leaves only the carriers created by this test.
			ControlTestUtils.purgeAllAhts();
			testData1.reset();
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			// Gives the second job its own QC reference, here "TEST1434002_200_REF".
			testData2.setQcRefId(cntr2 + "_200_REF");
			Che ash2 = ControlTestUtils.initAhtChe(ash2Name, CheKindEnum.ASH);
			assertNotNull(ash2);
			// The second job shares the first job's fetch and put CHEs but uses the new ASH as its
			// carrier.
			testData2.initUnits(testData1.getFetchCheGkey(), ash2.getCheGkey(), testData1.getPutCheGkey());
		}).throwIfError();

		// Single-element arrays hold gkeys written inside one lambda and read in later ones.
		Serializable[] receiveWaGkey1 = new Serializable[1];
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment qcWa = testData1.dispatchQcMove();
			testData1.completeQcMoveKnownCtrFromVesselToQcLane(qcWa);
			WorkAssignment ashWa = testData1.dispatchCarryWi();
			receiveWaGkey1[0] = ashWa.getWorkassignmentGkey();
			// The first ASH reaches the QC lane and picks, making its receive assignment the one
			// locked on later.
			testData1.arriveAshAtQcLaneAndPick(qcWa, ashWa, getEciPositionFor(testData1.getLocSlotQcTz()), false);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment qcWa = testData2.dispatchQcMove();
			assertNotNull(qcWa);
			testData2.completeQcMoveKnownCtrFromVesselToQcLane(qcWa);
		}).throwIfError();

		// Manual dispatch reports problems through the message collector, so the test asserts no
		// error was collected.
		MessageCollector mc = manualDispatch(testData2.getCarryCheGkey(), testData2.getCarryWiGkey());
		assertTrue("Not expected a dispatch error ", !mc.hasError());

		Serializable[] receiveWaGkey2 = new Serializable[1];
		sessionForYard1111().invokeRunnable(() -> {

			//Back to back reach job for second WI.
			WorkAssignment itvWa2 = getControlFinder().findActiveWorkAssignmentForChe(testData2.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
			assertNotNull("Expected a ITV WA not found", itvWa2);
			WorkInstruction itvWi = getControlFinder().findWiForWa(itvWa2);
			assertNotNull("Expected WI attached to the itvWa2 ", itvWi);
			// Setting SENDING makes the second receive assignment count as active before the
			// target lock is handled.
			itvWa2.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
			receiveWaGkey2[0] = itvWa2.getWorkassignmentGkey();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			//Pick for the back to back reach ash
			WorkAssignment itvWa1 = WorkAssignment.hydrate(receiveWaGkey1[0]);
			assertNotNull(itvWa1);
			// Handles a target lock on the first ASH's assignment with the second job's unit; the
			// next session expects the second assignment to have lost its work instruction.
			new AhtTargetLockedHandler(itvWa1, new Date(), Arrays.asList(testData2.getUfv())).handleAshTargetLocked();
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {

			//Now the back to back wa2 should be cleared up
			WorkAssignment itvWa2 = WorkAssignment.hydrate(receiveWaGkey2[0]);
			assertNotNull(itvWa2);
			WorkInstruction itvWi = getControlFinder().findWiForWa(itvWa2);
			// The second assignment still exists but no longer has a work instruction, which the
			// dispatcher is expected to clean up.
			assertNull("Expected no WI attached to the itvWa2 ", itvWi);
		}).throwIfError();

		// Event distribution is turned on so the reset event published by the dispatcher can reach
		// the queue.
		EventBusTestUtils.setEventDistribution(true);

		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		assertCancelRequestedForWa(eventBlockingQueue, receiveWaGkey2[0]);
	}

	// ============== PRIVATE METHODS ======================================

	private ISolveStatusEvent runCheDispatcherWithPrefetchDisabled() {
		// Builds a solve context over the default configuration provider and passes it with
		// 120000L; the returned status event is ignored by every caller.
		final DefaultCheDispatchSolveContext solveContext = new DefaultCheDispatchSolveContext(
				new DefaultCheDispatchConfigurationProvider());
		return ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111(), 120000L, solveContext);
	}

	/**
	 * Setups entities required in inter-block data with ctr moved to TZ if required
	 *
	 * @param inTestData
	 * @param inMoveCtrToTz
	 * @return receive wa gkey
	 */
	private Serializable setupInterBlockData(final TlsInterblockJobTestData inTestData, final boolean inMoveCtrToTz) throws BizViolation {

		// Reset is committed in its own session before the pre-dispatch session starts.
		startHibernateAtYard1111();
		inTestData.reset();
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment receiveWa = preDispatchAgv(inTestData.getCarryChe(), inTestData.getCarryWi());

		// Moving to the first TZ happens in the same session as the pre-dispatch.
		if (inMoveCtrToTz) {
			inTestData.performMoveTo1stTz();
		}

		endHibernate();

		// Returns the gkey rather than the entity so callers reload it in a later session.
		return receiveWa.getWorkassignmentGkey();
	}

	private void assertCarryWaDispatched(final BaseSingleCntrMoveTestData inTestData) {

		startHibernateAtYard1111();

		// The carry assignment is read through the work instruction; UNKNOWN is the status these
		// tests take as dispatched.
		WorkAssignment receiveWa = inTestData.getCarryWaFromWi();
		assertEquals("Work assignment not dispatched", WaStatusEnum.UNKNOWN, receiveWa.getWorkassignmentStatusEnum());

		endHibernate();
	}

	@Override
	protected WorkAssignment preDispatchAgv(final Che inAht, final WorkInstruction inWi) {

		WorkAssignment wa = super.preDispatchAgv(inAht, inWi);
		// Adds job step projections stamped with the current time and the WA_PREDISPATCH reason to
		// the base pre-dispatch.
		writeJobStepProjections(wa, new Date(), JobStepRevisionReasonEnum.WA_PREDISPATCH);
		return wa;
	}

	// for the twin-load
	protected WorkAssignment preDispatchAgv(final Che inAht, final WorkInstruction inWi, final WorkInstruction inTwinWi) throws BizViolation {
		// One pending ITV_RECEIVE assignment receives both work instructions, and projections are
		// written once, after both are attached.
		WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inAht, WaMovePurposeEnum.ITV_RECEIVE);
		preDispatchWiToWa(inWi, workAssignment);
		preDispatchWiToWa(inTwinWi, workAssignment);
		writeJobStepProjections(workAssignment, new Date(), JobStepRevisionReasonEnum.WA_PREDISPATCH);
		return workAssignment;
	}

	private void preDispatchWiToWa(WorkInstruction inWi, WorkAssignment inWa) {
		// Each work instruction is pre-dispatched with TWIN_BOTH order and ROWHIGH transfer
		// locations at both ends, using the asynchronous transfer type.
		getControlManager().preDispatchUnitMoveToPendingAssignment(inWi, inWa, JobExecutionOrderEnum.TWIN_BOTH,
																   true, TransferLocationEnum.ROWHIGH,
																   QueueServerClass.getAsynchronousTransferType(),
																   TransferLocationEnum.ROWHIGH,
																   QueueServerClass.getAsynchronousTransferType());
		// The intended CHE is set to the assignment's CHE so each work instruction points at the
		// same carrier.
		inWi.updateIntendedChe(inWa.getWorkassignmentChe());
	}

	private MessageCollector manualDispatch(Serializable inCheGkey, Serializable inWiGkey) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();

		// Both gkeys are passed as strings and the last argument is null; the collector is
		// returned for the caller to check.
		getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(),
											 mc,
											 String.valueOf(inCheGkey),
											 String.valueOf(inWiGkey),
											 null
		);

		return mc;
	}
}
