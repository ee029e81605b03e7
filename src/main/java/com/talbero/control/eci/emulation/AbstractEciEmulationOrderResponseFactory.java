package com.talbero.control.eci.emulation;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.BizFailure;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory for creating test response processors that fabricate responses to orders
 * for emulating an ECI instance and its ECS system, to enable more automatic testing
 * of ECIs in isolation.
 */
public abstract class AbstractEciEmulationOrderResponseFactory implements IEciEmulationResponseFactory
{
	//--------------------------------------------------------------------------
	/**
	 * Returns an existing ECI map processor instance for create/cancel processing of
	 * a corresponding order instance and associated jobs.
	 *
	 * @param inEciMessageMap order (create/cancel) map received by the emulator
	 * 		to be processed by a specific ECI map processor instance
	 * @return existing ECI emulation instance for the incoming order if one can be
	 * 		found, else null if none can be found
	 * @see #getEciEmulationId
	 */
	@Override
	@SuppressWarnings("unchecked")
	@Nullable
	public IEciEmulationResponse getActiveEciEmulationResponse(@NotNull Map<String, Object> inEciMessageMap)
	{
		// Returns null when no instance is registered under the ID derived from the message.
		return _eciEmulationOrderProcessorMap.get(getEciEmulationId(inEciMessageMap));
	}

	//--------------------------------------------------------------------------
	/**
	 * For an order responder, busy means it's not terminating with the incoming order
	 *
	 * @return true if handling any incoming request, else false
	 */
	@Override
	public boolean isBusy()
	{
		// Any registered instance not yet terminating makes the factory busy; an empty map means
		// not busy. Entries are only ever added, so finished instances stay registered but count
		// as idle.
		for (Map.Entry<Object, IEciEmulationResponse> responseEntry : _eciEmulationOrderProcessorMap.entrySet())
		{
			if (!responseEntry.getValue().isJobTerminating())
				return true;
		}
		return false;
	}

	//--------------------------------------------------------------------------
	/**
	 * Register the given emulation instance under the given ID.
	 *
	 * @param inEciEmulationId unique ID of the IEciEmulationResponse to register
	 * @param inEciEmulationResponse ECI order processor instance to register available
	 * 		for creating associated jobs or cancels
	 */
	protected void registerEciEmulationResponse(@NotNull Object inEciEmulationId, @NotNull IEciEmulationResponse inEciEmulationResponse)
	{
		// A second registration under the same ID fails instead of replacing the first instance.
		if (_eciEmulationOrderProcessorMap.containsKey(inEciEmulationId))
		{
			throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null
				, String.format("emulation response object(%s) is already registered", inEciEmulationId));
		}
		_eciEmulationOrderProcessorMap.put(inEciEmulationId, inEciEmulationResponse);
	}

	//--------------------------------------------------------------------------
	/**
	 * Default implementation only returns null.
	 *
	 * @return null
	 */
	@Override
	@SuppressWarnings("UnusedDeclaration")
	@Nullable
	public Map<String, Object> getReceivedOrders()
	{
		return null;
	}

	//--------------------------------------------------------------------------
	/**
	 * Map of emulation IDs to their registered ECI emulation order processor instances.
	 */
	@NotNull
	private final Map<Object, IEciEmulationResponse> _eciEmulationOrderProcessorMap = new HashMap<Object, IEciEmulationResponse>(32);
}
