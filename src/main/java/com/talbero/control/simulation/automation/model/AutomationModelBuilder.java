/*
 * Collects the parts of a simulation model in maps keyed by each object's id: CHEs, pools, units,
 * blocks, bins, POWs, vessels, rails, paths, configurations and agent class names. It then hands
 * them to an AutomationWorldModel. The name-taking constructors register agent class names for the
 * chosen groups first. The fluent add methods fill each map, and a duplicate id replaces the
 * earlier entry and logs a warning. buildWorldModel comes last: it turns the raw path edges into
 * shortest paths between end points, then passes the builder's own maps, not copies, to the world
 * model.
 */
package com.talbero.control.simulation.automation.model;

import com.talbero.control.simulation.automation.monitor.AgvDispatchExceptionMonitorAgent;
import com.talbero.control.simulation.automation.monitor.AgvMonitorAgent;
import com.talbero.control.simulation.automation.monitor.AgvScheduleExceptionMonitorAgent;
import com.talbero.control.simulation.automation.monitor.AscMonitorAgent;
import com.talbero.control.simulation.automation.monitor.AshDispatchExceptionMonitorAgent;
import com.talbero.control.simulation.automation.monitor.AshMonitorAgent;
import com.talbero.control.simulation.automation.monitor.AshScheduleExceptionMonitorAgent;
import com.talbero.control.simulation.automation.monitor.CarmgMonitorAgent;
import com.talbero.control.simulation.automation.monitor.EventMonitorAgent;
import com.talbero.control.simulation.automation.monitor.OtrMonitorAgent;
import com.talbero.control.simulation.automation.monitor.QcMonitorAgent;
import com.talbero.control.simulation.automation.monitor.UtrDispatchExceptionMonitorAgent;
import com.talbero.control.simulation.automation.monitor.UtrMonitorAgent;
import com.talbero.control.simulation.automation.process.AutomationProcessAgent;
import com.talbero.control.simulation.automation.service.AgvAscTzDeckerServiceAgent;
import com.talbero.control.simulation.automation.service.AgvSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AhtJobStepServiceAgent;
import com.talbero.control.simulation.automation.service.AscJobStepServiceAgent;
import com.talbero.control.simulation.automation.service.AscSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AshAscTzDeckerServiceAgent;
import com.talbero.control.simulation.automation.service.AshSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.CarmgJobStepServiceAgent;
import com.talbero.control.simulation.automation.service.CarmgSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.IntraBlockDeckerServiceAgent;
import com.talbero.control.simulation.automation.service.OtrAscTzDeckerServiceAgent;
import com.talbero.control.simulation.automation.service.OtrJobStepServiceAgent;
import com.talbero.control.simulation.automation.service.OtrSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.ParkingDeckerServiceAgent;
import com.talbero.control.simulation.automation.service.QcJobStepServiceAgent;
import com.talbero.control.simulation.automation.service.QcSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.RehandleDeckerServiceAgent;
import com.talbero.control.simulation.automation.service.TransferZoneDeckerServiceAgent;
import com.talbero.control.simulation.automation.service.UtrJobStepServiceAgent;
import com.talbero.control.simulation.automation.service.UtrSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.UtrTzDeckerServiceAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unchecked"})
public class AutomationModelBuilder {
  // Never null: the constructors turn a null name into an empty string.
  private final String _modelName;

  // Leaves the name empty and registers no agents at all, while the other constructors always
  // register at least the basic agents.
  public AutomationModelBuilder() {
    _modelName = "";
  }

  // Passes null as the whole agent array, so createAllAgents takes its default branch.
  public AutomationModelBuilder(String inModelName) {
    this(inModelName, null);
  }

