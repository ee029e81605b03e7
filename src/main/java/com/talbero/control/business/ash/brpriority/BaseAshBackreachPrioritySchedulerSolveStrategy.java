/*
 * Produces the solver's answer: it takes the scheduler model built by the data provider, passes
 * its AHT moves and workers to a DtmBasedSolverComponent, and wraps the resulting job assignments
 * in a completion event. The solver component is backed by a DTM-based assignment provider using
 * the config provider's drive time manager, and both are created afresh on every call.
 */
package com.talbero.control.business.ash.brpriority;

import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is the base part of solve strategies for Ash Backreach priority scheduler.
 */
public class BaseAshBackreachPrioritySchedulerSolveStrategy extends AbstractSolveStrategy implements IAshBackreachPrioritySchedulerSolveStrategy {

  @Override
  public ISolveCompletionEvent executeStrategy() {
    CodeTimer ct = new CodeTimer(LOGGER);
    IAshPrioritySchedulerModel model = this.getSchedulerDataModel();
    //Run the component
    List<IWorkerJobAssignment> jobAssignments = this.getDtmBasedSolveComponent().produceOptimalAssignment(model.getAhtMovesForScheduling(), model.getAhtWorkersForScheduling());

    // The status handler later reads the job assignments from this event to pre-dispatch them.
    AshBackreachPrioritySchedulerSolveCompletionEvent completionEvent = new AshBackreachPrioritySchedulerSolveCompletionEvent(jobAssignments);
    ct.reportInterval("Solve strategy execution time");
    return completionEvent;
  }

  /**
   * A new component per call; subclasses can override this or the provider getter to change how
   * assignments are chosen.
   */
  protected IDtmBasedSolverComponent getDtmBasedSolveComponent() {
    return new DtmBasedSolverComponent(getDtmBasedAssignmentProviderComponent());
  }

  protected IDtmBasedAssignmentProviderComponent getDtmBasedAssignmentProviderComponent() {
    // The base config provider looks this manager up as the "driveTimeManager" bean.
    return new DtmBasedAssignmentProviderComponent(getConfigProvider().getDriveTImeManager());
  }

  protected IAshBackreachPrioritySchedulerDataProvider getDataProvider() {
    return (IAshBackreachPrioritySchedulerDataProvider) this.getProblemSolver().getDataProvider();
  }

  protected IAshBackreachPrioritySchedulerConfigProvider getConfigProvider() {
    return (IAshBackreachPrioritySchedulerConfigProvider) this.getProblemSolver().getConfigurationProvider();
  }

  protected IAshPrioritySchedulerModel getSchedulerDataModel() {
    return this.getDataProvider().getSchedulerModel();
  }

  private static final Logger LOGGER = Logger.getLogger(BaseAshBackreachPrioritySchedulerSolveStrategy.class);
}
