package com.talbero.control.esb.standard.routers;

import com.talbero.control.eci.api.IEciMessageMapToStringTransformer;
import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transformation cascade used to route an ECI message based on its contents. The first transformer resolving to a
 * non-null endpoint address wins; if none resolves, no endpoint (null) is returned.
 */
public class ContentsDeliveryStrategy implements IEciEsbMessageDeliveryStrategy {

	/**
	 * With no transformers the cascade is empty and getEsbDeliveryEndpoint always returns null.
	 */
	public ContentsDeliveryStrategy() {
		this(Collections.<IEciMessageMapToStringTransformer>emptyList());
	}

	public ContentsDeliveryStrategy(@NotNull Collection<IEciMessageMapToStringTransformer> inIEciMessageMapToStringTransformers) {
		// Copied, so later changes to the caller's collection do not alter routing. The
		// collection's iteration order sets the priority of the cascade.
		_routingEntries = new LinkedList<IEciMessageMapToStringTransformer>(inIEciMessageMapToStringTransformers);
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", super.toString(), _routingEntries);
	}

	@Override
	@Nullable
	public String getEsbDeliveryEndpoint(@NotNull Map<String, Object> inEciMessageMap) {
		// The first non-null address returned stops the search, so later transformers are not
		// asked.
		for (IEciMessageMapToStringTransformer routingEntry : _routingEntries) {
			final String endpointAddress = routingEntry.getStringValueForEciMessageMap(inEciMessageMap);
			if (endpointAddress == null) {
				continue;
			}

			return endpointAddress;
		}

		return null;
	}

	private final Collection<IEciMessageMapToStringTransformer> _routingEntries;
}