  /**
   * Constructor that accepts an array of the names of the agent groups, without the package name.
   * The valid entries are:
   * <ul>
   *   <li>QC</li>
   *   <li>ASC</li>
   *   <li>CARMG</li>
   *   <li>AGV</li>
   *   <li>ASH</li>
   *   <li>UTR</li>
   *   <li>OTR</li>
   * </ul>
   *
   * @param inModelName Name of the model for reporting
   * @param inAgentSet the agents to configure the model for (leave null for all agents)
   */
  public AutomationModelBuilder(String inModelName, String... inAgentSet){
    _modelName = inModelName == null ? "" : inModelName;
    // A null array adds the QC, ASC, CARMG, AGV, UTR and OTR groups but not ASH; a non-null array
    // adds only the groups it names, on top of the basic agents.
    createAllAgents(inModelName, inAgentSet);
  }

  // Keys by the CHE's own id, so a second CHE with the same id replaces the first. put returns the
  // old value, so the warning prints the replaced object rather than the key. A null argument
  // fails on getId.
  public AutomationModelBuilder addChe(SimChe inChe) {
    Object key = _ches.put(inChe.getId(), inChe);
    if (key != null ) {
      LOGGER.warn("Overwrote existing key = " + key.toString());
    }
    return this;
  }

  @Nullable
  public SimChe getChe(String inId) {
    return _ches.get(inId);
  }


  // Same replace-and-warn rule as addChe, keyed by pool id; the add methods below follow it too.
  public AutomationModelBuilder addPool(SimPool inPool) {
    Object key = _pools.put(inPool.getId(), inPool);
    if (key != null ) {
      LOGGER.warn("Overwrote existing key = " + key.toString());
    }
    return this;
  }

  @Nullable
  public SimPool getPool(String inId) {
    return _pools.get(inId);
  }


  public AutomationModelBuilder addUnit(SimUnit inUnit) {
    Object key = _units.put(inUnit.getId(), inUnit);
    if (key != null ) {
      LOGGER.warn("Overwrote existing key = " + key.toString());
    }
    return this;
  }

  @Nullable
  public SimUnit getUnit(String inId) {
    return _units.get(inId);
  }


  public AutomationModelBuilder addBlock(SimBin inBlock) {
    Object key = _blocks.put(inBlock.getId(), inBlock);
    if (key != null ) {
      LOGGER.warn("Overwrote existing key = " + key.toString());
    }
    return this;
  }

  @Nullable
  public SimBin getBlock(String inId) {
    // inId must not be null: a miss here leads to the split below, which would throw.
    SimBin blockBin = _blocks.get(inId);
    if (blockBin != null) {
      return blockBin;
    }

    //look for a block with a slightly different id (i.e. A01 vs A01.A01)
    String[] binName = inId.split("\\.");
    // An id without a dot gives binName[0] equal to the whole id, so this repeats the failed
    // lookup and ends in null. For "A01.A01" it finds block "A01" and asks it for child "A01.A01"
    // using the full id.
    blockBin = _blocks.get(binName[0]);
    if (blockBin != null) {
      return blockBin.getChild(inId);
    }

    return null;
  }

  //an end point is a vessel bin, a block itself or a bin whose parent is a block
  private boolean isEndPoint(SimBin inBin) {
    if (inBin.isVessel()) {
      return true;
    }
    // Matches on id alone, so a bin whose id equals a block key counts even if it is a different
    // object.
    SimBin blockBin = _blocks.get(inBin.getId());
    if (blockBin != null) {
      return true;
    }
    // Only the direct parent is checked; a bin two levels below a block is not an end point.
    if (inBin.getParent() != null) {
      blockBin = _blocks.get(inBin.getParent().getId());
      if (blockBin != null) {
        return true;
      }
    }
    return false;
  }

  // Bins stay only in the builder: buildWorldModel does not pass _bins on, so this lookup exists
  // only here.
  public AutomationModelBuilder addBin(SimBin inBin) {
    Object key = _bins.put(inBin.getId(), inBin);
    if (key != null ) {
      LOGGER.warn("Overwrote existing key = " + key.toString());
    }
    return this;
  }

