/*
 * Turns incoming order message maps into emulation tasks that run on a 20-thread ordered pool.
 * Each task is keyed by the response it acts on. handleMapEvent looks the message up in the
 * response factory while holding the factory's lock. A known response gets an update task. An
 * unknown message gets a new response, followed by a deliver task and then an advance task.
 * Advance tasks queue a delivery and another advance while advance() succeeds. When it fails they
 * park the response in the stalled set, and a later successful update takes it out and restarts
 * the chain. The lifecycle moves from RUNNING to SHUTTING_DOWN to SHUTDOWN, and enqueueTask drops
 * any task once the state is no longer RUNNING.
 */
package com.talbero.control.eci.emulation;

import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.util.concurrent.OrderedRunnable;
import com.talbero.util.concurrent.OrderedThreadPoolExecutor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.jetbrains.annotations.NotNull;

/**
 * Default processor of ECI emulation order messages. Emulation tasks (deliver, advance, update) are run on an
 * ordered thread pool, keyed by the emulation response they act upon.
 */
public class DefaultEciEmulationOrderProcessor implements IEciEmulationOrderProcessor {

  @Override
  public String toString() {
    // The counters, queue size and pool figures are read one by one without a common lock, so
    // together they are only an approximate snapshot.
    return String.format(
            "%s(lifecycleState(%s), stalledTasks(%s), runningTasks(%s), enqueuedTasks(%s), enqueuedKeys(%s), activeThreads(%s), completedThreads(%s))",
            super.toString(), _lifecycleState, _stalledEciEmulationResponses.size(), _runningTaskCount,
            _enqueuedTaskCount, _orderedThreadPoolExecutor.getQueue().size(),
            _orderedThreadPoolExecutor.getActiveCount(), _orderedThreadPoolExecutor.getCompletedTaskCount());
  }

  /**
   * Creates a new instance using the supplied response factory.
   *
   * @param inEciEmulationOrderResponseFactory emulation response factory
   */
  public DefaultEciEmulationOrderProcessor(@NotNull IEciEmulationResponseFactory inEciEmulationOrderResponseFactory) {
    // Core and max are both 20, so the pool holds a fixed 20 threads.
    _orderedThreadPoolExecutor = new OrderedThreadPoolExecutor.Builder()
            .setName("eci-emulation")
            .setCoreThreads(CORE_THREADS)
            .setMaxThreads(MAX_THREADS)
            .setTimeout(TIMEOUT_SECS)
            .build();

    _eciEmulationOrderResponseFactory = inEciEmulationOrderResponseFactory;
    LogUtils.forceLogAtInfo(LOGGER, String.format("created(%s) with OrderedThreadPoolExecutor(%s) and IEciEmulationResponseFactory(%s)",
            this, _orderedThreadPoolExecutor, _eciEmulationOrderResponseFactory));
  }

  @Override
  public Object processMap(@NotNull Map<String, Object> inEciEciOrderMessageMap) {
    // Processing is asynchronous: the work is only queued on pool threads, so callers always get
    // null and must use isProcessing to learn whether work is still going on.
    handleMapEvent(inEciEciOrderMessageMap);
    return null;
  }

  @Override
  public boolean isProcessing() {
    // Busy state comes from the factory alone, not from this class's running or enqueued task
    // counters.
    return (_eciEmulationOrderResponseFactory.isBusy());
  }

  @NotNull
  @Override
  public String getLifecycleState() {
    return _lifecycleState.get();
  }

