package com.talbero.control.util;

import com.talbero.argo.ContextHelper;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eventbus.processors.ControlWorkflowEventBusProcessor;
import com.talbero.control.portal.dispatch.CheAssignmentDispatchSolverEvent;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.DefaultAscSolveContext;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.workflow.util.WorkflowTestUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for integration tests: they switch ECI and workflow event processing on and off,
 * load system automation definitions, and create, start, stop and delete the ASC and AGV test
 * scheduler solvers and jobs.
 */
@SuppressWarnings("UtilityClass")
public final class AutomationTestUtils {

  /**
   * Returns true when both ECI event bus processing and workflow event processing are enabled.
   */
  public static boolean isAutomationFeaturesEnabled() {
    // Both switches must be on. The workflow processor bean is only looked up once ECI is known to
    // be enabled.
    boolean isEciEnabled = EciConfigurationHelper.getEciConfiguration().isEciEventBusProcessingEnabled();
    if (!isEciEnabled) {
      return false;
    }
    // The cast throws ClassCastException if the bean registered under this name is of another
    // type.
    ControlWorkflowEventBusProcessor eventBusProcessor = (ControlWorkflowEventBusProcessor) PortalApplicationContext
            .getBean("controlWorkflowEventBusProcessor");
    return eventBusProcessor.isEventProcessingEnabled();
  }

  /**
   * Enables both ECI and workflow event processing.  This is a convenience function
   * that is equivalent to calling <code>enableEciFlows()</code> followed by a call to
   * <code>enableWorkFlows()</code>.
   *
   * @see #enableEciFlows()
   * @see #enableWorkFlows()
   */
  public static void enableAutomationFeatures() {
    // Enabling follows the same order as disableAutomationFeatures: ECI first, then workflows.
    enableEciFlows();
    enableWorkFlows();
  }

  /**
   * Disables both ECI and workflow event processing.  This is a convenience function that is equivalent to
   * calling <code>disableEciFlows()</code> followed by a call to <code>disableWorkFlows()</code>.
   *
   * @see #disableEciFlows()
   * @see #disableWorkFlows()
   */
  public static void disableAutomationFeatures() {
    disableEciFlows();
    disableWorkFlows();
  }

  /** Enables ECI event bus processing. */
  public static void enableEciFlows() {
    LogUtils.forceLogAtInfo(LOGGER, "enableEciFlows()");
    EciConfigurationHelper.getEciConfiguration().enableEciEventBusProcessing();
  }

  /** Disables ECI event bus processing. */
  public static void disableEciFlows() {
    LogUtils.forceLogAtInfo(LOGGER, "disableEciFlows()");
    EciConfigurationHelper.getEciConfiguration().disableEciEventBusProcessing();
  }

  /**
   * Enables event processing of the control workflow event bus processor.
   */
  public static void enableWorkFlows() {
    LogUtils.forceLogAtInfo(LOGGER, "enableWorkFlows()");
    ControlWorkflowEventBusProcessor controlWorkflowEventBusProcessor = (ControlWorkflowEventBusProcessor)
            PortalApplicationContext.getBean("controlWorkflowEventBusProcessor");
    controlWorkflowEventBusProcessor.enableEventProcessing();
  }

  /**
   * Disables event processing of the control workflow event bus processor.
   */
  public static void disableWorkFlows() {
    LogUtils.forceLogAtInfo(LOGGER, "disableWorkFlows()");
    ControlWorkflowEventBusProcessor controlWorkflowEventBusProcessor = (ControlWorkflowEventBusProcessor)
            PortalApplicationContext.getBean("controlWorkflowEventBusProcessor");
    controlWorkflowEventBusProcessor.disableEventProcessing();
  }

  /**
   * Loads system automation components into the automation framework.  The following components
   * are included:
   * <ul>
   * <li>problem solutions</li>
   * <li>system defined workflows</li>
   * <li>system defined job steps</li>
   * </ul>
   */
  public static void loadSystemAutomationServices() {
    LogUtils.forceLogAtInfo(LOGGER, "loadSystemAutomationServices()");
    OptimizationTestUtils.loadSystemProvidedProblemSolutions();
    WorkflowTestUtils.loadSystemProvidedWorkflows();
    ControlTestUtils.loadSystemProvidedJobStepConfigurations();
  }

  /**
   * Creates the test problem solvers for ASC and AGV schedulers
   * <ul>
   * <li>ASC_SCHEDULER_TEST</li>
   * <li>AGV_SCHEDULER_TEST</li>
   * </ul>
   */
  public static void createTestSchedulerProblemSolvers() throws BizViolation {
    LogUtils.forceLogAtInfo(LOGGER, String.format("creating solver problem types(%s)", Arrays.asList(TEST_ASC_PROBLEM_TYPE, TEST_AGV_PROBLEM_TYPE)));
    // Both test solvers share the same solution class. Only the Groovy snippets and the solve
    // context class differ between them.
    String testProblemTypeSolutionClassPath = CheAssignmentDispatchSolverEvent.class.getName();
    //Create Asc solver
    loadProblemDefinitionInActiveSession(new File(ASC_TEST_STRATEGY_FILE), new File(ASC_TEST_DATA_PROVIDER_FILE),
                                         TEST_ASC_PROBLEM_TYPE, testProblemTypeSolutionClassPath, DefaultAscSolveContext.class.getName());
    //Create Agv solver
    loadProblemDefinitionInActiveSession(new File(AGV_TEST_STRATEGY_FILE), new File(AGV_TEST_DATA_PROVIDER_FILE),
                                         TEST_AGV_PROBLEM_TYPE, testProblemTypeSolutionClassPath, DefaultAgvSolveContext.class.getName());
  }

