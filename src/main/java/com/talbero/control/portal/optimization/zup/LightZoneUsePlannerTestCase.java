/*
 * JUnit 3 tests that run the zone use planner in this process through ZoneUsePlannerLightSolver,
 * once with a default solve context and once with the test configuration provider, each asserting
 * success.
 */
package com.talbero.control.portal.optimization.zup;

import com.talbero.control.portal.optimization.zup.config.ZupTestConfigProvider;
import com.talbero.optimization.portal.api.ilog.IlogUtil;

import junit.framework.TestCase;

public class LightZoneUsePlannerTestCase extends TestCase {

  @Override
  public void setUp() throws Exception {
    super.setUp();
    ZoneUsePlannerTestUtils.setLogsMoreVerbose();
    // Initialises the Ilog library before every test, ahead of the solve that each test runs.
    IlogUtil.initIlogLibrary();
    getName();
  }

  public void testRunZoneUsePlanner() throws Exception {
    new ZoneUsePlannerLightSolver(new ZoneUsePlannerSolveContext()).solve().assertSuccess();
  }

  public void testZoneUsePlannerTestConfig() throws Exception {
    ZupTestConfigProvider configProvider = ZoneUsePlannerTestUtils.getTestConfigurationProvider();
    ZoneUsePlannerSolveContext solveContext = new ZoneUsePlannerSolveContext(configProvider);
    new ZoneUsePlannerLightSolver(solveContext).solve().assertSuccess();
  }
}
