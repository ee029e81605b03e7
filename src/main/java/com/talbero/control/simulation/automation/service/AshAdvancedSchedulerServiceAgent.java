/*
 * Schedules ASH equipment through an advanced solve path whose strategy, data provider, config
 * provider and configuration reader are Groovy scripts named by path. Overrides supply the ASH
 * type strings and a run interval from the model's ASH scheduler configuration. buildSolveContext
 * reads a snapshot through the configuration reader and stamps it with the controller's relative
 * time. It then fills the solve context with the script paths and helper objects. The helpers
 * include a pool-specific zone provider and a job step planner built for the snapshot's model. The
 * three calculator resource getters look up beans and switch them to classpath execution.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.agv.IAhtZoneProvider;
import com.talbero.control.portal.optimization.agv.IAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.DefaultAhtSolveContext;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAhtJobStepModelContextBuilder;
import com.talbero.control.simulation.automation.model.SimAshSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimObject;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.control.simulation.automation.model.reader.AgvAdvancedSchedulerSimModelReader;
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
 *  continuously runs a scheduler for ASH equipment
 */
public class AshAdvancedSchedulerServiceAgent extends BaseAhtSchedulerServiceAgent {

    public AshAdvancedSchedulerServiceAgent() {
        super(SERVICE_NAME);
    }

    @Override
    public long getRunInterval() {
        // Falls back to DEFAULT_RUN_INTERVAL when the world model holds no ASH scheduler
        // configuration.
        SimAshSchedulerConfiguration config = getSchedulerConfig();
        return config != null ? config.getSchedulerRunInterval() : DEFAULT_RUN_INTERVAL;
    }

    /**
     * The type code here and the flag name below mark this agent's work as ASH; the plain ASH
     * scheduler returns the same two strings.
     */
    @Override
    protected String getSchedulingCheType() {
        return "ASH";
    }

    @Override
    protected String getSchedulingCheIsType() {
        return "isAsh";

    }

    @Override
    protected DefaultAhtSolveContext getDefaultSolveContext() {
        // buildSolveContext casts the result of prepareDefaultSolveContext to
        // DefaultAgvSolveContext, and the AGV context returned here matches that cast.
        return new DefaultAgvSolveContext();
    }

    @Nullable
    @Override
    protected SimAshSchedulerConfiguration getSchedulerConfig() {
        // Scans every config and keeps the last match, so with several ASH configurations the
        // later one wins; returns null when there is none. getRunInterval calls this each time, so
        // the scan repeats on every call.
        SimAshSchedulerConfiguration config = null;
        AutomationWorldModel worldModel = getWorldModel();
        for (SimObject object : worldModel.getConfigs()) {
            if (object instanceof SimAshSchedulerConfiguration) {
                config = (SimAshSchedulerConfiguration)object;
            }
        }
        return config;
    }

    /**
     * Returns a scheduler solve context for this scheduler.
     * @param inPool the pool to schedule
     * @return the constructed solve context
     */
    @Override
    @Nullable
    protected ISolveContext buildSolveContext(final SimPool inPool) {
        //create the snapshot
        AhtProblemSnapshot snapshot = createConfiguredSnapshot();
        // The snapshot is stamped with the controller's relative simulation time before the
        // context is assembled.
        snapshot.setSnapshotTime(getController().getSimulationRelativeTime());
        //create the context
        DefaultAgvSolveContext solveContext = (DefaultAgvSolveContext)prepareDefaultSolveContext();
        // These three properties hold Groovy script paths as strings, not loaded instances.
        solveContext.setProperty("DATA_PROVIDER", DATA_PROVIDER);
        solveContext.setProperty("SOLVE_STRATEGY", STRATEGY);
        solveContext.setProperty("CONFIG_PROVIDER", CONFIG_PROVIDER);
        solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", snapshot);
        // One reader object fills both the zone provider and the worker provider properties; it is
        // built for this pool and the controller's current times.
        Object advancedModelReader = getZoneProvider(inPool);
        solveContext.setProperty("OPTIONAL_ZONE_PROVIDER", advancedModelReader);
        solveContext.setProperty("OPTIONAL_WORKER_PROVIDER", advancedModelReader);
        solveContext.setProperty("OPTIONAL_JSM_CONTEXT_BUILDER", new SimAhtJobStepModelContextBuilder());
        // getConfigurationReader creates a new instance on each call, so this reader is a separate
        // object from the one that produced the snapshot.
        solveContext.setProperty("OPTIONAL_CONFIGURATION_READER", getConfigurationReader());
        // The planner is built for the model read into the snapshot, so it depends on
        // createConfiguredSnapshot having run first.
        solveContext.setProperty("OPTIONAL_JOB_STEP_PLANNER", getJobStepPlanner(snapshot.getModel()));
        return solveContext;
    }

