/*
 * Chooses an ESB endpoint for an ECI message by checking the message against an ordered list of
 * routing entries, each pairing field keys with expected values. The first entry whose values all
 * match supplies the endpoint, and null is returned when none matches. Entries are added through a
 * builder method that returns this for chaining.
 */
package com.talbero.control.eci.teams;

import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeamsMessageContentsDeliveryStrategy implements IEciEsbMessageDeliveryStrategy
{
	private final List<IRoutingEntry> _routingList = new LinkedList<>();

	@Nullable
	@Override
	public String getEsbDeliveryEndpoint(@NotNull final Map<String, Object> inEciMessageMap)
	{
		for (IRoutingEntry routingEntry : _routingList)
		{
			if (routingEntry.isMatch(inEciMessageMap))
				return routingEntry.getEndpointAddress();
		}
		return null;
	}

	public TeamsMessageContentsDeliveryStrategy addContentMatcherRoutingEntry(@NotNull final String inDeliveryEndpointAddress, @NotNull final String[] inFieldKeys, @NotNull final Object[] inFieldValues)
	{
		// This check runs only when Java assertions are enabled, and the arrays are kept as passed
		// rather than copied.
		assert (inFieldKeys.length == inFieldValues.length);
		_routingList.add(new IRoutingEntry()
		{
			@Override
			public boolean isMatch(@NotNull final Map<String, Object> inEciMessageMap)
			{
				// Collects the message's values in key order, with a missing key giving null, then
				// compares them element by element using equals; STATUS UP matches UP, but an
				// Integer 1 would not match a Long 1.
				List<Object> valueList = new ArrayList<>(inFieldValues.length);
				for (String fieldKey : inFieldKeys)
				{
					valueList.add(inEciMessageMap.get(fieldKey));
				}
				return valueList.equals(Arrays.asList(inFieldValues));
			}

			@Override
			public String getEndpointAddress()
			{
				return inDeliveryEndpointAddress;
			}
		});

		return this;
	}

	private interface IRoutingEntry
	{
		boolean isMatch(@NotNull Map<String, Object> inEciMessageMap);

		String getEndpointAddress();
	}
}