  @Nullable
  public SimBin getBin(String inId) {
    return _bins.get(inId);
  }

  public AutomationModelBuilder addPOW(SimPOW inPOW) {
    Object key = _pows.put(inPOW.getId(), inPOW);
    if (key != null ) {
      LOGGER.warn("Overwrote existing key = " + key.toString());
    }
    return this;
  }

  @Nullable
  public SimPOW getPow(String inId) {
    return _pows.get(inId);
  }

  public AutomationModelBuilder addVessel(SimVessel inVessel) {
    Object key = _vessels.put(inVessel.getId(), inVessel);
    if (key != null ) {
      LOGGER.warn("Overwrote existing key = " + key.toString());
    }
    return this;
  }

  @Nullable
  public SimVessel getVessel(String inId) {
    return _vessels.get(inId);
  }

  // Like bins, rails are not passed to the world model.
  public AutomationModelBuilder addRail(SimTrain inRail) {
    Object key = _rails.put(inRail.getId(), inRail);
    if (key != null ) {
      LOGGER.warn("Overwrote existing key = " + key.toString());
    }
    return this;
  }

  @Nullable
  public SimTrain getRail(String inId) {
    return _rails.get(inId);
  }

  // Stores a raw directed edge; buildWorldModel later replaces these with shortest paths between
  // end points.
  public AutomationModelBuilder addPath(SimPath inPath) {
    Object key = _distanceMatrix.put(inPath.getId(), inPath);
    if (key != null ) {
      LOGGER.warn("Overwrote existing key = " + key.toString());
    }
    return this;
  }

  @Nullable
  public SimPath getPath(String inId) {
    return _distanceMatrix.get(inId);
  }

  // The object's id becomes the configuration key.
  public AutomationModelBuilder addConfiguration(SimObject inConfiguration) {
    return addConfiguration(inConfiguration.getId(), inConfiguration);
  }

  public AutomationModelBuilder addConfiguration(String inKey, Serializable inConfiguration) {
    Object key = _configs.put(inKey, inConfiguration);
    if (key != null ) {
      LOGGER.warn("Overwrote existing key = " + key.toString());
    }
    return this;
  }

  // Runs ShortestPath over the raw edges and keeps only paths whose both ends are end points.
  // Other bins still serve as hops but never start or end a stored path. The result goes back into
  // the same map object, so a later call starts from the already-filtered paths. The cast requires
  // findShortPath to return a HashMap.
  private void calculateDistanceMatrix() {
    ShortestPath shortestPath = new ShortestPath(_distanceMatrix);
    HashMap<String, SimPath> newPaths = (HashMap<String, SimPath>)shortestPath.findShortPath();

    _distanceMatrix.clear();

    for (SimPath path : newPaths.values()) {
      if (isEndPoint(path.getFrom()) && isEndPoint(path.getTo())) {
        _distanceMatrix.put(path.getId(), path);
      }
    }
  }

