/*
 * Names an ASC operation type whose name must equal the value of one of the string constants
 * declared in IAscOperationType, which is checked by reflection at construction. The name serves
 * as both gkey and name key. An optional list of job step states records which states the type
 * supports.
 */
package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BasicAscOperationType extends AbstractIndexableObject implements IAscOperationType {

	public BasicAscOperationType(@NotNull String inName) {
		checkNameAndThrow(inName);
		_name = inName;
	}

	public BasicAscOperationType(@NotNull String inName, @NotNull List<CheJobStepStateEnum> inSupportableEnums) {
		this(inName);
		_supportedEnums.addAll(inSupportableEnums);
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
		return "BasicAscOperationType{" +
				"_index=" + getIndex() +
				", _name='" + _name + '\'' +
				'}';
	}

	@Override
	@NotNull
	public boolean doesSupportEnum(CheJobStepStateEnum inEnum) {
		return _supportedEnums.contains(inEnum);
	}

	/**
	 * Reads each declared field of IAscOperationType as a static String and returns on the first
	 * value equal to the name. If a field cannot be read, the scan stops. A name with no match, or
	 * one not yet matched when the scan stops, ends in IllegalArgumentException.
	 */
	protected static void checkNameAndThrow(@NotNull String inName) {
		for (Field f : IAscOperationType.class.getDeclaredFields()) {
			try {
				String value = (String)f.get(null);
				if (inName.equals(value)) {
					return;
				}
			} catch (IllegalAccessException e) {
				LOGGER.trace(inName + " is an unknown ASC Operation Type", e);
				break;
			}
		}
		throw new IllegalArgumentException("invalid name for move operation type: " + inName);
	}

	private final String _name;
	/**
	 * Filled only by the two-argument constructor. When it is empty, doesSupportEnum returns false
	 * for every state.
	 */
	private final List<CheJobStepStateEnum> _supportedEnums = new ArrayList<>();
	private static final Logger LOGGER = Logger.getLogger(BasicAscOperationType.class);
}
