package com.talbero.control.business.pushrate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.craneactivity.CraneActivityModel;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Pushrate tests with shift, pre work queue and post work queue crane activities.
 */
@SuppressWarnings("Duplicates")
public class PushrateWithCraneActivitySaTestSuite extends BasePushrateOffsetDbTestCase {

	/**
	 * Code of the delay type built with isDispatchStopped true. In these tests, only crane
	 * activities of this type delay pushrates.
	 */
	private static final String CDT_DISP_STOPPPED = "CDTDS";
	/**
	 * Counterpart built with dispatch not stopped. Tests using it expect the same pushrates as
	 * with no crane activity at all.
	 */
	private static final String CDT_DISP_NOT_STOPPPED = "CDTDNS";

	public PushrateWithCraneActivitySaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}


	/**
	 * Runs before every test, so both delay types exist before any test creates a crane activity
	 * by code.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// Create all delay types for shift crane activity
		sessionForYard1111().invokeRunnable(() -> createCraneDelayTypes()).throwIfError();
	}



	/**
	 * Shift crane activity starting now that does not stop dispatch: no delay in pushrate.
	 */
	public void testWithShiftCaDispatchNotStopped() {

		// One captured instant serves as both the activity start and the pushrate reference time,
		// so a 60 minute activity covers 0 to 3600 s of the pushrate timeline.
		final Date refTime = ArgoUtils.timeNow();
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = findWorkShift("POW1_WS", "POW1");
			createShiftCraneActivity(ws, CDT_DISP_NOT_STOPPPED, refTime, 60);
		}).throwIfError();

		// The holder carries the keys out of the lambda, which cannot assign a captured local.
		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 1))).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(1);
		assertPowBasePushrateOffset("POW1", 0L);
		// A single move at 0 s shows that the non-stopping activity adds no delay.
		assertPushrate(0L, wiGkey.get().get(0));
	}

	/**
	 * Shift crane activity of 60 minutes starting now that stops dispatch: moves are delayed by the activity.
	 */
	public void testWithShiftCaFromNow() {

		final Date refTime = ArgoUtils.timeNow();
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = findWorkShift("POW1_WS", "POW1");
			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 60);
		}).throwIfError();

		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 2))).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(2);
		assertPowBasePushrateOffset("POW1", 0L);
		// 60 minutes is 3600 s, so the first move waits until 3600 and the next follows 120 s
		// later at 3720.
		assertPushrate(3600L, wiGkey.get().get(0));
		assertPushrate(3720L, wiGkey.get().get(1));

		// no change to crane activity, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 0L);

	}


	/**
	 * Effect of deleting a shift crane activity and creating a shorter one.
	 */

	public void testShiftCaDeleted() {

		final Date refTime = ArgoUtils.timeNow();
		final AtomicLong caGkey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = findWorkShift("POW1_WS", "POW1");
			final CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 60);
			caGkey.set(ca.getCraneactivityGkey());
		}).throwIfError();

		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 2))).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(2);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(3600L, wiGkey.get().get(0));
		assertPushrate(3720L, wiGkey.get().get(1));

		// no change to crane activity, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 0L);

		// Delete crane activity. POW recalc
		sessionForYard1111().invokeRunnable(() -> deleteCraneActivity(caGkey.get())).throwIfError();
		// The update count covers only work instructions whose stored pushrate changed; here none
		// did. The POW base offset absorbs the removed delay instead: stored pushrate minus offset
		// gives 3600 - 3600 = 0 and 3720 - 3600 = 120.
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 3600L);
		assertPushrate(3600L, wiGkey.get().get(0));
		assertPushrate(3720L, wiGkey.get().get(1));

		// Create new shorter crane activity - recalc
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = findWorkShift("POW1_WS", "POW1");
			final CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 35);
			caGkey.set(ca.getCraneactivityGkey());
		}).throwIfError();

		invokePushrateUpdateAndAssertUpdateCount(0);
		// 35 minutes is 2100 s, so the offset becomes 3600 - 2100 = 1500. Stored values stay at
		// 3600 and 3720 while the effective delay drops to 2100 s.
		assertPowBasePushrateOffset("POW1", 1500L);
		assertPushrate(3600L, wiGkey.get().get(0));
		assertPushrate(3720L, wiGkey.get().get(1));
	}



	/**
	 * Shift crane activity starting 6 minutes in the future, later moved to start now.
	 */

	public void testWithShiftCaInFuture() {
		final Date refTime = ArgoUtils.timeNow();
		final AtomicLong caGkey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			// The activity window runs from 360 to 3960 s after refTime.
			final Date startTime = DateUtils.addMinutes(refTime, 6);
			final WorkShift ws = findWorkShift("POW1_WS", "POW1");
			final CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, startTime, 60);
			caGkey.set(ca.getCraneactivityGkey());
		}).throwIfError();

		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ1", 6))).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(6);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(0L,    wiGkey.get().get(0));
		assertPushrate(120L,  wiGkey.get().get(1));
		assertPushrate(240L,  wiGkey.get().get(2));
		// The fourth slot would start at 360, exactly the window start, so it moves to the window
		// end at 3960. A move starting at the window start counts as inside it.
		assertPushrate(3960L, wiGkey.get().get(3));
		assertPushrate(4080L, wiGkey.get().get(4));
		assertPushrate(4200L, wiGkey.get().get(5));


		// Start first two wis. POW offset moves up
		updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
		updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_UNDERWAY);
		invokePushrateUpdateAndAssertUpdateCount(2);
		// Stored minus the 240 s offset gives 0, 120, 240 and 3960, so the window still blocks the
		// fourth slot. Only the two moves whose values changed (3960 to 360, 4080 to 480) count as
		// updates; the last keeps 4200.
		assertPowBasePushrateOffset("POW1", 240L);
		assertPushrate(240L,  wiGkey.get().get(2));
		assertPushrate(360L,  wiGkey.get().get(3));
		assertPushrate(480L, wiGkey.get().get(4));
		assertPushrate(4200L, wiGkey.get().get(5));

		// Start third wi. POW offset moves up again
		updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_UNDERWAY);
		invokePushrateUpdateAndAssertUpdateCount(1);
		// With offset 360 the last three moves sit at 0, 120 and 240, and none reaches the window
		// at 360. Only the last value changes (4200 to 600), hence one update.
		assertPowBasePushrateOffset("POW1", 360L);
		assertPushrate(360L,  wiGkey.get().get(3));
		assertPushrate(480L,  wiGkey.get().get(4));
		assertPushrate(600L, wiGkey.get().get(5));

		// Shift ca starts. Recalc
		updateCraneActivityStartTime(caGkey.get(), refTime);
		// The window now starts at 0, so the first waiting move is pushed to 3600, the offset
		// returns to 0, and all three waiting moves are rewritten.
		invokePushrateUpdateAndAssertUpdateCount(3);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(3600L, wiGkey.get().get(3));
	}

	/**
	 * Crane activity on the next work shift applies once the current shift is linked to it.
	 */

	public void testPushRateCalculatedBasedOnEffectiveWorkShift() {
		final Date refTime = ArgoUtils.timeNow();
		final Long wsGkey1 = getWorkshiftGkey("POW1_WS", "POW1");
		// The shift started 3 hours ago and lasts 2 hours, so it ended an hour before refTime.
		// Moves still get 0, 120, 240 and 360 with no delay.
		final Date time = DateUtils.addHours(refTime, -3);
		updateWsStartTime(wsGkey1, time);
		updateWsDuration(wsGkey1, TimeUnit.HOURS.toMillis(2));
		final List<Long> wiGkeys = sessionForYard1111().invokeCallable(() -> {
			return createLoadWorkInstructions("LWQ1", 4);
		}).throwIfError().getResult();

		assertNotNull(wiGkeys);

		invokePushrateUpdateAndAssertUpdateCount(4);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(0L, wiGkeys.get(0));
		assertPushrate(120L, wiGkeys.get(1));
		assertPushrate(240L, wiGkeys.get(2));
		assertPushrate(360L, wiGkeys.get(3));


		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = findPow("POW1");
			final WorkShift ws = findOrCreateWs("POW1_NEXT_WS", pow);
			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, ws.getWorkshiftStartTime(), 60);
		}).throwIfError();

		final Long wsGkey2 = getWorkshiftGkey("POW1_NEXT_WS", "POW1");
		// Linking the next shift makes its crane activity apply. All four moves shift by 3600 s
		// and are rewritten.
		updateWsNextShift(wsGkey1, wsGkey2);
		invokePushrateUpdateAndAssertUpdateCount(4);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(3600L, wiGkeys.get(0));
		assertPushrate(3720L, wiGkeys.get(1));
		assertPushrate(3840L, wiGkeys.get(2));
		assertPushrate(3960L, wiGkeys.get(3));


	}



	/**
	 * Crane activity start and stop affect the POW offset.
	 */

	public void testWithShiftCaStatusStopped() {

		final Date refTime = ArgoUtils.timeNow();
		final AtomicLong caGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = findWorkShift("POW1_WS", "POW1");
			final CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 60);
			caGkey.set(ca.getCraneactivityGkey());
		}).throwIfError();

		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 2))).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(2);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(3600L, wiGkey.get().get(0));
		assertPushrate(3720L, wiGkey.get().get(1));

		// crane activity started, no change expected in pow offset and pushrates
		updateCraneActivityStatus(caGkey.get(),CaPlanStatusEnum.CLERK_STARTED);
		// Starting the activity changes neither the offset nor any pushrate.
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(3600L, wiGkey.get().get(0));
		assertPushrate(3720L, wiGkey.get().get(1));

		// Crane activity stopped, pow offset expected to change
		updateCraneActivityStatus(caGkey.get(),CaPlanStatusEnum.CLERK_STOPPED);
		invokePushrateUpdateAndAssertUpdateCount(0);
		// CLERK_STOPPED ends the delay without rewriting moves. The offset of 3600 brings 3600 and
		// 3720 back to 0 and 120.
		assertPowBasePushrateOffset("POW1", 3600L);
		assertPushrate(3600L, wiGkey.get().get(0));
		assertPushrate(3720L, wiGkey.get().get(1));
	}



	/**
	 * Two separate shift crane activities: 5 minutes from now and 10 minutes starting 10 minutes later.
	 */

	public void testMultipleShiftCa() {
		final Date refTime = ArgoUtils.timeNow();
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = findWorkShift("POW1_WS", "POW1");
			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 5);
			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 10), 10);
		}).throwIfError();

		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = findPow("POW1");
			// A rate of 10 spaces moves 3600 / 10 = 360 s apart, against 120 s otherwise in these
			// tests.
			pow.setPointofworkPushRate(10L);

			wiGkey.set(createLoadWorkInstructions("LWQ1", 3));
		}).throwIfError();
		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(3);
		assertPowBasePushrateOffset("POW1", 0L);
		// Windows run 0 to 300 and 600 to 1200. The first move waits until 300; the next slot at
		// 660 falls in the second window and moves to 1200; the last follows at 1560.
		assertPushrate(300L,  wiGkey.get().get(0));
		assertPushrate(1200L, wiGkey.get().get(1));
		assertPushrate(1560L, wiGkey.get().get(2));
	}


	/**
	 * Two back to back shift crane activities: 5 minutes from now and 10 minutes right after.
	 */

	public void testMultipleContinuousShiftCa() {
		final Date refTime = ArgoUtils.timeNow();
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = findWorkShift("POW2_WS", "POW2");
			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 5);
			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 5), 10);
		}).throwIfError();

		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = findPow("POW2");
			// A rate of 5 gives 720 s spacing.
			pow.setPointofworkPushRate(5L);

			wiGkey.set(createDischWorkInstructions("DWQ3", 3));
		}).throwIfError();
		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(3);
		assertPowBasePushrateOffset("POW2", 0L);
		// Back to back windows 0 to 300 and 300 to 900 act as one 900 s delay. The following moves
		// sit 720 s apart at 1620 and 2340.
		assertPushrate(900L,  wiGkey.get().get(0));
		assertPushrate(1620L, wiGkey.get().get(1));
		assertPushrate(2340L, wiGkey.get().get(2));
	}

	/**
	 * Crane activity on the POW2 shift shall not affect POW1
	 *
	 */

	public void testPow2ShiftCaNotAffectingPow1() {
		final Date refTime = ArgoUtils.timeNow();
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = findWorkShift("POW2_WS", "POW2");
			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 600);
		}).throwIfError();

		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = findPow("POW1");
			pow.setPointofworkPushRate(5L);

			wiGkey.set(createDischWorkInstructions("DWQ1", 3));
		}).throwIfError();
		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(3);
		assertPowBasePushrateOffset("POW2", 0L);
		// POW1 moves keep 0, 720 and 1440 despite the 600 minute activity on the POW2 shift.
		assertPushrate(  0L,    wiGkey.get().get(0));
		assertPushrate( 720L,    wiGkey.get().get(1));
		assertPushrate(1440L, wiGkey.get().get(2));
	}

	/**
	 * Pre work queue crane activity of 20 minutes on DWQ1.
	 */
	public void testPreWqCa() {

		sessionForYard1111().invokeRunnable(() -> {
			final WorkQueue dischWq1 = findWq("DWQ1");
			createPreWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 20);
		}).throwIfError();

		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ1", 3))).throwIfError();
		invokePushrateUpdateAndAssertUpdateCount(3);
		assertPowBasePushrateOffset("POW1", 0L);
		// The pre work queue activity of 20 minutes puts the first move at 1200 s.
		assertPushrate(1200L, wiGkey.get().get(0));
		assertPushrate(1320L, wiGkey.get().get(1));
		assertPushrate(1440L, wiGkey.get().get(2));

		// no change to crane activity, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 0L);

		updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
		invokePushrateUpdateAndAssertUpdateCount(0);
		// Once the first move starts, the offset grows by one 120 s spacing while no stored
		// pushrate changes.
		assertPowBasePushrateOffset("POW1", 120L);
	}

	/**
	 * Post work queue crane activity of 30 minutes on DWQ1 delays the following LWQ1.
	 */
	public void testPostWqCa() {

		sessionForYard1111().invokeRunnable(() -> {
			final WorkQueue dischWq1 = findWq("DWQ1");
			createPostWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 30);
		}).throwIfError();

		/*
		 * Set preference == POW1, DWQ1, LWQ1
		 * Dispatch 3 discharge work instructions on DWQ1
		 * Dispatch 3 loading work instructions on LWQ1
		 */
		final AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			setWqOrder("POW1", "DWQ1", "LWQ1");

			final List<Long> wiGkeys = new ArrayList<>();
			wiGkeys.addAll(createDischWorkInstructions("DWQ1", 3));
			wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 3));
			allWiGkeys.set(wiGkeys);
		}).throwIfError();

		invokePushrateUpdateAndAssertUpdateCount(6);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(   0L, allWiGkeys.get().get(0));
		assertPushrate( 120L, allWiGkeys.get().get(1));
		assertPushrate( 240L, allWiGkeys.get().get(2));
		// DWQ1 finishes its slots at 240 + 120 = 360, and the 30 minute post activity adds 1800,
		// so LWQ1 starts at 2160.
		assertPushrate(2160L, allWiGkeys.get().get(3));
		assertPushrate(2280L, allWiGkeys.get().get(4));
		assertPushrate(2400L, allWiGkeys.get().get(5));

		// no change to crane activity, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 0L);
	}



	/**
	 * Pre and post work queue crane activities that do not stop dispatch: no delay in pushrate.
	 */
	public void testPrePostWqCaDispatchNotStopped() {

		sessionForYard1111().invokeRunnable(() -> {
			final WorkQueue loadWq1 = findWq("LWQ1");
			createPreWqCraneActivity(loadWq1, CDT_DISP_NOT_STOPPPED, 5);
			createPostWqCraneActivity(loadWq1, CDT_DISP_NOT_STOPPPED, 5);

			final WorkQueue dischWq1 = findWq("DWQ1");
			createPreWqCraneActivity(dischWq1, CDT_DISP_NOT_STOPPPED, 10);
			createPostWqCraneActivity(dischWq1, CDT_DISP_NOT_STOPPPED, 10);
		}).throwIfError();

		/*
		 * Set preference == POW1, DWQ1, LWQ1
		 * Dispatch 3 discharge work instructions on DWQ1
		 * Dispatch 2 loading work instructions on LWQ1
		 */

		final AtomicReference<List<Long>> dischWiGkeys = new AtomicReference<>();
		final AtomicReference<List<Long>> loadWiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			setWqOrder("POW1", "DWQ1", "LWQ1");

			dischWiGkeys.set(createDischWorkInstructions("DWQ1", 3));
			loadWiGkeys.set(createLoadWorkInstructions("LWQ1", 2));
		}).throwIfError();

		invokePushrateUpdateAndAssertUpdateCount(5);
		assertPowBasePushrateOffset("POW1", 0L);
		// Non-stopping pre and post activities leave plain 120 s spacing across both queues.
		assertPushrate(  0L,    dischWiGkeys.get().get(0));
		assertPushrate( 120L,  dischWiGkeys.get().get(1));
		assertPushrate( 240L, dischWiGkeys.get().get(2));
		assertPushrate( 360L,  loadWiGkeys.get().get(0));
		assertPushrate( 480L,  loadWiGkeys.get().get(1));


		// no change to crane activity, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 0L);

	}


	/**
	 * Pre and post work queue crane activities follow the work queue order when it changes.
	 */
	public void testPrePostWqCaWqOrderChanged() {

		sessionForYard1111().invokeRunnable(() -> {
			final WorkQueue loadWq1 = findWq("LWQ1");
			createPreWqCraneActivity(loadWq1, CDT_DISP_STOPPPED, 10);
			createPostWqCraneActivity(loadWq1, CDT_DISP_STOPPPED, 5);

			final WorkQueue dischWq1 = findWq("DWQ1");
			createPreWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 7);
			createPostWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 12);
		}).throwIfError();

		/*
		 * Set preference == POW1, DWQ1, LWQ1
		 * Dispatch 3 discharge work instructions on DWQ1
		 * Dispatch 2 loading work instructions on LWQ1
		 */

		final AtomicReference<List<Long>> dischWiGkeys = new AtomicReference<>();
		final AtomicReference<List<Long>> loadWiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			setWqOrder("POW1", "DWQ1", "LWQ1");

			dischWiGkeys.set(createDischWorkInstructions("DWQ1", 3));
			loadWiGkeys.set(createLoadWorkInstructions("LWQ1", 2));
		}).throwIfError();

		invokePushrateUpdateAndAssertUpdateCount(5);
		assertPowBasePushrateOffset("POW1", 0L);
		// The 7 minute pre activity on DWQ1 puts its first move at 420.
		assertPushrate( 420L,    dischWiGkeys.get().get(0));
		assertPushrate( 540L,    dischWiGkeys.get().get(1));
		assertPushrate( 660L,    dischWiGkeys.get().get(2));
		// 660 + 120 = 780, plus DWQ1 post (720) and LWQ1 pre (600), gives 2100. The LWQ1 post
		// activity adds nothing because no moves follow it.
		assertPushrate(2100L,     loadWiGkeys.get().get(0));
		assertPushrate(2220L,     loadWiGkeys.get().get(1));

		// no change to crane activity, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 0L);

		// Swap the work queue order: LWQ1 before DWQ1
		sessionForYard1111().invokeRunnable(() -> setWqOrder("POW1", "LWQ1", "DWQ1"));
		invokePushrateUpdateAndAssertUpdateCount(5);
		assertPowBasePushrateOffset("POW1", 0L);
		// With LWQ1 first, its 600 s pre activity gives 600 and 720. Then 840 + LWQ1 post 300 +
		// DWQ1 pre 420 = 1560.
		assertPushrate( 600L,     loadWiGkeys.get().get(0));
		assertPushrate( 720L,     loadWiGkeys.get().get(1));
		assertPushrate(1560L,    dischWiGkeys.get().get(0));
		assertPushrate(1680L,    dischWiGkeys.get().get(1));
		assertPushrate(1800L,    dischWiGkeys.get().get(2));
	}


	/**
	 * Shift crane activity combined with a post work queue crane activity on DWQ1
	 * and a pre work queue crane activity on LWQ1.
	 */

	public void testShiftPrePostWqCa() {
		final Date refTime = ArgoUtils.timeNow();

		final AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			setWqOrder("POW1", "DWQ1", "LWQ1");

			final List<Long> wiGkeys = new ArrayList<>();
			wiGkeys.addAll(createDischWorkInstructions("DWQ1", 5));
			wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 5));
			allWiGkeys.set(wiGkeys);

		}).throwIfError();

		// Shift ca of 10 mins starting 5 mins from now,
		// 5 mins post wq ca on DWQ1 and 5 mins pre wq ca on LWQ1
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = findWorkShift("POW1_WS", "POW1");
			final WorkQueue dischWq1 = findWq("DWQ1");
			final WorkQueue loadWq1 = findWq("LWQ1");

			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 5), 10);
			createPostWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 5);
			createPreWqCraneActivity(loadWq1, CDT_DISP_STOPPPED, 5);
		}).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(10);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate(   0L,    allWiGkeys.get().get(0));
		assertPushrate( 120L,    allWiGkeys.get().get(1));
		assertPushrate( 240L,    allWiGkeys.get().get(2));
		// The shift window runs 300 to 900. The slot at 360 starts inside it and moves to 900,
		// although the move at 240 runs into the window and is left alone.
		assertPushrate( 900L,    allWiGkeys.get().get(3));
		assertPushrate(1020L,    allWiGkeys.get().get(4));
		// 1020 + 120 = 1140, plus DWQ1 post 300 and LWQ1 pre 300, gives 1740.
		assertPushrate(1740L,    allWiGkeys.get().get(5));
		assertPushrate(1860L,    allWiGkeys.get().get(6));
		assertPushrate(1980L,    allWiGkeys.get().get(7));
		assertPushrate(2100L,    allWiGkeys.get().get(8));
		assertPushrate(2220L,    allWiGkeys.get().get(9));

		// no change to crane activity, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 0L);
	}


	/**
	 * Same as testShiftPrePostWqCa(), but for pre and post work queue suspension with future shift times
	 *
	 */

	public void testShiftPrePostWqCaWithFutureShiftStartTime() {
		final Date refTime = ArgoUtils.timeNow();
		final Date shiftStartTime = DateUtils.addMinutes(refTime, 15);
		final long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");
		updateWsStartTime(wsGkey, shiftStartTime);
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = getWorkShift(wsGkey);
			final WorkQueue dischWq1 = findWq("DWQ1");
			final WorkQueue loadWq1 = findWq("LWQ1");

			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(shiftStartTime, 5), 10);
			createPostWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 5);
			createPreWqCraneActivity(loadWq1, CDT_DISP_STOPPPED, 5);
		}).throwIfError();

		final AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			setWqOrder("POW1", "DWQ1", "LWQ1");

			final List<Long> wiGkeys = new ArrayList<>();
			wiGkeys.addAll(createDischWorkInstructions("DWQ1", 5));
			wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 3));
			allWiGkeys.set(wiGkeys);

		}).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(8);
		assertPowBasePushrateOffset("POW1", 0L);
		// Moves begin at the shift start, 900 s ahead. The window is 1200 to 1800, so the slot at
		// 1260 moves to 1800, and 2040 + 300 + 300 = 2640.
		assertPushrate( 900L,    allWiGkeys.get().get(0));
		assertPushrate(1020L,    allWiGkeys.get().get(1));
		assertPushrate(1140L,    allWiGkeys.get().get(2));
		assertPushrate(1800L,    allWiGkeys.get().get(3));
		assertPushrate(1920L,    allWiGkeys.get().get(4));
		assertPushrate(2640L,    allWiGkeys.get().get(5));
		assertPushrate(2760L,    allWiGkeys.get().get(6));
		assertPushrate(2880L,    allWiGkeys.get().get(7));

		// no change to crane activity, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 0L);
	}

	/**
	 * Pre and post work queue crane activities on DWQ1 and LWQ1, then all discharge moves bypassed.
	 */

	public void testPrePostWqCaMovesBypassed() {

		sessionForYard1111().invokeRunnable(() -> {
			final WorkQueue dischWq1 = findWq("DWQ1");
			createPreWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 10);
			createPostWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 10);

			final WorkQueue loadWq1 = findWq("LWQ1");
			createPreWqCraneActivity(loadWq1, CDT_DISP_STOPPPED, 5);
			createPostWqCraneActivity(loadWq1, CDT_DISP_STOPPPED, 5);
		}).throwIfError();

		/*
		 * Set preference == POW1, DWQ1, LWQ1
		 * Dispatch 3 discharge work instructions on DWQ1
		 * Dispatch 2 loading work instructions on LWQ1
		 */

		final AtomicReference<List<Long>> dischWiGkeys = new AtomicReference<>();
		final AtomicReference<List<Long>> loadWiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			setWqOrder("POW1", "DWQ1", "LWQ1");

			dischWiGkeys.set(createDischWorkInstructions("DWQ1", 3));
			loadWiGkeys.set(createLoadWorkInstructions("LWQ1", 2));
		}).throwIfError();

		invokePushrateUpdateAndAssertUpdateCount(5);
		assertPowBasePushrateOffset("POW1", 0L);
		// The 600 s DWQ1 pre activity gives 600; then 960 + DWQ1 post 600 + LWQ1 pre 300 = 1860.
		assertPushrate( 600L,    dischWiGkeys.get().get(0));
		assertPushrate( 720L,    dischWiGkeys.get().get(1));
		assertPushrate( 840L,    dischWiGkeys.get().get(2));
		assertPushrate(1860L,     loadWiGkeys.get().get(0));
		assertPushrate(1980L,     loadWiGkeys.get().get(1));

		// Bypass all 3 discharge moves
		updateWiSuspendState(dischWiGkeys.get().get(0), WiSuspendStateEnum.BYPASS);
		updateWiSuspendState(dischWiGkeys.get().get(1), WiSuspendStateEnum.BYPASS);
		updateWiSuspendState(dischWiGkeys.get().get(2), WiSuspendStateEnum.BYPASS);
		invokePushrateUpdateAndAssertUpdateCount(5);
		assertPowBasePushrateOffset("POW1", 0L);
		// Bypassed moves get -1.
		assertPushrate(-1L,    dischWiGkeys.get().get(0));
		assertPushrate(-1L,    dischWiGkeys.get().get(1));
		assertPushrate(-1L,    dischWiGkeys.get().get(2));
		// The DWQ1 pre and post activities still count without its moves: 600 + 600 + 300 = 1500.
		// All five stored values change.
		assertPushrate(1500L,     loadWiGkeys.get().get(0));
		assertPushrate(1620L,     loadWiGkeys.get().get(1));

		// no change to crane activity, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 0L);

	}



	/**
	 * Pre and post work queue crane activities on DWQ1 and LWQ1, then DWQ1 set inactive.
	 */

	public void testPrePostWqWithInactiveWq() {

		sessionForYard1111().invokeRunnable(() -> {
			final WorkQueue dischWq1 = findWq("DWQ1");
			createPreWqCraneActivity  (dischWq1, CDT_DISP_STOPPPED, 10);
			createPostWqCraneActivity (dischWq1, CDT_DISP_STOPPPED, 10);

			final WorkQueue loadWq1 = findWq("LWQ1");
			createPreWqCraneActivity  (loadWq1, CDT_DISP_STOPPPED, 5);
			createPostWqCraneActivity (loadWq1, CDT_DISP_STOPPPED, 5);
		}).throwIfError();

		/*
		 * Set preference == POW1, DWQ1, LWQ1
		 * Dispatch 3 discharge work instructions on DWQ1
		 * Dispatch 2 loading work instructions on LWQ1
		 */

		final AtomicReference<List<Long>> dischWiGkeys = new AtomicReference<>();
		final AtomicReference<List<Long>> loadWiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			setWqOrder("POW1", "DWQ1", "LWQ1");

			dischWiGkeys.set(createDischWorkInstructions("DWQ1", 3));
			loadWiGkeys.set(createLoadWorkInstructions("LWQ1", 2));
		}).throwIfError();

		invokePushrateUpdateAndAssertUpdateCount(5);
		assertPowBasePushrateOffset("POW1", 0L);
		assertPushrate( 600L,    dischWiGkeys.get().get(0));
		assertPushrate( 720L,    dischWiGkeys.get().get(1));
		assertPushrate( 840L,    dischWiGkeys.get().get(2));
		assertPushrate(1860L,     loadWiGkeys.get().get(0));
		assertPushrate(1980L,     loadWiGkeys.get().get(1));

		// Set discharge work queue inactive
		setWqActive("DWQ1", false);
		invokePushrateUpdateAndAssertUpdateCount(3);
		// Only the three discharge moves are rewritten, to -1. The loads keep their stored 1860
		// and 1980, and the 360 offset makes them 1500 and 1620, matching the bypass case.
		assertPowBasePushrateOffset("POW1", 360L);
		assertPushrate(-1L,    dischWiGkeys.get().get(0));
		assertPushrate(-1L,    dischWiGkeys.get().get(1));
		assertPushrate(-1L,    dischWiGkeys.get().get(2));
		assertPushrate(1860L,     loadWiGkeys.get().get(0));
		assertPushrate(1980L,     loadWiGkeys.get().get(1));

		// no change to ca, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(0);
		assertPowBasePushrateOffset("POW1", 360L);
	}

	/**
	 * Shift crane activity with start adjustment and post adjustment offset configured.
	 * Post adjustment offset for discharge moves on POW1 is 90 seconds
	 * @see #getTestConfigProvider(Table, Table)
	 */
	public void testPostAdjustmentOffsetBlockedForCraneActivity() {
		final Date refTime = ArgoUtils.timeNow();
		final long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");


		final AtomicReference<List<Long>> dischWiGkeys = new AtomicReference<>();
		final AtomicReference<List<Long>> loadWiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = getWorkShift(wsGkey);
			findWq("DWQ1");
			findWq("LWQ1");

			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 3), 10);

			setWqOrder("POW1", "DWQ1", "LWQ1");

			dischWiGkeys.set(createDischWorkInstructions("DWQ1", 3));
			loadWiGkeys.set(createLoadWorkInstructions("LWQ1", 5));
		}).throwIfError();

		final Table<String, WiMoveKindEnum, Integer> adjustmentTable = HashBasedTable.create();
		// Keyed by POW and move kind, so only discharge moves on POW1 get this setting.
		adjustmentTable.put("POW1", WiMoveKindEnum.VeslDisch, 2);

		final Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
		postAdjustmentOffsetTable.put("POW1", WiMoveKindEnum.VeslDisch, 90);

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 8);
		assertPowBasePushrateOffset("POW1", 120L);
		assertRelativePushrate(dischWiGkeys.get().get(0), -10L);
		assertRelativePushrate(dischWiGkeys.get().get(1), 0L);
		// The window runs 180 to 780 s. The third discharge move lands at 780, the window end, and
		// the loads follow every 120 s from 900.
		assertRelativePushrate(dischWiGkeys.get().get(2), 780L);
		assertRelativePushrate(loadWiGkeys.get().get(0),  900L);
		assertRelativePushrate(loadWiGkeys.get().get(1),  1020L);
		assertRelativePushrate(loadWiGkeys.get().get(2),  1140L);
		assertRelativePushrate(loadWiGkeys.get().get(3),  1260L);
		assertRelativePushrate(loadWiGkeys.get().get(4), 1380L);

		invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
		assertPowBasePushrateOffset("POW1", 120L);
	}

	public void testStartOffsetWithShiftWqCaAndFutureShiftStartTime() {
		final Date refTime = ArgoUtils.timeNow();
		final Date shiftStartTime = DateUtils.addMinutes(refTime, 15);
		final long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");
		updateWsStartTime(wsGkey, shiftStartTime);

		// Create shift CA of 10 mins starting 5 mins after the shift start
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = getWorkShift(wsGkey);
			findWq("DWQ1");
			findWq("LWQ1");
			// The window is fixed at shiftStartTime + 5 minutes, that is 1200 to 1800 s after
			// refTime. It stays there when the shift start moves later.
			createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(shiftStartTime, 5), 10);
		}).throwIfError();

		final AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			setWqOrder("POW1", "DWQ1", "LWQ1");

			// Dispatch 5 discharge instructions and 3 load instructions
			final List<Long> wiGkeys = new ArrayList<>();
			wiGkeys.addAll(createDischWorkInstructions("DWQ1", 5));
			wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 3));

			allWiGkeys.set(wiGkeys);
		}).throwIfError();

		// Start adjustment 0 and post adjustment offset 500 for discharge moves on POW1
		final Table<String, WiMoveKindEnum, Integer> adjustmentTable = HashBasedTable.create();
		adjustmentTable.put("POW1", WiMoveKindEnum.VeslDisch, 0);

		final Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
		postAdjustmentOffsetTable.put("POW1", WiMoveKindEnum.VeslDisch, 500);

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 8);
		assertPowBasePushrateOffset("POW1", 0L);
		// The first move is at the shift start, 900. The slot at 1260 lies in the window and moves
		// to 1800; with no work queue activities the loads follow at 120 s.
		assertRelativePushrate(allWiGkeys.get().get(0), 900L);
		assertRelativePushrate(allWiGkeys.get().get(1), 1020L);
		assertRelativePushrate(allWiGkeys.get().get(2), 1140L);
		assertRelativePushrate(allWiGkeys.get().get(3), 1800L);
		assertRelativePushrate(allWiGkeys.get().get(4), 1920L);
		assertRelativePushrate(allWiGkeys.get().get(5), 2040L);
		assertRelativePushrate(allWiGkeys.get().get(6), 2160L);
		assertRelativePushrate(allWiGkeys.get().get(7), 2280L);

		// no change to crane activity, do not expect any changes at this time
		invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
		assertPowBasePushrateOffset("POW1", 0L);

		// Set shift start time to the reference time
		updateWsStartTime(wsGkey, refTime);
		// Stored value is relative pushrate plus the 400 offset: the first three stay 900, 1020
		// and 1140, so only the other five are rewritten.
		invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 5);
		assertPowBasePushrateOffset("POW1", 400L);
		// With the shift starting at refTime the first move sits at 500. The slot at 1220 falls in
		// the 1200 to 1800 window and moves to 1800.
		assertRelativePushrate(allWiGkeys.get().get(0), 500L);
		assertRelativePushrate(allWiGkeys.get().get(1), 620L);
		assertRelativePushrate(allWiGkeys.get().get(2), 740L);
		assertRelativePushrate(allWiGkeys.get().get(3), 860L);
		assertRelativePushrate(allWiGkeys.get().get(4), 980L);
		assertRelativePushrate(allWiGkeys.get().get(5), 1100L);
		assertRelativePushrate(allWiGkeys.get().get(6), 1800L);
		assertRelativePushrate(allWiGkeys.get().get(7), 1920L);
	}

	/**
	 * Yard POW with interblock strategy and a shift crane activity that does not stop dispatch: no delay in pushrate.
	 */
	public void testWithShiftCaDispatchNotStoppedYard() {
		final Date refTime = ArgoUtils.timeNow();
		sessionForYard1111().invokeRunnable(() -> {
			final WorkShift ws = findWorkShift("YRD1_WS", "YRD_POW1");
			createShiftCraneActivity(ws, CDT_DISP_NOT_STOPPPED, refTime, 60);
			PointOfWork pow = findPow("YRD_POW1");
			// The interblock strategy with a non-stopping activity still leaves the single move at
			// 0.
			pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);
		}).throwIfError();

		final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> wiGkey.set(createYardWorkInstructions("LWQ1", 1))).throwIfError();

		setRefTime(refTime);
		invokePushrateUpdateAndAssertUpdateCount(1);
		assertPowBasePushrateOffset("YRD_POW1", 0L);
		assertPushrate(0L, wiGkey.get().get(0));
	}


	/**
	 * The two types differ only in isDispatchStopped.
	 */
	private static void createCraneDelayTypes() {
		final CraneActivityModel craneActivityModel = new CraneActivityModel();
		craneActivityModel.createShiftWqCdt(CDT_DISP_STOPPPED).setIsDispatchStopped(true).build();
		craneActivityModel.createShiftWqCdt(CDT_DISP_NOT_STOPPPED).setIsDispatchStopped(false).build();
	}
}
