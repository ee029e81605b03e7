/*
 * Supplies a rail auto-stow configuration for tests by wrapping another provider. Most planning
 * flags return fixed values. Penalty parameters, gantry distance, component name, config values,
 * solver and transaction settings pass straight through to the wrapped provider. Two flags can be
 * overridden at runtime through setters that write into a local property store, and until set they
 * also defer to the wrapped provider. Static factories build the wrapped provider from a Groovy
 * script and wrap it in a new instance.
 */
package com.talbero.control.business.ras.config;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ras.autostow.RasPenaltyParameters;
import com.talbero.control.portal.ras.IRailAutoStowConfigProvider;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RailAutoStowTestConfigProvider implements IRailAutoStowConfigProvider {

  private static final Logger LOGGER = Logger.getLogger(RailAutoStowTestConfigProvider.class);
  /**
   * Receives every call that is neither fixed nor overridden; the constructor stores it without a
   * null check, so a null backing fails on the first forwarded call.
   */
  private final IRailAutoStowConfigProvider _backing;

  public RailAutoStowTestConfigProvider(IRailAutoStowConfigProvider inBacking) {
    _backing = inBacking;
  }

  //---------------------------------------------------------------------
  //
  // configuration overrides
  //
  //---------------------------------------------------------------------

  @Override
  @NotNull
  public RasPenaltyParameters getPenaltyParameters() {
    return _backing.getPenaltyParameters();
  }

  /**
   * From here the fixed answers ignore the backing provider entirely, so editing the Groovy script
   * does not change these flags under test.
   */
  @Override
  public boolean isStow20sFirst() {
    return false;
  }

  @Override
  public boolean isStrictHubWisePlanning() {
    return false;
  }

  @Override
  public boolean isSequenceOutboundOrderEnforced() {
    return false;
  }

  @Override
  public boolean isStowMultiTracksConcurrently() {
    return false;
  }

  @Override
  public int getTrackStowFlowPattern() {
    return 0;
  }

  @Override
  public boolean isRasAdvancedWorkPatternsAndTrackOrder() {
    // The only fixed flag in this group that returns true.
    return true;
  }

  @Override
  public boolean isRasUsesMultipleQueuesByDefault() {
    return false;
  }

  @Override
  public String getDefaultDeckingStrategyName() {
    return "RAS Strategy";
  }

  @Override
  public int getMaximumPutChesLimit() {
    return 0;
  }

  @Override
  public boolean isTrackChangeAllowed() {
    return false;
  }

  @Override
  public int getRasPowProductivity() {
    return 0;
  }

  //---------------------------------------------------------------------
  //
  // properties/flags overrides
  //
  //---------------------------------------------------------------------

  private static final String SORT_RAS_UNIT_GROUPS_BY_POSITION = "SORT_RAS_UNIT_GROUPS_BY_POSITION";
  /**
   * Keys into _overrideProperties, each shared by one getter and its setter; that store is created
   * with the instance, so it is ready before any of these methods run despite being declared
   * further down.
   */
  private static final String USE_FULL40S20S_EMPTY40S20S_PROCESSING_ORDER = "USE_FULL40S20S_EMPTY40S20S_PROCESSING_ORDER";

  @Override
  public boolean useFull40s20sEmpty40s20sProcessingOrder() {
    // An override wins only when the store holds a Boolean under the key; before
    // setUseFull40s20sEmpty40s20sProcessingOrder is called, the backing provider answers.
    if (_overrideProperties.containsOptionalProperty(USE_FULL40S20S_EMPTY40S20S_PROCESSING_ORDER, Boolean.class)) {
      return (boolean) _overrideProperties.getOptionalProperty(USE_FULL40S20S_EMPTY40S20S_PROCESSING_ORDER);
    } else {
      return _backing.useFull40s20sEmpty40s20sProcessingOrder();
    }
  }

  @Override
  public boolean sortRasUnitGroupsByPosition() {
    if (_overrideProperties.containsOptionalProperty(SORT_RAS_UNIT_GROUPS_BY_POSITION, Boolean.class)) {
      return (boolean) _overrideProperties.getOptionalProperty(SORT_RAS_UNIT_GROUPS_BY_POSITION);
    } else {
      return _backing.sortRasUnitGroupsByPosition();
    }
  }

  /**
   * Each call replaces any earlier override for the key; nothing here removes one, so it stays in
   * force for the life of this instance.
   */
  public void setSortRasUnitGroupsByPosition(boolean inSortRasUnitGroupsByPosition) {
    setOverrideProperty(SORT_RAS_UNIT_GROUPS_BY_POSITION, inSortRasUnitGroupsByPosition);
  }

  public void setUseFull40s20sEmpty40s20sProcessingOrder(boolean inValue) {
    setOverrideProperty(USE_FULL40S20S_EMPTY40S20S_PROCESSING_ORDER, inValue);
  }

  @Override
  public boolean isGantryDistanceUsed() {
    return _backing.isGantryDistanceUsed();
  }

  /**
   * Each override is logged at info level with its key and value, which shows in test output which
   * flags were forced.
   */
  private void setOverrideProperty(String inKey, Object inValue) {
    _overrideProperties.setOptionalProperty(inKey, inValue);
    LOGGER.info("override property " + inKey + ": " + inValue);
  }

  //---------------------------------------------------------------------
  //
  // creation
  //
  //---------------------------------------------------------------------

  private final IOptionalProperties _overrideProperties = new BasicOptionalProperties();

  /**
   * Relative script path handed to ArgoTestUtil, which resolves and instantiates it.
   */
  private static final String RAS_CONFIG_PROVIDER_PATH = "extension/system/ras/" + "RailAutoStowConfigProvider.groovy";

  /**
   * The cast to T is unchecked, so the loaded object's type is only checked where the caller uses
   * it as the expected interface.
   */
  private static <T> T loadGroovyAt(String inPath) throws BizViolation, IOException {
    return (T) ArgoTestUtil.createGroovyClassInstance(inPath);
  }

  /**
   * Every call loads a fresh instance; any failure is logged with the path and rethrown through
   * BizFailure.wrap, so callers see an unchecked exception rather than a checked one.
   */
  public static IRailAutoStowConfigProvider getDefaultRailAutoStowConfigProvider() {
    try {
      return loadGroovyAt(RAS_CONFIG_PROVIDER_PATH);
    } catch (Exception e) {
      LOGGER.error("failed to load " + RAS_CONFIG_PROVIDER_PATH, e);
      throw BizFailure.wrap(e);
    }
  }

  /**
   * Each call builds a new wrapper over a new backing provider, so overrides set on one test's
   * instance do not carry into another's.
   */
  public static RailAutoStowTestConfigProvider getRailAutoStowTestConfigProvider() {
    return new RailAutoStowTestConfigProvider(
        getDefaultRailAutoStowConfigProvider());
  }

  //---------------------------------------------------------------------
  //
  // delegates to the backing provider
  //
  //---------------------------------------------------------------------

  @Override
  @Nullable
  public String getComponentName() {
    return _backing.getComponentName();
  }

  @Override
  public String getConfigValue(Config inConfig) {
    return _backing.getConfigValue(inConfig);
  }

  @Override
  public String getConfigValue(String inString) {
    return _backing.getConfigValue(inString);
  }

  @Override
  public IProblemSolver getProblemSolver() {
    return _backing.getProblemSolver();
  }

  @Override
  public boolean isTransactionRequired() {
    return _backing.isTransactionRequired();
  }

  /**
   * Sets the solver on the backing provider itself, so anyone else holding that same backing
   * instance sees the change.
   */
  @Override
  public void setProblemSolver(IProblemSolver inProblemSolver) {
    _backing.setProblemSolver(inProblemSolver);
  }
}
