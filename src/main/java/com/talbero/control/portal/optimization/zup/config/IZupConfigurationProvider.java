package com.talbero.control.portal.optimization.zup.config;

import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.zup.calculators.IZupCalculator;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderComponent;
import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.util.List;

/**
 * The settings of the zone use planner: reader components, calculators, search limits and periods.
 */
public interface IZupConfigurationProvider extends IConfigurationProvider
{

	/**
	 * Returns the model reader components.
	 */
	List<IZupModelReaderComponent> getModelReaderComponents();

	/**
	 * Returns the calculators.
	 */
	ICalculators<IZupCalculator> getCalculators();

	/**
	 * Returns the output path.
	 */
	String getOutputPath();

	/**
	 * Returns the search engine time limit seconds.
	 */
	int getSearchEngineTimeLimitSeconds();

	/**
	 * Returns the search engine num workers.
	 */
	int getSearchEngineNumWorkers();

	/**
	 * Returns the periods.
	 */
	int getPeriods();

	/**
	 * Returns the period length in seconds.
	 */
	int getPeriodLengthInSeconds();

	/**
	 * Returns the model logging enabled flag.
	 */
	boolean isModelLoggingEnabled();

}
