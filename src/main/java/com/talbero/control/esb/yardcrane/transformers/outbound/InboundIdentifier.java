package com.talbero.control.esb.yardcrane.transformers.outbound;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Builds the inbound identifier from the key returned by a database insert.
 * <p/>
 * The identifier is a String (to avoid losing precision) formatted with the following syntax:
 * "&lt;key prefix&gt;:&lt;generated key&gt;". When no key was generated, null is returned.
 */
public class InboundIdentifier extends AbstractTransformer {

	@Override
	protected Object doTransform(@NotNull final Object inSrc, @NotNull final String inEnc)
			throws TransformerException {
		// The payload must be a KeyHolder. Spring's getKey() throws when the insert produced more
		// than one key.
		final KeyHolder keyHolder = (KeyHolder) inSrc;
		final Number key = keyHolder.getKey();
		// The string is built before the null check. With a null key it would read
		// "<prefix>:null", but it is discarded. Example: prefix "YC" and key 42 give "YC:42".
		final String formattedKey = String.format(KEY_PREFIX_FORMAT, _keyPrefix, key);
		return key == null ? null : formattedKey;
	}

	/**
	 * If the prefix is never set, it formats as "null", giving "null:42".
	 */
	public void setKeyPrefix(@NotNull final String inKeyPrefix) {
		this._keyPrefix = inKeyPrefix;
	}

	/**
	 * Prefix prepended to the generated key
	 */
	private String _keyPrefix;

	/**
	 * TO_GKEY is the name of the field that holds the Inbound identifier
	 */
	private static final String TO_GKEY = "TO_GKEY";

	final static Logger LOGGER_II = Logger.getLogger(InboundIdentifier.class);

	/**
	 * KEY_PREFIX_FORMAT aggregates the key prefix with the key returned from the DB insert action
	 */
	private static final String KEY_PREFIX_FORMAT = "%s:%s";
}
