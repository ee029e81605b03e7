/*
 * JUnit 3 test suite that checks how TzWaitProjectionFinder builds and corrects TP reservation
 * time windows for load work instructions. setUp builds a yard 1111 fixture in its own Hibernate
 * session, made up of a QC che, a vessel visit and one ASC/TZ block pair, and keeps only primary
 * keys in fields. Each test then opens a fresh session, creates work instructions against those
 * keys, and compares the returned window ends with the current time. The later tests switch
 * CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL on or off and, in the twin case, dispatch one partner WI
 * before querying again. tearDown purges moves and history in a separate session.
 */
package com.talbero.control.business.model.decking;

import com.google.common.collect.Sets;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.jsm.TzWaitProjectionFinder;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

public class ValidateTpReservationTimeWindowSaTestSuite extends BaseControlTestCase {

	public ValidateTpReservationTimeWindowSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Builds the suite from this class, so JUnit runs every public test method.
	 */
	public static Test suite() {
		return new TestSuite(ValidateTpReservationTimeWindowSaTestSuite.class);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The yard model is changed before the Hibernate session is started; setUp keeps that
		// order.
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		ControlTestUtils.purgeAllAhts();
		Che qcChe = ControlTestUtils.initQcChe("QC01", "QC01TZ");
		// Only the key is kept because the session ends at the end of setUp; the tests pass the
		// key to the decking utilities in their own sessions.
		_qcCheKey = qcChe.getPrimaryKey();
		// With allowCreate false, Spring returns the session already bound to the thread and
		// throws if none is bound, so the ignored result acts as a check that the session above is
		// open.
		SessionFactoryUtils.getSession(HibernateApi.getInstance().getSessionFactory(), false);
		CarrierVisit vesselVisit = DeckingTestUtils.getVesselVisitForDeckingTest();
		_vesselVisitKey = vesselVisit.getPrimaryKey();



		// Raises TzWaitProjectionFinder and this suite's own logger to DEBUG, so the LOGGER.debug
		// window dumps in the first test are emitted.
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(TzWaitProjectionFinder.class);
		logger.setLevel(Level.DEBUG);

		logger = org.apache.log4j.Logger.getLogger(ValidateTpReservationTimeWindowSaTestSuite.class);
		logger.setLevel(Level.DEBUG);

		// Creates only the "02CMP"/"W2" pair; tests on the "0B" prefix create their blocks inside
		// the test with findOrCreateStackBlock.
		createAllBlocksForTests();

		endHibernate();
	}

	@Override
	protected void tearDown() throws Exception {
		// The base teardown runs first, then a new session purges the moves created by the test.
		super.tearDown();
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		endHibernate();
	}