  // Computes the same end-point paths with Floyd-Warshall over an n-by-n long matrix, where n
  // counts the distinct bins seen as path ends, in O(n^3) time.
  private void calculateDistanceMatrix2() {
    List<SimPath> existingPaths = new ArrayList<SimPath>(_distanceMatrix.values());
    // Only a capacity hint for the new map: two per original edge, plus one per end-point
    // improvement below. It never limits how many paths are stored.
    int possiblePathCount = _distanceMatrix.size() * 2;
    _distanceMatrix.clear();

    //gather all the points and get the direct distances in a map
    Set<SimBin> vertices = new HashSet<SimBin>();
    // Keyed by the (from, to) pair; a later path with the same pair overwrites the earlier
    // distance. Edges are directed, so from-to says nothing about to-from.
    MultiKeyMap directPathMap = new MultiKeyMap();
    for (SimPath path : existingPaths) {
      directPathMap.put(path.getFrom(), path.getTo(), path.getDistance());
      vertices.add(path.getFrom());
      vertices.add(path.getTo());
    }
    // Fixes one index per vertex so matrix rows, columns, endPoints and vertexList agree; the
    // set's order is arbitrary but read only once.
    List<SimBin> vertexList = new ArrayList<SimBin>(vertices);


    //Floyd-Warshall: any path value of 100,000,000 or more is treated as infinity
    final int matrixDim = vertices.size();
    List<Boolean> endPoints = new ArrayList<Boolean>(matrixDim);
    for (SimBin bin : vertexList) {
      // Caching the end-point flag by index avoids a map lookup inside the triple loop.
      endPoints.add(isEndPoint(bin));
    }
    long[][] distanceMatrix = new long[matrixDim][matrixDim];
    for (int i = 0; i < matrixDim; i++) {
      for (int j = 0; j < matrixDim; j++) {
        if (i == j) {
          //distance to self is 0
          distanceMatrix[i][j] = 0;
        }
        else {
          //find the direct distance into slot [i][j] in the distance matrix
          Long directDistance = (Long)directPathMap.get(vertexList.get(i), vertexList.get(j));

          // No direct edge, so the sentinel applies. A sum with a sentinel is never below
          // 100,000,000: with ik = 5 and kj = sentinel the candidate is 100,000,005, so no update.
          // Two sentinels give 200,000,000, well inside long range.
          if (directDistance == null) {
            //assume it is 'infinity'
            distanceMatrix[i][j] = 100000000;
          }
          else {
            distanceMatrix[i][j] = directDistance;
          }
        }
      }
    }

    //relax every pair through each intermediate vertex k
    for (int k = 0; k < matrixDim; k++) {
      for  (int i = 0; i < matrixDim; i++) {
        // Reading this once per i is enough: for j = k the candidate is ik + 0, which never
        // improves row i's entry for k.
        long ikDist = distanceMatrix[i][k];
        boolean endPoint = endPoints.get(i);
        for (int j = 0; j < matrixDim; j++) {
          long kjDist = distanceMatrix[k][j];
          long ijDist = distanceMatrix[i][j];
          long ikPlusKjDist = ikDist + kjDist;

          // Example: A to C starts at the sentinel, A to B is 4 and B to C is 6; with k = B the
          // candidate 10 replaces the sentinel.
          if (ikPlusKjDist < ijDist) {
            distanceMatrix[i][j] = ikPlusKjDist;
            if (endPoint && endPoints.get(j)) {
              possiblePathCount++;
            }
          }
        }
      }
    }


    //update the distance matrix with the reachable paths between end points
    _distanceMatrix = new HashMap<String, SimPath>(possiblePathCount);
    for (int k = 0; k < matrixDim; k++) {
      boolean endPoint = endPoints.get(k);
      for (int j = 0; j < matrixDim; j++) {
        // Keeps finite distances between pairs of end points, including each end point's
        // zero-distance path to itself.
        if (distanceMatrix[k][j] < 100000000 && endPoint && endPoints.get(j)) {
          SimPath path = new SimPath(vertexList.get(k), vertexList.get(j), distanceMatrix[k][j]);
          _distanceMatrix.put(path.getId(), path);
        }
      }
    }

  }

  // Key and value are both the class name, so a repeated name keeps one entry.
  // AhtJobStepServiceAgent, added by both the AGV and ASH groups, appears once.
  public void addAgent(String inAgent) {
    _agents.put(inAgent, inAgent);
  }

  public void addAgents(List<String> inAgents) {
    for (String agent : inAgents) {
      addAgent(agent);
    }
  }

  public boolean containsAgent(String inAgent) {
    return _agents.containsKey(inAgent);
  }

  // Removing a name that is not present does nothing.
  public void removeAgent(String inAgent) {
    _agents.remove(inAgent);
  }


