/*
 * Records simulation events for the automation run, keeps the most recent ones in a list shared
 * through the world model, appends every recorded event to a CSV file, and feeds optional monitor
 * panels. The summary report is built by pulling detail metrics from the other CHE monitor agents
 * and reducing each equipment type to a move total and a move-weighted MPH. The event file is
 * opened lazily by recordEvent and closed by report. A recordEvent after report opens a new
 * FileWriter on the same path, which truncates the earlier output.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.AutomationSimUtils;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.IResourceDefinition;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.awt.HeadlessException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.drools.builder.ResourceType;

public class EventMonitorAgent extends AbstractSimulationAgent implements IReportable, IResourceDefinition {

  private static final String EVENT_MONITOR_RULES_PATH = "testdata/simulation/automation/monitor/";

  public static final String AGENT_NAME = "EVENT_MONITOR";

  public EventMonitorAgent() {
    super(AGENT_NAME);
    // Collects the DRL rule files under the monitor rules path at construction; getResourcePaths
    // hands this same list to the controller.
    List<String> resourceList = AutomationSimUtils.getResourcesInPath(EVENT_MONITOR_RULES_PATH, ResourceType.DRL.getDefaultExtension());
    _resourceList.addAll(resourceList);
  }

  @Override
  public void setController(ISimulationController inController) {
    super.setController(inController);
    // The world model's "METRICS" entry maps agent names to collections. If a list is already
    // stored under AGENT_NAME it replaces the field's default list, so records survive across
    // controller assignments; otherwise the new list is registered there.
    Map<String, Collection> agentMap = (Map<String, Collection>) inController.getWorldModel().get("METRICS");
    _eventRecords = (List<SimEventRecord>) agentMap.get(AGENT_NAME);
    if (_eventRecords == null) {
      _eventRecords = new ArrayList<SimEventRecord>();
      agentMap.put(AGENT_NAME, _eventRecords);
    }
  }

  // Returns the summary metrics and closes the event file
  @Override
  public String report() {
    // One CSV row per summary metric: key (the equipment type label), metric type and double
    // value, followed by a blank line.
    StringBuilder sb = new StringBuilder("CHE,Type,Value\n");
    Collection<SimCheMetrics> metrics = getAllMetrics();
    for (SimCheMetrics metric : metrics) {
      sb.append(metric.getKey()).append(",").append(metric.getType()).append(",").append(metric.getDValue())
          .append("\n");
    }
    sb.append("\n");
    // Closing also nulls the writer, so the next recorded event reopens the file. If no event was
    // ever recorded the writer is null, and the resulting exception is logged rather than thrown.
    try {
      // Close the event file
      _eventFile.flush();
      _eventFile.close();
      _eventFile = null;
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), ex);
    }
    return sb.toString();
  }

  @Override
  public List<String> getResourcePaths() {
    return _resourceList;
  }

  @Override
  public Collection<ISimulationMetrics> getMetrics() {
    // Summary figures are exposed through report, so the controller's generic metric list stays
    // empty.
    return Arrays.asList();
  }

  @Override
  public Collection<ISimulationMetrics> getDetailMetrics() {
    return null;
  }

  /**
   * Rows come in the order QC, AGV, ASH, ASC, UTR, CARMG, OTR, two per type (sum of moves,
   * weighted MPH) except OTR. The QC and OTR agents are used without a null check, so both must be
   * registered with the controller.
   */
  public Collection<SimCheMetrics> getAllMetrics() {
    Collection<SimCheMetrics> metricses = new ArrayList<SimCheMetrics>();
    // QCs
    QcMonitorAgent qcAgent = (QcMonitorAgent) getController().getAgent("QC_MONITOR");
    Collection<ISimulationMetrics> qcMetrics = qcAgent.getDetailMetrics();
    metricses.add(getSum(qcMetrics, SimulationMetricType.QC_MOVES_COMPLETED, "QC"));
    metricses.add(getWeightedAverage(qcMetrics, SimulationMetricType.QC_MOVES_COMPLETED, SimulationMetricType.QC_MPH, "QC"));

    // AGVs
    AgvMonitorAgent agvAgent = (AgvMonitorAgent) getController().getAgent("AGV_MONITOR");
    if (agvAgent != null) {
      Collection<ISimulationMetrics> agvMetrics = agvAgent.getDetailMetrics();
      metricses.add(getSum(agvMetrics, SimulationMetricType.AGV_MOVES_COMPLETED, "AGV"));
      metricses.add(getWeightedAverage(agvMetrics, SimulationMetricType.AGV_MOVES_COMPLETED, SimulationMetricType.AGV_MPH, "AGV"));
    }

    // ASHs
    AshMonitorAgent ashAgent = (AshMonitorAgent) getController().getAgent("ASH_MONITOR");
    if (ashAgent != null) {
      Collection<ISimulationMetrics> ashMetrics = ashAgent.getDetailMetrics();
      metricses.add(getSum(ashMetrics, SimulationMetricType.ASH_MOVES_COMPLETED, "ASH"));
      metricses.add(getWeightedAverage(ashMetrics, SimulationMetricType.ASH_MOVES_COMPLETED, SimulationMetricType.ASH_MPH, "ASH"));
    }

    // ASCs
    AscMonitorAgent ascAgent = (AscMonitorAgent) getController().getAgent("ASC_MONITOR");
    if (ascAgent != null) {
      Collection<ISimulationMetrics> ascMetrics = ascAgent.getDetailMetrics();
      metricses.add(getSum(ascMetrics, SimulationMetricType.ASC_MOVES_COMPLETED, "ASC"));
      metricses.add(getWeightedAverage(ascMetrics, SimulationMetricType.ASC_MOVES_COMPLETED, SimulationMetricType.ASC_MPH, "ASC"));
    }

    // UTRs
    UtrMonitorAgent utrAgent = (UtrMonitorAgent) getController().getAgent("UTR_MONITOR");
    if (utrAgent != null) {
      Collection<ISimulationMetrics> utrMetrics = utrAgent.getDetailMetrics();
      metricses.add(getSum(utrMetrics, SimulationMetricType.UTR_MOVES_COMPLETED, "UTR"));
      metricses.add(getWeightedAverage(utrMetrics, SimulationMetricType.UTR_MOVES_COMPLETED, SimulationMetricType.UTR_MPH, "UTR"));
    }

    // Carmgs
    CarmgMonitorAgent carmgAgent = (CarmgMonitorAgent) getController().getAgent(CarmgMonitorAgent.AGENT_NAME);
    if (carmgAgent != null) {
      Collection<ISimulationMetrics> carmgMetrics = carmgAgent.getDetailMetrics();
      metricses.add(getSum(carmgMetrics, SimulationMetricType.CARMG_MOVES_COMPLETED, "CARMG"));
      metricses.add(getWeightedAverage(carmgMetrics, SimulationMetricType.CARMG_MOVES_COMPLETED, SimulationMetricType.CARMG_MPH, "CARMG"));
    }

    // OTRs
    OtrMonitorAgent otrAgent = (OtrMonitorAgent) getController().getAgent("OTR_MONITOR");
    Collection<ISimulationMetrics> otrMetrics = otrAgent.getDetailMetrics();
    //  NOTE: the OTRs do not have MPHs.
    metricses.add(getSum(otrMetrics, SimulationMetricType.OTR_MOVES_COMPLETED, "OTR"));
    return metricses;
  }

  // Sums the values of all metrics of the given type.
  private static SimCheMetrics getSum(Collection<ISimulationMetrics> inMetrics, SimulationMetricType inType, String inId) {

    // Starts from zero and adds the long value of every metric of the requested type across all
    // CHEs, e.g. moves of 12 and 8 give 20.
    SimCheMetrics metrics = new SimCheMetrics(inId, inType,  0);
    for (ISimulationMetrics m : inMetrics) {
      if (m.getType().equals(inType)) {
        metrics.incrementValue(m.getValue());
      }
    }
    // Stores the total back through setValue with a double argument, the same setter the weighted
    // average uses for its result.
    metrics.setValue(metrics.getValue() * 1.0);
    return metrics;
  }

  //This will do a weighted average of the metrics. It assumes every CHE with a weight metric also has a value metric.
  private static SimCheMetrics getWeightedAverage(Collection<ISimulationMetrics> inMetrics, SimulationMetricType inWeightType, SimulationMetricType inValueType, String inId) {
    // Weights each CHE's value metric by its weight metric. For example, CHE A with 10 moves at 20
    // MPH and CHE B with 30 moves at 40 MPH give (200 + 1200) / 40 = 35.
    SimCheMetrics metrics = new SimCheMetrics(inId, inValueType, 0);
    Map<Serializable, Double> metricsByChe = new HashMap<Serializable, Double>();
    long count = 0;
    double value = 0.0;
    // We need to put the value counts in a hash map first for query
    for (ISimulationMetrics m : inMetrics) {
      if (m.getType().equals(inValueType)) {
        // Keyed by CHE gkey, so a second value metric for the same CHE overwrites the first.
        metricsByChe.put(((SimCheMetrics) m).getCheGkey(), ((SimCheMetrics) m).getDValue());
      }
    }
    // now we can iterate through the weight types and the value for each CHE
    for (ISimulationMetrics m : inMetrics) {
      if (m.getType().equals(inWeightType)) {
        double newValue = metricsByChe.get(((SimCheMetrics) m).getCheGkey());
        long newCount = m.getValue();
        value += newValue * newCount;
        count += newCount;
      }
    }
    // With no weight metrics count stays 0, and the double division yields NaN instead of
    // throwing.
    metrics.setValue(value / count);
    return metrics;
  }

  public void recordEvent(SimulationEvent inEvent) {
    SimAssignment assignment = (SimAssignment) inEvent.getAttribute("assignment");
    // Events whose assignment carries no instructions are dropped, except AGV_CANCEL. Events with
    // no assignment attribute still pass through.
    if (!inEvent.getEventType().equals("AGV_CANCEL") && assignment != null && assignment.getAssignedInstructions().isEmpty()) {
      // If there are no instructions, then just return
      return;
    }

    // Only the last CAPACITY events are kept in memory
    _eventNumber++;
    Date simulationStartTime = getController().getSimulationStartTime();
    // Removing the oldest record before adding keeps the shared list at no more than CAPACITY
    // entries.
    if (_eventRecords.size() >= CAPACITY) {
      // Do not worry about when the event file is closed. The CSV file writing
      // does not care about the fixed array of records retained in memory.
      _eventRecords.remove(0);
    }
    SimEventRecord eventRecord = new SimEventRecord(Long.valueOf(_eventNumber).toString(),
        simulationStartTime, inEvent);
    _eventRecords.add(eventRecord);

    try {
      // The file is named after the simulation and gets its header once per opening.
      if (_eventFile == null) {
        new File("build/testresults/simulation").mkdirs();
        File file = new File("build/testresults/simulation/" + getController().getSimulationName() + ".csv");
        _eventFile = new BufferedWriter(new FileWriter(file));
        // Set the header of the file
        _eventFile.write("Key,Time,Type,Che,Move,Unit,Position,Pool,POW,Queue,Emt,EndTime,UnitEmt");
        _eventFile.newLine();
      }
      // Event printed here
      _eventFile.write(eventRecord.toString());
      _eventFile.newLine();

      // Panels are created only after a successful write. If construction throws
      // HeadlessException, the fields stay null, every later panel call is skipped, and creation
      // is retried on the next event.
      if (_panel == null) {
        _panel = new SimMonitorPanel(getController());
        _unitPanel = new SimUnitPanel(getController());
        _rmgPanel = new SimRmgPanel(getController());
      }
    } catch (HeadlessException he) {
      // Ignore this error that occurs only in headless mode
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), ex);
    }

    // Panel updates run after the record is stored, and even if file writing failed.
    if (inEvent.getEventType().equals("CHE_DISPATCH")) {
      dispatchAssignment(inEvent);
    }

    // Mark off the assignment as completed.
    if (inEvent.getEventType().equals("QC_PUT_COMPLETE") ||
        inEvent.getEventType().equals("AGV_PUT_COMPLETE") ||
        inEvent.getEventType().equals("ASH_PUT_COMPLETE") ||
        inEvent.getEventType().equals("ASC_PUT_COMPLETE") ||
        inEvent.getEventType().equals("UTR_PUT_COMPLETE") ||
        inEvent.getEventType().equals("CARMG_PUT_COMPLETE") ||
        inEvent.getEventType().equals("OTR_PUT_COMPLETE") ||
        inEvent.getEventType().equals("OTR_FETCH_COMPLETE")) {
      // Completion is triggered by every CHE's put-complete event and also by an OTR
      // fetch-complete.
      completeAssignment(inEvent);
    }
  }

  /**
   * Forwards the dispatched assignment to the main panel when one exists; otherwise nothing
   * happens.
   */
  private void dispatchAssignment(SimulationEvent inEvent) {
    SimAssignment assignment = (SimAssignment) inEvent.getAttribute("assignment");
    if (_panel != null) {
      _panel.dispatch(assignment);
    }
  }

  private void completeAssignment(SimulationEvent inEvent) {
    SimAssignment assignment = (SimAssignment) inEvent.getAttribute("assignment");
    if (_panel != null) {
      _panel.complete(assignment);
    }
  }

  /**
   * Advances the main panel's clock to the event time.
   */
  public void updateTime(SimulationEvent inEvent) {
    if (_panel != null) {
      _panel.update(inEvent.getEventTime());
    }

  }

  /**
   * Updates the panel with a CHE's current location and where it is heading. The destination stays
   * empty for event types other than dispatch and fetch completions.
   */
  public void reportLocation(SimulationEvent inEvent) {
    SimChe che = (SimChe) inEvent.getAttribute("che");
    // Only automatic RMGs and terminal tractors report their location.
    if (!che.isAutamaticRMG() && !che.isTT()) {
      return;
    }
    // The location should have been set up
    String atLocation = che.getLocation() == null ? "" : che.getLocation().getId();
    String toLocation = "";
    // A cancelled AGV has its unit cleared on the panel and is shown with no destination.
    if (inEvent.getEventType().equals("AGV_CANCEL")) {
      if(_panel != null) {
        _panel.cancelUnit(che.getId());
        _panel.updateLocation(che.getId(), atLocation, toLocation);
      }
      return;
    }
    SimAssignment assignment = (SimAssignment) inEvent.getAttribute("assignment");
    // Uses the same instruction filter as recordEvent, so the panel only tracks assignments that
    // were recorded.
    if (assignment != null && assignment.getAssignedInstructions().isEmpty()) {
      // If there are no instructions, then just return
      return;
    }

    if (inEvent.getEventType().equals("CHE_DISPATCH")) {
      // Head to the origin, or straight to the destination for a reposition
      if (assignment.getAssignedRepositions().isEmpty()) {
        toLocation = assignment.getOrigin().getId();
      } else {
        toLocation = assignment.getDestination().getId();
      }
    }
    if (inEvent.getEventType().equals("ASC_FETCH_COMPLETE") ||
        inEvent.getEventType().equals("AGV_FETCH_COMPLETE") ||
        inEvent.getEventType().equals("ASH_FETCH_COMPLETE") ||
        inEvent.getEventType().equals("CARMG_FETCH_COMPLETE") ||
        inEvent.getEventType().equals("UTR_FETCH_COMPLETE") ||
        inEvent.getEventType().equals("AGV_PB_IN")) {
      // After a fetch, head to the location of the first instruction
      toLocation = assignment.getAssignedInstructions().get(0).getLocation().getId();
    }
    if(_panel != null) {
       _panel.updateLocation(che.getId(), atLocation, toLocation);
    }
  }

  /**
   * Refreshes whichever panels exist; in headless runs all three stay null and this does nothing.
   */
  public void updatePanel() {
      if (_panel != null) {
        _panel.updatePending();
      }
      if (_unitPanel != null) {
        _unitPanel.updatePanel();
      }
      if (_rmgPanel != null) {
        _rmgPanel.updatePanel();
      }
  }

  private List<String> _resourceList = new ArrayList<String>();

  /**
   * Upper bound on event records held in memory; the CSV file receives every recorded event
   * regardless.
   */
  private static final int CAPACITY = 1000;

  /**
   * Running count of recorded events, used as each record's key.
   */
  private int _eventNumber;
  private transient java.util.List<SimEventRecord> _eventRecords = new ArrayList<SimEventRecord>();
  private transient BufferedWriter _eventFile;

  private transient SimMonitorPanel _panel;
  private transient SimUnitPanel _unitPanel;
  private transient SimRmgPanel _rmgPanel;
  private static final Logger LOGGER = Logger.getLogger(EventMonitorAgent.class);
}
