/*
 * Receives solve replies from the ESB and hands each completion event to the shared
 * SimulationMuleHelper under the batch key the reply carries. ASC events complete one block of a
 * batch, while AGV events complete their batch at once.
 */
package com.talbero.control.simulation.mule;

import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import org.apache.log4j.Logger;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;

public class SimulationSolutionMuleComponent implements Callable
{
  public Object onCall(MuleEventContext inContext) throws Exception
  {
    MuleMessage message = inContext.getMessage();
    SimulationMuleSolution solution = (SimulationMuleSolution) message.getPayload();
    ISolveCompletionEvent completionEvent = solution.getSolveCompletionEvent();
    // The two type checks are independent; an event that matches neither is only returned, and its
    // batch's waiter eventually times out.
    if (completionEvent instanceof AscSolveCompletionEvent)
    {
      IAscModel ascModel  = ((AscSolveCompletionEvent) completionEvent).getOriginalModel();
      LOGGER.debug("Solution for " + ascModel.getBlockName() + " received from " +
      solution.getHostName() + " for batch " + solution.getKey());
      SimulationMuleHelper.getInstance().completeAscSchedulerSingleBlock(solution.getKey(), completionEvent);
    }
    if (completionEvent instanceof IAgvSchedulerSolveCompletionEvent)
    {
      LOGGER.debug("AGV solution received from " +
        solution.getHostName() + " for batch " + solution.getKey());
      SimulationMuleHelper.getInstance().completeAgvScheduler(solution.getKey(), completionEvent);
    }
    // The event itself is returned as the call's result.
    return completionEvent;
  }

  private static final Logger LOGGER = Logger.getLogger(SimulationSolutionMuleComponent.class);
}