    /**
     * Returns the resources instance for input calculator run-time settings.
     *
     * @return the specified resources
     */
    @Override
    public IResources getInputCalculatorResources() {
        // Only when the bean is the concrete Resources class is its execution type switched to
        // CLASSPATH; other IResources implementations are returned unchanged.
        IResources resources = (IResources) com.talbero.framework.business.Roastery.getBean("agvAdvancedInputCalculatorResources");
        if (resources instanceof Resources) {
            ((Resources) resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
        }
        return resources;
    }

    /**
     * Returns the resources instance for solution calculator run-time settings.
     *
     * @return the specified resources
     */
    @Override
    public IResources getSolutionCalculatorResources() {
        // Same lookup and CLASSPATH switch as the input calculator getter, for the solution
        // calculator bean.
        IResources resources = (IResources) com.talbero.framework.business.Roastery.getBean("agvAdvancedSolutionCalculatorResources");
        if (resources instanceof Resources) {
            ((Resources) resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
        }
        return resources;
    }

    /**
     * Returns the resources instance for configuration calculator run-time settings.
     *
     * @return the specified resources
     */
    public IResources getConfigurationCalculatorResources() {
        // Unlike the two getters above, this one is not an override, but it follows the same bean
        // lookup and CLASSPATH switch.
        IResources resources = (IResources) com.talbero.framework.business.Roastery.getBean("agvAdvancedConfigurationCalculatorResources");
        if (resources instanceof Resources) {
            ((Resources) resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
        }
        return resources;
    }

    /**
     * Logic to read the model configuration to a configured snapshot.
     * @return configured snapshot
     */
    private AhtProblemSnapshot createConfiguredSnapshot() {
        // Each call loads a fresh reader from the script and reads the configuration into a new
        // snapshot.
        IAgvModelConfigurationReader reader = getConfigurationReader();
        return reader.readAgvModelConfiguration();
    }

    /**
     * Returns the configuration reader for the ASH advanced model.
     * @return the configuration reader
     */
    private IAgvModelConfigurationReader getConfigurationReader() {
        try {
            // Loads and instantiates the Groovy class at CONFIGURATION_READER. Both I/O failures
            // and business violations are rethrown as BizFailure, unchecked since this method
            // declares no throws clause.
            return (IAgvModelConfigurationReader) ArgoTestUtil.createGroovyClassInstance(CONFIGURATION_READER);
        } catch (IOException e) {
            throw BizFailure.wrap(e);
        } catch (BizViolation inBizViolation) {
            throw BizFailure.wrap(inBizViolation);
        }
    }

    private IAhtJobStepPlanner getJobStepPlanner(final IAhtModel inModel) {
        return getJobStepAgent().getJobStepPlanner(inModel);
    }

    @NotNull
    private IAhtZoneProvider getZoneProvider(final SimPool inPool) {
        // The reader gets the world model, the pool being scheduled, and both the relative and the
        // start time from the controller.
        return new AgvAdvancedSchedulerSimModelReader( getWorldModel(), inPool, getController().getSimulationRelativeTime(),
                getController().getSimulationStartTime() );
    }

    /**
     * The data provider script lives under testdata, while the strategy, config provider and
     * reader scripts live under extension.
     */
    private static final String DATA_PROVIDER = "testdata/groovy/ash/snapshot/AshAdvancedSimulationDataProvider.groovy";
    private static final String STRATEGY = "extension/system/ash/advanced/AshSchedulerAdvancedSolveStrategy.groovy";
    private static final String CONFIG_PROVIDER = "extension/system/ash/advanced/AshSchedulerAdvancedConfigProvider.groovy";

    public static final String CONFIGURATION_READER = "extension/system/ash/advanced/AshModelAdvancedConfigurationReader.groovy";
    public static final String SERVICE_NAME = "ASH_ADVANCED_SCHEDULER_SERVICE";
    private static final Logger LOGGER = Logger.getLogger(AshAdvancedSchedulerServiceAgent.class);

}
