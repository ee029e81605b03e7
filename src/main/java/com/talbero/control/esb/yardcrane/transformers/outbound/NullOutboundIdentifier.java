/*
 * Marks a result map as having no inbound identifier by setting its TO_GKEY entry to null, then
 * returns the same map, changed in place.
 */
package com.talbero.control.esb.yardcrane.transformers.outbound;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * Sets the TO_GKEY to null
 *
 * @see OutboundIdentifier
 */
public class NullOutboundIdentifier extends AbstractTransformer {
	@SuppressWarnings("unchecked")
	@Override
	protected Object doTransform(@NotNull final Object inSrc, @NotNull final String inEnc)
			throws TransformerException {
		// The payload must be a mutable Map whose implementation allows null values; any other
		// payload type fails this cast.
		final Map<String, Object> results = (Map<String,Object>) inSrc;
		results.put(TO_GKEY, null);
		return results;
	}
	private static final String TO_GKEY = "TO_GKEY";
}
