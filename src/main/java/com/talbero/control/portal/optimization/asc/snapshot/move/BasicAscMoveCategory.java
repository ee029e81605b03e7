/*
 * Names a move category. The single name serves as both gkey and name key, so two categories with
 * the same name share a gkey.
 */
package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class BasicAscMoveCategory extends AbstractIndexableObjectWithProperties implements IAscMoveCategory {
	public static final String CHE_INSTRUCTION_TYPE_ENUM = "CHE_INSTRUCTION_TYPE_ENUM";

	private final String _name;

	public BasicAscMoveCategory(final String inName) {
		this._name = inName;
	}

	@Override
	@NotNull
	public Serializable getGkey() {
		return _name;
	}

	@Override
	@NotNull
	public String getNameKey() {
		return _name;
	}

	@Override
	public String toString() {
		// The index comes from the superclass and is shown next to the name.
		return "BasicAscMoveCategory{" +
				"_index=" + getIndex() +
				", _name='" + _name + '\'' +
				'}';
	}
}