  /**
   * Deletes the problem definitions made by createTestSchedulerProblemSolvers. This requires a
   * thread user context, but the assert below checks it only when assertions are enabled.
   */
  public static void deleteTestSchedulerProblemSolvers() throws BizViolation {
    final String[] problemTypes = new String[]{
            TEST_ASC_PROBLEM_TYPE,
            TEST_AGV_PROBLEM_TYPE
    };
    LogUtils.forceLogAtInfo(LOGGER, String.format("deleting solver problem types(%s)", Arrays.asList(problemTypes)));
    final UserContext userContext = ContextHelper.getThreadUserContext();
    assert userContext != null;
    final HibernateApi hibernateApi = HibernateApi.getInstance();
    // If one delete throws, the remaining problem types are not attempted.
    for (String schedulerProblemName : problemTypes) {
      OptimizationTestUtils.deleteProblemDefinition(userContext, hibernateApi, schedulerProblemName);
    }
  }

  /**
   * Starts the ASC and AHT auto-dispatch jobs for ASC_SCHEDULER_TEST and AGV_SCHEDULER_TEST.
   *
   * @return handle holding the started jobs keyed by problem type
   */
  @NotNull
  public static ISchedulerJobsHandle startTestSchedulerJobs() {
    LogUtils.forceLogAtInfo(LOGGER, String.format("starting quartz jobs for solver problem types(%s)",
                                                  Arrays.asList(TEST_ASC_PROBLEM_TYPE, TEST_AGV_PROBLEM_TYPE)));
    final UserContext userContext = ContextHelper.getThreadUserContext();
    assert userContext != null;
    // The map is keyed by problem type. The handle returns this same map instance, not a copy.
    final Map<String, QuartzJobDetail> schedulerJobMap = new HashMap<>();
    //Start ASC and AGV jobs
    schedulerJobMap.put(TEST_ASC_PROBLEM_TYPE, ControlTestUtils.startAscAutoDispatch(userContext, TEST_ASC_PROBLEM_TYPE));
    // If this start throws, the ASC job started on the line above is not returned in any handle.
    schedulerJobMap.put(TEST_AGV_PROBLEM_TYPE, ControlTestUtils.startAhtAutoDispatch(userContext, TEST_AGV_PROBLEM_TYPE));

    ISchedulerJobsHandle schedulerJobsHandle = new ISchedulerJobsHandle() {
      @Override
      @NotNull
      public Map<String, QuartzJobDetail> getScheduleJobMap() {
        return schedulerJobMap;
      }

      @Override
      @NotNull
      public String toString() {
        // The user context is included so the log line shows who started the jobs.
        return String.format("%s(%s) by(%s)", super.toString(), schedulerJobMap, userContext);
      }
    };
    LogUtils.forceLogAtInfo(LOGGER, String.format("returning(%s)", schedulerJobsHandle));
    return schedulerJobsHandle;
  }

  /**
   * Stop all quartz jobs that were returned by {@link #startTestSchedulerJobs()}
   *
   * @param inSchedulerJobsHandle handle of the jobs to stop
   */
  public static void stopTestSchedulerJobs(@NotNull ISchedulerJobsHandle inSchedulerJobsHandle) {
    LogUtils.forceLogAtInfo(LOGGER, String.format("stopping quartz jobs(%s)", inSchedulerJobsHandle));
    for (Map.Entry<String, QuartzJobDetail> schedulerJobEntry : inSchedulerJobsHandle.getScheduleJobMap().entrySet()) {
      final QuartzJobDetail quartzJobDetail = schedulerJobEntry.getValue();
      // Jobs that are no longer scheduled are skipped without logging.
      if (quartzJobDetail.isJobScheduled()) {
        boolean jobDeleted;
        Exception jobException;
        // Delete failures are logged, not thrown. Every job in the map therefore gets a delete
        // attempt and this method never fails on a delete.
        try {
          jobDeleted = quartzJobDetail.deleteJob();
          jobException = null;
        } catch (Exception deleteJobException) {
          jobDeleted = false;
          jobException = deleteJobException;
        }
        // A false return without an exception is logged with "unknown reason".
        if (!jobDeleted) {
          String reason = jobException != null ? String.format("exception(%s)", jobException.getMessage()) : "unknown reason";
          String message = String.format("schedulerJob(%s) has not been deleted due to %s", schedulerJobEntry.getKey(), reason);
          if (jobException != null) {
            LOGGER.error(message, jobException);
          } else {
            LOGGER.error(message);
          }
        }
      }
    }
  }

