/*
 * Exercises the TEAMS emulation order processor end to end against the base test case's emulation
 * context and collecting response router. Four scenario tests feed one ASC order and one matching
 * AGV order through conductAscInitiatedMoveToAgv, which records the labels of the first matching
 * router messages in arrival order and checks them against an expected sequence. A separate test
 * swaps in a hand-built response factory whose stalling mock response reports stall and release
 * points through two queues, and checks that each processMap call on the same message releases the
 * previous stall and reaches the next one.
 */
package com.talbero.control.eci.teams.emulation;

import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.EciMessageCallbacks;
import com.talbero.control.eci.emulation.EciMessageCallbacksPauseProvider;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.control.eci.emulation.IEciEmulationResponseFactory;
import com.talbero.control.eci.emulation.MockStallingTeamsEciEmulationResponse;
import com.talbero.control.eci.teams.TeamsEciEmulationOrderProcessor;
import com.talbero.control.eci.teams.TeamsPositionHelper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.teams.emulation.BaseTeamsEmulationOrderHandlingTestCase;
import com.talbero.control.util.EqualityMatcher;
import com.talbero.control.util.HasValueMatcher;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeamsEmulationOrderProcessorSaTestSuite
		extends BaseTeamsEmulationOrderHandlingTestCase {
	public TeamsEmulationOrderProcessorSaTestSuite(final @NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Expects the ASC command to complete before the AGV arrives; the other three scenarios expect
	 * both AGV events first.
	 */
	public void testAscInitiatedRackAgvReceival() throws IOException, InterruptedException {
		conductAscInitiatedMoveToAgv("YARD.01ASC.1.012.1", "WSRACK.05WS.5",
		                             Arrays.asList("asc-complete", "agv-arrived", "agv-complete"));
	}

	public void testAscInitiatedRackAgvDelivery() throws IOException, InterruptedException {
		conductAscInitiatedMoveToAgv("WSRACK.05WS.5", "YARD.01ASC.1.012.1",
		                             Arrays.asList("agv-arrived", "agv-complete", "asc-complete"));
	}

	public void testAscInitiatedWstpAgvReceival() throws IOException, InterruptedException {
		conductAscInitiatedMoveToAgv("YARD.01ASC.1.012.1", "WSTP.01WS.1",
		                             Arrays.asList("agv-arrived", "agv-complete", "asc-complete"));
	}

	public void testAscInitiatedWstpAgvDelivery() throws IOException, InterruptedException {
		conductAscInitiatedMoveToAgv("WSTP.01WS.1", "YARD.01ASC.1.012.1",
		                             Arrays.asList("agv-arrived", "agv-complete", "asc-complete"));
	}

	public void testEmulationProcessorStallingFunctionality() throws InterruptedException {
		final int maxEmulationUpdates = 8;
		final List<Integer> stallPointList = Arrays.asList(2, 5);
		final BlockingQueue<Integer> stallQueue = new LinkedBlockingQueue<>();
		final BlockingQueue<Integer> unstallQueue = new LinkedBlockingQueue<>();
		// Always reports busy and keeps a single response, so every processMap call after the
		// first reaches the same stalling mock rather than a new one.
		final IEciEmulationResponseFactory eciEmulationResponseFactory =
				new IEciEmulationResponseFactory() {
					private IEciEmulationResponse _activeEciEmulationResponse;

					@Override
					public boolean isBusy() {
						return true;
					}

					@Override
					@Nullable
					public IEciEmulationResponse getActiveEciEmulationResponse(
							final @NotNull Map<String, Object> inEciMessageMap) {
						// Ignores the message and returns null until
						// createAndRegisterEmulationResponse has run once.
						return _activeEciEmulationResponse;
					}

					@Override
					@NotNull
					public IEciEmulationResponse createAndRegisterEmulationResponse(
							final @NotNull Map<String, Object> inEciMessageMap) {
						// Stall points 2 and 5 are copied into a set for the mock; the mock is
						// expected to put the point it stalls at on stallQueue and the point it is
						// released from on unstallQueue.
						_activeEciEmulationResponse =
								new MockStallingTeamsEciEmulationResponse(8, new HashSet<>(stallPointList),
								                                          stallQueue, unstallQueue);
						return _activeEciEmulationResponse;
					}

					@NotNull
					@Override
					public Object getEciEmulationId(final @NotNull Map<String, Object> inEciMessageMap) {
						return "unknown:1";
					}
				};
		final TeamsEciEmulationOrderProcessor teamsEciEmulationOrderProcessor =
				new TeamsEciEmulationOrderProcessor(eciEmulationResponseFactory);
		final EciMessageMutator anonymousOrderMutator = new EciMessageMutator();
		anonymousOrderMutator.setEciMessageType("unknown");
		Integer stalledAtPoint = null;
		// Trace: the first pass submits the message and waits only for a stall at 2; the second
		// pass submits it again, expects 2 on unstallQueue, then 5 on stallQueue.
		for (final Integer expectedStallPoint : stallPointList) {
			LOGGER.debug(String.format("updating the message at(%s)", stalledAtPoint));
			teamsEciEmulationOrderProcessor.processMap(anonymousOrderMutator.getEciMessage());
			if (stalledAtPoint != null) {
				LOGGER.debug(String.format("waiting to be un-stalled at(%s)", stalledAtPoint));
				// poll returns null after the timeout, so a missing release fails this assertion
				// instead of blocking the test.
				assertEquals(stalledAtPoint, unstallQueue.poll(MAXWAIT_STALLABLE_EVENT_SECONDS, TimeUnit.SECONDS));
			}
			LOGGER.debug(String.format("waiting to become stalled at(%s)", expectedStallPoint));
			assertEquals(expectedStallPoint, stallQueue.poll(MAXWAIT_STALLABLE_EVENT_SECONDS, TimeUnit.SECONDS));
			stalledAtPoint = expectedStallPoint;
		}
	}

	private void conductAscInitiatedMoveToAgv(final @NotNull String inAscOrigin,
	                                          final @NotNull String inAscDestination,
	                                          final @NotNull Collection<String> inExpectedEvents) {
		// Each filter is an ECI message template of the given type; plain values must match the
		// field, while EqualityMatcher and HasValueMatcher entries test it.
		final Map<String, Object> ascCommandCompleteFilter =
				Collections.unmodifiableMap(new EciMessageMutator("asc_commands")
						                            .setEciMessageField("ASCCOM_STATUS", "COMPLETE")
						                            .getEciMessage());
		final Map<String, Object> agvCommandVersion2Filter =
				Collections.unmodifiableMap(new EciMessageMutator("agv_commands")
						                            .setEciMessageField("AGVCOM_COMMANDVERSION",
						                                                new EqualityMatcher(2))
						                            .getEciMessage());
		// Marks the AGV as arrived: a destination time is present while the command is still
		// WORKING.
		final Map<String, Object> agvCommandArrivedFilter =
				Collections.unmodifiableMap(new EciMessageMutator("agv_commands")
						                            .setEciMessageField("AGVCOM_TIMEATDESTINATION",
						                                                new HasValueMatcher(true))
						                            .setEciMessageField("AGVCOM_STATUS", "WORKING")
						                            .getEciMessage());
		final Map<String, Object> agvCommandCompleteFilter =
				Collections.unmodifiableMap(new EciMessageMutator("agv_commands")
						                            .setEciMessageField("AGVCOM_STATUS", "COMPLETE")
						                            .getEciMessage());
		// Insertion order records the arrival sequence, and the set keeps only the first
		// occurrence of each label, so a repeated message cannot shift the order.
		final Set<String> eventList = new LinkedHashSet<>();
		final SimpleFuture<List<String>> completionFuture = new SimpleFuture<>();
		final Runnable completionCallback = new Runnable() {
			@Override
			public void run() {
				// Arrays.copyOf pads with null when fewer labels have arrived; with three expected
				// events and only "agv-arrived" recorded, the list is ["agv-arrived", null, null],
				// so the future stays incomplete until enough labels arrive in the expected order.
				final String[] eventListArray = eventList.toArray(new String[eventList.size()]);
				final List<String> actualInitialEvents =
						Arrays.asList(Arrays.copyOf(eventListArray, inExpectedEvents.size()));
				if (inExpectedEvents.equals(actualInitialEvents)) {
					completionFuture.setValue(actualInitialEvents);
				}
			}
		};
		_collectingResponseMapRouter.registerCallback(agvCommandArrivedFilter,
		                                              getStringCollectorCallback("agv-arrived",
		                                                                         eventList,
		                                                                         completionCallback));
		_collectingResponseMapRouter.registerCallback(ascCommandCompleteFilter,
		                                              getStringCollectorCallback("asc-complete",
		                                                                         eventList,
		                                                                         completionCallback));
		_collectingResponseMapRouter.registerCallback(agvCommandCompleteFilter,
		                                              getStringCollectorCallback("agv-complete",
		                                                                         eventList,
		                                                                         completionCallback));
		final EciMessageCallbacks pauseCallbacks = new EciMessageCallbacks();
		// Pauses 1000 ms whenever an AGV command reaches command version 2, delaying that part of
		// the AGV flow relative to the ASC command.
		pauseCallbacks.registerCallback(agvCommandVersion2Filter,
		                                getPausingCallback(1000, agvCommandVersion2Filter));
		// The pause provider must be part of the scenario before completeInitialization, and both
		// must come before the response factory and processor are built.
		_eciEmulationContext
				.setEciEmulationScenario(new EciEmulationScenario()
						                         .setPauseProvider(new EciMessageCallbacksPauseProvider(pauseCallbacks)))
				.completeInitialization();
		final TeamsEmulationOrderResponseFactory teamsEmulationOrderResponseFactory =
				getTeamsEciEmulationResponseFactory();
		final TeamsEciEmulationOrderProcessor testEmulationOrderProcessor =
				new TeamsEciEmulationOrderProcessor(teamsEmulationOrderResponseFactory);
		final Map<String, Object> testQuickAscOrderDeliverMessageMap =
				createTestAscOrder(inAscOrigin, inAscDestination);
		// The ASC order goes in first so the AGV order that follows belongs to a move already in
		// progress.
		testEmulationOrderProcessor.processMap(testQuickAscOrderDeliverMessageMap);

		// When isTransferZone reports the ASC origin, the AGV delivers at that origin; otherwise
		// it receives at the ASC destination, as in the receival scenario with destination
		// "WSRACK.05WS.5".
		final boolean isAscJobInbound = TeamsPositionHelper.isTransferZone(inAscOrigin);
		final Map<String, Object> testSlowAgvReceiveOrderMessageMap =
				createTestAgvOrder(isAscJobInbound ? "DELIVER" : "RECEIVE",
				                   isAscJobInbound ? inAscOrigin : inAscDestination);
		testEmulationOrderProcessor.processMap(testSlowAgvReceiveOrderMessageMap);
		try {
			// Waits at most five seconds; interruption, failure and timeout are only logged,
			// leaving the ordering assertion below to fail the test.
			completionFuture.get(5, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException caughtException) {
			LOGGER.error(String.format("caught exception(%s) while waiting for test completion", caughtException.getMessage()),
			             caughtException);
		}
		LogUtils.forceLogAtInfo(LOGGER, String.format("eventList(%s)", eventList));
		// Only the first inExpectedEvents.size() labels are compared, so later events do not
		// affect the result.
		assertEquals(String.format("messages(%s) arrived out of order", eventList), inExpectedEvents,
		             Arrays.asList(Arrays.copyOf(eventList.toArray(), inExpectedEvents.size())));
		LogUtils.forceLogAtInfo(LOGGER, String.format("responses(%s)", _collectingResponseMapRouter));
	}

	private static final Logger LOGGER = Logger.getLogger(TeamsEmulationOrderProcessorSaTestSuite.class);
}
