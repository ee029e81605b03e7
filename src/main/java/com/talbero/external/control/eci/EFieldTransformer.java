package com.talbero.external.control.eci;

import com.talbero.framework.metafields.MetafieldId;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extension that transforms field values between N4 and an equipment control system.
 */
public interface EFieldTransformer {

	/**
	 * @return whether this transformer transforms the given field
	 */
	boolean isSupportedField(@NotNull MetafieldId inField);

	/**
	 * @return the transformed value of the given field
	 */
	@Nullable
	Object transform(@NotNull MetafieldId inField, @Nullable Object inValue);

	/**
	 * @return the fields this transformer transforms; or null for none
	 */
	@Nullable
	Set<MetafieldId> getSupportedFields();
}
