package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.MuleSession;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.transport.Connector;
import org.mule.construct.Flow;
import org.mule.session.DefaultMuleSession;
import org.mule.tck.functional.EventCallback;
import org.mule.transport.quartz.QuartzConnector;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

public class AgvStatusTimedFallbackSaTestSuite extends AutoDbTestCase {

	public AgvStatusTimedFallbackSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		// setUp is skipped entirely when the adapters are missing, so tearDown must skip too:
		// nothing was set up and _muleContext is null.
		if (isEciAdapterTypesNotConfigured()) {
			return;
		}
		super.setUp();

		// Leftover rows from earlier tests would change what the fallback queries return. With
		// only AGV01 inserted afterwards, each invocation yields 0 or 1 message.
		getAutoDbEciTestMethods().truncateDbEcsTables("AGV_STATUS", "TRIGGER_EVENT_STATUS", "TRIGGER_STATUS_HANDLED_SPARCS");

		IESBManager esbManager = (IESBManager) Roastery.getBean("esbManager");
		_muleContext = esbManager.getMuleContext(EsbConfigurationTypeEnum.CONTROL);
		assertNotNull(_muleContext);

		// The timed fallback jobs are paused so their scheduled runs do not add messages to the
		// counts while the flows are invoked by hand.
		pauseJobs();

