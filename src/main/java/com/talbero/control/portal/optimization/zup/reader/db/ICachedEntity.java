package com.talbero.control.portal.optimization.zup.reader.db;

import com.talbero.framework.metafields.MetafieldId;

import org.jetbrains.annotations.Nullable;

/**
 * A cached copy of some field values of an entity.
 */
public interface ICachedEntity<T>
{

	/**
	 * Returns the field value.
	 */
	@Nullable
	Object getFieldValue(MetafieldId inMetafieldId);

	/**
	 * Returns the value.
	 */
	<S> S getValue(MetafieldId inMetafieldId);

}
