/*
 * Holds a named simulation model as a map from component keys to tables, each table keyed by
 * object id, and offers typed lookups over them. AutomationModelBuilder fills it under the
 * constants declared here. Each typed getter casts the table under its key and reads from it, so
 * that key must hold a map of the matching type.
 */
package com.talbero.control.simulation.automation.model;

import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AutomationWorldModel implements ISimulationWorldModel {

  /**
   * Component keys; the builder stores a HashMap under each, which getModelAsCollection relies on.
   */
  public static final String POOL = "POOL";
  public static final String CHE = "CHE";
  public static final String BLOCKS = "BLOCKS";
  public static final String POW = "POW";
  public static final String UNIT = "UNIT";
  public static final String VESSEL = "VESSEL";
  public static final String DISTANCE_MATRIX = "DISTANCE_MATRIX";
  public static final String CONFIG = "CONFIG";
  public static final String AGENTS = "AGENTS";
  public static final String METRICS = "METRICS";

  private final String _modelName;
  private Map<String, Serializable> _modelData;

  /**
   * Package-private, so only code in this package, such as the builder, creates models. Only the
   * outer map is copied; the tables inside remain the caller's own objects.
   */
  AutomationWorldModel(String inModelName, Map<String, Serializable> inInitialData) {
    _modelName = inModelName == null ? "" : inModelName;
    _modelData = new HashMap<String, Serializable>(inInitialData);
  }

  public String getModelName() {
    return _modelName;
  }

  @Override
  public Collection<Serializable> getModelAsCollection() {
    // Flattens the records of every table into one list, including agent class-name strings and
    // configuration values; the empty METRICS table adds nothing. A value that is not a HashMap,
    // such as one stored through put, makes the cast throw ClassCastException.
    List<Serializable> data = new ArrayList<Serializable>();

    for (Serializable value : _modelData.values()) {
      HashMap<String, Serializable> table = (HashMap<String, Serializable>)value;
      for (Serializable record : table.values()) {
        data.add(record);
      }
    }
    return data;
  }

  @Override
  public Serializable get(String inComponentKey) {
    return _modelData.get(inComponentKey);
  }

  /**
   * Can replace a whole table; getters that read the same key then see the new value.
   */
  public Serializable put(String inComponentKey, Serializable inComponentValue) {
    return _modelData.put(inComponentKey, inComponentValue);
  }

  public Serializable remove(String inComponentKey) {
    return _modelData.remove(inComponentKey);
  }

  public boolean containsKey(String inComponentKey) {
    return _modelData.containsKey(inComponentKey);
  }


  /**
   * Unchecked cast: element types are not verified here, and a missing key yields null, so the
   * calling getter throws NullPointerException when it dereferences the map.
   */
  private <T extends SimObject> Map<String, T > getAsMap(String inComponentKey) {
    return (Map<String, T>)_modelData.get(inComponentKey);
  }

  public Collection<SimChe> getChes() {
    Map<String,SimChe> map = getAsMap(CHE);
    return map.values();
  }

  public Collection<SimPool> getPools() {
    Map<String,SimPool> map = getAsMap(POOL);
    return map.values();
  }

  public Collection<SimBin> getBlocks() {
    Map<String, SimBin> map = getAsMap(BLOCKS);
    return map.values();
  }

  public Collection<SimPOW> getPOWs() {
    Map<String, SimPOW> map = getAsMap(POW);
    return map.values();
  }

  public Collection<SimUnit> getUnits() {
    Map<String, SimUnit> map = getAsMap(UNIT);
    return map.values();
  }

  public Collection<SimVessel> getVessels() {
    Map<String, SimVessel> map = getAsMap(VESSEL);
    return map.values();
  }

  public Collection<SimPath> getPaths() {
    Map<String, SimPath> map = getAsMap(DISTANCE_MATRIX);
    return map.values();
  }

  public Collection<SimObject> getConfigs() {
    Map<String, SimObject> map = getAsMap(CONFIG);
    return map.values();
  }


  public SimChe getChe(String inId) {
    Map<String,SimChe> map = getAsMap(CHE);
    return map.get(inId);
  }

  public SimPool getPool(String inId) {
    Map<String, SimPool> pools = getAsMap(POOL);
    return pools.get(inId);
  }

  /**
   * Unlike the builder's lookup, this searches the children of every block in map order and
   * returns the first match. A child id present under two blocks resolves to whichever block the
   * HashMap yields first. A miss logs a warning and returns null.
   */
  public SimBin getBlock(String inId) {
    Map<String, SimBin> blocks = getAsMap(BLOCKS);
    SimBin blockBin = blocks.get(inId);
    if (blockBin != null) {
      return blockBin;
    }

    for (SimBin bin : blocks.values()) {
      if (bin.getChild(inId) != null) {
        return bin.getChild(inId);
      }
    }

    LOGGER.warn("No SimBin found for Id=" + inId);
    return null;
  }

  public SimPOW getPOW(String inId) {
    Map<String, SimPOW> pows = getAsMap(POW);
    return pows.get(inId);
  }

  public SimUnit getUnit(String inId) {
    Map<String, SimUnit> units = getAsMap(UNIT);
    return units.get(inId);
  }

  public SimVessel getVessel(String inId) {
    Map<String, SimVessel> vessels = getAsMap(VESSEL);
    return vessels.get(inId);
  }

  public SimPath getPath(String inId) {
    Map<String, SimPath> paths = getAsMap(DISTANCE_MATRIX);
    return paths.get(inId);
  }

  /**
   * Configurations stored through the builder with a plain Serializable value need not be
   * SimObject; such a value throws ClassCastException when returned here.
   */
  public SimObject getConfig(String inId) {
    Map<String, SimObject> configs = getAsMap(CONFIG);
    return configs.get(inId);
  }


  private static final Logger LOGGER = Logger.getLogger(AutomationWorldModel.class);
}
