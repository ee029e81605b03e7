package com.talbero.control.business.dispatch2.mannedshuttle;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.testharness.N4TestMixin;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dispatch2.IDispatchCompletionEvent;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverBuilder;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.testharness.LiveDataCacheMixin;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

/**
 * A mixin to provide a consistent way to run the standard groovy dispatcher code from tests and verify behavior.
 */
public interface MannedShuttleDispatcherMixin extends N4Resolver, N4TestMixin, LiveDataCacheMixin {
  /**
   * Fields declared in an interface are implicitly public static final.
   */
  static final Logger LOGGER = Logger.getLogger(MannedShuttleDispatcherMixin.class);

  String MANNED_SHUTTLE_DISPATCHER_CONFIG_PROVIDER_PATH  = "extension/system/mannedshuttle/MannedShuttleDispatcherDefaultConfigProvider.groovy";
  String MANNED_SHUTTLE_DISPATCHER_DATA_PROVIDER_PATH    = "extension/system/mannedshuttle/MannedShuttleDispatcherDefaultDataProvider.groovy";
  String MANNED_SHUTTLE_DISPATCHER_SOLVE_STRATEGY_PATH   = "extension/system/mannedshuttle/MannedShuttleDispatcherDefaultSolveStrategy.groovy";
  /**
   * Returns the config provider to use. By default returns a test config provider instance set for one iteration.
   */
  default IMannedShuttleDispatchConfigProvider getMannedShuttleDispatcherConfigProvider() {
    // Run-once makes the solver stop after one iteration, so the future in
    // runMannedShuttleDispatcher completes.
    return new TestMannedShuttleDispatcherConfigProvider().setRunOnce(true);
  }

  /**
   * Runs the dispatcher with the config provider from getMannedShuttleDispatcherConfigProvider(), logging failed requests.
   *
   * @return list of dispatch requests returned by the solver.
   */
  default List<IDispatchRequest> runMannedShuttleDispatcher() {
    // peek only logs; failed requests are still included in the returned list.
    return runMannedShuttleDispatcher(getMannedShuttleDispatcherConfigProvider())
        .stream()
        .peek(request -> {
          if (request.isDispatchFailed()) {
            LOGGER.error("Request " + request + " failed: " + request.getFailureMessage());
          }
        })
        .collect(Collectors.toList());
  }

  /**
   * Run the stock dispatcher with the provided config provider.
   *
   * @param inConfigProvider A config provider instance.
   * @return list of returned dispatch requests.
   */
  default List<IDispatchRequest> runMannedShuttleDispatcher(@NotNull IMannedShuttleDispatchConfigProvider
                                                              inConfigProvider) {
    // The test solve strategy keeps requests from being sent over the bento client.
    IProblemSolverClient client = buildMannedShuttleDispatcherSolver()
        .setSolveStrategy(new MannedShuttleDispatchTestSolveStrategy())
        .setConfigProvider(inConfigProvider)
        .setUserContext(harness().getUserForYard())
        .buildClientAndStart();
    // Blocks until the solve finishes and rethrows any failure unchecked.
    ISolveStatusEvent solveStatusEvent = Futures.getUnchecked(client);

    // The cast assumes the dispatcher problem type always completes with a dispatch completion
    // event.
    IDispatchCompletionEvent completionEvent = (IDispatchCompletionEvent)
        solveStatusEvent.getCompletionEvent();
    return completionEvent.getDispatchRequests();
  }

  /**
   * Retrieves the system config provider.
   */
  static IMannedShuttleDispatchConfigProvider getSystemConfigProvider() {
    try {
      return (IMannedShuttleDispatchConfigProvider) ArgoTestUtil.createGroovyClassInstance(MANNED_SHUTTLE_DISPATCHER_CONFIG_PROVIDER_PATH);
    } catch (IOException | BizViolation e) {
      // Wraps the checked exceptions in a RuntimeException so callers need no throws clause.
      throw Throwables.propagate(e);
    }
  }

  /**
   * Returns a initialized builder for the dispatch solver solver.
   */
  default IProblemSolverBuilder buildMannedShuttleDispatcherSolver() {
    // Only problem type and data provider are set; callers add the solve strategy, config provider
    // and user context.
    return IProblemSolver.newBuilder()
        .setProblemType(ControlProblemTypeEnum.HORIZONTAL_TRANSPORT_DISPATCHER.getId())
        .setDataProviderFromPath(MANNED_SHUTTLE_DISPATCHER_DATA_PROVIDER_PATH);
  }

  /**
   * Asserts that the ItV moves are in DISPATCHED status
   *
   * @param inItvMoveGkeys a list of the itv moves.
   */
  default void assertMoveDispatched(@NotNull List<Serializable> inItvMoveGkeys) {
    // Statuses are read in a fresh session, from stored state rather than objects held by the
    // caller.
    session().openAndRun(() -> {
      for (Serializable itvMoveGkey : inItvMoveGkeys) {
        ItvMove move = getEntity(ItvMove.class, itvMoveGkey);
        Assert.assertNotNull("Move not found "+itvMoveGkey, move);
        Assert.assertEquals("Move " + itvMoveGkey + " is not dispatched",
                     ControlItvMoveStatusEnum.DISPATCHED, move.getItvmoveStatus());
      }
    });
  }

  /**
   * Asserts that the ItV moves are in DISPATCH_FAILED status
   *
   * @param inItvMoveGkeys a list of the itv moves.
   */
  default void assertMoveDispatchFailed(@NotNull List<Serializable> inItvMoveGkeys) {
    session().openAndRun(() -> {
      for (Serializable itvMoveGkey : inItvMoveGkeys) {
        ItvMove move = getEntity(ItvMove.class, itvMoveGkey);
        Assert.assertNotNull("Move not found "+itvMoveGkey, move);
        Assert.assertEquals("Move " + itvMoveGkey + " is not dispatch failed",
                     ControlItvMoveStatusEnum.DISPATCH_FAILED, move.getItvmoveStatus());
      }
    });
  }

  default void layoutYard() {
    session().openAndRun(() -> ControlTestUtils.layoutYardWithBollards());
  }
}
