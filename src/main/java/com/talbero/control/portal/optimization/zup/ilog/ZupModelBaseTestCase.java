package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.control.portal.optimization.zup.ZoneUsePlannerLightSolver;
import com.talbero.control.portal.optimization.zup.ZoneUsePlannerSolveContext;
import com.talbero.control.portal.optimization.zup.ZoneUsePlannerTestUtils;
import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.config.ZupTestConfigProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.framework.util.time.CodeTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;

/**
 * Base test case for Zone Use Planner model tests.
 * <p/>
 * Provides convenience methods for getting a light solver and an output location for logs.
 */
public abstract class ZupModelBaseTestCase
{
	@Before
	public void setUp()
	{
		_ct.report("Test " + _name.getMethodName() + " starts");
	}

	@After
	public void tearDown()
	{
		_ct.report("Test " + _name.getMethodName() + " completed");
	}

	/**
	 * Convenience method for getting a light solver instance and loading the model.
	 *
	 * @param inModel model to test
	 * @return light solver ready to solve
	 */
	protected ZoneUsePlannerLightSolver getLightSolver(final IZupModel inModel)
	{
		// Passing null leaves the context without a configuration provider override.
		return getLightSolver(inModel, null);
	}

	/**
	 * Convenience method for getting a light solver instance and loading the model.
	 * <p/>
	 * Override the configuration provider used.
	 *
	 * @param inModel model to test
	 * @param inConfigProvider configuration provider override
	 * @return light solver ready to solve
	 */
	protected ZoneUsePlannerLightSolver getLightSolver(final IZupModel inModel, final IZupConfigurationProvider inConfigProvider)
	{
		final ZoneUsePlannerSolveContext context = new ZoneUsePlannerSolveContext();
		// The model reaches the solver only through the context, under this key.
		context.setProperty("ZUPMODEL", inModel);

		// The override is set only when one is given; otherwise the context keeps its own
		// provider.
		if (inConfigProvider != null)
		{
			context.setConfigProviderOverride(inConfigProvider);
		}

		final ZoneUsePlannerLightSolver solver = new ZoneUsePlannerLightSolver(context);
		// Every solver built here uses the same Groovy test data provider.
		solver.setDataProviderPath(DATA_PROVIDER);
		return solver;
	}

	/**
	 * Convenience method for getting a configuration provider.  Sets the output path location.
	 *
	 * @return test configuration provider writing to a per-test output path
	 */
	protected ZupTestConfigProvider getConfigProvider()
	{
		final ZupTestConfigProvider configProvider = ZoneUsePlannerTestUtils.getTestConfigurationProvider();
		// Each test method writes to its own directory. Because the thread name is appended when
		// the solver is set, the final path is, for example, "build/testresults/testFoo/main".
		configProvider.setOutputPath("build/testresults/" + _name.getMethodName());
		return configProvider;
	}

	@Rule
	public TestName _name = new TestName();
	protected static CodeTimer _ct;

	private static final String DATA_PROVIDER = "/testdata/groovy/zoneuseplanner/ZupBasicTestDataProvider.groovy";
}
