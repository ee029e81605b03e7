/*
 * Static helpers for tests that drive the zone use planner. They raise or lower log4j levels for
 * the planner's loggers, load the default configuration provider from a Groovy script or build a
 * ZupTestConfigProvider, and run the planner synchronously. Each runZoneUsePlanner overload builds
 * a ZoneUsePlannerSolveContext, calls the ZoneUsePlannerCallable on the current thread and asserts
 * success on the returned results before handing them back. A failed solve therefore surfaces as
 * an exception rather than as a result.
 */
package com.talbero.control.portal.optimization.zup;

import com.google.common.collect.Lists;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.config.ZupTestConfigProvider;
import com.talbero.framework.portal.UserContext;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ZoneUsePlannerTestUtils extends ZoneUsePlannerUtils {
  
  private ZoneUsePlannerTestUtils() {
  }
  
  public static void setLogsMoreVerbose() {
    // Setting a level on the package logger also governs any logger below it that has no level of
    // its own, through log4j's name hierarchy.
    for (String path : LOGGING_PATHS) {
      Logger.getLogger(path).setLevel(Level.TRACE);
    }
  }

  public static void setLogsLessVerbose() {
    for (String path : LOGGING_PATHS) {
      Logger.getLogger(path).setLevel(Level.WARN);
    }
  }

  public static IZupConfigurationProvider getDefaultConfigurationProvider() {
    // Any failure, including a ClassCastException when the script's class is not an
    // IZupConfigurationProvider, is rethrown wrapped in an unchecked RuntimeException.
    try {
      return (IZupConfigurationProvider) ArgoTestUtil.createGroovyClassInstance(DEFAULT_CONFIG_PROVIDER_PATH);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static ZupTestConfigProvider getTestConfigurationProvider() {
    return new ZupTestConfigProvider();
  }

  public static ZoneUsePlannerTestResults runZoneUsePlanner(
          UserContext inUserContext,
          ZoneUsePlannerSolveContext inSolveContext) throws Exception {

    ZoneUsePlannerTestResults results = createZoneUsePlannerCallable(inUserContext, inSolveContext).call();
    results.assertSuccess();
    return results;
  }

  public static ZoneUsePlannerTestResults runZoneUsePlanner(
          UserContext inUserContext) throws Exception {

    // A context made with the no-argument constructor carries a null configuration override.
    return runZoneUsePlanner(inUserContext, new ZoneUsePlannerSolveContext());
  }

  public static ZoneUsePlannerTestResults runZoneUsePlanner(
          UserContext inUserContext,
          IZupConfigurationProvider inConfigProvider) throws Exception {

    return runZoneUsePlanner(inUserContext, new ZoneUsePlannerSolveContext(inConfigProvider));
  }

  public static Callable<ZoneUsePlannerTestResults> createZoneUsePlannerCallable(
          UserContext inUserContext,
          ZoneUsePlannerSolveContext inSolveContext) {

    return new ZoneUsePlannerCallable(inUserContext, inSolveContext);
  }

  static final List<String> LOGGING_PATHS = Lists.newArrayList(
          "com.talbero.control.portal.optimization.zup",
          "com.talbero.external.optimization.ZoneUsePlannerConfigProvider",
          "com.talbero.external.optimization.ZoneUsePlannerDataProvider",
          "com.talbero.external.optimization.ZoneUsePlannerSolveStatusHandler",
          "com.talbero.external.optimization.ZoneUsePlannerSolveStrategy");

  static final String DEFAULT_CONFIG_PROVIDER_PATH = "extension/system/zup/ZoneUsePlannerConfigProvider.groovy";

}
