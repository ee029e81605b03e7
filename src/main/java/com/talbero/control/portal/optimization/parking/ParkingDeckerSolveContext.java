/*
 * Carries the inputs of one parking decker solve as named properties in the base solve context:
 * the AGV key, the candidate destination bin keys, the drive-time manager bean id, and up to four
 * optional values. It also holds a configuration provider override in a plain field. The
 * constructors write the properties once. The getters read them back by the same keys and cast
 * them, so a value stored under a wrong type only fails when it is read.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.control.portal.parking.IParkingDeckerConfigurationProvider;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.IConfigProviderOverride;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains arguments from a client for the parking decker problem.
 */
public class ParkingDeckerSolveContext extends BaseSolveContext implements IConfigProviderOverride<IParkingDeckerConfigurationProvider> {

	/**
	 * These public keys serve two purposes: they name entries in the caller's IOptionalProperties,
	 * and they name the stored properties. Callers must use the same strings.
	 */
	public static final String CHECK_CURRENT_LOCATION = "checkCurrentLocation";
	public static final String IS_PARALLEL_BUFFER_REPOSITION_REQUEST = "isParallelBufferRepositionRequest";

	private static final String AGV_GKEY = "agvGKey";
	private static final String DEST_BIN_KEYS = "destBinKeys";
	private static final String DTM_BEAN_ID = "dtmBeanId";
	public static final String BATTERY_LANE_PREF_VALUES = "batteryLanePrefValues";
	public static final String IS_MAINTENANCE_REQUEST = "isMaintenanceRequest";
	public static final String IS_CHARGE_REQUEST = "isChargeRequest";
	/**
	 * Uses the live drive-time manager bean id and copies no optional properties.
	 */
	public ParkingDeckerSolveContext(@NotNull Serializable inAgvKey,
														 @NotNull List<Serializable> inDestBinKeys)
	{
		this(inAgvKey, inDestBinKeys, LIVE_DRIVE_TIME_MANAGER_BEAN_ID);
	}

	public ParkingDeckerSolveContext(@NotNull Serializable inAgvKey,
														 @NotNull List<Serializable> inDestBinKeys,
														 @NotNull String inDtmBeanId)
	{
		setProperty(AGV_GKEY, inAgvKey);
		setProperty(DEST_BIN_KEYS, inDestBinKeys);
		setProperty(DTM_BEAN_ID, inDtmBeanId);

	}

	/**
	 * Uses the live bean id but still copies any optional properties.
	 */
	public ParkingDeckerSolveContext(@NotNull Serializable inAgvKey, @NotNull List<Serializable> inDestBinKeys,
			@Nullable IOptionalProperties inParkingOptionalProperties) {
		this(inAgvKey, inDestBinKeys, LIVE_DRIVE_TIME_MANAGER_BEAN_ID, inParkingOptionalProperties);
	}

	public ParkingDeckerSolveContext(@NotNull Serializable inAgvKey, @NotNull List<Serializable> inDestBinKeys,
	                                 @NotNull String inDtmBeanId, @Nullable IOptionalProperties inParkingOptionalProperties) {
		setProperty(AGV_GKEY, inAgvKey);
		setProperty(DEST_BIN_KEYS, inDestBinKeys);
		setProperty(DTM_BEAN_ID, inDtmBeanId);

		// A null optional set leaves every optional key unset. The flag getters then return false,
		// and getBatteryLanePrefValues returns null.
		if (inParkingOptionalProperties != null) {
			// A key is copied only when containsOptionalProperty reports it for the expected
			// class: List for lane preferences, Boolean for the three flags. Keys of any other
			// class are not copied.
			if (inParkingOptionalProperties.containsOptionalProperty(BATTERY_LANE_PREF_VALUES, List.class)) {
				setProperty(BATTERY_LANE_PREF_VALUES, inParkingOptionalProperties.getOptionalProperty(BATTERY_LANE_PREF_VALUES));
			}
			if (inParkingOptionalProperties.containsOptionalProperty(IS_CHARGE_REQUEST, Boolean.class)) {
				setProperty(IS_CHARGE_REQUEST, inParkingOptionalProperties.getOptionalProperty(IS_CHARGE_REQUEST));
			}
			if (inParkingOptionalProperties.containsOptionalProperty(CHECK_CURRENT_LOCATION, Boolean.class)) {
				setProperty(CHECK_CURRENT_LOCATION, inParkingOptionalProperties.getOptionalProperty(CHECK_CURRENT_LOCATION));
			}
			if (inParkingOptionalProperties.containsOptionalProperty(IS_PARALLEL_BUFFER_REPOSITION_REQUEST, Boolean.class)) {
				setProperty(IS_PARALLEL_BUFFER_REPOSITION_REQUEST, inParkingOptionalProperties.getOptionalProperty(IS_PARALLEL_BUFFER_REPOSITION_REQUEST));
			}
		}
	}

	public Serializable getAgvKey() {
		return (Serializable) getProperty(AGV_GKEY);
	}

	public List<Serializable> getDestBinKeys() {
		return (List<Serializable>) getProperty(DEST_BIN_KEYS);
	}

	public String getDtmBeanId() {
		return (String) getProperty(DTM_BEAN_ID);
	}

	/**
	 * Returns the stored value uncast. This is the List copied from the optional properties, or
	 * null when none was supplied.
	 */
	public Object getBatteryLanePrefValues() {
		return getProperty(BATTERY_LANE_PREF_VALUES);
	}

	/**
	 * Boolean.TRUE.equals turns an absent or null property into false instead of throwing on
	 * unboxing.
	 */
	public boolean getIsChargeRequest() {
		return Boolean.TRUE.equals(getProperty(IS_CHARGE_REQUEST));
	}

	public boolean shouldCheckCurrentLoc() {
		return Boolean.TRUE.equals(getProperty(CHECK_CURRENT_LOCATION));
	}

	/**
	 * This static is initialised when the class is loaded. It is therefore set before any
	 * constructor reads it, even though it is declared after them.
	 */
	private static String LIVE_DRIVE_TIME_MANAGER_BEAN_ID = "driveTimeManager";

	/**
	 * Lives outside the property map. It stays null until setConfigProviderOverride is called.
	 */
	private IParkingDeckerConfigurationProvider _configProviderOverride;

	@Override
	public void setConfigProviderOverride(IParkingDeckerConfigurationProvider inConfigProvider) {
		_configProviderOverride = inConfigProvider;
	}

	@Override
	public IParkingDeckerConfigurationProvider getConfigProviderOverride() {
		// Returns null unless an override was set on this instance.
		return _configProviderOverride;
	}
}
