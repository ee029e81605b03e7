/*
 * Drives emulated ASC and AGV orders through the ECI emulation order processor and checks what
 * comes back. The single-order tests register filter callbacks on the collecting response router,
 * submit one ASC order and one AGV order, and wait up to 15 seconds until every expected event
 * name has been collected. The concurrent tests submit many orders through an ordered thread pool
 * keyed by CHE id. In those tests each task waits on a per-CHE Condition of the shared lock, and
 * handleCommandUpdate signals it when a command reaches COMPLETE. At the end, the enqueued,
 * submitted and completed counts must agree.
 */
package com.talbero.control.eci.autodb.emulation;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.DefaultEciEmulationOrderProcessor;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.EciMessageCallbacks;
import com.talbero.control.eci.emulation.EciMessageCallbacksPauseProvider;
import com.talbero.control.eci.emulation.IEciEmulationOrderProcessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.emulation.BaseAutoDbEmulationOrderHandlingTestCase;
import com.talbero.control.util.EqualityMatcher;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.HasValueMatcher;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.util.concurrent.OrderedRunnable;
import com.talbero.util.concurrent.OrderedThreadPoolExecutor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoDbEmulationOrderProcessorSaTestSuite extends BaseAutoDbEmulationOrderHandlingTestCase {

	/**
	 * Instantiates a new {@link AutoDbEmulationOrderProcessorSaTestSuite} instance.
	 * 
	 * @param inTestName - the name of the test
	 */
	public AutoDbEmulationOrderProcessorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	public void testAscInitiatedRackAgvReceival() throws IOException, InterruptedException {
		// Expected event order is only compared to log a warning. The test passes once all three
		// distinct events arrive, in any order.
		assertAgvInteractionWithUninitiatedAscOrder(
				TEST_CONTAINERPOSITION_01ASC_1_012_1,
				TEST_CONTAINERPOSITION_WSRACK_05_WS_5,
				Arrays.asList("asc-complete", "agv-arrived", "agv-complete"));
	}
	
	public void testAscInitiatedRackAgvDelivery() throws IOException, InterruptedException {
		assertAgvInteractionWithUninitiatedAscOrder(
				TEST_CONTAINERPOSITION_WSRACK_05_WS_5,
				TEST_CONTAINERPOSITION_01ASC_1_012_1,
				Arrays.asList("agv-arrived", "agv-complete", "asc-complete"));
	}
	
	public void testAscInitiatedWstpAgvReceival() throws IOException, InterruptedException {
		assertAgvInteractionWithUninitiatedAscOrder(
				TEST_CONTAINERPOSITION_01ASC_1_012_1,
				TEST_CONTAINERPOSITION_WSTP_01_WS_1,
				Arrays.asList("agv-arrived", "agv-complete", "asc-complete"));
	}
	
	/**
	 * The name does not start with "test", so a runner that picks test methods by that prefix
	 * skips it. Each %s is filled with the cycle number. For example, with 200 moves there are 20
	 * AGVs, and move 23 uses template 7 with cycle 4, giving "WSRACK.4WS.5" to
	 * "YARD.4ASC.1.013.1".
	 */
	public void fixmetestConcurrentAgvAscInteractions() throws InterruptedException {
		assertConcurrentAgvAscMoves(
				6 * 60000, /* wait up to 6 minutes */
				200,
				new String[] { "YARD.%sASC.1.012.1", "WSTP.%sWS.1" },
				new String[] { "WSTP.%sWS.1", "YARD.%sASC.1.012.1" },
				new String[] { "YARD.%sASC.1.013.1", "LSRACK.%sWS.6" },
				new String[] { "LSRACK.%sWS.6", "YARD.%sASC.1.013.1" },
				new String[] { "YARD.%sASC.1.012.1", "LSTP.%sWS.2" },
				new String[] { "LSTP.%sWS.2", "YARD.%sASC.1.012.1" },
				new String[] { "YARD.%sASC.1.013.1", "WSRACK.%sWS.5" },
				new String[] { "WSRACK.%sWS.5", "YARD.%sASC.1.013.1" });
	}
	
	public void testConcurrentAgvRepositions() throws InterruptedException {
		// These templates have no %s, so String.format returns them unchanged. 500 moves spread
		// over 50 AGVs and 50 ASCs.
		assertConcurrentAgvAscMoves(
				6 * 60000, /* wait up to 6 minutes */
				500,
				new String[] { "MAINT", "RECH" }, /* reposition to recharge */
				new String[] { "RECH", "MAINT" }, /* reposition from recharge */
				new String[] { "X-RAY", "MAINT" }, /* reposition from x-ray */
				new String[] { "MAINT", "OUT.NOT_ON_TERMINAL" }, /* reposition off terminal */
				new String[] { "OUT.NOT_ON_TERMINAL", "MAINT" }); /* reposition to maintenance */
	}
	
	public void testRepeatedAscInitiatedWstpAgvReceival() throws IOException, InterruptedException {
		// Each pass reuses the same container and CHE ids. It also installs a fresh scenario and
		// order processor.
		for(int i = 0; i < 50; i++) {
			assertAgvInteractionWithUninitiatedAscOrder(
					TEST_CONTAINERPOSITION_01ASC_1_012_1,
					TEST_CONTAINERPOSITION_WSTP_01_WS_1,
					Arrays.asList("agv-arrived", "agv-complete", "asc-complete"));
		}
	}
		
	public void testAscInitiatedWstpAgvDelivery() throws IOException, InterruptedException {
		assertAgvInteractionWithUninitiatedAscOrder(
				TEST_CONTAINERPOSITION_WSTP_01_WS_1,
				TEST_CONTAINERPOSITION_01ASC_1_012_1,
				Arrays.asList("agv-arrived", "agv-complete", "asc-complete"));
	}

	/**
	 * Returns null when the map lacks the order gkey field, so the caller can try the other
	 * command family. When the command gkey is missing, it stamps the next gkey on a copy (the
	 * first is 1) and counts a submission. When the status equals the complete value, it counts a
	 * completion and wakes every task waiting on that CHE's condition. Otherwise it returns the
	 * input unchanged, and the non-null result tells the caller the map was handled.
	 */
	@Nullable
	private Map<String, Object> handleCommandUpdate(
			@NotNull Map<String, Object> inReadOnlyMap,
			@NotNull AtomicLong inCommandsGkey, 
			@NotNull AtomicInteger inNumberOfAgvOrdersSubmitted,
			@NotNull AtomicInteger inNumberOfAgvOrdersCompleted,
			@NotNull String inOrderGkeyField, 
			@NotNull String inCommandGkeyField, 
			@NotNull String inCommandsStatusField,
			@NotNull String inCommandsCheIdField, 
			@NotNull String inCommandsStatusCompleteValue) {
		if(inReadOnlyMap.get(inOrderGkeyField) == null) {
			return null;
		}
		else if(inReadOnlyMap.get(inCommandGkeyField) == null) {
			// The input is read-only, so the gkey goes into a copy that replaces it as the result.
			final Map<String, Object> returnMap = new HashMap<String, Object>(inReadOnlyMap);
			final long commandGkey = inCommandsGkey.incrementAndGet();
			returnMap.put(inCommandGkeyField, commandGkey);
			
			final int orderSubmittedNumber = inNumberOfAgvOrdersSubmitted.incrementAndGet();
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s(%s), created(%s)", inCommandGkeyField, commandGkey, orderSubmittedNumber));
			}
			
			return returnMap;
		}
		
		// Calling equals on the constant lets a missing status simply fall through to returning
		// the map.
		if(inCommandsStatusCompleteValue.equals(inReadOnlyMap.get(inCommandsStatusField))) {
			final String ascId = (String) inReadOnlyMap.get(inCommandsCheIdField);
			final Object commandGkey = inReadOnlyMap.get(inCommandGkeyField);
			
			final int orderCompletedNumber = inNumberOfAgvOrdersCompleted.incrementAndGet();
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s(%s), completed(%s)", inCommandGkeyField, commandGkey, orderCompletedNumber));
			}
			
			// signalAll on a ReentrantLock condition requires holding that lock. The conditions
			// come from _cheStatusLock in enqueueOrder. Without this lock, the call would throw
			// IllegalMonitorStateException.
			_cheStatusLock.lock();
			try {
				_cheStatusConditionMap.get(ascId).signalAll();
			}
			finally {
				_cheStatusLock.unlock();
			}
	
		}

		return inReadOnlyMap;		
	}
	
	/**
	 * Every move produces at most one ASC order and one AGV order. The test fails if the pool and
	 * processor are still busy after inMaxMillisToWait, or if any enqueued order was not both
	 * submitted and completed.
	 */
	private void assertConcurrentAgvAscMoves(long inMaxMillisToWait, int inNumberOfMoves, @NotNull String[]... inAscAgvMoveTemplates) throws InterruptedException {
		final AtomicInteger numberOfAgvOrdersSubmitted = new AtomicInteger();
		final AtomicInteger numberOfAscOrdersSubmitted = new AtomicInteger();
		final AtomicInteger numberOfAgvOrdersCompleted = new AtomicInteger();
		final AtomicInteger numberOfAscOrdersCompleted = new AtomicInteger();
		
		// ASC fields are checked first and AGV fields second. A map belonging to neither family
		// passes through untouched.
		IEciMapProcessor<Object> loggingNullEmulationResponseProcessor = new IEciMapProcessor<Object>() {
			// The gkey counters belong to this anonymous processor, so each run numbers commands
			// from 1, separately per family.
			private final AtomicLong _ascCommandsGkey = new AtomicLong();			
			private final AtomicLong _agvCommandsGkey = new AtomicLong();
	
			@Override
			@Nullable
			public Object processMap(@NotNull Map<String, Object> inReadOnlyMap) {
				if(LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("received(%s)", inReadOnlyMap));
				}
				
				final Map<String, Object> ascCommandMap = handleCommandUpdate(
						inReadOnlyMap, 
						_ascCommandsGkey, 
						numberOfAscOrdersSubmitted, 
						numberOfAscOrdersCompleted, 
						"ASCCOM_ORDERGKEY", 
						"ASCCOM_COMMANDGKEY", 
						"ASCCOM_STATUS", 
						"ASCCOM_CHEID", 
						"COMPLETE");
				if(ascCommandMap != null) {
					return ascCommandMap;
				}
				
				final Map<String, Object> agvCommandMap = handleCommandUpdate(
						inReadOnlyMap, 
						_agvCommandsGkey, 
						numberOfAgvOrdersSubmitted, 
						numberOfAgvOrdersCompleted, 
						"AGVCOM_ORDERGKEY", 
						"AGVCOM_COMMANDGKEY", 
						"AGVCOM_STATUS", 
						"AGVCOM_CHEID", 
						"COMPLETE");				
				if(agvCommandMap != null) {
					return agvCommandMap;
				}
				
				return inReadOnlyMap;
			}
		};

		// The counting processor is given to the response factory, and the order processor used by
		// the test is built on that factory.
		final AutoDbEmulationOrderResponseFactory autodbEmulationOrderResponseFactory = new AutoDbEmulationOrderResponseFactory(_eciEmulationContext, loggingNullEmulationResponseProcessor);
		
		setEciEmulationOrderProcessor(new DefaultEciEmulationOrderProcessor(autodbEmulationOrderResponseFactory));
		
		// The scenario must be set before completeInitialization is called.
		_eciEmulationContext.setEciEmulationScenario(new EciEmulationScenario()); /* all the default behavior */
		_eciEmulationContext.completeInitialization();

		final ThreadPoolExecutor orderedThreadPoolExecutor = new OrderedThreadPoolExecutor.Builder().build();
		// Move counts below 10 are raised to 10 before dividing, so there is always at least one
		// AGV and the modulo below never divides by zero. For example, 200 gives 20, 5 gives 1,
		// and 15 gives 1 through integer division.
		final int numberOfAgvs = (inNumberOfMoves < 10 ? 10 : inNumberOfMoves) / 10; 
		final int numberOfAscs = numberOfAgvs;

		LogUtils.forceLogAtDebug(LOGGER, String.format("performing(%s) moves using(%s) AGVs and(%s) ASCs", inNumberOfMoves, numberOfAgvs, numberOfAscs));
		
		int numberOfAgvOrdersEnqueued = 0;
		int numberOfAscOrdersEnqueued = 0;
		for(int i = 0; i < inNumberOfMoves; i++) {
			final String[] moveTemplate = inAscAgvMoveTemplates[i % inAscAgvMoveTemplates.length];
			
			final int agvNumber = (i % numberOfAgvs) + 1;
			final String agvId = String.format("AGV%s", agvNumber);
			final int ascNumber = (i % numberOfAscs) + 1;
			final String ascId = String.format("ASC%s", ascNumber);
			// The AGV and ASC counts are equal, so both numbers match and cycleNumber is that
			// shared value.
			final int cycleNumber = Math.max(agvNumber, ascNumber);
			
			final String[] move = new String[moveTemplate.length];
			for(int j = 0; j < move.length; j++) {
				move[j] = String.format(moveTemplate[j], cycleNumber);
			}
			// Each move gets its own container id, TEST10000 upward, so concurrent orders never
			// share a container.
			final String containerId = String.format("TEST%s", 10000 + i);
			
			final Map<String, Object> testAscOrder = createTestAscOrderByOriginDestination(containerId, ascId, move[0], move[1]);
			// Only orders that were actually created and enqueued are counted. That keeps the
			// later comparison with submitted counts exact.
			if(testAscOrder != null) {
				enqueueOrder(orderedThreadPoolExecutor, testAscOrder, ascId);
				++numberOfAscOrdersEnqueued;
			}
			
			final Map<String, Object> testAgvOrder = createTestAgvOrderByOriginDestination(containerId, agvId, move[0], move[1]);
			if(testAgvOrder != null) {
				enqueueOrder(orderedThreadPoolExecutor, testAgvOrder, agvId);
				++numberOfAgvOrdersEnqueued;
			}
		}
		
		LogUtils.forceLogAtDebug(LOGGER, "waiting for job(s) to finish");
		
		final long startTime = ArgoUtils.timeNowMillis();
		final long timeoutTime = startTime + inMaxMillisToWait;
		
		final IEciEmulationOrderProcessor eciEmulationOrderProcessor = getEciEmulationOrderProcessor();
		String complaint = null;
		
		// Polls every 2 seconds while pool threads are busy or the processor reports work. The
		// timeout is only checked between sleeps, so it can overrun by up to one sleep.
		while(orderedThreadPoolExecutor.getActiveCount() > 0 || eciEmulationOrderProcessor.isProcessing()) {
			final long timeNowMillis = ArgoUtils.timeNowMillis();
			if(timeNowMillis > timeoutTime) {				
				complaint = String.format("test did not complete(at %sms) within allowed timeframe(%sms)", 
						timeNowMillis - startTime, 
						inMaxMillisToWait);
				break;				
			}
			LogUtils.forceLogAtDebug(LOGGER, String.format("waiting for eciEmulationOrderProcessor(%s)", eciEmulationOrderProcessor));
			Thread.sleep(2000);
		}	

		LogUtils.forceLogAtDebug(LOGGER, String.format("numberOfAgvOrdersEnqueued(%s), numberOfAgvOrdersSubmitted(%s), numberOfAgvOrdersCompleted(%s)", numberOfAgvOrdersEnqueued, numberOfAgvOrdersSubmitted, numberOfAgvOrdersCompleted));
		LogUtils.forceLogAtDebug(LOGGER, String.format("numberOfAscOrdersEnqueued(%s), numberOfAscOrdersSubmitted(%s), numberOfAscOrdersCompleted(%s)", numberOfAscOrdersEnqueued, numberOfAscOrdersSubmitted, numberOfAscOrdersCompleted));
		
		// The failure comes after the counts are logged, so a timed-out run still records how far
		// it got.
		if(complaint != null) {
			LOGGER.error(complaint);
			fail(complaint);
		}
		
		// Every enqueued order must have reached the counting processor without a command gkey.
		// Every command that got one must later have reported COMPLETE.
		assertEquals(numberOfAgvOrdersEnqueued, numberOfAgvOrdersSubmitted.get());
		assertEquals(numberOfAscOrdersEnqueued, numberOfAscOrdersSubmitted.get());
		assertEquals(numberOfAgvOrdersSubmitted.get(), numberOfAgvOrdersCompleted.get());
		assertEquals(numberOfAscOrdersSubmitted.get(), numberOfAscOrdersCompleted.get());	 
	}
	
	/**
	 * The task submits the order while holding the shared lock, then waits up to
	 * MAXWAIT_ORDER_COMPLETION_MILLIS for handleCommandUpdate to signal this CHE's condition. The
	 * task returns its CHE id as its key.
	 */
	private void enqueueOrder(@NotNull Executor inOrderExecutor, @NotNull final Map<String, Object> inOrder, @NotNull final String inCheId) {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("enqueueing for(%s) order(%s)", inCheId, getEciMessageNameEvaluator().apply(inOrder)));
		}
		
		inOrderExecutor.execute(new OrderedRunnable() {
			@Override
			public void run() {
				// A fresh condition replaces any earlier one for the same CHE id. A completion
				// signal therefore reaches the task that registered last for that CHE.
				final Condition cheWorkingCondition = _cheStatusLock.newCondition();
				_cheStatusConditionMap.put(inCheId, cheWorkingCondition);
				
				final long orderSubmissionTimeMillis = ArgoUtils.timeNowMillis();
				
				Long orderCompletionTimeMillis = null;
				
				// The lock is held from before the order is submitted until await releases it, so a
				// completion that comes in early waits for the await instead of signalling no one.
				_cheStatusLock.lock();
				try {
					getEciEmulationOrderProcessor().processMap(inOrder);

					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("waiting for(%s) order completion", inCheId));
					}
					
					// await releases the lock while waiting and returns false after 60000 ms
					// without a signal. In that case the completion time stays null and an error
					// is logged.
					if(cheWorkingCondition.await(MAXWAIT_ORDER_COMPLETION_MILLIS, TimeUnit.MILLISECONDS)) {
						orderCompletionTimeMillis = ArgoUtils.timeNowMillis();
					}
				} 
				catch(InterruptedException interruptedException) {
					// Restores the interrupt flag that catching InterruptedException cleared, so
					// the pool thread can still see it.
					Thread.currentThread().interrupt();
					LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(interruptedException, "propagated"), interruptedException);
				}
				finally {
					_cheStatusLock.unlock();
				}
				
				if(orderCompletionTimeMillis == null) {
					LOGGER.error(String.format("order for(%s) did not complete", inCheId));
				} else if(LOGGER.isDebugEnabled()) {
					final long elapsedOrderProcessingTimeMillis = orderCompletionTimeMillis - orderSubmissionTimeMillis;
					LOGGER.debug(String.format("order for(%s) completed, took(%s ms)", inCheId, elapsedOrderProcessingTimeMillis));
				}				
			}
			
			@Override
			public Object getKey() {
				return inCheId;
			}
		});		
	}
	
	/**
	 * Both orders share the test container and use the same origin and destination. The check
	 * needs the arrived, ASC-complete and AGV-complete events to be collected within 15 seconds.
	 */
	private void assertAgvInteractionWithUninitiatedAscOrder(@NotNull final String inAscOrigin, @NotNull final String inAscDestination, @NotNull Collection<String> inExpectedEvents) {		
		final Map<String, Object> testAscEciMessageMap = createTestAscOrder(TEST_CONTAINER_ID_TEST1234, TEST_CHEID_ASC01, inAscOrigin, inAscDestination);
		final Map<String, Object> testAgvEciMessageMap = createTestAgvOrderByOriginDestination(TEST_CONTAINER_ID_TEST1234, TEST_CHEID_AGV01, inAscOrigin, inAscDestination);

		// The arrived and complete filters read AGVORD_CHEID from this map, so a null map would
		// fail there.
		assert(testAgvEciMessageMap != null) : "test invariant violated";

		// Each filter is a message map of required field values. Matcher objects such as
		// EqualityMatcher and HasValueMatcher stand in for fields that need a test other than a
		// plain value.
		final Map<String, Object> ascCommandCompleteFilter = Collections.unmodifiableMap(new EciMessageMutator("asc_commands")
				.setEciMessageField("eciAdapterId", getTestEciAdapterId())
				.setEciMessageField("ASCCOM_STATUS", "COMPLETE")
				.getEciMessage());

		final Map<String, Object> agvCommandVersion2Filter = Collections.unmodifiableMap(new EciMessageMutator("agv_commands")
				.setEciMessageField("eciAdapterId", getTestEciAdapterId())
				.setEciMessageField("AGVCOM_COMMANDVERSION", new EqualityMatcher(2))
				.getEciMessage());

		final Map<String, Object> agvCommandArrivedFilter = Collections.unmodifiableMap(new EciMessageMutator("agv_commands")
				.setEciMessageField("eciAdapterId", getTestEciAdapterId())
				.setEciMessageField("AGVCOM_TIMEATDESTINATION", new HasValueMatcher(true))
				.setEciMessageField("AGVCOM_STATUS", "WORKING")
				.setEciMessageField("AGVCOM_CHEID", testAgvEciMessageMap.get("AGVORD_CHEID"))
				.getEciMessage());

		
		final Map<String, Object> agvCommandCompleteFilter = Collections.unmodifiableMap(new EciMessageMutator("agv_commands")
				.setEciMessageField("eciAdapterId", getTestEciAdapterId())
				.setEciMessageField("AGVCOM_STATUS", "COMPLETE")
				.setEciMessageField("AGVCOM_CHEID", testAgvEciMessageMap.get("AGVORD_CHEID"))
				.getEciMessage());
		
		// A LinkedHashSet keeps arrival order and drops repeated names. With three expected
		// events, the third distinct arrival is what completes the future.
		final Set<String> receivedEventSet = new LinkedHashSet<String>(inExpectedEvents.size());
		final SimpleFuture<Set<String>> completionFuture = new SimpleFuture<Set<String>>();
		
		// Passed to every collector callback. It sets the future only once the set is as large as
		// the expected collection.
		final Runnable completionCallback = new Runnable() {
			@Override
			public void run() {
				if(inExpectedEvents.size() == receivedEventSet.size()) {
					completionFuture.setValue(Collections.unmodifiableSet(receivedEventSet));
				}				
			}
		};
		
		_collectingResponseMapRouter.registerCallback(agvCommandArrivedFilter, getStringCollectorCallback("agv-arrived", receivedEventSet, completionCallback));
		_collectingResponseMapRouter.registerCallback(ascCommandCompleteFilter, getStringCollectorCallback("asc-complete", receivedEventSet, completionCallback));
		_collectingResponseMapRouter.registerCallback(agvCommandCompleteFilter, getStringCollectorCallback("agv-complete", receivedEventSet, completionCallback));

		final EciMessageCallbacks pauseCallbacks = new EciMessageCallbacks();
		
		// The pausing callback applies only to AGV commands whose version matches 2.
		pauseCallbacks.registerCallback(
				agvCommandVersion2Filter,
				getPausingCallback(1000, agvCommandVersion2Filter));

		// The pause-aware scenario is installed and initialized before the new processor is
		// created and any order is submitted.
		_eciEmulationContext.setEciEmulationScenario(new EciEmulationScenario().setPauseProvider(new EciMessageCallbacksPauseProvider(pauseCallbacks))).completeInitialization();
		
		setEciEmulationOrderProcessor(new DefaultEciEmulationOrderProcessor(getAutoDbEciEmulationResponseFactory()));
		
		// The ASC order is submitted first, then the AGV order.
		getEciEmulationOrderProcessor().processMap(testAscEciMessageMap);
		getEciEmulationOrderProcessor().processMap(testAgvEciMessageMap);
		
		Set<String> completionEventSet;
		
		try {
			completionEventSet = completionFuture.get(15, TimeUnit.SECONDS);
		}
		catch(InterruptedException | ExecutionException | TimeoutException caughtException) {
			fail(ExceptionUtils.getCaughtThrowableMessage(caughtException, String.format("exception encountered while waiting for(%s) having received(%s)", inExpectedEvents, receivedEventSet)));
			// fail always throws. The return only gives the compiler a definite path past the
			// unassigned completionEventSet.
			return;
		}
		
		LogUtils.forceLogAtInfo(LOGGER, String.format("eventList(%s)", receivedEventSet));
		
		// A different arrival order is logged as a warning, not treated as a failure.
		if(!Iterables.elementsEqual(inExpectedEvents, completionEventSet)) {
			LOGGER.warn(String.format("messages arrived out of order; expected(%s), actual(%s)", inExpectedEvents, completionEventSet));
		}
		
		LogUtils.forceLogAtInfo(LOGGER, String.format("responses(%s)", _collectingResponseMapRouter));
	}
	
	private static final Logger LOGGER = Logger.getLogger(AutoDbEmulationOrderProcessorSaTestSuite.class);
	/**
	 * How long each enqueued order waits for its completion signal before it is logged as not
	 * completed.
	 */
	private static final long MAXWAIT_ORDER_COMPLETION_MILLIS = 60000l; 
	/**
	 * Shared by every enqueued task and by handleCommandUpdate, so signals and waits on the
	 * per-CHE conditions use the same monitor.
	 */
	private final Lock _cheStatusLock = new ReentrantLock();
	/**
	 * Maps each CHE id to the condition of the task that most recently registered for it.
	 */
	private final ConcurrentMap<String, Condition> _cheStatusConditionMap = new ConcurrentHashMap<String, Condition>(8);	
}
