package com.talbero.control.eci.teams;

import com.talbero.control.eci.emulation.EciEmulationOrderProcessor;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.control.eci.emulation.IEciEmulationResponseFactory;
import com.talbero.control.eci.emulation.IStallable;
import com.talbero.framework.util.LogUtils;
import com.talbero.util.concurrent.OrderedRunnable;
import com.talbero.util.concurrent.OrderedThreadPoolExecutor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Emulates responses to incoming orders. Each map either updates an active emulated response or
 * creates a new one. All follow-up work runs as tasks on an OrderedThreadPoolExecutor, and each
 * task is keyed by its response object.
 */
public class TeamsEciEmulationOrderProcessor implements EciEmulationOrderProcessor {
  public TeamsEciEmulationOrderProcessor(@NotNull IEciEmulationResponseFactory inEciEmulationOrderResponseFactory) {
    // The pool uses 20 core and 20 max threads with a 30-second idle timeout.
    _orderedThreadPoolExecutor = new OrderedThreadPoolExecutor("eci-emulation", CORE_THREADS, MAX_THREADS, TIMEOUT_SECS, TimeUnit.SECONDS);
    _eciEmulationOrderResponseFactory = inEciEmulationOrderResponseFactory;
    LogUtils.forceLogAtInfo(LOGGER, String.format("created(%s) with OrderedThreadPoolExecutor(%s) and IEciEmulationResponseFactory(%s)",
                                                  this, _orderedThreadPoolExecutor, _eciEmulationOrderResponseFactory));
  }

  @Override
  public Object processMap(@NotNull Map<String, Object> inEciEciOrderMessageMap) {
    handleMapEvent(inEciEciOrderMessageMap);
    // Work is queued asynchronously, so this always returns null.
    return null;
  }

  @Override
  public boolean isProcessing() {
    // Busy state comes from the response factory, not from the executor queue.
    return _eciEmulationOrderResponseFactory.isBusy();
  }

  @Override
  public void shutdownEmulation() {
    LogUtils.forceLogAtInfo(LOGGER, String.format("shutdown OrderedThreadPoolExecutor(%s)", _orderedThreadPoolExecutor));
    _orderedThreadPoolExecutor.shutdown();
  }

  /**
   * @return the executor's state: SHUTDOWN once it has terminated, SHUTTING_DOWN from shutdownEmulation() until then,
   * else RUNNING
   */
  @NotNull
  @Override
  public String getLifecycleState() {
    return _orderedThreadPoolExecutor.isTerminated() ? "SHUTDOWN" : _orderedThreadPoolExecutor.isShutdown() ? "SHUTTING_DOWN" : "RUNNING";
  }

  public void awaitEmulationsToFinish(long inTimeout, @NotNull TimeUnit inTimeUnit) throws InterruptedException {
    _orderedThreadPoolExecutor.awaitTermination(inTimeout, inTimeUnit);
  }

  private void handleMapEvent(@NotNull Map<String, Object> inEciOrderMessageMap) {
    IEciEmulationResponse newEciEmulationResponse;

    // Lookup and registration are done under the factory lock. Otherwise two concurrent maps for
    // the same order could both miss the lookup and each register a new response.
    synchronized (_eciEmulationOrderResponseFactory) {
      IEciEmulationResponse activeEciEmulationResponse = _eciEmulationOrderResponseFactory.getActiveEciEmulationResponse(inEciOrderMessageMap);

      if (activeEciEmulationResponse != null) {
        // The incoming order map corresponds to an active order; apply it as an update, which may also unstall the active order
        queueTask(getApplyOrderUpdateTask(activeEciEmulationResponse, inEciOrderMessageMap));
        return;
      }

      newEciEmulationResponse = _eciEmulationOrderResponseFactory.createAndRegisterEmulationResponse(inEciOrderMessageMap);
    }

    // New order: queue up delivery of the current response and then advancing it to the next state.
    queueTask(getDeliverCurrentResponseTask(newEciEmulationResponse));
    queueTask(getNextEmulatedResponseTask(newEciEmulationResponse));
  }

