/*
 * Tests the pushrate update against one vessel visit, whose work start time and linked POW work
 * shifts are set to chosen offsets from a reference time. setUp creates the visit, clears its work
 * start time and points eight work queues at it. Each test then moves shift and visit times in
 * separate sessions, creates work instructions, pins the reference time and runs the update. It
 * checks the update count, the POW base offset and each instruction's pushrate. Expected pushrates
 * equal the gap to the governing start time in seconds, plus 120 for each later instruction in the
 * same queue.
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PushrateOffsetVvdWorkStartTimeSaTestSuite extends BasePushrateOffsetDbTestCase {

	/**
	 * Id of the single vessel visit; every test looks the visit up by it, and linkWqToCv writes it
	 * as the position location of the queues.
	 */
	private static final String VSL_ID = "TESTVV";

	public PushrateOffsetVvdWorkStartTimeSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * The order matters: getVesselVisitDetails asserts that the visit exists, so the visit must be
	 * created before its start time is cleared. Clearing the start time gives every test a null
	 * starting point, and tests that need a value set it afterwards.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		createVesselVisit();
		updateVesselVisitTimeStartWork(VSL_ID, null);
		// Only these eight queues are tied to the visit; the tests create instructions in LWQ1,
		// DWQ1 and DWQ3.
		linkWqToCv(VSL_ID, "LWQ1", "LWQ2", "DWQ1", "DWQ2", "LWQ3", "LWQ4", "DWQ3", "DWQ4");
	}

	/**
	 * With no work start time, the single load instruction is expected to get pushrate 0 and the
	 * POW1 base offset stays 0.
	 */
	public void testVvdStartTimeNull() {
		sessionForYard1111().invokeRunnable(() -> {
			VesselVisitDetails vvd = getVesselVisitDetails(VSL_ID);
			assertNull("Expecting the time start work to be null ", vvd.getVvdTimeStartWork());
		}).throwIfError();
		// The AtomicReference carries the created gkeys out of the session lambda, since a local
		// that a lambda captures must be effectively final.
		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 1))).throwIfError();
		invokePushrateUpdateAndAssertUpdateCount(1L);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(0L, wiGkey.get().get(0));
		// A second run over unchanged data is expected to update nothing.
		invokePushrateUpdateAndAssertUpdateCount(0L);
	}


	/**
	 * POW1_WS starts at the reference time and the visit's work starts two hours later, so the
	 * first instruction is expected at 7200 seconds and the next two at 7320 and 7440.
	 */
	public void testVvdStartTimeInFuture() {
		Date refTime = ArgoUtils.timeNow();
		long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");
		updateWsStartTime(wsGkey, refTime);

		Date timeStartWork = DateUtils.addHours(refTime, 2);
		updateVesselVisitTimeStartWork(VSL_ID, timeStartWork);
		final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkeys.set(createLoadWorkInstructions("LWQ1", 3))).throwIfError();
		// Pins the reference time that the expected offsets are measured from.
		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(3L);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(7200L, wiGkeys.get().get(0));
		assertPushrate(7320L, wiGkeys.get().get(1));
		assertPushrate(7440L, wiGkeys.get().get(2));
		invokePushrateUpdateAndAssertUpdateCount(0L);

		// Moving the work start one hour earlier is expected to update no instruction: the
		// pushrates keep their values, while the POW1 base offset becomes 3600, the one hour of
		// difference.
		updateVesselVisitTimeStartWork(VSL_ID, DateUtils.addHours(timeStartWork, -1));
		invokePushrateUpdateAndAssertUpdateCount(0L);

		assertPowBasePushrateOffset("POW1", 3600L);
		assertPushrate(7200L, wiGkeys.get().get(0));
		assertPushrate(7320L, wiGkeys.get().get(1));
		assertPushrate(7440L, wiGkeys.get().get(2));
	}


	/**
	 * Work starts now and the reference time is one hour later. POW1_WS starts at +4h and its next
	 * shift POW3_WS at +3h. The expected 7200 is the +3h start minus the +1h reference, so the
	 * earlier of the linked shifts sets the delay.
	 */
	public void testLinkedWsWithFutureTimeFrame() {
		Date currentTime = ArgoUtils.timeNow();
		long wsGkey1 = getWorkshiftGkey("POW1_WS", "POW1");

		// The start time set here is replaced below by updateWsStartTime; the callable returns the
		// gkey for that call.
		long wsGkey2 = (Long) sessionForYard1111().invokeCallable(() -> {
			WorkShift ws = findOrCreateWorkShift("POW3_WS", findPow("POW1"), WqTypeEnum.YARD);
			ws.setWorkshiftStartTime(ArgoUtils.timeNow());
			return ws.getWorkshiftGkey();
		}).throwIfError().getResult();

		sessionForYard1111().invokeRunnable(() -> {
			WorkShift ws1 = findWorkShift("POW1_WS", "POW1");
			WorkShift ws2 = findWorkShift("POW3_WS", "POW1");
			// Links POW3_WS as the shift that follows POW1_WS.
			ws1.setWorkshiftNextShift(ws2);
		}).throwIfError();

		Date ws1StartTime = DateUtils.addHours(currentTime, 4);
		updateWsStartTime(wsGkey1, ws1StartTime);

		Date ws2StartTime = DateUtils.addHours(currentTime, 3);
		updateWsStartTime(wsGkey2, ws2StartTime);

		updateVesselVisitTimeStartWork(VSL_ID, currentTime);
		final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkeys.set(createDischWorkInstructions("DWQ1", 3))).throwIfError();
		setRefTime(DateUtils.addHours(currentTime, 1));
		invokePushrateUpdateAndAssertUpdateCount(3L);

		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(7200L, wiGkeys.get().get(0));
		assertPushrate(7320L, wiGkeys.get().get(1));
		assertPushrate(7440L, wiGkeys.get().get(2));
	}


	/**
	 * Three chained shifts start at +6h, +3h and +4h, with the reference at +1h. The expected 7200
	 * again matches the +3h shift, which is the earliest start after the reference even though it
	 * is the middle link of the chain.
	 */
	public void testThreeLinkedWorkShifts() {
		Date currentTime = ArgoUtils.timeNow();
		long wsGkey1 = getWorkshiftGkey("POW1_WS", "POW1");

		long wsGkey2 = (Long) sessionForYard1111().invokeCallable(() -> {
			WorkShift ws = findOrCreateWorkShift("POW3_WS", findPow("POW1"), WqTypeEnum.YARD);
			ws.setWorkshiftStartTime(ArgoUtils.timeNow());
			return ws.getWorkshiftGkey();
		}).throwIfError().getResult();

		long wsGkey3 = (Long) sessionForYard1111().invokeCallable(() -> {
			WorkShift ws = findOrCreateWorkShift("POW4_WS", findPow("POW1"), WqTypeEnum.YARD);
			ws.setWorkshiftStartTime(ArgoUtils.timeNow());
			return ws.getWorkshiftGkey();
		}).throwIfError().getResult();

		// Builds the chain POW1_WS, then POW3_WS, then POW4_WS through the next-shift link.
		sessionForYard1111().invokeRunnable(() -> {
			WorkShift ws1 = findWorkShift("POW1_WS", "POW1");
			WorkShift ws2 = findWorkShift("POW3_WS", "POW1");
			WorkShift ws3 = findWorkShift("POW4_WS", "POW1");
			ws1.setWorkshiftNextShift(ws2);
			ws2.setWorkshiftNextShift(ws3);
		}).throwIfError();

		Date ws1StartTime = DateUtils.addHours(currentTime, 6);
		updateWsStartTime(wsGkey1, ws1StartTime);

		Date ws2StartTime = DateUtils.addHours(currentTime, 3);
		updateWsStartTime(wsGkey2, ws2StartTime);

		Date ws3StartTime = DateUtils.addHours(currentTime, 4);
		updateWsStartTime(wsGkey3, ws3StartTime);

		updateVesselVisitTimeStartWork(VSL_ID, currentTime);
		final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkeys.set(createDischWorkInstructions("DWQ1", 3))).throwIfError();
		setRefTime(DateUtils.addHours(currentTime, 1));
		invokePushrateUpdateAndAssertUpdateCount(3L);

		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(7200L, wiGkeys.get().get(0));
		assertPushrate(7320L, wiGkeys.get().get(1));
		assertPushrate(7440L, wiGkeys.get().get(2));
	}


	/**
	 * The linked shift starts at +1h, before the +2h reference, and POW1_WS at +4h. The expected
	 * 7200 is +4h minus +2h, so the shift that has already started is not the one used.
	 */
	public void testLinkedWorkShiftInPast() {
		Date currentTime = ArgoUtils.timeNow();
		long wsGkey1 = getWorkshiftGkey("POW1_WS", "POW1");

		long wsGkey2 = (Long) sessionForYard1111().invokeCallable(() -> {
			WorkShift ws = findOrCreateWorkShift("POW3_WS", findPow("POW1"), WqTypeEnum.YARD);
			ws.setWorkshiftStartTime(ArgoUtils.timeNow());
			return ws.getWorkshiftGkey();
		}).throwIfError().getResult();

		sessionForYard1111().invokeRunnable(() -> {
			WorkShift ws1 = findWorkShift("POW1_WS", "POW1");
			WorkShift ws2 = findWorkShift("POW3_WS", "POW1");
			ws1.setWorkshiftNextShift(ws2);
		}).throwIfError();

		Date ws1StartTime = DateUtils.addHours(currentTime, 4);
		updateWsStartTime(wsGkey1, ws1StartTime);

		Date ws2StartTime = DateUtils.addHours(currentTime, 1);
		updateWsStartTime(wsGkey2, ws2StartTime);

		updateVesselVisitTimeStartWork(VSL_ID, currentTime);
		final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkeys.set(createDischWorkInstructions("DWQ1", 3))).throwIfError();
		setRefTime(DateUtils.addHours(currentTime, 2));
		invokePushrateUpdateAndAssertUpdateCount(3L);

		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(7200L, wiGkeys.get().get(0));
		assertPushrate(7320L, wiGkeys.get().get(1));
		assertPushrate(7440L, wiGkeys.get().get(2));
	}


	/**
	 * POW1_WS starts now and work started an hour ago. At the +1h reference both are under way, so
	 * the instructions are expected at 0, 120 and 240.
	 */
	public void testWorkShiftStartTimeInPastAndEndTimeInFuture() {
		Date currentTime = ArgoUtils.timeNow();
		long wsGkey1 = getWorkshiftGkey("POW1_WS", "POW1");

		long wsGkey2 = (Long) sessionForYard1111().invokeCallable(() -> {
			WorkShift ws = findOrCreateWorkShift("POW3_WS", findPow("POW1"), WqTypeEnum.YARD);
			ws.setWorkshiftStartTime(ArgoUtils.timeNow());
			return ws.getWorkshiftGkey();
		}).throwIfError().getResult();

		sessionForYard1111().invokeRunnable(() -> {
			WorkShift ws1 = findWorkShift("POW1_WS", "POW1");
			WorkShift ws2 = findWorkShift("POW3_WS", "POW1");
			ws1.setWorkshiftNextShift(ws2);
		}).throwIfError();

		updateWsStartTime(wsGkey1, currentTime);

		Date ws2StartTime = DateUtils.addHours(currentTime, 2);
		updateWsStartTime(wsGkey2, ws2StartTime);

		// 14400000 ms is four hours, so POW1_WS covers the +1h reference and ends before POW3_WS
		// does.
		sessionForYard1111().invokeRunnable(() -> {
			WorkShift ws1 = findWorkShift("POW1_WS", "POW1");
			WorkShift ws2 = findWorkShift("POW3_WS", "POW1");
			ws1.setWorkshiftDuration(14400000L);
			ws2.setWorkshiftDuration(14400000L);
		}).throwIfError();
		updateVesselVisitTimeStartWork(VSL_ID, DateUtils.addHours(currentTime, -1));
		final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkeys.set(createDischWorkInstructions("DWQ1", 3))).throwIfError();
		setRefTime(DateUtils.addHours(currentTime, 1));
		invokePushrateUpdateAndAssertUpdateCount(3L);

		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(0L, wiGkeys.get().get(0));
		assertPushrate(120L, wiGkeys.get().get(1));
		assertPushrate(240L, wiGkeys.get().get(2));
	}

	/**
	 * The shift starts at +60 min and the work at +5h. The expected 18000 is the five-hour gap, so
	 * the later of the two times sets the delay.
	 */
	public void testVvdStartTimeAndShiftStartInFuture() {
		Date refTime = ArgoUtils.timeNow();
		long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");
		Date shiftStartTime = DateUtils.addMinutes(refTime, 60);
		updateWsStartTime(wsGkey, shiftStartTime);

		Date workStartTime = DateUtils.addHours(refTime, 5);
		updateVesselVisitTimeStartWork(VSL_ID, workStartTime);
		final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkeys.set(createLoadWorkInstructions("LWQ1", 3))).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(3L);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(18000L, wiGkeys.get().get(0));
		assertPushrate(18120L, wiGkeys.get().get(1));
		assertPushrate(18240L, wiGkeys.get().get(2));
		invokePushrateUpdateAndAssertUpdateCount(0L);
	}

	/**
	 * Work starts at the reference time and the shift 90 minutes later, which gives 5400 seconds
	 * for the first instruction.
	 */
	public void testVvdStartTimeNowShiftStartInFuture() {
		Date refTime = ArgoUtils.timeNow();
		long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");
		Date shiftStartTime = DateUtils.addMinutes(refTime, 90);
		updateWsStartTime(wsGkey, shiftStartTime);

		updateVesselVisitTimeStartWork(VSL_ID, refTime);
		final AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkeys.set(createLoadWorkInstructions("LWQ1", 3))).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(3L);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(5400L, wiGkeys.get().get(0));
		assertPushrate(5520L, wiGkeys.get().get(1));
		assertPushrate(5640L, wiGkeys.get().get(2));
		invokePushrateUpdateAndAssertUpdateCount(0L);
	}

	/**
	 * Both POWs share the visit's work start at +60 min. POW1's shift began an hour before the
	 * reference, so its first instruction waits 3600 for the visit. POW2's shift starts at +90
	 * min, later than the visit, which gives 5400.
	 */
	public void testVvdStartTimeFutureMultiplePows() {
		Date refTime = ArgoUtils.timeNow();

		long wsGkey1 = getWorkshiftGkey("POW1_WS", "POW1");
		long wsGkey2 = getWorkshiftGkey("POW2_WS", "POW2");

		updateWsStartTime(wsGkey1, DateUtils.addMinutes(refTime, -60));
		updateWsStartTime(wsGkey2, DateUtils.addMinutes(refTime, 90));
		updateVesselVisitTimeStartWork(VSL_ID, DateUtils.addMinutes(refTime, 60));

		final AtomicReference<List<Long>> pow1WiGkeys = new AtomicReference<>();
		final AtomicReference<List<Long>> pow2WiGkeys = new AtomicReference<>();
		// Both queues are filled in one session, so both lists are set before the update; the
		// expected count of 6 is three instructions per queue.
		sessionForYard1111().invokeRunnable(() -> {
			pow1WiGkeys.set(createLoadWorkInstructions("LWQ1", 3));
			pow2WiGkeys.set(createDischWorkInstructions("DWQ3", 3));
		}).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(6L);

		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(3600L, pow1WiGkeys.get().get(0));
		assertPushrate(3720L, pow1WiGkeys.get().get(1));
		assertPushrate(3840L, pow1WiGkeys.get().get(2));

		assertPowBasePushrateOffset("POW2", 0L);
		assertPushrate(5400L, pow2WiGkeys.get().get(0));
		assertPushrate(5520L, pow2WiGkeys.get().get(1));
		assertPushrate(5640L, pow2WiGkeys.get().get(2));

		invokePushrateUpdateAndAssertUpdateCount(0L);
	}

	private void createVesselVisit() {
		sessionForYard1111().invokeRunnable(() ->
				ControlLoadDischargeTestUtils.createTestVesselVisit(VSL_ID, "DEEPSEA", "POPEYE"))
				.throwIfError();
	}

	/**
	 * Sets the position location of each named queue to the visit id, all in one session; every
	 * name must resolve to an existing queue.
	 */
	private void linkWqToCv(@NotNull String inCvId, @NotNull String... inWqNames) {
		sessionForYard1111().invokeRunnable(() -> {
			for (String wqName : inWqNames) {
				WorkQueue wq = findWq(wqName);
				wq.updateWqPosLocId(inCvId);
			}
		}).throwIfError();
	}

	/**
	 * Each call opens its own session; passing null clears the start time, as setUp does.
	 */
	private void updateVesselVisitTimeStartWork(@NotNull String inCvId, @Nullable Date inTimeStartWork) {
		sessionForYard1111().invokeRunnable(() -> {
			VesselVisitDetails vvd = getVesselVisitDetails(inCvId);
			setFieldVvdTimeStartWork(vvd, inTimeStartWork);
		}).throwIfError();
	}

	/**
	 * Writes the value by field id through setFieldValue instead of a typed setter.
	 */
	private static void setFieldVvdTimeStartWork(@NotNull VesselVisitDetails inVvd, @Nullable Date inTimeStartWork) {
		inVvd.setFieldValue(VesselField.VVD_TIME_START_WORK, inTimeStartWork);
	}

	/**
	 * Callers invoke this inside a session, which supplies the thread facility it reads.
	 * assertNotNull fails the test when no vessel visit has this id; otherwise the method resolves
	 * the visit's details from the carrier visit.
	 */
	private static VesselVisitDetails getVesselVisitDetails(@NotNull String inCvId) {
		CarrierVisit cv = CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), inCvId);
		assertNotNull(cv);
		return VesselVisitDetails.resolveVvdFromCv(cv);
	}
}
