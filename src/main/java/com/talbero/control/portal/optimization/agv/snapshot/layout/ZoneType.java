/*
 * Wraps a zone type name that must match the value of a static String field declared on IZoneType,
 * and uses that name as both gkey and name key. A static block walks those fields once when the
 * class loads, filling ZONE_TYPES with one instance per value.
 */
package com.talbero.control.portal.optimization.agv.snapshot.layout;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.model.IZoneType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ZoneType extends AbstractIndexableObject implements IZoneType {

	protected static void checkNameAndThrow(@NotNull String inName) {
		// Each field is read statically with get(null); an IllegalAccessException ends the scan,
		// so the method throws.
		for (Field f : IZoneType.class.getDeclaredFields()) {
			try {
				String value = (String) f.get(null);
				if (!inName.equals(value)) {
					continue;
				}
				return;
			} catch (IllegalAccessException e) {
				break;
			}
		}
		throw new IllegalArgumentException("invalid name for Zone Type: " + inName);
	}

	public ZoneType(String inName) {
		// An unknown name throws IllegalArgumentException before any field is set.
		checkNameAndThrow(inName);
		_name = inName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotNull
	public Serializable getGkey() {
		return _name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotNull
	public String getNameKey() {
		return _name;
	}

	@Override
	public String toString() {
		return "ZoneType{" +
				"_index=" + getIndex() +
				", _name='" + _name + '\'' +
				'}';
	}

	private final String _name;

	/**
	 * Loads all zone types into the map for use
	 */
	public static final Map<String, IZoneType> ZONE_TYPES = new HashMap<String, IZoneType>();
	static {
		// Any field that fails to read or construct is skipped, so ZONE_TYPES holds only
		// successful entries.
		for (Field f : IZoneType.class.getDeclaredFields()) {
			try {
				String value = (String) f.get(null);
				ZONE_TYPES.put(value, new ZoneType(value));
			} catch (Exception e) {
				// continue
			}
		}
	}
}
