/*
 * Static helpers shared by QC scheduler tests, with a private constructor so the class is never
 * instantiated. They run the scheduler callable on the calling thread and switch a fixed set of
 * loggers between DEBUG and WARN. Other helpers dump a model to a logger, resolve the point of
 * work for a crane, load the default configuration provider from a Groovy script, and build
 * pre-planned crane activities. printModelToLog only writes when DEBUG is enabled, so
 * setLogsMoreVerbose is what makes it print for these loggers.
 */
package com.talbero.control.business.qc;

import com.google.common.base.Throwables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CaCategoryEnum;
import com.talbero.argo.business.atoms.CaKindEnum;
import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.atoms.CaPositioningEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.jsm.JobStepManagerPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.AscSnapshotWriter;
import com.talbero.control.portal.optimization.qc.QcSchedulerCallable;
import com.talbero.control.portal.optimization.qc.QcSchedulerSolveContext;
import com.talbero.control.portal.optimization.qc.QcSchedulerTestResults;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.util.QcModelPrintStreamWriter;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.ilog.LoggerOutputStream;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class QcSchedulerTestUtils {

  private QcSchedulerTestUtils() {
  }

  public static QcSchedulerTestResults runQcScheduler(@NotNull UserContext inUserContext, @NotNull QcSchedulerSolveContext inSolveContext) throws Exception {
    // call() runs synchronously on the test thread, so any exception from the solve reaches the
    // caller directly.
    return new QcSchedulerCallable(inUserContext, inSolveContext).call();
  }

  public static List<Logger> getQcSchedulerLoggers() {
    // Both verbosity setters iterate this list, so adding a logger here changes what each of them
    // affects.
    return Arrays.asList(
        Logger.getLogger("com.talbero.external.optimization"),
        Logger.getLogger("com.talbero.control.portal.optimization.qc"),
        Logger.getLogger("com.talbero.control.business.qc"),
        Logger.getLogger("com.talbero.control.business.taskhandlers"),
        Logger.getLogger(ControlManagerPea.class),
        Logger.getLogger(AscSnapshotWriter.class),
        Logger.getLogger(JobStepManagerPea.class));
  }

  public static void setLogsMoreVerbose() {
    for (Logger logger : getQcSchedulerLoggers()) {
      logger.setLevel(Level.DEBUG);
    }
  }

  public static void setLogsLessVerbose() {
    for (Logger logger : getQcSchedulerLoggers()) {
      logger.setLevel(Level.WARN);
    }
  }

  public static void printModelToLog(IQcModel inModel, Logger inLogger) {
    // If DEBUG is off, nothing is built or written. Try-with-resources closes the PrintStream and
    // the wrapped logger stream. Failures are logged at error level and not rethrown.
    if (inLogger.isDebugEnabled()) {
      LoggerOutputStream loggerOutputStream = new LoggerOutputStream(inLogger);
      try (PrintStream ps = new PrintStream(loggerOutputStream)) {
        new QcModelPrintStreamWriter(inModel).writeTo(ps);
      } catch (Exception ex) {
        inLogger.error("exception while printing the model to logs", ex);
      }
    }
  }

  /**
   * Both lookups assert non-null with a data setup message. A missing Che or PointOfWork fails the
   * test, and a returned value is never null.
   */
  public static PointOfWork resolveQcPowForChe(Serializable inQcCheGkey) {
    Che che = Che.hydrate(inQcCheGkey);
    Assert.assertNotNull("Data setup error, no Che found for gkey =" + inQcCheGkey, che);

    PointOfWork pow = PointOfWork.findPowByChe(che);
    Assert.assertNotNull("Data setup error, no PointOfWork found for Che =" + che.getCheShortName(), pow);

    return pow;
  }

  public static IQcSchedulerConfigurationProvider getDefaultConfigProvider() {
    try {
      return (IQcSchedulerConfigurationProvider) ArgoTestUtil.createGroovyClassInstance("extension/system/qc/QcSchedulerConfigurationProvider.groovy");
    } catch (Exception ex) {
      // Throwables.propagate always throws, rethrowing unchecked exceptions and errors as they are
      // and wrapping checked ones in RuntimeException, so the return below is never reached.
      Throwables.propagate(ex);
    }
    return null;
  }

  public static CraneActivity createCraneActivity(WorkQueue inWq, CaPositioningEnum inPositioningEnum, int inStartSeconds, Long inDurationSeconds) {
    // The start is now plus inStartSeconds. For example, -30 gives a time 30 seconds in the past,
    // and the check below marks it CLERK_STARTED.
    Date startTime = DateUtils.addSeconds(new Date(), inStartSeconds);
    // FIXED_START positions the activity by the work queue's first related shift pkey. Every other
    // positioning uses the work queue's own pkey.
    Long pkey = CaPositioningEnum.FIXED_START.equals(inPositioningEnum)?inWq.getWqFirstRelatedShift().getWorkshiftPkey() : inWq.getWqPkey();
    CraneActivity ca = CraneActivity.create(
        ContextHelper.getThreadYard(),
        inPositioningEnum,
        CaPlanStatusEnum.PRE_PLANNED,
        CaKindEnum.USER_DEFINED,
        CaCategoryEnum.NON_TERMINAL,
        null);
    ca.setCraneactivityUserDefined("Test activity#"+inWq.getWqName());
    ca.setCraneactivityAbsoluteStartTime(startTime);
    // The duration is given in seconds and stored in milliseconds, so 60 becomes 60000. A null
    // inDurationSeconds throws NullPointerException when unboxed.
    ca.setCraneactivityDuration(inDurationSeconds * 1000L);
    ca.setCraneactivityPositioningObjPkey(pkey);
    if (inStartSeconds < 0) {
      ca.setCraneactivityPlanStatusEnum(CaPlanStatusEnum.CLERK_STARTED);
    }
    return ca;
  }
}
