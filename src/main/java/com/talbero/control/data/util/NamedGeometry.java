/*
 * Pairs a name with a JTS geometry, both marked non-null, to implement INamedGeometry. The values
 * are fixed at construction.
 */
package com.talbero.control.data.util;

import com.vividsolutions.jts.geom.Geometry;

import org.jetbrains.annotations.NotNull;

public class NamedGeometry implements INamedGeometry {

	public NamedGeometry(@NotNull String inName, @NotNull Geometry inGeomentry) {
		_name = inName;
		_geometry = inGeomentry;
	}
	@Override
	@NotNull
	public String getName() {
		return _name;
	}

	@Override
	@NotNull
	public Geometry getGeometry() {
		return _geometry;
	}


	@NotNull
	private String _name;

	@NotNull
	private Geometry _geometry;

}