  /**
   * Assumes an active session and thread user context. Loads the strategy and data provider files
   * into problem definitions. Used to load code snippets from
   * test-time resources directly into the problem-definition tables.
   *
   * @param inStrategyFile Groovy snippet for the strategy
   * @param inDataProviderFile Groovy snippet for the data provider
   * @param inProblemName general alphanumeric name for the problem (doesn't have to match groovy snippets' names)
   * @param inProblemTypeSolution fully qualified classpath of the Java problem-solution object
   * @param inProblemTypeContext fully qualified classpath of the Java problem-context object
   * @return the loaded problem solution
   */
  @NotNull
  public static ProblemSolution loadProblemDefinitionInActiveSession(@NotNull File inStrategyFile,
                                                                     @NotNull File inDataProviderFile,
                                                                     @NotNull String inProblemName,
                                                                     @NotNull String inProblemTypeSolution,
                                                                     @Nullable String inProblemTypeContext) throws BizViolation {
    // Same load with no config provider snippet.
    return loadProblemDefinitionInActiveSession(inStrategyFile, inDataProviderFile, null, inProblemName, inProblemTypeSolution, inProblemTypeContext);
  }

  /**
   * Assumes an active session and thread user context. Loads the strategy, data provider and config provider files
   * into problem definitions. Used to load code snippets from
   * test-time resources directly into the problem-definition tables.
   *
   * @param inStrategyFile Groovy snippet for the strategy
   * @param inDataProviderFile Groovy snippet for the data provider
   * @param inConfigProviderFile optional Groovy snippet for the config provider
   * @param inProblemName general alphanumeric name for the problem (doesn't have to match groovy snippets' names)
   * @param inProblemTypeSolution fully qualified classpath of the Java problem-solution object
   * @param inProblemTypeContext fully qualified classpath of the Java problem-context object
   * @return the loaded problem solution
   */
  @NotNull
  public static ProblemSolution loadProblemDefinitionInActiveSession(@NotNull File inStrategyFile,
                                                                     @NotNull File inDataProviderFile,
                                                                     @Nullable File inConfigProviderFile,
                                                                     @NotNull String inProblemName,
                                                                     @NotNull String inProblemTypeSolution,
                                                                     @Nullable String inProblemTypeContext) throws BizViolation {
    // The config provider file is not included in this log line.
    LogUtils.forceLogAtInfo(LOGGER, String.format("loadProblemDefinitionInActiveSession(%s, %s, %s, %s, %s)", inStrategyFile, inDataProviderFile,
                                                  inProblemName, inProblemTypeSolution, inProblemTypeContext));
    final HibernateApi hibernateApi = HibernateApi.getInstance();
    UserContext userContext = ContextHelper.getThreadUserContext();
    assert userContext != null;

    // The problem type is registered under inProblemName before the problem definition is loaded
    // under the same name.
    OptimizationTestUtils.loadProblemTypeDefinition(hibernateApi, inProblemName, inProblemTypeSolution, inProblemTypeContext);
    ProblemSolution problemSolution;
    try {
      problemSolution = OptimizationTestUtils.loadProblemDefinition(userContext, hibernateApi, inStrategyFile, inDataProviderFile, inConfigProviderFile,
                                                                    inProblemName, inProblemTypeSolution, inProblemTypeContext);
    } catch (IOException ioException) {
      String errorMessage = String.format("IOException(%s)", ioException.getMessage());
      LOGGER.error(errorMessage, ioException);
      throw BizViolation.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE, ioException, null, null, new Object[]{errorMessage});
    }
    LogUtils.forceLogAtInfo(LOGGER, String.format("returning(%s)", problemSolution));
    return problemSolution;
  }

  private AutomationTestUtils() {
    // utility class
  }

  private static final Logger LOGGER = Logger.getLogger(AutomationTestUtils.class);
  /**
   * These names are also the keys of the map returned by startTestSchedulerJobs.
   */
  private static final String TEST_ASC_PROBLEM_TYPE = "ASC_SCHEDULER_TEST";
  private static final String TEST_AGV_PROBLEM_TYPE = "AGV_SCHEDULER_TEST";

  /**
   * Relative paths; they are resolved against the working directory when wrapped in File.
   */
  private static final String ASC_TEST_STRATEGY_FILE = "testdata/groovy/asc/AscSchedulerSolveStrategyForTestStub.groovy";
  private static final String ASC_TEST_DATA_PROVIDER_FILE = "testdata/groovy/asc/AscSchedulerDataProviderForTestStub.groovy";

  private static final String AGV_TEST_STRATEGY_FILE = "testdata/groovy/agv/AgvSchedulerSolveStrategyForTestStub.groovy";
  private static final String AGV_TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/AgvSchedulerDataProviderForTestStub.groovy";

  /**
   * Return Value object when job is scheduled. Holds Mapping from problem type to job.
   */
  public interface ISchedulerJobsHandle {

    /**
     * @return Gets the Map of problem types to started jobs
     */
    @NotNull
    Map<String, QuartzJobDetail> getScheduleJobMap();
  }
}
