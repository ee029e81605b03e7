package com.talbero.control.portal.optimization.rtg.config;

import com.talbero.control.business.rtg.reader.IRtgDataProviderComponent;
import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.util.List;

/**
 * Combines the generic configuration provider with the RTG strategy options, so one object serves
 * as both.
 */
public interface IRtgSequencerConfigProvider extends IConfigurationProvider, IRtgConfigStrategy {

	/**
	 * Gets the components initialized for this particular problem. 1.  Initialize
	 * the data provider components and insert them into the list
	 * 2.  Provide the list to the DataSources
	 * <p/>
	 * Insertion of "checker" and "debugger" components are possible using this method
	 *
	 * @return data provider components
	 */
	List<IRtgDataProviderComponent> getDataProviderComponents();

	/**
	 * @return ASCDRT parameter to be used in solver
	 */
	int getAscdrtParameter();

	/**
	 * Indicates if gantries can be laden during sequencing.
	 *
	 * @return true if allowed else false
	 */
	boolean isLadenGantryAllowed();

	/**
	 * Indicates if corresponding split for inbound moves should be requested
	 * asynchronously from users if RTG initiated reshuffle gets created.
	 *
	 * @return true or false
	 */
	boolean isAsyncSplittingUsedInbound();

	/**
	 * Indicates if dispatch is allowed for loop ecns in some transfer zone in current solver run.
	 *
	 * @return true if dispatch is allowed else false
	 */
	boolean isDispatchAllowedForTruckInTz();

	/**
	 * @return true if ordering of iterations is stored in cache
	 */
	boolean isPersistentOrderingEnabled();

	String getActiveStrategyName();

	String getActiveProfileName();

	long getVesselLoadEmtDifferenceThreshold();

	long getVesselDischEmtDifferenceThreshold();

	/**
	 * The units are not fixed here. RtgSequencerTestConfigProvider returns this in milliseconds: 5
	 * * 60 * 1000 = 300,000.
	 */
	long getItvArrivalDifferenceThreshold();

	/**
	 * RtgSequencerTestConfigProvider returns this in milliseconds: 1 * 60 * 1000 = 60,000.
	 */
	long getRoadTruckArrivalDifferenceThreshold();
}
