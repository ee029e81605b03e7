/*
 * Tests the dispatch script loaded through GroovyHelper, which decides whether an AGV's pending
 * servicing or reposition work assignments get a cancel request, and which cancels productive work
 * on a yellow-battery AGV. Most tests build an AGV and its work assignments in one Hibernate
 * session and keep only their gkeys. runPendingRepositionTest then opens a new session, rehydrates
 * those gkeys and calls the script. The dispatcher bean is replaced by an inner subclass that only
 * records whether requestDispatchCancel was called, so the assertions check that flag. setUp
 * purges moves, history and AGVs first, so each test starts without leftovers from earlier runs.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheDispatchCancelPendingRepositionSaTestSuite extends BaseControlTestCase {

	public CheDispatchCancelPendingRepositionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		// The purges run in their own session, and the finally block closes it even if a purge
		// throws, so each test opens a session of its own.
		try {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllAgvs();

		} finally {
			endHibernate();
		}		
	}

	/**
	 * An unavailable AGV with a green battery and a pending reposition WA is expected to get a
	 * cancel request.
	 */
	public void testCheOfflineWithRepositionWa() throws Exception {

		// Only gkeys leave the setup session, because its entities are not used after
		// endHibernate; the check reloads them by key.
		Long waGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
			agv.setCheEnergyStateEnum(BatteryStateEnum.GREEN);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_REPOSITION);
			waGkey = wa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);

		runPendingRepositionTest(agvGkey, waGkey, "Cancel was not requested for reposition WA", true);
	}

	/**
	 * Same offline AGV but with a servicing WA: a cancel is still expected, so both reposition and
	 * servicing purposes are covered.
	 */
	public void testCheOfflineWithServicingWa() throws Exception {

		Long waGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
			agv.setCheEnergyStateEnum(BatteryStateEnum.GREEN);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_SERVICING);
			waGkey = wa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);

		runPendingRepositionTest(agvGkey, waGkey, "Cancel was not requested for servicing WA", true);
	}

	/**
	 * The status is changed to UNKNOWN after creation, and a cancel is still expected, so UNKNOWN
	 * is handled like a pending dispatch.
	 */
	public void testCheOfflineWithServicingWaStatusUnknown() throws Exception {

		Long waGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
			agv.setCheEnergyStateEnum(BatteryStateEnum.GREEN);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_SERVICING);
			wa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
			waGkey = wa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);

		runPendingRepositionTest(agvGkey, waGkey, "Cancel was not requested for servicing WA", true);
	}

	/**
	 * With the servicing WA already ACCEPTED no cancel is expected, which limits the rule to WAs
	 * not yet taken up by the AGV.
	 */
	public void testCheOfflineWithServicingWaNotPendingDispatch() throws Exception {

		Long waGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
			agv.setCheEnergyStateEnum(BatteryStateEnum.GREEN);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_SERVICING);
			wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
			waGkey = wa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);

		runPendingRepositionTest(agvGkey, waGkey, "Cancel was requested for servicing WA", false);
	}

	/**
	 * A red battery on an unavailable AGV still expects a cancel, so when the AGV is offline the
	 * battery state does not change the outcome.
	 */
	public void testCheOfflineWithServicingWaBatteryStatusRed() throws Exception {

		Long waGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
			agv.setCheEnergyStateEnum(BatteryStateEnum.RED);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_SERVICING);
			waGkey = wa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);

		runPendingRepositionTest(agvGkey, waGkey, "Cancel was not requested for servicing WA", true);
	}

	/**
	 * A working AGV with only a reposition WA expects no cancel: being active alone is not a
	 * reason to drop the WA.
	 */
	public void testCheActiveWithRepositionWa() throws Exception {

		Long waGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.WORKING);
			agv.setCheEnergyStateEnum(BatteryStateEnum.GREEN);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_REPOSITION);
			waGkey = wa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);

		runPendingRepositionTest(agvGkey, waGkey, "Cancel was requested for reposition WA", false);
	}

	/**
	 * A working yellow-battery AGV with a servicing WA and a pending deliver WA expects a cancel.
	 * The deliver WA is passed as the second list entry.
	 */
	public void testCheActiveProductiveWaBatteryNotRed() throws Exception {

		Long waGkey = null;
		Long productiveWaGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.WORKING);
			agv.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_SERVICING);
			waGkey = wa.getWorkassignmentGkey();

			WorkAssignment productiveWa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_DELIVER);
			productiveWaGkey = productiveWa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);
		assertNotNull("The reposition WA was not created", productiveWaGkey);

		runPendingRepositionTest(agvGkey, waGkey, productiveWaGkey, "Cancel was not requested for reposition WA", true);
	}

	/**
	 * As above, but the servicing WA is UNKNOWN; a cancel is still expected.
	 */
	public void testCheActiveProductiveWaBatteryNotRedServicingStatusUnknown() throws Exception {

		Long waGkey = null;
		Long productiveWaGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.WORKING);
			agv.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_SERVICING);
			wa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
			waGkey = wa.getWorkassignmentGkey();

			WorkAssignment productiveWa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_DELIVER);
			productiveWaGkey = productiveWa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);
		assertNotNull("The reposition WA was not created", productiveWaGkey);

		runPendingRepositionTest(agvGkey, waGkey, productiveWaGkey, "Cancel was not requested for reposition WA", true);
	}

	/**
	 * With a red battery the servicing WA is kept even though productive work is pending, so no
	 * cancel is expected.
	 */
	public void testCheActiveProductiveWaBatteryRed() throws Exception {

		Long waGkey = null;
		Long productiveWaGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.WORKING);
			agv.setCheEnergyStateEnum(BatteryStateEnum.RED);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_SERVICING);
			waGkey = wa.getWorkassignmentGkey();

			WorkAssignment productiveWa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_DELIVER);
			productiveWaGkey = productiveWa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);
		assertNotNull("The reposition WA was not created", productiveWaGkey);

		runPendingRepositionTest(agvGkey, waGkey, productiveWaGkey, "Cancel was requested for servicing WA", false);
	}

	/**
	 * Runs setup and check inside one session from sessionForYard1111, so
	 * runYellowAgvCancellationWaTest, which opens no session itself, can query and hydrate. The
	 * servicing WA is created directly with status UNKNOWN, not through the work assignment
	 * manager.
	 */
	public void testCancelProductiveWaForYellowAgv() throws Exception {
		sessionForYard1111().invokeRunnable(() -> {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			Long agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.WORKING);
			agv.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);


			WorkAssignment wa = WorkAssignment.create(agv, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_SERVICING);
			Long waGkey = wa.getWorkassignmentGkey();

			WorkAssignment productiveWa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_RECEIVE);
			Long productiveWaGkey = productiveWa.getWorkassignmentGkey();


			assertNotNull("The AGV was not created", agvGkey);
			assertNotNull("The reposition WA was not created", waGkey);
			assertNotNull("The reposition WA was not created", productiveWaGkey);
			runYellowAgvCancellationWaTest(agvGkey);
		}).throwIfError();
	}
	
	/**
	 * The productive WA is already PENDING_REJECTION, and no cancel of the servicing WA is
	 * expected.
	 */
	public void testCheActivePendingRejectionWa() throws Exception {

		Long waGkey = null;
		Long productiveWaGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.WORKING);
			agv.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_SERVICING);
			waGkey = wa.getWorkassignmentGkey();

			WorkAssignment productiveWa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_DELIVER);
			productiveWa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
			productiveWaGkey = productiveWa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);
		assertNotNull("The reposition WA was not created", productiveWaGkey);

		runPendingRepositionTest(agvGkey, waGkey, productiveWaGkey, "Cancel was requested for reposition WA", false);
	}

	/**
	 * The productive WA is already REJECTED, and no cancel is expected.
	 */
	public void testCheActiveRejectedWa() throws Exception {

		Long waGkey = null;
		Long productiveWaGkey = null;
		Long agvGkey = null;

		startHibernateAtYard1111();
		try {
			Che agv = ControlTestUtils.initLiftAgvChe(AGV_NAME);
			agvGkey = agv.getCheGkey();
			agv.setCheStatusEnum(CheStatusEnum.WORKING);
			agv.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);

			WorkAssignment wa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_SERVICING);
			waGkey = wa.getWorkassignmentGkey();

			WorkAssignment productiveWa = createPendingDispatchWa(agv, WaMovePurposeEnum.ITV_DELIVER);
			productiveWa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
			productiveWaGkey = productiveWa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		assertNotNull("The AGV was not created", agvGkey);
		assertNotNull("The reposition WA was not created", waGkey);
		assertNotNull("The reposition WA was not created", productiveWaGkey);

		runPendingRepositionTest(agvGkey, waGkey, productiveWaGkey, "Cancel was requested for reposition WA", false);
	}

	/**
	 * Passes a null productive gkey, so the script sees a one-entry list that holds only the WA
	 * under test.
	 */
	protected void runPendingRepositionTest(@NotNull Long inAgvGkey, @NotNull Long inWaGkey, @Nullable String inAssertionMessage, boolean inAssertTrue)
			throws Exception {
		runPendingRepositionTest(inAgvGkey, inWaGkey, null, inAssertionMessage, inAssertTrue);
	}

	protected void runPendingRepositionTest(@NotNull Long inAgvGkey, @NotNull Long inWaGkey, @Nullable Long inProdWaGkey, @Nullable String inAssertionMessage, boolean inAssertTrue)
			throws Exception {
		startHibernateAtYard1111();
		try {
			// A new override per call means the flag starts false for every run.
			ControlDispatcherPeaOverride override = new ControlDispatcherPeaOverride();

			GroovyHelper groovyHelper = GroovyHelper.create("extension/system/dispatch/CheDispatchSolveStrategy.groovy");
			// The override replaces the autoControlDispatcher bean for this script, so any
			// requestDispatchCancel the script makes sets the flag instead of reaching the real
			// dispatcher. It has to be installed before invokeMethod.
			groovyHelper.overrideBean(BeanFactoryKeyEnum.ROASTERY, "autoControlDispatcher", override);

			Che agv = Che.hydrate(inAgvGkey);
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);

			// List order is the WA under test first, then the productive WA if one was given.
			List<WorkAssignment> waList = new ArrayList<>();
			waList.add(wa);

			if(inProdWaGkey != null){
				WorkAssignment prodWa = WorkAssignment.hydrate(inProdWaGkey);
				waList.add(prodWa);
			}

			groovyHelper.invokeMethod("requestCancelPendingUnknownRepositionServicingWaIfNecessary",
					new Object[]{agv, waList});

			// inAssertTrue chooses whether a cancel request must or must not have happened.
			// inAssertionMessage is only the text shown on failure.
			if (inAssertTrue) {
				assertTrue(inAssertionMessage, override.isDispatchCancelRequested());
			} else {
				assertFalse(inAssertionMessage, override.isDispatchCancelRequested());
			}
		} finally {
			endHibernate();
		}
	}
	/**
	 * Opens no session, so it must be called inside one, as testCancelProductiveWaForYellowAgv
	 * does. It loads all incomplete WAs of the AGV, runs the script on them, and then checks the
	 * statuses on those same in-memory objects. WAs with purposes other than servicing or receive
	 * are not checked.
	 */
	protected void runYellowAgvCancellationWaTest(@NotNull Long inAgvGkey) throws Exception {

		GroovyHelper groovyHelper = GroovyHelper.create("extension/system/dispatch/CheDispatchSolveStrategy.groovy");
		Che agv = Che.hydrate(inAgvGkey);
		// The incomplete-status set is turned into an array to match the finder's parameter.
		List<WorkAssignment> waList = getControlFinder().findWorkAssignmentForChe(agv, WorkAssignment.INCOMPLETE_WA_STATUS_SET.toArray(new WaStatusEnum[0]));


		groovyHelper.invokeMethod("cancelPendingWasOnYellowAgvIfNecessary",
				new Object[]{agv, waList});

		for (WorkAssignment wa: waList) {
			WaStatusEnum status = wa.getWorkassignmentStatusEnum();
			// "Cancelled" here means PENDING_REJECTION or REJECTED. Servicing WAs must have
			// neither status, and receive WAs must have one of them.
			if(wa.getWorkassignmentMovePurposeEnum() == WaMovePurposeEnum.ITV_SERVICING){
				assertTrue("Servicing WA should not be cancelled", status != WaStatusEnum.PENDING_REJECTION && status != WaStatusEnum.REJECTED);
			} else if (wa.getWorkassignmentMovePurposeEnum() == WaMovePurposeEnum.ITV_RECEIVE) {
				assertTrue("Productive WA should be cancelled", status == WaStatusEnum.PENDING_REJECTION || status == WaStatusEnum.REJECTED);
			}
		}
	}
	/**
	 * Every WA built by the reposition tests goes through the work assignment manager, which fixes
	 * its initial status.
	 */
	protected WorkAssignment createPendingDispatchWa(@NotNull Che inAgv, @NotNull WaMovePurposeEnum inMovePurpose) {
		return getWorkAssignmentManager().createPendingDispatchWorkAssignment(inAgv, inMovePurpose);
	}

	/**
	 * Counts nothing and does not call the real cancel. One call is enough to set the flag, and it
	 * is never reset.
	 */
	private class ControlDispatcherPeaOverride extends ControlDispatcherPea {
		private boolean _dispatchCancelRequested;

		@Override
		public void requestDispatchCancel(@NotNull WorkAssignment inWorkAssignment, String inReason) throws BizViolation {
			_dispatchCancelRequested = true;
		}

		public boolean isDispatchCancelRequested() {
			return _dispatchCancelRequested;
		}
	}

	/**
	 * Reused by every test; setUp purges all AGVs first.
	 */
	public static final String AGV_NAME = "AGVPDC";
}
