/*
 * Runs one solve on the node that receives the message and wraps the result for the trip back. The
 * batch key passes through unchanged so that the helper on the master can match the reply. The
 * block name and host name are used only for logging and for the reply's host field. The solve
 * runs synchronously inside onCall, so the reply is built only after the scheduler returns.
 */
package com.talbero.control.simulation.mule;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;

public class SimulationSolveMuleComponent implements Callable
{
  /**
   * Performs the Solve Execution then returns the solution.
   */
  public Object onCall(MuleEventContext inContext) throws Exception
  {
    MuleMessage message = inContext.getMessage();
    SimulationMuleInput payload = (SimulationMuleInput) message.getPayload();
    ISolveContext solveContext = payload.getSolveContext();
    Serializable key = payload.getKey();
    // Stays empty for non-ASC contexts or when no model is attached; it is used only in log lines.
    String block = "";
    if (solveContext instanceof  AscSchedulerSolveContext)
    {
      IAscModel ascModel = (IAscModel) solveContext.getProperty("OPTIONAL_SNAPSHOT_PROPERTY");
      if (ascModel != null)
      {
        block  = ascModel.getBlockName();
      }
    }

    String hostname = "localhost";
    try
    {
      InetAddress addr = InetAddress.getLocalHost();
      hostname = addr.getHostName();
    }
    catch (Exception ex)
    {
      // keep "localhost" when the host name cannot be resolved
    }
    LOGGER.debug("Sending " + block + " to solve on host " + hostname);
    // Blocks until the scheduler finishes; only the completion event from the returned status
    // event goes into the reply.
    ISolveStatusEvent solutionEvent = SimulationTestUtils.runScheduler(solveContext);
    SimulationMuleSolution solution = new SimulationMuleSolution();
    solution.setKey(key);
    solution.setHostName(hostname);
    solution.setSolveCompletionEvent(solutionEvent.getCompletionEvent());
    LOGGER.debug("Sending solution back to master node " + block + " from " + hostname);
    // The returned object becomes the reply payload that SimulationSolutionMuleComponent unpacks.
    return solution;
  }

  private static final Logger LOGGER = Logger.getLogger(SimulationSolveMuleComponent.class);
}