		createAgvs();
	}

	private boolean isEciAdapterTypesNotConfigured() {
		if(EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")){
			LogUtils.forceLogAtInfo(LOGGER, "test skipped");
			return true;
		}
		return false;
	}


	@Override
	protected void tearDown() throws Exception {
		if (isEciAdapterTypesNotConfigured()) {
			return;
		}
		try {
			super.tearDown();
		} finally {
			// This runs in finally, so components stay deactivated and the jobs are resumed even
			// when super.tearDown throws.
			for (MuleTestComponent muleTestComponent : _testComponents) {
				muleTestComponent.setActive(false);
				muleTestComponent.setEventCallback(null);
			}
			resumeJobs();
		}
	}

	public void testAgvStatusTimedFallback5sRateLimitingFilter() throws Exception {
		// Invocations fall at 0, 1.5, 3.0, 4.5 and 6.0 s; only the first and the one at 6.0 s get
		// through the filter.
		testProcessAgvStatusMainFlow(
				5,
				AGV_STATUS_RATE_LIMITING_FILTER_TEST_COMPONENT,
				TIMED_FALLBACK_AGV_STATUS_QUERY,
				AgvStatusTimedFallbackSaTestSuite::getPayloadCollectorCallback,
				"LimitingFilter",
				new long[]{0, DEFAULT_SLEEP_TIME, DEFAULT_SLEEP_TIME, DEFAULT_SLEEP_TIME, DEFAULT_SLEEP_TIME},
				new int[]{0, 0, 0, 0, 0},
				new int[]{1, 0, 0, 0, 1});
	}

	/*
	Two invocations of the mule flow 4.77 seconds apart followed by another invocation 1.5 seconds later.
	**/
	public void testAgvStatusTimedFallback5sRateLimitingFilter1() throws Exception {
		// Invocations fall at about 0, 4.77 and 6.27 s. The 4.77 s one is expected to be dropped;
		// compared with the next test, this places the filter's window between 4.77 and 4.81 s.
		testProcessAgvStatusMainFlow(
				5,
				AGV_STATUS_RATE_LIMITING_FILTER_TEST_COMPONENT,
				TIMED_FALLBACK_AGV_STATUS_QUERY,
				AgvStatusTimedFallbackSaTestSuite::getPayloadCollectorCallback,
				"LimitingFilter",
				new long[]{0, 4770, DEFAULT_SLEEP_TIME},
				new int[]{0, 0, 0},
				new int[]{1, 0, 1});
	}

	/*
	Two invocations of the mule flow 4.81 seconds apart followed by another invocation 1.5 seconds later.
	**/
	public void testAgvStatusTimedFallback5sRateLimitingFilter2() throws Exception {
		// Invocations fall at about 0, 4.81 and 6.31 s. Here the second passes, so the third, 1.5
		// s after it, is dropped.
		testProcessAgvStatusMainFlow(
				5,
				AGV_STATUS_RATE_LIMITING_FILTER_TEST_COMPONENT,
				TIMED_FALLBACK_AGV_STATUS_QUERY,
				AgvStatusTimedFallbackSaTestSuite::getPayloadCollectorCallback,
				"LimitingFilter",
				new long[]{0, 4810, DEFAULT_SLEEP_TIME},
				new int[]{0, 0, 0},
				new int[]{1, 1, 0});
	}

	/*
	A single invocation of the timedFallbackAgvStatusQuery mule flow should deliver one agvStatus message.
	* **/
	public void testAgvStatusTimedFallback5s() throws Exception {
		testProcessAgvStatusMainFlow(
				5,
				PROCESS_AGV_STATUS_MSG_TEST_COMPONENT,
				TIMED_FALLBACK_AGV_STATUS_QUERY,
				AgvStatusTimedFallbackSaTestSuite::createEciMessagePayloadCollectorCallback,
				"5sTimedFallback",
				new long[]{0},
				new int[]{0},
				new int[]{1});
	}

	/*
	A single invocation of the timedFallbackAgvStatusNoFiltersQuery mule flow should deliver one agvStatus message.
	* **/
	public void testAgvStatusTimedFallback30s() throws Exception {
		testProcessAgvStatusMainFlow(
				5,
				PROCESS_AGV_STATUS_MSG_TEST_COMPONENT,
				TIMED_FALLBACK_AGV_STATUS_NO_FILTER_QUERY,
				AgvStatusTimedFallbackSaTestSuite::createEciMessagePayloadCollectorCallback,
				"30sTimedFallback",
				new long[]{0},
				new int[]{0},
				new int[]{1});
	}

	/*
	 The flow is invoked four times: the second invocation 1.5 seconds after the first, the remaining two 30 seconds apart.
	 The invocation 1.5 seconds after the first is expected to be dropped; the others each deliver one message.
	 * **/
	public void testAgvStatusPrunedMapPayloadMessageFilter() throws Exception {
		testProcessAgvStatusMainFlow(
				30,
				AGV_STATUS_PRUNED_MESSAGE_TEST_COMPONENT,
				TIMED_FALLBACK_AGV_STATUS_NO_FILTER_QUERY,
				AgvStatusTimedFallbackSaTestSuite::createEciMessagePayloadCollectorCallback,
				"PrunedMapPayloadMessageFilter",
				new long[]{0, DEFAULT_SLEEP_TIME, 30 * 1000, 30 * 1000},
				new int[]{0, 0, 0, 0},
				new int[]{1, 0, 1, 1});
	}

	/*
		A variant of testAgvStatusPrunedMapPayloadMessageFilter with different invocation and idle timing.
	 * **/
	public void doNotTestAgvStatusDuplicateMessage() throws Exception {
		// The name does not start with "test", so JUnit does not run it. The 1810 s idle after the
		// second invocation is about 30 minutes.
		testProcessAgvStatusMainFlow(
				30,
				AGV_STATUS_PRUNED_MESSAGE_TEST_COMPONENT,
				TIMED_FALLBACK_AGV_STATUS_NO_FILTER_QUERY,
				AgvStatusTimedFallbackSaTestSuite::createEciMessagePayloadCollectorCallback,
				"PrunedMapPayloadMessageFilter",
				new long[]{0, 30 * 1000, 3 * 1000, 30 * 1000},
				new int[]{0, 1810, 0, 0},
				new int[]{1, 1, 0, 0});
	}



	/**
	 * @param inCoolDownSleepTimeInSeconds is the time that the test will wait for any other test to be finished and not cause side effects
	 * @param inTestComponentName is the name of the muleTestComponent. There are filters applied to the flow and when the test completes they must be flushed so
	 *                            they may not effect the next test
	 * @param inFlowName name of the mule flow that we want to invoke
	 * @param inCallback callback to be attached to the test component so we can capture the message context
	 * @param inMuleFlowTag Tag used in the debug output so we can distinguish different invocations
	 * @param inInvokeIntervalInMillis delay before each invocation of the flow; the wait after the last one is the default sleep time
	 * @param inStayIdleSleepTimeInSeconds time to stay idle after each invocation of the flow
	 * @param inExpectedValue for every invocation of the flow we want to validate how many messages have been arrived at the test component.
	 * @throws Exception
	 */
	private void testProcessAgvStatusMainFlow(final int inCoolDownSleepTimeInSeconds,
											  @NotNull final String inTestComponentName,
											  @NotNull final String inFlowName,
											  @NotNull final Function<Collection<Map<String, Object>>, EventCallback> inCallback,
											  @NotNull final String inMuleFlowTag,
											  @NotNull final long[] inInvokeIntervalInMillis,
											  @NotNull final int[] inStayIdleSleepTimeInSeconds,
											  @NotNull final int[] inExpectedValue) throws Exception {

		failIfNoAutoDbOrTeamsEci();

		// Only intervals and expected counts are compared by length; the idle array is indexed by
		// i too, so it must be at least as long.
		assertEquals(inInvokeIntervalInMillis.length, inExpectedValue.length);

		// Waits in seconds so a previous test's filter state and messages don't leak into this
		// one.
		sleep(inCoolDownSleepTimeInSeconds);
		Collection<Map<String, Object>> eciMessagesCollection = new ArrayList<>(64);
		MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, inTestComponentName);
		// The component is recorded before any assertion can fail, so tearDown can always
		// deactivate it.
		_testComponents.add(testComponent);
		testComponent.setEventCallback(inCallback.apply(eciMessagesCollection));
		testComponent.setActive(true);
		MuleEvent muleEvent = getMuleEvent();
		FlowConstruct flow = _muleContext.getRegistry().lookupFlowConstruct(inFlowName);


		for (int i = 0; i < inInvokeIntervalInMillis.length; i++) {
			// Invocation i waits for the interval given for invocation i+1, so the first interval
			// is never slept and the last invocation waits DEFAULT_SLEEP_TIME. For {0, 4770,
			// 1500}, the waits after the three invocations are 4770, 1500 and 1500 ms.
			long sleepTime = i < inInvokeIntervalInMillis.length-1 ? inInvokeIntervalInMillis[i + 1] : DEFAULT_SLEEP_TIME;
			invokeMuleFlow(muleEvent, flow, "###### " + inMuleFlowTag + (i + 1) + " ######", sleepTime);
			// Counts are per invocation because the collector is cleared right after each check.
			assertEquals(inExpectedValue[i], eciMessagesCollection.size());
			eciMessagesCollection.clear();
			if (inStayIdleSleepTimeInSeconds[i] > 0) {
				sleep(inStayIdleSleepTimeInSeconds[i]);
			}
		}
		// This resets the success path; tearDown repeats it for components left active by a failed
		// assertion.
		testComponent.setActive(false);
		testComponent.setEventCallback(null);
	}

	private static void invokeMuleFlow(final MuleEvent inMuleEvent, final FlowConstruct inFlow, final String inDebugString, final long inSleepTimeInMillis) throws MuleException {

		LOGGER.debug(inDebugString);

		// If the flow is not a Flow, or the lookup found nothing, nothing is
		// invoked but the wait and the count check still run.
		if (inFlow instanceof Flow) {
			LOGGER.debug("Invoking the mule flow timedFallbackAgvStatusQuery");
			MuleEvent event = ((Flow) inFlow).process(inMuleEvent);
			LOGGER.debug("Received mule event " + event);
		}

		// The wait gives the flow time to reach the test component before the count is asserted.
		// An interrupt is only logged and shortens that wait.
		if (inSleepTimeInMillis > 0) {
			try {
				Thread.sleep(inSleepTimeInMillis);
			} catch (InterruptedException inException) {
				LOGGER.error("Received mule event " + inException);
			}
		}
	}

	@NotNull
	private MuleEvent getMuleEvent() throws MuleException {
		MuleMessage muleMessage = new DefaultMuleMessage("", _muleContext);
		MuleSession session = new DefaultMuleSession(_muleContext);
		InboundEndpoint immutableEndpoint = _muleContext.getEndpointFactory().getInboundEndpoint("vm://junk");
		return new DefaultMuleEvent(muleMessage, immutableEndpoint, session);
	}

	@NotNull
	private static EventCallback createEciMessagePayloadCollectorCallback(@NotNull final Collection<Map<String, Object>> inAgvStatusMessagePayloadCollector) {
		return new EventCallback() {
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull final Object inComponent) {
				MuleMessage message = inContext.getMessage();
				Object payload = message.getPayload();
				// A payload that is not a Map throws IllegalArgumentException inside the callback
				// instead of being counted.
				Preconditions.checkArgument(payload instanceof Map, "payload(%s) is not a Map", payload);
				LOGGER.debug("Adding payload to collector " + payload + " message " + message);
				inAgvStatusMessagePayloadCollector.add((Map<String, Object>) payload);
			}
		};
	}

	@NotNull
	private static EventCallback getPayloadCollectorCallback(@NotNull final Collection<Map<String, Object>> inAgvStatusMessagePayloadCollector) {
		return new EventCallback() {
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull final Object inComponent) throws Exception {
				MuleMessage message = inContext.getMessage();
				Object payload = message.getPayload();
				if(payload instanceof ArrayList) {
					LOGGER.debug("Adding payload to collector " + payload + " message " + message);
					List<Map<String, Object>> payloadMap =  (ArrayList) payload;
					payloadMap.forEach(inAgvStatusMessagePayloadCollector::add);
				} else {

					// Any payload that is not an ArrayList empties the collector, which also
					// discards list entries already gathered for the current invocation.
					inAgvStatusMessagePayloadCollector.clear();
				}
			}
		};
	}

	/*
	Pauses the timed fallback quartz jobs; they are resumed in tearDown.
	* */
	private void pauseJobs() {
		try {
			Connector connector = _muleContext.getRegistry().lookupConnector(MULE_QUARTZ_CONNECTOR);
			if(connector instanceof QuartzConnector) {
				Scheduler scheduler = ((QuartzConnector) connector).getQuartzScheduler();
				scheduler.pauseJob(JobKey.jobKey("quartz://timedFallbackAgvStatusQueryJob", "mule"));
				scheduler.pauseJob(JobKey.jobKey("quartz://timedFallbackAgvStatusAllQueryJob", "mule"));
			}
		} catch (SchedulerException ex) {
			failOnException("Failed to pause the job", ex);
		}
	}

	private void resumeJobs() {
		try {
			Connector connector = _muleContext.getRegistry().lookupConnector(MULE_QUARTZ_CONNECTOR);
			if(connector instanceof QuartzConnector) {
				Scheduler scheduler = ((QuartzConnector) connector).getQuartzScheduler();
				scheduler.resumeJob(JobKey.jobKey("quartz://timedFallbackAgvStatusQueryJob", "mule"));
				scheduler.resumeJob(JobKey.jobKey("quartz://timedFallbackAgvStatusAllQueryJob", "mule"));
			}
		} catch (SchedulerException ex) {
			failOnException("Failed to resume the job", ex);
		}
	}

	private static void createAgvs() {
		new AutoDbEcsTestMethods().insertAgvStatus("AGV01", "AUTOMATIC", "GREEN");
	}

	private MuleContext _muleContext;
	private final Collection<MuleTestComponent> _testComponents = new LinkedList<>();

	/**
	 * In milliseconds. It is both an interval between invocations and the wait after the last one.
	 */
	private static final long DEFAULT_SLEEP_TIME = 1500;
	private static final String PROCESS_AGV_STATUS_MSG_TEST_COMPONENT = "processAgvStatusUpdatesTestComponent";
	private static final String AGV_STATUS_RATE_LIMITING_FILTER_TEST_COMPONENT = "agvStatusRateLimitingFilterTestComponent";
	private static final String AGV_STATUS_PRUNED_MESSAGE_TEST_COMPONENT = "agvStatusPrunedMessageFilterTestComponent";

	private static final org.apache.log4j.Logger LOGGER =  org.apache.log4j.Logger.getLogger(AgvStatusTimedFallbackSaTestSuite.class);

	private static final String TIMED_FALLBACK_AGV_STATUS_QUERY = "timedFallbackAgvStatusQuery";
	private static final String TIMED_FALLBACK_AGV_STATUS_NO_FILTER_QUERY = "timedFallbackAgvStatusNoFiltersQuery";
	private static final String MULE_QUARTZ_CONNECTOR = "connector.quartz.mule.default";
}
