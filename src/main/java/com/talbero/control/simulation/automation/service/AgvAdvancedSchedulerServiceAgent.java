/*
 * Builds the solve context for the advanced AGV scheduler in the automation simulation, on top of
 * BaseAhtSchedulerServiceAgent. The scheduler configuration is looked up in the world model and
 * drives the run interval. buildSolveContext reads a problem snapshot through a Groovy
 * configuration reader and stamps it with the controller's relative time. It then puts the
 * snapshot into the context together with Groovy script paths, a zone provider over the given
 * pool, calculator resources from the bean registry, a control action builder and a job step
 * planner, the last two derived from that same snapshot.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.agv.IAhtZoneProvider;
import com.talbero.control.portal.optimization.agv.IAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.DefaultAhtSolveContext;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAgvSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAhtJobStepModelContextBuilder;
import com.talbero.control.simulation.automation.model.SimObject;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.control.simulation.automation.model.reader.AgvAdvancedSchedulerSimModelReader;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Advanced scheduler for AGV
 *
 */
public class AgvAdvancedSchedulerServiceAgent extends BaseAhtSchedulerServiceAgent {

  public AgvAdvancedSchedulerServiceAgent() {
    super(SERVICE_NAME);
  }

  /**
   * Falls back to 60 when the world model holds no SimAgvSchedulerConfiguration.
   */
  @Override
  public long getRunInterval() {
    SimAgvSchedulerConfiguration config = getSchedulerConfig();
    return config != null ? config.getSchedulerRunInterval() : 60L;
  }

  @Override
  protected String getSchedulingCheType() {
    return "AGV";
  }

  @Override
  protected String getSchedulingCheIsType() {
    return "isAgv";
  }

  @Override
  protected DefaultAhtSolveContext getDefaultSolveContext() {
    return new DefaultAgvSolveContext();
  }

  /**
   * Scans every config object without stopping early, so when the world model holds several
   * SimAgvSchedulerConfiguration entries the last one in iteration order wins; returns null when
   * there is none.
   */
  @Override
  @Nullable
  protected SimAgvSchedulerConfiguration getSchedulerConfig() {
    SimAgvSchedulerConfiguration config = null;
    AutomationWorldModel worldModel = getWorldModel();
    for (SimObject object : worldModel.getConfigs()) {
      if (object instanceof SimAgvSchedulerConfiguration) {
        config = (SimAgvSchedulerConfiguration) object;
      }
    }
    return config;
  }

  @Override
  @Nullable
  protected ISolveContext buildSolveContext(SimPool inPool) {
    // The snapshot is read first because the control action builder and the job step planner below
    // are both built from it, and its time is set to the controller's current relative time.
    AhtProblemSnapshot snapshot = createConfiguredSnapshot();
    snapshot.setSnapshotTime(getController().getSimulationRelativeTime());
    // The cast holds only if the prepared context is a DefaultAgvSolveContext, which matches what
    // getDefaultSolveContext returns here; any other type throws ClassCastException.
    DefaultAgvSolveContext solveContext = (DefaultAgvSolveContext) prepareDefaultSolveContext();
    solveContext.setProperty("DATA_PROVIDER", DATA_PROVIDER);
    solveContext.setProperty("SOLVE_STRATEGY", STRATEGY);
    solveContext.setProperty("CONFIG_PROVIDER", CONFIG_PROVIDER);
    solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", snapshot);
    // One reader object serves as both the zone provider and the worker provider.
    IAhtZoneProvider advancedModelReader = getZoneProvider(inPool);
    solveContext.setProperty("OPTIONAL_ZONE_PROVIDER", advancedModelReader);
    solveContext.setProperty("OPTIONAL_WORKER_PROVIDER", advancedModelReader);
    solveContext.setProperty("OPTIONAL_JSM_CONTEXT_BUILDER", new SimAhtJobStepModelContextBuilder());
    solveContext.setProperty("OPTIONAL_CONFIGURATION_CALCULATOR_RESOURCES", getConfigurationCalculatorResources());
    solveContext.setProperty("OPTIONAL_CONFIGURATION_READER", getConfigurationReader());
    solveContext.setProperty("OPTIONAL_CONTROL_ACTION_BUILDER", getControlActionBuilder(snapshot));
    solveContext.setProperty("OPTIONAL_JOB_STEP_PLANNER", getJobStepPlanner(snapshot.getModel()));
    return solveContext;
  }

