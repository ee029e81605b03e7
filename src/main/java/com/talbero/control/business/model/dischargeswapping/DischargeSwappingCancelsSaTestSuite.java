package com.talbero.control.business.model.dischargeswapping;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.dispatch.CheDispatchSolveStrategySaTestSuite;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tests cancel logic for TOS-multipick where a swap occurs.
 */
public class DischargeSwappingCancelsSaTestSuite extends BaseDischSwappingTestCase {

	private String _originalBentoProcessingSetting;

	public DischargeSwappingCancelsSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		ControlTestUtils.loadSystemProvidedProblemSolutions();
		// The tests read bus events from the queue returned by getEventQueueForCheResetEvent, so
		// event distribution is switched on for the whole suite.
		EventBusTestUtils.setEventDistribution(true);
		AutomationTestUtils.disableEciFlows();
		sessionForYard1111().invokeRunnable(() -> {
			// The setting comes back as a String array, and only its first element is kept for
			// restoring in tearDown.
			String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
			_originalBentoProcessingSetting = setting[0];

			// Every test in this suite runs with the mechanism set to "N4". The previous value is
			// written back after each test.
			setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "N4");
		}).throwIfError();
	}

	@Override
	protected void tearDown() throws Exception {
		startHibernateAtYard1111();
		// This needs an open session at yard 1111, like the read in setUp. If setUp failed before
		// reading the setting, the value restored here is null.
		setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, _originalBentoProcessingSetting);
		endHibernate();

		super.tearDown();
	}

	/**
	 * Dispatch 2 discharge multi-pick AGV WIs, each on a separate AGV. Swap the discharge containers
	 * so that the WIs are executed in opposite order as assigned to the AGV.
	 * <p/>
	 * Verify that a cancellation is requested for AGV2's WI.
	 *
	 * @throws BizViolation if something goes wrong.
	 */
	public void testDischTwoSinglesDispForDiffAgvOnOneAgv() throws BizViolation, InterruptedException {
		// Gkeys pass between sessions in AtomicReferences because the lambdas can only capture
		// effectively final locals. Each session then rehydrates its own entities from the key.
		AtomicReference<Long> wa1Gkey = new AtomicReference<>();
		AtomicReference<Long> wa2Gkey = new AtomicReference<>();

		//Step 1.
		DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
		DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);

		// Step2.
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = testData1.dispatchCarryWi();
			WorkAssignment wa2 = testData2.dispatchCarryWi();

			wa1Gkey.set(wa1.getWorkassignmentGkey());
			wa2Gkey.set(wa2.getWorkassignmentGkey());
		}).throwIfError();

		// Here the queue is created after dispatch, unlike the other tests. The cancel check at
		// the end reads it.
		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = WorkAssignment.hydrate(wa1Gkey.get());

			testData1.processAgvToQcToLoad();
			// Both containers go onto AGV01. The second belongs to AGV02's WI, and that is the
			// swap.
			testData1.dischargeContainerOnAgv("AGV.AGV01.F.F");//swapping discharge load
			testData2.dischargeContainerOnAgv("AGV.AGV01.R.F");//swapping discharge load
			// wa1 is completed only after both containers are on AGV01.
			testData1.completeAgvLoadedAtQc(wa1);//completing single container load move
		}).throwIfError();

		//Step-3
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = WorkAssignment.hydrate(wa1Gkey.get());
			WorkAssignment wa2 = WorkAssignment.hydrate(wa2Gkey.get());
			WorkInstruction wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();

			assertWiLinkedToWa(wi1, wa1);
			// wi2 now hangs off wa1, so wa2 has no WI left. That is why the cancel is expected for
			// wa2.
			assertWiLinkedToWa(wi2, wa1);
			assertCheIsCarryingWis(testData1.getCarryChe(), wi1, wi2);
			assertServiceEventExistsForSwap(wa1, wa2);
		}).throwIfError();

		//Step-4
		sessionForYard1111().invokeRunnable(
				() -> _cheDispatchSolveStrategySaTestSuite.requestCancelsIfNeeded(
						getAvailableAgvMap(Arrays.asList(testData1, testData2)))).throwIfError();

		// This runs outside any session, after the cancel request's session has ended.
		assertCancelRequestedForWa(eventBlockingQueue, wa2Gkey.get());
	}

	/**
	 * Dispatch 2 discharge AGV WIs, each on a separate AGV. Swap the discharge containers so that the WIs are executed in
	 * opposite order as assigned to the AGV.
	 * <p/>
	 * Verify that there are no cancellation requests.
	 *
	 * @throws Exception if something goes wrong.
	 */
	public void testNoCancelsForBasicDischSwapping() throws Exception {

		AtomicReference<Long> wa1Gkey = new AtomicReference<>();
		AtomicReference<Long> wa2Gkey = new AtomicReference<>();

		DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
		DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);

		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = testData1.dispatchCarryWi();
			WorkAssignment wa2 = testData2.dispatchCarryWi();

			wa1Gkey.set(wa1.getWorkassignmentGkey());
			wa2Gkey.set(wa2.getWorkassignmentGkey());

		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			WorkAssignment wa2 = WorkAssignment.hydrate(wa2Gkey.get());
			testData2.processAgvToQcToLoad();
			// testData1's container is put onto AGV02, so the two WIs trade AGVs.
			testData1.dischargeContainerOnAgv("AGV.AGV02.C.F");
			testData2.completeAgvLoadedAtQc(wa2);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			WorkAssignment wa1 = WorkAssignment.hydrate(wa1Gkey.get());
			WorkAssignment wa2 = WorkAssignment.hydrate(wa2Gkey.get());
			WorkInstruction wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();

			// After the swap each WI is linked to the other AGV's WA.
			assertWiLinkedToWa(wi1, wa2);
			assertWiLinkedToWa(wi2, wa1);
			assertCarryMoveHistory(testData2.getCarryChe(), wi1);
			assertServiceEventExistsForSwap(wa2, wa1);

			// The cancel check runs with wa1 in UNKNOWN status. The expected result in that state
			// is no cancel at all.
			resetStatusToUnknown(wa1.getWorkassignmentGkey());

			_cheDispatchSolveStrategySaTestSuite.requestCancelsIfNeeded(
					getAvailableAgvMap(Arrays.asList(testData1, testData2)));

		}).throwIfError();

		assertCancelNotRequestedForWa(eventBlockingQueue);
	}

	/**
	 * Swap Wi-di on a top/bottom twin swap and verify no cancellations.
	 *
	 * @throws Exception if something goes wrong.
	 */
	public void testNoCancellationsWhenWiAndDiSwapped() throws Exception {

		DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
		DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);

		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
		AtomicReference<Long> wa1Gkey = new AtomicReference<>();
		AtomicReference<Long> wa2Gkey = new AtomicReference<>();
		AtomicReference<Long> di2Gkey = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = testData1.dispatchCarryWi();
			// The DI dispatched in the next session is looked up on this same work queue.
			getControlManager().requestAdditionalAhtForWorkQueue(testData1.getCarryWi().getWiWorkQueue());
			wa1Gkey.set(wa1.getWorkassignmentGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			DriveInstruction di2 = getControlFinder().findItvReceiveDriveInstructionToDispatch(
					testData1.getCarryWi().getWiWorkQueue().getWqGkey());
			WorkAssignment wa2 = getControlDispatcher().dispatchDriveInstruction(testData2.getCarryChe(), di2);
			wa2Gkey.set(wa2.getWorkassignmentGkey());
			di2Gkey.set(di2.getDiGkey());
		}).throwIfError();

		// WI1's container lands on AGV02, which is carrying DI2 of the same queue.
		sessionForYard1111().invokeRunnable(() -> testData1.dischargeContainerOnAgv("AGV.AGV02.C.F")).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = WorkAssignment.hydrate(wa1Gkey.get());
			WorkAssignment wa2 = WorkAssignment.hydrate(wa2Gkey.get());
			WorkInstruction wi1 = testData1.getCarryWi();
			DriveInstruction di2 = DriveInstruction.hydrate(di2Gkey.get());

			// The WI and the DI trade WAs. Each WA still has work, so no cancel is expected.
			assertWiLinkedToWa(wi1, wa2);
			assertDiLinkedToWa(di2, wa1);

			assertCarryMoveHistory(testData2.getCarryChe(), wi1);
			assertServiceEventExistsForSwap(wa2, wa1);

			_cheDispatchSolveStrategySaTestSuite.requestCancelsIfNeeded(
					getAvailableAgvMap(Arrays.asList(testData1, testData2)));

		}).throwIfError();

		assertCancelNotRequestedForWa(eventBlockingQueue);
	}

	/**
	 * Swap Wi-di when the DI comes from a different work queue, for which an additional AHT was requested.
	 * <p>
	 * The WI of the first AGV is discharged onto the second AGV, which was dispatched with the DI of the other work queue.
	 * </p>
	 * <p>
	 * Verify that a cancellation is requested for the first AGV's WA.
	 * </p>
	 *
	 * @throws Exception if something goes wrong.
	 */
	public void testCancellationsWhenWiAndDiSwappedFromDifferentQueues() throws Exception {

		DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
		// These keys differ from testData1's, so testData2's WI sits on another work queue than
		// WI1.
		DischargeSwappingTestData testData2 = initTestData("TEST1434002", "080184", "020241.1", "AGV02", 200L);

		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		AtomicReference<Long> wa1Gkey = new AtomicReference<>();
		AtomicReference<Long> wa2Gkey = new AtomicReference<>();
		AtomicReference<Long> di2Gkey = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = testData1.dispatchCarryWi();
			wa1Gkey.set(wa1.getWorkassignmentGkey());
			// The extra AHT is requested on testData2's queue, not on the queue of the WI
			// dispatched above.
			getControlManager().requestAdditionalAhtForWorkQueue(testData2.getCarryWi().getWiWorkQueue());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			DriveInstruction di2 = getControlFinder().findItvReceiveDriveInstructionToDispatch(
					testData2.getCarryWi().getWiWorkQueue().getWqGkey());
			WorkAssignment wa2 = getControlDispatcher().dispatchDriveInstruction(testData2.getCarryChe(), di2);
			wa2Gkey.set(wa2.getWorkassignmentGkey());
			di2Gkey.set(di2.getDiGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> testData1.dischargeContainerOnAgv("AGV.AGV02.C.F")).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// The hydrated WA is not used. wa1Gkey is read again at the end.
			WorkAssignment.hydrate(wa1Gkey.get());
			WorkAssignment wa2 = WorkAssignment.hydrate(wa2Gkey.get());
			WorkInstruction wi1 = testData1.getCarryWi();
			DriveInstruction di2 = DriveInstruction.hydrate(di2Gkey.get());

			assertWiLinkedToWa(wi1, wa2);
			// Unlike the same-queue case, DI2 stays on wa2 while WI1 also moves to wa2. wa1 is
			// left empty, and the cancel is expected for wa1.
			assertDiLinkedToWa(di2, wa2);
			assertCarryMoveHistory(testData2.getCarryChe(), wi1);

		}).throwIfError();

		sessionForYard1111().invokeRunnable(
				() -> _cheDispatchSolveStrategySaTestSuite.requestCancelsIfNeeded(
						getAvailableAgvMap(Arrays.asList(testData1, testData2)))).throwIfError();

		assertCancelRequestedForWa(eventBlockingQueue, wa1Gkey.get());
	}

	/**
	 * The first WI is pre-dispatched and a DI of the same work queue is dispatched to the second AGV. The WI is then
	 * discharged onto the second AGV.
	 * <p>
	 * Verify that the first WA is rejected.
	 * </p>
	 *
	 * @throws Exception if something goes wrong.
	 */
	public void testDispatchedDiAndPredispatchedWi() throws Exception {
		DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
		DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);

		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		AtomicReference<Long> wa1Gkey = new AtomicReference<>();
		AtomicReference<Long> wa2Gkey = new AtomicReference<>();
		AtomicReference<Long> di2Gkey = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			// wa1 is only predispatched here, not dispatched.
			WorkAssignment wa1 = testData1.preDispatchWi();
			getControlManager().requestAdditionalAhtForWorkQueue(testData1.getCarryWi().getWiWorkQueue());
			wa1Gkey.set(wa1.getWorkassignmentGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			DriveInstruction di2 = getControlFinder().findItvReceiveDriveInstructionToDispatch(
					testData1.getCarryWi().getWiWorkQueue().getWqGkey());
			WorkAssignment wa2 = getControlDispatcher().dispatchDriveInstruction(testData2.getCarryChe(), di2);
			wa2Gkey.set(wa2.getWorkassignmentGkey());
			di2Gkey.set(di2.getDiGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> testData1.dischargeContainerOnAgv("AGV.AGV02.C.F")).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = WorkAssignment.hydrate(wa1Gkey.get());
			WorkAssignment wa2 = WorkAssignment.hydrate(wa2Gkey.get());
			WorkInstruction wi1 = testData1.getCarryWi();
			DriveInstruction di2 = DriveInstruction.hydrate(di2Gkey.get());

			assertWiLinkedToWa(wi1, wa2);
			// The DI ends up linked to no WA.
			assertNull(di2.getDiWorkAssignment());
			assertCarryMoveHistory(testData2.getCarryChe(), wi1);
			assertServiceEventExistsForSwap(wa2, wa1);

			_cheDispatchSolveStrategySaTestSuite.requestCancelsIfNeeded(
					getAvailableAgvMap(Arrays.asList(testData1, testData2)));

		}).throwIfError();

		// Verify that the WA was rejected internally due to conflict between predispatch WI and dispatched DI.
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = WorkAssignment.hydrate(wa1Gkey.get());
			assertEquals(WaStatusEnum.REJECTED, wa1.getWorkassignmentStatusEnum());
		}).throwIfError();
	}

	/**
	 * Dispatch two twin discharges to two AGVs, the second WA being pending dispatch. Swap so that a container of the
	 * second twin is discharged onto the first AGV. Verify that the second WA is rejected.
	 *
	 * @throws Exception if something goes wrong.
	 */
	public void testSwapTwinDischargeWithPendingDispatch() throws Exception {

		AtomicReference<Long> wa1Gkey = new AtomicReference<>();
		AtomicReference<Long> wa2Gkey = new AtomicReference<>();

		DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
		// testData1 and testData2 share AGV01, and testData3 and testData4 share AGV02, because
		// each pair becomes one twin.
		DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 100L);
		DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010191", "010161.1", "AGV02", 200L);
		DischargeSwappingTestData testData4 = initTestData("TEST1434004", "010192", "010181.1", "AGV02", 200L);

		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		sessionForYard1111().invokeRunnable(() -> {
			// Twinning is committed in its own session before any dispatch.
			testData1.twinWith(testData2);
			testData3.twinWith(testData4);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
			WorkAssignment wa2 = testData3.dispatchCarryWiAsTwin();

			wa1Gkey.set(wa1.getWorkassignmentGkey());
			wa2Gkey.set(wa2.getWorkassignmentGkey());

			// wa2 is left PENDING_DISPATCH, so the swap is expected to reject it rather than
			// request a cancel.
			wa2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = WorkAssignment.hydrate(wa1Gkey.get());
			testData1.processAgvToQcToLoad();
			testData1.dischargeContainerOnAgv("AGV.AGV01.F.F"); //swapping twin load
			testData3.dischargeContainerOnAgv("AGV.AGV01.R.F"); //swapping twin load
			testData1.completeAgvLoadedAtQc(wa1); //completing twin load move
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = WorkAssignment.hydrate(wa1Gkey.get());
			WorkAssignment wa2 = WorkAssignment.hydrate(wa2Gkey.get());
			WorkInstruction wi1 = testData1.getCarryWi();
			WorkInstruction wi3 = testData3.getCarryWi();

			assertWiLinkedToWa(wi1, wa1);
			assertWiLinkedToWa(wi3, wa1);
			assertServiceEventExistsForSwap(wa1, wa2);

			// The twin partners whose containers were not swapped must stay dispatchable.
			assertWiItvDispatchable(testData2.getCarryWi());
			assertWiItvDispatchable(testData4.getCarryWi());

			_cheDispatchSolveStrategySaTestSuite.requestCancelsIfNeeded(
					getAvailableAgvMap(Arrays.asList(testData1, testData3)));

			// The rejection is checked in the same session as the cancel request. assertWaRejected
			// refreshes the WA first.
			assertWaRejected(wa2.getWorkassignmentGkey());

		}).throwIfError();

	}

	/**
	 * Test handling of cancels for an AGV WI that is beyond the Travel_To_QC move.
	 * The container is discharged to the ground.
	 *
	 * @throws Exception if something goes wrong.
	 */
	public void testDischAgvWiOnGround() throws Exception {

		AtomicReference<Long> wa1Gkey = new AtomicReference<>();
		DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);

		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = testData1.dispatchCarryWi();
			wa1Gkey.set(wa1.getWorkassignmentGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			WorkAssignment.hydrate(wa1Gkey.get());
			// The AGV is moved past travel-to-QC and exit-from-origin before the discharge, so the
			// WI is beyond the Travel_To_QC move.
			_agvTasks.processAhtTravelToQcToLoad(testData1.getCarryWa(), new Date());
			_agvTasks.processAhtExitedOrigin(testData1.getCarryWa(), new Date());

			//Discharge container --> Equipment state mgr
			testData1.dischargeContainerToApron();

		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment.hydrate(wa1Gkey.get());
			WorkInstruction wi1 = testData1.getCarryWi();
			// With the container on the ground, the WI must return to ITV-dispatchable.
			assertWiItvDispatchable(wi1);

		}).throwIfError();

		sessionForYard1111().invokeRunnable(
				() -> _cheDispatchSolveStrategySaTestSuite.requestCancelsIfNeeded(
						getAvailableAgvMap(Arrays.asList(testData1)))).throwIfError();

		assertCancelRequestedForWa(eventBlockingQueue, wa1Gkey.get());
	}

	/**
	 * Test handling of cancels for twin AGV WIs that are beyond the Travel_To_QC move.
	 * The containers are discharged to the ground.
	 *
	 * @throws Exception if something goes wrong.
	 */
	public void testTwinDischAgvWiOnGround() throws Exception {
		AtomicReference<Long> wa1Gkey = new AtomicReference<>();
		// Both twins use AGV01.
		DischargeSwappingTestData testData1 = initTestData("TEST1434001", "2200", "010184", "010201.1", "AGV01", 100L, null);
		DischargeSwappingTestData testData2 = initTestData("TEST1434002", "2200", "010186", "010241.1", "AGV01", 100L, null);

		sessionForYard1111().invokeRunnable(() -> {
			testData1.twinWith(testData2);
		}).throwIfError();

		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = testData1.dispatchCarryWi();

			wa1Gkey.set(wa1.getWorkassignmentGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			WorkAssignment.hydrate(wa1Gkey.get());
			_agvTasks.processAhtTravelToQcToLoad(testData1.getCarryWa(), new Date());
			_agvTasks.processAhtExitedOrigin(testData1.getCarryWa(), new Date());
			testData1.dischargeContainerToApronAsTwin();//Discharge twin containers --> Equipment state mgr
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment.hydrate(wa1Gkey.get());
			WorkInstruction wi1 = testData1.getCarryWi();
			assertWiItvDispatchable(wi1);

		}).throwIfError();

		// Both data items carry AGV01, so the map holds one entry. Two items with the same CHE
		// give one key.
		sessionForYard1111().invokeRunnable(
				() -> _cheDispatchSolveStrategySaTestSuite.requestCancelsIfNeeded(
						getAvailableAgvMap(Arrays.asList(testData1, testData2)))).throwIfError();

		assertCancelRequestedForWa(eventBlockingQueue, wa1Gkey.get());
	}

	/**
	 * Test handling of cancels for an AGV WI that is beyond the Travel_To_QC move.
	 * The container is discharged onto an unknown AGV.
	 *
	 * @throws Exception if something goes wrong.
	 */
	public void testDischAgvWiOnUnknownAgv() throws Exception {
		AtomicReference<Long> wa1Gkey = new AtomicReference<>();
		DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);

		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = testData1.dispatchCarryWi();

			wa1Gkey.set(wa1.getWorkassignmentGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			WorkAssignment.hydrate(wa1Gkey.get());
			_agvTasks.processAhtTravelToQcToLoad(testData1.getCarryWa(), new Date());
			_agvTasks.processAhtExitedOrigin(testData1.getCarryWa(), new Date());
			// The container goes onto an AGV name no test data owns, with no second position and a
			// single lift.
			testData1.dischargeContainer("AGV.UNKNOWN", null, EciCraneLiftMode.SINGLE);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment.hydrate(wa1Gkey.get());
			WorkInstruction wi1 = testData1.getCarryWi();

			assertWiItvDispatchable(wi1);

		}).throwIfError();

		sessionForYard1111().invokeRunnable(
				() -> _cheDispatchSolveStrategySaTestSuite.requestCancelsIfNeeded(
						getAvailableAgvMap(Arrays.asList(testData1)))).throwIfError();

		assertCancelRequestedForWa(eventBlockingQueue, wa1Gkey.get());
	}

	/**
	 * Dispatch a twin discharge to the first AGV and swap so that a container of the other twin is discharged onto it.
	 * After the WA is cancelled, manually dispatch the two swapped WIs to the AGV and verify they are dispatched
	 * together to a transfer zone.
	 *
	 * @throws Exception if something goes wrong.
	 */
	public void testManualLadenDispatchOfTwinDischSwap() throws Exception {

		DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
		DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 100L);
		DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010191", "010161.1", "AGV02", 200L);
		DischargeSwappingTestData testData4 = initTestData("TEST1434004", "010192", "010181.1", "AGV02", 200L);

		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
		// Sessions are opened and closed directly in this test. Every entity used after
		// endHibernate is rehydrated by key.
		startHibernateAtYard1111();
		testData1.twinWith(testData2);
		testData3.twinWith(testData4);
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();

		endHibernate();
		startHibernateAtYard1111();
		wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());

		testData1.processAgvToQcToLoad();
		testData1.dischargeContainerOnAgv("AGV.AGV01.F.F"); //swapping twin load
		testData3.dischargeContainerOnAgv("AGV.AGV01.R.F"); //swapping twin load

		// wa1 is set to ACCEPTED before the cancel is accepted on it below.
		wa1.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);

		endHibernate();
		startHibernateAtYard1111();
		wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
		WorkInstruction wi1 = testData1.getCarryWi();
		WorkInstruction wi3 = testData3.getCarryWi();

		assertWiLinkedToWa(wi1, wa1);
		assertWiLinkedToWa(wi3, wa1);
		assertServiceEventExistsForSwap(wa1);

		// Keys are copied to primitives while the session is open. The pkeys feed manualDispatch
		// as strings, and the gkeys are used for rehydration.
		long wi1Pkey = wi1.getWiPkey();
		long wi2Pkey = wi3.getWiPkey();
		long wi1Gkey = wi1.getWiGkey();
		long wi2Gkey = wi3.getWiGkey();
		long cheGkey = testData1.getCarryChe().getCheGkey();

		_agvTasks.processAhtCancelAccepted(wa1, "user cancelled", Calendar.getInstance().getTime());

		// The CHE's auto-dispatch suspension and both WIs' suspend states are cleared before the
		// manual dispatch.
		testData1.getCarryChe().setCheSuspendAutoDispatch(Boolean.FALSE);

		wi1.updateWiSuspendState(WiSuspendStateEnum.NONE);
		wi3.updateWiSuspendState(WiSuspendStateEnum.NONE);

		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(wi1Gkey);
		WorkInstruction wi2 = WorkInstruction.hydrate(wi2Gkey);
		// Before manual dispatch each WI is alone in its own uyv list (size 1).
		assertTrue("Unexpected number of Wis", wi.getWiUyv().getUyvWiList().size() == 1);
		assertTrue("Unexpected number of Wis", wi2.getWiUyv().getUyvWiList().size() == 1);

		endHibernate();

		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		// This runs with no session open. The CHE gkey and the two WI pkeys are passed as strings,
		// and the collector is not checked.
		getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(), mc,
				String.valueOf(cheGkey), null, String.valueOf(wi1Pkey), null, String.valueOf(wi2Pkey));

		startHibernateAtYard1111();
		WorkInstruction wi5 = WorkInstruction.hydrate(wi1Gkey);
		WorkInstruction wi6 = WorkInstruction.hydrate(wi2Gkey);
		// A list size of 2 for both WIs shows they were dispatched together. Each one's
		// to-position must then be a transfer zone.
		assertTrue("Unexpected number of Wis", wi5.getWiUyv().getUyvWiList().size() == 2);
		assertTrue("Unexpected number of Wis", wi6.getWiUyv().getUyvWiList().size() == 2);
		assertTrue("Expected Wi to position should be a Transferzone", wi5.getWiToPosition().isTransferZone());
		assertTrue("Expected Wi to position should be a Transferzone", wi6.getWiToPosition().isTransferZone());

		endHibernate();
	}

	/**
	 * Reloads the WA from the database, then sets UNKNOWN in the caller's session. The change is
	 * stored when that session commits.
	 */
	private static void resetStatusToUnknown(Long inWaGkey) {
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		assertNotNull(wa);
		HibernateApi.getInstance().refresh(wa);
		wa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
	}

	/**
	 * Fails on PENDING_REJECTION as well as REJECTED.
	 */
	private static void assertWaNotRejected(Long inWaGkey) {
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		assertNotNull(wa);
		HibernateApi.getInstance().refresh(wa);
		assertFalse(WaStatusEnum.PENDING_REJECTION.equals(wa.getWorkassignmentStatusEnum()));
		assertFalse(WaStatusEnum.REJECTED.equals(wa.getWorkassignmentStatusEnum()));
	}

	/**
	 * Only REJECTED passes. A WA still in PENDING_REJECTION fails this check.
	 */
	private static void assertWaRejected(Long inWaGkey) {
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		assertNotNull(wa);
		HibernateApi.getInstance().refresh(wa);
		assertTrue(WaStatusEnum.REJECTED.equals(wa.getWorkassignmentStatusEnum()));
	}

	/**
	 * Returns all AGV Ches from CHE test data
	 */
	private Map<Serializable, CheKindEnum> getAvailableAgvMap(Collection<DischargeSwappingTestData> inTestData) {
		// Keys are CHE primary keys and every value is AGV, so data items sharing a CHE collapse
		// into one entry.
		Map<Serializable, CheKindEnum> result = new HashMap<>();
		for (DischargeSwappingTestData datum : inTestData) {
			result.put(datum.getCarryChe().getPrimaryKey(), CheKindEnum.AGV);
		}
		return result;
	}

	// Reuse this class instance rather than extend from this
	private CheDispatchSolveStrategySaTestSuite _cheDispatchSolveStrategySaTestSuite = new CheDispatchSolveStrategySaTestSuite("Base cancels test");
}