  @Override
  public void shutdownEmulation() {
    // The compare-and-set lets only the first caller that finds RUNNING carry on. Repeat calls, or
    // calls made while shutting down or after shutdown, just log and return.
    if (!_lifecycleState.compareAndSet("RUNNING", "SHUTTING_DOWN")) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("lifecycleState(%s); ignoring shutdown request", _lifecycleState.get()));
      }
      return;
    }

    LogUtils.forceLogAtInfo(LOGGER,
            String.format("running(%s); enqueued(%s); requesting shutdown of OrderedThreadPoolExecutor(%s)",
                    _runningTaskCount, _enqueuedTaskCount, _orderedThreadPoolExecutor));
    // From here on enqueueTask already rejects new work, because the state is no longer RUNNING.
    // Tasks already queued still run.
    _orderedThreadPoolExecutor.shutdown();

    LOGGER.debug("awaiting termination of running task(s)");
    try {
      // Waits at most 10 seconds. The boolean result is not used; isTerminated is checked below
      // instead.
      _orderedThreadPoolExecutor
              .awaitTermination(AWAIT_THREAD_TERMINATION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(ExceptionUtils.getCaughtThrowableMessage(e, "during wait for termination"));
      }
      // Restores the interrupt flag so callers further up can still see the interruption.
      Thread.currentThread().interrupt();
    }

    final boolean terminationIncomplete = !_orderedThreadPoolExecutor.isTerminated();
    if (terminationIncomplete) {
      LogUtils.forceLogAtInfo(LOGGER,
              String.format("running(%s); enqueued(%s); termination incomplete; requesting shutdownNow of OrderedThreadPoolExecutor(%s)",
                      _runningTaskCount, _enqueuedTaskCount, _orderedThreadPoolExecutor));

      // The returned runnables are the enqueueTask wrappers that never started, so
      // _enqueuedTaskCount is never decremented for them. On this path the state stays
      // SHUTTING_DOWN and is never set to SHUTDOWN.
      Collection<Runnable> orphanedTasks = _orderedThreadPoolExecutor.shutdownNow();
      LOGGER.error(String.format("orphaned emulation task(s): %s", orphanedTasks));
      return;
    }

    if (LOGGER.isDebugEnabled()) {
      // The level is picked only when debug is enabled. Nonzero counters after a clean termination
      // are raised to ERROR.
      final Priority level = (_runningTaskCount.get() == 0 && _enqueuedTaskCount.get() == 0)
              ? Level.DEBUG
              : Level.ERROR;
      LOGGER.log(level, String.format("running(%s); enqueued(%s); all task(s) terminated",
              _runningTaskCount, _enqueuedTaskCount));
    }

    // SHUTDOWN is reached only when the pool fully terminated within the wait.
    _lifecycleState.set("SHUTDOWN");
  }

  /**
   * Current number of stalled EciEmulationResponse instances.
   *
   * @return non-negative count of stalled responses
   */
  int getStalledEciEmulationResponsesSize() {
    // Locking the set itself uses the same monitor that Collections.synchronizedSet uses
    // internally.
    synchronized (_stalledEciEmulationResponses) {
      return _stalledEciEmulationResponses.size();
    }
  }

  private static void logIgnoredExceptionAsError(@NotNull Exception inIgnoredExceptionToLogAsError) {
    LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(inIgnoredExceptionToLogAsError, "ignored"),
            inIgnoredExceptionToLogAsError);
  }

  private void handleMapEvent(@NotNull Map<String, Object> inEciOrderMessageMap) {

    final IEciEmulationResponse newEciEmulationResponse;
    // Holding the factory's lock makes lookup-then-create atomic among calls through this method.
    // Two messages that resolve to the same response therefore cannot both miss the lookup and
    // each register a new response.
    synchronized (_eciEmulationOrderResponseFactory) {
      final IEciEmulationResponse activeEciEmulationResponse
              = _eciEmulationOrderResponseFactory.getActiveEciEmulationResponse(inEciOrderMessageMap);

      if (activeEciEmulationResponse != null) {
        // An existing response only gets an update task; the early return skips creating a
        // response.
        enqueueTask(getApplyOrderUpdateTask(activeEciEmulationResponse, inEciOrderMessageMap));
        return;
      }

      newEciEmulationResponse = _eciEmulationOrderResponseFactory
              .createAndRegisterEmulationResponse(inEciOrderMessageMap);

      // Orders the factory has already received are applied to the new response before its first
      // delivery.
      if (_eciEmulationOrderResponseFactory.getReceivedOrders() != null) {
        newEciEmulationResponse.update(_eciEmulationOrderResponseFactory.getReceivedOrders());
      }
    }
    // Deliver is queued before advance under the same key, so the initial state goes out before
    // the first advance.
    enqueueTask(getDeliverCurrentResponseTask(newEciEmulationResponse));
    enqueueTask(getNextEmulatedResponseTask(newEciEmulationResponse));
  }

  @NotNull
  private OrderedRunnable getApplyOrderUpdateTask(@NotNull final IEciEmulationResponse inEciEmulationOrderResponse,
                                                  @NotNull final Map<String, Object> inEciOrderUpdateMessageMap) {
    return new OrderedRunnable() {

      @Override
      public Object getKey() {
        return inEciEmulationOrderResponse;
      }

      @Override
      public String toString() {
        return String.format("%s(current=%s,incoming=%s)",
                TASKIDENTIFIER_UPDATE, inEciEmulationOrderResponse, inEciOrderUpdateMessageMap);
      }

      @Override
      public void run() {
        // RuntimeExceptions are logged and swallowed so the pool thread keeps serving later tasks
        // for this key. Errors are not caught.
        try {
          applyOrderUpdate();
        } catch (RuntimeException e) {
          logIgnoredExceptionAsError(e);
        }
      }

      private void applyOrderUpdate() {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("executing(%s)", this));
        }

        // A false result from update means nothing changed, so nothing is delivered and a stalled
        // response stays stalled.
        if (!inEciEmulationOrderResponse.update(inEciOrderUpdateMessageMap)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("state(%s) not updated", this));
          }

        } else {
          enqueueTask(getDeliverCurrentResponseTask(inEciEmulationOrderResponse));
          // remove returns true only when the response was parked by a failed advance. Only then
          // is it unstalled and its advance chain restarted.
          if (_stalledEciEmulationResponses.remove(inEciEmulationOrderResponse)) {
            if (inEciEmulationOrderResponse instanceof IStallable) {
              ((IStallable) inEciEmulationOrderResponse).unstall();
            }
            enqueueTask(getNextEmulatedResponseTask(inEciEmulationOrderResponse));
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("un-stalled(%s)", this));
            }
          }
        }
      }


    };
  }

  @NotNull
  private OrderedRunnable getNextEmulatedResponseTask(@NotNull final IEciEmulationResponse inEciEmulationOrderResponse) {
    return new OrderedRunnable() {

      @Override
      public Object getKey() {
        return inEciEmulationOrderResponse;
      }

      @Override
      public String toString() {
        return String.format("%s(%s)", TASKIDENTIFIER_ADVANCE, inEciEmulationOrderResponse);
      }

      @Override
      public void run() {
        try {
          performEmulatedResponse();
        } catch (RuntimeException e) {
          logIgnoredExceptionAsError(e);
        }
      }

      private void performEmulatedResponse() {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("executing(%s)", this));
        }

        // A failed advance ends the chain: no further advance is queued until an update un-stalls
        // the response.
        if (!inEciEmulationOrderResponse.advance()) {
          if (inEciEmulationOrderResponse instanceof IStallable) {
            ((IStallable) inEciEmulationOrderResponse).stall();
          }

          // Responses whose job is terminating are not parked, so no later update can restart
          // them.
          if (!inEciEmulationOrderResponse.isJobTerminating()) {
            _stalledEciEmulationResponses.add(inEciEmulationOrderResponse);
            LOGGER.debug(String.format("added (%s) to stalled response collection", inEciEmulationOrderResponse));
          }

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("stalled(%s)", this));
          }

        } else {
          // Each success queues a delivery of the new state and then the next advance. The loop
          // continues until advance() returns false or enqueueTask starts rejecting after
          // shutdown.
          enqueueTask(getDeliverCurrentResponseTask(inEciEmulationOrderResponse));
          enqueueTask(getNextEmulatedResponseTask(inEciEmulationOrderResponse));
        }
      }

    };
  }

  @NotNull
  private OrderedRunnable getDeliverCurrentResponseTask(@NotNull final IEciEmulationResponse inEciEmulationOrderResponse) {
    return new OrderedRunnable() {

      @Override
      public Object getKey() {
        return inEciEmulationOrderResponse;
      }

      @Override
      public String toString() {
        return String.format("%s(%s)", TASKIDENTIFIER_DELIVER, inEciEmulationOrderResponse);
      }

      @Override
      public void run() {
        try {
          deliverCurrentResponse();
        } catch (RuntimeException e) {
          logIgnoredExceptionAsError(e);
        }
      }

      private void deliverCurrentResponse() {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("executeTask(%s)", this));
        }
        inEciEmulationOrderResponse.deliver();
      }


    };
  }

  private void enqueueTask(@NotNull OrderedRunnable inTask) {
    // A rejected task is logged at error and dropped; the counters are left unchanged.
    if (!"RUNNING".equals(_lifecycleState.get())) {
      LOGGER.error(String.format("lifecycleState(%s); rejected request to enqueue emulation task(%s)",
              _lifecycleState, inTask));
      return;
    }

    // The wrapper passes on the inner task's key, so ordering per response is unchanged, while it
    // keeps the enqueued and running counters.
    final Runnable taskWrapper = new OrderedRunnable() {

      @Override
      public void run() {
        // This decrement on start pairs with the increment made after execute in enqueueTask.
        final long enqueuedTaskCount = _enqueuedTaskCount.decrementAndGet();
        final long startedActiveTaskCount = _runningTaskCount.incrementAndGet();
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("running(%s); enqueued(%s); started(%s)",
                  startedActiveTaskCount, enqueuedTaskCount, inTask));
        }

        try {
          inTask.run();
        } finally {
          final long stoppedActiveTaskCount = _runningTaskCount.decrementAndGet();
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("running(%s); ended(%s)", stoppedActiveTaskCount, inTask));
          }
        }
      }

      @Override
      public Object getKey() {
        return inTask.getKey();
      }

    };

    _orderedThreadPoolExecutor.execute(taskWrapper);
    // The counter is raised after execute returns, so a task that starts at once may lower it
    // first. The logged value is a momentary reading.
    final long enqueuedTaskCount = _enqueuedTaskCount.incrementAndGet();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("enqueued(%s); task(%s)", enqueuedTaskCount, inTask));
    }
  }


  private static final Logger LOGGER = Logger.getLogger(DefaultEciEmulationOrderProcessor.class);

  private static final String TASKIDENTIFIER_DELIVER = "deliver";
  private static final String TASKIDENTIFIER_ADVANCE = "advance";
  private static final String TASKIDENTIFIER_UPDATE = "update";

  /**
   * Core and max are equal, so the pool size is fixed at 20.
   */
  private static final int CORE_THREADS = 20;
  private static final int MAX_THREADS = 20;
  private static final int TIMEOUT_SECS = 30;
  /**
   * Upper bound on how long shutdownEmulation waits for the pool to terminate before calling
   * shutdownNow.
   */
  private static final long AWAIT_THREAD_TERMINATION_TIMEOUT_MILLIS = 10000;

  /**
   * Holds one of RUNNING, SHUTTING_DOWN or SHUTDOWN and only moves forward.
   */
  private final AtomicReference<String> _lifecycleState = new AtomicReference<String>("RUNNING");
  /**
   * Tasks handed to the executor but not yet started.
   */
  private final AtomicLong _enqueuedTaskCount = new AtomicLong();
  /**
   * Tasks whose run is currently in progress.
   */
  private final AtomicLong _runningTaskCount = new AtomicLong();
  private final OrderedThreadPoolExecutor _orderedThreadPoolExecutor;

  private final IEciEmulationResponseFactory _eciEmulationOrderResponseFactory;
  /**
   * Responses whose last advance failed and are waiting for an update. Membership relies on the
   * responses' equals and hashCode.
   */
  private final Collection<IEciEmulationResponse> _stalledEciEmulationResponses
          = Collections.synchronizedSet(new HashSet<IEciEmulationResponse>(16));

}