  @Override
  protected DefaultAhtSolveContext prepareDefaultSolveContext() {
    // Adds the input and solution calculator resources on top of whatever the base preparation
    // sets.
    DefaultAhtSolveContext solveContext = super.prepareDefaultSolveContext();
    solveContext.setProperty("OPTIONAL_INPUT_CALCULATOR_RESOURCES", getInputCalculatorResources());
    solveContext.setProperty("OPTIONAL_SOLUTION_CALCULATOR_RESOURCES", getSolutionCalculatorResources());
    return solveContext;
  }

  @Override
  public IResources getInputCalculatorResources() {
    // Only a concrete Resources gets its execution type switched to CLASSPATH; other IResources
    // implementations, or a null bean, come back unchanged.
    IResources resources = (IResources) Roastery.getBean("agvAdvancedInputCalculatorResources");
    if (resources instanceof Resources) {
      ((Resources) resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
    }
    return resources;
  }

  @Override
  public IResources getSolutionCalculatorResources() {
    IResources resources = (IResources) Roastery.getBean("agvAdvancedSolutionCalculatorResources");
    if (resources instanceof Resources) {
      ((Resources) resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
    }
    return resources;
  }

  /**
   * Same lookup pattern as the input and solution resources, here for the configuration calculator
   * bean; this one is not an override.
   */
  public IResources getConfigurationCalculatorResources() {
    IResources resources = (IResources) Roastery.getBean("agvAdvancedConfigurationCalculatorResources");
    if (resources instanceof Resources) {
      ((Resources) resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
    }
    return resources;
  }

  private AhtProblemSnapshot createConfiguredSnapshot() {
    IAgvModelConfigurationReader reader = getConfigurationReader();
    return reader.readAgvModelConfiguration();
  }

  /**
   * Instantiates the Groovy script at CONFIGURATION_READER. The checked IOException and
   * BizViolation are rethrown wrapped by BizFailure, which must be unchecked since the method
   * declares no throws. It is called twice per buildSolveContext, once for the snapshot and once
   * for the context property.
   */
  private IAgvModelConfigurationReader getConfigurationReader() {
    try {
      return (IAgvModelConfigurationReader) ArgoTestUtil.createGroovyClassInstance(CONFIGURATION_READER);
    } catch (IOException e) {
      throw BizFailure.wrap(e);
    } catch (BizViolation inBizViolation) {
      throw BizFailure.wrap(inBizViolation);
    }
  }

  private IAhtJobStepPlanner getJobStepPlanner(IAhtModel inModel) {
    return getJobStepAgent().getJobStepPlanner(inModel);
  }

  @NotNull
  private IAgvControlActionBuilder getControlActionBuilder(AhtProblemSnapshot inSnapshot) {
    // Registers job step model contexts built from the snapshot, so the actions refer to the same
    // model state the solver sees.
    return new SimAgvControlActionBuilder(new SimAhtJobStepModelContextBuilder()
        .buildRegisteredJobStepModelContexts(inSnapshot));
  }

  @NotNull
  private IAhtZoneProvider getZoneProvider(SimPool inPool) {
    // A fresh reader per call captures the world model, the pool, and the controller's current
    // relative and start times at that moment.
    return new AgvAdvancedSchedulerSimModelReader(getWorldModel(),
                                                  inPool,
                                                  getController().getSimulationRelativeTime(),
                                                  getController().getSimulationStartTime());
  }

  private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerServiceAgent.class);

  /**
   * Script paths handed to the solve context as string properties rather than loaded here.
   */
  private static final String DATA_PROVIDER = "testdata/groovy/agv/snapshot/AgvAdvancedSimulationDataProvider.groovy";
  private static final String STRATEGY = "extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy";
  private static final String CONFIG_PROVIDER = "extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy";

  public static final String CONFIGURATION_READER = "extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy";

  public static final String SERVICE_NAME = "AGV_ADVANCED_SCHEDULER_SERVICE";

}