  // Group names must match exactly and in upper case; unknown names are ignored, and an empty
  // array leaves only the basic agents.
  private void createAllAgents(@NotNull String inModelName, String... inAgentSet) {
    //agents used by every model
    createBasicAgents();

    //no agent set given means the default set of agents
    if (inAgentSet == null) {
      addQcAgents();
      addAscAgents();
      addCarmgAgents();
      addAgvAgents();
      addUtrAgents();
      addOtrAgents();
    }
    else {
      List<String> config = Arrays.asList(inAgentSet);
      if (config.contains("QC")) {
        addQcAgents();
      }
      if (config.contains("ASC")) {
        addAscAgents();
      }
      if (config.contains("CARMG")) {
        addCarmgAgents();
      }
      if (config.contains("AGV")) {
        addAgvAgents();
      }
      if (config.contains("ASH")) {
        addAshAgents();
      }
      if (config.contains("UTR")) {
        addUtrAgents();
      }
      if (config.contains("OTR")) {
        addOtrAgents();
      }
    }

  }

  // Registered for every model built through the name-taking constructors, whatever groups are
  // chosen.
  private void createBasicAgents() {
    //additional Agents
    addAgent(AutomationProcessAgent.class.getName());
    addAgent(EventMonitorAgent.class.getName());

    //deckers
    addAgent(TransferZoneDeckerServiceAgent.class.getName());
    addAgent(ParkingDeckerServiceAgent.class.getName());
    addAgent(RehandleDeckerServiceAgent.class.getName());
    addAgent(IntraBlockDeckerServiceAgent.class.getName());
  }



  // Public so callers can add a group after construction; adding a group a second time changes
  // nothing.
  public void addQcAgents() {
    addAgent(QcMonitorAgent.class.getName());
    addAgent(QcJobStepServiceAgent.class.getName());
    addAgent(QcSchedulerServiceAgent.class.getName());
  }

  public void addAscAgents() {
    addAgent(AscMonitorAgent.class.getName());
    addAgent(AscJobStepServiceAgent.class.getName());
    addAgent(AscSchedulerServiceAgent.class.getName());
  }

  public void addCarmgAgents() {
    addAgent(CarmgMonitorAgent.class.getName());
    addAgent(CarmgSchedulerServiceAgent.class.getName());
    addAgent(CarmgJobStepServiceAgent.class.getName());
  }

  public void addAgvAgents() {
    addAgent(AgvMonitorAgent.class.getName());
    addAgent(AhtJobStepServiceAgent.class.getName());
    addAgent(AgvSchedulerServiceAgent.class.getName());

    addAgent(AgvAscTzDeckerServiceAgent.class.getName());

    //Exception monitoring
    addAgent(AgvDispatchExceptionMonitorAgent.class.getName());
    addAgent(AgvScheduleExceptionMonitorAgent.class.getName());

  }

  public void addUtrAgents() {
    addAgent(UtrMonitorAgent.class.getName());
    addAgent(UtrJobStepServiceAgent.class.getName());
    addAgent(UtrSchedulerServiceAgent.class.getName());

    addAgent(UtrTzDeckerServiceAgent.class.getName());

    //Exception monitoring
    addAgent(UtrDispatchExceptionMonitorAgent.class.getName());
  }

  public void addOtrAgents() {
    addAgent(OtrMonitorAgent.class.getName());
    addAgent(OtrJobStepServiceAgent.class.getName());
    addAgent(OtrSchedulerServiceAgent.class.getName());

    addAgent(OtrAscTzDeckerServiceAgent.class.getName());
  }

  public void addAshAgents() {
    addAgent(AshMonitorAgent.class.getName());
    addAgent(AhtJobStepServiceAgent.class.getName());
    addAgent(AshSchedulerServiceAgent.class.getName());

    addAgent(AshAscTzDeckerServiceAgent.class.getName());
    //Exception monitoring
    addAgent(AshDispatchExceptionMonitorAgent.class.getName());
    addAgent(AshScheduleExceptionMonitorAgent.class.getName());

  }

