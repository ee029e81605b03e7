package com.talbero.control.portal.optimization.asc;

import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.IConfigProviderOverride;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The scheduler solve context that allows for an override of the configuration. A test (or optimizer) can set up a
 * configuration provider and send that in as an override.
 */
public class AscSchedulerSolveContext extends BaseSolveContext implements IConfigProviderOverride<IAscConfigurationProvider> {

	/** The config provider override **/
	private IAscConfigurationProvider _configProviderOverride;

	public static final String OPTIONAL_SNAPSHOT_PROPERTY = "OPTIONAL_SNAPSHOT_PROPERTY";
	
	/** Serialization version */
	private static final long serialVersionUID = -628640528410384337L;

	/**
	 * Simple constructor that takes a required block gkey
	 * @param inBlockGkey - The required gkey
	 */
	public AscSchedulerSolveContext(@NotNull Serializable inBlockGkey)
	{
		// The key "EntityGkey" must match the one read in getBlockGkey.
		setProperty("EntityGkey", inBlockGkey);
	}

	/**
	 * Constructor that takes the required gkey, and optionally the config provider that you want to override the usual
	 * one.
	 * @param inBlockGkey - The gkey
	 * @param inConfigProviderOverride - The override (null by default)
	 */
	public AscSchedulerSolveContext(@NotNull Serializable inBlockGkey, IAscConfigurationProvider inConfigProviderOverride)
	{
		// Delegates so the gkey is stored under the same property as in the one-argument form.
		this(inBlockGkey);
		// A null override means the usual configuration provider is used.
		_configProviderOverride = inConfigProviderOverride;
	}
	
	/** no-arg constructor */
	public AscSchedulerSolveContext() { }

	/**
	 * Get the block gkey
	 * @return - The block gkey, or null if not set
	 */
	@Nullable
	public Serializable getBlockGkey()
	{
		// Reads the property written by the constructors; the value is null when it was never set.
		return(Serializable)getProperty("EntityGkey");
	}

	/**
	 * Sets the configuration provider override
	 * @param inConfigProvider - The configuration provider for the initial state
	 */
	@Override
	public void setConfigProviderOverride(final IAscConfigurationProvider inConfigProvider)
	{
		_configProviderOverride = inConfigProvider;
	}

	/**
	 * Get the config provider override. This is an optional method so it could return null
	 * @return - The config provider (or null if you are allowing default config provision)
	 */
	@Nullable
	@Override
	public IAscConfigurationProvider getConfigProviderOverride()
	{
		return _configProviderOverride;
	}

}
