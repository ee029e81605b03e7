package com.talbero.control.portal.optimization.zup.config;

import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.zup.calculators.IZupCalculator;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderComponent;
import com.talbero.external.optimization.AbstractConfigurationProvider;

import java.util.Collections;
import java.util.List;

/**
 * Base implementation for properties exclusive to ZoneUsePlanner.  Provides default implementations
 * for the ZoneUsePlanner specific properties.
 */
public abstract class BaseZoneUsePlannerConfigProvider extends AbstractConfigurationProvider implements IZupConfigurationProvider
{
	/**
	 * Override this method to supply additional model reader components.
	 * @return list of model reader components, empty by default
	 */
	@Override
	public List<IZupModelReaderComponent> getModelReaderComponents()
	{
		return Collections.emptyList();
	}

	@Override
	public ICalculators<IZupCalculator> getCalculators()
	{
		// The calculators are built on the first call and then cached. A null result is not
		// cached, so createCalculators runs again on the next call.
		if (_calculators == null)
		{
			_calculators = createCalculators();
		}
		return _calculators;
	}

	/**
	 * Creates calculators implementation.  Result will be cached, and only be called once.
	 *
	 * @return calculators implementation to use when solving
	 */
	protected abstract ICalculators<IZupCalculator> createCalculators();

	@Override
	public String getOutputPath()
	{
		// Returns null by default; subclasses override this to supply an output path.
		return null;
	}

	@Override
	public int getSearchEngineTimeLimitSeconds()
	{
		return 30;
	}

	@Override
	public int getSearchEngineNumWorkers()
	{
		return 2;
	}

	@Override
	public int getPeriods()
	{
		// With the default 360-second period length, 5 periods cover 1800 seconds, which is 30
		// minutes.
		return 5;
	}

	@Override
	public int getPeriodLengthInSeconds()
	{
		return 360;
	}

	@Override
	public boolean isModelLoggingEnabled()
	{
		return false;
	}

	private ICalculators<IZupCalculator> _calculators;
}
