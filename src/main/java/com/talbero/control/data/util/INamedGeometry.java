package com.talbero.control.data.util;

import com.vividsolutions.jts.geom.Geometry;

import org.jetbrains.annotations.NotNull;

/**
 * A geometry with a name.
 */
public interface INamedGeometry {

	/**
	 * @return the name
	 */
	@NotNull
	String getName();

	/**
	 * @return the geometry
	 */
	@NotNull
	Geometry getGeometry();
}
