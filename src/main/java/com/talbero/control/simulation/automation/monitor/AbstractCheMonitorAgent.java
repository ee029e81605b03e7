/*
 * Base for simulation agents that gather per-CHE metrics and report them as CSV. setController
 * binds the agent's metric map to the entry under its id in the world model's "METRICS" map,
 * creating and storing one if absent, so the totals live in the world model rather than only in
 * the agent. Subclasses override the empty computeMetrics hooks and call addMetrics, which keeps
 * one SimCheMetrics accumulator per CHE id and metric type; getSummary totals a type across all
 * CHEs, and report lists every accumulator. setController must run before metrics are added, or
 * they go into a private map that the world model never sees.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.service.ICheJobStepServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.SimulationMetrics;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.simulation.api.ISimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractCheMonitorAgent extends AbstractSimulationAgent implements IReportable{

  public AbstractCheMonitorAgent(@NotNull String inAgentName) {
    super(inAgentName);
  }

  @Override
  public void setController(ISimulationController inController) {
    super.setController(inController);
    // Requires the world model to hold a "METRICS" map; the cast is unchecked.
    Map<String,Serializable> agentMap = (Map<String,Serializable>) inController.getWorldModel().get("METRICS");
    _metrics = (TreeMap<Serializable, ISimulationMetrics>)agentMap.get(getId());
    // First agent with this id installs a fresh map; a later agent with the same id reuses the
    // stored one.
    if(_metrics == null) {
      _metrics = new TreeMap<>();
      agentMap.put(getId(),_metrics);
    }
  }

  /**
   * Emits a header row starting with getCheType, then one line per accumulator in key order of the
   * TreeMap, then a blank line; every stored value must be a SimCheMetrics or the cast fails.
   */
  @Override
  public String report() {
    //Create CSV
    StringBuilder sb = new StringBuilder(getCheType() + ",Metric,Value\n");
    for(ISimulationMetrics metric : _metrics.values()) {
      SimCheMetrics qcMetrics = (SimCheMetrics)metric;
      sb.append(qcMetrics.toString()).append("\n");
    }
    sb.append("\n");
    return sb.toString();
  }

  @Override
  public Collection<ISimulationMetrics> getDetailMetrics() {
    return _metrics.values();
  }




  /**
   * Empty hook for subclasses that need the job step service; the two overloads below are also
   * empty hooks.
   */
  public void computeMetrics(SimulationEvent inEvent, ICheJobStepServiceAgent inJobStepService) {

  }

  /**
   * Compute metrics based on the provided event
   * @param inEvent
   */
  public void computeMetrics(SimulationEvent inEvent) {

  }

  /**
   * Compute reposition metrics based on the provided event
   * @param inEvent
   */
  public void computeRepositionMetrics(SimulationEvent inEvent) {

  }

  @NotNull
  protected abstract String getCheType();

  /**
   * Key is the CHE id followed by the metric type's string form, so an id "A1" and a type whose
   * string form is "X" give "A1X"; being a String it sorts lexicographically in the TreeMap.
   */
  @NotNull
  protected static Serializable resolveMetricTypeGKey(ISimulationMetricType inMetricType, String inCheId) {
    Serializable gKey;
    gKey = inCheId + inMetricType;
    return gKey;
  }

  /**
   * Fetches or creates the accumulator for this CHE and type, adds the value, and returns it so
   * callers can record more on it.
   */
  protected SimCheMetrics addMetrics(@NotNull ISimulationMetricType inMetricType, @NotNull String inCheId, long inValue) {
    Serializable gKey = resolveMetricTypeGKey(inMetricType, inCheId);
    SimCheMetrics metrics;
    if(_metrics.containsKey(gKey)) {
      metrics = (SimCheMetrics)_metrics.get(gKey);
    } else {
      metrics= new SimCheMetrics(gKey,inMetricType, inCheId);
      _metrics.put(gKey,metrics);
    }
    metrics.incrementValue(inValue);
    return metrics;
  }
  /**
   * Same as the long overload but adds a double value.
   */
  protected SimCheMetrics addMetrics(@NotNull ISimulationMetricType inMetricType, @NotNull String inCheId, double inValue) {
    Serializable gKey = resolveMetricTypeGKey(inMetricType, inCheId);
    SimCheMetrics metrics;
    if(_metrics.containsKey(gKey)) {
      metrics = (SimCheMetrics)_metrics.get(gKey);
      metrics.incrementValue(inValue);
    } else {
      metrics= new SimCheMetrics(gKey,inMetricType, inCheId);
      metrics.incrementValue(inValue);
      _metrics.put(gKey,metrics);
    }
    return metrics;
  }

  /**
   * Returns the put-complete time stored before this call (0 the first time) and keeps the larger
   * of stored and new. Example: stored 100, new 150 returns 100 and stores 150; a later call with
   * 120 returns 150 and keeps 150.
   */
  protected long getLastPutTime(Serializable inGKey, long inNewLastPutTime) {
    long lastPutTime;
    if(_lastPutCompleteTime.containsKey(inGKey)) {
      lastPutTime = _lastPutCompleteTime.get(inGKey);
    } else {
      lastPutTime = 0;
      _lastPutCompleteTime.put(inGKey,lastPutTime);
    }
    if(inNewLastPutTime > lastPutTime) {
      _lastPutCompleteTime.put(inGKey,inNewLastPutTime);
    }
    return lastPutTime;
  }

  /**
   * Takes the move kind from the first assigned work only; an assignment with no work gives null.
   */
  @Nullable
  protected static WiMoveKindEnum findMoveKind(SimAssignment inAssignment) {
    if(inAssignment.getAssignedWork().isEmpty()) {
      return null;
    } else {
      return  (WiMoveKindEnum) inAssignment.getAssignedWork().get(0).getAttribute("workMoveKind");
    }
  }

  /**
   * Null or unlisted move kinds default to YARD_MOVE; YardShift counts as REHANDLE.
   */
  @NotNull
  protected static SimulationMetricType getMetricTypeFromMoveKind(WiMoveKindEnum inMoveKind) {
    SimulationMetricType returnVal = SimulationMetricType.YARD_MOVE;
    if(WiMoveKindEnum.Delivery.equals(inMoveKind)) {
      returnVal = SimulationMetricType.DELIVERY;
    } else if(WiMoveKindEnum.Receival.equals(inMoveKind)) {
      returnVal = SimulationMetricType.RECEIVAL;
    } else if(WiMoveKindEnum.VeslDisch.equals(inMoveKind)) {
      returnVal = SimulationMetricType.VESSEL_DISCHARGE;
    } else if(WiMoveKindEnum.VeslLoad.equals(inMoveKind)) {
      returnVal = SimulationMetricType.VESSEL_LOAD;
    } else if(WiMoveKindEnum.RailDisch.equals(inMoveKind)) {
      returnVal = SimulationMetricType.RAIL_DISCHARGE;
    } else if(WiMoveKindEnum.RailLoad.equals(inMoveKind)) {
      returnVal = SimulationMetricType.RAIL_LOAD;
    } else if(WiMoveKindEnum.YardMove.equals(inMoveKind)) {
      returnVal = SimulationMetricType.YARD_MOVE;
    } else if(WiMoveKindEnum.YardShift.equals(inMoveKind)) {
      returnVal = SimulationMetricType.REHANDLE;
    }
    return returnVal;
  }

  /**
   * Defaults to HOUSEKEEPING, and a YardMove only counts as YARD_MOVE when its purpose is neither
   * INTRASTACK nor HOUSEKEEPING; for example YardMove with INTRASTACK gives HOUSEKEEPING.
   */
  @NotNull
  protected static SimulationMetricType getMetricTypeFromMoveKind(WiMoveKindEnum inMoveKind, WaMovePurposeEnum inMovePurpose) {
    SimulationMetricType returnVal = SimulationMetricType.HOUSEKEEPING;
    if(WiMoveKindEnum.Delivery.equals(inMoveKind)) {
      returnVal = SimulationMetricType.DELIVERY;
    } else if(WiMoveKindEnum.Receival.equals(inMoveKind)) {
      returnVal = SimulationMetricType.RECEIVAL;
    } else if(WiMoveKindEnum.VeslDisch.equals(inMoveKind)) {
      returnVal = SimulationMetricType.VESSEL_DISCHARGE;
    } else if(WiMoveKindEnum.VeslLoad.equals(inMoveKind)) {
      returnVal = SimulationMetricType.VESSEL_LOAD;
    } else if(WiMoveKindEnum.RailDisch.equals(inMoveKind)) {
      returnVal = SimulationMetricType.RAIL_DISCHARGE;
    } else if(WiMoveKindEnum.RailLoad.equals(inMoveKind)) {
      returnVal = SimulationMetricType.RAIL_LOAD;
    } else if(WiMoveKindEnum.YardMove.equals(inMoveKind) && !WaMovePurposeEnum.INTRASTACK.equals(inMovePurpose) && !WaMovePurposeEnum.HOUSEKEEPING.equals(inMovePurpose)) {
      returnVal = SimulationMetricType.YARD_MOVE;
    } else if(WiMoveKindEnum.YardShift.equals(inMoveKind)) {
      returnVal = SimulationMetricType.REHANDLE;
    }
    return returnVal;
  }

  /**
   * Builds a fresh total starting at 0 and adds the value of every accumulator of the given type,
   * summing across all CHEs.
   */
  @NotNull
  protected ISimulationMetrics getSummary(SimulationMetricType inType) {
    ISimulationMetrics metrics = new SimulationMetrics(0,inType);
    for(ISimulationMetrics m : _metrics.values()) {
      if(m.getType().equals(inType)) {
        metrics.incrementValue(m.getValue());
      }
    }
    return metrics;
  }



  /**
   * Held per agent instance, not in the world model, keyed by the same kind of key as the metrics.
   */
  private Map<Serializable,Long> _lastPutCompleteTime = new HashMap<Serializable,Long>();
  /**
   * Transient, and replaced by the shared map in setController.
   */
  private transient TreeMap<Serializable, ISimulationMetrics> _metrics = new TreeMap<Serializable,ISimulationMetrics>();

}
