/*
 * Wraps a horizontal transfer type enum together with its name key, which is the value of the
 * matching string constant declared in ITransferType. The constructor first resolves the enum from
 * the given name, then looks up the constant named after that enum. As a result, the stored name
 * is always such a constant value, whichever form the caller passed. Whether the type is async or
 * sync is decided by that name's prefix.
 */
package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

public class BasicTransferType extends AbstractIndexableObject implements ITransferType {

	/**
	 * Accepts either an enum name directly or the value of an ITransferType constant. In the
	 * second case, the constant's field name is used as the enum name. For a constant X = "x",
	 * both "X" and "x" resolve to the enum named X, provided that enum exists. Unreadable fields
	 * raise RuntimeException, and unknown names raise IllegalArgumentException.
	 */
	protected static ControlHorizTransferTypeEnum lookupEnumAndThrow(@NotNull String inName) {
		ControlHorizTransferTypeEnum myEnum = ControlHorizTransferTypeEnum.getEnum(inName);
		if( myEnum != null ){
			return myEnum;
		}
		for (Field f : ITransferType.class.getDeclaredFields()) {
			try {
				String value = (String)f.get(null);
				if (inName.equals(value)) {
					String fieldName = f.getName();
					myEnum = ControlHorizTransferTypeEnum.getEnum(fieldName);
					if( myEnum == null ){
						throw new IllegalArgumentException("cannot find enum for transfer type: " + fieldName);
					}
					return myEnum;
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException("while accessing " + inName, e);
			}
		}
		throw new IllegalArgumentException("invalid name for transfer type: " + inName);
	}

	/**
	 * Works in the inverse direction: finds the field whose name equals the enum's name and
	 * returns that field's value. An enum without a like-named constant therefore fails here, even
	 * if lookupEnumAndThrow accepted it.
	 */
	protected static String findNameKeyForEnum(@NotNull ControlHorizTransferTypeEnum inEnum) {
		for (Field f : ITransferType.class.getDeclaredFields()) {
			try {
				String value = (String)f.get(null);
				String fieldName = f.getName();
				if(fieldName.equals(inEnum.getName())){
					return value;
				}
			} catch (IllegalAccessException e) {
				break;
			}
		}
		throw new IllegalArgumentException("cannot find namekey for transfer type: " + inEnum);
	}

	public BasicTransferType(String inName) {
		_transferTypeEnum = lookupEnumAndThrow(inName);
		// Must run after the enum lookup, since it depends on the resolved enum. For input "X" in
		// the example above, _name becomes "x".
		_name = findNameKeyForEnum(_transferTypeEnum);
	}

	@Override
	@NotNull
	public ControlHorizTransferTypeEnum getEnum() {
		return _transferTypeEnum;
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
	public boolean isAsync() {
		// Any name not starting with "Async" counts as sync.
		return _name.startsWith("Async");
	}

	@Override
	public boolean isSync() {
		return !isAsync();
	}

	@Override
	public String toString() {
		return "BasicTransferType{" +
				"_index=" + getIndex() +
				", _name='" + _name + '\'' +
				", _transferTypeEnum=" + _transferTypeEnum +
				'}';
	}

	private final String _name;
	private final ControlHorizTransferTypeEnum _transferTypeEnum;
}
