/*
 * Loads N4 test data, changes work instructions, work queues and drive instructions through
 * Hibernate sessions, and then polls AUTODB through AutoDbEcsTestMethods until
 * WORK_INSTRUCTION_STATUS and QC_WORK_QUEUE_STATUS show the expected state or a wait limit runs
 * out. Each batch of N4 changes is bracketed by startHibernateAtYard1111 and endHibernate before
 * the AUTODB side is checked. setUp purges moves and history and loads the automation services.
 * tearDown clears the flow-entry test component callbacks and turns the scheduler flow filter back
 * on, since assertJobForWq may switch it off. The activated and deactivated tests share
 * assertJobForWq, and loadTestData maps a test name to a spreadsheet path.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * WORK_INSTRUCTION_STATUS and  QC_WORK_QUEUE_STATUS system automation tests.
 *
 */
public class QcWqStatusRefreshSaTestSuite extends AutoDbTestCase {
    
	public QcWqStatusRefreshSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

    /**
	 * Verify that we can insert Activated WQ and corresponding WI into AUTODB
	 * @throws BizViolation
	 */
	public void manualtestLargeJobForActivatedWq() throws BizViolation {
		// A null file name makes loadTestData fall back to getName(), so this reads
		// manualtestLargeJobForActivatedWq.xlsx.
		assertJobForWq(false, null);
	}

	/**
	 * Verify that we can insert Activated WQ and corresponding WI into AUTODB
	 * @throws BizViolation
	 */
	public void testJobForActivatedWq() throws BizViolation {
		// A null file name resolves to this method's name, so the spreadsheet read is
		// testJobForActivatedWq.xlsx.
		assertJobForWq(false, null);
	}

	/**
	 * Verify that we can insert terminated WQ and WIs into AUTODB
	 * @throws BizViolation
	 */
	public void testJobForDeactivatedWq() throws BizViolation {
		// Names the activated test's spreadsheet explicitly; getName() would otherwise look for
		// testJobForDeactivatedWq.xlsx.
		assertJobForWq(true, "testJobForActivatedWq");
	}

	/**
		 * Verifies that in case of Split WQ scenario, When an active WQ is loaded then the list gets sorted based on the SEQ_NBR
     * @throws  BizViolation if testing fails
		 */
	public void testJobForActivatedSplitWq() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		final MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();
		// The queue is set up before any data is loaded, so WorkInstruction bus events raised by
		// the load are captured rather than missed.
		final BlockingQueue<IBusEvent> futureEventBlockingQueue = EsbTestUtils.getFutureEventBlockingQueue(eventBusTestComponent,
																															new BusEventMatcher("WorkInstruction"));

		// The component is switched on so that matched events actually reach the queue.
		eventBusTestComponent.setActive(Boolean.TRUE);

		CodeTimer codeTimer = new CodeTimer(LOGGER);

		sleep(1);
		codeTimer.reportTotalInterval("starting to load N4 data");

		startHibernateAtYard1111();
		// The constant's value is spelled "Slpit" and must match the spreadsheet file name
		// exactly.
		loadTestData(TESTDATA_SPLIT_WQ_JOB_FILENAME);
		endHibernate();

		codeTimer.reportTotalInterval("finished loading N4 data");

		//wait for callout to be dispatched
		AutoDbEcsTestMethods autoDbEciTestMethods = getAutoDbEciTestMethods();
		// Gives the work_queue query up to MIN_WAIT_MILLIS, 10 000 ms, while the callout is
		// dispatched.
		autoDbEciTestMethods.awaitEmptyResult("select work_queue from work_instruction_status", MIN_WAIT_MILLIS);

		codeTimer.reportTotalInterval("starting to wait for WORK_INSTRUCTION_STATUS to reflect N4 changes");
		// poll returns null on timeout and the result is not checked, so this is only a bounded
		// wait of up to 60 s for one matching event, not an assertion.
		futureEventBlockingQueue.poll(60, TimeUnit.SECONDS);
		codeTimer.reportTotalInterval("finished waiting for WORK_INSTRUCTION_STATUS to reflect N4 changes");

