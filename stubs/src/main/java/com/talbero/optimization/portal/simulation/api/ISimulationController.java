package com.talbero.optimization.portal.simulation.api;

import com.talbero.optimization.portal.simulation.SimulationEvent;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/** Stand-in for the optimisation library's simulation controller: only what this module calls and implements. */
public interface ISimulationController {

    /** Registers an agent. @return true if it was registered */
    boolean registerAgent(ISimulationAgent inAgent);

    /** @return the registered agent of the given id, or null */
    ISimulationAgent getAgent(String inAgentId);

    /** Schedules an event. @return true if it was scheduled */
    boolean scheduleEvent(SimulationEvent inEvent);

    /** Cancels the scheduled events that the filter matches. @return the cancelled events */
    List<SimulationEvent> cancelEvent(ISimulationEventFilter inFilter);

    /** Tells the rules that a fact changed. */
    void updateFact(Object inFact);

    /** @return the simulation name */
    String getSimulationName();

    /** Sets the simulation name. */
    void setSimulationName(String inName);

    /** @return the simulation time in seconds since the start */
    long getSimulationTime();

    /** @return the date the simulation starts at */
    Date getSimulationStartTime();

    /** @return the start date plus the simulation time */
    Date getSimulationRelativeTime();

    /** Sets the logger the rules write to. */
    void setSimulationLogger(Logger inLogger);

    /** Sets the rule resources of the process agents. */
    void setProcessAgentResources(List<String> inResourceList);

    /** Sets the rule resources of the model agents. */
    void setModelAgentResources(List<String> inModelAgentResources);

    /** Sets the rule resources of the monitor agents. */
    void setMonitorAgentResources(List<String> inMonitorAgentResources);

    /** Sets the folder backups are written to. */
    void setBackupPath(String inBackupPath);

    /** Sets the simulation time between backups. */
    void setBackupInterval(long inBackupInterval);

    /** Restores the backup written at the given simulation time. */
    void restore(String inRestorePath, long inTime);

    /** Starts the simulation. */
    void start();

    /** Runs the events of the next scheduled time. */
    void step();

    /** Stops the simulation. */
    void stop();

    /** @return whether the simulation runs */
    boolean isRunning();

    /** @return whether the simulation has stopped */
    boolean isStopped();

    /** @return the reports of all reportable agents */
    String reportAll();

    /** @return the metrics of all reportable agents */
    Collection<ISimulationMetrics> getAllMetrics();

    /** @return the world model */
    ISimulationWorldModel getWorldModel();
}
