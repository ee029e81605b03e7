/*
 * Wraps a move-kind name as an indexable object backed by the matching WiMoveKindEnum constant,
 * and uses the name string itself as both the gkey and the name key.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.move;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.EnumIndexableObjectBase;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class RgcMoveKind
		extends EnumIndexableObjectBase<WiMoveKindEnum>
		implements IRgcMoveKind {
	/**
	 * Turns any exception from WiMoveKindEnum.getEnum into an IllegalArgumentException carrying
	 * the name; it runs inside the super call, so a failed lookup stops construction before _name
	 * is set.
	 */
	protected static WiMoveKindEnum lookupEnumAndThrow(@NotNull String inName) {
		try {
			return WiMoveKindEnum.getEnum(inName);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot find enum for : " + inName);
		}
	}

	public RgcMoveKind(String inName) {
		super(lookupEnumAndThrow(inName));
		_name = inName;
	}

	protected final String _name;


	@Override
	@NotNull
	public Serializable getGkey() { return _name; }

	@Override
	@NotNull
	public String getNameKey() { return _name; }

	@Override
	public String toString() {
		return "RgcMoveKind{" +
				"_index=" + getIndex() +
				", _name='" + _name + '\'' +
				'}';
	}
}
