/*
 * Chooses between an insert and an update endpoint by whether the message map holds a non-null
 * value under the configured gkey field name; the map itself is never modified.
 */
package com.talbero.control.esb.standard.routers;

import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GkeyDeliveryStrategy implements IEciEsbMessageDeliveryStrategy {

	public GkeyDeliveryStrategy(@NotNull String inEciMessageGkeyFieldName, @Nullable String inEsbInsertEndpoint,
	                            @Nullable String inEsbUpdateEndpoint) {
		_eciMessageGkeyFieldName = inEciMessageGkeyFieldName;
		_esbInsertEndpoint = inEsbInsertEndpoint;
		_esbUpdateEndpoint = inEsbUpdateEndpoint;
	}

	@Override
	public String toString() {
		return String.format("%s(%s,%s,%s)", super.toString(), _eciMessageGkeyFieldName, _esbInsertEndpoint,
		                     _esbUpdateEndpoint);
	}

	@Override
	@Nullable
	public String getEsbDeliveryEndpoint(@NotNull Map<String, Object> inEciMessageMap) {
		// no gkey yet means a new entity, so route to the insert endpoint
		if (inEciMessageMap.get(_eciMessageGkeyFieldName) == null) {
			// A missing key and a key mapped to null take the same branch. Either endpoint may be
			// null, which EciEsbMessageRouter then reports as an unknown delivery endpoint.
			return _esbInsertEndpoint;
		}

		return _esbUpdateEndpoint;
	}

	@NotNull
	private final String _eciMessageGkeyFieldName;
	@Nullable
	private final String _esbInsertEndpoint;
	@Nullable
	private final String _esbUpdateEndpoint;
}
