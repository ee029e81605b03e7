package com.talbero.control.portal.optimization.zup.config;

import com.talbero.control.portal.optimization.BasicCalculators;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.zup.ZoneUsePlannerTestUtils;
import com.talbero.control.portal.optimization.zup.calculators.IZupCalculator;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderComponent;
import com.talbero.framework.configuration.Config;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Test config provider for unit testing model component related functionality.  Gives methods to
 * test with configuration modifications.
 */
public class ZupTestConfigProvider implements IZupConfigurationProvider
{
	/**
	 * Default constructor constructs default test model configuration using {@link ZoneUsePlannerTestUtils#getDefaultConfigurationProvider()}.
	 */
	public ZupTestConfigProvider()
	{
		this(ZoneUsePlannerTestUtils.getDefaultConfigurationProvider());
	}

	public ZupTestConfigProvider(final IZupConfigurationProvider inBacking) {

		_backing = inBacking;
		// Copies the backing list, so replaceComponent and addModelReaderComponent change only
		// this provider's list and never the backing provider's list.
		_modelReaderComponents = new ArrayList<>(inBacking.getModelReaderComponents());
		// replaceCalculator acts on this wrapper rather than directly on the calculators returned
		// by the backing provider.
		_calculators = new BasicCalculators<>(_backing.getCalculators());
	}

	@Override
	public String getConfigValue(final String inKey)
	{
		return _backing.getConfigValue(inKey);
	}

	@Override
	public String getConfigValue(final Config inConfig)
	{
		return _backing.getConfigValue(inConfig);
	}

	@Override
	public void setProblemSolver(final IProblemSolver inProblemSolver)
	{
		// A second call throws. The flag is set before delegating, so the provider stays marked as
		// used even if the backing call fails.
		if (_alreadyBeenUsed)
		{
			throw new IllegalStateException(getClass().getSimpleName() + " is only designed for one time use, a new one should be created " +
					"each time we run the scheduler");
		}
		_alreadyBeenUsed = true;

		_backing.setProblemSolver(inProblemSolver);

		// The thread name is taken when the solver is set, not when setOutputPath was called. For
		// example, "build/testresults/testFoo" on thread "main" becomes
		// "build/testresults/testFoo/main". The one-time guard means this append happens only
		// once.
		setThreadName(Thread.currentThread().getName());
	}

	private void setThreadName(final String inThreadName)
	{
		// The path changes only when a String output path override exists and the append flag is
		// exactly Boolean.TRUE. setOutputPath(path, false) leaves the path as given.
		if (_overrideProperties.containsOptionalProperty(OUTPUT_PATH, String.class)
				&& Boolean.TRUE.equals(_overrideProperties.getOptionalProperty(OUTPUT_PATH_APPEND_THREAD)))
		{
			final String path = _overrideProperties.getOptionalProperty(OUTPUT_PATH) + "/" + inThreadName;
			setOverrideProperty(OUTPUT_PATH, path);
		}
	}

	@Override
	public IProblemSolver getProblemSolver()
	{
		return _backing.getProblemSolver();
	}

	@Nullable
	@Override
	public String getProviderName()
	{
		return _backing.getProviderName();
	}

	@Override
	public List<IZupModelReaderComponent> getModelReaderComponents()
	{
		return _modelReaderComponents;
	}

	@Override
	public ICalculators<IZupCalculator> getCalculators()
	{
		return _calculators;
	}

	/**
	 * Replace calculator implementation.
	 *
	 * @param inNameKey key for location in the calculator registry
	 * @param inExpectedClass class of original replacement that should be found, for type safety
	 * @param inReplacement replaces the calculator
	 */
	public <S extends IZupCalculator> void  replaceCalculator(final String inNameKey, final Class<S> inExpectedClass, final S inReplacement)
	{
		// Throws on failure, so a wrong key or class fails the test instead of quietly keeping the
		// original calculator.
		if (!_calculators.replaceCalculator(inNameKey, inExpectedClass, inReplacement))
		{
			throw new IllegalStateException("failed to replace calculator: " + inNameKey);
		}
	}

	/**
	 * @param inExpectedClass original component class that should be replaced
	 * @param inReplacement replacement for the original component, parameterized by the original class for type safety.
	 */
	public <T extends IZupModelReaderComponent> void replaceComponent(final Class<T> inExpectedClass, final T inReplacement)
	{
		// Replaces every element that is an instance of the expected class, subclasses included,
		// and keeps each element's position in the list. The iterator never revisits an element it
		// has set, so a replacement of the same class is not matched again.
		final ListIterator<IZupModelReaderComponent> it = _modelReaderComponents.listIterator();

		int modCount = 0;
		while (it.hasNext())
		{
			if (inExpectedClass.isInstance(it.next()))
			{
				it.set(inReplacement);
				LOGGER.info("replaced model reader component " + inExpectedClass + " with " + inReplacement);
				modCount++;
			}
		}

		// Throws when nothing matched, so a test cannot run with the original component by
		// mistake.
		if (modCount == 0)
		{
			throw new IllegalStateException("failed to replace component of type: " + inExpectedClass);
		}
	}

	/**
	 * Adds component after the existing components in the list.
	 *
	 * @param inComponent component to add
	 */
	public void addModelReaderComponent(final IZupModelReaderComponent inComponent)
	{
		// The component is added to this provider's copy only. It goes after the backing
		// components and after any earlier additions.
		_modelReaderComponents.add(inComponent);
	}