  /**
   * Returns an OrderedRunnable that when run, updates the current order with the given message map, and - if the update is actually applied - queues
   * the current order to be delivered, and - if the order is currently stalled - queues the current order to be advanced to the next state.
   * @param inEciEmulationOrderResponse current/active order
   * @param inEciOrderUpdateMessageMap new order map that is either an update or a duplicate order status
   * @return OrderedRunnable
   */
  @NotNull
  private OrderedRunnable getApplyOrderUpdateTask(@NotNull final IEciEmulationResponse inEciEmulationOrderResponse, @NotNull final Map<String, Object> inEciOrderUpdateMessageMap) {
    return new OrderedRunnable() {
      public Object getKey() {
        return inEciEmulationOrderResponse;
      }

      public String toString() {
        return String.format("%s(current=%s,incoming=%s)", TASKIDENTIFIER_UPDATE, inEciEmulationOrderResponse, inEciOrderUpdateMessageMap);
      }

      @Override
      public void run() {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("executing(%s)", this));
        }

        // Per the method doc, a duplicate order status is not applied. In that case nothing is
        // delivered and a stalled response stays stalled.
        if (!inEciEmulationOrderResponse.update(inEciOrderUpdateMessageMap)) {
          // Update was not applied
          LOGGER.debug(String.format("no update(%s)", this));
          return;
        }

        queueTask(getDeliverCurrentResponseTask(inEciEmulationOrderResponse));

        // check if current was stalled
        if (_stalledEciEmulationResponses.remove(inEciEmulationOrderResponse)) {
          if (inEciEmulationOrderResponse instanceof IStallable) {
            ((IStallable)inEciEmulationOrderResponse).unstall();
          }

          queueTask(getNextEmulatedResponseTask(inEciEmulationOrderResponse));
          LOGGER.debug(String.format("unstalled(%s)", this));
        }
      }
    };
  }

  /**
   * Returns an OrderedRunnable that when executed, advances the given order response to its next state, and if the advance succeeeded,
   * queues the current/active order to be delivered, or if the advance failed because the order is now "stalled", manages the bookkeeping
   * for that so the order (and possibly updates to the order) would be processed appropriately when they come in.
   * @param inEciEmulationOrderResponse response to advance.
   * @return OrderedRunnable
   */
  @NotNull
  private OrderedRunnable getNextEmulatedResponseTask(@NotNull final IEciEmulationResponse inEciEmulationOrderResponse) {
    return new OrderedRunnable() {
      public Object getKey() {
        return inEciEmulationOrderResponse;
      }

      public String toString() {
        return String.format("%s(%s)", TASKIDENTIFIER_ADVANCE, inEciEmulationOrderResponse);
      }

      @Override
      public void run() {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("executing(%s)", this));
        }

        // A successful advance delivers and then queues another advance, so the response keeps
        // stepping until advance() returns false. It then waits in the stalled set until an
        // applied update restarts it.
        if (inEciEmulationOrderResponse.advance()) {
          queueTask(getDeliverCurrentResponseTask(inEciEmulationOrderResponse));
          queueTask(getNextEmulatedResponseTask(inEciEmulationOrderResponse));

        } else {
          // Advance failed, order response is now stalled
          if (inEciEmulationOrderResponse instanceof IStallable) {
            ((IStallable)inEciEmulationOrderResponse).stall();
          }

          _stalledEciEmulationResponses.add(inEciEmulationOrderResponse);
          LOGGER.debug(String.format("stalled(%s)", this));
        }
      }
    };
  }

  /**
   * Returns an OrderedRunnable that when executed, delivers the current updates made to the given orderresponse.  By current, obviously this
   * includes updates that may have been made since the task to execute this delivery verb was queued.
   * @param inEciEmulationOrderResponse response whose updates should be delivered.
   * @return OrderedRunnable
   */
  @NotNull
  private OrderedRunnable getDeliverCurrentResponseTask(@NotNull final IEciEmulationResponse inEciEmulationOrderResponse) {
    return new OrderedRunnable() {
      public Object getKey() {
        return inEciEmulationOrderResponse;
      }

      public String toString() {
        return String.format("%s(%s)", TASKIDENTIFIER_DELIVER, inEciEmulationOrderResponse);
      }

      @Override
      public void run() {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("executeTask(%s)", this));
        }

        // Sends whatever state the response holds when the task runs, not when it was queued.
        inEciEmulationOrderResponse.deliver();
      }
    };
  }

  /**
   * Queues the given task to run on the ordered threading executor.  By the time the task is actually run, it might include field values
   * from order updates that came in after the task was queued.
   * @param inTask task to queue
   */
  private void queueTask(@NotNull final OrderedRunnable inTask) {
    // The size logged is the queue length before this task is added.
    LOGGER.debug(String.format("taskCount(%s); queueTask(%s)", _orderedThreadPoolExecutor.getQueue().size(), inTask));
    _orderedThreadPoolExecutor.execute(inTask);
  }

  // Constants
  private static final Logger LOGGER = Logger.getLogger(TeamsEciEmulationOrderProcessor.class);
  private static final String TASKIDENTIFIER_DELIVER = "deliver";
  private static final String TASKIDENTIFIER_ADVANCE = "advance";
  private static final String TASKIDENTIFIER_UPDATE = "update";

  private final OrderedThreadPoolExecutor _orderedThreadPoolExecutor;
  private final IEciEmulationResponseFactory _eciEmulationOrderResponseFactory;
  /**
   * Responses whose last advance failed and that wait for an applied update before advancing
   * again.
   */
  private final Set<IEciEmulationResponse> _stalledEciEmulationResponses = Collections.synchronizedSet(new HashSet<IEciEmulationResponse>());

  // Thread pool settings
  private static final int CORE_THREADS = 20;
  private static final int MAX_THREADS = 20;
  private static final int TIMEOUT_SECS = 30;
}
