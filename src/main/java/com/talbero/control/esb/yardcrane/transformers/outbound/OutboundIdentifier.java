/*
 * Undoes the "<prefix>:<key>" format built by the inbound identifier transformers: the "_toGkey"
 * entry of a result map loses its leading prefix and is stored back as a long, in the same map.
 */
package com.talbero.control.esb.yardcrane.transformers.outbound;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * See {@link InboundIdentifier}. Strips the key prefix from the _toGkey
 * identifier and stores the remaining key back as a long
 */
public class OutboundIdentifier extends AbstractTransformer {

	@SuppressWarnings("unchecked")
	@Override
	protected Object doTransform(@NotNull final Object inSrc, @NotNull final String inEnc)
			throws TransformerException {
		final Map<String,Object> results = (Map<String,Object>) inSrc;
		final String identifier = (String)results.get(TO_GKEY);
		// Null or empty identifiers leave the map unchanged.
		if (!StringUtils.isEmpty(identifier)) {
			// The prefix is read as a regular expression anchored at the start, e.g. prefix "YC"
			// turns "YC:42" into 42; leftover non-digit text makes parseLong throw
			// NumberFormatException.
			final long toGkey = Long.parseLong(
					identifier.replaceFirst(String.format("^%s:", _keyPrefix),
					""));
			results.put(TO_GKEY, toGkey);
		}
		return results;
	}

	public void setKeyPrefix(@NotNull final String inKeyPrefix) {
		this._keyPrefix = inKeyPrefix;
	}

	private String _keyPrefix;

	private static final String TO_GKEY = "_toGkey";

}