	@Override
	public String getOutputPath()
	{
		// The override is used only if it is stored under the expected type; otherwise the backing
		// provider's value is returned.
		if (_overrideProperties.containsOptionalProperty(OUTPUT_PATH, String.class))
		{
			return _overrideProperties.getOptionalProperty(OUTPUT_PATH);
		}

		return _backing.getOutputPath();
	}

	@Override
	public int getSearchEngineTimeLimitSeconds()
	{
		if (_overrideProperties.containsOptionalProperty(TIME_LIMIT_SECONDS, Integer.class))
		{
			return _overrideProperties.getOptionalProperty(TIME_LIMIT_SECONDS);
		}

		return _backing.getSearchEngineTimeLimitSeconds();
	}

	@Override
	public int getSearchEngineNumWorkers()
	{
		if (_overrideProperties.containsOptionalProperty(WORKER_THREAD_COUNT, Integer.class))
		{
			return _overrideProperties.getOptionalProperty(WORKER_THREAD_COUNT);
		}

		return _backing.getSearchEngineNumWorkers();
	}

	@Override
	public int getPeriods()
	{
		if (_overrideProperties.containsOptionalProperty(PERIOD_COUNT, Integer.class))
		{
			return _overrideProperties.getOptionalProperty(PERIOD_COUNT);
		}

		return _backing.getPeriods();
	}

	@Override
	public int getPeriodLengthInSeconds()
	{
		if (_overrideProperties.containsOptionalProperty(PERIOD_LENGTH_SECONDS, Integer.class))
		{
			return _overrideProperties.getOptionalProperty(PERIOD_LENGTH_SECONDS);
		}

		return _backing.getPeriodLengthInSeconds();
	}

	/**
	 * Unlike the other getters, this one consults neither the overrides nor the backing provider.
	 */
	@Override
	public boolean isModelLoggingEnabled()
	{
		// default to true for tests
		return true;
	}

	/**
	 * Set all output results of the application, such as models and JSON files, to a specific path.
	 * <p/>
	 * The properties value will have the thread name appended.
	 *
	 * @param inPath string path
	 */
	public void setOutputPath(final String inPath)
	{
		// The thread name is appended only if the path is set before setProblemSolver runs.
		// Setting it afterwards keeps the plain path.
		setOutputPath(inPath, true);
	}

	/**
	 * Set all output results of the application, such as models and JSON files, to a specific path.
	 *
	 * @param inPath string path
	 * @param inAppendThreadName on the path with the current thread name
	 */
	public void setOutputPath(final String inPath, final boolean inAppendThreadName)
	{
		// Both properties must be in place before setProblemSolver, which reads them once to build
		// the final path.
		setOverrideProperty(OUTPUT_PATH, inPath);
		setOverrideProperty(OUTPUT_PATH_APPEND_THREAD, inAppendThreadName);
	}

	/**
	 * Override the time limit value in seconds
	 *
	 * @param inLimitSeconds new time limit
	 */
	public void setSearchEngineTimeLimitSeconds(final int inLimitSeconds)
	{
		setOverrideProperty(TIME_LIMIT_SECONDS, inLimitSeconds);
	}

	/**
	 * Override the number of worker threads
	 *
	 * @param inThreadCount new worker thread count
	 */
	public void setSearchEngineNumWorkers(final int inThreadCount)
	{
		setOverrideProperty(WORKER_THREAD_COUNT, inThreadCount);
	}

	/**
	 * Optional override for number of periods
	 *
	 * @param inPeriodCount new period count
	 */
	public void setPeriodCount(final int inPeriodCount)
	{
		setOverrideProperty(PERIOD_COUNT, inPeriodCount);
	}

	/**
	 * Optional override for length of periods in seconds
	 *
	 * @param inPeriodLengthSeconds new period length
	 */
	public void setPeriodLengthSeconds(final int inPeriodLengthSeconds)
	{
		setOverrideProperty(PERIOD_LENGTH_SECONDS, inPeriodLengthSeconds);
	}

	/**
	 * Override a property value in the configuration provider and log the new value.
	 *
	 * @param inKey property key name
	 * @param inValue override property value
	 */
	private void setOverrideProperty(final String inKey, final Object inValue)
	{
		_overrideProperties.setOptionalProperty(inKey, inValue);
		LOGGER.info("override property " + inKey + ": " + inValue);
	}

	/**
	 * The getters check these overrides first and fall back to the backing provider.
	 */
	private final IOptionalProperties _overrideProperties = new BasicOptionalProperties();
	private final List<IZupModelReaderComponent> _modelReaderComponents;

	private final IZupConfigurationProvider _backing;
	private final ICalculators<IZupCalculator> _calculators;

	/**
	 * Set by the first setProblemSolver call and never reset.
	 */
	private boolean _alreadyBeenUsed;

	private static final String OUTPUT_PATH = "OUTPUT_PATH";
	private static final String OUTPUT_PATH_APPEND_THREAD = "OUTPUT_PATH_APPEND_THREAD";
	private static final String TIME_LIMIT_SECONDS = "TIME_LIMIT_SECONDS";
	private static final String WORKER_THREAD_COUNT = "WORKER_THREAD_COUNT";
	private static final String PERIOD_COUNT = "PERIOD_COUNT";
	private static final String PERIOD_LENGTH_SECONDS = "PERIOD_LENGTH_SECONDS";

	private static final Logger LOGGER = Logger.getLogger(ZupTestConfigProvider.class);
}
