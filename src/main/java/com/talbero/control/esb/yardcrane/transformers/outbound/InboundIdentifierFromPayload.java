package com.talbero.control.esb.yardcrane.transformers.outbound;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * Same as {@link InboundIdentifier} but gets the TO_GKEY from the result set
 */
public class InboundIdentifierFromPayload extends AbstractTransformer {

	@SuppressWarnings("unchecked")
	@Override
	protected Object doTransform(@NotNull final Object inSrc, @NotNull final String inEnc)
			throws TransformerException {
		final Map<String, Object> results = (Map<String, Object>) inSrc;
		// String.valueOf turns a missing or null TO_GKEY into the text "null". The next check
		// filters that out, so such rows pass through unchanged.
		final String key = String.valueOf(results.get(TO_GKEY));
		if (!StringUtils.isEmpty(key) && !NULL.equals(key)) {
			// Example: TO_GKEY 42 with prefix "YC" becomes the String "YC:42".
			final String prefixedIdentifier = String.format(KEY_PREFIX_FORMAT,
					_keyPrefix, key);
			// The payload map is changed in place and returned, so it must be mutable.
			results.put(TO_GKEY, prefixedIdentifier);
		}
		return results;
	}

	private static final String NULL = "null";

	/**
	 * Prefix prepended to the key
	 */
	private String _keyPrefix;

	/**
	 * TO_GKEY is the name of the field that holds the Inbound identifier
	 */
	private static final String TO_GKEY = "TO_GKEY";

	public void setKeyPrefix(@NotNull final String inKeyPrefix) {
		this._keyPrefix = inKeyPrefix;
	}

	/**
	 * KEY_PREFIX_FORMAT aggregates the key prefix with the key found in the result set
	 */
	private static final String KEY_PREFIX_FORMAT = "%s:%s";
}
