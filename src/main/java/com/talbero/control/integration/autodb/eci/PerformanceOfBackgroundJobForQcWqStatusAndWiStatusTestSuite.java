/*
 * Times a background job that fills the AutoDB WORK_INSTRUCTION_STATUS and QC_WORK_QUEUE_STATUS
 * tables after a large N4 test-data load. It then turns the job's flow filter off and checks that
 * direct calls to the QC work-queue refresh and WI-status components return nothing left to
 * update. setUp enables the filter, purges moves and history, and arms a queue for
 * "WorkInstruction" bus events. CodeTimer logs the time at each phase.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.autodb.QcWorkQueueStatusComponent;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.esb.mule.WorkInstructionStatusComponent;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PerformanceOfBackgroundJobForQcWqStatusAndWiStatusTestSuite extends AutoDbTestCase {
	private static final Logger LOGGER = Logger.getLogger(PerformanceOfBackgroundJobForQcWqStatusAndWiStatusTestSuite.class);
	/**
	 * The %s is replaced with the current test name, e.g. testJobForActivatedWq.xlsx.
	 */
	private static final String TESTDATA_WORKSHEET_FILENAME_TEMPLATE =
			"testdata/excel/eci/PerformanceOfBackGroundJobForQcWqStatusAndWiStatusSaTestSuite/%s.xlsx";
	/**
	 * Seconds allowed for each awaitEmptyResult or awaitNonEmptyResult query to reach the wanted
	 * state.
	 */
	private static final int MAX_TEST_WAIT_TIME_SEC = 20;
	private static final String FLOW_FILTER_NAME = "updateQcWqStatusTableSchedulerFlowFilter";
	private static final String UNEXPECTED_NON_EMPTY_RESULT_WAS_RETURNED = "unexpected, non-empty result was returned";

	static {
		// Sets DEBUG on this class's logger, which is also the one passed to CodeTimer, so its
		// debug messages are emitted.
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * Set only in setUp after the ECI check passes; tearDown null-checks it because setUp may
	 * return before assigning it.
	 */
	private MuleTestComponent _eventBusTestComponent;
	private BlockingQueue<IBusEvent> _futureEventBlockingQueue;

	public PerformanceOfBackgroundJobForQcWqStatusAndWiStatusTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	public void testJobForActivatedWq() throws BizViolation, InterruptedException {

		failIfNoAutoDbOrTeamsEci();

		CodeTimer codeTimer = new CodeTimer(LOGGER);
		sleep(1);
		codeTimer.reportTotalInterval("starting to load N4 data");

		startHibernateAtYard1111();
		loadTestData();
		endHibernate();

		codeTimer.reportTotalInterval("finished loading N4 data");

		//wait until WORK_INSTRUCTION_STATUS has no work queue entries
		getAutoDbEciTestMethods().awaitEmptyResult("select work_queue from work_instruction_status", MAX_TEST_WAIT_TIME_SEC);

		codeTimer.reportTotalInterval("starting to wait for WORK_INSTRUCTION_STATUS to reflect N4 changes");
		// Waits up to 60 s for a WorkInstruction event; the result is ignored, so the test goes on
		// whether or not one arrived.
		_futureEventBlockingQueue.poll(60, TimeUnit.SECONDS);
		codeTimer.reportTotalInterval("finished waiting for WORK_INSTRUCTION_STATUS to reflect N4 changes");

		Collection wiMaps = getAutoDbEciTestMethods().awaitNonEmptyResult("select * from WORK_INSTRUCTION_STATUS", MAX_TEST_WAIT_TIME_SEC);
		// The loaded data must show up as at least 1000 rows in WORK_INSTRUCTION_STATUS.
		assertTrue("fewer than 1000 (" + wiMaps.size() + ") WI updates were reflected", wiMaps.size() >= 1000);
		Collection wqNames = getAutoDbEciTestMethods().awaitNonEmptyResult("select WORK_QUEUE from QC_WORK_QUEUE_STATUS group by WORK_QUEUE",
				MAX_TEST_WAIT_TIME_SEC);

		// Exactly one distinct work queue is expected; its name is reused below.
		assertEquals("unexpected number of work queues returned", 1, wqNames.size());

		codeTimer.reportTotalInterval("setting background job to 'not working'");
		// Disables the scheduled flow before its components are called directly; if an assertion
		// fails before the end, it stays off until the next setUp re-enables it.
		AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, false);

		codeTimer.reportTotalInterval("calling method 'processQcWqStatusRefreshFor()'");
		String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
		// An empty result means the background job had already refreshed every QC work-queue
		// entry.
		Collection<Map<String, Object>> qcWqList = new QcWorkQueueStatusComponent().processQcWqStatusRefreshFor(ImmutableMap.of("eciAdapterId", eciAdapterId));
		assertTrue("unexpected, non-empty result was returned from processQcWqStatusRefreshFor", qcWqList.isEmpty());

		codeTimer.reportTotalInterval("call the method getWisEntriesToUpdateForAutoDbWqName");
		WorkInstructionStatusComponent wiComponent = new WorkInstructionStatusComponent();
		// Asks for WI-status rows still needing update for the single work queue found above; none
		// are expected.
		Collection<Map<String, Object>> listOfWis = wiComponent.getWisEntriesToUpdateForAutoDbWqName(ImmutableMap.of("eciAdapterId", eciAdapterId,
						"WORKQUEUE", wqNames.iterator().next()));
		assertTrue("unexpected, non-empty result was returned from getWisEntriesToUpdateForAutoDbWqName", listOfWis.isEmpty());

		codeTimer.reportTotalInterval("finish the test");
		LOGGER.debug("accessing and inspecting test data...");
		AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, true);
	}

	private void loadTestData() {
		DbEcsTestMethods.loadTestData(String.format(TESTDATA_WORKSHEET_FILENAME_TEMPLATE, getName()));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		if (!isEciInitialized()) {
			return;
		}

		// Re-enables the flow filter at the start of each test, whatever state a previous run left
		// it in.
		AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, true);
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		endHibernate();

		_eventBusTestComponent = EventBusTestUtils.getTestComponent();
		// The matcher is registered before the component is activated, so WorkInstruction events
		// produced by the data load are queued.
		_futureEventBlockingQueue = EsbTestUtils.getFutureEventBlockingQueue(_eventBusTestComponent, new BusEventMatcher("WorkInstruction"));
		_eventBusTestComponent.setActive(true);
	}

	@Override
	protected void tearDown() throws Exception {
		// When ECI is not initialized it returns before calling super.tearDown, matching the early
		// return in setUp.
		if (!isEciInitialized()) {
			return;
		}

		if (_eventBusTestComponent != null) {
			_eventBusTestComponent.setActive(false);
			_eventBusTestComponent.setEventCallback(null);
		}
		super.tearDown();
	}
}