  /**
   * Remove the AGV, ASC and related agents.
   */
  public void removeAscAgvAgents() {
    // AhtJobStepServiceAgent is also registered by the ASH group, so removing it here drops it
    // from an ASH model too. The basic agents stay.
    removeAgent(AhtJobStepServiceAgent.class.getName());
    removeAgent(AgvSchedulerServiceAgent.class.getName());
    removeAgent(AscSchedulerServiceAgent.class.getName());
    removeAgent(AscJobStepServiceAgent.class.getName());
    removeAgent(AscMonitorAgent.class.getName());
    removeAgent(AgvMonitorAgent.class.getName());
    removeAgent(AgvDispatchExceptionMonitorAgent.class.getName());
    removeAgent(AgvScheduleExceptionMonitorAgent.class.getName());
  }

  // Counterpart for the CARMG and UTR groups; the basic agents stay.
  public void removeCarmgUtrAgents() {
    removeAgent(UtrJobStepServiceAgent.class.getName());
    removeAgent(UtrSchedulerServiceAgent.class.getName());
    removeAgent(CarmgSchedulerServiceAgent.class.getName());
    removeAgent(CarmgJobStepServiceAgent.class.getName());
    removeAgent(CarmgMonitorAgent.class.getName());
    removeAgent(UtrMonitorAgent.class.getName());
    removeAgent(UtrDispatchExceptionMonitorAgent.class.getName());
  }

  // Passes this builder's maps themselves. The world model's constructor copies only the outer key
  // map, so later add calls on this builder show up in the built model. METRICS starts as a new
  // empty map.
  public AutomationWorldModel buildWorldModel() {
    //calculate the actual paths as a digraph
    calculateDistanceMatrix();

    //build the generic model
    Map<String, Serializable> modelData = new HashMap<String, Serializable>();
    modelData.put(AutomationWorldModel.CHE, _ches);
    modelData.put(AutomationWorldModel.POOL, _pools);
    modelData.put(AutomationWorldModel.UNIT, _units);
    modelData.put(AutomationWorldModel.BLOCKS, _blocks);
    modelData.put(AutomationWorldModel.POW, _pows);
    modelData.put(AutomationWorldModel.VESSEL, _vessels);
    modelData.put(AutomationWorldModel.DISTANCE_MATRIX, _distanceMatrix);
    modelData.put(AutomationWorldModel.CONFIG, _configs);
    modelData.put(AutomationWorldModel.AGENTS, _agents);
    modelData.put(AutomationWorldModel.METRICS, new HashMap<String, Serializable>());

    return new AutomationWorldModel(_modelName, modelData);
  }

  public String getModelName() {
    return _modelName;
  }

  // Each map is keyed by the object's own id and reaches the world model under the matching
  // constant key.
  private HashMap<String, SimChe> _ches = new HashMap<String, SimChe>();
  private HashMap<String, SimPool> _pools = new HashMap<String, SimPool>();
  private HashMap<String, SimUnit> _units = new HashMap<String, SimUnit>();
  private HashMap<String, SimBin> _blocks = new HashMap<String, SimBin>();
  private Map<String, SimBin> _bins = new HashMap<String, SimBin>();
  private HashMap<String, SimPOW> _pows = new HashMap<String, SimPOW>();
  private HashMap<String, SimVessel> _vessels = new HashMap<String, SimVessel>();
  private Map<String, SimTrain> _rails = new HashMap<String, SimTrain>();
  // Holds raw edges until buildWorldModel, then the shortest paths between end points.
  private HashMap<String, SimPath> _distanceMatrix = new HashMap<String, SimPath>();
  // Values are the class-name strings themselves.
  private HashMap<String, Serializable> _agents = new HashMap<String, Serializable>();
  private HashMap<String, Serializable> _configs = new HashMap<String, Serializable>();

  private static final Logger LOGGER = Logger.getLogger(AutomationModelBuilder.class);

}