	public void testValidateReservationTimeWindow() throws BizViolation {
		// With the constants below this yields "TEST0201".
		String equipmentId_1 = UFV_PREFIX + BLOCK_PREFIX2 + "01";
		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX2 + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME2, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0012.1", equipmentId_1, null, BLOCK_PREFIX2, true);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();

		//Reference time
		QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10800000L), new Date(ArgoUtils.timeNowMillis() + 10800000L + 1200000L));

		// The reference window above starts 10,800,000 ms (3 hours) after now and lasts 1,200,000
		// ms (20 minutes). Ending and restarting the session forces loadWi1 to be re-read from its
		// key below.
		endHibernate();
		startHibernateAtYard1111();

		loadWi1 = WorkInstruction.hydrate(loadWi1Key);

		//No change is expected for ValidationOption.NONE
		QueueTimeWindow validatedTimeWindow = new TestTzWaitProjectionFinder().validateTimeWindow(timeWindow, loadWi1, QueueTimeWindow.ValidationOption.NONE);
		LOGGER.debug("ValidationOption.NONE " + validatedTimeWindow.getStart() + " - " + validatedTimeWindow.getEnd());
		// isSameAs compares the windows themselves, not object identity, since a new window may be
		// returned.
		assertTrue(validatedTimeWindow.isSameAs(timeWindow));

		//Expected to push the start time to current; end time to +10minutes
		Date now = new Date(ArgoUtils.timeNowMillis());
		// Under SANITY the 3-hour-out start cannot pass the 1-minute bound checked below unless
		// the finder moved it, and the end must fall under now plus 660,000 ms (11 minutes).
		validatedTimeWindow = new TestTzWaitProjectionFinder().validateTimeWindow(timeWindow, loadWi1, QueueTimeWindow.ValidationOption.SANITY);
		LOGGER.debug("ValidationOption.SANITY " + validatedTimeWindow.getStart() + " - " + validatedTimeWindow.getEnd());
		// `now` is captured before the call, so a start set to the current time during the call is
		// strictly after it.
		assertTrue(validatedTimeWindow.getStart().after(now));//after now
		assertTrue(validatedTimeWindow.getStart().before(new Date(ArgoUtils.timeNowMillis() + 60000L)));//within 1 minute after now
		assertTrue(validatedTimeWindow.getEnd().before(new Date(ArgoUtils.timeNowMillis() + 660000L)));//within 11 minutes after now

		//Expected to push both start and end time to current time
		validatedTimeWindow = new TestTzWaitProjectionFinder().validateTimeWindow(timeWindow, loadWi1, QueueTimeWindow.ValidationOption.ALL);
		LOGGER.debug("ValidationOption.ALL " + validatedTimeWindow.getStart() + " - " + validatedTimeWindow.getEnd());
		// Under ALL only the end is checked, and it must already lie before the current time; the
		// start is not asserted.
		assertTrue(validatedTimeWindow.getEnd().before(new Date(ArgoUtils.timeNowMillis())));

		endHibernate();
	}


	/**
	 * Basically illustrate that if the TP decking model is off, the TP reservation should be very far out into the future,
	 * compared to when the model is on
	 */
	public void testTemporalModelOffNoReservationWindowValidation() throws BizViolation {

		String equipmentId_1 = UFV_PREFIX + BLOCK_PREFIXB + "01";
		// The body runs inside a yard 1111 session, and throwIfError lets failures raised in the
		// lambda, assertions included, reach JUnit.
		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0012.1", equipmentId_1, null, BLOCK_PREFIXA, true);

			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIXB + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEB, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			// Temporal model on: with ValidationOption.ALL the window end checked below must lie
			// before now.
			setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, true);
			Serializable loadWi1Key = loadWi1.getPrimaryKey();

			TzWaitProjectionFinder waitProjectionFinder = new TzWaitProjectionFinder();
			// Takes a list of WI keys and returns a map from each key to its queue jobs; the test
			// reads only the first job for loadWi1.
			Map<Serializable, List<QueueJob>> jobMap = waitProjectionFinder.findReservations(Collections.singletonList(loadWi1Key), QueueTimeWindow.ValidationOption.ALL);

			List<QueueJob> jobList = jobMap.get(loadWi1Key);
			assertNotNull(jobList);
			assertFalse(jobList.isEmpty());

			QueueJob queueJob = jobList.get(0);
			QueueTimeWindow validatedTimeWindow = queueJob.getReservationWindow();
			assertTrue(validatedTimeWindow.getEnd().before(new Date(ArgoUtils.timeNowMillis())));

			//Key point here, having the model off means that the reservation window should be very far out into the future
			//Now turn off the model

			setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, false);

			// The same finder instance is queried again, so the test relies on the setting being
			// read at call time, not at construction.
			jobMap = waitProjectionFinder.findReservations(Collections.singletonList(loadWi1Key), QueueTimeWindow.ValidationOption.ALL);

			jobList = jobMap.get(loadWi1Key);
			assertNotNull(jobList);
			assertFalse(jobList.isEmpty());

			queueJob = jobList.get(0);
			validatedTimeWindow = queueJob.getReservationWindow();
			// Temporal model off: the same query now yields an end after the current time.
			assertTrue(validatedTimeWindow.getEnd().after(new Date(ArgoUtils.timeNowMillis())));
		}).throwIfError();
	}


	/**
	 * Two UFV need to be dispatched to the same TP, and twin up should be used.
	 * When one of the UFV is picked up by the ASC, the dispatched/past step should be used instead of the calculated
	 * reservation window.
	 */
	public void testUseDispatchedTwinWiForReservationWindow() throws BizViolation {

		// The two units differ only in suffix ("TEST0B01", "TEST0B02") and are planned to slots
		// "0012.1" and "0013.1" below.
		String equipmentId_1 = UFV_PREFIX + BLOCK_PREFIXB + "01";
		String equipmentId_2 = UFV_PREFIX + BLOCK_PREFIXB + "02";

		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0012.1", equipmentId_1, null, BLOCK_PREFIXB, true);
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0013.1", equipmentId_2, null, BLOCK_PREFIXB, true);

			// The model is off from the start, so the first query gives the far-future baseline
			// window against which the dispatched case is compared.
			setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, false);
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIXB + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEB, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			Che cheAsc = ControlTestUtils.initAscChe("ASC");
			// The ASC is set to WORKING before it receives the dispatch below.
			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
			Serializable ascKey = cheAsc.getPrimaryKey();

			Serializable loadWi1Key = loadWi1.getPrimaryKey();
			loadWi2.getPrimaryKey();

			Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
			Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();

			// Both WIs get FWD door direction and both UFVs EAST before twinUpPlans pairs the two
			// plans.
			loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

			//Query the reservation window before any WI is dispatched
			TzWaitProjectionFinder waitProjectionFinder = new TzWaitProjectionFinder();
			Map<Serializable, List<QueueJob>> jobMap = waitProjectionFinder.findReservations(Collections.singletonList(loadWi1Key), QueueTimeWindow.ValidationOption.ALL);

			List<QueueJob> jobList = jobMap.get(loadWi1Key);
			assertNotNull(jobList);
			assertFalse(jobList.isEmpty());

			QueueJob queueJob = jobList.get(0);
			QueueTimeWindow validatedTimeWindow = queueJob.getReservationWindow();
			assertTrue(validatedTimeWindow.getEnd().after(new Date(ArgoUtils.timeNowMillis())));

			new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));

			// Only loadWi2's unit is assigned to the ASC, so the twin partner is dispatched while
			// loadWi1, the WI queried, stays undispatched.
			CheAssignment cheAssignment = new CheAssignment(ascKey, Collections.singletonList(cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

			// The dispatcher comes from BaseTzDeckingTestCase and returns the work assignment for
			// the ASC.
			IControlDispatcher controlDispatcher = new BaseTzDeckingTestCase.TestControlDispatcher();
			WorkAssignment loadWa2 = controlDispatcher.dispatch(cheAssignment);
			loadWa2.updateJobType(CheInstructionTypeEnum.ASC_OUTBOUND);

			// The projection marks the twin-first job as LADENATROW with a span from now to now
			// plus 1,200,000 ms (20 minutes), attached to the assignment before the ASC lift step
			// is processed.
			JobStepProjection jsp = JobStepProjection.createJobStepProjection(loadWa2, CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.TWIN_FIRST);
			jsp.updateTimeStamps(new Date(ArgoUtils.timeNowMillis()), new Date(ArgoUtils.timeNowMillis() + 1200000L));
			Set<JobStepProjection> jobStepSet = Sets.newHashSet(jsp);
			loadWa2.setWorkassignmentJobStepProjections(jobStepSet);

			// Processed with the current time as the moment the ASC moves to lift the container.
			_ascTasks.processAscMovingToLiftContainer(loadWa2, new Date(ArgoUtils.timeNowMillis()));


			//Now query the reservation window again. This time, because one of the two WI has been dispatched.
			//The dispatched time window estimation should be used, so although the reservation end should still be >= now,
			//it shouldn't be as large as the "temporal model off" case
			jobMap = waitProjectionFinder.findReservations(Collections.singletonList(loadWi1Key), QueueTimeWindow.ValidationOption.ALL);

			jobList = jobMap.get(loadWi1Key);
			assertNotNull(jobList);
			assertFalse(jobList.isEmpty());

			queueJob = jobList.get(0);
			QueueTimeWindow dispatchedTimeWindow = queueJob.getReservationWindow();
			// Together these assert now <= end < baseline end, i.e. the dispatched twin step
			// shortens the window without pushing it into the past.
			assertFalse(dispatchedTimeWindow.getEnd().before(new Date(ArgoUtils.timeNowMillis())));
			assertTrue(dispatchedTimeWindow.getEnd().before(validatedTimeWindow.getEnd()));

		}).throwIfError();
	}


	/**
	 * Creates ASC block "02CMP" with TZ block "W2", TZ rows starting at 21 and ROWHIGH
	 * association; protected, so a subclass may supply other blocks.
	 */
	protected void createAllBlocksForTests() {

		DeckingTestUtils.findOrCreateAscBlocks(
				BLOCK_PREFIX2 + "CMP",
				TZ_WS_NAME2,
				3, 5,
				2, 5,
				END_TZ_ROWS_START_AT,
				false,
				TZBlockAssociationEnum.ROWHIGH,
				false
		);
	}


	/**
	 * Adds no logic; it only widens access to the parent's window-correction method so the first
	 * test can call it with a chosen window and option.
	 */
	private static class TestTzWaitProjectionFinder extends TzWaitProjectionFinder {
		public QueueTimeWindow validateTimeWindow(@Nullable QueueTimeWindow inTimeWindow,
												  @NotNull WorkInstruction inWorkInstruction,
												  QueueTimeWindow.ValidationOption inTwValidationOption) {
			return validateAndCorrectTimeWindow(inTimeWindow, inWorkInstruction, inTwValidationOption);
		}
	}


	/**
	 * Used only by the twin test to process the ASC lift step.
	 */
	private final AscTasks _ascTasks = new AscTasks();

	private static final String UFV_PREFIX = "TEST";
	private static final String BLOCK_PREFIX2 = "02";
	private static final String BLOCK_PREFIXA = "0A";
	private static final String BLOCK_PREFIXB = "0B";

	private static final String TZ_WS_NAME2 = "W2";
	private static final String TZ_WS_NAMEB = "WB";
	/**
	 * TZ row start passed to findOrCreateAscBlocks in createAllBlocksForTests.
	 */
	private static final int END_TZ_ROWS_START_AT = 21;

	/**
	 * Yard model code passed to changeModelForYard1111 in setUp.
	 */
	private static final String YARD_MODEL_CODE = "71996";
	private static final Logger LOGGER = Logger.getLogger(ValidateTpReservationTimeWindowSaTestSuite.class);

	/**
	 * Null until setUp runs; set there and read by every test, since JUnit 3 calls setUp on each
	 * test's instance.
	 */
	private Serializable _vesselVisitKey = null;
	private Serializable _qcCheKey = null;
}