		//Get the down stream QCWorkQuere status table
		String wqStatusQuery = String.format("select WQ_SEQ from QC_WORK_QUEUE_STATUS");

		// Each row comes back as a Map keyed by column name, and three queue rows are expected
		// from the split-WQ data.
		List wqSeqs = autoDbEciTestMethods.awaitNonEmptyResult(wqStatusQuery, MIN_WAIT_MILLIS);
		assertEquals("unexpected number of work queues returned", 3, wqSeqs.size());
		Map firstWq = (Map) wqSeqs.get(0);
		// 1.0d is boxed to a Double, so the stored WQ_SEQ must come back as a Double equal to 1.0;
		// an Integer 1 would not match. The check uses the first row in the order the query
		// returns it.
		assertEquals("WQ's were not inserted in the right order of WQ_QUEUE NAME", 1.0d, firstWq.get("WQ_SEQ"));
	}

	/**
		 * When the QC WQ is emptied by bypassing its WIs, verifies that planning a drive instruction for it makes it active again in AUTODB
     * @throws  BizViolation if testing fails
		 */
	public void testEmptyWqStatusWithDriveInstruction() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		CodeTimer codeTimer = new CodeTimer(LOGGER);
		sleep(1);
		codeTimer.reportTotalInterval("Step #1: load test data");

		startHibernateAtYard1111();
		
		// These are declared outside the try so they can be used after the session ends. The
		// finally block ends the session even if loading or lookup fails.
		WorkQueue workQueue;
		AutoDbWqId autodbWorkQueueId;
		Serializable[] workInstructionGkeys;
		
		try {
			loadTestData(TESTDATA_WQ_JOB_FILENAME);
			LOGGER.debug("accessing and inspecting test data...");

			workQueue = WorkQueue.findWorkQueue(TESTDATA_WQNAME_DISCHARGE_B_01);
			assertNotNull("can't find work queue", workQueue);
			LOGGER.debug(String.format("workQueue(%s)", workQueue));

			autodbWorkQueueId = AutoDbWqId.of(workQueue);

			// Collects the gkeys of the planned vessel-discharge work instructions in this queue.
			workInstructionGkeys = AutoDbEcsTestMethods.getWiGkeysMatchingDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, workQueue.getWqGkey()),
																																								PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch),
																																								PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));
			// Only null is rejected here, so an empty array would pass this check.
			assertNotNull(workInstructionGkeys);
			
		} finally {
			endHibernate();
		}

		codeTimer.reportTotalInterval("Step #2: confirm the work queue is represented as active in AUTODB");
		getAutoDbEciTestMethods().assertAutoDbWorkQueueActiveState(true, autodbWorkQueueId, MAX_WAIT_MILLIS);

		codeTimer.reportTotalInterval("Step #3: manipulate EMTs to bypass work instructions to make work queue empty");
		// Pushes each instruction's estimated move time four days ahead, which this test expects
		// to leave the queue empty in AUTODB.
		bypassWorkInstructions(workInstructionGkeys);

		codeTimer.reportTotalInterval("Step #4: confirm the work queue is represented as inactive in AUTODB");
		getAutoDbEciTestMethods().assertAutoDbWorkQueueActiveState(false, autodbWorkQueueId, MAX_WAIT_MILLIS);

		codeTimer.reportTotalInterval("Step #5: plan a drive instruction for the empty work queue");
		startHibernateAtYard1111();
		try {
			// checkNotNull throws a NullPointerException if the queue's location has no owner. The
			// cast assumes that owner is a carrier visit.
			CarrierVisit cv = (CarrierVisit) Preconditions.checkNotNull(workQueue.getOwnerFromLocation());
			LocPosition pos = Preconditions.checkNotNull(LocPosition.createVesselPosition(cv, null, null));
			DriveInstruction di = DriveInstruction.createDriveInstruction(pos, DriveInstructionTypeEnum.ITV_RECEIVE);
			// Setting the queue gkey is what ties the new drive instruction to the emptied queue
			// whose AUTODB state Step #6 checks.
			di.setDiWorkQueueGkey(workQueue.getWqGkey());
		} finally {
			endHibernate();
		}

		codeTimer.reportTotalInterval("Step #6: confirm the work queue is represented as active in AUTODB");
		getAutoDbEciTestMethods().assertAutoDbWorkQueueActiveState(true, autodbWorkQueueId, MAX_WAIT_MILLIS);

		codeTimer.reportTotalInterval("Step #7: test complete");
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// Without an initialized ECI, setUp skips the purge and the service loading.
		if (!isEciInitialized()) {
			return;
		}

		LOGGER.setLevel(Level.DEBUG);

		startHibernateAtYard1111();
		// Clears moves and history left by earlier runs so the instruction counts asserted later
		// come only from this test's data.
		ControlTestUtils.purgeMovesAndHistory();
		endHibernate();

		AutomationTestUtils.loadSystemAutomationServices();
	}

	@Override
	protected void tearDown() throws Exception {
		try {
			// The cleanup sits in finally so it still runs when super.tearDown throws. The return
			// inside finally discards any such exception when ECI is not initialized.
			super.tearDown();
        } finally {
			if (!isEciInitialized()) {
				return;
			}
			// A null collection removes each callback and deactivates the component, undoing what
			// assertJobForWq installed.
			setComponentNameSubscriber(UPDATE_WI_STATUS_FLOW_ENTRY_TEST_COMPONENT, null, 0L);
			setComponentNameSubscriber(UPDATE_WQ_AND_INSERT_WIS_FLOW_ENTRY_TEST_COMPONENT, null, 0L);
			// Restores the filter that Step #1 of assertJobForWq turns off, so a failing test does
			// not leave the background job disabled.
			AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, true);
		}
	}	

	/**
	 * Looks up a CONTROL ESB test component by name. With a collection, it installs a callback
	 * that waits inDelayMillis, logs the payload and then appends the component name. With null,
	 * it clears the callback and deactivates the component. The caller passes a synchronized list
	 * for the collection.
	 */
	private static void setComponentNameSubscriber(@NotNull final String inComponentName, @Nullable final Collection<String> inOutComponentNameCollection, final long inDelayMillis) {
		final MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, inComponentName);
		final EventCallback eventCallback = (inOutComponentNameCollection == null)
						? null
						: new EventCallback() {
							@Override
							public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {
					// The delay makes ordering observable. If the WI status entry at t=0 sleeps
					// until t=2000 while the WQ flow enters at t=100, the list ends up [WQ, WI]
					// and the Step #12 assertion fails.
					if (inDelayMillis > 0L) {
                        LogUtils.forceLogAtInfo(LOGGER, String.format("for(%s), delaying(%s ms)", inComponentName, inDelayMillis));
                        try {
                            Thread.sleep(inDelayMillis);
                        } catch (final InterruptedException e) {
                            LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(e, "ignored"), e);
                        }
                        LogUtils.forceLogAtInfo(LOGGER, String.format("for(%s), continuing", inComponentName));
					}

					final MuleMessage message = inContext.getMessage();
                    LogUtils.forceLogAtInfo(LOGGER, String.format("for(%s), received(%s)", inComponentName, message.getPayloadForLogging()));
					// The name is appended after any delay, so the list order reflects when each
					// callback finished, not when it started.
					inOutComponentNameCollection.add(inComponentName);
				}
			};
		testComponent.setEventCallback(eventCallback);

		// The component is active only when there is a collection to record into.
		testComponent.setActive(inOutComponentNameCollection != null);
	}	
    
	/**
	 * Opens its own session, hydrates each gkey and moves its estimated move time to four days
	 * from now. checkNotNull throws if a gkey no longer hydrates. Callers invoke it between their
	 * own sessions.
	 */
	protected void bypassWorkInstructions(Serializable[] inWorkInstructionGkeys) {
		startHibernateAtYard1111();
		try{
			for(Serializable key : inWorkInstructionGkeys) {
					WorkInstruction wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(key));
					// For example, run at noon on day D, the estimated move time becomes noon on
					// D+4.
					wi.setEstimatedMoveTime(DateUtils.addDays(new Date(), 4));
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Shared scenario for both tests. It disables the scheduler filter, loads data, seeds the
	 * drive-time cache, dispatches one instruction and checks that AUTODB shows it and an active
	 * queue. It then either bypasses the rest and dispatches another, expecting an inactive queue,
	 * or re-enables the filter and toggles the queue in N4 to check the order of the flows.
	 */
	private void assertJobForWq(boolean inIsDeactivatingScenario, @Nullable final String inDataFileName) throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		CodeTimer codeTimer = new CodeTimer(LOGGER);
		sleep(1);
		codeTimer.reportTotalInterval("Step #1: disable the background job");
		// Turning the filter off keeps the background job from refreshing AUTODB while data is
		// being set up, so only dispatch-driven changes show up in Step #5.
		AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, false);

		codeTimer.reportTotalInterval("Step #2: create the test WIs for the work queue, visible to the background job");
		
		// This session stays open until the instruction gkeys have been read.
		startHibernateAtYard1111();
		
		loadTestData(inDataFileName);
		LOGGER.debug("accessing and inspecting test data...");

		WorkQueue workQueue = WorkQueue.findWorkQueue(TESTDATA_WQNAME_DISCHARGE_B_01);
		assertNotNull("can't find work queue", workQueue);
		LOGGER.debug(String.format("workQueue(%s)", workQueue));

		AutoDbWqId autodbWorkQueueId = AutoDbWqId.of(workQueue);

		assertNotNull(workQueue);

		// Push a record for the work queue to the quayside drive time cache
		Map<String, Object> driveTimeDataMap = new HashMap<>(16);
		driveTimeDataMap.put("WQBS_WORKQUEUE", autodbWorkQueueId.toString());

		PointOfWork wqPowViaWorkShift = (PointOfWork) Preconditions.checkNotNull(workQueue.getWqPowViaWorkShift());
		String qcName = wqPowViaWorkShift.getPointofworkName();
		Serializable threadYardKey = (Serializable) Preconditions.checkNotNull(ContextHelper.getThreadYardKey());
		DriveTimeCacheAccessor.getQuaysideDriveTimeStatusWriter(threadYardKey).putDriveTimeStatusEntry(qcName, autodbWorkQueueId.toString(), driveTimeDataMap);

		Serializable[] workInstructionGkeys = AutoDbEcsTestMethods.getWiGkeysMatchingDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, workQueue.getWqGkey()),
																																															PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch),
																																															PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));
		assertNotNull(workInstructionGkeys);

		LOGGER.debug(String.format("created(%s) test workInstructions; GKEYs(%s)", workInstructionGkeys.length, Arrays.asList(workInstructionGkeys)));

		// assert we have the right number of WIs in N4 before proceeding
		endHibernate();

		// At least three instructions are required: index 1 is dispatched in Step #3 and index 0
		// in Step #7. A length of 2 fails here.
		if (workInstructionGkeys.length <= 2) {
			fail(String.format("an inadequate number(%s) of test work instructions were created by test data",
			                   workInstructionGkeys.length));
		}
		
		startHibernateAtYard1111();		
		
		codeTimer.reportTotalInterval("Step #3: dispatch the first test WI to a CHE");
		Serializable dispatchedWorkInstructionGkey = workInstructionGkeys[1];
		Che agv002 = Che.findCheByShortName(TESTDATA_CHE_AGV_002, getYrd1111());
		assertNotNull (agv002);
		// dispatch takes both gkeys as strings.
		WorkAssignment workAssignment = getControlDispatcher().dispatch(String.valueOf(agv002.getCheGkey()), String.valueOf(dispatchedWorkInstructionGkey));
		LOGGER.debug(String.format("WI(%s) dispatched as WA(%s)", dispatchedWorkInstructionGkey, workAssignment));
		assertNotNull(workAssignment);

		// Set while the session is still open, before the gkey is read and the session ends.
		workAssignment.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.SENDING);
		workAssignment.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE );

		Serializable workAssignmentGkey = workAssignment.getWorkassignmentGkey();
		endHibernate();

		codeTimer.reportTotalInterval("Step #4: wait for AutoDB ECI Adapter to place the corresponding order");
		getAutoDbEciTestMethods().assertAgvOrderIsPlaced(workAssignmentGkey);

		codeTimer.reportTotalInterval("Step #5: confirm the work queue is represented as active in AUTODB");
		// First, the dispatched instruction alone must appear within 70 s. Then, checked against
		// every gkey for 10 s, still only one is expected, because the background job is off.
		getAutoDbEciTestMethods().assertNumberOfWisReflectedInAutoDb(1, MAX_WAIT_MILLIS, dispatchedWorkInstructionGkey);
		getAutoDbEciTestMethods().assertNumberOfWisReflectedInAutoDb(1, MIN_WAIT_MILLIS, workInstructionGkeys);
		getAutoDbEciTestMethods().assertAutoDbWorkQueueActiveState(true, autodbWorkQueueId, MAX_WAIT_MILLIS);

		if (inIsDeactivatingScenario) {
			codeTimer.reportTotalInterval("Step #6: manipulate EMTs to prepare  WQ for emptying");
			// Bypasses every instruction, including the one already dispatched.
			bypassWorkInstructions(workInstructionGkeys);
			
			startHibernateAtYard1111();
			codeTimer.reportTotalInterval("Step #7: dispatch the second test WI to a CHE");
			Serializable anotherDispatchedWorkInstructionGkey = workInstructionGkeys[0];
			Che agv001 = Che.findCheByShortName(TESTDATA_CHE_AGV_001, getYrd1111());
			assertNotNull (agv001);
			WorkAssignment workAssignment2 = getControlDispatcher().dispatch(String.valueOf(agv001.getCheGkey()), String.valueOf(anotherDispatchedWorkInstructionGkey));
			LOGGER.debug(String.format("WI(%s) dispatched as WA(%s)", anotherDispatchedWorkInstructionGkey, workAssignment2));
			assertNotNull(workAssignment2);
	
			workAssignment2.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.SENDING);
			workAssignment2.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
	
			Serializable workAssignmentGkey2 = workAssignment2.getWorkassignmentGkey();
			endHibernate();

			codeTimer.reportTotalInterval("Step #8: wait for AutoDB ECI Adapter to place the corresponding order");
			getAutoDbEciTestMethods().assertAgvOrderIsPlaced(workAssignmentGkey2);
	
			codeTimer.reportTotalInterval("Step #9: confirm the work queue is represented as active in AUTODB");
			startHibernateAtYard1111();
			getAutoDbEciTestMethods().assertAutoDbWorkQueueActiveState(false, autodbWorkQueueId, MAX_WAIT_MILLIS);

			// The drive-time cache lookup for this crane and "DischargeB01" must return nothing
			// once the queue is inactive.
			assertNull(DriveTimeCacheAccessor.getQuaysideDriveDataFromCache(threadYardKey, qcName, "DischargeB01"));
			endHibernate();

			codeTimer.reportTotalInterval("Step #10: test complete");
			
		} else {
			codeTimer.reportTotalInterval("Step #6: re-enable the background job");
			// With the filter back on, the background job can push the undispatched instructions
			// in Step #11.
			AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, true);
	
			codeTimer.reportTotalInterval("Step #7: deactivate the work queue in N4");
			startHibernateAtYard1111();
			DbEcsTestMethods.setN4WorkQueueStatus(TESTDATA_WQNAME_DISCHARGE_B_01, false);
			endHibernate();
			
			codeTimer.reportTotalInterval("Step #8: confirm the work queue is represented as inactive in AUTODB");
			getAutoDbEciTestMethods().assertAutoDbWorkQueueActiveState(false, autodbWorkQueueId, MAX_WAIT_MILLIS);
	
			// A synchronized list, because component callbacks append to it; its final order is
			// what Step #12 asserts.
			Collection<String> calledComponents = Collections.synchronizedList(new LinkedList<String>());
			// Only the WI status flow is delayed, by 2000 ms, so a WQ flow that did not wait for
			// it would record its name first.
			setComponentNameSubscriber(UPDATE_WI_STATUS_FLOW_ENTRY_TEST_COMPONENT, calledComponents, 2000L);
			setComponentNameSubscriber(UPDATE_WQ_AND_INSERT_WIS_FLOW_ENTRY_TEST_COMPONENT, calledComponents, 0L);
	
			codeTimer.reportTotalInterval("Step #9: re-activate the work queue in N4");
			
			startHibernateAtYard1111();
			DbEcsTestMethods.setN4WorkQueueStatus(TESTDATA_WQNAME_DISCHARGE_B_01, true);
			endHibernate();
			
			codeTimer.reportTotalInterval("Step #10: confirm the work queue is represented as active in AUTODB");
			getAutoDbEciTestMethods().assertAutoDbWorkQueueActiveState(true, autodbWorkQueueId, MAX_WAIT_MILLIS);
	
			codeTimer.reportTotalInterval("Step #11: confirm that the rest of the WIs were communicated to AutoDb in WORK_INSTRUCTION_STATUS");
			// Now every instruction gkey, not just the dispatched one, must be in
			// WORK_INSTRUCTION_STATUS.
			getAutoDbEciTestMethods().assertNumberOfWisReflectedInAutoDb(workInstructionGkeys.length, MAX_WAIT_MILLIS, workInstructionGkeys);
	
			codeTimer.reportTotalInterval("Step #12: confirm WORK_INSTRUCTION_STATUS was updated prior to QC_WORK_QUEUE_STATUS");
			// List equality needs exactly two entries in this order, so a repeated or missing flow
			// call also fails.
			assertEquals("flows called out of order",
						 Arrays.asList(new String[]{ UPDATE_WI_STATUS_FLOW_ENTRY_TEST_COMPONENT, UPDATE_WQ_AND_INSERT_WIS_FLOW_ENTRY_TEST_COMPONENT }),
						 calledComponents);
	
			codeTimer.reportTotalInterval("Step #13: test complete");
			
		}
	}

	/**
	 * Loads the test data spreadsheet for the given file name, or for the current test name if none is given.
	 *
	 * @param inFileName could be null
	 */
	private void loadTestData(@Nullable final String inFileName) {
		// For example, getName() of "testJobForActivatedWq" becomes
		// testdata/excel/eci/QcWqStatusRefreshSaTestSuite/testJobForActivatedWq.xlsx.
		String fileName = (inFileName != null) ? inFileName : getName();

		DbEcsTestMethods.loadTestData(String.format(TESTDATA_WORKSHEET_FILENAME_TEMPLATE, fileName));
	}

	private static final Logger LOGGER = Logger.getLogger(QcWqStatusRefreshSaTestSuite.class);

	private static final String TESTDATA_WORKSHEET_FILENAME_TEMPLATE = "testdata/excel/eci/QcWqStatusRefreshSaTestSuite/%s.xlsx";

	private static final String TESTDATA_WQNAME_DISCHARGE_B_01 = "DischargeB01";

	/**
	 * Equal to the activated test's name, so the empty-WQ test reuses that spreadsheet.
	 */
	private static final String TESTDATA_WQ_JOB_FILENAME = "testJobForActivatedWq";
	private static final String TESTDATA_SPLIT_WQ_JOB_FILENAME = "testJobForActivatedSlpitWq";
	private static final String TESTDATA_CHE_AGV_002 = "AGV002";
	private static final String TESTDATA_CHE_AGV_001 = "AGV001";

	/**
	 * 70 s for changes that go through a flow, and 10 s for shorter checks.
	 */
	private static final long MAX_WAIT_MILLIS = 70000L;
	private static final long MIN_WAIT_MILLIS = 10000L;

	// these strings must match the names in the AutoDB ESB configuration
	private static final String FLOW_FILTER_NAME = "updateQcWqStatusTableSchedulerFlowFilter";
	private static final String UPDATE_WI_STATUS_FLOW_ENTRY_TEST_COMPONENT = "eciAutoDbUpdateWiStatusFlowEntryTestComponent";
	private static final String UPDATE_WQ_AND_INSERT_WIS_FLOW_ENTRY_TEST_COMPONENT = "eciAutoDbUpdateWqAndInsertWisFlowEntryTestComponent";
	private static final String JDBC_UPDATE_WI_STATUS_RECORD_STMT_KEY = "jdbc://updateWiStatusRecordStmtKey";
}
