package com.talbero.control.business.qc.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CaPositioningEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.QcSchedulerTestResults;
import com.talbero.control.portal.optimization.qc.model.IQcActivity;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each test builds a QC model, writes it to the database, runs the QC scheduler for the returned
 * powGkey and checks the crane activities in the results.
 */
public class QcActivityComponentSaTestSuite extends BaseQcSchedulerTestCase {

	private static final Logger LOGGER = Logger.getLogger(QcActivityComponentSaTestSuite.class);

	public QcActivityComponentSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Crane activities are purged inside a QC user session, so activities left by an earlier test
	 * cannot enter the comparison or the delaying check.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateWithQcUser();
		ControlTestUtils.purgeAllCraneActivities();
		endHibernate();
	}

	/**
	 * Purging again after each test keeps later tests, and other suites sharing the database, free
	 * of this test's activities.
	 */
	@Override
	protected void tearDown() throws Exception {
		startHibernateWithQcUser();
		ControlTestUtils.purgeAllCraneActivities();
		endHibernate();
	}

	public void testBasicLoadActivityMain() throws Exception {
		// GIVEN a crane which is idle till the start of the schedule
		QcModelBuilder builder = new QcModelBuilder();
		builder.addShiftActivity(Arrays.asList(QcMoveState.MAIN), 0, 100);

		// GIVEN that crane has a move which starts at some constant point into the schedule
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		// WHEN the model is saved
		builder.shiftTime();

		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		writeModelAndAssertDataProvider(builder);
	}

	public void testBasicLoadActivityPortal() throws Exception {
		// GIVEN a crane which is idle till the start of the schedule
		QcModelBuilder builder = new QcModelBuilder();
		builder.addShiftActivity(Arrays.asList(QcMoveState.PORTAL), 0, 100);

		// GIVEN that crane has a move which starts at some constant point into the schedule
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		// WHEN the model is saved
		builder.shiftTime();

		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		writeModelAndAssertDataProvider(builder);
	}

	public void testBasicDischargeActivityMain() throws Exception {
		// GIVEN a crane which is idle till the start of the schedule
		QcModelBuilder builder = new QcModelBuilder();
		builder.addShiftActivity(Arrays.asList(QcMoveState.MAIN), 0, 100);

		// GIVEN that crane has a move which starts at some constant point into the schedule
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		// WHEN the model is saved
		builder.shiftTime();

		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		writeModelAndAssertDataProvider(builder);
	}

	public void testBasicDischargeActivityPortal() throws Exception {
		// GIVEN a crane which is idle till the start of the schedule
		QcModelBuilder builder = new QcModelBuilder();
		builder.addShiftActivity(Arrays.asList(QcMoveState.PORTAL), 0, 100);

		// GIVEN that crane has a move which starts at some constant point into the schedule
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

		// WHEN the model is saved
		builder.shiftTime();

		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		writeModelAndAssertDataProvider(builder);
	}

	public void testPostWqLoadActivity() throws Exception {
		// GIVEN a crane which has a move D after move L
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.withPosOnVessel("010382");
		builder.shiftTime();
		// The post-queue activity is attached to the first move before the second move is added,
		// so it belongs to the earlier move.
		builder.addPostQueueActivity(builder.lastMove(), 600);
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 100, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.withPosOnVessel("010384");

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		writeModelAndAssertDataProvider(builder);
	}

	/**
	 * Only the delaying activity IDs are checked here; the input model is not compared with the
	 * database model.
	 */
	public void testWqTransitionActivityLoad() throws Exception {
		// GIVEN a crane which has a move D after move L
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.withPosOnVessel("010382");
		builder.shiftTime();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 100, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.withPosOnVessel("010384");

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertDelayingActivities(tr.getResultsModel());
	}

	public void testWqTransitionActivityDischarge() throws Exception {
		// GIVEN a crane which has a move L after move D
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.withPosOnVessel("010382");
		builder.shiftTime();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 100, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.withPosOnVessel("010384");

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertDelayingActivities(tr.getResultsModel());
	}

	public void testPreWqLoadActivity() throws Exception {
		// GIVEN a crane which has a move L after move L
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.shiftTime();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		// The pre-queue activity is attached to the second move, after the first move was added.
		builder.addPreQueueActivity(builder.lastMove(), 600);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		writeModelAndAssertDataProvider(builder);
	}

	public void testPostWqDischargeActivity() throws Exception {
		// GIVEN a crane which has a move L after move D
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.withPosOnVessel("010382");
		builder.shiftTime();
		builder.addPostQueueActivity(builder.lastMove(), 600);
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 100, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.withPosOnVessel("010384");

		writeModelAndAssertDataProvider(builder);
	}

	public void testPreWqDischargeActivity() throws Exception {
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.shiftTime();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.addPreQueueActivity(builder.lastMove(), 600);

		writeModelAndAssertDataProvider(builder);
	}

	public void testSuspendedWiLoadActivity() throws Exception {
		// GIVEN a crane which has a move in suspended state
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.shiftTime();
		// The suspend state applies to the last added move, which here is the only one.
		builder.withWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertSynthActivities(tr.getResultsModel());
	}

	public void testSuspendedWiDischargeActivity() throws Exception {
		// GIVEN a crane which has a move in suspended state
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
		builder.shiftTime();
		builder.withWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertSynthActivities(tr.getResultsModel());
	}

	public void testStuckWiLoadActivity() throws Exception {
		// GIVEN a move with zero TPD that has not moved TPD
		QcModelBuilder builder = new QcModelBuilder();
		// Negative times place the arrival and the ongoing state before the schedule origin.
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -1000, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.shiftTime();
		builder.asOngoingMove(QcMoveState.MAIN, -600).withEmt(-25);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertSynthActivities(tr.getResultsModel());
	}

	public void testStuckWiPortalLoadActivity() throws Exception {
		// GIVEN a stuck move at portal
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -1000, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.shiftTime();
		// Each asOngoingMove and withEmt call applies to the move added just before it.
		builder.asOngoingMove(QcMoveState.PORTAL, -400).withEmt(-1000);
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -150, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.asOngoingMove(QcMoveState.MAIN, -100).withEmt(-25);
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.withEmt(25);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertFlexibleFlow(tr.getResultsModel());
	}

	public void testStuckWiPortalDischargeActivity() throws Exception {
		// GIVEN a stuck move at portal
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -1000, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.shiftTime();
		builder.asOngoingMove(QcMoveState.PLATFORM, -500).withEmt(-255);
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -1000, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.asOngoingMove(QcMoveState.PLATFORM, -500).withEmt(-55);
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -100, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		// The transport kind is set before the move is marked ongoing, on the same move.
		builder.withTransportKind(CheKindEnum.ITV).asOngoingMove(QcMoveState.MAIN, -100).withEmt(-25);
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.withEmt(50);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertFlexibleFlow(tr.getResultsModel());
	}

	public void testStuckWiDischargeActivity() throws Exception {
		// GIVEN a move with zero HPD that has not moved TPD
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.shiftTime();
		builder.asOngoingMove(QcMoveState.MAIN, -600).withEmt(-25);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertSynthActivities(tr.getResultsModel());
	}

	public void testInactiveCraneDischarging() throws Exception {
		// GIVEN a crane which doesn't start to move for a while
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.shiftTime();
		builder.asOngoingMove(QcMoveState.MAIN, -1500).withEmt(-2000);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertInactiveCrane(tr.getResultsModel());
	}

	public void testInactiveCraneLoading() throws Exception {
		// GIVEN a crane which isn't loading containers
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -2000, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.shiftTime();
		builder.withEmt(-1500);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertInactiveCrane(tr.getResultsModel());
	}

	public void testInactivePortalTrolleyLoading() throws Exception {
		// GIVEN a portal trolley which isn't loading containers back to the vessel
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -2000, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.shiftTime();
		builder.asOngoingMove(QcMoveState.PORTAL, -1500).withEmt(-2000);
		builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -300, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.asOngoingMove(QcMoveState.MAIN, -100).withEmt(-10);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertSingleTrolleyCrane(tr.getResultsModel());
	}

	public void testInactivePortalTrolleyDischarging() throws Exception {
		// GIVEN the model has a crane which isn't moving for some time at the start of the session
		QcModelBuilder builder = new QcModelBuilder();
		builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
		builder.shiftTime();
		builder.asOngoingMove(QcMoveState.MAIN, -100).withEmt(-1500);

		// WHEN the model is saved
		// THEN when input is generated with the model QC scheduler should produce activities
		//    the same activities must be visible in the consumer interface
		Long powGkey = writeModelToDatabase(builder);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		assertSingleTrolleyCrane(tr.getResultsModel());
	}

	/**
	 * Only categories anchored to CraneActivity are expected to carry a crane activity gkey.
	 */
	private void assertActivitiesHaveGkeys(IQcModel inResultsModel) {
		for (IQcActivity act : inResultsModel.getCraneActivities()) {
			if (CraneActivity.class.equals(act.getActivityCategory().applicableAnchorEntityClass())) {
				assertNotNull(act + " has no CA gkey", act.getCraneActivityGkey());
			}
		}
	}

	/**
	 * A bypassed-move activity is checked against the start of a move's first flow state. A
	 * stuck-ongoing activity is checked against the end of the move's current state. The check
	 * passes as soon as one move reaches that time at or after the activity's due time. Moves
	 * whose state is null, or whose interval is past history, are skipped.
	 */
	private void assertSynthActivities(IQcModel inResultsModel) {
		for (IQcActivity act : inResultsModel.getCraneActivities()) {
			if ("BYPASSED_MOVES_CATEGORY".equals(act.getActivityCategory().getNameKey())
					|| "STUCK_ONGOING_MOVES_CATEGORY".equals(act.getActivityCategory().getNameKey())) {
				for (IQcMove move : inResultsModel.getMoves()) {
					QcMoveState state = "BYPASSED_MOVES_CATEGORY".equals(act.getActivityCategory().getNameKey()) ?
							move.getMoveFlow().first() : move.getCurrentMoveState();
					if (state != null) {
						IQcMoveInterval i = inResultsModel.getSchedule().getScheduledInterval(state, move);
						Date time = "BYPASSED_MOVES_CATEGORY".equals(act.getActivityCategory().getNameKey()) ?
								getStartTime(inResultsModel, i) : getEndTime(inResultsModel, i);
						if (time != null && !time.before(act.getActivityDueTime())) {
							return;
						}
					}
				}
				fail("Input model has no moves affected by synthetic activity " + act);
			}
		}
		fail("Input model has no synthetic activities generated");
		assertDelayingActivities(inResultsModel);
	}

	/**
	 * Only the first stuck-ongoing or blocked-platform activity is checked. Every move that is not
	 * ongoing must avoid PORTAL in its flow and must finish MAIN no later than that activity's due
	 * time.
	 */
	private void assertFlexibleFlow(IQcModel inResultsModel) {
		for (IQcActivity act : inResultsModel.getCraneActivities()) {
			if ("STUCK_ONGOING_MOVES_CATEGORY".equals(act.getActivityCategory().getNameKey())
					|| "BLOCKED_PLATFORM_CATEGORY".equals(act.getActivityCategory().getNameKey())) {
				for (IQcMove move : inResultsModel.getMoves()) {
					if (!move.isOngoingMove()) {
						assertFalse("Move has portal/platform flow", move.getMoveFlow().contains(QcMoveState.PORTAL));
						IQcMoveInterval i = inResultsModel.getSchedule().getScheduledInterval(QcMoveState.MAIN, move);
						Date time = getEndTime(inResultsModel, i);
						assertFalse("Move is ending after Portal/flexible flow activity", time.after(act.getActivityDueTime()));
					}
				}
				return;
			}
		}
		fail("Input model has no synthetic activities generated");
	}

	/**
	 * Only the first inactive-crane activity is checked. No move may start its next trolley before
	 * that activity's due time. Moves with no next trolley, or with a past interval, are ignored.
	 */
	private void assertInactiveCrane(IQcModel inResultsModel) {
		for (IQcActivity act : inResultsModel.getCraneActivities()) {
			if ("INACTIVE_CRANE_CATEGORY".equals(act.getActivityCategory().getNameKey())) {
				for (IQcMove move : inResultsModel.getMoves()) {
					QcMoveState nextTrolley = move.getNextTrolley();
					if (nextTrolley != null) {
						IQcMoveInterval i = inResultsModel.getSchedule().getScheduledInterval(nextTrolley, move);
						Date time = getStartTime(inResultsModel, i);
						if (time != null && time.before(act.getActivityDueTime())) {
							fail("Input model has moves starting before crane is fixed");
						}
					}
				}
				return;
			}
		}
		fail("Input model has no inactive crane activities generated");
		assertDelayingActivities(inResultsModel);
	}

	private void assertSingleTrolleyCrane(IQcModel inResultsModel) {
		assertTrue("Model has two trolleys", inResultsModel.isSingleTrolleyCrane());
	}

	/**
	 * Past intervals have no start time. An ongoing move still in a state before its first trolley
	 * reports its last known move time instead of its scheduled start.
	 */
	@Nullable
	protected Date getStartTime(IQcModel inModel, IQcMoveInterval inInterval) {
		if (isPastHistory(inInterval)) {
			return null;
		}
		if (isOngoingAndBeforeFirstTrolley(inInterval)) {
			return inInterval.getMove().getLastKnownMoveTime();
		}
		return inModel.toAbsoluteTime(inInterval.getStartTime());
	}

	protected boolean isOngoingAndBeforeFirstTrolley(IQcMoveInterval inInterval) {
		IQcMove move = inInterval.getMove();
		if (move.getCurrentMoveState() != null &&
				move.getCurrentMoveState().equals(inInterval.getState()) &&
				move.getMoveFlow().isBefore(move.getCurrentMoveState(), move.getMoveFlow().firstTrolley())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for past intervals, like getStartTime. Otherwise the relative end is converted
	 * to absolute time.
	 */
	@Nullable
	protected Date getEndTime(IQcModel inModel, IQcMoveInterval inInterval) {
		if (isPastHistory(inInterval)) {
			return null;
		}
		return inModel.toAbsoluteTime(inInterval.getEndTime());
	}

	/**
	 * An interval is past history if it ends before the schedule origin, or if its state comes
	 * before the move's current state in the move's flow. An interval ending exactly at 0 does not
	 * count.
	 */
	protected boolean isPastHistory(IQcMoveInterval inInterval) {
		if (inInterval.getEndTime() < 0) {
			return true;
		}
		IQcMove move = inInterval.getMove();
		if (move.getCurrentMoveState() != null &&
				move.getMoveFlow().isBefore(inInterval.getState(), move.getCurrentMoveState())) {
			return true;
		}
		return false;
	}

	/**
	 * The input model is compared with the model the scheduler read back from the database, so
	 * persistence round-trips are checked. The results model is then checked for gkeys and for
	 * delaying activities.
	 */
	private IQcModel writeModelAndAssertDataProvider(IQcModel inModel) throws Exception {
		Long powGkey = writeModelToDatabase(inModel);
		QcSchedulerTestResults tr = runQcSchedulerForPow(powGkey);
		IQcModel dbModel = tr.getInputModel();
		IQcModel resultsModel = tr.getResultsModel();
		checkActivities(inModel, dbModel);
		assertActivitiesHaveGkeys(resultsModel);
		assertDelayingActivities(resultsModel);
		return resultsModel;
	}

	/**
	 * This opens its own Hibernate session. Every delaying activity ID on a persisted move of the
	 * crane must name an activity in the model. Because each ID is removed once matched, a second
	 * move naming the same activity fails. Every activity name key must also delay at least one
	 * move.
	 */
	private void assertDelayingActivities(IQcModel inModel) {
		startHibernateWithQcUser();
		IQcMoveManager mngr = (IQcMoveManager) Roastery.getBean("qcMoveManager");
		List<QcMove> moves = mngr.findQcMovesByChe(inModel.getQcGkey());
		Set<String> expected = new HashSet<String>();
		for (IQcActivity act : inModel.getCraneActivities()) {
			expected.add(act.getNameKey());
		}
		for (QcMove move : moves) {
			String s = move.getQcmoveDelayingActivityId();
			if (s != null) {
				if (!expected.remove(s)) {
					fail("move gkey = " + move.getPrimaryKey() + " is showing a delaying activity ID = " + s + " that is not present in the model");
				}
			}
		}
		if (!expected.isEmpty()) {
			fail("some crane activities are not delaying: " + expected);
		}
		endHibernate();
	}

	/**
	 * Only activities whose category anchors to CraneActivity take part in the multi-activity
	 * comparison. Equal keys collapse in the set, so if the first model holds one key twice, a
	 * second copy of that key in the second model fails.
	 */
	protected void checkActivities(IQcModel inModel1, IQcModel inModel2) {
		Set<String> expected = new HashSet<String>();
		for (IQcActivity act : inModel1.getCraneActivities()) {
			String s = activityToString(act);
			if (CraneActivity.class.equals(act.getActivityCategory().applicableAnchorEntityClass())) {
				LOGGER.debug("expecting: " + s + " : " + act);
				expected.add(activityToString(act));
			}
		}
		// With exactly one expected key and one activity in the second model, that activity is
		// compared directly, whatever its category's anchor class.
		if (expected.size() == 1 && inModel2.getCraneActivities().size() == 1) {
			assertEquals("activities should match", Iterables.get(expected, 0),
					activityToString(Iterables.get(inModel2.getCraneActivities(), 0)));
		} else {
			for (IQcActivity act : inModel2.getCraneActivities()) {
				String s = activityToString(act);
				if (CraneActivity.class.equals(act.getActivityCategory().applicableAnchorEntityClass())) {
					if (!expected.remove(s)) {
						fail("second model contains QC activity which does not match the first: " + s + " " + act);
					}
				}
			}
			if (!expected.isEmpty()) {
				fail("first model contained QC activities which were not present in the second: " + expected);
			}
		}
	}

	/**
	 * This is the key activities are matched on: positioning type, '/', duration, and for
	 * FIXED_START only, '/' and the ready time. For example, a duration of 600 gives the type,
	 * then "/600". For any other type, differing ready times do not affect the match.
	 */
	protected String activityToString(IQcActivity inActivity) {
		StringBuilder sb = new StringBuilder();
		CaPositioningEnum type = inActivity.getActivityCategory().getPositioningType();
		sb.append(type);
		sb.append(DELIMITER);
		sb.append(inActivity.getActivityDuration());
		if (CaPositioningEnum.FIXED_START.equals(type)) {
			sb.append(DELIMITER);
			sb.append(dateToString(inActivity.getActivityReadyTime()));
		}
		return sb.toString();
	}

	/**
	 * A null date prints as "null", so two absent ready times compare equal. Rebuilding the value
	 * as a plain Date makes a subclass such as java.sql.Timestamp print in the same format as
	 * java.util.Date, so a value read back from the database and one held in memory produce the
	 * same text.
	 */
	protected static String dateToString(Date inDate) {
		return inDate == null ? "null" : new Date(inDate.getTime()).toString();
	}

	private static final char DELIMITER = '/';
}
