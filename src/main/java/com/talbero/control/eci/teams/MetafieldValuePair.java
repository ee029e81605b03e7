/*
 * Immutable pairing of a metafield id with a value that may be null, used to pass initial field
 * values to MockBusEvent.
 */
package com.talbero.control.eci.teams;

import com.talbero.framework.metafields.MetafieldId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic DTO pairing a metafield ID with a value
 * 
 *
 */
public class MetafieldValuePair {

	private final MetafieldId _metafieldId;
	private final Object _metafieldValue;
	
	public MetafieldValuePair(@NotNull MetafieldId inMetafieldId, @Nullable Object inMetafieldValue) {
		_metafieldId = inMetafieldId;
		_metafieldValue = inMetafieldValue;
	}
	
	@NotNull
	public MetafieldId getMetafieldId() {
		return _metafieldId;
	}

	@Nullable
	public Object getMetafieldValue() {
		return _metafieldValue;
	}

}
