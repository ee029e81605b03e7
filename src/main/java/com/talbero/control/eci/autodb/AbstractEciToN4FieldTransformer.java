/*
 * Base for transformers that turn CAS-side position data into N4 values, built on
 * AbstractFieldTransformer. It adds a helper that wraps a position adapter in an EciPosition. The
 * helper passes along the inherited user context and applies defaults for equipment length and CHE
 * kind.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.external.control.eci.AbstractFieldTransformer;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation for a field transformer from CAS to N4.
 * This has helper with useful methods.
 *
 */
public abstract class AbstractEciToN4FieldTransformer extends AbstractFieldTransformer {

	/**
	 * Short form for callers with no length or CHE kind: it uses the defaults of the
	 * three-argument overload.
	 */
	protected EciPosition getEciPosition(@NotNull IEciPositionAdapter inIEciPositionAdapter) {
		return getEciPosition(inIEciPositionAdapter, null, null);
	}

	protected EciPosition getEciPosition(@NotNull IEciPositionAdapter inIEciPositionAdapter, @Nullable EquipBasicLengthEnum inEquipBasicLengthEnum,
										 @Nullable CheKindEnum inCheKindEnum) {
		// A null length becomes BASIC20, so a call with no length is treated as a 20-foot basic
		// length. A null CHE kind is passed through to EciPosition unchanged.
		EquipBasicLengthEnum equipBasicLengthEnum = inEquipBasicLengthEnum == null ? EquipBasicLengthEnum.BASIC20 : inEquipBasicLengthEnum;
		return new EciPosition(getUserContext(), inIEciPositionAdapter, equipBasicLengthEnum, inCheKindEnum);
	}
}
